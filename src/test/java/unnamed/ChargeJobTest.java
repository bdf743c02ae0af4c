package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Mission 0's timed charge: taken, switched to, set, its countdown on the HUD, its blast. */
public class ChargeJobTest {

	/**
	 * The pixel colour the countdown bar is drawn in, compared as 0xRRGGBB.
	 */
	private static final int BAR = 12403010;

	@Test
	public void theTimedChargeCountsDownAndGoesOff() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		Walkable player = mission.player;
		Stats charges = game.getStats(5);

		// North up the west side to the charge crate (6, 10), until its pick-up is taken.
		Harness.walkUntilHeld(game, Canvas.UP, charges, 8000);
		assertEquals(1, charges.hp);
		Harness.run(game, 1000);

		// One step back faces south; 0 takes up the grenades (from their crate on the way), # the charge.
		Harness.hold(game, Canvas.DOWN, 50);
		Harness.press(game, Canvas.KEY_NUM0);
		assertEquals(4, player.currentMove.attack);
		Harness.press(game, Canvas.KEY_POUND);
		assertEquals(5, player.currentMove.attack);

		Harness.press(game, Harness.SELECT);
		Enemy charge = null;
		// The charge shows up as an object of type 69 only some frames after SELECT, so this polls
		// in 50 ms frames for at most 2 s.
		for (int t = 0; t < 2000 && charge == null; t += 50) {
			Harness.run(game, 50);
			charge = Harness.find(mission, 69);
		}
		assertNotNull(charge);
		assertSame(charge, Harness.field(mission, "thrownCharge"));
		// The one charge taken has been thrown, so the slot is empty.
		assertFalse(charges.hasAny());

		// After a second on the charge and one sliding, the countdown bar sits at the top right.
		int w = game.getWidth();
		Harness.run(game, 3200);
		assertSame(charge, Harness.field(mission, "thrownCharge"));
		assertEquals(BAR, Harness.pixel(w - 51, 39));

		// Six seconds from the throw it goes off where it lies, and the bar is gone.
		int x = charge.x, z = charge.z;
		// Ends once type 69 no longer finds this same charge, and at most 5 s later.
		for (int t = 0; t < 5000 && Harness.find(mission, 69) == charge; t += 50) {
			Harness.run(game, 50);
		}
		assertNull(Harness.find(mission, 69));
		assertNull(Harness.field(mission, "thrownCharge"));
		assertEquals(0, mission.chargeOut);
		Enemy blast = Harness.find(mission, 79);
		assertNotNull(blast);
		// The blast must lie within one unit (1 << 16 in 16.16) of where the charge came to rest.
		assertEquals(x, blast.x, 1 << 16);
		assertEquals(z, blast.z, 1 << 16);
		assertTrue(Harness.pixel(w - 51, 39) != BAR);
	}
}
