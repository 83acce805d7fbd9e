package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

import host.PlayStore;
import mojo.iap.Product;
import mojo.iap.ProductListParser;
import mojo.iap.PurchaseEvent;
import mojo.iap.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	final ArrayList<Object> events = new ArrayList<>();
	GameActivity activity;
	PlayBillingService billing;

	@Before
	public void setUp() throws Exception {
		// Resets PlayBillingService's static instance3 to null before each test, so a service kept
		// there by an earlier test is dropped.
		Field single = PlayBillingService.class.getDeclaredField("instance3");
		single.setAccessible(true);
		single.set(null, null);
		activity = Robolectric.buildActivity(GameActivity.class).get();
		Platform.activity = activity;
		// the data's product list: "tier1" and "trial", bought once, their skus the ids
		byte[] data = {0, 2, 0, 0, 5, 't', 'i', 'e', 'r', '1', 0, 1, 'A', 0, 0, 5, 't', 'r', 'i', 'a', 'l', 0, 1, 'B'};
		ByteReader in = new ByteReader(data, 0, data.length);
		// The reader gets a one-word bitWords array before parsing; the products read here are the
		// ones Product.find looks up in the tests.
		in.bitWords = new int[1];
		new ProductListParser().read(in);
	}

	/** Binds the billing intent to the given store, as the Play Store would. */
	void bindStore(IInAppBillingService.Stub store) {
		PlayStore.bind(store);
		billing = (PlayBillingService) Platform.getPurchaseService();
		billing.addListener(new EventListener() {
			@Override public void handleEvent(int code, Object target, Object payload) {
				// Code 5 carries the PurchaseEvent array as its payload, so the array is stored.
				// Every other event is stored as its bare code, which awaitEvent compares with
				// equals.
				events.add(code == 5 ? payload : code);
			}
		});
		billing.connect();
		// Idling the main looper runs whatever connect posted there before the test starts
		// waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the engine's queued events until the given one has arrived. */
	Object awaitEvent(Object code) throws InterruptedException {
		// Polls up to 200 times, 10 ms apart (about two seconds), running the engine's pending
		// tasks each round. A Class argument such as PurchaseEvent[].class matches any recorded
		// event of that type.
		for (int i = 0; i < 200; i++) {
			Platform.runPendingTasks();
			for (Object event : events)
				if (code.equals(event) || code instanceof Class && ((Class<?>) code).isInstance(event))
					return event;
			Thread.sleep(10);
		}
		throw new AssertionError("no event " + code + " in " + events);
	}

	@Test
	public void unpaidStoreListsProductsFailsBuysAndRestoresNothing() throws Exception {
		bindStore(new IInAppBillingService.Stub());
		awaitEvent(2);
		assertTrue(billing.connected);
		// The connected event can arrive while prices are still null, so the test polls for up to
		// about two seconds until the last product has one.
		for (int i = 0; i < 200 && Product.find("trial").price == null; i++)
			Thread.sleep(10);
		assertEquals("$0.99", Product.find("tier1").price);
		assertEquals("$0.99", Product.find("trial").price);

		billing.purchase(Product.find("tier1").sku);
		PurchaseEvent[] result = (PurchaseEvent[]) awaitEvent(PurchaseEvent[].class);
		assertEquals("tier1", result[0].productId);
		assertEquals(false, result[0].isSuccess());
		// A failed purchase leaves no pending sku behind.
		assertNull(billing.pendingSku);

		events.clear();
		billing.queryPurchases();
		awaitEvent(4);
		// After the clear, the only recorded event is code 4 itself, so the query reported no
		// owned purchase.
		assertEquals(1, events.size());
	}

	@Test
	public void paidStoreWithoutTheStoreKeyGrantsNothing() throws Exception {
		// The key pair is made here, so the signature matches the purchase data but not the
		// store's key; the grant is refused.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final PrivateKey key = generator.generateKeyPair().getPrivate();
		final String purchase = "{\"productId\":\"tier1\",\"orderId\":\"1\",\"purchaseToken\":\"t\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(purchase.getBytes());
		final String signature = Base64.getEncoder().encodeToString(signer.sign());
		// a store set to paid from the test: it sells and owns "tier1", signed with its own key
		bindStore(new IInAppBillingService.Stub() {
			@Override public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
				Bundle data = new Bundle();
				data.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return data;
			}

			@Override public Bundle getPurchases(int api, String pkg, String type, String token) {
				Bundle data = super.getPurchases(api, pkg, type, token);
				data.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("tier1");
				data.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase);
				data.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(signature);
				return data;
			}
		});
		awaitEvent(2);

		billing.purchase("tier1");
		// purchase launches the store's buy intent with request code 29697, and the test answers
		// with that same code through onActivityResult, as the store would.
		assertEquals(29697, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature);
		activity.onActivityResult(29697, Activity.RESULT_OK, paid);
		PurchaseEvent[] result = (PurchaseEvent[]) awaitEvent(PurchaseEvent[].class);
		assertEquals(false, result[0].isSuccess());

		events.clear();
		billing.queryPurchases();
		awaitEvent(4);
		assertEquals(1, events.size());
	}
}
