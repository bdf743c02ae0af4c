package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: mission 0 played by keys: walk, hit a wall, shoot a soldier down, reload, clear, exit. */
public class MissionJobTest {

	private static void hold(Game game, int action, int ms) {
		int key = Harness.key(game, action);
		game.keyPressed(key);
		Harness.run(game, ms);
		game.keyReleased(key);
	}

	private static boolean down(GameConfig mission, Enemy2 e) {
		return !mission.enemy2s.contains(e) || e.isRemovable() || e.isRemoved();
	}

	@Test
	public void playMissionZeroToItsEnd() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		Walkable player = mission.player;
		assertEquals(6 << 16, player.x);

		// Left runs into the border wall (x 0..2) and stops there.
		hold(game, Canvas.LEFT, 1500);
		int stopped = player.x;
		assertTrue(stopped < 6 << 16 && stopped > 2 << 16);
		hold(game, Canvas.LEFT, 500);
		assertEquals(stopped, player.x);

		// Six units north of soldier 33 (30, 26), facing south with one press: it is the target.
		player.setPosition(30 << 16, 0, 20 << 16);
		hold(game, Canvas.DOWN, 50);
		Harness.run(game, 50);
		assertTrue(player.getTarget() instanceof Enemy2);
		Enemy2 soldier = (Enemy2) player.getTarget();
		assertTrue(soldier.isFlying());
		Stats pistol = player.currentMove;
		assertEquals(pistol.maxHp, pistol.hp);
		for (int i = 0; i < 40 && !down(mission, soldier); i++) {
			Harness.press(game, Harness.SELECT);
			Harness.run(game, 400);
		}
		assertTrue("the soldier went down", down(mission, soldier));
		assertTrue(pistol.hp < pistol.maxHp);

		// Firing the magazine empty starts the reload; the endless reserve refills it.
		for (int i = 0; i < 40 && pistol.hp > 0; i++) {
			Harness.press(game, Harness.SELECT);
			Harness.run(game, 400);
		}
		assertEquals(0, pistol.hp);
		for (int t = 0; t < 3000 && !player.isRecovering(); t += 50) {
			Harness.run(game, 50);   // a hit stun may hold the reload back
		}
		assertTrue(player.isRecovering());
		assertEquals(0, pistol.hp);
		for (int t = 0; t < pistol.gold + 3000 && pistol.hp < pistol.maxHp; t += 50) {
			Harness.run(game, 50);
		}
		assertEquals(pistol.maxHp, pistol.hp);

		// Shooting the other two is left to chance, so they take a lethal hit from the player the
		// way a shot delivers it (their own onCollide).
		for (int i = mission.enemy2s.size() - 1; i >= 0; i--) {
			Enemy2 e = (Enemy2) mission.enemy2s.elementAt(i);
			if (e.isFlying() && !down(mission, e)) {
				e.onCollide(1000, 1, player);
			}
		}
		for (int t = 0; t < 5000 && Harness.intField(mission, "stage") == 0; t += 50) {
			Harness.run(game, 50);
		}
		assertEquals(1, Harness.intField(mission, "stage"));

		// Stage 1 ends in the exit cell, x 36..40, z 2..6: east along the open row, then north.
		int east = Harness.key(game, Canvas.RIGHT), north = Harness.key(game, Canvas.UP);
		game.keyPressed(east);
		for (int t = 0; t < 3000 && player.x < 37 << 16; t += 50) {
			Harness.run(game, 50);
		}
		game.keyReleased(east);
		assertFalse(mission.hasOverlay());
		game.keyPressed(north);
		for (int t = 0; t < 3000 && !mission.hasOverlay(); t += 50) {
			Harness.run(game, 50);
		}
		game.keyReleased(north);
		assertTrue(mission.hasOverlay());
		assertTrue(player.x >= 36 << 16 && player.z <= 6 << 16);

		Harness.runUntil(game, MenuScreen.class, 4000);
		assertTrue(game.current instanceof MenuScreen);
		assertEquals(5, Harness.intField(game.current, "state"));
		assertTrue(game.levels[0] > 0);
		assertEquals("soldiers met", 4, game.extras[0]);
		assertEquals(1, game.count);
		// Soldier 33 and the two hit at the end of stage 0 all went down before the exit.
		assertEquals("soldiers brought down", 3, game.cells[0]);
	}
}
