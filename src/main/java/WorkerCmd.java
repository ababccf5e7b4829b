/**
 * A command that WorkerThread runs; finished() follows every execute(), even one that threw.
 */
public interface WorkerCmd
{
	public void execute();

	/**
	 * This runs even when execute() threw, so it must not assume that execute() completed.
	 */
	public void finished();
}
