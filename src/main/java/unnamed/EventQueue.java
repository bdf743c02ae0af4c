/*
 * Stores a timed script in flat int arrays, with each record at a fixed stride. The records are
 * frames blended into a six-value state, events that set an entity's animation and angle, ramp
 * segments, sound cues and effect keys. Each table must be sized by its alloc method before
 * adding, and adds past that capacity are dropped. Per tick, computeFrame and interpolateEvent
 * write into caller arrays and segmentValue returns a level. fireEvent, fireFlags and fireKeys
 * mark records fired so they act once, until resetFlags sets the markers back to -1.
 */
package unnamed;

public final class EventQueue {

    // ---------------- internal buffers ----------------
    private int[] frameData;    // 8 ints per frame
    /**
     * Layout: animation triple 0-2, animation flag 3, angle 4, from 5-7, to 8-10, start 11,
     * duration 12, hold 13, fired marker 14.
     */
    private int[] eventData;    // 15 ints per event
    private int[] segmentData;  // 6  ints per segment
    /**
     * Layout: sound id, cue time, fired marker.
     */
    private int[] flagData;     // 3  ints per flag (sound cue)
    /**
     * Layout: effect id, time, x, y, z, fired marker.
     */
    private int[] keyData;      // 6  ints per key  (effect cue)

    // ---------------- counters ----------------
    private int frameCount   = 0;
    public  int eventCount   = 0;
    private int segmentCount = 0;
    private int flagCount    = 0;
    private int keyCount;

    // ---------------- base state ----------------
    public int baseA = -1, baseB = -1, baseC = -1, baseD = -1, baseE = -1, baseF = -1;
    // ---------------- next state ----------------
    public int nextA = -1, nextB = -1, nextC = -1, nextD = -1, nextE = -1, nextF = -1;

    public boolean looping;
    public int     cursor;
    /**
     * Compared in isActive against an event's end time (start plus duration plus hold).
     */
    public int     limit;
    public int     id;

    public EventQueue() { }

    // returns true if event index is marked as already fired
    public final boolean isFired(int index) {
        // Markers are -1 after alloc, add or resetFlags and 1 after firing, so only a fired event
        // tests positive.
        return eventData[index * 15 + 14] > 0;
    }

    // clear “fired” flags across all queues
    public final void resetFlags() {
        // Only the markers change, so every event, cue and key can fire again while its times and
        // values stay as added.
        for (int i = 0; i < eventCount; i++) {
            eventData[i * 15 + 14] = -1;
        }
        for (int i = 0; i < flagCount; i++) {
            flagData[i * 3 + 2] = -1;
        }
        for (int i = 0; i < keyCount; i++) {
            keyData[i * 6 + 5] = -1;
        }
    }

    // allocations
    public final void allocFrames(int capacity) {
        frameCount = 0;
        // Each frame holds state values A, B, C at 0-2, duration at 3, hold at 4, and D, E, F at
        // 5-7.
        frameData  = new int[capacity * 8];
        for (int i = 0; i < frameData.length; i++) frameData[i] = -1;
    }
    public final void allocEvents(int capacity) {
        eventCount = 0;
        eventData  = new int[capacity * 15];
        for (int i = 0; i < eventData.length; i++) eventData[i] = -1;
    }
    public final void allocSegments(int capacity) {
        segmentCount = 0;
        segmentData  = new int[capacity * 6];
        for (int i = 0; i < segmentData.length; i++) segmentData[i] = -1;
    }
    public final void allocFlags(int capacity) {
        flagCount = 0;
        flagData  = new int[capacity * 3];
        for (int i = 0; i < flagData.length; i++) flagData[i] = -1;
    }
    public final void allocKeys(int capacity) {
        keyCount = 0;
        keyData  = new int[capacity * 6];
        for (int i = 0; i < keyData.length; i++) keyData[i] = -1;
    }

    // data builders (append if capacity allows)
    public final void addFrame(int valueA, int valueB, int valueC, int duration, int hold, int valueD, int valueE, int valueF) {
        // Capacity comes from the array length set by allocFrames. A frame past it is discarded
        // with no signal, and calling before allocFrames throws NullPointerException.
        int cap = frameData.length / 8;
        if (frameCount < cap) {
            int base = frameCount * 8;
            frameData[base + 0] = valueA;
            frameData[base + 1] = valueB;
            frameData[base + 2] = valueC;
            frameData[base + 3] = duration;
            frameData[base + 4] = hold;
            frameData[base + 5] = valueD;
            frameData[base + 6] = valueE;
            frameData[base + 7] = valueF;
            frameCount += 1;
        }
    }

    public final void addEvent(int animA, int animB, int animC, int fromA, int fromB, int fromC, int toA, int toB, int toC,
                               int start, int duration, int hold, int animFlag, int angle) {
        int cap = eventData.length / 15;
        if (eventCount < cap) {
            int base = eventCount * 15;
            eventData[base + 0]  = animA;
            eventData[base + 1]  = animB;
            eventData[base + 2]  = animC;
            // Stored order differs from parameter order: animFlag and angle sit right after the
            // animation triple.
            eventData[base + 3]  = animFlag;
            eventData[base + 4]  = angle;
            eventData[base + 5]  = fromA;
            eventData[base + 6]  = fromB;
            eventData[base + 7]  = fromC;
            eventData[base + 8]  = toA;
            eventData[base + 9]  = toB;
            eventData[base + 10] = toC;
            eventData[base + 11] = start;
            eventData[base + 12] = duration;
            eventData[base + 13] = hold;
            eventData[base + 14] = -1;
            eventCount += 1;
        }
    }

    public final void addSegment(int peak, int start, int rampIn, int hold, int rampOut, int mode) {
        int cap = segmentData.length / 6;
        if (segmentCount < cap) {
            int base = segmentCount * 6;
            segmentData[base + 0] = peak;
            segmentData[base + 1] = start;
            segmentData[base + 2] = rampIn;
            segmentData[base + 3] = hold;
            segmentData[base + 4] = rampOut;
            segmentData[base + 5] = mode;
            segmentCount += 1;
        }
    }

    public final void addFlag(int soundId, int time) {
        int cap = flagData.length / 3;
        if (flagCount < cap) {
            int base = flagCount * 3;
            flagData[base + 0] = soundId;
            flagData[base + 1] = time;
            flagData[base + 2] = -1;
            flagCount += 1;
        }
    }

    public final void addKey(int effectId, int time, int x, int y, int z) {
        int cap = keyData.length / 6;
        if (keyCount < cap) {
            int base = keyCount * 6;
            keyData[base + 0] = effectId;
            keyData[base + 1] = time;
            keyData[base + 2] = x;
            keyData[base + 3] = y;
            keyData[base + 4] = z;
            keyData[base + 5] = -1;
            keyCount += 1;
        }
    }

    // base/next state setters
    public final void setBase(int valueA, int valueB, int valueC, int valueD, int valueE, int valueF) {
        this.baseA = valueA; this.baseB = valueB; this.baseC = valueC; this.baseD = valueD; this.baseE = valueE; this.baseF = valueF;
    }
    public final void setNext(int valueA, int valueB, int valueC, int valueD, int valueE, int valueF) {
        this.nextA = valueA; this.nextB = valueB; this.nextC = valueC; this.nextD = valueD; this.nextE = valueE; this.nextF = valueF;
    }

    // interpolated state across frames at time t
    public final void computeFrame(int[] out, int t) {
        // Needs at least one frame, since frame 0 is read before frameCount is checked. The loop
        // moves on while t is past a frame's end, each slot spanning duration then hold; a first
        // value of -1 loads the next state and -2 the base state. Example with two frames of
        // duration 100 and hold 50: t=200 passes frame 0's end at 150 and stops on frame 1 (end
        // 300). It then blends frame 0 toward frame 1 over 150 to 250, with t halfway.
        int idx = 0;
        int accum = 0;
        int prevAccum = 0;
        int curA, prevA;
        int curB, prevB;
        int curC, prevC;
        int curD, prevD;
        int curE, prevE;
        int curF, prevF;

        prevA = curA = frameData[0];
        prevB = curB = frameData[1];
        prevC = curC = frameData[2];
        prevD = curD = frameData[5];
        prevE = curE = frameData[6];
        prevF = curF = frameData[7];

        while (idx < frameCount) {
            int base = idx * 8;
            int dur  = frameData[base + 3];
            int hold = frameData[base + 4];
            prevAccum = accum;
            accum += dur + hold;

            prevA = curA; curA = frameData[base + 0];
            prevB = curB; curB = frameData[base + 1];
            prevC = curC; curC = frameData[base + 2];
            prevD = curD; curD = frameData[base + 5];
            prevE = curE; curE = frameData[base + 6];
            prevF = curF; curF = frameData[base + 7];

            if (curA == -1) {
                curA = nextA; curB = nextB; curC = nextC; curD = nextD; curE = nextE; curF = nextF;
            } else if (curA == -2) {
                curA = baseA; curB = baseB; curC = baseC; curD = baseD; curE = baseE; curF = baseF;
            }
            if (t > accum) idx += 1; else break;
        }

        // While t is still in the first frame, a positive duration blends from the base state into
        // frame 0; a zero duration leaves prev equal to frame 0.
        if (idx == 0 && frameData[3] > 0) {
            prevA = baseA; prevB = baseB; prevC = baseC; prevD = baseD; prevE = baseE; prevF = baseF;
        }
        // Past the last frame's end the loop leaves idx at frameCount, so it is pulled back to
        // blend into the last frame.
        if (idx >= frameCount) {
            idx = frameCount - 1;
        }

        // Times are shifted to 16.16, and the complement is taken from 65536. prev and cur are
        // weighted by oneMinus and alpha over the span from prevAccum to the end of the current
        // frame's duration.
        int alpha = FixedMath.fraction(prevAccum << 16, prevAccum + frameData[idx * 8 + 3] << 16, t << 16);
        int oneMinus = 65536 - alpha;
        out[0] = FixedMath.mul(prevA, oneMinus) + FixedMath.mul(curA, alpha);
        out[1] = FixedMath.mul(prevB, oneMinus) + FixedMath.mul(curB, alpha);
        out[2] = FixedMath.mul(prevC, oneMinus) + FixedMath.mul(curC, alpha);
        out[3] = FixedMath.mul(prevD, oneMinus) + FixedMath.mul(curD, alpha);
        out[4] = FixedMath.mul(prevE, oneMinus) + FixedMath.mul(curE, alpha);
        out[5] = FixedMath.mul(prevF, oneMinus) + FixedMath.mul(curF, alpha);
    }

    // trigger a specific event
    public final boolean fireEvent(Entity entity, int index, int t) {
        // An event fires only once its start time has arrived. It does not consult isFired, so
        // calling again re-applies the animation and angle.
        if (index >= 0 && index < eventCount) {
            int base = index * 15;
            int due  = eventData[base + 11];
            if (due <= t) {
                entity.setAnimation(eventData[base + 0], eventData[base + 1], eventData[base + 2], eventData[base + 3] > 0);
                entity.setAngle(eventData[base + 4]);
                eventData[base + 14] = 1;
                return true;
            }
            return false;
        }
        return false;
    }

    // true for a fired event whose span reaches the limit or is still running at t
    public final boolean isActive(int index, int t) {
        boolean active = false;
        if (isFired(index)) {
            int base   = index * 15;
            int win    = eventData[base + 12];
            int hold   = eventData[base + 13];
            int begin  = eventData[base + 11];
            // Example: begin 100, duration 50, hold 20 and limit 1000 keep it active for t up to
            // 170. With limit 160, the end of 170 reaches the limit, so it stays active at any t.
            int delta  = t - begin;
            // An event whose full span reaches the limit stays active for any t once fired.
            if (begin + win + hold >= limit) {
                active = true;
            } else if (delta <= win + hold) {
                active = true;
            }
        }
        return active;
    }

    // interpolate between two event snapshots at time t
    public final void interpolateEvent(int[] out, int index, int t) {
        // Out-of-range indices leave out unchanged. The blend runs from start to start plus
        // duration only; the hold field plays no part here.
        if (index >= 0 && index < eventCount) {
            int base = index * 15;
            int fromA = eventData[base + 5];
            int fromB = eventData[base + 6];
            int fromC = eventData[base + 7];
            int toA = eventData[base + 8];
            int toB = eventData[base + 9];
            int toC = eventData[base + 10];
            int start = eventData[base + 11];
            int end   = start + eventData[base + 12];
            int a = FixedMath.fraction(start << 16, end << 16, t << 16);
            out[0] = FixedMath.mul(fromA, 65536 - a) + FixedMath.mul(toA, a);
            out[1] = FixedMath.mul(fromB, 65536 - a) + FixedMath.mul(toB, a);
            out[2] = FixedMath.mul(fromC, 65536 - a) + FixedMath.mul(toC, a);
        }
    }

    // piecewise segment evaluator (ramp in, hold, ramp out)
    public final int segmentValue(int t) {
        // The first segment whose span [start, start + rampIn + hold + rampOut) contains t decides
        // the value; later overlapping segments are ignored, and t outside every span gives 0.
        // Example with peak 100, start 0, rampIn 10, hold 20, rampOut 10: t=5 gives 50, t=15 gives
        // 100, t=35 gives 50, t=40 gives 0.
        if (segmentCount > 0) {
            for (int i = 0; i < segmentCount; i++) {
                int base = i * 6;
                int start    = segmentData[base + 1];
                int rampIn   = segmentData[base + 2];
                int hold     = segmentData[base + 3];
                int rampOut  = segmentData[base + 4];
                if (t >= start && t < start + rampIn + hold + rampOut) {
                    int mode = segmentData[base + 5];
                    int peak = segmentData[base + 0];
                    int out  = 0;
                    if (mode != 0) {
                        out = 0;
                    } else if (t >= start + rampIn + hold) {
                        // Neither division can see a zero divisor. With rampOut 0 the span ends
                        // before this branch's times, and with rampIn 0 every t in the span takes
                        // an earlier branch.
                        out = peak - (t - start - rampIn - hold) * peak / rampOut;
                    } else if (t >= start + rampIn) {
                        out = peak;
                    } else {
                        out = (t - start) * peak / rampIn;
                    }
                    return out;
                }
            }
        }
        return 0;
    }

    // fire sound cue flags crossing [t-span, t)
    public final void fireFlags(int t, int span, Music audio) {
        // With no audio object nothing is marked, so cues in this window stay unfired for a later
        // call. For t=1000 and span 50, cue times 950 to 999 qualify and then stay marked until
        // resetFlags.
        if (audio == null) return;
        int[] data = flagData;
        for (int i = 0; i < flagCount; i++) {
            int base = i * 3;
            if (data[base + 2] <= 0) {
                int tcue = data[base + 1];
                if (tcue >= t - span && tcue < t) {
                    audio.play(data[base + 0]);
                    data[base + 2] = 1;
                }
            }
        }
    }

    // fire effect keys crossing [t-span, t)
    public final void fireKeys(int t, int span, Timeline timeline) {
        // Same window and once-only marking as fireFlags, but timeline has no null check. Each
        // key's effect id and x, y, z go to addEffect.
        int[] data = keyData;
        for (int i = 0; i < keyCount; i++) {
            int base = i * 6;
            if (data[base + 5] <= 0) {
                int tk = data[base + 1];
                if (tk >= t - span && tk < t) {
                    timeline.addEffect(data[base + 0], data[base + 2], data[base + 3], data[base + 4]);
                    data[base + 5] = 1;
                }
            }
        }
    }
}
