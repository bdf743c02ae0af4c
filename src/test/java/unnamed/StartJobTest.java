/*
 * Takes the MIDlet from launch to the main menu by keys and time. Each Harness.run advances the
 * game by the given milliseconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts on the sound question; yes turns sound on and loading reaches the menu.
 * Back during the splash frames and the loading changes nothing.
 */
public class StartJobTest {

	@Test
	public void soundQuestionThenSplashAndLoadingReachTheMenu() throws Exception {
		Game game = Harness.start();
		assertTrue(game.current instanceof SplashScreen);
		// Splash state 0 is the sound question.
		Harness.run(game, 400);
		assertEquals(0, ((Integer) Harness.field(game.current, "state")).intValue());

		// The right soft key is the yes answer.
		Harness.press(game, Harness.RIGHT_SOFT);
		assertTrue(game.sound.enabled);
		Harness.run(game, 1000);
		assertEquals(2, ((Integer) Harness.field(game.current, "state")).intValue());
		// The CLEAR after each splash state does not move it on. States 2, 3 and 4 are reached
		// only as time passes.
		Harness.press(game, Harness.CLEAR);
		Harness.run(game, 3000);
		assertEquals(3, ((Integer) Harness.field(game.current, "state")).intValue());
		Harness.press(game, Harness.CLEAR);
		Harness.run(game, 3000);
		assertEquals(4, ((Integer) Harness.field(game.current, "state")).intValue());
		Harness.press(game, Harness.CLEAR);

		Harness.runUntil(game, MenuScreen.class, 20000);
		assertTrue(game.current instanceof MenuScreen);
		// Reaching the menu means the mission config and the animations used by the timeline and
		// the menu have been loaded.
		assertNotNull(GameConfig.configData);
		assertNotNull("timeline actor animations are loaded", game.animations.get(20));
		assertTrue("menu group is loaded on entering the menu", game.animations.widthOf(10, 0) > 0);
	}
}
