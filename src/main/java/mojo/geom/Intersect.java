/*
 * Float tests for rectangle overlap, which counts touching edges, and for a segment crossing a
 * rectangle.
 */
package mojo.geom;

public final class Intersect {

   public static boolean rectsOverlap(float ax0, float ay0, float ax1, float ay1, float bx0, float by0, float bx1, float by1) {
      return !(bx1 < ax0 | bx0 > ax1 | by0 > ay1 | by1 < ay0);
   }

   public static boolean segmentCrossesRect(float rx0, float ry0, float rx1, float ry1, float ax, float ay, float bx, float by) {
      if((ay > ry1 & by > ry1) | (ay < ry0 & by < ry0) | (ax > rx1 & bx > rx1) | (ax < rx0 & bx < rx0)) {
         return false;
      } else {
         // The segment's line is ey*x + ex*y + e = 0. If all four corners give the same sign, the
         // rectangle lies wholly on one side of that line.
         float ey = by - ay;
         float ex = ax - bx;
         float e = bx * ay - ax * by;
         float q = ey * rx0 + ex * ry0 + e;
         float r = ey * rx1 + ex * ry0 + e;
         float s = ey * rx1 + ex * ry1 + e;
         float t = ey * rx0 + ex * ry1 + e;
         return !(q >= 0.0F & r >= 0.0F & s >= 0.0F & t >= 0.0F | q < 0.0F & r < 0.0F & s < 0.0F & t < 0.0F);
      }
   }
}
