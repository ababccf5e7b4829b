/*
 * Checks that loadAndRestore keeps the values already in the settings file, adds the missing
 * defaults and saves them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SetupPropertiesTest
{
	@Test
	public void loadAndRestoreFillsOnlyTheMissingKeysAndStoresThem() throws Exception
	{
		ProgramTestSupport.writeSettings("firmware", "fw.bin", "isFirmwareEnabled", "false");
		SetupProperties props = SetupProperties.getInst();
		props.loadAndRestore();
		assertEquals("fw.bin", props.getProperty("firmware"));
		assertEquals("false", props.getProperty("isFirmwareEnabled"));

		// After clear, load can only get the defaults back from the saved file, which proves
		// loadAndRestore wrote them.
		props.clear();
		props.load();
		String[] defaults = {"intFirmware", "", "webIn", "", "webOutDir", "web", "isIntFirmwareEn", "false",
			"isWebContentEnabled", "true", "numWebFiles", "0"};
		for(int i = 0; i < defaults.length; i += 2)
		{
			assertEquals(defaults[i], defaults[i + 1], props.getProperty(defaults[i]));
		}
	}
}
