/*
 * Unit definition with its own stream layout. It registers itself under a string key, reads
 * movement values, keyframes and four stats, and then reads optional blocks gated by two flag
 * bits. Last come packed shorts and two StatRange blocks. This read replaces the base one without
 * calling it, so base fields it skips (agi, exp, drops, frames, parts and others) keep their
 * defaults.
 */
package game.entity;

import app.ui.GameScene;
import mojo.ByteReader;
import mojo.geom.MatrixWriter;

public final class ExtendedUnitData extends UnitData {
    public short kindId;
    public byte minLevel;
    public byte maxLevel;
    short[] pairs;
    public short linkId = -1;
    public final StatRange startRange = new StatRange();
    public final StatRange endRange = new StatRange();


    @Override
    public final void read(ByteReader reader) {
        String key = reader.readLatin1String();
        // The timestamp field receives whatever registerKey returns for this key.
        timestamp = GameScene.registerKey(key, this);
        kind = (short) reader.readInt();
        maxSpeed = (short) reader.readInt();
        accel = (short) reader.readInt();
        this.turnRate = (short) reader.readInt();
        keyframes = reader.readShortArray();
        keyTimes = reader.readShortArray();
        hpMax = (short) reader.readInt();
        mp = (short) reader.readInt();
        atk = (short) reader.readInt();
        def = (short) reader.readInt();
        // Bit 0 gates the animator matrix and bit 1 gates linkId and the level bounds. linkId
        // stays -1 when bit 1 is clear.
        int flags = reader.readBits(2);
        if ((flags & 1) != 0) {
            float[] values = reader.readFloatArray();
            animator = new MatrixWriter();
            animator.setValues(values);
        }
        delay = reader.readInt();
        stateCount = reader.readInt();
        stateLimit = reader.readInt();
        scale = reader.readFloat();
        width = (short) reader.readUnsignedByte();
        height = (short) reader.readInt();
        depth = (short) reader.readInt();
        kindId = (short) reader.readByte();
        if (((flags >> 1) & 1) != 0) {
            linkId = (short) reader.readInt();
            minLevel = (byte) reader.readByte();
            maxLevel = (byte) reader.readByte();
        }

        int count = reader.readInt();
        pairs = new short[count];
        for (int i = 0; i < count; ++i) {
            // The high byte is signed and the low byte unsigned, which rebuilds a signed 16-bit
            // value: high -1 and low 0x80 give -128. A signed low byte would spill sign bits into
            // the high byte.
            int high = reader.readByte();
            int low = reader.readUnsignedByte();
            pairs[i] = (short) ((high << 8) | low);
        }
        // The start range comes before the end range in the stream.
        startRange.readFrom(reader);
        endRange.readFrom(reader);
    }

}
