/*
 * Steps through a Figure's parts. start sets a frame range and a loop count, advance or addTicks
 * move a tick counter, and frame follows the counter within the range until endTick, then stays on
 * the last frame. It draws either at a point through ColorUtil's shared matrix or with its own
 * transform, and onTick refreshes its bounds from the current part.
 */
package app.ui;

import mojo.ByteReader;
import mojo.Figure;
import mojo.Gl;
import mojo.Renderer;
import mojo.geom.FloatBox;
import mojo.geom.Matrix;

public final class Ticker extends Sprite {
    private int startFrame;
    private int startValue;
    private int endTick;
    public int step;
    private int tick;
    private int frameCount;
    public int frame;
    public Figure sheet;

    public Ticker() {
        this.frameCount = 1;
    }

    // A non-positive loop count runs indefinitely.
    private void start(final int value, final int n2, int endTick) {
        // With first 2, last 5 and one loop, frameCount is 4 and endTick 3. Ticks 1 to 3 show
        // frames 3 to 5, and at tick 4 the frame stays on 5 while advance returns false.
        final int n3 = n2 - value + 1;
        endTick = ((endTick > 0) ? (endTick * n3 - 1) : Integer.MAX_VALUE);
        this.startValue = value;
        this.endTick = endTick;
        this.frameCount = n3;
        this.startFrame = 0;
        this.step = 1;
        this.tick = 0;
        this.frame = this.startValue;
    }

    public final void drawAt(final float x, final float y) {
        final Matrix translation = ColorUtil.tmpVectorB(x, y);
        // Color and layer are premultiplied into the sheet's currentFrame before drawing.
        this.sheet.currentFrame = Renderer.premultiplyAlpha(this.color, this.layer);
        if (this.vertices == null) {
            this.sheet.drawPart(this.frame, translation);
        }
        else {
            // With vertices set, the fill is installed around the draw and flushed after it.
            Gl.setFill(this.vertices);
            this.sheet.drawPart(this.frame, translation);
            Gl.flush();
        }
    }

    public final void updateTransform() {
        // tick 1, above endTick 0, makes isRunning false at once.
        this.tick = 1;
        this.endTick = 0;
    }

    public final void setSheet(final int n, final int n2) {
        this.sheet = Figure.getFigure(n);
        this.start(this.sheet.anchorX, this.sheet.lastIndex, n2);
    }

    @Override
    public final void copyFrom(final Sprite other) {
        final Ticker source = (Ticker)other;
        this.sheet = source.sheet;
        // Only the sheet is copied; the counters reset, so the copy shows frame 0 until it is
        // restarted.
        this.tick = (this.startFrame = (this.startValue = (this.endTick = (this.frame = 0))));
        this.frameCount = 1;
        super.copyFrom(source);
    }

    @Override
    public final void read(final ByteReader reader) {
        super.read(reader);
        this.sheet = Figure.getFigure(reader.readShort());
    }

    public final boolean hasSheet(final int index) {
        return this.sheet != null && this.sheet.index == index;
    }

    public final void setSheetId(final int n) {
        this.sheet = Figure.getFigure(n);
    }

    public final boolean isRunning() {
        return this.tick <= this.endTick;
    }

    public final void setSheetAndStart(final int n) {
        this.sheet = Figure.getFigure(n);
        // Uses the sheet's own anchorY as the loop count.
        this.start(this.sheet.anchorX, this.sheet.lastIndex, this.sheet.anchorY);
    }

    public final boolean advance() {
        this.tick += this.step;
        final int min = Math.min(this.tick, this.endTick);
        // startFrame is 0 after every start, so the XOR leaves the index unchanged.
        this.frame = this.startValue + (min % this.frameCount ^ this.startFrame);
        return this.tick <= this.endTick;
    }

    public final FloatBox currentRect() {
        return this.sheet.getPartBounds(this.frame, this.transform);
    }

    public final void addTicks(final int n) {
        // Steps the same way as advance, but by any amount and without a result.
        this.tick += n;
        final int min = Math.min(this.tick, this.endTick);
        this.frame = this.startValue + (min % this.frameCount ^ this.startFrame);
    }

    @Override
    public final void onTick() {
        final FloatBox partBounds = this.sheet.getPartBounds(this.frame, this.transform);
        this.boundLeft = partBounds.left;
        this.boundTop = partBounds.top;
        this.boundRight = partBounds.right;
        this.boundBottom = partBounds.bottom;
    }

    @Override
    public final void onDraw() {
        this.sheet.currentFrame = Renderer.premultiplyAlpha(this.color, this.layer);
        if (this.vertices == null) {
            this.sheet.drawPart(this.frame, this.transform);
        }
        else {
            Gl.setFill(this.vertices);
            this.sheet.drawPart(this.frame, this.transform);
            Gl.flush();
        }
    }
}
