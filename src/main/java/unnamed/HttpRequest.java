package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Base for one HTTP exchange run as a connection task. configure sets the target, and execute
 * sends a GET or POST with retries, redirects and repeats requested by filters.
 */
public abstract class HttpRequest extends ConnectionTask2 {
	public static String VERSION_10 = "HTTP_10";
	public static String VERSION_11 = "HTTP_11";
	public static String EMPTY = "";
	public boolean followRedirects = true;
	private String authMode;
	public static String AUTH_CLEAR = "CLEAR";
	public static String AUTH_BASIC = "BASIC";
	public static String AUTH_DIGEST = "DIGEST";
	public String user;
	public String password;
	public String host;
	private int port;
	private String basePath;
	public String acceptLanguage;
	public String cacheControl;
	public String userAgent;
	public String referer;
	public String accept;
	public String acceptEncoding;
	private String protocolVersion = VERSION_11;
	private boolean streamingEnabled = true;
	private int maxRedirects = 10;
	private boolean secure;
	private Vector requestFilters = new Vector();
	public CookieManager dataSink;

	/**
	 * Form-encodes str using the modified UTF-8 bytes from writeUTF. Letters, digits and . - * _
	 * stay as they are, space becomes +, and every other byte becomes %xx in lowercase hex.
	 * Example: "a b/é" gives "a+b%2f%c3%a9". writeUTF throws if the encoded form exceeds 65535
	 * bytes.
	 */
	public static String urlEncode(String str) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		StringBuffer sBuf = new StringBuffer();
		dOut.writeUTF(str);
		ByteArrayInputStream bIn = new ByteArrayInputStream(bOut.toByteArray());
		// skip the two-byte length prefix written by writeUTF
		int skip = bIn.read();
		skip = bIn.read();
		int c = bIn.read();
		while (c >= 0) {
			if (c >= 97 && c <= 122 || c >= 65 && c <= 90 || c >= 48 && c <= 57 || c == 46 || c == 45 || c == 42
					|| c == 95)
				sBuf.append((char) c);
			else if (c == 32)
				sBuf.append('+');
			else if (c < 128) {
				appendHexByte(c, sBuf);
			} else if (c < 224) {
				appendHexByte(c, sBuf);
				appendHexByte(bIn.read(), sBuf);
			} else if (c < 240) {
				appendHexByte(c, sBuf);
				appendHexByte(bIn.read(), sBuf);
				appendHexByte(bIn.read(), sBuf);
			}
			c = bIn.read();
		}
		str = sBuf.toString();
		return str;
	}

	/**
	 * Writes one byte as %xx, padding values under 16, so 10 becomes "%0a".
	 */
	private static void appendHexByte(int i, StringBuffer sBuf) {
		sBuf.append('%');
		if (i < 16) {
			sBuf.append('0');
		}
		sBuf.append(Integer.toHexString(i));
	}

	public void afterSetup() throws Exception {
	}

	public void onProgress() throws Exception {
	}

	public void onError(Exception e) throws Exception {
	}

	/**
	 * A request can run only after configure has supplied a host.
	 */
	public final boolean isReady() throws Exception {
		boolean ret = true;
		if (host == null) {
			ret = false;
		}
		return ret;
	}

	/**
	 * authMode must already be set by configure, since it is compared before any other setup.
	 * Basic auth and the cookie manager are installed as filters here, so every later request
	 * passes through them.
	 */
	public final void onOpen(Event event) throws Exception {
		if (authMode.equals(AUTH_BASIC)) {
			addFilter(new BasicAuth(user, password));
		} else if (authMode.equals(AUTH_DIGEST)) {
			throw new Exception("Digest authentication not implemented in this version");
		}
		if (streamingEnabled) {
			dataSink = new CookieManager();
			addFilter(dataSink);
		}
		afterSetup();
	}

	public final void onProgress(int state, int infos, int value) throws Exception {
		onProgress();
	}

	public final void onError(Exception t, int phase, int count, int maxCount) throws Exception {
		onError(t);
	}

	public final void onFailure(Exception t, int count) throws Exception {
	}

	public HttpRequest(int bufferSize) {
		super(true, false, bufferSize);
	}

	/**
	 * Any exception, including one from close3, silently ends teardown and skips the remaining
	 * steps.
	 */
	public void close() {
		try {
			dataSink = null;
			userAgent = null;
			acceptLanguage = null;
			cacheControl = null;
			referer = null;
			accept = null;
			acceptEncoding = null;
			authMode = null;
			user = null;
			password = null;
			clearFilters();
			buffer.close3();
			super.close();
		} catch (Exception t) {
		}
	}

	/**
	 * With rel, the URL is built from scheme, host, port, basePath and url. Credentials go into it
	 * only in CLEAR mode, and port 80 is left out. Without rel, url is opened as given and
	 * basePath is ignored.
	 */
	private final void openConnection(String url, int mode, String queryStr, Hashtable headers, boolean rel) throws Exception {
		if (rel) {
			String scheme = "http";
			if (secure) {
				scheme = "https";
			}
			String user2 = null;
			String pass = null;
			if (authMode.equals(AUTH_CLEAR)) {
				user2 = user;
				pass = password;
			}
			Integer port2 = null;
			if (port != 80) {
				port2 = new Integer(port);
			}
			String path = "";
			if (basePath != null) {
				path = path + basePath;
			}
			if (url != null) {
				path = path + url;
			}
			buffer.connection = (HttpConnection) openConnection(scheme, user2, pass, host, port2, path, queryStr, mode);
		} else {
			String path = "";
			if (url != null) {
				path = path + url;
			}
			buffer.connection = (HttpConnection) openUrl(path, mode);
		}
		// Headers can be set only after the connection exists and before the request is sent.
		applyHeaders(headers);
	}

	private final void applyHeaders(Hashtable headers) throws Exception {
		if (protocolVersion.equals(VERSION_10)) {
			((HttpConnection) buffer.connection).setRequestProperty("Connection", "Close");
		}
		if (userAgent != null) {
			((HttpConnection) buffer.connection).setRequestProperty("User-Agent", userAgent);
		}
		if (cacheControl != null) {
			((HttpConnection) buffer.connection).setRequestProperty("Cache-Control", cacheControl);
		}
		if (accept != null) {
			((HttpConnection) buffer.connection).setRequestProperty("Accept", accept);
		}
		if (acceptLanguage != null) {
			((HttpConnection) buffer.connection).setRequestProperty("Accept-Language", acceptLanguage);
		}
		if (acceptEncoding != null) {
			((HttpConnection) buffer.connection).setRequestProperty("Accept-Encoding", acceptEncoding);
		}
		if (referer != null) {
			((HttpConnection) buffer.connection).setRequestProperty("referer", referer);
		}
		// Custom headers come after the standard ones, so a same-named entry replaces them.
		// Filters run last and can override both.
		applyCustomHeaders(headers);
		for (int i = 0; i < requestFilters.size(); i++) {
			((HttpResponseHandler) requestFilters.elementAt(i)).handleResponse(((HttpConnection) buffer.connection));
		}
	}

	private final void applyCustomHeaders(Hashtable headers) throws IOException {
		if (headers == null) {
			return;
		}
		String key;
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			String value = (String) headers.get(key);
			((HttpConnection) buffer.connection).setRequestProperty(key, value);
		}
	}

	/**
	 * Returns null for null values. Otherwise it returns URL-encoded key=value pairs joined by "&"
	 * in Hashtable enumeration order, which is unspecified; for example {a: "1 2"} gives "a=1+2".
	 */
	private static String buildQuery(Hashtable values, boolean crlf) throws IOException {
		String query = null;
		if (values != null) {
			StringList nameValueParts = new StringList();
			String key;
			String value;
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				key = (String) e.nextElement();
				value = (String) values.get(key);
				key = urlEncode(key);
				value = urlEncode(value);
				nameValueParts.add(key + "=" + value);
			}
			query = nameValueParts.join("&", true);
			nameValueParts.dispose();
			if (crlf) {
				query = query + "\r\n";
			}
		}
		return query;
	}

	/**
	 * Only an IOException triggers a retry, and the last such failure is rethrown. Any other
	 * exception propagates at once. If retryCount is zero or less, nothing is sent.
	 */
	private final void executeGet(String url, boolean rel, Hashtable headers, Hashtable values) throws Exception {
		String str = "";
		Hashtable query = null;
		// Query values apply only to relative URLs; an absolute url such as a redirect target is
		// used as it is. The "?" is added only when there is at least one value.
		if (rel) {
			if (url != null) {
				str = str + url;
			}
			query = values;
			if (values != null && query.size() != 0) {
				str = str + "?";
			}
		} else {
			str = url;
		}
		for (int i = 1; i <= retryCount; i++) {
			event.checkCancelled();
			try {
				event.setProgress(i, retryCount);
				openConnection(str, Connector.READ_WRITE, buildQuery(query, false), headers, rel);
				buffer.openInputStream2();
				break;
			} catch (IOException e) {
				if (i == retryCount) {
					throw e;
				}
			}
		}
	}

	/**
	 * Sends a form POST: the encoded postValues first, then postData raw. Content-Length is their
	 * byte sum, so "a=1" (3 bytes) plus 5 raw bytes gives 8. Retries work as in executeGet, and
	 * the output stream is closed on every exit.
	 */
	public final void executePost(String url, boolean rel, Hashtable headers1, Hashtable postValues1, Hashtable urlValues, byte[] postData1,
			boolean crlf) throws Exception {
		Hashtable urlValues2 = null;
		String url2 = "";
		if (rel) {
			if (url != null) {
				url2 = url2 + url;
			}
			urlValues2 = urlValues;
			if (urlValues != null && urlValues2.size() != 0) {
				url2 = url2 + "?";
			}
		} else {
			url2 = url;
		}
		try {
			for (int k = 1; k <= retryCount; k++) {
				event.checkCancelled();
				try {
					event.setProgress(k, retryCount);
					openConnection(url2, Connector.READ_WRITE, buildQuery(urlValues2, false), headers1, rel);
					((HttpConnection) buffer.connection).setRequestMethod(HttpConnection.POST);
					((HttpConnection) buffer.connection).setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					long totalSize = 0;
					byte[] postData2 = null;
					if (postValues1 != null && postValues1.size() != 0) {
						String postBody2 = buildQuery(postValues1, false);
						// urlEncode output is ASCII, so getBytes yields one byte per character
						// whatever the default charset is.
						postData2 = postBody2.getBytes();
						totalSize += postData2.length;
					}
					if (postData1 != null) {
						totalSize += postData1.length;
					}
					((HttpConnection) buffer.connection).setRequestProperty("Content-Length", Long.toString(totalSize));
					buffer.openOutputStream2();
					if (postData2 != null) {
						buffer.writeBytes(postData2, crlf, false, true);
					}
					if (postData1 != null) {
						buffer.writeBytes(postData1, crlf, false, true);
					}
					break;
				} catch (IOException e) {
					if (k == retryCount) {
						// The connection is aborted only after the final attempt; earlier failures
						// retry by opening a new connection.
						buffer.close3();
						throw e;
					}
				}
			}
			buffer.openInputStream2();
		} finally {
			buffer.closeOutputStream();
		}
	}

	/**
	 * Any method other than POST is sent as GET. Responses 301, 302, 303 and 307 are followed by
	 * requesting the Location again, and the loop stops once count reaches maxRedirects.
	 */
	public final void execute(String method, String url, Hashtable headers, Hashtable urlValues, Hashtable postValues, byte[] postData, boolean crlf)
			throws Exception {
		int code = 0;
		int count = 0;
		String newURL = url;
		boolean urlRel = true;
		while (count < maxRedirects) {
			if (method.equals(HttpConnection.POST)) {
				executePost(newURL, urlRel, headers, postValues, urlValues, postData, crlf);
			} else {
				executeGet(newURL, urlRel, headers, urlValues);
			}
			code = ((HttpConnection) buffer.connection).getResponseCode();
			if (code >= HttpConnection.HTTP_MOVED_PERM && code <= HttpConnection.HTTP_SEE_OTHER || code == HttpConnection.HTTP_TEMP_REDIRECT) {
				newURL = ((HttpConnection) buffer.connection).getHeaderField("Location");
				if (followRedirects) {
					urlRel = false;
					if (newURL.charAt(0) == '/') {
						newURL = "http://" + host + newURL;
					} else if (newURL.indexOf(":") == -1) {
						newURL = "http://" + host + "/" + newURL;
					}
					buffer.closeInputStream();
					disconnect();
					++count;
					if (count > maxRedirects) {
						break;
					}
				} else {
					throw new Exception("Redirection not accepted");
				}
			} else {
				// the request is sent again while any filter asks for it
				boolean done = true;
				// Every filter is asked, with no short-circuit. Repeats caused by filters do not
				// increase count.
				for (int i = 0; i < requestFilters.size(); i++) {
					boolean accept = ((HttpResponseHandler) requestFilters.elementAt(i)).shouldHandle(((HttpConnection) buffer.connection));
					done = done && !accept;
				}
				if (done) {
					break;
				}
			}
		}
	}

	/**
	 * auth is compared against the AUTH_ constants in onOpen and openConnection, and a null value
	 * makes those comparisons throw.
	 */
	public final void configure(String domain, int port, String basePath, String auth, String user, String password, boolean sec, int retryCount2,
			String userAgent) {
		this.user = user;
		this.password = password;
		this.authMode = auth;
		this.host = domain;
		retryCount = retryCount2;
		this.port = port;
		this.basePath = basePath;
		secure = sec;
		this.userAgent = userAgent;
		if (this.userAgent == null) {
			this.userAgent = App.appName;
		}
	}

	public final void addFilter(HttpResponseHandler filter) throws Exception {
		requestFilters.addElement(filter);
	}

	/**
	 * A new Vector replaces the old one, so any held reference to the previous list is left
	 * unchanged.
	 */
	public final void clearFilters() throws Exception {
		requestFilters = new Vector();
	}
}
