package mojo.geom;

/**
 * 4x4 float matrix; mRC is row R, column C, and a vector is a column: x' = m00 * x + m01 * y +
 * m02 * z + m03 * w. A new matrix is the identity. writeTo hands it to GL in column-major order.
 */
public final class MatrixWriter {
   /** Compared by reference, so it must never be written. */
   public static final MatrixWriter IDENTITY = new MatrixWriter();

   public float m00 = 1.0F, m01, m02, m03;
   public float m10, m11 = 1.0F, m12, m13;
   public float m20, m21, m22 = 1.0F, m23;
   public float m30, m31, m32, m33 = 1.0F;

   public final void set(MatrixWriter m) {
      this.m00 = m.m00;
      this.m01 = m.m01;
      this.m02 = m.m02;
      this.m03 = m.m03;
      this.m10 = m.m10;
      this.m11 = m.m11;
      this.m12 = m.m12;
      this.m13 = m.m13;
      this.m20 = m.m20;
      this.m21 = m.m21;
      this.m22 = m.m22;
      this.m23 = m.m23;
      this.m30 = m.m30;
      this.m31 = m.m31;
      this.m32 = m.m32;
      this.m33 = m.m33;
   }

   /** Loads 16 values row by row. */
   public final void setMatrix4(float[] v) {
      setMatrix34(v);
      this.m30 = v[12];
      this.m31 = v[13];
      this.m32 = v[14];
      this.m33 = v[15];
   }

   public final void setValues(float[] v) {
      setMatrix4(v);
   }

   public final void load(float[] v) {
      setMatrix4(v);
   }

   /** Loads 12 values as the top three rows; the last row becomes 0, 0, 0, 1. */
   public final void setMatrix34(float[] v) {
      this.m00 = v[0];
      this.m01 = v[1];
      this.m02 = v[2];
      this.m03 = v[3];
      this.m10 = v[4];
      this.m11 = v[5];
      this.m12 = v[6];
      this.m13 = v[7];
      this.m20 = v[8];
      this.m21 = v[9];
      this.m22 = v[10];
      this.m23 = v[11];
      this.m30 = 0.0F;
      this.m31 = 0.0F;
      this.m32 = 0.0F;
      this.m33 = 1.0F;
   }

   /** Loads 9 values as the top-left 3x3, row by row; the rest is that of the identity. */
   public final void setMatrix3(float[] v) {
      this.m00 = v[0];
      this.m01 = v[1];
      this.m02 = v[2];
      this.m03 = 0.0F;
      this.m10 = v[3];
      this.m11 = v[4];
      this.m12 = v[5];
      this.m13 = 0.0F;
      this.m20 = v[6];
      this.m21 = v[7];
      this.m22 = v[8];
      this.m23 = 0.0F;
      this.m30 = 0.0F;
      this.m31 = 0.0F;
      this.m32 = 0.0F;
      this.m33 = 1.0F;
   }

   /** Writes the 16 values column by column, the order glUniformMatrix4fv takes untransposed. */
   public final void writeTo(float[] out) {
      out[0] = this.m00;
      out[1] = this.m10;
      out[2] = this.m20;
      out[3] = this.m30;
      out[4] = this.m01;
      out[5] = this.m11;
      out[6] = this.m21;
      out[7] = this.m31;
      out[8] = this.m02;
      out[9] = this.m12;
      out[10] = this.m22;
      out[11] = this.m32;
      out[12] = this.m03;
      out[13] = this.m13;
      out[14] = this.m23;
      out[15] = this.m33;
   }
}
