/*
 * Percent-encodes a string in form style: spaces become '+', and ASCII letters, digits and -_.*
 * pass through. A valid surrogate pair is written as four UTF-8 bytes by writeEncodedCodePoint.
 * Every other char goes to writeEncodedChar, which writes one to three UTF-8 bytes, each as '%'
 * followed by appendHex.
 */
package mojo.net;

import mojo.NumberFormatter;
import mojo.Utf8TextBuilder;

public final class UrlEncoder {

	private static void writeEncodedChar(Utf8TextBuilder dest, char v) {
		// Example: é (233) takes the two-byte branch. 233>>6 is 3, giving 0xC3, and 233&0x3F is
		// 0x29, giving 0xA9, so two %-prefixed bytes are written. Chars 1 to 127 skip both
		// branches and write a single byte.
		if (v <= 0 || v > 127) {
			if (v != 0 && (v < 128 || v > 2047)) {
				// three-byte UTF-8 sequence
				int x1 = (v >> 12 & 0xF) | 0xE0;
				int x2 = (v >> 6 & 0x3F) | 0x80;
				v = (char) (v & 0x3F | 0x80);
				NumberFormatter.appendHex(dest.appendCharFast('%'), x1);
				NumberFormatter.appendHex(dest.appendCharFast('%'), x2);
			} else {
				// two-byte UTF-8 sequence (also used for the null character)
				int x1 = (v >> 6 & 0x1F) | 0xC0;
				v = (char) (v & 0x3F | 0x80);
				NumberFormatter.appendHex(dest.appendCharFast('%'), x1);
			}
		}
		NumberFormatter.appendHex(dest.appendCharFast('%'), v);
	}

	private static void writeEncodedCodePoint(Utf8TextBuilder dest, int cp) {
		// four-byte UTF-8 sequence for a supplementary code point
		NumberFormatter.appendHex(dest.appendCharFast('%'), (cp >> 18 & 0x07) | 0xF0);
		NumberFormatter.appendHex(dest.appendCharFast('%'), (cp >> 12 & 0x3F) | 0x80);
		NumberFormatter.appendHex(dest.appendCharFast('%'), (cp >> 6 & 0x3F) | 0x80);
		NumberFormatter.appendHex(dest.appendCharFast('%'), (cp & 0x3F) | 0x80);
	}

	public static void encode(Utf8TextBuilder dest, String source) {
		int len = source.length();
		for (int i = 0; i < len; i++) {
			final char ch = source.charAt(i);
			if (ch == ' ') {
				dest.appendCharFast('+');
			} else if (isUnreserved(ch)) {
				dest.appendCharFast(ch);
			} else if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(source.charAt(i + 1))) {
				writeEncodedCodePoint(dest, Character.toCodePoint(ch, source.charAt(++i)));
			} else {
				writeEncodedChar(dest, ch);
			}
		}
	}

	private static boolean isUnreserved(char ch) {
		return ch >= 'a' && ch <= 'z'
			|| ch >= 'A' && ch <= 'Z'
			|| ch >= '0' && ch <= '9'
			|| ch == '-' || ch == '_' || ch == '.' || ch == '*';
	}

}
