/*
 * Shows a string rendered by a font into a painter image. setText, setFont and markLocalized only
 * record the change and set dirty. The next paint then skips drawing and posts the label to
 * Platform.postRunnable, and run() rebuilds the image at the current width, wrapping first when
 * localized. measure caches a width and height; Integer.MAX_VALUE in cachedWidth marks the cache
 * stale.
 */
package mojo.widget;

import mojo.Font;
import mojo.IntRect;
import mojo.Image;
import mojo.Platform;
import mojo.Renderer;

public final class TextLabel extends Widget {
    /**
     * A new font needs a new painter, so the old one is disposed and dropped for updatePainter to
     * recreate.
     */
    private void setFont(Font font) {
        if (this.font == font) {
            return;
        }
        this.font = font;
        if (this.painter != null) {
            this.painter.dispose();
        }
        this.painter = null;
        this.dirty = true;
    }

    /**
     * Returns whether it rebuilt the image; offsets are applied only when the painter is created.
     */
    private boolean updatePainter(int width) {
        if (!this.dirty) {
            return false;
        }
        this.dirty = false;
        if (this.painter == null) {
            this.painter = this.font.createImage();
            this.painter.setOffsets(this.offsets);
        }
        String text = this.text;
        if (this.localized) {
            text = this.font.wrapText(width, text);
            this.painter.setText(text, this.alignment);
        }
        else {
            this.painter.setText(text, this.alignment);
        }
        return true;
    }

    public final void paint() {
        // A frame with stale text draws nothing; the rebuild happens later through run().
        if (this.dirty) {
            Platform.postRunnable(this);
            return;
        }
        int color = this.color;
        int x = this.posX + originX;
        int y = this.posY + originY;
        int width = this.width;
        int height = this.height;
        int background = this.image;
        // Text starts at the padded top-left; right and bottom alignment subtract the matching
        // padding, while centering ignores padding.
        int tx = x + this.layoutParams.paddingLeft;
        int ty = y + this.layoutParams.paddingTop;
        int offsetX = 0;
        int offsetY = 0;
        if (background != 0) {
            Renderer.drawRect(background, x, y, width, height);
        }
        int align = this.alignment;
        // Alignment bits: 0x10 horizontal center, 2 right, 0x20 vertical center, 8 bottom.
        if ((align & 0x10) != 0) {
            offsetX = 0x10;
            tx = x + (width >> 1);
        }
        else if ((align & 2) != 0) {
            offsetX = 2;
            tx = x + width - this.layoutParams.paddingRight;
        }
        if ((align & 0x20) != 0) {
            offsetY = 0x20;
            ty = y + (height >> 1);
        }
        else if ((align & 8) != 0) {
            offsetY = 8;
            ty = y + height - this.layoutParams.paddingBottom;
        }
        this.painter.setBlendMode(color);
        this.painter.drawAligned(tx, ty, offsetX | offsetY);
    }

    public final void setText(String text) {
        if (Platform.safeEquals(this.text, text)) {
            return;
        }
        this.text = text;
        // Integer.MAX_VALUE makes the next measure measure again.
        this.cachedWidth = Integer.MAX_VALUE;
        this.dirty = true;
    }

    public final void setTextWithFont(String text, Font font) {
        setFont(font);
        setText(text);
    }

    /**
     * A cached width that fits the given width is returned as is; otherwise the text is measured,
     * wrapped first when localized. Example: after setText, measuring at 200 and getting 150
     * caches 150; a call with 180 then returns 150 at once, while one with 120 measures again.
     */
    public final void measure(IntRect result, int width, int height) {
        int cw = this.cachedWidth;
        if (width >= cw) {
            result.left = cw;
        }
        else {
            String text = this.text;
            if (this.localized) {
                text = this.font.wrapText(width, text);
            }
            IntRect bounds = this.font.measureText(text);
            this.cachedWidth = bounds.right;
            this.cachedHeight = bounds.bottom;
            // A fresh measurement marks the image stale so it is rebuilt to match.
            this.dirty = true;
            result.left = this.cachedWidth;
        }
        result.top = this.cachedHeight;
    }

    public final void markLocalized() {
        if (this.localized) {
            return;
        }
        this.localized = true;
        this.cachedWidth = Integer.MAX_VALUE;
        this.dirty = true;
    }

    public final void onBoundsChanged() {
        updatePainter(this.width);
        // Rebuilds at the new width first, then drops the cached width so the next measure runs
        // again.
        this.cachedWidth = Integer.MAX_VALUE;
    }

    public final void dispose() {
        Image painter = this.painter;
        if (painter != null) {
            painter.dispose();
            this.dirty = true;
        }
    }

    public final void run() {
        updatePainter(this.width);
    }

// DATA

    private Image painter;
    private String text;
    private boolean localized;
    private int cachedHeight;
    private int cachedWidth;

    public Font font;
    public int color = 0xFFFFFFFF;
    public int alignment;
    private int image;
    public int[] offsets;
    private boolean dirty = true;
}
