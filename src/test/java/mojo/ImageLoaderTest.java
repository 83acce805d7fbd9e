package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, like the program: the JVM loads libmojo into one class loader only.
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@BeforeClass
	public static void loadLibrary() {
		System.loadLibrary("mojo");
		ImageLoader.nativeInit();
	}

	private static byte[] png(int type, int... argb) throws Exception {
		BufferedImage image = new BufferedImage(argb.length / 2, 2, type);
		image.setRGB(0, 0, argb.length / 2, 2, argb, 0, argb.length / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] pixels(ImageLoader loader) {
		byte[] bytes = new byte[loader.data.capacity()];
		loader.data.get(bytes);
		return bytes;
	}

	@Test
	public void decodesAPngStoredInsideAFileToItsSizeAndPixels() throws Exception {
		byte[] png = png(BufferedImage.TYPE_INT_ARGB, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x80FFFFFF, 0, 0xFF102030);
		// the image lies at offset 7 of the file, like an uncompressed asset in the APK
		File apk = File.createTempFile("apk", ".zip");
		apk.deleteOnExit();
		byte[] file = new byte[7 + png.length + 3];
		System.arraycopy(png, 0, file, 7, png.length);
		Files.write(apk.toPath(), file);

		ImageLoader loader = new ImageLoader();
		Method decodeFile = ImageLoader.class.getDeclaredMethod("decodeFile", String.class, int.class, int.class);
		decodeFile.setAccessible(true);
		assertEquals(0, decodeFile.invoke(loader, apk.getPath(), 7, png.length));
		assertEquals(3, loader.width);
		assertEquals(2, loader.height);
		assertEquals(4, loader.components);
		// RGBA rows, top first, the colour premultiplied by alpha
		assertArrayEquals(new byte[] {
				-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1,
				-128, -128, -128, -128, 0, 0, 0, 0, 0x10, 0x20, 0x30, -1}, pixels(loader));
	}

	@Test
	public void decodesABufferFromItsOffsetAndRejectsWhatIsNoPng() throws Exception {
		byte[] png = png(BufferedImage.TYPE_INT_RGB, 0x010203, 0x040506);
		byte[] buffer = new byte[5 + png.length];
		System.arraycopy(png, 0, buffer, 5, png.length);
		ImageLoader loader = new ImageLoader();
		assertEquals(0, loader.decodeBuffer(buffer, 5, png.length));
		assertEquals(1, loader.width);
		assertEquals(3, loader.components);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, pixels(loader));

		assertNotEquals(0, loader.decodeBuffer(buffer, 0, png.length));
		assertNotEquals(0, loader.decodeBuffer(png, 0, png.length / 2));
	}
}
