package mojo.geom;

/**
 * 2D affine transform in 16.16 fixed point, laid out as Matrix: translation in m02 and m12.
 */
public final class Point {
   public int m00 = 65536;
   public int m01;
   public int m02;
   public int m10;
   public int m11 = 65536;
   public int m12;
}
