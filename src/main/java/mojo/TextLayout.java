/*
 * Splits text into lines and colored runs, kept as flat int arrays for subclass renderers to draw
 * from. updateLinesCache breaks at '\n' and sends each non-empty line through layoutRun. When the
 * sprite has a palette, layoutRun splits the line again at '\f' markers, where the following digit
 * picks the color. read takes the font parameters from the first stream variant matching the
 * device language, and subclasses supply the metric getters.
 */
package mojo;

import proguard.annotation.Keep;

public abstract class TextLayout extends Font {

	/**
	 * Set by read: ascentPercent, descentPercent and lineSpacingPercent default to 100, and
	 * fontStyle and extraSpacing default to 0.
	 */
	protected int extraSpacing, ascentPercent, descentPercent, fontSize, lineSpacingPercent, fontStyle;

	private int runCount;

	/**
	 * Results of the last updateLinesCache call; entries past lineCount and runCount are stale.
	 */
	protected int lineCount, maxWidth, totalHeight;

	protected int[] lineData = new int[64], runData = new int[64];

	/**
	 * Returns the line width in the low 16 bits and the color in force at the end above them, so
	 * the color carries into the next line. Without a palette the whole line is one run. Example:
	 * "ab\f2cd" starting with color 0 gives run "ab" with color 0 and run "cd" with color 2, and
	 * returns the total width | 2 << 16.
	 */
	private int layoutRun(boolean colored, char[] text, int start, int end, int cc) {
		int total = 0, width = 0, count = 0;
		int pos = start, end2 = end;
		int color = cc;
		if (!colored) {
			width = measureRun(text, pos, end2 - pos);
			addRun(pos, end2, width, color);
			total += width;
			count++;
			pos = end2;
		}
		while (pos < end2) {
			int nl = findNewline(text, pos, end2);
			if (nl != -1) {
				if (nl > pos) {
					width = measureRun(text, pos, nl - pos);
					addRun(pos, nl, width, color);
					total += width;
					count++;
				}
				color = text[nl + 1] - 48;
				pos = nl + 2;
			} else {
				width = measureRun(text, pos, end2 - pos);
				addRun(pos, end2, width, color);
				total += width;
				count++;
				pos = end2;
				break;
			}
		}
		// The line record spans the whole text, markers included.
		addLine(start, end2, total, count);
		return total | (color << 16);
	}

	/**
	 * Entries are 4 ints and the arrays start at 64, so one doubling always makes room. Example:
	 * the 17th line has idx 64, and the array grows to 128.
	 */
	private void addLine(int start, int end, int width, int runCount) {
		int idx = lineCount++ * 4, total;
		if (idx >= lineData.length) {
			total = lineData.length + lineData.length;
			int[] temp = new int[total];
			Platform.copyInts(lineData, temp, total >> 1);
			lineData = temp;
		}
		int[] lineData = this.lineData;
		lineData[idx++] = start;
		lineData[idx++] = end;
		lineData[idx++] = width;
		lineData[idx++] = runCount;
	}

	private void addRun(int start, int end, int width, int color) {
		int idx = runCount++ * 4, total;
		if (idx >= runData.length) {
			total = runData.length + runData.length;
			int[] tmp = new int[total];
			Platform.copyInts(runData, tmp, total >> 1);
			runData = tmp;
		}
		int[] runData = this.runData;
		runData[idx++] = start;
		runData[idx++] = end;
		runData[idx++] = width;
		runData[idx++] = color;
	}

	// Returns the index of the next '\f' color marker before count, or -1.
	private static int findNewline(char[] chars, int start, int count) {
		for (int i = start; i < count; i++) if (12 == chars[i]) return i;
		return -1;
	}

	/**
	 * Each variant has a 6-bit flag mask: bit 0 adds a language id and the pixel size always
	 * follows. Bits 1 to 5 add style, ascent percent, descent percent, spacing and line spacing
	 * percent. The first variant with no id or a matching id is taken, and the last variant is the
	 * fallback.
	 */
	@Override
	public final void read(ByteReader s) {
		String lang = Platform.getLanguage();
		int variants = s.readShort();
		for (int i = 0; i < variants; i++) {
			// each set flag bit means the matching optional value follows
			int b = s.readBits(6) << 1;
			b >>= 1;
			boolean f = (b & 1) != 0;
			String id = !f ? null : s.readLatin1String();
			int px = s.readByte();
			b >>= 1;
			f = (b & 1) != 0;
			int style = !f ? 0 : s.readByte();
			b >>= 1;
			f = (b & 1) != 0;
			int ascent = !f ? 100 : s.readByte();
			b >>= 1;
			f = (b & 1) != 0;
			int descent = !f ? 100 : s.readByte();
			b >>= 1;
			f = (b & 1) != 0;
			int spacing = !f ? 0 : s.readByte();
			b >>= 1;
			f = (b & 1) != 0;
			int line = !f ? 100 : s.readUnsignedByte();
			// Later variants are still read so the stream ends past the whole block.
			if (this.fontSize > 0) continue;
			if ((id == null) || Platform.languageMatches(lang, id) || (i + 1 == variants)) {
				this.fontSize = px;
				this.fontStyle = style;
				this.ascentPercent = ascent;
				this.descentPercent = descent;
				this.extraSpacing = spacing;
				this.lineSpacingPercent = line;
			}
		}
		if ("ko".equals(lang) || "ru".equals(lang)) wrapLimit = Integer.MAX_VALUE;
	}

	protected abstract void renderText(TextSprite s, char[] text, int length, int align);

	/** Space below the last line, left out of the text's height. */
	public abstract int getExtraSpacing();

	/** Height that an empty line adds. */
	public abstract int getBlankLineHeight();

	@Override
	public final boolean acceptsImage(Image image) {
		// Only TextSprite images can display this font.
		return image instanceof TextSprite;
	}

	@Override
	public final Image createImage() {
		// The sprite keeps this layout, so its setText calls back renderText.
		TextSprite sprite = new TextSprite();
		sprite.setFont(this);
		return sprite;
	}

	/**
	 * Example: "ab\n\ncd" with a line height of 26, blank height 13 and spacing 2 gives 26 + 13 +
	 * 26 - 2 = 63. A leading '\n' adds a blank line; a trailing one adds nothing.
	 */
	@Keep
	protected void updateLinesCache(TextSprite sprite, char[] chars, int start, int length) {
		int lineHeight = this.getAscent(), spacing = this.getExtraSpacing(), lineAdvance = this.getBlankLineHeight();
		int remaining = length;
		int latinColor = 0;
		int maxWidth = 0, totalHeight = 0;
		boolean colored = sprite.palette != null;
		int lineStart = start;
		lineCount = 0;
		runCount = 0;
		int i = start;
		int end = start + remaining;
		for (; i < end; i++) {
			char ch = chars[i];
			if (ch != '\n') continue;
			if (i > lineStart) {
				int res = layoutRun(colored, chars, lineStart, i, latinColor);
				latinColor = (res >> 16) & 0xff;
				maxWidth = Math.max(maxWidth, res & 0xffff);
				totalHeight += lineHeight;
			} else {
				// An empty line is stored with width 0 and no runs, which renderText treats as
				// blank.
				addLine(lineStart, i, 0, 0);
				totalHeight += lineAdvance;
			}
			lineStart = i + 1;
		}
		if (end > lineStart) {
			int res = layoutRun(colored, chars, lineStart, end, latinColor);
			maxWidth = Math.max(maxWidth, res & 0xffff);
			totalHeight += lineHeight;
		}
		totalHeight -= spacing;
		this.maxWidth = maxWidth;
		this.totalHeight = totalHeight;
	}

}
