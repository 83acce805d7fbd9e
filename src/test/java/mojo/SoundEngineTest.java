package mojo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	@Test
	public void withoutOpenSlTheEngineFallsBackToSoundPoolAndMediaPlayer() {
		System.loadLibrary("mojo");
		SDK.detect();
		SoundEngine.createEngine();
		assertTrue(SoundEngine.instance instanceof AndroidSoundEngine);
	}
}
