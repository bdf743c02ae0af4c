package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDP canvas that runs the screens. A frame thread hands the current Widget its pending keys
 * (onKeys), ticks it with the elapsed milliseconds (onTick) and repaints it. Game also owns the
 * archive, fonts, texts, 2-D animations, sound, the fade and the data the menu shows.
 */
public final class Game extends Canvas implements Runnable {

	/** Pairs of {resource id, group mask}; 0x8000000 marks the animations the loading screen reads. */
	public static final int[] resourceTable = {
		141, 0x4000000, 104, 0x4000000,
		143, 0x1000000,
		101, 0x2000000, 102, 0x2000000, 103, 0x2000000, 110, 0x2000000, 111, 0x2000000, 113, 0x2000000,
		120, 0x8000000, 121, 0x8000000, 122, 0x8000000, 123, 0x8000000, 124, 0x8000000
	};
	public final int resourceCount = resourceTable.length >> 1;

	/** Group loaded when the canvas is made: the two splash frames are drawn before loading. */
	private static final int BOOT_GROUP = 0x4000000;
	private static final int TEXTS = 200;           // text table of language n is resource 200 + n
	private static final int FONTS = 12;            // font n is resource 12 + 2n
	private static final String GAMES_LIST = "default";

	public static final int FIRE = 1 << 12, UP = 1 << 13, DOWN = 1 << 14, LEFT = 1 << 15, RIGHT = 1 << 16;
	public static final int SOFT_LEFT = 1 << 17, SOFT_RIGHT = 1 << 18, BACK = 1 << 19;
	private static final int FRAME_MS = 40;
	private static final int FADE_MS = 300;

	/** Glyph index of each character; chars not listed draw as a space. */
	private static final String GLYPHS = "0123456789 !\"#%&'()*+,-./:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001"
			+ "abcdefghijklmnopqrstuvwxyz";

	public static int languageIndex = -1;
	private static Game instance;

	private final MIDlet midlet;
	public final ResourceLoader archive = new ResourceLoader();
	public final AnimationTable animations = new AnimationTable();
	public final Music sound = new Music(archive);
	/** Released by the menu when it closes and reset when its exit question is confirmed. */
	public final Timeline timeline = new Timeline(null);
	public short[] statTable;
	private final Stats[] stats = new Stats[6];

	public int dialogState;
	/** Screen to switch to after this tick: 0 the menu, 1 the mission; -1 none. */
	public int nextScreen = -1;
	public int pendingMode = -1;
	public int exitCode;
	public boolean paused;
	public boolean godMode;

	/** Last unlocked mission; missions 0..unlocked can be chosen. */
	public short unlocked;
	public final int[] bestScores = new int[GameConfig.entries.length];   // best score, 0 = none
	public final int[] soldiersDown = new int[GameConfig.entries.length];    // soldiers brought down
	public final int[] soldiersMet = new int[GameConfig.entries.length];   // soldiers met, -1 = not played
	public short lastIndex;
	public int startIndex;
	public int totalItems;

	private final SplashScreen splash;
	private final MenuScreen menu;
	Widget current;
	private final Object frameLock = new Object();
	volatile boolean running;

	/** Keys held down, and key bits and the soft-key id pressed and not yet consumed. */
	public int held;
	private int pressed;
	private int softId;
	private int softLeft;
	private int softRight;

	private int fadeTime = FADE_MS;
	private boolean fadingOut;
	private final SceneRenderer tint = new SceneRenderer();

	private final MenuItem[] fonts = new MenuItem[4];
	private byte[][] texts = new byte[0][];
	private final Vector wrapped = new Vector();
	private int wrapId;
	private MenuItem wrapFont;
	private int wrapWidth;
	private final byte[] scratch = new byte[48];
	private final Random random = new Random();

	public Game(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);

		Timeline.initPools();
		timeline.allocateSegments(1);
		timeline.addSegment(new EventQueue());

		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = MenuItem.load(archive, FONTS + 2 * i, 1);
		}
		for (int i = 0; i < soldiersMet.length; i++) {
			soldiersMet[i] = -1;
		}
		loadResources(BOOT_GROUP);

		splash = new SplashScreen(this);
		menu = new MenuScreen(this);
	}

	public static final Game getInstance() {
		return instance;
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		synchronized (frameLock) {
			switchTo(splash);
		}
		long last = System.currentTimeMillis();

		while (running) {
			long now = System.currentTimeMillis();
			// A long stall is cut to 200 ms so timers do not jump.
			tick((int) Math.min(now - last, 200));
			last = now;

			repaint();
			serviceRepaints();

			long spent = System.currentTimeMillis() - now;
			try {
				Thread.sleep(Math.max(5, FRAME_MS - spent));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: pending keys go to the current screen, then it ticks, then a requested screen
	 * switch happens. Keys stay pending until a screen consumes (consumeKeys) or clears them.
	 */
	final void tick(int dt) {
		synchronized (frameLock) {
			step(dt);
		}
	}

	private void step(int dt) {
		if (fadeTime < FADE_MS) {
			fadeTime = Math.min(FADE_MS, fadeTime + dt);
		}

		Widget widget = current;
		if (pressed != 0 || softId != 0) {
			widget.onKeys(pressed, softId);
		}
		widget.onTick(dt);

		if (nextScreen == 0) {
			nextScreen = -1;
			switchTo(menu);
		} else if (nextScreen == 1) {
			nextScreen = -1;
			switchTo(new GameConfig(this));
		}
	}

	private void switchTo(Widget next) {
		if (current != null) {
			current.onExit();
			current.onUnload();
		}
		dialogState = 0;
		current = next;
		next.enter();
	}

	/** Painting waits for the tick, so a screen is never drawn half-updated. */
	protected final void paint(Graphics g) {
		synchronized (frameLock) {
			if (current != null) {
				current.paint(g);
			}
		}
	}

	protected final void showNotify() {
		if (current != null) {
			current.onShow();
		}
	}

	/** An interruption pauses behind a dialog and silences the sound. */
	protected final void hideNotify() {
		dialogState = 1;
		pauseAll();
	}

	// ---------------------------------------------------------------- keys

	protected final void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (this) {
			pressed |= bit;
			held |= bit;
			if (bit == SOFT_LEFT) {
				softId = softLeft;
			} else if (bit == SOFT_RIGHT) {
				softId = softRight;
			} else if (bit == FIRE) {
				softId = 4;
			}
		}
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		held &= ~keyBit(keyCode);
	}

	/** Digits 0-9 are bits 0-9, '*' 10, '#' 11; the others are game actions and soft keys. */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		switch (keyCode) {
			case KEY_STAR:
				return 1 << 10;
			case KEY_POUND:
				return 1 << 11;
			case -5:
				return FIRE;
			case -6:
				return SOFT_LEFT;
			case -7:
				return SOFT_RIGHT;
			case -8:
				return BACK;
		}
		switch (getGameAction(keyCode)) {
			case Canvas.FIRE:
				return FIRE;
			case Canvas.UP:
				return UP;
			case Canvas.DOWN:
				return DOWN;
			case Canvas.LEFT:
				return LEFT;
			case Canvas.RIGHT:
				return RIGHT;
		}
		return 0;
	}

	/** Marks the key bits as handled. */
	public final synchronized void consumeKeys(int mask) {
		pressed &= ~mask;
	}

	public final synchronized void clearEvents() {
		pressed = 0;
		softId = 0;
	}

	/** After a state change nothing carries over, not even the keys still held. */
	public final synchronized void resetInput() {
		clearEvents();
		held = 0;
	}

	public final void setSoftKeys(int left, int right) {
		softLeft = left;
		softRight = right;
	}

	// ---------------------------------------------------------------- screens and fades

	public final void markDirty(int x, int y, int width, int height) {
		repaint(x, y, width, height);
	}

	public final void refresh() {
		repaint();
	}

	public final void beginFadeIn() {
		fadingOut = false;
		fadeTime = 0;
	}

	public final void beginFadeOut() {
		fadingOut = true;
		fadeTime = 0;
	}

	public final boolean isFadeDone() {
		return fadeTime >= FADE_MS;
	}

	public final boolean isBusy() {
		return fadeTime < FADE_MS;
	}

	/** Darkens what is drawn by the fade's progress (a fade-out stays dark once done). */
	public final void drawOverlay(Graphics g) {
		int level = 255 * fadeTime / FADE_MS;
		if (fadingOut) {
			level = 255 - level;
		}
		if (level < 255) {
			tint.ambientColor = level * 0x010101;
			tint.setViewport(0, 0, getWidth(), getHeight());
			tint.render(g);
		}
	}

	public final void quit() {
		running = false;
		sound.setEnabled(false);
		midlet.notifyDestroyed();
	}

	/** The menu is the root screen: leaving it ends the program. */
	public final void popState() {
		quit();
	}

	/** Hands the screen to one of the owner pages of menu entries 29 and 30 (state 0 or 3). */
	public final void enterState(int state) {
		exitCode = 0;
		wrapText(80 + state, fonts[2], getWidth() - 24);
		setSoftKeys(3, 0);
	}

	public final void pressKey(int keys, int id) {
		if ((keys & BACK) != 0 || id == 3) {
			clearEvents();
			exitCode = -1;
		}
	}

	public final void handleDialogKey(int keys, int id) {
		if (keys != 0 || id != 0) {
			clearEvents();
			dialogState = 0;
		}
	}

	// ---------------------------------------------------------------- resources and sound

	public final void loadResources(int group) {
		for (int i = 0; i < resourceTable.length; i += 2) {
			if ((resourceTable[i + 1] & group) != 0) {
				animations.loadAnimation(archive, resourceTable[i]);
			}
		}
	}

	public final void unloadResources(int group) {
		for (int i = 0; i < resourceTable.length; i += 2) {
			if ((resourceTable[i + 1] & group) != 0) {
				animations.unload(resourceTable[i]);
			}
		}
	}

	public final void pauseAll() {
		sound.stopAll();
	}

	public final void log(String message) {
		System.out.println(message);
	}

	/** The six weapon slots and the enemy stat rows, fresh from the config block for a mission. */
	public final void loadConfig() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameConfig.configData));
			for (int i = 0; i < stats.length; i++) {
				Stats s = stats[i] = new Stats();
				s.attack = in.readShort();
				s.hp = in.readShort();
				s.mp = in.readShort();
				s.maxHp = in.readShort();
				s.maxMp = in.readShort();
				s.exp = in.readShort();
				s.gold = in.readShort();
				s.luck = in.readShort();
				s.rank = in.readShort();
				s.level = in.readShort();
				s.defense = in.readShort();
				s.speed = in.readShort();
				s.full = in.readByte() != 0;
			}
			statTable = new short[in.readUnsignedShort() * 30];
			for (int i = 0; i < statTable.length; i++) {
				statTable[i] = in.readShort();
			}
		} catch (IOException e) {
			log("config block: " + e);
		}
	}

	public final Stats getStats(int slot) {
		return stats[slot];
	}

	// ---------------------------------------------------------------- menu data

	public final void selectAt(int index) {
		lastIndex = (short) index;
		startIndex = index;
	}

	/** The paged list shows the more-games names; it is read again each time it opens. */
	public final void resetPage() {
		totalItems = 0;
		if (new MoreGamesLoader().loadGameList(GAMES_LIST)) {
			String[] names = MoreGamesLoader.moreGameNames;
			while (totalItems < names.length && names[totalItems].length() > 0) {
				totalItems++;
			}
		}
	}

	public final int randomInRange(int low, int high) {
		return high <= low ? low : low + random.nextInt(high - low + 1);
	}

	// ---------------------------------------------------------------- text

	public final void selectLanguage(int language) {
		languageIndex = language;
		Vector lines = new Vector();
		try {
			InputStream stream = archive.openStream(TEXTS + language);
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (c == '\n') {
					lines.addElement(toGlyphs(line.toString()));
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			lines.addElement(toGlyphs(line.toString()));
			reader.close();
		} catch (Exception e) {
			log("texts of language " + language + ": " + e);
		}
		texts = new byte[lines.size()][];
		lines.copyInto(texts);
	}

	private static byte[] toGlyphs(String s) {
		byte[] glyphs = new byte[s.length()];
		for (int i = 0; i < glyphs.length; i++) {
			int g = GLYPHS.indexOf(s.charAt(i));
			glyphs[i] = (byte) (g < 0 ? 10 : g);
		}
		return glyphs;
	}

	private byte[] text(int id) {
		return id >= 0 && id < texts.length ? texts[id] : new byte[0];
	}

	public final MenuItem getFont(int font) {
		return fonts[font];
	}

	/** Label buffers end at their first negative byte. */
	private static void fill(byte[] buffer, byte[] glyphs) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = i < glyphs.length ? glyphs[i] : -1;
		}
	}

	public final void setTextAt(byte[] buffer, int id) {
		fill(buffer, text(id));
	}

	public final void setText(byte[] buffer, String s) {
		fill(buffer, toGlyphs(s));
	}

	public final void setNumber(byte[] buffer, int n) {
		fill(buffer, labelText(n));
	}

	public final byte[] labelText(int n) {
		return toGlyphs(String.valueOf(n));
	}

	public final void drawText(Graphics g, byte[] text, MenuItem font, int x, int y, int anchor) {
		font.drawText(g, text, 0, text.length, x, y, anchor);
	}

	public final void drawString(Graphics g, int id, MenuItem font, int x, int y, int anchor) {
		drawText(g, text(id), font, x, y, anchor);
	}

	/** Draws the label buffers as one line. */
	public final void drawLabels(Graphics g, byte[][] labels, MenuItem font, int x, int y, int anchor) {
		int length = 0;
		for (int i = 0; i < labels.length; i++) {
			int n = font.clampTextLength(labels[i], 0, labels[i].length);
			System.arraycopy(labels[i], 0, scratch, length, n);
			length += n;
		}
		font.drawText(g, scratch, 0, length, x, y, anchor);
	}

	/**
	 * Sets text id to be drawn in lines no wider than width, broken at spaces. The lines are made
	 * when first drawn, so a text chosen before the language is loaded still shows.
	 */
	public final void wrapText(int id, MenuItem font, int width) {
		wrapId = id;
		wrapFont = font;
		wrapWidth = width;
		wrapped.removeAllElements();
	}

	private void wrapLines() {
		byte[] t = text(wrapId);
		int start = 0;
		while (start < t.length) {
			int end = start;
			int lastSpace = -1;
			while (end < t.length && wrapFont.measureText(t, start, end - start + 1) <= wrapWidth) {
				if (t[end] == 10) {
					lastSpace = end;
				}
				end++;
			}
			if (end < t.length && lastSpace > start) {
				end = lastSpace;
			} else if (end == start) {
				end++;
			}
			byte[] line = new byte[end - start];
			System.arraycopy(t, start, line, 0, line.length);
			wrapped.addElement(line);
			start = end;
			while (start < t.length && t[start] == 10) {
				start++;
			}
		}
	}

	/** Draws the wrapped lines rowHeight apart; the anchor places the whole block. */
	public final void drawWrappedText(Graphics g, MenuItem font, int rowHeight, int x, int y, int anchor) {
		if (wrapped.isEmpty() && wrapFont != null) {
			wrapLines();
		}
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top -= wrapped.size() * rowHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top -= wrapped.size() * rowHeight;
		}
		int across = anchor & (Graphics.HCENTER | Graphics.RIGHT);
		for (int i = 0; i < wrapped.size(); i++) {
			drawText(g, (byte[]) wrapped.elementAt(i), font, x, top + i * rowHeight, across);
		}
	}

	// ---------------------------------------------------------------- panels

	public final int getCenterX() {
		return getWidth() >> 1;
	}

	public final int getCenterY() {
		return getHeight() >> 1;
	}

	public final void drawSoftKeys(Graphics g) {
		int bottom = getHeight() - 2;
		if (softLeft != 0) {
			drawString(g, softLeft, fonts[2], 3, bottom, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (softRight != 0) {
			drawString(g, softRight, fonts[2], getWidth() - 3, bottom, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** A framed panel centred across the screen, like the rows it frames; code does not place it. */
	public final void drawPanel(Graphics g, int code, int y, int width, int height) {
		int x = getCenterX() - (width >> 1);
		animations.setPaletteColor(g, 8);
		g.fillRect(x, y, width, height);
		animations.setPaletteColor(g, 4);
		g.drawRect(x, y, width - 1, height - 1);
	}

	/** The page frame below the header: a border down to the footer bar. */
	public final void drawPageFrame(Graphics g, int top, int frame) {
		int footer = animations.heightOf(11, frame);
		animations.setPaletteColor(g, 4);
		g.drawRect(2, top + 2, getWidth() - 5, getHeight() - top - footer - 5);
		animations.drawAnim(g, 11, frame, getCenterX(), getHeight() - footer);
	}

	/** An owner page (menu states 2 and 4): its wrapped text and its soft keys. */
	public final void drawStatus(Graphics g) {
		drawWrappedText(g, fonts[2], 10, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
		drawSoftKeys(g);
	}

	public final void drawDialog(Graphics g) {
		int w = getWidth() - 40;
		drawPanel(g, 20, getCenterY() - 15, w, 30);
		drawString(g, 88, fonts[2], getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The main menu: one row of text per entry code, the cursor row highlighted. */
	public final void drawList(Graphics g, int top, short[] items, int cursor, int first, int count) {
		int row = fonts[2].frameHeight + 7;
		for (int i = first; i < first + count && i < items.length; i++) {
			int y = top + (i - first) * row;
			if (i == cursor) {
				animations.setPaletteColor(g, 7);
				g.fillRect(20, y - 2, getWidth() - 40, row - 2);
				animations.setPaletteColor(g, 9);
				g.drawRect(20, y - 2, getWidth() - 41, row - 3);
			}
			drawString(g, items[i], fonts[2], getCenterX(), y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** One page of the paged list: rows first..first+count-1, rowHeight apart, centred on y. */
	public final void drawGamesPage(Graphics g, MenuItem font, int rowHeight, int x, int y, int anchor, int first, int count) {
		int rows = Math.min(count, totalItems - first);
		int top = y - (rows * rowHeight >> 1);
		for (int i = 0; i < rows; i++) {
			setText(scratch, MoreGamesLoader.moreGameNames[first + i]);
			drawText(g, scratch, font, x, top + i * rowHeight, anchor & ~Graphics.VCENTER);
		}
	}
}
