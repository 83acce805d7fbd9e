package mojo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// A JVM loads libmojo into one class loader only: the sandbox of the tests that start the game.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundEngineTest {
	@Test
	public void withoutOpenSlTheEngineFallsBackToSoundPoolAndMediaPlayer() {
		System.loadLibrary("mojo");
		SDK.detect();
		SoundEngine.createEngine();
		assertTrue(SoundEngine.instance instanceof AndroidSoundEngine);
	}
}
