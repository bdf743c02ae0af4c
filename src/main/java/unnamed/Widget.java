package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	public final Game owner;

	public boolean visible = false;
	public int     focusIndex = -1;
	public boolean active = false;
	public int     zOrder = 0;

	public Widget(Game owner) {
		this.owner = owner;
	}

	public abstract void onEnter();
	public abstract void onExit();
	public abstract void onUpdate();
	public abstract void onPaint();
	public abstract void paint(Graphics g);
	public abstract void onKey(int dt);
	public abstract void onPointer(int keys, int id);

	public final void enter() {
		// active stays false while onEnter runs, so code can tell that setup is in progress.
		active = false;
		onEnter();
		active = true;
		owner.refresh();
	}
}
