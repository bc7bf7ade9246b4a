package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Callback for processing an HTTP connection.
 */
public interface HttpResponseHandler {
	/**
	 * Either callback may throw any Exception to its caller.
	 */
	boolean shouldHandle(HttpConnection http) throws Exception;
	void handleResponse(HttpConnection http) throws Exception;
}
