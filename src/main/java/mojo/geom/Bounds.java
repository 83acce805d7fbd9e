/*
 * Half-open containment: left and top edges inclusive, right and bottom exclusive.
 */
package mojo.geom;

public final class Bounds {
   public static boolean pointInRect(int px, int py, int left, int top, int width, int height) {
      return px >= left && px < left + width && py >= top && py < top + height;
   }
}
