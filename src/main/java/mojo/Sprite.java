/*
 * Loads every sprite from the "sprites" asset into a static table, computes bounds from each
 * sprite's parts and hull points, and packs one textured quad per part into a single shared vertex
 * buffer. loadAll must run before getSprite or drawing. It fetches the "sprite" resource cache,
 * whose frame rectangles and image sizes supply part sizes and UVs. Each sprite records where its
 * quads start in the mesh. drawAt and draw select the part named by segment, set colour, transform
 * and that part's texture through Gl, and draw its four vertices.
 */
package mojo;

import mojo.geom.IntBox;
import mojo.geom.Matrix;
import mojo.geom.Point;

public final class Sprite {

  private static ResourceCache atlas;

  private static Sprite[] sprites;

  public int handle = -1;

  /**
   * Hull points are stored as x,y pairs. Group j spans hullStarts[j] up to hullStarts[j+1], and
   * the last entry holds the total point count.
   */
  private short[] hullPoints;
  private int[] hullStarts;
  private int hullMaxLength;

  public int index;
  private String[] names;
  /**
   * Holds three shorts for each name, read straight after that name.
   */
  private short[] hullIndicesQ;

  /**
   * Part p's quad starts at vertex vertexOffset + p*4.
   */
  public int vertexOffset;
  public int segment;

  /**
   * Six shorts per part; the first five are x, y, atlas frame index, centre x and centre y.
   */
  public short[] indices;

  /**
   * Part bounds and half-diagonal radius, in 16.16 fixed point.
   */
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  public int radius;

  /**
   * Hull bounds and radius, in plain integers.
   */
  public int hullMinX;
  public int hullMinY;
  public int hullMaxX;
  public int hullMaxY;
  public int hullRadius;

  public static ResourceCache getAtlas() {
    return atlas;
  }

  public static Sprite getSprite(int index) {
    return sprites[index];
  }

  public final int getPartIndex(int index) {
    // Returns the atlas frame index of a part, which is the third of its six shorts.
    return indices[(index * 6) + 2];
  }

  public static void loadAll() {

    atlas = ResourceCache.get("sprite");

    ByteReader reader = Platform.loadAsset("sprites");

    int count = reader.readShort();
    sprites = new Sprite[count];
    // Skips count*2+2 bytes past the count to reach the first record.
    int blockOffset = (count * 2) + 2;
    reader.skip(blockOffset);

    for (int i = 0; i < count; i++) {

      Sprite sprite = new Sprite();
      sprite.index = i;

      int hullCount = reader.readShort();
      int numIndices = reader.readShort() * 6;
      sprite.indices = new short[numIndices];
      reader.readShorts(sprite.indices, 0, numIndices);

      int hullGroups = reader.readShort();
      if (hullGroups > 0) {
        // Sized from hullCount, so the group lengths below must total at most hullCount*2 shorts.
        sprite.hullPoints = new short[hullCount * 2];
        sprite.hullStarts = new int[hullGroups + 1];
        int pos = 0;
        int hullSize = 0;
        for (int j = 0; j < hullGroups; j++) {
          int len = reader.readShort();
          reader.readShorts(sprite.hullPoints, pos, len);
          // len counts shorts, so pos/2 is a point index. Example: groups of 8 and 6 shorts give
          // hullStarts 0, 4, 7 and hullMaxLength 4.
          sprite.hullStarts[j] = pos / 2;
          pos += len;
          hullSize = Math.max(hullSize, len);
        }
        sprite.hullMaxLength = hullSize / 2;
        sprite.hullStarts[hullGroups] = pos / 2;
      }

      int hullNames = reader.readShort();
      sprite.hullIndicesQ = new short[hullNames * 3];
      sprite.names = new String[hullNames];
      for (int j = 0; j < hullNames; j++) {
        sprite.names[j] = reader.readLatin1String();
        reader.readShorts(sprite.hullIndicesQ, j * 3, 3);
      }

      int idxLen = sprite.indices.length / 6;
      short[] regions = atlas.frameRects;
      int minx = Integer.MAX_VALUE;
      int maxx = Integer.MIN_VALUE;
      int miny = Integer.MAX_VALUE;
      int maxy = Integer.MIN_VALUE;
      for (int j = 0; j < idxLen; j++) {
        int k = j * 6;
        // Each part box starts at its position minus its centre, and its size is the frame's width
        // and height.
        int x = sprite.indices[k] - sprite.indices[k + 3];
        int y = sprite.indices[k + 1] - sprite.indices[k + 4];
        int r = sprite.indices[k + 2] * 4;
        short w = regions[r + 2];
        short h = regions[r + 3];
        minx = Math.min(minx, x);
        miny = Math.min(miny, y);
        maxx = Math.max(maxx, x + w);
        maxy = Math.max(maxy, y + h);
      }

      sprite.minX = minx << 16;
      sprite.maxX = maxx << 16;
      sprite.minY = miny << 16;
      sprite.maxY = maxy << 16;
      // Example: bounds 0..40 by 0..30 give half extents 20 and 15, and radius sqrt(625) = 25,
      // stored as 25<<16.
      minx = (maxx - minx) / 2;
      miny = (maxy - miny) / 2;
      sprite.radius = (IntMath.sqrt((minx * minx) + (miny * miny))) << 16;

      // Only sprites with a non-empty hull group get hull bounds; the hull fields of other sprites
      // stay 0.
      if (sprite.hullMaxLength > 0) {
        idxLen = sprite.hullPoints.length / 2;

        minx = Integer.MAX_VALUE;
        maxx = Integer.MIN_VALUE;
        miny = Integer.MAX_VALUE;
        maxy = Integer.MIN_VALUE;
        for (int j = 0, k = 0; j < idxLen; j++) {
          short x = sprite.hullPoints[k++];
          short y = sprite.hullPoints[k++];
          minx = Math.min(minx, x);
          maxx = Math.max(maxx, x);
          miny = Math.min(miny, y);
          maxy = Math.max(maxy, y);
        }

        sprite.hullMinX = minx;
        sprite.hullMaxX = maxx;
        sprite.hullMinY = miny;
        sprite.hullMaxY = maxy;
        minx = (maxx - minx) / 2;
        miny = (maxy - miny) / 2;
        sprite.hullRadius = IntMath.sqrt((minx * minx) + (miny * miny));
      }
      sprites[i] = sprite;
    }

    reader.release();

    // Count the parts of all sprites to size the shared vertex buffer.
    int len = sprites.length;
    int capacity = 0;
    int maxElems = 0;
    for (int i = 0; i < len; i++) {
      int idxLen = sprites[i].indices.length / 6;
      maxElems = Math.max(maxElems, idxLen);
      capacity += idxLen;
    }

    // Write one quad of four vertices per sprite part.
    GeometryData data = new GeometryData();
    // Four vertices per part, counted over all sprites; the CPU data and the GL buffer get the
    // same capacity and format.
    capacity *= 4;
    data.allocate(capacity, 578);

    int v = 0;
    for (int i = 0; i < len; i++) {

      Sprite sprite = sprites[i];
      short[] indices = sprite.indices;
      short[] dims = atlas.uvs;
      short[] uvidx = atlas.frameIndices;
      short[] uv = atlas.frameRects;

      int quad = v;
      // k is recomputed from j after each increment, so it stays j*6.
      for (int j = 0, k = 0, lenj = indices.length / 6; j < lenj; j++, k = j * 6) {

        short x = indices[k];
        short y = indices[k + 1];
        short r = indices[k + 2];
        short centerX = indices[k + 3];
        short centerY = indices[k + 4];

        // The frame's image width and height are used to normalise pixel UVs. Example: u0 64 and
        // width 32 in a 256-wide image give u from 0.25 to 0.375.
        int t = uvidx[r] * 2;
        short imageWidth = dims[t + 0];
        short imageHeight = dims[t + 1];

        t = r * 4;
        int u0 = (int) uv[t];
        int v0 = (int) uv[t + 1];

        int width = uv[t + 2];
        int height = uv[t + 3];
        int u1 = u0 + width;
        int v1 = v0 + height;

        int w = width;
        int h = height;
        int minx = x - centerX;
        int maxx = minx + w;
        int miny = y - centerY;
        int maxy = miny + h;

        data.setQuad(quad, minx, miny, maxx, maxy,
                     (float) u0 / (float) imageWidth, (float) v0 / (float) imageHeight,
                     (float) u1 / (float) imageWidth, (float) v1 / (float) imageHeight,
                     -1);

        quad += 4;
      }

      // v is this sprite's first vertex, and segment starts at part 0.
      sprite.vertexOffset = v;
      sprite.segment = 0;

      v += (sprite.indices.length / 6) * 4;
    }

    // Uploads vertices 0 to v, which equals capacity, then frees the CPU copy.
    mesh = Gl.createBuffer(capacity, 578, false);
    mesh.upload(data, 0, 0, v);
    data.free();
  }

  private static VertexBuffer mesh;

  private static final IntBox scratchMatrix = new IntBox();

  private static final Point transformTmp = new Point();

  public final void drawAt(int x, int y) {
    Point matrix = transformTmp;
    // Only the translation entries of the shared Point are written, in 16.16 fixed point; its
    // other entries keep earlier values.
    matrix.m02 = x << 16;
    matrix.m12 = y << 16;

    int seg = segment;
    int spriteIndex = indices[(seg * 6) + 2];
    Sprite3 region = atlas.get(spriteIndex);

    Gl.setColor(handle);
    Gl.setMask(matrix);
    Gl.setTexture(region.texture);
    Gl.drawBuffer(mesh, 0);
    // Draws the four vertices of the current segment's quad, using the texture of that part's
    // frame.
    Gl.drawArrays(5, vertexOffset + (seg * 4), 4);
  }

  public final void draw(Matrix matrix) {
    int seg = segment;
    int spriteIndex = indices[(seg * 6) + 2];
    Sprite3 region = atlas.get(spriteIndex);

    Gl.setColor(handle);
    // Same as drawAt, but the caller's matrix goes through setPaint instead of setMask.
    Gl.setPaint(matrix);
    Gl.setTexture(region.texture);
    Gl.drawBuffer(mesh, 0);
    Gl.drawArrays(5, vertexOffset + (seg * 4), 4);
  }
}
