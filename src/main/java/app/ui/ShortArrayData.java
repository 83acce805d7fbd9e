package app.ui;

import mojo.ByteReader;

/** A sprite that carries a short array. */
public final class ShortArrayData extends Sprite {

   /** Values read from the stream. */
   public short[] indices;

   @Override
   public final void read(ByteReader reader) {
      // The base fields come first in the stream, so the array is read after them.
      super.read(reader);
      this.indices = reader.readShortArray();
   }

}
