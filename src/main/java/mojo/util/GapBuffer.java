/*
 * Holds text in chars with an unused gap from gapStart to gapEnd, so a logical index at or past
 * gapStart maps beyond the gap. Both fields start at -1, meaning no gap. moveGap copies the text
 * into a new array whose gap sits at the given position and is growGap chars long (at least 1).
 * insert and the readers adjust indices around that gap.
 */
package mojo.util;

import mojo.Platform;
import mojo.Utf8TextBuilder;

public final class GapBuffer {
	public void moveGap(int position) {
		int add = Math.max(1, growGap);
		int oldGap = gapEnd - gapStart;
		char[] newData = new char[chars.length + (add - oldGap)];
		int fe = position + add;
		if (oldGap == 0) {
			Platform.copyChars(chars, 0, newData, 0, position);
			Platform.copyChars(chars, position, newData, fe, newData.length - fe);
		} else if (position < gapStart) {
			int SE = gapStart - position;
			Platform.copyChars(chars, 0, newData, 0, position);
			Platform.copyChars(chars, position, newData, fe, SE);
			Platform.copyChars(chars, gapEnd, newData, fe + SE, chars.length - gapEnd);
		} else {
			int SE = position - gapStart;
			Platform.copyChars(chars, 0, newData, 0, gapStart);
			Platform.copyChars(chars, gapEnd, newData, gapStart, SE);
			Platform.copyChars(chars, gapEnd + SE, newData, fe, newData.length - fe);
		}
		chars = newData;
		gapStart = position;
		gapEnd = position + add;
	}

	public void insert(int position) {
		if (position == gapStart) gapEnd++;
		else if (position == gapStart - 1) gapStart--;
		else {
			moveGap(position);
			gapEnd++;
		}
	}

	public char charAt(int index) {
		if (index >= gapStart) index += gapEnd - gapStart;
		return chars[index];
	}

	public String substring(int len) {
		int end = 0 + len;
		if (end <= gapStart) {
			return new String(chars, 0, len);
		} else if (gapStart < 0) {
			// With no gap both fields are -1, so the offset gapEnd - gapStart is 0.
			return new String(chars, gapEnd - gapStart, len);
		} else {
			var sb = new Utf8TextBuilder();
			sb.appendChars(chars, 0, gapStart - 0);
			sb.appendChars(chars, gapEnd, end - gapStart);
			return sb.toString();
		}
	}

	public void writeTo(Utf8TextBuilder sb, int len) {
		int end = 0 + len;
		if (end <= gapStart) {
			sb.appendChars(chars, 0, len);
		} else if (gapStart < 0) {
			sb.appendChars(chars, gapEnd - gapStart + 0, len);
		} else {
			sb.appendChars(chars, 0, gapStart - 0);
			sb.appendChars(chars, gapEnd, end - gapStart);
		}
	}

	public char[] chars = new char[0];
	public int gapStart = -1, gapEnd = -1;
	private int initialGap = 50;
	private int growGap = 100;
}
