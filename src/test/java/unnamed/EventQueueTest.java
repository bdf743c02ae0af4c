package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A zone track: frame blending with the base (-2) and next (-1) markers, the ramp segments and the
 * sound cues. fireKeys spawns through Timeline.addEffect into a full CollisionMap and the game's actor
 * factory, so it is left to the mission test.
 */
public class EventQueueTest {

	private static final int U = 65536;

	/** Frame 0: real values, 10 ms + 5 ms hold; frame 1: next marker, 20 ms; frame 2: base marker, 10 ms. */
	private static EventQueue track() {
		EventQueue q = new EventQueue();
		q.allocFrames(3);
		// Frame 0 blends for 10 ms, then holds 5, so it spans 0..15.
		q.addFrame(20 * U, 40 * U, 60 * U, 10, 5, 80 * U, 100 * U, 120 * U);
		q.addFrame(-1, 0, 0, 20, 0, 0, 0, 0);
		q.addFrame(-2, 0, 0, 10, 0, 0, 0, 0);
		q.setBase(0, 0, 0, 0, 0, 0);
		q.setNext(40 * U, 60 * U, 80 * U, 100 * U, 120 * U, 140 * U);
		return q;
	}

	private static int[] frame(EventQueue q, int t) {
		int[] out = new int[6];
		q.computeFrame(out, t);
		return out;
	}

	@Test
	public void firstFrameBlendsFromTheBaseAndHoldsItsEndValues() {
		EventQueue q = track();
		// At 5 ms it is halfway from the base (all zero) to frame 0's values: 20 U / 2 = 10 U, and
		// so on.
		assertArrayEquals(new int[] { 10 * U, 20 * U, 30 * U, 40 * U, 50 * U, 60 * U }, frame(q, 5));
		// 12 and 15 lie in frame 0's hold: its own values, unblended.
		assertArrayEquals(new int[] { 20 * U, 40 * U, 60 * U, 80 * U, 100 * U, 120 * U }, frame(q, 12));
		assertArrayEquals(new int[] { 20 * U, 40 * U, 60 * U, 80 * U, 100 * U, 120 * U }, frame(q, 15));
	}

	@Test
	public void markersSwapInTheWholeNextOrBaseTuple() {
		EventQueue q = track();
		// Frame 1 spans 15..35: halfway from frame 0 to the next state.
		assertArrayEquals(new int[] { 30 * U, 50 * U, 70 * U, 90 * U, 110 * U, 130 * U }, frame(q, 25));
		// Frame 2 spans 35..45: halfway from the next state back to the base.
		assertArrayEquals(new int[] { 20 * U, 30 * U, 40 * U, 50 * U, 60 * U, 70 * U }, frame(q, 40));
	}

	@Test
	public void pastTheLastFrameTheTrackStaysOnIt() {
		EventQueue q = track();
		// The base changed after building is what the final base-marker frame holds once the track
		// is over.
		q.setBase(U, 2 * U, 3 * U, 4 * U, 5 * U, 6 * U);
		assertArrayEquals(new int[] { U, 2 * U, 3 * U, 4 * U, 5 * U, 6 * U }, frame(q, 1000));
	}

	@Test
	public void segmentRampsUpHoldsAndRampsDown() {
		EventQueue q = new EventQueue();
		q.allocSegments(2);
		// Reads as 100 from 10: up over 10 ms to 20, held 5 to 25, down over 10 to 35. At 29 that
		// is 100 - 100 * 4 / 10 = 60.
		q.addSegment(100, 10, 10, 5, 10, 0);
		q.addSegment(50, 100, 10, 0, 10, 0);
		assertEquals(0, q.segmentValue(10));
		assertEquals(50, q.segmentValue(15));
		assertEquals(100, q.segmentValue(20));
		assertEquals(100, q.segmentValue(24));
		assertEquals(100, q.segmentValue(25));
		assertEquals(60, q.segmentValue(29));
		assertEquals(25, q.segmentValue(105));
	}

	@Test
	public void segmentValueIsZeroOutsideEverySpanAndForOtherModes() {
		EventQueue q = new EventQueue();
		q.allocSegments(2);
		q.addSegment(100, 10, 10, 5, 10, 0);
		// A mode-1 segment adds nothing to the value.
		q.addSegment(100, 50, 10, 5, 10, 1);
		assertEquals(0, q.segmentValue(9));
		// 35 is the end of the ramp down, where the value is back to 0.
		assertEquals(0, q.segmentValue(35));
		assertEquals(0, q.segmentValue(60));
		assertEquals(0, new EventQueue().segmentValue(20));
	}

	@Test
	public void soundCuesFireOnceInAHalfOpenWindowUntilReset() throws Exception {
		Music music = new Music(new ResourceLoader());
		music.enabled = true;
		RecordingPlayer a = RecordingPlayer.install(music, 1), b = RecordingPlayer.install(music, 2);
		EventQueue q = new EventQueue();
		q.allocFlags(2);
		q.addFlag(1, 10);
		q.addFlag(2, 20);

		// The window is [t - span, t): at t = 10 the cue at 10 is still ahead.
		q.fireFlags(10, 5, music);
		assertEquals("a cue at exactly t waits", 0, a.starts);
		q.fireFlags(15, 5, music);
		assertEquals(1, a.starts);
		// Ending the player frees it, so a second start would be seen; the count stays 1 because
		// the cue is marked fired.
		music.playerUpdate(a.player, "endOfMedia", null);
		q.fireFlags(15, 5, music);
		assertEquals("played only once", 1, a.starts);
		q.fireFlags(26, 6, music);
		assertEquals("a cue at t - span is inside", 1, b.starts);

		music.playerUpdate(b.player, "endOfMedia", null);
		// resetFlags clears the fired marks, so cue 1 plays again.
		q.resetFlags();
		q.fireFlags(15, 5, music);
		assertEquals(2, a.starts);
	}
}
