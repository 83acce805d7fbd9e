/*
 * Keeps a unit's saved progress as slot indices into ScrambledIntStore rather than as values: each
 * int field names a slot, and every read and write goes through that store. Entries at flagsBase
 * are 8 bits wide and entries at levelBase are 2 bits wide, while headerIndex holds a bit mask.
 * advanceLevel adds to the total in stateB and works out the level in stateA from the levels
 * thresholds. writeTo emits a fixed sequence of widths, and readSlots reads back a slot block in
 * the word-count format that writeSlots produces.
 */
package game.entity;

import app.ui.ScrambledIntStore;
import mojo.util.ByteBuffer2;

public final class BitStore {
    public UnitData data;
    public int bitfield12;
    public int[] levels;
    public int headerIndex;
    public int stateA;
    public int stateB;
    public int flagsBase;
    public int levelBase;
    public int bitsIndex;
    public int bitfield0;
    public int bitfield1;
    public int bitfield2;
    public int bitfield3;
    public int bitfield4;
    public int bitfield5;
    public int bitfield6;
    public int bitfield7;
    public int bitfield8;
    public int bitfield9;
    public int bitfield10;
    public int bitfield11;

    /**
     * Reads a short word count, then that many ints into consecutive slots starting at start. This
     * matches the layout writeSlots produces.
     */
    public static void readSlots(ByteBuffer2 buffer, int start) {
        int count = buffer.getShort();
        for (int i = 0; i < count; ++i)
            ScrambledIntStore.write(start + i, buffer.getInt());
    }

    private static void writeSlots(ByteBuffer2 buffer, int start, int bits) {
        // Rounds bits up to whole 32-bit words: 120 bits gives 4 words and 236 bits gives 8. These
        // sizes match 15 entries of 8 bits and 118 entries of 2 bits, as filled in reset.
        int words = (bits + 31) / 32;
        buffer.putShort(words);
        for (int i = 0; i < words; ++i)
            buffer.putInt(ScrambledIntStore.read(start + i));
    }

    /**
     * Stores the larger of the new value and the current one, so the slot never goes down.
     */
    public static void setMax(int index, int value) {
        ScrambledIntStore.write(index, Math.max(value, ScrambledIntStore.read(index)));
    }

    /**
     * Returns the last index whose threshold total reaches, scanning from index 1. thresholds[0]
     * is never compared. With {0,100,250}, a total of 120 stops at index 2 and returns 1, and a
     * total of 300 runs off the end and returns 2.
     */
    private int findLevel(int total) {
        int[] thresholds = levels;
        int level = 1;
        while (level < thresholds.length && (total >= thresholds[level]))
            level++;
        return (level - 1);
    }

    public final void addFlags(int mask) {
        ScrambledIntStore.orAndStore(headerIndex, mask);
    }

    public final void setFlags(int slot, int value) {
        ScrambledIntStore.writeBits(flagsBase, 8, slot, value);
    }

    public final void writeTo(ByteBuffer2 buffer) {
        // The order and widths here fix the saved layout. Any loader has to read them in exactly
        // this sequence.
        buffer.putShort(ScrambledIntStore.read(headerIndex));
        buffer.putInt(ScrambledIntStore.read(stateB));
        buffer.putByte(ScrambledIntStore.read(bitsIndex));
        writeSlots(buffer, flagsBase, 120);
        writeSlots(buffer, levelBase, 236);
        buffer.putShort(ScrambledIntStore.read(bitfield0));
        buffer.putShort(ScrambledIntStore.read(bitfield1));
        buffer.putInt(ScrambledIntStore.read(bitfield2));
        buffer.putInt(ScrambledIntStore.read(bitfield3));
        buffer.putInt(ScrambledIntStore.read(bitfield4));
        buffer.putInt(ScrambledIntStore.read(bitfield5));
        buffer.putInt(ScrambledIntStore.read(bitfield6));
        buffer.putInt(ScrambledIntStore.read(bitfield7));
        buffer.putShort(ScrambledIntStore.read(bitfield8));
        buffer.putShort(ScrambledIntStore.read(bitfield9));
        buffer.putShort(ScrambledIntStore.read(bitfield10));
        buffer.putInt(ScrambledIntStore.read(bitfield11));
        buffer.putInt(ScrambledIntStore.read(bitfield12));
    }

    public final void reset(boolean clearFlags) {
        ScrambledIntStore.write(stateA, 0);
        ScrambledIntStore.write(stateB, 0);
        ScrambledIntStore.write(bitsIndex, 0);
        // With clearFlags false, the 8-bit entries survive. Counters and 2-bit level entries are
        // always cleared, and the header mask is not touched.
        if (clearFlags)
            ScrambledIntStore.fill(flagsBase, 15, 8);
        ScrambledIntStore.fill(levelBase, 118, 2);
        ScrambledIntStore.write(bitfield0, 0);
        ScrambledIntStore.write(bitfield1, 0);
        ScrambledIntStore.write(bitfield2, 0);
        ScrambledIntStore.write(bitfield3, 0);
        ScrambledIntStore.write(bitfield4, 0);
        ScrambledIntStore.write(bitfield5, 0);
        ScrambledIntStore.write(bitfield6, 0);
        ScrambledIntStore.write(bitfield7, 0);
        ScrambledIntStore.write(bitfield8, 0);
        ScrambledIntStore.write(bitfield9, 0);
        ScrambledIntStore.write(bitfield10, 0);
        ScrambledIntStore.write(bitfield11, 0);
        ScrambledIntStore.write(bitfield12, 0);
    }

    public final int getSlotValue(int group, int offset) {
        // The group-th byte of the packed constant (group 0 is the low byte) gives the start slot
        // of that group, and offset is counted from there.
        return getIndexValue((151323392 >> group * 8 & 0xff) + offset);
    }

    public final boolean hasFlags(int mask) {
        return (ScrambledIntStore.read(headerIndex) & mask) == mask;
    }

    /**
     * Start and count come from the group-th byte of two packed constants. The method returns -1
     * if the value already appears anywhere in the group, even after a free slot, or if no slot is
     * 0. Otherwise it writes the value into the first zero slot and returns that slot. Passing 0
     * always returns -1, because the first empty slot already equals it.
     */
    public final int allocate(int group, int value) {
        int shift = group * 8;
        int start = 151323392 >> shift & 0xff;
        int count = 100925955 >> shift & 0xff;
        // first fit: find candidate + reject duplicate
        int free = -1;
        for (int i = 0; i < count; i++) {
            int slot = start + i;
            int current = getIndexValue(slot);
            if (current == value) return -1;
            if (current == 0 && free == -1) free = slot;
        }
        if (free != -1) setFlags(free, value);
        return free;
    }

    /**
     * Returns true if a level-up happens.
     */
    public final boolean advanceLevel(int amount) {
        // The value returned by addAndStore is the total that is compared against the thresholds.
        int total = ScrambledIntStore.addAndStore(stateB, amount);
        int level = ScrambledIntStore.read(stateA);
        // A level of 60 is never raised, and levels must have an entry at level + 1 for every
        // lower level.
        if (level == 60) return false; // cap=60
        if (total < this.levels[level + 1]) {
            return false;
        }
        // Only the next threshold decides whether a level-up happens, but findLevel can then jump
        // several levels: a large amount taking the total past thresholds 3 and 4 from level 2
        // sets level 4.
        int newLevel = findLevel(total);
        ScrambledIntStore.write(stateA, newLevel);
        return true;
    }

    public final int getHeaderValue(int amount) {
        // Adds amount to the bitsIndex slot and returns the new value, so passing 0 just reads it.
        return ScrambledIntStore.addAndStore(bitsIndex, amount);
    }

    public final void setLevelBits(int slot, int value) {
        ScrambledIntStore.writeBits(levelBase, 2, slot, value);
    }

    public final int getIndexValue(int slot) {
        return ScrambledIntStore.readBits(flagsBase, 8, slot);
    }

    public final int getLevelValue(int slot) {
        return ScrambledIntStore.readBits(levelBase, 2, slot);
    }
}
