package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The generated data (datagen/DataGen.java) read through the program's own loaders.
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
}
