package app.ui;

import mojo.PooledNode;

/** An item definition: display strings, a stage reference, optional price,
    icon and sound, and two optional {@link TemplateTable}s. */
public final class ItemDef extends PooledNode {
    public String name, nameKey, descKey;
    public game.entity.Stage shop;
    public int price;
    public String icon;
    public String sound;
    public TemplateTable mainTable;
    public TemplateTable altTable;
    int rank, level, minLevel, maxLevel, cost, scoreValue;
    boolean rare, stackable, consumable;
    short slot;

    /** Draws a single part of a figure at the given position; the part index
        wraps to the figure's part count. */
    public static void showPanel(int figId, int part, int x, int y) {
        mojo.Figure fig = mojo.Figure.getFigure(figId);
        // The part index wraps: with lastIndex 3, part 9 draws part 1.
        int next = part % (fig.lastIndex + 1);
        fig.drawPartAt(next, x, y);
    }

    private static TemplateTable readTable(mojo.ByteReader r) {
        TemplateTable t = new TemplateTable();
        t.readFrom(r);
        return t;
    }

    @Override
    public final void read(mojo.ByteReader r) {
        name    = r.readLatin1String();
        nameKey = NLS(r.readString());
        descKey = NLS(r.readString());
        shop  = (game.entity.Stage) r.readIndexedObject();

        // Three presence bits: bit 0 means a one-byte price, bit 1 an icon and bit 2 a sound.
        // Absent fields keep 0 or null.
        int flags = r.readBits(3);
        int m = flags;
        if ((m & 1) != 0)        price = r.readByte();
        m = m >> 1;
        if ((m & 1) != 0)        icon  = r.readLatin1String();
        if (((m >> 1) & 1) != 0) sound = r.readLatin1String();
        // Each table has its own presence bit and must be read after the optional fields to match
        // the stream order.
        if (r.readBit()) mainTable = readTable(r);
        if (r.readBit()) altTable  = readTable(r);
    }

    /** Writes a flag byte (bit0=stackable, bit1=rare) followed by the score. */
    public final void writeState(mojo.util.ByteBuffer2 out) {
        // Only stackable, rare and scoreValue are written.
        int flags = 0;
        if (stackable) flags |= 1;
        if (rare)      flags |= 2;
        out.putByte(flags);
        out.putInt(scoreValue);
    }
}
