/*
 * Keeps the view in sticky immersive mode and reapplies it whenever the system clears fullscreen
 * or hidden navigation.
 */
package mojo;

import android.view.View;

public class SDK19 extends SDK16 implements View.OnSystemUiVisibilityChangeListener, Runnable {
	private boolean scheduled;
	private boolean uiFlagSet;

	@Override
	public final void setImmersive(View info, boolean flag) {
		// While unfocused, one retry is posted after 800 ms; scheduled stops retries from
		// stacking, and run clears it and retries only if the game activity is resumed and
		// started.
		if (!flag) {
			if (!scheduled) {
				scheduled = true;
				Platform.gameView.postDelayed(this, 800);
			}
			return;
		}

		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		info.setSystemUiVisibility(flags);
		// The visibility listener is attached only on the first focused call.
		if (!uiFlagSet) {
			uiFlagSet = true;
			info.setOnSystemUiVisibilityChangeListener(this);
		}
	}

	@Override
	public void onSystemUiVisibilityChange(int i) {
		final boolean notImmersive = (i & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		if (notImmersive) {
			setImmersive(Platform.gameView, GameSurfaceView.focused);
		}
	}

	@Override
	public void run() {
		scheduled = false;
		if (GameActivity.resumed && GameActivity.started) {
			setImmersive(Platform.gameView, GameSurfaceView.focused);
		}
	}
}
