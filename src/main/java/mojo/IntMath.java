package mojo;

/**
 * 16.16 fixed-point arithmetic: 65536 is 1.0 and 205888 is pi.
 */
public final class IntMath {
	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/** Cosine of an angle in 16.16 radians. */
	public static int cos(int angle) {
		return (int) Math.round(Math.cos(angle / 65536.0) * 65536.0);
	}

	public static float fixedToFloat(int value) {
		return value / 65536.0F;
	}

	public static float toScale(int value) {
		return fixedToFloat(value);
	}

	public static float quantize(int value) {
		return fixedToFloat(value);
	}

	/** Integer square root, rounded down; 0 for negative values. */
	public static int sqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		int root = (int) Math.sqrt(value);
		// The double result can be one off near large squares.
		while ((long) root * root > value) {
			root--;
		}
		while ((long) (root + 1) * (root + 1) <= value) {
			root++;
		}
		return root;
	}
}
