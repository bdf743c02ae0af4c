package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The 2-D frame animations, ids 0..63. Each frame is a region of the animation's image with an
 * origin, a duration and a list of attachment points.
 *
 * Drawing or measuring an animation, frame or point that is not loaded draws nothing and gives
 * 0: the splash and the menu may paint before loading has finished.
 */
public final class AnimationTable {

    private static final int MAX_ANIMS = 64;
    // Shorts per frame in frameData: srcX, srcY, w, h, originX, originY, durationMs.
    private static final int FRAME_SIZE = 7;

    public final MenuCursor cursor = new MenuCursor(this);

    private final short[][] frameData = new short[MAX_ANIMS][];
    private final short[][][] points = new short[MAX_ANIMS][][];
    private final Image[] images = new Image[MAX_ANIMS];
    private final Animation[] players = new Animation[MAX_ANIMS];
    // Resource id that loaded each slot; only meaningful while frameData[slot] is set.
    private final int[] sources = new int[MAX_ANIMS];
    private int[] palette;

    /**
     * Reads one animation resource (layout A). The file is parsed completely before anything is
     * stored, so a broken file leaves the table as it was. A file with colours replaces the
     * palette; one without keeps the previous palette.
     */
    public final void loadAnimation(ResourceLoader archive, int resId) {
        InputStream stream = archive.openStream(resId);
        if (stream == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            int id = in.readShort();
            int imageId = in.readShort();
            int count = in.readShort();
            if (count < 0) {
                count = 0;
            }
            short[] data = new short[count * FRAME_SIZE];
            short[][] framePoints = new short[count][];
            // The pooled player has one sequence per frame, spanning that frame's time.
            SpriteEntry entry = new SpriteEntry(count);
            int start = 0;
            for (int f = 0; f < count; f++) {
                for (int k = 0; k < FRAME_SIZE; k++) {
                    data[f * FRAME_SIZE + k] = in.readShort();
                }
                int n = in.readShort();
                if (n < 0) {
                    n = 0;
                }
                short[] p = new short[n * 2];
                for (int k = 0; k < p.length; k++) {
                    p[k] = in.readShort();
                }
                framePoints[f] = p;
                // Durations add up into back-to-back spans: durations 100 and 50 give 0..100 and
                // 100..150. The offsets are shorts, so the total must stay within 32767.
                int end = start + data[f * FRAME_SIZE + 6];
                entry.offsetsA[f] = (short) start;
                entry.offsetsB[f] = (short) end;
                start = end;
            }
            // The colours are read before the id check, so every file is consumed the same way
            // whatever its id.
            int colourCount = in.readShort();
            int[] colours = null;
            if (colourCount > 0) {
                colours = new int[colourCount];
                for (int k = 0; k < colourCount; k++) {
                    colours[k] = in.readInt();
                }
            }
            // An out-of-range id changes nothing, not even the palette, although the file was
            // read.
            if (id < 0 || id >= MAX_ANIMS) {
                return;
            }
            // With a negative image id the slot has frames but no image: frame counts and sizes
            // still work, and drawAnim draws nothing.
            images[id] = imageId >= 0 ? archive.loadImage(imageId) : null;
            frameData[id] = data;
            points[id] = framePoints;
            players[id] = new Animation(entry);
            // Unload uses this to find the slots this file filled; a later load into the same id
            // takes it over.
            sources[id] = resId;
            if (colours != null) {
                palette = colours;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every outcome, including the early return for a bad id.
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    // The palette stays: it is kept from the last file that carried one.
    public final void unload(int resId) {
        for (int i = 0; i < MAX_ANIMS; i++) {
            // unload leaves sources as it was, so the frameData check keeps an empty slot from
            // matching a stale or default id.
            if (frameData[i] != null && sources[i] == resId) {
                frameData[i] = null;
                points[i] = null;
                images[i] = null;
                players[i] = null;
            }
        }
    }

    public final Animation get(int i) {
        if (i < 0 || i >= MAX_ANIMS) {
            return null;
        }
        return players[i];
    }

    /**
     * Draws the frame's region with its origin at (x, y).
     */
    public final void drawAnim(Graphics g, int anim, int frame, int x, int y) {
        if (anim < 0 || anim >= MAX_ANIMS || images[anim] == null) {
            return;
        }
        // valueOf gives 0 for a frame out of range, so a positive size also proves frame is valid
        // below.
        int w = valueOf(anim, frame, 2);
        int h = valueOf(anim, frame, 3);
        if (w <= 0 || h <= 0) {
            return;
        }
        int base = frame * FRAME_SIZE;
        short[] data = frameData[anim];
        // The origin is subtracted: origin (8, 16) drawn at (50, 100) puts the top-left corner at
        // (42, 84).
        g.drawRegion(images[anim], data[base], data[base + 1], w, h, Sprite.TRANS_NONE,
                x - data[base + 4], y - data[base + 5], Graphics.TOP | Graphics.LEFT);
    }

    public final int widthOf(int anim, int frame) {
        return valueOf(anim, frame, 2);
    }

    public final int heightOf(int anim, int frame) {
        return valueOf(anim, frame, 3);
    }

    // Attachment points are relative to the frame's top-left corner.
    public final int originX(int anim, int frame, int point) {
        // getFrameCount is 0 for a bad or empty anim, so this check also guarantees points[anim]
        // is set.
        if (frame < 0 || frame >= getFrameCount(anim)) {
            return 0;
        }
        short[] p = points[anim][frame];
        // Points are stored as x, y pairs.
        return point >= 0 && point * 2 < p.length ? p[point * 2] : 0;
    }

    public final int originY(int anim, int frame, int point) {
        if (frame < 0 || frame >= getFrameCount(anim)) {
            return 0;
        }
        short[] p = points[anim][frame];
        return point >= 0 && point * 2 + 1 < p.length ? p[point * 2 + 1] : 0;
    }

    // Only sets the colour; the caller draws the rectangle itself.
    public final void setPaletteColor(Graphics g, int n) {
        if (palette != null && n >= 0 && n < palette.length) {
            g.setColor(palette[n]);
        }
    }

    public final int getFrameCount(int anim) {
        if (anim < 0 || anim >= MAX_ANIMS || frameData[anim] == null) {
            return 0;
        }
        return frameData[anim].length / FRAME_SIZE;
    }

    public final int getFrameDuration(int anim, int frame) {
        return valueOf(anim, frame, 6);
    }

    public final void play(int id, boolean restart, boolean loop) {
        cursor.select(id, restart, loop);
    }

    // The cursor finishes the current cycle of that animation, then stops.
    public final void queue(int id) {
        cursor.select(id, false, false);
    }

    // One stored field of a frame; 0 when the animation or frame is not loaded.
    private int valueOf(int anim, int frame, int field) {
        if (frame < 0 || frame >= getFrameCount(anim)) {
            return 0;
        }
        return frameData[anim][frame * FRAME_SIZE + field];
    }
}
