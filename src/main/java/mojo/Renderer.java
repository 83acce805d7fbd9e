package mojo;

import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import mojo.geom.Matrix;

public final class Renderer {
	
	private final static IntRect currentClip, screenRect;
	private static VertexBuffer rectMesh, circleMesh, quadMesh;
	private final static Matrix lineMatrix, matrix;
	private static int quadMeshCapacity;
	
	static {
		currentClip = new IntRect();
		screenRect = new IntRect();
		matrix = new Matrix();
		lineMatrix = new Matrix();
	}

	/**
	 * Copies the low byte into all four bytes, e.g. 0x12 gives 0x12121212; values above 255
	 * overlap neighbouring bytes.
	 */
	public static int replicateByte(int c) {
		return (c << 24) | (c << 16) | (c << 8) | c;
	}

	static void initMeshes() {
		GeometryData data = new GeometryData();

		// unit circle fan mesh
		data.allocate(32 + 12, 2);
		data.setVertex(0, 0, 0);
		data.setVertex(1, 1, 0);
		data.setVertex(2, 0, 1);
		data.setVertex(3, 1, 1);
		// for image region
		data.setVertex(4, 0, 0);
		data.setVertex(5, 1, 0);
		data.setVertex(6, 1, 1);
		data.setVertex(7, 0, 1);
		// for line
		data.setVertex(8, 0, 0);
		data.setVertex(9, 0, 0);
		data.setVertex(10, 1, 0);
		data.setVertex(11, 1, 0);
		// for arc outline
		for (int i = 1, n = 32; i < n; i++) {
			double angle = i * 2 * (float) Math.PI / n;
			data.setVertex(12 + i - 1, (float) cos(angle), (float) sin(angle));
		}
		data.setVertex(12 + 32 - 1, 1, 0);
		circleMesh = Gl.createBuffer(12 + 32 - 1 + 1, 2, false);
		circleMesh.upload(data, 0, 0, 12 + 32 - 1 + 1);
		data.free();

		// unit rectangle mesh
		data.allocate(4 + 4, 578);
		data.setQuad(0, 0, 0, 1, 1, 0, 0, 1, 1, -1);
		data.setQuad(4, 0, 0, 1, 1, 0, 1, 1, 0, -1);
		rectMesh = Gl.createBuffer(4 + 4, 578, false);
		rectMesh.upload(data, 0, 0, 4 + 4);
		data.free();

		screenRect.set(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
	}

	/**
	 * Draws a colored line segment.
	 * 
	 * @param color line color
	 * @param x1 first end-point x-coordinate
	 * @param y1 first end-point y-coordinate
	 * @param x2 second end-point x-coordinate
	 * @param y2 second end-point y-coordinate
	 */
	public static void drawLine(int color, float x1, float y1, float x2, float y2) {
		// Horizontal lines only scale x; the length-below-1 cutoff applies only to the other
		// branch.
		if (y1 == y2) {
			// only horizontal
			Matrix m = matrix;
			m.setScale(x2 - x1);
			m.setTranslation(x1, y1);
			Gl.setColor(color);
			Gl.setTexture(null);
			Gl.setPaint(m);
		} else {
			float lx = x2 - x1, ly = y2 - y1;
			float length = (float) sqrt(lx * lx + ly * ly);
			if (length < 1)
				return; // too short
			// Unit direction plus length scale maps the (0,0)-(1,0) segment onto x1,y1 to x2,y2.
			float fx = lx / length, fy = ly / length;
			Matrix m = lineMatrix;
			m.setTranslation(x1, y1);
			m.setTransform(fx, fy, length, length);
			Gl.setColor(color);
			Gl.setTexture(null);
			Gl.setPaint(m);
		}
		Gl.drawBuffer(circleMesh, 0);
		// Vertices 9 and 10 are (0,0) and (1,0), the unit segment the matrix stretches.
		Gl.drawArrays(1, 8 + 1, 2);
	}
	
	static void setScreenSize(int w, int h) {
		screenRect.set(0, 0, w, h);
	}
	
	/**
	 * Changes the current clipping rectangle.
	 */
	public static void setClip(int x, int y, int w, int h) {
		int hsx = GameBase.designWidth;
		int hsy = GameBase.designHeight;
		int bsx = GameBase.viewWidth;
		int bsy = GameBase.viewHeight;
		// Converts view pixels to design units with truncating integer division, e.g. design 1920,
		// view 960: x 100 becomes 200.
		x = x * hsx / bsx;
		y = y * hsy / bsy;
		w = w * hsx / bsx;
		h = h * hsy / bsy;
		
		// set new clip according to current screen size
		currentClip.set(x, y, w, h);

		// accumulate clip with the screen rectangle
		IntRect o = currentClip;
		IntRect clip = screenRect;
		// IntRect right and bottom hold width and height here, so the far edges are origin plus
		// size.
		int x0 = o.left, y0 = o.top, x1 = x0 + o.right, y1 = y0 + o.bottom;
		int x2 = clip.left, y2 = clip.top, x3 = x2 + clip.right, y3 = y2 + clip.bottom;
		x = max(x0, x2);
		y = max(y0, y2);
		w = min(x1, x3) - x;
		h = min(y1, y3) - y;
		o.left = x;
		o.top = y;
		o.right = w;
		o.bottom = h;
		boolean visible = w > 0 && h > 0;
		if (visible) {
			Gl.setScissor(currentClip.left, currentClip.top,
					currentClip.right, currentClip.bottom);
		}
		Gl.setScissorEnabled(visible);
	}

	/**
	 * Disables clipping.
	 */
	public static void disableClip() {
		Gl.setScissorEnabled(false);
	}

	public static VertexBuffer getQuadMesh(int count) {
		if (count <= quadMeshCapacity)
			return quadMesh;
		
		// allocate space
		count = Math.max(count, 1024);
		int indexCount = count * 6;
		GeometryData data = new GeometryData();
		data.allocate(indexCount, 0);
		GeometryData.Quads(data.handle, 0, indexCount);
		quadMesh = Gl.createBuffer(indexCount, 0, false);
		quadMesh.upload(data, 0, 0, indexCount);
		data.free();
		quadMeshCapacity = count;
		return quadMesh;
	}

	/**
	 * Draws a filled rectangle.
	 * 
	 * @param color fully premultiplied 0xAARRGGBB rectangle color
	 * @param x0 top-left x coordinate
	 * @param y0 top-left y coordinate
	 */
	public static void drawRect(int color, float x0, float y0, float x1, float y1) {
		Matrix m = matrix;
		m.setScale(x1, y1);
		m.setTranslation(x0, y0);
		Gl.setColor(color);
		Gl.setTexture(null);
		Gl.setPaint(m);
		Gl.drawBuffer(circleMesh, 0);
		// Vertices 0 to 3 form the unit square that the matrix scales.
		Gl.drawArrays(5, 0, 4);
	}

	/**
	 * Multiplies the color channels by the color's own alpha. The resulting
	 * alpha is the original alpha masked with {@code a - 1}.
	 */
	public static int premultiplyAlpha(int argb, int a) {
		// Channels round to nearest through +127, e.g. 0x80FF0000 with a = 0 gives 0x80800000; a =
		// 0 keeps alpha, a = 1 clears it.
		int alpha = (argb >> 24) & 0xFF;
		return ((a - 1) & alpha) << 24
			| ((((argb >> 16) & 0xFF) * alpha + 127) / 255) << 16
			| ((((argb >> 8) & 0xFF) * alpha + 127) / 255) << 8
			| ((((argb >> 0) & 0xFF) * alpha + 127) / 255);
	}

	/**
	 * Applies specified alpha value to ARGB color. This method automatically
	 * pre-multiplies the color with the alpha value and returns a fully
	 * premultiplied color.
	 * 
	 * @param color an ARGB color
	 * @param alpha an integer alpha value, 0 to 255 inclusive
	 * @return fully premultiplied ARGB color with the given alpha applied
	 */
	public static int withAlpha(int color, int alpha) {
		// Passing 0 keeps the given alpha in the result.
		return premultiplyAlpha((color & 0x00FFFFFF) | (alpha << 24), 0);
	}
}
