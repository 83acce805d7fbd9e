/*
 * Holds one layer of a sprite definition, decoded by read from a flag-driven binary layout, and
 * renders its frames for an actor. read packs each (id, weight) entry into one int and sets one
 * usageMask bit per id, and SpriteDef ORs these masks into its combinedMask. SpriteDef's weight
 * helpers later unpack the entries, and its checkCondition tests requiredBits and excludeBits.
 */
package game.entity;

import mojo.Base;
import mojo.ByteReader;
import mojo.PooledNode;

/**
 * Single layer inside a {@link SpriteDef}, carrying render frames,
 * modifier data, shape data, and a list of weighted entries.
 */
public final class LayerDef {
    public SpriteDef owner;
    public byte layerIndex;
    public byte index;
    public byte sub;
    public int requiredBits;
    public int excludeBits;
    public short[] frames;
    public ActionFrame shape;
    public ModifierData sprite;
    public int delay;
    public int[] entries;
    /**
     * One bit per entry id; ids of 15 or more all share bit 15.
     */
    int usageMask;
    public short effectId = -1;
    public int startTime;
    public int endTime;
    public String text;

    final void render(Actor actor, float x, float y) {
        DrawCommand.drawAll(frames, actor, x, y);
        // The event is sent only when an effect id was read and the actor is dead.
        if (effectId != -1 && actor != null && actor.isDead()) {
            actor.onEvent((ActionSequence) PooledNode.getFromPool(effectId), 0);
        }
    }

    public final void read(ByteReader in, String namePattern) {
        // Four flag bits, lowest first, gate text, delay, startTime and endTime. The shift left
        // here and the shift right below cancel out.
        int flagBits = in.readBits(4) << 1;
        text = namePattern;
        int intFlags = flagBits >> 1;
        if ((intFlags & 1) != 0) text = Base.NLS(in.readString());
        requiredBits = in.readBitMask();
        excludeBits = in.readBitMask();
        int extraFlags = intFlags >> 1;
        if ((extraFlags & 1) != 0) delay = in.readByte();
        int moreFlags = extraFlags >> 1;
        if ((moreFlags & 1) != 0) startTime = in.readInt();
        if (((moreFlags >> 1) & 1) != 0) endTime = in.readInt();
        int n = in.readShort();
        entries = new int[n];
        for (int i = 0; i < n; i++) {
            int id = in.readByte();
            int w = in.readShort();
            // Weight goes in the high bits and id in the low byte. For example, id 3 with weight
            // 200 packs to 51203, and SpriteDef recovers them with & 0xff and >> 8.
            entries[i] = (w << 8) | id;
            usageMask |= 1 << Math.min(id, 0xf);
        }
        // Each optional section is gated by one bit, read in the fixed order sprite, shape,
        // frames, effect.
        if (in.readBit()) {
            sprite = new ModifierData();
            sprite.read(in);
        }
        if (in.readBit()) shape = ActionFrame.fromReader(in);
        if (in.readBit()) frames = in.readShortArray();
        if (in.readBit()) effectId = (short) in.readShort();
    }
}
