/*
 * Checks ImageLoader's native PNG decoding against the JDK's ImageIO. A PNG asset is loaded by
 * name and compared pixel by pixel. A PNG placed 5 bytes into a larger buffer decodes from that
 * offset. Decoding fails from a start with no PNG signature and on a truncated PNG.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// A JVM loads libmojo into one class loader only: the sandbox of the tests that start the game.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
	@BeforeClass
	public static void loadLibrary() {
		System.loadLibrary("mojo");
		// The native side is set up once for the class, after the library that holds it is loaded.
		ImageLoader.nativeInit();
	}

	@Test
	public void decodesAPngAssetStraightFromTheApkToItsSizeAndPixels() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Platform.assets = activity.getAssets();
		Platform.apkPath = activity.getApplicationInfo().sourceDir;
		String name = null;
		for (String asset : Platform.assets.list("")) {
			// Keeps the last top-level PNG listed. Entries inside subdirectories are skipped.
			if (asset.endsWith(".png") && !asset.contains("/")) name = asset;
		}
		assertNotNull(name);
		BufferedImage image;
		try (InputStream in = Platform.assets.open(name)) {
			image = ImageIO.read(in);
		}

		ImageLoader loader = new ImageLoader();
		assertTrue(loader.loadFile(name));
		assertEquals(image.getWidth(), loader.width);
		assertEquals(image.getHeight(), loader.height);
		int c = loader.components;
		// Three components when the source image has no alpha, four when it has.
		assertEquals(image.getColorModel().hasAlpha() ? 4 : 3, c);
		for (int y = 0, i = 0; y < loader.height; y++) {
			for (int x = 0; x < loader.width; x++, i += c) {
				int argb = image.getRGB(x, y), a = argb >>> 24;
				// RGBA rows, top first, the colour premultiplied by alpha
				for (int k = 0; k < 3; k++) {
					// Each colour channel is expected as (channel × alpha + 127) / 255, which is
					// the channel premultiplied by alpha and rounded.
					assertEquals(((argb >> (16 - 8 * k) & 255) * a + 127) / 255, loader.data.get(i + k) & 255);
				}
				if (c == 4) assertEquals(a, loader.data.get(i + 3) & 255);
			}
		}
	}

	@Test
	public void decodesABufferFromItsOffsetAndRejectsWhatIsNoPng() throws Exception {
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 2, 1, new int[] {0x80FF4020, 0xFF102030}, 0, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		byte[] png = out.toByteArray();
		byte[] buffer = new byte[5 + png.length];
		System.arraycopy(png, 0, buffer, 5, png.length);

		ImageLoader loader = new ImageLoader();
		// The PNG starts 5 bytes in, after the zero gap. A return of 0 means the decode succeeded.
		assertEquals(0, loader.decodeBuffer(buffer, 5, png.length));
		assertEquals(2, loader.width);
		assertEquals(4, loader.components);
		byte[] pixels = new byte[loader.data.capacity()];
		loader.data.get(pixels);
		// First pixel 0x80FF4020 premultiplied by alpha 128: red 255 gives 128 (-128 as a byte),
		// green 0x40 gives 0x20, blue 0x20 gives 0x10. The opaque second pixel keeps 0x10, 0x20,
		// 0x30 and alpha 255 (-1).
		assertArrayEquals(new byte[] {-128, 0x20, 0x10, -128, 0x10, 0x20, 0x30, -1}, pixels);

		// Offset 0 points at the zero gap rather than the PNG, and half the PNG's bytes leave it
		// incomplete, so both decodes return non-zero.
		assertNotEquals(0, loader.decodeBuffer(buffer, 0, png.length));
		assertNotEquals(0, loader.decodeBuffer(png, 0, png.length / 2));
	}
}
