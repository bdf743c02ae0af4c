package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The paged more-games list (entry 31) and the owner pages of entries 29 and 30. */
public class PagesJobTest {

	@Test
	public void pagedListAndOwnerPages() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		MenuScreen menu = (MenuScreen) game.current;
		int down = Harness.key(game, Canvas.DOWN);
		// Three downs from entry 24 land on entry 31 in the list 24, 29, 30, 31, 17.
		for (int i = 0; i < 3; i++) {
			Harness.press(game, down);
		}
		Harness.press(game, Harness.SELECT);
		assertEquals(3, Harness.intField(menu, "state"));
		assertEquals(30, game.totalItems);
		int perPage = Harness.intField(menu, "itemsPerPage");
		assertTrue(perPage > 0);
		int pages = Harness.intField(menu, "pageCount");
		// Ceiling division, e.g. 30 items at 8 a page: 29 / 8 + 1 = 4 pages.
		assertEquals((game.totalItems - 1) / perPage + 1, pages);
		assertTrue("the shipped list takes more than one page", pages > 1);

		// The panel is centred like the rows it frames: its top edge leaves equal margins.
		Image shot = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(shot.getGraphics());
		int[] edge = new int[game.getWidth()];
		// One screen row is read, 8 px below the height of animation 13 frame 0.
		shot.getRGB(edge, 0, edge.length, 0, game.animations.heightOf(13, 0) + 8, edge.length, 1);
		int first = 0, last = edge.length - 1;
		// first and last are the outermost pixels that differ from the row's left pixel.
		while (edge[first] == edge[0]) {
			first++;
		}
		while (edge[last] == edge[0]) {
			last--;
		}
		// Equal margins mean first + last == width - 1, e.g. 10 + 229 on a 240 px screen.
		assertEquals(edge.length - 1, first + last);

		// Right stops on the last page and left on the first.
		int left = Harness.key(game, Canvas.LEFT), right = Harness.key(game, Canvas.RIGHT);
		// pages presses are one more than needed, so the last press checks the stop.
		for (int i = 0; i < pages; i++) {
			Harness.press(game, right);
		}
		assertEquals(pages - 1, Harness.intField(menu, "currentPage"));
		for (int i = 0; i < pages; i++) {
			Harness.press(game, left);
		}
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
		// A number key goes to the page and does not leave state 2.
		Harness.press(game, Canvas.KEY_NUM5);
		assertEquals(2, Harness.intField(menu, "state"));
		Harness.press(game, Harness.LEFT_SOFT);
		// exitCode is 0 while the page is open and -1 once it is left.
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
