package mojo.iap;

/**
 * The outcome of a purchase or a restored one, handed to PurchaseService listeners as event 5:
 * type 0 purchased, 1 failed. productId is the product's sku.
 */
public final class PurchaseEvent
{
	public int type;
	public String productId;
	public long time;
	public String orderId;

	public boolean isSuccess()
	{
		return type == 0;
	}
}
