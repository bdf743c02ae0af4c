/*
 * Checks Timeline on two event-free segments built by hand: switching after each limit, values
 * carried across a switch, finishing, looping, and the speed factor with sound cues. Each test
 * builds a fresh timeline from 10 to 50 on all six values and resets it before updating.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A zone timeline of event-free segments, so no host map is needed. */
public class TimelineTest {

	/**
	 * One unit in the 16.16 fixed-point values, so 10 * U stands for 10.
	 */
	private static final int U = 65536;

	@BeforeClass
	public static void pools() {
		// Runs once, before any test builds a Timeline or EventQueue.
		Timeline.initPools();
	}

	/** A segment with one frame that moves toward the end values (the -1 marker) over 100 ms. */
	private static EventQueue toEnd(int id, int limit) {
		EventQueue q = new EventQueue();
		q.id = id;
		q.limit = limit;
		q.allocFrames(1);
		q.addFrame(-1, 0, 0, 100, 0, 0, 0, 0);
		return q;
	}

	private static Timeline timeline(EventQueue a, EventQueue b) {
		Timeline t = new Timeline(null);
		t.allocateSegments(2);
		t.addSegment(a);
		t.addSegment(b);
		t.setStart(10 * U, 10 * U, 10 * U, 10 * U, 10 * U, 10 * U);
		t.setEnd(50 * U, 50 * U, 50 * U, 50 * U, 50 * U, 50 * U);
		return t;
	}

	private static int[] values(Timeline t) {
		int[] v = new int[6];
		t.fillValues(v);
		return v;
	}

	private static int[] all(int v) {
		return new int[] { v, v, v, v, v, v };
	}

	@Test
	public void segmentsAdvanceInOrderOnceTheirLimitIsReached() {
		Timeline t = timeline(toEnd(7, 50), toEnd(8, 100));
		t.reset(false);
		assertEquals(7, t.getCurrentSegmentId());
		assertFalse(t.isOnLastSegment());
		// After 60 ms the limit of 50 is passed, yet the id stays 7 until the third update at 90
		// ms.
		t.update(30);
		t.update(30);
		assertEquals("time past the limit, but the switch waits for the next update", 7, t.getCurrentSegmentId());
		t.update(30);
		assertEquals(8, t.getCurrentSegmentId());
		assertTrue(t.isOnLastSegment());
		assertFalse(t.isFinished());
	}

	@Test
	public void aSegmentStartsFromTheValuesThePreviousOneReachedAtItsLimit() {
		Timeline t = timeline(toEnd(7, 50), toEnd(8, 100));
		t.reset(false);
		t.update(50);
		assertArrayEquals("halfway from start to end", all(30 * U), values(t));
		t.update(1);
		assertEquals(8, t.getCurrentSegmentId());
		assertArrayEquals(all(30 * U), values(t));
		// Segment 8 starts from 30, so 50 of its 100 ms give 30 + (50 - 30) / 2 = 40.
		t.update(50);
		assertArrayEquals("halfway from the carried 30 to the end", all(40 * U), values(t));
	}

	@Test
	public void afterTheLastSegmentTheTimelineIsFinishedAndStopsUpdating() {
		Timeline t = timeline(toEnd(7, 50), toEnd(8, 100));
		t.reset(false);
		t.update(50);
		t.update(1);
		t.update(100);
		// Segment 8 reached 100 ms; one more update finishes the timeline.
		t.update(1);
		assertTrue(t.isFinished());
		assertEquals(8, t.getCurrentSegmentId());
		assertArrayEquals(all(50 * U), values(t));
		t.update(1000);
		assertArrayEquals(all(50 * U), values(t));
	}

	@Test
	public void aLoopingTimelineStaysOnItsSegmentAndTimeStops() {
		Timeline t = timeline(toEnd(7, 50), toEnd(8, 100));
		t.reset(true);
		// Segment 7 hits its limit here; the five later updates add 200 ms, yet the values stay at
		// 30.
		t.update(50);
		for (int i = 0; i < 5; i++) {
			t.update(40);
		}
		assertEquals(7, t.getCurrentSegmentId());
		assertArrayEquals(all(30 * U), values(t));
	}

	@Test
	public void speedScalesTimeAndSoundCuesFireOnlyAtNormalSpeed() throws Exception {
		EventQueue a = toEnd(7, 100);
		a.allocFlags(2);
		a.addFlag(3, 5);
		a.addFlag(3, 55);
		Timeline t = timeline(a, toEnd(8, 100));
		Music music = new Music(new ResourceLoader());
		music.enabled = true;
		RecordingPlayer p = RecordingPlayer.install(music, 3);
		t.audio = music;
		t.reset(false);
		t.speed = 2;
		// At speed 2, 25 ms advance 50 ms of timeline time, which reaches the halfway value 30 and
		// passes the cue at 5.
		t.update(25);
		assertArrayEquals(all(30 * U), values(t));
		assertEquals("the cue at 5 is passed silently", 0, p.starts);
		t.speed = 1;
		// At speed 1, 20 ms take time from 50 to 70, across the cue at 55.
		t.update(20);
		assertEquals(1, p.starts);
	}
}
