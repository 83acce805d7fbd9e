package mojo.util;

import mojo.Cleanup;
import mojo.VertexBuffer;

// A handle to a block allocated from a CachePool: the vertex buffer page that
// holds the block and the block's offset within that page.
public class CacheCursor extends Cleanup {
  VertexBuffer page;
  CachePool table;

  /**
   * Position / 4096 picks the page and the remainder is the offset: position 9000 means page 2,
   * offset 808.
   */
  int handle; // Level in the top byte, position in the low 24 bits
  int offset;

  protected CacheCursor() {
  }

  @Override
  public void release() {
    // Zero means no block is held.
    if (handle != 0) {
      flush();
      handle = 0;
    }
  }

  public void seek(int index) {
    handle = table.allocate(index);
    page = table.pages[(handle & 0x00FFFFFF) / 4096];
    offset = (handle & 0x00FFFFFF) % 4096;
  }

  public void flush() {
    if (handle == 0) return;

    // Merge with free buddy blocks while possible, then free the result.
    int token = handle;
    var table = this.table;
    while (true) {
      int t = token >> 24;
      int o = token & 0x00FFFFFF;

      // A block at level t spans 2^t entries, and its buddy differs only in bit t. For level 3,
      // position 8, the buddy is 0.
      int blockToken = (t << 24) | (o ^ (1 << t));
      var tokens = table.freeSlots;
      int tokenCount = table.freeCount;
      int freeTokenIndex = -1;
      for (int i = 0; i < tokenCount; i++) {
        if (tokens[i] == blockToken) {
          freeTokenIndex = i;
          break;
        }
      }
      // With no free buddy, this block goes on the free list as it is.
      if (freeTokenIndex == -1) {
        table.addEntry(t, o);
        break;
      }
      table.removeAt(freeTokenIndex);
      // + binds tighter than <<, so the level rises by one and the merged block starts at the
      // lower buddy.
      token = (t + 1 << 24) | (o & ~(1 << t));
    }
    handle = 0;
    page = null;
  }

  public int getOffset() {
    return offset;
  }

  public VertexBuffer getPage() {
    return page;
  }
}
