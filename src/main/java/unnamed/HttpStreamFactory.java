/*
 * Adapts a BluetoothChat to StreamConnectionSource. The constructor prefixes the connection name
 * with BluetoothChat.keyPrefix and stores the chat as the inherited context, and createSession
 * passes each connection to chat.createConnection.
 */
package unnamed;

import javax.microedition.io.StreamConnection;

public final class HttpStreamFactory extends StreamConnectionSource 
{
	
	private BluetoothChat chat;
	
	public HttpStreamFactory(boolean isServer,
		String connectionUrl, String connectionName, String serviceName,
		int messageType, short protocolLabelId, short directionLabelId,
		BluetoothChat chat)
	{
		super(isServer, connectionUrl, BluetoothChat.keyPrefix + connectionName,
			serviceName, messageType, protocolLabelId, directionLabelId, (short) 12218, (short) 12219);
	
		this.chat = chat;
		this.context = this.chat;
	}

	public final ConnectionTask createSession(StreamConnection connection)
		throws Exception
	{
		return chat.createConnection(connection);
	}

}
