/*
 * Adds an HTTP Basic Authorization header built from stored credentials; shouldHandle answers
 * false for every connection.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class BasicAuth implements HttpResponseHandler {
	
	private String username;
	private String password;
	
	public BasicAuth(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	public final boolean shouldHandle (HttpConnection http) throws Exception {
		return false;
	}
	
	public final void handleResponse (HttpConnection http) throws Exception {
		
		// The header value is the base64 of the user and password joined by a colon; getBytes uses
		// the platform's default encoding.
		String str = username + ":" + password;
		String base64 = encodeBase64(str);
		
		http.setRequestProperty("Authorization", "Basic " + base64);
	}
	
	/**
	 * @param str - string to be converted
	 * @return string in base 64 format
	 */
	private static String encodeBase64(String str){
		return Base64.encode(str.getBytes());
	}
	
}
