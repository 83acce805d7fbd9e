package mojo.geom;

import mojo.IntMath;

public final class IntBox {
   public int left;
   public int top;
   public int right;
   public int bottom;

   @Override
   public final String toString() {
      // Each field is printed through IntMath.fromFixed rather than as its raw value.
      return "<Box " + IntMath.fromFixed(this.left) + "," + IntMath.fromFixed(this.top) + "," + IntMath.fromFixed(this.right) + "," + IntMath.fromFixed(this.bottom) + ">";
   }
}
