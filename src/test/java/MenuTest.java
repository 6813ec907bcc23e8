/*
 * The tests run in name order from the demo's main menu, and each returns to a menu or leaves
 * state that the next one needs. They cover the music option and its saved record, the help, hints
 * and statistics texts, the career reset, the star locks of the missions grid, the keypad cursor
 * and the language menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void mainMenu()
	{
		Phone.toMainMenu(false);
	}

	/**
	 * Joins the item texts with a '|' after each one, so two items "A" and "B" give "A|B|".
	 */
	private static String lines()
	{
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < MenuScreen.itemTexts.size(); i++)
		{
			all.append(Phone.text(MenuScreen.itemTexts.get(i))).append('|');
		}
		return all.toString();
	}

	/**
	 * Reads a MenuScreen int array field by its name.
	 */
	private static int[] grid(String name)
	{
		return (int[]) Phone.field(MenuScreen.class, name);
	}

	// The mission under the grid's cursor
	private static int cursor()
	{
		// The grid is four columns wide: row 1, column 0 gives index 4 in gridSlots.
		return grid("gridSlots")[(Integer) Phone.field(MenuScreen.class, "gridRow") * 4 + (Integer) Phone.field(MenuScreen.class, "gridCol")];
	}

	private static void back()
	{
		Phone.tapSlot("Back");
		Phone.until("the main menu", () -> MenuScreen.menuId == 1);
	}

	@Test
	public void a_musicOptionCyclesIsSavedAndReadBackAtTheNextStart() throws Exception
	{
		Phone.tapItem("Settings");
		assertEquals(5, MenuScreen.menuId);
		// the first tap picks the option, the next one changes it
		Phone.tapItem("< Music: off >");
		assertEquals(0, MainGameScreen.savedLevel);
		Phone.tapItem("< Music: off >");
		assertEquals(1, MainGameScreen.savedLevel);
		assertEquals(1, BoxALApplication.musicLevel);
		// The second byte of record 0 holds the saved music level.
		assertEquals(1, DataReader.readRecord(0)[1]);
		assertTrue(lines().startsWith("< Music: on >"));

		// savedLevel is zeroed, then the private readSavedState runs; it must report success and
		// restore 1 from the record.
		MainGameScreen.savedLevel = 0;
		Method read = MainGameScreen.class.getDeclaredMethod("readSavedState");
		read.setAccessible(true);
		assertEquals(Boolean.TRUE, read.invoke(null));
		assertEquals(1, MainGameScreen.savedLevel);

		Phone.tapItem("< Music: on >");
		assertEquals(0, MainGameScreen.savedLevel);
		assertEquals(0, BoxALApplication.musicLevel);
		back();
	}

	@Test
	public void b_helpHintsAndStatisticsShowTheirTexts()
	{
		Phone.tapItem("Help");
		assertEquals(7, MenuScreen.menuId);
		Phone.tapItem("Controls");
		assertTrue(lines(), lines().startsWith("Drag from a swimmer"));
		Phone.tapSlot("Back");
		Phone.until("help", () -> MenuScreen.menuId == 7);
		back();

		Phone.tapItem("Hints");
		assertTrue(lines(), lines().startsWith("Beach Patrol|Demo v1.0|"));
		back();

		// The scores are set before the screen opens, so its lines show them.
		CareerData.maxScores[0] = 120;
		CareerData.totalScore = 120;
		Phone.tapItem("Statistics");
		assertTrue(lines(), lines().startsWith("Mission 1| 120|Mission 2| 0|"));
		assertTrue(lines(), lines().contains("Total score| 120|"));
		back();
	}

	@Test
	public void c_careerResetAsksFirstThenClearsTheRecord()
	{
		CareerData.totalScore = 120;
		Phone.tapItem("Settings");
		Phone.tapItem("Reset career");
		assertTrue(MenuScreen.dialogVisible);
		Phone.tapSlot("No");
		assertEquals(5, MenuScreen.menuId);
		assertEquals(120, CareerData.totalScore);

		Phone.tapItem("Reset career");
		Phone.tapSlot("Yes");
		assertEquals(23, MenuScreen.menuId);
		assertEquals(0, CareerData.totalScore);
		assertEquals(0, CareerData.maxScores[0]);
		// After the reset, record 1 still exists.
		assertTrue(DataReader.readRecord(1) != null);
		Phone.tapSlot("OK");
		Phone.until("the main menu", () -> MenuScreen.menuId == 1);
	}

	@Test
	public void d_gridOpensMissionsByTheirStarsAndRefusesLockedOnes()
	{
		// missions 1 to 4 won with one star each: 4 stars open mission 4's successor only at 6
		for (int i = 0; i < 4; i++)
		{
			// Four missions with one star each give a total of 4.
			CareerData.maxCounts[i] = 1;
		}
		CareerData.totalCount = 4;
		Phone.tapItem("Missions");
		assertEquals(2, MenuScreen.menuId);
		// Slots 3, 4 and 5 have kinds 14, 16 and -1; the taps below show that slot 4 stays locked
		// and slot 3 opens.
		assertEquals(14, grid("gridKinds")[3]);
		assertEquals(16, grid("gridKinds")[4]);
		assertEquals(-1, grid("gridKinds")[5]);

		// The tap lands 5 pixels above the slot's stored point and selects mission 4, which
		// answers with the unlock dialog.
		Phone.tap(grid("gridX")[4], grid("gridY")[4] - 5);
		assertTrue(MenuScreen.dialogVisible);
		assertEquals(4, CareerData.currentIndex);
		assertTrue(Phone.dialogText(), Phone.dialogText().endsWith(" Earn 6 stars to unlock this mission. "));
		Phone.tapSlot("Menu");
		Phone.until("the grid", () -> MenuScreen.menuId == 2 && !MenuScreen.dialogVisible);

		Phone.tap(grid("gridX")[3], grid("gridY")[3] - 5);
		assertEquals(3, CareerData.currentIndex);
		Phone.tapSlot("Start");
		// Starting mission 3 must reach game state 8.
		Phone.until("the mission loaded", () -> MainGameScreen.gameState == 8);
	}

	@Test
	public void e_keypadMovesTheGridCursor()
	{
		// the full game comes back from a mission to the grid; keys build it for the keypad
		AppInfo.demoEnabled = false;
		// A key press clears pointerDetected, so the grid that state 4 leads back to is built for
		// keypad use.
		Phone.key(Canvas.KEY_NUM0);
		MainGameScreen.setGameState(4);
		Phone.until("the grid", () -> MainGameScreen.gameState == 6 && MenuScreen.menuId == 2);
		// The cursor starts on slot 4; LEFT moves it to 3, and KEY_NUM8 leaves it there.
		assertEquals(4, cursor());
		Phone.key(Phone.canvas().getKeyCode(Canvas.LEFT));
		assertEquals(3, cursor());
		Phone.key(Canvas.KEY_NUM8);
		assertEquals(3, cursor());
		Phone.key(Canvas.KEY_NUM5);
		// KEY_NUM5 opens the dialog for the mission under the cursor.
		assertTrue(MenuScreen.dialogVisible);
		assertEquals(3, CareerData.currentIndex);
	}

	@Test
	public void f_languageMenuListsEachLanguageByItsOwnName()
	{
		// A second language is made from a copy of the first, with text 0, its name, and text 35,
		// the sound question, changed; both flags are set so that two languages count.
		String[][] texts = (String[][]) Phone.field(DataReader.class, "texts");
		String[] german = (String[]) texts[0].clone();
		german[0] = "Deutsch";
		german[35] = "Ton einschalten?";
		Phone.set(DataReader.class, "texts", new String[][] { texts[0], german });
		DataReader.flags = new boolean[] { true, true };
		// a first run with no language chosen yet
		MainGameScreen.languageIndex = -1;
		MenuScreen.firstRun = true;
		MainGameScreen.setGameState(6);
		Phone.until("the language menu", () -> MenuScreen.menuId == 22);
		// Each item is text 0 of its own language.
		assertEquals("English|Deutsch|", lines());

		Phone.tapItem("Deutsch");
		assertEquals(1, MainGameScreen.languageIndex);
		assertEquals(1, DataReader.selectedIndex);
		// Choosing a language moves on to the sound question, menu 16, now read from the German
		// texts.
		assertEquals(16, MenuScreen.menuId);
		assertEquals("Ton einschalten?|", lines());
	}
}
