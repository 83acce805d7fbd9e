/*
 * Abstract purchase backend whose static notify methods post events to the listeners of the most
 * recently constructed instance. Events are dispatched later through EventTask, with ids 1 to 5.
 * They are sent only when listeners exist, so a notification with nobody listening is dropped.
 * Subclasses supply connect, queryPurchases and purchase.
 */
package mojo.iap;

import mojo.EventSource;
import mojo.Platform;
import mojo.util.EventTask;

import proguard.annotation.Keep;

@Keep public abstract class PurchaseService extends EventSource
{
	private static PurchaseService instance;

	public boolean connected;

	public static void notifyPurchases(PurchaseEvent[] purchases)
	{
		if (instance.hasListeners())
			EventTask.dispatchEventLater(instance, 5, purchases);
	}

	/**
	 * A failure is sent as a one-element purchase batch with type 1, so listeners see failures
	 * through the same event as successes.
	 */
	public static void notifyFailed(String productId)
	{
		if (instance.hasListeners())
		{
			PurchaseEvent purchase = new PurchaseEvent();
			purchase.type = 1;
			purchase.productId = productId;

			notifyPurchases(new PurchaseEvent[]{purchase});
		}
	}

	public static void notifyUnavailable()
	{
		if (instance.hasListeners())
			EventTask.dispatchEventLater(instance, 1, null);
	}

	public static void notifySucceeded(String productId)
	{
		if (instance.hasListeners())
		{
			PurchaseEvent purchase = new PurchaseEvent();
			purchase.type = 0;
			purchase.productId = productId;
			purchase.time = Platform.now();
			purchase.orderId = productId;

			notifyPurchases(new PurchaseEvent[]{purchase});
		}
	}

	public static void notifyConnected()
	{
		// The flag is set even when nobody is listening, so a later connect call can
		// short-circuit.
		instance.connected = true;
		if (instance.hasListeners())
			EventTask.dispatchEventLater(instance, 2, null);
	}

	public static void notifyNotConnected()
	{
		if (instance.hasListeners())
			EventTask.dispatchEventLater(instance, 3, null);
	}

	public static void notifyRestoreDone()
	{
		if (instance.hasListeners())
			EventTask.dispatchEventLater(instance, 4, null);
	}

	public abstract void connect();

	public abstract void queryPurchases();

	public abstract void purchase(String productId);

	public PurchaseService()
	{
		// Each construction replaces the shared instance that the static notify methods target.
		instance = this;
	}
}
