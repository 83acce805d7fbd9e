package mojo;

public class GlBase {
	protected static int flags;

	/**
	 * This reports the bit that init sets.
	 */
	public static boolean isFlagSet() {
		return ((flags & 2) != 0);
	}
}
