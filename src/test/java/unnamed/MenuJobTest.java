package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.MOHApp;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the main menu lists its entries, wraps up and down, acts by entry code and backs out. */
public class MenuJobTest {

	@Test
	public void entriesWrapSelectAndBack() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		MenuScreen menu = (MenuScreen) game.current;
		assertEquals(1, Harness.intField(menu, "state"));
		assertTrue(MOHApp.instance.soundOn);
		assertArrayEquals(new short[] { 24, 29, 30, 31, 32, 17 }, (short[]) Harness.field(menu, "menuItems"));
		assertEquals(0, Harness.intField(menu, "menuCursor"));

		Harness.press(game, Harness.key(game, Canvas.UP));
		assertEquals(5, Harness.intField(menu, "menuCursor"));
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		assertEquals(0, Harness.intField(menu, "menuCursor"));
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		assertEquals(1, Harness.intField(menu, "menuCursor"));
		Harness.press(game, Harness.key(game, Canvas.UP));
		assertEquals(0, Harness.intField(menu, "menuCursor"));

		// Entry 24 queues the mission list (pendingState), which the tick's update then opens.
		Harness.press(game, Harness.SELECT);
		assertEquals(5, Harness.intField(menu, "state"));
		assertEquals(9, Harness.intField(menu, "pendingState"));

		Harness.run(game, 400);
		Harness.press(game, Harness.CLEAR);
		assertEquals(1, Harness.intField(menu, "state"));
		assertEquals(7, Harness.intField(game, "softLeft"));

		// Back (the left soft key, label 7) opens the exit question.
		Harness.press(game, Harness.LEFT_SOFT);
		assertEquals(6, Harness.intField(menu, "state"));
		assertEquals(35, Harness.intField(game, "wrapId"));
		assertEquals(1, Harness.intField(menu, "returnState"));
	}
}
