package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back on the sound question asks "Continue?"; No ends the MIDlet. */
public class LeaveJobTest {

	@Test
	public void backThenNoEndsTheMidlet() throws Exception {
		Game game = Harness.start();
		Widget splash = game.current;
		Harness.run(game, 400);
		// State 0 is the sound question.
		assertEquals(0, Harness.intField(splash, "state"));

		// CLEAR is back; 800 ms gives the "Continue?" question time to come up.
		Harness.press(game, Harness.CLEAR);
		Harness.run(game, 800);
		assertEquals(1, Harness.intField(splash, "state"));
		assertEquals(34, Harness.intField(game, "wrapId"));
		assertEquals(10, Harness.intField(game, "softLeft"));
		assertEquals(9, Harness.intField(game, "softRight"));

		assertFalse(Harness.ended());
		// The key's tick hands "No" to the screen (visible) and then ticks it, which quits.
		Harness.press(game, Harness.LEFT_SOFT);
		assertTrue(splash.visible);
		assertFalse(game.running);
		assertTrue("MicroEmulator saw notifyDestroyed", Harness.ended());
		// Quitting does not replace the current screen.
		assertSame(splash, game.current);
	}
}
