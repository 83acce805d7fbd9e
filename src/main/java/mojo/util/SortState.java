package mojo.util;

// Working tables for a sort keyed on the four bytes of an int.
public final class SortState {
  public final int[] counts;
  /**
   * Four tables of 256 entries, one per key byte, each at an offset of byte * 256.
   */
  public final short[] flags;
  public boolean enabled = true;
  public int[] indices, sortedIndices;
  // Largest key; limits how much of each byte's table gets cleared.
  public int maxValue;
  public int count;

  public void clearFlags() {
    int max = maxValue;
    var flags = this.flags;
    for (int i = 0; i < 4; i++) {
      int byteOffset = i << 8;
      // Entries above the largest key's byte value are never used.
      int uniques = ((max >> (i << 3)) & 0xFF) + 1;
      for (int j = 0; j < uniques; j++) {
        flags[byteOffset + j] = 0;
      }
    }
  }

  public SortState() {
    this.counts = new int[256];
    this.flags = new short[256 * 4];
    this.indices = new int[128];
    this.sortedIndices = new int[128];
  }
}
