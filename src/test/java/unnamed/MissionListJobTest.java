package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The mission list moves over entries 0..unlocked and plays the chosen mission; mission 0 won
 * opens mission 1, which is then played by keys to its end.
 */
public class MissionListJobTest {

	@Test
	public void winTheFirstMissionThenChooseAndWinTheSecond() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		MenuScreen menu = (MenuScreen) game.current;
		Harness.press(game, Harness.SELECT);
		Harness.run(game, 400);
		assertEquals(5, Harness.intField(menu, "state"));
		assertEquals(0, game.unlocked);
		// The list opens on entry 0 while unlocked is 0.
		assertEquals(0, Harness.intField(menu, "selectedIndex"));

		// Only mission 0 is open: down stays on it.
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		// Down cannot pass entry unlocked, so with one entry the cursor stays put.
		assertEquals(0, Harness.intField(menu, "selectedIndex"));

		// Winning it opens mission 1, and the list comes back on the new entry.
		Harness.press(game, Harness.SELECT);
		Harness.runUntil(game, GameConfig.class, 3000);
		Harness.run(game, 4000);
		Harness.winMissionZero(game);
		assertSame(menu, game.current);
		assertEquals(5, Harness.intField(menu, "state"));
		assertEquals(1, game.unlocked);
		assertEquals(1, Harness.intField(menu, "selectedIndex"));
		Harness.run(game, 400);
		// With two entries the cursor wraps both ways: down from 1 goes to 0, and up from 0 goes
		// to 1.
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		assertEquals(0, Harness.intField(menu, "selectedIndex"));
		Harness.press(game, Harness.key(game, Canvas.UP));
		assertEquals(1, Harness.intField(menu, "selectedIndex"));

		// The preview's marker eases to the selected entry's point on the map.
		Harness.run(game, 1000);
		// After 1 s the easing has landed exactly on the target point, not just near it.
		assertEquals(game.animations.originX(10, 0, 1), Harness.intField(menu, "currentX"));
		assertEquals(game.animations.originY(10, 0, 1), Harness.intField(menu, "currentY"));

		Harness.press(game, Harness.SELECT);
		// Selecting stores the index and mode and makes the mission current at once, without a
		// tick.
		assertEquals(1, game.lastIndex);
		assertEquals(5, game.pendingMode);
		assertEquals(8, Harness.intField(menu, "state"));
		assertTrue(game.current instanceof GameConfig);
		GameConfig mission = (GameConfig) game.current;
		Walkable player = mission.player;
		Harness.run(game, 4000);

		// Stage 0: the demolition charge from the crate at (6, 26) takes the radio (32, 22) down.
		Harness.walk(game, Canvas.UP, 28 << 16);
		// The walk north passes the crate, so weapon 2 is already held.
		assertTrue(game.getStats(2).hasAny());
		Harness.walk(game, Canvas.RIGHT, 32 << 16);
		Harness.hold(game, Canvas.UP, 50);
		Harness.press(game, Canvas.KEY_NUM0);
		assertEquals(2, player.currentMove.attack);
		// The stage is passed so firing stops as soon as stage 0 ends.
		fireAt(game, mission, Harness.find(mission, 13), 0);
		assertEquals(1, Harness.intField(mission, "stage"));

		// Stage 1 places the launcher crate (30, 18); the turret (26, 38) takes only its rounds.
		Harness.walkUntilHeld(game, Canvas.UP, game.getStats(3), 3000);
		assertEquals(3, player.currentMove.attack);
		Harness.walk(game, Canvas.LEFT, 27 << 16);
		Harness.hold(game, Canvas.DOWN, 50);
		Enemy2 turret = (Enemy2) Harness.first(mission.enemy2s, 39);
		fireAt(game, mission, turret, 1);
		assertTrue("the turret went down", !mission.enemy2s.contains(turret));

		// Its two soldiers are left to chance, as in mission 0; then the mission is won.
		Harness.bringDownSoldiers(mission);
		Harness.runUntil(game, MenuScreen.class, 8000);
		assertSame(menu, game.current);
		assertEquals(5, Harness.intField(menu, "state"));
		assertTrue(game.bestScores[1] > 0);
		// Winning mission 1 leaves unlocked at 1 here.
		assertEquals(1, game.unlocked);
	}

	/** Fires while the target is aimed at, until it leaves play or the stage moves on; at most 15 s. */
	private static void fireAt(Game game, GameConfig mission, Entity2 target, int stage) throws Exception {
		// At most 75 rounds of 200 ms. Both lists are checked because the target may be an Enemy
		// or an Enemy2.
		for (int t = 0; t < 15000 && Harness.intField(mission, "stage") == stage
				&& (mission.enemies.contains(target) || mission.enemy2s.contains(target)); t += 200) {
			// Fire only while aimed at the target; otherwise just let time pass.
			if (mission.player.getTarget() == target) {
				Harness.press(game, Harness.SELECT);
			}
			Harness.run(game, 200);
		}
	}
}
