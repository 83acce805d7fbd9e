/*
 * Derives vertex sizes from a type packed as six 4-bit counts: nibble 1 counts single bytes, the
 * other nibbles count four each, and a type of zero means a 2-byte size.
 */
package mojo;

public class BufferSizes {
	BufferSizes() {}

	public static int packedSize(int packed) {
		// Example: packed 0x31 gives 1*4 + 3 = 7.
		return (packed == 0) ? 2 : (
			+ nibbleAt(packed,0) * 4
			+ nibbleAt(packed,1)
			+ nibbleAt(packed,2) * 4
			+ nibbleAt(packed,3) * 4
			+ nibbleAt(packed,4) * 4
			+ nibbleAt(packed,5) * 4);
	}
	
	public static int nibbleAt(int packed, int i) {
		return (packed >> (i * 4)) & 0xF;
	}
	
	/**
	 * Returns offsets where list[k] is the summed size of nibbles 0 to k-1, so nibble 5 never adds
	 * to any entry.
	 */
	public static int[] nibbleSizes(int packed) {
		int[] list = new int[6];
		list[0] = 0;
		int size = 0;
		size += nibbleAt(packed, 0) * 4;
		list[1] = size;
		size += nibbleAt(packed, 1);
		list[2] = size;
		size += nibbleAt(packed, 2) * 4;
		list[3] = size;
		size += nibbleAt(packed, 3) * 4;
		list[4] = size;
		size += nibbleAt(packed, 4) * 4;
		list[5] = size;
		return list;
	}
}
