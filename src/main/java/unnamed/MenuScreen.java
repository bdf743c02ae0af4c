/*
 * A full-screen menu widget whose behaviour is chosen by the state byte: paint and onKeys dispatch
 * on it, and setState prepares soft keys, label buffers and layout before storing it. A state is
 * entered either at once through setState or queued through requestState; a queued state is
 * applied by onTick only after the owner reports its fade done, and a fade-in then starts. onEnter
 * takes the first state from the owner's pendingMode, and confirming a preview entry sets
 * pendingMode to 5 and queues state 8, whose tick releases the timeline. The preview animates a
 * pan and a marker from scrollOffset and elapsed, which onTick advances.
 */
package unnamed;

import game.MOHApp;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen driven by a state byte. State 1 is the main list, 2 and 4 hand off to the owner, 3
 * is a paged list, 5 a preview, 6 the quit prompt and 8 draws nothing. The value 9 means no state.
 */
public final class MenuScreen extends Widget {

	private byte state;

	/**
	 * Sum of onTick deltas since the last setState; it drives the marker pulse in the preview.
	 */
	private int elapsed;

	private byte pendingState;

	/**
	 * Index into menuItems of the highlighted entry; it wraps at both ends.
	 */
	private int menuCursor;

	/**
	 * Text ids passed to drawList. The array is built only on the first entry to state 1, so later
	 * changes to soundOn do not change its length.
	 */
	private short[] menuItems;

	/**
	 * State to restore when the quit prompt is dismissed; 9 when none is remembered.
	 */
	private int returnState;

	private int selectedIndex;

	/**
	 * Time since the last selectItem, advanced in onTick only while the state is 5; it is the time
	 * input of both eases in paintPreview.
	 */
	private int scrollOffset;

	/**
	 * Duration of the picture pan ease; easeTimeB is the duration of the marker ease. Both use the
	 * same units as scrollOffset.
	 */
	private int easeTimeA;

	private int easeTimeB;

	/**
	 * Current pan of the picture, rewritten on every paintPreview.
	 */
	private int offsetX;

	private int offsetY;

	/**
	 * Where the current pan ease started; selectItem copies the current pan here.
	 */
	private int baseOffsetX;

	private int baseOffsetY;

	/**
	 * Current marker position in picture coordinates, rewritten on every paintPreview.
	 */
	private int currentX;

	private int currentY;

	/**
	 * Where the current marker ease started; selectItem copies the current marker position here.
	 */
	private int markerBaseX;

	private int markerBaseY;

	/**
	 * Label rows drawn by drawLabels: a static label, then the best score written by selectItem.
	 */
	private static final byte[][] scoreLabels = new byte[][]{new byte[12],new byte[3]};

	/**
	 * Kill rows: static label, soldiersDown, a "/" separator and soldiersMet.
	 */
	private static final byte[][] killLabels = new byte[][]{new byte[12],new byte[2],new byte[1],new byte[2]};

	/**
	 * List rows: static label, a space, then the row number, which paintPreview writes directly as
	 * a byte.
	 */
	private static final byte[][] listLabels = new byte[][]{new byte[12],new byte[2],new byte[1]};

	/**
	 * Detail rows: a static label and the goal text of the selected entry.
	 */
	private static final byte[][] detailLabels = new byte[][]{new byte[15],new byte[15]};

	/**
	 * Pager rows: static label, a space and the one-based page number.
	 */
	private static final byte[][] pagerLabels = new byte[][]{new byte[10],new byte[2],new byte[2]};

	private byte currentPage;

	private byte pageCount;

	/**
	 * Rows shown per page in state 3, computed from the screen height in setState.
	 */
	private byte itemsPerPage;

	/**
	 * Width of listLabels[0] in font 2 plus 8, set by selectItem; it sizes the list column in
	 * paintPreview.
	 */
	private int labelWidth;

	public MenuScreen(Game parent) {
		super(parent);
		this.state = 0;
		this.elapsed = 0;
		// While pendingState is not 9, onKeys ignores all input.
		this.pendingState = 9;
		this.menuCursor = 0;
		this.menuItems = null;
		this.returnState = 9;
	}

	public final void onEnter() {
		Game app;
		int state;
		(app = this.owner).loadResources(33554432);
		// A pendingMode of -1 falls back to the main list.
		if((state = app.pendingMode) == -1) {
			state = 1;
		}

		this.setState(state);
		app.markDirty(0, 0, ((Displayable)app).getWidth(), ((Displayable)app).getHeight());
		app.beginFadeIn();
	}

	public final void onExit() {
		this.owner.timeline.release();
	}

	public final void onShow() {
	}

	public final void onUnload() {
		this.owner.unloadResources(33554432);
		this.owner.timeline.release();
	}

	public final void paint(Graphics graphics) {
		Game app = this.owner;
		// Resets the clip to the full screen so that no earlier clip limits this frame.
		graphics.setClip(0, 0, ((Displayable)app).getWidth(), ((Displayable)app).getHeight());
		switch(this.state) {
		case 1:
			this.paintMainMenu(graphics);
			app.drawOverlay(graphics);
			return;
		case 2:
		// States 2 and 4 share the main menu backdrop and header, then let the owner draw its
		// status.
		case 4:
			AnimationTable anim = app.animations;
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, ((Displayable)app).getWidth(), ((Displayable)app).getHeight());
			anim.drawAnim(graphics, 3, 0, app.getCenterX(), app.getCenterY());
			int headerH = anim.heightOf(13, 0);
			app.drawPageFrame(graphics, headerH, 0);
			anim.drawAnim(graphics, 13, 0, app.getCenterX(), 0);
			app.drawStatus(graphics);
			app.drawOverlay(graphics);
			break;
		case 3:
			this.paintPaged(graphics);
			app.drawOverlay(graphics);
			return;
		case 5:
			this.paintPreview(graphics);
			app.drawOverlay(graphics);
			return;
		case 6:
			this.paintQuitPrompt(graphics);
			app.drawOverlay(graphics);
			app.drawSoftKeys(graphics);
			return;
		// State 7 and any unknown state fall out of the switch without drawing.
		case 7:
		default:
			break;
		case 8:
			return;
		}

	}

	public final void onTick(int delta) {
		this.elapsed += delta;
		Game app = this.owner;
		// The branches are exclusive and checked in this order, so a queued state waits for the
		// fade, and scrollOffset advances only on ticks where no earlier branch fires.
		// handleQuitKeys sets visible when the quit prompt is confirmed, which makes the next tick
		// pop this screen.
		if(visible) {
			app.popState();
		} else if(app.isFadeDone() && this.pendingState != 9) {
			this.setState(this.pendingState);
			app.beginFadeIn();
			this.pendingState = 9;
		} else if(this.state == 8 && !app.isBusy()) {
			app.timeline.release();
			app.nextScreen = 1;
		} else if(this.state == 5) {
			this.scrollOffset += delta;
		}

	}

	public final void onKeys(int keys, int id) {
		// Input is dropped while the owner is busy or while a queued state is waiting for its
		// fade.
		if(!this.owner.isBusy() && this.pendingState == 9) {
			switch(this.state) {
			case 1:
				this.handleMainKeys(keys, id);
				return;
			case 2:
			case 4:
				this.owner.pressKey(keys, id);
				// An exitCode of -1 after the owner handles the keys returns to the main list.
				if(this.owner.exitCode == -1) {
					this.setState(1);
				}
				break;
			case 3:
				this.handlePagedKeys(keys, id);
				return;
			default:
				break;
			case 5:
				this.handleDetailKeys(keys, id);
				break;
			case 6:
				this.handleQuitKeys(keys, id);
				return;
			}

		}
	}

	/**
	 * Queues a state instead of entering it; onTick applies it once the owner's fade is done, and
	 * onKeys ignores input until then. The full-screen dirty mark and refresh request a repaint.
	 */
	public final void requestState(int state) {
		this.pendingState = (byte)state;
		this.owner.markDirty(0, 0, ((Displayable)this.owner).getWidth(), ((Displayable)this.owner).getHeight());
		this.owner.refresh();
	}

	public final void setState(int state) {
		Game app = this.owner;
		switch(state) {
		case 1:
			if(this.menuItems == null) {
				// One slot per entry: 24, 29, 30 and 31, then 32 only when sound is on, and 17
				// always last, so the length is 5 or 6.
				this.menuItems = new short[5 + (MOHApp.instance.soundOn?1:0)];
				int index = 0;
				this.menuItems[index++] = 24;
				this.menuItems[index++] = 29;
				this.menuItems[index++] = 30;
				this.menuItems[index++] = 31;
				if(MOHApp.instance.soundOn) {
					this.menuItems[index++] = 32;
				}

				this.menuItems[index] = 17;
			}

			app.setSoftKeys(7, 6);
			break;
		case 2:
			app.enterState(0);
			break;
		case 3:
			app.resetPage();
			// Rows that fit below the header, the fixed margins and the anim 11 bar, at 10 pixels
			// per row. For example, height 320, header 40 and bar 14 give (320-40-18-16-14-32)/10
			// = 20. The next line divides by this value, so it must be at least 1.
			this.itemsPerPage = (byte)((((Displayable)app).getHeight() - app.animations.heightOf(13, 0) - 18 - 16 - app.animations.heightOf(11, 0) - 32) / 10);
			// Ceiling of totalItems / itemsPerPage, with at least one page: 45 items at 20 per
			// page give 44/20+1 = 3, and 0 items give -1/20+1 = 1 because Java division truncates
			// toward zero.
			this.pageCount = (byte)((app.totalItems - 1) / this.itemsPerPage + 1);
			this.currentPage = 0;
			app.setTextAt(pagerLabels[0], 68);
			app.setText(pagerLabels[1], " ");
			app.setNumber(pagerLabels[2], this.currentPage + 1);
			app.setSoftKeys(3, 0);
			break;
		case 4:
			app.enterState(3);
			break;
		case 5:
			app.setSoftKeys(3, 6);
			short lastIndex = app.lastIndex;
			AnimationTable anim;
			int x = (anim = app.animations).originX(10, 0, lastIndex);
			int y = anim.originY(10, 0, lastIndex);
			// Shifting the negated size rounds toward negative infinity; for example, width 241
			// gives -121. selectItem copies these values into the ease start fields, so the first
			// selection eases from here.
			this.baseOffsetX = this.offsetX = -anim.widthOf(10, 0) >> 1;
			this.baseOffsetY = this.offsetY = -anim.heightOf(10, 0) >> 1;
			this.currentX = this.markerBaseX = x;
			this.currentY = this.markerBaseY = y;
			app.setTextAt(scoreLabels[0], 78);
			app.setTextAt(killLabels[0], 77);
			app.setText(killLabels[2], "/");
			app.setTextAt(listLabels[0], 65);
			app.setText(listLabels[1], " ");
			this.selectItem(app.startIndex);
			// These are set after selectItem, which writes 1000 and 500, so the first selection
			// after entering the preview eases over twice as long as later ones.
			this.easeTimeA = 2000;
			this.easeTimeB = 1000;
			break;
		case 6:
			// Remember where to return from the prompt. this.state still holds the old state,
			// because it is updated only after the switch.
			this.returnState = this.state;
			// Prepares wrapped text 35 in font 2 at the screen width less 56.
			app.wrapText(35, app.getFont(2), ((Displayable)app).getWidth() - 56);
			app.setSoftKeys(10, 9);
			break;
		case 8:
			app.nextScreen = 1;
			app.setSoftKeys(0, 0);
			break;
		case 7:
		default:
			break;
		}

		// Every call, including one with an unknown state, clears input, stores the state and
		// restarts elapsed.
		app.resetInput();
		this.state = (byte)state;
		this.elapsed = 0;
	}

	public final void handleQuitKeys(int keys, int id) {
		switch(id) {
		case 4:
		// Ids 4 and 9 confirm. In state 6 this resets the timeline and sets visible, so the next
		// onTick pops this screen.
		case 9:
			this.owner.clearEvents();
			switch(this.state) {
			case 6:
				this.owner.timeline.reset(false);
				visible = true;
				break;
			case 7:
				try {
					if(MOHApp.instance.soundOn) {
						MOHApp.instance.stopSound();
					}
				} catch (Exception e) {
				}
				break;
			}

			return;
		default:
			// Game.BACK or id 10 goes back to the remembered state and resets it to 9.
			if((keys & Game.BACK) != 0 || id == 10) {
				this.owner.clearEvents();
				this.owner.consumeKeys(Game.BACK);
				this.setState(this.returnState);
				this.returnState = 9;
			}
			break;
		}

	}

	public final void handleMainKeys(int keys, int id) {
		// BACK or id 7 opens the quit prompt, which remembers the current state as its return
		// state; the checks below still run in the same call.
		if((keys & Game.BACK) != 0 || id == 7) {
			this.owner.consumeKeys(Game.BACK);
			this.owner.clearEvents();
			this.setState(6);
		}

		// Moving up wraps around: cursor 0 of 6 entries becomes (0+6-1)%6 = 5.
		if((keys & 8196) != 0) {
			this.owner.consumeKeys(8196);
			int length = this.menuItems.length;
			this.menuCursor = (this.menuCursor + length - 1) % length;
		}

		if((keys & 16640) != 0) {
			this.owner.consumeKeys(16640);
			int length = this.menuItems.length;
			this.menuCursor = (this.menuCursor + 1) % length;
		}

		if((keys & 4128) != 0 || id == 6) {
			this.owner.consumeKeys(4128);
			switch(this.menuItems[this.menuCursor]) {
			// Entry 17 opens the quit prompt, then leaves through the shared break.
			case 17:
				this.setState(6);
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
			case 26:
			case 27:
			case 28:
			default:
				break;
			case 24:
				// The preview is queued, not entered, so it begins only after the repaint reaches
				// onTick.
				this.requestState(5);
				return;
			case 29:
				this.setState(2);
				return;
			case 30:
				this.setState(4);
				return;
			case 31:
				this.setState(3);
				return;
			// Entry 32 exists only when sound is on; it stops the sound, ignores any exception and
			// stays on this screen.
			case 32:
				try {
					if(MOHApp.instance.soundOn) {
						MOHApp.instance.stopSound();
					}
				} catch (Exception e) {
				}
			}

		}
	}

	public final void paintQuitPrompt(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, ((Displayable)this.owner).getWidth(), ((Displayable)this.owner).getHeight());
		this.owner.drawWrappedText(graphics, this.owner.getFont(2), 10, this.owner.getCenterX(), this.owner.getCenterY(), 3);
	}

	public final void paintMainMenu(Graphics graphics) {
		AnimationTable anim = this.owner.animations;
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, ((Displayable)this.owner).getWidth(), ((Displayable)this.owner).getHeight());
		anim.drawAnim(graphics, 3, 0, this.owner.getCenterX(), this.owner.getCenterY());
		int headerH = anim.heightOf(13, 0);
		this.owner.drawPageFrame(graphics, headerH, 0);
		anim.drawAnim(graphics, 13, 0, this.owner.getCenterX(), 0);
		this.owner.drawList(graphics, 55, this.menuItems, this.menuCursor, 0, this.menuItems.length);
	}

	public final void paintPaged(Graphics graphics) {
		Game app;
		AnimationTable anim;
		// top is the header height plus an 8-pixel gap; listHeight then leaves 26 more pixels free
		// below the list.
		int top = (anim = (app = this.owner).animations).heightOf(13, 0)
			+ 8;
		int listWidth = ((Displayable)app).getWidth() - 28;
		int listHeight = ((Displayable)app).getHeight() - top - 18 - 8;
		int arrowY = top + listHeight - 11;
		int labelY = top + listHeight - 12;
		graphics.setClip(0, 0, ((Displayable)app).getWidth(), ((Displayable)app).getHeight());
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, ((Displayable)app).getWidth(), ((Displayable)app).getHeight());
		anim.drawAnim(graphics, 3, 0, app.getCenterX(), app.getCenterY());
		anim.drawAnim(graphics, 13, 0, app.getCenterX(), 0);
		app.drawPanel(graphics, 31, top, listWidth, listHeight);
		// The page starts at entry currentPage*itemsPerPage, so currentPage 2 at 20 per page
		// starts at entry 40.
		app.drawGamesPage(graphics, app.getFont(3), 10, app.getCenterX(), top + (listHeight >> 1), 3, this.currentPage * this.itemsPerPage, this.itemsPerPage);
		if(this.pageCount > 1) {
			app.drawLabels(graphics, pagerLabels, app.getFont(3), app.getCenterX(), labelY, 3);
			// Arrow frame 0 means the page can still move that way; frame 1 marks the first or
			// last page.
			anim.drawAnim(graphics, 1, (this.currentPage > 0)? 0 : 1, app.getCenterX() - 28, arrowY);
			anim.drawAnim(graphics, 2, (this.currentPage < this.pageCount - 1)? 0 : 1, app.getCenterX() + 28, arrowY);
		}

	}

	/**
	 * Restarts both eases from wherever the pan and marker are now, so a selection made
	 * mid-animation continues from the current position instead of jumping. It also rewrites the
	 * score and soldier labels for the new index.
	 */
	public final void selectItem(int index) {
		Game app = this.owner;
		this.labelWidth = app.getFont(2).measureText(listLabels[0], 0, listLabels[0].length)
			+ 8;
		this.selectedIndex = index;
		this.scrollOffset = 0;
		this.easeTimeA = 1000;
		this.easeTimeB = 500;
		this.baseOffsetX = this.offsetX;
		this.baseOffsetY = this.offsetY;
		this.markerBaseX = this.currentX;
		this.markerBaseY = this.currentY;
		app.setNumber(scoreLabels[1], app.bestScores[this.selectedIndex]);
		app.setNumber(killLabels[1], app.soldiersDown[this.selectedIndex]);
		app.setNumber(killLabels[3], app.soldiersMet[this.selectedIndex]);
	}

	public final void handlePagedKeys(int keys, int id) {
		Game app = this.owner;
		if((keys & Game.BACK) != 0 || id == 3) {
			app.consumeKeys(Game.BACK);
			app.clearEvents();
			this.setState(1);
			return;
		}

		// Paging stops at both ends instead of wrapping, and the page label is rewritten on every
		// call.
		if((keys & 32784) != 0) {
			app.consumeKeys(32784);
			if(this.currentPage > 0) {
				this.currentPage = (byte)(this.currentPage - 1);
			}
		}

		if((keys & 65600) != 0) {
			app.consumeKeys(65600);
			if(this.currentPage < this.pageCount - 1) {
				this.currentPage = (byte)(this.currentPage + 1);
			}
		}

		app.setNumber(pagerLabels[2], this.currentPage + 1);
	}

	public final void handleDetailKeys(int keys, int id) {
		int itemCount;
		if((keys & Game.BACK) != 0 || id == 3) {
			this.owner.consumeKeys(Game.BACK);
			this.owner.clearEvents();
			this.setState(1);
		}

		// Entries 0 through unlocked are selectable; with only one entry, up and down keys are
		// left unconsumed.
		itemCount = this.owner.unlocked + 1;
		if((keys & 8196) != 0 && itemCount > 1) {
			this.owner.consumeKeys(8196);
			this.selectItem((this.selectedIndex + itemCount - 1) % itemCount);
		}

		if((keys & 16640) != 0 && itemCount > 1) {
			this.owner.consumeKeys(16640);
			this.selectItem((this.selectedIndex + 1) % itemCount);
		}

		if((keys & 4128) != 0 || id == 6) {
			this.owner.consumeKeys(4128);
			// Confirming stores the choice, sets pendingMode to 5 and queues state 8, whose tick
			// later hands over to screen 1.
			this.owner.selectAt(this.selectedIndex);
			this.owner.pendingMode = 5;
			this.requestState(8);
		}

	}

	public final void paintPreview(Graphics graphics) {
		// The clip is saved because the picture is drawn under a clip narrowed to the detail area;
		// the last line of the method restores it.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, ((Displayable)this.owner).getWidth(), ((Displayable)this.owner).getHeight());
		AnimationTable anim = this.owner.animations;
		MenuItem itemA = this.owner.getFont(2);
		MenuItem itemB;
		int rowH;
		// Each row is the font height plus 3, followed by a 2-pixel gap: height 8 gives rowH 11
		// and rowStep 13.
		int rowStep = (rowH = (itemB = this.owner.getFont(2)).frameHeight
				+ 4 - 1) + 2;
		int listW = this.labelWidth + 4;
		int listX = listW + 4;
		int detailX = listX + 4;
		int detailW = ((Displayable)this.owner).getWidth() - detailX - 2;
		int panelH;
		// The panel fits six rows (6*13-2+4 = 80 for the example above) but is never shorter than
		// getCenterY().
		if((panelH = 6 * rowStep - 2 + 4) < this.owner.getCenterY()) {
			panelH = this.owner.getCenterY();
		}

		// The bottom panel starts 2 pixels below the list panel, which starts at y 20, and ends 18
		// pixels above the bottom edge.
		int panelY = 20 + panelH + 2;
		int bottomW = ((Displayable)this.owner).getWidth() - 4;
		int bottomH = ((Displayable)this.owner).getHeight() - 18 - panelY - 2;
		short count = this.owner.unlocked;
		int rowA = panelY + 5;
		int rowB = rowA + 9;
		int rowC = rowB + 9;
		int rowD = rowC + 9;
		int rowE = rowD + 9;
		anim.setPaletteColor(graphics, 4);
		graphics.drawRect(2, panelY, bottomW, bottomH);
		int nameText = GameConfig.entries[this.selectedIndex][1];
		int goalText = GameConfig.entries[this.selectedIndex][0];
		this.owner.setTextAt(detailLabels[0], 67);
		this.owner.setTextAt(detailLabels[1], goalText);
		this.owner.drawString(graphics, nameText, itemA, 7, rowA, 20);
		this.owner.drawLabels(graphics, detailLabels, itemA, 7, rowC, 20);
		// Score and soldier rows appear only for unlocked entries: the score row only when the
		// score is above 0, and the soldier row unless soldiersMet is -1.
		if(this.selectedIndex <= this.owner.unlocked) {
			int levelValue;
			if((levelValue = this.owner.bestScores[this.selectedIndex]) > 0) {
				this.owner.drawLabels(graphics, scoreLabels, itemA, 7, rowE, 20);
			}

			int extraValue;
			if((extraValue = this.owner.soldiersMet[this.selectedIndex]) != -1) {
				this.owner.drawLabels(graphics, killLabels, itemA, 7, rowD, 20);
			}
		}

		graphics.drawRect(2, 20, listW + 4 - 1, panelH - 1);
		int rowY = 22;
		int idx = 0;

		// Draws unlocked+1 rows and highlights the selected one with palette entries 7 and 9
		// instead of 8 and 10.
		while(idx <= count) {
			if(idx == this.selectedIndex) {
				anim.setPaletteColor(graphics, 7);
				graphics.fillRect(4, rowY, listW, rowH);
				anim.setPaletteColor(graphics, 9);
				graphics.drawRect(4, rowY, listW - 1, rowH - 1);
			} else {
				anim.setPaletteColor(graphics, 8);
				graphics.fillRect(4, rowY, listW, rowH);
				anim.setPaletteColor(graphics, 10);
				graphics.drawRect(4, rowY, listW - 1, rowH - 1);
			}

			listLabels[2][0] = (byte)(idx + 1);
			this.owner.drawLabels(graphics, listLabels, itemB, 6, rowY + 2, 20);
			++idx;
			rowY += rowStep;
		}

		this.owner.drawOverlay(graphics);
		// Anchor 3 is HCENTER|VCENTER, which centres the title at y 9.
		this.owner.drawString(graphics, 69, this.owner.getFont(2), ((Displayable)this.owner).getWidth() >> 1, 9, 3);
		int widthMax = anim.widthOf(10, 0);
		int maxHeight = anim.heightOf(10, 0);
		graphics.setClip(detailX, 20, detailW, panelH);
		int originX = anim.originX(10, 0, this.selectedIndex);
		int originY = anim.originY(10, 0, this.selectedIndex);
		int clampX = originX;
		// Keeps the view inside the picture: with detailW 100 and picture width 300, origin 20
		// becomes 50, 280 becomes 250, and 120 stays.
		if(originX < detailW >> 1) {
			clampX = detailW >> 1;
		} else if(clampX > widthMax - (detailW >> 1)) {
			clampX = widthMax - (detailW >> 1);
		}

		int clampY = originY;
		if(originY < panelH >> 1) {
			clampY = panelH >> 1;
		} else if(clampY > maxHeight - (panelH >> 1)) {
			clampY = maxHeight - (panelH >> 1);
		}

		// Because baseOffsetX + dx equals -clampX, the pan ends with the clamped point at the
		// centre of the detail area once the ease factor is full; cellX adds that centre back.
		int dx = -clampX - this.baseOffsetX;
		int dy = -clampY - this.baseOffsetY;
		int easeA = FixedMath.ease(0, this.easeTimeA, this.scrollOffset);
		this.offsetX = this.baseOffsetX + FixedMath.mul(dx, easeA);
		this.offsetY = this.baseOffsetY + FixedMath.mul(dy, easeA);
		int cellX = this.offsetX + (detailW >> 1) + detailX;
		int cellY = this.offsetY + (panelH >> 1) + 20;
		anim.drawAnim(graphics, 10, this.selectedIndex, cellX, cellY);
		int markerDx = originX - this.markerBaseX;
		int markerDy = originY - this.markerBaseY;
		int easeB = FixedMath.ease(0, this.easeTimeB, this.scrollOffset);
		this.currentX = this.markerBaseX + FixedMath.mul(markerDx, easeB);
		this.currentY = this.markerBaseY + FixedMath.mul(markerDy, easeB);
		// The target ring starts at 100 by 70, shrinks as the pan ease advances, and is centred on
		// the entry's origin.
		int arcW = 100 - FixedMath.mul(100, easeA);
		int arcH = 70 - FixedMath.mul(70, easeA);
		graphics.setColor(-65536);
		graphics.drawArc(originX + cellX - (arcW >> 1), originY + cellY - (arcH >> 1), arcW, arcH, 0, 360);
		// -65536 is opaque red. Over each 512-unit cycle, green and blue rise from 0 to 255 and
		// then fall, fading the marker between red and white; elapsed 300 gives pulse 44 and
		// colour 0xFFFFD3D3.
		int pulse = this.elapsed % 256;
		graphics.setColor(-5636096);
		// A darker copy is drawn one pixel lower, beneath the pulsing marker.
		graphics.fillArc(this.currentX + cellX - 4, this.currentY + cellY - 2 + 1, 8, 4, 0, 360);
		if(this.elapsed % 512 < 256) {
			graphics.setColor(-65536 | pulse << 8 | pulse);
		} else {
			graphics.setColor(-65536 | 255 - pulse << 8 | 255 - pulse);
		}

		graphics.fillArc(this.currentX + cellX - 4, this.currentY + cellY - 2, 8, 4, 0, 360);
		anim.setPaletteColor(graphics, 4);
		graphics.drawRect(detailX, 20, detailW - 1, panelH - 1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
