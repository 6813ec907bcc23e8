import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceTest
{
	@Test
	public void everyTileDecodes()
	{
		Phone.start();
		for (int tile = 0; tile < LevelRenderer.tileCount; tile++)
		{
			if (!LevelRenderer.isTileLoaded(tile))
			{
				assertTrue("tile " + tile, LevelRenderer.loadTile(tile));
			}
		}
	}
}
