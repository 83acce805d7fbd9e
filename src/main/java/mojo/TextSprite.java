/*
 * Shows rendered text as a textured quad. setText clears the size and texture, then asks its
 * TextLayout to render; the layout calls init back with the texture and the text size. Blending is
 * forwarded to the underlying Sprite3.
 */
package mojo;

import proguard.annotation.Keep;

public final class TextSprite extends Image {

	private final Sprite3 texture = new Sprite3();
	private TextLayout layout;

	@Override
	public final Image setText(char[] chars, int length, int align) {
		// The size stays zero unless the layout calls init, so empty text leaves nothing to draw.
		width = height = 0;
		texture.dispose();
		if (length == 0) return this;
		layout.renderText(this, chars, length, align);
		return this;
	}

	@Override
	protected final void draw() {
		if (width == 0) return;
		texture.draw();
	}

	@Override
	public final void setBlendMode(int color) {
		texture.setBlendMode(color);
	}

	@Override
	public final void setBlendFactors(int color, int alpha) {
		// The color is premultiplied by alpha before it reaches the sprite.
		color = Renderer.premultiplyAlpha(color, alpha);
		texture.setBlendMode(color);
	}

	@Override
	protected final void setFont(Font font) {
		// Throws ClassCastException for a font that is not a TextLayout.
		layout = (TextLayout) font;
		super.setFont(font);
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final void dispose() {
		texture.dispose();
	}

	@Keep
	public final void init(Texture texture, int displayWidth, int displayHeight) {
		this.width = displayWidth;
		this.height = displayHeight;
		// Only the text-sized region at 0,0 is shown, even when the texture is larger.
		this.texture.update(0, 0, displayWidth, displayHeight, texture);
	}

}
