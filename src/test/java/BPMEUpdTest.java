import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * BPMEUpd, started through its own main, against the unit stand-in at 127.0.0.2, this
 * machine's address plus one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BPMEUpdTest extends ProgramTestSupport
{
	@BeforeClass
	public static void start() throws Exception
	{
		pointHostNameAtLoopback();
		firmware_ = writeFile(DIR_, "fw.bin", "updater firmware");
		webZip_ = writeZip(DIR_, "web.zip", "index.html", "<html>updated</html>");
		// The run starts with web content only, so test1 sees the firmware as unknown with CRC
		// 0000.
		writeSettings("firmware", "", "webIn", webZip_.getPath());
		unit_ = startUnit("127.0.0.2", "bpme43", UNIT_DIR_, unitLines_);
		BPMEUpd.main(new String[0]);
		frame_ = findFrame(BPMEUpd.class);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		stopUnit(unit_);
	}

	@Test
	public void test1_startShowsTheMACFieldsAndTheFiles() throws Exception
	{
		waitFor("the CRCs", 10000, () -> statusText(frame_).contains("Computing CRC values...OK."));
		assertEquals("BPME Updater v2.1", frame_.getTitle());
		// Exactly six MAC fields, each starting at FF.
		List<macTextField> mac = components(frame_, macTextField.class);
		assertEquals(6, mac.size());
		for(macTextField field : mac)
		{
			assertEquals("FF", field.getText());
		}
		// Launch starts disabled; test4 relies on test3 having run before it.
		assertFalse(onEDT(() -> button(frame_, "Launch Unit Webpage").isEnabled()));
		assertEquals("---- UNKNOWN FILE ----", labelText(frame_, "lblFileNameFirmware_"));
		assertEquals("0000", labelText(frame_, "lblCRCFirmware_"));
		assertEquals("web.zip", labelText(frame_, "lblFileNameWeb_"));
		assertEquals(crcOf(webZip_), labelText(frame_, "lblCRCWeb_"));
	}

	@Test
	public void test2_filesDialogStoresTheSettingsAndRecomputesTheCRCs() throws Exception
	{
		final String crc = crcOf(firmware_);
		// Also moves the extraction folder under the test folder.
		editFiles(frame_, "firmware", firmware_.getPath(), "webOutDir", new File(DIR_, "webOut").getPath(), "isFirmwareEnabled", "true");
		waitFor("the firmware CRC", 10000, () -> labelText(frame_, "lblCRCFirmware_").equals(crc));
		assertEquals("fw.bin", labelText(frame_, "lblFileNameFirmware_"));
		Properties stored = readSettings();
		assertEquals(firmware_.getPath(), stored.getProperty("firmware"));
		assertEquals(webZip_.getPath(), stored.getProperty("webIn"));
		assertEquals("true", stored.getProperty("isFirmwareEnabled"));
	}

	@Test
	public void test3_updateFirmwareSetsTheRecordsAndUploads() throws Exception
	{
		// Rewrites the settings file, so the update starts from a known set of keys whatever test2
		// stored.
		writeUploadSettings(firmware_.getPath(), webZip_, DIR_);
		final AbstractButton btn = button(frame_, "Update Firmware");
		click(btn);
		waitFor("the end of the update", 120000, () -> onEDT(() -> btn.isEnabled()));
		// The unit process prints each record it receives, so these lines show the setup records
		// arrived.
		assertTrue(unitLines_.contains("record 6: device.example, PASSWORD, PASSWORD"));
		assertTrue(unitLines_.contains("record 0: IP 127.0.0.2"));
		// Exactly two unlock requests reach the unit during one update.
		assertEquals(2, Collections.frequency(unitLines_, "asked over TCP: unlock all ports"));
		assertArrayEquals(Files.readAllBytes(firmware_.toPath()), Files.readAllBytes(new File(UNIT_DIR_, "X5").toPath()));
		assertEquals("<html>updated</html>", read(new File(UNIT_DIR_, "index.html")));
		assertTrue(statusText(frame_).contains("Web and firmware loaded"));
	}

	@Test
	public void test4_launchOpensTheUnitPageInTheBrowser() throws Exception
	{
		File log = new File("browser.log");
		log.delete();
		click(button(frame_, "Launch Unit Webpage"));
		waitFor("the browser", 10000, () -> log.exists() && read(log).contains("http://127.0.0.2\n"));
	}

	@Test
	public void test5_aFailedUnlockSendsNoSetupRecords() throws Exception
	{
		// The unit process must be gone before its address and ports can be bound here.
		stopUnit(unit_);
		unit_ = null;
		InetAddress unit = InetAddress.getByName("127.0.0.2");
		// The server socket queues connections in its backlog but never reads or answers, so the
		// unlock gets no reply; the datagram socket catches anything sent to port 30718.
		try(ServerSocket silent = new ServerSocket(10004, 5, unit); DatagramSocket records = new DatagramSocket(30718, unit))
		{
			final AbstractButton btn = button(frame_, "Update Firmware");
			click(btn);
			waitFor("the end of the update", 120000, () -> onEDT(() -> btn.isEnabled()));
			assertTrue(statusText(frame_).contains("IP address not changed"));
			// A timeout is the passing outcome; any packet received fails the test.
			records.setSoTimeout(100);
			try
			{
				records.receive(new DatagramPacket(new byte[64], 64));
				fail("a setup record was sent");
			}
			catch(SocketTimeoutException e) {}
		}
	}

	@Test
	public void test9_closeAsksWhileAnOperationRunsThenStopsTheWorker() throws Exception
	{
		// stopUnit ignores null, so this works whether or not test5 already stopped the unit.
		stopUnit(unit_);
		unit_ = null;
		closeAsksWhileRunningThenExits(frame_, button(frame_, "Update Firmware"));
	}

	private static final File DIR_ = new File("upd-test").getAbsoluteFile();
	private static final File UNIT_DIR_ = new File(DIR_, "unit");

	private static File firmware_;
	private static File webZip_;
	private static Process unit_;
	private static final List<String> unitLines_ = Collections.synchronizedList(new ArrayList<String>());
	private static BPMEUpd frame_;
}
