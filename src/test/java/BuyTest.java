/*
 * Goes from the demo's main menu to the buy screen, menu 17, and presses its first slot. The game
 * must then reach exit state 3, and the MIDlet flag must be set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest
{
	@Test
	public void theDemoBuyScreenLeavesThroughTheBuyLink()
	{
		Phone.toMainMenu(false);
		assertTrue(AppInfo.demoEnabled);
		assertEquals("http://localhost/buy", AppInfo.buyUrl);
		Phone.tapItem("Buy the game");
		assertEquals(17, MenuScreen.menuId);
		assertEquals("Buy the game", Phone.text(MenuScreen.titleImage));
		// the buy button ends the demo at once: no frames come after it
		assertEquals("Buy", Phone.text(MenuScreen.slotImages[0]));
		int x = MenuScreen.slotX[0] + 5;
		int y = MenuScreen.slotY[0] + 5;
		// The press enters the event queue, which hands one event to each frame. Two frames pass
		// before the release follows, 5 pixels inside the slot's corner.
		Phone.canvas().pointerPressed(x, y);
		Phone.frames(2);
		Phone.canvas().pointerReleased(x, y);
		Phone.until("the exit screen", () -> MainGameScreen.gameState == 3);
		Phone.until("the midlet destroyed", () -> BoxALMidlet.constructed);
	}
}
