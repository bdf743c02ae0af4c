package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The more-games list is read from /moregames/NAME.txt on the classpath. */
public class MoreGamesJobTest {

	@Test
	public void readsTheShippedListAndRefusesAnAbsentOne() {
		MoreGamesLoader loader = new MoreGamesLoader();
		assertTrue(loader.loadGameList("default"));
		// moreGameNames is static, so it is shared by every loader and test.
		String[] names = MoreGamesLoader.moreGameNames;
		for (int i = 0; i < names.length; i++) {
			assertEquals("Sample Game " + (i + 1), names[i]);
		}

		// A missing resource returns false.
		assertFalse(loader.loadGameList("absent"));
		assertEquals("an absent list leaves the names as they were", "Sample Game 1", names[0]);
	}

	/** A list of three lines, the last without its line break: the names past it come out empty. */
	@Test
	public void readsAListShorterThanThirtyNames() {
		assertTrue(new MoreGamesLoader().loadGameList("short"));
		String[] names = MoreGamesLoader.moreGameNames;
		assertEquals("First", names[0]);
		assertEquals("Second", names[1]);
		assertEquals("Third", names[2]);
		// Names past the end of the list are empty strings, not null.
		for (int i = 3; i < names.length; i++) {
			assertEquals("", names[i]);
		}
	}
}
