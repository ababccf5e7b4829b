import java.io.File;

/**
 * An extracted web content file, with the name the unit stores it under.
 */
public class WebContentFile extends File
{
	public WebContentFile(File extracted, String destination)
	{
		// Only the path is kept, not the extracted File object itself.
		super(extracted.getPath());
		destination_ = destination;
	}

	public String getDestination()
	{
		return destination_;
	}

	private final String destination_;
}
