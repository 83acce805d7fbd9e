/*
 * Background task that asks the bound billing service for details of each available product's SKU
 * and copies the returned prices onto matching Product entries. Rows whose SKU matches no product
 * are skipped. Any exception ends the task quietly, and prices already copied stay in place.
 */
package mojo.iap.billing;

import android.os.Bundle;

import java.util.ArrayList;

import mojo.iap.Product;

import org.json.JSONObject;

final class DetailsFetcher implements Runnable
{
	final PlayBillingService billingService;

	DetailsFetcher(PlayBillingService billingService)
	{
		this.billingService = billingService;
	}

	@Override public final void run()
	{
		try
		{
			PlayBillingService instance = billingService;
			Product[] products = Product.getAll();
			ArrayList<String> skus = new ArrayList<String>();
			for (int i = 0; i != products.length; ++i)
			{
				Product product = products[i];
				if (product.isAvailable())
					skus.add(product.sku);
			}
			Bundle data = new Bundle();
			data.putStringArrayList("ITEM_ID_LIST", skus);
			data = instance.service.getSkuDetails(3, instance.activity.getPackageName(), "inapp", data);
			// A missing response code counts as 0 here, as getResponseCode treats it as success.
			if (PlayBillingService.getResponseCode(data) == 0 && data.containsKey("DETAILS_LIST"))
			{
				ArrayList<String> entries = data.getStringArrayList("DETAILS_LIST");
				for (String row : entries)
				{
					JSONObject json = new JSONObject(row);
					String sku = json.optString("productId");
					String price = json.optString("price");
					Product product = Product.findBySku(sku);
					if (product != null)
						product.price = price;
				}
			}
		}
		catch (Exception e)
		{

		}
	}
}
