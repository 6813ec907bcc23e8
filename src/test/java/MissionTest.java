/*
 * Plays missions and survival through the headless phone, with the methods run in name order
 * because they share one running MIDlet and its current scene: a leaves a mission in progress for
 * b to end, b ends the demo, c switches to the full game and ends at the mission grid, and d
 * leaves that grid through its Menu button. Rather than play to an outcome, the tests set private
 * scene fields with Phone.set, let a few frames pass, and then check the dialog text and
 * CareerData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest
{
	/**
	 * Counts the units whose state is 1, 2 or 3; for example, states {0, 1, 3, 4} give 2.
	 */
	private static int live(MissionScene scene)
	{
		int count = 0;
		for (int state : (int[]) Phone.field(scene, "unitStates"))
		{
			count += state >= 1 && state <= 3 ? 1 : 0;
		}
		return count;
	}

	// From the open mission dialog: loading with its message, then the start button
	private static void play()
	{
		// The first Start waits for gameState 8 and checks that the current mission's code is 105.
		// The second Start waits for gameState 9, and the extra frames let the scene run before
		// the tests read it.
		Phone.tapSlot("Start");
		Phone.until("the mission loaded", () -> MainGameScreen.gameState == 8);
		assertEquals(105, CareerData.codesB[CareerData.currentIndex]);
		Phone.tapSlot("Start");
		Phone.until("the mission", () -> MainGameScreen.gameState == 9);
		Phone.frames(5);
	}

	@Test
	public void a_missionPlaysAndTheGameMenuOpensAndReturns()
	{
		Phone.toMainMenu(false);
		Phone.tapItem("Missions");
		// Taps the first grid cell, 5 pixels above its recorded y.
		Phone.tap(((int[]) Phone.field(MenuScreen.class, "gridX"))[0], ((int[]) Phone.field(MenuScreen.class, "gridY"))[0] - 5);
		play();
		MissionScene scene = MainGameScreen.scene;
		// All four spawned units are live at the start.
		assertEquals(4, Phone.field(scene, "spawnCount"));
		assertEquals(4, live(scene));
		int timer = (Integer) Phone.field(scene, "missionTimer");
		Phone.frames(10);
		// The mission timer counts down, so after 10 frames it is below the value read before
		// them.
		assertTrue((Integer) Phone.field(scene, "missionTimer") < timer);

		// the pause button in the corner
		Phone.tap(235, 315);
		assertEquals(10, MainGameScreen.gameState);
		assertEquals(3, MenuScreen.menuId);
		Phone.tapItem("Resume");
		assertEquals(9, MainGameScreen.gameState);

		// the right soft key, in key mode
		Phone.key(Canvas.KEY_NUM0);
		// After the switch to key mode, key code -7 opens the same menu as the pause button.
		Phone.key(-7);
		assertEquals(10, MainGameScreen.gameState);
		Phone.tap(0, 0);
		Phone.tapItem("Resume");
		assertEquals(9, MainGameScreen.gameState);
	}

	@Test
	public void b_allSwimmersSafeEndsWonWithStarsThatOpenTheNextMission()
	{
		MissionScene scene = MainGameScreen.scene;
		// Clearing every unit state, liveUnits and pendingSpawn lets the scene end the mission
		// within 3 frames. The expected score of 450 is three times the 150 set here with
		// bonusMult 2, and 2 stars are recorded both as the first mission's best and as the total.
		Phone.set(scene, "rescueCount", 15);
		Phone.set(scene, "score", 150);
		Phone.set(scene, "bonusMult", 2);
		Phone.set(scene, "unitStates", new int[16]);
		Phone.set(scene, "liveUnits", 0);
		Phone.set(scene, "pendingSpawn", 0);
		Phone.frames(3);
		assertTrue(MenuScreen.dialogVisible);
		assertTrue(Phone.dialogText(), Phone.dialogText().startsWith("Mission complete!  Rescued 15/16 Score 450 "));
		assertEquals(450, CareerData.maxScores[0]);
		assertEquals(2, CareerData.maxCounts[0]);
		assertEquals(2, CareerData.totalCount);

		// the record keeps it
		CareerData.resetData();
		// resetData clears the values held in memory and loadCareer reads them back from the
		// in-memory record store, so getting 450 back shows that the result was saved.
		CareerData.loadCareer();
		assertEquals(450, CareerData.totalScore);
		assertEquals(2, CareerData.maxCounts[0]);

		// the demo ends after a mission
		Phone.tapSlot("Continue");
		Phone.until("the demo's end", () -> MainGameScreen.gameState == 6);
		assertEquals(18, MenuScreen.menuId);
	}

	@Test
	public void c_livesLostEndsFailedAndTheFullGameRetriesThenOpensTheGrid()
	{
		// With the demo off, game state 4 leads to the mission grid (menu 2), where the second
		// cell is expected to hold 15, and tapping it selects mission index 1.
		AppInfo.demoEnabled = false;
		MainGameScreen.setGameState(4);
		Phone.until("the grid", () -> MainGameScreen.gameState == 6 && MenuScreen.menuId == 2);
		assertEquals(15, ((int[]) Phone.field(MenuScreen.class, "gridKinds"))[1]);
		Phone.tap(((int[]) Phone.field(MenuScreen.class, "gridX"))[1], ((int[]) Phone.field(MenuScreen.class, "gridY"))[1] - 5);
		assertEquals(1, CareerData.currentIndex);
		Phone.tapSlot("Start");
		Phone.until("the mission loaded", () -> MainGameScreen.gameState == 8);
		Phone.tapSlot("Start");
		Phone.until("the mission", () -> MainGameScreen.gameState == 9);

		// A waveCount of 0 ends the mission as failed.
		Phone.set(MainGameScreen.scene, "waveCount", 0);
		Phone.frames(3);
		assertTrue(Phone.dialogText(), Phone.dialogText().startsWith("Mission failed"));
		Phone.tapSlot("Retry");
		Phone.until("the mission again", () -> MainGameScreen.gameState == 8);
		Phone.tapSlot("Start");
		Phone.until("the mission", () -> MainGameScreen.gameState == 9);
		// Retry restarts the mission with waveCount back at 4.
		assertEquals(4, Phone.field(MainGameScreen.scene, "waveCount"));
		Phone.set(MainGameScreen.scene, "waveCount", 0);
		Phone.frames(3);
		Phone.tapSlot("Menu");
		Phone.until("the grid", () -> MainGameScreen.gameState == 6 && MenuScreen.menuId == 2);
	}

	@Test
	public void d_survivalPlaysWaveAfterWaveAndRecordsTheBestWave()
	{
		// Menu takes the grid back to the main menu, and the wait also needs its message timer to
		// reach 0.
		Phone.tapSlot("Menu");
		Phone.until("the main menu", () -> MenuScreen.menuId == 1 && MenuScreen.messageTimer == 0);
		Phone.tapItem("Survival");
		Phone.until("survival loaded", () -> MainGameScreen.gameState == 8);
		assertTrue(CareerData.survivalMode);
		Phone.tapSlot("Start");
		Phone.until("survival", () -> MainGameScreen.gameState == 9);
		MissionScene scene = MainGameScreen.scene;
		assertEquals(3, Phone.field(scene, "waveCount"));

		// Clearing the first wave's units moves survival to mission index 1 with the briefing
		// "Wave 2".
		Phone.set(scene, "unitStates", new int[16]);
		Phone.set(scene, "pendingSpawn", 0);
		Phone.frames(3);
		assertEquals(1, Phone.field(scene, "missionIndex"));
		assertEquals("Wave 2", Phone.text((byte[]) Phone.field(scene, "briefingText")));

		Phone.set(scene, "rescueCount", 7);
		Phone.set(scene, "waveCount", 0);
		Phone.frames(3);
		// One wave was survived before waveCount hit 0, and the 7 rescued becomes highestLevel.
		assertTrue(Phone.dialogText(), Phone.dialogText().startsWith("Survival over  Waves survived 1 Rescued 7 "));
		assertEquals(7, CareerData.highestLevel);
	}
}
