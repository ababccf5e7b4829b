/*
 * Unpacks every file entry of a zip into a folder, keeping the entry's path below it, and records
 * each as a WebContentFile whose destination is the entry name; the files are listed in zip order.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The web content archive: a zip whose file entries are extracted into a folder and uploaded to
 * the unit under their names in the zip.
 */
public class WebContent
{
	public WebContent(String zipPath)
	{
		zipPath_ = zipPath;
	}

	public void extract(String folder) throws IOException
	{
		// A second extract starts a fresh list rather than adding to the last one.
		files_.clear();
		try(ZipFile zip = new ZipFile(zipPath_))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if(entry.isDirectory())
				{
					continue;
				}
				WebContentFile file = new WebContentFile(new File(folder, entry.getName()), entry.getName());
				// Creates subfolders such as css for "css/a.css", since a zip need not hold
				// directory entries.
				file.getAbsoluteFile().getParentFile().mkdirs();
				try(InputStream in = zip.getInputStream(entry))
				{
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				files_.add(file);
			}
		}
	}

	public int getNumFiles()
	{
		return files_.size();
	}

	public WebContentFile getFile(int i)
	{
		// An index outside 0 to getNumFiles()-1 gives null rather than throwing.
		return (i >= 0 && i < files_.size()) ? files_.get(i) : null;
	}

	private final String zipPath_;
	private final ArrayList<WebContentFile> files_ = new ArrayList<WebContentFile>();
}
