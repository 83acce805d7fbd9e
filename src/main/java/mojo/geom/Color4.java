package mojo.geom;

/**
 * Four floats, a colour as r, g, b, a or any other 4-vector that goes to a shader uniform.
 */
public final class Color4 {
   public float r;
   public float g;
   public float b;
   public float a;

   public final boolean matches(float r, float g, float b, float a) {
      return this.r == r && this.g == g && this.b == b && this.a == a;
   }

   public final void set(float r, float g, float b, float a) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
   }

   /** Writes m times this colour, as a column, into out, which may be this colour. */
   public final void transform(MatrixWriter m, Color4 out) {
      float r = this.r, g = this.g, b = this.b, a = this.a;
      out.r = m.m00 * r + m.m01 * g + m.m02 * b + m.m03 * a;
      out.g = m.m10 * r + m.m11 * g + m.m12 * b + m.m13 * a;
      out.b = m.m20 * r + m.m21 * g + m.m22 * b + m.m23 * a;
      out.a = m.m30 * r + m.m31 * g + m.m32 * b + m.m33 * a;
   }
}
