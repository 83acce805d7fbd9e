package app.ui;

import mojo.ByteReader;
import mojo.Sprite3;

/**
 * delay, read and copied, is the image region (Sprite3.regionOf) that onDraw draws with this
 * sprite's colour, layer and transform.
 */
public final class CounterState extends Sprite {
    private Sprite3 image;
    private int delay;

    @Override
    public final void copyFrom(final Sprite other) {
        final CounterState source = (CounterState)other;
        this.delay = source.delay;
        this.image = source.image;
        super.copyFrom(source);
    }

    @Override
    public final void read(final ByteReader reader) {
        super.read(reader);
        this.delay = reader.readShort();
        this.image = Sprite3.regionOf(this.delay);
    }

    @Override
    public final void onDraw() {
        this.image.setBlendFactors(this.color, this.layer);
        this.image.applyMatrix(this.transform);
    }
}
