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
		// super.close() still run.
		try {
			this.host = null;
			this.buffer.closeInputStream();
		} catch (Exception x) {
		}
		try {
			this.buffer.closeOutputStream();
		} catch (Exception x) {
		}
		try {
			this.buffer.close3();
		} catch (Exception x) {
		}
		try {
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
		// Nothing happens while the buffer is kept open. Otherwise the error is reported first, and
		// only then is the connection torn down and marked disconnected.
		if (!this.buffer.keepOpen) {
			if (event.getCallback() != null) {
				if ((description == null)) {
					if (event.listener != null) {
						// Without a description a stock message is sent. The listener's maximum is
						// passed as progress when there is a listener, otherwise -1.
						event.getCallback().addItem(App.store.getString((short) 4034),
								(int) event.listener.max, -1);
					} else {
						event.getCallback().addItem(App.store.getString((short) 4034), -1, -1);
					}
				} else {
					if (event.listener != null) {
						event.getCallback().addItem(description, (int) event.listener.max, -1);
					} else {
						event.getCallback().addItem(description, -1, -1);
					}
				}
			}
			this.buffer.closeInputStream();
			this.buffer.closeOutputStream();
			this.buffer.close3();
			this.buffer.setSharedFlag(false);
		}
	}

	public void onPrepare() throws Exception {
	}

	public void onExecute() throws Exception {
	}

	public final void connect() throws Exception {
		try {
			if ((description == null)) {
				if ((!closed2)) {
					event.showMessage(App.store.getString((short) 4032) + host + "[" + port + "]",
							0);
				} else {
					event.showMessage(App.store.getString((short) 4032) + "*****",
							0);
				}
			} else {
				event.showMessage(description, 0);
			}

			// Attempts are numbered 1..retryCount. If retryCount is 0 or less, the loop never runs
			// and connect returns without a socket and without throwing.
			for (int trycount = 1; trycount <= this.retryCount; trycount++) {
				event.setProgress(trycount, this.retryCount);
				event.checkCancelled();
				SocketConnection cs = null;
				try {
					cs = (SocketConnection) Connector.open(
							unnamed.ProtocolLink.buildUrl(ssl ? "ssl" : "socket", null, null, host,
									new Integer(port), null, null), Connector.READ_WRITE, true);
					cs.setSocketOption(SocketConnection.KEEPALIVE, 1);
					// The buffer gets the socket before its streams are opened, and is marked
					// connected only after both succeed.
					this.buffer.connection = cs;
					this.buffer.openInputStream2();
					this.buffer.openOutputStream2();
					this.buffer.setSharedFlag(true);
					return;
				} catch (IOException x) {
					if (cs != null) {
						try {
							cs.close();
						} catch (IOException ce) {
						}
					}
					// This is the same as trycount == retryCount. With retryCount 3, failures on
					// tries 1 and 2 are dropped and retried at once; the third is rethrown.
					if ((trycount + 1) == (this.retryCount + 1)) {
						throw x;
					}
				}
			}
		} catch (IOException x) {
			// The error is rewrapped with a stock prefix and the host, but not the port.
			throw new Exception(App.store.getString((short) 4044) + host + ":"
					+ x.getMessage());
		}
	}

}
