package app.ui;

import android.os.Bundle;

import mojo.Platform;

/**
 * The launcher activity (AndroidManifest.xml): the engine's activity with the game's scene as
 * Platform.viewport, set before the engine makes its view.
 */
public class Launcher extends mojo.GameActivity {
	@Override
	public void onCreate(Bundle bundle) {
		Platform.viewport = new GameScene();
		super.onCreate(bundle);
	}
}
