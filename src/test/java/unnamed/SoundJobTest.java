package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.MOHApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The splash's yes turns sound on, menu entry 32 off; game events play one sound at a time. */
public class SoundJobTest {

	/** The player's end of media, as a real one reports it to its listener (Music). */
	private static void finish(Game game, RecordingPlayer fake) {
		// Only a started player reports its end. The state is set back before the listener is
		// called.
		if (fake.state == Player.STARTED) {
			fake.state = Player.PREFETCHED;
			game.sound.playerUpdate(fake.player, PlayerListener.END_OF_MEDIA, null);
		}
	}

	@Test
	public void switchesAndOneEffectAtATime() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);                                 // "Enable sound?" Yes
		assertTrue(game.sound.enabled);

		// No audio device here: every sound slot gets a recording stand-in.
		RecordingPlayer[] fake = new RecordingPlayer[SoundTable.resourceIds.length];
		for (int i = 0; i < fake.length; i++) {
			fake[i] = RecordingPlayer.install(game.sound, i);
		}

		// The mission's zone timeline plays its cue (sound 7); while it runs a shot's sound is dropped.
		GameConfig mission = Harness.toMission(game, 0);
		// Entering the mission starts cue 7 once.
		assertEquals(1, fake[7].starts);
		Harness.press(game, Harness.SELECT);
		// The shot did happen, since the clip dropped, but its sound 1 was dropped while 7 held
		// the slot.
		assertTrue(mission.player.currentMove.hp < mission.player.currentMove.maxHp);
		assertEquals(0, fake[1].starts);

		// Once the cue has ended, the player's next shot plays sound 1.
		finish(game, fake[7]);
		Harness.run(game, 1000);
		// Every sound started during the second is ended, so the slot is free for the shot.
		for (int i = 0; i < fake.length; i++) {
			finish(game, fake[i]);
		}
		Harness.press(game, Harness.SELECT);
		assertEquals(1, fake[1].starts);
		assertEquals(Player.STARTED, fake[1].state);

		// Back in the menu, entry 32 switches sound off for good.
		Harness.press(game, Harness.CLEAR);
		Harness.runUntil(game, MenuScreen.class, 4000);
		Harness.run(game, 400);
		Harness.press(game, Harness.CLEAR);
		// Two ups wrap from the top entry to entry 32.
		Harness.press(game, Harness.key(game, Canvas.UP));
		Harness.press(game, Harness.key(game, Canvas.UP));
		Harness.press(game, Harness.SELECT);
		assertFalse(MOHApp.instance.soundOn);
		assertFalse(game.sound.enabled);
		for (int i = 0; i < fake.length; i++) {
			assertTrue(fake[i].state != Player.STARTED);
		}

		// Nothing plays now: neither the timeline's cue nor the shots.
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		Harness.press(game, Harness.key(game, Canvas.DOWN));
		mission = Harness.toMission(game, 0);
		Harness.press(game, Harness.SELECT);
		assertTrue(mission.player.currentMove.hp < mission.player.currentMove.maxHp);
		// The counts are unchanged from before sound was switched off.
		assertEquals(1, fake[7].starts);
		assertEquals(1, fake[1].starts);
	}
}
