/*
 * Runs a MIDP game's frame loop as a state machine over static state: runFrame polls input,
 * applies any deferred state change, advances the current state one step, then requests a repaint,
 * while renderFrame draws whatever the current state and splash progress call for. State changes
 * requested through setGameState are held in pendingState and applied at the start of the next
 * runFrame, so a state never changes mid-frame. Key events feed heldKeys, which updateKeys turns
 * into per-frame pressed and held masks, and pointer taps feed pointerX/pointerY until consumeTap
 * clears them. Suspend pauses the loop behind an overlay until a key or tap resumes it. Settings
 * persist in record 0 and are read once during loading.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MainGameScreen extends DataReader
{
	private static final int GAME_STATE_LOAD = 0, GAME_STATE_EXIT = 2, GAME_STATE_FINISH = 3, GAME_STATE_LOGO = 4, GAME_STATE_MENU = 5, GAME_STATE_INIT = 6, GAME_STATE_PLAY = 7, GAME_STATE_GAMEMENU = 8, GAME_STATE_WIN = 9, GAME_STATE_SETTING = 10;
	private static final int LOADING_LOGO = 0, LOADING_RESTORE_STATE = 1, LOADING_SHOW_GAME = 2, LOADING_FINISH = 3;
	private static final int STATE_TRANS_INTERNAL = 3000;
	public static MissionScene scene;
	static int frameCount;
	static int gameState;
	static int stateStep;
	static int loadLevel;
	static int progress;
	static int optionIndexA;
	static int optionIndexB;
	static int screenHeight, screenWidth, centerX, centerY;
	static long stateDeadline;
	static int currentKeys;
	static int pressedKeys;
	static int previousKeys;
	static int heldKeys = 0;
	static int pressedEdge = 0;
	static int releasedKeys = 0;
	static long lastTapTime;
	static int lastTapKey;
	static boolean doubleTapFlag = false;
	static byte[] leftLabel = null;
	static byte[] rightLabel = null;
	static int leftLabelId = -1;
	static int rightLabelId = -1;
	static int labelY = 0;
	static int leftLabelWidth;
	static int rightLabelWidth;
	static int languageIndex = 0;
	static int layoutChanged = 0;
	static boolean needsReload = false;
	static int frameDelta;
	static long lastFrameTime = 1;
	static long suspendTime;
	static long pausedTotal;
	static int suspendState = 0;
	static int savedLevel;
	static int savedSound;
	static int savedVibration;
	static boolean allMissionsOpen = false;
	static int progressPercent = 0;
	static int totalSteps;
	static int resumeLeftId;
	static int resumeRightId;
	static byte[] titleBytes;
	private static Random random;
	private long seed;
	private static boolean firstPaint = true;
	private static boolean isPainting = false;
	private static boolean needsRepaint = true;
	static int pendingState = -1;
	static int pointerX;
	static int pointerY;
	static int lastPointerX;
	static int lastPointerY;
	static int dragX;
	static int dragY;
	static int pointerTimer;
	static long lastTapTimeMs;
	static boolean isDoubleTap = false;
	static int debugKeysPressed;
	static int debugKeysHeld;
	static boolean pointerDown = false;


	/**
	 * Starts in the loading state at step 0, so the first frames run the staged startup in
	 * updateLoading.
	 */
	public MainGameScreen()
	{
		MainGameScreen.gameState = GAME_STATE_LOAD;
		MainGameScreen.stateStep = 0;
	}

	/**
	 * Clears input and paused time, and seeds the shared Random from the current time so
	 * randomScaled differs per run.
	 */
	private void initSession()
	{
		MainGameScreen.pressedKeys = 0;
		MainGameScreen.pointerY = MainGameScreen.pointerX = -1;
		DataReader.touchY = DataReader.touchX = -1;
		MainGameScreen.pausedTotal = 0;
		this.seed = DataReader.getTime();
		random = new Random(this.seed);
	}

	/**
	 * Landscape means width/height is at least 9/8: 320x240 gives 2560 >= 2160, so landscape, and
	 * 1920 >= 2880 fails, so not portrait; a square 240x240 passes neither test, so both flags can
	 * be false.
	 */
	private static void setScreenSize(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		if (BoxALMidlet.forcePortrait)
		{
			AppInfo.isLandscape = false;
			AppInfo.isPortrait = true;
		}
		else
		{
			AppInfo.isLandscape = (w * 8) >= (h * 9);
			AppInfo.isPortrait = (h * 8) >= (w * 9);
		}

		SpriteFrame.setDefaultSize(w, h);
		SpriteFrame.resetClip();

		MenuScreen.update(MainGameScreen.gameState == GAME_STATE_INIT);
	}

	/**
	 * Any queued pointer event is handled before the isPainting check, so taps are not lost while
	 * a paint is running.
	 */
	public final void runFrame()
	{
		if (EventQueue.hasPending)
		{
			switch (EventQueue.pendingType)
			{
				case 0:
					EventQueue.handlePress(EventQueue.pendingX, EventQueue.pendingY);
					break;
				case 1:
					EventQueue.handleDrag(EventQueue.pendingX, EventQueue.pendingY);
					break;
				case 2:
					EventQueue.handleRelease(EventQueue.pendingX, EventQueue.pendingY);
					break;
			}
			EventQueue.pendingType = -1;
		}
		// Skipping the whole update while painting keeps state from changing under renderState.
		if (isPainting)
		{
			return;
		}

		frameCount++;
		applyPendingState();

		// While suspended, only the resume check runs; any key, or a tap anywhere on screen in
		// pointer mode, resumes, and the time spent paused is added to pausedTotal so game time
		// does not jump.
		if (gameState != GAME_STATE_LOAD)
		{
			if (DataReader.pointerDetected)
			{
				AppInfo.debugFlag = true;
			}

			updateKeys();
			if (suspendState > 0)
			{
				boolean selected = false;
				if (AppInfo.debugFlag && consumeTap(0, 0, screenWidth, screenHeight))
				{
					selected = true;
				}
				else if (!AppInfo.debugFlag && pressedKeys != 0)
				{
					selected = true;
				}
				if (selected)
				{
					pausedTotal += DataReader.getTime() - suspendTime;
					suspendState = 0;
					setSoftLabels(resumeLeftId, resumeRightId);
					onResume();
				}
				return;
			}
			SoundManager.updateMusic();
		}

		// Paused time is taken off the clock, and the two lines below compute newTime -
		// lastFrameTime: last 1000 and new 1033 give 33 ms.
		long newTime = DataReader.getTime() - pausedTotal;
		frameDelta = (int) (lastFrameTime - newTime);
		frameDelta = -frameDelta;
		lastFrameTime = newTime;

		// Caps the step at 200 ms, so a 500 ms stall advances the game as if 200 ms had passed.
		if (frameDelta > 200)
		{
			frameDelta = 200;
		}

		switch (gameState)
		{
			case GAME_STATE_LOAD:
				updateLoading();
				break;
			case GAME_STATE_EXIT:
			{
				DataReader.openLink(AppInfo.buyUrl);
				exitGame();
				break;
			}
			// With exitFlag set, the left soft key (0x200) opens the buy link before exiting and
			// the right soft key (0x400) just exits; otherwise the screen closes once the deadline
			// passes.
			case GAME_STATE_FINISH:
				if (DataReader.getTime() >= stateDeadline)
				{
					exitGame();
				}
				else if (AppInfo.exitFlag)
				{
					if ((pressedKeys & 0x200) != 0)
					{
						DataReader.openLink(AppInfo.buyUrl);
						exitGame();
					}
					if ((pressedKeys & 0x400) != 0)
					{
						exitGame();
					}
				}
				break;
			// Both states load their queued resources one per frame and then move to gameState + 1
			// (logo to menu, play to game menu).
			case GAME_STATE_LOGO:
			case GAME_STATE_PLAY:
				switch (stateStep)
				{
					case 0:
						SoundManager.stopMusic();

						if (progress >= LOADING_SHOW_GAME)
						{
							LevelRenderer.releaseLogo();
						}
						DataReader.loadingInProgress = true;
						// stateStep is 0 here, so totalSteps is simply the number of queued loads.
						totalSteps = stateStep + LevelRenderer.countQueued();
						stateStep++;
						break;
					default:
						DataReader.getTime();

						// a single loading step per frame
						for (boolean loopOnce = true; loopOnce; loopOnce = false)
						{
							LevelRenderer.loadOneQueued();

							if (totalSteps == 0)
							{
								progressPercent = 256;
							}
							else
							{
								// progressPercent is fixed point out of 256: with totalSteps 4 and
								// stateStep 2 it is 512/4 = 128, half the bar.
								progressPercent = (stateStep << 8) / totalSteps;
							}
							if (stateStep >= totalSteps)
							{
								DataReader.loadingInProgress = false;
								DataReader.flushState();
								setGameState(gameState + 1);
								LevelRenderer.unloadUnused();
							}
							stateStep++;
							DataReader.getTime();
						}
						break;
				}
				break;
			// Waits for renderState to finish the splash sequence before showing the menu.
			case GAME_STATE_MENU:
				if (progress >= LOADING_SHOW_GAME)
				{
					setGameState(MainGameScreen.GAME_STATE_INIT);
				}
				break;
			case GAME_STATE_INIT:
			case GAME_STATE_SETTING:
			{
				MenuScreen.tick();
				break;
			}
			case GAME_STATE_GAMEMENU:
			{
				MenuScreen.tick();
				break;
			}
			case GAME_STATE_WIN:
				if (scene != null)
				{
					scene.update();
				}
				break;
		}
		// Runs every frame in all states, after the state's own update.
		MenuScreen.handleSlots();

		DataReader.updateTimers();

		DataReader.requestRepaint();

		needsRepaint = true;
	}

	/**
	 * Performs one startup stage per frame so the splash can be painted between stages; loadLevel
	 * records how far loading got and lets renderState move the splash on.
	 */
	private void updateLoading()
	{
		switch (MainGameScreen.stateStep)
		{
			case 0:
				// -1 is not above 0, so no pause overlay shows, and onSuspend, which needs 0,
				// ignores suspends until something sets suspendState back to 0.
				MainGameScreen.suspendState = -1;
				MainGameScreen.loadLevel = MainGameScreen.LOADING_LOGO;
				MainGameScreen.progress = MainGameScreen.LOADING_LOGO;
				if (BoxALMidlet.preloadMenu)
				{
					MenuScreen.useAltMainMenu();
				}

				initSession();
				LevelRenderer.loadLogo();
				stateDeadline = DataReader.getTime();
				stateStep++;
				break;
			case 1:
				// Waits until renderFrame has run setScreenSize, so the orientation flags used in
				// later stages are set.
				if (firstPaint)
				{
					break;
				}

				AppInfo.loadAppInfo();
				SpriteFrame.load("/res.dat");

				LevelRenderer.prepareLevel(2);
				stateStep++;
				break;
			case 2:
				// the splash stays loaded until the splash screen ends
				LevelRenderer.pinTile(0);
				LevelRenderer.loadTile(0);
				loadLevel = LOADING_RESTORE_STATE;
				stateStep++;
				break;
			case 3:
				LevelRenderer.loadTile(5);
				LevelRenderer.loadTile(6);
				stateStep++;
				break;
			case 4:
				LevelRenderer.loadTile(7);
				LevelRenderer.loadTile(8);

				if (AppInfo.isLandscape)
				{
					LevelRenderer.loadTile(9);
				}
				stateStep++;
				break;
			case 5:
				LevelRenderer.loadTile(10);
				LevelRenderer.loadTile(11);
				DataReader.close();
				MainGameScreen.loadLevel = MainGameScreen.LOADING_SHOW_GAME;
				stateStep++;
				break;
			case 6:
				LevelRenderer.initLabels(2);
				progressPercent = 0;
				stateStep++;
				break;
			// Stays on this stage until loadNextLabel returns true; here the bar uses a 0..255
			// scale, so 3 of 6 labels gives 127.
			case 7:
				if (LevelRenderer.loadNextLabel())
				{
					stateStep++;
				}

				progressPercent = LevelRenderer.labelIndex * 255 / LevelRenderer.labelCount;
				break;
			case 8:
				MainGameScreen.resetCounters();
				MainGameScreen.loadSettings();
				stateStep++;
				break;
			case 9:
				SoundManager.init();

				stateStep++;
				break;
			case 10:
				// Picks the two tiles that initMenu requests, by screen orientation.
				if (!AppInfo.isPortrait)
				{
					MainGameScreen.optionIndexA = 1;
					MainGameScreen.optionIndexB = 12;
				}
				else
				{
					MainGameScreen.optionIndexA = 4;
					MainGameScreen.optionIndexB = 13;
				}
				MainGameScreen.setGameState(GAME_STATE_LOGO);
				break;
		}
	}

	/**
	 * The screen size is set on the first paint, as that is when the canvas dimensions are first
	 * used here.
	 */
	final void renderFrame(Graphics graphics)
	{
		if (firstPaint)
		{
			setScreenSize(DataReader.canvasWidth, DataReader.canvasHeight);
			firstPaint = false;
		}
		if (needsRepaint || suspendState > 0)
		{
			isPainting = true;

			// Any exception from drawing is caught so isPainting is always cleared and runFrame is
			// never left blocked.
			try
			{
				renderState(graphics);
			}
			catch (Throwable ex)
			{
				new StringBuffer().append("Paint() : ").append(ex).toString();
			}

			isPainting = false;
			needsRepaint = false;
		}
	}

	/**
	 * Draws the state's screen, then the soft-key labels along the bottom, whose taps in pointer
	 * mode act as soft-key presses.
	 */
	private void renderState(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if (suspendState > 0)
		{
			if (suspendState == 1)
			{
				drawPausedMenu(g);
			}
			isPainting = false;
			needsRepaint = true;
			return;
		}

		switch (gameState)
		{
			case GAME_STATE_LOAD:
			case GAME_STATE_LOGO:
			case GAME_STATE_MENU:
			{
				// stateDeadline holds the start time of the current splash phase here, so time is
				// how long that phase has shown.
				long time = DataReader.getTime() - stateDeadline;
				switch (progress)
				{
					// Each splash phase lasts at least 3000 ms and also waits for loadLevel to
					// reach the next stage, so a slow load keeps the current splash up.
					case LOADING_LOGO:
						if (time >= STATE_TRANS_INTERNAL && loadLevel >= LOADING_RESTORE_STATE)
						{
							progress = LOADING_RESTORE_STATE;
							LevelRenderer.releaseLogo();
							stateDeadline = DataReader.getTime();
						}
						break;
					case LOADING_RESTORE_STATE:
						if (time >= STATE_TRANS_INTERNAL && loadLevel >= LOADING_SHOW_GAME)
						{
							progress = LOADING_SHOW_GAME;

							LevelRenderer.sprites[0] = null;
						}
						break;
				} // switch

				switch (progress)
				{
					case LOADING_LOGO:
						LevelRenderer.drawLogo(g, false);
						break;
					case LOADING_RESTORE_STATE:
						LevelRenderer.drawTitle(g);
						break;
					case LOADING_SHOW_GAME:
					case LOADING_FINISH:
						LevelRenderer.drawScene(g, progressPercent);
						break;
				}
				break;
			} // case;


			case GAME_STATE_EXIT:
			case GAME_STATE_FINISH:

				LevelRenderer.drawLogo(g, true);
				break;

			case GAME_STATE_INIT:
				progress = LOADING_FINISH;
				MenuScreen.paint(g);
				break;

			case GAME_STATE_PLAY:
			case GAME_STATE_GAMEMENU:

				LevelRenderer.drawScene(g, progressPercent);
				MenuScreen.paintTitle(g);
				MenuScreen.paintSlots(g);
				break;

			case GAME_STATE_WIN:
				scene.render(g);
				break;

			case GAME_STATE_SETTING:
				if (BoxALMidlet.plainSettingsBackground)
				{
					g.setColor(0, 0, 64);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				else
				{
					scene.render(g);
				}

				MenuScreen.paint(g);
				break;
		}


		if (gameState == GAME_STATE_LOAD)
		{
			isPainting = false;
			return;
		}

		MenuScreen.paintSlots(g);

		int font = getBarIndex();

		// The label row is one line high and sits on the bottom edge; hudData[2] offsets the text
		// within it.
		int h = LevelRenderer.labels[font].lineHeight();
		labelY = screenHeight - h;
		int y = labelY + LevelRenderer.hudData[2];

		final int edge = 6;
		int rightX = screenWidth - edge - rightLabelWidth;
		// An id of 0 means no label, so neither drawing nor tap handling happens for that side.
		if (leftLabelId != 0)
		{
			drawLabel(g, leftLabel, edge, y, font, 0);
			if (AppInfo.debugFlag && consumeTap(edge, labelY, edge + leftLabelWidth, screenHeight))
			{
				pointerDown = false;
				setSoftKey(false);
			}

		}

		if (rightLabelId != 0)
		{
			drawLabel(g, rightLabel, rightX, y, font, 0);
			if (AppInfo.debugFlag && consumeTap(rightX, labelY, rightX + rightLabelWidth, screenHeight))
			{
				pointerDown = false;
				setSoftKey(true);

			}
		}

		isPainting = false;
	}

	private static int getBarIndex()
	{
		return 2;
	}

	private static void drawPausedMenu(Graphics g)
	{
		LevelRenderer.fillBackground(g, 0);

		String text = new StringBuffer().append(DataReader.getString(12)).append("\n").toString();
		text = AppInfo.debugFlag ? (new StringBuffer().append(text).append(DataReader.getString(14)).toString()) : (new StringBuffer().append(text).append(DataReader.getString(13)).toString());
		LevelRenderer.labels[4].drawWrapped(g, text, centerX, centerY, (5 * screenWidth) >> 3, Graphics.HCENTER);
	}

	/**
	 * Only records the request; the change happens at the start of the next runFrame, so the
	 * current frame finishes in the old state.
	 */
	static void setGameState(int state)
	{
		new StringBuffer().append("setGameState: ").append(state).toString();
		MainGameScreen.pendingState = state;
	}

	private static void applyPendingState()
	{
		if (pendingState >= 0)
		{
			new StringBuffer().append("UpdateGameState: ").append(pendingState).toString();
			// The old state is left before the new one is entered, so MenuScreen is released
			// before a new state can re-enter it.
			onExitState(gameState);
			enterState(pendingState);

			pendingState = -1;
		}
	}

	private static void onExitState(int state)
	{
		switch (state)
		{
			case GAME_STATE_INIT:
				MenuScreen.release();
				break;
			case GAME_STATE_LOAD:
				return;
		}
	}

	/**
	 * stateStep restarts at 0 and both soft labels are cleared on each entry; states below set
	 * their own labels.
	 */
	private static void enterState(int state)
	{
		gameState = state;
		stateStep = 0;
		setSoftLabels(0, 0);
		switch (state)
		{
			case GAME_STATE_EXIT:
				setSoftLabels(0, 0);
				break;
			case GAME_STATE_FINISH:
				LevelRenderer.loadLogo();
				if (AppInfo.exitFlag)
				{
					if (AppInfo.demoEnabled)
					{
						setSoftLabels(5, 2);
					}
					else
					{
						setSoftLabels(32, 2);
					}

					// Here stateDeadline is the time the finish screen closes: 3000 ms with the
					// buy prompt, 1500 ms without.
					stateDeadline = DataReader.getTime() + 3000;
				}
				else
				{
					setSoftLabels(0, 0);
					stateDeadline = DataReader.getTime() + 1500;
				}
				break;
			case GAME_STATE_LOGO:
				initMenu();
				break;
			case GAME_STATE_INIT:
				releaseScene();
				MenuScreen.enter(1);
				break;
			case GAME_STATE_PLAY:
				scene = new MissionScene();
				scene.start();
				progressPercent = 0;
				titleBytes = LevelRenderer.labels[5].encode(DataReader.getString(11));

				int index;

				if (CareerData.survivalMode)
				{
					index = 116;
				}
				else if (AppInfo.debugFlag)
				{
					index = CareerData.codesB[CareerData.currentIndex];
				}
				else
				{
					index = CareerData.codesA[CareerData.currentIndex];
				}
				MenuScreen.showTitle(index);

				break;
			case GAME_STATE_GAMEMENU:
				if (AppInfo.debugFlag)
				{
					MenuScreen.setSlot(0, 73, 62, 107, screenWidth, screenHeight);
				}
				else
				{
					MenuScreen.setSlot(0, 73, 62, 111, 0, screenHeight);
				}
				break;
			case GAME_STATE_SETTING:
				MenuScreen.enter(3);
				break;
		}
	}

	private static void releaseScene()
	{
		if (scene != null)
		{
			scene = null;
		}

	}

	/**
	 * Sets the finish state directly instead of through setGameState, as the app is shut down
	 * right away.
	 */
	private static void exitGame()
	{
		gameState = GAME_STATE_FINISH;
		BoxALMidlet.instance.destroyApp(false);
		DataReader.quit();
	}

	/**
	 * pressedKeys holds only keys that became held since the last frame; a press of the same key
	 * mask within the delay (400 ms unless doubleClickDelay is set to something other than -999)
	 * adds the 0x1000000 double-tap bit.
	 */
	private static void updateKeys()
	{
		currentKeys = heldKeys;
		int newPressed;
		pressedKeys = newPressed = heldKeys & ~previousKeys;

		previousKeys = heldKeys;

		if (newPressed != 0)
		{
			// the same key pressed again within the delay counts as a double click
			int e = BoxALMidlet.doubleClickDelay != -999 ? BoxALMidlet.doubleClickDelay : 400;
			if (newPressed == lastTapKey && DataReader.getTime() - lastTapTime < e)
			{
				pressedKeys |= 0x1000000;
				doubleTapFlag = true;
			}
			else
			{
				lastTapKey = newPressed;
			}
			lastTapTime = DataReader.getTime();
		}

		// The double-tap bit stays in currentKeys only while exactly the tapped keys stay held;
		// any change clears it.
		if (doubleTapFlag && currentKeys == lastTapKey)
		{
			currentKeys |= 0x1000000;
		}
		else
		{
			doubleTapFlag = false;
		}

		if (AppInfo.debugFlag)
		{
			updatePointer();
		}
	}

	static void clearKeys()
	{
		heldKeys = pressedEdge = releasedKeys = 0;

		if (AppInfo.debugFlag)
		{
			resetPointer();
		}
	}

	/**
	 * A key already held is ignored, so key auto-repeat does not produce new presses.
	 */
	protected final void pressKey(int key)
	{
		int mask = getKeyMask(key);
		if ((heldKeys & mask) == 0)
		{
			heldKeys |= mask;
			pressedEdge |= mask;
		}
	}

	protected final void releaseKey(int key)
	{
		int mask = getKeyMask(key);
		heldKeys &= ~mask;
		releasedKeys |= mask;
	}

	// number keys 1..9 map to 0x2000 << (n - 1), the others to their game action
	private int getKeyMask(int key)
	{
		if (key >= KEY_NUM1 && key <= KEY_NUM9)
		{
			return 0x2000 << (key - KEY_NUM1);
		}
		switch (getGameAction(key))
		{
			case LEFT:
				return 0x1;
			case RIGHT:
				return 0x2;
			case UP:
				return 0x4;
			case DOWN:
				return 0x8;
			case FIRE:
				return 0x10;
		}
		return 0;
	}

	/**
	 * The left soft key is bit 0x200 and the right is 0x400, matching the checks in the finish
	 * state.
	 */
	final void setSoftKey(boolean right)
	{
		if (right)
		{
			if ((heldKeys & 0x400) == 0)
			{
				pressedEdge |= 0x400;
				heldKeys |= 0x400;
			}
		}
		else
		{
			if ((heldKeys & 0x200) == 0)
			{
				pressedEdge |= 0x200;
				heldKeys |= 0x200;
			}
		}
	}

	final void releaseSoftKey(boolean right)
	{
		if (right)
		{
			heldKeys &= ~0x400;
			releasedKeys |= 0x400;
		}
		else
		{
			heldKeys &= ~0x200;
			releasedKeys |= 0x200;
		}
	}

	/**
	 * Labels are re-encoded only when an id changes; an id of 0 or below clears that label's
	 * bytes.
	 */
	static void setSoftLabels(int leftId, int rightId)
	{
		Font font = LevelRenderer.labels[getBarIndex()];
		if (leftId != leftLabelId)
		{
			leftLabelId = leftId;
			if (leftId > 0)
			{
				leftLabel = font.encode(DataReader.getString(leftId).toLowerCase());
				leftLabelWidth = font.byteWidth(leftLabel);
			}
			else
			{
				leftLabel = null;
			}
		}
		if (rightId != rightLabelId)
		{
			rightLabelId = rightId;
			if (rightId > 0)
			{
				rightLabel = font.encode(DataReader.getString(rightId).toLowerCase());
				rightLabelWidth = font.byteWidth(rightLabel);
			}
			else
			{
				rightLabel = null;
			}
		}
	}

	/**
	 * A press within 500 ms of the previous press counts as a double tap; pointerTimer 2 keeps the
	 * tap position through one updatePointer call and clears it on the second.
	 */
	final void beginPointer()
	{
		pointerDown = true;

		lastPointerX = pointerX = DataReader.touchX;
		lastPointerY = pointerY = DataReader.touchY;

		dragX = dragY = 0;

		long time = DataReader.getTime();
		isDoubleTap = time - lastTapTimeMs <= 500;
		lastTapTimeMs = time;
		pointerTimer = 2;

	}

	final void endPointer()
	{
		pointerDown = false;

		DataReader.getTime();

		dragX = dragY = 0;
	}

	private static void resetPointer()
	{
		pointerDown = false;
		dragX = dragY = 0;

		pointerTimer = 0;
		pointerY = pointerX = -1;
	}

	/**
	 * Adds the touch movement since the previous call to dragX/dragY while the pointer is down.
	 */
	private static void updatePointer()
	{
		if (pointerTimer > 0 && --pointerTimer == 0)
		{
			pointerY = pointerX = -1;
		}

		if (pointerDown)
		{
			dragX += DataReader.touchX - lastPointerX;
			lastPointerX = DataReader.touchX;
			dragY += DataReader.touchY - lastPointerY;
			lastPointerY = DataReader.touchY;
		}
	}

	/**
	 * Returns true and clears the tap if the last tap lies inside the rectangle
	 */
	static boolean consumeTap(int left, int top, int right, int bottom)
	{
		if (pointerX < 0 || pointerY < 0)
		{
			return false;
		}
		if (pointerX < left)
		{
			return false;
		}
		if (pointerX >= right)
		{
			return false;
		}
		if (pointerY < top)
		{
			return false;
		}
		if (pointerY >= bottom)
		{
			return false;
		}
		pointerY = pointerX = -1;
		return true;
	}

	/**
	 * Tests the live touch position while the pointer is down, and unlike consumeTap leaves the
	 * tap in place.
	 */
	static boolean isPointerIn(int left, int top, int right, int bottom)
	{
		if (!pointerDown)
		{
			return false;
		}
		if (DataReader.touchX < left)
		{
			return false;
		}
		if (DataReader.touchX >= right)
		{
			return false;
		}
		if (DataReader.touchY < top)
		{
			return false;
		}
		if (DataReader.touchY >= bottom)
		{
			return false;
		}
		return true;
	}

	protected final void onSuspend()
	{
		new StringBuffer().append("applicationSuspend(): suspended = ").append(suspendState).toString();

		// Pauses only when not already suspended and once the game reaches the init state or
		// later; the soft labels are kept for the resume path and keys are cleared so a held key
		// does not act on resume.
		if (suspendState == 0 && gameState >= GAME_STATE_INIT)
		{
			DataReader.flushState();

			SoundManager.pauseMusic();

			suspendState = 1;
			suspendTime = DataReader.getTime() - DataReader.pauseOffset;
			resumeLeftId = leftLabelId;
			resumeRightId = rightLabelId;
			setSoftLabels(0, 0);
			heldKeys = pressedKeys = currentKeys = 0;
		}
	}

	/**
	 * Music resumes only with suspendState 0; while the overlay is up, runFrame calls this after
	 * clearing the state instead.
	 */
	protected final void onResume()
	{
		if (suspendState == 0)
		{
			SoundManager.resumeMusic();
		}
	}

	/**
	 * Queues the menu's tiles, plus the landscape tile and the two orientation-chosen options; the
	 * logo state's loading then loads them one per frame.
	 */
	private static void initMenu()
	{
		LevelRenderer.markTiles(MenuScreen.menuListPlain, 4);

		if (AppInfo.isLandscape)
		{
			LevelRenderer.pinTile(9);
		}

		LevelRenderer.markTiles(MenuScreen.menuListAlt, 0);

		LevelRenderer.requestTile(optionIndexA);
		LevelRenderer.requestTile(optionIndexB);

		progressPercent = 0;
		totalSteps = LevelRenderer.countQueued();
	}

	private static void drawLabel(Graphics g, byte[] data, int x, int y, int font, int deltaY)
	{
		LevelRenderer.labels[font].drawText(g, data, x, y, deltaY, false);
	}

	/**
	 * Defaults that saveSettings writes when no valid record exists.
	 */
	private static void resetCounters()
	{
		DataReader.setSoundLevel(3);

		savedLevel = 0;
		SoundManager.setMusicEnabled(false);
		savedSound = 0;
		MainGameScreen.savedVibration = 1;
	}

	/**
	 * A valid saved record restores the career, except in demo mode; otherwise the defaults are
	 * saved and the career is reset.
	 */
	private static void loadSettings()
	{
		if (readSavedState() && !AppInfo.demoEnabled)
		{
			CareerData.loadCareer();
			return;
		}
		saveSettings();
		CareerData.resetData();
	}

	/**
	 * Record 0 is accepted only if its first byte is the version 27; bytes 1 to 3 hold the three
	 * settings.
	 */
	private static boolean readSavedState()
	{
		byte[] data;

		if ((data = DataReader.readRecord(0)) == null)
		{
			return false;
		}

		if (data[0] != 27)
		{
			return false;
		}

		savedLevel = data[1];
		savedSound = data[2];
		savedVibration = data[3];
		return true;
	}

	static void saveSettings()
	{
		byte[] saveData;
		final byte STATE_VERSION = 27;

		// The record is 37 bytes long but only the first four are set here; the rest stay 0.
		saveData = new byte[37];
		saveData[0] = STATE_VERSION;
		saveData[1] = (byte) savedLevel;
		saveData[2] = (byte) savedSound;
		saveData[3] = (byte) savedVibration;

		DataReader.writeRecord(0, saveData);
	}

	static void maybeVibrate(int time)
	{
		if (savedSound == 1)
		{
			DataReader.vibrate(time);
		}
	}

	/**
	 * Scales the low 16 bits of a random int into 0..scale-1: with scale 100 and bits 32768,
	 * 3276800 >> 16 = 50. The product stays within int range only while scale is at most 32768.
	 */
	public static int randomScaled(int scale)
	{
		return (scale * (random.nextInt() & 0xFFFF)) >> 16;
	}

	/**
	 * Loads the language's strings and buy link, clears any suspend, and sets needsReload.
	 */
	static void selectLanguage(int index)
	{

		DataReader.loadLanguageFile("/language", null, index);

		AppInfo.loadBuyLink(index);

		suspendState = 0;
		needsReload = true;
	}
}
