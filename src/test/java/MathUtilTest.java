/*
 * Checks the fixed-point helpers, whose values carry 8 fraction bits so that 256 stands for 1. It
 * covers conversion both ways, multiply and mulDiv, sine and cosine of fixed-point degrees, the
 * angle of a vector, square root, and the integer vector difference and cross product, each
 * compared as exact ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

	@Test
	public void convertsToAndFromFixedPoint() {
		// 384 is 1.5 in this format (1.5 × 256), and toInt drops the fraction.
		assertEquals(1, MathUtil.toInt(384));
		// the shift floors, so -1.5 gives -2
		assertEquals(-2, MathUtil.toInt(-384));
		// Whole part 1 and fraction 500 give 1.5; the negative pair gives −1.5, so both parts
		// carry the sign.
		assertEquals(384, MathUtil.toFixed(1, 500));
		assertEquals(-384, MathUtil.toFixed(-1, -500));
		assertEquals(-768, MathUtil.scale(-3));
		assertEquals(64, MathUtil.scaleFraction(1, 4));
		assertEquals(-64, MathUtil.scaleFraction(-1, 4));
	}

	@Test
	public void multipliesAndDividesInFixedPoint() {
		// 1.5 × 2.0 = 3.0, that is 384 × 512 >> 8 = 768.
		assertEquals(768, MathUtil.multiply(384, 512));
		assertEquals(-768, MathUtil.multiply(-384, 512));
		// 1000 * 1000 overflows an int before the shift
		assertEquals(1000000 << 8, MathUtil.multiply(1000 << 8, 1000 << 8));
		// The quotient keeps the fixed-point scale: 3 × 256 / 2 = 384. In the next case (1 << 24)
		// × 256 is 1 << 32, beyond an int, yet the result is 1 << 16.
		assertEquals(384, MathUtil.mulDiv(3, 2));
		assertEquals(1 << 16, MathUtil.mulDiv(1 << 24, 1 << 16));
	}

	@Test
	public void sinAndCosTakeFixedPointDegrees() {
		assertEquals(0, MathUtil.sin(0));
		assertEquals(256, MathUtil.sin(90 << 8));
		assertEquals(0, MathUtil.sin(180 << 8));
		assertEquals(-256, MathUtil.sin(270 << 8));
		assertEquals(256, MathUtil.cos(0));
		assertEquals(0, MathUtil.cos(90 << 8));
		assertEquals(-256, MathUtil.cos(180 << 8));
		// sin 45° is about 0.7071, and 0.7071 × 256 gives 181.
		assertEquals(181, MathUtil.sin(45 << 8));
	}

	@Test
	public void angleRunsFromMinus90To270() {
		// The angle is measured from the positive y axis toward positive x: (0, 5) gives 0, (7, 0)
		// gives 90° and (−3, −3) gives 225° rather than −135°.
		assertEquals(0, MathUtil.angle(0, 5));
		assertEquals(45 << 8, MathUtil.angle(3, 3));
		assertEquals(-45 << 8, MathUtil.angle(-3, 3));
		assertEquals(135 << 8, MathUtil.angle(3, -3));
		assertEquals(180 << 8, MathUtil.angle(0, -3));
		assertEquals(225 << 8, MathUtil.angle(-3, -3));
		assertEquals(90 << 8, MathUtil.angle(7, 0));
		assertEquals(-90 << 8, MathUtil.angle(-7, 0));
		// atan(2) is 63.435 degrees, reached through the |t| > 1 branch
		assertEquals(16239, MathUtil.angle(2, 1));
		assertEquals(-16239, MathUtil.angle(-2, 1));
		assertEquals((180 << 8) + 16239, MathUtil.angle(-2, -1));
		assertEquals((180 << 8) - 16239, MathUtil.angle(2, -1));
	}

	@Test
	public void sqrtOfFixedPointIsFixedPoint() {
		// Input is fixed point too: 4.0 gives 2.0 (512), 0.25 (64) gives 0.5 (128), and 2.0 gives
		// 1.414 × 256 ≈ 362.
		assertEquals(512, MathUtil.sqrt(4 << 8));
		assertEquals(128, MathUtil.sqrt(64));
		assertEquals(362, MathUtil.sqrt(2 << 8));
	}

	@Test
	public void vectorAndCross() {
		// The result is the first point minus the second: (5 − 2, 1 − 5).
		assertArrayEquals(new int[] { 3, -4 }, MathUtil.vector(5, 1, 2, 5));
		// cross is a[0]·b[1] − a[1]·b[0], so swapping the arguments flips the sign.
		assertEquals(1, MathUtil.cross(new int[] { 1, 0 }, new int[] { 0, 1 }));
		assertEquals(-1, MathUtil.cross(new int[] { 0, 1 }, new int[] { 1, 0 }));
		assertEquals(2 * 5 - 3 * 4, MathUtil.cross(new int[] { 2, 3 }, new int[] { 4, 5 }));
	}
}
