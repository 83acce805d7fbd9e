/*
 * Reads pairs of index and percentage into scales as fractions, so 150 becomes 1.5. flags records
 * which indices were set; scales holds two entries, so each index must be 0 or 1.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;

public final class PaletteData extends PooledNode {
  private int flags;
  private float[] scales = new float[2];
  
  @Override
  public final void read(ByteReader reader) {
    int count = reader.readShort();
    int mask = 0;
    
    for(int i = 0; i < count; ++i) {
      int idx = reader.readByte();
      int value = reader.readShort();
      mask |= 1 << idx;
      this.scales[idx] = (float) value / 100.0F;
    }
    
    this.flags = mask;
  }
}
