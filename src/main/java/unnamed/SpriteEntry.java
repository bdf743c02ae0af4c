package unnamed;

/**
 * One sprite of the sprite table: per sequence a time span offsetsA..offsetsB, and a list of
 * marker spans subA[k]..subB[k] (a row stays null when the sequence has no markers).
 */
public final class SpriteEntry {

    public short[] offsetsA;
    public short[] offsetsB;
    public short[][] subA;
    public short[][] subB;

    /**
     * count is the number of sequences. All four arrays share it.
     */
    public SpriteEntry(int count) {
        offsetsA = new short[count];
        offsetsB = new short[count];
        // subA[k] and subB[k] pair up span by span and must have the same length.
        subA = new short[count][];
        subB = new short[count][];
    }
}
