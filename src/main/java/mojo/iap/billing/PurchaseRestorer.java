/*
 * Handles a purchase the store reports as already owned. On a background thread it re-fetches
 * owned purchases and finds the one for this SKU. It reports success, consuming the purchase first
 * when the product is consumable. A missing purchase, an unknown product, a fetch error or a
 * failed consume is reported as failed.
 */
package mojo.iap.billing;

import java.util.HashMap;

import mojo.iap.Product;
import mojo.iap.PurchaseService;

final class PurchaseRestorer implements Runnable
{
	final PlayBillingService billingService;
	final String sku;

	PurchaseRestorer(PlayBillingService billingService, String sku)
	{
		this.billingService = billingService;
		this.sku = sku;
	}

	@Override public final void run()
	{
		Purchase purchase;
		try
		{
			HashMap<String, Purchase> result = billingService.fetchAllPurchases();
			purchase = result.get(sku);
		}
		catch (Exception e)
		{
			purchase = null;
		}

		if (purchase == null)
		{
			PurchaseService.notifyFailed(sku);
			return;
		}

		Product product = Product.findBySku(sku);
		if (product == null)
		{
			PurchaseService.notifyFailed(sku);
			return;
		}

		if (!product.isConsumable())
		{
			// not consumable: nothing to consume
			PurchaseService.notifySucceeded(sku);
			return;
		}

		if (billingService.consumePurchase(purchase))
			PurchaseService.notifySucceeded(sku);
		else
			PurchaseService.notifyFailed(sku);
	}
}
