package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: the mission list moves over entries 0..count and plays the chosen mission. */
public class MissionListJobTest {

	@Test
	public void chooseTheSecondMission() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		MenuScreen menu = (MenuScreen) game.current;
		Harness.press(game, Harness.SELECT);
		Harness.run(game, 400);
		assertEquals(5, Harness.intField(menu, "state"));
		assertEquals(0, game.count);
		assertEquals(0, Harness.intField(menu, "selectedIndex"));

		// Only mission 0 is open: up and down stay on it.
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		assertEquals(0, Harness.intField(menu, "selectedIndex"));

		game.count = 1;
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		assertEquals(1, Harness.intField(menu, "selectedIndex"));
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		assertEquals(0, Harness.intField(menu, "selectedIndex"));
		Harness.press(game, Harness.key(game, Canvas.UP));
		assertEquals(1, Harness.intField(menu, "selectedIndex"));

		// The preview's marker eases to the selected entry's point on the map.
		Harness.run(game, 1000);
		assertEquals(game.animations.originX(10, 0, 1), Harness.intField(menu, "currentX"));
		assertEquals(game.animations.originY(10, 0, 1), Harness.intField(menu, "currentY"));

		Harness.press(game, Harness.SELECT);
		assertEquals(1, game.lastIndex);
		assertEquals(1, game.startIndex);
		assertEquals(5, game.pendingMode);
		assertEquals(8, Harness.intField(menu, "state"));
		assertTrue(game.current instanceof GameConfig);

		// Mission 1 is built from level 73: its turret (type 39) stands among the soldiers.
		GameConfig mission = (GameConfig) game.current;
		boolean turret = false;
		for (int i = 0; i < mission.enemy2s.size(); i++) {
			turret |= ((Enemy2) mission.enemy2s.elementAt(i)).collision.value == 39;
		}
		assertTrue(turret);
	}
}
