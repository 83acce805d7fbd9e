package game.entity;

import mojo.GeometryData;
import mojo.Gl;
import mojo.Sprite3;
import mojo.Texture;
import mojo.VertexBuffer;

public final class SpriteBatch
{
    private int slot;
    protected Texture texture;
    private boolean visible;
    static VertexBuffer batchBuffer;
    private static int usedVertices;
    private static int capacity;
    private static GeometryData geometry;

    public SpriteBatch() {
        this.slot = -1;
    }

    /**
     * Allocate quad slots in the batch buffer, growing it when needed.
     * Returns the first slot index of the allocation.
     */
    public static int allocate(final int n) {
        // Counts are in quads of 4 vertices each.
        final int usedVertices = SpriteBatch.usedVertices;
        final int n2 = usedVertices + n;
        // Growing on >= also grows when a request fills the buffer exactly.
        if (n2 >= capacity) {
            // Growth is the largest of the needed count, double the used count, and 128. For
            // example, 100 used + 41 needed gives 200.
            capacity = Math.max(Math.max(n2, usedVertices * 2), 128);
            if (SpriteBatch.geometry == null) {
                (SpriteBatch.geometry = new GeometryData()).allocate(capacity * 4, 578);
            }
            else {
                SpriteBatch.geometry.resize(capacity * 4);
                // The GPU buffer is recreated at the new size, and the quads already written are
                // re-uploaded from the geometry copy.
                batchBuffer.reset();
            }
            SpriteBatch.batchBuffer = Gl.createBuffer(capacity * 4, 578, false);
            if (SpriteBatch.usedVertices > 0) {
                SpriteBatch.batchBuffer.upload(SpriteBatch.geometry, 0, 0, SpriteBatch.usedVertices * 4);
            }
        }
        final int usedVertices2 = SpriteBatch.usedVertices;
        // Slots are never freed. The caller gets the first index of n consecutive slots.
        SpriteBatch.usedVertices += n;
        return usedVertices2;
    }

    /**
     * Write a textured quad into a slot of the batch buffer.
     *
     * @param vertexIndex One of the indices returned by allocate()
     * @param texture      The texture to sample
     * @param x            Source x in the texture
     * @param y            Source y in the texture
     * @param regionWidth  Width of the region
     * @param regionHeight Height of the region
     */
    public static void drawRegion(final int vertexIndex, final Texture texture, final float x, final float y, final float regionWidth, final float regionHeight) {
        final int width = texture.width;
        final int height = texture.height;
        final int n3 = vertexIndex * 4;
        // The quad starts at the origin with size regionWidth by regionHeight. Texture coordinates are the region
        // divided by the texture size. For example, x 40 in a 256-wide texture gives 0.15625.
        SpriteBatch.geometry.setQuad(n3, 0.0f, 0.0f, regionWidth, regionHeight, x / width, y / height, (x + regionWidth) / width, (y + regionHeight) / height, -1);
        // Uploads only this slot's 4 vertices.
        SpriteBatch.batchBuffer.upload(SpriteBatch.geometry, n3, n3, 4);
    }

    /**
     * Draw the quad of a slot at a specific position.
     *
     * @param n            One of the indices returned by allocate()
     * @param texture      The texture region
     * @param x            Position in world space
     * @param y            Position in world space
     * @param color        Modulation color (ARGB)
     */
    public static void drawBatch(final int n, final Texture texture, final float x, final float y, final int color) {
        Gl.setOrigin(x, y);
        Gl.setColor(color);
        Gl.setTexture(texture);
        Gl.drawBuffer(SpriteBatch.batchBuffer, 0);
        // Draws the 4 vertices of slot n, which start at vertex n * 4.
        Gl.drawArrays(5, n * 4, 4);
    }

    public final void draw(final float x, final float y, final int color) {
        if (this.visible) {
            drawBatch(this.slot, this.texture, x, y, color);
        }
    }

    /**
     * Update the batch with a new Sprite3 and dimensions.
     * Allocates a slot on the first visible call.
     *
     * @param sprite3 The Sprite3 region to display
     * @param width   Width of the region
     * @param height  Height of the region
     */
    public final void update(final Sprite3 sprite3, final float width, final float height) {
        // A zero or negative size hides the sprite without allocating a slot.
        this.visible = (width > 0.0f && height > 0.0f);
        if (!this.visible) {
            return;
        }
        // The slot is allocated once. Later calls overwrite the same quad.
        if (this.slot == -1) {
            this.slot = allocate(1);
        }
        final float n3 = sprite3.getX();
        final float n4 = sprite3.getY();
        this.texture = sprite3.getTexture();
        drawRegion(this.slot, this.texture, n3, n4, width, height);
    }
}
