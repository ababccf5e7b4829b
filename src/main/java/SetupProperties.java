import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings of both programs, kept in the file bpme.properties in the working directory.
 */
public class SetupProperties extends Properties
{
	/**
	 * Created on first use; synchronized so that two threads never make two instances.
	 */
	public static synchronized SetupProperties getInst()
	{
		if(inst_ == null)
		{
			inst_ = new SetupProperties();
		}
		return inst_;
	}

	public synchronized void load() throws IOException
	{
		try(FileInputStream in = new FileInputStream(FILE_NAME))
		{
			load(in);
		}
	}

	public synchronized void store() throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(FILE_NAME))
		{
			store(out, "BPME settings");
		}
	}

	/**
	 * Loads the file and gives every missing key its default; the file is written when a key
	 * was missing, so that a later load() finds it.
	 */
	public synchronized void loadAndRestore()
	{
		try
		{
			// A missing or unreadable file is ignored, and the defaults below then fill in every
			// key.
			load();
		}
		catch(IOException e) {}

		boolean isRestored = false;
		// DEFAULTS_ holds key and value pairs, so the step is 2 and its length must stay even.
		for(int i = 0; i < DEFAULTS_.length; i += 2)
		{
			// Only absent keys take a default; a key that is present with an empty value is kept
			// as it is.
			if(getProperty(DEFAULTS_[i]) == null)
			{
				setProperty(DEFAULTS_[i], DEFAULTS_[i + 1]);
				isRestored = true;
			}
		}

		if(isRestored)
		{
			try
			{
				store();
			}
			catch(IOException e) {}
		}
	}

	/**
	 * The stored keys depend on the index: i = 3 writes webFile3 (the local path) and webDest3
	 * (the destination).
	 */
	public void setWebContentFileName(int i, String destination, String localPath)
	{
		setProperty("webFile" + i, localPath);
		setProperty("webDest" + i, destination);
	}

	public String getWebContentFileName(int i)
	{
		return getProperty("webFile" + i);
	}

	public String getWebContentFileDest(int i)
	{
		return getProperty("webDest" + i);
	}

	public static final String FILE_NAME = "bpme.properties";

	private static final String[] DEFAULTS_ =
	{
		"firmware", "",
		"intFirmware", "",
		"webIn", "",
		"webOutDir", "web",
		"isFirmwareEnabled", "true",
		"isIntFirmwareEn", "false",
		"isWebContentEnabled", "true",
		"numWebFiles", "0"
	};

	private static SetupProperties inst_ = null;
}
