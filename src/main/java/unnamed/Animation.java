package unnamed;

/**
 * Plays the sequences of one SpriteEntry for an M3G node. Sequence s covers the animation times
 * offsetsA[s]..offsetsB[s] (ms); time is what the owner passes to Object3D.animate.
 */
public final class Animation {

    public int time;
    public boolean visible = true;

    private final SpriteEntry entry;
    private int sequence;
    private int elapsed;
    private boolean looping;
    private boolean playing;
    private boolean paused;
    private boolean flipped;

    public Animation(SpriteEntry entry) {
        this.entry = entry;
        // Places time at the start of sequence 0 before anything is played, or at 0 when the entry
        // has no sequences.
        sync();
    }

    /**
     * Restarting, or switching to another sequence, starts from the beginning; replaying the
     * current one keeps its elapsed time and only changes the loop flag.
     */
    public final void play(int seq, boolean restart, boolean loop) {
        // A shared entry may have fewer sequences than the caller asks for: clamp, never throw.
        int last = entry.offsetsA.length - 1;
        if (seq > last) {
            seq = last;
        }
        if (seq < 0) {
            seq = 0;
        }
        if (restart || seq != sequence) {
            sequence = seq;
            elapsed = 0;
        }
        looping = loop;
        playing = true;
        // Syncs at once, so time already points at the chosen sequence before the next advance.
        sync();
    }

    /**
     * A looping sequence wraps at its end; a one-shot one stops on its last time unit.
     */
    public final void advance(int dt) {
        if (!playing || paused) {
            return;
        }
        elapsed += dt;
        // A negative dt can rewind, but never past the start of the sequence.
        if (elapsed < 0) {
            elapsed = 0;
        }
        int length = getLength();
        if (elapsed >= length) {
            if (looping) {
                // The overshoot carries into the next cycle: with length 100, elapsed 130 becomes
                // 30. A zero-length loop stays at 0 and never divides by zero.
                elapsed = length > 0 ? elapsed % length : 0;
            } else {
                // Parks on the last unit, so isAtEnd stays true and time holds the final pose.
                elapsed = length;
                playing = false;
            }
        }
        sync();
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final boolean isAtEnd() {
        return !looping && elapsed >= getLength();
    }

    /**
     * Held while time is inside one of the current sequence's marker spans (both ends included).
     */
    public final boolean isHeld() {
        // An entry may have fewer marker rows than sequences.
        if (sequence >= entry.subA.length) {
            return false;
        }
        short[] from = entry.subA[sequence];
        short[] to = entry.subB[sequence];
        if (from == null || to == null) {
            return false;
        }
        for (int k = 0; k < from.length && k < to.length; k++) {
            if (time >= from[k] && time <= to[k]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    // One frame is one time unit, so frames run 0..length.
    public final void setFrame(int f) {
        int length = getLength();
        elapsed = f < 0 ? 0 : (f > length ? length : f);
        sync();
    }

    public final int getFrameCount() {
        // Frames run 0..length inclusive, so a zero-length sequence still has one frame.
        return getLength() + 1;
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    // A flipped sequence runs backwards from offsetsB.
    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
        sync();
    }

    public final int getElapsed() {
        return elapsed;
    }

    // An inverted span counts as empty; an entry without sequences has length 0.
    public final int getLength() {
        if (sequence >= entry.offsetsA.length) {
            return 0;
        }
        int length = entry.offsetsB[sequence] - entry.offsetsA[sequence];
        return length > 0 ? length : 0;
    }

    private void sync() {
        // Only an entry with no sequences gets here, since play clamps sequence into range.
        if (sequence >= entry.offsetsA.length) {
            time = 0;
        } else if (flipped) {
            // With offsetsA 100, offsetsB 160 and elapsed 20, this gives time 140.
            time = entry.offsetsB[sequence] - elapsed;
        } else {
            time = entry.offsetsA[sequence] + elapsed;
        }
    }
}
