/*
 * Checks Entity's distance test and heading on one object placed at x 10, z 20, with all values in
 * 16.16.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Proximity and heading of a placed object at (10, 20) on the ground plane. */
public class EntityTest {

	private static final int U = 65536, DEG = 65536;

	private static final Entity E = new Entity(0, 10 * U, 0, 20 * U, 0, 0, 0);

	@Test
	public void aPointExactlyAtTheDistanceIsNotNear() {
		// The test is strict. (3, 0) and (3, 4) lie exactly 3 and 5 away and fail, while (3, 3),
		// about 4.24 away, passes.
		assertFalse(E.isWithin(13 * U, 20 * U, 3 * U));
		assertFalse(E.isWithin(13 * U, 24 * U, 5 * U));
		assertTrue(E.isWithin(13 * U, 23 * U, 5 * U));
		assertTrue(E.isWithin(7 * U + 1, 20 * U, 3 * U));
	}

	@Test
	public void headingIsZeroTowardPlusZAndNinetyTowardPlusX() {
		// A tolerance of 64 is 64 of the 65536 parts of a degree.
		assertEquals(0, E.angleTo(10 * U, 25 * U), 64);
		assertEquals(45 * DEG, E.angleTo(15 * U, 25 * U), 64);
		assertEquals(90 * DEG, E.angleTo(15 * U, 20 * U), 64);
		assertEquals(180 * DEG, E.angleTo(10 * U, 15 * U), 64);
		assertEquals(225 * DEG, E.angleTo(5 * U, 15 * U), 64);
	}

	@Test
	public void headingsPastMinusXAreFoldedInto0To360() {
		assertEquals(270 * DEG, E.angleTo(5 * U, 20 * U), 64);
		assertEquals(315 * DEG, E.angleTo(5 * U, 25 * U), 64);
	}
}
