package mojo.util;

import mojo.Gl;
import mojo.VertexBuffer;

// A cursor that gets a vertex buffer of its own instead of a block of a
// shared page.
public final class DirectCursor extends CacheCursor {
  /**
   * offset is never assigned here, so it stays 0: data starts at the buffer's beginning.
   */
  protected DirectCursor() {
  }

  /**
   * The buffer is kept until flush is called.
   */
  @Override
  public void release() {
    // Do nothing.
  }

  @Override
  public void seek(int capacity) {
    // Each call creates a new buffer; capacity is an entry count, not a pool index.
    page = Gl.createBuffer(capacity, table.vertexFormat, false);
  }

  @Override
  public void flush() {
    if (page == null) return;
    page.reset();
    page = null;
  }

  @Override
  public int getOffset() {
    return offset;
  }

  @Override
  public VertexBuffer getPage() {
    return page;
  }
}
