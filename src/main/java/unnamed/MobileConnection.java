package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * The XMPP session over Jabber HTTP polling (XEP-0025), ImSession's light session. Every run of the
 * packet sender writes the queued packets and the current one with the stream writer and POSTs them
 * as "id,xml": id 0 opens a new polling session, and the ID cookie of the answer names it for the
 * next requests (an ID ending in ":0" is an error). The answer body is what the server sent since
 * the last request; the session's stream reader parses it. No key sequence is used.
 */
public final class MobileConnection extends HttpRequest implements Stepper {
	public Sender sender;
	public JabberStreamHandler connection;
	public ResourceLoader loader;
	public CommandMessage currentMessage;
	public int currentType;
	public String primaryText;
	public String secondaryText;
	/**
	 * The XMPP domain of the stream (the iq target of a password change).
	 */
	public String userId;
	private ImSession owner;
	private String sessionId;
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * The answer to the credentials, read with the next request, once the login task has ended (as
	 * the socket session's reader reports it after the login).
	 */
	private byte[] held;
	private Hashtable flags = new Hashtable();

	/**
	 * The packet sender of the polling session. executeQueued runs the request on a thread of its
	 * own, as startThread does for the socket session.
	 */
	public static final class Sender extends Event {
		public Sender(short id, Stepper step) {
			super(id, step);
		}

		public final void executeQueued() {
			startThread();
		}
	}

	/**
	 * Class constructor.
	 * @param owner the session
	 * @param task the progress form, or null
	 * @param bufferBytes the size of the transfer buffers
	 */
	public MobileConnection(ImSession owner, ProgressForm task, int bufferBytes) throws Exception {
		super(bufferBytes);
		this.owner = owner;
		if (task != null) {
			task.updateProgress(null);
		}
		connection = new JabberStreamHandler(owner, this, task);
		// The writer always writes into output, whose bytes each request carries.
		connection.xmlWriter.open(output, ImSession.ENCODING);
		loader = new ResourceLoader(owner, task);
		sender = new Sender((short) 6, this);
		sender.setListener(this);
		sender.setPriority(1);
		// No polling session is open until a login opens one.
		flags.put("netIsInactive", App.TRUE);
	}

	/**
	 * The session's name for configure: polling host, port, path, authentication mode, user,
	 * password, https, retries and user agent.
	 */
	public final void sendMessage(String host, int port, String path, String auth, String user, String password, boolean secure, int retries,
			String agent) {
		configure(host, port, path, auth, user, password, secure, retries, agent);
	}

	/**
	 * Marks the link busy before the caller sets the next message, so the poll timer leaves it
	 * alone until that request has run. requester only names the caller.
	 */
	public final void start(String requester) {
		connection.active = true;
	}

	public final boolean hasFlag(String name) {
		return flags.containsKey(name);
	}

	/**
	 * Runs the sender's request.
	 * @param caller the calling task
	 */
	public final void run2(BackgroundTask2 caller) throws Exception {
		sender.close();
	}

	/**
	 * Flushes deferred packets or clears the filters, as the socket session does.
	 * @return always FALSE
	 */
	public final boolean isDone() throws Exception {
		if (owner.hasDeferredPackets()) {
			owner.getDataTask().close();
		} else {
			owner.clearPresenceFilter();
		}
		return false;
	}

	/**
	 * One request. A login (TYPE_NONE, or TYPE_SESSION_CLOSE for a registration) opens a new
	 * polling session with the stream header and then sends the credentials on it. Any other
	 * message goes out after the packets queued since the last request; the poll timer sends an
	 * empty one. Without an open polling session nothing is sent.
	 */
	public final synchronized void onProgress() throws Exception {
		CommandMessage message = currentMessage;
		int type = currentType;
		currentMessage = null;
		connection.active = true;
		try {
			if (secondaryText != null && sender.active) {
				sender.showMessage(secondaryText, -1);
			}
			if (message != null && (type == CommandMessage.TYPE_NONE || type == CommandMessage.TYPE_SESSION_CLOSE)) {
				login(message);
				return;
			}
			owner.fillOutbox();
			for (int i = 0; i < owner.outbox.size(); i++) {
				write((CommandMessage) owner.outbox.elementAt(i));
			}
			owner.outbox.removeAllElements();
			if (message != null) {
				write(message);
			}
			if (sessionId == null) {
				output.reset();
				return;
			}
			post(false);
			// The logout wrote the end of the stream: the polling session ends with it.
			if (type == CommandMessage.TYPE_CONNECT) {
				endSession();
			}
		} finally {
			connection.active = false;
			clearFilters();
		}
	}

	/**
	 * A failure before onProgress (not ready, setup) frees the link as well.
	 */
	public final void onError(Exception e) throws Exception {
		connection.active = false;
		clearFilters();
	}

	/**
	 * The packet is written as in the socket session, by the stream writer, into output.
	 */
	private void write(CommandMessage message) throws Exception {
		connection.processRequest(message, sender);
		if (loader.document != message) {
			message.dispose();
		}
	}

	/**
	 * Polling sends MODE_OFF (login) or RESULT_OK (registration), with which the writer writes the
	 * stream header only. The credentials follow on the open stream with MODE_AUTO: the jabber:iq:auth
	 * set for the login, the jabber:iq:register set for a registration.
	 */
	private void login(CommandMessage message) throws Exception {
		if (primaryText != null) {
			sender.showMessage(primaryText, 0);
		} else if (!closed2) {
			sender.showMessage(App.store.getString((short) 4032) + host, 0);
		} else {
			sender.showMessage(App.store.getString((short) 4032) + "*****", 0);
		}
		endSession();
		// A new stream is a new document for the writer.
		output.reset();
		connection.xmlWriter.open(output, ImSession.ENCODING);
		userId = (String) message.data[2];
		boolean credentials = ((Integer) message.data[3]).intValue() == CommandMessage.MODE_OFF;
		connection.processRequest(message, sender);
		post(false);
		owner.pendingStart = true;
		if (credentials) {
			message.data[3] = new Integer(CommandMessage.MODE_AUTO);
			connection.processRequest(message, sender);
			post(true);
		}
		if (loader.document != message) {
			message.dispose();
		}
		// The login is sent: polling goes back to its set delay, and the answer is reported.
		owner.stopSettingsTask();
	}

	/**
	 * POSTs what the writer wrote, with the polling id, and reads the answer (hold: keeps it for the
	 * next request, after a held one). A failure ends the
	 * polling session; when one was open, the session is told the link is lost.
	 */
	private void post(boolean hold) throws Exception {
		connection.xmlWriter.flush();
		byte[] xml = output.toByteArray();
		output.reset();
		byte[] head = ((sessionId == null ? "0" : sessionId) + ",").getBytes();
		byte[] body = new byte[head.length + xml.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(xml, 0, body, head.length, xml.length);
		byte[] answer;
		try {
			try {
				execute(HttpConnection.POST, null, null, null, null, body, false);
				HttpConnection http = (HttpConnection) buffer.connection;
				if (http.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
				}
				String id = readId(http.getHeaderField("Set-Cookie"));
				if (id == null || id.endsWith(":0")) {
					throw new IOException("ID=" + id);
				}
				sessionId = id;
				flags.remove("netIsInactive");
				answer = buffer.readBytes(http.getLength(), false, false);
			} finally {
				release();
			}
		} catch (Exception e) {
			boolean open = sessionId != null;
			endSession();
			if (open && !(e instanceof AppException)) {
				owner.settings.report(sender, e.getMessage(), false);
			}
			throw e;
		}
		if (hold) {
			held = answer;
			return;
		}
		if (held != null) {
			byte[] login = held;
			held = null;
			read(login);
		}
		read(answer);
	}

	/**
	 * The value of the ID cookie, from "ID=value[; attributes]"; null when there is none.
	 */
	private static String readId(String cookie) {
		if (cookie == null || !cookie.startsWith("ID=")) {
			return null;
		}
		int end = cookie.indexOf(';');
		if (end == -1) {
			end = cookie.length();
		}
		return cookie.substring(3, end).trim();
	}

	/**
	 * The reader parses each answer as a document of its own. It meets the end of the answer as an
	 * end of input, which in the light session is where reading stops until the next answer.
	 */
	private void read(byte[] answer) throws Exception {
		if (answer.length == 0) {
			return;
		}
		owner.inputBuffer = new ByteArrayInputStream(answer);
		try {
			loader.load();
		} catch (IOException endOfAnswer) {
		} finally {
			owner.inputBuffer = null;
		}
	}

	private void endSession() {
		sessionId = null;
		held = null;
		flags.put("netIsInactive", App.TRUE);
	}

	private void release() {
		try {
			buffer.closeInputStream();
			disconnect();
		} catch (IOException ignored) {
		}
	}

	/**
	 * The session's name for close.
	 */
	public final void destroy() {
		close();
	}

	public void close() {
		if (connection != null) {
			connection.dispose();
		}
		connection = null;
		if (sender != null) {
			sender.cancel();
		}
		sender = null;
		if (loader != null) {
			loader.close();
		}
		loader = null;
		owner = null;
		currentMessage = null;
		sessionId = null;
		super.close();
	}
}
