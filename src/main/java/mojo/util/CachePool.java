/*
 * Creates one vertex buffer of 4096 entries for each page index the allocator reports, growing the
 * page array by doubling, and openCursor returns cursors bound to this pool.
 */
package mojo.util;

import mojo.Gl;
import mojo.Platform;
import mojo.VertexBuffer;

// A buddy allocator over pages of vertex buffers with 4096 entries each.
public final class CachePool extends BuddyAllocator {
  VertexBuffer[] pages = new VertexBuffer[4];
  protected int vertexFormat = 578;

  @Override
  protected void onNewBlock(int pageIndex) {
    // The array doubles only when the index equals its length; for example, index 4 with four
    // slots copies into eight.
    if (pageIndex == pages.length) {
      var resized = new VertexBuffer[pageIndex * 2];
      Platform.copyObjects(pages, 0, resized, 0, pageIndex);
      pages = resized;
    }
    pages[pageIndex] = Gl.createBuffer(4096, vertexFormat, false);
  }

  public CacheCursor openCursor() {
    var c = new DirectCursor();
    c.table = this;
    return c;
  }
}
