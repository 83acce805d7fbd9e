package mojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H8BootProbe {
	@Test
	public void boot() throws Exception {
		Platform.assets = RuntimeEnvironment.getApplication().getAssets();
		Manifest.load();
		System.loadLibrary("mojo");
		Platform.activity = org.robolectric.Robolectric.buildActivity(GameActivity.class).get();
		ShaderProgramBase.load();
		Platform.init();
		java.lang.reflect.Field f = Gl.class.getDeclaredField("rendererName"); f.setAccessible(true); if (f.get(null) == null) f.set(null, "");
		GameSurfaceView.screenWidth = 1280;
		GameSurfaceView.screenHeight = 720;
		GameSurfaceView.screenDpi = 1;
		app.ui.GameScene scene = new app.ui.GameScene();
		scene.initialize();
		int steps = 0;
		while (!scene.isRunning()) System.out.println("step " + (++steps));
		System.out.println("loaded; map " + app.ui.GameActivity.instance);
	}
}
