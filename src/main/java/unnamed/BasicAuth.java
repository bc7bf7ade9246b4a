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
	
	/**
	 * Always returns false, so this handler never claims a response.
	 */
	public final boolean shouldHandle (HttpConnection http) throws Exception {
		return false;
	}
	
	/**
	 * Builds the header from "username:password". For example, "a" and "b" give "a:b", which
	 * becomes "Basic YTpi".
	 */
	public final void handleResponse (HttpConnection http) throws Exception {
		
		String str = username + ":" + password;
		String base64 = encodeBase64(str);
		
		http.setRequestProperty("Authorization", "Basic " + base64);
	}
	
	/**
	 * @param str - string to be converted
	 * @return string in base 64 format
	 */
	private static String encodeBase64(String str){
		String dictionary = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		byte[] array = dictionary.getBytes();
		byte[] bytes = str.getBytes();
		
		int len = str.length();
		// Rounds down to a multiple of 3 (7 becomes 6). The loop handles whole 3-byte groups, and
		// one or two leftover bytes are padded below.
		len = len - len % 3;
		
		byte[] part = new byte[4];
		String base64 = "";
		
		int i = 0;
		while(i < len){
			// Each 3-byte group yields four 6-bit indexes into the 64-character alphabet.
			part[3] = array[bytes[i + 2] % 64];
			part[0] = array[bytes[i] >> 2];
			part[1] = new Integer(bytes[i] % 4 << 4).byteValue();
			part[1] += bytes[i + 1] >> 4;
			part[1] = array[part[1]];
			part[2] = new Integer(bytes[i + 1] % 16 << 2).byteValue();
			part[2] += bytes[i + 2] / 64;
			part[2] = array[part[2]];
			base64 += new String(part);
			i += 3;
		}
		 
		if(bytes.length % 3 == 0)
			return base64;
		
		// One leftover byte gives two characters plus "==".
		if(bytes.length % 3 == 1){
			part[2] = '=';
			part[3] = '=';
			part[0] = array[bytes[i] >> 2];
			part[1] = array[new Integer(bytes[i] % 4 << 4).byteValue()];
			base64 += new String(part);
		}
		
		// Two leftover bytes give three characters plus "=".
		if(bytes.length % 3 == 2){
			part[3] = '=';
			part[0] = array[bytes[i] >> 2];
			part[1] = new Integer(bytes[i] % 4 << 4).byteValue();
			part[1] += bytes[i + 1] >> 4;
			part[1] = array[part[1]];
			part[2] = array[new Integer(bytes[i + 1] % 16 << 2).byteValue()];
			base64 += new String(part);
		}
		
		return base64;
	}
	
}
