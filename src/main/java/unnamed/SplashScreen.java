/*
 * Startup screen that runs a chain of states: 0 and 1 show wrapped text with soft keys, 2 and 3
 * draw animations, and 4 loads resources while a progress bar is drawn. State changes go through
 * setPendingState, which starts a fade-out. onTick applies the pending state once the fade is done
 * and then fades in. States 2 and 3 move on after 3000 units of accumulated tick time. In state 4,
 * updateLoading does one slice of work per tick and finally hands over by setting nextScreen.
 * pendingState 5 means nothing is pending.
 */
package unnamed;

import game.MOHApp;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Widget
{
  private int state;
  private int stateTime;
  private byte pendingState;
  /**
   * Stage of updateLoading, from 0 to 4, advanced one stage at a time.
   */
  private int loadStep = 0;
  private int loadIndex = 0;

  private static final short[] soundOrder = new short[] { 0, 1, 2, 3, 4, 5, 6, 7 };

  public SplashScreen(Game game)
  {
    super(game);
    pendingState = 5;
  }

  public final void onEnter()
  {
    super.owner.unloadResources(16777216);

    // state is set to 5 first so that the same-state guard in setState cannot skip the setup for
    // state 0.
    state = 5;
    setState(0);

    // A negative languageIndex means no language is set, so language 2 is used.
    if(Game.languageIndex < 0) super.owner.selectLanguage(2);

    super.owner.markDirty(0, 0, ((Displayable) super.owner).getWidth(), ((Displayable) super.owner).getHeight());
    super.owner.beginFadeIn();
  }

  public final void onExit() {

  }

  public final void onShow() {

  }

  public final void onUnload() {

  }

  public final void paint(Graphics graphics)
  {
    Game game = super.owner;

    switch(state)
    {
      case 0:
      case 1:
        drawBackdrop(graphics);

        game.drawOverlay(graphics);
        game.drawSoftKeys(graphics);
        break;
      case 2:
        graphics.setClip(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());
        // setColor uses only the low 24 bits, so this fill is black.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());
        game.animations.drawAnim(graphics, 41, 0, game.getCenterX(), game.getCenterY());
        break;
      case 3:
        MenuItem item1 = game.getFont(0);
        MenuItem item2 = game.getFont(1);

        graphics.setClip(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());
        game.animations.drawAnim(graphics, 4, 0, game.getCenterX(), game.getCenterY());

        int itemHeight = item1.frameHeight;

        // Each line is drawn twice: first with font 1, one pixel right and down, then with font 0
        // on top, which gives a shadow. Anchor 33 is HCENTER|BOTTOM. The second line sits on the
        // bottom edge and the first is one font height plus 2 pixels higher.
        game.drawString(graphics, 44, item2, game.getCenterX() + 1, ((Displayable) game).getHeight() - (itemHeight << 1) - 2 + 1, 33);
        game.drawString(graphics, 45, item2, game.getCenterX() + 1, ((Displayable) game).getHeight() - itemHeight + 1, 33);

        game.drawString(graphics, 44, item1, game.getCenterX(), ((Displayable) game).getHeight() - (itemHeight << 1) - 2, 33);
        game.drawString(graphics, 45, item1, game.getCenterX(), ((Displayable) game).getHeight() - itemHeight, 33);
        break;
      case 4:
        drawProgressBar(graphics);
        break;
    }

    // An open dialog is drawn over whatever the state painted.
    if(game.dialogState > 0)
    {
      game.drawDialog(graphics);
      game.drawOverlay(graphics);
      game.drawSoftKeys(graphics);
    }
  }

  /**
   * The delta argument is added to stateTime, so it acts as the elapsed time for this tick.
   */
  public final void onTick(int delta)
  {
    // visible is set when exit is confirmed in state 1; the next tick turns sound off and quits.
    if(visible) {
      super.owner.sound.setEnabled(false);
      super.owner.quit();
    }
    else if(super.owner.isFadeDone() && pendingState != 5)
    {
      // A pending state is applied only after the fade-out has finished, then 5 is restored so it
      // happens once.
      setState(pendingState);
      super.owner.beginFadeIn();
      pendingState = 5;
    }
    else if(state == 4) {
      // Loading does not advance stateTime; its pace is one step per tick.
      updateLoading(delta);
    }
    else
    {
      stateTime += delta;

      if(state == 2)
      {
        // Checking pendingState == 5 stops a new fade-out from being started on every tick while
        // one is already running.
        if(stateTime >= 3000 && pendingState == 5) {
          setPendingState(3);
        }
      }
      else if(state == 3 && stateTime >= 3000 && pendingState == 5) {
        setPendingState(4);
      }
    }
  }

  public final void onKeys(int keys, int id)
  {
    // Input is dropped while the owner is busy and during loading.
    if(super.owner.isBusy() || state == 4) {
      return;
    }

    if(super.owner.dialogState > 0)
    {
      super.owner.handleDialogKey(keys, id);
    }
    else
    {
      switch(state) {

        case 0:
        case 1:
          handleSoftKey(keys, id);
          break;
      }
    }
  }

  public final void setState(int newState)
  {
    if(newState == state) {
      return;
    }

    switch(newState) {

      case 0:
        showTitle();
        break;
      case 1:
        super.owner.wrapText(34, super.owner.getFont(2), ((Displayable) super.owner).getWidth() - 56);
        super.owner.setSoftKeys(10, 9);
        break;
      case 4:
        // progress holds the loading progress in percent for drawProgressBar.
        progress = 0;
        super.owner.setSoftKeys(0, 0);
        break;
    }

    // The byte cast matches pendingState, and stateTime restarts so the 3000 timers count from
    // entry.
    state = (byte) newState;
    stateTime = 0;
    // Clears input so a key used for the last state does not act on the new one.
    super.owner.resetInput();
  }

  /**
   * Records the target and starts a full-screen fade-out; onTick applies it when the fade
   * completes.
   */
  public final void setPendingState(int pending)
  {
    pendingState = (byte) pending;
    Game game;
    (game = super.owner).markDirty(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());
    game.beginFadeOut();
  }

  /**
   * Back asks whether to go on (state 1). Codes 9 and 4 confirm (sound on in state 0), and 10
   * declines (sound off, or back out from state 1).
   */
  public final void handleSoftKey(int keys, int id)
  {
    if((keys & Game.BACK) != 0)
    {
      super.owner.clearEvents();
      setPendingState(1);
    }
    else if(id == 9 || id == 4)
    {
      super.owner.clearEvents();

      if(state == 1)
      {
        setPendingState(0);
      }
      else if(state == 0)
      {
        super.owner.sound.setEnabled(true);

        setPendingState(2);
      }
    }
    else if(id == 10)
    {
      super.owner.clearEvents();

      // Quitting is deferred to the next onTick rather than done inside key handling.
      if(state == 1)
      {
        visible = true;
      }
      else if(state == 0)
      {
        MOHApp.instance.stopSound();

        setPendingState(2);
      }
    }
  }

  public final void drawBackdrop(Graphics graphics)
  {
    Game game = super.owner;

    graphics.setColor(0);
    graphics.fillRect(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());

    game.drawWrappedText(graphics, game.getFont(2), 10, game.getCenterX(), game.getCenterY(), 3);
  }

  public final void showTitle()
  {
    Game game;
    (game = super.owner).wrapText(33, game.getFont(2), ((Displayable) game).getWidth() - 56);
    game.setSoftKeys(10, 9);
  }

  private void updateLoading(int delta)
  {
    // Each loading tick runs GC, sleeps 25 ms and yields, which spreads the work out between
    // frames.
    System.gc();

    try {
      Thread.sleep(25);
    }
    catch(InterruptedException e) {

    }

    Thread.yield();

    switch(loadStep)
    {
      case 0:
        super.owner.loadResources(16777216);
        loadStep++;
        break;
      case 1:
        Music sound = super.owner.sound;

        // Prepares one sound per tick, in the order given by soundOrder.
        if(progress < soundOrder.length)
        {
          sound.prepare(soundOrder[progress], 1, 0);
          progress++;
        }
        else loadStep++;
        break;
      case 2:
        AnimationTable animations = super.owner.animations;
        int loaded = 0;

        // At most one animation is loaded per tick, but entries of other kinds are skipped within
        // the same tick. With resourceCount 10 and loadIndex 5, progress becomes 25 + 60*5/10 =
        // 55.
        while(loaded < 1 && loadIndex < super.owner.resourceCount)
        {
          int base = loadIndex << 1;
          int id = Game.resourceTable[base + 0];
          int kind;

          if((kind = Game.resourceTable[base + 1]) == 134217728)
          {
            animations.loadAnimation(super.owner.archive, id);
            loaded++;
          }

          loadIndex++;
          progress = 25 + 60 * loadIndex / super.owner.resourceCount;
        }

        if(loadIndex >= super.owner.resourceCount) {
          loadStep++;
        }
        break;
      case 3:
        GameConfig.configData = super.owner.archive.readBlock(5);
        SceneLoader.preloadImages();

        progress = 95;
        loadStep++;
        break;
      case 4:
        // Stage 4 is final and sets nextScreen on every tick until the owner switches screens.
        super.owner.nextScreen = 0;
        break;
    }
  }

  private void drawProgressBar(Graphics graphics)
  {
    Game game = super.owner;

    graphics.setColor(0);
    graphics.fillRect(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());

    game.drawString(graphics, 70, game.getFont(2), game.getCenterX(), game.getCenterY(), 3);

    int barX = game.getCenterX() - 45;
    int barY = game.getCenterY() + 15;
    // Scales progress to the 86-pixel inner width, so 95 gives 81 pixels.
    int fillWidth = 86 * progress / 100;

    graphics.setColor(8402227);
    graphics.drawRect(barX, barY, 89, 8);

    graphics.setColor(1249809);
    graphics.fillRect(barX + 1, barY + 1, 88, 7);

    graphics.setColor(7368812);
    graphics.fillRect(barX + 2, barY + 2, fillWidth, 5);

    game.drawOverlay(graphics);
    game.drawSoftKeys(graphics);
  }
}
