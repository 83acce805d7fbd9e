/*
 * Mutable float rectangle that can be set directly or filled with the axis-aligned bounds of
 * another box after an affine transform.
 */
package mojo.geom;

public final class FloatBox {
   public float left;
   public float top;
   public float right;
   public float bottom;

   public final void set(float l, float t, float r, float b) {
      this.left = l;
      this.top = t;
      this.right = r;
      this.bottom = b;
   }

   // Axis-aligned bounds of the given box after the matrix's affine transform.
   public final void transform(Matrix m, float l, float t, float r, float b) {
      float m00 = m.m00;
      float m01 = m.m01;
      float m02 = m.m02;
      float m10 = m.m10;
      float m11 = m.m11;
      float m12 = m.m12;
      // Works from the centre and half-extents: the centre goes through the 2x3 matrix, and each
      // new half-extent sums the absolute contributions of both old ones. For example, a 90-degree
      // rotation (m00=0, m01=-1, m10=1, m11=0) of box 0..4 by 0..2 gives centre (-1,2), half-sizes
      // 1 and 2, so the result runs from (-2,0) to (0,4).
      float cx = (l + r) / 2.0F;
      float cy = (t + b) / 2.0F;
      float hw = (r - l) / 2.0F;
      float hh = (b - t) / 2.0F;
      float nx = m00 * cx + m01 * cy + m02;
      float ny = cx * m10 + cy * m11 + m12;
      float halfW = Math.abs(m00 * hw) + Math.abs(m01 * hh);
      float halfH = Math.abs(m10 * hw) + Math.abs(m11 * hh);
      this.left = nx - halfW;
      this.top = ny - halfH;
      this.right = nx + halfW;
      this.bottom = ny + halfH;
   }

   @Override
   public final String toString() {
      return "<Box " + this.left + "," + this.top + "," + this.right + "," + this.bottom + ">";
   }
}
