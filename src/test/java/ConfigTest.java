import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

// The settings file is read through String.class; the pom's argLine puts target/test-config before src/main/resources
public class ConfigTest
{
	@Test
	public void shortLinesBlankLinesAndALastLineWithoutNewlineAreRead() throws Exception
	{
		File file = new File("target/test-config/boxal.inf");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// a flag with no comma, a level table of two fields, a blank line, a sprite set without its second set
		out.write("13\n41,1:2,3\n\n65,0\n283,50".getBytes("UTF-8"));
		out.close();
		try
		{
			assertTrue(BoxALMidlet.loadConfigFile());
		}
		finally
		{
			// The file is deleted even when the load fails, so later tests read the usual
			// settings.
			file.delete();
		}
		assertTrue(BoxALMidlet.pauseOption);
		assertArrayEquals(new int[] { 1, 2 }, BoxALMidlet.levelBounds[0]);
		assertArrayEquals(new int[] { 3, -999 }, BoxALMidlet.levelBounds[1]);
		// Tables the file leaves out keep -999 in both fields.
		assertArrayEquals(new int[] { -999, -999 }, BoxALMidlet.levelBounds[18]);
		assertEquals(-999, BoxALMidlet.spriteSetAlt);
		assertEquals(50, BoxALMidlet.sleepTime);
	}
}
