/*
 * Loads and draws the level's graphics on a MIDP Graphics surface. prepareLevel picks a table of
 * (resource id, flags) pairs per tile and blanks entries to -1 according to global switches;
 * initLabels and loadNextLabel build fonts from six-int descriptors. Tiles move through bits in
 * spriteFlags: 0x2 requested, 0x4 pinned, 0x1 loaded. loadOneQueued loads one requested tile per
 * call, and unloadUnused drops tiles that are neither requested nor pinned. The draw methods read
 * the shared static sprites, labels and the layout values set by computeLayout, so loading and
 * computeLayout have to run before them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelRenderer {
	static int sceneId;
	/**
	 * Two shorts per tile: index tile*2 holds the resource id, where -1 means the tile is
	 * disabled, and tile*2+1 holds flags that loadTile and applyAnimations decode.
	 */
	static short[] tileInfo;
	/**
	 * drawHud reads only element 0, as the margin of the progress bar in pixels.
	 */
	static short[] hudData;
	/**
	 * Indexed by tile number and sized by prepareLevel; a slot stays null until loadTile succeeds
	 * and goes back to null on unload or on a failed load.
	 */
	static SpriteFrame[] sprites;
	/**
	 * Per-tile bits: 0x1 loaded, 0x2 requested, 0x4 pinned; other bits passed to markTiles are
	 * kept but not read here.
	 */
	static int[] spriteFlags;
	static int tileCount;
	/**
	 * One Font per layout entry; an entry whose data id is negative leaves its slot null.
	 */
	static Font[] labels;
	/**
	 * Six ints per label: image id, data id, style, color, letter spacing, line spacing.
	 */
	private static int[] layoutData;
	public static int labelCount;
	public static int labelIndex;
	static Image bgImage;
	static int bgWidth;
	static int bgHeight;
	/**
	 * The next three values are set by computeLayout and read by drawGround.
	 */
	static int bottomBarHeight;
	static int horizonY;
	static int hudY;
	/**
	 * Advanced by 15 on each drawSky call and kept in 0..4095, so the sky bands drift a little
	 * every frame.
	 */
	static int wavePhase;
	private static int[] labelData;
	static short[] hudOffsets;
	static short[] tileTable;
	public static int[][][] treeShapes;
	public static int[][] shapeA;
	public static int[][] shapeB;
	public static int[][] swayShape;
	static int windStrength;
	static int windPhase;

	static {
		sceneId = 0;
		wavePhase = 0;
		// Thirty-six values, so six labels; drawScene needs index 5 to exist.
		labelData = new int[] { 0, 1, 0, 16758645, 0, 0, 0, 1, 0, 2536904, 0, 0, 2, 3, 0, 16777215, 0, 0, 2, 3, 0,
				16758645, 0, 0, 4, 5, 0, 16777215, 0, 0, 4, 5, 0, 4737096, 0, 0 };
		hudOffsets = new short[] { 4, 6, 0, 192, 47, 28, 8, 32 };
		// Example decode by loadTile: the pair 85, 5120 (0x1400) sets bit 0x1000, which maps to
		// load flag 0x10000, and its scale is (0x400) >> 4 = 64. The pair 21, 2048 (0x800) gives
		// scale 128.
		tileTable = new short[] { 6, 0, 7, 0, 7, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0,
				17, 0, 18, 0, 19, 0, 20, 0, 21, 2048, 22, 0, 23, 0, 71, 4096, 72, 4096, 73, 4096, 74, 4096, 75, 4096,
				76, 4096, 77, 0, 78, 0, 79, 0, 80, 512, 81, 0, 82, 0, 84, 1536, 83, 2048, 86, 1024, 85, 5120, 87, 4608,
				88, 768, 89, 768, 55, 4096, 56, 4096, 57, 4096, 58, 4096, 51, 4096, 52, 4096, 53, 4096, 54, 4096, 47,
				4096, 48, 4096, 49, 4096, 50, 4096, 43, 4096, 44, 4096, 45, 4096, 46, 4096, 35, 4096, 36, 4096, 37, 4096,
				38, 4096, 39, 4096, 40, 4096, 41, 4096, 42, 4096, 35, 5376, 36, 5376, 37, 5376, 38, 5376, 39, 5376, 40,
				5376, 41, 5376, 42, 5376, 59, 6144, 60, 7680, 61, 4096, 62, 4096, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68,
				0, 69, 0, 70, 0, 90, 0, 91, 0, 92, 0, 93, 0, 94, 0, 95, 0, 96, 0, 97, 0, 98, 0, 99, 0, 100, 0, 101, 0,
				102, 0, 103, 0, 104, 0, 105, 0, 106, 0, 107, 0, 108, 0, 109, 0, 110, 4096, 24, 0, 25, 0, 26, 0, 27, 0,
				28, 0, 29, 0, 30, 0, 31, 0, 32, 0, 33, 0, 34, 0 };
		// Each row is a color followed by three x,y points, or -1 followed by one point that
		// drawShapes chains onto the previous triangle as a strip. Index 0 of a row is never
		// scaled.
		treeShapes = new int[][][] {
				{ { 8947725, -2, -19, 2, -19, -4, -13 }, { -1, 4, -13 }, { -1, -4, -1 }, { -1, 4, -11 }, { -1, -5, -8 }, { -1, 5, -8 },
						{ -1, -5, 13 }, { -1, 5, 13 }, { -1, -2, 16 }, { 12632256, -5, -4, 5, -4, 5, 0 }, { -1, -5, 0 },
						{ 12632256, -5, 6, 5, 6, 5, 9 }, { -1, -5, 9 } },
				{ { 12228713, -2, -23, 0, -6, 2, -23 }, { 13019779, -2, -23, -7, -14, -8, -4 },
						{ 13019779, -8, -4, 0, -6, -2, -23 }, { 13019779, 2, -23, 7, -14, 8, -5 },
						{ 13019779, 8, -5, 0, -6, 2, -23 }, { 13019779, -9, -5, -8, 16, 8, -4 },
						{ 13019779, 8, -4, 8, 16, -8, 16 }, { 13019779, -1, 18, -1, 21, 2, 21 },
						{ 13019779, -1, 18, 2, 18, 2, 21 }, { 11766360, -7, -2, -5, 14, 6, -2 },
						{ 11766360, -7, 14, 6, 14, 6, -2 } },
				{ { 16573464, -3, -15, 2, -15, -6, -13 }, { -1, 5, -13 }, { -1, -8, -7 }, { -1, 7, -7 },
						{ -1, -8, 11 }, { -1, 7, 11 }, { -1, -3, 12 }, { -1, 2, 12 },
						{ 16520728, -3, -10, 2, -10, -4, -5 }, { -1, 3, -5 }, { 16520728, -4, -3, 3, -3, -4, 1 },
						{ -1, 3, 1 }, { 16520728, -4, 4, 3, 4, -4, 7 }, { -1, 3, 7 } },
				{ { 12352291, -1, -28, 9, -5, -8, -6 }, { 6898725, -8, -6, -6, -18, -1, -28 },
						{ 6898725, -1, -28, 3, -28, -8, -6 },
						{ 6898725, -1, -28, 3, -28, 7, -18 }, { 6898725, 7, -18, 9, -5, -1, -28 },
						{ 12228713, -8, -6, 9, -5, -8, 17 },
						{ 12228713, -8, 17, 9, 17, 9, -5 }, { 12228713, -8, 17, 9, 17, 8, 25 },
						{ 12228713, 8, 25, -7, 25, -8, 17 },
						{ 12228713, -7, 25, -3, 28, 8, 25 }, { 12228713, -3, 28, 4, 28, 8, 25 },
						{ 12241001, -5, 9, 6, 9, -3, 23 }, { 12241001, -3, 23, 4, 23, 6, 9 },
						{ 12215401, -3, -6, 4, -6, -5, 9 }, { 12215401, -5, 9, 6, 9, 4, -6 } },
				{ { 15682109, -5, -23, 4, -23, -9, -17 }, { -1, 9, -17 },
						{ -1, -11, -10 }, { -1, 11, -10 }, { -1, -11, 19 }, { -1, 11, 19 }, { -1, -6, 21 }, { -1, 6, 21 },
						{ 8092260, -2, -21, 2, -21, -7, -10 }, { -1, 7, -10 }, { -1, -8, 7 }, { -1, 8, 7 } },
				{ { 13130511, -2, -31, 2, -31, -7, -25 }, { -1, 7, -25 },
						{ -1, -10, -18 }, { -1, 10, -18 }, { -1, -11, -9 }, { -1, 11, -9 }, { -1, -8, 26 },
						{ -1, 9, 26 },
						{ 4929325, -7, -14, 7, -14, -7, -11 }, { -1, 8, -11 },
						{ 7166283, -7, -2, 8, -2, -7, 10 }, { -1, 8, 10 }, { -1, -5, 12 }, { -1, 6, 12 } },
				{ { 8947725, -8, -27, 8, -27, -11, -22 }, { -1, 11, -22 },
						{ -1, -11, 16 }, { -1, 11, 16 }, { -1, -9, 18 }, { -1, 9, 18 }, { -1, -7, 22 }, { -1, 7, 22 },
						{ 14601123, -10, -22, -4, -22, -10, -13 }, { -1, -4, -13 },
						{ 14601123, 4, -22, 10, -22, 4, -13 }, { -1, 10, -13 },
						{ 14601123, -10, 8, -5, 8, -9, 15 }, { -1, -4, 12 }, { -1, -4, 17 }, { -1, 5, 12 },
						{ -1, 5, 17 }, { -1, 9, 15 }, { -1, 5, 12 }, { -1, 9, 8 }, { -1, 5, 8 } },
				{ { 13746100, -10, -11, 10, -11, -11, 30 }, { -1, 12, 30 },
						{ -1, -7, 35 }, { -1, 7, 35 }, { 13747892, -5, -25, 5, -25, -10, -9 }, { -1, 9, -9 },
						{ 10913393, -6, -31, 6, -31, -6, -16 }, { -1, 6, -16 },
						{ 8018237, -3, -42, 3, -42, -3, -11 }, { -1, 3, -11 },
						{ 132097, -6, -4, 6, -4, -6, 10 }, { -1, 6, 10 }, { 8808532, -6, 15, 7, 15, -4, 27 },
						{ -1, 5, 27 },
						{ 15682109, -2, 6, 1, 6, -2, 19 }, { -1, 1, 19 } } };
		shapeA = new int[][] { { 3750707, -2, -23, 2, -23, -4, -18 }, { -1, 3, -18 }, { -1, -5, -12 },
				{ -1, 5, -12 }, { -1, -5, -8 }, { -1, 5, -8 }, { -1, -5, 0 }, { -1, 5, 0 },
				{ 3750707, -5, -8, -10, -4, -11, -1 }, { -1, -5, -8 }, { -1, -5, -1 },
				{ 3750707, 4, -8, 10, -5, 12, -1 },
				{ -1, 4, -8 }, { -1, 4, 0 } };
		shapeB = new int[][] { { 3750707, -5, -1, 6, 0, -6, -1 }, { -1, 6, 0 }, { -1, -5, 9 }, { -1, 4, 9 },
				{ -1, -3, 16 }, { -1, 3, 16 }, { -1, -2, 21 }, { -1, 2, 21 }, { -1, -1, 27 }, { -1, 1, 29 },
				{ -1, -1, 33 }, { -1, 3, 35 } };
		// Same layout as shapeB. updateSway rewrites the x of rows 2 and up each frame, while rows
		// 0 and 1 keep these values.
		swayShape = new int[][] { { 3750707, -12, -1, 12, -1, -6, -1 }, { -1, 6, 0 }, { -1, -5, 9 }, { -1, 4, 9 },
				{ -1, -3, 16 }, { -1, 3, 16 }, { -1, -2, 21 }, { -1, 2, 21 }, { -1, -1, 27 }, { -1, 1, 29 },
				{ -1, -1, 33 }, { -1, 3, 35 } };
		// With the sway offset sinFixed(windPhase) * 3 / 1024, a sine value of 1024 moves a point
		// 3 pixels.
		windStrength = 3;
		windPhase = 0;
	}

	LevelRenderer() {
	}

	public static void prepareLevel(final int mode) {
		// Only modes 2 and 3 choose tables here; other modes keep whatever tileInfo and hudData
		// already hold, and the code below writes into that array.
		switch (mode) {
		case 2:
		case 3: {
			tileInfo = LevelRenderer.tileTable;
			hudData = LevelRenderer.hudOffsets;
			break;
		}
		}
		// Setting the resource id slot (tile*2) to -1 makes loadTile refuse the tile; here tiles
		// 55 to 70 are disabled.
		if (BoxALMidlet.debugOn) {
			for (int i = 55; i <= 62; ++i) {
				LevelRenderer.tileInfo[i * 2] = -1;
			}
			for (int i = 63; i <= 70; ++i) {
				LevelRenderer.tileInfo[i * 2] = -1;
			}
			if (mode != 2) {
				// Scaling rewrites the shared arrays in place, so a later call applies it again on
				// top. Modes 0 and 1 give -19 * 45 / 64 = -13 (Java truncates toward zero); mode 6
				// gives -19 * 5 / 2 = -47. Other modes leave the coordinates unchanged.
				for (int i = 0; i < LevelRenderer.treeShapes.length; ++i) {
					for (int j = 0; j < LevelRenderer.treeShapes[i].length; ++j) {
						for (int k = 1; k < LevelRenderer.treeShapes[i][j].length; ++k) {
							if (mode == 1 || mode == 0) {
								LevelRenderer.treeShapes[i][j][k] = LevelRenderer.treeShapes[i][j][k] * 45 / 64;
							} else if (mode == 6) {
								LevelRenderer.treeShapes[i][j][k] = LevelRenderer.treeShapes[i][j][k] * 5 / 2;
							}
						}
					}
				}
			}
		}
		if ((BoxALMidlet.variantFlags & 0x4) == 0x4) {
			// For mode 6, shapeA and shapeB grow by 3/2, for example -23 becomes -34. Index 142
			// disables tile 71 in every mode.
			if (mode == 6) {
				for (int i = 0; i < LevelRenderer.shapeA.length; ++i) {
					for (int j = 1; j < LevelRenderer.shapeA[i].length; ++j) {
						LevelRenderer.shapeA[i][j] = LevelRenderer.shapeA[i][j] * 3 / 2;
					}
				}
				for (int i = 0; i < LevelRenderer.shapeB.length; ++i) {
					for (int j = 1; j < LevelRenderer.shapeB[i].length; ++j) {
						LevelRenderer.shapeB[i][j] = LevelRenderer.shapeB[i][j] * 3 / 2;
					}
				}
			}
			LevelRenderer.tileInfo[142] = -1;
		}
		if ((BoxALMidlet.variantFlags & 0x10) == 0x10) {
			// Disables tiles 86, 85, 76 to 82, 42 and 41 (each index is twice the tile number).
			LevelRenderer.tileInfo[172] = -1;
			LevelRenderer.tileInfo[170] = -1;
			for (int i = 76; i <= 82; ++i) {
				LevelRenderer.tileInfo[i * 2] = -1;
			}
			LevelRenderer.tileInfo[84] = -1;
			LevelRenderer.tileInfo[82] = -1;
		}
		if (AppInfo.allowMenu) {
			// Disables tiles 12 to 17.
			LevelRenderer.tileInfo[24] = -1;
			LevelRenderer.tileInfo[26] = -1;
			LevelRenderer.tileInfo[32] = -1;
			LevelRenderer.tileInfo[30] = -1;
			LevelRenderer.tileInfo[28] = -1;
			LevelRenderer.tileInfo[34] = -1;
		}
		if (BoxALMidlet.pollOn) {
			// Disables tile 29.
			LevelRenderer.tileInfo[58] = -1;
		}
		// Both arrays are reallocated, so every earlier sprite reference and every load flag is
		// dropped and all tiles start unloaded.
		LevelRenderer.tileCount = LevelRenderer.tileInfo.length / 2;
		LevelRenderer.sprites = new SpriteFrame[LevelRenderer.tileCount];
		LevelRenderer.spriteFlags = new int[LevelRenderer.tileCount];
	}

	public static void initLabels(final int mode) {
		switch (mode) {
		case 2:
		case 3: {
			LevelRenderer.layoutData = LevelRenderer.labelData;
			break;
		}
		default:
			break;
		}
		// Resetting labelIndex makes the next loadNextLabel start at descriptor 0.
		LevelRenderer.labelCount = LevelRenderer.layoutData.length / 6;
		LevelRenderer.labels = new Font[LevelRenderer.labelCount];
		LevelRenderer.labelIndex = 0;
	}

	/**
	 * Builds one font per call and returns true once every descriptor is done, so the caller can
	 * spread the work over several calls. Font's fourth and third arguments are style and color,
	 * in that order.
	 */
	public static boolean loadNextLabel() {
		if (LevelRenderer.labelIndex >= LevelRenderer.labelCount) {
			return true;
		}
		final int offset = LevelRenderer.labelIndex * 6;
		final int imageId = LevelRenderer.layoutData[offset];
		final int dataId = LevelRenderer.layoutData[offset + 1];
		final int style = LevelRenderer.layoutData[offset + 2];
		final int color = LevelRenderer.layoutData[offset + 3];
		final int letterSpacing = LevelRenderer.layoutData[offset + 4];
		final int lineSpacing = LevelRenderer.layoutData[offset + 5];
		// A negative data id leaves the slot null; drawFittedText skips null fonts.
		if (dataId >= 0) {
			LevelRenderer.labels[LevelRenderer.labelIndex] = new Font(dataId, imageId, color, style, true);
			LevelRenderer.labels[LevelRenderer.labelIndex].setLineSpacing(lineSpacing);
			LevelRenderer.labels[LevelRenderer.labelIndex].setLetterSpacing(letterSpacing);
		}
		++LevelRenderer.labelIndex;
		return false;
	}

	/**
	 * Every value in tiles must be a valid tile index below tileCount. The extra flags are ORed in
	 * together with the request bit.
	 */
	static void markTiles(final short[] tiles, final int flags) {
		for (int i = 0; i < tiles.length; ++i) {
			LevelRenderer.spriteFlags[tiles[i]] |= (flags | 0x2);
		}
	}

	static void requestTile(final int tile) {
		LevelRenderer.spriteFlags[tile] |= 0x2;
	}

	/**
	 * 0x6 is request plus pin, which keeps the tile through both releaseUnpinned and unloadUnused.
	 */
	static void pinTile(final int tile) {
		LevelRenderer.spriteFlags[tile] |= 0x6;
	}

	/**
	 * Clears the request bit (and -3 clears 0x2) on unpinned tiles but keeps their loaded bit, so
	 * a later unloadUnused is what frees them.
	 */
	static void releaseUnpinned() {
		for (int i = 0; i < LevelRenderer.spriteFlags.length; ++i) {
			if ((LevelRenderer.spriteFlags[i] & 0x4) == 0x0) {
				LevelRenderer.spriteFlags[i] &= -3;
			}
		}
	}

	/**
	 * Counts tiles that are requested but not yet loaded; this matches how many loadOneQueued
	 * calls remain, minus any that fail.
	 */
	static int countQueued() {
		int count = 0;
		for (int i = 0; i < LevelRenderer.spriteFlags.length; ++i) {
			if ((LevelRenderer.spriteFlags[i] & 0x3) == 0x2) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Handles the lowest-numbered waiting tile. It returns true even when loadTile fails, because
	 * loadTile then clears the request bit and the next call moves on, so a loop on this method
	 * ends.
	 */
	static boolean loadOneQueued() {
		for (int i = 0; i < LevelRenderer.spriteFlags.length; ++i) {
			if ((LevelRenderer.spriteFlags[i] & 0x2) != 0x0) {
				if ((LevelRenderer.spriteFlags[i] & 0x1) == 0x0) {
					loadTile(i);
					return true;
				}
			}
		}
		return false;
	}

	static boolean loadTile(final int tile) {
		final int offset = tile << 1;
		final short resourceId = LevelRenderer.tileInfo[offset];
		final short tileFlags = LevelRenderer.tileInfo[offset + 1];
		// Disabled or unavailable resources lose their request bit so that the queue does not
		// retry them forever.
		if (resourceId == -1) {
			LevelRenderer.spriteFlags[tile] &= -3;
			return false;
		}
		if (DataReader.entryState(resourceId) != 1) {
			LevelRenderer.spriteFlags[tile] &= -3;
			return false;
		}
		int loadFlags = 0;
		// Bit 0x1000 overrides 0x2000 and 0x4000: when it is set, neither of those is passed on.
		if ((tileFlags & 0x1000) != 0x0) {
			loadFlags |= 0x10000;
		} else {
			if ((tileFlags & 0x2000) != 0x0) {
				loadFlags |= 0x2000;
			}
			if ((tileFlags & 0x4000) != 0x0) {
				loadFlags |= 0x4000;
			}
		}
		if ((tileFlags & 0x80) != 0x0) {
			loadFlags |= 0x4;
		}
		// Bits 8 to 11 shifted down by 4 give 0, 16, 32 ... 240; 0x300 gives 48.
		final int scale = (tileFlags & 0xF00) >> 4;
		try {
			LevelRenderer.sprites[tile] = SpriteFrame.create(resourceId, loadFlags);
			if (scale != 0) {
				LevelRenderer.sprites[tile].setPendingRect(256, 256, 256, scale);
			}
			LevelRenderer.sprites[tile].finishLoading();
		} catch (Throwable t) {
			new StringBuffer().append("LoadGFX(): ").append(t).toString();
			LevelRenderer.spriteFlags[tile] &= -3;
			LevelRenderer.sprites[tile] = null;
			return false;
		}
		// The loaded bit is set only after finishLoading returns without throwing.
		LevelRenderer.spriteFlags[tile] |= 0x1;
		return true;
	}

	/**
	 * Tiles that were never loaded also pass this test, so releaseFrameData runs for any of them
	 * whose resource id is not -1.
	 */
	static void unloadUnused() {
		for (int i = 0; i < LevelRenderer.spriteFlags.length; ++i) {
			if ((LevelRenderer.spriteFlags[i] & 0x6) == 0x0) {
				unloadTile(i);
			}
		}
	}

	private static void unloadTile(final int tile) {
		// Clears the loaded bit (and -2 clears 0x1) before dropping the sprite.
		LevelRenderer.spriteFlags[tile] &= -2;
		LevelRenderer.sprites[tile] = null;
		final short resourceId;
		if ((resourceId = LevelRenderer.tileInfo[tile << 1]) != -1) {
			SpriteFrame.releaseFrameData(resourceId);
		}
	}

	/**
	 * Only loaded tiles whose flags carry 0x80 are touched; the low seven bits are passed on, so
	 * flags 0x85 give 5.
	 */
	static void applyAnimations() {
		for (int i = 0; i < LevelRenderer.tileCount; ++i) {
			short tileFlags;
			if ((LevelRenderer.spriteFlags[i] & 0x1) != 0x0 && ((tileFlags = LevelRenderer.tileInfo[(i << 1) + 1]) & 0x80) != 0x0) {
				LevelRenderer.sprites[i].prepareCache(tileFlags & 0x7F);
			}
		}
	}

	/**
	 * Indices at or above tileCount count as not loaded, so callers can ask about optional tiles
	 * without a bounds error.
	 */
	public static boolean isTileLoaded(final int tile) {
		if (tile >= LevelRenderer.tileCount) {
			return false;
		}
		if ((LevelRenderer.spriteFlags[tile] & 0x1) != 0x0) {
			return true;
		}
		return false;
	}

	static void fillBackground(final Graphics graphics, final int color) {
		// Forcing the top byte to 0xFF makes the color opaque. The clip is reset to the full
		// screen, which also clears any clip left by earlier drawing.
		graphics.setColor(0xFF000000 | color);
		graphics.setClip(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
		graphics.fillRect(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
	}

	static void loadLogo() {
		final String path = "/c2m_logo.png";
		try {
			LevelRenderer.bgImage = Image.createImage(path);
			LevelRenderer.bgWidth = LevelRenderer.bgImage.getWidth();
			LevelRenderer.bgHeight = LevelRenderer.bgImage.getHeight();
		} catch (Throwable t) {
			LevelRenderer.bgImage = null;
		}
	}

	static void releaseLogo() {
		LevelRenderer.bgImage = null;
	}

	static void drawLogo(final Graphics graphics, final boolean flag) {
		fillBackground(graphics, 0);
		if (LevelRenderer.bgImage != null) {
			// Centers the image with (screen - image) >> 1; a 240-wide screen and a 200-wide image
			// give x = 20. Anchor 0 means top-left in MIDP.
			graphics.drawImage(LevelRenderer.bgImage, MainGameScreen.screenWidth - LevelRenderer.bgWidth >> 1,
					MainGameScreen.screenHeight - LevelRenderer.bgHeight >> 1, 0);
		}
	}

	static void drawTitle(final Graphics graphics) {
		fillBackground(graphics, 0);
		if (isTileLoaded(0)) {
			LevelRenderer.sprites[0].draw(graphics, MainGameScreen.centerX, MainGameScreen.centerY, 3);
		}
	}

	/**
	 * The loop is a do-while, so one row is drawn even when bottom <= top. The depth divisor needs
	 * top below screenHeight.
	 */
	static void drawSky(final Graphics graphics, final int top, final int bottom) {
		LevelRenderer.wavePhase = (LevelRenderer.wavePhase + 15) % 4096;
		int y = top;
		do {
			final int sinFixed = 1024 + MissionScene.sinFixed((y * 5 + LevelRenderer.wavePhase + 3072) % 4096);
			// depth runs from 0 at top to 1024 at the screen bottom, so rows at top are exactly
			// (91, 198, 218) whatever the sine term is.
			final int depth = (y - top << 10) / (MainGameScreen.screenHeight - top);
			// Each channel fades toward a lower value as depth and the wave term grow: with 1024 +
			// sinFixed = 2048 and depth 1024, red is 91 - 91 = 0, green 0 and blue 218 - 58 = 160.
			graphics.setColor(91 + ((-91 * sinFixed >> 11) * depth >> 10), 198 + ((-198 * sinFixed >> 11) * depth >> 10),
					218 + ((-58 * sinFixed >> 11) * depth >> 10));
			graphics.fillRect(0, y, MainGameScreen.screenWidth, 1);
		} while (++y < bottom);
	}

	static void drawGameBackground(final Graphics graphics) {
		fillBackground(graphics, 0);
		if (isTileLoaded(MainGameScreen.optionIndexA)) {
			// A sprite shorter than the screen is drawn top-centered over a dark fill; otherwise
			// it is centered on both axes.
			if (MainGameScreen.screenHeight > LevelRenderer.sprites[MainGameScreen.optionIndexA].getFrameHeight()) {
				graphics.setColor(5, 47, 60);
				graphics.fillRect(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
				LevelRenderer.sprites[MainGameScreen.optionIndexA].draw(graphics, MainGameScreen.centerX, 0, 1);
			} else {
				LevelRenderer.sprites[MainGameScreen.optionIndexA].draw(graphics, MainGameScreen.centerX,
						MainGameScreen.centerY, 3);
			}
		}
	}

	static void computeLayout() {
		// Uses the height of tile 6 as the bar height when it is loaded, so this has to run after
		// tile 6 loads to match drawGround. Otherwise it falls back to a sixth of the smaller
		// screen side: 240x320 gives 40.
		if (isTileLoaded(6)) {
			LevelRenderer.bottomBarHeight = LevelRenderer.sprites[6].getFrameHeight();
		} else {
			int size;
			if ((size = MainGameScreen.screenHeight) > MainGameScreen.screenWidth) {
				size = MainGameScreen.screenWidth;
			}
			LevelRenderer.bottomBarHeight = size / 6;
		}
		LevelRenderer.horizonY = MainGameScreen.screenHeight - LevelRenderer.bottomBarHeight;
		int hudHeight = 0;
		if (isTileLoaded(8)) {
			hudHeight = LevelRenderer.sprites[8].getFrameHeight();
		}
		// Half the height of tile 8 above the horizon, the same offset drawGround uses for that
		// sprite.
		LevelRenderer.hudY = LevelRenderer.horizonY - (hudHeight >> 1);
	}

	static void drawScene(final Graphics graphics, final int progress) {
		drawGround(graphics);
		// labels[5] must already be built when this branch runs. The title shows only while
		// progress is below the full value of 256.
		if (MainGameScreen.gameState > 0 && MainGameScreen.needsReload && progress < 256) {
			final int labelHeight = LevelRenderer.labels[5].lineHeight();
			LevelRenderer.labels[5].drawText(graphics, MainGameScreen.titleBytes, labelHeight >> 1, labelHeight, 0, false);
		}
		drawHud(graphics, progress);
	}

	static void drawGround(final Graphics graphics) {
		if (isTileLoaded(5)) {
			final int frameWidth = LevelRenderer.sprites[5].getFrameWidth();
			// Tiles sprite 5 from the top-left down to horizonY; the last row can spill past the
			// horizon, and the bar drawn next covers it.
			for (int frameHeight = LevelRenderer.sprites[5].getFrameHeight(), i = 0;
					i < LevelRenderer.horizonY; i += frameHeight) {
				for (int j = 0; j < MainGameScreen.screenWidth; j += frameWidth) {
					LevelRenderer.sprites[5].draw(graphics, j, i, 0);
				}
			}
		} else {
			graphics.setColor(247, 244, 238);
			graphics.fillRect(0, 0, MainGameScreen.screenWidth, LevelRenderer.horizonY);
		}
		if (isTileLoaded(6)) {
			final int barWidth = LevelRenderer.sprites[6].getFrameWidth();
			for (int k = 0; k < MainGameScreen.screenWidth; k += barWidth) {
				LevelRenderer.sprites[6].draw(graphics, k, LevelRenderer.horizonY, 0);
			}
		} else {
			graphics.setColor(48, 119, 135);
			graphics.fillRect(0, LevelRenderer.horizonY, MainGameScreen.screenWidth, LevelRenderer.bottomBarHeight);
		}
		int right = MainGameScreen.screenWidth;
		int firstWidth = 0;
		int secondWidth = 0;
		int thirdWidth = 0;
		if (isTileLoaded(7)) {
			firstWidth = LevelRenderer.sprites[7].getFrameWidth();
		}
		if (isTileLoaded(8)) {
			secondWidth = LevelRenderer.sprites[8].getFrameWidth();
		}
		if (isTileLoaded(9)) {
			thirdWidth = LevelRenderer.sprites[9].getFrameWidth();
		}
		// The space left after the three sprites is split into three equal gaps. Screen 240 and
		// widths 60, 50, 40 give a gap of 30, sprite 7 at x 150 and sprite 8 at 150 - 80 = 70.
		final int gap = (MainGameScreen.screenWidth - firstWidth - secondWidth - thirdWidth) / 3;
		if (isTileLoaded(7)) {
			final int firstX = right - (firstWidth + gap);
			// Sprite 7 is raised by a third of its height so it overlaps the horizon line.
			LevelRenderer.sprites[7].draw(graphics, firstX, LevelRenderer.horizonY - LevelRenderer.sprites[7].getFrameHeight() / 3, 0);
			right = firstX;
		}
		if (isTileLoaded(8)) {
			final int secondX = right - (secondWidth + gap);
			LevelRenderer.sprites[8].draw(graphics, secondX, LevelRenderer.horizonY - (LevelRenderer.sprites[8].getFrameHeight() >> 1), 0);
		}
		if (isTileLoaded(9)) {
			LevelRenderer.sprites[9].draw(graphics, 0, MainGameScreen.screenHeight, 32);
		}
	}

	private static void drawHud(final Graphics graphics, int progress) {
		// 256 stands for full; larger values are clamped so the filled part never exceeds the
		// track.
		if (progress > 256) {
			progress = 256;
		}
		final short margin = LevelRenderer.hudData[0];
		// A 240-wide screen with margin 4 gives a 232-pixel track; progress 128 fills 232 * 128 >>
		// 8 = 116.
		final int filled = (MainGameScreen.screenWidth - (margin << 1)) * progress >> 8;
		// Sprites 10 and 11 must be loaded: drawTiledRow does not check for null. The empty track
		// is drawn first and the filled part over it.
		drawTiledRow(graphics, 10, margin, margin, MainGameScreen.screenWidth - (margin << 1));
		drawTiledRow(graphics, 11, margin, margin, filled);
	}

	/**
	 * Frame 0 is the left cap, frame 1 the middle and frame 2 the right cap, all spaced by the
	 * width of frame 0.
	 */
	static void drawTiledRow(final Graphics graphics, final int index, final int x, final int y, final int length) {
		final SpriteFrame spriteFrame = LevelRenderer.sprites[index];
		final int width = spriteFrame.widthOf(0);
		// Too short for two caps, so the left half of the span shows the left cap and the right
		// half shows the right cap aligned to the end.
		if (length < width << 1) {
			final int half = length >> 1;
			graphics.setClip(x, 0, half, MainGameScreen.screenHeight);
			spriteFrame.drawFrame(graphics, x, y, 0, 0);
			graphics.setClip(x + half, 0, length, MainGameScreen.screenHeight);
			spriteFrame.drawFrame(graphics, x + length - width, y, 2, 0);
			graphics.setClip(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
		} else {
			spriteFrame.drawFrame(graphics, x, y, 0, 0);
			// The clip stops the middle pieces where the right cap begins. With width 8 and length
			// 30, middles start at x+8 and x+16, the second is cut at x+22, and the right cap sits
			// at x+22.
			graphics.setClip(0, 0, x + length - width, MainGameScreen.screenHeight);
			for (int i = 0; i < length - (width << 1); i += width) {
				spriteFrame.drawFrame(graphics, x + width + i, y, 1, 0);
			}
			graphics.setClip(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
			spriteFrame.drawFrame(graphics, x + length - width, y, 2, 0);
		}
	}

	/**
	 * Draws on row y: the left cap at x, then count middle frames each widthOf(1) apart, then the
	 * right cap at x + (count + 1) * segmentWidth.
	 */
	static void drawTiledColumn(final Graphics graphics, final int index, final int x, final int y, final int count) {
		final SpriteFrame spriteFrame = LevelRenderer.sprites[index];
		final int segmentWidth = spriteFrame.widthOf(1);
		spriteFrame.drawFrame(graphics, x, y, 0, 0);
		int drawX = x + segmentWidth;
		for (int i = 0; i < count; ++i) {
			spriteFrame.drawFrame(graphics, drawX, y, 1, 0);
			drawX += segmentWidth;
		}
		spriteFrame.drawFrame(graphics, drawX, y, 2, 0);
	}

	/**
	 * Fills a thick line in the current color, with thickness going linearly from width1 to
	 * width2. When |dx| > |dy| it steps along x and draws vertical spans; otherwise, ties
	 * included, it steps along y and draws horizontal spans.
	 */
	public static void drawLine(final Graphics graphics, int x1, int y1, final int width1, int x2, int y2, final int width2) {
		int dx;
		if ((dx = x1 - x2) < 0) {
			dx = -dx;
		}
		int dy;
		if ((dy = y1 - y2) < 0) {
			dy = -dy;
		}
		if (dx > dy) {
			drawLineSteepY(graphics, x1, y1, width1, x2, y2, width2);
		} else {
			drawLineSteepX(graphics, x1, y1, width1, x2, y2, width2);
		}
	}

	/**
	 * Swaps the endpoints so y always increases. Row y2 itself is not drawn, and equal y values
	 * draw nothing.
	 */
	private static void drawLineSteepX(final Graphics graphics, int x1, int y1, final int width1, int x2, int y2, final int width2) {
		int dy;
		if ((dy = y2 - y1) < 0) {
			drawLineSteepX(graphics, x2, y2, width2, x1, y1, width1);
			return;
		}
		// Edges are tracked in 8.8 fixed point.
		int left = (x1 << 8) + 128 - (width1 << 7);
		// x1 = 10 and width1 = 4 give left 2176 (8.5) and right 3200 (12.5), so the row fills
		// pixels 8 to 11. The edge steps use integer division, so they truncate toward zero.
		int right = left + (width1 << 8);
		int endLeft = (x2 << 8) + 128 - (width2 << 7);
		int endRight = endLeft + (width2 << 8);
		int leftStep = 0;
		int rightStep = 0;
		if (dy > 0) {
			leftStep = (endLeft - left) / dy;
			rightStep = (endRight - right) / dy;
		}
		for (int i = y1; i < y2; ++i) {
			graphics.fillRect(left >> 8, i, (right >> 8) - (left >> 8), 1);
			left += leftStep;
			right += rightStep;
		}
	}

	/**
	 * The transpose of drawLineSteepX: steps x from the smaller end, excludes column x2, and draws
	 * 1-pixel-wide vertical spans between top and bottom edges in 8.8 fixed point.
	 */
	private static void drawLineSteepY(final Graphics graphics, int x1, int y1, final int width1, int x2, int y2, final int width2) {
		int dx;
		if ((dx = x2 - x1) < 0) {
			drawLineSteepY(graphics, x2, y2, width2, x1, y1, width1);
			return;
		}
		int top = (y1 << 8) + 128 - (width1 << 7);
		int bottom = top + (width1 << 8);
		int endTop = (y2 << 8) + 128 - (width2 << 7);
		int endBottom = endTop + (width2 << 8);
		int topStep = 0;
		int bottomStep = 0;
		if (dx > 0) {
			topStep = (endTop - top) / dx;
			bottomStep = (endBottom - bottom) / dx;
		}
		for (int i = x1; i < x2; ++i) {
			graphics.fillRect(i, top >> 8, 1, (bottom >> 8) - (top >> 8));
			top += topStep;
			bottom += bottomStep;
		}
	}

	/**
	 * Returns 0 when the text fits. Otherwise the offset swings between -(range - boxWidth)/2 and
	 * +(range - boxWidth)/2 over one period of lastFrameTime, with range adding a fifth of the box
	 * as slack.
	 */
	private static int computeScrollOffset(final int textWidth, final int boxWidth, final int period) {
		int result = 0;
		if (textWidth >= boxWidth) {
			final int range = textWidth + (boxWidth / 5);
			long phase = MainGameScreen.lastFrameTime % period;
			final int half = period >> 1;
			// Ping-pong the phase over the period.
			if (phase > half) {
				// With period 5000 the folded phase goes 0 up to 2500 and back again, for example
				// 3000 becomes 2000.
				phase = half - phase % half;
			}
			final long offset = phase - (half >> 1);
			// Text 120 wide in a box of 100 gives range 140 and a travel of 40, so the offset runs
			// from -1250 * 40 / 2500 = -20 up to +20.
			result = (int) (offset * (range - boxWidth) / half);
		}
		return result;
	}

	public static void drawText(final Graphics graphics, final int fontIndex, final byte[] text, final int x, final int y, final int maxWidth, final int anchor) {
		drawFittedText(graphics, LevelRenderer.labels[fontIndex], text, x, y, maxWidth, anchor);
	}

	private static void drawFittedText(final Graphics graphics, final Font font, final byte[] text, final int x, final int y, final int maxWidth, final int anchor) {
		if (font == null) {
			return;
		}
		final int textWidth;
		// Fitting text keeps the caller's anchor. Wider text is laid out from the box's top-left
		// corner, so the anchor bits are turned into that corner here using the MIDP values
		// HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32.
		if ((textWidth = font.byteWidth(text)) <= maxWidth) {
			font.drawText(graphics, text, x, y, anchor, false);
		} else {
			// Pads the width by about 11% so the scroll pauses past each end.
			final int paddedWidth = textWidth * 10 / 9;
			int left;
			if ((anchor & 0x1) != 0x0) {
				left = x - (maxWidth >> 1);
			} else if ((anchor & 0x8) != 0x0) {
				left = x - maxWidth;
			} else {
				left = x;
			}
			int top = 0;
			if ((anchor & 0x2) != 0x0) {
				top = y - (font.lineHeight() >> 1);
			} else if ((anchor & 0x20) != 0x0) {
				top = y - font.lineHeight();
			} else {
				top = y;
			}
			// Text wider than the box scrolls back and forth inside a clip.
			graphics.setClip(left, 0, maxWidth, MainGameScreen.screenHeight);
			// Centers the padded text on the box and then adds the scroll offset. Text 90 wide
			// becomes 100; in a box of 80 the shift is -10 plus a scroll of up to ±18.
			font.drawText(graphics, text, left + computeScrollOffset(paddedWidth, maxWidth, 5000) - (paddedWidth - maxWidth >> 1), top, 0, false);
			graphics.setClip(0, 0, MainGameScreen.screenWidth, MainGameScreen.screenHeight);
		}
	}

	private static void updateSway() {
		// The phase advances 200 of 4096 per call. It is driven by drawTrees, so the sway speed
		// follows the frame rate.
		LevelRenderer.windPhase = (LevelRenderer.windPhase + 200) % 4096;
		// Starts at row 2, so the top two rows of swayShape never move. Each row here is a -1 row,
		// so index 1 is its single x coordinate.
		for (int i = 2; i < LevelRenderer.shapeB.length; ++i) {
			LevelRenderer.swayShape[i][1] = LevelRenderer.shapeB[i][1] + MissionScene.sinFixed(LevelRenderer.windPhase) * LevelRenderer.windStrength / 1024;
		}
	}

	/**
	 * shapeA is drawn still and swayShape with this frame's sway, both rotated by angle around (x,
	 * y).
	 */
	public static void drawTrees(final Graphics graphics, final int x, final int y, final int angle) {
		drawShapes(graphics, x, y, angle, LevelRenderer.shapeA);
		updateSway();
		drawShapes(graphics, x, y, angle, LevelRenderer.swayShape);
	}

	public static void drawShapes(final Graphics graphics, final int x, final int y, final int angle, final int[][] shapes) {
		final int cosFixed = MissionScene.cosFixed(angle);
		final int sinFixed = MissionScene.sinFixed(angle);
		// The array is shared across rows on purpose: a -1 row fills only points[0..1] and reuses
		// the other two points from the previous triangle.
		final int[] points = new int[6];
		for (int i = 0; i < shapes.length; ++i) {
			final int color = shapes[i][0];
			int pointCount = 3;
			// A -1 row keeps the color set by the last color row.
			if (color >= 0) {
				graphics.setColor(color);
			} else if (color == -1) {
				// A color of -1 adds one point to the strip of the previous triangle.
				pointCount = 1;
			}
			for (int j = 0; j < pointCount; ++j) {
				// Rotates each point in fixed point divided by 1024, then the origin is added when
				// the triangle is drawn.
				points[j * 2] = (shapes[i][1 + j * 2] * cosFixed - shapes[i][1 + j * 2 + 1] * sinFixed) / 1024;
				points[j * 2 + 1] = (shapes[i][1 + j * 2] * sinFixed + shapes[i][1 + j * 2 + 1] * cosFixed) / 1024;
			}
			graphics.fillTriangle(x + points[0], y + points[1], x + points[2], y + points[3], x + points[4], y + points[5]);
			// Shifts the strip: the last two points become the shared edge. In shapeA, (3,-18)
			// draws with (2,-23) and (-4,-18), then (-5,-12) draws with (-4,-18) and (3,-18).
			if (color == -1) {
				points[2] = points[4];
				points[3] = points[5];
				points[4] = points[0];
				points[5] = points[1];
			}
		}
	}
}
