/*
 * Draws rectangular regions of a texture from one vertex buffer shared by all instances. Each
 * sprite owns a four-vertex quad in that buffer, found at bufferIndex, with a CPU-side copy kept
 * in GeometryData. The quad is allocated lazily by run or update, or at once by subSprite, and it
 * is rewritten whenever update changes the region. loadImageAtlas must run before regionOf.
 */
package mojo;

import proguard.annotation.Keep;

public final class Sprite3 extends Sprite2 {
  /**
   * Quads handed out so far and room for quads; the vertex arrays hold four vertices per quad, and
   * slots are never given back.
   */
  private static int vertexCount;
  private static int vertexCapacity;
  private static VertexBuffer vertexBuffer;
  private static GeometryData vertexData;
  private static ResourceCache atlas;

  protected int x;
  protected int y;
  protected Texture texture;

  private int bufferIndex = -1;
  private boolean sharesTexture;

  protected Sprite3() {
    // Do not allow direct instantiation.
  }

  /**
   * Doubles capacity when full (0 gives 256, then 512, …), copies the existing vertices into a new
   * GPU buffer, and returns the quad's first vertex, e.g. the third quad returns 8.
   */
  private static int allocateIndex(Sprite3 s) {
    if (vertexCount == vertexCapacity) {
      int newCapacity = Math.max(256, vertexCount * 2);
      if (vertexData == null) {
        vertexData = new GeometryData();
        vertexData.allocate(newCapacity * 4, 578);
      } else {
        vertexData.resize(newCapacity * 4);
        vertexBuffer.reset();
      }
      vertexBuffer = Gl.createBuffer(newCapacity * 4, 578, false);
      if (vertexCount > 0) vertexBuffer.upload(vertexData, 0, 0, vertexCount * 4);
      vertexCapacity = newCapacity;
    }
    int index = vertexCount++;
    writeQuad(index, s);
    return index * 4;
  }

  /**
   * UVs are the region divided by texture size, e.g. x=32, y=0, 16×16 in a 256×128 texture gives u
   * 0.125–0.1875 and v 0–0.125; positions span 0..width and 0..height, and only these four
   * vertices are uploaded.
   */
  private static void writeQuad(int index, Sprite3 s) {
    Texture t = s.texture;
    int tw = t.width;
    int th = t.height;
    int sw = s.width;
    int sh = s.height;
    int sx = s.x;
    int sy = s.y;
    float u1 = sx / (float) tw;
    float v1 = sy / (float) th;
    float u2 = (sx + s.width) / (float) tw;
    float v2 = (sy + s.height) / (float) th;
    index *= 4;
    vertexData.setQuad(index, 0, 0, sw, sh, u1, v1, u2, v2, 0xFFFFFFFF);
    vertexBuffer.upload(vertexData, index, index, 4);
  }

  public static Sprite3 regionOf(int index) {
    return atlas.get(index);
  }

  public static void loadImageAtlas() {
    atlas = ResourceCache.get("image");
    atlas.load();
    ResourceCache rc = atlas;
    int count = rc.frameIndices.length;
    // Fetching every frame index makes each atlas sprite, and so its quad, up front.
    for (int i = 0; i < count; i++) rc.get(i);
  }

  /**
   * Coordinates are relative to this sprite's region and are not clamped; the child shares the
   * texture, so disposing it leaves the texture alive.
   */
  public final Sprite3 subSprite(int x, int y, int width, int height) {
    Sprite3 s = new Sprite3();
    s.x = this.x + x;
    s.y = this.y + y;
    s.width = width;
    s.height = height;
    s.texture = texture;
    s.sharesTexture = true;
    s.bufferIndex = allocateIndex(s);
    return s;
  }

  @Override
  protected final void draw() {
    Gl.setColor(blendMode);
    Gl.setTexture(texture);
    Gl.drawBuffer(vertexBuffer, 0);
    // Needs bufferIndex set by run, update or subSprite; it is -1 until then.
    Gl.drawArrays(5, bufferIndex, 4);
  }

  public final boolean isReleased() {
    return (texture == null) || (texture.handle.id == 0);
  }

  @Override
  public final void dispose() {
    if (texture != null) {
      // Only the sprite that owns the texture releases it; sub-sprites just drop their reference.
      if (!sharesTexture) texture.handle.release();
      texture = null;
    }
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final Texture getTexture() {
    return texture;
  }

  @Override
  public final void run() {
    // Allocates a quad only once; later calls do nothing.
    if (bufferIndex == -1) bufferIndex = allocateIndex(this);
  }

  /**
   * bufferIndex holds a vertex offset, so it is divided by 4 to rewrite the existing quad in place
   * instead of allocating another.
   */
  @Keep
  final void update(int x, int y, int width, int height, Texture texture) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.texture = texture;
    int index = bufferIndex;
    if (index == -1) bufferIndex = allocateIndex(this);
    else writeQuad(index / 4, this);
  }
}
