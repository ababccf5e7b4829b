import javax.swing.SwingUtilities;

/**
 * A WorkerCmd whose onFinished() runs on the Swing event thread once execute() is done.
 */
public abstract class GUIWorkerCmd implements WorkerCmd
{
	public void finished()
	{
		// The call is only queued here, so the calling thread never waits for onFinished().
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				onFinished();
			}
		});
	}

	public abstract void onFinished();
}
