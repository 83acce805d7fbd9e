package app.ui;

/** One chunk of a tile layer: the tileset reference, the grid size and the
    RLE-encoded tile data. */
public final class TileChunk extends Sprite {
    int    tilesetId;
    int    tileCols;
    int    tileRows;
    byte[] tileData;

    @Override
    public final void read(mojo.ByteReader r) {
        super.read(r);
        // Read order: tileset id, columns, rows, then the RLE bytes that buildTiles decodes.
        this.tilesetId = r.readShort();
        this.tileCols  = r.readShort();
        this.tileRows  = r.readShort();
        this.tileData  = r.readByteArray();
    }
}
