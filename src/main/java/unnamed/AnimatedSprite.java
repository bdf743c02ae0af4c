/*
 * A Sprite3D that plays a frame animation by moving its crop window across one image. cropCoords
 * holds an x,y pair per frame and frameDurations the time each frame stays up. start sets the loop
 * mode, optionally rewinds, shows the current frame's crop and sets playing. advance is then
 * called with elapsed time and moves at most one frame per call. At the end it either wraps to
 * frame 0 or stays on the last frame and clears playing.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public final class AnimatedSprite extends Sprite3D
{
  private int frameWidth;
  private int frameHeight;
  /**
   * Two ints per frame: x at 2*i and y at 2*i+1, so it needs at least twice as many entries as
   * frameDurations.
   */
  public int[] cropCoords;
  private int[] frameDurations;
  private int frameElapsed;
  private int frameIndex;
  public boolean playing;
  private boolean looping;

  public AnimatedSprite(boolean scaled, Image2D image, int frameWidth, int frameHeight, int[] cropCoords, int[] frameDurations)
  {
    // A fresh Appearance is passed so that the compositing accessors below always have an
    // appearance to act on.
    super(scaled, image, new Appearance());

    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;

    this.cropCoords = cropCoords;

    frameElapsed = 0;
    frameIndex = 0;

    playing = false;
    this.looping = false;

    setFrameDurations(frameDurations);

    setCompositingMode(new CompositingMode());
  }

  public final CompositingMode getCompositingMode()
  {
    return getAppearance().getCompositingMode();
  }

  public final void setCompositingMode(CompositingMode mode)
  {
    getAppearance().setCompositingMode(mode);
  }

  public final void setFrameDurations(int[] durations)
  {
    frameDurations = durations;
  }

  public final void advance(int delta)
  {
    int elapsed = frameElapsed;
    int index = frameIndex;

    int[] durations = frameDurations;
    int newElapsed;

    // The comparison is strict, so a frame stays until its duration is exceeded. Example:
    // durations {100, 50}, elapsed 80 and delta 40 give 120, which exceeds 100; 20 carries into
    // frame 1.
    if((newElapsed = elapsed + delta) > durations[index]) {
      newElapsed -= durations[index];

      index++;

      if(index >= durations.length)
      {
        if(looping) {
          index = 0;
        }
        else {
          index = durations.length - 1;
          playing = false;
        }
      }

      // Clamping the carry-over keeps a large delta from skipping frames. From elapsed 0, a delta
      // of 500 gives 400, which is cut to 50 on frame 1.
      if(newElapsed > durations[index]) {
        newElapsed = durations[index];
      }
      super.setCrop(cropCoords[index << 1], cropCoords[(index << 1) + 1], frameWidth, frameHeight);

      frameIndex = index;
    }
    frameElapsed = newElapsed;
  }

  public final void start(boolean restart, boolean looping)
  {
    if(restart)
    {
      frameElapsed = 0;
      frameIndex = 0;
    }

    this.looping = looping;
    // The crop is applied at once, so the sprite shows the right frame before the first advance.
    // Without restart, the frame and elapsed time are kept, which resumes the animation.
    super.setCrop(cropCoords[frameIndex << 1], cropCoords[(frameIndex << 1) + 1], frameWidth, frameHeight);

    playing = true;
  }
}
