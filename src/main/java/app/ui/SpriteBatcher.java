/*
 * Bakes one segment of an Animation, a run of AnimatedSprite nodes, into a single textured-quad
 * vertex buffer drawn in one call. For each node build combines the segment's scale and offset
 * with the node's transform. It sizes the quad from the frame's offset and atlas region and turns
 * the region into texture coordinates, then returns a bit for the atlas page used. draw does
 * nothing until a build has produced quads.
 */
package app.ui;

import mojo.GeometryData;
import mojo.Gl;
import mojo.Renderer;
import mojo.ResourceCache;
import mojo.Texture;
import mojo.VertexBuffer;
import mojo.geom.Matrix;

public final class SpriteBatcher {
  private static final Matrix tempPoint = new Matrix();
  private Texture texture;
  private VertexBuffer clipRect;
  private VertexBuffer vertexBuffer;
  private int vertexCount;
  private int pageIndex;

  public final int build(Animation movie, int index) {
    Segment segment = movie.segments[index];
    int start = segment.start;
    int count = segment.length;
    int end = start + count;
    BaseRecord[] nodes = movie.nodes;
    // An empty segment zeroes vertexCount so draw skips, and reports no page.
    if (count == 0) {
      this.vertexCount = 0;
      return 0;
    } else {
      GeometryData buf = new GeometryData();
      // Four vertices per sprite, in the same format code later passed to the GPU buffer.
      buf.allocate(count * 4, 578);
      ResourceCache page = mojo.Sprite.getAtlas();
      short[] pageW = page.uvs;
      short[] regL = page.frameIndices;
      short[] regT = page.frameRects;
      mojo.Sprite sprite = null;
      Matrix point = tempPoint;
      int vertex = 0;

      for(; start < end; ++start) {
        AnimatedSprite spriteNode = (AnimatedSprite)nodes[start].owner;
        sprite = spriteNode.model;
        // Clamps to the last frame present, at six index entries per frame; e.g. 18 entries allow
        // frames 0 to 2, so frame 5 draws frame 2.
        int frameIdx = Math.min(spriteNode.frameIndex, sprite.indices.length / 6 - 1);
        int regIdx = sprite.getPartIndex(frameIdx);
        int vOff = frameIdx * 6;
        int offX = -sprite.indices[vOff + 0];
        int offY = -sprite.indices[vOff + 1];
        int premul = Renderer.premultiplyAlpha(spriteNode.color, spriteNode.layer);
        point.setScale(segment.scaleX, segment.scaleY);
        point.setTranslation(segment.offsetX, segment.offsetY);
        point.multiply(point, spriteNode.transform);
        int pg = pageW[regL[regIdx] * 2];
        int pH = pageW[regL[regIdx] * 2 + 1];
        short rL = regT[regIdx * 4 + 0];
        short rT = regT[regIdx * 4 + 1];
        short rW = regT[regIdx * 4 + 2];
        short rH = regT[regIdx * 4 + 3];
        // Negating offX again puts the quad's top-left at the frame's stored offset, and the
        // region size sets its extent.
        int vL = 0 - offX;
        int vT = 0 - offY;
        int vR = vL + rW;
        int vB = vT + rH;
        // Region pixels divided by the page dimensions from uvs give texture coordinates; e.g.
        // left 64 on a 256-wide page gives 0.25.
        float u0 = rL / (float)pg;
        float u1 = rT / (float)pH;
        float u2 = (rL + rW) / (float)pg;
        float u3 = (rT + rH) / (float)pH;
        buf.setTexturedQuad(vertex, point, vL, vT, vR, vB, u0, u1, u2, u3, premul);
        vertex += 4;
      }

      // The existing GPU buffer is kept unless it holds fewer vertices than this batch, in which
      // case it is reset and replaced with one sized to fit.
      if (this.vertexBuffer != null) {
        if (this.vertexBuffer.count < vertex) {
          this.vertexBuffer.reset();
          this.vertexBuffer = Gl.createBuffer(vertex, 578, false);
        }
      } else {
        this.vertexBuffer = Gl.createBuffer(vertex, 578, false);
      }

      this.vertexBuffer.upload(buf, 0, 0, vertex);
      buf.free();
      this.clipRect = Renderer.getQuadMesh(count);
      // all sprites of one segment are drawn from the page of the last sprite's first part
      this.pageIndex = regL[sprite.getPartIndex(0)];
      this.texture = page.sprites[this.pageIndex].getTexture();
      // Six indices per quad for the element draw.
      this.vertexCount = count * 6;
      // Returns a mask with the page's bit set; e.g. page 3 gives 8.
      return 1 << this.pageIndex;
    }
  }

  public final void draw() {
    int count = this.vertexCount;
    if (count != 0) {
      Gl.setOrigin(0.0f, 0.0f);
      Gl.setColor(-1);
      Gl.setTexture(this.texture);
      Gl.bindBuffer(this.clipRect);
      Gl.drawBuffer(this.vertexBuffer, 0);
      Gl.drawElements(4, 0, count);
    }
  }
}
