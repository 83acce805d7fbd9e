/*
 * Hosts the game as a full-screen landscape activity that forwards key, touch and trackball input
 * to the game surface view and turns joystick motion into axis values and queued d-pad key events.
 * onCreate registers the activity with Platform, detects the SDK, decides whether the device
 * counts as a TV and builds the view. The lifecycle callbacks keep the static resumed, started and
 * resultPending flags in step and pause or resume the view, billing and SDK hooks.
 * onActivityResult sends purchase results to the billing service and three other request codes to
 * GamesService, and onDestroy ends the whole process.
 */
package mojo;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import mojo.iap.Product;
import mojo.iap.billing.PlayBillingService;
import mojo.iap.billing.Purchase;
import mojo.iap.billing.PurchaseResultNotifier;
import mojo.store.GamesService;

public class GameActivity extends Activity {
	public static boolean resumed;
	public static boolean started;
	public static boolean isTv;
	/**
	 * Set by setResultPending and by every onActivityResult call, and cleared in onResume.
	 */
	public static boolean resultPending;

	private GameSurfaceView gameView;

	public static void setResultPending() {
		resultPending = true;
	}

	@Override
	public boolean dispatchGenericMotionEvent(final MotionEvent event) {
		final int source = event.getSource();

		if ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			// Joystick input is written to Platform.gameView rather than this activity's own
			// gameView field.
			final GameSurfaceView surf = Platform.gameView;
			++surf.dpadState;
			surf.tiltX = event.getAxisValue(MotionEvent.AXIS_X);
			surf.tiltY = event.getAxisValue(MotionEvent.AXIS_Y);
			surf.tiltZ = event.getAxisValue(MotionEvent.AXIS_Z);
			surf.rotationX = event.getAxisValue(MotionEvent.AXIS_RZ);
			surf.rotationY = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
			surf.rotationZ = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
			// Each trigger value is the larger of the trigger axis and the brake or gas axis, so a
			// controller reporting either axis works.
			surf.rotationY = Math.max(surf.rotationY, event.getAxisValue(MotionEvent.AXIS_BRAKE));
			surf.rotationZ = Math.max(surf.rotationZ, event.getAxisValue(MotionEvent.AXIS_GAS));
			surf.axisFlags = 1;

			final float dpx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			final float dpy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// A hat value beyond ±0.5 selects bit 5 or 6 for x and bit 3 or 4 for y, and a centred
			// axis selects bit 0. For example, x = -1 and y = 0 give (1<<5)|(1<<0) = 0x21.
			int dpadX = dpx < -.5f ? 5 : dpx > .5f ? 6 : 0;
			int dpadY = dpy < -.5f ? 3 : dpy > .5f ? 4 : 0;
			final int dpadKeyState = (1 << dpadX) | (1 << dpadY);
			// Bits that differ from the previous d-pad state kept in spareFlags; each one becomes
			// one queued event.
			int changed = surf.spareFlags ^ dpadKeyState;
			int bit;

			if (changed != 0) {
				surf.spareFlags = dpadKeyState;

				// queue one press or release event per changed d-pad direction
				while (changed != 0) {
					// Isolates the lowest set bit, which is then cleared from changed so the loop
					// ends.
					bit = changed & (-changed);
					changed &= ~bit;

					// Turns the bit into its index, for example 0x20 gives bitCount(0x1F) = 5; a
					// change in bit 0 queues key code 0.
					final int keyCode = Integer.bitCount(bit - 1);

					if ((bit & dpadKeyState) != 0) {
						surf.eventid++;
						surf.keyQueue[surf.keyQueueHead] = keyCode;
					} else {
						// releases are marked with the sign bit
						surf.eventid++;
						surf.keyQueue[surf.keyQueueHead] = 0x80000000 | keyCode;
					}

					// The queue head wraps modulo 16, overwriting the oldest slot.
					surf.keyQueueHead = (surf.keyQueueHead + 1) & 0xF;
				}
			}

			return true;
		} else if (source == InputDevice.SOURCE_MOUSE) {
			return Platform.gameView.handleMotion(event);
		}

		// Sources other than joystick and mouse are consumed without any handling.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return gameView.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return gameView.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return gameView.dispatchTrackballEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		resultPending = true;

		// 29697 is the purchase request. Every failed check reports failure for the pending SKU,
		// and the SKU is cleared after any outcome.
		if (requestCode == 29697) {
			final PlayBillingService billing = PlayBillingService.getInstance();

			if (requestCode == 29697) {
				if (data != null) {
					final Bundle extras = data.getExtras();
					final int response = PlayBillingService.getResponseCode(extras);

					if (resultCode == RESULT_OK && response == 0) {
						final String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
						final String signature = extras.getString("INAPP_DATA_SIGNATURE");

						if (!PlayBillingService.isNullOrEmpty(purchaseData) && !PlayBillingService.isNullOrEmpty(signature)) {
							final Purchase purchase = billing.parseSignedPurchase(purchaseData, signature);

							if (purchase != null) {
								final String productId = purchase.productId;
								final Product product = Product.find(productId);

								// The purchase only counts if its product is known and matches the
								// SKU this activity was waiting for.
								if (productId != null && product != null && productId.equals(billing.pendingSku)) {
									// Non-consumable products succeed at once; consumables are
									// handed to PurchaseResultNotifier on a new thread.
									if (!product.isConsumable()) {
										PlayBillingService.notifySucceeded(billing.pendingSku);
									} else {
										new Thread(new PurchaseResultNotifier(billing, purchase)).start();
									}
								} else {
									PlayBillingService.notifyFailed(billing.pendingSku);
								}
							} else {
								PlayBillingService.notifyFailed(billing.pendingSku);
							}
						} else {
							PlayBillingService.notifyFailed(billing.pendingSku);
						}
					} else {
						PlayBillingService.notifyFailed(billing.pendingSku);
					}
				} else {
					PlayBillingService.notifyFailed(billing.pendingSku);
				}

				billing.pendingSku = null;
			}
		} else if (requestCode == 29442 ||
			   requestCode == 29444 ||
			   requestCode == 29443) {
			GamesService.getInstance().onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Platform.activity = this;

		final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

		// A television UI mode, a leanback launch or the lack of a touchscreen is enough to count
		// as a TV.
		isTv = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ||
			   getIntent().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) ||
			   !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

		SDK.detect();
		SDK.instance.applyPolicy(this);
		Platform.attachActivity(this);

		final Window window = getWindow();
		window.setBackgroundDrawable(null);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestFeature to be called before setContentView below.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API level 9.
		if (SDK.apiLevel >= 9) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		gameView = SDK.instance.createSystemUi(this);
		gameView.initView();
		setContentView(gameView);
	}

	@Override
	protected void onDestroy() {
		gameView.onDestroy();
		PlayBillingService.unbind();
		GamesService.init();
		super.onDestroy();
		System.runFinalization();
		// Exiting the process means the static fields start fresh on the next launch.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		resumed = false;
		gameView.onPause();
		PlayBillingService.ensureInstance();
		SDK.instance.onHide();
		super.onPause();
	}

	@Override
	protected void onResume() {
		PlayBillingService.queryIfConnected();
		SDK.instance.onShow();
		resumed = true;
		gameView.onResume();
		resultPending = false;
		super.onResume();
	}

	@Override
	protected void onStart() {
		// resumed is already set here, before onResume runs.
		resumed = true;
		started = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		started = false;
		super.onStop();
	}
}
