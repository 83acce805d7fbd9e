/*
 * Computes the standard CRC-32 (reflected polynomial 0xedb88320, as in java.util.zip.CRC32) using
 * a 256-entry table built on first use.
 */
package mojo.util;

public final class Crc32 {
	private static int[] buildTable() {
		int[] table = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			table[n] = c;
		}
		return table;
	}

	public static int checksum(byte[] data, int off, int len) {
		// Starts from all ones and inverts at the end, so len 0 returns 0.
		int c = 0xffffffff;
		int[] table = getTable();
		for (--len; len >= 0;) {
			c = table[(c ^ data[off++]) & 0xff] ^ (c >>> 8);
			len--;
		}
		return c ^ 0xffffffff; // ~c
	}

	public static int[] getTable() {
		if (table == null) table = buildTable();
		return table;
	}

	private static int[] table;
}
