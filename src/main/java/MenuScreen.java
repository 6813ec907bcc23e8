/*
 * Builds, lays out, draws and drives the menu screens, the level selection (a map of markers or a
 * text list), a popup dialog and two on-screen buttons, all through shared static fields. Screen
 * changes go through openMenu. It reads the old selection, clears state with resetState, fills
 * itemTexts and itemValues by hand or by running a short array through runScript, then calls
 * layoutItems and places the buttons with setSlot. Each frame, tick sends input to updateSelection
 * or handleGridInput, which queue the next menu id, and paint draws the result. AppInfo.debugFlag
 * chooses between a pointer input path and a key input path throughout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu system: the scripted menu screens, the level selection grid,
 * a reusable popup dialog and the two soft-key slot buttons.
 *
 * <p>All menu screens share the same scrollable item list logic. This class
 * extends CareerData, so career and profile data is available statically
 * throughout this screen.</p>
 */
public final class MenuScreen extends CareerData {

	/** Number of choices for each toggle option */
	private static byte[] menuSizes = {2, 2, 2, 2, 2, 2, 2, 8, 8, 8, 8};

	/**
	 * Cleared by the first enter call after it loads the option choices from the saved settings;
	 * later entries keep the choices already held in optionIndexes.
	 */
	static boolean firstRun = true;
    static int screenHeight;
	static int screenWidth;
	static int centerX;
	/**
	 * Set by layoutItems to (visibleRows + 2) * rowHeight and used as the horizontal span of every
	 * item button and of the left and right buttons; it stays 0 until the first layout has run.
	 */
	static int dialogHeight;
    /**
     * Height of one button row, the frame height of sprite 111; buttons are stacked rowPad plus
     * the HUD pad apart.
     */
    static int rowPad;
    static int visibleRows;
	/**
	 * Width of one tile of sprite 111; each button background is drawn as a run of visibleRows
	 * such tiles.
	 */
	static int rowHeight;
    static int selectedRowHeight;

	/**
	 * Vertical band the list may use; layoutItems later rewrites listBottom to the end of whatever
	 * it laid out.
	 */
	static int listTop;
	static int listBottom;
	/**
	 * Scroll bar geometry, set in layoutItems for whichever block scrolls and read by paintItems;
	 * scrollX and scrollY keep where the thumb was last drawn so the next tick can test a grab
	 * against it.
	 */
	static int scrollTop;
	static int scrollTrackHeight;
	static int scrollThumbHeight;
	static int scrollX;
	static int scrollY;
	static boolean scrolling;
	static int titleWidth;
	/**
	 * Set once, so the intro message only runs the first time menu 1 opens.
	 */
	static boolean introShown = false;
	/**
	 * While above zero, tick only counts it down and paint draws the background alone.
	 */
	static int messageTimer;
	static boolean hasTitleImage;
	static boolean compactMode;
	static boolean fromMainMenu;

	static boolean hasLeftButton;
	static boolean hasRightButton;
	static int leftButtonX;
	static int rightButtonX;
	static int buttonY;

	/**
	 * leftValue and rightValue hold the menu ids the left and right buttons open, and a nonzero
	 * leftValue is also the target of every list item; leftAction and rightAction hold the string
	 * ids shown on those buttons.
	 */
	static int leftValue;
	static int rightValue;
	static int leftAction;
	static int rightAction;
	static byte[] titleImage;

	/**
	 * Parallel lists: entry i has its encoded text in itemTexts and its menu id or flag bits in
	 * itemValues. After layoutItems it also has its box [left, top, right, bottom] in itemBounds,
	 * with top and bottom relative to the start of its block.
	 */
	static TextList itemTexts;
	static IntList itemValues;
	static RectList itemBounds;
	/**
	 * Per option key: the chosen choice index, the string id of choice 0, and the encoded "< label
	 * >" text shown for the option.
	 */
	static int[] optionIndexes;
	static int[] optionBases;
	static byte[][] optionImages;
	static int hoverItem;
	/**
	 * Last selected item for each menu id below 10, restored on the key path when that menu opens
	 * again.
	 */
	static int[] savedSelections;
	static int menuId;
	static int selectedItem;
	static int itemCount;
	static int selectedCount;

	/**
	 * listX is the y where button rows start and listWidth their total height; selectedListY and
	 * selectedHeight do the same for the text rows.
	 */
	static int listX;
	static int selectedListY;
	static int listWidth;
	static int selectedHeight;
	static boolean listScrollable;
	static boolean selectedScrollable;

	/**
	 * Entry mode passed to enter; mode 3 makes a request for menu 1 open menu 3 instead.
	 */
	static int mode;
	static int scrollIndex;
	/**
	 * First text row shown; openMenu starts it at itemCount, which paintItems relies on.
	 */
	static int selectedScrollIndex;

	static int visibleItemCount;
	static int visibleSelectedCount;
    /**
     * Distance between button rows: rowPad plus the HUD pad.
     */
    static int itemStep;

    /**
     * Ticks left before pendingMenu opens; a release in updateSelection sets it to 3, so the
     * switch happens three ticks later.
     */
    static int pendingTicks;
	static int pendingMenu;
	/**
	 * Extra margin added around every hit box in findItemAt; 0 here.
	 */
	static int hitPad = 0;
    /**
     * Pointer state from the previous tick; updateSelection and handleGridInput compare it with
     * the current state to find the press and release edges.
     */
    static boolean wasPressed = false;

	static Font smallFont;
	static Font titleFont;
	static Font bodyFont;
	static Font selectedFont;

	/** Which level the cursor is on in the list layout of the level selection */
	static int gridSelected = 0;

	/**
	 * In the list layout of level selection, level rows are drawn in the band between dialogTop
	 * and dialogBottom.
	 */
	static int dialogTop = 0;
	static int dialogBottom = 0;

	/**
	 * First level row shown in the list layout, how many rows fit, and half a line height used as
	 * margin and arrow size.
	 */
	static int gridScroll = 0;
	static int gridVisibleRows = 0;
	static int gridPad = 0;
	/**
	 * Per level row in the list layout: x, y, width and height as last drawn by paintMenu, or -1
	 * when the row is not drawn. Touch input in handleGridInput tests against these boxes, so it
	 * depends on a paint having run.
	 */
	static int[][] gridHitBoxes;

	static short[] menuListPlain = {
		5, 6, 7, 8, 10, 11,
		104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114
	};

	static short[] menuListAlt = {
		14, 15, 16, 17, 18, 19,
		83, 84, 87
	};

	/**
	 * runScript reads this as codes with arguments. 6 runs enableSound, and each 21, a, b adds an
	 * item with string a that opens menu b. 15, 1, 0 sets no left button and leftValue 0, and 2
	 * ends. Codes 24, 25 and 26 also take two arguments; 24 has no case, so it only consumes them.
	 */
	private static short[] scriptMain = {
		6,
		21, 19, 100,
		21, 20, 2,
		21, 23, 5,
		21, 28, 30,
		21, 24, 7,
		21, 25, 8,
		24, 0, 45,
		25, 32, 19,
		26, 33, 17,
		21, 34, 15,
		15, 1,
		0,
		2};

	/**
	 * Same as scriptMain without the 21, 20, 2 item; useAltMainMenu installs it.
	 */
	private static short[] scriptMainAlt = {
		6,
		21, 19, 100,
		21, 23, 5,
		21, 28, 30,
		21, 24, 7,
		21, 25, 8,
		24, 0, 45,
		25, 32, 19,
		26, 33, 17,
		21, 34, 15,
		15, 1,
		0,
		2};

	/**
	 * 9, 29 sets the title from string 29 before the items are added.
	 */
	private static short[] scriptSettings = {
		9, 29,
		6,
		21, 21, 60,
		21, 24, 7,
		21, 23, 6,
		21, 22, 71,
		21, 30, 70,
		15, 1,
		0,
		2};

	/**
	 * 22, 39, 0 adds toggle option 0, with its choice labels starting at string 39; 16, 3, 1 adds
	 * a right button with string 3 that opens menu 1.
	 */
	private static short[] scriptSound = {
		9, 23,
		22, 39, 0,
		21, 43, 72,
		15, 1,
		0,
		16, 3, 1,
		2};

	private static short[] scriptSoundAlt = {
		9, 23,
		22, 39, 0,
		15, 1,
		0,
		16, 3, 60,
		2};

	private static short[] scriptHelp = {
		9, 24,
		21, 55, 25,
		21, 58, 26,
		21, 60, 27,
		15, 1,
		0,
		16, 3, 1,
		2};

	private static short[] scriptLeaderA = {
		9, 55,
		12, 8,
		10, 57,
		13, 8,
		10, 56,
		16, 3, 7,
		2};

	private static short[] scriptLeaderB = {
		9, 58,
		10, 59,
		16, 3, 7,
		2};

	/**
	 * Code 5 adds the application name and version lines before three text lines.
	 */
	private static short[] scriptHint = {
		9, 25,
		5,
		10, 51,
		10, 52,
		10, 53,
		16, 3, 1,
		2};

	private static short[] scriptCredits = {
		9, 34,
		10, 45,
		15, 7, 57,
		16, 6, 1,
		4,
		2};

	/**
	 * 15, 7, 65 and 16, 6, 66 give left and right buttons that open menus 65 and 66, the openMenu
	 * cases that switch music on and off.
	 */
	private static short[] scriptCreditsAlt = {
		1,
		10, 35,
		15, 7, 65,
		16, 6, 66,
		4,
		2};

	private static short[] scriptMore = {
		9, 33,
		12, 3,
		10, 49,
		13, 3,
		10, 50,
		12, 3,
		15, 5, 58,
		16, 3, 1,
		4,
		2};

	private static short[] scriptMoreAlt = {
		9, 16,
		12, 3,
		10, 49,
		13, 3,
		10, 50,
		12, 3,
		15, 5, 58,
		16, 2, 57,
		4,
		2};

	private static short[] scriptBack = {
		9, 32,
		10, 48,
		15, 7, 58,
		16, 6, 1,
		4,
		2};

	private static short[] scriptQuit = {
		1,
		10, 47,
		15, 7, 59,
		16, 6, 1,
		4,
		2};

	private static short[] scriptQuitAlt = {
		1,
		10, 47,
		15, 7, 67,
		16, 6, 1,
		4,
		2};

	private static short[] scriptExtra = {
		9, 43,
		10, 46,
		15, 4,
		1,
		2};

	private static short[] scriptExtraAlt = {
		15, 26, 67,
		16, 27, 60,
		4,
		2};

	/**
	 * Indexed by menu id: openMenu runs menuScripts[menuId]. A null entry means the menu is built
	 * by hand in openMenu or, without a case there, shown as a placeholder. useAltMainMenu can
	 * replace entry 1.
	 */
	private static short[][] menuScripts = {
		null, scriptMain,
		null, scriptSettings,
		null, scriptSound, scriptSoundAlt,
		scriptHelp,
		scriptHint,
		null, null, null,
		scriptExtraAlt,
		null, null,
		scriptCredits, scriptCreditsAlt,
		scriptMore, scriptMoreAlt,
		scriptBack, scriptQuit, scriptQuitAlt,
		null, scriptExtra,
		null,
		scriptLeaderA, scriptLeaderB,
		null,
		null
	};

	/** Values returned by optionValue for each choice index */
	private static final int[] optionValues =
	{
		192, 212, 234, 256, 282, 310, 341, 375
	};

	/**
	 * Copies of the key state taken at the start of each tick.
	 */
	private static int keysPressed;
	private static int keysHeld;
	/**
	 * Area of the level-selection backdrop sprite inside its border, centred on screen; buildGrid
	 * sets it, and paintMenu and the button placement read it.
	 */
	private static int panelWidth;
	private static int panelHeight;
	private static int panelY;
	private static int panelX;

	/**
	 * Screen position and sprite kind of each of the 10 level markers; a kind of 0 or less means
	 * the level is neither shown nor selectable.
	 */
	private static int[] gridX = new int[10];
	private static int[] gridY = new int[10];
	private static int[] gridKinds = new int[10];
	/**
	 * 4 by 4 lookup from a cursor cell (row * 4 + col) to a level index, or -1 for an empty cell.
	 */
	private static int[] gridSlots = new int[16];
	/**
	 * Keyboard cursor cell in the map layout.
	 */
	private static int gridCol;
	private static int gridRow;

	/** Level marker centres as x, y pairs, relative to (240, 160) before scaling */
	private static final int[] gridCenters =
	{
		374, 246, 292, 127, 110, 160,
		183, 172, 216, 268, 71, 260,
		356, 136, 273, 207, 375, 75,
		210, 93
	};

	/**
	 * Output list, font and line counter shared by wrapText and addWrappedLine; callers read
	 * dialogLineCount after wrapText to learn how many lines it added.
	 */
	static TextList dialogBuffer;

	static int dialogFontId;

	static int dialogLineCount;

	/**
	 * Text area inside the dialog box: inset by the HUD pad at the left and top, and three pads
	 * narrower and shorter than the box.
	 */
	private static int stripX;
	private static int stripY;
	private static int stripWidth;
	private static int stripHeight;
	private static int boxX;
	private static int boxY;
	/**
	 * Dialog box size in tiles of sprite 104, and the size of one tile.
	 */
	private static int cols;
    private static int rows;
	private static int cellWidth;
    private static int cellHeight;
	/**
	 * Font index and alignment for the next dialog lines, set by setDialogStyle.
	 */
	private static int textFont;
	private static int textStyle;

	/**
	 * Dialog lines: encoded text (null for the dot row) and a style word with the font in the low
	 * byte and the alignment from bit 16 up.
	 */
	private static TextList lineTexts;

	private static IntList lineStyles;
	/**
	 * Summed height of all dialog lines, used to centre them vertically in the strip.
	 */
	private static int contentHeight;
	private static int lineCount;

	/**
	 * Number of filled dots in the dialog's dot row.
	 */
	private static int extraCount;

	public static boolean dialogVisible = false;

	/**
	 * Per button: slotActive is 1 when shown, slotTimers holds the menu id it opens, and slotMenus
	 * holds the sprite index of its background.
	 */
	public static int[] slotTimers = new int[2];
	public static int[] slotActive = new int[2];

	public static int[] slotMenus = new int[2];

	public static byte[][] slotImages = new byte[2][];

	/**
	 * Button box in screen coordinates; slotRows is its label width in tiles, excluding the two
	 * end tiles.
	 */
	public static int[] slotX = new int[2];
	public static int[] slotY = new int[2];
	public static int[] slotWidth = new int[2];
	public static int[] slotHeight = new int[2];
	public static int[] slotRows = new int[2];
	/**
	 * On the key path, the menu queued by a button and the ticks left before it opens; focusedSlot
	 * is the button drawn highlighted, or -1.
	 */
	public static int pendingSlotMenu;
	public static int slotDelay;
	public static int focusedSlot;
	public static boolean slotWasPressed;

	MenuScreen() {}

	private static void initLayout()
	{
		// Caches screen size, fonts and row sizes, then spaces the two buttons around the centre.
		// gap is a third of the width left after two buttons of width dialogHeight, clamped at 0.
		// Example: width 240 and dialogHeight 100 give gap 13, so the button centres are 120 - 50
		// - 6 = 64 and 176. Before any layout dialogHeight is 0, giving centres 80 and 160.
		screenWidth = MainGameScreen.screenWidth;
		screenHeight = MainGameScreen.screenHeight;
		centerX = screenWidth >> 1;

		smallFont = LevelRenderer.labels[1];
		titleFont = LevelRenderer.labels[5];
		bodyFont = LevelRenderer.labels[3];
		selectedFont = LevelRenderer.labels[2];

		rowPad = LevelRenderer.sprites[111].heightOf(1);
		rowHeight = LevelRenderer.sprites[111].widthOf(1);

		selectedRowHeight = titleFont.lineHeight();
		titleWidth = (MainGameScreen.screenWidth * 7) / 8;

		int gap;

		if ((gap = (MainGameScreen.screenWidth - (dialogHeight << 1)) / 3) < 0)
		{
			gap = 0;
		}

		leftButtonX = centerX - (dialogHeight >> 1) - (gap >> 1);
		rightButtonX = centerX + (dialogHeight >> 1) + (gap >> 1);
	}

	/** Opens the menu screen for a given entry mode.
	 * The parameter selects which top-level sub-menu to show first. */
	public static void enter(int newMode)
	{
		// Fresh lists are allocated on every entry, so enter must run before paint or tick once
		// release has nulled them. The first call also forces mode 0 and seeds the option choices;
		// options 7 to 10 start at choice 3, which optionValue maps to 256.
		int i;

		itemTexts = new TextList();
		itemValues = new IntList();
		itemBounds = new RectList();
		gridHitBoxes = new int[12][];

		for (i = 0; i < 12; i++)
		{
			gridHitBoxes[i] = new int[4];
		}

		initLayout();
		messageTimer = 0;

		// First run: load the option choices from the saved settings
		if (firstRun)
		{
			newMode = 0;
			savedSelections = new int[10];
			optionIndexes = new int[11];
			optionBases = new int[11];
			optionImages = new byte[11][];
			optionIndexes[0] = MainGameScreen.savedLevel;
			optionIndexes[2] = MainGameScreen.savedSound;
			optionIndexes[3] = MainGameScreen.savedVibration;
			optionIndexes[9] = 3;
			optionIndexes[7] = 3;
			optionIndexes[8] = 3;
			optionIndexes[10] = 3;
			LevelRenderer.computeLayout();
			firstRun = false;
		}

		MenuScreen.mode = newMode;
		fromMainMenu = false;

		// Mode 0 asks for a language when none is stored, or applies the stored one and opens menu
		// 16. Mode 1 opens menu 18 in the demo, otherwise menu 1 or 2 depending on survivalMode,
		// then starts music 0. Mode 3 opens menu 3 and sets fromMainMenu, which stops applyOption
		// from starting music. Other modes open nothing here.
		switch (newMode)
		{
			case 0:
				if (MainGameScreen.languageIndex < 0)
				{
					MenuScreen.openMenu(22);
					return;
				}
				else
				{
					MainGameScreen.selectLanguage(MainGameScreen.languageIndex);
					MenuScreen.openMenu(16);
					return;
				}

			case 1:
				if (AppInfo.demoEnabled == true)
				{
					MenuScreen.openMenu(18);
					return;
				}
				else
				{
					if (CareerData.survivalMode == true)
					{
						MenuScreen.openMenu(1);
					}
					else
					{
						MenuScreen.openMenu(2);
					}
				}

				SoundManager.playMusic(0, false);
				return;

			case 3:
				MenuScreen.openMenu(3);
				fromMainMenu = true;
				return;
		}
	}

	public static void paint(Graphics graphics)
	{

		// Menu 1 draws over the game background, menu 2 is the level selection, and any other menu
		// draws over the ground; while messageTimer runs, only this background is shown.
		switch (MenuScreen.menuId)
		{
			case 1:
				LevelRenderer.drawGameBackground(graphics);
				break;
			case 2:
				MenuScreen.paintMenu(graphics);
				break;

			default :
				LevelRenderer.drawGround(graphics);
				break;
		}

		if (MenuScreen.messageTimer > 0)
		{
			return;
		}

		if (MenuScreen.hasTitleImage)
		{
			// The title encoded by showImage is centred horizontally at y hudData[0], the HUD pad.
			MenuScreen.smallFont.drawText(graphics, MenuScreen.titleImage, centerX, LevelRenderer.hudData[0], 1, false);
		}

		MenuScreen.paintItems(graphics);

		if (dialogVisible)
		{
			paintDialog(graphics);
		}
	}

	public static void release()
	{
		// resetState must run while the lists still exist, because it clears them; afterwards they
		// stay null until enter runs again.
		MenuScreen.resetState();

		MenuScreen.itemTexts = null;
		MenuScreen.itemValues = null;
		MenuScreen.itemBounds = null;
	}

	/** Re-reads the screen layout; optionally lays out the items again */
	public static void update(boolean resetScroll)
	{
		if (MainGameScreen.layoutChanged !=0 )
		{
			// Example of the scroll loop below: selectedItem 7 with 5 visible rows stops at
			// scrollIndex 3, since 3 + 5 is past 7. A selection of -1 leaves the list at the top.
			initLayout();
		}

		// Lay out again and scroll so the selection is visible
		if (resetScroll)
		{
			layoutItems();
			MenuScreen.scrollIndex = 0;

			while (MenuScreen.selectedItem >= MenuScreen.scrollIndex + MenuScreen.visibleItemCount)
			{
				MenuScreen.scrollIndex++;
			}
		}
	}

	/** Switches to a sub-menu and builds its item list.
	 * Most sub-menus are described by a short script array that drives the builder. */
	private static void openMenu(int target)
	{
		// The value under the old selection has to be read before resetState clears itemValues;
		// case 50 uses it as the chosen language index.
		int selectedValue = 0;
		int previousMenu = MenuScreen.menuId;

		// Drop pending key presses
		MainGameScreen.pressedKeys = 0;

		// Value of the current selection, used when a language is picked
		int itemTotal = -1;
		if (MenuScreen.itemValues != null)
		{
			itemTotal = MenuScreen.itemValues.size();
		}

		if (MenuScreen.selectedItem >= 0 && MenuScreen.selectedItem < itemTotal)
		{
			selectedValue = MenuScreen.itemValues.get(MenuScreen.selectedItem);
		}

		MenuScreen.resetState();
		MenuScreen.menuId = target;

		int i;

		// Cases that return hand control to another game state or to a nested openMenu and skip
		// the common tail. Cases that break go on below to selection, layout and button placement.
		switch (MenuScreen.menuId)
		{
			case 1:
				// Intro menu
				if (MenuScreen.introShown == false)
				{
					MenuScreen.messageTimer = 3000;
					MenuScreen.introShown = true;
				}

				if (MenuScreen.mode == 3)
				{
					MenuScreen.menuId = 3;
				}

				// When mode is 3 this runs menu 3's script, and menuId is 3 for the rest of the
				// build.
				MenuScreen.runScript(MenuScreen.menuScripts[MenuScreen.menuId]);
				break;
			case 2:

				// level select
				MenuScreen.buildGrid(previousMenu != MenuScreen.menuId);
				break;
			case 16:
				MenuScreen.runScript(MenuScreen.menuScripts[MenuScreen.menuId]);
				break;
			case 22:

				// Build the list from the available languages
				boolean[] flags = DataReader.flags;
				// Each flagged language adds an item with string 0 and the language index as its
				// value, and DataReader.selectedIndex ends at the last flagged index. setAction(1,
				// 50) below sends every pick to menu 50, where selectedValue carries that index.
				for (i = 0; i < flags.length; i++)
				{
					if (flags[i] == true)
					{
						DataReader.selectedIndex = (byte)i;
						MenuScreen.addKeyedLine(0, i);
					}
				}

				MenuScreen.enableSound();
				MenuScreen.setAction(1, 50);
				break;
			case 27:
				// Title 60 and text 61, then the buy label with string 63 in the demo or string 62
				// when menuFlag is set, then text 64; the right button shows string 3 and opens
				// menu 7.
				MenuScreen.showImage(60);
				MenuScreen.addKeyLine(61);

				if (AppInfo.demoEnabled)
				{
					MenuScreen.addLine(AppInfo.buyLabel + DataReader.getString(63));

				}
				else if (AppInfo.menuFlag)
				{
					MenuScreen.addLine(AppInfo.buyLabel + DataReader.getString(62));
				}

				MenuScreen.addKeyLine(64);
				MenuScreen.setValues(3, 7);
				break;
			case 30:
				// Statistics
				MenuScreen.showImage(28);

				if (BoxALMidlet.hideScores == false)
				{
					// Ten per-level scores, a total and a blank line, all left out when hideScores
					// is set.
					for (i = 0; i < 10; i++)
					{
						MenuScreen.addValueLine(DataReader.getString(122) + (i + 1), CareerData.maxScores[i]);
					}

					MenuScreen.addValueLine(DataReader.getString(123), CareerData.totalScore);
					MenuScreen.addLine("\n");
				}

				MenuScreen.addValueLine(DataReader.getString(124), CareerData.highestLevel);
				MenuScreen.addLine("\n");
				MenuScreen.addValueLine(DataReader.getString(125), CareerData.rescuedTotal);
				MenuScreen.addValueLine(DataReader.getString(126), CareerData.lostTotal);
				MenuScreen.addLine("\n");
				MenuScreen.addValueLine(DataReader.getString(127), CareerData.bestStreak);
				MenuScreen.setValues(3, 1);
				break;
			case 50:

				// A language has been selected
				MainGameScreen.languageIndex = selectedValue;
				MainGameScreen.selectLanguage(MainGameScreen.languageIndex);
				MenuScreen.openMenu(16);
				return;
			case 53:
				MainGameScreen.setGameState(4);
				return;
			case 54:
				MainGameScreen.setGameState(7);
				return;
			case 56:

				// Reset the career data and save it
				CareerData.resetData();
				CareerData.writeCareer();
				// openMenu(23) builds menu 23 completely; the break then runs the tail below a
				// second time on that same list.
				MenuScreen.openMenu(23);
				break;
			case 57:
				MainGameScreen.setGameState(3);
				SoundManager.stopMusic();
				return;
			case 58:
				MainGameScreen.setGameState(2);
				SoundManager.stopMusic();
				return;
			case 60:
				MainGameScreen.setGameState(9);
				return;
			case 62:
				MainGameScreen.setGameState(9);
				return;
			case 65:

				// Music turned on
				if (MainGameScreen.savedLevel == 0)
				{
					// Music needs a nonzero savedLevel, and choice 1 is written back to option 0
					// so the settings toggle matches it.
					MainGameScreen.savedLevel = 1;
					MenuScreen.optionIndexes[0] = MainGameScreen.savedLevel;
				}

				SoundManager.setMusicEnabled(true);
				SoundManager.playMusic(0, false);
				MenuScreen.openMenu(1);
				return;
			case 66:

				// Music turned off
				MainGameScreen.savedLevel = 0;
				MenuScreen.optionIndexes[0] = 0;
				SoundManager.setMusicEnabled(false);
				MenuScreen.openMenu(1);
				return;
			case 67:

				// Save the career
				CareerData.writeCareer();
				MainGameScreen.setGameState(4);
				return;
			case 69:
				// Returns to menu 1 with swimmersSafe set.
				CareerData.swimmersSafe = true;
				MenuScreen.openMenu(1);
				return;
			case 70:
				// Dialog type 8 with text strings 30 and 47, a left button to menu 53 and a right
				// button to menu 3. The tail below leaves these dialog buttons alone, because
				// leftAction and rightAction are still 0 from resetState.
				showDialog(8, 30, 47, 53, 3);
				break;
			case 71:
				showDialog(8, 22, 47, 54, 3);

				break;
			case 72:
				showDialog(8, 43, 44, 56, 5);

				break;
			case 100:
				CareerData.survivalMode = true;
				MainGameScreen.setGameState(7);
				return;
			case 101:
				CareerData.survivalMode = false;
				MainGameScreen.setGameState(7);
				return;
			default:

				// Table driven submenu
				short[] script = MenuScreen.menuId < MenuScreen.menuScripts.length ? MenuScreen.menuScripts[MenuScreen.menuId] : null;

				if (script != null)
				{
					MenuScreen.runScript(script);
					break;
				}
				else
				{
					MenuScreen.addLine("This menu not yet implemented!");
					int slotCount = 1;

					// The right button shows string 27 and opens menu 1, or menu 3 in mode 3.
					if (MenuScreen.mode == 3)
					{
						slotCount = 3;
					}

					MenuScreen.setValues(27, slotCount);
					break;
				}
		}

		// Select default item in the menu.
		if (AppInfo.debugFlag)
		{
			// On the pointer path nothing is highlighted until touched; on the key path, menus
			// below 10 get their last selection back.
			MenuScreen.selectedItem = -1;

		}
		else
		{
			MenuScreen.selectedItem = 0;

			if (MenuScreen.menuId < 10)
			{
				MenuScreen.selectedItem = MenuScreen.savedSelections[MenuScreen.menuId];
			}
		}

		MenuScreen.layoutItems();
		MenuScreen.scrollIndex = 0;

		while (MenuScreen.selectedItem >= MenuScreen.scrollIndex + MenuScreen.visibleItemCount)
		{
			MenuScreen.scrollIndex++;
		}

		// paintItems counts entries from the start of the list and draws only those at or past
		// this row, so the first itemCount entries are not drawn again in the title font.
		MenuScreen.selectedScrollIndex = MenuScreen.itemCount;

		if (AppInfo.debugFlag)
		{
			MainGameScreen.debugKeysHeld = 0;
		}

		MainGameScreen.pressedKeys = 0;

		if (AppInfo.debugFlag)
		{
			// setSlot takes the string id from leftAction or rightAction and the target from
			// leftValue or rightValue; a target of 0 leaves the button off. The pointer path puts
			// slot 0 at the bottom right and slot 1 at the bottom left, and the key path does the
			// opposite.
			MainGameScreen.setSoftLabels(0, 0);

			if (MenuScreen.hasLeftButton)
			{
				MenuScreen.setSlot(0, MenuScreen.leftAction, MenuScreen.leftValue, 107, screenWidth, screenHeight);
			}

			if (MenuScreen.hasRightButton)
			{
				MenuScreen.setSlot(1, MenuScreen.rightAction, MenuScreen.rightValue, 109, 0, screenHeight);
				return;
			}
		}
		else
		{
			MainGameScreen.setSoftLabels(0, 0);

			if (MenuScreen.leftAction != 0)
			{
				MenuScreen.setSlot(0, MenuScreen.leftAction, MenuScreen.leftValue, 111, 0, screenHeight);
			}

			if (MenuScreen.rightAction != 0)
			{
				MenuScreen.setSlot(1, MenuScreen.rightAction, MenuScreen.rightValue, 113, screenWidth, screenHeight);
				return;
			}
		}
	}

	/** Applies the current choice of an option; when apply is set, saves the
	 * settings if needed and rebuilds the current menu. */
	private static void applyOption(int index, boolean apply)
	{
		boolean isOn;
		int optionValue;

		// Choice index 0 means off for the on/off options. Options 0, 2 and 3 act only when the
		// stored setting differs; options 4 to 10 always ask for a refresh.
		isOn = (optionValue = MenuScreen.optionIndexes[index]) != 0;

		int saveFlag = 0;
		int refreshFlag = 0;
		switch (index)
		{
			case 0:
				if (MainGameScreen.savedLevel != (byte)optionValue)
				{
					MainGameScreen.savedLevel = (byte)optionValue;
					SoundManager.setMusicEnabled(isOn);

					if (optionValue > 0)
					{
						// Music is not started when the menu was entered in mode 3.
						if (!MenuScreen.fromMainMenu)
						{
							SoundManager.playMusic(0, false);
						}
					}
					else
					{
						SoundManager.stopMusic();
					}

					saveFlag = 1;
					refreshFlag = 1;
				}
				break;
			case 2:
				if (MainGameScreen.savedSound != (byte)optionValue)
				{
					MainGameScreen.savedSound = (byte)optionValue;

					if (isOn)
					{
						MainGameScreen.maybeVibrate(100);
					}

					saveFlag = 1;
					refreshFlag = 1;
				}

				break;
			case 3:

				if (MainGameScreen.savedVibration != (byte)optionValue)
				{
					MainGameScreen.savedVibration = (byte)optionValue;
					saveFlag = 1;
					refreshFlag = 1;
				}

				break;
			case 4:
				MainGameScreen.allMissionsOpen = isOn;
				refreshFlag = 1;
				break;
			case 5:
				CareerData.swimmersSafe = isOn;
				refreshFlag = 1;
				break;
			case 6:
				CareerData.crashesOff = isOn;
				refreshFlag = 1;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				refreshFlag = 1;
				break;
		}

		// addItemFromKey passes false while a menu is being built. With true, every option needing
		// a refresh would call openMenu from inside that build, which would build the same menu
		// and call it again.
		if (apply)
		{
			if (saveFlag != 0)
			{
				MainGameScreen.saveSettings();
			}

			if (refreshFlag != 0)
			{
				// openMenu resets selectedItem, so the value is saved and restored to keep the
				// cursor on the toggled option.
				int savedSelection = MenuScreen.selectedItem;
				MenuScreen.openMenu(MenuScreen.menuId);
				MenuScreen.selectedItem = savedSelection;
			}
		}
	}

	/** Returns the option value (converted from toggle index) for an option key */
	public static int optionValue(int index)
	{
		// Only choice indexes 0 to 7 map to a value: a two-choice option gives 192 or 212, and the
		// default choice 3 of options 7 to 10 gives 256.
		int optionIndex = MenuScreen.optionIndexes[index];
		return optionValues[optionIndex];
	}

	private static void layoutItems()
	{
		// Places every entry into itemBounds and sizes the visible windows. Entries with bit
		// 0x10000 are text rows stacked by rowX, selectedRowHeight apart; the others are buttons
		// stacked by rightX, rowPad plus pad apart. Both y values are relative, later offset by
		// listX or selectedListY.
		short pad = LevelRenderer.hudData[0];

		if (MenuScreen.menuId == 1)
		{
			// Menu 1 uses the lower 55% of the screen; other menus start below a title line and
			// stop at the HUD.
			MenuScreen.listTop = (MainGameScreen.screenHeight * 45) / 100;
			MenuScreen.listBottom = MainGameScreen.screenHeight;
		}
		else
		{
			MenuScreen.listTop = LevelRenderer.labels[1].lineHeight() + (pad << 1);
			MenuScreen.listBottom = LevelRenderer.hudY;
		}

		int available = MenuScreen.listBottom - MenuScreen.listTop;
		short edge = pad;
		MenuScreen.itemStep = MenuScreen.rowPad + edge;

		// itemCount and selectedCount are added to here, starting from the zeros resetState
		// leaves.
		int count = MenuScreen.itemTexts.size();
		MenuScreen.itemBounds.clear();

		int leftX = 0;
		int rightX = 0;
        int rowX = 0;
        int maxWidth = 0;

		for (int idx = 0; idx < count; idx++)
		{
			byte[] text = MenuScreen.itemTexts.get(idx);
			int flags = MenuScreen.itemValues.get(idx);

			int rowPadLocal = MenuScreen.rowPad;
			short gapX = edge;
            int width;

			if ((flags & 0x10000) != 0)
			{
				// Text rows use the title font and no gap; only button widths feed maxWidth.
				rowPadLocal = MenuScreen.selectedRowHeight;
				gapX = 0;
				width = MenuScreen.titleFont.byteWidth(text);
				MenuScreen.selectedCount++;
			}
			else
			{
				width = MenuScreen.bodyFont.byteWidth(text);

				if (width > maxWidth)
				{
					maxWidth = width;
				}

				MenuScreen.itemCount++;
			}

			int screenW = MainGameScreen.screenWidth >> 3;
			int half = pad >> 1;
			int x;

			// Bit 0x20000 places the entry one eighth of the width from the left. Bits 0x100000,
			// 0x200000 and 0x40000 align it left, right, or to the right margin, and move rowX
			// back so it shares the previous row and is not counted again. Example: addValueLine
			// gives its label 0x30000 and its number 0x50000, so both land on one row.
			if ((flags & 0x20000) != 0)
			{
				x = screenW;
			}
			else if ((flags & 0x100000) != 0)
			{
				x = pad + half;
				rowX -= rowPadLocal;
				MenuScreen.selectedCount--;
			}
			else if ((flags & 0x200000) != 0)
			{
				x = MenuScreen.screenWidth - pad - half - width;
				rowX -= rowPadLocal;
				MenuScreen.selectedCount--;
			}
			else if ((flags & 0x40000) != 0)
			{
				rowX -= rowPadLocal;
				MenuScreen.selectedCount--;
				x = MenuScreen.screenWidth - screenW - width;
			}
			else
			{
				int centerLocal = MenuScreen.centerX;
				int gapLocal = MenuScreen.centerX >> 1;

				if (MenuScreen.menuId == 1)
				{
					gapLocal = (MenuScreen.screenWidth * 5) >> 4;
				}

				// In compact mode buttons alternate left and right of centre. Each odd entry moves
				// rightX back one step, so it shares the row of the even entry before it; parity
				// is taken over the index in the whole list.
				if (MenuScreen.compactMode && (flags & 0x10000) == 0)
				{
					if ((idx & 1) == 0)
					{
						centerLocal -= gapLocal;
					}
					else
					{
						centerLocal += gapLocal;
						rightX -= rowPadLocal + gapX;
					}
				}

				x = centerLocal - (width >> 1);
			}

			int[] bounds = new int[4];
			bounds[0] = x;
			bounds[2] = x + width;

			if ((flags & 0x10000) != 0)
			{
				bounds[1] = rowX;
				bounds[3] = rowX + rowPadLocal;
				rowX += rowPadLocal;
			}
			else
			{
				bounds[1] = rightX;
				bounds[3] = rightX + rowPadLocal;
				rightX += rowPadLocal + gapX;
			}

			MenuScreen.itemBounds.add(bounds);
		}

		// visibleRows is the widest button text plus about 22%, rounded to whole tiles of
		// rowHeight, with a minimum of 2. Example: widest 90 and tile 20 give (110 + 10) / 20 = 6
		// tiles, so dialogHeight, the button span, becomes (6 + 2) * 20 = 160.
		MenuScreen.visibleRows = (((maxWidth * 110) / 90) + (MenuScreen.rowHeight >> 1)) / MenuScreen.rowHeight;

		if (MenuScreen.visibleRows < 2)
		{
			MenuScreen.visibleRows = 2;
		}

		MenuScreen.dialogHeight = (MenuScreen.visibleRows + 2) * MenuScreen.rowHeight;

		MenuScreen.listScrollable = false;
		MenuScreen.selectedScrollable = false;

		if (MenuScreen.selectedCount == 0)
		{
			if (MenuScreen.itemCount > 0)
			{
				// n rows take n * rowPad + (n - 1) * edge, so n fits when n * (rowPad + edge) <=
				// available + edge. Example: 200 available with rowPad 30 and edge 10 gives 5 rows
				// using 190.
				int maxVisible = (available + edge) / (MenuScreen.rowPad + edge);

				if (MenuScreen.compactMode)
				{

					// Compact mode keeps every button visible in rows of two; the block is
					// centred, or moved up by its overflow when it does not fit.
					MenuScreen.visibleItemCount = MenuScreen.itemCount;
					int cols2;
					MenuScreen.listWidth = (cols2 = (MenuScreen.itemCount + 1) >> 1) * MenuScreen.rowPad + (cols2 - 1) * edge;
					MenuScreen.listX = MenuScreen.listTop;
					int dx;

					if ((dx = available - MenuScreen.listWidth) > 0)
					{
						MenuScreen.listX += dx >> 1;

					}
					else
					{
						MenuScreen.listX += dx;
					}
				}
				else
				{
					if (MenuScreen.itemCount > maxVisible)
					{
						MenuScreen.listScrollable = true;
						MenuScreen.visibleItemCount = maxVisible;

					}
					else
					{
						MenuScreen.visibleItemCount = MenuScreen.itemCount;
					}

					MenuScreen.listWidth = MenuScreen.visibleItemCount * MenuScreen.rowPad + (MenuScreen.visibleItemCount - 1) * edge;
					MenuScreen.listX = MenuScreen.listTop;
					int dx;

					if ((dx = available - MenuScreen.listWidth) > 0)
					{
						MenuScreen.listX += dx >> 1;
					}
				}
			}
		}
		else
		{
			// With text rows present, buttons start at listTop without centring, and the text
			// starts one empty step below the last button. Text is centred vertically only when
			// there are no buttons.
			int cursorY = MenuScreen.listTop;

			if (MenuScreen.itemCount > 0)
			{
				MenuScreen.listX = MenuScreen.listTop;
				cursorY += (MenuScreen.itemCount + 1) * (MenuScreen.rowPad + edge);
			}

			int maxVisibleSel = available / MenuScreen.selectedRowHeight;

			if (MenuScreen.selectedCount > maxVisibleSel)
			{
				MenuScreen.selectedScrollable = true;
				MenuScreen.visibleSelectedCount = maxVisibleSel;

			}
			else
			{
				MenuScreen.visibleSelectedCount = MenuScreen.selectedCount;
			}

			MenuScreen.selectedHeight = MenuScreen.visibleSelectedCount * MenuScreen.selectedRowHeight;

			if (MenuScreen.itemCount > 0)
			{
				MenuScreen.selectedListY = cursorY;

			}
			else
			{
				MenuScreen.selectedListY = cursorY;
				int dy;

				if ((dy = available - MenuScreen.selectedHeight) > 0)
				{
					MenuScreen.selectedListY += dy >> 1;
				}
			}
		}

		// listBottom now marks the end of whichever block comes last.
		MenuScreen.listBottom = (MenuScreen.selectedCount == 0) ? (MenuScreen.listX + MenuScreen.listWidth) : (MenuScreen.selectedListY + MenuScreen.selectedHeight);

		// The scroll bar follows the text block when that scrolls, else the button block; the
		// thumb is the visible share of the track. Example: 10 rows with 4 visible on a 200 track
		// give a thumb of 80.
		if (MenuScreen.selectedScrollable)
		{
			MenuScreen.scrollTop = MenuScreen.selectedListY;
			MenuScreen.scrollTrackHeight = MenuScreen.selectedHeight;
			MenuScreen.scrollThumbHeight = (MenuScreen.scrollTrackHeight * MenuScreen.visibleSelectedCount) / MenuScreen.selectedCount;
		}
		else if (MenuScreen.listScrollable)
		{
			MenuScreen.scrollTop = MenuScreen.listX;
			MenuScreen.scrollTrackHeight = MenuScreen.listWidth;
			MenuScreen.scrollThumbHeight = (MenuScreen.scrollTrackHeight * MenuScreen.visibleItemCount) / MenuScreen.itemCount;
		}

		MenuScreen.scrolling = false;
	}

	/** Parses and executes a menu code script.  Opcodes of 7 and up take one
	 * argument, opcodes of 15 and up a second one; opcode 2 ends the script. */
	private static void runScript(short[] script)
	{
		// Trace of scriptSettings: 9, 29 calls showImage(29); 6 calls enableSound; 21, 21, 60 adds
		// string 21 opening menu 60; 15, 1, 0 calls setAction(1, 0); 2 stops. The argument count
		// depends only on the code, so a code with no case still consumes its arguments and the
		// read position stays aligned.
		int index = 0;
		short pad = 0;
		short pad1 = 0;
		boolean skip = false;
		short op;

		do
		{
			op = script[index++];

			if (op >= 7)
			{
				pad = script[index++];
			}

			if (op >= 15)
			{
				pad1 = script[index++];
			}

			// A skipped instruction has already consumed its arguments. skip covers exactly one
			// instruction, and a skipped 12 or 13 is not evaluated.
			if (skip)
			{
				skip = false;
			}
			else
			{
				switch (op)
				{
					case 5:
						MenuScreen.addLine(AppInfo.appName);
						if (AppInfo.demoEnabled)
						{
							// The two trailing newlines give the version line followed by one
							// blank row when addLine wraps it.
							MenuScreen.addLine("Demo " + AppInfo.appVersion + "\n\n");
						}
						else
						{
							MenuScreen.addLine(AppInfo.appVersion + "\n\n");
						}
						break;
					case 6:
						MenuScreen.enableSound();
						break;
					case 9:
						MenuScreen.showImage(pad);
						break;
					case 10:
					case 11:
						MenuScreen.addKeyLine(pad);
						break;
					case 12:
						skip = !isOptionSet(pad);
						break;
					case 13:
						skip = isOptionSet(pad);
						break;
					case 15:
						MenuScreen.setAction(pad, pad1);
						break;
					case 16:
						MenuScreen.setValues(pad, pad1);
						break;
					case 21:
						MenuScreen.addKeyedLine(pad, pad1);
						break;
					case 22:
						MenuScreen.addItemFromKey(pad, pad1);
						break;
					case 25:
						// Adds the buy item, opening menu pad1, only outside the demo, without a
						// vendor, and when menuFlag is set.
						if (!AppInfo.demoEnabled && !AppInfo.hasVendor && AppInfo.menuFlag)
						{
							MenuScreen.addItem(AppInfo.buyLabel, pad1);
						}

						break;
					case 26:
						// In the demo without a vendor, the title becomes string 15 and the buy
						// item may be added.
						if (AppInfo.demoEnabled && !AppInfo.hasVendor)
						{
							MenuScreen.showImage(15);

							if (AppInfo.menuEnabled)
							{
								MenuScreen.addItem(AppInfo.buyLabel, pad1);
							}
						}

						break;
				}
			}
		}
		while (op != 2);
	}

	/** Evaluates a script condition to decide whether the next instruction runs */
	private static boolean isOptionSet(int index)
	{
		// Unlisted indexes give false. Index 7 is always true, so 12, 7 never skips and 13, 7
		// always does.
		boolean result = false;

		switch (index)
		{
			case 1:
				result = AppInfo.buyFlag;
				break;
			case 2:
				if (!BoxALMidlet.scaleOn || BoxALMidlet.fullScreen)
				{
					result = true;
				}
				break;
			case 3:
				result = AppInfo.exitFlag;
				break;
			case 5:
				result = CareerData.survivalMode;
				break;
			case 7:
				result = true;
				break;
			case 8:
				result = AppInfo.debugFlag;
				break;
		}

		return result;
	}

	/** Clears the menu, dialog block, and slot state. */
	private static void resetState()
	{
		// itemBounds is left alone because layoutItems clears it before filling. selectedItem
		// resets to -1 on the pointer path and to 0 on the key path, matching openMenu.
		MenuScreen.hasTitleImage = false;
		MenuScreen.compactMode = false;
		MenuScreen.resetSlots();
		MenuScreen.hideDialog();

		MenuScreen.leftAction = 0;
		MenuScreen.rightAction = 0;
		MenuScreen.leftValue = 0;
		MenuScreen.rightValue = 0;
		MenuScreen.titleImage = null;

		if (MenuScreen.itemTexts != null)
		{
			MenuScreen.itemTexts.clear();
		}

		if (MenuScreen.itemValues != null)
		{
			MenuScreen.itemValues.clear();
		}

		MenuScreen.selectedScrollable = false;
		MenuScreen.listScrollable = false;
		MenuScreen.itemCount = 0;
		MenuScreen.selectedCount = 0;

		if (AppInfo.debugFlag)
		{
			MenuScreen.selectedItem = -1;
		}
		else
		{
			MenuScreen.selectedItem = 0;
		}

		MenuScreen.pendingTicks = 0;
		MenuScreen.pendingMenu = 0;
		MenuScreen.hasLeftButton = false;
		MenuScreen.hasRightButton = false;
	}

	private static void showImage(int imageId)
	{
		MenuScreen.hasTitleImage = true;
		String text;

		// String ids 32 and 33 are replaced by the buy label.
		if (imageId != 33 && imageId != 32)
		{
			text = DataReader.getString(imageId);
		}
		else
		{
			text = AppInfo.buyLabel;
		}

		MenuScreen.titleImage = MenuScreen.smallFont.encode(text);
	}

	/** Switches on the two-column item layout when both build flags ask for it */
	private static void enableSound()
	{
		// resetState clears compactMode, so on every build this has to run after that clear, as
		// script code 6 does.
		if (AppInfo.debugFlag)
		{
			if (AppInfo.sealedFlag)
			{
				MenuScreen.compactMode = true;
			}
		}
	}

	private static void setAction(int action, int value)
	{
		// An action of 1 means no left button, yet value is still stored, and updateSelection uses
		// a nonzero leftValue as the target of every item. Example: setAction(1, 50) for the
		// language list sends each pick to menu 50.
		if (AppInfo.debugFlag)
		{
			if (action != 1)
			{
				MenuScreen.hasLeftButton = true;
			}
		}

		if (action != 1)
		{
			MenuScreen.leftAction = action;
		}
		else
		{
			MenuScreen.leftAction = 0;
		}

		MenuScreen.leftValue = value;
	}

	private static void setValues(int action, int value)
	{
		// On the pointer path the right button is always requested, even with a value of 0, which
		// setSlot then leaves inactive.
		if (AppInfo.debugFlag)
		{
			MenuScreen.hasRightButton = true;
		}

		MenuScreen.rightAction = action;
		MenuScreen.rightValue = value;
	}

	private static void addKeyedLine(int index, int value)
	{
		// value is the menu id opened when this item is released, or a language index for the
		// language list.
		MenuScreen.addItem(DataReader.getString(index), value);
	}

	/** Adds a toggle option item whose choice labels start at baseKey */
	private static void addItemFromKey(int baseKey, int index)
	{
		// cycleOption with delta 0 only builds the label; applyOption with false applies the
		// stored choice without saving or rebuilding. Bit 0x80000 marks the entry as a toggle, and
		// its low byte holds the option key.
		MenuScreen.optionBases[index] = baseKey;
		MenuScreen.cycleOption(index, 0);
		MenuScreen.applyOption(index, false);
		MenuScreen.itemTexts.add(MenuScreen.optionImages[index]);
		MenuScreen.itemValues.add(index | 0x80000);
	}

	/** Advances a toggle option forward or backward, wrapping at the end */
	private static void cycleOption(int index, int delta)
	{
		// Example: a two-choice option at 1 stepped by +1 wraps to 0, and at 0 stepped by -1 wraps
		// to 1. The label's string id is the option's base plus the choice.
		int value = MenuScreen.optionIndexes[index] + delta;
		byte count = MenuScreen.menuSizes[index];

		if (value < 0)
		{
			value = count - 1;
		}

		if (value >= count)
		{
			value = 0;
		}

		MenuScreen.optionIndexes[index] = value;
		String label = DataReader.getString(MenuScreen.optionBases[index] + value);
		String wrapped = new StringBuffer().append("< ").append(label).append(" >").toString();
		MenuScreen.optionImages[index] = MenuScreen.bodyFont.encode(wrapped);
	}

	private static void addItem(String text, int value)
	{
		MenuScreen.itemTexts.add(MenuScreen.bodyFont.encode(text));
		MenuScreen.itemValues.add(value);
	}

	private static void addKeyLine(int key)
	{
		MenuScreen.addLine(DataReader.getString(key));
	}

	private static void addLine(String text)
	{
		// Each wrapped line becomes a text row flagged 0x10000; a lone "\n" yields one empty line,
		// which is a blank row.
		MenuScreen.wrapText(text, MenuScreen.titleWidth, MenuScreen.itemTexts, 4);

		for (int i = 0; i < MenuScreen.dialogLineCount; i++)
		{
			MenuScreen.itemValues.add(65536);
		}
	}

	private static void addValueLine(String label, int value)
	{
		// Label and number form one row: 0x30000 places the label near the left, and 0x50000
		// places the number near the right, back on the same row.
		MenuScreen.itemTexts.add(MenuScreen.titleFont.encode(label));
		MenuScreen.itemValues.add(196608);
		MenuScreen.itemTexts.add(MenuScreen.titleFont.encode(" " + value));
		MenuScreen.itemValues.add(327680);
		MenuScreen.dialogLineCount++;
	}

	/** Per-frame update: waits out the intro message, then handles input
	 * for the current menu. */
	static void tick()
	{
		// The intro message set in openMenu counts down by frameDelta and blocks all input until
		// it ends.
		if (MenuScreen.messageTimer > 0)
		{
			MenuScreen.messageTimer -= MainGameScreen.frameDelta;

			if (MenuScreen.messageTimer < 0)
			{
				MenuScreen.messageTimer = 0;
			}
			return;
		}
		else
		{
			MenuScreen.keysPressed = MainGameScreen.pressedKeys;
			MenuScreen.keysHeld = MainGameScreen.currentKeys;

			if (AppInfo.debugFlag)
			{
				// On the pointer path, the extra key state from MainGameScreen is merged in and
				// then consumed.
				MenuScreen.keysPressed |= MainGameScreen.debugKeysPressed;
				MainGameScreen.debugKeysPressed = 0;
				MenuScreen.keysHeld |= MainGameScreen.debugKeysHeld;
				MainGameScreen.debugKeysHeld = 0;
			}

			switch (MenuScreen.menuId)
			{
				case 2:
					MenuScreen.handleGridInput();
					return;

				default :
					MenuScreen.updateSelection();
					return;
			}
		}
	}

	/** Runs a pending menu switch, or handles touch selection and scroll dragging */
	private static void updateSelection()
	{
		if (MenuScreen.pendingTicks > 0)
		{
			// A queued switch runs three ticks after the release. The selection is stored first,
			// except the button codes 101 and 102 and menus 10 and up, which savedSelections
			// cannot hold.
			MenuScreen.pendingTicks--;

			if (MenuScreen.pendingTicks == 0)
			{
				MainGameScreen.pressedKeys = 0;

				if (MenuScreen.menuId < 10 && MenuScreen.selectedItem >= 0 && MenuScreen.selectedItem < 100)
				{
					MenuScreen.savedSelections[MenuScreen.menuId] = MenuScreen.selectedItem;
				}

				MenuScreen.openMenu(MenuScreen.pendingMenu);
			}
		}
		else
		{
			MenuScreen.hoverItem = -1;

			if (AppInfo.debugFlag)
			{
				int hitItem;

				if (MenuScreen.scrolling)
				{
					if (!MainGameScreen.pointerDown)
					{
						MenuScreen.scrolling = false;

					}
					else if (MenuScreen.selectedScrollable)
					{
						int step;
						// Drag scrolling: each row is worth step pixels, and a row moves once the
						// drag passes two thirds of a step. The distance moved is taken off dragY,
						// so the rest carries over. Example: a 200 track for 10 rows gives step 20
						// and threshold 13, so a drag of 30 moves one row and leaves 10.
						int half = ((step = MenuScreen.scrollTrackHeight / MenuScreen.selectedCount) * 2) / 3;

						while (MainGameScreen.dragY > half)
						{
							if (MenuScreen.selectedScrollIndex < MenuScreen.selectedCount - MenuScreen.visibleSelectedCount)
							{
								MenuScreen.selectedScrollIndex++;

							}
							else
							{
								break;
							}

							MainGameScreen.dragY -= step;
						}

						while (MainGameScreen.dragY < -half)
						{
							if (MenuScreen.selectedScrollIndex > 0)
							{
								MenuScreen.selectedScrollIndex--;

							}
							else
							{
								break;
							}

							MainGameScreen.dragY += step;
						}

					}
					else if (MenuScreen.listScrollable)
					{
						int step;
						int half = ((step = MenuScreen.scrollTrackHeight / MenuScreen.itemCount) * 2) / 3;

						while (MainGameScreen.dragY > half)
						{
							if (MenuScreen.scrollIndex < MenuScreen.itemCount - MenuScreen.visibleItemCount)
							{
								MenuScreen.scrollIndex++;
								MainGameScreen.dragY -= step;

								// Keeps the selection inside the window as it scrolls.
								if (MenuScreen.selectedItem < MenuScreen.scrollIndex)
								{
									MenuScreen.selectedItem = MenuScreen.scrollIndex;
								}

								continue;
							}

							break;
						}

						while (MainGameScreen.dragY < -half)
						{
							if (MenuScreen.scrollIndex > 0)
							{
								MenuScreen.scrollIndex--;
								MainGameScreen.dragY += step;

								if (MenuScreen.selectedItem > MenuScreen.scrollIndex + MenuScreen.visibleItemCount - 1)
								{
									MenuScreen.selectedItem = MenuScreen.scrollIndex + MenuScreen.visibleItemCount - 1;
								}

								continue;
							}

							break;
						}
					}
				}
				else
				{
					// The grab zone is 10 units scaled by hudData[3] / 256 on each side of the
					// thumb drawn in the last frame; a tap inside it starts dragging.
					int grab = 10 * LevelRenderer.hudData[3] >> 8;

					if (MainGameScreen.consumeTap(MenuScreen.scrollX - grab, MenuScreen.scrollY, MenuScreen.scrollX + grab, MenuScreen.scrollY + MenuScreen.scrollThumbHeight))
					{
						MenuScreen.scrolling = true;
					}
				}

				int pressNow = 0;
				int releaseNow = 0;

				// Press and release edges come from comparing with the state kept from the last
				// tick.
				if (MainGameScreen.pointerDown != MenuScreen.wasPressed)
				{
					if (MainGameScreen.pointerDown)
					{
						pressNow = 1;
					}
					else
					{
						releaseNow = 1;
					}

					MenuScreen.wasPressed = MainGameScreen.pointerDown;
				}

				hitItem = -1;

				if (MainGameScreen.pointerDown)
				{
					hitItem = MenuScreen.findItemAt(DataReader.touchX, DataReader.touchY);
				}

				// A press on the entry already selected cycles it when it is a toggle, so the
				// first press only selects and the second changes the choice.
				if (pressNow != 0 && hitItem >= 0)
				{
					int itemValue;

					if (MenuScreen.selectedItem == hitItem)
					{
						if (((itemValue = MenuScreen.itemValues.get(MenuScreen.selectedItem)) & 0x80000) != 0)
						{
							MenuScreen.cycleOption(itemValue & 0xff, 1);
							MenuScreen.applyOption(itemValue & 0xff, true);

							if ((BoxALMidlet.variantFlags & 1) != 1)
							{
								SoundManager.playSfx(1);
							}
						}
					}

					MenuScreen.selectedItem = hitItem;
					return;
				}
				else if (releaseNow != 0 && MenuScreen.selectedItem >= 0)
				{
					// On release the target is leftValue for the left button and rightValue for
					// the right one. For list entries it is leftValue when nonzero, else the
					// entry's own value.
					if (MenuScreen.selectedItem == 101)
					{
						MenuScreen.pendingMenu = MenuScreen.leftValue;
					}
					else if (MenuScreen.selectedItem == 102)
					{
						MenuScreen.pendingMenu = MenuScreen.rightValue;
					}
					else
					{
						MenuScreen.pendingMenu = MenuScreen.leftValue;

						if (MenuScreen.pendingMenu == 0)
						{
							MenuScreen.pendingMenu = MenuScreen.itemValues.get(MenuScreen.selectedItem);
						}
					}

					// Toggles (0x80000) and text rows (0x10000) open nothing.
					if ((MenuScreen.pendingMenu & 0x90000) == 0)
					{
						MenuScreen.pendingTicks = 3;

						if ((BoxALMidlet.variantFlags & 1) != 1)
						{
							SoundManager.playSfx(1);
						}
					}
				}
				else if (MainGameScreen.pointerDown && hitItem < 0)
				{
					// Dragging off every entry clears the selection, so a release there opens
					// nothing.
					MenuScreen.selectedItem = -1;
				}
			}
		}
	}

	/** Hit testing: returns the item index at a screen point, 101 or 102 for
	 * the left or right button, or -1 if nothing covers that position. */
	private static int findItemAt(int x, int y)
	{
		// Button rows start at listX and move up by itemStep per scrolled row. Only the visible
		// window of the first itemCount entries is tested, each as a box dialogHeight wide,
		// centred on its text.
		int baseY = MenuScreen.listX - MenuScreen.scrollIndex * MenuScreen.itemStep;

		int i;
		for (i = MenuScreen.scrollIndex; i < MenuScreen.scrollIndex + MenuScreen.visibleItemCount && i < MenuScreen.itemCount; i++)
		{
			int[] bounds = MenuScreen.itemBounds.get(i);
			MenuScreen.itemValues.get(i);
			int left = ((bounds[0] + bounds[2] - MenuScreen.dialogHeight) >> 1) - MenuScreen.hitPad;
			int right = ((bounds[0] + bounds[2] + MenuScreen.dialogHeight) >> 1) + MenuScreen.hitPad;
			int top = bounds[1] - MenuScreen.hitPad + baseY;
			int bottom = bounds[3] + MenuScreen.hitPad + baseY;

			if (x >= left && x <= right && y >= top && y <= bottom)
			{
				return i;
			}
		}

		// The left and right buttons share one row at buttonY, rowPad high.
		if (y >= MenuScreen.buttonY - MenuScreen.hitPad && y <= MenuScreen.buttonY + MenuScreen.rowPad + MenuScreen.hitPad)
		{
			if (MenuScreen.hasLeftButton)
			{
				int left = MenuScreen.leftButtonX - (MenuScreen.dialogHeight >> 1) - MenuScreen.hitPad;
				int right = MenuScreen.leftButtonX + (MenuScreen.dialogHeight >> 1) + MenuScreen.hitPad;

				if (x >= left && x <= right)
				{
					return 101;
				}
			}

			if (MenuScreen.hasRightButton)
			{
				int left = MenuScreen.rightButtonX - (MenuScreen.dialogHeight >> 1) - MenuScreen.hitPad;
				int right = MenuScreen.rightButtonX + (MenuScreen.dialogHeight >> 1) + MenuScreen.hitPad;

				if (x >= left && x <= right)
				{
					return 102;
				}
			}
		}

		return -1;
	}

	private static void paintItems(Graphics graphics)
	{
		int baseY = MenuScreen.listX - MenuScreen.scrollIndex * MenuScreen.itemStep;
		int textCount = MenuScreen.itemTexts.size();
		short rowGap = LevelRenderer.hudData[1];
		int idx;

		for (idx = MenuScreen.scrollIndex; idx < MenuScreen.scrollIndex + MenuScreen.visibleItemCount && idx < MenuScreen.itemCount; idx++)
		{

			byte[] text = MenuScreen.itemTexts.get(idx);
			int[] bounds = MenuScreen.itemBounds.get(idx);
			MenuScreen.itemValues.get(idx);
			int highlight = 0;

			if (idx == MenuScreen.selectedItem || idx == MenuScreen.hoverItem)
			{
				highlight = 1;
			}

			int rowY = bounds[1] + baseY;
			// The background is centred on the text and spans visibleRows tiles; a highlighted row
			// uses the next sprite index, 112, and the selected font.
			int rowX = (bounds[0] + bounds[2] - MenuScreen.dialogHeight) >> 1;
			Font font = MenuScreen.bodyFont;
			int frame = 111;

			if (highlight != 0)
			{
				frame++;
				font = MenuScreen.selectedFont;
			}

			LevelRenderer.drawTiledColumn(graphics, frame, rowX, rowY, MenuScreen.visibleRows);
			font.drawText(graphics, text, bounds[0], rowY + rowGap, 0, false);
			// Puts back the full-screen clip after each row.
			graphics.setClip(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
		}

		// Text rows are drawn in the title font at selectedListY, less the scrolled rows. rowIdx
		// counts only entries without bits 0x20000, 0x100000 and 0x200000, so a label and its
		// number count once; drawing stops after visibleSelectedCount rows past
		// selectedScrollIndex.
		int selectedBaseY = MenuScreen.selectedListY - MenuScreen.selectedScrollIndex * MenuScreen.selectedRowHeight;
		short pad = LevelRenderer.hudData[0];
		// When text scrolls, it moves one pad left to make room for the bar drawn at the right
		// edge.
		int selectedShift = MenuScreen.selectedScrollable ? -pad : 0;
		int shownSel = 0;
		int rowIdx = 0;

		for (idx = 0; shownSel < MenuScreen.visibleSelectedCount && idx < textCount; idx++)
		{
			byte[] text = MenuScreen.itemTexts.get(idx);
			int[] bounds = MenuScreen.itemBounds.get(idx);
			int flags = MenuScreen.itemValues.get(idx);

			if (rowIdx >= MenuScreen.selectedScrollIndex)
			{
				if (idx + 1 < textCount)
				{
					MenuScreen.itemBounds.get(idx + 1);
					MenuScreen.titleFont.drawText(graphics, text, bounds[0] + selectedShift, bounds[1] + selectedBaseY, 0, false);
				}
				else
				{
					MenuScreen.titleFont.drawText(graphics, text, bounds[0] + selectedShift + 0, bounds[1] + selectedBaseY, 0, false);
				}

				graphics.setClip(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
			}

			if ((flags & 0x320000) == 0)
			{
				if (rowIdx >= MenuScreen.selectedScrollIndex)
				{
					shownSel++;
				}

				rowIdx++;
			}
		}

		if (MenuScreen.selectedScrollable || MenuScreen.listScrollable)
		{
			int thumbStart;
			int thumbLength;

			if (MenuScreen.selectedScrollable)
			{
				// Example: index 2 of 10 rows with 5 visible, on a 200 track, puts the thumb at 40
				// with length 100.
				thumbStart = (MenuScreen.selectedScrollIndex * MenuScreen.scrollTrackHeight) / MenuScreen.selectedCount;
				thumbLength = (MenuScreen.visibleSelectedCount * MenuScreen.scrollTrackHeight) / MenuScreen.selectedCount;

			}
			else
			{
				thumbStart = ((MenuScreen.scrollIndex * MenuScreen.scrollTrackHeight) / MenuScreen.itemCount);
				thumbLength = (MenuScreen.visibleItemCount * MenuScreen.scrollTrackHeight) / MenuScreen.itemCount;
			}

			// The bar is one pad wide and one pad in from the right edge; its position is kept for
			// the next tick's grab test.
			int barX = MenuScreen.screenWidth - (pad << 1);
			graphics.setColor(200, 200, 200);
			graphics.fillRect(barX, MenuScreen.scrollTop, pad, MenuScreen.scrollTrackHeight);
			graphics.setColor(27, 69, 82);
			graphics.drawRect(barX - 1, MenuScreen.scrollTop - 1, pad + 2, MenuScreen.scrollTrackHeight + 2);
			graphics.setColor(48, 119, 135);
			graphics.fillRect(barX, MenuScreen.scrollTop + thumbStart, pad, thumbLength);
			MenuScreen.scrollX = barX;
			MenuScreen.scrollY = MenuScreen.scrollTop + thumbStart;
		}
	}

	private static void buildGrid(boolean reset)
	{
		// The panel is the backdrop sprite less its border pad, capped at the screen size and
		// centred; without that sprite it is the whole screen.
		if (LevelRenderer.isTileLoaded(MainGameScreen.optionIndexB))
		{
			short pad = LevelRenderer.hudData[6];
			MenuScreen.panelWidth = LevelRenderer.sprites[MainGameScreen.optionIndexB].getFrameWidth() - (pad << 1);
			MenuScreen.panelHeight = LevelRenderer.sprites[MainGameScreen.optionIndexB].getFrameHeight() - (pad << 1);

			if (MenuScreen.panelWidth > MainGameScreen.screenWidth)
			{
				MenuScreen.panelWidth = MainGameScreen.screenWidth;
			}

			if (MenuScreen.panelHeight > MainGameScreen.screenHeight)
			{
				MenuScreen.panelHeight = MainGameScreen.screenHeight;
			}

			MenuScreen.panelY = MainGameScreen.screenHeight - MenuScreen.panelHeight >> 1;
			MenuScreen.panelX = MainGameScreen.screenWidth - MenuScreen.panelWidth >> 1;

		}
		else
		{
			MenuScreen.panelWidth = MainGameScreen.screenWidth;
			MenuScreen.panelHeight = MainGameScreen.screenHeight;
			MenuScreen.panelY = 0;
			MenuScreen.panelX = 0;
		}

		if (AppInfo.listLayout == true)
		{
			// List layout: rows fill the band between a title line and the bottom button, each one
			// line of font 2 high.
			gridSelected = 0;
			gridPad = LevelRenderer.labels[2].lineHeight() >> 1;
			dialogTop = LevelRenderer.labels[2].lineHeight() + gridPad;

			if (LevelRenderer.isTileLoaded(113))
			{
				dialogBottom = MainGameScreen.screenHeight - LevelRenderer.sprites[113].getFrameHeight() - gridPad;

			}
			else
			{
				dialogBottom = MainGameScreen.screenHeight - LevelRenderer.labels[2].lineHeight() - gridPad;
			}

			gridScroll = 0;
			gridVisibleRows = (dialogBottom - dialogTop) / LevelRenderer.labels[2].lineHeight();
		}

		// Every cursor cell starts empty; the loops below fill the cells of shown levels.
		for (int idx = 0; idx < 16; idx++)
		{
			gridSlots[idx] = -1;
		}

		int cols2;
		int rows2;

		if (AppInfo.openFlag)
		{
			cols2 = 3;
			rows2 = 4;

		}
		else
		{
			cols2 = 4;
			rows2 = 3;
		}

		// Markers are spaced evenly: with 4 columns they are a fifth of the width apart.
		int cellW = MainGameScreen.screenWidth / (cols2 + 1);

		int cellH = MainGameScreen.screenHeight / (rows2 + 1);
		int row = 0;
		int col = 0;
		int queuedCount = 0;

		int fillKind = -1;

		// Levels past the reachable ones are hidden, or shown as kind 16 when allMissionsOpen is
		// set.
		if (MainGameScreen.allMissionsOpen)
		{
			fillKind = 16;
		}

		if (reset)
		{
			gridCol = 0;
			gridRow = 0;
		}

		int centerIdx = 0;
		int idx;

		if (AppInfo.debugFlag)
		{
			// Pointer path: markers go to fixed map points offset from (240, 160), scaled by
			// hudData[3] / 256, and turned a quarter when openFlag is set. Example: the first
			// point (374, 246) is offset (134, 86); at scale 256 it lands at centre + (134, 86),
			// or at centre + (86, -134) when turned.
			centerIdx = 0;
			for (idx = 0; idx < 10; idx++)
			{
				int dx = gridCenters[centerIdx++] - 240;
				int dy = gridCenters[centerIdx++] - 160;
				short scale = LevelRenderer.hudData[3];
				int sx = (dx * scale) >> 8;
				int sy = (dy * scale) >> 8;

				if (AppInfo.openFlag)
				{
					MenuScreen.gridX[idx] = MainGameScreen.centerX + sy;
					MenuScreen.gridY[idx] = MainGameScreen.centerY - sx;

				}
				else
				{
					MenuScreen.gridX[idx] = MainGameScreen.centerX + sx;
					MenuScreen.gridY[idx] = MainGameScreen.centerY + sy;
				}

				// A level with a nonzero maxCounts gets kind 14. The level whose index equals the
				// number of those so far gets 15 or 16, depending on whether totalCount reaches
				// its threshold. The rest get fillKind.
				if (CareerData.maxCounts[idx] > 0)
				{
					MenuScreen.gridKinds[idx] = 14;
					queuedCount++;

					continue;
				}

				if (idx == queuedCount)
				{
					if (CareerData.totalCount >= CareerData.thresholdsA[idx])
					{
						MenuScreen.gridKinds[idx] = 15;

					}
					else
					{
						MenuScreen.gridKinds[idx] = 16;
					}

					continue;
				}

				MenuScreen.gridKinds[idx] = fillKind;
			}

		}
		else
		{
			for (idx = 0; idx < 10; idx++)
			{
				// Key path: markers sit on the cell grid, and every shown level is entered in
				// gridSlots for the cursor.
				MenuScreen.gridX[idx] = (col + 1) * cellW;
				MenuScreen.gridY[idx] = (row + 1) * cellH;

				if (CareerData.maxCounts[idx] > 0)
				{
					MenuScreen.gridKinds[idx] = 14;
					queuedCount++;

				}
				else
				{
					if (idx == queuedCount)
					{
						if (CareerData.totalCount >= CareerData.thresholdsA[idx])
						{
							MenuScreen.gridKinds[idx] = 15;

						}
						else
						{
							MenuScreen.gridKinds[idx] = 16;
						}

						// On a fresh entry the cursor starts on that next level.
						if (reset)
						{
							MenuScreen.gridCol = col;
							MenuScreen.gridRow = row;
						}

					}
					else
					{
						MenuScreen.gridKinds[idx] = fillKind;
					}
				}

				if (MenuScreen.gridKinds[idx] > 0)
				{
					MenuScreen.gridSlots[row * 4 + col] = idx;
				}

				// Rows fill left to right, and the last row starts one column in. Example with 4
				// by 3: levels 0 to 3 take row 0, levels 4 to 7 take row 1, and levels 8 and 9
				// take row 2 at columns 1 and 2.
				++col;

				if (col >= cols2)
				{
					col = 0;
					row++;

					if (row == rows2 - 1)
					{
						col++;
					}
				}
			}
		}

		// One button, with string 70, opens menu 1 from the bottom edge of the panel: at the left
		// on the pointer path, at the right on the key path. When the screen is taller than the
		// backdrop, the key-path button sits at the screen height less sprite 113's height.
		if (LevelRenderer.isTileLoaded(MainGameScreen.optionIndexB) && MainGameScreen.screenHeight > LevelRenderer.sprites[MainGameScreen.optionIndexB].getFrameHeight())
		{
			if (AppInfo.debugFlag)
			{
				MenuScreen.setSlot(1, 70, 1, 109, 0, MainGameScreen.screenHeight - MenuScreen.panelY);
				return;
			}
			else
			{
				MenuScreen.setSlot(1, 70, 1, 113, MainGameScreen.screenWidth - MenuScreen.panelX, MainGameScreen.screenHeight - LevelRenderer.sprites[113].getHeight());
				return;
			}

		}
		else if (AppInfo.debugFlag)
		{
			MenuScreen.setSlot(1, 70, 1, 109, 0, MainGameScreen.screenHeight - MenuScreen.panelY);
			return;
		}
		else
		{
			MenuScreen.setSlot(1, 70, 1, 113, MainGameScreen.screenWidth - MenuScreen.panelX, MainGameScreen.screenHeight - MenuScreen.panelY);
			return;
		}
	}

	private static void handleGridInput()
	{
		// Input is ignored while the level dialog is open.
		if (dialogVisible)
		{
			return;
		}

		int found = -1;

		if (AppInfo.debugFlag)
		{
			// The pointer path acts on release only, using the last touch position.
			int hitRow = 0;
			int changed = 0;

			if (MainGameScreen.pointerDown != MenuScreen.wasPressed)
			{
				if (MainGameScreen.pointerDown == false)
				{
					changed = 1;
				}

				MenuScreen.wasPressed = MainGameScreen.pointerDown;
			}

			if (changed != 0)
			{
				// Rows use the boxes recorded by the last paintMenu: a first tap selects a row,
				// and a tap on the selected row picks it.
				if (AppInfo.listLayout)
				{
					for (int idx = 0; idx < 10; idx++)
					{
						if (DataReader.touchX > MenuScreen.gridHitBoxes[idx][0] && DataReader.touchX < MenuScreen.gridHitBoxes[idx][0] + MenuScreen.gridHitBoxes[idx][2]
								&& DataReader.touchY > MenuScreen.gridHitBoxes[idx][1]
								&& DataReader.touchY < MenuScreen.gridHitBoxes[idx][1] + MenuScreen.gridHitBoxes[idx][3])
						{
							if (idx == MenuScreen.gridSelected)
							{
								found = idx;
								break;
							}

							MenuScreen.gridSelected = idx;
							break;
						}
					}

				}
				else
				{
					int cellHalf;
					// A marker's area spans half the marker sprite's height to each side of its
					// point and its full height above it, extended one pad past each edge.
					int hitTop = (cellHalf = LevelRenderer.sprites[14].getFrameHeight()) >> 1;
					short pad = LevelRenderer.hudData[0];

					for (int idx = 0; idx < 10; idx++)
					{
						if (MenuScreen.gridKinds[idx] > 0)
						{
							int cx = MenuScreen.gridX[idx];
							int cy = MenuScreen.gridY[idx];

							if (DataReader.touchX >= cx - hitTop - pad && DataReader.touchX < cx + hitTop + pad && DataReader.touchY >= cy - cellHalf - pad
									&& DataReader.touchY < cy + pad)
							{
								found = idx;
								break;
							}
						}
					}
				}
			}

		}
		else
		{
			if (AppInfo.listLayout)
			{
				// Two masks of pressedKeys step to the next or previous level. A step only lands
				// on a shown level unless allMissionsOpen is set, and gridScroll follows so the
				// row stays visible. Example: 4 visible rows from row 0, stepping to level 4,
				// scroll to 1.
				int nextSel = MenuScreen.gridSelected;

				if ((MainGameScreen.pressedKeys & 1048584) != 0)
				{
					nextSel++;
				}

				if ((MainGameScreen.pressedKeys & 16388) != 0)
				{
					nextSel--;
				}

				if (nextSel != MenuScreen.gridSelected && nextSel < MenuScreen.gridKinds.length && nextSel >= 0)
				{
					if (MenuScreen.gridKinds[nextSel] > 0 || MainGameScreen.allMissionsOpen)
					{
						MenuScreen.gridSelected = nextSel;

						if (MenuScreen.gridSelected < MenuScreen.gridScroll)
						{
							MenuScreen.gridScroll = MenuScreen.gridSelected;
						}
						else if (MenuScreen.gridSelected >= MenuScreen.gridScroll + MenuScreen.gridVisibleRows)
						{
							MenuScreen.gridScroll = MenuScreen.gridSelected - MenuScreen.gridVisibleRows + 1;
						}

						if ((BoxALMidlet.variantFlags & 1) != 1)
						{
							SoundManager.playSfx(2);
						}
					}
				}

				if ((MainGameScreen.pressedKeys & 131600) != 0)
				{
					// This mask picks the selected level.
					found = MenuScreen.gridSelected;
				}

			}
			else
			{
				// The cursor moves within a 4 by 4 range and only onto a cell that holds a level,
				// so it cannot enter empty cells.
				int col = MenuScreen.gridCol;
				int row = MenuScreen.gridRow;

				if ((MainGameScreen.pressedKeys & 262146) != 0 && col < 3)
				{
					col++;
				}

				if ((MainGameScreen.pressedKeys & 65537) != 0 && col > 0)
				{
					col--;
				}

				if ((MainGameScreen.pressedKeys & 1048584) != 0 && row < 3)
				{
					row++;
				}

				if ((MainGameScreen.pressedKeys & 16388) != 0 && row > 0)
				{
					row--;
				}

				if ((row != MenuScreen.gridRow || col != MenuScreen.gridCol) && MenuScreen.gridSlots[row * 4 + col] >= 0)
				{
					MenuScreen.gridRow = row;
					MenuScreen.gridCol = col;

					if ((BoxALMidlet.variantFlags & 1) != 1)
					{
						SoundManager.playSfx(2);
					}
				}

				if ((MainGameScreen.pressedKeys & 131600) != 0)
				{
					found = MenuScreen.gridSlots[MenuScreen.gridRow * 4 + MenuScreen.gridCol];
				}

			}

		}

		if (found >= 0)
		{
			// Picking a level leaves survival mode and opens dialog 6 for a reachable level, or
			// dialog 7, which shows the threshold, for one that is not.
			CareerData.survivalMode = false;
			CareerData.currentIndex = found;

			if ((BoxALMidlet.variantFlags & 1) != 1)
			{
				SoundManager.playSfx(1);
			}

			if (MainGameScreen.allMissionsOpen || CareerData.totalCount >= CareerData.thresholdsA[found])
			{
				showDialog(6, 0, 0, 0, 0);
				return;
			}
			else
			{
				showDialog(7, 0, 0, 0, 0);
				return;
			}
		}
	}

	private static void drawArrow(Graphics graphics, int x, int y, int width, int height, boolean up)
	{
		// Fills a triangle pointing up or down inside the given box.
		if (up)
		{
			graphics.setColor(0xf0f0f0);
			graphics.fillTriangle(x, y + height, x + (width >> 1), y, x + width, y + height);
			return;
		}
		else
		{
			graphics.setColor(0xf0f0f0);
			graphics.fillTriangle(x, y, x + (width >> 1), y + height, x + width, y);
			return;
		}
	}

	private static void drawBackground(Graphics graphics)
	{
		// Tiles the screen with frames 3, 4 and 5 of sprite 104: 3 in the first column, 5 where a
		// tile reaches the right edge, 4 in between. These are the middle row of the nine frames
		// paintDialog uses.
		SpriteFrame lc = LevelRenderer.sprites[104];
		int tileH = LevelRenderer.sprites[104].getFrameHeight();
		int tileW = LevelRenderer.sprites[104].getFrameWidth();

		int y;
		for (y = 0; y < MainGameScreen.screenHeight; y += tileH)
		{
			for (int x = 0; x < MainGameScreen.screenWidth; x += tileW)
			{
				int frame = 0;
				frame += 3;

				if (x + tileW > MainGameScreen.screenWidth)
				{
					frame += 2;

				}
				else if (x != 0)
				{
					frame++;
				}

				lc.drawFrame(graphics, x, y, frame, 0);
			}
		}
	}

	private static void paintMenu(Graphics graphics)
	{
		// Draws the level selection; marker positions, kinds and the cursor all come from
		// buildGrid.
		graphics.setColor(247, 244, 238);
		graphics.fillRect(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);

		if (BoxALMidlet.bannerOn)
		{
			drawBackground(graphics);
		}

		if (LevelRenderer.isTileLoaded(MainGameScreen.optionIndexB) && AppInfo.listLayout == false)
		{
			drawBackground(graphics);
			LevelRenderer.sprites[MainGameScreen.optionIndexB].draw(graphics, MainGameScreen.centerX, MainGameScreen.centerY, 3);

		}
		else
		{
			LevelRenderer.drawSky(graphics, 0, MainGameScreen.screenHeight);
		}

		Font ln = LevelRenderer.labels[2];
		short pad = LevelRenderer.hudData[0];
		// Score at the top left of the panel and, at the top right, a sprite with totalCount out
		// of 30 drawn over it.
		ln.drawText(graphics, DataReader.getString(119) + CareerData.totalScore, MenuScreen.panelX + pad, MenuScreen.panelY + pad, 0, false);
		int textW = LevelRenderer.sprites[84].getFrameWidth();
		int textX = MainGameScreen.screenWidth - MenuScreen.panelX - pad - textW;
		int textY = MenuScreen.panelY + pad;
		LevelRenderer.sprites[84].draw(graphics, textX, textY, 0);
		ln.drawText(graphics, "" + CareerData.totalCount + "/30", textX, textY, 8, false);

		int selected = -1;

		// Only the key path has a cursor cell; the pointer path shows none on the map.
		if (!AppInfo.debugFlag)
		{
			selected = MenuScreen.gridSlots[MenuScreen.gridRow * 4 + MenuScreen.gridCol];
		}

		int idx;

		if (!AppInfo.listLayout)
		{
			int gridH = LevelRenderer.sprites[14].getFrameHeight();

			for (idx = 0; idx < 10; idx++)
			{
				int x = MenuScreen.gridX[idx];
				int y = MenuScreen.gridY[idx];
				int kind;

				if ((kind = MenuScreen.gridKinds[idx]) > 0)
				{
					LevelRenderer.sprites[17].draw(graphics, x, y, 40);
					String num = new StringBuffer().append("").append(idx + 1).toString();
					LevelRenderer.labels[3].drawText(graphics, num, x, y - gridH, 0, false);
					int count = CareerData.maxCounts[idx];
					int dotW = LevelRenderer.sprites[18].getFrameWidth();

					// Three dots per level, filled from the left. Example: a count of 2 fills d =
					// 2 and d = 1, the left and middle dots, and leaves d = 0, the right one,
					// empty.
					for (int d = 0; d < 3; d++)
					{
						int dotX = x + (1 - d) * (dotW >> 1) + (dotW >> 2);
						int dotFrame = 18;

						if (2 - d < count)
						{
							dotFrame = 19;
						}

						LevelRenderer.sprites[dotFrame].draw(graphics, dotX, y - (gridH >> 1), 0);
					}

					if (idx == selected)
					{
						if (AppInfo.circleCursor)
						{
							drawCircle(graphics, MenuScreen.gridX[selected], MenuScreen.gridY[selected] - gridH / 2, LevelRenderer.hudData[4] >> 1);

						}
						else
						{
							LevelRenderer.sprites[87].drawFrame(graphics, MenuScreen.gridX[selected], MenuScreen.gridY[selected] - gridH / 2, MissionScene.pulse(), 0);
						}
					}

					LevelRenderer.sprites[kind].draw(graphics, x, y, 40);
				}
			}

		}
		else
		{
			int j;
			for (idx = 0; idx < 10; idx++)
			{
				// Boxes are cleared every frame, so rows that are not drawn cannot be hit.
				for (j = 0; j < 4; j++)
				{
					MenuScreen.gridHitBoxes[idx][j] = -1;
				}
			}

			int lineH = LevelRenderer.labels[3].lineHeight();
			int lineY = MenuScreen.dialogTop;

			if (MenuScreen.gridScroll > 0)
			{
				drawArrow(graphics, MainGameScreen.centerX - MenuScreen.gridPad, MenuScreen.dialogTop - MenuScreen.gridPad, MenuScreen.gridPad << 1, MenuScreen.gridPad, true);
			}

			for (idx = MenuScreen.gridScroll; idx < MenuScreen.gridScroll + MenuScreen.gridVisibleRows && idx < 10; idx++)
			{

				// The list stops at the first hidden level.
				if (MenuScreen.gridKinds[idx] <= 0)
				{
					break;
				}

				int count = CareerData.maxCounts[idx];
				int dotW;
				int dotsX = dotW = LevelRenderer.sprites[18].getFrameWidth();

				for (j = 0; j < 3; j++)
				{
					int dotX = dotsX + (1 - j) * (dotW >> 1) + (dotW >> 2);
					int dotFrame = 18;

					if (2 - j < count)
					{
						dotFrame = 19;
					}

					LevelRenderer.sprites[dotFrame].draw(graphics, dotX, lineY, 0);
				}

				int textOff = 3 * dotW;
				String label = new StringBuffer().append("").append(idx + 1).append(" ").append(DataReader.getString(84 + idx)).toString();
				int fontIdx = idx == MenuScreen.gridSelected ? 3 : 2;

				if (idx != MenuScreen.gridSelected)
				{
					// Unselected labels lose two characters at a time until narrower than the
					// space right of the dots; then their last three characters become "...".
					boolean trimmed = false;

					while (LevelRenderer.labels[fontIdx].stringWidth(label) >= MainGameScreen.screenWidth - textOff)
					{
						label = label.substring(0, label.length() - 2);
						trimmed = true;
					}

					if (trimmed)
					{
						label = new StringBuffer().append(label.substring(0, label.length() - 3)).append("...").toString();
					}
				}

				byte[] bytes = ln.encode(label);

				if (idx == MenuScreen.gridSelected)
				{
					// The selected row is drawn through LevelRenderer.drawText, with the row width
					// as a limit.
					LevelRenderer.drawText(graphics, fontIdx, bytes, textOff, lineY, MainGameScreen.screenWidth - textOff, 0);
				}
				else
				{
					LevelRenderer.labels[fontIdx].drawText(graphics, bytes, textOff, lineY, 0, false);
				}

				if (AppInfo.debugFlag)
				{
					MenuScreen.gridHitBoxes[idx][0] = textOff;
					MenuScreen.gridHitBoxes[idx][1] = lineY;
					MenuScreen.gridHitBoxes[idx][2] = MainGameScreen.screenWidth;
					MenuScreen.gridHitBoxes[idx][3] = LevelRenderer.labels[fontIdx].lineHeight();
				}

				lineY += lineH;
			}

			int visibleEnd;

			// visibleEnd counts the shown levels from the top; a down arrow appears when some of
			// them lie below the window.
			for (visibleEnd = 0; visibleEnd < 10; visibleEnd++)
			{
				if (MenuScreen.gridKinds[visibleEnd] <= 0)
				{
					break;
				}
			}

			if (MenuScreen.gridScroll + MenuScreen.gridVisibleRows < visibleEnd)
			{
				drawArrow(graphics, MainGameScreen.centerX - MenuScreen.gridPad, lineY, MenuScreen.gridPad << 1, MenuScreen.gridPad, false);
			}

		}
	}

	/** Breaks a string into word-wrapped lines to fit in maxWidth and
	 * adds each resulting line to the output list. */
	private static void wrapText(String s, int maxWidth, TextList out, int fontId)
	{
        // Splits at spaces, breaks the line at any control character or '|', and skips spaces that
        // start a line. When the text from lineStart to the current space is too wide, the part up
        // to the previous break point is emitted; a single word wider than maxWidth is emitted
        // whole. Example with room for 5 characters: "aa bb cc" gives "aa bb" and "cc".
        int pos;
		MenuScreen.dialogBuffer = out;
		MenuScreen.dialogFontId = fontId;
		MenuScreen.dialogLineCount = 0;
		char c = ' ';
		int lineStart = 0;
        int breakPos = 0;
        int measured = 0;

        pos = 0;
        boolean forcedBreak = false;

		while (pos < s.length())
		{
			if ((c = s.charAt(pos)) <= ' ' || c == '|')
			{
				if (c < ' ' || c == '|')
				{
					forcedBreak = true;

				}
				else
				{
					if (pos == lineStart)
					{
						pos++;
						breakPos = pos;
						lineStart = pos;
						continue;
					}
				}

				int saved = pos;
				measured = MenuScreen.measureText(fontId, s, lineStart, pos);

				while (measured > maxWidth)
				{
					if (lineStart == breakPos)
					{
						breakPos = pos;
					}

					MenuScreen.addWrappedLine(s, lineStart, breakPos);
					lineStart = breakPos;

					if (s.charAt(lineStart) == ' ')
					{
						lineStart++;
					}

					breakPos = pos;

					if (pos > lineStart)
					{
						measured = MenuScreen.measureText(fontId, s, lineStart, pos);

					}
					else
					{
						measured = 0;
					}

					if (measured == 0)
					{
						forcedBreak = false;
					}
				}

				breakPos = saved;

				if (forcedBreak)
				{
					MenuScreen.addWrappedLine(s, lineStart, pos);
					breakPos = pos + 1;
					lineStart = pos + 1;
					forcedBreak = false;
				}
			}

			++pos;
		}

		// Whatever is left after the last break is emitted, split once more at the last space if
		// it is too wide.
		if (pos > lineStart)
		{
			if ((measured = MenuScreen.measureText(fontId, s, lineStart, pos)) > maxWidth && lineStart < breakPos)
			{
				MenuScreen.addWrappedLine(s, lineStart, breakPos);
				lineStart = breakPos + 1;
			}

			if (lineStart < pos)
			{
				MenuScreen.addWrappedLine(s, lineStart, pos);
			}
		}
	}

	private static int measureText(int fontId, String s, int start, int end)
	{
		return LevelRenderer.labels[fontId].stringWidth(Font.substring(s, start, end));
	}

	private static void addWrappedLine(String s, int start, int end)
	{
		// Each line is trimmed and encoded with the font saved by wrapText.
		String piece = Font.substring(s, start, end);
		MenuScreen.dialogBuffer.add(LevelRenderer.labels[MenuScreen.dialogFontId].encode(piece.trim()));
		MenuScreen.dialogLineCount++;
	}

	/** Opens the popup dialog.  dialogType selects the content layout;
	 * the other values fill in its text and button targets. */
	public static void showDialog(int dialogType, int valueA, int valueB, int extra, int valueC)
	{
		// Layout comes before content: the box is cols by rows tiles of sprite 104 centred on
		// screen, and the strip is measured first so text can wrap to stripWidth. Content height
		// accumulates as lines are added, and only then is the strip centred vertically.
		int boxW;
		int boxH;
		short pad;
		int leftImage = 0;
		int leftActionId = 0;
		int rightImage = 0;
		int rightActionId = 0;

		MenuScreen.cellWidth = LevelRenderer.sprites[104].getWidth();
		MenuScreen.cellHeight = LevelRenderer.sprites[104].getHeight();

		if (AppInfo.sealedFlag)
		{
			MenuScreen.cols = 5;
			MenuScreen.rows = 4;

		}
		else
		{
			MenuScreen.cols = 4;
			MenuScreen.rows = 5;
		}

		boxW = MenuScreen.cellWidth * MenuScreen.cols;
		boxH = MenuScreen.cellHeight * MenuScreen.rows;
		pad = LevelRenderer.hudData[0];
		MenuScreen.boxX = MainGameScreen.screenWidth - boxW >> 1;
		MenuScreen.boxY = MainGameScreen.screenHeight - boxH >> 1;
		MenuScreen.stripX = MenuScreen.boxX + pad;
		MenuScreen.stripWidth = boxW - 3 * pad;
		MenuScreen.stripY = MenuScreen.boxY + pad;
		MenuScreen.stripHeight = boxH - 3 * pad;

		if (MenuScreen.lineTexts == null)
		{
			MenuScreen.lineTexts = new TextList();
			MenuScreen.lineStyles = new IntList();

		}
		else
		{
			MenuScreen.lineTexts.clear();
			MenuScreen.lineStyles.clear();
		}

		MenuScreen.contentHeight = 0;
		MenuScreen.lineCount = 0;
		hideDialog();
		MainGameScreen.pressedKeys = 0;
		MenuScreen.extraCount = extra;

		// Each type sets fonts through setDialogStyle before adding lines; font 99 adds the dot
		// row instead of text.
		switch (dialogType)
		{
			case 1:
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 1);
				MenuScreen.addKeyText(81);
				MenuScreen.setDialogStyle(2, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.addDialogText(new StringBuffer().append(DataReader.getString(75)).append(" ").append(valueB).toString());
				MenuScreen.addDialogText(new StringBuffer().append(DataReader.getString(74)).append(" ").append(valueA).toString());

				if (!AppInfo.demoEnabled)
				{
					leftImage = 72;
					leftActionId = 54;
				}

				rightImage = 70;
				rightActionId = 53;
				break;
			case 2:
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 1);
				MenuScreen.addKeyText(80);
				MenuScreen.setDialogStyle(2, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.addDialogLine(new StringBuffer().append(DataReader.getString(74)).append(" ").append(valueA).append("/").append(valueB).toString());

				if (!AppInfo.demoEnabled)
				{
					leftImage = 72;
					leftActionId = 54;
				}

				rightImage = 70;
				rightActionId = 53;
				break;
			case 3:
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 1);
				MenuScreen.addKeyText(79);
				MenuScreen.setDialogStyle(99, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.setDialogStyle(2, 1);
				MenuScreen.addDialogLine(new StringBuffer().append(DataReader.getString(74)).append(" ").append(valueA).append("/").append(valueB).toString());
				MenuScreen.addDialogLine(new StringBuffer().append(DataReader.getString(76)).append(" ").append(valueC).toString());
				leftImage = 71;
				leftActionId = 53;
				break;
			case 4:
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 1);
				MenuScreen.addKeyText(83);
				leftImage = 71;
				leftActionId = 53;
				break;
			case 5:
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 1);
				MenuScreen.addKeyText(82);
				MenuScreen.setDialogStyle(99, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.setDialogStyle(2, 1);
				MenuScreen.addDialogLine(new StringBuffer().append(DataReader.getString(77)).append(" ").append(valueA).append("/100").toString());
				MenuScreen.addDialogLine(new StringBuffer().append(DataReader.getString(76)).append(" ").append(valueC).toString());
				leftImage = 71;
				leftActionId = 53;
				break;
			case 6:
				MenuScreen.setDialogStyle(2, 0);
				MenuScreen.addDialogText(new StringBuffer().append(DataReader.getString(78)).append(CareerData.currentIndex + 1).toString());
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 0);
				MenuScreen.addKeyText(84 + CareerData.currentIndex);
				MenuScreen.setDialogStyle(4, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.addKeyText(94 + CareerData.currentIndex);
				leftImage = 73;
				leftActionId = 101;
				rightImage = 70;
				rightActionId = 2;
				break;
			case 7:
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 0);
				MenuScreen.addKeyText(84 + CareerData.currentIndex);
				MenuScreen.setDialogStyle(4, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.addDialogText(new StringBuffer().append(DataReader.getString(120)).append(CareerData.thresholdsA[CareerData.currentIndex]).append(DataReader.getString(121)).toString());
				rightImage = 70;
				rightActionId = 2;
				break;
			case 8:
				// Type 8, used by openMenu: title string valueA, two blank lines and body string
				// valueB. The left button shows string 7 and opens menu extra; the right one shows
				// string 6 and opens valueC. Example: case 70 passes 30, 47, 53, 3, so the buttons
				// open menus 53 and 3.
				MenuScreen.setDialogStyle(LevelRenderer.sceneId, 1);
				MenuScreen.addKeyText(valueA);
				MenuScreen.setDialogStyle(4, 1);
				MenuScreen.addDialogLine("");
				MenuScreen.addDialogLine("");
				MenuScreen.addKeyText(valueB);
				leftImage = 7;
				leftActionId = extra;
				rightImage = 6;
				rightActionId = valueC;
				break;
			default:
				break;
		}

		int overflow;

		if (AppInfo.debugFlag)
		{
			// Buttons sit just below the box's lower corners on the pointer path and at the
			// screen's lower corners on the key path; a target of 0 leaves a button off.
			pad = LevelRenderer.hudData[0];
			MenuScreen.setSlot(0, leftImage, leftActionId, 107, MenuScreen.boxX + boxW + pad, MenuScreen.boxY + boxH + pad);
			MenuScreen.setSlot(1, rightImage, rightActionId, 109, MenuScreen.boxX - pad, MenuScreen.boxY + boxH + pad);
		}
		else
		{
			MenuScreen.setSlot(0, leftImage, leftActionId, 111, 0, MainGameScreen.screenHeight);
			MenuScreen.setSlot(1, rightImage, rightActionId, 113, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
		}

		MenuScreen.dialogVisible = true;

		// Spare strip height is split above and below the text. Example: a strip of 200 with
		// content of 120 moves the text down 40.
		if ((overflow = MenuScreen.stripHeight - MenuScreen.contentHeight) > 0)
		{
			MenuScreen.stripY += overflow / 2;
		}
	}

	private static void hideDialog()
	{
		MenuScreen.dialogVisible = false;
	}

	/** Draws the tiled dialog background and all of its text lines */
	public static void paintDialog(Graphics graphics)
	{
		// Frames 0 to 8 of sprite 104 form a 3 by 3 set: row frame 0, 3 or 6 for the top, middle
		// or bottom row, plus 0, 1 or 2 for the left, middle or right column.
		SpriteFrame lc = LevelRenderer.sprites[104];
		int rowY = MenuScreen.boxY;

		for (int row = 0; row < MenuScreen.rows; row++)
		{
			int rowFrame = 0;

			if (row == MenuScreen.rows - 1)
			{
				rowFrame = 6;

			}
			else if (row > 0)
			{
				rowFrame = 3;
			}

			int colX = MenuScreen.boxX;

			for (int col = 0; col < MenuScreen.cols; col++)
			{
				int colFrame = 0;

				if (col == MenuScreen.cols - 1)
				{
					colFrame = 2;

				}
				else if (col > 0)
				{
					colFrame = 1;
				}

				lc.drawFrame(graphics, colX, rowY, colFrame + rowFrame, 0);
				colX += MenuScreen.cellWidth;
			}

			rowY += MenuScreen.cellHeight;
		}

		int textY = MenuScreen.stripY;

		for (int idx = 0; idx < MenuScreen.lineTexts.size(); idx++)
		{
			byte[] bytes = MenuScreen.lineTexts.get(idx);
			int style = MenuScreen.lineStyles.get(idx);
			// The style word is split. Bits from 16 up set the x position (8: strip's right edge,
			// 1: its centre, otherwise left) and are passed on to drawText; the low byte picks the
			// font.
			int fontId = style >> 16;
			int fontIdx;

			if ((fontIdx = style & 0xff) < 99)
			{
				int textX = MenuScreen.stripX;

				if (fontId == 8)
				{
					textX += MenuScreen.stripWidth;

				}
				else if (fontId == 1)
				{
					textX += MenuScreen.stripWidth >> 1;
				}

				LevelRenderer.labels[fontIdx].drawText(graphics, bytes, textX, textY, fontId, false);
				textY += LevelRenderer.labels[fontIdx].lineHeight();

			}
			else
			{
				// Font 99: three dots centred in the strip, the first extraCount of them from the
				// left drawn with sprite 84 and the rest with 83. The row is two dot heights tall,
				// matching addDialogLine.
				int lineHeight = LevelRenderer.sprites[84].getFrameHeight();
				int spriteW = LevelRenderer.sprites[84].getFrameWidth();

				for (int d = 0; d < 3; d++)
				{
					int dotX = MenuScreen.stripX + (MenuScreen.stripWidth >> 1) + (2 - d) * (spriteW >> 1) - spriteW;
					int dotFrame = 83;

					if (2 - d < MenuScreen.extraCount)
					{
						dotFrame = 84;
					}

					LevelRenderer.sprites[dotFrame].draw(graphics, dotX, textY + (lineHeight >> 1), 0);
				}

				textY += lineHeight << 1;
			}
		}
	}

	/** Sets the font and style to use for subsequent dialog lines */
	private static void setDialogStyle(int font, int style)
	{
		MenuScreen.textFont = font;
		MenuScreen.textStyle = style;
	}

	private static void addDialogLine(String text)
	{
		int textWidth;
		byte[] bytes = null;

		// Height is the font's line height, or two dot heights for font 99, which stores no text.
		if (MenuScreen.textFont < 99)
		{
			Font fontRef;
			bytes = (fontRef = LevelRenderer.labels[MenuScreen.textFont]).encode(text);
			textWidth = fontRef.lineHeight();

		}
		else
		{
			textWidth = LevelRenderer.sprites[84].getFrameHeight() << 1;
		}

		MenuScreen.lineTexts.add(bytes);
		// Style word: the font in the low bits, the alignment shifted to bit 16.
		MenuScreen.lineStyles.add(MenuScreen.textFont + (MenuScreen.textStyle << 16));
		MenuScreen.contentHeight += textWidth;
		MenuScreen.lineCount++;
	}

	private static void addKeyText(int key)
	{
		MenuScreen.addDialogText(DataReader.getString(key));
	}

	private static void addDialogText(String text)
	{
		// Wraps to stripWidth and gives each new line the current style and line height.
		MenuScreen.wrapText(text, MenuScreen.stripWidth, MenuScreen.lineTexts, MenuScreen.textFont);

		for (int idx = 0; idx < MenuScreen.dialogLineCount; idx++)
		{
			MenuScreen.lineStyles.add(MenuScreen.textFont + (MenuScreen.textStyle << 16));
			MenuScreen.contentHeight += LevelRenderer.labels[MenuScreen.textFont].lineHeight();
			MenuScreen.lineCount++;
		}
	}

	private static void resetSlots()
	{
		// Also reached through resetState on every openMenu, which drops button focus.
		for (int idx = 0; idx < 2; idx++)
		{
			MenuScreen.slotActive[idx] = 0;
			MenuScreen.slotTimers[idx] = 0;
			MenuScreen.slotImages[idx] = null;
		}

		MenuScreen.pendingSlotMenu = 0;
		MenuScreen.slotDelay = 0;
		MenuScreen.focusedSlot = -1;
		MenuScreen.slotWasPressed = false;
	}

	/** Configures a slot button that opens the menu given as timer;
	 * a timer of 0 or less disables the slot. */
	public static void setSlot(int slot, int textId, int timer, int slotMenu, int x, int y)
	{
		// Width is the label measured in tiles of the sprite, rounded to nearest with a minimum of
		// 2, plus two end tiles. Example: a 70 wide label on 20 wide tiles gives 4 + 2 = 6 tiles,
		// 120 pixels. A slot right of centre is anchored by its right edge, and y is its bottom
		// edge.
		if (timer > 0)
		{
			MenuScreen.slotActive[slot] = 1;
			MenuScreen.slotTimers[slot] = timer;
			MenuScreen.slotMenus[slot] = slotMenu;
			SpriteFrame sprite;
			int spriteWidth = (sprite = LevelRenderer.sprites[slotMenu]).widthOf(1);
			int spriteHeight = sprite.heightOf(1);
			MenuScreen.slotImages[slot] = LevelRenderer.labels[2].encode(DataReader.getString(textId));
			int textRows;

			if ((textRows = ((LevelRenderer.labels[2].byteWidth(MenuScreen.slotImages[slot]) + spriteWidth - (spriteWidth >> 1)) / spriteWidth)) < 2)
			{
				textRows = 2;
			}

			MenuScreen.slotRows[slot] = textRows;
			int slotTotalWidth = (textRows + 2) * spriteWidth;

			if (x > MainGameScreen.centerX)
			{
				x -= slotTotalWidth;
			}

			int slotTop = y - spriteHeight;
			MenuScreen.slotX[slot] = x;
			MenuScreen.slotY[slot] = slotTop;
			MenuScreen.slotWidth[slot] = slotTotalWidth;
			MenuScreen.slotHeight[slot] = spriteHeight;

		}
		else
		{
			MenuScreen.slotActive[slot] = 0;
			MenuScreen.slotTimers[slot] = 0;
			MenuScreen.slotImages[slot] = null;
		}
	}

	/** Handles touch and key input for the two slot buttons */
	public static void handleSlots()
	{
		// Pointer path: a press focuses the button under the pointer, a release opens the focused
		// button's menu at once, and dragging off every button clears focus.
		if (AppInfo.debugFlag)
		{
			int pressedNow = 0;
			int releasedNow = 0;

			if (MainGameScreen.pointerDown != MenuScreen.slotWasPressed)
			{
				if (MainGameScreen.pointerDown)
				{
					pressedNow = 1;

				}
				else
				{
					releasedNow = 1;
				}

				MenuScreen.slotWasPressed = MainGameScreen.pointerDown;
			}

			int hitSlot = -1;

			if (MainGameScreen.pointerDown)
			{
				for (int idx = 0; idx < 2; idx++)
				{
					if (MenuScreen.slotActive[idx] > 0)
					{
						short pad = LevelRenderer.hudData[0];

						if (MainGameScreen.isPointerIn(MenuScreen.slotX[idx] - pad, MenuScreen.slotY[idx] - pad, MenuScreen.slotX[idx] + MenuScreen.slotWidth[idx] + pad, MenuScreen.slotY[idx]
								+ MenuScreen.slotHeight[idx] + pad))
						{
							hitSlot = idx;
						}
					}
				}
			}

			if (releasedNow != 0 && MenuScreen.focusedSlot >= 0)
			{
				if ((BoxALMidlet.variantFlags & 1) != 1)
				{
					SoundManager.playSfx(1);
				}

				// openMenu runs resetState, which clears focus and both buttons.
				MenuScreen.openMenu(MenuScreen.slotTimers[MenuScreen.focusedSlot]);
				MenuScreen.pendingSlotMenu = 0;

			}
			else if (pressedNow != 0)
			{
				MenuScreen.focusedSlot = hitSlot;

			}
			else if (MainGameScreen.pointerDown && hitSlot < 0)
			{
				MenuScreen.focusedSlot = -1;
			}

			return;
		}
		else if (MenuScreen.slotDelay > 0)
		{
			// Key path: a chosen menu opens three ticks later.
			MenuScreen.slotDelay--;

			if (MenuScreen.slotDelay == 0)
			{
				MenuScreen.openMenu(MenuScreen.pendingSlotMenu);
				MenuScreen.pendingSlotMenu = 0;
				MainGameScreen.pressedKeys = 0;
			}

			return;
		}
		else
		{
			int chosen = 0;

			// One mask triggers the left button and another the right; if both arrive in one tick,
			// the right one wins.
			if (MenuScreen.slotActive[0] > 0)
			{
				if ((MainGameScreen.pressedKeys & 131600) != 0)
				{
					chosen = MenuScreen.slotTimers[0];
					MenuScreen.focusedSlot = 0;
				}
			}

			if (MenuScreen.slotActive[1] > 0)
			{
				if ((MainGameScreen.pressedKeys & 1024) != 0)
				{
					chosen = MenuScreen.slotTimers[1];
					MenuScreen.focusedSlot = 1;
				}
			}

			if (chosen > 0)
			{
				MenuScreen.pendingSlotMenu = chosen;
				MenuScreen.slotDelay = 3;

				if ((BoxALMidlet.variantFlags & 1) != 1)
				{
					SoundManager.playSfx(1);
				}
			}

		}
	}

	public static void paintSlots(Graphics graphics)
	{
		for (int idx = 0; idx < 2; idx++)
		{
			if (MenuScreen.slotActive[idx] > 0)
			{
				// The focused button uses the next sprite index; its label is centred, one HUD gap
				// below the top.
				int frame = MenuScreen.slotMenus[idx];

				if (idx == MenuScreen.focusedSlot)
				{
					frame++;
				}

				LevelRenderer.drawTiledColumn(graphics, frame, MenuScreen.slotX[idx], MenuScreen.slotY[idx], MenuScreen.slotRows[idx]);
				LevelRenderer.labels[2].drawText(graphics, MenuScreen.slotImages[idx], MenuScreen.slotX[idx] + (MenuScreen.slotWidth[idx] >> 1), MenuScreen.slotY[idx] + LevelRenderer.hudData[1], 1, false);
			}
		}
	}

	/** Wraps the string with the given key into a centred text block,
	 * drawn by paintTitle. */
	public static void showTitle(int titleKey)
	{
		// Lines are wrapped in font 5 to three quarters of the screen width into itemTexts,
		// replacing any menu entries there; the title becomes an empty string.
		if (MenuScreen.itemTexts == null)
		{
			MenuScreen.itemTexts = new TextList();

		}
		else
		{
			MenuScreen.itemTexts.clear();
		}

		MenuScreen.titleImage = MenuScreen.smallFont.encode("");
		MenuScreen.wrapText(DataReader.getString(titleKey), (MainGameScreen.screenWidth * 3) >> 2, MenuScreen.itemTexts, 5);
	}

	/** Draws the text block prepared by showTitle, centred on the screen */
	public static void paintTitle(Graphics g)
	{
		Font ln;
		// The block is centred vertically, so 3 lines of height 20 start 30 above centreY; each
		// line is centred horizontally.
		int titleH = (ln = LevelRenderer.labels[1]).lineHeight();
		ln.drawText(g, MenuScreen.titleImage, MainGameScreen.screenWidth >> 1, titleH, 1, false);
		Font ln1 = LevelRenderer.labels[5];
		int y = 0;
		int count = MenuScreen.itemTexts.size();
		int lh = ln1.lineHeight();
		int startY = MainGameScreen.centerY - (count * lh >> 1);

		for (int idx = 0; idx < count; idx++)
		{
			byte[] bytes = MenuScreen.itemTexts.get(idx);
			int w = ln1.byteWidth(bytes);
			ln1.drawText(g, bytes, MainGameScreen.screenWidth - w >> 1, startY, 0, false);
			startY += lh;
		}
	}

	public static void drawCircle(Graphics graphics, int x, int y, int radius)
	{
		// The green tint follows MissionScene.pulse(); a pulse of 1 gives the colour (200, 255,
		// 200).
		int shade = 220 - MissionScene.pulse() * 20;
		graphics.setColor(shade, 255, shade);
		graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	/** Switches the main menu to its alternative script */
	public static void useAltMainMenu() {
		// The shared table is changed, so every later build of menu 1 uses the alternative script.
		MenuScreen.menuScripts[1] = MenuScreen.scriptMainAlt;
	}

}
