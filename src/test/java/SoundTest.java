/*
 * Answers Yes to the first sound question and checks the sound state, in name order, on one
 * running MIDlet. The theme starts on player 0, pauseApp stops it until a tap on the paused screen
 * resumes it, and turning music off in the settings stops it and keeps playMusic from starting a
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The players are made with or without an audio line; ~/.asoundrc's null PCM (written by .ci/run) gives them a silent one
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
	@Test
	public void a_yesAtTheSoundQuestionStartsTheTheme()
	{
		Phone.toMainMenu(true);
		assertEquals(19, Engine.players.length);
		assertEquals(1, BoxALApplication.musicLevel);
		assertEquals(0, SoundManager.musicIndex);
		assertEquals(0, Engine.musicPlayer);
		assertEquals(Player.STARTED, Engine.players[0].getState());
	}

	@Test
	public void b_pauseStopsTheSoundAndResumeBringsTheMusicBack()
	{
		// pauseApp is called directly, and the player returns to PREFETCHED, the state a stopped
		// player keeps.
		BoxALMidlet.instance.pauseApp();
		Phone.until("the paused screen", () -> MainGameScreen.suspendState == 1);
		assertTrue(SoundManager.musicPaused);
		assertEquals(Player.PREFETCHED, Engine.players[0].getState());
		Phone.tap(120, 40);
		assertFalse(SoundManager.musicPaused);
		assertEquals(0, Engine.musicPlayer);
		assertEquals(Player.STARTED, Engine.players[0].getState());
	}

	@Test
	public void d_musicOffInTheSettingsStopsIt()
	{
		Phone.tapItem("Settings");
		// The item is tapped twice under the same label, after which music is off.
		Phone.tapItem("< Music: on >");
		Phone.tapItem("< Music: on >");
		assertEquals(0, BoxALApplication.musicLevel);
		assertEquals(-1, SoundManager.musicIndex);
		assertEquals(-1, Engine.musicPlayer);
		assertEquals(Player.PREFETCHED, Engine.players[0].getState());

		// With music off, playMusic leaves no current player.
		SoundManager.playMusic(0, false);
		assertEquals(-1, Engine.musicPlayer);
	}
}
