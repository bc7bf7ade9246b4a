package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens a plain or TLS socket to host:port, retrying on IOException. Subclasses hook in through
 * onPrepare and onExecute.
 */
public abstract class SocketSession extends ConnectionTask2 {

	private int port;

	public String host;

	public boolean ssl;

	public SocketSession(boolean sslSupported, int requestTimeout) {
		super(true, sslSupported, requestTimeout);
		// A port of -1 means configure has not run yet, and isReady reports false.
		port = -1;
	}

	public void close() {
		// Any exception here is dropped. If one worker step throws, the later steps and
		// super.close() are skipped.
		try {
			this.host = null;
			this.worker.stop();
			this.worker.release();
			this.worker.reset();
			super.close();
		} catch (Exception x) {
		}
	}

	public final void configure(String host, int port, String user_id, String password, boolean ssl, int retryCount) {
		if (user_id != null) {
			user_id.length();
		}
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.retryCount = retryCount;
	}

	public final boolean isReady() throws Exception {
		return (host != null && port != -1);
	}

	public final void onOpen(Event e) throws Exception {
		onPrepare();
	}

	public final void onProgress(int progress, int counter, int total) throws Exception {
		onExecute();
	}

	public final void onError(Exception e, int retryCount, int delay, int progress) throws Exception {
	}

	public final void onFailure(Exception e, int progress) throws Exception {
		// Nothing happens once the worker is closed. Otherwise the error is reported first, and
		// only then is the worker torn down and marked disconnected.
		if (!this.worker.closed) {
			if (callback.getCallback() != null) {
				if ((description == null)) {
					if (callback.item != null) {
						// Without a description a stock message is sent. The item id is passed
						// when there is an item, otherwise -1.
						callback.getCallback().notifyError(Strings.messages.get((short) 4034),
								(int) callback.item.id, -1);
					} else {
						callback.getCallback().notifyError(Strings.messages.get((short) 4034), -1, -1);
					}
				} else {
					if (callback.item != null) {
						callback.getCallback().notifyError(description, (int) callback.item.id, -1);
					} else {
						callback.getCallback().notifyError(description, -1, -1);
					}
				}
			}
			this.worker.stop();
			this.worker.release();
			this.worker.reset();
			this.worker.setConnected(false);
		}
	}

	public void onPrepare() throws Exception {
	}

	public void onExecute() throws Exception {
	}

	public final void connect() throws Exception {
		try {
			if ((description == null)) {
				if ((!hideAddress)) {
					callback.log(Strings.messages.get((short) 4032) + host + "[" + port + "]",
							0);
				} else {
					callback.log(Strings.messages.get((short) 4032) + "*****",
							0);
				}
			} else {
				callback.log(description, 0);
			}

			// Attempts are numbered 1..retryCount. If retryCount is 0 or less, the loop never runs
			// and connect returns without a socket and without throwing.
			for (int trycount = 1; trycount <= this.retryCount; trycount++) {
				callback.notifyProgress(trycount, this.retryCount);
				callback.checkCancelled();
				try {
					SocketConnection cs = (SocketConnection) Connector.open(
							unnamed.ProtocolLink.buildUrl(ssl ? "ssl" : "socket", null, null, host,
									new Integer(port), null, null), Connector.READ_WRITE, true);
					cs.setSocketOption(SocketConnection.KEEPALIVE, 1);
					// The worker gets the socket before open and enter, and is marked connected
					// only after both succeed.
					this.worker.socket = cs;
					this.worker.open();
					this.worker.enter();
					this.worker.setConnected(true);
					return;
				} catch (IOException x) {
					// This is the same as trycount == retryCount. With retryCount 3, failures on
					// tries 1 and 2 are dropped and retried at once; the third is rethrown.
					if ((trycount + 1) == (this.retryCount + 1)) {
						throw x;
					}
				}
			}
		} catch (IOException x) {
			// The error is rewrapped with a stock prefix and the host, but not the port.
			throw new Exception(Strings.messages.get((short) 4044) + host + ":"
					+ x.getMessage());
		}
	}

}
