/*
 * Helpers over int words used as packed bits and 2-bit fields, plus in-place shuffling and byte
 * array comparison. Bit n lives in word n / 32 at shift n & 31.
 */
package mojo.util;

public final class BitArrays {
	public static void shuffle(int[] array, int size) {
		// Shuffle in O(N) time
		while (size > 1) {
			// Swaps each slot, from the last down to index 1, with the slot returned by
			// SeededMath.nextModulo(i).
			int i = --size, j = SeededMath.nextModulo(i);
			var tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	public static int getBit(int[] bitsets, int index) {
		return bitsets[index / 32] >> (index & 31) & 1;
	}

	public static void setBit(int[] bitsets, int index, int value) {
		int mod = index & 31;
		// value is shifted without masking, so it must be 0 or 1 to leave neighbouring bits
		// intact.
		bitsets[index /= 32] = value << mod | ~(1 << mod) & bitsets[index];
	}

	public static int getPair(int[] bitsets, int i) {
		i *= 2;
		// Pair i sits at bit 2i; for example, i 17 reads word 1 at shift 2.
		return (bitsets[i / 32] >> (i & 31)) & 3;
	}

	public static void setPair(int[] bitsets, int i, int v) {
		i *= 2;
		int mod = i & 31;
		bitsets[i /= 32] = (v & 3) << mod | (~(3 << mod) & bitsets[i]);
	}

	public static boolean arrayEquals(byte[] a1, byte[] a2) {
		if (a1 == a2) return true;
		if (a1 == null || a2 == null) return false;
		int l = a1.length;
		if (l != a2.length) return false;
		for (int i = 0; i < l; i++)
			if (a1[i] != a2[i]) return false;
		return true;
	}

	public static boolean matchesAt(byte[] a1, byte[] a2, int offset) {
		if (a1 == null || a2 == null) return false;
		// Compares exactly 32 bytes, so a1 needs at least 32 and a2 at least offset + 32.
		for (int i = 0; i < 32; i++)
			if (a1[i + 0] != a2[offset + i]) return false;
		return true;
	}
}
