/*
 * Adds input-device tracking and display-timing view selection for newer API levels. applyPolicy
 * must run first, since it sets the input manager and the small-screen flag; onShow registers for
 * device changes and recomputes a combined device mask, and onHide unregisters.
 */
package mojo;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

public class SDK16 extends SDK14 implements InputManager.InputDeviceListener {
	private InputManager inputManager;
	private boolean smallScreen;

	private int classifyDevice(InputDevice device) {
		// The bits are 8 for a joystick, 0x10 for an alphabetic keyboard and 4 for a mouse;
		// virtual devices yield 0, and on small screens only the joystick bit is reported.
		if (device.isVirtual()) return 0;

		int mask = 0, sources = device.getSources();

		if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			mask |= 8;
		}

		if (smallScreen) return mask;

		if ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
			mask |= 0x10;
		}

		if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
			mask |= 4;
		}

		return mask;
	}

	private void refreshInputDevices() {
		int[] ids = inputManager.getInputDeviceIds();

		int mask = 0;
		for (int i = 0; i < ids.length; i++) {
			InputDevice d = inputManager.getInputDevice(ids[i]);
			if (d != null) {
				mask |= classifyDevice(d);
			}
		}

		// Platform is updated only when the mask changes; the filtered mask drops the joystick
		// bit, so a gamepad plus a mouse give mask 12 and filter 4.
		if (Platform.configMask != mask) {
			Platform.configMask = mask;
			Platform.configMaskFilter = mask & ~8;
			Platform.updateConfig();
		}
	}

	@Override
	public final GameSurfaceView createSystemUi(Context context) {
		String model = Build.MODEL;
		String board = Build.BOARD;
		String device = Build.DEVICE;

		if (model == null) model = "";
		if (board == null) board = "";
		if (device == null) device = "";

		// On these API levels and devices a display-timed view is used: VsyncThread when the
		// DisplayEventReceiver class can be loaded, ChoreographerThread otherwise.
		boolean highRefreshRate = apiLevel >= 23 || model.startsWith("Nexus") || model.startsWith("GT-I9300") ||
				model.equals("SHIELD") || model.equals("XT1032") ||
				board.equals("cardhu") || device.equals("evita") ||
				device.equals("cancro") || device.equals("bueller");

		if (highRefreshRate) {
			try {
				Class.forName("android.view.DisplayEventReceiver");
				return new VsyncThread(context);
			} catch (Exception e) {
				return new ChoreographerThread(context);
			}
		}
		return new ThreadedGameView(context);
	}

	@Override
	public final void applyPolicy(android.app.Activity activity) {
		super.applyPolicy(activity);

		// A smallest width below 600dp counts as a small screen, which limits device
		// classification to joysticks.
		smallScreen = activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
		inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
	}

	@Override
	public final void onShow() {
		super.onShow();

		inputManager.registerInputDeviceListener(this, null);
		refreshInputDevices();
	}

	@Override
	public final void onHide() {
		super.onHide();

		inputManager.unregisterInputDeviceListener(this);
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		refreshInputDevices();
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		refreshInputDevices();
	}
}
