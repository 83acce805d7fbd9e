package mojo;

import mojo.geom.Matrix;
import mojo.geom.Point;
import mojo.geom.Transform;

/**
 * Base class for drawable items with a size and a blend mode.
 */
public abstract class Sprite2 extends Base {

	public int width;
	public int height;
	public int blendMode = -1;
	
	private static final Point scratchI = new Point();
	private static final Matrix scratchMatrix = new Matrix();

    public Sprite2 () { }

    protected abstract void draw ();
    
    /**
	 * Draws this shape at the given origin.
	 */
	public final void drawAt (float x, float y) {
        Gl.setOrigin(x, y);
        draw();
	}

	/**
	 * Draws this shape at given origin and anchor alignment.
	 * 
	 * @param anchor flags: 0x10 horizontal center, 2 right, 0x20 vertical center, 8 bottom.
	 */
    public final void drawAligned (float x, float y, int anchor) {
		// 0x10 wins over 2 and 0x20 over 8 when both are set. Halving floors, so width 7 shifts by
		// -3.
		float dx = 0, dy = 0;
        if ((anchor & 0x10) != 0) {
			dx = -(width >> 1);
        } else if ((anchor & 2) != 0) {
			dx = -width;
        }
        if ((anchor & 0x20) != 0) {
			dy = -(height >> 1);
        } else if ((anchor & 8) != 0) {
			dy = -height;
        }
        Gl.setOrigin(x + dx, y + dy);
        draw();
    }
    
    /**
     * Draws this shape at given origin, anchor alignment and transform matrix.
     * 
     * @param anchor flags: 0x10 horizontal center, 2 right, 0x20 vertical center, 8 bottom.
     * @param transform A {@link Matrix} instance.
     */
    public final void drawTransformed (float x, float y, int anchor, Matrix transform) {
		float dx = 0, dy = 0;
        if ((anchor & 0x10) != 0) {
			dx = -(width >> 1);
        } else if ((anchor & 2) != 0) {
			dx = -width;
        }
        if ((anchor & 0x20) != 0) {
			dy = -(height >> 1);
        } else if ((anchor & 8) != 0) {
			dy = -height;
        }
        
        // Works in the shared scratchMatrix rather than in transform. The anchor offset passes
        // through the scale and rotation part before translation, while x and y are added
        // untransformed; e.g. scale 2 with dx -10 moves the origin 20 left.
        Matrix t = scratchMatrix;
        t.set(transform);
        float tx = t.m00 * dx + t.m01 * dy + t.m02;
        float ty = t.m10 * dx + t.m11 * dy + t.m12;
        t.m02 = tx;
        t.m12 = ty;
        t.m02 += x;
        t.m12 += y;

        Gl.setPaint(t);
        draw();
    }
    
    /**
     * Sets the blend mode used when drawing.
     */
    public void setBlendMode(int mode) {
		blendMode = mode;
    }

    /**
     * Sets the blend mode from a source and destination factor pair.
     */
    public void setBlendFactors(int sFactor, int dFactor) {
		blendMode = Renderer.premultiplyAlpha(sFactor, dFactor);
    }
    
    /**
     * Draws this shape with the given transform.
     */
    public final void applyTransform (Transform t) {
        Gl.setStroke(t);
        draw();
    }

    /**
     * Draws this shape with the given matrix.
     */
    public final void applyMatrix (Matrix t) {
        Gl.setPaint(t);
        draw();
    }   

    public int getWidth () {
		return width;
    }

    public int getHeight () {
		return height;
    }
}
