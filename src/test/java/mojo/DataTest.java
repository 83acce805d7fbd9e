package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import mojo.net.Json;
import mojo.util.ObjectHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The generated data (datagen/DataGen.java) read through the program's own loaders, and the
// engine's own map and JSON reader.
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Test
	public void manifestAndShadersLoadThroughTheirReaders() throws Exception {
		// as Platform.attachActivity sets them
		Platform.assets = RuntimeEnvironment.getApplication().getAssets();
		Manifest.load();
		assertEquals("image303.png", Manifest.fileNames[303]);
		Platform.assets.open(Manifest.fileNames[296]).close();
		ShaderProgramBase.load();
		ShaderProgram sprite = ShaderProgram.find("sprite");
		assertEquals("uniform mat4 u_matrix;", ShaderProgramBase.stringAt(sprite.vertexSourceIndex).split("\n")[0]);
	}

	/**
	 * Runs the work on a daemon thread for at most 10 s: Robolectric's @Test timeout only
	 * interrupts the test's thread, which a loop that never ends does not notice.
	 */
	private static void within10s(Runnable work) throws Exception {
		FutureTask<Void> task = new FutureTask<>(work, null);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		task.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void objectHashMapGrowsPastItsFirstSixteenKeys() throws Exception {
		within10s(() -> {
			ObjectHashMap map = new ObjectHashMap();
			for (int i = 0; i < 40; i++) assertNull(map.put("key" + i, i));
			for (int i = 0; i < 40; i++) assertEquals(Integer.valueOf(i), map.get("key" + i));
			assertNull(map.get("key40"));
			assertEquals(40, map.keyArray().length);
		});
	}

	@Test
	public void jsonNumbersWithAnExponentAreFloats() {
		ObjectHashMap row = Json.parseObject("{\"score\":1E3,\"time\":2.5e-1,\"rank\":7}");
		assertNotNull(row);
		assertEquals(Float.valueOf(1000f), row.get("score"));
		assertEquals(Float.valueOf(0.25f), row.get("time"));
		assertEquals(Integer.valueOf(7), row.get("rank"));
	}
}
