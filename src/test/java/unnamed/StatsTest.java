/*
 * Tests each Stats operation on a weapon's loaded and reserve pools, built directly without the
 * game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A weapon's ammunition: hp is the loaded clip, mp the reserve. */
public class StatsTest {

	private static Stats stats(int hp, int mp, int maxHp, int maxMp) {
		Stats s = new Stats();
		s.hp = (short) hp;
		s.mp = (short) mp;
		s.maxHp = (short) maxHp;
		s.maxMp = (short) maxMp;
		return s;
	}

	private static void assertPools(Stats s, int hp, int mp) {
		assertEquals("hp", hp, s.hp);
		assertEquals("mp", mp, s.mp);
	}

	@Test
	public void damageFillsHpFirstAndTheRestGoesToMpUpToItsCap() {
		// applyDamage sets the pools and does not add to them. For 70: hp takes its cap of 50, and
		// the other 20 go to mp. Then 20 gives hp 20 and mp 0.
		Stats s = stats(0, 0, 50, 30);
		s.applyDamage(70);
		assertPools(s, 50, 20);
		s.applyDamage(100);
		assertPools(s, 50, 30);
		s.applyDamage(20);
		assertPools(s, 20, 0);
	}

	@Test
	public void damageMinusOneSetsBothPoolsToMinusOne() {
		Stats s = stats(5, 5, 50, 30);
		s.applyDamage(-1);
		assertPools(s, -1, -1);
	}

	@Test
	public void refillMovesMpIntoHpUnlessTheFullFlagIsSet() {
		// Refill tops hp up from mp. Hp 10 needs 40, so mp 100 drops to 60. With only 15 in mp, hp
		// reaches 25. With full set, hp fills without using mp.
		Stats s = stats(10, 100, 50, 200);
		s.refill();
		assertPools(s, 50, 60);
		s = stats(10, 15, 50, 200);
		s.refill();
		assertPools(s, 25, 0);
		s = stats(10, 15, 50, 200);
		s.full = true;
		s.refill();
		assertPools(s, 50, 15);
	}

	@Test
	public void consumeOneReturnsWhatIsLeftThenMinusOneWhenEmpty() {
		// Each call returns the hp left. At 0 it returns -1 and leaves both pools as they are.
		Stats s = stats(2, 9, 50, 30);
		assertEquals(1, s.consumeOne());
		assertEquals(0, s.consumeOne());
		assertEquals(-1, s.consumeOne());
		assertPools(s, 0, 9);
	}

	@Test
	public void restoreBringsBackTheSavedPoolsAndRaisesMaxHpToFit() {
		Stats s = stats(40, 5, 50, 30);
		s.saveState();
		s.hp = 10;
		s.mp = 0;
		s.restoreState();
		assertPools(s, 40, 5);
		assertEquals(50, s.maxHp);
		// Saved hp 40 no longer fits maxHp 30, so restoring lifts maxHp to 40.
		s.maxHp = 30;
		s.restoreState();
		assertEquals(40, s.maxHp);
	}
}
