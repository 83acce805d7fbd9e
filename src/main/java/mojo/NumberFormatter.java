package mojo;

/**
 * Appends decimal and hex numbers to a Utf8TextBuilder and parses decimal ones.
 */
public final class NumberFormatter {
	public static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static void appendNumber(Utf8TextBuilder out, long value) {
		char[] digits = new char[20];
		int pos = digits.length;
		// Works on the negative value, which also holds Long.MIN_VALUE.
		long n = value < 0 ? value : -value;
		do {
			digits[--pos] = DIGITS[(int) -(n % 10)];
			n /= 10;
		} while (n != 0);
		if (value < 0) {
			out.appendCharFast('-');
		}
		out.appendChars(digits, pos, digits.length - pos);
	}

	public static void appendInt(Utf8TextBuilder out, int value) {
		appendNumber(out, value);
	}

	public static void append(Utf8TextBuilder out, int value) {
		appendNumber(out, value);
	}

	public static void format(Utf8TextBuilder out, int value) {
		appendNumber(out, value);
	}

	/** Appends the low byte as two lowercase hex digits. */
	public static void appendHex(Utf8TextBuilder out, int value) {
		out.appendCharFast(DIGITS[value >> 4 & 15]);
		out.appendCharFast(DIGITS[value & 15]);
	}

	public static long parseLong(String s) {
		return parseLong(s, 0);
	}

	/** Parses the decimal number that starts at index start; throws NumberFormatException. */
	public static long parseLong(String s, int start) {
		return Long.parseLong(s.substring(start));
	}
}
