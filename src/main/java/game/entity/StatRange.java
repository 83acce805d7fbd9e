/*
 * Seven timing values for one spell, each read as an int and stored as a short in fixed order.
 * SpellTask.init consumes them, and ExtendedUnitData reads two in a row.
 */
package game.entity;

import mojo.ByteReader;

public final class StatRange {
    public short spellIndex;
    public short delay;
    public short interval;
    public short chance;
    public short cooldown;
    public short initialDelay;
    public short chainDelay;

    public final void readFrom(ByteReader reader) {
        spellIndex = (short) reader.readInt();
        delay = (short) reader.readInt();
        interval = (short) reader.readInt();
        chance = (short) reader.readInt();
        cooldown = (short) reader.readInt();
        initialDelay = (short) reader.readInt();
        chainDelay = (short) reader.readInt();
    }

}
