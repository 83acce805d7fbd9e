package mojo;

import android.opengl.GLES20;

/**
 * The GL name of a buffer or texture; releasing deletes it and leaves id 0.
 */
public final class BufferState extends Cleanup {
	public int id;
	/** True for a texture name, false for a buffer name. */
	boolean texture;

	public final void reset() {
		release();
	}

	@Override
	public void release() {
		if (id == 0) return;
		int[] ids = Gl.tmpIds;
		ids[0] = id;
		if (texture) GLES20.glDeleteTextures(1, ids, 0);
		else GLES20.glDeleteBuffers(1, ids, 0);
		id = 0;
	}
}
