/*
 * Loads a figure asset into shared static arrays, builds the textured quads for each layer of each
 * figure into vertex buffers at load time, and later draws one layer of a figure. load reads path
 * data, curves, parts and group ranges, then calls buildVertices on each figure in index order.
 * For each layer, buildVertices applies the animation curves to the parts in place, sorts them by
 * depth, emits one quad per drawable part and records the layer's vertex range and bounds in
 * layoutCells. Layers whose emitted vertices match an earlier layer byte for byte share that
 * layer's vertices, found through a CRC lookup. load must finish before getPartBounds or drawPart,
 * and drawPart also needs the texture that initAtlas sets.
 */
package mojo;

import mojo.geom.FloatBox;
import mojo.geom.IntBox;
import mojo.geom.Color;
import mojo.geom.Point;
import mojo.geom.Matrix;
import mojo.util.Crc32;
import mojo.util.IntHashMap;

public final class Figure extends Base {
   // ── Layout cache (CRC dedup) ──────────────────────────────────────────
   // Entry: 3 ints [quadCount(hi8)|vertexStart, minX<<16|minY, maxX<<16|maxY]
   private static IntHashMap layoutCache;
   /**
    * Three ints per layer of each figure, laid out as the entry comment above describes; a
    * figure's layers start at its layoutBase. Layers that emitted no quads keep an all-zero entry.
    */
   private static int[] layoutCells;
   /**
    * Advanced by layerCount * 3 per figure during load, so each figure's layoutBase is the sum
    * over the figures before it.
    */
   private static int vertexOffset;          // running offset into layoutCells

   // ── Parts SOA ─────────────────────────────────────────────────────────
   public static int[] partData;             // 10 ints per part
   /**
    * Running int offset used during load to hand each figure its partBase; it grows by 10 per
    * part.
    */
   private static int partDataOffset;
   public int partBase;                       // offset into partData
   /**
    * At most 128, because part indices are stored as bytes in sortedIndices during depth sorting.
    */
   private short partCount;

   // ── Curve indices (SOA) ───────────────────────────────────────────────
   private static short[] curveIndices;      // flat curve reference indices
   /**
    * Running offset into curveIndices during load; each figure's list starts where the previous
    * one ended.
    */
   private static int curveIndexOffset;
   private int curveIndexStart;  // offset into curveIndices

   // ── Tint data ─────────────────────────────────────────────────────────
   private static byte[] tintBytes;
   /**
    * Running count during load of tinted parts across all figures; it sizes tintBytes once the
    * figures have been read.
    */
   private static int tintTotal;

   // ── Tint vertex data (coordinates x16) ────────────────────────────────
   private static short[] vertexData;
   /**
    * Running size in shorts during load; each figure adds layerCount * (2 * total tint points +
    * 5), one block per layer.
    */
   private static int vertexDataSize;

   // ── Curves ────────────────────────────────────────────────────────────
   private static short[] curveKeys;
   /**
    * Keys are layer numbers and values are 16.16 fixed point; curveSpans gives each curve's
    * offsets into both arrays.
    */
   private static int[] curveValues;
   private static short[] curveSpans;  // per curve 3 shorts: channel<<8|count, key offset, value offset

   // ── Figure objects ────────────────────────────────────────────────────
   private static Figure[] figures;

   // ── Instance state ────────────────────────────────────────────────────
   public short groupIndex;
   /**
    * Position in the figures array, set in load.
    */
   public short index;
   /**
    * Always lastIndex + 1, so a figure without the optional header has exactly one layer.
    */
   public short layerCount;
   /**
    * Passed to Gl.setColor by drawPart; the default -1 has all 32 bits set.
    */
   public int currentFrame = -1;
   public short anchorX;
   /**
    * Highest valid layer; getPartBounds and drawPart clamp larger indices to this value.
    */
   public short lastIndex;
   public short anchorY;
   /**
    * Tinted part count in the high 8 bits and the start offset into tintBytes in the low 24; it
    * stays 0 when the figure has no tinted part, and that zero is what the tintBase > 0 tests rely
    * on.
    */
   private int tintBase;
   /**
    * Total tint point count in the high 8 bits, which sets the per-layer stride, and the start
    * offset into vertexData in the low 24.
    */
   private int vertexBase;
   /**
    * Int offset of this figure's first entry in layoutCells.
    */
   private int layoutBase;

   // ── PathData & Atlas ──────────────────────────────────────────────────
   private static int[] pathInfo;            // 2 ints per glyph: base point, tintCount<<24 | coord offset
   private static short[] pointCoords;       // flat short[x,y] pairs
   /**
    * Supplies frame rectangles per glyph and the texture size in uvs[0] and uvs[1]; load reads it
    * before initAtlas runs.
    */
   private static ResourceCache atlas;
   /**
    * Set only by initAtlas, and bound by drawPart for every draw.
    */
   private static Texture texture;

   // ── Groups ────────────────────────────────────────────────────────────
   // Figure groups: (figureCount<<16) | startFigureIndex
   private static int[] groupFigureRanges;
   // Packets: (groupCount<<16) | start index into groupFigureRanges
   private static int[] groupPartRanges;

   // ── Buffers ───────────────────────────────────────────────────────────
   private static VertexBuffer batchVertexBuffer;  // packed mode (all groups in one buffer)
   private VertexBuffer buffer;                     // per-instance: points to batch or group buffer
   /**
    * Shared quad index mesh sized for the largest quad count of any layer, built at the end of
    * load.
    */
   private static VertexBuffer indexBuffer;
   /**
    * Largest quad count of any single layer, kept across all figures so that indexBuffer covers
    * every draw.
    */
   private static int maxPartCount;
   /**
    * Cleared in load for renderers whose names match the two listed prefixes; each group then gets
    * its own buffer instead of one shared buffer.
    */
   private static boolean batchingEnabled = true;

   // ── Stats ─────────────────────────────────────────────────────────────
   private static int lookupCount;
   /**
    * Cache counters updated by buildVertices: lookups, layers reused, and the vertices given back
    * by reuse.
    */
   private static int hitCount;
   private static int reusedVertexTotal;

   /**
    * Interpolate a value for the given time using a curve.
    */
   private static int interpolate(int time, short[] keys, int keyStart, int[] values, int valueStart, int count) {
      // Needs count >= 1 and keys in ascending order; times outside the key range clamp to the
      // first or last value.
      int firstKey = keys[keyStart];
      int lastKey = keys[keyStart + count - 1];
      if (time <= firstKey) return values[valueStart];
      if (time >= lastKey) return values[valueStart + count - 1];
      // The search keeps keys[lo] <= time < keys[hi]; the clamps above guarantee this at the
      // start, so the loop always ends in the interpolating branch.
      int lo = 0, hi = count - 1, mid = (lo + hi) / 2;
      while (true) {
         if (time < keys[keyStart + mid]) hi = mid;
         else if (time < keys[keyStart + mid + 1]) {
            int k0 = keys[keyStart + mid], k1 = keys[keyStart + mid + 1];
            int v0 = values[valueStart + mid], v1 = values[valueStart + mid + 1];
            // Keys 0 and 10 with values 0 and 100 at time 4 give 0 + 4 * 100 / 10 = 40. The long
            // product keeps large 16.16 value differences from overflowing.
            return v0 + (int) ((long) (time - k0) * (v1 - v0) / (k1 - k0));
         } else lo = mid;
         mid = (lo + hi) / 2;
      }
   }

   // ── Sort buffers (reused per build call) ──
   private static final int[] bucketCounts = new int[15];
   /**
    * Bucket i holds depth i - 7, so these arrays cover depths -7 to 7.
    */
   private static final int[] bucketStarts = new int[15];
   /**
    * Holds part order for one layer; this size caps a figure at 128 parts.
    */
   private static final byte[] sortedIndices = new byte[128];

   // ════════════════════════════════════════════════════════════════════════
   //  Vertex Building
   // ════════════════════════════════════════════════════════════════════════

   private int buildVertices(GeometryData geo, int vertexStart) {
      // Emits the vertices of every layer of this figure starting at vertexStart and returns the
      // next free vertex index. The tint data in vertexData and the 3-int layout entries are
      // written as side effects, and partData is left holding the values of the last layer.
      int[] pathData = pathInfo;
      int[] pd = partData;
      // 1. Collect tint counts
      if (tintBase > 0) {
         byte[] tintBuf = tintBytes;
         // Writes one tint count byte per tinted part, in part order, at this figure's slot in
         // tintBytes.
         int tintOff = tintBase & 0xFFFFFF;
         int pp = partBase;
         for (int i = 0; i < partCount; i++, pp += 10) {
            // Bit 0x10 of the part flags excludes a part from tint shapes, the same test load used
            // when it counted tintFragments.
            if (((pd[pp + 0] >> 16) & 0x10) == 0) {
               int pathEnc = pathData[(pd[pp + 0] & 0xFFFF) * 2 + 1];
               int tc = (pathEnc >> 24) & 0xFF;
               if (tc != 0) tintBuf[tintOff++] = (byte) tc;
            }
         }
      }

      // 2. Build vertex layout per layer
      short[] atlasSizes = atlas.uvs, atlasFrames = atlas.frameRects;
      // Texture width and height turn atlas pixel rectangles into 0..1 UV coordinates below.
      short texWidth = atlasSizes[0], texHeight = atlasSizes[1];
      int[] crcTable = Crc32.getTable();
      int[] layout = layoutCells;
      short[] vd = vertexData;
      int vertexEnc = vertexBase;
      int vertexOff = vertexEnc & 0xFFFFFF;
      // Each layer block in vertexData holds visFlags, four bound shorts, then an x,y pair for
      // each tint point of the figure.
      int layerVertexStride = 5 + 2 * ((vertexEnc >> 24) & 0xFF);
      int layoutOffset = layoutBase;
      // Curves write into partData, so each layer starts from whatever the previous layer left in
      // the channels it does not animate.
      for (int layer = 0; layer < layerCount; layer++) {
         // Apply curves for this layer
         int pp = partBase;
         boolean hasDepth = false;
         for (int i = 0; i < partCount; i++, pp += 10) {
            int enc = pd[pp + 9];
            int ct = (enc >> 24) & 0xFF;
            // Slot 9 holds the curve count in the high 8 bits and the start offset into
            // curveIndices in the low 24.
            if (ct > 0) applyCurves(i, layer, ct, enc & 0xFFFFFF);
            // Checks depth after the curves have run, so animated depth is sorted on.
            hasDepth |= (pd[pp + 3] != 0);
         }

         // Sort parts by depth bucket (only if any depth is non-zero)
         if (!hasDepth) {
            // With every depth zero, parts keep their file order and the counting sort is skipped.
            for (int i = 0; i < partCount; i++) sortedIndices[i] = (byte) i;
         } else {
            // Convert depth (-7..7) to bucket index (0..14)
            int[] cnt = bucketCounts;
            // Counting sort over the 15 buckets; depth is stored as whole units << 16, so >> 16
            // recovers the -7..7 value.
            for (int i = 0; i < 15; i++) cnt[i] = 0;
            for (int i = 0, p = partBase; i < partCount; i++, p += 10) {
               cnt[(pd[p + 3] >> 16) + 7]++;
            }
            int[] ss = bucketStarts;
            ss[0] = 0;
            // Prefix sums: counts of 2, 0 and 3 for the first buckets give starts of 0, 2 and 2.
            for (int i = 1; i < 15; i++) ss[i] = ss[i - 1] + cnt[i - 1];
            for (int i = 0, p = partBase; i < partCount; i++, p += 10) {
               int bucket = (pd[p + 3] >> 16) + 7;
               // Parts inside one bucket keep their file order, so parts of equal depth draw in
               // their original sequence.
               sortedIndices[ss[bucket]++] = (byte) i;
            }
         }
         byte[] sorted = sortedIndices;

         // Build vertex data
         int pid = partBase;
         // Offset of this layer's block in vertexData; the tint coordinates begin 5 shorts further
         // on.
         int layerByteOff = vertexOff + layer * layerVertexStride;
         int vBefore = vertexStart;
         int v = layerByteOff + 5;
         // CRC over the inputs of each emitted quad; it serves only as a hash key and is never
         // inverted at the end.
         int crc = 0xFFFFFFFF;

         // visIdx counts the parts in sorted order that have tint path data. It advances before
         // the hidden and zero-size checks, so bit positions in visFlags stay stable when a part
         // is skipped.
         int visIdx = -1, visFlags = 0;
         for (int si = 0; si < partCount; si++) {
            int i = sorted[si];
            int part = pid + i * 10;
            int gi = pd[part + 0] & 0xFFFF;
            int gFlags = pd[part + 0] >> 16;
            // parts flagged 0x10 take no tint shape
            int pathEnc = pathData[gi * 2 + 1] & ((gFlags & 0x10) == 0 ? -1 : 0);
            // pathEnc is forced to 0 for parts flagged 0x10, so they take no bit here.
            visIdx += (pathEnc != 0) ? 1 : 0;

            if ((gFlags & 0x80) != 0) continue; // HIDDEN
            int w = pd[part + 4], h = pd[part + 5];
            // Slots 4 and 5 are the scale factors; a zero scale on either axis collapses the part,
            // so neither tint points nor a quad are emitted.
            if (w == 0 || h == 0) continue;

            int po = pd[part + 1];
            // Position is packed as x in the high 16 bits and signed y in the low 16.
            short posX = (short) (po >> 16), posY = (short) (po & 0xFFFF);

            int tc = (pathEnc >> 24) & 0xFF;
            int tOff = pathEnc & 0xFFFFFF;

            Matrix m = null;
            float m00 = 0, m01 = 0, m02 = 0, m10 = 0, m11 = 0, m12 = 0;
            // Tint points are written only for figures that own tint storage, and only for parts
            // with a non-zero point count.
            if (tintBase > 0 && tc > 0) {
               m = scratchTransformA;
               applyPartTransform(i, m);
               m00 = m.m00;
               m01 = m.m01;
               m02 = m.m02;
               m10 = m.m10;
               m11 = m.m11;
               m12 = m.m12;
               pathEnc = pathData[gi * 2 + 0];

               short[] coords = pointCoords;
               int basePt = pathEnc;
               // The glyph's base point from pathInfo is taken relative to the part position, then
               // each stored offset is added to it before the transform.
               int bvx = (short) (basePt >> 16) - posX;
               int bvy = (short) (basePt & 0xFFFF) - posY;
               int vi = v;
               for (int k = 0; k < tc; k++, tOff += 2, vi += 2) {
                  float x = coords[tOff + 0] + bvx;
                  float y = coords[tOff + 1] + bvy;
                  // Transformed coordinates are stored times 16 in shorts, so they keep a fraction
                  // of 1/16 and overflow past about ±2048 units.
                  vd[vi + 0] = (short) (16 * (m00 * x + m01 * y + m02));
                  vd[vi + 1] = (short) (16 * (m10 * x + m11 * y + m12));
               }
               // Set only when points were written, which lets the tint header tell which tinted
               // parts were drawn in this layer.
               visFlags |= (1 << visIdx);
               v += tc * 2;
            }

            // Textured quad
            int colorOff = part + 2;
            int color = pd[colorOff];
            // An alpha byte of zero skips the quad, but any tint points already written for the
            // part stay in place.
            if ((color & 0xFF000000) == 0) continue; // fully transparent
            if (m == null) {
               m = scratchTransformA;
               applyPartTransform(i, m);
            }

            // Flag bit 0 is passed along to premultiplyAlpha, and the premultiplied colour is also
            // what the CRC hashes.
            color = Renderer.premultiplyAlpha(color, gFlags & 1);
            int ti = gi * 4;
            short dx = atlasFrames[ti + 0], dy = atlasFrames[ti + 1], dw = atlasFrames[ti + 2],
                  dh = atlasFrames[ti + 3];

            // The quad spans the atlas frame size, shifted so that the part position lands at the
            // origin before the matrix is applied.
            geo.setTexturedQuad(vertexStart, m, -posX, -posY, -posX + dw, -posY + dh, dx / (float) texWidth, dy / (float) texHeight, (dx + dw) / (float) texWidth, (dy + dh) / (float) texHeight, color);
            vertexStart += 4;

            // Hashes only values that feed the quad: glyph, colour, position and the six matrix
            // terms. Two layers with equal values therefore produce equal vertices.
            crc = crcStep(crcTable, crc, gi);
            crc = crcStep(crcTable, crc, color);
            crc = crcStep(crcTable, crc, po);
            crc = crcStep(crcTable, crc, Float.floatToIntBits(m.m00));
            crc = crcStep(crcTable, crc, Float.floatToIntBits(m.m01));
            crc = crcStep(crcTable, crc, Float.floatToIntBits(m.m02));
            crc = crcStep(crcTable, crc, Float.floatToIntBits(m.m10));
            crc = crcStep(crcTable, crc, Float.floatToIntBits(m.m11));
            crc = crcStep(crcTable, crc, Float.floatToIntBits(m.m12));
         }

         // Write tint header and compute bounds
         if (tintBase > 0) {
            // Header for this layer: the visFlags bitmask, then min and max of the tint
            // coordinates.
            vd[layerByteOff] = (short) visFlags;
            int boundsOff = layerByteOff + 1, coordOff = boundsOff + 4;
            // Bounds are written only when at least one coordinate pair was emitted; otherwise the
            // four bound shorts are left as they were.
            if (coordOff < v) {
               int minX = vd[coordOff], minY = vd[coordOff + 1], maxX = minX, maxY = minY;
               for (int i = coordOff + 2; i < v; i += 2) {
                  short px = vd[i], py = vd[i + 1];
                  if (px < minX) minX = px;
                  if (py < minY) minY = py;
                  if (px > maxX) maxX = px;
                  if (py > maxY) maxY = py;
               }
               vd[boundsOff + 0] = (short) minX;
               vd[boundsOff + 1] = (short) minY;
               vd[boundsOff + 2] = (short) maxX;
               vd[boundsOff + 3] = (short) maxY;
            }
         }

         // Record vertex range and cache lookup
         int count = vertexStart - vBefore;
         if (count != 0) {
            int quadCount = count / 4;
            maxPartCount = Math.max(quadCount, maxPartCount);
            lookupCount++;
            // putIfAbsent hands back layoutOffset when the CRC is new; any other value is the
            // layout entry of an earlier layer with the same CRC.
            int idx = layoutCache.putIfAbsent(crc, layoutOffset);
            boolean reused = false;
            if (idx != layoutOffset) {
               int cached = layout[idx];
               int cachedQuadCount = (cached >> 24) & 0xFF;
               // A CRC match alone is not trusted: the quad counts and then the raw vertex bytes
               // must be equal before vertices are shared.
               if (quadCount == cachedQuadCount) {
                  int cachedOff = (cached & 0xFFFFFF);
                  int byteSize = cachedQuadCount * 4 * geo.stride;
                  int newByteOff = vBefore * geo.stride;
                  int oldByteOff = cachedOff * geo.stride;
                  int cmp = GeometryData.Compare(geo.handle, newByteOff, oldByteOff, byteSize);
                  reused = (cmp == 0);
               }
               if (reused) {
                  hitCount++;
                  reusedVertexTotal += count;
                  // The reused layer copies the earlier entry whole, including its vertex start
                  // and bounds.
                  layout[layoutOffset] = layout[idx];
                  layout[layoutOffset + 1] = layout[idx + 1];
                  layout[layoutOffset + 2] = layout[idx + 2];
                  // the duplicate vertices are overwritten by the next layer
                  vertexStart = vBefore;
               }
            }
            // This also runs on a CRC collision with different bytes; the cache keeps pointing at
            // the older layer.
            if (!reused) {
               // Store: quadCount(hi8) | vertexStart(lo24)
               layout[layoutOffset] = (quadCount << 24) | vBefore;
               // Compute bounds of the new vertices
               FloatBox bound = scratchRect;
               float[] scratchBounds = GeometryData.scratch;
               GeometryData.Bounds(geo.handle, vBefore, geo.stride, count, scratchBounds);
               bound.left = scratchBounds[0];
               bound.top = scratchBounds[1];
               bound.right = scratchBounds[2];
               bound.bottom = scratchBounds[3];
               // Bounds are rounded outward to whole units and packed as x << 16 | y & 0xFFFF, the
               // form getPartBounds unpacks.
               int bx0 = (int) Math.floor(bound.left), by0 = (int) Math.floor(bound.top);
               int bx1 = (int) Math.ceil(bound.right), by1 = (int) Math.ceil(bound.bottom);
               layout[layoutOffset + 1] = (bx0 << 16) | (by0 & 0xFFFF);
               layout[layoutOffset + 2] = (bx1 << 16) | (by1 & 0xFFFF);
            }
         }
         // Advances even for empty layers, whose entries stay all zero, so drawPart skips them.
         layoutOffset += 3;
      }
      // In packed mode this index becomes the next figure's vertexStart, so figures lie one after
      // another in the shared buffer.
      return vertexStart;
   }

   /**
    * Feeds the four bytes of v into a table-driven CRC, high byte first, one table step per byte.
    */
   private static int crcStep(int[] t, int c, int v) {
      c = (c >>> 8) ^ t[((v >> 24) ^ c) & 0xFF];
      c = (c >>> 8) ^ t[((v >> 16) ^ c) & 0xFF];
      c = (c >>> 8) ^ t[((v >> 8) ^ c) & 0xFF];
      return (c >>> 8) ^ t[((v >> 0) ^ c) & 0xFF];
   }

   // ════════════════════════════════════════════════════════════════════════
   //  Public API
   // ════════════════════════════════════════════════════════════════════════

   public static Figure getFigure(int i) {
      return figures[i];
   }

   /**
    * Must run once before any figure is used. The reading order below follows the asset layout
    * exactly, so steps cannot be reordered.
    */
   public static void load() {
      atlas = ResourceCache.get("figure");
      ByteReader r = Platform.loadAsset("figures");

      // The leading count gives a table of shorts, skipped as count * 2 bytes.
      r.skip(r.readUnsignedShort() * 2); // skip leading table

      // PathData
      r.beginBits();
      pointCoords = r.readShortArray();
      // Two ints for each atlas frame index. Glyphs not listed keep zeros, which means no base
      // point and no tint.
      pathInfo = new int[atlas.frameIndices.length * 2];
      int offset = 0;
      for (int i = r.readUnsignedShort(); i-- > 0;) {
         int idx = r.readUnsignedShort();
         pathInfo[idx * 2 + 0] = r.readInt();
         if (r.readBit()) {
            int count = r.readByte();
            // Tint point count goes in the high 8 bits, and the start offset into pointCoords in
            // the low 24; offset advances by two shorts per point.
            pathInfo[idx * 2 + 1] = offset | (count << 24);
            offset += count * 2;
         }
      }

      int layoutSize = r.readInt();
      int partDataSize = r.readInt();
      int curveIndicesSize = r.readInt();

      // Sizes read here are counts of layout entries and parts; the arrays are then filled per
      // figure using the running offsets.
      layoutCells = new int[layoutSize * 3];
      partData = new int[partDataSize * 10];
      curveIndices = new short[curveIndicesSize];

      curveKeys = r.readShortArray();
      curveValues = r.readIntArray();
      // Three shorts per curve: channel << 8 | point count, key offset, value offset.
      curveSpans = new short[r.readUnsignedShort() * 3];
      r.readShorts(curveSpans, 0, curveSpans.length);

      // Build figures
      Figure[] figs = new Figure[r.readUnsignedShort()];
      for (int i = 0; i < figs.length; i++) {
         Figure fig = new Figure();
         fig.index = (short) i;
         // Each figure takes the current running offsets as its bases before its own data moves
         // them on.
         fig.layoutBase = vertexOffset;
         fig.partBase = partDataOffset;
         fig.curveIndexStart = curveIndexOffset;

         if (r.readBit()) {
            fig.anchorX = (short) r.readUnsignedByte();
            fig.lastIndex = (short) r.readUnsignedByte();
            fig.anchorY = (short) r.readUnsignedByte();
         }
         // Without the optional header lastIndex stays 0, giving one layer.
         fig.layerCount = (short) (fig.lastIndex + 1);

         // Read curve index list
         if (r.readBit()) {
            int n = r.readUnsignedShort();
            // Curve references are read straight into the shared curveIndices array at this
            // figure's start.
            r.readShorts(curveIndices, fig.curveIndexStart, n);
            curveIndexOffset += n;
         }
         // Parts with curves take consecutive slices of this figure's curve list, in part order.
         int localCurveOffset = fig.curveIndexStart;

         // Parts
         int[] pathData = pathInfo, pd = partData;
         int tintFragments = 0, shapeDepends = 0;
         int partCount = r.readUnsignedShort();
         int pp = fig.partBase;
         for (int p = 0; p < partCount; p++, pp += 10) {
            // The low 9 bits of state mark which optional fields follow; bit 512 marks a curve
            // reference count.
            int state = r.readBits(10);
            // A signed byte: -1 marks a root part, and any other value indexes a part of this
            // figure.
            int parent = (state & 1) != 0 ? r.readByte() : -1;
            int flags = (state & 2) != 0 ? r.readUnsignedByte() : 0;
            int glyph = r.readUnsignedShort(), posX = r.readShort(), posY = r.readShort();
            // Defaults when a field is absent: colour -1 (all bits set), depth 0, scale 1.0 as 1
            // << 16, angle and both skew values 0.
            int color = ((state & 4) != 0) ? r.readInt() : -1;
            int depth = ((state & 8) != 0) ? (r.readByte() << 16) : 0;
            int scaleX = ((state & 16) != 0) ? r.readInt() : (1 << 16);
            int scaleY = ((state & 32) != 0) ? r.readInt() : (1 << 16);
            int angle = ((state & 64) != 0) ? r.readInt() : 0;
            int skewX = ((state & 128) != 0) ? r.readInt() : 0;
            int skewY = ((state & 256) != 0) ? r.readInt() : 0;
            // parent << 24 keeps the sign, so header >> 24 later yields -1 for root parts.
            pd[pp + 0] = (parent << 24) | (flags << 16) | glyph;
            // The y & 0xFFFF mask stops a negative y from clearing the x half.
            pd[pp + 1] = (posX << 16) | (posY & 0xFFFF);
            pd[pp + 2] = color;
            pd[pp + 3] = depth;
            pd[pp + 4] = scaleX;
            pd[pp + 5] = scaleY;
            pd[pp + 6] = IntCodec.encode(angle);
            // Skew X goes in slot 8 and skew Y in slot 7; applyPartTransform and applyCurves use
            // the same slots.
            pd[pp + 8] = skewX;
            pd[pp + 7] = skewY;

            if ((state & 512) != 0) {
               int idxCount = r.readByte();
               // Parts without curves keep 0 in slot 9, which buildVertices reads as a curve count
               // of zero.
               pd[pp + 9] = (idxCount << 24) | localCurveOffset;
               localCurveOffset += idxCount;
            }
            if ((flags & 16) == 0) {
               int tc = (pathData[glyph * 2 + 1] >> 24) & 0xFF;
               // Adds 1 when tc is 1..255 and 0 when tc is 0: for tc = 3, -3 >> 31 is -1, and -1 &
               // 1 is 1.
               tintFragments += (-tc >> 31) & 1;
               shapeDepends += tc;
            }
         }
         fig.partCount = (short) partCount;

         // Only figures with at least one tinted part get tint and vertex storage; the rest keep 0
         // bases.
         if (tintFragments > 0) {
            fig.tintBase = (tintFragments << 24) | tintTotal;
            fig.vertexBase = (shapeDepends << 24) | vertexDataSize;
         }

         vertexOffset += fig.layerCount * 3;
         partDataOffset += partCount * 10;
         tintTotal += tintFragments;
         // The per-layer block matches the stride used in buildVertices: 5 header shorts plus an
         // x,y pair per tint point.
         vertexDataSize += fig.layerCount * (shapeDepends * 2 + 5);
         figs[i] = fig;
      }

      // Allocate tint and vertex buffers
      tintBytes = new byte[tintTotal];
      vertexData = new short[vertexDataSize];

      // Group indices
      int[] gfi = groupFigureRanges = new int[r.readUnsignedShort()];
      // Each group range is count << 16 | first figure index; groups take consecutive figures, and
      // each figure learns its group.
      for (int figIndex = 0, g = 0; g < gfi.length; g++) {
         int count = r.readUnsignedShort();
         gfi[g] = (count << 16) | figIndex;
         for (int j = 0; j < count; j++)
            figs[figIndex++].groupIndex = (short) g;
      }
      // Each packet is count << 16 | first entry in groupFigureRanges.
      int[] gpi = groupPartRanges = new int[r.readUnsignedShort()];
      for (int partIndex = 0, g = 0; g < gpi.length; g++) {
         int count = r.readUnsignedShort();
         gpi[g] = (count << 16) | partIndex;
         partIndex += count;
      }

      figures = figs;
      r.release();

      String renderer = Gl.getRendererName();
      // Renderers matching these name prefixes fall back to one vertex buffer per packet.
      if (renderer.startsWith("Adreno 2") || renderer.startsWith("Adreno (TM) 2")) batchingEnabled = false;

      // Both branches must finish before the index buffer is built, because building vertices is
      // what sets maxPartCount.
      if (batchingEnabled) {
         final int length = figures.length;
         int vertexCount = 0;
         int cacheSize = 0;
         for (int i = 0; i < length; i++) {
            Figure fig = figures[i];
            vertexCount += fig.partCount * fig.layerCount;
            cacheSize += fig.layerCount;
         }
         GeometryData geo = new GeometryData();
         // Sized for the worst case of one quad per part per layer; dedup usually leaves the final
         // vertexStart smaller.
         geo.allocate(vertexCount * 4, 578);
         // The cache lives only while vertices are built and is dropped afterwards.
         layoutCache = new IntHashMap(cacheSize, 50);
         int vertexStart = 0;
         // One cache across all figures, so layers can share vertices with layers of any other
         // figure in the shared buffer.
         for (int i = 0; i < length; i++) vertexStart = figures[i].buildVertices(geo, vertexStart);
         layoutCache = null;
         // The GPU buffer is sized to the vertices actually kept after dedup, not to the staging
         // allocation.
         batchVertexBuffer = Gl.createBuffer(vertexStart, 578, false);
         batchVertexBuffer.upload(geo, 0, 0, vertexStart);
         geo.free();
         for (int i = 0; i < length; i++) figures[i].buffer = batchVertexBuffer;
      } else {
         // ── PER-GROUP MODE: separate buffer per group ──
         final int packetCount = groupPartRanges.length;
         int maxVertexCount = 0, maxCacheSize = 0;
         int vertexCount = 0, cacheSize = 0;
         int idx = 0;
         // Sizes the shared staging storage and cache for the largest packet; figures are walked
         // in packet order.
         for (int p = 0; p < packetCount; p++) {
            int count = countPartsInGroup(p);
            for (int i = 0; i < count; i++, idx++) {
               Figure fig = figures[idx];
               vertexCount += fig.partCount * fig.layerCount;
               cacheSize += fig.layerCount;
            }
            maxVertexCount = Math.max(maxVertexCount, vertexCount);
            maxCacheSize = Math.max(maxCacheSize, cacheSize);
         }
         GeometryData geo = new GeometryData();
         geo.allocate(maxVertexCount * 4, 578);
         layoutCache = new IntHashMap(maxCacheSize, 50);
         idx = 0;
         for (int p = 0; p < packetCount; p++) {
            // Clearing per packet keeps reuse inside one buffer, since the stored vertex offsets
            // are relative to the packet's buffer.
            layoutCache.clear();
            int count = countPartsInGroup(p);
            // Offsets restart at 0 for each packet because each packet uploads into its own
            // buffer.
            int vertexStart = 0;
            for (int i = 0; i < count; i++) vertexStart = figures[idx + i].buildVertices(geo, vertexStart);
            VertexBuffer groupBuffer = Gl.createBuffer(vertexStart, 578, false);
            groupBuffer.upload(geo, 0, 0, vertexStart);
            for (int i = 0; i < count; i++) figures[idx + i].buffer = groupBuffer;
            idx += count;
         }
         geo.free();
         layoutCache = null;
      }

      // ── Create index buffer ──
      indexBuffer = Renderer.getQuadMesh(maxPartCount);

   }

   /**
    * Returns how many figures a packet spans, from the first figure of its first group to the end
    * of its last group.
    */
   private static int countPartsInGroup(int group) {
      int gp = groupPartRanges[group];
      int fi = (gp & 0xFFFF);
      int start = groupFigureRanges[fi] & 0xFFFF;
      int last = groupFigureRanges[fi + (gp >> 16) - 1];
      // Groups (3 << 16 | 0) and (2 << 16 | 3) in one packet give start 0 and a last group
      // covering 3 + 2 - 1 = 4, so the count is 5.
      return (last & 0xFFFF) + (last >> 16) - 1 - start + 1;
   }

   /**
    * Loads the atlas, fetching it first if load has not run yet, and takes the texture of the
    * first sprite for drawing.
    */
   public static void initAtlas() {
      if (atlas == null) atlas = ResourceCache.get("figure");
      atlas.load();
      texture = atlas.sprites[0].texture;
   }

   /**
    * Builds the local transform of one part and combines it with the transforms of its parent
    * chain, recursing up to a root part. Parent indices must not form a cycle.
    */
   private void applyPartTransform(int index, Matrix out) {
      int[] pd = partData;
      int base = partBase + index * 10;
      int header = pd[base + 0];
      int parent = header >> 24;
      int flags = header >> 16;

      // Scale and the slot 7 and 8 values are 16.16 fixed point; 65536 becomes 1.0.
      float sx = pd[base + 4] / 65536f, sy = pd[base + 5] / 65536f;
      float skewX = pd[base + 8] / 65536f, skewY = pd[base + 7] / 65536f;
      // The slot 6 value scaled by 1/65536 is used directly as a radian angle for cos and sin.
      float cosA = (float) Math.cos(pd[base + 6] / 65536f);
      float sinA = (float) Math.sin(pd[base + 6] / 65536f);

      if (parent == -1) {
         out.set(cosA, sinA, sx, sy);
         out.translate(skewX, skewY);
         return;
      }

      // scratchTransformB is set only after the recursive call returns, so sharing it across
      // levels of the recursion does not clobber any value.
      applyPartTransform(parent, out);
      Matrix child = scratchTransformB;
      child.set(cosA, sinA, sx, sy);
      child.translate(skewX, skewY);
      out.multiply(out, child);

      // flags 0x20/0x40: rebuild rotation and scale partly from the combined transform
      if ((flags & (32 | 64)) != 0) {
         // When only 0x20 is set, the scale comes from the column lengths of the combined matrix
         // while the part keeps its own rotation.
         if ((flags & 64) == 0) { // take the scale of the combined transform
            sx = (float) Math.sqrt(out.m00 * out.m00 + out.m10 * out.m10);
            sy = (float) Math.sqrt(out.m01 * out.m01 + out.m11 * out.m11);
         } else if ((flags & 32) == 0) { // take the angle of the combined transform
            float parentAngle = (float) Math.atan2(-out.m01, out.m11);
            cosA = (float) Math.cos(parentAngle);
            sinA = (float) Math.sin(parentAngle);
         }
         out.set(cosA, sinA, sx, sy);
      }
   }

   /** Applies animation curves to a part. Returns bitmask of set channels. */
   public final int applyCurves(int partIndex, int layerIndex, int curveCount, int curveIdxOff) {
      // Samples each referenced curve at the layer number and writes the result into the part's
      // slot for that channel, overwriting the value loaded from the file.
      short[] ci = curveIndices, cs = curveSpans;
      int[] pd = partData;
      int pbase = partBase + partIndex * 10;
      short[] keys = curveKeys;
      int[] values = curveValues;
      int mask = 0;
      for (int c = 0, ri = curveIdxOff; c < curveCount; c++) {
         // curveIndices holds curve numbers, read unsigned; each is scaled by 3 to reach its
         // triple in curveSpans.
         int refIdx = (ci[ri++] & 0xFFFF) * 3;
         int span = cs[refIdx + 0];
         int keyOff = cs[refIdx + 1] & 0xFFFF;
         int valOff = cs[refIdx + 2] & 0xFFFF;
         int count = span & 0xFF; // bits 0-7 = point count
         int channel = span >> 8;  // bits 8+ = channel (0-9)
         // The layer index is the curve time, so the curve's keys are layer numbers.
         int value = interpolate(layerIndex, keys, keyOff, values, valOff, count);
         // A channel number outside 0..9 still sets its bit in the mask, but the switch writes
         // nothing.
         mask |= (1 << channel);

         switch (channel) {
         case 0: // DEPTH
            pd[pbase + 3] = value;
            break;
         case 1: // WIDTH
            pd[pbase + 4] = value;
            break;
         case 2: // HEIGHT
            pd[pbase + 5] = value;
            break;
         case 3: // ANGLE
            pd[pbase + 6] = IntCodec.encode(value);
            break;
         case 4: // SKEW_X
            pd[pbase + 8] = value;
            break;
         case 5: // SKEW_Y
            pd[pbase + 7] = value;
            break;
         case 6: // ALPHA (value is 16.16 fixed point, scale to 0-255)
            // 16.16 to a byte: 0x8000, which is 0.5, gives 0x8000 * 255 >> 16 = 127. Values above
            // 1.0 spill past 8 bits into the neighbouring channel bits.
            value = value * 255 >> 16;
            pd[pbase + 2] = (pd[pbase + 2] & 0x00FFFFFF) | (value << 24);
            break;
         case 7: // RED
            pd[pbase + 2] = (pd[pbase + 2] & 0xFF00FFFF) | ((value * 255 >> 16) << 16);
            break;
         case 8: // GREEN
            pd[pbase + 2] = (pd[pbase + 2] & 0xFFFF00FF) | ((value * 255 >> 16) << 8);
            break;
         case 9: // BLUE
            pd[pbase + 2] = (pd[pbase + 2] & 0xFFFFFF00) | ((value * 255 >> 16) << 0);
            break;
         }
      }
      return mask;
   }

   // Reusable scratch objects
   private static final FloatBox scratchRect = new FloatBox();
   private static final IntBox scratchAffine = new IntBox();
   private static final Color scratchColor = new Color();
   private static final Point scratchPoint = new Point();
   /**
    * Shared static scratch objects, so the methods that use them must not overlap; getPartBounds
    * returns scratchRect itself, which the next call overwrites.
    */
   private static final Matrix scratchTransformA = new Matrix(), scratchTransformB = new Matrix();
   private static final Matrix scratchMatrix = new Matrix();

   // API methods
   public final FloatBox getPartBounds(int index, Matrix dest) {
      final short last = lastIndex;
      // Layers past lastIndex reuse the last layer.
      if (index >= last) index = last;
      int bi = layoutBase + index * 3;
      int bMin = layoutCells[bi + 1], bMax = layoutCells[bi + 2];
      FloatBox b = scratchRect;
      // x sits in the high 16 bits, recovered with an arithmetic shift; the short cast
      // sign-extends y.
      b.left = bMin >> 16;
      b.top = (short) bMin;
      b.right = bMax >> 16;
      b.bottom = (short) bMax;
      // Transforms the packed integer bounds by dest and returns the shared scratchRect, which the
      // next call or a later buildVertices overwrites.
      b.transform(dest, b.left, b.top, b.right, b.bottom);
      return b;
   }

   public final void drawPartAt(int index, int posX, int posY) {
      // Applies translate to the shared scratchMatrix before drawing, then draws with it.
      Matrix m = scratchMatrix;
      m.translate(posX, posY);
      drawPart(index, m);
   }

   /**
    * Draws one recorded layer from this figure's vertex buffer using the shared quad index mesh.
    */
   public final void drawPart(int index, Matrix m) {
      final short last = lastIndex;
      if (index >= last) index = last;
      int li = layoutBase + index * 3;
      int raw = layoutCells[li + 0];
      int vo = raw & 0xFFFFFF;
      // Six indices per quad: two triangles over the four vertices.
      int ec = ((raw >> 24) & 0xFF) * 6;
      // Empty layers and reused all-zero entries draw nothing.
      if (ec == 0) return;
      Gl.setPaint(m);
      // The draw state is set before the buffers are bound and drawn; vo selects the layer's first
      // vertex within this figure's buffer.
      Gl.setColor(currentFrame);
      Gl.setTexture(texture);
      Gl.bindBuffer(indexBuffer);
      Gl.drawBuffer(buffer, vo);
      Gl.drawElements(4, 0, ec);
   }
}
