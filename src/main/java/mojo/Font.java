/*
 * Measures and wraps text for a font subclass that supplies run widths and line metrics, and keeps
 * the static table of all loaded fonts. loadAll builds that table, so byIndex and FontTable
 * lookups work only after it has run. Strings pass through one shared char builder, and
 * measureBlock returns one shared rectangle, so each call replaces what the previous one returned.
 * wrapText splits text into words, measures each candidate line with measureRun and inserts
 * newlines where a line overflows.
 */
package mojo;

public abstract class Font extends PooledNode {
	public int index;
	
	/**
	 * Reused result of measureBlock; only right and bottom are written there.
	 */
	protected final static IntRect sharedSize = new IntRect();
	/**
	 * Code points below this value, or below 512, never end a word in wrapText.
	 */
	protected int wrapLimit = 512;
	
	private final static Utf8TextBuilder sharedBuffer = new Utf8TextBuilder(128);
	
	static ResourceCache fontCache;
	
	public abstract int getDescent();
	public abstract int getLineHeight();
	public abstract int getAscent();
	
	public boolean acceptsChars(char[] chars, int len) {
		return true;
	}

	public boolean acceptsImage(Image source) {
		return false;
	}

	public abstract Image createImage();
	

	public final int measureChars(Utf8TextBuilder chars, int len) {
		return measureRun(chars.buffer, 0, len);
	}
	
	
	
	public final IntRect measureText(String string) {
		Utf8TextBuilder chars = loadChars(string);
		return measureBlock(chars.buffer, chars.length);
	}
	
	/**
	 * A line with text adds ascent, an empty line adds lineHeight, and text after the last newline
	 * adds ascent minus descent; the width is the widest run. For "ab\n\ncd" the height is ascent
	 * + lineHeight + ascent - descent.
	 */
	public final IntRect measureBlock(char[] buf, int charCount) {
		int ascent = getAscent();
		int descent = getDescent();
		int lineHeight = getLineHeight();
		int y = 0;
		int x1 = 0;
		int end1 = charCount + 0;
		int lineStart = 0;
		int i = 0;
		while (i < end1) {
			if (buf[i] == '\n') {
				if (i > lineStart) {
					int cx = measureRun(buf, lineStart, i - lineStart);
					y += ascent;
					if (cx > x1) {
						x1 = cx;
					}
				} else {
					y += lineHeight;
				}
				lineStart = i+1;
			}
			i++;
		}
			
		if (i > lineStart) {
			int cx = measureRun(buf, lineStart, i - lineStart);
			y += ascent - descent;
			if (cx > x1) {
				x1 = cx;
			}
		}
		sharedSize.right = x1;
		sharedSize.bottom = y;
		return sharedSize;
	}

	/**
	 * Reuses the given image when this font accepts it; otherwise it disposes the image, and a
	 * fresh one comes from createImage, as it also does for null.
	 */
	public final Image useImage(Image path) {
		if (path != null) {
			if (acceptsImage(path)) {
				path.setFont(this);
				return path;
			}
			path.dispose();
		}
		return createImage();
	}
	
	public static Font byIndex(int index) {
		return fonts[index];
	}
	
	/**
	 * Returns end when no newline lies in [offset, end).
	 */
	static int indexOfNewline(char[] chars, int offset, int end) {
		int index = offset;
		while (index < end) {
			if (chars[index] == '\n') {
				return index;
			}
			index++;
		}
		return end;
	}
	
	private static Font[] fonts;
	
	/**
	 * The returned builder is shared, so its contents last only until the next loadChars or
	 * wrapText call.
	 */
	public static Utf8TextBuilder loadChars(String chars) {
		Utf8TextBuilder builder = sharedBuffer;
		sharedBuffer.length = 0;
		builder.appendObject(chars);
		return builder;
	}
	
	/**
	 * Fonts are created first from their class ids and read afterwards in the same order, so the
	 * stream holds all class ids before the bit-packed font data.
	 */
	public static void loadAll() {
		fontCache = ResourceCache.get("font");
		if (fontCache != null) {
			fontCache.load();
		}
		ByteReader in = Platform.loadAsset("fonts");
		int count = in.readShort();
		Font[] fonts = Font.fonts = new Font[count];
		GameBase game = GameBase.instance;
		for (int i = 0; i < count; i++) {
			int classId = in.readShort();
			fonts[i] = (Font)game.createScene(classId);
		}
		in.beginBits();
		for (int i = 0; i < count; i++) {
			Font font = fonts[i];
			font.index = i;
			font.read(in);
		}
		in.release();
	}
	
	public abstract int measureRun(char[] chars, int offset, int len);

	public int measureWidth(String string) {
		Utf8TextBuilder chars = loadChars(string);
		return measureRun(chars.buffer, 0, chars.length);
	}
	
	/**
	 * Words break at spaces and control characters, and around each character at or above both 512
	 * and wrapLimit that is not in the list below. For "ab cd" with room for "ab" only, "ab" is
	 * copied, then " cd" makes the line too wide, so the space becomes '\n' and the result is
	 * "ab\ncd".
	 */
	public final String wrapText(int maxWidth, String text) {
		int len = text.length();
		int end1 = len + 0;
		char[] buffer = new char[len * 2];
		int bufferStart = 0;
		int index1 = 0;
		// Buffer index where the current output line starts; widths are measured from here.
		int lastBreak = 0;
		// Set while the current line holds format codes, which must be stripped before measuring.
		boolean useSlow = false;
		while (true) {
			boolean didSkipSpace = false;
			boolean hasFormat = false;
			// Whitespace other than newlines and format codes is dropped, only noting whether a
			// space was seen.
			while (index1 < end1) {
				char c = text.charAt(index1);
				if (c > ' ') {
					break;
				}
				didSkipSpace |= c == ' ';
				index1++;
				if (c == '\n') {
					lastBreak = bufferStart + 1;
					buffer[bufferStart++] = '\n';
				} else if (c == '\f') {
					// a format code is '\f' followed by one argument char
					buffer[bufferStart++] = '\f';
					buffer[bufferStart++] = text.charAt(index1++);
					hasFormat = true;
				}
			}
			if (index1 >= end1) {
				break;
			}
			int index2 = index1 + 1;
			// extend the word while its characters may not be broken apart
			while (index2 < end1) {
				char c = text.charAt(index2);
				if (c == '\f') {
					index2 += 2;
					hasFormat = true;
				} else if (c > 32 && (c < 512 || c < wrapLimit || "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1)) {
					index2++;
				} else {
					break;
				}
			}
			
			int wordStart = bufferStart;
			// A whitespace run that held a space becomes one space before the word.
			if (didSkipSpace) {
				buffer[wordStart++] = ' ';
			}
			text.getChars(index1, index2, buffer, wordStart);
			int wordLen = index2 - index1;
			int wordEnd = wordStart + wordLen;
			int width;
			if (useSlow || hasFormat) {
				// measure the line without its format codes
				len = wordEnd - lastBreak;
				Utf8TextBuilder builder = sharedBuffer;
				builder.length = 0;
				builder.setLength(len);
				char[] chars = builder.buffer;
				int end = len + lastBreak;
				int count = 0;
				for (int i = lastBreak; i < end; i++) {
					char c = buffer[i];
					if (c == '\f') {
						i++;
					} else {
						chars[count++] = c;
					}
				}
				builder.setLength(count);
				width = measureRun(builder.buffer, 0, builder.length);
			} else {
				width = measureRun(buffer, lastBreak, wordEnd - lastBreak);
			}

			// If the line already holds text, a newline replaces the leading space and the word
			// moves after it; a word alone on its line stays there even when too wide, and the
			// next line starts after it.
			if (width > maxWidth) {
				int dest;
				if (lastBreak != bufferStart) {
					dest = bufferStart + 1;
					buffer[bufferStart] = '\n';
					lastBreak = dest;
				} else {
					lastBreak = bufferStart + index2 - index1;
					dest = bufferStart;
				}

				text.getChars(index1, index2, buffer, dest);
				// The new line starts after any earlier format codes, so plain measuring resumes.
				useSlow = false;
				bufferStart = dest + wordLen;
			} else {
				bufferStart = wordEnd;
			}
			useSlow |= hasFormat;
			index1 = index2;
			
		}
		return new String(buffer, 0, bufferStart);
	}
}
