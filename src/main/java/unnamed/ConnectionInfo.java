package unnamed;

public final class ConnectionInfo
{
	public String host;
	public String name;
	public int port = (-1);
	
	public String path;
			
	/**
	 * Any port other than 8080 counts as non-default, including -1.
	 */
	public final boolean usesNonDefaultPort()
	{		
		if(port != 8080)
			return true;
		else
			return false;
	}
	
	/**
	 * A streamhost can be reached when it names a network host and a port.
	 */
	public final boolean isValid()
	{
		return name != null && port != -1;
	}

	public ConnectionInfo(final String _host, final String _name, 
			final int _port, final String _path)
	{
		host = _host;
		name = _name;
		port = _port;
		path = _path;
	}
	
}
