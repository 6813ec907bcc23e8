/*
 * The tests run in name order because each one starts where the previous one stopped: the sound
 * question after a fresh start, the main menu, pause and finally quitting. They check soft keys,
 * game keys, taps, pause and resume, and that the frame loop ends after quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputTest
{
	@Test
	public void a_rightSoftKeyAnswersTheSoundQuestionAndEndsTouchMode()
	{
		Phone.start();
		Phone.tap(0, 0);
		assertTrue(AppInfo.debugFlag);
		// keyPressed clears AppInfo.debugFlag and pointerDetected before it dispatches; -7 is the
		// right soft key, passed on as setSoftKey(true).
		Phone.key(-7);
		assertFalse(AppInfo.debugFlag);
		Phone.until("the main menu", () -> MenuScreen.menuId == 1 && MenuScreen.messageTimer == 0);
		// Music level 0 shows that the right soft key answered the question without music.
		assertEquals(0, BoxALApplication.musicLevel);
	}

	@Test
	public void b_keysMapToTheGameBits()
	{
		MainGameScreen canvas = Phone.canvas();
		// Each pair is a key code and the single heldKeys bit it must set, for example KEY_NUM1
		// gives 0x2000. KEY_NUM0 sets no bit, and each release must bring heldKeys back to 0.
		int[][] keys = { { canvas.getKeyCode(Canvas.LEFT), 0x1 }, { canvas.getKeyCode(Canvas.RIGHT), 0x2 },
				{ canvas.getKeyCode(Canvas.UP), 0x4 }, { canvas.getKeyCode(Canvas.DOWN), 0x8 },
				{ canvas.getKeyCode(Canvas.FIRE), 0x10 }, { Canvas.KEY_NUM1, 0x2000 }, { Canvas.KEY_NUM5, 0x20000 },
				{ Canvas.KEY_NUM9, 0x200000 }, { Canvas.KEY_NUM0, 0 } };
		for (int[] key : keys)
		{
			canvas.keyPressed(key[0]);
			assertEquals("key " + key[0], key[1], MainGameScreen.heldKeys);
			canvas.keyReleased(key[0]);
			assertEquals(0, MainGameScreen.heldKeys);
		}
	}

	@Test
	public void c_tapOpensAMenuItemAndTheBackButtonReturns()
	{
		Phone.tapItem("Statistics");
		assertEquals(30, MenuScreen.menuId);
		Phone.tapSlot("Back");
		assertEquals(1, MenuScreen.menuId);
	}

	@Test
	public void d_pauseShowsThePausedScreenAndATapOrAKeyResumes()
	{
		BoxALMidlet.instance.pauseApp();
		// suspendState becomes 1 only when the frame loop picks up the pause request, hence the
		// wait. The three further frames check that it stays paused without input.
		Phone.until("the paused screen", () -> MainGameScreen.suspendState == 1);
		assertTrue(SoundManager.musicPaused);
		Phone.frames(3);
		assertEquals(1, MainGameScreen.suspendState);
		Phone.tap(120, 40);
		assertEquals(0, MainGameScreen.suspendState);
		assertFalse(SoundManager.musicPaused);

		// a keypad phone goes on with a key
		BoxALMidlet.instance.pauseApp();
		Phone.until("the paused screen", () -> MainGameScreen.suspendState == 1);
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(0, MainGameScreen.suspendState);
		assertFalse(SoundManager.musicPaused);
	}

	@Test
	public void e_quitAsksThenEndsTheMidlet()
	{
		Phone.tapItem("Quit");
		assertEquals(15, MenuScreen.menuId);
		Phone.tapSlot("Yes");
		// the demo's exit screen: the left soft key buys, the right one exits
		assertEquals(3, MainGameScreen.gameState);
		assertEquals("buy", Phone.text(MainGameScreen.leftLabel));
		assertEquals("exit", Phone.text(MainGameScreen.rightLabel));
		Phone.until("the midlet destroyed", () -> BoxALMidlet.constructed);
		int frame = MainGameScreen.frameCount;
		try
		{
			Thread.sleep(300);
		}
		catch (InterruptedException e)
		{
		}
		// An unchanged frameCount after 300 ms shows that quit cleared running and the frame loop
		// stopped.
		assertEquals(frame, MainGameScreen.frameCount);
	}
}
