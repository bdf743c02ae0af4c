package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import game.MOHApp;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu lists its entries (no 32 with sound declined), wraps, acts by entry code, backs out. */
public class MenuJobTest {

	@Test
	public void entriesWrapSelectAndBack() throws Exception {
		Game game = Harness.start();
		Harness.run(game, 400);
		Harness.press(game, Harness.LEFT_SOFT);               // "Enable sound?" No: no entry 32
		Harness.runUntil(game, MenuScreen.class, 20000);
		Harness.run(game, 400);
		MenuScreen menu = (MenuScreen) game.current;
		assertEquals(1, Harness.intField(menu, "state"));
		assertFalse(game.sound.enabled);
		assertFalse(MOHApp.instance.soundOn);
		// With sound declined the list has five entries, so index 4 is the last one and the cursor
		// wraps between 0 and 4.
		assertArrayEquals(new short[] { 24, 29, 30, 31, 17 }, (short[]) Harness.field(menu, "menuItems"));
		assertEquals(0, Harness.intField(menu, "menuCursor"));

		// Up from index 0 wraps to 4, and down from 4 wraps back to 0.
		Harness.press(game, Harness.key(game, Canvas.UP));
		assertEquals(4, Harness.intField(menu, "menuCursor"));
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

		// The 400 ms run lets the queued state 9 open before clear is pressed. Clear then returns
		// to state 1 with soft key label 7.
		Harness.run(game, 400);
		Harness.press(game, Harness.CLEAR);
		assertEquals(1, Harness.intField(menu, "state"));
		assertEquals(7, Harness.intField(game, "softLeft"));

		// Back (the left soft key, label 7) opens the exit question.
		Harness.press(game, Harness.LEFT_SOFT);
		assertEquals(6, Harness.intField(menu, "state"));
		// returnState holds state 1, the state the exit question was opened from.
		assertEquals(35, Harness.intField(game, "wrapId"));
		assertEquals(1, Harness.intField(menu, "returnState"));
	}
}
