/*
 * Reconnects a chat client after a delay. start() first cancels and releases any pending timer,
 * then wraps this object in a fresh WorkerTask and schedules it once. execute() forwards to
 * client.reconnect(). stop() cancels the same way and drops both references.
 */
package unnamed;

public final class ConnectionTimer extends BackgroundTask2 {

	// runs the client's callback from a timer task
	private BluetoothChat client = null;
	private WorkerTask listener2 = null;
	private TaskTimer timer = null;

	public final void execute() throws Exception {
		client.reconnect();
	}

	public ConnectionTimer(BluetoothChat client) {
		super((short) -1, null, false, null);
		super.setPaused(false);
		this.client = client;
	}

	public final void releaseRefs() {
		listener2 = null;
		if (timer != null) {
			timer.release();
		}
		timer = null;
	}

	/**
	 * Cancelling before replacing means repeated calls reschedule rather than stack runs. start
	 * and stop share this object's lock.
	 */
	public final synchronized void start(long delay) throws Exception {
		if (timer != null) {
			timer.cancelTask();
			timer.release();
		}
		listener2 = null;
		listener2 = new WorkerTask(this);
		timer = new TaskTimer(listener2, null);
		timer.scheduleOnce(delay);
	}

	public final synchronized void stop() throws Exception {
		if (timer != null) {
			timer.cancelTask();
			timer.release();
			timer = null;
		}
		listener2 = null;
	}

}
