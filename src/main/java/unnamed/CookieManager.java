package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Collects Set-Cookie values per host and returns matching ones in a Cookie request header. Index
 * i of cookieValues pairs with index i of cookieHosts, so both must always grow together.
 */
public final class CookieManager implements HttpResponseHandler {

	/**
	 * Holds all set cookies for the session.
	 */
	public static Vector cookieValues;

	/**
	 * Holds the host of each set cookie.
	 */
	private static Vector cookieHosts;

	/**
	 * Unused flag.
	 */
	private boolean cookieFlag = false;

	/**
	 * Flags whether cookie management is on.
	 */
	public boolean enabled = true;

	public CookieManager() {

		// Create a structure to store cookie values...
		cookieValues = new Vector();
		// The vectors are static, so every new instance discards cookies gathered by earlier ones.
		cookieHosts = new Vector();
	}

	public final void handleResponse(HttpConnection http)
			throws Exception {
		// If cookie management is on...
		if (enabled) {
			setCookieHeader
					(http,
					 http.getURL());
		}
	}

	public final boolean shouldHandle(HttpConnection http)
			throws Exception {
		// Save cookies on all incoming connections...
		saveCookies
				(http);

		// Always returns false; the handler only records cookies.
		return false;
	}

	public static void clear() throws Exception {
        cookieValues = new Vector();
        cookieHosts = new Vector();
	}

	/**
	 * Saves all the cookies encountered in an HTTP request for future reuse.
	 *
	 * @param http  HTTP connection.
	 * @exception Exception  Thrown if an error occurred while saving cookies.
	 */
	private final void saveCookies(HttpConnection http)
			throws Exception {
		// Iterate through each cookie...
		for (int i = 0;
				 http.getHeaderFieldKey(i) != null;
				 i++) {
			// Stops at the first null key. The key comparison ignores case, as header names
			// are case-insensitive.
			String key = http.getHeaderFieldKey(i);
			String val = http.getHeaderField(i);

			// Was a cookie received...
			if (key.equalsIgnoreCase("set-cookie")) {
				// Extract the actual cookie value...
				int pos = -1;

				// Strip off any extra data...
				if ((pos = val.indexOf(";")) != -1) {
					// Keeps only name=value. "a=1; Path=/" becomes "a=1".
					val = val.substring(0, pos);
				}

				// Cache the current host...
				String host = http.getHost();

				// If there is actually something valid...
				if (host != null) {
					// Create the string...
					host = host.toUpperCase();

					// Add the cookie...
					cookieValues.addElement(val);
					// Hosts are stored uppercase for case-insensitive matching. A repeated cookie
					// is appended again, not replaced.
					cookieHosts.addElement(host);
				}
			}
		}
	}

	/**
	 * Set the cookie header for a connection.
	 *
	 * @param http  HTTP connection.
	 * @param url   The URL of the current request.
	 * @exception Exception  Thrown if an error occurs setting the cookies.
	 */
	private final void setCookieHeader(HttpConnection http,
									   String url)
			throws Exception {
		// Strip off HTTP information from the URL (assume it begins with 'http://'...
		int slashPos = url.indexOf("/",
								   7);
		int portPos = url.indexOf(":",
								  7);
		String domain = null;

		// If nothing follows the domain...
		if (slashPos == -1 &&
				portPos == -1) {
			// Strip off only the 'http://'...
			domain = url.substring(7,
								   url.length());
		}
		// Is there something after the domain...
		else if (slashPos != -1) {
			// If this was a straight URL (no port specified)...
			if (portPos == -1) {
				domain = url.substring(7,
									   slashPos);
			}
			else {
				// If the colon comes after the first slash...
				if (slashPos < portPos) {
					domain = url.substring(7,
										   slashPos);
				}
				else {
					domain = url.substring(7,
										   portPos);
				}
			}
		}
		// A port was definitely specified...
		else {
			// Strip off the URL.
			domain = url.substring(7,
								   portPos);
		}

		// Convert the domain to uppercase...
		domain = domain.toUpperCase();

		// All cookies stored for use...
		StringBuffer cookieBuffer = new StringBuffer();

		// A stored host matches itself or any subdomain: host "A.B" matches "X.A.B".
		for (int i = 0; i < cookieHosts.size(); i++) {
			String host = (String) cookieHosts.elementAt(i);

			// If this cookie is good for the current domain...
			if (domain.equals(host) || domain.endsWith("." + host)) {
				// Get and cache this cookie value...
				cookieBuffer.append
						((String) cookieValues.elementAt(i));
				// Every value, including the last, is followed by "; ".
				cookieBuffer.append
						("; ");
			}
		}

		String saveString = cookieBuffer.toString();

		// If there are cookies to set...
		if (saveString != null) {
			if (saveString.equals("")) {
				// No header is set when no stored cookie matches.
				return;
			}

			// Set the global header request property...
			http.setRequestProperty
					("cookie",
					 saveString);
		}
	}
}
