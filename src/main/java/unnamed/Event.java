package unnamed;

/**
 * Task that drives one connection task (ConnectionTask2) and reports its progress to the task's
 * callback. Cancelling uses the BackgroundTask2 flags: setPaused(true) makes the task cancelable
 * and scheduler is told when a cancel is asked for.
 */
public class Event extends BackgroundTask2
{
	private ConnectionTask2 link;

	private int priority = -1;

	/**
	 * Told when the connection task starts, stops, ends or fails (ImSession sets it for each send).
	 */
	public TaskListener taskListener;

	/** Reports to the cached progress screen of this id (6: the one with a gauge). */
	public Event(short id, Stepper step)
	{
		super(id, (StateHolder) Navigator.loadScreen(id), false, step);
	}

	public Event(Stepper step)
	{
		super((short) -1, null, false, step);
	}

	/**
	 * Sets the connection task this task drives.
	 */
	public final void setListener(ConnectionTask2 link)
	{
		this.link = link;
	}

	public final void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * Runs the connection task once: start (ready check and onOpen), then onProgress. A failure is
	 * handed to onError and onFailure before it is thrown on.
	 */
	public final void close() throws Exception
	{
		if (priority != -1)
		{
			Thread.currentThread().setPriority(priority);
		}
		try
		{
			if (taskListener != null) taskListener.onStart(link);
			link.start(this);
			link.notifyProgress(0, link.retryCount, 0);
			if (taskListener != null) taskListener.onStop(link);
			if (taskListener != null) taskListener.onComplete(this);
		}
		catch (Exception e)
		{
			link.notifyError(e, 0, 1, 0);
			link.notifyFailure(e, 0);
			if (taskListener != null) taskListener.onError(this, e);
			throw e;
		}
	}

	/**
	 * Without a step object (FileTransferSession's task) the task body is the run of the connection
	 * task; with one (ReceiveTask) the step object calls close itself.
	 */
	public void execute() throws Exception
	{
		close();
	}

	/**
	 * Drops the connection task and the references of the base task.
	 */
	public final void cancel()
	{
		link = null;
		releaseRefs();
	}

	/**
	 * The callback when it is a progress form, else null.
	 */
	public final TaskProgressScreen getForm()
	{
		Object callback = getCallback();
		if (callback instanceof TaskProgressScreen)
		{
			return (TaskProgressScreen) callback;
		}
		return null;
	}

	/**
	 * Status text; count -1 keeps the counter.
	 */
	public final void showMessage(String text, int count)
	{
		if (getCallback() != null)
		{
			getCallback().addItem(text, -1, count);
		}
	}

	public final void setProgressVisible(boolean visible)
	{
		TaskProgressScreen form = getForm();
		if (form != null)
		{
			form.setSecondaryVisible(visible);
		}
	}

	/**
	 * A maximum of -1 (length unknown) makes the transfer gauge indeterminate.
	 */
	public final void setMaximum(long max)
	{
		TaskProgressScreen form = getForm();
		if (form != null)
		{
			form.setProgressMax((int) max);
		}
	}

	public final void setSentBytes(long done)
	{
		TaskProgressScreen form = getForm();
		if (form != null)
		{
			form.setProgressValue((int) done);
		}
	}

	public final void setProgress(long done, long total)
	{
		TaskProgressScreen form = getForm();
		if (form != null)
		{
			form.setValue(done + "/" + total);
		}
	}

	/**
	 * A total of 0 (length unknown) shows no percentage.
	 */
	public final void setByteProgress(long done, long total)
	{
		TaskProgressScreen form = getForm();
		if (form != null && total > 0)
		{
			form.setLabel((done * 100 / total) + "%");
		}
	}
}
