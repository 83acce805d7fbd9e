/*
 * Checks the float affine Matrix, the column-by-column writing of a 3x4 matrix with its colour
 * transform, and the 16.16 fixed-point Transform as a page is composed, inverted and projected.
 * The float apply maps a point through the 2x3 part. The fixed apply uses all four rows with
 * 64-bit sums and treats the fourth coordinate as one, so the translation column is shifted up by
 * 16 before everything is shifted back.
 */
package mojo.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixTest {
	private static float[] apply(Matrix m, float x, float y) {
		return new float[] {m.m00 * x + m.m01 * y + m.m02, m.m10 * x + m.m11 * y + m.m12};
	}

	@Test
	public void productAppliesTheRightMatrixFirstEvenInPlace() {
		Matrix a = new Matrix();
		a.setRotationScale(0, 1, 1, 1); // a quarter turn
		a.setTranslation(10, 0);
		Matrix b = new Matrix();
		b.setScale(2, 3);
		b.setTranslation(1, 2);
		// b takes (1, 1) to (3, 5), a turns that to (-5, 3) and moves it to (5, 3)
		Matrix ab = new Matrix();
		ab.multiply(a, b);
		assertArrayEquals(new float[] {5, 3}, apply(ab, 1, 1), 1e-5f);
		// The in-place product gives the same point as the product into a fresh matrix.
		a.multiply(a, b);
		assertArrayEquals(new float[] {5, 3}, apply(a, 1, 1), 1e-5f);
		// the angle a figure reads back from the turned part
		assertEquals(Math.PI / 2, Math.atan2(-a.m01, a.m11), 1e-6);
	}

	@Test
	public void shaderMatricesAreWrittenColumnByColumn() {
		MatrixWriter m = new MatrixWriter();
		m.setMatrix34(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		float[] out = new float[16];
		m.writeTo(out);
		// Each row of the 3x4 input becomes a column of the output, and 0, 0, 0, 1 fills the
		// bottom row.
		assertArrayEquals(new float[] {1, 5, 9, 0, 2, 6, 10, 0, 3, 7, 11, 0, 4, 8, 12, 1}, out, 0);
		// a colour goes through the rows as a column vector
		Color4 c = new Color4();
		c.set(1, 0, 0, 1);
		c.transform(m, c);
		// Red (1, 0, 0, 1) picks the first and fourth columns: 1+4=5, 5+8=13, 9+12=21, and alpha
		// stays 1.
		assertEquals(5, c.r, 0);
		assertEquals(13, c.g, 0);
		assertEquals(21, c.b, 0);
		assertEquals(1, c.a, 0);
	}

	private static int[] apply(Transform t, int x, int y, int z) {
		long[] r = {
			(long) t.m00 * x + (long) t.m01 * y + (long) t.m02 * z + ((long) t.m03 << 16),
			(long) t.m10 * x + (long) t.m11 * y + (long) t.m12 * z + ((long) t.m13 << 16),
			(long) t.m20 * x + (long) t.m21 * y + (long) t.m22 * z + ((long) t.m23 << 16),
			(long) t.m30 * x + (long) t.m31 * y + (long) t.m32 * z + ((long) t.m33 << 16)};
		return new int[] {(int) (r[0] >> 16), (int) (r[1] >> 16), (int) (r[2] >> 16), (int) (r[3] >> 16)};
	}

	@Test
	public void fixedTransformsComposeAndInvert() {
		// as PageViewer places a page: turned a quarter, moved to (10, 20), doubled, anchored at -1
		Transform t = new Transform();
		t.setRotation(102944);
		t.translateXY(10 << 16, 20 << 16);
		t.scale(2 << 16, 2 << 16, 2 << 16);
		t.translate(-1 << 16, 0, 0);
		// (3, 0) anchors to (2, 0), doubles to (4, 0), turns to (0, 4) and lands on (10, 24)
		int[] p = apply(t, 3 << 16, 0, 0);
		assertEquals(10 << 16, p[0], 4);
		assertEquals(24 << 16, p[1], 4);
		Transform inverse = new Transform();
		// A new Transform times t takes on t's values, leaving t untouched for the check below.
		inverse.multiply(inverse, t);
		inverse.invert();
		int[] q = apply(inverse, p[0], p[1], 0);
		assertEquals(3 << 16, q[0], 4);
		assertEquals(0, q[1], 4);
		// t times its inverse comes back to identity, within 4 units: m00 is one, and m01 and the
		// translation m03 are zero.
		inverse.multiply(t, inverse);
		assertEquals(65536, inverse.m00, 4);
		assertEquals(0, inverse.m01, 4);
		assertEquals(0, inverse.m03, 4);
	}

	@Test
	public void perspectiveShowsTheScreenPlaneCornerToCorner() {
		// PageViewer.updateProjection for an 800 x 480 view
		int w = 800 << 16, h = 480 << 16;
		Transform t = new Transform();
		t.setRect(w / 4, h / 4, h / 2, h / 2 * 3);
		Transform view = new Transform();
		view.translate(-(w / 2), -(h / 2), -h);
		t.multiply(t, view);
		int[] topLeft = apply(t, 0, 0, 0);
		// After dividing by the fourth coordinate, the view's corners land on the corners of clip
		// space: top-left at (-1, 1) and bottom-right at (1, -1).
		assertEquals(-1.0, (double) topLeft[0] / topLeft[3], 1e-4);
		assertEquals(1.0, (double) topLeft[1] / topLeft[3], 1e-4);
		int[] bottomRight = apply(t, w, h, 0);
		assertEquals(1.0, (double) bottomRight[0] / bottomRight[3], 1e-4);
		assertEquals(-1.0, (double) bottomRight[1] / bottomRight[3], 1e-4);
	}
}
