/*
 * Boots the game and checks where it lands: state 6 with menu 16 asking about sound, a 240 by 320
 * screen, tile 111 loaded and the app name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
	@Test
	public void bootsThroughLogoSplashAndLoadingToTheSoundQuestion()
	{
		Phone.start();
		assertEquals(6, MainGameScreen.gameState);
		// one language: no language menu, the first run asks for sound
		assertEquals(16, MenuScreen.menuId);
		assertEquals("Enable sound?", Phone.text(MenuScreen.itemTexts.get(0)));
		assertEquals(240, MainGameScreen.screenWidth);
		assertEquals(320, MainGameScreen.screenHeight);
		assertTrue(LevelRenderer.isTileLoaded(111));
		assertEquals("Beach Patrol", AppInfo.appName);
	}
}
