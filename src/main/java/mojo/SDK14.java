package mojo;

import android.view.View;

/**
 * SDK class for API version 14.
 * <p>Keeps the system bars in low profile mode.</p>
 */
public class SDK14 extends SDK implements View.OnSystemUiVisibilityChangeListener, Runnable {
	@Override
	public void setImmersive(View info, boolean flag) {
		// The flag argument is ignored here, and low profile is always applied.
		info.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		info.setOnSystemUiVisibilityChangeListener(this);
	}

	@Override
	public void onSystemUiVisibilityChange(int i) {
		// When the system clears low profile, run restores it two seconds later.
		if ((i & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
			//low profile was cleared, restore it later
			Platform.gameView.postDelayed(this, 2000);
		}
	}

	@Override
	public void run() {
		setImmersive(Platform.gameView, GameSurfaceView.focused);
	}
}
