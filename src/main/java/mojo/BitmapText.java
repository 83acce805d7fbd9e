/*
 * Holds one laid-out string. BitmapFont.layout fills in its size, texture, vertex range and quad
 * indices, and draw issues one indexed triangle draw from them. Each instance opens a cursor on a
 * CachePool shared by every instance; dispose flushes it and zeroes capacity, so the next layout
 * reserves space again.
 */
package mojo;

import mojo.util.CacheCursor;
import mojo.util.CachePool;

/**
 * Text laid out by a {@link BitmapFont}, holding the vertex data needed to draw it.
 */
public final class BitmapText extends Image {
	VertexBuffer indices, vertices;
    /**
     * capacity is the vertex space reserved through cursor, and vertexOffset is where this text
     * starts within vertices.
     */
    int vertexCount, indexCount, vertexOffset, capacity;
    Texture texture;
    private BitmapFont font;
    CacheCursor cursor;
    private static CachePool factory;
    
    public BitmapText () {
        if (BitmapText.factory == null) {
            BitmapText.factory = new CachePool();
        }
        cursor = BitmapText.factory.openCursor();
    }

	@Override
	public final Image setText (char[] chars, int length, int align) {
		font.layout(this, chars, 0, length, align);
		return this;
	}

    @Override
    protected final void draw () {
    	if (indexCount == 0) { return; }
        Gl.setColor(blendMode);
		Gl.setTexture(texture);
    	Gl.bindBuffer(indices);
    	Gl.drawBuffer(vertices, vertexOffset);
        Gl.drawElements(4, 0, indexCount); // GL_TRIANGLES
    }
    
    @Override
    protected final void setFont (Font font) {
        this.font = (BitmapFont)font;
        super.setFont(font);
    }
    
    @Override
    public final void dispose() {
        capacity = 0;
        cursor.flush();
    }
}
