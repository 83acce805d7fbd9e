package host;

import android.os.Handler;
import android.os.Looper;
import android.view.DisplayEventReceiver;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayEventReceiver;

/**
 * Stand-in for the device's display vsync on the Robolectric host: Robolectric delivers a vsync
 * inside scheduleVsync itself, which a receiver that schedules the next vsync from its callback
 * (mojo.VsyncThread) turns into endless recursion. As on a device, a receiver on a thread of its
 * own gets the vsync from its looper instead, at a display's pace in real time (the host's
 * SystemClock.sleep does not wait); the main thread's stays as Robolectric has it.
 * Registered for every run in robolectric.properties.
 */
@Implements(value = DisplayEventReceiver.class, isInAndroidSdk = false)
public class ShadowVsyncReceiver extends ShadowDisplayEventReceiver {
	@Override
	protected void onVsync(long timestampNanos, int frame, Object vsyncEventData) {
		Looper looper = Looper.myLooper();
		if (looper == null || looper == Looper.getMainLooper()) {
			super.onVsync(timestampNanos, frame, vsyncEventData);
		} else {
			// the next vsync of a 60 Hz display, 16 ms of real time later
			new Handler(looper).post(() -> {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
				}
				super.onVsync(timestampNanos, frame, vsyncEventData);
			});
		}
	}
}
