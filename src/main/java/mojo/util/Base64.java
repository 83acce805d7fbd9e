/*
 * Converts between bytes and base64 text. encode emits the URL-safe alphabet without '=' padding,
 * and decode accepts both the standard and URL-safe alphabets after dropping trailing '='. Both
 * call initTables first, which fills the shared static tables on the first call. Every 3 bytes
 * become 4 characters, with a shorter tail when 1 or 2 bytes are left over.
 */
package mojo.util;

public final class Base64 {
	/**
	 * Builds the URL alphabet by copying the standard one and replacing its last two characters.
	 * It then maps the characters of both alphabets to their 6-bit values so either form decodes.
	 * The four whitespace characters get -2 and the other filled entries get -1.
	 */
	private static void initTables() {
		if (DECODE_TABLE != null) return;
		char[] alphabet = (STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray());
		DECODE_TABLE = new byte[256];
		for (int i = 0; i < 255; i++) DECODE_TABLE[i] = -1; // invalid
		for (int i = 0; i < 64; i++) DECODE_TABLE[alphabet[i]] = (byte) i;
		(URL_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray())[62] = '-';
		URL_ALPHABET[63] = '_';
		DECODE_TABLE['-'] = 62;
		DECODE_TABLE['_'] = 63;
		DECODE_TABLE[' '] = -2;
		DECODE_TABLE['\n'] = -2;
		DECODE_TABLE['\r'] = -2;
		DECODE_TABLE['\t'] = -2;
	}

	public static String encode(byte[] values, int len) {
		initTables();
		char[] alphabet = URL_ALPHABET;
		return encodeBlocks(alphabet, values, 0, len);
	}

	private static String encodeBlocks(char[] alphabet, byte[] data, int offset, int len) {
		int limit = offset + len;
		// The array is sized for the padded length, but only p characters are returned. For
		// example, len 4 allocates 8 slots but returns 6: four for the full group and two for the
		// leftover byte.
		char[] encoded = new char[(len + 2) / 3 * 4];
		int o = offset;
		int blocks = len / 3, p = 0;
		while (blocks > 0) {
			int x = data[o++], y = data[o++], z = data[o++];
			encoded[p++] = (alphabet[(x >> 2) & 63]);
			encoded[p++] = (alphabet[((x << 4) & 48) + ((y >> 4) & 15)]);
			encoded[p++] = (alphabet[((y << 2) & 60) + ((z >> 6) & 3)]);
			encoded[p++] = (alphabet[(z) & 63]);
			blocks--;
		}
		int remainder = limit - o;
		if (remainder == 1) {
			int x = data[o];
			encoded[p++] = (alphabet[(x >> 2) & 63]);
			encoded[p++] = (alphabet[((x << 4) & 48)]);
		} else if (remainder == 2) {
			int x = data[o++], y = data[o];
			encoded[p++] = (alphabet[(x >> 2) & 63]);
			encoded[p++] = (alphabet[((x << 4) & 48) + ((y >> 4) & 15)]);
			encoded[p++] = (alphabet[((y << 2) & 60)]);
		}
		return new String(encoded, 0, p);
	}

	public static byte[] decode(String value) {
		initTables();
		var decodeTab = DECODE_TABLE;
		int len = value.length();
		while (len > 0 && value.charAt(len - 1) == '=') len--; // Skip trailing padding
		// After padding is stripped, len % 4 picks the tail. Remainder 3 gives finalBits 1 and two
		// extra bytes, remainder 2 gives finalBits 2 and one extra byte, and remainders 0 or 1
		// give finalBits 3 and none, so a single leftover character is dropped.
		int zoneBits = 4 - (len & 3), finalBits = Math.min(3, zoneBits);
		int blocks = len / 4;
		byte[] result = new byte[3 * blocks + (3 - finalBits)];
		int dI = 0, rI = 0;
		while (blocks > 0) {
			int x = decodeTab[value.charAt(dI++) & 0xFF];
			int y = decodeTab[value.charAt(dI++) & 0xFF];
			int z = decodeTab[value.charAt(dI++) & 0xFF];
			int w = decodeTab[value.charAt(dI++) & 0xFF];
			result[rI++] = ((byte) (((x << 2) & 252) | ((y >> 4) & 3)));
			result[rI++] = ((byte) (((y << 4) & 240) | ((z >> 2) & 15)));
			result[rI++] = ((byte) (((z << 6) & 192) | w & 63));
			blocks--;
		}
		if (finalBits == 1) {
			int x = decodeTab[value.charAt(dI++) & 0xFF];
			int y = decodeTab[value.charAt(dI++) & 0xFF];
			int z = decodeTab[value.charAt(dI++) & 0xFF];
			result[rI++] = ((byte) (((x << 2) & 252) | (3 & (y >> 4))));
			result[rI] = ((byte) (((z >> 2) & 15) | ((y << 4) & 240)));
		} else if (finalBits == 2) {
			int x = decodeTab[value.charAt(dI++) & 0xFF];
			int y = decodeTab[value.charAt(dI) & 0xFF];
			result[rI] = ((byte) (((x << 2) & 252) | ((y >> 4) & 3)));
		}
		return result;
	}

	private static byte[] DECODE_TABLE;
	private static char[] STANDARD_ALPHABET;
	private static char[] URL_ALPHABET;
}
