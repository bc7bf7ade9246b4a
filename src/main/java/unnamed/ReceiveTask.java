package unnamed;

import java.util.Hashtable;

/**
* Input data session class.
*/
public final class ReceiveTask extends SocketSession implements Stepper {
	public Event watchdog;
	private ImSession owner;
	public JabberStreamHandler connection;
	public CommandMessage state;
	/** The message each sending thread writes: state only hands one to a new thread, so a send on another thread cannot replace it. */
	public Hashtable requests = new Hashtable();

	/**
	* Closes the watchdog event.
	* @param caller the calling task
	* @throws Exception
	*/
	public final void run2(final BackgroundTask2 caller) throws Exception {
		requests.put(Thread.currentThread(), state);
		try {
			watchdog.close();
		} finally {
			requests.remove(Thread.currentThread());
		}
	}

	/**
	* Flushes deferred packets or clears the filters.
	* @return always FALSE
	* @throws Exception
	*/
	public final boolean isDone() throws Exception {
		// Always returns false, whichever branch runs.
		if (owner.hasDeferredPackets()) {
			owner.getDataTask().close();
		} else {
			owner.clearPresenceFilter();
		}
		return false;
	}

	/**
	* Prepares the task, reconnecting the socket if needed.
	* @throws Exception
	*/
	public final void onPrepare() throws Exception {
		// Reconnects only when no command or a session close is pending and the buffer is not
		// finished.
		CommandMessage request = (CommandMessage) requests.get(Thread.currentThread());
		if ((request.type == CommandMessage.TYPE_NONE || request.type == CommandMessage.TYPE_SESSION_CLOSE) && buffer.sharedFlag == false) {
			if (started == true) {
				// After a pending close, connect is retried until it succeeds or the task reports
				// cancellation through AppException. Any other error just retries.
				while(true) {
					try {
						event.checkCancelled();
						super.connect();
						break;
					} catch (final AppException cancelled) {
						throw cancelled;
					} catch (final Exception ignore) {
					}
				}
			} else {
				try {
					super.connect();
				} catch (final Exception e) {
					// The error message suffix differs for SSL and plain connections.
					if (ssl == false) {
						throw new Exception(e.getMessage() + ":" + App.store.getString((short) 12052));
					} else {
						throw new Exception(e.getMessage() + ":" + App.store.getString((short) 12058));
					}
				}
			}
			// Once connected, the stream reader is pointed back at its own connection handler and
			// reconnected.
			started = false;
			owner.fullStreamReader.setListener(owner.fullStreamReader.controller);
			owner.fullStreamReader.controller.startThread();
		}
	}

	/**
	* Processes the task.
	* @throws Exception
	*/
	public final void onExecute() throws Exception {

		if (prefix != null && event != null && event.active == true) {
			event.showMessage(prefix, -1);
		}
		CommandMessage request = (CommandMessage) requests.remove(Thread.currentThread());
		connection.processRequest(request, event);
		// The message is disposed only when an active handler exists and its lock is a different
		// object.
		if (owner.fullStreamReader != null && owner.fullStreamReader.content != null && owner.fullStreamReader.content.document != request) {
			request.dispose();
		}
	}

	/**
	* Class constructor.
	* @param owner the parent class
	* @param task the task to process the incoming data
	*/
	public ReceiveTask(ImSession owner, final ProgressForm task, final int remoteDevice) {
		super(false, remoteDevice);
		this.owner = owner;
		// The buffer is kept open across reconnects.
		buffer.setKeepOpen(true);
		if (task != null) {
			task.updateProgress(null);
		}
		connection = new JabberStreamHandler(owner, this, task);
		watchdog = new Event((short)6, this);
		watchdog.setListener(this);
		watchdog.setPriority(1);
	}

	/**
	* Frees resources held by this instance.
	*/
	public final void close() {
		if (connection != null) {
			connection.dispose();
		}
		connection = null;
		if (watchdog != null) {
			watchdog.cancel();
		}
		watchdog = null;
		owner = null;
		super.close();
	}
}
