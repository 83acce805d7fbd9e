package mojo.geom;

/**
 * 2D affine transform in floats: x' = m00 * x + m01 * y + m02, y' = m10 * x + m11 * y + m12. A new
 * matrix is the identity.
 */
public final class Matrix {
   /** Compared by reference, so it must never be written. */
   public static final Matrix IDENTITY = new Matrix();

   public float m00 = 1.0F;
   public float m01;
   public float m02;
   public float m10;
   public float m11 = 1.0F;
   public float m12;

   public final void set(Matrix m) {
      this.m00 = m.m00;
      this.m01 = m.m01;
      this.m02 = m.m02;
      this.m10 = m.m10;
      this.m11 = m.m11;
      this.m12 = m.m12;
   }

   /**
    * Sets the rotation and scale part to R * S, so the columns are scaled; the translation stays.
    * The angle comes back as atan2(-m01, m11).
    */
   public final void setRotationScale(float cos, float sin, float sx, float sy) {
      this.m00 = cos * sx;
      this.m01 = -sin * sy;
      this.m10 = sin * sx;
      this.m11 = cos * sy;
   }

   public final void set(float cos, float sin, float sx, float sy) {
      setRotationScale(cos, sin, sx, sy);
   }

   public final void setTransform(float cos, float sin, float sx, float sy) {
      setRotationScale(cos, sin, sx, sy);
   }

   /** Sets the rotation and scale part to a plain scale; the translation stays. */
   public final void setScale(float sx, float sy) {
      this.m00 = sx;
      this.m01 = 0.0F;
      this.m10 = 0.0F;
      this.m11 = sy;
   }

   public final void scale(float sx, float sy) {
      setScale(sx, sy);
   }

   public final void setScale(float s) {
      setScale(s, s);
   }

   public final void setUniformScale(float s) {
      setScale(s, s);
   }

   /** Sets the translation; the rotation and scale part stays. */
   public final void setTranslation(float x, float y) {
      this.m02 = x;
      this.m12 = y;
   }

   public final void setTranslate(float x, float y) {
      setTranslation(x, y);
   }

   public final void translate(float x, float y) {
      setTranslation(x, y);
   }

   public final void setOrigin(float x, float y) {
      setTranslation(x, y);
   }

   public final void set(float x, float y) {
      setTranslation(x, y);
   }

   public final void assign(float x, float y) {
      setTranslation(x, y);
   }

   /** Sets this to a * b, so b applies first. Either may be this matrix. */
   public final void multiply(Matrix a, Matrix b) {
      float m00 = a.m00 * b.m00 + a.m01 * b.m10;
      float m01 = a.m00 * b.m01 + a.m01 * b.m11;
      float m02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02;
      float m10 = a.m10 * b.m00 + a.m11 * b.m10;
      float m11 = a.m10 * b.m01 + a.m11 * b.m11;
      float m12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12;
      this.m00 = m00;
      this.m01 = m01;
      this.m02 = m02;
      this.m10 = m10;
      this.m11 = m11;
      this.m12 = m12;
   }
}
