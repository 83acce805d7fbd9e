package mojo.iap.billing;

/** A purchase as the store reports it in its signed purchase data. */
public final class Purchase
{
	public String productId;
	public String orderId;
	public String packageName;
	public long purchaseTime;
	public int purchaseState;
	public String developerPayload;
	public String token;
}
