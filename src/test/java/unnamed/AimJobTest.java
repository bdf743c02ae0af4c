package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * With two soldiers nearly in line, the target the line of fire picks does not turn the
 * line onto the other one, so it holds from frame to frame and a hit state ends.
 */
public class AimJobTest {

	@Test
	public void twoSoldiersInLineKeepOneTarget() throws Exception {
		Game game = Harness.start();
		// The soldiers shoot at random; a fixed seed makes the run the same each time.
		((java.util.Random) Harness.field(game, "random")).setSeed(1);
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		Walkable player = mission.player;

		// East along the bottom row, north to z 23, then one step south-east: the player faces
		// 45 degrees.
		Harness.walk(game, Canvas.RIGHT, 26 << 16);
		Harness.walk(game, Canvas.UP, 23 << 16);
		int east = Harness.key(game, Canvas.RIGHT), south = Harness.key(game, Canvas.DOWN);
		game.keyPressed(east);
		game.keyPressed(south);
		// Both keys held for one 50 ms frame turn the facing to the diagonal.
		Harness.run(game, 50);
		game.keyReleased(east);
		game.keyReleased(south);

		// Soldier 33 about 9 units off at 49.4 degrees, and a second one a unit beside it at 44.9.
		Enemy2 first = (Enemy2) Harness.first(mission.enemy2s, 33);
		// In 16.16 the first soldier sits about 6.97 units along x and 5.97 along z from the
		// player. The second sits at 5.97 and 5.98.
		first.setPosition(player.x + 456786, first.y, player.z + 391250);
		mission.spawn(33, player.x + 391250, first.y, player.z + 391905, 0);

		Object target = player.getTarget();
		int swaps = 0, hit = 0, longestHit = 0;
		// 8000 ms in 50 ms frames is 160 frames.
		for (int t = 0; t < 8000; t += 50) {
			Harness.run(game, 50);
			if (player.getTarget() != target) {
				target = player.getTarget();
				swaps++;
			}
			// targetIndex 10 is taken as the hit state. hit holds how long it has lasted without a
			// break.
			hit = player.targetIndex == 10 ? hit + 50 : 0;
			longestHit = Math.max(longestHit, hit);
		}
		assertTrue("the target swapped " + swaps + " times", swaps < 20);
		// The hit state must happen at least once, and each time end within 1.5 s.
		assertTrue("a hit state lasted " + longestHit + " ms", longestHit > 0 && longestHit <= 1500);
	}
}
