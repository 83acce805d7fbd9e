package mojo;

import android.opengl.GLES20;

/**
 * A GL texture made by {@link Gl#createTexture}: its name, size and pixel format (0 to 4).
 */
public final class Texture {
	public final BufferState handle = new BufferState();
	public int width, height, format;

	Texture() {
		handle.texture = true;
	}

	/**
	 * Binds on unit 1 for an upload, like createTexture, so the texture the batch keeps on unit 0
	 * stays bound; unbind returns to unit 0.
	 */
	public final void bind() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle.id);
	}

	public static void unbind() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}
}
