package unnamed;

public final class LookupTables {

    /**
     * Codes in level files are unsigned and 0 means none, so code n maps to n - 1 and 0 to -1.
     */
    public static final int[] codeTable = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            // Example: 0 gives -1, 1 gives 0, 255 gives 254.
            codeTable[n] = n - 1;
        }
    }
}
