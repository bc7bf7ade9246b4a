/*
 * Base for connection sources that pass the url, side flag and four action and view ids to
 * ServerConnection and keep a label, hint and mode flags; subclasses build a ConnectionTask from a
 * StreamConnection.
 */
package unnamed;

import javax.microedition.io.StreamConnection;

public abstract class StreamConnectionSource extends ServerConnection {

	public StreamConnectionSource(boolean isServerSide, String label, String url, String acceptTimeout, int mode,
			short startActionID, short finalActionID, short doneViewID, short pauseViewID) {
		super(url, isServerSide, startActionID, finalActionID, doneViewID, pauseViewID);
		this.label = label;
		this.hint = acceptTimeout;
		this.flags2 = mode;
	}

	public String label, hint;
	public int flags2;

	public abstract ConnectionTask createSession(StreamConnection c) throws Exception;

}
