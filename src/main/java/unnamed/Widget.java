/*
 * Base for screens driven by Game through abstract lifecycle, paint, tick and key callbacks. enter
 * keeps active false while onEnter runs, then sets it and asks the owner to refresh.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	public final Game owner;

	public boolean visible = false;
	public int     focusIndex = -1;
	public boolean active = false;
	public int     progress = 0;

	public Widget(Game owner) {
		this.owner = owner;
	}

	public abstract void onEnter();
	public abstract void onExit();
	public abstract void onShow();
	public abstract void onUnload();
	public abstract void paint(Graphics g);
	public abstract void onTick(int dt);
	public abstract void onKeys(int keys, int id);

	public final void enter() {
		active = false;
		onEnter();
		active = true;
		owner.refresh();
	}
}
