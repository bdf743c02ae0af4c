/*
 * Checks that Music lets one sound play at a time, using RecordingPlayer fakes placed in its
 * players array for ids 0, 1 and 7. A play claims the slot, and only the holder's end of media, a
 * stopped event, its own stop, a failed start or disabling sound frees it again. Plays made while
 * the slot is held are dropped, not queued.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The single playback slot of the sound player, over fake MMAPI players (no audio device here). */
public class MusicTest {

	private Music music;
	private RecordingPlayer p0, p1, p2;

	@Before
	public void setUp() throws Exception {
		music = new Music(new ResourceLoader());
		// Only ids 0, 1 and 7 get fakes, so these are the only in-range ids the tests play.
		p0 = RecordingPlayer.install(music, 0);
		p1 = RecordingPlayer.install(music, 1);
		p2 = RecordingPlayer.install(music, 7);
		music.setEnabled(true);
	}

	@Test
	public void aSoundRewindsAndStartsAndHoldsTheSlotUntilItEnds() {
		music.play(0);
		assertEquals(1, p0.starts);
		String calls = p0.calls.toString();
		// The call log is space-separated, so indexOf finds each call's first use: stop, then the
		// rewind through setMediaTime, then start.
		assertTrue(calls, calls.indexOf("stop") < calls.indexOf("setMediaTime") && calls.indexOf("setMediaTime") < calls.indexOf("start"));
		music.play(1);
		// A started event does not free the slot, so the next play(1) is still dropped.
		music.playerUpdate(p0.player, "started", null);
		music.play(1);
		assertEquals("dropped while sound 0 plays", 0, p1.starts);
		music.playerUpdate(p0.player, "endOfMedia", null);
		music.play(1);
		assertEquals(1, p1.starts);
		music.playerUpdate(p1.player, "stopped", null);
		music.play(7);
		assertEquals(1, p2.starts);
	}

	@Test
	public void stopFreesTheSlotOnlyForTheSoundHoldingIt() {
		music.play(0);
		// Stopping sound 1 stops its player but leaves the slot with sound 0, so play(7) is
		// dropped until stop(0).
		music.stop(1);
		assertEquals(1, p1.stops);
		music.play(7);
		assertEquals(0, p2.starts);
		music.stop(0);
		music.play(7);
		assertEquals(1, p2.starts);
	}

	@Test
	public void disablingStopsEverythingAndSilencesPlay() {
		music.play(0);
		music.setEnabled(false);
		// The fake's stop puts it back to PREFETCHED, so this shows sound 0 was stopped on
		// disabling.
		assertEquals(Player.PREFETCHED, p0.state);
		assertTrue(p1.stops > 0 && p2.stops > 0);
		music.play(1);
		assertEquals(0, p1.starts);
		music.setEnabled(true);
		music.play(1);
		assertEquals("the slot was freed on disabling", 1, p1.starts);
	}

	@Test
	public void aFailedStartReleasesTheSlot() {
		// The fake throws MediaException from start, and the slot must not stay claimed
		// afterwards.
		p0.failStart = true;
		music.play(0);
		music.play(1);
		assertEquals(1, p1.starts);
	}

	@Test
	public void prepareAndPlayIgnoreIdsOutOfRangeOrAlreadyPrepared() throws Exception {
		// prepare answers true without touching anything when the id is negative, at or past
		// resourceIds.length, or already has a player.
		assertTrue(music.prepare(-1, 0, 0));
		assertTrue(music.prepare(SoundTable.resourceIds.length, 0, 0));
		assertTrue(music.prepare(0, 0, 0));
		Field f = Music.class.getDeclaredField("players");
		f.setAccessible(true);
		assertSame(p0.player, ((Player[]) f.get(music))[0]);
		assertEquals("the prepared player is left alone", "", p0.calls.toString());
		music.play(-1);
		music.play(SoundTable.resourceIds.length);
		music.play(0);
		assertEquals("out-of-range plays claimed nothing", 1, p0.starts);
	}
}
