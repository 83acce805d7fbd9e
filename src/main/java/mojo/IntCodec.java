package mojo;

/**
 * Converts figure angles as stored, 16.16 degrees, to the 16.16 radians that Math.cos takes.
 */
public final class IntCodec {
	public static int encode(int degrees) {
		// 205888 is pi in 16.16, so 90 degrees (5898240) gives 102944.
		return (int) ((long) degrees * 205888 / (180L << 16));
	}
}
