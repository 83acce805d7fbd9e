package mojo;

import java.lang.reflect.Field;
import org.robolectric.Robolectric;

/**
 * Starts the game's scene in the test's thread, as the engine's view does on its GL thread: the
 * platform on Robolectric's no-op GL, then app.ui.GameScene's load steps 0-7. Tests drive frames.
 */
public final class SceneHost {
	public static app.ui.GameScene start() throws Exception {
		Platform.attachActivity(Robolectric.buildActivity(GameActivity.class).get());
		GameSurfaceView.screenWidth = 1280;
		GameSurfaceView.screenHeight = 720;
		GameSurfaceView.screenDpi = 1;
		ShaderProgramBase.load();
		Platform.init();
		// no-op GL reports no renderer name
		Field name = Gl.class.getDeclaredField("rendererName");
		name.setAccessible(true);
		name.set(null, "");
		SDK.detect();
		SoundEngine.createEngine();
		app.ui.GameScene scene = new app.ui.GameScene();
		scene.initialize();
		while (!scene.isRunning()) {
		}
		return scene;
	}

	/** Runs frames: the current activity updates and draws. */
	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			GameBase.instance.nextFrame();
			GameBase.instance.activity.update();
		}
	}
}
