package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet: makes the Game canvas current and starts its frame loop. The game ends itself
 * through notifyDestroyed.
 */
public final class MOHApp extends MIDlet {

	public static MOHApp instance;

	/** True while the game's sound is on; the main menu then offers to switch it off (entry 32). */
	public boolean soundOn = true;

	private Game game;

	protected void startApp() {
		// startApp runs again after every pause; the null check keeps a single Game and a single
		// frame thread.
		if (game == null) {
			instance = this;
			game = new Game(this);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		game.pauseAll();
	}

	public void stopSound() {
		soundOn = false;
		// The flag changes with the player, so the menu's sound entry matches what is heard.
		game.sound.setEnabled(false);
	}
}
