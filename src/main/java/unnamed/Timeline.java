/*
 * Plays a list of EventQueue segments over time against a CollisionMap host. allocateSegments and
 * addSegment fill the list, setStart and setEnd give six start and end values, and reset starts at
 * segment 0. update scales each step by speed and fires events that place pooled sprites by
 * interpolation. It also runs effects and fires keys. When a segment's limit is reached,
 * advanceSegment passes its end frame to the next segment as its start. The sprite pool and effect
 * slots are static and shared, so initPools must run before any segment starts.
 */
package unnamed;

public final class Timeline
{
  /**
   * Shared scratch array for the six interpolated values; it is reused by every instance.
   */
  private static final int[] tmpValues = new int[6];

  private CollisionMap host;

  public int lastFrame;
  public int index;
  public boolean looping;

  private int valueA;
  private int valueB;
  private int valueC;
  private int valueD;
  private int valueE;
  private int valueF;

  private int limitA;
  private int limitB;
  private int limitC;
  private int limitD;
  private int limitE;
  private int limitF;

  private int elapsed;
  /**
   * The time at which the current segment started; segment-local time is elapsed - lastElapsed.
   */
  private int lastElapsed;

  public int speed;
  private int segmentIndex;
  private int segmentCount;

  private EventQueue[] segments;

  private static Entity[] spritePool;
  private static boolean[] spriteActive;
  private static Entity[] effects;

  public Music audio;

  public static final void initPools()
  {
    if(spritePool == null)
    {
      spritePool = new Entity[35];
      for(int i = 0; i < 35; i++) {
        spritePool[i] = new Entity(0, 0, 0, 0, 0, 0, 0);
      }
      spriteActive = new boolean[35];
    }
    // Each effect slot is filled by addEffect and emptied when its entity reports removed.
    if(effects == null) effects = new Entity[10];
  }

  public Timeline(CollisionMap host)
  {
    this.host = host;
    lastFrame = -1;
    valueA = -1;
    valueB = -1;
    valueC = -1;
    valueD = -1;
    valueE = -1;
    valueF = -1;
    limitA = -1;
    limitB = -1;
    limitC = -1;
    limitD = -1;
    limitE = -1;
    limitF = -1;
    elapsed = 0;
    lastElapsed = 0;
    speed = 1;
    segmentIndex = 0;
    segmentCount = 0;
    audio = null;
    looping = false;
  }

  public final void allocateSegments(int count)
  {
    segmentCount = 0;
    segments = new EventQueue[count];
  }

  public final void addSegment(EventQueue segment)
  {
    if(segmentCount < segments.length)
    {
      segments[segmentCount] = segment;
      segmentCount++;
    }
  }

  public final void setStart(int startA, int startB, int startC, int startD, int startE, int startF)
  {
    valueA = startA;
    valueB = startB;
    valueC = startC;
    valueD = startD;
    valueE = startE;
    valueF = startF;
  }

  public final void setEnd(int endA, int endB, int endC, int endD, int endE, int endF)
  {
    limitA = endA;
    limitB = endB;
    limitC = endC;
    limitD = endD;
    limitE = endE;
    limitF = endF;
  }

  public final void reset(boolean looping)
  {
    this.looping = looping;
    // -1 makes advanceSegment skip the end-of-segment handoff and move straight to segment 0.
    // Every slot of segments must be filled, since each one is reset.
    segmentIndex = -1;
    elapsed = 0;
    for(int i = 0; i < segments.length; i++)
    {
      segments[i].resetFlags();
    }
    advanceSegment();
  }

  public final void release()
  {
    releaseSprites();
  }

  public final void update(int step)
  {
    if(isFinished()) {
      return;
    }

    int delta = step * speed;

    // With looping set, an elapsed segment neither advances nor gains time, so it holds at its
    // limit.
    if(isSegmentElapsed())
    {
      if(!looping) {
        advanceSegment();
      }
    }
    else {
      elapsed += delta;
    }

    // After a segment change, lastElapsed equals elapsed, so the new segment starts at local time
    // 0.
    int localTime = elapsed - lastElapsed;
    EventQueue seg = getCurrentSegment();

    for(int index = 0; index < seg.eventCount; index++)
    {
      // Event i always uses pool sprite i, so a segment can have at most 35 events.
      Entity sprite = spritePool[index];

      if(!seg.isFired(index) && seg.fireEvent(sprite, index, localTime))
      {
        host.addActor(sprite);
        spriteActive[index] = true;
      }

      if(seg.isFired(index)) {
        sprite.advanceAnimation(delta);
      }
      // Active events take their position from interpolation; the sprite is added if needed and
      // removed again once the event no longer applies.
      if(seg.isActive(index, localTime))
      {
        if(!spriteActive[index])
        {
          host.addActor(sprite);
          spriteActive[index] = true;
        }

        int[] values = tmpValues;
        seg.interpolateEvent(values, index, localTime);
        sprite.setPosition(values[0], values[1], values[2]);

        sprite.sequence = host.sampleFlags(values[0], values[1], values[2]);
      }
      else if(spriteActive[index])
      {
        host.removeActor(sprite);
        spriteActive[index] = false;
      }
    }

    // Audio flags fire only at normal speed.
    if(audio != null && speed == 1) {
      seg.fireFlags(localTime, delta, audio);
    }

    for(int index = 0; index < effects.length; index++)
    {
      Entity fx;

      if((fx = effects[index]) != null)
      {
        fx.onAction(delta);
        if(fx.removed)
        {
          host.removeImmediate(fx);
          effects[index] = null;
        }
      }
    }

    seg.fireKeys(localTime, delta, this);
  }

  /**
   * If all 10 slots are in use, the effect is not spawned.
   */
  public final void addEffect(int effectId, int x, int y, int z)
  {
    for(int slot = 0; slot < effects.length; slot++)
    {
      if(effects[slot] == null)
      {
        effects[slot] = host.spawnActor(effectId, x, y, z);
        return;
      }
    }
  }

  public final boolean isFinished()
  {
    if(segmentIndex >= segments.length) {
      return true;
    }
    return false;
  }

  public final boolean isSegmentElapsed()
  {
    if(getCurrentSegment().limit <= elapsed - lastElapsed) {
      return true;
    }
    return false;
  }

  public final boolean isOnLastSegment()
  {
    if(segmentIndex >= segments.length - 1) {
      return true;
    }
    return false;
  }

  public final boolean isCurrentLooping()
  {
    return getCurrentSegment().looping;
  }

  public final void advanceSegment()
  {
    if(segmentIndex >= 0)
    {
      EventQueue seg;

      // Sampling the finished segment at its limit gives the start values for the next segment, so
      // consecutive segments join without a jump.
      int limit = (seg = getCurrentSegment()).limit;

      int[] values = tmpValues;
      seg.computeFrame(values, limit);
      setStart(values[0], values[1], values[2], values[3], values[4], values[5]);

      releaseSprites();
    }

    segmentIndex++;
    if(segmentIndex < segments.length) {
      startSegment(segmentIndex);
    }
  }

  public final void startSegment(int index)
  {
    lastElapsed = elapsed;
    segments[index].setBase(valueA, valueB, valueC, valueD, valueE, valueF);
    segments[index].setNext(limitA, limitB, limitC, limitD, limitE, limitF);

    System.gc();

    try {
      Thread.sleep(25);
    }
    catch(InterruptedException e) {

    }

    Thread.yield();

    // Clears the activity flags for the new segment; the previous segment's sprites were taken off
    // the host by releaseSprites in advanceSegment.
    for(int slot = 0; slot < 35; slot++) {
      spriteActive[slot] = false;
    }

    for(int slot = 0; slot < 10; slot++) {
      effects[slot] = null;
    }
  }

  private void releaseSprites()
  {
    int eventCount = getCurrentSegment().eventCount;
    for(int i = 0; i < eventCount; i++)
    {
      if(spriteActive[i]) {
        host.removeActor(spritePool[i]);
      }
      spritePool[i].setAnimation(-1, -1, -1, false);
    }
  }

  public final int getCurrentValue()
  {
    int time = elapsed - lastElapsed;

    return getCurrentSegment().segmentValue(time);
  }

  public final void fillValues(int[] values)
  {
    int time = elapsed - lastElapsed;

    // Once every segment has run, the last segment is sampled instead, so callers still get
    // values.
    if(isFinished()) {
      segments[segments.length - 1].computeFrame(values, time);
    }
    else {
      segments[segmentIndex].computeFrame(values, time);
    }
  }

  public final int getCurrentSegmentId()
  {
    // Returns -1 before reset has run or while no segments have been added.
    if(segmentCount > 0 && segmentIndex >= 0)
    {
      if(isFinished()) {
        return segments[segments.length - 1].id;
      }
      return segments[segmentIndex].id;
    }
    return -1;
  }

  public final EventQueue getCurrentSegment()
  {
    int index;

    if(isFinished()) {
      index = segments.length - 1;
    }
    else index = segmentIndex;

    return segments[index];
  }
}
