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
	* Fetches the specified amount of data from this stream.
	* @param offset the data start position
	* @param size the data size
	*/
	public abstract void prefetch(long offset, long size);

	/**
	* Fetches data from this stream.
	* @param size the data size
	*/
	public abstract void prefetch(long size);

	/**
	* Skips persistent cache data.
	* @param offset the data skip position
	* @param size the data skip size
	*/
	public abstract void skip(long offset, long size);

	/**
	* Skips persistent cache data.
	* @param size the skip data size
	*/
	public abstract void skip(long size);

	/**
	* Flushes persistent cache data.
	* @throws AppException
	*/
	public abstract void flush() throws AppException;

	/**
	* Sets the paused state.
	* @param paused TRUE if paused
	*/
	public abstract void setPaused(boolean paused);

	/**
	* Class constructor.
	* @param buffered TRUE if the stream has an internal buffer; FALSE if the stream cannot be buffered
	* @param openState the initial open state
	*/
	public ProtocolLink(final boolean buffered, final boolean openState, final int softState) {
		// Only buffered links get a ConnectionWrapper. Otherwise buffer stays null, which close
		// tolerates.
		if (buffered == true) {
			buffer = new ConnectionWrapper(softState);
			buffer.link = this;
		}
		open = openState;
	}

	/**
	* Class constructor.
	* @param origin the data store
	* @param openState the initial open state
	*/
	public ProtocolLink(final ConnectionWrapper origin, final boolean openState, final int softState) {
		// Always creates a buffer, copies the origin's state into it and links the copy back to
		// this link.
		buffer = new ConnectionWrapper(softState);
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
