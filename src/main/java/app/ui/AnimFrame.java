package app.ui;

/** A sprite drawing one {@link mojo.Sprite3} frame; when repeated more than
    once in either direction it is drawn from a cached vertex buffer. */
public final class AnimFrame extends Sprite {
    /** Reusable rect for the bounds computation. */
    private static final mojo.geom.FloatBox scratchRect = new mojo.geom.FloatBox();
    public int  frameIndex;
    /**
     * The default of 1 means no repeat; the stream overrides each value only when its bit is set.
     */
    public short repeatX = 1;
    public short repeatY = 1;
    private mojo.Sprite3 image;
    private int  width;
    private int  height;
    private mojo.VertexBuffer vertexBuffer;

    @Override
    public final void copyFrom(Sprite srcS) {
        AnimFrame src = (AnimFrame) srcS;
        this.frameIndex = src.frameIndex;
        this.repeatX   = src.repeatX; this.repeatY = src.repeatY;
        // image, width, height and vertexBuffer are not copied.
        super.copyFrom(src);
    }

    @Override
    public final void read(mojo.ByteReader r) {
        super.read(r);
        this.frameIndex = r.readShort();
        if (r.readBit()) this.repeatX  = (short) r.readByte();
        if (r.readBit()) this.repeatY = (short) r.readByte();
    }

    @Override
    public final void onTick() {
        // One static box is shared by every instance, so this computation must not run
        // concurrently.
        mojo.geom.FloatBox f = scratchRect;
        // The bounds are the rectangle (0, 0, width, height) mapped through the transform.
        f.transform(this.transform, 0, 0, this.width, this.height);
        this.boundLeft   = f.left;
        this.boundTop    = f.top;
        this.boundRight  = f.right;
        this.boundBottom = f.bottom;
    }

    @Override
    public final void onDraw() {
        // Repeated frames use the cached vertexBuffer and draw four vertices; a single frame draws
        // the image directly.
        if (repeatX > 1 || repeatY > 1) {
            mojo.Gl.setColor(
                mojo.Renderer.premultiplyAlpha(this.color, this.layer));
            mojo.Gl.setTexture(image.getTexture());
            mojo.Gl.setPaint(this.transform);
            mojo.Gl.drawBuffer(vertexBuffer, 0);
            mojo.Gl.drawArrays(5, 0, 4);
        } else {
            image.setBlendFactors(this.color, this.layer);
            image.applyMatrix(this.transform);
        }
    }
}
