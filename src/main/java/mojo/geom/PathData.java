/*
 * Fixed buffer of at most 16 entries of four floats each: a packed command word, then a normal's
 * x, y and distance. addPoint fills the current entry and addCommand seals it, so they must be
 * called in that order. flags gains bit 1<<type for each entry added.
 */
package mojo.geom;

public final class PathData {
   private static final Normal tmpPoint = new Normal();
   private final float[] data;
   public int commandCount;
   int flags;

   public PathData() {
      this.data = new float[64];
   }

   /**
    * Returns one shared Normal, which the next pointAt call on any PathData overwrites.
    */
   public final Normal pointAt(int index) {
      int tmp = index * 4;
      tmpPoint.nx = data[tmp + 1];
      tmpPoint.ny = data[tmp + 2];
      tmpPoint.d = data[tmp + 3];
      return tmpPoint;
   }

   final void addPoint(float x, float y, float z) {
      int tmp = this.commandCount * 4;
      this.data[tmp + 1] = x;
      this.data[tmp + 2] = y;
      this.data[tmp + 3] = z;
   }

   final void addCommand(int type, int shapeIndex, int edgeIndex) {
      this.data[this.commandCount * 4 + 0] = shapeIndex << 16 | type << 24 | edgeIndex;
      ++this.commandCount;
      this.flags |= 1 << type;
   }

   public final boolean isClosed() {
      return (this.flags & 8) != 0;
   }
}
