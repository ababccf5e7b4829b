/*
 * Helpers shared by the program tests. They write and read the settings file the programs use,
 * create test files and zips, run a UnitStandIn process and collect its output, and reach into
 * Swing windows only on the event thread. Work that a program finishes on other threads is awaited
 * by polling with waitFor. A test starts the unit, launches a program through main, finds its
 * frame, then presses buttons and waits for them to be enabled again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * What the program tests share: the settings file, the unit stand-in, and reaching into the
 * windows on the event thread. The tests run in target/run, with stubs/ first on PATH.
 */
public class ProgramTestSupport
{
	/** Points this machine's host name at 127.0.0.1 through the JDK's jdk.net.hosts.file. */
	public static void pointHostNameAtLoopback() throws IOException
	{
		// Reads the kernel's host name and trims its trailing newline.
		String host = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.US_ASCII).trim();
		// Overwrites the hosts file with this one mapping; jdk.net.hosts.file must be set for the
		// test JVM, or Paths.get receives null.
		Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), ("127.0.0.1 " + host + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	public static void writeSettings(String... keysAndValues) throws IOException
	{
		Properties props = new Properties();
		// Keys and values alternate; an odd count throws on the last key.
		for(int i = 0; i < keysAndValues.length; i += 2)
		{
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The whole file is replaced, so any key not given is absent from it afterwards.
		try(FileOutputStream out = new FileOutputStream(SetupProperties.FILE_NAME))
		{
			props.store(out, null);
		}
	}

	/** Settings that upload the firmware and the web content, extracted into folder/webOut. */
	public static void writeUploadSettings(String firmware, File webZip, File folder) throws IOException
	{
		writeSettings("firmware", firmware, "webIn", webZip.getPath(), "webOutDir", new File(folder, "webOut").getPath(),
			"isFirmwareEnabled", "true", "isIntFirmwareEn", "false", "isWebContentEnabled", "true");
	}

	/** The settings as the programs stored them. */
	public static Properties readSettings() throws IOException
	{
		Properties props = new Properties();
		try(FileInputStream in = new FileInputStream(SetupProperties.FILE_NAME))
		{
			props.load(in);
		}
		return props;
	}

	public static File writeFile(File folder, String name, String text) throws IOException
	{
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	public static File writeZip(File folder, String name, String... namesAndTexts) throws IOException
	{
		folder.mkdirs();
		File zip = new File(folder, name);
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for(int i = 0; i < namesAndTexts.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.US_ASCII));
				out.closeEntry();
			}
		}
		return zip;
	}

	/**
	 * Starts the unit stand-in as its users do, and returns once it serves; what it prints goes
	 * into lines, a synchronized list.
	 */
	public static Process startUnit(String addr, String name, File folder, final List<String> lines) throws Exception
	{
		// Runs UnitStandIn in a new JVM from the same Java home and class path, passing address,
		// name and folder; its error output goes to this JVM's stderr.
		Process unit = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "UnitStandIn", addr, name, folder.getPath())
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(unit.getInputStream(), StandardCharsets.US_ASCII));
		// Blocks until the process prints its first line; null means it exited without printing,
		// and any other text means it did not start as expected.
		String first = out.readLine();
		if(first == null || !first.startsWith("Unit " + name))
		{
			unit.destroy();
			throw new IllegalStateException("unit stand-in did not start: " + first);
		}
		// A daemon thread copies the rest of the output into lines. It keeps the pipe drained so
		// the process never blocks on a full buffer, and it does not hold the test JVM open.
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					for(String line = out.readLine(); line != null; line = out.readLine())
					{
						lines.add(line);
					}
				}
				catch(IOException e) {}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return unit;
	}

	public static void stopUnit(Process unit) throws InterruptedException
	{
		// Null is accepted so a test can stop the unit early and set its field to null.
		if(unit != null)
		{
			unit.destroy();
			// Waiting for the exit means the process's sockets are closed before a test binds the
			// same address.
			unit.waitFor();
		}
	}

	public static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked before the deadline, so one that is already true returns at
		// once; otherwise it is polled every 100 ms, and a timeout fails the test, naming what it
		// waited for.
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** Runs call on the event thread and returns its result; a failure comes back unchecked. */
	public static <T> T onEDT(final Callable<T> call)
	{
		// The result is handed from the event thread to the caller through this reference.
		final AtomicReference<T> result = new AtomicReference<T>();
		Runnable run = () -> {
			try
			{
				result.set(call.call());
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		};
		try
		{
			// invokeAndWait may not be called from the event thread itself, so there the call runs
			// directly.
			if(SwingUtilities.isEventDispatchThread())
			{
				run.run();
			}
			else
			{
				SwingUtilities.invokeAndWait(run);
			}
		}
		catch(Exception e)
		{
			// invokeAndWait wraps a failure of run in an InvocationTargetException, which is
			// rethrown here unchecked.
			throw new RuntimeException(e);
		}
		return result.get();
	}

	public static <T extends Frame> T findFrame(final Class<T> type) throws Exception
	{
		final AtomicReference<T> found = new AtomicReference<T>();
		waitFor(type.getName() + " window", 10000, () -> {
			for(Frame f : Frame.getFrames())
			{
				// Only a showing frame counts, so a frame still being built is polled again.
				if(type.isInstance(f) && f.isShowing())
				{
					found.set(type.cast(f));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	public static <T extends Component> List<T> components(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Walks depth first, each parent before its children, so get(0) on the result, as in
		// statusText, is the first match in that order.
		for(Component c : root.getComponents())
		{
			if(type.isInstance(c))
			{
				found.add(type.cast(c));
			}
			// Every Swing component is a Container, so the walk reaches nested panels, scroll
			// panes and their views.
			if(c instanceof Container)
			{
				found.addAll(components((Container)c, type));
			}
		}
		return found;
	}

	public static AbstractButton button(Container root, String text)
	{
		for(AbstractButton b : components(root, AbstractButton.class))
		{
			if(text.equals(b.getText()))
			{
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static void click(final AbstractButton b)
	{
		// doClick runs the listeners before onEDT returns, but work they hand to other threads may
		// still be running, so callers follow with waitFor.
		onEDT(() -> { b.doClick(); return null; });
	}

	public static Object field(Object owner, String name)
	{
		try
		{
			// getDeclaredField searches only the object's own class, not its superclasses;
			// setAccessible opens private fields such as isExecuting_.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String labelText(Object owner, String name)
	{
		return onEDT(() -> ((javax.swing.JLabel)field(owner, name)).getText());
	}

	public static String read(File file)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** The CRC as the Files panel shows it. */
	public static String crcOf(File file) throws IOException
	{
		CRC.startRollingCRC();
		for(byte b : Files.readAllBytes(file.toPath()))
		{
			CRC.rollingCRC(b);
		}
		// Formats four upper-case hex digits with leading zeros, as in BB3D or 0000.
		return String.format("%04X", CRC.finishRollingCRC());
	}

	public static String statusText(Frame frame)
	{
		return onEDT(() -> components(frame, JTextArea.class).get(0).getText());
	}

	/**
	 * Presses Shift+Alt+F9 in the status area, fills the Files dialog's fields and flags by
	 * their settings keys, and presses OK.
	 */
	public static void editFiles(Frame frame, String... keysAndValues) throws Exception
	{
		final JTextArea status = onEDT(() -> components(frame, JTextArea.class).get(0));
		// The key press goes straight to the status area's key listeners, so no focus is needed.
		// invokeLater is used rather than onEDT because a listener that opens the modal
		// FilesDialog does not return until that dialog closes.
		SwingUtilities.invokeLater(() -> {
			KeyEvent evt = new KeyEvent(status, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED);
			for(KeyListener l : status.getKeyListeners())
			{
				l.keyPressed(evt);
			}
		});
		final AtomicReference<FilesDialog> dialog = new AtomicReference<FilesDialog>();
		waitFor("the Files dialog", 10000, () -> {
			for(Window w : Window.getWindows())
			{
				if(w instanceof FilesDialog && w.isShowing())
				{
					dialog.set((FilesDialog)w);
				}
			}
			return dialog.get() != null;
		});
		onEDT(() -> {
			for(int i = 0; i < keysAndValues.length; i += 2)
			{
				for(Component c : components(dialog.get(), Component.class))
				{
					// Editors are matched by the component names FilesDialog gives them; a key
					// that matches none is ignored.
					if(keysAndValues[i].equals(c.getName()) && c instanceof JTextField)
					{
						((JTextField)c).setText(keysAndValues[i + 1]);
					}
					else if(keysAndValues[i].equals(c.getName()) && c instanceof JCheckBox)
					{
						((JCheckBox)c).setSelected(Boolean.parseBoolean(keysAndValues[i + 1]));
					}
				}
			}
			((JButton)button(dialog.get(), "OK")).doClick();
			return null;
		});
	}

	/**
	 * Closing while an operation runs asks first, and No keeps the window; closing when idle
	 * stops the worker, disposes the window and exits, an exit that the test catches.
	 */
	public static void closeAsksWhileRunningThenExits(final Frame frame, final AbstractButton operation) throws Exception
	{
		// The worker is picked by name before the click, so this thread object can be checked
		// first alive and later ended.
		Thread worker = null;
		for(Thread t : Thread.getAllStackTraces().keySet())
		{
			worker = "Worker-1".equals(t.getName()) ? t : worker;
		}
		click(operation);
		waitFor("the operation", 10000, () -> (Boolean)onEDT(() -> field(frame, "isExecuting_")));
		// Posted with invokeLater because the close handler's modal question would block an onEDT
		// call.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		final AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		waitFor("the question", 10000, () -> {
			for(Window w : Window.getWindows())
			{
				if(w.isShowing() && !components(w, JOptionPane.class).isEmpty())
				{
					pane.set(components(w, JOptionPane.class).get(0));
				}
			}
			return pane.get() != null;
		});
		// Setting the value answers No and closes the question.
		onEDT(() -> { pane.get().setValue(JOptionPane.NO_OPTION); return null; });
		// The operation runs to its end, and both the window and the worker must survive it.
		waitFor("the end of the operation", 90000, () -> onEDT(() -> operation.isEnabled()));
		assertTrue(frame.isDisplayable() && worker.isAlive());

		final CountDownLatch exited = new CountDownLatch(1);
		// Permits everything except exit: checkExit counts down and throws, so System.exit does
		// not end the test JVM.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission perm) {}

			public void checkExit(int status)
			{
				exited.countDown();
				throw new SecurityException("exit caught by the test");
			}
		});
		try
		{
			SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			// This close, with nothing running, must reach exit within 10 seconds.
			assertTrue(exited.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Removing the manager in finally restores normal exit for the rest of the run.
			System.setSecurityManager(null);
		}
		// The worker has stopped, and dispose has left the frame undisplayable.
		assertFalse(worker.isAlive());
		assertFalse(frame.isDisplayable());
	}
}
