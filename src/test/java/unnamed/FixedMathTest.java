/*
 * Checks 16.16 fixed-point arithmetic, where 65536 is one, both at exact values and at magnitudes
 * whose intermediates overflow 32 bits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 16.16 arithmetic, interpolation weights and angle helpers. */
public class FixedMathTest {

	private static final int ONE = 65536;
	/**
	 * π and π/2 in 16.16.
	 */
	private static final int PI = 205887, HALF_PI = 102943;

	@Test
	public void mulAndDivKeepTheScaleAndUseWideIntermediates() {
		assertEquals(3 * ONE, FixedMath.mul(ONE + ONE / 2, 2 * ONE));
		assertEquals(-ONE / 2, FixedMath.mul(-ONE, ONE / 2));
		// 100 * 200 = 20000: the raw product needs 64 bits.
		assertEquals(20000 * ONE, FixedMath.mul(100 * ONE, 200 * ONE));
		assertEquals(ONE + ONE / 2, FixedMath.div(3 * ONE, 2 * ONE));
		// One third is 21845.33 raw, so division drops the fraction.
		assertEquals(21845, FixedMath.div(ONE, 3 * ONE));
		// The dividend scaled by 65536 is about 1.3e14, far past the int range.
		assertEquals(-10000 * ONE, FixedMath.div(30000 * ONE, -3 * ONE));
	}

	@Test
	public void fractionIsLinearInsideAndClampedAtBothEnds() {
		// Plain ints work too: 15 is halfway from 10 to 20.
		assertEquals(ONE / 2, FixedMath.fraction(10, 20, 15));
		// A 40000-unit range: the scaled difference needs 64 bits.
		assertEquals(ONE * 3 / 4, FixedMath.fraction(-20000 * ONE, 20000 * ONE, 10000 * ONE));
		assertEquals(0, FixedMath.fraction(10, 20, 10));
		assertEquals(ONE, FixedMath.fraction(10, 20, 20));
	}

	@Test
	public void fractionOfAnEmptyOrInvertedRangeIsAStepAtTo() {
		// When to is at or below from, a point below to gives 0 and a point at to gives ONE.
		assertEquals(0, FixedMath.fraction(5, 5, 4));
		assertEquals(ONE, FixedMath.fraction(5, 5, 5));
		assertEquals(0, FixedMath.fraction(20, 10, 9));
		assertEquals(ONE, FixedMath.fraction(20, 10, 10));
	}

	@Test
	public void easeIsSmoothstepFromZeroThroughHalfToOne() {
		assertEquals(0, FixedMath.ease(0, 100, 0));
		assertEquals(ONE / 2, FixedMath.ease(0, 100, 50));
		// 3 * 0.25^2 - 2 * 0.25^3 = 0.15625
		assertEquals(10240, FixedMath.ease(0, 100, 25));
		assertEquals(ONE, FixedMath.ease(0, 100, 100));
	}

	@Test
	public void degreesAndRadiansConvertBothWays() {
		// Tolerances of a few raw units allow for PI and HALF_PI not being exact.
		assertEquals(180 * ONE, FixedMath.toDegrees(PI), 32);
		assertEquals(-90 * ONE, FixedMath.toDegrees(-HALF_PI), 64);
		assertEquals(PI, FixedMath.toRadians(180 * ONE), 1);
		assertEquals(HALF_PI / 2, FixedMath.toRadians(45 * ONE), 1);
	}

	@Test
	public void sinAndCosTakeFixedRadians() {
		assertEquals(0, FixedMath.sin(0));
		assertEquals(ONE, FixedMath.cos(0));
		assertEquals(ONE, FixedMath.sin(HALF_PI), 1);
		assertEquals(0, FixedMath.cos(HALF_PI), 1);
		assertEquals(-ONE, FixedMath.cos(PI), 1);
		assertEquals(-ONE / 2, FixedMath.sin(-PI / 6), 2);
	}

	@Test
	public void atan2TakesYFirstAndCoversAllQuadrants() {
		// y comes first: (1, -1) is up and to the left, 3π/4, and (-1, -1) is its mirror, -3π/4.
		assertEquals(HALF_PI / 2, FixedMath.atan2(ONE, ONE), 1);
		assertEquals(3 * HALF_PI / 2, FixedMath.atan2(ONE, -ONE), 2);
		assertEquals(-3 * HALF_PI / 2, FixedMath.atan2(-ONE, -ONE), 2);
		assertEquals(-HALF_PI / 2, FixedMath.atan2(-ONE, ONE), 1);
		assertEquals(HALF_PI, FixedMath.atan2(5 * ONE, 0), 1);
		assertEquals(PI, FixedMath.atan2(0, -ONE), 1);
	}

	@Test
	public void hypotAndLengthSquaredKeepTheirScales() {
		assertEquals(5 * ONE, FixedMath.hypot(3 * ONE, 4 * ONE));
		// The squares of 3000 and 4000 units overflow an int.
		assertEquals(5000 * ONE, FixedMath.hypot(-3000 * ONE, 4000 * ONE));
		assertEquals(25 * ONE, FixedMath.lengthSquared(3 * ONE, -4 * ONE));
		// 0.25 + 0.25 = 0.5, so the result stays in 16.16 and not in raw squared units.
		assertEquals(ONE / 2, FixedMath.lengthSquared(ONE / 2, ONE / 2));
	}
}
