/*
 * Boots the phone once and then checks the game's resources directly: every sprite tile loads and
 * draws its last frame with the expected frame count and size, a half-turned draw lands where its
 * anchor puts it, missing archive entries and tiles are reported as missing, and strings are found
 * by id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest
{
	@BeforeClass
	public static void boot()
	{
		Phone.start();
	}

	/**
	 * The first entry of a sprite's private attributes array is its frame count.
	 */
	private static int frames(int tile)
	{
		return ((short[]) Phone.field(LevelRenderer.sprites[tile], "attributes"))[0];
	}

	@Test
	public void everyTileDecodesToTheFramesAndSizesTheCodeDraws()
	{
		// tile: frames, width, height
		int[][] expected = { { 0, 1, 200, 100 }, { 4, 1, 240, 320 }, { 10, 3, 8, 8 }, { 35, 16, 32, 32 }, { 39, 21, 14, 14 },
				{ 55, 8, 28, 28 }, { 72, 32, 32, 32 }, { 87, 6, 36, 36 }, { 103, 7, 24, 24 }, { 104, 9, 48, 48 }, { 111, 3, 12, 28 } };
		// A mutable 240x320 off-screen image serves as the drawing target.
		Graphics graphics = Image.createImage(240, 320).getGraphics();
		for (int tile = 0; tile < LevelRenderer.tileCount; tile++)
		{
			// the splash, tile 0, is let go after the splash screen
			assertTrue("tile " + tile, LevelRenderer.sprites[tile] != null || LevelRenderer.loadTile(tile));
			// Drawing frame count minus one checks that the last frame decodes.
			LevelRenderer.sprites[tile].drawFrame(graphics, 0, 0, frames(tile) - 1, 0);
		}
		for (int[] tile : expected)
		{
			assertEquals("tile " + tile[0], tile[1], frames(tile[0]));
			assertEquals("tile " + tile[0], tile[2], LevelRenderer.sprites[tile[0]].getFrameWidth());
			assertEquals("tile " + tile[0], tile[3], LevelRenderer.sprites[tile[0]].getFrameHeight());
		}
	}

	@Test
	public void aHalfTurnKeepsTheFrameSizeForItsAnchor()
	{
		// tile 20 is 48 x 40; turned 180 degrees and anchored at its bottom right corner
		Image image = Image.createImage(240, 320);
		assertTrue(LevelRenderer.sprites[20] != null || LevelRenderer.loadTile(20));
		// 0x8 and 0x20 are the RIGHT and BOTTOM anchors, so a 48x40 frame anchored at (100, 100)
		// covers x 52 to 99 and y 60 to 99. (53, 61) falls inside it and gets painted, while (104,
		// 55) lies outside and keeps the new image's white.
		LevelRenderer.sprites[20].drawFrame(image.getGraphics(), 100, 100, 0, 0x800 | 0x8 | 0x20);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 53, 61, 1, 1);
		assertTrue(pixel[0] != 0xFFFFFFFF);
		image.getRGB(pixel, 0, 1, 104, 55, 1, 1);
		assertEquals(0xFFFFFFFF, pixel[0]);
	}

	@Test
	public void aMissingResourceIsReportedMissing()
	{
		// the font glyph art, resources 0 to 5, is not in the archive
		assertEquals(-2, DataReader.entryState(1));
		// An index equal to entryCount is past the last entry and reports -2, like an absent one.
		assertEquals(1, DataReader.entryState(6));
		assertEquals(-2, DataReader.entryState(DataReader.entryCount));

		// Each tile has two tileInfo entries, the first being its resource. Pointing tile 17 at
		// the absent resource 1 with its flag cleared makes loadTile fail, and the resource is put
		// back afterwards.
		short resource = LevelRenderer.tileInfo[2 * 17];
		LevelRenderer.tileInfo[2 * 17] = 1;
		LevelRenderer.spriteFlags[17] = 0;
		assertFalse(LevelRenderer.loadTile(17));
		assertFalse(LevelRenderer.isTileLoaded(17));
		LevelRenderer.tileInfo[2 * 17] = resource;
	}

	@Test
	public void textsAreFoundByIdInTheChosenLanguage()
	{
		// One language flag exists, and id 117 maps to an empty string.
		assertEquals(1, DataReader.flags.length);
		assertEquals("English", DataReader.getString(0));
		assertEquals("Missions", DataReader.getString(20));
		assertEquals("Rescued: ", DataReader.getString(65));
		assertEquals(" stars to unlock this mission.", DataReader.getString(121));
		assertEquals("", DataReader.getString(117));
	}
}
