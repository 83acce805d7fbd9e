package game.entity;

import mojo.ByteReader;

// Adds three optional fields, each read only when its flag bit is set.
public final class ModifierData extends ModifierData2 {
    public short strength;
    public short radius;
    public short duration;

    @Override
    public final void read(ByteReader reader) {
        super.read(reader);

        // Bit 0 is strength (short), bit 1 radius (byte), bit 2 duration (byte). Unflagged fields
        // keep their prior value.
        int flags = reader.readBits(3);
        int rest = flags >> 1;

        if ((flags & 1) != 0) {
            strength = (short) reader.readShort();
        }

        if ((rest & 1) != 0) {
            radius = (short) reader.readByte();
        }

        if (((rest >> 1) & 1) != 0) {
            duration = (short) reader.readByte();
        }
    }
}
