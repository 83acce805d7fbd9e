/*
 * Consumes one given purchase and reports success or failure by its product id; unlike
 * PurchaseRestorer, it does not check whether the product is consumable.
 */
package mojo.iap.billing;

import mojo.iap.PurchaseService;

public final class PurchaseResultNotifier implements Runnable
{
	final PlayBillingService billing;
	final Purchase purchase;

	public PurchaseResultNotifier(PlayBillingService billing, Purchase purchase)
	{
		this.billing = billing;
		this.purchase = purchase;
	}

	@Override public final void run()
	{
		String productId = this.purchase.productId;
		if (billing.consumePurchase(this.purchase))
			PurchaseService.notifySucceeded(productId);
		else
			PurchaseService.notifyFailed(productId);
	}
}
