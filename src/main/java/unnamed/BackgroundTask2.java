/*
 * Runs one unit of work either through the Stepper's run2 or, with no executor, through the
 * overridable execute. runTask does this on the caller's thread, and run does it on a new Thread
 * started by startWorker. The active flag gates getCallback, so reports reach the StateHolder only
 * while active is true. Afterwards the executor's isDone is called, and with autoRelease the task
 * drops its references.
 */
package unnamed;

 public class BackgroundTask2 implements Runnable {

	/**
	 * While false, getCallback returns null, so the refresh, error and listener calls made through
	 * it are skipped.
	 */
	public boolean active = true;

	public Stepper executor;
	public Thread worker;
	public boolean paused = false;
	/**
	 * Acts as a cancel request: checkCancelled throws while it is set.
	 */
	public boolean pending = false;
	public boolean running = false;
	public short taskId;
	private boolean autoRelease = false;
	public Object[] args;
	public StateHolder callback;
	public LongRange listener = null;
	public Initializable scheduler;

	public static void waitOn(Object o) {
 		// An interrupt ends the wait silently, so the caller cannot tell it apart from a notifyOn
 		// call on the same object.
 		synchronized (o) {
     		try {
     		o.wait();}
			catch (java.lang.InterruptedException e) {}
		}
	}

	public static void notifyOn(Object o) {
		synchronized (o) {
     		o.notifyAll();
		}
	}



    public BackgroundTask2(short id, StateHolder callback, boolean autoRelease, Stepper step) {
		this.callback = callback;
		this.autoRelease = autoRelease;
	    this.executor = step;
		this.taskId = id;
	}


	public void releaseRefs() {
		listener = null;
		callback = null;
		worker = null;
		scheduler = null;
		executor = null;
		args = null;
	}


	public void execute() throws Exception {

	}


	public final void setPending(boolean aPending) throws Exception {
     // A request to set the flag is ignored unless the task is paused, while clearing it always
     // goes through. A successful set hands the task to the scheduler.
     if (aPending && !paused) return;
	  pending = aPending;
 	  if (pending && scheduler != null) scheduler.initialize(this);
	}

    public final void setListener(LongRange v) {
	      this.listener = v;
		  if (this.getCallback() != null) this.getCallback().addListener(this.listener);
	}

	/** Other names callers use: a task is cancelable while paused; dispose is releaseRefs. */
	public final void setCancelable(boolean b) {setPaused(b);}

	public void dispose() {releaseRefs();}

	public final void setPaused(boolean p) {paused = p;if (this.callback != null) this.callback.setBusy(p);}

	/** The name Navigator uses for report. */
	public final void changeScreen(String est, short inResult, short i, Object message, short o1, boolean debug, boolean certificate) {
		report(est, inResult, i, message, o1, debug, certificate);
	}

	public final void report(String est, short inResult, short i, Object message, short o1, boolean debug, boolean certificate) {
		active = true;
		// Uses callback directly rather than getCallback, so callback must be non-null here.
		// active is set first so that later reports are delivered.
		callback.openScreen(this, est, inResult, i, message, o1, debug, certificate);

	}

    /**
     * Same as startForeground except that active ends false, so the run reports nothing through
     * getCallback.
     */
    public final void resume() throws Exception {
		pending = false;
		running = false;
		active = false;
		this.runTask();
	}

	public final void startForeground() throws Exception {
		pending = false;
		running = false;
		active = true;
		this.runTask();
	}



    public final void startThread() {
		pending = false;
		running = false;
		active = false;
		this.startWorker();
	}

	public final void checkCancelled() throws AppException {
		if (pending) {throw new AppException();}
    }


	public final StateHolder getCallback() {
		if (this.active == true) return this.callback; else return null;
	}

	public final void startWorker() {
		pending = false;
		running = false;
		this.worker = new Thread(this);
		worker.start();
	}


    public final void runTask() throws Exception {
	    running = false;
        try {
			if (this.executor == null) this.execute(); else this.executor.run2(this);
		 }
		catch (final Exception error1) {
		error1.getMessage();
		  throw error1;
		}

		finally { if (this.executor != null) this.executor.isDone();

		if (autoRelease) this.releaseRefs();
		}
	}


	/**
	 * Entry point for the worker thread, and it never throws. A failure goes to putBoolean with
	 * its message and true, and success calls refresh. Errors from isDone are swallowed.
	 */
	public final void run() {
		 try {
		        running = false;
				if (this.executor == null) this.execute(); else this.executor.run2(this);
				if (this.getCallback() != null) {this.getCallback().refresh();}
			}

			catch (Throwable e) {
			if (this.getCallback() != null) {this.getCallback().putBoolean(e.getMessage(), true);}

			e.getMessage();

			}

			finally {
			try {
				if (this.executor != null) this.executor.isDone();
			}
			catch (Exception e2) {}
			if (autoRelease) {this.releaseRefs();}

	    }
	}



	public final void setArgs(Object[] m) {this.args = null; this.args = m;}
}
