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
        // The image and the cached vertexBuffer are shared, as Sprite shares its vertices.
        this.image = src.image; this.vertexBuffer = src.vertexBuffer;
        this.width = src.width; this.height = src.height;
        super.copyFrom(src);
    }

    @Override
    public final void read(mojo.ByteReader r) {
        super.read(r);
        this.frameIndex = r.readShort();
        if (r.readBit()) this.repeatX  = (short) r.readByte();
        if (r.readBit()) this.repeatY = (short) r.readByte();
        this.image = mojo.Sprite3.regionOf(this.frameIndex);
        int w = image.getWidth(), h = image.getHeight();
        this.width = w * repeatX;
        this.height = h * repeatY;
        if (repeatX > 1 || repeatY > 1) {
            // One quad per copy, row by row, each over the frame's texture rectangle.
            mojo.Texture t = image.getTexture();
            float u1 = image.getX() / (float) t.width, v1 = image.getY() / (float) t.height;
            float u2 = (image.getX() + w) / (float) t.width, v2 = (image.getY() + h) / (float) t.height;
            int n = repeatX * repeatY;
            mojo.GeometryData g = new mojo.GeometryData();
            g.allocate(n * 4, 578);
            for (int i = 0; i < n; i++) {
                float x = i % repeatX * w, y = i / repeatX * h;
                g.setQuad(i * 4, x, y, x + w, y + h, u1, v1, u2, v2, 0xFFFFFFFF);
            }
            this.vertexBuffer = mojo.Gl.createBuffer(n * 4, 578, false);
            this.vertexBuffer.upload(g, 0, 0, n * 4);
            g.free();
        }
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
        // Repeated frames use the cached vertexBuffer and draw four vertices per copy; a single
        // frame draws the image directly.
        if (repeatX > 1 || repeatY > 1) {
            mojo.Gl.setColor(
                mojo.Renderer.premultiplyAlpha(this.color, this.layer));
            mojo.Gl.setTexture(image.getTexture());
            mojo.Gl.setPaint(this.transform);
            mojo.Gl.drawBuffer(vertexBuffer, 0);
            for (int i = 0; i < repeatX * repeatY; i++) mojo.Gl.drawArrays(5, i * 4, 4);
        } else {
            image.setBlendFactors(this.color, this.layer);
            image.applyMatrix(this.transform);
        }
    }
}
