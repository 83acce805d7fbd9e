package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

/**
 * Weighted random pick: resolves a def ID to one of several alternatives
 * with probability proportional to each weight.
 */
public final class WeightedTable extends PooledNode {
    private int[] weights;
    private short[] values;
    private int length;
    private int total;

    /** @return the def chosen by a weighted-random draw, or the def itself if it is no table. */
    public static PooledNode resolve(int id) {
        PooledNode dataEntry = PooledNode.pool[id];
        // Entries that are not tables are returned unchanged.
        if (!(dataEntry instanceof WeightedTable)) return dataEntry;
        WeightedTable v = (WeightedTable) PooledNode.pool[id];
        int idx = SeededMath.pickWeightedIndex(v.weights, v.length, v.total);
        short resolved = v.values[idx];
        // The result is not resolved again, so a table that points at a table returns the inner
        // table itself.
        return PooledNode.pool[resolved];
    }

    @Override
    public final void read(ByteReader in) {
        int n = in.readShort();
        weights = new int[n];
        values = new short[n];
        int running = 0;
        for (int i = 0; i < n; i++) {
            int weight = in.readShort();
            short value = (short) (in.readShort());
            // Each value is picked in proportion to its weight. For example, weights 1 and 3 give
            // the second value 3 chances in 4.
            running += weight;
            weights[i] = (short) weight;
            values[i] = value;
        }
        length = n;
        total = running;
    }
}
