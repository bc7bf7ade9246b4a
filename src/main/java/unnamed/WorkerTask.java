package unnamed;

import java.util.TimerTask;

/**
* Runtime task class.
*/
public final class WorkerTask extends TimerTask {
	/**
	* Class constructor.
	* @param queue the task queue
	*/
	public WorkerTask(final BackgroundTask2 queue) {
		owner = queue;
	}

	/**
	* Runs the task by calling the associated queue runtime method.
	*/
	public final void run() 
	{
		try {
			// Records the running thread on the queue. Every Throwable is swallowed so the Timer
			// is not cancelled.
			owner.worker = Thread.currentThread();
			owner.runTask();
		} catch (final Throwable ignore) {
		}
	}

	/**
	* Task queue
	*/
	public BackgroundTask2 owner;
}
