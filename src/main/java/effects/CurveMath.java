/*
 * Closed-form curve helpers: a quartic blend of four values, and a solver that turns two samples
 * of a cubic Bezier into its inner control points.
 */
package effects;

import mojo.geom.Color4;

/**
 * Curve interpolation helpers.
 */
public final class CurveMath {

   /** one minus t cubed */
   private static float inverseCube(float t) {
      float inv = 1.0f - t;
      return inv * inv * inv;
   }

   /** Evaluates a weighted blend of four values at t. */
   public static float catmullRom(float t, float p0, float p1, float p2, float p3) {
      // The four weights sum to t, so the result is 0 at t = 0, and at t = 1 each weight is 0.25,
      // giving the mean of the four values.
      float t2 = t * t;
      float t3 = t * t2;
      float t4 = t2 * t2;
      float t2Scaled = t2 * 1.5f;
      float t4ThreeQuarters = 0.75f * t4;
      return p0 * (-0.25f * t4 + t3 - t2Scaled + t)
            + p1 * (t4ThreeQuarters - 2.0f * t3 + t2Scaled)
            + p2 * (t3 * 1.0f - t4ThreeQuarters)
            + p3 * (t4 * 0.25f);
   }

   /** solve for bezier control points. */
   public static void solveControlPoints(Color4 points) {
      // Reads r and a as end points and g and b as the curve's values at t = 1/3 and 2/3, then
      // solves the two Bezier equations for the inner control points. The coefficients are 4/9 and
      // 2/9 at t0, 2/9 and 4/9 at t1, so the eliminated denominator is -2/3 and never zero.
      final float t0 = 1f / 3f;
      final float t1 = 2f / 3f;

      float x0 = points.r;
      float y0 = points.g;
      float x3 = points.b;
      float y3 = points.a;

      float firstA = bezierFirst(t0);
      float secondA = bezierSecond(t0);

      // 0.03703704 is t0 cubed
      float rhs = y0 - inverseCube(t0) * x0
            - 0.03703704f * y3;

      float firstB = bezierFirst(t1);
      float secondB = bezierSecond(t1);

      // 0.29629633 is t1 cubed
      float rhs2 = x3 - x0 * inverseCube(t1)
            - y3 * 0.29629633f;

      float acc = (rhs - firstA / firstB * rhs2) / (secondA - secondB * firstA / firstB);
      float yc1 = (rhs - secondA * acc) / firstA;

      points.g = yc1;
      points.b = acc;
   }

   private static float bezierFirst(float t) {
      float inv = 1f - t;
      return t * inv * inv * 3f;
   }

   private static float bezierSecond(float t) {
      return (1f - t) * t * t * 3f;
   }
}
