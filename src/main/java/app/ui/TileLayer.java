/*
 * Turns the RLE tile chunks of one animation segment into a single textured quad mesh and draws it
 * with a shared quad index buffer. buildTiles decodes every chunk into one layer of a flat array,
 * counts the non-empty cells, loads the tileset texture and fills a vertex buffer with one rotated
 * or mirrored quad per non-empty cell. onDraw then draws quadCount quads, so buildTiles must run
 * first.
 */
package app.ui;

import mojo.GeometryData;
import mojo.Manifest;

/** A tiled layer: decodes the RLE tile chunks of an animation segment into a
    quad mesh and draws it with the tileset texture. */
public final class TileLayer extends Sprite {
    // rotation (x, y) per quarter turn
    private static final int[] DIRECTION_DELTAS = {1,0, 0,1, -1,0, 0,-1};
    private mojo.Texture tileset;
    private int quadCount;
    public  int tileWidth;
    public  int tileHeight;
    private GeometryData  geometry;
    private mojo.VertexBuffer vertexBuffer;
    private mojo.VertexBuffer indexBuffer;

    /** Builds the tile mesh for animation segment `segIndex`: decompresses the
        segment's RLE tile chunks and packs one quad per non-empty tile. */
    public final void buildTiles(Animation data, int segIndex) {
        // The segment covers nodes from start up to start + length; an empty range leaves zero
        // quads.
        Segment segs = data.segments[segIndex];
        int nchunks = 0;

        int i  = segs.start;
        int to = segs.start + segs.length;
        if (i == to) { quadCount = 0; return; }
        BaseRecord[] allChunks = data.nodes;
        TileChunk[] chunks = new TileChunk[to - i];
        for (; i < to; i++) {
            BaseRecord n = allChunks[i];
            // Only nodes of kind 77 are chunks, so chunks may have unused slots; nchunks counts
            // the filled ones.
            if (n.kind == 77) {
                TileChunk ch = (TileChunk) n.owner;
                chunks[nchunks++] = ch;
            }
        }

        // The first chunk supplies the grid size and the tileset for every layer.
        TileChunk first = chunks[0];
        this.tileWidth  = first.tileCols;
        this.tileHeight = first.tileRows;
        int atlas   = first.tilesetId;
        // The tileset id is offset by Cell.instanceCount to index Cell.pool.
        int bankIdx = atlas - Cell.instanceCount;
        Cell tDesc = Cell.pool[bankIdx];
        int chunkvcount = tileWidth * tileHeight;
        // Layers are stored back to back, and layer ci starts at ci * chunkvcount.
        short[] unpacked = new short[nchunks * chunkvcount];
        int tileCount = 0;
        for (int ci = 0; ci < nchunks; ci++) {
            TileChunk ch = chunks[ci];
            int base = ci * chunkvcount;
            byte[] runsData = ch.tileData;
            int pos = base, end = base + chunkvcount;
            int ri = 0, ucount = 0;
            while (pos < end) {
                // The low 7 bits plus one give a run length of 1 to 128. A set high bit means one
                // 16-bit value repeated; a clear one means len literal values. Header 0x83 then 00
                // 05 writes 5 four times, and header 0x02 is followed by six bytes for three
                // values.
                int header = runsData[ri++];
                int len = (header & 0x7F) + 1;
                int id  = header & 0x80;
                if (id != 0) {
                    int hi = runsData[ri];
                    int lo = runsData[ri + 1];
                    ri += 2;
                    // hi is a signed byte, so FF FF gives -1, the empty-cell marker, which is
                    // stored but not counted.
                    int vi = (hi << 8) | (lo & 0xFF);
                    ucount += (vi != -1) ? len : 0;
                    int runPos = pos, runEnd = pos + len;
                    while (runPos < runEnd)
                        unpacked[runPos++] = (short) vi;
                    pos += len;
                } else {
                    int runPos = pos, runEnd = pos + len;
                    while (runPos < runEnd) {
                        int vi = (runsData[ri] << 8) | (runsData[ri+1] & 0xFF);
                        ri += 2;
                        ucount += (vi != -1) ? 1 : 0;
                        unpacked[runPos++] = (short) vi;
                    }
                    pos += len;
                }
            }
            // tileCount totals the non-empty cells over all layers and sizes every buffer below.
            tileCount += ucount;
        }
        if (tileCount == 0) { quadCount = 0; return; }
        // The texture is loaded once per Cell and cached in its sprite field.
        if (tDesc.sprite == null)
            tDesc.sprite = mojo.Platform.loadImage(Manifest.fileNames[tDesc.row]).getTexture();
        this.tileset = tDesc.sprite;
        if (geometry == null) geometry = new GeometryData();
        else        geometry.free();

        // Each rebuild frees and reallocates the geometry and resets the old vertex buffer before
        // creating a new one.
        geometry.allocate(tileCount * 4, 0x242);
        if (vertexBuffer != null) vertexBuffer.reset();
        vertexBuffer = mojo.Gl.createBuffer(tileCount * 4, 0x242, false);
        indexBuffer = mojo.Renderer.getQuadMesh(tileCount);
        quadCount = tileCount;

        int tx = tileWidth, ty = tileHeight;
        // The grid is walked in 8 by 8 blocks, rounding up; 20 columns give 3 blocks, and the last
        // is 4 wide.
        int nbands = (tx + 8 - 1) / 8;
        int nbandsY = (ty + 8 - 1) / 8;
        int vi = 0;
        for (int band_y = 0; band_y < nbandsY; band_y++) {
            for (int band_x = 0; band_x < nbands; band_x++) {
                int cellBaseX = band_x * 8;
                int cellBaseY = band_y * 8;
                int cellW = Math.min(cellBaseX + 8, tx) - cellBaseX;
                int cellH = Math.min(cellBaseY + 8, ty) - cellBaseY;
                int texW = tileset.width;
                float iW = texW;
                float iH = tileset.height;
                int tileW = tDesc.column;
                int tileH = tDesc.level;
                // ncols is the number of tiles per atlas row, with tDesc.column and tDesc.level
                // used as the tile pixel width and height.
                int ncols = texW / tileW;
                int layerStride = tx * ty;
                int layerBase = cellBaseX + cellBaseY * tx;
                for (int ry = 0; ry < cellH; ry++) {
                    int rowBase = layerBase + ry * tx;
                    for (int rx = 0; rx < cellW; rx++) {
                        int ptr = rowBase + rx;
                        int layer = 0;
                        // Each layer at this cell is visited by stepping layerStride, so quads of
                        // later chunks come after earlier ones at the same cell.
                        while (layer < nchunks) {
                            short raw = unpacked[ptr];
                            if (raw != -1) {
                                // Bits 0 to 11 hold the atlas tile, bits 12 and 13 the
                                // quarter-turn index into DIRECTION_DELTAS, and bits 14 and 15
                                // mirror X and Y. Tile 6 with 4 atlas columns samples from 2 *
                                // tileW across and 1 * tileH down.
                                int tid = raw & 0x0FFF;
                                int dir = (raw >> 12) & 3;
                                int flipX = ((raw & 0x4000) != 0) ? -1 : 1;
                                int flipY = ((raw & 0x8000) != 0) ? -1 : 1;
                                int cx = (cellBaseX + rx) * tileW;
                                int cxr = tileW / 2;
                                int cyr = tileH / 2;
                                int uStart  = tileW * (tid % ncols);
                                int vStart  = tid / ncols * tileH;
                                int dirIdx = dir * 2;
                                int rotX = DIRECTION_DELTAS[dirIdx + 0];
                                int rotY = DIRECTION_DELTAS[dirIdx + 1];
                                int left = 0 - cxr;
                                int top  = 0 - cyr;
                                // The quad is placed at the tile's center, with corners half a
                                // tile away and flipped by the mirror signs, and with the rotation
                                // pair from the table.
                                GeometryData.QuadPCTxRT(
                                    geometry.handle, vi, cx + cxr, (cellBaseY + ry) * tileH + cyr,
                                    rotX, rotY,
                                    left * flipX, top * flipY,
                                    flipX * (left + tileW), flipY * (top + tileH),
                                    uStart / iW, vStart / iH,
                                    (uStart + tileW) / iW, (vStart + tileH) / iH, -1);
                                vi += 4;
                            }
                            layer++;
                            ptr += layerStride;
                        }
                    }
                }
            }
        }
        // vi grows by 4 per emitted quad, so it equals tileCount * 4.
        vertexBuffer.upload(geometry, 0, 0, vi);
    }

    @Override
    public final void onDraw() {
        // Six indices are drawn per quad, and an empty mesh draws nothing.
        int indexCount = quadCount * 6;
        if (indexCount == 0) return;
        mojo.Gl.setColor(0xFFFFFFFF);
        mojo.Gl.setTexture(tileset);
        mojo.Gl.resetOrigin();
        mojo.Gl.bindBuffer(this.indexBuffer);
        mojo.Gl.drawBuffer(vertexBuffer, 0);
        mojo.Gl.drawElements(4, 0, indexCount);
    }
}
