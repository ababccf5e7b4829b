/*
 * Zips a file, a folder entry and a nested file, then extracts them into a temporary folder. Only
 * the two file entries are listed, in zip order, with destinations relative to the output folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebContentTest
{
	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	@Test
	public void extractWritesEachFileEntryWithItsDestination() throws Exception
	{
		File zip = ProgramTestSupport.writeZip(tmp_.getRoot(), "web.zip", "index.html", "<html/>", "img/", "", "img/logo.gif", "GIF");
		WebContent web = new WebContent(zip.getPath());
		web.extract(new File(tmp_.getRoot(), "out").getPath());

		assertEquals(2, web.getNumFiles());
		assertEquals("index.html", web.getFile(0).getDestination());
		assertEquals("img/logo.gif", web.getFile(1).getDestination());
		assertEquals(new File(tmp_.getRoot(), "out/img/logo.gif").getAbsolutePath(), web.getFile(1).getAbsolutePath());
		assertEquals("GIF", ProgramTestSupport.read(web.getFile(1)));
		// An index past the end gives null, not an exception.
		assertNull(web.getFile(2));
	}
}
