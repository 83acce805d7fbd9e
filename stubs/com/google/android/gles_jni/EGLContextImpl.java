package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's EGL context handle on the Robolectric host (see EGLImpl here): the
 * platform's one builds a native GL wrapper as soon as EGL10's constants are set up. This one has
 * no GL wrapper; GLES20's static calls are what the game draws with.
 */
public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
