package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A player who dies ends the mission, and play returns to the mission list. */
public class MissionLossJobTest {

	@Test
	public void steppingOnTheMineEndsMissionZero() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		Walkable player = mission.player;

		// East along the bottom row, then north onto the mine at (22, 30).
		Harness.walk(game, Canvas.RIGHT, 22 << 16);
		int north = Harness.key(game, Canvas.UP);
		game.keyPressed(north);
		// North is held for at most 3 s and released as soon as the player is removable.
		for (int t = 0; t < 3000 && !player.isRemovable(); t += 50) {
			Harness.run(game, 50);
		}
		game.keyReleased(north);
		assertTrue("the blast brought the player down", player.isRemovable());

		Harness.runUntil(game, MenuScreen.class, 8000);
		assertTrue(game.current instanceof MenuScreen);
		assertEquals(5, Harness.intField(game.current, "state"));
		// A loss unlocks nothing and scores 0, yet the soldiers met are still counted.
		assertEquals(0, game.unlocked);
		assertEquals(0, game.bestScores[0]);
		assertEquals("soldiers met", 3, game.soldiersMet[0]);
	}
}
