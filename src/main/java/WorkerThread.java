import bird.util.Dbg;

import java.util.Vector;

/**
 * Runs queued WorkerCmd objects one at a time, oldest first, until setMustStop(true) is called.
 */
public class WorkerThread extends Thread {

	private Vector cmds_;
	private volatile boolean mustStop_;
	
	public WorkerThread(int id)  {
		
		super("Worker-"+id);
		
		mustStop_ = false;
		cmds_ = new Vector(10);
		
	}
	
	public void run()  {

		Dbg.getInst().log("Started.", Dbg.LVL_SYS);

		WorkerCmd cmd;

		while (getMustStop() == false) {
	
			// Sleeps only when the queue is empty; addCmd and wakeup end the wait.
			if (getNumCmds() == 0)
				waitForCmd();

			// Rechecked after waking so a stop request wins over any commands still queued.
			if (getMustStop() == true)
				break;
	
			cmd = getNextCmd();
			if (cmd == null)
				continue;
			
			// A failing command is swallowed so one bad command cannot end the loop; finished() is
			// called either way.
			try {
				cmd.execute();
			}
			catch (Exception e)  {
				;
			}
	
			finally {
				cmd.finished();
			}
	
			Thread.yield();
	
		}

		Dbg.getInst().log("Stopped gracefully.", Dbg.LVL_SYS);

	}
	
	public synchronized void setMustStop(boolean ms)  {
		
		mustStop_ = ms;
		Thread.yield();
		
	}

	public synchronized void wakeup()  {
		
		notifyAll();
		Thread.yield();
		
	}

	public synchronized void addCmd(WorkerCmd wc)  {
		
		cmds_.add(wc);
		wakeup();
		
	}
	
	public synchronized void clearCmds()  {

		try {
			cmds_.clear();
		}
		catch (Exception e)  {
			
		}
		
	}
	
	public synchronized int getNumCmds()  {
		
		return cmds_.size();
		
	}

	/**
	 * Returns on notify or interrupt alike, so the caller must recheck both the stop flag and the
	 * queue. Waits only while the queue is empty and no stop is asked, checked under the lock so
	 * that an addCmd or stop request just before the wait is not missed.
	 */
	protected synchronized void waitForCmd()  {

		try {
			if (cmds_.size() == 0 && mustStop_ == false)
				wait();
		}
		catch (InterruptedException e)  {
				
		}

	}
	
	protected boolean getMustStop()  {
		
		return mustStop_;
		
	}

	/**
	 * Returns null when the queue is empty.
	 */
	protected synchronized WorkerCmd getNextCmd()  {

		WorkerCmd wc = null;
		
		try {
			if (cmds_.size() > 0)  {
				wc = (WorkerCmd)cmds_.get(0);
				cmds_.remove(0);
			}
		}
		catch (Exception e)  {
			;
		}
		
		return wc;
		
	}
	
}
