package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Mission 0's grenade crate, the switch to grenades, and a throw that goes off where it lands. */
public class ThrowJobTest {

	@Test
	public void aThrownGrenadeGoesOffWhereItLands() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		Walkable player = mission.player;
		Stats grenades = game.getStats(4);
		assertFalse(grenades.hasAny());

		// North past the rifle crate (6, 26) to the grenade crate (8, 26), until its pick-up is taken.
		Harness.walkUntilHeld(game, Canvas.UP, grenades, 5000);
		assertEquals(1, grenades.hp);
		Harness.run(game, 1000);

		// 0 switches past the empty slots to the grenades.
		Harness.press(game, Canvas.KEY_NUM0);
		assertEquals(4, player.currentMove.attack);

		// Facing north with nothing on the line, the aim point is 24 units ahead.
		assertNull(player.getTarget());
		int aimX = player.getX(), aimZ = player.getZ();
		// Positions are 16.16 fixed point: 24 << 16 is 24 units north (smaller z), checked to
		// within one unit.
		assertEquals(player.z - (24 << 16), aimZ, 1 << 16);
		Harness.press(game, Harness.SELECT);
		Enemy grenade = null;
		// Polls in 50 ms steps, for at most two seconds, until the thrown object shows up.
		for (int t = 0; t < 2000 && grenade == null; t += 50) {
			Harness.run(game, 50);
			grenade = Harness.find(mission, 68);
		}
		assertNotNull(grenade);
		int[] at = new int[3];
		// The position is saved before each step, so once the object is gone, the array holds
		// where it last was.
		for (int t = 0; t < 3000 && Harness.find(mission, 68) == grenade; t += 50) {
			at[0] = grenade.x;
			at[2] = grenade.z;
			Harness.run(game, 50);
		}
		assertNull(Harness.find(mission, 68));
		assertEquals(aimX, at[0], 1 << 16);
		assertEquals(aimZ, at[2], 1 << 16);
		Enemy blast = Harness.find(mission, 79);
		assertNotNull(blast);
		assertEquals(aimZ, blast.z, 1 << 16);

		// The last grenade gone, the player holds the default weapon again and is out of reach.
		assertFalse(grenades.hasAny());
		assertEquals(0, player.currentMove.attack);
		// Full health shows the blast at the aim point did not reach the player.
		assertEquals(player.hpMax, player.health);
	}
}
