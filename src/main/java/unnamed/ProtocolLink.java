package unnamed;

/**
* Abstract stream cache class.
*/
public abstract class ProtocolLink {
	public String path;
	public ConnectionWrapper buffer;
	public boolean closed;
	public boolean open;

	/**
	* Reports the progress of a transfer.
	* @param done the bytes moved so far
	* @param total the transfer size, 0 when unknown
	*/
	public abstract void reportProgress(long done, long total);

	/**
	* Starts a transfer.
	* @param total the transfer size, -1 when unknown
	*/
	public abstract void beginTransfer(long total);

	/**
	* Reports the size of a transfer.
	* @param done the bytes moved so far
	* @param total the transfer size
	*/
	public abstract void reportSize(long done, long total);

	/**
	* Reports the position of a transfer.
	* @param done the bytes moved so far
	*/
	public abstract void reportPosition(long done);

	/**
	* Called between the blocks of a transfer; throws when the transfer is cancelled.
	* @throws AppException
	*/
	public abstract void tick() throws AppException;

	/**
	* Sets the active (busy) state while a transfer runs.
	* @param active TRUE while transferring
	*/
	public abstract void setActive(boolean active);

	/**
	* Class constructor.
	* @param buffered TRUE if the stream has an internal buffer; FALSE if the stream cannot be buffered
	* @param openState the initial open state
	*/
	public ProtocolLink(final boolean buffered, final boolean openState, final int bufferSize) {
		// Only buffered links get a ConnectionWrapper. Otherwise buffer stays null, which close
		// tolerates.
		if (buffered == true) {
			buffer = new ConnectionWrapper(bufferSize);
			buffer.link = this;
		}
		open = openState;
	}

	/**
	* Class constructor.
	* @param origin the data store
	* @param openState the initial open state
	*/
	public ProtocolLink(final ConnectionWrapper origin, final boolean openState, final int bufferSize) {
		// Always creates a buffer, copies the origin's state into it and links the copy back to
		// this link.
		buffer = new ConnectionWrapper(bufferSize);
		buffer.copyFrom(origin);
		buffer.link = this;
		open = openState;
	}

	/**
	* Closes and frees this stream resources.
	*/
	public void close() {
		if (buffer != null) {
			buffer.release();
		}
		// Fields are nulled after release, so a second close skips the release.
		buffer = null;
		path = null;
	}



	/**
	* Builds and returns a URL.
	* @param scheme the URL scheme
	* @param username the user name
	* @param password the user password
	* @param host the current host
	* @param port the current port
	* @param path the URL path
	* @param query the URL query string
	* @return the complete URL
	*/
	public static final String buildUrl(String scheme, String username, String password, String host, Integer port, String path, String query) {
		StringBuffer url = new StringBuffer(scheme + "://");
		if (username != null && password != null) {
			url.append(username);
			url.append(":");
			url.append(password);
			url.append("@");
		}
		if (host != null) {
			url.append(host);
		}
		if (port != null) {
			url.append(":");
			url.append(port);
		}
		if (path != null) {
			url.append("/");
			url.append(path);
		}
		if (query != null) {
			url.append(query);
		}
		return url.toString();
	}
}
