package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Mission 0 played by keys: walk, hit a wall, take the crates' pick-ups, light the barrel,
 * shoot a soldier down, reload, clear, exit.
 */
public class MissionJobTest {

	/**
	 * A soldier counts as down once it has left enemy2s or is marked removable or removed, so the
	 * loop stops whichever way the kill is recorded.
	 */
	private static boolean down(GameConfig mission, Enemy2 e) {
		return !mission.enemy2s.contains(e) || e.isRemovable() || e.isRemoved();
	}

	/**
	 * Only true while the entity is still listed and keeps the given collision value.
	 */
	private static boolean inPlay(GameConfig mission, Enemy e, int type) {
		return mission.enemies.contains(e) && e.collision.value == type;
	}

	@Test
	public void playMissionZeroToItsEnd() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		Walkable player = mission.player;
		// Positions are 16.16 fixed point: 6 << 16 is cell 6, or 393216.
		assertEquals(6 << 16, player.x);

		// Left runs into the border wall (x 0..2) and stops there.
		Harness.hold(game, Canvas.LEFT, 1500);
		int stopped = player.x;
		// It moved left but stopped before the wall cells 0..2.
		assertTrue(stopped < 6 << 16 && stopped > 2 << 16);
		// Holding left longer must not move it further.
		Harness.hold(game, Canvas.LEFT, 500);
		assertEquals(stopped, player.x);

		// North up the west side to the top row: the crates on the way open and their pick-ups
		// are taken (the rifle becomes the weapon in hand).
		Harness.walk(game, Canvas.UP, 6 << 16);
		assertEquals(1, player.currentMove.attack);

		// Facing east, the barrel at (18, 6) is the target. Shots take its pool below 700, which
		// lights the fuse and its smoke (85).
		Harness.hold(game, Canvas.RIGHT, 50);
		Harness.run(game, 100);
		Enemy barrel = (Enemy) player.getTarget();
		assertEquals(26, barrel.collision.value);
		Enemy smoke = null;
		// At most 60 shots, 250 ms apart, so 15 s of game time.
		for (int i = 0; i < 60 && smoke == null; i++) {
			Harness.press(game, Harness.SELECT);
			Harness.run(game, 250);
			smoke = Harness.find(mission, 85);
		}
		assertNotNull(smoke);
		// The smoke lasts the whole fuse and goes with the blast, which reaches the player.
		int fuse = 0;
		for (; fuse < 5000 && inPlay(mission, barrel, 26); fuse += 50) {
			assertTrue(inPlay(mission, smoke, 85));
			Harness.run(game, 50);
		}
		// The loop steps in 50 ms, so the fuse is measured to 50 ms. It must last more than 2 s
		// and end within 5 s.
		assertTrue(fuse > 2000 && fuse < 5000);
		assertFalse(inPlay(mission, smoke, 85));
		int hurt = player.health;
		assertTrue(hurt < player.hpMax);

		// East to the health crate (12, 6): walking over its pick-up fills the bar at once.
		int east = Harness.key(game, Canvas.RIGHT);
		game.keyPressed(east);
		// East is held until health changes, for at most 3 s.
		for (int t = 0; t < 3000 && player.health == hurt; t += 50) {
			Harness.run(game, 50);
		}
		game.keyReleased(east);
		assertEquals(player.hpMax, player.health);

		// East along the top row, then south until a soldier is the target.
		Harness.walk(game, Canvas.RIGHT, 28 << 16);
		int south = Harness.key(game, Canvas.DOWN);
		game.keyPressed(south);
		for (int t = 0; t < 3000 && !(player.getTarget() instanceof Enemy2); t += 50) {
			Harness.run(game, 50);
		}
		game.keyReleased(south);
		assertTrue(player.getTarget() instanceof Enemy2);
		Enemy2 soldier = (Enemy2) player.getTarget();
		assertTrue(soldier.isFlying());
		Stats rifle = player.currentMove;
		int rounds = rifle.hp;
		// At most 40 shots, 400 ms apart.
		for (int i = 0; i < 40 && !down(mission, soldier); i++) {
			if (player.getTarget() != soldier) {
				// It stepped off the line of fire: line up with it again, facing south.
				Harness.walk(game, soldier.x > player.x ? Canvas.RIGHT : Canvas.LEFT, soldier.x);
				Harness.hold(game, Canvas.DOWN, 50);
			}
			Harness.press(game, Harness.SELECT);
			Harness.run(game, 400);
		}
		assertTrue("the soldier went down", down(mission, soldier));
		// At least one round left the magazine.
		assertTrue(rifle.hp < rounds);

		// Firing the magazine empty starts the reload, which refills it from the reserve.
		for (int i = 0; i < 60 && rifle.hp > 0; i++) {
			Harness.press(game, Harness.SELECT);
			Harness.run(game, 400);
		}
		assertEquals(0, rifle.hp);
		for (int t = 0; t < 3000 && !player.isRecovering(); t += 50) {
			Harness.run(game, 50);   // a hit stun may hold the reload back
		}
		assertTrue(player.isRecovering());
		assertEquals(0, rifle.hp);
		// The wait is bounded by rifle.gold ms plus 3 s.
		for (int t = 0; t < rifle.gold + 3000 && rifle.hp < rifle.maxHp; t += 50) {
			Harness.run(game, 50);
		}
		assertEquals(rifle.maxHp, rifle.hp);

		// Shooting the other two is left to chance, so they take their lethal hit directly.
		Harness.bringDownSoldiers(mission);
		// The stage counter moves from 0 to 1 once the soldiers are down. The wait is up to 5 s.
		for (int t = 0; t < 5000 && Harness.intField(mission, "stage") == 0; t += 50) {
			Harness.run(game, 50);
		}
		assertEquals(1, Harness.intField(mission, "stage"));

		// Stage 1 ends in the exit cell, x 36..40, z 2..6: east along the open row, then north.
		Harness.walk(game, Canvas.RIGHT, 37 << 16);
		// 37 << 16 lies inside x 36..40, but the player is not yet inside z 2..6, so there is no
		// overlay.
		assertFalse(mission.hasOverlay());
		Harness.walk(game, Canvas.UP, 4 << 16);
		assertTrue(mission.hasOverlay());
		assertTrue(player.x >= 36 << 16 && player.z <= 6 << 16);

		Harness.runUntil(game, MenuScreen.class, 4000);
		assertTrue(game.current instanceof MenuScreen);
		assertEquals(5, Harness.intField(game.current, "state"));
		assertTrue(game.bestScores[0] > 0);
		assertEquals("soldiers met", 4, game.soldiersMet[0]);
		assertEquals(1, game.unlocked);
		// The soldier shot and the two hit at the end of stage 0 all went down before the exit.
		assertEquals("soldiers brought down", 3, game.soldiersDown[0]);
	}
}
