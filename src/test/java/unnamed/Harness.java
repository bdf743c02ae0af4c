package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's headless mode inside the test JVM (one per test class) and
 * then drives its frames by hand: the frame thread is stopped once the first screen is up, and the
 * test calls Game.tick, the key handlers and paint itself.
 */
final class Harness {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, CLEAR = -8;

	private static Image image;

	static Game start() throws Exception {
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "game.MOHApp" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		long until = System.currentTimeMillis() + 30000;
		while ((Game.getInstance() == null || Game.getInstance().current == null) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		Game game = Game.getInstance();
		game.running = false;
		Thread.sleep(300);
		image = Image.createImage(game.getWidth(), game.getHeight());
		return game;
	}

	/** Runs ms of game time in 50 ms frames, painting every frame. */
	static void run(Game game, int ms) {
		for (int t = 0; t < ms; t += 50) {
			game.tick(50);
			paint(game);
		}
	}

	static void paint(Game game) {
		Graphics g = image.getGraphics();
		g.setClip(0, 0, game.getWidth(), game.getHeight());
		game.paint(g);
	}

	/** A key press and release, then one frame. */
	static void press(Game game, int keyCode) {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		run(game, 50);
	}

	static int key(Game game, int action) {
		return game.getKeyCode(action);
	}

	static void runUntil(Game game, Class screen, int maxMs) {
		for (int t = 0; t < maxMs && !screen.isInstance(game.current); t += 50) {
			run(game, 50);
		}
	}

	/** Answers the sound question with yes and runs the splash and loading into the main menu. */
	static void toMenu(Game game) {
		run(game, 400);
		press(game, RIGHT_SOFT);
		runUntil(game, MenuScreen.class, 20000);
		run(game, 400);
	}

	/** From the main menu into mission n, past its zone timeline. */
	static GameConfig toMission(Game game, int n) {
		press(game, SELECT);
		run(game, 400);
		for (int i = 0; i < n; i++) {
			press(game, key(game, Canvas.DOWN));
		}
		press(game, SELECT);
		runUntil(game, GameConfig.class, 3000);
		run(game, 4000);
		return (GameConfig) game.current;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A numeric private field (the screens keep their state as int or byte). */
	static int intField(Object o, String name) throws Exception {
		return ((Number) field(o, name)).intValue();
	}

	/**
	 * True once MicroEmulator has ended the MIDlet: notifyDestroyed drops its context and the
	 * emulator makes its launcher the current MIDlet.
	 */
	static boolean ended() {
		return org.microemu.MIDletBridge.getMIDletContext(game.MOHApp.instance) == null
				&& org.microemu.MIDletBridge.getCurrentMIDlet() != game.MOHApp.instance;
	}
}
