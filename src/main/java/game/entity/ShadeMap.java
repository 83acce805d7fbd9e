package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;

public final class ShadeMap extends PooledNode
{
    private byte[] shadeLevels;
    private int cols;
    private int rows;

    // Scales the RGB channels of colour n by the shade of the 80x80 cell containing (x, y), weighted by n2.
    public final int shadeColor(final int x, final int y, final int n, final int n2) {
        // Rows are 20 cells of 80 px each. For example, (170, 90) gives 2 + 1 * 20 = 22.
        final int n3 = x / 80 + y / 80 * 20;
        // The weight n2 is a 16.16 fraction. 0 leaves the colour unchanged. For level 55 with n2 =
        // 32768, the factor is 255 - (200 * 32768 >> 16) = 155.
        final int n4 = 255 - ((255 - (this.shadeLevels[n3] & 0xFF)) * n2 >> 16);
        // Adding 127 before dividing by 255 rounds to the nearest value. Alpha is kept as it is.
        return ((n >> 24 & 0xFF) << 24 | ((n >> 16 & 0xFF) * n4 + 127) / 255 << 16 | ((n >> 8 & 0xFF) * n4 + 127) / 255 << 8 | ((n >> 0 & 0xFF) * n4 + 127) / 255);
    }

    @Override
    public final void read(final ByteReader byteReader) {
        this.cols = byteReader.readUnsignedByte();
        this.rows = byteReader.readUnsignedByte();
        this.shadeLevels = byteReader.readByteArray();
    }
}
