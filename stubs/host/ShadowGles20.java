package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL driver strings on the Robolectric host, where GLES20.glGetString
 * answers null: it names the host's vendor, renderer and version, and lists no extensions. The
 * rest is Robolectric's GLES20. Registered for every run in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGles20 extends ShadowGLES20 {
	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
		case GLES20.GL_VENDOR:
			return "Robolectric";
		case GLES20.GL_RENDERER:
			return "Robolectric host";
		case GLES20.GL_VERSION:
			return "OpenGL ES 2.0";
		default:
			return "";
		}
	}
}
