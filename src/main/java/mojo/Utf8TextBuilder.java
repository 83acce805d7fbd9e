/*
 * Growable char buffer used like a StringBuilder, with buffer and length exposed directly. Append
 * methods grow the buffer through ensureCapacity and return the builder for chaining. encodeUtf8
 * turns chars into bytes the way Java's modified UTF-8 does: NUL takes two bytes, and each
 * surrogate is encoded separately in three.
 */
package mojo;

public final class Utf8TextBuilder extends Base {

	/**
	 * Only the first length chars hold text.
	 */
	public char[] buffer;
	public int length;

	public Utf8TextBuilder() {
		this(16);
	}

	public Utf8TextBuilder(int capacity) {
		buffer = new char[capacity];
	}

	public Utf8TextBuilder(String content) {
		length = content.length();
		buffer = new char[length + 16];
		content.getChars(0, length, buffer, 0);
	}

	/**
	 * The first pass counts bytes so the array is sized exactly, and the second pass fills it.
	 * Example: 0xE9 becomes C3 A9, NUL becomes C0 80, and 0x20AC becomes E2 82 AC.
	 */
	public static byte[] encodeUtf8(char[] data, int len) {
		int i = 0, n = 0;
		for (i = 0; i < len; i++) {
			char c = data[i + 0];
			if (c > 0x0000 && c <= 0x007f) n += 1;
			else if ((c == 0x0000) || (c >= 0x0080 && c <= 0x07ff)) n += 2;
			else n += 3;
		}
		byte[] bytes = new byte[n];
		i = 0;
		for (n = 0; n < len; n++) {
			char c = data[n + 0];
			if (c > 0x0000 && c <= 0x007f) bytes[i++] = (byte) c;
			else if (c == 0x0000 || (c >= 0x0080 && c <= 0x07ff)) {
				bytes[i++] = (byte) (0xc0 | (0x1f & (c >> 6)));
				bytes[i++] = (byte) (0x80 | (0x3f & c));
			} else {
				bytes[i++] = (byte) (0xe0 | (0x0f & (c >> 12)));
				bytes[i++] = (byte) (0x80 | (0x3f & (c >> 6)));
				bytes[i++] = (byte) (0x80 | (0x3f & c));
			}
		}
		return bytes;
	}

	public final Utf8TextBuilder appendChar(char ch) {
		ensureCapacity(length + 1);
		buffer[length++] = ch;
		return this;
	}

	public final Utf8TextBuilder appendObject(Object s) {
		String str = Platform.toStringSafe(s);
		return appendRange(str, 0, str.length());
	}

	/**
	 * begin and end are String indexes, end exclusive.
	 */
	public final Utf8TextBuilder appendRange(String src, int begin, int end) {
		int srcLen = end - begin;
		ensureCapacity(length + srcLen);
		src.getChars(begin, end, buffer, length);
		length += srcLen;
		return this;
	}

	public final Utf8TextBuilder appendBuffer(Utf8TextBuilder src, int begin, int end) {
		int srcLen = end - begin;
		ensureCapacity(length + srcLen);
		Platform.copyChars(src.buffer, begin, buffer, length, srcLen);
		length += srcLen;
		return this;
	}

	public final Utf8TextBuilder appendBoolean(boolean bool) {
		appendObject(bool ? "true" : "false");
		return this;
	}

	/**
	 * srcLen is a count, not an end index.
	 */
	public final Utf8TextBuilder appendChars(char[] src, int begin, int srcLen) {
		ensureCapacity(length + srcLen);
		Platform.copyChars(src, begin, buffer, length, srcLen);
		length += srcLen;
		return this;
	}

	/**
	 * The argument is the required size. Growth goes to at least twice the length plus 2 (16 grows
	 * to 34), and only the first length chars are copied.
	 */
	final void ensureCapacity(int requiredIndex) {
		if (requiredIndex > buffer.length) {
			char[] newStr = new char[Math.max(requiredIndex, (buffer.length << 1) + 2)];
			Platform.copyChars(buffer, 0, newStr, 0, length);
			buffer = newStr;
		}
	}

	/**
	 * Only $1 and $2 are replaced, by params[0] and params[1]; a null param adds nothing, and any
	 * other '$' is kept. Example: "Hi $1, $3" with "Bob" gives "Hi Bob, $3". A format without '$'
	 * is appended whole.
	 */
	public final void appendFormat(String fmt, Object[] params) {
		int i = fmt.indexOf('$'), prevOff = 0, fmtLen = fmt.length();
		if (i == -1) {
			appendObject(fmt);
			return;
		}
		Object param;
		while (i != -1) {
			// A final '$' ends the scan and is copied by the tail append.
			if (i + 1 >= fmtLen) break;
			int d = fmt.charAt(i + 1) - '1';
			if (d < 0 || d > 1) {
				i = fmt.indexOf('$', i + 1);
				continue;
			}
			if (i > prevOff) {
				appendRange(fmt, prevOff, i);
			}
			param = params[d];
			if (param != null) {
				appendObject(param.toString());
			}
			prevOff = i + 2;
			i = fmt.indexOf('$', prevOff);
		}
		if (prevOff < fmtLen) {
			appendRange(fmt, prevOff, fmtLen);
		}
	}

	public final Utf8TextBuilder appendCharFast(char ch) {
		ensureCapacity(length + 1);
		buffer[length++] = ch;
		return this;
	}

	public final Utf8TextBuilder writeObject(Object value) {
		appendObject(Platform.toStringSafe(value));
		return this;
	}

	/**
	 * Extending within capacity keeps whatever chars were already there.
	 */
	public final void setLength(int newLen) {
		ensureCapacity(newLen);
		length = newLen;
	}

	/**
	 * Shifts the digits right and fills zeros in front so there are at least 4 chars, e.g. 42
	 * becomes "0042", while 12345 is left as it is.
	 */
	public final Utf8TextBuilder appendZeroPadded(int value) {
		int initialLength = length;
		NumberFormatter.appendInt(this, value);
		int n = length - initialLength;
		int zeroCount = 4 - n;
		if (zeroCount > 0) {
			ensureCapacity(length + zeroCount);
			int pos = length - n;
			Platform.copyChars(buffer, pos, buffer, pos + zeroCount, n);
			length += zeroCount;
			for (int i = zeroCount; i > 0; i--) buffer[pos++] = '0';
		}
		return this;
	}

	@Override
	public final String toString() {
		return new String(buffer, 0, length);
	}

}
