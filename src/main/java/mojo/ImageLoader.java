/*
 * Decodes images in native code, which fills width, height, components and data, then turns the
 * decoded pixels into a GL texture wrapped in a full-size sprite. loadFile must succeed before
 * uploadTexture, which frees the pixel data afterwards.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import proguard.annotation.Keep;

/**
 * A native image loader. Decodes images from the <code>APK</code> and uploads
 * the result as a texture.
 */
final class ImageLoader {
	private static final int[] CHANNEL_MAP = {0, 1, 2, 3, 4};

	@Keep
	public int height, width;
	@Keep
	public int components;
	@Keep
	public ByteBuffer data;

	private native int decodeFile(String v, int v0, int x);

	static native void nativeInit();

	final native int decodeBuffer(byte[] v, int offsetY, int offsetX);

	protected final Sprite3 uploadTexture() {
		int w = width, h = height;
		int c = CHANNEL_MAP[components], fmt = Gl.pixelFormats[c];
		ByteBuffer data = this.data;
		Texture tex = Gl.createTexture(w, h, c);
		tex.bind();
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, fmt, GLES20.GL_UNSIGNED_BYTE, data);

		Texture.unbind();
		// The native pixel memory is released and the field cleared, so each decode supports a
		// single upload.
		releaseData(this.data);
		this.data = null;

		Sprite3 sprite = new Sprite3();
		sprite.update(0, 0, w, h, tex);
		return sprite;
	}

	private native void releaseData(ByteBuffer data);

	protected final boolean loadFile(String path) {
		int length, offset;

		try {
			AssetFileDescriptor afd = Platform.assets.openFd(path);
			// Only the asset's offset and length inside the APK are needed, because the native
			// decoder reads that byte range from apkPath directly.
			length = (int) afd.getLength();
			offset = (int) afd.getStartOffset();
			afd.close();
		} catch (Exception e) {
			return false;
		}
		return decodeFile(Platform.apkPath, offset, length) == 0;
	}
}
