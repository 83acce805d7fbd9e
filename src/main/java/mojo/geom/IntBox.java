package mojo.geom;

import mojo.IntMath;

public final class IntBox {
   public int left;
   public int top;
   public int right;
   public int bottom;

   @Override
   public final String toString() {
      // Each field is printed through IntMath.fixedToFloat rather than as its raw value.
      return "<Box " + IntMath.fixedToFloat(this.left) + "," + IntMath.fixedToFloat(this.top) + "," + IntMath.fixedToFloat(this.right) + "," + IntMath.fixedToFloat(this.bottom) + ">";
   }
}
