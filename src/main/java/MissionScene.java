/*
 * Runs one rescue mission. start loads sprites and terrain, and the first update calls
 * initMission. After that, each update turns pointer or key input into selections and commands,
 * spawns units and squads, and moves squads, units, the helicopter (phase) and the incoming plane
 * (phaseState). It then resolves pickups, collisions and terrain contact and checks whether the
 * mission has ended. render draws the scene and HUD but also changes state: it fires a cursor left
 * at moveTimer 1, recounts visibleCount for updateCommand and runs down briefingTimer. Positions
 * carry 8 fractional bits, and headings run 0..4095 with 0 up, 1024 right, 2048 down and 3072
 * left.
 */
import javax.microedition.lcdui.Graphics;

public final class MissionScene extends CareerData
{
	/**
	 * Number of unit slots; every unit array below is indexed by the same slot number, and
	 * unitStates 0 marks a free slot.
	 */
	private static final int MAX_UNITS = 16;
	/**
	 * Step count passed to snapAngle and shapeAngle, so squad and helicopter headings are rounded
	 * to 32 directions (128 heading units each), both for drawing and for collision tests.
	 */
	private static int UNIT_HALF_SIZE = 32;
	/**
	 * Step count for the plane's sprite directions: shapeAngle with 16 yields 4 frames per
	 * quadrant.
	 */
	private static int SPRITE_SIZE = 16;
	/**
	 * 0 free, 1 idle, 2 idle with a priority of 100 or more, 3 moving, 4 carried by the squad in
	 * unitTargets, 5 held until phaseState is 5 or 0, 6 dying.
	 */
	private int[] unitStates = new int[MAX_UNITS];
	private int[] unitTypes = new int[MAX_UNITS];
	/**
	 * Unit centres in pixels << 8, like every other position here.
	 */
	private int[] unitX = new int[MAX_UNITS];
	private int[] unitY = new int[MAX_UNITS];
	private int[] unitAngles = new int[MAX_UNITS];
	/**
	 * Milliseconds of tripled speed left after launchAt sets 2500; updateUnit counts it down.
	 */
	private int[] unitCooldowns = new int[MAX_UNITS];
	/**
	 * Squad slot that carries the unit while its state is 4.
	 */
	private int[] unitTargets = new int[MAX_UNITS];
	/**
	 * Dying countdown in milliseconds, set to 1500 by explodeUnit and counted down in updateUnit
	 * state 6.
	 */
	private int[] unitHealth = new int[MAX_UNITS];
	/**
	 * Animation script picked by setUnitState and stepped by updateAnim through animPos and
	 * animTimers.
	 */
	private int[][] unitAnimSeqs = new int[MAX_UNITS][];
	private int[] animPos = new int[MAX_UNITS];
	private int[] animTimers = new int[MAX_UNITS];
	/**
	 * Sprite index taken from the script's flagged entries; animCodes holds the frame offset
	 * within a direction.
	 */
	private int[] animFrames = new int[MAX_UNITS];
	private int[] animCodes = new int[MAX_UNITS];
	/**
	 * Milliseconds since spawn; updateUnit does not advance it while the unit is carried.
	 */
	private int[] unitAges = new int[MAX_UNITS];
	/**
	 * Recomputed every update. A value of 100 or more flips idle units to state 2, and render
	 * draws a marker over them.
	 */
	private int[] unitPriorities = new int[MAX_UNITS];
	/**
	 * Count of marked units from the last render; each one speeds up the plane countdown in
	 * updateCommand.
	 */
	private int visibleCount;
	/**
	 * Unit radius in pixels, scale * 12 >> 8.
	 */
	private int unitRadius;

	private static final int MAX_SQUADRONS = 5;
	private static final int ROUTE_POINTS = 32;
	private static final int SQUAD_CAPACITY = 6;
	/**
	 * 0 free, 1 flying free, 2 following its route, 3 leaving by the nearest edge at triple speed,
	 * 4 settling into a landing zone, 5 unloading, 6 leaving the zone, 7 wrecked.
	 */
	private int[] squadStates = new int[MAX_SQUADRONS];
	private int[] squadTypes = new int[MAX_SQUADRONS];
	/**
	 * Units carried, never above squadCapacities[type] because engageUnit refuses full squads.
	 */
	private int[] squadLoaded = new int[MAX_SQUADRONS];
	/**
	 * Milliseconds left in the unloading (5) and wrecked (7) states.
	 */
	private int[] squadTimers = new int[MAX_SQUADRONS];
	/**
	 * Landing zone claimed by enterShield; it indexes guideLines in groups of five.
	 */
	private int[] squadPolyIndex = new int[MAX_SQUADRONS];
	private int[] squadX = new int[MAX_SQUADRONS];
	private int[] squadY = new int[MAX_SQUADRONS];
	private int[] squadAngles = new int[MAX_SQUADRONS];
	/**
	 * Route waypoints per squad; pathLength says how many are valid and pathIndex which one is
	 * next.
	 */
	private int[][] pathXs = new int[MAX_SQUADRONS][];
	private int[][] pathYs = new int[MAX_SQUADRONS][];
	private int[][] pathAngles = new int[MAX_SQUADRONS][];
	/**
	 * Types of the carried units in pickup order, drawn in the cargo slots by render.
	 */
	private int[][] squadMembers = new int[MAX_SQUADRONS][];
	private int[] pathLength = new int[MAX_SQUADRONS];
	private int[] pathIndex = new int[MAX_SQUADRONS];

	/**
	 * Squad size in pixels, scale * 48 >> 8, also used as the off-screen margin.
	 */
	private int unitSize;
	/**
	 * Per squad type, (forward offset, radius) pairs in position units; hitsShape reads them, and
	 * entry 7 is the helicopter's outline.
	 */
	private int[][] shapeRings = new int[8][];
	/**
	 * Per squad type, the (x, y) offsets of the cargo slots drawn in render.
	 */
	private int[][] shapeOffsets = new int[7][];
	/**
	 * Pairs per squad type: even entries are the marker kind (0 none, 2 sprite 37, other sprite
	 * 38), odd entries the scaled distance behind the squad.
	 */
	private int[] baseOffsets = new int[MAX_UNITS];

	/**
	 * Helicopter state: 0 absent, 1 flying in, 2 available, 3 shaking, 4 wrecked.
	 */
	private int phase;
	private int phaseTimer;
	/**
	 * Helicopter position and heading; selection index 5 stands for it.
	 */
	private int targetX, targetY, targetAngle;
	/**
	 * moveX/moveY hold the strike cursor position; velX/velY its velocity while steered by keys.
	 */
	private int moveX, moveY, velX, velY;
	/**
	 * moveTimer: 0 reloading, 10 down to 3 arming, 2 ready, 1 held or firing. moveCounter is the
	 * millisecond countdown for each step.
	 */
	private int moveTimer, moveCounter;
	private int cursorSize;
	private int hitRadius;
	/**
	 * Plane position and heading, moved by updateCommand.
	 */
	private int startX, startY, startAngle;

	/**
	 * Plane animation script chosen by setPhase and stepped by pollCommandBits.
	 */
	private int[] currentAnim;
	private int animIndex;
	private int animTicks;
	private int animPeriod;
	/**
	 * Set by pollCommandBits, cleared at the top of update, so the script advances at most once
	 * per frame.
	 */
	private boolean frameDirty;

	private int effectId, effectIdAlt;
	private int effectFrame, effectFrameAlt;
	private int frameTimer;
	/**
	 * Selects which plane layers render draws: 0 both, 1 the lower layer only, 2 neither.
	 */
	private int effectMode;

	/**
	 * Plane state: 0 waiting, 1 approaching its target, 2 counting down after arrival, 3 and 4
	 * sitting on the locked unit, 5 leaving, 6 crashing.
	 */
	private int phaseState;
	/**
	 * Unit the plane is after, or -1.
	 */
	private int lockedUnit;
	/**
	 * Countdown until the next plane while phaseState is 0, drained at 3 + visibleCount per
	 * millisecond.
	 */
	private int missionTimer;
	/**
	 * Point the plane aims for, in position units.
	 */
	private int targetTX, targetTY;
	/**
	 * Milliseconds left in phaseState 2 (2000) or 6 (5000).
	 */
	private int countdown;
	/**
	 * Quadrant transform bits kept for drawing the plane in states 3 and 4.
	 */
	private int effectPos;
	/**
	 * The plane's (offset, radius) shape pairs, scaled like shapeRings.
	 */
	private int[] pathPoints;

	private static final int MAX_POPUPS = 16;
	/**
	 * 0 means free; otherwise 1 plus the milliseconds since the popup started, so queuePopup can
	 * reuse the oldest.
	 */
	private int[] popupUsed = new int[MAX_POPUPS];
	private int[][] popupFrames = new int[MAX_POPUPS][];
	private int[] popupIndex = new int[MAX_POPUPS];
	private int[] popupTimer = new int[MAX_POPUPS];
	private int[] popupInterval = new int[MAX_POPUPS];
	private int[] popupEffect = new int[MAX_POPUPS];
	private int[] popupFrame = new int[MAX_POPUPS];
	private int[] popupX = new int[MAX_POPUPS];
	private int[] popupY = new int[MAX_POPUPS];

	/**
	 * 0 idle, 1 unit selected, 2 squad or helicopter selected, 3 aiming a unit, 4 drawing a route
	 * with keys, 5 steering the strike cursor; 6, 7 and 8 are the pointer versions for unit, squad
	 * and cursor.
	 */
	private int touchState;
	private int selectedUnit;
	private int selectedSquad;
	/**
	 * Time of the tap that started key route drawing, used to detect a quick second tap.
	 */
	private long lastTapTime;
	/**
	 * True between a select key press and its release or the 500 ms cutoff.
	 */
	private boolean touchHeld;
	private int holdTime;

	/**
	 * Recent direction presses, newest first.
	 */
	private int[] commandHistory = new int[4];
	private int historyCount;
	private int historyTimer;

	/**
	 * Point key selection searches from when nothing is selected.
	 */
	private int dragX, dragY;
	/**
	 * Pointer state on the previous frame.
	 */
	private boolean prevTouch;
	/**
	 * Last pointer point, in pixels, where the drag is measured from.
	 */
	private int touchTX, touchTY;
	/**
	 * True once a drag has cleared the old route and started a new one.
	 */
	private boolean drawingPath;
	/**
	 * Corners of the route drawn with keys, up to 16.
	 */
	private int[] cornerXs = new int[16];
	private int[] cornerYs = new int[16];
	private int cornerCount;
	/**
	 * Key route cursor in position units.
	 */
	private int pathEndX, pathEndY;
	/**
	 * Direction bits held on the previous frame, used to detect turns.
	 */
	private int lastDir;

	/**
	 * Survival level number; it indexes patternTableB.
	 */
	private int missionIndex;
	/**
	 * Units of the mission not yet released for spawning.
	 */
	private int pendingSpawn;
	private byte[] briefingText;
	private int briefingTimer;
	/**
	 * Set for career mission index 9, which uses the timeLeft/endlessTime bars.
	 */
	private boolean endless;
	/**
	 * Lowered by one per lost unit; reaching 0 ends the mission.
	 */
	private int waveCount;
	private int score;
	private int bonusMult;
	private int maxUnits;
	/**
	 * Limit on liveUnits, raised by one each spawnInterval up to spawnMax.
	 */
	private int spawnCount;
	private int spawnMax;
	private int spawnInterval;
	private int spawnTimer;
	/**
	 * liveUnits counts units on the map or queued; remainingSpawn counts units queued for
	 * placement.
	 */
	private int liveUnits;
	private int remainingSpawn;
	private int spawnCooldown;
	private int rescueCount;
	private int streak;
	/**
	 * Most squads allowed out at once, and the pause after each arrival.
	 */
	private int reinforceCount;
	private int reinforceTimer;
	/**
	 * Squad types plus one, read in a loop; zero entries are skipped.
	 */
	private int[] squadSchedule = new int[9];
	private int scheduleIndex;
	/**
	 * Percent values drawn as the two endless bars.
	 */
	private int timeLeft;
	private int endlessTime;

	/**
	 * mapType is the floor sprite id; mapIndex picks the terrain layout, 0 to 4.
	 */
	private int mapType;
	private int mapIndex;
	private static int spinFrame;
	private static int spinTimer;
	/**
	 * Overlay frame, bounced between 0 and 7 by updateScroll.
	 */
	private int scrollY;
	private int scrollTimer;
	private int scrollDir;

	/**
	 * Set by buildProfile when the map has terrain; gates steerTowardTarget, checkCapture and
	 * alignHeading in update.
	 */
	private boolean briefingShown;
	private boolean hasProfileA;
	private boolean hasProfileB;
	/**
	 * From the profile data; modes 3 and 4 shift the column lookup in isBlocked.
	 */
	private int shapeMode;
	/**
	 * Heading written by isBlocked on a hit and read by its callers.
	 */
	private int hitAngle;
	/**
	 * True when the map is laid out rotated a quarter turn.
	 */
	private boolean mirrored;

	private int mapW, mapH;
	/**
	 * Column heights: profileA measured from the top edge, profileB from the bottom.
	 */
	private short[] profileA;
	private short[] profileB;
	private int profileALen, profileBLen;

	/**
	 * Set by buildGuides when landing zones exist; enables enterShield and disables the double-tap
	 * send-off.
	 */
	private boolean helpShown;
	/**
	 * Five values per zone: left, top, right, bottom and heading.
	 */
	private int[] guideLines;
	private boolean[] guideUsed;

	/**
	 * Static so update can run initMission once after start.
	 */
	private static boolean needsInit;

	private int frameCounter;
	private static final int[] pulseSeq = {0, 1, 2, 3, 4, 5, 4, 3, 2, 1};
	/**
	 * Frame reorder applied by shapeAngle when mirror is set with 32 steps.
	 */
	private static final int[] fireSeq = {0, 4, 1, 5, 2, 6, 3, 7};
	private static final int[] spinSeq = {0, 1, 2, 3, 2, 1, 0};
	/**
	 * drawCrosshair uses the even entries, which equal the quadrant codes shapeAngle produces.
	 */
	private static final int[] flashColors = {0, 0x1200, 0x1000, 0x0A00, 0x0800, 0x1A00, 0x1800, 0x0200};
	/**
	 * Number of set bits in each value 0..15.
	 */
	private final int[] bitCounts = new int[]{0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

	/**
	 * Sprite ids handed to LevelRenderer.markTiles in start.
	 */
	public static short[] animTable = new short[]{29, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
		49, 50, 51, 52, 53, 54, 55, 56, 57,
		58, 59, 60, 61, 62, 63, 64, 65, 66,
		67, 68, 69, 70, 71, 72, 73, 74, 103,
		83, 84, 85, 86, 87,
		88, 89, 90, 91, 92, 93, 94, 95, 96, 97,
		31, 30,
		32, 33, 34, 36, 35, 37, 38, 100, 101, 102, 98, 99,
		75, 76, 77, 78, 79, 80, 81, 82};
	/**
	 * Per-frame movement computed by setVelocity; callers read them right away because the next
	 * call overwrites them.
	 */
	private static int dxScale;
	private static int dyScale;
	/**
	 * Quarter sine at 33 points, 32 index steps apart, scaled so 1024 is 1.0.
	 */
	static int[] sinTable;
	/**
	 * Arctangent for ratios 0..1 at 33 points; 1024 at ratio 1 becomes 512 heading units (an
	 * eighth turn) after atanRatio halves it.
	 */
	static int[] atanTable;

	/**
	 * Position in pulseSeq, reset whenever the selection marker starts to glide.
	 */
	private static int cycleIndex;

	static
	{
		// Entry k is the sine at k × 32 of the 1024 steps in a quarter turn.
		sinTable = new int[]
		{
			0, 50, 100, 150, 200, 249, 297, 345, 392,
			438, 483, 526, 569, 610, 650, 688, 724,
			759, 792, 822, 851, 878, 903, 926, 946,
			964, 980, 993, 1004, 1013, 1019, 1023, 1024
		};
		// Entry k is the angle whose tangent is k/32, in the same 1024-per-45-degree scale.
		atanTable = new int[]
		{
			0, 41, 81, 122, 162, 202, 242, 281, 319, 357, 395, 432, 468, 503,
			538, 572, 605, 637, 668, 699, 728, 757, 785, 813, 839, 865, 890,
			914, 937, 960, 982, 1003, 1024
		};
		cycleIndex = 0;
	}

	/**
	 * Old selection position the marker glides from while dragTimer runs down from 150 ms.
	 */
	private int dragTargetX, dragTargetY;
	private int dragTimer;
	private static int spinIndex;
	private static int spinAccum;

	/**
	 * Prepares sprites, terrain and orientation, then sets needsInit so the next update runs
	 * initMission before anything else.
	 */
	public final void start()
	{
		LevelRenderer.releaseUnpinned();
		LevelRenderer.markTiles(animTable, 0);

		// Survival always uses the first survival row; career picks by currentIndex. Entry 15 plus
		// 26 is the floor sprite, and entry 16 the terrain layout.
		int[] template = CareerData.survivalMode ? patternTableB[0] : patternTableA[CareerData.currentIndex];
		mapType = template[15] + 26;
		mapIndex = template[16];

		// Cleared so terrain or landing zones from a previous mission don't carry over;
		// buildProfile and buildGuides set them again.
		briefingShown = false;
		helpShown = false;
		hasProfileB = false;
		hasProfileA = false;

		LevelRenderer.requestTile(mapType);

		// Each layout loads its edge sprites and builds its height profile; layout 4 has two
		// profiles and the three landing zones.
		switch (mapIndex)
		{
			case 1:
				LevelRenderer.requestTile(20);
				buildProfile(bonusTableA);
				break;
			case 2:
				LevelRenderer.requestTile(21);
				buildProfile(bonusTableB);
				break;
			case 3:
			{
				// render tests the same variant bit to choose between sprites 23 and 22.
				int f = (BoxALMidlet.variantFlags & 0x0002);
				if (f == 0x0002)
				{
					LevelRenderer.requestTile(23);
				}
				else
				{
					LevelRenderer.requestTile(22);
				}
				buildProfile(bonusTableC);
				break;
			}
			case 4:
				LevelRenderer.requestTile(23);
				LevelRenderer.requestTile(24);
				LevelRenderer.requestTile(25);
				buildProfile(bonusTableE);
				buildProfile(bonusTableD);
				buildGuides();
				break;
			default:
				break;
		}

		// With openFlag set, terrain is looked up in a map whose width is the screen height.
		mirrored = AppInfo.openFlag;
		if (mirrored)
		{
			mapW = MainGameScreen.screenHeight;
			mapH = MainGameScreen.screenWidth;
		}
		else
		{
			mapW = MainGameScreen.screenWidth;
			mapH = MainGameScreen.screenHeight;
		}

		needsInit = true;
	}

	/**
	 * Builds scaled geometry, loads the first mission row and places the starting units.
	 */
	private void initMission()
	{
		// Cursor half size comes from sprite 85 when it is loaded, otherwise from a fifth of the
		// screen width.
		cursorSize = LevelRenderer.isTileLoaded(85)
			? LevelRenderer.sprites[85].getFrameHeight() >> 1
			: MainGameScreen.screenWidth / 5;

		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			pathXs[i] = new int[ROUTE_POINTS];
			pathYs[i] = new int[ROUTE_POINTS];
			pathAngles[i] = new int[ROUTE_POINTS];
			squadMembers[i] = new int[SQUAD_CAPACITY];
		}

		// hudData[3] is a scale with 8 fractional bits: at 256 the unit radius is 12 pixels, the
		// squad size 48 and the plane hit radius 32.
		short scale = LevelRenderer.hudData[3];

		unitRadius = scale * 12 >> 8;
		unitSize = scale * 48 >> 8;
		hitRadius = scale * 32 >> 8;

		// Even entries are marker kinds and stay unscaled; odd entries are multiplied by the
		// scale, which leaves them in position units.
		for (int i = 0; i < MAX_UNITS; i += 2)
		{
			baseOffsets[i] = unscaledBaseOffsets[i];
			baseOffsets[i + 1] = unscaledBaseOffsets[i + 1] * scale;
		}

		// Multiplying by the scale turns the table pixels into position units (pixels << 8) at the
		// current screen scale.
		for (int i = 0; i < 8; i++)
		{
			int len = unscaledShapeRings[i].length;
			shapeRings[i] = new int[len];
			for (int j = 0; j < len; j++)
			{
				shapeRings[i][j] = unscaledShapeRings[i][j] * scale;
			}
		}

		for (int i = 0; i < 7; i++)
		{
			int len = unscaledShapeOffsets[i].length;
			shapeOffsets[i] = new int[len];
			for (int j = 0; j < len; j++)
			{
				shapeOffsets[i][j] = unscaledShapeOffsets[i][j] * scale;
			}
		}

		int len = unscaledPathPoints.length;
		pathPoints = new int[len];
		for (int i = 0; i < len; i++)
		{
			pathPoints[i] = unscaledPathPoints[i] * scale;
		}

		phaseState = 0;

		// The plane waits a full 0xFFFF first; the endless mission waits only 10000.
		missionTimer = 0xFFFF;
		endless = false;

		if (CareerData.survivalMode)
		{
			waveCount = 3;
			missionIndex = 0;
			loadMission(patternTableB[missionIndex]);
		}
		else
		{
			new StringBuffer().append("MISSION #").append(CareerData.currentIndex + 1).toString();
			waveCount = 4;
			if (CareerData.currentIndex == 9)
			{
				endless = true;
				missionTimer = 10000;
			}
			loadMission(patternTableA[CareerData.currentIndex]);
		}

		score = 0;
		bonusMult = 0;
		rescueCount = 0;
		streak = 0;
		timeLeft = 100;
		endlessTime = 100;

		// Keeps trying until every starting unit is placed, because spawnUnit fails whenever its
		// random spot touches terrain.
		while (remainingSpawn > 0)
		{
			if (spawnUnit(true))
			{
				remainingSpawn--;
			}
		}

		MainGameScreen.clearKeys();

		touchHeld = false;
		touchState = 0;
		selectedUnit = -1;
		selectedSquad = -1;
		historyCount = 0;
		// Key-mode searches start from the screen centre.
		dragX = MainGameScreen.centerX << 8;
		dragY = MainGameScreen.centerY << 8;

		scrollY = 0;
		scrollTimer = 200;
		scrollDir = 1;

		clearPopups();
	}

	/**
	 * Reads one mission row: [0] total units, [1] units at start, [2] cap on spawnCount, [3] spawn
	 * interval in seconds, [4] squad limit, [5] helicopter flag, [6..14] squad schedule.
	 */
	private void loadMission(int[] data)
	{
		maxUnits = data[0];
		spawnCount = data[1];
		spawnMax = data[2];
		spawnInterval = data[3] * 1000;
		// The first rise of spawnCount waits twice the interval.
		spawnTimer = spawnInterval << 1;

		liveUnits = spawnCount;
		remainingSpawn = spawnCount;
		// Units beyond the starting batch wait in pendingSpawn until update releases them one by
		// one.
		pendingSpawn = maxUnits - remainingSpawn;

		reinforceCount = data[4];
		for (int i = 0; i < 9; i++)
		{
			squadSchedule[i] = data[6 + i];
		}
		scheduleIndex = 0;

		// The helicopter exists only when the row asks for it.
		if (data[5] > 0)
		{
			setupSpawns();
		}
	}

	// Builds a per-column height table from the (x, height) pairs of a terrain profile.
	private void buildProfile(int[] data)
	{
		// Marks the map as having terrain, which turns on the terrain checks in update.
		briefingShown = true;
		short scale = LevelRenderer.hudData[3];

		int kind = data[0];
		shapeMode = data[1];

		int index = 2;
		// The table covers the longer screen side so it fits whether or not the map is mirrored.
		int size = MainGameScreen.screenWidth;
		if (MainGameScreen.screenHeight > size)
		{
			size = MainGameScreen.screenHeight;
		}

		short[] table = new short[size];
		// x is a column in pixels, while y keeps 8 fractional bits so the slope can advance by
		// fractions of a pixel.
		int x = data[index++] * scale >> 8;
		int y = data[index++] * scale;
		table[x] = (short)(y >> 8);

		while (index < data.length)
		{
			int nx = data[index++] * scale >> 8;
			int ny = data[index++] * scale;
			int slope;
			// For two points in the same column the inner loop below does not run, so this slope
			// value is never applied.
			if (nx - x == 0)
			{
				slope = size;
			}
			else
			{
				slope = (ny - y) / (nx - x);
			}

			// Fills each column up to the next point. Example at scale 256, points (0,10) and
			// (4,18): the slope is 512, so columns 1..4 get 12, 14, 16 and 18, with 128 added to
			// round.
			while (x < nx && x < size - 1)
			{
				x++;
				y += slope;
				table[x] = (short)((y + 128) >> 8);
			}
		}

		// Kind 2 fills the top profile; any other kind fills the bottom one. Each copy is trimmed
		// to the last column reached.
		if (kind == 2)
		{
			hasProfileA = true;
			profileALen = x + 1;
			profileA = new short[profileALen];
			for (int i = 0; i < profileALen; i++)
			{
				profileA[i] = table[i];
			}
			return;
		}

		hasProfileB = true;
		profileBLen = x + 1;
		profileB = new short[profileBLen];
		for (int i = 0; i < profileBLen; i++)
		{
			profileB[i] = table[i];
		}
	}

	// Tests a circle against the terrain profiles; on a hit, hitAngle holds the deflection heading.
	private boolean isBlocked(int px, int py, int radius)
	{
		int x = px;
		int y = py;
		// Rotates screen coordinates into map coordinates: map x is mapW minus screen y, and map y
		// is screen x.
		if (mirrored)
		{
			int oldY = y;
			y = x;
			x = mapW - oldY;
		}

		if (x < 0)
		{
			x = 0;
		}
		if (x >= mapW)
		{
			x = mapW - 1;
		}
		if (y < 0)
		{
			y = 0;
		}
		if (y >= mapH)
		{
			y = mapH - 1;
		}

		// Modes 3 and 4 look up the column radius pixels further along the profile, with mode 4
		// counting columns from the right edge.
		int ax = x;
		if (shapeMode == 4)
		{
			ax = (mapW - 1) - x - radius;
		}
		else if (shapeMode == 3)
		{
			ax = x - radius;
		}

		if (ax < 0)
		{
			ax = 0;
		}
		if (ax >= mapW)
		{
			ax = mapW - 1;
		}

		// profileA heights hang down from the top edge, so a circle whose top rises above them is
		// blocked. The hit heading is 0x0A00, halfway between down and left.
		if (hasProfileA && ax < profileALen && y - radius < profileA[ax])
		{
			hitAngle = 0x0A00;
			if (mirrored)
			{
				// Subtracting a quarter turn maps the heading back into screen orientation.
				hitAngle = (hitAngle - 1024) & 0xFFF;
			}
			return true;
		}

		if (hasProfileB)
		{
			// profileB rises from the bottom edge, so the row is measured upward from the bottom
			// before comparing.
			int bottomY = (mapH - 1) - y;
			if (ax < profileBLen && bottomY - radius < profileB[ax])
			{
				// The bottom profile sends things up, or diagonally up-right (0x0200) or up-left
				// (0x0E00) for the two slanted modes.
				hitAngle = 0;
				if (shapeMode == 3)
				{
					hitAngle = 0x0200;
				}
				else if (shapeMode == 4)
				{
					hitAngle = 0x0E00;
				}
				else
				{
					hitAngle = 0;
				}
				if (mirrored)
				{
					hitAngle = (hitAngle - 1024) & 0xFFF;
				}
				return true;
			}
		}

		return false;
	}

	private void buildGuides()
	{
		helpShown = true;
		short scale = LevelRenderer.hudData[3];

		// Three zones of five values each: left, top, right and bottom in position units, then the
		// heading a squad must roughly match to land.
		guideLines = new int[3 * 5];
		guideUsed = new boolean[3];
		int index = 0;
		if (!AppInfo.openFlag)
		{
			for (int i = 0; i < 3; i++)
			{
				guideUsed[i] = false;

				for (int j = 0; j < 2; j++)
				{
					int a;
					// Negative table values count back from the right or bottom screen edge.
					if ((a = bonusTableF[index] * scale) < 0)
					{
						a += MainGameScreen.screenWidth << 8;
					}

					guideLines[index++] = a;
					int b;
					if ((b = bonusTableF[index] * scale) < 0)
					{
						b += MainGameScreen.screenHeight << 8;
					}

					guideLines[index++] = b;
				}

				// The fifth value is a heading and is copied unscaled.
				guideLines[index] = bonusTableF[index];
				index++;
			}
		}
		else
		{
			// Rotated layout: a source x becomes screen height minus x and a source y becomes the
			// new x. The values are stored again as left, top, right, bottom, with the heading
			// turned back a quarter turn.
			for (int i = 0; i < 3; i++)
			{
				guideUsed[i] = false;
				int x1 = -bonusTableF[index] * scale;
				int y1 = bonusTableF[index + 1] * scale;
				int x2 = -bonusTableF[index + 2] * scale;
				int y2 = bonusTableF[index + 3] * scale;
				int angle = bonusTableF[index + 4];
				if (x1 < 0)
				{
					x1 += MainGameScreen.screenHeight << 8;
				}

				if (x2 < 0)
				{
					x2 += MainGameScreen.screenHeight << 8;
				}

				if (y1 < 0)
				{
					y1 += MainGameScreen.screenWidth << 8;
				}

				if (y2 < 0)
				{
					y2 += MainGameScreen.screenWidth << 8;
				}

				guideLines[index++] = y1;
				guideLines[index++] = x2;
				guideLines[index++] = y2;
				guideLines[index++] = x1;
				guideLines[index++] = (angle - 1024) & 0xFFF;
			}
		}
	}

	public final void update()
	{
		// initMission waits until here because start only flags it.
		if (needsInit)
		{
			initMission();
			needsInit = false;
		}

		// The mission stays frozen while a dialog is up; render still paints the dialog.
		if (MenuScreen.dialogVisible)
		{
			return;
		}

		frameCounter++;
		frameDirty = false;

		// down is 1 only on the frame the pointer goes down, giving a press edge rather than a
		// level.
		int down = 0;
		// Pointer controls apply while AppInfo.debugFlag is set; any key in mask 0x20210 clears it
		// and hands control to the keys.
		if (AppInfo.debugFlag)
		{
			if ((MainGameScreen.pressedKeys & 0x20210) != 0)
			{
				AppInfo.debugFlag = false;
			}

			if (MainGameScreen.pointerDown != prevTouch)
			{
				if (MainGameScreen.pointerDown)
				{
					down = 1;
				}
				prevTouch = MainGameScreen.pointerDown;
			}
		}
		else
		{
			prevTouch = false;
		}

		if (AppInfo.debugFlag)
		{
			int bw = LevelRenderer.sprites[89].getFrameWidth();
			int bh = LevelRenderer.sprites[89].getFrameHeight();

			// A tap on the corner button (sprite 89's size, at the bottom right) quits to game
			// state 10, the same as key 0x0400 in key mode.
			if (MainGameScreen.consumeTap(MainGameScreen.screenWidth - bw,
					MainGameScreen.screenHeight - bh,
					MainGameScreen.screenWidth, MainGameScreen.screenHeight))
			{
				MainGameScreen.setGameState(10);
				return;
			}

			switch (touchState)
			{
				// Pointer on a unit: lifting it without a long enough drag stops the unit (state
				// 1). Dragging at least hudData[7] pixels launches the unit along the drag
				// direction.
				case 6:
					if (!prevTouch)
					{
						touchState = 0;
						if (selectedUnit >= 0)
						{
							setUnitState(selectedUnit, 1);
						}
					}
					else
					{
						int dx = DataReader.touchX - touchTX;
						int dy = DataReader.touchY - touchTY;
						if (approxDistance(dx, dy) >= LevelRenderer.hudData[7])
						{
							launchAt(angleTo(dx, dy));
							touchState = 0;
						}
					}
					break;

				// Pointer dragging a route for a squad; lifting it starts the squad along whatever
				// route was drawn.
				case 7:
					if (prevTouch)
					{
						dragTo(DataReader.touchX, DataReader.touchY);
					}
					else
					{
						endPath();
						touchState = 0;
					}
					break;

				// The cursor sits cursorSize pixels above the finger; lifting the finger fires.
				case 8:
					if (prevTouch)
					{
						moveX = DataReader.touchX << 8;
						moveY = DataReader.touchY - cursorSize << 8;
					}
					else
					{
						fire();
						touchState = 0;
					}
					break;

				default:
					touchState = 0;

					// On a new press, grabs the nearest thing. A double tap that lands on a squad,
					// on a map without landing zones, sends that squad out at once.
					if (down != 0)
					{
						selectNearest(DataReader.touchX, DataReader.touchY);

						if (MainGameScreen.isDoubleTap
							&& touchState == 7
							&& !helpShown)
						{
							squadStates[selectedSquad] = 3;
							touchState = 0;
							selectedSquad = -1;
						}
					}
					break;
			}
		}
		else
		{
			if ((MainGameScreen.pressedKeys & 0x0400) != 0)
			{
				MainGameScreen.setGameState(10);
				return;
			}

			// A press shorter than 500 ms counts as a release tap. Holding longer ends the hold
			// without a release, so long presses do nothing.
			boolean released = false;

			if (!touchHeld)
			{
				if ((MainGameScreen.pressedEdge & 0x20210) != 0)
				{
					MainGameScreen.pressedEdge &= ~0x20210;
					touchHeld = true;
					holdTime = 0;
				}
			}
			else
			{
				holdTime += MainGameScreen.frameDelta;
				if ((MainGameScreen.heldKeys & 0x20210) == 0)
				{
					released = true;
					touchHeld = false;
				}
				else if (holdTime >= 500)
				{
					touchHeld = false;
				}
			}

			switch (touchState)
			{
				case 0:
				{
					// Nothing selected: takes whatever is nearest the remembered drag point, or
					// re-centres that point when nothing is selectable.
					selectInDirection(dragX, dragY, 0);
					if (touchState == 0)
					{
						dragX = MainGameScreen.centerX << 8;
						dragY = MainGameScreen.centerY << 8;
					}
				}
				break;

				case 1:
				{
					// A tap enters aiming (state 3); a direction press hops to the nearest unit or
					// squad that way.
					if (released)
					{
						cancelPlanning();
					}
					else
					{
						int dir = readInput(true);
						if (dir != 0)
						{
							selectInDirection(unitX[selectedUnit], unitY[selectedUnit], dir);
						}
					}
				}
				break;

				case 2:
				{
					if (released)
					{
						// A tap on the helicopter (index 5) starts the strike cursor, and a tap on
						// a squad starts key route drawing.
						if (selectedSquad == 5)
						{
							beginCommand();
						}
						else
						{
							beginDrawPath();
						}

						lastTapTime = DataReader.getTime();
					}
					else
					{
						int dir = readInput(true);
						if (dir != 0)
						{
							selectInDirection(getSquadX(selectedSquad), getSquadY(selectedSquad), dir);
						}
					}
				}
				break;

				case 3:
					// Direction presses become launch headings in recordCommand until the next
					// tap.
					if (released)
					{
						touchState = 1;
					}
					else
					{
						recordCommand();
					}
					break;

				case 4:
					if (released)
					{
						finishPath();
						touchState = 2;

						// A second tap within 500 ms of the one that began drawing, on a map
						// without landing zones, sends the squad out instead of keeping the route.
						if (DataReader.getTime() - lastTapTime < 500L && !helpShown)
						{
							squadStates[selectedSquad] = 3;
							touchState = 0;
							selectedSquad = -1;
						}
					}
					else
					{
						trackPathInput();
					}
					break;

				case 5:
					// The strike cursor fires on a tap, and selection returns to the helicopter.
					if (released)
					{
						fire();
						touchState = 2;
					}
					else
					{
						updateCursor();
					}
					break;

				default:
					break;
			}

		}

		if (CareerData.survivalMode)
		{
			// waveCount starts at 3 in survival, so the third lost unit ends the run.
			if (waveCount == 0)
			{
				CareerData.recordLevel(rescueCount);
				MenuScreen.showDialog(1, rescueCount, missionIndex, -1, score);
				return;
			}

			int count = 0;
			for (int i = 0; i < MAX_UNITS; i++)
			{
				if (unitStates[i] >= 1 && unitStates[i] <= 3)
				{
					count++;
				}
			}
			// Level cleared when no unit is active and none is pending. It advances missionIndex,
			// shows that level's label for 3000 ms and loads the next row.
			if (count == 0 && pendingSpawn == 0)
			{
				if (AppInfo.demoEnabled && missionIndex > 0)
				{
					MainGameScreen.setGameState(4);
				}
				missionIndex++;
				String label = new StringBuffer()
					.append(DataReader.getString(69))
					.append(missionIndex + 1)
					.toString();
				briefingText = LevelRenderer.labels[2].encode(label);
				briefingTimer = 3000;
				loadMission(patternTableB[missionIndex]);
			}
		}
		else
		{
			if (endless)
			{
				// Endless win once timeLeft is used up and the plane has cleared. The bonus comes
				// from endlessTime, e.g. 90 gives bonus 3 and a score of 90 × 10 × 3 = 2700.
				if (timeLeft == 0 && phaseState == 0)
				{
					bonusMult = 1;
					if (endlessTime >= 50)
					{
						bonusMult = 2;
					}
					if (endlessTime >= 85)
					{
						bonusMult = 3;
					}
					int score2;
					CareerData.updateRecords(score2 = endlessTime * 10 * bonusMult, bonusMult);
					MenuScreen.showDialog(5, endlessTime, 0, bonusMult, score2);
					return;
				}

				// endlessTime reaches 0 in updateCommand, which also wrecks the helicopter; once
				// the wreck is gone (phase 0) the mission is lost.
				if (endlessTime == 0 && phase == 0)
				{
					MenuScreen.showDialog(4, 0, 0, 0, 0);
					return;
				}
			}
			else
			{
				// waveCount starts at 4 in career, so the fourth lost unit fails the mission.
				if (waveCount == 0)
				{
					CareerData.updateRecords(score, 0);
					MenuScreen.showDialog(2, rescueCount, maxUnits, -1, score);
					return;
				}

				// Every unit has been rescued or lost, so the mission is won with the score
				// multiplied by bonusMult + 1.
				if (liveUnits == 0 && pendingSpawn == 0)
				{
					int score3;
					CareerData.updateRecords(score3 = score * (bonusMult + 1), bonusMult);
					MenuScreen.showDialog(3, rescueCount, maxUnits, bonusMult, score3);
					return;
				}
			}
		}


		// Each interval raises the cap on units at once by one, up to spawnMax.
		spawnTimer -= MainGameScreen.frameDelta;
		if (spawnTimer <= 0)
		{
			if (spawnCount < spawnMax)
			{
				spawnCount++;
			}
			spawnTimer = spawnInterval;
		}

		// At most one pending unit is released per frame, and only while fewer than spawnCount are
		// on the map or queued.
		if (liveUnits < spawnCount && pendingSpawn > 0)
		{
			liveUnits++;
			remainingSpawn++;
			pendingSpawn--;
		}

		if (spawnCooldown > 0)
		{
			spawnCooldown -= MainGameScreen.frameDelta;
			if (spawnCooldown < 0)
			{
				spawnCooldown = 0;
			}
		}

		// One spawn attempt per second. The cooldown is charged even when the attempt fails, so a
		// blocked spot simply waits for the next try.
		if (remainingSpawn > 0 && spawnCooldown == 0)
		{
			if (spawnUnit(false))
			{
				remainingSpawn--;
			}
			spawnCooldown += 1000;
		}

		if (reinforceTimer > 0)
		{
			reinforceTimer -= MainGameScreen.frameDelta;
			if (reinforceTimer < 0)
			{
				reinforceTimer = 0;
			}
		}

		if (reinforceCount > 0 && reinforceTimer == 0)
		{
			// Counts squads in use and whether all of them are full.
			int activeSquads = 0;
			boolean allFull = true;
			for (int i = 0; i < MAX_SQUADRONS; i++)
			{
				if (squadStates[i] > 0)
				{
					activeSquads++;
					if (squadLoaded[i] < squadCapacities[squadTypes[i]])
					{
						allFull = false;
					}
				}
			}

			// a squad that is already full does not count against the limit
			if (allFull)
			{
				activeSquads--;
			}

			// Five seconds follow each new squad; a failed placement retries on the next frame.
			if (activeSquads < reinforceCount && trySpawnSquad())
			{
				reinforceTimer += 5000;
			}
		}

		updateScroll();
		updateSpin();

		for (int i = 0; i < MAX_UNITS; i++)
		{
			if (unitStates[i] > 0)
			{
				updateUnit(i);
			}
		}

		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if (squadStates[i] > 0)
			{
				updateSquad(i);
			}
		}

		if (phase > 0)
		{
			updatePhase();
			if (phase == 2)
			{
				updateRally();
			}
		}

		updateCommand();

		if (dragTimer > 0)
		{
			dragTimer -= MainGameScreen.frameDelta;
			if (dragTimer < 0)
			{
				dragTimer = 0;
			}
		}

		// Squad crashes with each other and with the helicopter are skipped when
		// CareerData.crashesOff is set. Landing zones and terrain steering only act on maps that
		// built them.
		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if (!CareerData.crashesOff)
			{
				for (int j = i + 1; j < MAX_SQUADRONS; j++)
				{
					resolveCollision(i, j);
				}

				guardCollisionSquad(i);
			}

			if (helpShown)
			{
				enterShield(i);
			}

			if (briefingShown)
			{
				steerTowardTarget(i);
			}
		}

		// Every squad is tested against every unit slot for a pickup; engageUnit filters out
		// invalid pairs itself.
		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			for (int j = 0; j < MAX_UNITS; j++)
			{
				engageUnit(i, j);
			}
		}

		if (briefingShown)
		{
			for (int i = 0; i < MAX_UNITS; i++)
			{
				checkCapture(i);
			}
		}

		if (briefingShown)
		{
			alignHeading();
		}

		// Priority is age as a percent of the type's goal, e.g. 6000 ms against 12000 gives 50.
		// The plane's locked unit gets 100 more while phaseState is 1 to 4, so it is always marked
		// then.
		for (int i = 0; i < MAX_UNITS; i++)
		{
			unitPriorities[i] = (unitAges[i] * 100) / scoreGoals[unitTypes[i]];
			if (i == lockedUnit && phaseState >= 1 && phaseState < 5)
			{
				unitPriorities[i] += 100;
			}
		}

		// Active units near each other raise each other's priority by 60, 35 or 13 when within
		// one, two or three of their own reach distances.
		for (int i = 0; i < MAX_UNITS - 1; i++)
		{
			int stateI;
			if ((stateI = unitStates[i]) >= 1 && stateI <= 3)
			{
				for (int j = i + 1; j < MAX_UNITS; j++)
				{
					int stateJ;
					int dist;
					if ((stateJ = unitStates[j]) >= 1 && stateJ <= 3
						&& (dist = approxDistance(unitX[i] - unitX[j], unitY[i] - unitY[j])) < (unitRadius << 8) * 5)
					{
						int reachA = unitRadius * reachFactors[unitTypes[i]];
						int reachB = unitRadius * reachFactors[unitTypes[j]];

						if (dist < reachA)
						{
							unitPriorities[i] += 60;
						}
						else if (dist < reachA * 2)
						{
							unitPriorities[i] += 35;
						}
						else if (dist < reachA * 3)
						{
							unitPriorities[i] += 13;
						}

						if (dist < reachB)
						{
							unitPriorities[j] += 60;
						}
						else if (dist < reachB * 2)
						{
							unitPriorities[j] += 35;
						}
						else if (dist < reachB * 3)
						{
							unitPriorities[j] += 13;
						}
					}
				}
			}
		}

		updatePopups();

		MainGameScreen.setSoftLabels(0, 0);
	}

	// Packs the held direction keys into bits: 1 up, 2 right, 4 down, 8 left.
	private static int readInput(boolean current)
	{
		int result = 0;
		int keys;
		// current picks pressedKeys, otherwise currentKeys is read.
		if (((keys = current ? MainGameScreen.pressedKeys : MainGameScreen.currentKeys) & 0x10001) != 0)
		{
			result = 8;
		}
		if ((keys & 0x40002) != 0)
		{
			result |= 2;
		}
		if ((keys & 0x4004) != 0)
		{
			result |= 1;
		}
		if ((keys & 0x100008) != 0)
		{
			result |= 4;
		}
		// The last four masks set two bits at once: 9 up-left, 3 up-right, 12 down-left, 6
		// down-right.
		if ((keys & 0x2000) != 0)
		{
			result |= 9;
		}
		if ((keys & 0x8000) != 0)
		{
			result |= 3;
		}
		if ((keys & 0x80000) != 0)
		{
			result |= 12;
		}
		if ((keys & 0x200000) != 0)
		{
			result |= 6;
		}

		return result;
	}


	private void updateUnit(int i)
	{
		switch (unitStates[i])
		{
			case 3:
			{
				int speed;
				// Unit speed is scaled by option 7 over 256 and tripled while the launch cooldown
				// lasts.
				int v = (speed = moveSpeeds[unitTypes[i]]) * MenuScreen.optionValue(7) >> 8;
				if (unitCooldowns[i] > 0)
				{
					v *= 3;
					unitCooldowns[i] -= MainGameScreen.frameDelta;
				}
				setVelocity(v, unitAngles[i]);
				unitX[i] += dxScale;
				unitY[i] += dyScale;

				// The margin is two unit radii. Moving outward inside it mirrors the heading on
				// that axis, e.g. heading left at the left edge turns it to the right.
				int margin = unitRadius << 9;

				if (unitX[i] < margin && dxScale < 0)
				{
					unitAngles[i] = angleTo(-dxScale, dyScale);
				}
				if (unitX[i] > (MainGameScreen.screenWidth << 8) - margin && dxScale > 0)
				{
					unitAngles[i] = angleTo(-dxScale, dyScale);
				}
				if (unitY[i] < margin && dyScale < 0)
				{
					unitAngles[i] = angleTo(dxScale, -dyScale);
				}
				if (unitY[i] > (MainGameScreen.screenHeight << 8) - margin && dyScale > 0)
				{
					unitAngles[i] = angleTo(dxScale, -dyScale);
				}
				break;
			}

			case 5:
				// Held units return to idle once the plane is leaving or gone.
				if (phaseState == 5 || phaseState == 0)
				{
					setUnitState(i, 1);
				}
				break;

			case 6:
				// After 1500 ms the slot frees and the loss counts: liveUnits and waveCount drop
				// and the rescue streak resets.
				unitHealth[i] -= MainGameScreen.frameDelta;
				if (unitHealth[i] <= 0)
				{
					unitStates[i] = 0;
					CareerData.lostTotal++;
					liveUnits--;
					waveCount--;
					streak = 0;
				}
				break;

			default:
				break;
		}

		// Crossing 100 in either direction switches between states 1 and 2, and so between their
		// animations.
		if (unitPriorities[i] >= 100 && unitStates[i] == 1)
		{
			setUnitState(i, 2);
		}
		else if (unitPriorities[i] < 100 && unitStates[i] == 2)
		{
			setUnitState(i, 1);
		}

		updateAnim(i);

		// Age is frozen while a squad carries the unit.
		if (unitStates[i] != 4)
		{
			unitAges[i] += MainGameScreen.frameDelta;
		}
	}

	private void setUnitState(int i, int state)
	{
		// Re-entering the same state does nothing, so the running animation is not restarted.
		if (unitStates[i] == state)
		{
			return;
		}

		unitStates[i] = state;
		int type = unitTypes[i];

		switch (state)
		{
			case 1:
			case 4:
				// AppInfo.allowBuy selects the second set of animation tables for every state.
				if (AppInfo.allowBuy)
				{
					unitAnimSeqs[i] = shapeTablesD[type];
				}
				else
				{
					unitAnimSeqs[i] = shapeTablesA[type];
				}
				break;

			case 2:
			case 5:
			case 6:
				if (AppInfo.allowBuy)
				{
					unitAnimSeqs[i] = shapeTablesE[type];
				}
				else
				{
					unitAnimSeqs[i] = shapeTablesB[type];
				}
				break;

			case 3:
				if (AppInfo.allowBuy)
				{
					unitAnimSeqs[i] = shapeTablesF[type];
				}
				else
				{
					unitAnimSeqs[i] = shapeTablesC[type];
				}
				break;

			default:
				break;
		}

		// With the timer at 0, the call below reads the new script's first frame at once.
		animPos[i] = 0;
		animTimers[i] = 0;
		updateAnim(i);
	}

	// Steps the unit's animation script; flagged entries set the sprite or spawn a popup.
	private void updateAnim(int i)
	{
		int[] seq = unitAnimSeqs[i];
		int delta = MainGameScreen.frameDelta;

		// Dying units, and units in their launch boost, animate twice as fast.
		if (unitStates[i] == 6)
		{
			delta <<= 1;
		}
		if (unitStates[i] == 3 && unitCooldowns[i] > 0)
		{
			delta <<= 1;
		}

		animTimers[i] -= delta;
		if (animTimers[i] <= 0)
		{
			// Each frame shows for 120 ms; flagged entries are handled inside the loop and take no
			// time.
			animTimers[i] = 120;
			int pos = animPos[i];
			boolean done = false;

			while (!done)
			{
				int code;
				// A negative entry loops the script back to its start.
				if ((code = seq[pos++]) < 0)
				{
					pos = 0;
					continue;
				}

				if ((code & 0x10000) != 0)
				{
					animFrames[i] = code & ~0x10000;
					// With variant bit 0x0010 set, sprites 41 and 42 are drawn as 40.
					if ((BoxALMidlet.variantFlags & 0x0010) == 0x0010
						&& (animFrames[i] == 41 || animFrames[i] == 42))
					{
						animFrames[i] = 40;
					}
					continue;
				}

				if ((code & 0x200000) != 0)
				{
					// This entry starts popup 7 at the unit's pixel position.
					queuePopup(7, unitX[i] >> 8, unitY[i] >> 8);
					continue;
				}

				animCodes[i] = code;
				done = true;
			}

			animPos[i] = pos;
		}
	}

	private void rescueUnit(int i, int points)
	{
		unitStates[i] = 0;
		score += points;
		rescueCount++;
		liveUnits--;
		if (lockedUnit == i)
		{
			lockedUnit = -1;
		}

		CareerData.rescuedTotal++;
		streak++;
		if (streak > CareerData.bestStreak)
		{
			CareerData.bestStreak = streak;
		}

		// Bonus grows near the end. For example, with maxUnits 10, rescue 7 or 8 gives 1, rescue 9
		// gives 2 and all 10 give 3.
		if (rescueCount == maxUnits)
		{
			bonusMult = 3;
		}
		else if (rescueCount == maxUnits - 1)
		{
			bonusMult = 2;
		}
		else if (rescueCount >= maxUnits - 3)
		{
			bonusMult = 1;
		}
	}

	private void explodeUnit(int i)
	{
		if (selectedUnit == i)
		{
			clearSelection();
		}

		setUnitState(i, 6);
		unitHealth[i] = 1500;
		queuePopup(1, unitX[i] >> 8, unitY[i] >> 8);

		// Odd unit types play sound 8, even types sound 7.
		int sound = 7;
		if ((unitTypes[i] & 1) == 1)
		{
			sound = 8;
		}
		SoundManager.playSfx(sound);
	}

	private void updateSquad(int i)
	{
		int type = squadTypes[i];
		// Shifted so setVelocity gets speed in position units per 1024 ms.
		int speed = squadSpeeds[type] << 8;
		boolean offScreen = false;
		boolean doMove = false;

		switch (squadStates[i])
		{
			case 1:
				doMove = true;
				break;

			case 2:
				followWaypoints(i);
				doMove = true;
				break;

			case 3:
				// Escaping squads fly at triple speed toward the edge chosen by escapeEdge.
				speed *= 3;
				escapeEdge(i);
				doMove = true;
				break;

			case 4:
				moveToPoint(i);
				break;

			case 5:
				// Unloading: once squadTimers runs out, each carried unit is rescued for 15 points
				// if the squad was full and 5 otherwise. The squad then turns around to leave the
				// zone.
				speed = 0;
				squadTimers[i] -= MainGameScreen.frameDelta;
				if (squadTimers[i] > 0)
				{
					break;
				}

				if (squadLoaded[i] > 0)
				{
					int reason = 5;
					if (squadLoaded[i] == squadCapacities[squadTypes[i]])
					{
						reason = 15;
					}

					for (int j = 0; j < MAX_UNITS; j++)
					{
						if (unitStates[j] == 4 && unitTargets[j] == i)
						{
							rescueUnit(j, reason);
						}
					}
				}

				squadLoaded[i] = 0;
				squadAngles[i] = (squadAngles[i] + 2048) & 0xFFF;
				squadStates[i] = 6;
				pathLength[i] = 0;
				break;

			case 6:
				// Once the squad's centre leaves its zone, the zone is freed for other squads.
				if (!isInShield(i))
				{
					guideUsed[squadPolyIndex[i]] = false;
					squadStates[i] = 1;
				}
				doMove = true;
				break;

			case 7:
			{
				// Wreck: after 1800 ms any carried units drop back loose within a unitSize box
				// around the wreck, costing 10 points each.
				speed = 0;
				squadTimers[i] -= MainGameScreen.frameDelta;
				if (squadTimers[i] > 0)
				{
					break;
				}

				boolean hadUnits = false;

				if (squadLoaded[i] > 0)
				{
					for (int j = 0; j < MAX_UNITS; j++)
					{
						if (unitStates[j] == 4 && unitTargets[j] == i)
						{
							setUnitState(j, 1);
							unitX[j] = squadX[i] - (unitSize << 7)
								+ MainGameScreen.randomScaled(unitSize << 8);
							unitY[j] = squadY[i] - (unitSize << 7)
								+ MainGameScreen.randomScaled(unitSize << 8);
							score -= 10;
							hadUnits = true;
						}
					}
				}

				queuePopup(6, squadX[i] >> 8, squadY[i] >> 8);
				squadStates[i] = 0;
				pathLength[i] = 0;

				if (hadUnits)
				{
					SoundManager.playSfx(5);
				}
				break;
			}

			default:
				break;
		}

		if (doMove)
		{
			// The selected squad holds still while its route is drawn with keys.
			if (touchState == 4 && i == selectedSquad)
			{
				speed = 0;
			}

			setVelocity(speed, squadAngles[i]);
			squadX[i] += dxScale;
			squadY[i] += dyScale;

			int unit = unitSize << 8;
			int maxX = MainGameScreen.screenWidth << 8;
			int maxY = MainGameScreen.screenHeight << 8;

			// A free-flying squad that crosses an edge while moving outward switches to escape and
			// speeds up for the rest of its exit.
			if (squadStates[i] == 1)
			{
				boolean exiting = false;
				if (squadX[i] < 0 && dxScale < 0)
				{
					exiting = true;
				}
				if (squadX[i] > maxX && dxScale > 0)
				{
					exiting = true;
				}
				if (squadY[i] < 0 && dyScale < 0)
				{
					exiting = true;
				}
				if (squadY[i] > maxY && dyScale > 0)
				{
					exiting = true;
				}
				if (exiting)
				{
					squadStates[i] = 3;
				}
			}

			// Counts as gone only once more than unitSize pixels beyond an edge.
			if (squadX[i] < -unit)
			{
				offScreen = true;
			}
			if (squadX[i] > maxX + unit)
			{
				offScreen = true;
			}
			if (squadY[i] < -unit)
			{
				offScreen = true;
			}
			if (squadY[i] > maxY + unit)
			{
				offScreen = true;
			}
		}

		if (offScreen)
		{
			if (selectedSquad == i)
			{
				clearSelection();
			}

			// Maps with landing zones don't rescue at the edge. A loaded squad re-enters from a
			// new random edge, retrying until placeSquad finds an unblocked spot, and keeps its
			// cargo.
			if (helpShown && squadLoaded[i] > 0)
			{
				while (!placeSquad(i))
				{
				}

				pathLength[i] = 0;
				return;
			}

			// Elsewhere, flying off screen delivers the cargo with the same 15 or 5 points as
			// unloading.
			if (squadLoaded[i] > 0)
			{
				int reason = 5;
				if (squadLoaded[i] == squadCapacities[squadTypes[i]])
				{
					reason = 15;
				}

				for (int j = 0; j < MAX_UNITS; j++)
				{
					if (unitStates[j] == 4 && unitTargets[j] == i)
					{
						rescueUnit(j, reason);
					}
				}
			}

			squadStates[i] = 0;
			pathLength[i] = 0;
		}
	}

	// Turns the squad toward its next waypoint, skipping points already reached or passed.
	private void followWaypoints(int i)
	{
		int count = pathLength[i];
		int idx = pathIndex[i];

		// An empty or finished route drops the squad back to free flight.
		if (count == 0 || idx >= count)
		{
			squadStates[i] = 1;
			pathLength[i] = 0;
			return;
		}

		int x = squadX[i];
		int y = squadY[i];
		int angle = squadAngles[i];
		int wx = pathXs[i][idx];
		int wy = pathYs[i][idx];
		int wa = pathAngles[i][idx];

		// A waypoint is reached within 16 pixels (4096), or once the squad is past it, meaning the
		// direction from waypoint to squad lies within a quarter turn of the waypoint's heading.
		boolean close = false;
		if (approxDistance(wx - x, wy - y) < 4096)
		{
			close = true;
		}
		else
		{
			int diff;
			int rel;
			if ((rel = (diff = angleTo(x - wx, y - wy) - wa) & 0xFFF) <= 1024
				|| rel >= 3072)
			{
				close = true;
			}
		}

		if (close)
		{
			// At most one waypoint is dropped per frame; reaching past the last one ends the
			// route.
			if (++idx >= count)
			{
				squadStates[i] = 1;
				pathLength[i] = 0;
				return;
			}

			pathIndex[i] = idx;
			wx = pathXs[i][idx];
			wy = pathYs[i][idx];
		}

		int diff = (angleTo(wx - x, wy - y) - angle) & 0xFFF;

		int type = squadTypes[i];
		int maxStep;
		int baseStep;
		// squadStepLimit << 3, scaled by option 10 over 256, is heading units per 1024 ms. For
		// example, 32 << 3 = 256 at option 256 with frameDelta 50 allows 12 units this frame.
		int turn = (maxStep = (baseStep = squadStepLimit[type] << 3) * MenuScreen.optionValue(10) >> 8)
			* MainGameScreen.frameDelta >> 10;
		// Below 2048 the shorter turn is clockwise; above it, the difference is made negative so
		// the clamp turns the other way.
		if (diff < 2048)
		{
			if (diff > turn)
			{
				diff = turn;
			}
		}
		else
		{
			diff -= 4096;
			if (diff < -turn)
			{
				diff = -turn;
			}
		}

		squadAngles[i] = (angle + diff) & 0xFFF;
	}

	private void moveToPoint(int i)
	{
		int[] shape = shapeRings[squadTypes[i]];
		// The first shape pair is the squad's lead circle: its offset ahead of the centre and its
		// radius.
		int ringA = shape[0];
		int ringB = shape[1];

		int idx = squadPolyIndex[i];
		int base = idx * 5;
		int x1 = guideLines[base + 0];
		int y1 = guideLines[base + 1];
		int x2 = guideLines[base + 2];
		int y2 = guideLines[base + 3];
		int mode = guideLines[base + 4];
		int cx = (x1 + x2) >> 1;
		int cy = (y1 + y2) >> 1;

		// The stop point is the zone centre moved to ringA + ringB inside the edge the zone
		// heading faces. Heading 0 stops that far below the top, heading 1024 that far left of the
		// right edge, and so on.
		int len = ringA + ringB;
		switch (mode)
		{
			case 0:
				cy = y1 + len;
				break;
			case 1024:
				cx = x2 - len;
				break;
			case 2048:
				cy = y2 - len;
				break;
			case 3072:
				cx = x1 + len;
				break;
			default:
				break;
		}

		int step;
		// Each axis moves on its own by up to 60 pixels per 1024 ms at scale 256. It snaps when
		// closer than one step, so both axes land exactly on the stop point.
		int maxStep = (step = 60 * LevelRenderer.hudData[3]) * MainGameScreen.frameDelta >> 10;
		int dx = cx - squadX[i];
		int dy = cy - squadY[i];

		if (dx > 0)
		{
			if (dx < maxStep)
			{
				squadX[i] = cx;
			}
			else
			{
				squadX[i] += maxStep;
			}
		}
		else if (dx < 0)
		{
			if (dx > -maxStep)
			{
				squadX[i] = cx;
			}
			else
			{
				squadX[i] -= maxStep;
			}
		}

		if (dy > 0)
		{
			if (dy < maxStep)
			{
				squadY[i] = cy;
			}
			else
			{
				squadY[i] += maxStep;
			}
		}
		else if (dy < 0)
		{
			if (dy > -maxStep)
			{
				squadY[i] = cy;
			}
			else
			{
				squadY[i] -= maxStep;
			}
		}

		int da;
		// Turns 128 units a frame toward the zone heading; within 64 on either side, or more than
		// a quarter turn off, it snaps straight to it.
		if ((da = (mode - squadAngles[i]) & 0xFFF) > 64 && da < 1024)
		{
			squadAngles[i] += 128;
		}
		else if (da < 4032 && da > 3072)
		{
			squadAngles[i] -= 128;
		}
		else
		{
			squadAngles[i] = mode;
		}

		squadAngles[i] &= 0xFFF;

		// Arrival starts the 2000 ms unload.
		if (squadX[i] == cx && squadY[i] == cy)
		{
			squadStates[i] = 5;
			squadTimers[i] = 2000;
		}
	}

	// Wrecks a squad, or the helicopter when i is negative.
	private void retreat(int i)
	{
		int x;
		int y;

		if (i < 0)
		{
			// Helicopter: wreck for 1800 ms, hide the strike cursor and drop any cursor control
			// state.
			phase = 4;
			phaseTimer = 1800;
			x = this.targetX;
			y = this.targetY;
			moveTimer = 0;
			if (touchState == 5 || touchState == 8)
			{
				touchState = 0;
			}
		}
		else
		{
			// Squad: wreck state for 1800 ms; updateSquad frees it and drops its cargo afterwards.
			squadStates[i] = 7;
			squadTimers[i] = 1800;
			x = squadX[i];
			y = squadY[i];
		}

		// The helicopter is selection index 5, as in selectInDirection and getSquadX.
		if (selectedSquad == (i < 0 ? 5 : i))
		{
			clearSelection();
		}

		queuePopup(5, x >> 8, y >> 8);
	}

	// Turns the squad toward the nearest unblocked screen edge.
	private void escapeEdge(int i)
	{
		int best = 999999999;
		int bestAngle = 0;

		// Compares pixel distances to each edge whose border point on the squad's row or column is
		// free of terrain. A later edge wins only when strictly closer.
		int x = squadX[i] >> 8;
		int y = squadY[i] >> 8;

		if (!isBlocked(0, y, unitSize))
		{
			best = x;
			bestAngle = 3072;
		}
		int d;
		if (!isBlocked(MainGameScreen.screenWidth, y, unitSize)
			&& (d = MainGameScreen.screenWidth - x) < best)
		{
			best = d;
			bestAngle = 1024;
		}
		if (!isBlocked(x, 0, unitSize) && y < best)
		{
			best = y;
			bestAngle = 0;
		}
		int d2;
		if (!isBlocked(x, MainGameScreen.screenHeight, unitSize)
			&& (d2 = MainGameScreen.screenHeight - y) < best)
		{
			bestAngle = 2048;
		}

		// Escaping drops any route; the heading moves at most 256 units per frame toward the
		// chosen edge.
		pathLength[i] = 0;
		int delta;
		if ((delta = (bestAngle - squadAngles[i]) & 0xFFF) < 2048)
		{
			if (delta > 256)
			{
				delta = 256;
			}
		}
		else
		{
			delta -= 4096;
			if (delta < -256)
			{
				delta = -256;
			}
		}

		squadAngles[i] = (squadAngles[i] + delta) & 0xFFF;
	}

	private void updatePhase()
	{
		if (phase == 1)
		{
			phaseTimer -= MainGameScreen.frameDelta;
			// Flying in: over 2000 ms the helicopter rises from 4 × unitSize below its rest
			// height, H - 2 × unitSize, up to it.
			int y = phaseTimer * (unitSize << 2) / 2000;
			if (phaseTimer <= 0)
			{
				phase = 2;
				// moveCounter 1 lets updateRally start arming the cursor on the next frame.
				moveCounter = 1;
				y = 0;
			}
			targetY = MainGameScreen.screenHeight - (unitSize << 1) + y << 8;
		}

		if (phase == 3)
		{
			// Shaking lasts 2000 ms, then the helicopter is available again.
			phaseTimer -= MainGameScreen.frameDelta;
			if (phaseTimer <= 0)
			{
				phase = 2;
			}
		}

		if (phase == 4)
		{
			phaseTimer -= MainGameScreen.frameDelta;
			// The wreck lasts 1800 ms, then a popup marks where it disappeared.
			if (phaseTimer <= 0)
			{
				phase = 0;
				queuePopup(6, targetX >> 8, targetY >> 8);
			}
		}
	}

	private void updateRally()
	{
		// Reloading: when moveCounter runs out, the cursor appears at the helicopter with
		// moveTimer 10.
		if (moveTimer == 0)
		{
			moveCounter -= MainGameScreen.frameDelta;
			if (moveCounter <= 0)
			{
				moveTimer = 10;
				moveCounter = 50;
				moveX = targetX;
				moveY = targetY;
			}
		}
		else if (moveTimer > 2)
		{
			// Arming: one step per 50 ms from 10 down to 2, where the cursor waits to be grabbed.
			moveCounter -= MainGameScreen.frameDelta;
			if (moveCounter <= 0)
			{
				moveTimer--;
				moveCounter = 50;
			}
		}
	}

	private void fire()
	{
		SoundManager.playSfx(3);

		// Testing the cursor point (radius 1) against the plane's shape. A hit knocks its heading
		// 256 units to a random side and sends it away; in endless mode each hit also takes 10 off
		// timeLeft, and the hit that reaches 0 makes the plane crash.
		if (hitsShape(pathPoints, startX, startY, startAngle, moveX, moveY, 1))
		{
			queuePopup(0, moveX >> 8, moveY >> 8);

			if (MainGameScreen.randomScaled(2) == 0)
			{
				startAngle += 256;
			}
			else
			{
				startAngle -= 256;
			}

			startAngle &= 0xFFF;

			if (endless)
			{
				timeLeft -= 10;
				if (timeLeft < 0)
				{
					timeLeft = 0;
				}
			}

			if (timeLeft == 0)
			{
				setPhase(6);
			}
			else
			{
				setPhase(5);
			}

		}
		else
		{
			int c1;
			// A miss explodes the nearest active unit if it lies within one unit radius of the
			// cursor.
			if ((c1 = findUnitInDirection(moveX, moveY, 0)) >= 0
				&& approxDistance(unitX[c1] - moveX, unitY[c1] - moveY) < unitRadius << 8)
			{
				explodeUnit(c1);
			}
		}

		// Firing always empties the cursor and starts a 4000 ms reload counted by updateRally.
		moveTimer = 0;
		moveCounter = 4000;
	}

	private void updateCommand()
	{
		int limit = 10000;

		switch (phaseState)
		{
			case 0:
			{
				// Marked units speed the countdown up. From 65535 it takes about 21.8 s at 3 per
				// ms, but about 13.1 s with two marked units.
				int drain = 3 + visibleCount;
				missionTimer -= drain * MainGameScreen.frameDelta;
				// If planMissionRoute finds its start blocked, phaseState stays 0 with the timer
				// at 0, so the next frame tries again.
				if (missionTimer <= 0)
				{
					missionTimer = 0;
					planMissionRoute();
					break;
				}
				// Returns before the movement code, so a waiting plane does not move.
				return;
			}

			case 1:
			{
				int dist;
				// hitRadius << 10 is four hit radii in position units.
				if ((dist = approxDistance(startX - targetTX, startY - targetTY))
					< hitRadius << 10)
				{
					if (endless)
					{
						setPhase(2);
						break;
					}

					int c1;
					// Locks the nearest active unit within one hit radius of the aim point and
					// stops it, unless swimmersSafe is set.
					if ((c1 = findUnitInDirection(targetTX, targetTY, 0)) >= 0
						&& !CareerData.swimmersSafe
						&& approxDistance(unitX[c1] - targetTX, unitY[c1] - targetTY) < hitRadius << 8)
					{
						lockedUnit = c1;
						setUnitState(c1, 1);
						setPhase(2);
						if (selectedUnit == c1)
						{
							clearSelection();
						}
					}
				}
				break;
			}

			case 2:
			{
				// After 2000 ms the plane acts; from 1200 ms on, only the lower layer's effect
				// mode 2 applies.
				countdown -= MainGameScreen.frameDelta;
				if (countdown <= 0)
				{
					// Endless: each pass costs 10 endlessTime. At 0 the helicopter is wrecked,
					// otherwise it shakes; the plane then leaves.
					if (endless)
					{
						endlessTime -= 10;
						if (endlessTime <= 0)
						{
							endlessTime = 0;
							retreat(-1);
						}
						else
						{
							phase = 3;
							phaseTimer = 2000;
						}

						setPhase(5);
						break;
					}

					int next = 5;

					int state;
					// The plane jumps onto a locked unit that is still loose, taking state 4 when
					// its 8-direction frame is 0 and state 3 otherwise. effectPos keeps the
					// quadrant bits for drawing.
					if (lockedUnit >= 0
						&& (state = unitStates[lockedUnit]) != 4
						&& state != 6
						&& state != 0)
					{
						startX = unitX[lockedUnit];
						startY = unitY[lockedUnit];
						int packed = shapeAngle(startAngle, 8, false);
						effectPos = packed & 0xFF00;

						if ((packed & 0xFF) == 0)
						{
							next = 4;
						}
						else
						{
							next = 3;
						}

					}

					setPhase(next);
					break;
				}

				if (countdown <= 1200)
				{
					effectMode = 2;
				}
				break;
			}

			case 3:
			case 4:
				// States 3 and 4 keep the plane in place.
				limit = 0;
				break;

			case 5:
				// A leaving plane moves at 15000 rather than the default 10000.
				limit = 15000;
				break;

			case 6:
			{
				// Crashing: the plane stays put and puts out smoke popups on even frames until
				// countdown drops to 2500, then clears after 5000 ms in all.
				limit = 0;
				int sx = (startX >> 8) + MainGameScreen.randomScaled(hitRadius)
					- (hitRadius >> 1);
				int sy = (startY >> 8) + MainGameScreen.randomScaled(hitRadius)
					- (hitRadius >> 1);

				if (countdown > 2500 && (frameCounter & 1) == 0)
				{
					queuePopup(1, sx, sy);
				}

				countdown -= MainGameScreen.frameDelta;
				if (countdown <= 0)
				{
					phaseState = 0;
				}
				break;
			}

			default:
				break;
		}

		// Runs the plane script only if setPhase has not already advanced it this frame. Bit 1
		// hits the locked unit, wrecking the squad that carries it if there is one; bit 2 sends
		// the plane away.
		if (!frameDirty)
		{
			int m;
			if (((m = pollCommandBits()) & 1) != 0 && lockedUnit >= 0)
			{
				if (unitStates[lockedUnit] == 4)
				{
					retreat(unitTargets[lockedUnit]);
				}
				else
				{
					explodeUnit(lockedUnit);
				}
			}
			if ((m & 2) != 0)
			{
				setPhase(5);
			}
		}

		if (limit > 0)
		{
			setVelocity(limit, startAngle);
			startX += dxScale;
			startY += dyScale;

			int margin = unitSize << 8;
			int maxX = MainGameScreen.screenWidth << 8;
			int maxY = MainGameScreen.screenHeight << 8;

			boolean out = false;
			// Leaving the screen by more than unitSize pixels ends the pass and restarts the
			// countdown.
			if (startX < -margin)
			{
				out = true;
			}
			if (startX > maxX + margin)
			{
				out = true;
			}
			if (startY < -margin) { out = true; }
			if (startY > maxY + margin) { out = true; }
			if (out)
			{
				phaseState = 0;

				if (endless)
				{
					missionTimer = 5000;
				}
				else if (CareerData.currentIndex < 5)
				{
					// Early career missions wait longer, e.g. index 0 gets 65535 × 9 / 10 = 58981
					// and index 4 gets 32767.
					missionTimer = 65535 * (9 - CareerData.currentIndex) / 10;
				}
				else
				{
					missionTimer = 32767;
				}
			}
		}
	}

	private void setPhase(int state)
	{
		if (this.phaseState == state)
		{
			return;
		}

		int[] anim = null;
		this.phaseState = state;

		// States 2 and 6 also load their countdowns of 2000 and 5000 ms.
		switch (state)
		{
			case 1:
				anim = animTableS;
				effectMode = 0;
				break;
			case 2:
				anim = animTableS;
				countdown = 2000;
				effectMode = 1;
				break;
			case 3:
				anim = animTableT;
				effectMode = 0;
				break;
			case 4:
				anim = animTableU;
				effectMode = 0;
				break;
			case 5:
				anim = animTableS;
				effectMode = 1;
				break;
			case 6:
				anim = animTableS;
				countdown = 5000;
				effectMode = 2;
				break;
			default:
				break;
		}

		// Only a change of script restarts it, so states sharing animTableS keep playing. The poll
		// reads the first entries at once (animTicks is 0) and marks the frame so updateCommand
		// skips its own poll.
		if (currentAnim != anim)
		{
			currentAnim = anim;
			animIndex = 0;
			animTicks = 0;
			effectIdAlt = 0;
			effectId = 0;
			animPeriod = 250;
			pollCommandBits();
		}
	}

	// Advances the plane's animation script and returns the command bits it emitted.
	private int pollCommandBits()
	{
		int[] anim;
		if ((anim = currentAnim) == null)
		{
			return 0;
		}

		int result = 0;

		animTicks -= MainGameScreen.frameDelta;
		if (animTicks <= 0)
		{
			animTicks = animPeriod;
			int pos = animIndex;

			boolean done = false;
			while (!done)
			{
				int code;
				// Negative entries loop back to the start; the flagged kinds below take no time
				// and the loop runs on to the next entry.
				if ((code = anim[pos++]) < 0)
				{
					pos = 0;
					continue;
				}

				if ((code & 0x10000) != 0)
				{
					effectIdAlt = code & ~0x10000;
					continue;
				}

				if ((code & 0x40000) != 0)
				{
					effectId = code & ~0x40000;
					continue;
				}

				if ((code & 0x80000) != 0)
				{
					animPeriod = code & ~0x80000;
					continue;
				}

				if ((code & 0x400000) != 0)
				{
					// Command bits from several entries before a frame entry are ORed together.
					result |= code & ~0x400000;
					continue;
				}

				effectFrame = code;
				done = true;
			}

			this.animIndex = pos;
		}

		// effectFrameAlt cycles through 0..3 every 100 ms, apart from the script.
		frameTimer += MainGameScreen.frameDelta;
		if (frameTimer >= 100)
		{
			frameTimer = 0;
			effectFrameAlt++;
			if (effectFrameAlt >= 4)
			{
				effectFrameAlt = 0;
			}
		}

		frameDirty = true;
		return result;
	}


	private void clearSelection()
	{
		// Leaves dragX/dragY on the old selection so key navigation resumes from there.
		if (selectedUnit >= 0)
		{
			dragX = unitX[selectedUnit];
			dragY = unitY[selectedUnit];
			selectedUnit = -1;
		}
		if (selectedSquad >= 0)
		{
			dragX = getSquadX(selectedSquad);
			dragY = getSquadY(selectedSquad);
			selectedSquad = -1;
		}
		touchState = 0;
	}

	private void selectNearest(int x, int y)
	{
		int px = x << 8;
		int py = y << 8;

		int bestIdx = -1;
		int bestDist = 0x0FFFFFFF;
		int bestKind = 0;
		int dist;

		for (int i = 0; i < MAX_UNITS; i++)
		{
			// Pointer picks among active units, flying squads and a ready cursor, keeping
			// whichever is nearest overall.
			if (unitStates[i] >= 1 && unitStates[i] <= 3
				&& (dist = approxDistance(unitX[i] - px, unitY[i] - py)) < bestDist)
			{
				bestIdx = i;
				bestDist = dist;
				bestKind = 6;
			}
		}

		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if ((squadStates[i] == 1 || squadStates[i] == 2)
				&& (dist = approxDistance(squadX[i] - px, squadY[i] - py)) < bestDist)
			{
				bestIdx = i;
				bestDist = dist;
				bestKind = 7;
			}
		}

		// The cursor can only be grabbed when it is ready (moveTimer 2).
		if (moveTimer == 2 && (dist = approxDistance(moveX - px, moveY - py)) < bestDist)
		{
			bestDist = dist;
			bestKind = 8;
		}

		// Nothing is picked unless the winner is within hudData[7] pixels.
		if (bestDist < LevelRenderer.hudData[7] << 8)
		{
			switch (bestKind)
			{
				case 6:
					touchState = 6;
					selectedUnit = bestIdx;
					this.touchTX = x;
					this.touchTY = y;
					return;
				case 7:
					touchState = 7;
					selectedSquad = bestIdx;
					// Cleared so the first drag replaces the squad's old route instead of
					// extending it.
					drawingPath = false;
					this.touchTX = x;
					this.touchTY = y;
					break;
				case 8:
					touchState = 8;
					moveTimer = 1;
					return;
				default:
					break;
			}
		}
	}

	// Selects the closest unit or squad (index 5 is the helicopter) lying in the given key direction.
	private void selectInDirection(int x, int y, int dir)
	{
		int bestIdx = -1;
		int bestDist = 0x0FFFFFFF;
		int bestKind = 0;

		// With a direction the current selection is skipped so the search moves on; with dir 0
		// nothing is skipped.
		int skip = -1;
		if (dir != 0)
		{
			skip = selectedUnit;
		}
		for (int j = 0; j < MAX_UNITS; j++)
		{
			if (unitStates[j] >= 1 && unitStates[j] <= 3 && j != skip)
			{
				int dx = unitX[j] - x;
				int dy = unitY[j] - y;

				int adx = dx;
				if (dx < 0)
				{
					adx = -dx;
				}
				int ady = dy;
				if (dy < 0)
				{
					ady = -dy;
				}

				// Direction filters: 1, 2, 4 and 8 keep targets within 45 degrees of straight up,
				// right, down or left. The diagonals 3, 6, 9 and 12 keep a whole quadrant, e.g. 3
				// keeps anything up and to the right.
				switch (dir)
				{
					case 1:
						if (dy > 0 || adx > ady)
						{
							continue;
						}
						break;
					case 2:
						if (dx < 0 || ady > adx)
						{
							continue;
						}
						break;
					case 3:
						if (dy > 0 || dx < 0)
						{
							continue;
						}
						break;
					case 4:
						if (dy < 0 || adx > ady)
						{
							continue;
						}
						break;
					case 6:
						if (dy < 0 || dx < 0)
						{
							continue;
						}
						break;
					case 8:
						if (dx > 0 || ady > adx)
						{
							continue;
						}
						break;
					case 9:
						if (dy > 0 || dx > 0)
						{
							continue;
						}
						break;
					case 12:
						if (dy < 0 || dx > 0)
						{
							continue;
						}
						break;
					default:
						break;
				}

				int d;
				if ((d = approxDistance(adx, ady)) < bestDist)
				{
					bestIdx = j;
					bestDist = d;
					bestKind = 1;
				}
			}
		}

		skip = -1;
		if (dir != 0)
		{
			skip = selectedSquad;
		}
		// Runs one past the squads; index 5 is the helicopter, selectable only while it is
		// available.
		for (int j = 0; j <= MAX_SQUADRONS; j++)
		{
			int tx, ty;
			if (j == 5)
			{
				if (phase != 2)
				{
					continue;
				}
				tx = this.targetX;
				ty = this.targetY;
			}
			else
			{
				if (squadStates[j] != 1 && squadStates[j] != 2)
				{
					continue;
				}
				tx = squadX[j];
				ty = squadY[j];
			}

			if (j == skip)
			{
				continue;
			}

			int dx = tx - x;
			int dy = ty - y;

			int adx = dx;
			if (dx < 0)
			{
				adx = -dx;
			}
			int ady = dy;
			if (dy < 0)
			{
				ady = -dy;
			}

			switch (dir)
			{
				case 1:
					if (dy > 0 || adx > ady)
					{
						continue;
					}
					break;
				case 2:
					if (dx < 0 || ady > adx)
					{
						continue;
					}
					break;
				case 3:
					if (dy > 0 || dx < 0)
					{
						continue;
					}
					break;
				case 4:
					if (dy < 0 || adx > ady)
					{
						continue;
					}
					break;
				case 6:
					if (dy < 0 || dx < 0)
					{
						continue;
					}
					break;
				case 8:
					if (dx > 0 || ady > adx)
					{
						continue;
					}
					break;
				case 9:
					if (dy > 0 || dx > 0)
					{
						continue;
					}
					break;
				case 12:
					if (dy < 0 || dx > 0)
					{
						continue;
					}
					break;
				default:
					break;
			}

			int d;
			if ((d = approxDistance(adx, ady)) < bestDist)
			{
				bestIdx = j;
				bestDist = d;
				bestKind = 2;
			}
		}

		switch (bestKind)
		{
			case 1:
				// stashTarget runs before the selection changes so the marker glides from the old
				// one.
				stashTarget();
				touchState = 1;
				selectedUnit = bestIdx;
				selectedSquad = -1;
				return;
			case 2:
				stashTarget();
				touchState = 2;
				selectedUnit = -1;
				selectedSquad = bestIdx;
				break;
			default:
				break;
		}
	}

	/**
	 * Same filters as selectInDirection, over units only. Returns -1 when none qualifies; callers
	 * here pass dir 0, giving the nearest active unit.
	 */
	private int findUnitInDirection(int x, int y, int dir)
	{
		int bestIdx = -1;
		int bestDist = 0x0FFFFFFF;

		int skip = -1;
		if (dir != 0)
		{
			skip = selectedUnit;
		}
		for (int i = 0; i < MAX_UNITS; i++)
		{
			if (unitStates[i] >= 1 && unitStates[i] <= 3 && i != skip)
			{
				int dx = unitX[i] - x;
				int dy = unitY[i] - y;

				int adx = dx;
				if (dx < 0)
				{
					adx = -dx;
				}
				int ady = dy;
				if (dy < 0)
				{
					ady = -dy;
				}

				switch (dir)
				{
					case 1:
						if (dy > 0 || adx > ady)
						{
							continue;
						}
						break;
					case 2:
						if (dx < 0 || ady > adx)
						{
							continue;
						}
						break;
					case 3:
						if (dy > 0 || dx < 0)
						{
							continue;
						}
						break;
					case 4:
						if (dy < 0 || adx > ady)
						{
							continue;
						}
						break;
					case 6:
						if (dy < 0 || dx < 0)
						{
							continue;
						}
						break;
					case 8:
						if (dx > 0 || ady > adx)
						{
							continue;
						}
						break;
					case 9:
						if (dy > 0 || dx > 0)
						{
							continue;
						}
						break;
					case 12:
						if (dy < 0 || dx > 0)
						{
							continue;
						}
						break;
					default:
						break;
				}

				int d;
				if ((d = approxDistance(adx, ady)) < bestDist)
				{
					bestIdx = i;
					bestDist = d;
				}
			}
		}

		return bestIdx;
	}

	/**
	 * Index 5 reads the helicopter instead of a squad slot.
	 */
	private int getSquadX(int i)
	{
		if (i == 5)
		{
			return targetX;
		}
		return squadX[i];
	}

	private int getSquadY(int i)
	{
		if (i == 5)
		{
			return targetY;
		}
		return squadY[i];
	}

	private void cancelPlanning()
	{
		if (selectedUnit < 0)
		{
			return;
		}

		// Entering aiming also halts a unit that is still moving.
		touchState = 3;
		if (unitStates[selectedUnit] == 3)
		{
			setUnitState(selectedUnit, 1);
		}
	}

	// Combines the last few direction presses into one launch heading.
	private void recordCommand()
	{
		if (selectedUnit < 0)
		{
			return;
		}

		historyTimer -= MainGameScreen.frameDelta;
		int packed;
		if ((packed = readInput(true)) != 0)
		{
			// Shifts the four-entry history and puts the newest press first.
			for (int i = 2; i >= 0; i--)
			{
				commandHistory[i + 1] = commandHistory[i];
			}
			commandHistory[0] = packed;

			// Presses within 500 ms of the last one extend the combination, up to three presses; a
			// later press starts over.
			if (historyTimer >= 0)
			{
				historyCount++;
				if (historyCount > 3)
				{
					historyCount = 3;
				}
			}
			else
			{
				historyCount = 1;
			}

			historyTimer = 500;

			int[] bits = new int[4];
			int used = 0;
			// Walks presses newest first, taking at most three direction bits and stopping at the
			// first press that contradicts one already taken. bits[0..3] count up, right, down and
			// left.
			for (int i = 0; i < historyCount; i++)
			{
				int cmd = commandHistory[i];

				if (bitCounts[cmd] + used > 3)
				{
					break;
				}

				if ((cmd & 1) != 0)
				{
					if (bits[2] > 0)
					{
						break;
					}
					bits[0]++;
					used++;
				}
				if ((cmd & 2) != 0)
				{
					if (bits[3] > 0)
					{
						break;
					}
					bits[1]++;
					used++;
				}
				if ((cmd & 4) != 0)
				{
					if (bits[0] > 0)
					{
						break;
					}
					bits[2]++;
					used++;
				}
				if ((cmd & 8) != 0)
				{
					if (bits[1] > 0)
					{
						break;
					}
					bits[3]++;
					used++;
				}
			}

			int lastBit = -1;
			int litCount = 0;
			for (int i = 0; i < 4; i++)
			{
				if (bits[i] > 0)
				{
					litCount++;
					lastBit = i;
				}
			}

			int angle;
			if (litCount == 1)
			{
				// A single direction gives its quarter turn: up 0, right 1024, down 2048, left
				// 3072.
				angle = lastBit << 10;
			}
			else
			{
				int extra = 0;
				int a;
				int b;

				// Two directions are averaged. With left, up is counted as 4096 so the average
				// wraps correctly: left plus up gives (3072 + 4096) / 2 = 3584.
				if (bits[1] > 0)
				{
					a = 1024;
					bits[1]--;
				}
				else
				{
					a = 3072;
					extra = 4096;
					bits[3]--;
				}

				if (bits[0] > 0)
				{
					b = extra;
					bits[0]--;
				}
				else
				{
					b = 2048;
					bits[2]--;
				}

				angle = (a + b) >> 1;
				int next = -1;
				if (bits[0] > 0)
				{
					next = extra;
				}
				if (bits[1] > 0)
				{
					next = 1024;
				}
				if (bits[2] > 0)
				{
					next = 2048;
				}
				if (bits[3] > 0)
				{
					next = 3072;
				}
				// A remaining press pulls halfway again, e.g. left, up, up gives (3584 + 4096) / 2
				// = 3840.
				if (next >= 0)
				{
					angle = (angle + next) >> 1;
				}
			}

			launchAt(angle);
		}
	}

	private void launchAt(int angle)
	{
		if (selectedUnit < 0)
		{
			return;
		}

		// Launch keeps the unit boosted at triple speed for 2500 ms.
		unitAngles[selectedUnit] = angle;
		setUnitState(selectedUnit, 3);
		unitCooldowns[selectedUnit] = 2500;
	}

	private void beginDrawPath()
	{
		touchState = 4;
		lastDir = 0;
		// The route starts at the squad's position as corner 0.
		cornerXs[0] = pathEndX = squadX[selectedSquad];
		cornerYs[0] = pathEndY = squadY[selectedSquad];
		cornerCount = 1;
	}

	// Moves the path cursor with the keys; each change of direction stores a corner.
	private void trackPathInput()
	{
		int held;
		if ((held = readInput(false)) != lastDir)
		{
			// Each change of held direction after movement stores the cursor as a new corner and
			// rebuilds the route.
			if (lastDir != 0)
			{
				cornerXs[cornerCount] = pathEndX;
				cornerYs[cornerCount] = pathEndY;
				cornerCount++;

				commitPath();

				// After 16 corners drawing ends and the squad takes the route.
				if (cornerCount >= 16)
				{
					finishPath();
					touchState = 2;
				}
			}
			lastDir = held;
		}

		// The cursor moves 4 pixels (1024) per frame per held direction and stays at least one
		// pixel inside the screen.
		if (held != 0)
		{
			if ((held & 1) != 0)
			{
				pathEndY -= 1024;
				if (pathEndY < 256)
				{
					pathEndY = 256;
				}
			}
			if ((held & 4) != 0)
			{
				pathEndY += 1024;
				if (pathEndY > MainGameScreen.screenHeight - 1 << 8)
				{
					pathEndY = MainGameScreen.screenHeight - 1 << 8;
				}
			}
			if ((held & 8) != 0)
			{
				pathEndX -= 1024;
				if (pathEndX < 256)
				{
					pathEndX = 256;
				}
			}
			if ((held & 2) != 0)
			{
				pathEndX += 1024;
				if (pathEndX > MainGameScreen.screenWidth - 1 << 8)
				{
					pathEndX = MainGameScreen.screenWidth - 1 << 8;
				}
			}
		}
	}

	private void finishPath()
	{
		// A route sends the squad along it; without one it keeps flying free.
		if (pathLength[selectedSquad] > 0)
		{
			squadStates[selectedSquad] = 2;
			return;
		}
		squadStates[selectedSquad] = 1;
	}

	private void commitPath()
	{
		// The route is rebuilt from every corner each time, then smoothed twice.
		pathLength[selectedSquad] = 0;

		for (int i = 0; i < cornerCount - 1; i++)
		{
			addPathSegment(cornerXs[i], cornerYs[i], cornerXs[i + 1], cornerYs[i + 1]);
		}

		pathIndex[selectedSquad] = 0;
		smoothPath(selectedSquad);
		smoothPath(selectedSquad);
	}

	// Splits a segment into waypoints about 16 pixels apart and appends them to the selected squad's route.
	private void addPathSegment(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int ang = angleTo(dx, dy);
		int dist;
		int steps;

		// Example: a 40-pixel segment to the right has dx 10240, giving 2 steps of 20 pixels, with
		// waypoints at 20 and 40 pixels and heading 1024.
		if ((steps = (dist = approxDistance(dx, dy)) / 4096) < 1)
		{
			steps = 1;
		}

		int stepX = dx / steps;
		int stepY = dy / steps;
		int count = pathLength[selectedSquad];

		for (int i = 0; i < steps; i++)
		{
			x1 += stepX;
			y1 += stepY;

			// Points past ROUTE_POINTS are dropped.
			if (count < ROUTE_POINTS)
			{
				pathXs[selectedSquad][count] = x1;
				pathYs[selectedSquad][count] = y1;
				pathAngles[selectedSquad][count] = ang;
				count++;
			}
		}

		pathLength[selectedSquad] = count;
	}

	private void smoothPath(int i)
	{
		int n;
		if ((n = pathLength[i]) < 3)
		{
			return;
		}

		// Works from copies so each average uses unsmoothed neighbours.
		int[] xs = new int[n];
		int[] ys = new int[n];
		int[] as = new int[n];

		for (int j = 0; j < n; j++)
		{
			xs[j] = pathXs[i][j];
			ys[j] = pathYs[i][j];
			as[j] = pathAngles[i][j];
		}

		for (int j = 1; j < n - 1; j++)
		{
			// Interior points get a 1-2-1 weighted average; the two end points stay put.
			pathXs[i][j] = (xs[j - 1] + (xs[j] << 1) + xs[j + 1]) >> 2;
			pathYs[i][j] = (ys[j - 1] + (ys[j] << 1) + ys[j + 1]) >> 2;

			int a0 = as[j - 1];
			int a1;
			// Wrap handling, e.g. 4000 and 100: 100 becomes 4196, so the average is 4098, which
			// wraps to 2 rather than landing near 2050.
			if ((a1 = as[j + 1]) - a0 > 2048)
			{
				a0 += 4096;
			}
			if (a0 - a1 > 2048)
			{
				a1 += 4096;
			}
			pathAngles[i][j] = ((a0 + a1) >> 1) & 0xFFF;
		}
	}

	private void dragTo(int x, int y)
	{
		// A segment is added every time the finger has moved 16 pixels from the last point.
		if (approxDistance(x - this.touchTX, y - this.touchTY) >= 16)
		{
			if (!drawingPath)
			{
				pathLength[selectedSquad] = 0;
				pathIndex[selectedSquad] = 0;
				drawingPath = true;
			}

			addPathSegment(this.touchTX << 8, this.touchTY << 8, x << 8, y << 8);
			this.touchTX = x;
			this.touchTY = y;

			// A full route ends the drag and sends the squad on its way.
			if (pathLength[selectedSquad] >= ROUTE_POINTS)
			{
				endPath();
				drawingPath = false;
				touchState = 0;
			}
		}
	}

	private void endPath()
	{
		// A press that never dragged far enough leaves the squad's state unchanged.
		if (!drawingPath)
		{
			return;
		}

		squadStates[selectedSquad] = 2;
	}

	private void beginCommand()
	{
		touchState = 5;
		// moveTimer 1 with touchState 5 keeps render from firing the cursor on its own.
		moveTimer = 1;
		velX = 0;
		velY = 0;
	}

	// Moves the strike cursor with accelerating key input and decays the speed when released.
	private void updateCursor()
	{
		int held = readInput(false);

		// Acceleration per frame, e.g. frameDelta 64 gives 5. Reversing a direction zeroes that
		// axis first, and releasing it slows the axis by the same step down to 0.
		int step = 20 * MainGameScreen.frameDelta >> 8;
		int xSet = 0, ySet = 0;

		if ((held & 1) != 0)
		{
			if (velY > 0)
			{
				velY = 0;
			}
			velY -= step;
			ySet = 1;
		}
		if ((held & 4) != 0)
		{
			if (velY < 0)
			{
				velY = 0;
			}
			velY += step;
			ySet = 1;
		}
		if ((held & 8) != 0)
		{
			if (velX > 0)
			{
				velX = 0;
			}
			velX -= step;
			xSet = 1;
		}
		if ((held & 2) != 0)
		{
			if (velX < 0)
			{
				velX = 0;
			}
			velX += step;
			xSet = 1;
		}

		if (ySet == 0)
		{
			if (velY > 0)
			{
				velY -= step;
				if (velY < 0)
				{
					velY = 0;
				}
			}
			else if (velY < 0)
			{
				velY += step;
				if (velY > 0)
				{
					velY = 0;
				}
			}
		}
		if (xSet == 0)
		{
			if (velX > 0)
			{
				velX -= step;
				if (velX < 0)
				{
					velX = 0;
				}
			}
			else if (velX < 0)
			{
				velX += step;
				if (velX > 0)
				{
					velX = 0;
				}
			}
		}

		// Velocity is applied per millisecond of the frame, and the cursor stays at least one
		// pixel inside the screen.
		moveY += velY * MainGameScreen.frameDelta;
		if (moveY < 256)
		{
			moveY = 256;
		}
		if (moveY > MainGameScreen.screenHeight - 1 << 8)
		{
			moveY = MainGameScreen.screenHeight - 1 << 8;
		}

		moveX += velX * MainGameScreen.frameDelta;
		if (moveX < 256)
		{
			moveX = 256;
		}
		if (moveX > MainGameScreen.screenWidth - 1 << 8)
		{
			moveX = MainGameScreen.screenWidth - 1 << 8;
		}
	}


	private void resolveCollision(int i, int j)
	{
		if (squadStates[i] != 1 && squadStates[i] != 2)
		{
			return;
		}
		if (squadStates[j] != 1 && squadStates[j] != 2)
		{
			return;
		}

		int dist;
		// Quick rejection beyond two squad sizes (unitSize << 9).
		if ((dist = approxDistance(squadX[i] - squadX[j], squadY[i] - squadY[j]))
			> unitSize << 9)
		{
			return;
		}

		boolean hit = false;
		int[] shapeA = shapeRings[squadTypes[i]];
		int[] shapeB = shapeRings[squadTypes[j]];

		// A squad's first shape pair is its lead circle: ra ahead of its centre along the snapped
		// heading, with radius rb.
		int ra = shapeA[0];
		int rb = shapeA[1];
		int angA = snapAngle(squadAngles[i], UNIT_HALF_SIZE);
		int ox = ra * sinFixed(angA) >> 10;
		int oy = -(ra * cosFixed(angA)) >> 10;
		int ax = squadX[i] + ox;
		int ay = squadY[i] + oy;

		// Tests every circle of squad j against the lead circle of i, then the rest of i's circles
		// against the lead circle of j, so lead against lead is covered by the first pass.
		for (int k = 0; k < shapeB.length; k += 2)
		{
			int px = shapeB[k];
			int py = shapeB[k + 1];
			int angB = snapAngle(squadAngles[j], UNIT_HALF_SIZE);
			int qx = px * sinFixed(angB) >> 10;
			int qy = -(px * cosFixed(angB)) >> 10;
			int d;
			if ((d = approxDistance(squadX[j] + qx - ax,
					squadY[j] + qy - ay)) < rb + py)
			{
				hit = true;
				break;
			}
		}

		if (!hit)
		{
			int px = shapeB[0];
			int py = shapeB[1];
			int angB = snapAngle(squadAngles[j], UNIT_HALF_SIZE);
			int qx = px * sinFixed(angB) >> 10;
			int qy = -(px * cosFixed(angB)) >> 10;
			int bx = squadX[j] + qx;
			int by = squadY[j] + qy;

			for (int k = 2; k < shapeA.length; k += 2)
			{
				int sx = shapeA[k];
				int sy = shapeA[k + 1];
				int angA2 = snapAngle(squadAngles[i], UNIT_HALF_SIZE);
				int rx = sx * sinFixed(angA2) >> 10;
				int ry = -(sx * cosFixed(angA2)) >> 10;
				int d2;
				if ((d2 = approxDistance(squadX[i] + rx - bx,
						squadY[i] + ry - by)) < py + sy)
				{
					hit = true;
					break;
				}
			}
		}

		if (hit)
		{
			// Both squads are wrecked.
			retreat(i);
			retreat(j);
			SoundManager.playSfx(4);
		}
	}

	private void guardCollisionSquad(int i)
	{
		if (squadStates[i] != 1 && squadStates[i] != 2)
		{
			return;
		}
		// Only a helicopter that is flying in or available can be struck.
		if (phase != 1 && phase != 2)
		{
			return;
		}

		int dist;
		if ((dist = approxDistance(squadX[i] - targetX, squadY[i] - targetY))
			> unitSize << 9)
		{
			return;
		}

		int[] shape;
		int ra = (shape = shapeRings[squadTypes[i]])[0];
		int rb = shape[1];
		int angA = snapAngle(squadAngles[i], UNIT_HALF_SIZE);
		int ox = ra * sinFixed(angA) >> 10;
		int oy = -(ra * cosFixed(angA)) >> 10;
		int ax = squadX[i] + ox;
		int ay = squadY[i] + oy;
		int angT = snapAngle(targetAngle, UNIT_HALF_SIZE);

		// shapeRings[7] is the helicopter's outline, tested against the squad's lead circle.
		if (hitsShape(shapeRings[7], targetX, targetY, angT, ax, ay, rb))
		{
			retreat(i);
			retreat(-1);
			SoundManager.playSfx(4);
		}
	}

	private void engageUnit(int i, int j)
	{
		if (squadStates[i] != 1 && squadStates[i] != 2 && squadStates[i] != 3)
		{
			return;
		}

		int type = squadTypes[i];
		int limit = squadCapacities[type];
		if (squadLoaded[i] >= limit)
		{
			return;
		}

		if (unitStates[j] < 1 || unitStates[j] > 3)
		{
			return;
		}

		int dist;
		// Quick rejection beyond squad size plus unit radius.
		if ((dist = approxDistance(squadX[i] - unitX[j], squadY[i] - unitY[j]))
			> unitSize + unitRadius << 8)
		{
			return;
		}

		int angle = snapAngle(squadAngles[i], UNIT_HALF_SIZE);
		if (hitsShape(shapeRings[squadTypes[i]], squadX[i], squadY[i], angle,
				unitX[j], unitY[j], unitRadius << 8))
		{
			// Pickup: the unit is carried, its slot remembers the squad, its type fills the next
			// cargo slot, and the score rises by 10.
			setUnitState(j, 4);
			if (selectedUnit == j)
			{
				clearSelection();
			}

			unitTargets[j] = i;
			squadMembers[i][squadLoaded[i]] = unitTypes[j];
			squadLoaded[i]++;
			score += 10;

			SoundManager.playSfx(6);
		}
	}

	private void checkCapture(int i)
	{
		if (unitStates[i] < 1 || unitStates[i] > 3)
		{
			return;
		}

		if (isBlocked(unitX[i] >> 8, unitY[i] >> 8, unitRadius))
		{
			// On layouts 1 and 2, touching terrain rescues the unit for 10 points. Elsewhere the
			// unit bounces off along hitAngle in the moving state.
			if (mapIndex == 1 || mapIndex == 2)
			{
				rescueUnit(i, 10);
				if (selectedUnit == i)
				{
					clearSelection();
				}
				SoundManager.playSfx(6);
				return;
			}

			setUnitState(i, 3);
			unitAngles[i] = hitAngle;
		}
	}

	// Pushes a squad off the terrain and keeps it turning toward its current waypoint.
	private void steerTowardTarget(int i)
	{
		if (squadStates[i] != 1 && squadStates[i] != 2)
		{
			return;
		}

		int[] shape;
		int ra = (shape = shapeRings[squadTypes[i]])[0];
		// The radius is converted to whole pixels for isBlocked.
		int rb = shape[1] >> 8;

		int angA = snapAngle(squadAngles[i], UNIT_HALF_SIZE);
		int ox = ra * sinFixed(angA) >> 10;
		int oy = -(ra * cosFixed(angA)) >> 10;
		// When the lead point touches terrain, the squad is pushed one frame's travel along the
		// terrain's heading.
		if (isBlocked((squadX[i] + ox) >> 8, (squadY[i] + oy) >> 8, rb))
		{
			int speed;
			setVelocity(speed = squadSpeeds[squadTypes[i]] << 8, hitAngle);
			squadX[i] += dxScale;
			squadY[i] += dyScale;

			int count = pathLength[i];
			int ePos = pathIndex[i];
			if (count > 0 && ePos < count)
			{
				int target;
				int diff = (target = pathAngles[i][ePos]) - squadAngles[i] & 0xFFF;
				diff &= 0xFFF;
				int type = squadTypes[i];
				int limit;
				// Turns toward the current waypoint's heading at twice followWaypoints' rate,
				// starting from the snapped heading.
				int turn = (limit = squadStepLimit[type] << 4) * MainGameScreen.frameDelta >> 10;
				if (diff < 2048)
				{
					if (diff > turn)
					{
						diff = turn;
					}
				}
				else
				{
					diff -= 4096;
					if (diff < -turn)
					{
						diff = -turn;
					}
				}
				squadAngles[i] = (angA + diff) & 0xFFF;
			}
		}
	}

	// Claims a free landing zone when the squad's nose enters it heading roughly along the zone.
	private boolean enterShield(int i)
	{
		if (squadStates[i] != 1 && squadStates[i] != 2)
		{
			return false;
		}

		int[] shape;
		int ra = (shape = shapeRings[squadTypes[i]])[0];
		int angA = snapAngle(squadAngles[i], UNIT_HALF_SIZE);
		int ox = ra * sinFixed(angA) >> 10;
		int oy = -(ra * cosFixed(angA)) >> 10;
		int cx = squadX[i] + ox;
		int cy = squadY[i] + oy;

		// Only free zones can be claimed, checked in order 0 to 2.
		for (int k = 0; k < 3; k++)
		{
			if (guideUsed[k])
			{
				continue;
			}

			int base = k * 5;
			int x1 = guideLines[base + 0];
			int y1 = guideLines[base + 1];
			int x2 = guideLines[base + 2];
			int y2 = guideLines[base + 3];
			int ang = guideLines[base + 4];

			// A heading within 768 units (about 67 degrees) of the zone heading counts as entering
			// roughly along it.
			int rel = (squadAngles[i] - ang) & 0xFFF;
			if (cx >= x1 && cx < x2 && cy >= y1 && cy < y2
				&& (rel < 768 || rel > 3328))
			{
				if (rel < 768 || rel > 3328)
				{
					squadStates[i] = 4;
					squadPolyIndex[i] = k;
					guideUsed[k] = true;
				}

				return true;
			}
		}

		return false;
	}

	private boolean isInShield(int i)
	{
		int x = squadX[i];
		int y = squadY[i];
		int base = squadPolyIndex[i] * 5;
		int x1 = guideLines[base + 0];
		int y1 = guideLines[base + 1];
		int x2 = guideLines[base + 2];
		int y2 = guideLines[base + 3];

		// Uses the squad centre, not the lead point, so the squad has fully left before its zone
		// frees.
		if (x >= x1 && x < x2 && y >= y1 && y < y2)
		{
			return true;
		}
		return false;
	}

	private void alignHeading()
	{
		if (phaseState != 1 && phaseState != 5)
		{
			return;
		}

		// A plane touching terrain while approaching or leaving bends its heading halfway toward
		// the terrain heading, wrap handled as in smoothPath.
		if (isBlocked(startX >> 8, startY >> 8, hitRadius))
		{
			int a0 = this.startAngle;
			int a1;
			if ((a1 = this.hitAngle) - a0 > 2048)
			{
				a0 += 4096;
			}
			if (a0 - a1 > 2048)
			{
				a1 += 4096;
			}
			this.startAngle = ((a0 + a1) >> 1) & 0xFFF;
		}
	}

	// Tests a point circle against a rotated chain of (offset, radius) circles.
	private boolean hitsShape(int[] shape, int x0, int y0, int angle,
		int px, int py, int radius)
	{
		// Each pair is an offset ahead of (x0, y0) along the angle and a circle radius; a hit is
		// an approximate distance below the two radii added together.
		int count = shape.length >> 1;
		int idx = 0;

		for (int k = 0; k < count; k++)
		{
			int sx = shape[idx++];
			int sy = shape[idx++];
			int d;
			if ((d = approxDistance(
					x0 + (sx * sinFixed(angle) >> 10) - px,
					y0 + (-(sx * cosFixed(angle)) >> 10) - py))
				< sy + radius)
			{
				return true;
			}
		}

		return false;
	}

	private static void setVelocity(int speed, int angle)
	{
		int scaled;
		int step;
		// Speed is in position units per 1024 ms, scaled by hudData[3] / 256. Example: speed 10000
		// at scale 256 with frameDelta 50 at heading 1024 gives dx 488 (about 1.9 pixels) and dy
		// 0.
		dxScale = (step = (scaled = speed * LevelRenderer.hudData[3] >> 8) * MainGameScreen.frameDelta >> 10)
			* sinFixed(angle) >> 10;
		dyScale = -(step * cosFixed(angle)) >> 10;
	}

	private static int approxDistance(int dx, int dy)
	{
		if (dx < 0)
		{
			dx = -dx;
		}
		if (dy < 0)
		{
			dy = -dy;
		}

		int d;
		// Larger side plus half the smaller side: (3, 4) gives 5 exactly and (100, 100) gives 150
		// against a true 141, so it can run up to about 12 percent long.
		return d = dy > dx ? dy + (dx >> 1) : dx + (dy >> 1);
	}

	// Heading of a vector on a 4096-step circle, 0 pointing up.
	private static int angleTo(int dx, int dy)
	{
		int ax = dx, ay = dy;
		if (dx < 0)
		{
			ax = -ax;
		}
		if (dy < 0)
		{
			ay = -ay;
		}

		int angle;
		// Works in the octant where the smaller side over the larger is at most 1. For example (1,
		// 0) gives 0x400, (0, -1) gives 0 and (1, -1) gives 0x400 - 512 = 512.
		if (ax > ay)
		{
			int r = atanRatio(ay, ax);
			if (dy < 0)
			{
				r = -r;
			}
			if (dx > 0)
			{
				angle = 0x400 + r;
			}
			else
			{
				angle = 0xC00 - r;
			}
		}
		else
		{
			int r = atanRatio(ax, ay);
			if (dx < 0)
			{
				r = -r;
			}
			if (dy > 0)
			{
				angle = 0x800 - r;
			}
			else
			{
				angle = 0 + r;
			}
		}

		return angle & 0xFFF;
	}

	private static int atanRatio(int num, int den)
	{
		int ratio;
		int v;
		// Ratio with 10 fractional bits, at most 1024 because num never exceeds den here; the
		// halved table value is in heading units.
		return (v = atanLookup(ratio = (num << 10) / den)) >> 1;
	}

	static int sinFixed(int angle)
	{
		// Bits 10-11 pick the quadrant and the low 10 bits the position inside it. For example
		// sinFixed(512) is sinLookup(512) = 724, about 0.707 × 1024.
		int quadrant = (angle >> 10) & 3;
		int index = angle & 0x3FF;

		switch (quadrant)
		{
			case 0: return sinLookup(index);
			case 1: return sinLookup(0x3FF - index);
			case 2: return -sinLookup(index);
			case 3: return -sinLookup(0x3FF - index);
			default: return 0;
		}
	}

	static int cosFixed(int angle)
	{
		int quadrant = (angle >> 10) & 3;
		int index = angle & 0x3FF;

		switch (quadrant)
		{
			// Cosine is the sine read from the other end of the quadrant, with signs flipped per
			// quadrant.
			case 0: return sinLookup(0x3FF - index);
			case 1: return -sinLookup(index);
			case 2: return -sinLookup(0x3FF - index);
			case 3: return sinLookup(index);
			default: return 0;
		}
	}

	private static int sinLookup(int index)
	{
		// Linear interpolation between table points 32 apart, e.g. index 528 gives 724 + (759 -
		// 724) × 16 / 32 = 741.
		int i = index >> 5;
		int frac = index & 0x1F;
		int v = sinTable[i];
		if (frac > 0)
		{
			v += ((sinTable[i + 1] - v) * frac) >> 5;
		}
		return v;
	}

	private static int atanLookup(int index)
	{
		// Same interpolation as sinLookup over the arctangent table; index 1024 hits the last
		// entry with no fraction.
		int i = index >> 5;
		int frac = index & 0x1F;
		int v = atanTable[i];
		if (frac > 0)
		{
			v += ((atanTable[i + 1] - v) * frac) >> 5;
		}
		return v;
	}

	// Eased interpolation from a to b as t runs from 0 to span.
	private static int lerp(int a, int b, int t, int span)
	{
		int diff = b - a;
		if (t < 0)
		{
			t = 0;
		}
		if (t > span)
		{
			t = span;
		}

		int ratio;
		int eased;
		// Eases along a sine curve. t = span returns b, t = 0 returns a and half of span gives the
		// midpoint, so a timer running down glides from b to a.
		if ((ratio = (t << 10) / span) >= 512)
		{
			eased = 512 + (sinLookup((ratio - 512) << 1) >> 1);
		}
		else
		{
			eased = 512 - (sinLookup((512 - ratio) << 1) >> 1);
		}

		return a + ((diff * eased) >> 10);
	}

	/**
	 * White ring with tick marks, drawn as a fallback when the cursor sprites 85 or 86 are not
	 * loaded.
	 */
	private static void drawExplosion(Graphics graphics, int x, int y, int r, int w)
	{
		graphics.setColor(0xFF, 0xFF, 0xFF);
		graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
		graphics.drawLine(x - r - (w >> 1), y, x - r + (w >> 1), y);
		graphics.drawLine(x + r - (w >> 1), y, x + r + (w >> 1), y);
		graphics.drawLine(x, y - r - (w >> 1), x, y - r + (w >> 1));
		graphics.drawLine(x, y + r - (w >> 1), x, y + r + (w >> 1));
		graphics.drawLine(x, y - (w >> 1), x, y + (w >> 1));
		graphics.drawLine(x - (w >> 1), y, x + (w >> 1), y);
	}

	public final void render(Graphics graphics)
	{
		SpriteFrame floor = LevelRenderer.sprites[mapType];
		int tileW = floor.getFrameWidth();
		int tileH = floor.getFrameHeight();

		// Tiles the floor sprite over the whole screen.
		for (int y = 0; y < MainGameScreen.screenHeight; y += tileH)
		{
			for (int x = 0; x < MainGameScreen.screenWidth; x += tileW)
			{
				floor.draw(graphics, x, y, 0);
			}
		}

		// The plane's lower layer; it is drawn twice over when effectMode is 0.
		if (phaseState != 0 && effectIdAlt > 0 && effectMode < 2)
		{
			int x = (startX >> 8);
			int y = (startY >> 8);
			// shapeAngle with 16 steps gives the direction frame, and each direction has 8
			// animation frames selected by effectFrame.
			int packed = shapeAngle(startAngle, SPRITE_SIZE, false);
			int ph = packed & 0xFF00;
			int ang = (packed & 0xFF) * 8 + effectFrame;

			// With variant bit 0x0004 set, drawTrees draws the plane instead of its sprite.
			if ((BoxALMidlet.variantFlags & 0x0004) == 0x0004)
			{
				LevelRenderer.drawTrees(graphics, x, y, startAngle);
			}
			else
			{
				LevelRenderer.sprites[effectIdAlt].drawFrame(graphics, x, y, ang, ph);
				if (effectMode == 0)
				{
					LevelRenderer.sprites[effectIdAlt].drawFrame(graphics, x, y, ang, ph);
				}
			}
		}

		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if (squadStates[i] == 7)
			{
				int x = squadX[i] >> 8;
				int y = squadY[i] >> 8;
				// Wrecked squads use sprites 63 onward by type, below the other layers.
				int extra = 63 + squadTypes[i];
				int packed;
				int ang = (packed = shapeAngle(squadAngles[i], UNIT_HALF_SIZE, true)) & 0xFF;
				if (!BoxALMidlet.debugOn)
				{
					LevelRenderer.sprites[extra].drawFrame(graphics, x, y, ang, packed & 0xFF00);
				}
			}
		}

		if (phase == 4)
		{
			int x = targetX >> 8;
			int y = targetY >> 8;
			int packed;
			int ang = (packed = shapeAngle(targetAngle, UNIT_HALF_SIZE, true)) & 0xFF;
			if (!BoxALMidlet.debugOn)
			{
				LevelRenderer.sprites[70].drawFrame(graphics, x, y, ang, packed & 0xFF00);
			}
		}

		// Overlay tile 29, when loaded, is animated through frame scrollY.
		if (LevelRenderer.isTileLoaded(29))
		{
			SpriteFrame bgFrame = LevelRenderer.sprites[29];
			int bw = bgFrame.getFrameWidth();
			int bh = bgFrame.getFrameHeight();

			for (int y = 0; y < MainGameScreen.screenHeight; y += bh)
			{
				for (int x = 0; x < MainGameScreen.screenWidth; x += bw)
				{
					bgFrame.drawFrame(graphics, x, y, scrollY, 0);
				}
			}
		}

		drawPopups(graphics);

		// Edge decorations for the terrain layouts; the rotated layout draws the same pieces
		// turned.
		if (mirrored)
		{
			switch (mapIndex)
			{
				case 1:
				{
					SpriteFrame sf = LevelRenderer.sprites[20];
					int sw = sf.getFrameWidth();
					int sh = sf.getFrameHeight();
					for (int y = MainGameScreen.screenHeight - sw; y + sw >= 0; y -= sw)
					{
						sf.draw(graphics, MainGameScreen.screenWidth - sh, y, 6144);
					}
				}
				break;

				case 2:
				{
					SpriteFrame sf = LevelRenderer.sprites[21];
					int sw = sf.getFrameWidth();
					int sh = sf.getFrameHeight();
					sf.draw(graphics, MainGameScreen.screenWidth - sh, MainGameScreen.screenHeight - sw, 6144);
				}
				break;

				case 3:
				{
					if ((BoxALMidlet.variantFlags & 0x0002) == 0x0002)
					{
						SpriteFrame sf = LevelRenderer.sprites[23];
						int sw = sf.getFrameWidth();
						int sh = sf.getFrameHeight();
						sf.draw(graphics, MainGameScreen.screenWidth - sw - sh, 0, 0);
						sf.draw(graphics, MainGameScreen.screenWidth - sh, -sw + sh, 6144);
						sf.draw(graphics, MainGameScreen.screenWidth - sh, 0, 4096);
						sf.draw(graphics, MainGameScreen.screenWidth - sh, sw, 0);
						sf.draw(graphics, MainGameScreen.screenWidth - sh, sw - sh, 4096);
						sf.draw(graphics, MainGameScreen.screenWidth - sh, (sw << 1) - sh, 0);
					}
					else
					{
						SpriteFrame sf = LevelRenderer.sprites[22];
						int sh = sf.getFrameHeight();
						sf.draw(graphics, MainGameScreen.screenWidth - sh, 0, 6144);
					}
				}
				break;

				case 4:
				{
					int sw;
					int y = ((sw = LevelRenderer.sprites[23].getFrameWidth()) * 6) / 10;
					LevelRenderer.sprites[23].draw(graphics, 0, 0, 6144);
					LevelRenderer.sprites[24].draw(graphics, 0, y, 6144);
					int sh = LevelRenderer.sprites[25].getFrameHeight();
					LevelRenderer.sprites[25].draw(graphics, MainGameScreen.screenWidth - sh, 0, 6144);
				}
				break;

				default:
					break;
			}
		}
		else
		{
			switch (mapIndex)
			{
				case 1:
				{
					SpriteFrame sf = LevelRenderer.sprites[20];
					int sw = sf.getFrameWidth();
					for (int x = 0; x < MainGameScreen.screenWidth; x += sw)
					{
						sf.draw(graphics, x, MainGameScreen.screenHeight, 32);
					}
				}
				break;

				case 2:
				{
					SpriteFrame sf = LevelRenderer.sprites[21];
					sf.draw(graphics, 0, MainGameScreen.screenHeight, 32);
				}
				break;

				case 3:
				{
					SpriteFrame sf = LevelRenderer.sprites[22];
					sf.draw(graphics, MainGameScreen.screenWidth, MainGameScreen.screenHeight, 40);
				}
				break;

				case 4:
				{
					int sw;
					int y = ((sw = LevelRenderer.sprites[23].getFrameWidth()) * 6) / 10;
					LevelRenderer.sprites[23].draw(graphics, MainGameScreen.screenWidth, 0, 8);
					LevelRenderer.sprites[24].draw(graphics, MainGameScreen.screenWidth - y, 0, 8);
					LevelRenderer.sprites[25].draw(graphics, MainGameScreen.screenWidth, MainGameScreen.screenHeight, 40);
				}
				break;

				default:
					break;
			}
		}

		// The plane's upper layer. In states 3 and 4 it uses the stored quadrant bits and a plain
		// frame.
		if (phaseState != 0 && effectId > 0 && effectMode == 0)
		{
			int x = startX >> 8;
			int y = startY >> 8;
			int packed = shapeAngle(startAngle, SPRITE_SIZE, false);
			int ph = packed & 0xFF00;

			if (phaseState != 4 && phaseState != 3)
			{
				if (phaseState == 1)
				{
					// While approaching, sprite 35 adds 4 frames per direction cycled by
					// effectFrameAlt.
					int ang = (packed & 0xFF) * 4 + effectFrameAlt;
					LevelRenderer.sprites[35].drawFrame(graphics, x, y, ang, ph);
				}

				int ang = (packed & 0xFF) * 8 + effectFrame;
				if ((BoxALMidlet.variantFlags & 0x0004) == 0x0004)
				{
					LevelRenderer.drawTrees(graphics, x, y, startAngle);
				}
				else
				{
					LevelRenderer.sprites[effectId].drawFrame(graphics, x, y, ang, ph);
				}
			}
			else
			{
				LevelRenderer.sprites[effectId].drawFrame(graphics, x, y, effectFrame, effectPos);
			}
		}

		if (helpShown)
		{
			graphics.setColor(2139094911);

			// Each landing zone shows three arrows along its heading through its centre, spaced 16
			// pixels at scale 256.
			for (int i = 0; i < 3; i++)
			{
				int base = i * 5;
				int x1 = guideLines[base + 0] >> 8;
				int y1 = guideLines[base + 1] >> 8;
				int x2 = guideLines[base + 2] >> 8;
				int y2 = guideLines[base + 3] >> 8;
				int ang = guideLines[base + 4];
				int mx = (x1 + x2) >> 1;
				int my = (y1 + y2) >> 1;
				int dx = 0;
				int dy = 0;
				int len = (16 * LevelRenderer.hudData[3]) >> 8;

				if (ang != 0 && ang != 2048)
				{
					dx = len;
				}
				else
				{
					dy = len;
				}
				drawArrows(graphics, mx, my, ang);
				drawArrows(graphics, mx + dx, my + dy, ang);
				drawArrows(graphics, mx - dx, my - dy, ang);
			}
		}

		graphics.setColor(2139095039);

		// Route arrows are drawn from the next waypoint on.
		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if (squadStates[i] != 0)
			{
				for (int j = pathIndex[i]; j < pathLength[i]; j++)
				{
					drawArrows(graphics, pathXs[i][j] >> 8, pathYs[i][j] >> 8, pathAngles[i][j]);
				}
			}
		}

		for (int i = 0; i < MAX_UNITS; i++)
		{
			int x = unitX[i] >> 8;
			int y = unitY[i] >> 8;

			if (unitStates[i] != 0 && unitStates[i] != 4)
			{
				int frame = animFrames[i];
				int code = animCodes[i];
				// dirCounts and framesPerDir are indexed from sprite 39. The frame drawn is the
				// script code plus direction × frames per direction.
				int w = dirCounts[frame - 39];
				int h = framesPerDir[frame - 39];
				int ang = shapeAngle(unitAngles[i], w, false);

				// Idle units also get sprite 36 beneath them with the same frame.
				if (unitStates[i] == 1 || unitStates[i] == 2)
				{
					LevelRenderer.sprites[36].drawFrame(graphics, x, y,
						code + (ang & 0xFF) * h, ang & 0xFF00);
				}

				LevelRenderer.sprites[frame].drawFrame(graphics, x, y,
					code + (ang & 0xFF) * h, ang & 0xFF00);
			}
		}

		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if (squadStates[i] == 0 || squadStates[i] == 7)
			{
				continue;
			}

			int fl;
			int x = squadX[i] >> 8;
			int y = squadY[i] >> 8;
			int heading;
			int a1 = sinFixed(heading = snapAngle(squadAngles[i], UNIT_HALF_SIZE));
			int b1 = cosFixed(heading);

			int type = squadTypes[i];
			int sprite = 55 + type;
			int wanted;
			// A positive marker kind draws a spinning mark behind the squad at the rotated offset.
			if ((wanted = baseOffsets[type << 1]) > 0)
			{
				int mark = 38;
				if (wanted == 2)
				{
					mark = 37;
				}

				int sy;
				int sx = (sy = -baseOffsets[(type << 1) + 1]) * a1 >> 10;
				int syv = -(sy * b1) >> 10;
				LevelRenderer.sprites[mark].drawFrame(graphics, x + (sx >> 8), y + (syv >> 8),
					spinFrame, 0);
			}

			int a2;
			fl = (a2 = shapeAngle(squadAngles[i], UNIT_HALF_SIZE, true)) & 0xFF;
			if (BoxALMidlet.debugOn)
			{
				LevelRenderer.drawShapes(graphics, x, y, squadAngles[i],
					LevelRenderer.treeShapes[sprite - 55]);
			}
			else
			{
				LevelRenderer.sprites[sprite].drawFrame(graphics, x, y, fl, a2 & 0xFF00);
			}

			// Each cargo slot shows the carried unit's sprite, or the spinning empty mark (sprite
			// 75).
			int count = squadLoaded[i];
			int slots = squadCapacities[type];
			int[] offs = shapeOffsets[type];
			for (int j = 0; j < slots; j++)
			{
				int ox = offs[j << 1];
				int oy;
				// Rotates the slot offset by the snapped heading; the offsets are in position
				// units, hence the shift by 8.
				int rx = (oy = offs[(j << 1) + 1]) * a1 + ox * b1 >> 10;
				int ry = -(oy * b1) + ox * a1 >> 10;
				int px = x + (rx >> 8);
				int py = y + (ry >> 8);

				if (j < count)
				{
					int mem = squadMembers[i][j];
					int sprite2 = animTableZ[mem];
					if (AppInfo.allowBuy)
					{
						sprite2 = animTableD[mem];
					}
					LevelRenderer.sprites[sprite2].drawFrame(graphics, px, py, a2 & 0xFF, a2 & 0xFF00);
				}
				else
				{
					LevelRenderer.sprites[75].drawFrame(graphics, px + 0, py + 0,
						spinSeq[spinIndex], 0);
				}
			}
		}

		if (phase != 0 && phase != 4)
		{
			int x = targetX >> 8;
			int y = targetY >> 8;

			// The helicopter jitters by up to one pixel while shaking.
			if (phase == 3)
			{
				x += MainGameScreen.randomScaled(3) - 1;
				y += MainGameScreen.randomScaled(3) - 1;
			}

			if (BoxALMidlet.debugOn)
			{
				LevelRenderer.drawShapes(graphics, x, y, targetAngle,
					LevelRenderer.treeShapes[7]);
			}
			else
			{
				int a1 = shapeAngle(targetAngle, UNIT_HALF_SIZE, true);
				LevelRenderer.sprites[62].drawFrame(graphics, x, y, a1 & 0xFF, a1 & 0xFF00);
			}
		}

		// Recounts the marked units on every frame; updateCommand uses the count to speed the
		// plane countdown.
		visibleCount = 0;
		SpriteFrame marker = LevelRenderer.sprites[94];
		int markerH;
		int lift = (markerH = marker.getFrameHeight()) + (markerH >> 2);
		for (int i = 0; i < MAX_UNITS; i++)
		{
			if (unitStates[i] != 0 && unitStates[i] != 4 && unitPriorities[i] >= 100)
			{
				visibleCount++;
				marker.draw(graphics, unitX[i] >> 8, (unitY[i] >> 8) - lift, 1);
			}
		}

		LevelRenderer.sprites[89].draw(graphics, MainGameScreen.screenWidth, MainGameScreen.screenHeight, 40);

		Font font = LevelRenderer.labels[2];

		// Endless bars span a third of the screen width, e.g. endlessTime 50 fills half of one.
		if (endless)
		{
			short s = LevelRenderer.hudData[0];
			int fw = LevelRenderer.sprites[98].getFrameWidth();
			int barW = MainGameScreen.screenWidth / 3;

			int x1 = fw;
			LevelRenderer.sprites[98].draw(graphics, x1, s, 0);
			LevelRenderer.drawTiledRow(graphics, 100, x1 + fw, s, barW);
			LevelRenderer.drawTiledRow(graphics, 101, x1 + fw, s, endlessTime * barW / 100);

			int x2 = MainGameScreen.screenWidth - barW - (fw << 1);
			LevelRenderer.sprites[99].draw(graphics, x2, s, 0);
			LevelRenderer.drawTiledRow(graphics, 100, x2 + fw, s, barW);
			LevelRenderer.drawTiledRow(graphics, 102, x2 + fw, s, timeLeft * barW / 100);
		}
		else
		{
			int fh;
			int half = (fh = LevelRenderer.sprites[90].getFrameWidth()) >> 1;
			LevelRenderer.sprites[90].draw(graphics, half, half, 0);
			int y = half;
			font.drawText(graphics, new StringBuffer().append("").append(waveCount).toString(),
				half + fh, y, 0, false);

			if (CareerData.survivalMode)
			{
				int x = MainGameScreen.screenWidth - (LevelRenderer.hudData[0] << 1);
				font.drawText(graphics, new StringBuffer().append(DataReader.getString(65)).append(rescueCount).toString(),
					x, y, 8, false);
			}
			else
			{
				int fw2 = LevelRenderer.sprites[83].getFrameWidth();
				int x = MainGameScreen.centerX - (fw2 << 1);
				font.drawText(graphics, new StringBuffer().append(rescueCount).append("/").append(maxUnits).toString(),
					x + 0, y, 8, false);

				// Three bonus icons; the leftmost bonusMult of them use frame 84.
				for (int i = 0; i < 3; i++)
				{
					int ix = MainGameScreen.centerX + (2 - i) * (fw2 >> 1) - (fw2 << 1);
					int frameId = 83;
					if (2 - i < bonusMult)
					{
						frameId = 84;
					}
					LevelRenderer.sprites[frameId].draw(graphics, ix + 0, y, 0);
				}

				int x3 = MainGameScreen.screenWidth - half;
				font.drawText(graphics, new StringBuffer().append(DataReader.getString(66)).append(score).toString(),
					x3, y, 8, false);
			}

			SpriteFrame bar = LevelRenderer.sprites[91];
			int bw2 = bar.getFrameWidth();
			int bh2 = bar.getFrameHeight();
			int bx = MainGameScreen.centerX - 3 * bw2;
			int by = MainGameScreen.screenHeight - (bh2 << 1);

			for (int i = 0; i < 6; i++)
			{
				bar.draw(graphics, bx, by, 0);
				bx += bw2;
			}

			int fill;
			// Timer fill in pixels, e.g. missionTimer 32768 with 16-pixel tiles gives 40. The
			// marker sits at centreX - 48 + 80 - fill, moving right as the timer drains.
			if ((fill = missionTimer * 5 * bw2 >> 16) >= bw2)
			{
				int mx = MainGameScreen.centerX + bw2 * 3 / 2;
				LevelRenderer.sprites[92].draw(graphics, mx, by + (bh2 >> 1), 32);
			}
			else if ((MainGameScreen.frameCount & 4) != 0 && phaseState == 0)
			{
				font.drawText(graphics, DataReader.getString(68), MainGameScreen.centerX, by, 33, false);
			}

			int fx;
			int ix2 = (fx = MainGameScreen.centerX - bw2 * 3) + (bw2 * 5 - fill);
			LevelRenderer.sprites[93].draw(graphics, ix2, by, 32);
		}

		if (briefingTimer > 0)
		{
			// The level label stays up while briefingTimer counts down here in render.
			font.drawText(graphics, briefingText,
				MainGameScreen.centerX, MainGameScreen.centerY, 3, false);
			briefingTimer -= MainGameScreen.frameDelta;
		}

		if (moveTimer > 0)
		{
			int x = moveX >> 8;
			int y = moveY >> 8;
			int sz;
			int half2 = ((sz = (cursorSize * 3) >> 2) >> 2);
			// A cursor at moveTimer 1 that nobody controls fires here in render, then is drawn
			// with sprite 85 or the fallback ring.
			if (moveTimer == 1)
			{
				if (touchState != 5 && touchState != 8)
				{
					fire();
				}

				if (LevelRenderer.isTileLoaded(85))
				{
					LevelRenderer.sprites[85].draw(graphics, x, y, 3);
				}
				else
				{
					drawExplosion(graphics, x, y, sz, half2);
				}

			}
			else
			{
				// Arming frames: odd steps show frame 2, steps with bit 2 show 4, the rest 0.
				int k = moveTimer - 2;
				int off = 0;
				if ((k & 1) != 0)
				{
					off += 2;
				}
				else if ((k & 2) != 0)
				{
					off += 4;
				}

				if (LevelRenderer.isTileLoaded(86))
				{
					LevelRenderer.sprites[86].drawFrame(graphics, x, y, off, 0);
				}
				else
				{
					drawExplosion(graphics, x, y, sz >> 1, half2);
				}
			}
		}

		switch (touchState)
		{
			case 1:
			{
				if (selectedUnit >= 0)
				{
					int x = unitX[selectedUnit];
					int y = unitY[selectedUnit];

					// For 150 ms after a change, the marker glides from the old selection to the
					// new one.
					if (dragTimer > 0)
					{
						x = lerp(x, dragTargetX, dragTimer, 150);
						y = lerp(y, dragTargetY, dragTimer, 150);
						cycleIndex = 0;
					}

					if (AppInfo.allowExit)
					{
						MenuScreen.drawCircle(graphics, x >> 8, y >> 8,
							LevelRenderer.hudData[5] >> 1);
					}
					else
					{
						LevelRenderer.sprites[88].drawFrame(graphics, x >> 8, y >> 8,
							pulse(), 0);
					}
				}
			}
			break;

			case 2:
			{
				if (selectedSquad >= 0)
				{
					int mx = getSquadX(selectedSquad);
					int my = getSquadY(selectedSquad);

					if (dragTimer > 0)
					{
						mx = lerp(mx, dragTargetX, dragTimer, 150);
						my = lerp(my, dragTargetY, dragTimer, 150);
						cycleIndex = 0;
					}

					if (AppInfo.allowExit)
					{
						MenuScreen.drawCircle(graphics, mx >> 8, my >> 8,
							LevelRenderer.hudData[4] >> 1);
					}
					else
					{
						LevelRenderer.sprites[87].drawFrame(graphics, mx >> 8, my >> 8,
							pulse(), 0);
					}
				}
			}
			break;

			case 3:
			case 6:
			{
				if (selectedUnit >= 0)
				{
					drawCrosshair(graphics, unitX[selectedUnit], unitY[selectedUnit], 0);
				}
			}
			break;

			// Route corners show as small white crosses, and the crosshair marks the route cursor.
			case 4:
			{
				if (selectedSquad >= 0)
				{
					for (int i = 0; i < cornerCount; i++)
					{
						int mx = cornerXs[i] >> 8;
						int my = cornerYs[i] >> 8;
						graphics.setColor(0xFF, 0xFF, 0xFF);
						graphics.fillRect(mx - 5, my, 11, 1);
						graphics.fillRect(mx, my - 5, 1, 11);
					}
					drawCrosshair(graphics, pathEndX, pathEndY, 2);
				}
			}
			break;

			default:
				break;
		}

		if (MenuScreen.dialogVisible)
		{
			MenuScreen.paintDialog(graphics);
		}
	}

	// Remembers the current selection's position so the marker can glide to the new one.
	private void stashTarget()
	{
		// Saves the current selection's position before it changes, and restarts the marker pulse
		// and the 150 ms glide.
		if (selectedUnit >= 0)
		{
			dragTargetX = unitX[selectedUnit];
			dragTargetY = unitY[selectedUnit];
		}
		else if (selectedSquad >= 0)
		{
			dragTargetX = getSquadX(selectedSquad);
			dragTargetY = getSquadY(selectedSquad);
		}
		cycleIndex = 0;
		dragTimer = 150;
	}

	public static int pulse()
	{
		// Returns the next pulse frame on each call, wrapping after ten.
		if (cycleIndex >= pulseSeq.length)
		{
			cycleIndex = 0;
		}
		return pulseSeq[cycleIndex++];
	}

	private static void updateSpin()
	{
		// spinIndex steps every 200 ms through spinSeq, and spinFrame every 100 ms through 0..4.
		spinAccum += MainGameScreen.frameDelta;
		if (spinAccum >= 200)
		{
			spinAccum = 0;
			spinIndex++;
			if (spinIndex >= spinSeq.length)
			{
				spinIndex = 0;
			}
		}

		spinTimer += MainGameScreen.frameDelta;
		if (spinTimer >= 100)
		{
			spinTimer = 0;
			spinFrame++;
			if (spinFrame >= 5)
			{
				spinFrame = 0;
			}
		}
	}

	private static void drawCrosshair(Graphics graphics, int x, int y, int angle)
	{
		int px = x >> 8;
		int py = y >> 8;
		int ang = angle + 4;

		// Draws sprite 103 four times, with the four quadrant codes 0, 0x1000, 0x0800 and 0x1800.
		for (int i = 0; i < 4; i++)
		{
			LevelRenderer.sprites[103].drawFrame(graphics, px, py, ang,
				flashColors[i << 1]);
		}
	}

	private static void drawArrows(Graphics graphics, int x, int y, int angle)
	{
		// Chevron: two lines from the point angled 0x600 (135 degrees) back from the heading on
		// each side, 10 pixels long and 3 wide at scale 256.
		int len = (3 * LevelRenderer.hudData[3]) >> 8;
		int tip;
		LevelRenderer.drawLine(graphics, x, y, len,
			(x + ((tip = (10 * LevelRenderer.hudData[3]) >> 8) * sinFixed(angle + 0x600) >> 10)),
			(y + (-(tip * cosFixed(angle + 0x600)) >> 10)), len);
		LevelRenderer.drawLine(graphics, x, y, len,
			(x + (tip * sinFixed(angle - 0x600) >> 10)),
			(y + (-(tip * cosFixed(angle - 0x600)) >> 10)), len);
	}

	// Rounds an angle to the nearest of the given number of directions.
	private static int snapAngle(int angle, int steps)
	{
		int idx;
		// Adds half a step, then the widened mask clears the low bits. With 32 steps the mask
		// clears 7 bits, so 100 becomes 164 and then 128.
		int a = (idx = angle + 2048 / steps) & 0xFFF;
		int mask = 4095;
		for (; steps < 4096; steps <<= 1)
		{
			mask <<= 1;
		}
		return a & mask;
	}

	// Returns the sprite frame for an angle in the low byte and the quadrant transform in the high bits.
	private static int shapeAngle(int angle, int scale, boolean mirror)
	{
		int idx;
		// Adds half a step, takes the quadrant from bits 10-11, then scales the remainder to scale
		// / 4 frames. For example, 1100 with 32 steps gives 1164, quadrant code 0x1000 and frame
		// 1.
		int a = (idx = angle + 2048 / scale) & 0xFFF;
		int quadBits = 0;

		switch (a >> 10)
		{
			case 1: quadBits = 0x1000; break;
			case 2: quadBits = 0x800; break;
			case 3: quadBits = 0x1800; break;
			default: break;
		}

		int frame = ((a & 0x3FF) * scale) >> 12;

		// The mirrored 32-step frames are reordered through fireSeq.
		if (mirror && scale == 32)
		{
			frame = fireSeq[frame];
		}

		return frame | quadBits;
	}


	private boolean spawnUnit(boolean initial)
	{
		// Takes the first free unit slot; none free means failure.
		int slot = -1;
		for (int i = 0; i < MAX_UNITS; i++)
		{
			if (unitStates[i] == 0)
			{
				slot = i;
				break;
			}
		}

		if (slot < 0)
		{
			return false;
		}

		int x = 0, y = 0;
		int angle = 0;
		int state;

		if (initial)
		{
			// Starting units idle in the middle area facing one of 8 headings (multiples of 512).
			state = 1;
			x = randomX();
			y = randomY();
			angle = MainGameScreen.randomScaled(8) << 9;
		}
		else
		{
			// Later units walk in from a random edge, facing inward.
			state = 3;
			switch (MainGameScreen.randomScaled(4))
			{
				case 0:
					x = randomX();
					y = 0;
					angle = 0x800;
					break;
				case 1:
					x = randomX();
					y = MainGameScreen.screenHeight;
					angle = 0;
					break;
				case 2:
					x = 0;
					y = randomY();
					angle = 0x400;
					break;
				case 3:
					x = MainGameScreen.screenWidth;
					y = randomY();
					angle = 0xC00;
					break;
				default:
					break;
			}
		}

		// A spot within two unit radii of terrain rejects the spawn and leaves the slot free.
		if (isBlocked(x, y, unitRadius << 1))
		{
			return false;
		}

		unitTypes[slot] = MainGameScreen.randomScaled(4);
		setUnitState(slot, state);
		unitX[slot] = x << 8;
		unitY[slot] = y << 8;
		unitAngles[slot] = angle;
		unitCooldowns[slot] = 0;
		unitAges[slot] = 0;
		unitPriorities[slot] = 0;

		// Popup 4 marks an arrival, clamped so the whole sprite stays on screen.
		if (!initial)
		{
			int w = LevelRenderer.sprites[95].getFrameWidth();
			int h = LevelRenderer.sprites[95].getFrameHeight();
			int px = (unitX[slot] >> 8) - (w >> 1);
			int py = (unitY[slot] >> 8) - (h >> 1);

			if (px < 0)
			{
				px = 0;
			}
			if (px > MainGameScreen.screenWidth - w)
			{
				px = MainGameScreen.screenWidth - w;
			}
			if (py < 0)
			{
				py = 0;
			}
			if (py > MainGameScreen.screenHeight - h)
			{
				py = MainGameScreen.screenHeight - h;
			}

			queuePopup(4, px, py);
		}

		return true;
	}

	private boolean trySpawnSquad()
	{
		int slot = -1;
		for (int i = 0; i < MAX_SQUADRONS; i++)
		{
			if (squadStates[i] == 0)
			{
				slot = i;
				break;
			}
		}

		if (slot < 0)
		{
			return false;
		}

		// The slot stays free if placement hits terrain.
		if (!placeSquad(slot))
		{
			return false;
		}

		int kind;
		// Reads the schedule in a loop, skipping zero entries and wrapping after 9.
		do {
			if (scheduleIndex >= 9)
			{
				scheduleIndex = 0;
			}
		} while ((kind = squadSchedule[scheduleIndex++]) == 0);

		squadTypes[slot] = kind - 1;
		squadLoaded[slot] = 0;

		int w = LevelRenderer.sprites[96].getFrameWidth();
		int h = LevelRenderer.sprites[96].getFrameHeight();
		int px = (squadX[slot] >> 8) - (w >> 1);
		int py = (squadY[slot] >> 8) - (h >> 1);

		if (px < 0)
		{
			px = 0;
		}
		if (px > MainGameScreen.screenWidth - w)
		{
			px = MainGameScreen.screenWidth - w;
		}
		if (py < 0)
		{
			py = 0;
		}
		if (py > MainGameScreen.screenHeight - h)
		{
			py = MainGameScreen.screenHeight - h;
		}

		queuePopup(3, px, py);

		return true;
	}

	// Places a squad just outside a random screen edge, heading inward.
	private boolean placeSquad(int i)
	{
		int x = 0, y = 0;
		int angle = 0;
		int ang2 = 0;

		// Starts unitSize beyond a random edge, facing straight in or angled 256 toward the
		// centre. For example, on the top edge left of centre it faces 0x700, down and to the
		// right.
		switch (MainGameScreen.randomScaled(4))
		{
			case 0:
				x = randomX();
				y = -unitSize;
				angle = 0x800;
				ang2 = x < MainGameScreen.centerX ? 0x700 : 0x900;
				break;
			case 1:
				x = randomX();
				y = MainGameScreen.screenHeight + unitSize;
				angle = 0;
				ang2 = x < MainGameScreen.centerX ? 256 : 0xF00;
				break;
			case 2:
				x = -unitSize;
				y = randomY();
				angle = 0x400;
				ang2 = y < MainGameScreen.centerY ? 0x500 : 0x300;
				break;
			case 3:
				x = MainGameScreen.screenWidth + unitSize;
				y = randomY();
				angle = 0xC00;
				ang2 = y < MainGameScreen.centerY ? 0xB00 : 0xD00;
				break;
			default:
				break;
		}

		// A blocked edge spot fails without changing the slot.
		if (isBlocked(x, y, unitSize))
		{
			return false;
		}

		squadStates[i] = 1;
		squadX[i] = x << 8;
		squadY[i] = y << 8;
		squadAngles[i] = MainGameScreen.randomScaled(2) == 0 ? angle : ang2;
		return true;
	}

	// Puts the helicopter at its start position for the current map.
	private void setupSpawns()
	{
		// Only places a helicopter that is not already present.
		if (phase != 0)
		{
			return;
		}

		// Default: available at the bottom right.
		targetY = MainGameScreen.screenHeight - (unitSize << 1) << 8;
		targetX = MainGameScreen.screenWidth - (unitSize >> 1) << 8;
		targetAngle = 0;
		phase = 2;
		moveTimer = 0;
		moveCounter = 1;

		short scale = LevelRenderer.hudData[3];

		if (CareerData.survivalMode)
		{
			// Survival helicopters fly in from below over 2000 ms.
			phase = 1;
			phaseTimer = 2000;
			targetY = MainGameScreen.screenHeight + (unitSize << 1) << 8;
			return;
		}

		if (endless)
		{
			// The endless helicopter starts at the centre, facing left unless the layout is
			// rotated.
			targetY = MainGameScreen.centerY << 8;
			targetX = MainGameScreen.centerX << 8;

			if (!AppInfo.openFlag)
			{
				targetAngle = 0xC00;
			}
			return;
		}

		if (mapIndex == 3)
		{
			if (!AppInfo.openFlag)
			{
				targetY = (MainGameScreen.screenHeight << 8) - 120 * scale;
				targetX = (MainGameScreen.screenWidth << 8) - 96 * scale;
				targetAngle = 0x200;
				return;
			}

			targetY = 96 * scale;
			targetX = (MainGameScreen.screenWidth << 8) - 120 * scale;
			targetAngle = 0xE00;
			return;
		}

		if (mapIndex == 4)
		{
			if (!AppInfo.openFlag)
			{
				targetY = 96 * scale;
				targetX = (MainGameScreen.screenWidth << 8) - 48 * scale;
				targetAngle = 0xE00;
				return;
			}

			targetY = 48 * scale;
			targetX = 96 * scale;
			targetAngle = 0xA00;
			return;
		}

		if (mapIndex == 2 && AppInfo.openFlag)
		{
			targetY = (MainGameScreen.screenHeight / 3) << 8;
		}
	}

	// Picks a target and an entry heading for the plane, then backs its start point off screen.
	private void planMissionRoute()
	{
		lockedUnit = -1;

		int tx, ty;
		int dirBit = 0;

		if (!endless)
		{
			// Scans the slots from a random start, wrapping, and takes the first active unit.
			int pick = MainGameScreen.randomScaled(MAX_UNITS);
			for (int i = 0; i < MAX_UNITS; i++)
			{
				int idx;
				if ((idx = i + pick) >= MAX_UNITS)
				{
					idx -= MAX_UNITS;
				}

				if (unitStates[idx] >= 1 && unitStates[idx] <= 3)
				{
					lockedUnit = idx;
					break;
				}
			}

			new StringBuffer().append("Target = ").append(lockedUnit).toString();

			if (lockedUnit >= 0)
			{
				tx = unitX[lockedUnit];
				ty = unitY[lockedUnit];

				if ((unitTypes[lockedUnit] & 1) == 1)
				{
					dirBit = 1;
				}
			}
			else
			{
				// With no unit to target, aims at a random point in the middle quarter of the
				// screen.
				int w = MainGameScreen.screenWidth << 8;
				int h = MainGameScreen.screenHeight << 8;
				tx = (3 * w / 8) + MainGameScreen.randomScaled(w / 4);
				ty = (3 * h / 8) + MainGameScreen.randomScaled(h / 4);
			}
		}
		else
		{
			// Endless passes aim at the helicopter.
			tx = targetX;
			ty = targetY;
		}

		targetTX = tx;
		targetTY = ty;

		new StringBuffer().append("Endpoint: TX = ").append(tx >> 8).append(", TY = ").append(ty >> 8).toString();

		// directions that would start too close to the target are ruled out
		boolean[] zones = new boolean[16];
		int w = MainGameScreen.screenWidth << 8;
		int h = MainGameScreen.screenHeight << 8;
		int minSide = h;
		if (h > w)
		{
			minSide = w;
		}
		// The band is 3/16 of the shorter screen side in position units.
		int band = (minSide * 3) >> 4;

		// Each of the 16 headings is ruled out when the target lies within one, two or three bands
		// of the edge the plane would enter from. The nearer that edge, the wider the fan of
		// headings excluded.
		if (tx < 3 * band)
		{
			zones[3] = true;
			zones[4] = true;
			zones[5] = true;
		}
		if (tx < 2 * band)
		{
			zones[2] = true;
			zones[6] = true;
		}
		if (tx < band)
		{
			zones[1] = true;
			zones[7] = true;
		}

		if (w - tx < 3 * band)
		{
			zones[11] = true;
			zones[12] = true;
			zones[13] = true;
		}
		if (w - tx < 2 * band)
		{
			zones[10] = true;
			zones[14] = true;
		}
		if (w - tx < band)
		{
			zones[9] = true;
			zones[15] = true;
		}

		if (ty < 3 * band)
		{
			zones[7] = true;
			zones[8] = true;
			zones[9] = true;
		}
		if (ty < 2 * band)
		{
			zones[6] = true;
			zones[10] = true;
		}
		if (ty < band)
		{
			zones[5] = true;
			zones[11] = true;
		}

		if (h - ty < 3 * band)
		{
			zones[15] = true;
			zones[0] = true;
			zones[1] = true;
		}
		if (h - ty < 2 * band)
		{
			zones[14] = true;
			zones[2] = true;
		}
		if (h - ty < band)
		{
			zones[13] = true;
			zones[3] = true;
		}

		int dirIdx;
		do {
			dirIdx = MainGameScreen.randomScaled(16);
		} while (zones[dirIdx]);

		// Heading index × 256 gives the plane's heading.
		int angle = dirIdx << 8;

		int ox = unitSize * sinFixed(angle) >> 10;
		int oy = -(unitSize * cosFixed(angle)) >> 10;
		int steps = 0;

		// Steps the point back against the heading by (ox, oy) until it has taken five steps past
		// the screen edge; steps still on screen don't count.
		while (steps < 5)
		{
			tx -= ox;
			ty -= oy;

			if (tx >= 0 && tx < (MainGameScreen.screenWidth << 8)
				&& ty >= 0 && ty < (MainGameScreen.screenHeight << 8))
			{
				continue;
			}
			steps++;
		}

		new StringBuffer().append("Startpoint: TX = ").append(tx >> 8).append(", TY = ").append(ty >> 8).toString();

		// A start point touching terrain cancels this try; phaseState stays 0 so updateCommand
		// retries.
		if (isBlocked(tx >> 8, ty >> 8, hitRadius))
		{
			return;
		}

		startX = tx;
		startY = ty;
		startAngle = angle;

		new StringBuffer().append("GO!!  Dir = ").append(angle >> 8).toString();

		setPhase(1);

		int f = LevelRenderer.sprites[97].getFrameWidth();
		int g = LevelRenderer.sprites[97].getFrameHeight();
		int rx = (startX >> 8) - (f >> 1);
		int ry = (startY >> 8) - (g >> 1);

		if (rx < 0)
		{
			rx = 0;
		}
		if (rx > MainGameScreen.screenWidth - f)
		{
			rx = MainGameScreen.screenWidth - f;
		}
		if (ry < 0)
		{
			ry = 0;
		}
		if (ry > MainGameScreen.screenHeight - g)
		{
			ry = MainGameScreen.screenHeight - g;
		}

		// Sound 9 plus 0, 2 or 4, moved up by one for odd-type targets when below 4.
		int sfx;
		if ((sfx = MainGameScreen.randomScaled(3) * 2) < 4 && dirBit != 0)
		{
			sfx++;
		}
		SoundManager.playSfx(9 + sfx);

		queuePopup(2, rx, ry);
	}


	private void clearPopups()
	{
		for (int i = 0; i < MAX_POPUPS; i++)
		{
			popupUsed[i] = 0;
		}
	}

	// Starts a popup animation, reusing the oldest slot when all are busy.
	private void queuePopup(int kind, int tileX, int tileY)
	{
		int bestAge = 0;
		int slot = -1;

		// Takes the first free slot, or else the one with the largest age.
		for (int i = 0; i < MAX_POPUPS; i++)
		{
			if (popupUsed[i] == 0)
			{
				slot = i;
				break;
			}

			if (popupUsed[i] > bestAge)
			{
				bestAge = popupUsed[i];
				slot = i;
			}
		}

		if (slot < 0)
		{
			return;
		}

		popupUsed[slot] = 1;
		popupFrames[slot] = animTableV[kind];
		popupIndex[slot] = 0;
		popupTimer[slot] = 0;
		popupInterval[slot] = 100;
		popupX[slot] = tileX;
		popupY[slot] = tileY;
	}

	private void updatePopups()
	{
		for (int i = 0; i < MAX_POPUPS; i++)
		{
			if (popupUsed[i] == 0) { continue; }

			// Age keeps growing while the popup runs, for queuePopup's reuse choice.
			popupUsed[i] += MainGameScreen.frameDelta;
			popupTimer[i] -= MainGameScreen.frameDelta;

			if (popupTimer[i] <= 0)
			{
				popupTimer[i] = popupInterval[i];
				int[] frames = popupFrames[i];
				int idx = popupIndex[i];
				boolean done = false;

				while (!done)
				{
					// Reaching the end of the script frees the slot and stops drawing it.
					if (idx >= frames.length)
					{
						popupUsed[i] = 0;
						popupEffect[i] = 0;
						break;
					}

					int code;
					// Flag 0x10000 sets the sprite and flag 0x80000 the frame interval; both take
					// no time.
					if (((code = frames[idx++]) & 0x10000) != 0)
					{
						popupEffect[i] = code & 0xFFFF;
						continue;
					}

					if ((code & 0x80000) != 0)
					{
						popupInterval[i] = code & 0xFFFF;
						popupTimer[i] = popupInterval[i];
						continue;
					}

					popupFrame[i] = code;
					done = true;
				}

				popupIndex[i] = idx;
			}
		}
	}

	private void drawPopups(Graphics graphics)
	{
		for (int i = 0; i < MAX_POPUPS; i++)
		{
			int code;
			// Frame codes of 100 or more are not drawn.
			if (popupEffect[i] != 0 && (code = popupFrame[i]) < 100)
			{
				LevelRenderer.sprites[popupEffect[i]].drawFrame(graphics, popupX[i], popupY[i], code, 0);
			}
		}
	}

	private void updateScroll()
	{
		// Every 200 ms the overlay frame steps, bouncing between 0 and 7.
		scrollTimer -= MainGameScreen.frameDelta;
		if (scrollTimer <= 0)
		{
			scrollTimer = 200;
			scrollY += scrollDir;
			if (scrollY == 0)
			{
				scrollDir = 1;
				return;
			}
			if (scrollY == 7)
			{
				scrollDir = -1;
			}
		}
	}

	private static int randomX()
	{
		int half;
		// Random column starting an eighth of the width in, over a span of the width minus two
		// eighths, so spawns stay away from the sides.
		return (half = MainGameScreen.screenWidth >> 3)
			+ MainGameScreen.randomScaled(MainGameScreen.screenWidth - (half << 1));
	}

	private static int randomY()
	{
		int half;
		return (half = MainGameScreen.screenHeight >> 3)
			+ MainGameScreen.randomScaled(MainGameScreen.screenHeight - (half << 1));
	}
}
