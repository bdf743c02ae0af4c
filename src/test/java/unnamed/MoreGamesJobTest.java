package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the more-games list is read from /moregames/NAME.txt on the classpath. */
public class MoreGamesJobTest {

	@Test
	public void readsTheShippedListAndRefusesAnAbsentOne() {
		MoreGamesLoader loader = new MoreGamesLoader();
		assertTrue(loader.loadGameList("default"));
		String[] names = MoreGamesLoader.moreGameNames;
		for (int i = 0; i < names.length; i++) {
			assertEquals("Sample Game " + (i + 1), names[i]);
		}

		assertFalse(loader.loadGameList("absent"));
		assertEquals("an absent list leaves the names as they were", "Sample Game 1", names[0]);
	}
}
