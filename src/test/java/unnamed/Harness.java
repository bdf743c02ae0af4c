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
		// Headless.main does not return while the MIDlet runs, so it gets its own daemon thread
		// that will not hold the JVM open.
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "game.MOHApp" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		// Waits at most 30 s of wall time for the first screen.
		long until = System.currentTimeMillis() + 30000;
		while ((Game.getInstance() == null || Game.getInstance().current == null) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		Game game = Game.getInstance();
		// Stops the game's own frame loop. The sleep gives that thread time to see the flag before
		// the test drives tick by hand.
		game.running = false;
		Thread.sleep(300);
		// Every paint draws into this offscreen image of the canvas size, and pixel() reads it
		// back.
		image = Image.createImage(game.getWidth(), game.getHeight());
		return game;
	}

	/** Runs ms of game time in 50 ms frames, painting every frame. */
	static void run(Game game, int ms) {
		// Steps are fixed at 50 ms, so a length that is not a multiple of 50 rounds up: 60 ms runs
		// two frames.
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

	/** The colour (0xRRGGBB) of a pixel of the last frame painted. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	/** A key press and release, then one frame. */
	static void press(Game game, int keyCode) {
		// Both handlers run before the frame, so the key is never held across a tick.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		run(game, 50);
	}

	/**
	 * Maps a game action to the device key code; soft keys and SELECT are passed as raw codes
	 * instead.
	 */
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
		// Up to 20 s of game time for the splash and loading.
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
		// 4 s carries the mission past its zone timeline.
		run(game, 4000);
		return (GameConfig) game.current;
	}

	/** Holds the key of a game action for ms of game time, then lets it go. */
	static void hold(Game game, int action, int ms) {
		int key = key(game, action);
		game.keyPressed(key);
		run(game, ms);
		game.keyReleased(key);
	}

	/**
	 * Walks the player with the key of a game action until its x (left, right) or z (up, down)
	 * passes the 16.16 value to, or the mission ends; at most 8 s.
	 */
	static void walk(Game game, int action, int to) {
		GameConfig mission = (GameConfig) game.current;
		Walkable p = mission.player;
		int key = key(game, action);
		game.keyPressed(key);
		// Also stops as soon as an overlay shows, i.e. the mission has ended.
		for (int t = 0; t < 8000 && !mission.hasOverlay(); t += 50) {
			// Any action other than RIGHT, LEFT or DOWN is handled as UP, which stops once z falls
			// to the target.
			if (action == Canvas.RIGHT ? p.x >= to : action == Canvas.LEFT ? p.x <= to
					: action == Canvas.DOWN ? p.z >= to : p.z <= to) {
				break;
			}
			run(game, 50);
		}
		game.keyReleased(key);
	}

	/** Walks with the key of a game action until a crate's pick-up fills the slot; at most ms. */
	static void walkUntilHeld(Game game, int action, Stats slot, int ms) {
		int key = key(game, action);
		game.keyPressed(key);
		for (int t = 0; t < ms && !slot.hasAny(); t += 50) {
			run(game, 50);
		}
		game.keyReleased(key);
	}

	/** Hostile soldiers still up take a lethal hit from the player, the way a shot delivers it. */
	static void bringDownSoldiers(GameConfig mission) {
		// Walks backwards, so a soldier dropping out of the list on its hit would not make the
		// loop skip the next one.
		for (int i = mission.enemy2s.size() - 1; i >= 0; i--) {
			Enemy2 e = (Enemy2) mission.enemy2s.elementAt(i);
			if (e.isFlying() && !e.isRemovable() && !e.isRemoved()) {
				e.onCollide(1000, 1, mission.player);
			}
		}
	}

	/**
	 * Mission 0 from its start back to the mission list: its soldiers brought down, then by keys
	 * east along the bottom row, north past the mine and east into the exit cell (36..40, 2..6).
	 */
	static void winMissionZero(Game game) throws Exception {
		GameConfig mission = (GameConfig) game.current;
		bringDownSoldiers(mission);
		// Waits at most 5 s for the stage to move on from 0.
		for (int t = 0; t < 5000 && intField(mission, "stage") == 0; t += 50) {
			run(game, 50);
		}
		// Positions are 16.16: 27 << 16 is 27 units.
		walk(game, Canvas.RIGHT, 27 << 16);
		walk(game, Canvas.UP, 5 << 16);
		walk(game, Canvas.RIGHT, 38 << 16);
		runUntil(game, MenuScreen.class, 5000);
	}

	/** The first object of the mission with this type, or null. */
	static Enemy find(GameConfig mission, int type) {
		return (Enemy) first(mission.enemies, type);
	}

	/** The first entry of one of the mission's lists (objects or soldiers) with this type, or null. */
	static Entity first(java.util.Vector list, int type) {
		for (int i = 0; i < list.size(); i++) {
			Entity e = (Entity) list.elementAt(i);
			// The type is matched against collision.value.
			if (e.collision.value == type) {
				return e;
			}
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses.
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
		// Both must hold: the context gone and some other MIDlet current.
		return org.microemu.MIDletBridge.getMIDletContext(game.MOHApp.instance) == null
				&& org.microemu.MIDletBridge.getCurrentMIDlet() != game.MOHApp.instance;
	}
}
