/*
 * Answers EGL10 calls on the host with fixed handles: one display and one config, contexts and
 * surfaces with nothing behind them, and a remembered current context and draw surface.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL on the Robolectric host, in place of the platform's native
 * EGLImpl: it comes first on the class path, so EGLContext.getEGL() hands out this one. It offers
 * one display with one RGBA8888 window config, and a context and surfaces that draw nowhere, so
 * GameSurfaceView's GL setup and frame swaps run; GLES20 calls are Robolectric's no-ops.
 */
public class EGLImpl implements EGL10 {
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};
	private static final int[] CONFIG_ATTRIBS = {
		EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
		EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_CONFIG_CAVEAT, EGL_NONE,
		EGL_SURFACE_TYPE, EGL_WINDOW_BIT, EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
	};

	private EGLContext currentContext = EGL_NO_CONTEXT;
	private EGLSurface currentSurface = EGL_NO_SURFACE;

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return DISPLAY;
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (version != null) {
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}

	/**
	 * Unlike EGL, which returns only the configs that match the attribute list, this stub ignores
	 * attribs and always gives its one config.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		return eglGetConfigs(display, configs, size, count);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		// With no array only the count is asked for.
		int n = configs == null ? 1 : Math.min(size, 1);
		if (n > 0 && configs != null) configs[0] = CONFIG;
		if (count != null) count[0] = n;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		for (int i = 0; i < CONFIG_ATTRIBS.length; i += 2) {
			if (CONFIG_ATTRIBS[i] == attribute) {
				value[0] = CONFIG_ATTRIBS[i + 1];
				return true;
			}
		}
		return false;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return new EGLSurface() {};
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurface() {};
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
		return new EGLSurface() {};
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentContext = context;
		currentSurface = draw;
		return true;
	}

	public EGLContext eglGetCurrentContext() {
		return currentContext;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return currentContext == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : DISPLAY;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return currentSurface;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	/**
	 * Presents nothing, unlike EGL, which shows the drawn frame.
	 */
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
	public String eglQueryString(EGLDisplay display, int name) { return ""; }
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
