/*
 * Yields points from a grid of cells in random order, without repeats within a pass. init reads
 * the origin and dimensions from a layout frame and shuffles the cell indices. currentPoint takes
 * the next cell from nextCell and offsets it by the origin into one shared Vec2.
 */
package game.entity;

import mojo.PooledNode;
import mojo.util.BitArrays;

/**
 * Hands out the cells of a rectangular grid in shuffled order, reshuffling
 * after each full pass.
 */
public final class ShuffledGrid extends PooledNode {
    int originX;
    int originY;
    private int cols;
    private int rows;
    private int cursor;
    /**
     * Fixed at 32 slots, so cols * rows must not exceed 32.
     */
    private final int[] order = new int[32];

    private static final ShuffledGrid prototype = new ShuffledGrid();
    static final mojo.geom.Vec2 scratchPoint = new mojo.geom.Vec2();

    @Override
    public final PooledNode newInstance() {
        return new ShuffledGrid();
    }

    final int nextCell() {
        int[] o = order;
        int flat = o[cursor];
        int total = cols * rows;
        cursor++;
        if (cursor == total) {
            cursor = 0;
            BitArrays.shuffle(o, total);
            // After a reshuffle, the first two cells are swapped if needed so the next pass does
            // not begin with the cell just returned. This needs at least two cells.
            if (o[0] == flat) {
                o[0] = o[1];
                o[1] = flat;
            }
        }
        int rawCol = flat % cols;
        int rawRow = flat / cols;
        int nibO = (rawCol & 1) * 32;
        // Cells are 64 px, centred by adding 32, and odd columns are shifted down another 32. x
        // goes in the low 16 bits and y in the high bits. For example, flat 5 with 4 columns is
        // column 1, row 1, giving x 96 and y 128.
        return (rawCol * 64 + 32) | ((rawRow * 64 + 32 + nibO) << 16);
    }

    public final void init(app.ui.NamedRecord record) {
        app.ui.AnimFrame f = (app.ui.AnimFrame) record.owner;
        originX = (int) f.x;
        originY = (int) f.y;
        cols = f.repeatX;
        rows = f.repeatY;
        resetOrder();
    }

    private void resetOrder() {
        cursor = 0;
        int total = cols * rows;
        for (int i = 0; i < total; i++) order[i] = i;
        BitArrays.shuffle(order, total);
    }

    public final mojo.geom.Vec2 currentPoint() {
        int pos = nextCell();
        // One static vector is reused for every call, so each call overwrites the previous result.
        mojo.geom.Vec2 p = scratchPoint;
        p.x = originX + (pos & 0xffff);
        p.y = originY + (pos >> 16);
        return p;
    }
}
