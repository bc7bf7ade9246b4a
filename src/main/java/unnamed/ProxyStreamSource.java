/*
 * Builds a connector whose name is BluetoothImSession.namePrefix followed by prefix, with two
 * fixed resource ids. The session object is kept here and also set as the base class source. Each
 * accepted stream connection is handed to acceptConnection on that object to create a Session.
 */
package unnamed;

import javax.microedition.io.StreamConnection;

public final class ProxyStreamSource extends BaseConnector {

	private BluetoothImSession streamSource;
	
	public ProxyStreamSource(boolean debug, String type, String prefix, String uri, int authType,
			short authProtSub, short accessProtSub, BluetoothImSession streamSource) {
		
		super(debug, type, new StringBuffer().append(BluetoothImSession.namePrefix).append(prefix).toString(),
				uri, authType, authProtSub, accessProtSub,
				(short) 12218, (short) 12219);
	
		this.streamSource = streamSource;
		super.source = this.streamSource;
	}
	
	public final Session createSession(StreamConnection session) throws Exception {
		return streamSource.acceptConnection(session);
	}
}
