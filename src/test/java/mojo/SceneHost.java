package mojo;

import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Starts the game's scene in the test's thread, as the engine's view does on its GL thread: the
 * platform on Robolectric's no-op GL, then app.ui.GameScene's load steps 0-7. Tests drive frames.
 */
public final class SceneHost {
	private static app.ui.GameScene scene;

	/** Starts the scene once: the engine loads its data once per process. */
	public static app.ui.GameScene start() throws Exception {
		if (scene != null) return scene;
		Platform.attachActivity(Robolectric.buildActivity(GameActivity.class).get());
		GameSurfaceView.screenWidth = 1280;
		GameSurfaceView.screenHeight = 720;
		GameSurfaceView.screenDpi = 1;
		ShaderProgramBase.load();
		Platform.init();
		SDK.detect();
		SoundEngine.createEngine();
		scene = new app.ui.GameScene();
		scene.initialize();
		while (!scene.loadNextStep()) {
		}
		return scene;
	}

	/** Runs frames as the view does: the UI thread's work, posted tasks, update, draw. */
	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Platform.runPendingTasks();
			GameBase.instance.nextFrame();
			GameBase.instance.activity.update();
		}
	}
}
