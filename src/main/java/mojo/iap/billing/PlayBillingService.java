/*
 * In-app billing backend built on the bound IInAppBillingService, using API version 3. Requests
 * from connect, queryPurchases and purchase become flag bits that run() handles together on the UI
 * thread. Binding and buy intents start there, while owned-purchase queries, consumption and price
 * fetching run on worker threads. Purchase records are verified against an embedded RSA public key
 * before they are parsed, and owned purchases are matched to Product entries by SKU. Outcomes are
 * reported through the PurchaseService notify methods.
 */
package mojo.iap.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;

import mojo.GameActivity;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseEvent;
import mojo.iap.PurchaseService;
import mojo.util.Base64;

import org.json.JSONObject;

public final class PlayBillingService extends PurchaseService implements ServiceConnection, Runnable
{
	/**
	 * Lazily created by getInstance; while it is null, the static helpers return without doing
	 * anything.
	 */
	private static PlayBillingService instance3;

	private PublicKey publicKey;
	private Signature signature;
	/**
	 * Bits of pending work, guarded by this object's lock: 1 binds the service, 2 loads owned
	 * purchases, and 4 starts the buy flow for pendingSku.
	 */
	private volatile int pendingFlags;
	/**
	 * While this is non-null, further purchase calls are ignored; run() clears it when no purchase
	 * screen opens or when launching fails.
	 */
	public String pendingSku;
	IInAppBillingService service;

	/**
	 * An absent code counts as 0, Integer and Long values are returned as ints, and any other type
	 * maps to 6.
	 */
	public static int getResponseCode(Bundle data)
	{
		Object raw = data.get("RESPONSE_CODE");
		if (raw == null)
			return 0;
		if (raw instanceof Integer)
			return (Integer)raw;
		if (raw instanceof Long)
			return (int)(long)(Long)raw;

		return 6;
	}

	/**
	 * The flags are merged and run() is posted only when pendingFlags goes from zero to non-zero.
	 * For example, scheduleWork(2) followed by scheduleWork(4) leaves 6, and a single run handles
	 * both.
	 */
	private void scheduleWork(int flags)
	{
		boolean needsRun;
		synchronized (this)
		{
			needsRun = pendingFlags == 0;
			pendingFlags |= flags;
		}

		if (needsRun)
			activity.runOnUiThread(this);
	}

	GameActivity activity;

	/**
	 * The message bytes use the default charset, and any exception, including an undecodable
	 * signature string, yields false.
	 */
	private static boolean verifySignature(Signature signature, String message, String signatureStr)
	{
		try
		{
			signature.update(message.getBytes());
			return signature.verify(Base64.decode(signatureStr));
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * A reply carries either a list form, with one signature per item at the same index, or a
	 * single purchase. Records that fail verification are dropped, and results are keyed by
	 * product id, so a later duplicate replaces an earlier one.
	 */
	private boolean parsePurchases(HashMap<String, Purchase> output, Bundle data)
	{
		int numPurchases = 0;
		String signedData, signature;
		if (data.containsKey("INAPP_PURCHASE_ITEM_LIST"))
		{
			ArrayList<String> signatures = data.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ArrayList<String> items = data.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (signatures != null && items != null)
			{
				for (int i = 0, n = items.size(); i != n; ++i)
				{
					Purchase p = parseSignedPurchase(items.get(i), signatures.get(i));
					if (p != null)
					{
						numPurchases++;
						output.put(p.productId, p);
					}
				}
			}
		}
		else if (!isNullOrEmpty(signedData = data.getString("INAPP_PURCHASE_DATA")) &&
				 !isNullOrEmpty(signature = data.getString("INAPP_DATA_SIGNATURE")))
		{
			Purchase p = parseSignedPurchase(signedData, signature);
			if (p != null)
			{
				numPurchases++;
				output.put(p.productId, p);
			}
		}

		return numPurchases > 0;
	}

	private static PurchaseEvent toPublicPurchase(Purchase purchase)
	{
		PurchaseEvent publicInfo = new PurchaseEvent();
		publicInfo.type = 0;
		publicInfo.productId = purchase.productId;
		publicInfo.time = purchase.purchaseTime;
		publicInfo.orderId = purchase.orderId;
		return publicInfo;
	}

	public static boolean isNullOrEmpty(String string)
	{
		return string == null || string.length() == 0;
	}

	/**
	 * The first call builds the instance for the current activity and prepares a SHA1withRSA
	 * verifier from the embedded X.509 key. If the key cannot be built, publicKey stays null and
	 * connect() reports unavailable.
	 */
	public static PlayBillingService getInstance()
	{
		if (instance3 == null)
		{
			instance3 = new PlayBillingService();
			instance3.activity = Platform.activity;
			try
			{
				String base64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqg+4woLJzxT3SkKJkFcr684BOgc6L7D4/t77mrDdSUtuETW91sUmlSgXx7Onbik1lnqxhAkciVg/0jephsrzNbRINBXJIfDdomYIuX2glSBAM52Ot/xzqQHj/gmkyl0JXwqcCgD0H5rkakEdb7fc7vRFhlyifLxhLvBjbPKyXyfdiUBITdnJBX9rp7t2sipUaPlmk5cZA8mL/UfYs4DgazLwtX4VqetO6ij+PuUWIg344gUjCMZmrmsrna7O8xjDbonfM1RmT4uNoDrxHmao40OyhohNE0PVBg38hpMkGJamHZYQfIaH4zanh2RbNPjSAUUsnNpLxY9Tr19TJMMcaQIDAQAB";
				byte[] key = Base64.decode(base64);
				KeyFactory factory = KeyFactory.getInstance("RSA");
				instance3.publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
				instance3.signature = Signature.getInstance("SHA1withRSA");
				instance3.signature.initVerify(instance3.publicKey);
			}
			catch (Exception e)
			{

			}
		}
		return instance3;
	}

	public static void ensureInstance()
	{
		if (instance3 == null)
			return;
	}

	public static void queryIfConnected()
	{
		if (instance3 == null)
			return;

		// Owned purchases are reloaded only when connected, someone is listening and no activity
		// result is pending.
		if (instance3.connected && instance3.hasListeners() && !GameActivity.resultPending)
			instance3.loadOwnedPurchases();
	}

	public static void unbind()
	{
		if (instance3 == null)
			return;

		if (instance3.service != null)
			Platform.activity.unbindService(instance3);
	}

	/**
	 * Any failure, including a non-zero response code, is reported as not connected.
	 */
	private void loadOwnedPurchases()
	{
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					HashMap<String, Purchase> purchases = fetchAllPurchases();
					processQueriedPurchases(purchases);
				}
				catch (Exception e)
				{
					PurchaseService.notifyNotConnected();
				}
			}
		}).start();
	}

	public final Purchase parseSignedPurchase(String signedPurchase, String signature)
	{
		// Verification comes first, so JSON whose signature fails is never parsed. Absent fields
		// become empty strings or 0, and the token falls back from token to purchaseToken.
		if (!verifySignature(this.signature, signedPurchase, signature))
			return null;

		try
		{
			JSONObject json = new JSONObject(signedPurchase);
			Purchase purchase = new Purchase();
			purchase.productId = json.optString("productId");
			purchase.orderId = json.optString("orderId");
			purchase.packageName = json.optString("packageName");
			purchase.purchaseTime = json.optLong("purchaseTime");
			purchase.purchaseState = json.optInt("purchaseState");
			purchase.developerPayload = json.optString("developerPayload");
			purchase.token = json.optString("token", json.optString("purchaseToken"));
			return purchase;
		}
		catch (Exception e)
		{

		}

		return null;
	}

	@Override public final void connect()
	{
		// An already connected service just repeats the connected event, and without a key no
		// binding is tried.
		if (connected)
		{
			PurchaseService.notifyConnected();
			return;
		}

		if (publicKey == null)
		{
			PurchaseService.notifyUnavailable();
			return;
		}

		scheduleWork(1);
	}

	@Override public final void purchase(String productId)
	{
		if (!connected)
		{
			notifyFailed(productId);
			return;
		}
		// This returns silently, with no failure event.
		if (pendingSku != null)
		{
			// ignore until pending request is dealt with
			return;
		}
		pendingSku = productId;
		scheduleWork(4);
	}

	// this may be called on unexpected thread
	protected final void processQueriedPurchases(HashMap<String, Purchase> purchases)
	{
		if (purchases.isEmpty())
		{
			// no purchases: no need to consume
			notifyRestoreDone();
			return;
		}

		Product[] products = Product.getAll();
		ArrayList<PurchaseEvent> result = new ArrayList<PurchaseEvent>(purchases.size());
		// The loop walks the product table rather than the purchases, so an owned item with no
		// available product is never reported.
		for (int i = 0; i != products.length; ++i)
		{
			Product product = products[i];
			if (!product.isAvailable())
				continue;

			Purchase purchase = purchases.get(product.sku);
			if (purchase == null)
				continue;

			// A consumable is reported only after a successful consume; if the consume fails, it
			// is left out of this batch.
			if (product.isConsumable())
			{
				if (consumePurchase(purchase))
				{
					PurchaseEvent publicInfo = toPublicPurchase(purchase);
					result.add(publicInfo);
				}
			}
			else
			{
				PurchaseEvent publicInfo = toPublicPurchase(purchase);
				result.add(publicInfo);
			}
		}

		// The batch is sent even when it is empty, and the restore-done event follows it.
		notifyPurchases(result.toArray(new PurchaseEvent[result.size()]));
		notifyRestoreDone();
	}

	// returns true on success
	protected final boolean consumePurchase(Purchase purchase)
	{
		// An empty token fails without contacting the service; otherwise only response 0 counts as
		// consumed.
		String token = purchase.token;
		if (isNullOrEmpty(token))
			return false;

		try
		{
			int response = service.consumePurchase(3, activity.getPackageName(), token);
			if (response == 0)
				return true;
		}
		catch (Exception e)
		{

		}

		return false;
	}

	@Override public final void queryPurchases()
	{
		if (!connected)
		{
			PurchaseService.notifyNotConnected();
			return;
		}
		scheduleWork(2);
	}

	// this may be called on unexpected thread
	protected final HashMap<String, Purchase> fetchAllPurchases() throws Exception
	{
		// Owned purchases are fetched page by page, and each reply's continuation token feeds the
		// next request until none is returned. Any non-zero response aborts the whole fetch.
		HashMap<String, Purchase> purchases = new HashMap<String, Purchase>(16);
		String continuationToken = null;
		do
		{
			Bundle data = service.getPurchases(3, activity.getPackageName(), "inapp", continuationToken);
			if (getResponseCode(data) != 0)
				throw new Exception("bad response");

			parsePurchases(purchases, data);

			continuationToken = data.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!isNullOrEmpty(continuationToken));

		return purchases;
	}

	@Override public final void onServiceConnected(ComponentName name, IBinder service)
	{
		this.service = IInAppBillingService.Stub.asInterface(service);
		try
		{
			// The connection counts only if in-app billing version 3 is supported; otherwise, or
			// on a remote error, the service is reported unavailable.
			if (this.service.isBillingSupported(3, activity.getPackageName(), "inapp") != 0) // BILLING_RESPONSE_RESULT_OK
			{
				PurchaseService.notifyUnavailable();
				return;
			}
		}
		catch (Exception e)
		{
			PurchaseService.notifyUnavailable();
			return;
		}

		this.connected = true;
		PurchaseService.notifyConnected();

		// Prices arrive in the background, so they may still be unset when listeners first hear of
		// the connection.
		new Thread(new DetailsFetcher(this)).start();
	}

	@Override public final void onServiceDisconnected(ComponentName name)
	{
		// With both cleared, purchase and queryPurchases report failure until the service connects
		// again.
		service = null;
		connected = false;
	}

	@Override public final void run()
	{
		int flags;
		// The flags are taken and cleared under the lock, so a request added while this run works
		// posts a fresh run.
		synchronized (this)
		{
			flags = pendingFlags;
			pendingFlags = 0;
		}

		if ((flags & 1) != 0)
		{
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			// The service is bound only when some installed app handles the billing intent.
			if (!activity.getPackageManager().queryIntentServices(intent, 0).isEmpty())
				activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
			else
				PurchaseService.notifyUnavailable();
		}

		if ((flags & 2) != 0)
			loadOwnedPurchases();

		if ((flags & 4) != 0)
		{
			String sku = pendingSku;
			try
			{
				Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), sku, "inapp", "");
				int response = getResponseCode(buyIntentBundle);
				if (response != 0)
				{
					// No purchase screen opens, so nothing else ends the pending request.
					pendingSku = null;
					if (response == 7) // ITEM_ALREADY_OWNED
					{
						new Thread(new PurchaseRestorer(this, sku)).start();
					}
					else
					{
						notifyFailed(sku);
					}
					return;
				}

				// This makes queryIfConnected skip reloads; the outcome returns through the
				// activity's result callback with request code 29697.
				GameActivity.setResultPending();
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 29697, new Intent(), 0, 0, 0);
			}
			catch (Exception e)
			{
				// Any exception, such as a remote error or a missing service, also ends the
				// pending request.
				pendingSku = null;
				notifyFailed(sku);
			}
		}
	}
}
