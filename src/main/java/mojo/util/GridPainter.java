/*
 * Builds a 4x4 vertex grid whose outer cells keep fixed pixel margins while the middle stretches,
 * and maps each vertex to the matching point of the sprite's texture region. setLayout must come
 * first: it stores the sprite and margins and builds the index buffer that all instances share.
 * updateGrid fills a shared scratch geometry and uploads it into this instance's own vertex
 * buffer. draw then renders that buffer at the given origin, using the color in lastX.
 */
package mojo.util;

import mojo.GeometryData;
import mojo.Gl;
import mojo.Sprite3;
import mojo.Texture;
import mojo.VertexBuffer;

// Draws a sprite as a stretchable frame: a 4x4 vertex grid whose outer rows
// and columns keep fixed margins while the middle part stretches.
public final class GridPainter {
  // Vertices of the 4x4 grid.
  static final int PATCH_COUNT = 16;

  private static VertexBuffer indexBuffer;
  private static GeometryData sharedVertices;

  private VertexBuffer vertexBuffer;
  // Current size and the fixed border margins.
  private int cellX;
  public int lastY;
  private int marginX, marginY;
  // Source sprite and its texture.
  private Sprite3 frame;
  private Texture metrics;

  public int lastX = -1;

  /**
   * Returns early when the size is unchanged. Both fields start at 0, so a first call with 0,0
   * uploads nothing and leaves vertexBuffer unset, and a new sprite from setLayout is not picked
   * up until the size changes.
   */
  public void updateGrid(int newCellX, int newCellY) {
    if (cellX == newCellX && lastY == newCellY) return;
    cellX = newCellX;
    lastY = newCellY;

    var frameTile = frame.getTexture();
    metrics = frameTile;

    int frameX = frame.getX(), frameY = frame.getY();
    int frameW = frame.getWidth(), frameH = frame.getHeight();

    float frameTileW = frameTile.width, frameTileH = frameTile.height;
    // For example, width 100 with marginX 2 puts the columns at 0, 2, 98 and 100.
    float x1 = marginX, x2 = cellX - marginX, x3 = cellX;
    float y1 = marginY, y2 = lastY - marginY, y3 = lastY;
    // Texture coordinates apply the same margins inside the sprite's rectangle, divided by the
    // texture size.
    float u1 = frameX / frameTileW;
    float u2 = (frameX + marginX) / frameTileW;
    float u3 = (frameX + frameW - marginX) / frameTileW;
    float u4 = (frameX + frameW) / frameTileW;
    float v1 = frameY / frameTileH;
    float v2 = (frameY + marginY) / frameTileH;
    float v3 = (frameY + frameH - marginY) / frameTileH;
    float v4 = (frameY + frameH) / frameTileH;

    if (sharedVertices == null) {
      sharedVertices = new GeometryData();
      sharedVertices.allocate(PATCH_COUNT, 578);
    }

    var verts = sharedVertices;
    // The vertex index is row*4+column, and the index order in setLayout depends on it.
    verts.setVertexColor(0 * 4 + 0, 0, 0, u1, v1);
    verts.setVertexColor(0 * 4 + 1, x1, 0, u2, v1);
    verts.setVertexColor(0 * 4 + 2, x2, 0, u3, v1);
    verts.setVertexColor(0 * 4 + 3, x3, 0, u4, v1);

    verts.setVertexColor(1 * 4 + 0, 0, y1, u1, v2);
    verts.setVertexColor(1 * 4 + 1, x1, y1, u2, v2);
    verts.setVertexColor(1 * 4 + 2, x2, y1, u3, v2);
    verts.setVertexColor(1 * 4 + 3, x3, y1, u4, v2);

    verts.setVertexColor(2 * 4 + 0, 0, y2, u1, v3);
    verts.setVertexColor(2 * 4 + 1, x1, y2, u2, v3);
    verts.setVertexColor(2 * 4 + 2, x2, y2, u3, v3);
    verts.setVertexColor(2 * 4 + 3, x3, y2, u4, v3);

    verts.setVertexColor(3 * 4 + 0, 0, y3, u1, v4);
    verts.setVertexColor(3 * 4 + 1, x1, y3, u2, v4);
    verts.setVertexColor(3 * 4 + 2, x2, y3, u3, v4);
    verts.setVertexColor(3 * 4 + 3, x3, y3, u4, v4);

    if (vertexBuffer == null) {
      vertexBuffer = Gl.createBuffer(PATCH_COUNT, 578, false);
    }
    vertexBuffer.upload(verts, 0, 0, PATCH_COUNT);
  }

  public void setLayout(Sprite3 layout) {
    frame = layout;

    marginX = 2;
    marginY = 25;

    if (indexBuffer == null) {
      var indices = new GeometryData();
      indices.allocate(24, 0);
      // The 24 indices zigzag between each pair of rows, going left to right, then right to left,
      // then left to right, so each band starts where the previous one ended.
      indices.setIndices(0, 0, 4, 1, 5);
      indices.setIndices(4, 2, 6, 3, 7);
      indices.setIndices(8, 7, 11, 6, 10);
      indices.setIndices(12, 5, 9, 4, 8);
      indices.setIndices(16, 8, 12, 9, 13);
      indices.setIndices(20, 10, 14, 11, 15);

      indexBuffer = Gl.createBuffer(24, 0, false);
      indexBuffer.upload(indices, 0, 0, 24);
      indices.free();
    }
  }

  public void draw(int startX, int startY) {
    Gl.setColor(lastX);
    Gl.setTexture(metrics);
    Gl.setOrigin(startX, startY);
    Gl.bindBuffer(indexBuffer);
    Gl.drawBuffer(vertexBuffer, 0);
    Gl.drawElements(5, 0, 24);
  }
}
