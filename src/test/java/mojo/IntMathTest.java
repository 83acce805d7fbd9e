/*
 * Checks the 16.16 fixed-point helpers. Products and quotients keep sixteen fraction bits. Cosine
 * takes radians scaled by 65536. Square root rounds down and gives 0 for a negative input. Figure
 * angles are turned from degrees into radians.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntMathTest {
	@Test
	public void productsAndQuotientsKeepSixteenFractionBits() {
		// 3.0 times 0.5 is 1.5, which is 98304 in 16.16.
		assertEquals(98304, IntMath.mul(3 << 16, 1 << 15));
		assertEquals(-32768, IntMath.mul(-65536, 32768));
		// the intermediate product needs 64 bits
		assertEquals(20000 << 16, IntMath.mul(1000 << 16, 20 << 16));
		assertEquals(21845, IntMath.div(1 << 16, 3 << 16));
		assertEquals(3000 << 16, IntMath.div(1500 << 16, 1 << 15));
	}

	@Test
	public void cosineTakesSixteenSixteenRadians() {
		assertEquals(65536, IntMath.cos(0));
		// 205888 is pi scaled by 65536, so its cosine is -1.0; half of it, on the next line, comes
		// within one unit of zero.
		assertEquals(-65536, IntMath.cos(205888));
		assertEquals(0, IntMath.cos(102944), 1);
		assertEquals(32768, IntMath.cos(205888 / 3), 1);
	}

	@Test
	public void squareRootRoundsDown() {
		assertEquals(5, IntMath.sqrt(25));
		assertEquals(5, IntMath.sqrt(35));
		assertEquals(46340, IntMath.sqrt(Integer.MAX_VALUE));
		assertEquals(0, IntMath.sqrt(-4));
	}

	@Test
	public void figureAnglesTurnFromDegreesToRadians() {
		assertEquals(102944, IntCodec.encode(90 << 16));
		assertEquals(-205888, IntCodec.encode(-180 << 16));
	}
}
