/*
 * A mutable pair of float coordinates, set together by set.
 */
package mojo.geom;

public final class Vec2 {
   public float x;
   public float y;

   public final void set(float x, float y) {
      this.x = x;
      this.y = y;
   }
}
