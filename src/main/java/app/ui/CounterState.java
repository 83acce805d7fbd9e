package app.ui;

import mojo.ByteReader;
import mojo.Sprite3;

/**
 * delay is read and copied but not used by onDraw, which draws image with this sprite's colour,
 * layer and transform.
 */
public final class CounterState extends Sprite {
    private Sprite3 image;
    private int delay;

    @Override
    public final void copyFrom(final Sprite other) {
        final CounterState source = (CounterState)other;
        this.delay = source.delay;
        super.copyFrom(source);
    }

    @Override
    public final void read(final ByteReader reader) {
        super.read(reader);
        this.delay = reader.readShort();
    }

    @Override
    public final void onDraw() {
        this.image.setBlendFactors(this.color, this.layer);
        this.image.applyMatrix(this.transform);
    }
}
