/*
 * Runs commands on WorkerThread, where one of them throws, and records each step in a shared log.
 * The commands must run one at a time, in the order they were added, and finished must still be
 * called after a failure. setMustStop followed by wakeup must end the thread. The second test
 * queues a command just before the worker would wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerThreadTest
{
	@Test
	public void runsCommandsOneAtATimeInOrderFinishesAFailingOneAndStops() throws Exception
	{
		WorkerThread worker = new WorkerThread(7);
		worker.start();
		worker.addCmd(command("a", false));
		worker.addCmd(command("b", true));
		worker.addCmd(command("c", false));
		assertTrue(done_.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("a", "a finished", "b", "b finished", "c", "c finished"), log_);

		// The flag is set before wakeup so that the woken thread sees it, and join waits at most
		// two seconds.
		worker.setMustStop(true);
		worker.wakeup();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void aCommandAddedBetweenTheEmptyCheckAndTheWaitStillRuns() throws Exception
	{
		WorkerThread worker = new WorkerThread(8)
		{
			// The worker's own check adds a command while the log is still empty. If the worker
			// then waits without checking again, "late" never runs.
			public synchronized int getNumCmds()
			{
				int n = super.getNumCmds();
				if(log_.isEmpty())
				{
					addCmd(command("late", false));
				}
				return n;
			}
		};
		worker.start();
		long end = System.currentTimeMillis() + 2000;
		while(!log_.contains("late finished") && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		worker.setMustStop(true);
		worker.wakeup();
		assertTrue(log_.contains("late finished"));
	}

	private WorkerCmd command(final String name, final boolean isFailing)
	{
		return new WorkerCmd()
		{
			public void execute()
			{
				log_.add(name);
				if(isFailing)
				{
					throw new IllegalStateException(name);
				}
			}

			public void finished()
			{
				log_.add(name + " finished");
				done_.countDown();
			}
		};
	}

	private final List<String> log_ = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counts down once for each call to finished, three in all.
	 */
	private final CountDownLatch done_ = new CountDownLatch(3);
}
