/*
 * Reads a sprite table from a resource as big-endian shorts. The data is a sprite count, then per
 * sprite a frame count, then per frame two offsets and a list of sub-entry pairs, then an index
 * table. getSprite maps an index through that table to a sprite entry and wraps it in a new
 * Animation.
 */
package unnamed;

import java.io.DataInputStream;

public final class SpriteTableLoader {

    private SpriteEntry[] sprites;
    private short[][]     indexTable;

    public final boolean load(ResourceLoader resources, int resourceId) {
        boolean ok = false;
        // Any exception, including NegativeArraySizeException from a negative count, is printed
        // and makes the result false. Fields already assigned keep their partial contents.
        try {
            DataInputStream in = new DataInputStream(resources.openStream(resourceId));
            short spriteCount = in.readShort();
            sprites = new SpriteEntry[spriteCount];

            for (int i = 0; i < spriteCount; i++) {
                short frameCount = in.readShort();
                sprites[i] = new SpriteEntry(frameCount);
                sprites[i].offsetsA = new short[frameCount];
                sprites[i].offsetsB = new short[frameCount];
                sprites[i].subA     = new short[frameCount][];
                sprites[i].subB     = new short[frameCount][];

                for (int f = 0; f < frameCount; f++) {
                    short oa = in.readShort();
                    short ob = in.readShort();
                    sprites[i].offsetsA[f] = oa;
                    sprites[i].offsetsB[f] = ob;

                    short count = in.readShort();
                    // A frame with a count of zero or less leaves its subA and subB rows null.
                    if (count > 0) {
                        sprites[i].subA[f] = new short[count];
                        sprites[i].subB[f] = new short[count];
                        for (int j = 0; j < count; j++) {
                            short sa = in.readShort();
                            short sb = in.readShort();
                            sprites[i].subA[f][j] = sa;
                            sprites[i].subB[f][j] = sb;
                        }
                    }
                }
            }

            short indexCount = in.readShort();
            indexTable = new short[indexCount][1];
            for (int i = 0; i < indexCount; i++) {
                short v = in.readShort();
                indexTable[i][0] = v;
            }
            ok = true;
        } catch (Throwable t) {
            t.printStackTrace();
            ok = false;
        }
        return ok;
    }

    public final Animation getSprite(int index) {
        // Needs a successful load first, since indexTable is null before it. Each call builds a
        // new Animation around the same stored entry.
        short spriteIndex = indexTable[index][0];
        return new Animation(sprites[spriteIndex]);
    }
}
