/*
 * Tests frame stepping for MenuCursor and AnimatedSprite. Each update or advance call moves at
 * most one frame, and only once the time passes the frame's duration. The end of the sequence
 * either stops play or wraps around.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Image2D;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frame stepping: MenuCursor over the shipped animation 21 (resource 121: frames of 200, 300 and
 * 400 ms) and AnimatedSprite over a strip of three 100 ms frames.
 */
public class StepperTest {

	private static final int ANIM = 21;
	private static final AnimationTable TABLE = new AnimationTable();

	@BeforeClass
	public static void load() {
		// Resource 121 fills animation index 21.
		TABLE.loadAnimation(new ResourceLoader(), 121);
		assertEquals(3, TABLE.getFrameCount(ANIM));
	}

	private static MenuCursor cursor(boolean wrap) {
		MenuCursor c = new MenuCursor(TABLE);
		c.select(ANIM, false, wrap);
		return c;
	}

	@Test
	public void cursorStepsForwardOneFramePerUpdateAndStopsOnTheLast() {
		MenuCursor c = cursor(false);
		// A frame needs more than its duration: 200 ms stays on frame 0, and 1 ms more moves to
		// frame 1. Then 1000 ms moves only one frame, to 2.
		c.update(200);
		assertEquals("a frame lasts its full duration", 0, c.position);
		c.update(1);
		assertEquals(1, c.position);
		c.update(1000);
		assertEquals(2, c.position);
		assertTrue("one frame an update", c.active);
		// An update that finds the cursor already on the last frame is the one that clears active.
		c.update(0);
		assertEquals(2, c.position);
		assertFalse(c.active);
		c.update(5000);
		assertEquals(2, c.position);
	}

	@Test
	public void cursorWrapsForwardToTheFirstFrame() {
		MenuCursor c = cursor(true);
		// Each update exceeds its frame's 200, 300 or 400 ms, so three steps wrap back to 0 and
		// the cursor stays active.
		c.update(201);
		c.update(301);
		c.update(401);
		assertEquals(0, c.position);
		assertTrue(c.active);
	}

	@Test
	public void reversedCursorShowsFrameZeroBeforeWrappingToTheLast() {
		MenuCursor c = new MenuCursor(TABLE);
		c.reversed = true;
		c.select(ANIM, false, true);
		// The updates exceed the durations in the order 400, 300, 200 ms. Reversed stepping
		// reaches frame 0 on the second update and wraps to frame 2 on the third.
		c.update(401);
		c.update(301);
		assertEquals(0, c.position);
		c.update(201);
		assertEquals(2, c.position);
	}

	@Test
	public void forcedSelectRestartsTimeAndFrameOtherwisePositionIsKeptInRange() {
		MenuCursor c = cursor(false);
		// After a forced select, 100 ms stays on frame 0, so the 150 ms were dropped. 101 more
		// reaches frame 1.
		c.update(150);
		c.select(ANIM, true, false);
		c.update(100);
		assertEquals("the 150 ms before the restart are gone", 0, c.position);
		c.update(101);
		c.select(ANIM, false, false);
		assertEquals(1, c.position);
		// An unforced select keeps the position but clamps it: 7 becomes 0 and -1 becomes the last
		// frame, 2.
		c.position = 7;
		c.select(ANIM, false, false);
		assertEquals(0, c.position);
		c.position = -1;
		c.select(ANIM, false, false);
		assertEquals(2, c.position);
	}

	private static AnimatedSprite strip() {
		// Three 16x16 frames cut at x 0, 16 and 32 of a 48x16 image, each lasting 100 ms.
		return new AnimatedSprite(true, new Image2D(Image2D.RGB, 48, 16), 16, 16, new int[] { 0, 0, 16, 0, 32, 0 },
				new int[] { 100, 100, 100 });
	}

	/** GameConfig reads only playing: the muzzle flash is drawn while it plays. */
	@Test
	public void spriteAdvancesAtMostOneFrameAndCapsTheLeftoverTime() {
		AnimatedSprite s = strip();
		s.start(true, false);
		// 100 ms does not leave frame 0, and each long call moves only one frame. After these four
		// calls the strip is on its last frame and still playing.
		s.advance(100);
		s.advance(500);
		s.advance(0);
		s.advance(500);
		assertTrue("full 100 ms a frame, one frame a call, leftover capped: on the last frame", s.playing);
		s.advance(1);
		assertFalse(s.playing);
	}

	@Test
	public void spriteStopsAfterTheLastFrameAndARestartPlaysTheStripAgain() {
		AnimatedSprite s = strip();
		for (int round = 0; round < 2; round++) {
			s.start(true, false);
			// Each 101 ms passes one frame, and the third call steps past the last frame and stops
			// play. Start resets the strip, so the second round repeats the same steps.
			s.advance(101);
			s.advance(101);
			assertTrue(s.playing);
			s.advance(101);
			assertFalse(s.playing);
		}
	}
}
