// Stand-in for the Play Store's in-app billing service (AIDL, API 3); not the store's own code.
// Only the members that mojo.iap.billing calls. It answers unpaid: the products asked for are
// listed with a price, a buy is answered as cancelled by the user, nothing is owned or consumed.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException;

	/** The store's side of the binding: the unpaid stand-in itself. */
	class Stub extends Binder implements IInAppBillingService
	{
		/** The price the stand-in lists for every product it is asked about. */
		public String price = "$0.99";

		public static IInAppBillingService asInterface(IBinder binder)
		{
			return binder instanceof IInAppBillingService ? (IInAppBillingService)binder : null;
		}

		@Override public IBinder asBinder()
		{
			return this;
		}

		static Bundle response(int code)
		{
			Bundle data = new Bundle();
			data.putInt("RESPONSE_CODE", code);
			return data;
		}

		@Override public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			// 3: billing unavailable for anything but in-app products of API 3 and later
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException
		{
			ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
			if (ids == null)
				return response(5); // developer error
			ArrayList<String> rows = new ArrayList<String>();
			try
			{
				for (String sku : ids)
				{
					JSONObject row = new JSONObject();
					row.put("productId", sku);
					row.put("type", type);
					row.put("title", sku);
					row.put("price", price);
					rows.add(row.toString());
				}
			}
			catch (Exception e)
			{
				throw new RemoteException(e.toString());
			}
			Bundle data = response(0);
			data.putStringArrayList("DETAILS_LIST", rows);
			return data;
		}

		@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
		{
			return response(1); // the user cancelled: nothing is paid
		}

		@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle data = response(0);
			data.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			data.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			data.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return data;
		}

		@Override public int consumePurchase(int apiVersion, String packageName, String token)
		{
			return 8; // item not owned
		}
	}
}
