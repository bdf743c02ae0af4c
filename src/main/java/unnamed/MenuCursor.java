/*
 * Steps a position through the frames of one group in an AnimationTable, timed by that table's
 * per-frame durations. select chooses the group, puts position at its first frame (or its last
 * when reversed) and activates the cursor. update adds time and, once the current frame's duration
 * is exceeded, takes one step forward or backward. Each step keeps any leftover time, then wraps
 * or clamps at the end and deactivates.
 */
package unnamed;

public final class MenuCursor
{
  /**
   * -1 means no group has been chosen yet, so the first select with any real index takes the reset
   * branch.
   */
  public int groupIndex = -1;
  public int position;

  private int accumulator;
  public boolean active;
  private boolean wrapAround;
  public boolean reversed;

  private AnimationTable sequenceTable;

  public MenuCursor(AnimationTable sequenceTable)
  {
    groupIndex = -1;
    position = 0;

    accumulator = 0;
    active = false;
    wrapAround = false;

    reversed = false;

    this.sequenceTable = sequenceTable;
  }

  public final void update(int delta)
  {
    if(!active && sequenceTable != null) {
      return;
    }

    accumulator += delta;

    // Only one step is taken per call, even when the accumulated time covers several frames.
    if(accumulator > sequenceTable.getFrameDuration(groupIndex, position))
    {
      if(reversed) {
        stepBackward();
      }
      else
      {
        stepForward();
      }
    }
  }

  public final void stepForward()
  {
    // The time spent on the frame is subtracted rather than zeroed, so overshoot carries over.
    // Example: a duration of 100 with 130 accumulated leaves 30. The clamp covers direct calls
    // made before the frame's time is up.
    accumulator -= sequenceTable.getFrameDuration(groupIndex, position);

    if(accumulator < 0) {
      accumulator = 0;
    }
    position++;

    if(position >= sequenceTable.getFrameCount(groupIndex))
    {
      if(wrapAround) {
        position = 0;
      }
      else
      {
        position = sequenceTable.getFrameCount(groupIndex) - 1;
        active = false;
      }
    }
  }

  public final void stepBackward()
  {
    accumulator -= sequenceTable.getFrameDuration(groupIndex, position);

    if(accumulator < 0) {
      accumulator = 0;
    }
    position--;

    // Stepping back past frame 0 is the end, so frame 0 is shown for its duration like the others.
    if(position < 0)
    {
      if(wrapAround) {
        position = sequenceTable.getFrameCount(groupIndex) - 1;
      }
      else {
        position = 0;
        active = false;
      }
    }
  }

  public final void select(int index, boolean force, boolean wrap)
  {
    if(force || groupIndex != index)
    {
      groupIndex = index;

      if(reversed) {
        position = sequenceTable.getFrameCount(groupIndex) - 1;
      }
      else {
        position = 0;
      }
      accumulator = 0;
    }
    else
    {
      // When the same group is selected again without force, the position is kept and only pulled
      // back into range if it falls outside the group's frame count.
      if(position >= sequenceTable.getFrameCount(groupIndex)) {
        position = 0;
      }
      else if(position < 0) {
        position = sequenceTable.getFrameCount(groupIndex) - 1;
      }
    }
    active = true;
    wrapAround = wrap;
  }
}
