import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * BPMESetup, started through its own main, against the unit stand-in at 127.0.0.1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BPMESetupTest extends ProgramTestSupport
{
	@BeforeClass
	public static void start() throws Exception
	{
		pointHostNameAtLoopback();
		// These bytes make the firmware CRC label read BB3D in test1.
		firmware_ = writeFile(DIR_, "fw.bin", "123456789");
		webZip_ = writeZip(DIR_, "web.zip", "index.html", "<html>unit</html>", "logo.txt", "logo");
		// An empty webIn leaves no web file, hence the unknown name and the 0000 CRC in test1.
		writeSettings("firmware", firmware_.getPath(), "webIn", "");
		// Returns only once the process reports that it serves, so the program's first search can
		// reach it.
		unit_ = startUnit("127.0.0.1", "bpme42", UNIT_DIR_, unitLines_);
		BPMESetup.main(new String[0]);
		frame_ = findFrame(BPMESetup.class);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		stopUnit(unit_);
	}

	@Test
	public void test1_startShowsTheFileNamesAndCRCs() throws Exception
	{
		// This status line marks the end of the start-up CRCs, so the labels read after it are
		// final.
		waitFor("the CRCs", 10000, () -> statusOf().contains("Computing CRC values...OK."));
		assertEquals("BPME Setup v1.3", frame_.getTitle());
		assertEquals("fw.bin", labelText(frame_, "lblFileNameFirmware_"));
		assertEquals("BB3D", labelText(frame_, "lblCRCFirmware_"));
		assertEquals("---- UNKNOWN FILE ----", labelText(frame_, "lblFileNameWeb_"));
		assertEquals("0000", labelText(frame_, "lblCRCWeb_"));
	}

	@Test
	public void test2_filesDialogStoresTheSettingsAndRecomputesTheCRCs() throws Exception
	{
		// crcOf uses the same CRC class and hex format as the label, so the two can be compared as
		// strings.
		final String crc = crcOf(webZip_);
		editFiles(frame_, "webIn", webZip_.getPath(), "isIntFirmwareEn", "true");
		waitFor("the web CRC", 10000, () -> labelOf("lblCRCWeb_").equals(crc));
		assertEquals("web.zip", labelText(frame_, "lblFileNameWeb_"));
		// Reading the settings back from disk checks the stored file; firmware was not edited and
		// must keep its earlier value.
		Properties stored = readSettings();
		assertEquals(webZip_.getPath(), stored.getProperty("webIn"));
		assertEquals(firmware_.getPath(), stored.getProperty("firmware"));
		assertEquals("true", stored.getProperty("isIntFirmwareEn"));
	}

	@Test
	public void test3_findListsTheUnitFromTheEventThread() throws Exception
	{
		// Each list model event records whether it ran on the event thread; the list is
		// synchronized because the event thread and the test thread both use it.
		final List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
		final ListDataListener listener = new ListDataListener()
		{
			public void intervalAdded(ListDataEvent e)
			{
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}

			public void intervalRemoved(ListDataEvent e)
			{
				intervalAdded(e);
			}

			public void contentsChanged(ListDataEvent e)
			{
				intervalAdded(e);
			}
		};
		// The listener is added and removed on the event thread, where the model is used.
		onEDT(() -> { listOf().getModel().addListDataListener(listener); return null; });
		findUnit();
		onEDT(() -> { listOf().getModel().removeListDataListener(listener); return null; });
		// At least one event must have fired, and none of them off the event thread.
		assertFalse(onEventThread.isEmpty());
		assertFalse(onEventThread.contains(false));
	}

	@Test
	public void test4_launchOpensTheUnitPageInTheBrowser() throws Exception
	{
		File log = new File("browser.log");
		// Deleting the log first keeps a line from an earlier launch from passing this test.
		log.delete();
		findUnit();
		click(button(frame_, "Launch Unit Webpage"));
		waitFor("the browser", 10000, () -> log.exists() && read(log).contains("http://127.0.0.1\n"));
	}

	@Test
	public void test5_setDefaultsUnlocksAndUploadsFirmwareAndWebContent() throws Exception
	{
		writeUploadSettings(firmware_.getPath(), webZip_, DIR_);
		setDefaults();
		assertTrue(unitLines_.contains("asked over TCP: unlock all ports"));
		// The unit stores the firmware under the name X5, and its bytes must equal the source
		// file.
		assertArrayEquals(Files.readAllBytes(firmware_.toPath()), Files.readAllBytes(new File(UNIT_DIR_, "X5").toPath()));
		assertEquals("<html>unit</html>", read(new File(UNIT_DIR_, "index.html")));
		assertEquals("logo", read(new File(UNIT_DIR_, "logo.txt")));
		assertTrue(statusOf().contains("Web and/or firmware loaded"));
		assertEquals("127.0.0.1 bpme42", onEDT(() -> listOf().getModel().getElementAt(0)));
	}

	@Test
	public void test6_aMissingFirmwareFileFailsAndNothingFurtherIsUploaded() throws Exception
	{
		// Empties the unit folder, so any file found in it afterwards came from this test.
		for(File f : UNIT_DIR_.listFiles())
		{
			f.delete();
		}
		writeUploadSettings(new File(DIR_, "none.bin").getPath(), webZip_, DIR_);
		setDefaults();
		// The firmware failure ends the run: the status ends with FAILED!, and nothing reaches the
		// unit even though web content is enabled.
		assertTrue(statusOf().trim().endsWith("none.bin...\nFAILED!"));
		assertEquals(0, UNIT_DIR_.list().length);
	}

	@Test
	public void test9_closeAsksWhileAnOperationRunsThenStopsTheWorker() throws Exception
	{
		closeAsksWhileRunningThenExits(frame_, button(frame_, "Find BPMEs"));
	}

	private static void findUnit() throws Exception
	{
		click(button(frame_, "Find BPMEs"));
		waitFor("the unit in the list", 10000, () -> onEDT(() -> listOf().getModel().getSize() > 0
			&& "127.0.0.1 bpme42".equals(listOf().getModel().getElementAt(0))));
		// The button is enabled again only when the search is over; waiting for this keeps the
		// next click from overlapping the search.
		waitFor("the end of the search", 10000, () -> onEDT(() -> button(frame_, "Find BPMEs").isEnabled()));
		onEDT(() -> { listOf().setSelectedIndex(0); return null; });
	}

	private static void setDefaults() throws Exception
	{
		findUnit();
		final AbstractButton btn = button(frame_, "Set Defaults");
		click(btn);
		// Re-enabling marks the end of the unlock and every upload, given up to 90 seconds here.
		waitFor("the end of Set Defaults", 90000, () -> onEDT(() -> btn.isEnabled()));
	}

	@SuppressWarnings("unchecked")
	private static JList<String> listOf()
	{
		// Takes the first JList in depth-first order; the cast is unchecked because JList.class is
		// a raw type.
		return components(frame_, JList.class).get(0);
	}

	private static String statusOf()
	{
		return statusText(frame_);
	}

	private static String labelOf(String name)
	{
		return labelText(frame_, name);
	}

	/**
	 * The folder is made absolute, so the paths stored in the settings and passed to the unit
	 * process do not depend on a later working directory.
	 */
	private static final File DIR_ = new File("setup-test").getAbsoluteFile();
	private static final File UNIT_DIR_ = new File(DIR_, "unit");

	private static File firmware_;
	private static File webZip_;
	private static Process unit_;
	/**
	 * Synchronized because the reader thread from startUnit adds the unit's output lines while the
	 * tests search them.
	 */
	private static final List<String> unitLines_ = Collections.synchronizedList(new ArrayList<String>());
	private static BPMESetup frame_;
}
