/*
 * Draws a cycling figure part with a number rendered as text on top, and sizes its bounds to that
 * text. attach() creates the canvas once, setFrame() re-renders the text only when the number
 * changes, onTick() derives the bounds from the canvas, and onDraw() draws the figure and then the
 * text.
 */
package game.entity;

import app.ui.ColorUtil;
import app.ui.Sprite;
import mojo.Figure;
import mojo.Font;
import mojo.Image;
import mojo.NumberFormatter;

public final class AnimatedIcon extends Sprite
{
    int colorIndex;
    private Image canvas;
    private int frameIndex;

    public final void setFrame(final int frameIndex) {
        if (this.frameIndex != frameIndex) {
            this.frameIndex = frameIndex;
            ColorUtil.hashCache.length = 0;
            NumberFormatter.appendInt(ColorUtil.hashCache, frameIndex);
            this.canvas.setText(ColorUtil.hashCache, 48);
        }
    }

    /**
     * Must be called before setFrame() or onTick(), which both use the canvas.
     */
    public final void attach(final Font font) {
        if (this.canvas == null) {
            // -1 makes the next setFrame() render, even for frame 0.
            this.frameIndex = -1;
            this.canvas = font.createImage();
        }
    }

    @Override
    public final void onTick() {
        final float x = this.x;
        final float y = this.y;
        // These are half extents, so a 30x12 canvas gives bounds from x-15 to x+15 and from y-6 to
        // y+6.
        final int n = this.canvas.getWidth() >> 1;
        final int n2 = this.canvas.getHeight() >> 1;
        this.boundLeft = x - (float)n;
        this.boundTop = y - (float)n2;
        this.boundRight = x + (float)n;
        this.boundBottom = y + (float)n2;
    }

    @Override
    public final void onDraw() {
        final Figure figure = Figure.getFigure(806);
        final int n = figure.lastIndex + 1;
        // With lastIndex 3 there are 4 parts, and time 10 selects part 2.
        final int n2 = GameScreen.currentTime % n;
        figure.currentFrame = this.colorIndex;
        figure.drawPart(n2, this.transform);
        this.canvas.setBlendMode(this.color);
        this.canvas.drawAligned(x, y, 48);
    }
}
