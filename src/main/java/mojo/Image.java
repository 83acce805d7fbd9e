package mojo;

/**
 * Text drawn as an image by its font: a {@link TextSprite} for a {@link TextLayout}, a
 * {@link BitmapText} for a {@link BitmapFont}. '\f' and a digit pick a palette colour, '\t' the
 * next tab stop.
 */
public abstract class Image extends Sprite2 {
	protected Font font;
	/** Colours picked by '\f' codes; null draws the text in one colour. */
	public int[] palette;
	/** x offsets that '\t' moves to, in order. */
	public int[] tabStops;

	/**
	 * Lays out the first length chars; align bit 0x10 centres the lines, bit 2 right-aligns them.
	 */
	public abstract Image setText(char[] chars, int length, int align);

	public final Image setText(String text, int align) {
		Utf8TextBuilder chars = Font.loadChars(text);
		return setText(chars.buffer, chars.length, align);
	}

	public final Image setText(Utf8TextBuilder text, int align) {
		return setText(text.buffer, text.length, align);
	}

	public final void setPalette(int[] palette) {
		this.palette = palette;
	}

	public final void setOffsets(int[] tabStops) {
		this.tabStops = tabStops;
	}

	public final Font getFont() {
		return font;
	}

	protected void setFont(Font font) {
		this.font = font;
	}
}
