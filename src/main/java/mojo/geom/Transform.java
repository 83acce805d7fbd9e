package mojo.geom;

import mojo.IntMath;

/**
 * 4x4 transform in 16.16 fixed point; mRC is row R, column C, and a vector is a column, so the
 * translation is m03, m13, m23. A new transform is the identity.
 */
public final class Transform {
   public int m00, m01, m02, m03;
   public int m10, m11, m12, m13;
   public int m20, m21, m22, m23;
   public int m30, m31, m32, m33;

   public Transform() {
      setIdentity();
   }

   public final void setIdentity() {
      set(65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536);
   }

   private void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
         int m20, int m21, int m22, int m23, int m30, int m31, int m32, int m33) {
      this.m00 = m00;
      this.m01 = m01;
      this.m02 = m02;
      this.m03 = m03;
      this.m10 = m10;
      this.m11 = m11;
      this.m12 = m12;
      this.m13 = m13;
      this.m20 = m20;
      this.m21 = m21;
      this.m22 = m22;
      this.m23 = m23;
      this.m30 = m30;
      this.m31 = m31;
      this.m32 = m32;
      this.m33 = m33;
   }

   /** Sets the top-left 2x2 to a turn about z by angle (16.16 radians); the rest stays. */
   public final void setRotation(int angle) {
      int cos = IntMath.cos(angle);
      // sin(a) = cos(a - pi / 2); 102944 is pi / 2 in 16.16.
      int sin = IntMath.cos(angle - 102944);
      this.m00 = cos;
      this.m01 = -sin;
      this.m10 = sin;
      this.m11 = cos;
   }

   /** Moves by x, y after the present transform, unaffected by its rotation and scale. */
   public final void translateXY(int x, int y) {
      this.m03 += x;
      this.m13 += y;
   }

   /** Multiplies by a scale on the right, so the scale applies first. */
   public final void scale(int x, int y, int z) {
      this.m00 = IntMath.mul(this.m00, x);
      this.m10 = IntMath.mul(this.m10, x);
      this.m20 = IntMath.mul(this.m20, x);
      this.m30 = IntMath.mul(this.m30, x);
      this.m01 = IntMath.mul(this.m01, y);
      this.m11 = IntMath.mul(this.m11, y);
      this.m21 = IntMath.mul(this.m21, y);
      this.m31 = IntMath.mul(this.m31, y);
      this.m02 = IntMath.mul(this.m02, z);
      this.m12 = IntMath.mul(this.m12, z);
      this.m22 = IntMath.mul(this.m22, z);
      this.m32 = IntMath.mul(this.m32, z);
   }

   /** Multiplies by a translation on the right, so it applies first. */
   public final void translate(int x, int y, int z) {
      this.m03 += IntMath.mul(this.m00, x) + IntMath.mul(this.m01, y) + IntMath.mul(this.m02, z);
      this.m13 += IntMath.mul(this.m10, x) + IntMath.mul(this.m11, y) + IntMath.mul(this.m12, z);
      this.m23 += IntMath.mul(this.m20, x) + IntMath.mul(this.m21, y) + IntMath.mul(this.m22, z);
      this.m33 += IntMath.mul(this.m30, x) + IntMath.mul(this.m31, y) + IntMath.mul(this.m32, z);
   }

   /**
    * Sets a perspective projection for an eye looking down -z: the view spans -halfWidth to
    * halfWidth and -halfHeight to halfHeight at distance near, and depth near to far. Like the
    * 2D projection, y grows downwards.
    */
   public final void setRect(int halfWidth, int halfHeight, int near, int far) {
      int depth = far - near;
      set(IntMath.div(near, halfWidth), 0, 0, 0,
            0, -IntMath.div(near, halfHeight), 0, 0,
            0, 0, -IntMath.div(far + near, depth), (int) (-2L * far * near / depth),
            0, 0, -65536, 0);
   }

   /** Inverts this affine transform (bottom row 0, 0, 0, 1). */
   public final void invert() {
      double a = this.m00, b = this.m01, c = this.m02;
      double d = this.m10, e = this.m11, f = this.m12;
      double g = this.m20, h = this.m21, i = this.m22;
      double tx = this.m03 / 65536.0, ty = this.m13 / 65536.0, tz = this.m23 / 65536.0;
      // Inverse of the 3x3 part from its cofactors. The entries carry a factor 65536, each
      // cofactor 65536^2 and the determinant 65536^3; dividing it by 65536^2 keeps one factor
      // 65536 in the quotients, which makes them 16.16.
      double det = (a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)) / 65536.0
            / 65536.0;
      double r00 = (e * i - f * h) / det, r01 = (c * h - b * i) / det, r02 = (b * f - c * e) / det;
      double r10 = (f * g - d * i) / det, r11 = (a * i - c * g) / det, r12 = (c * d - a * f) / det;
      double r20 = (d * h - e * g) / det, r21 = (b * g - a * h) / det, r22 = (a * e - b * d) / det;
      set(round(r00), round(r01), round(r02), round(-(r00 * tx + r01 * ty + r02 * tz)),
            round(r10), round(r11), round(r12), round(-(r10 * tx + r11 * ty + r12 * tz)),
            round(r20), round(r21), round(r22), round(-(r20 * tx + r21 * ty + r22 * tz)),
            0, 0, 0, 65536);
   }

   private static int round(double v) {
      return (int) Math.round(v);
   }

   /** Sets this to a * b, so b applies first. Either may be this transform. */
   public final void multiply(Transform a, Transform b) {
      set(dot(a.m00, a.m01, a.m02, a.m03, b.m00, b.m10, b.m20, b.m30),
            dot(a.m00, a.m01, a.m02, a.m03, b.m01, b.m11, b.m21, b.m31),
            dot(a.m00, a.m01, a.m02, a.m03, b.m02, b.m12, b.m22, b.m32),
            dot(a.m00, a.m01, a.m02, a.m03, b.m03, b.m13, b.m23, b.m33),
            dot(a.m10, a.m11, a.m12, a.m13, b.m00, b.m10, b.m20, b.m30),
            dot(a.m10, a.m11, a.m12, a.m13, b.m01, b.m11, b.m21, b.m31),
            dot(a.m10, a.m11, a.m12, a.m13, b.m02, b.m12, b.m22, b.m32),
            dot(a.m10, a.m11, a.m12, a.m13, b.m03, b.m13, b.m23, b.m33),
            dot(a.m20, a.m21, a.m22, a.m23, b.m00, b.m10, b.m20, b.m30),
            dot(a.m20, a.m21, a.m22, a.m23, b.m01, b.m11, b.m21, b.m31),
            dot(a.m20, a.m21, a.m22, a.m23, b.m02, b.m12, b.m22, b.m32),
            dot(a.m20, a.m21, a.m22, a.m23, b.m03, b.m13, b.m23, b.m33),
            dot(a.m30, a.m31, a.m32, a.m33, b.m00, b.m10, b.m20, b.m30),
            dot(a.m30, a.m31, a.m32, a.m33, b.m01, b.m11, b.m21, b.m31),
            dot(a.m30, a.m31, a.m32, a.m33, b.m02, b.m12, b.m22, b.m32),
            dot(a.m30, a.m31, a.m32, a.m33, b.m03, b.m13, b.m23, b.m33));
   }

   /** Dot product of a row of a and a column of b, summed in 32.32 before the single shift. */
   private static int dot(int a0, int a1, int a2, int a3, int b0, int b1, int b2, int b3) {
      return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2 + (long) a3 * b3) >> 16);
   }
}
