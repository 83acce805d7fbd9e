package app.ui;

import mojo.PooledNode;

/** A positioned sprite decoration with an optional tint, effect slot and sound
    slot. `anchor` selects a left, right or zero horizontal offset. */
public final class Decoration extends PooledNode {
    private mojo.Sprite renderer;
    private mojo.geom.Matrix transform = new mojo.geom.Matrix();
    public short anchor;    // 0=left, 1=right, else zero
    public short imageId;
    public short mode;
    public float scale;
    public int   tint     = -1;     // packed 0xAARRGGBB; default opaque white
    public short effectId = -1;     // effect slot, -1 = none
    public short stopId   = -1;     // sound slot, -1 = none

    /** Scales a packed 0xAARRGGBB color's channels by alpha (0..255). */
    private static int blendAlpha(int rgb, int alpha) {
        // Integer math truncates: a channel of 200 at alpha 128 gives 25600 / 255 = 100. Alpha 255
        // keeps the color and alpha 0 gives 0.
        int a = ((rgb >> 24) & 0xFF) * alpha / 255;
        int r = ((rgb >> 16) & 0xFF) * alpha / 255;
        int g = ((rgb >> 8)  & 0xFF) * alpha / 255;
        int b = ((rgb >> 0)  & 0xFF) * alpha / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public final void stopSound() {
        if (stopId != -1)
            SoundQueue.play(stopId, 0);
    }

    @Override
    public final void read(mojo.ByteReader r) {
        // Four presence bits, read in this order: scale, tint, effect slot, sound slot.
        int flags = r.readBits(4);
        // These three fields are always present and come before the optional ones.
        anchor  = (short) r.readByte();
        imageId = (short) r.readShort();
        mode    = (short) r.readByte();
        // When the stream omits it, scale stays 1.
        scale = 1f;
        int m = flags;
        if ((m & 1) != 0)        scale     = r.readFloat();
        m = m >> 1;
        if ((m & 1) != 0) {
            int rgb = r.readInt();
            // The stored tint is always opaque; any alpha byte in the stream is overwritten.
            tint = rgb | 0xFF000000;
        }
        m = m >> 1;
        if ((m & 1) != 0)        effectId  = (short) r.readShort();
        if (((m >> 1) & 1) != 0) stopId    = (short) r.readShort();
    }

    /** Draws at the stored transform with the given alpha blended into the tint. */
    public final void draw(int alpha) {
        // layout must have run before draw, because renderer is assigned only there.
        int argb = blendAlpha(tint, alpha);
        renderer.handle  = argb;
        renderer.segment = mode;
        renderer.draw(transform);
        if (effectId != -1)
            ColorUtil.setSlotPosition(effectId, transform);
    }

    /** Resolves the sprite and sets the draw transform from the given position
        and size. */
    public final void layout(int viewRight, int cx, int marginHalf, int sign) {
        renderer = mojo.Sprite.getSprite(imageId);
        float sX = scale;
        // The Y scale uses the absolute value, so a negative scale mirrors horizontally only.
        float absX = java.lang.Math.abs(sX);
        int py = cx + sign;
        int px;
        switch (anchor) {
            case 0: // left edge
                // Left and right anchors sit 171 units from viewRight; marginHalf is added only on
                // the right.
                px = viewRight - 171; break;
            case 1: // right edge
                px = viewRight + marginHalf + 171;
                break;
            default:
                px = 0; break;
        }
        transform.setScale(sX, absX);
        transform.setTranslation(px, py);
    }
}
