package game.entity;

import mojo.util.HashTableBase;

/**
 * An open-addressing hash map from 64-bit keys to int counts. A key of 0
 * marks an empty slot.
 */
public final class LongIntMap extends HashTableBase {
    /**
     * Slots whose key is 0 are empty, so a key of 0 can never be stored as an entry.
     */
    private long[] keys;
    int[] values;

    public LongIntMap() {
        this((byte) 0);
    }

    private LongIntMap(byte load_x16) {
        super(16, 30);
        keys = new long[threshold];
        values = new int[threshold];
    }

    /** Adds {@code delta} to the count for {@code key}, growing first if necessary. */
    private void addCount(long key, int delta) {
        // Grow before probing, because a rehash moves entries and would invalidate the slot that
        // find returns.
        ensureCapacity(count + 1);
        int found = find(key);
        if (found >= 0) {
            values[found] += delta;
            return;
        }
        count++;
        // find encodes a miss as -slot - 1. For example, -4 means slot 3.
        int slot = -found - 1;
        keys[slot] = key;
        values[slot] = delta;
    }

    private int hash(long key) {
        // Folds the high half onto the low half and clears the sign bit, so the modulo is never
        // negative.
        return (((int) (key ^ (key >> 32))) & 0x7fffffff) % threshold;
    }

    /** Drop all entries. */
    public final void clear() {
        for (int i = 0; i < threshold; i++) {
            keys[i] = 0;
            values[i] = 0;
        }
        count = 0;
    }

    @Override
    public final void rehash(int oldCap, int newCap) {
        long[] oldKeys = keys;
        int[] oldVals = values;
        keys = new long[newCap];
        values = new int[newCap];
        for (int i = 0; i < oldCap; i++) {
            // Empty slots carry nothing over.
            if (oldKeys[i] == 0) continue;
            long key = oldKeys[i];
            int val = oldVals[i];
            int idx = hash(key);
            while (keys[idx] != 0) idx = (idx + probeStep) % threshold;
            keys[idx] = key;
            values[idx] = val;
        }
    }

    public final void increment(long key) {
        addCount(key, 1);
    }

    public final void decrement(long key) {
        addCount(key, -1);
    }

    /**
     * @return the slot holding {@code key}, or {@code -slot - 1} for the
     *         empty slot where it would be placed.
     */
    final int find(long key) {
        int idx = hash(key);
        while (true) {
            // An empty slot ends the probe. The -idx - 1 encoding keeps a miss at slot 0 (which
            // gives -1) apart from a hit at slot 0.
            if (keys[idx] == 0) return -idx - 1;
            if (keys[idx] == key) return idx;
            idx = (idx + probeStep) % threshold;
        }
    }
}
