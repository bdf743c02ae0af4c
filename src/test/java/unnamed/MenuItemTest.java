package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bitmap font measuring, alignment, text clamping and kerning (no drawing: the image is null). */
public class MenuItemTest {

	private static final byte A = 32, T = 51, SPACE = 10;

	/**
	 * A grid font with glyphs 6 wide and 1 apart.
	 */
	private static final MenuItem GRID = MenuItem.createGrid(null, 9, 1, (byte) 0, 0, 6, 16);

	/** 107 glyphs 5 wide, except 'A' 7 and 'T' 6; spacing 1. */
	private static MenuItem regions(boolean kerning) {
		int[][] r = new int[107][];
		for (int i = 0; i < r.length; i++) {
			// Each glyph's region starts at x = i * 8 with the width given last.
			r[i] = new int[] { i * 8, 0, i == A ? 7 : i == T ? 6 : 5 };
		}
		return MenuItem.createRegions(null, 9, 1, (byte) 0, r.length, r, kerning);
	}

	@Test
	public void gridWidthCountsGlyphsAndTheGapsBetweenThem() {
		// 3 * 6 + 2 gaps of 1 = 20.
		assertEquals(20, GRID.measureText(new byte[] { 1, 2, 3 }, 0, 3));
		assertEquals(0, GRID.measureText(new byte[] { 1, 2, 3 }, 0, 0));
		assertEquals("the grid ignores text ends", 20, GRID.measureText(new byte[] { 1, -1, 2 }, 0, 3));
	}

	@Test
	public void regionWidthAddsEachGlyphSpacingAndKerning() {
		// 7 + 1 + 6 = 14; with kerning the A-T pair subtracts 2, giving 12.
		assertEquals(14, regions(false).measureText(new byte[] { A, T }, 0, 2));
		assertEquals(12, regions(true).measureText(new byte[] { A, T }, 0, 2));
		// The kern of the A-T pair must not carry over to the T-space pair.
		assertEquals(18, regions(true).measureText(new byte[] { A, T, SPACE }, 0, 3));
		// Starts at index 1: A is 7 wide, then -1 ends the text.
		assertEquals("a negative byte ends the text", 7, regions(true).measureText(new byte[] { 5, A, -1, T }, 1, 3));
	}

	@Test
	public void alignmentShiftsByTheWholeOrHalfWidth() {
		byte[] text = { 1, 2, 3 };
		// The text is 20 wide: right (8) gives 100 - 20 = 80, centre (1) gives 100 - 10 = 90, and
		// 2 | 32 leaves x as given.
		assertEquals(80, GRID.alignText(text, 0, 3, 100, 8));
		assertEquals(90, GRID.alignText(text, 0, 3, 100, 1));
		assertEquals("right wins over centre", 80, GRID.alignText(text, 0, 3, 100, 8 | 1));
		assertEquals(100, GRID.alignText(text, 0, 3, 100, 2 | 32));
	}

	@Test
	public void clampTextLengthStopsAtTheTextEndMaxLengthOrArrayEnd() {
		// The length runs up to the -1, the max length or the array end, whichever comes first.
		assertEquals(2, GRID.clampTextLength(new byte[] { 1, 2, -1, 3 }, 0, 10));
		assertEquals(2, GRID.clampTextLength(new byte[] { 1, -1, 2, 3, -1 }, 2, 10));
		assertEquals(2, GRID.clampTextLength(new byte[] { 1, 2, 3, 4 }, 0, 2));
		assertEquals(2, GRID.clampTextLength(new byte[] { 1, 2, 3 }, 1, 10));
	}

	@Test
	public void kerningPairsOfTheRegionFont() {
		MenuItem f = regions(true);
		assertEquals(-2, f.getKerning(43, 56));   // L Y
		assertEquals(-1, f.getKerning(32, 34));   // A C
		assertEquals(0, f.getKerning(32, 33));    // A B
		assertEquals(-1, f.getKerning(50, 53));   // S V
		assertEquals(-2, f.getKerning(47, 23));   // P .
		assertEquals(-2, f.getKerning(56, 21));   // Y ,
		assertEquals(0, f.getKerning(47, 33));    // P B
		assertEquals(0, f.getKerning(33, 51));    // B T
		assertEquals("grid fonts never kern", 0, GRID.getKerning(43, 56));
	}

	@Test
	public void lowerCaseFirstGlyphsKernLikeUpperCaseButSecondOnesDoNot() {
		MenuItem f = regions(true);
		assertEquals(-2, f.getKerning(81, 51));   // a T
		assertEquals(-2, f.getKerning(92, 56));   // l Y
		assertEquals(-2, f.getKerning(100, 32));  // t A
		assertEquals(0, f.getKerning(32, 100));   // A t
	}
}
