package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: the paged more-games list (entry 31) and the owner pages of entries 29 and 30. */
public class PagesJobTest {

	@Test
	public void pagedListAndOwnerPages() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		MenuScreen menu = (MenuScreen) game.current;
		int down = Harness.key(game, Canvas.DOWN);
		for (int i = 0; i < 3; i++) {
			Harness.press(game, down);
		}
		Harness.press(game, Harness.SELECT);
		assertEquals(3, Harness.intField(menu, "state"));
		assertEquals(6, game.totalItems);
		int perPage = Harness.intField(menu, "itemsPerPage");
		assertTrue(perPage > 0);
		assertEquals((game.totalItems - 1) / perPage + 1, Harness.intField(menu, "pageCount"));

		int left = Harness.key(game, Canvas.LEFT), right = Harness.key(game, Canvas.RIGHT);
		int pages = Harness.intField(menu, "pageCount");
		Harness.press(game, right);
		assertEquals(Math.min(1, pages - 1), Harness.intField(menu, "currentPage"));
		// With two pages (as a longer list gives) right stops on the last one and left on the first.
		Field pageCount = MenuScreen.class.getDeclaredField("pageCount");
		pageCount.setAccessible(true);
		pageCount.setByte(menu, (byte) 2);
		Harness.press(game, right);
		Harness.press(game, right);
		assertEquals(1, Harness.intField(menu, "currentPage"));
		Harness.press(game, left);
		Harness.press(game, left);
		assertEquals(0, Harness.intField(menu, "currentPage"));
		Harness.press(game, Harness.CLEAR);
		assertEquals(1, Harness.intField(menu, "state"));

		// Entry 29: Game owns the page; its keys go through pressKey until Back (label 3).
		Harness.press(game, Harness.key(game, Canvas.UP));
		Harness.press(game, Harness.key(game, Canvas.UP));
		Harness.press(game, Harness.SELECT);
		assertEquals(2, Harness.intField(menu, "state"));
		assertEquals(0, game.exitCode);
		assertEquals(80, Harness.intField(game, "wrapId"));
		assertEquals(3, Harness.intField(game, "softLeft"));
		Harness.press(game, Canvas.KEY_NUM5);
		assertEquals(2, Harness.intField(menu, "state"));
		Harness.press(game, Harness.LEFT_SOFT);
		assertEquals(-1, game.exitCode);
		assertEquals(1, Harness.intField(menu, "state"));

		// Entry 30: the same, left with the clear key.
		Harness.press(game, down);
		Harness.press(game, Harness.SELECT);
		assertEquals(4, Harness.intField(menu, "state"));
		assertEquals(0, game.exitCode);
		assertEquals(83, Harness.intField(game, "wrapId"));
		Harness.press(game, Harness.CLEAR);
		assertEquals(-1, game.exitCode);
		assertEquals(1, Harness.intField(menu, "state"));
	}
}
