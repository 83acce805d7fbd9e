/*
 * Unit kind definition read from a stream in fixed order: movement values, keyframe arrays, stats,
 * drops and rewards, three action frames, timing, width, a frame table, offsets, four byte blobs
 * and sprite parts. read has to match the stream exactly. ExtendedUnitData replaces it with its
 * own layout, and height and depth are not read here.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.geom.MatrixWriter;

public class UnitData extends PooledNode {
    public int[] offsets;

    public int partCount;
    public int delay;

    public short width, height, depth;
    public short[] frameTable;
    public byte[] dataA, dataB, dataC, dataD;
    public SpriteDef[] parts;
    public int totalPoints;

    protected long timestamp;
    public short kind;
    public short maxSpeed;
    public short accel;
    public short turnRate;
    public short[] keyframes;
    public short[] keyTimes;

    public short hpMax;
    public short mp;
    public short atk;
    public short def;
    public short agi;
    public short exp;
    public short gold;
    public short luck;
    public short rank;
    public short tier;
    public short[] drops;

    public short[] rewards;

    public ActionFrame explosionFrame;
    public ActionFrame boundsB;
    public ActionFrame boundsC;

    public int stateCount;
    public int stateLimit;
    public float scale;
    public MatrixWriter animator;

    /**
     * Each frame is reset with delay 0 right after reading, so it starts fresh.
     */
    private static ActionFrame readFrame(ByteReader reader) {
        ActionFrame frame = new ActionFrame();
        frame.read(reader);
        frame.reset();
        frame.setDelay(0);
        return frame;
    }


    @Override
    public void read(ByteReader reader) {
        kind = (short) reader.readInt();
        maxSpeed = (short) reader.readInt();
        accel = (short) reader.readInt();
        turnRate = (short) reader.readInt();

        keyframes = reader.readShortArray();
        keyTimes = reader.readShortArray();

        hpMax = (short) reader.readInt();
        mp = (short) reader.readInt();
        atk = (short) reader.readInt();
        def = (short) reader.readInt();
        agi = (short) reader.readInt();
        exp = (short) reader.readInt();
        gold = (short) reader.readInt();
        luck = (short) reader.readInt();
        rank = (short) reader.readInt();
        tier = (short) reader.readInt();

        drops = reader.readShortArray();
        rewards = reader.readShortArray();
        explosionFrame = readFrame(reader);
        boundsB = readFrame(reader);
        boundsC = readFrame(reader);

        delay = reader.readInt();
        stateCount = reader.readInt();
        stateLimit = reader.readInt();
        scale = reader.readFloat();
        width = (short) reader.readUnsignedByte();

        int frameCount = reader.readInt();
        // frameTable holds one more entry than frameCount. readShorts is given start index 1 and
        // frameCount values.
        short[] table = new short[frameCount + 1];
        reader.readShorts(table, 1, frameCount);
        frameTable = table;

        int offsetCount = reader.readInt();
        // offsets is also one entry longer than offsetCount.
        int[] values = new int[offsetCount + 1];
        reader.readInts(values, offsetCount);
        offsets = values;

        dataA = reader.readByteArray();
        dataB = reader.readByteArray();
        dataC = reader.readByteArray();
        dataD = reader.readByteArray();

        int count = partCount = reader.readInt();
        // parts always has 118 entries indexed by each part's typeId, so typeId must be 0–117.
        // Unused entries stay null, and a repeated typeId overwrites the earlier part while its
        // layers still add to totalPoints.
        parts = new SpriteDef[118];
        for (int i = 0; i < count; ++i) {
            SpriteDef part = new SpriteDef();
            part.read(reader);
            parts[part.typeId] = part;
            totalPoints += part.layers.length;
        }
    }

}
