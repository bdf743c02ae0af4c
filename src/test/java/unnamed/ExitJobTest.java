/*
 * Drives the main menu through the exit question twice, once from the left softkey and once from
 * the list's last entry. It checks the menu state, the softkey labels and that the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menu's exit question: No returns where it came from, Yes ends the MIDlet. */
public class ExitJobTest {

	@Test
	public void noReturnsAndYesEndsTheMidlet() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		MenuScreen menu = (MenuScreen) game.current;
		Harness.press(game, Harness.key(game, Canvas.DOWN));

		Harness.press(game, Harness.LEFT_SOFT);
		assertEquals(6, Harness.intField(menu, "state"));
		assertEquals(35, Harness.intField(game, "wrapId"));
		assertEquals(10, Harness.intField(game, "softLeft"));
		assertEquals(9, Harness.intField(game, "softRight"));

		// No puts the menu back in state 1 with the cursor still on entry 1, where the DOWN press
		// left it.
		Harness.press(game, Harness.LEFT_SOFT);
		assertEquals(1, Harness.intField(menu, "state"));
		assertEquals(1, Harness.intField(menu, "menuCursor"));
		assertEquals(7, Harness.intField(game, "softLeft"));

		// The last entry (17, reached by wrapping up twice) asks the same question.
		Harness.press(game, Harness.key(game, Canvas.UP));
		Harness.press(game, Harness.key(game, Canvas.UP));
		Harness.press(game, Harness.SELECT);
		assertEquals(6, Harness.intField(menu, "state"));
		assertFalse(Harness.ended());
		// Yes clears game.running and disables sound, and then the emulator sees the MIDlet
		// destroyed.
		Harness.press(game, Harness.RIGHT_SOFT);
		assertTrue(menu.visible);
		assertFalse(game.running);
		assertFalse(game.sound.enabled);
		assertTrue("MicroEmulator saw notifyDestroyed", Harness.ended());
	}
}
