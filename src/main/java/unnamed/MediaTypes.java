/*
 * Classifies MIME types as image, audio or video, maps between file extensions and MIME types,
 * picks cached icons, and reports media capabilities. getMediaType checks only the part before
 * "/", and getIcon and EntryFactory.visit build on it. getMimeType and mimeFromExtension go from a
 * file name to a type, and extensionFromMime goes back. Each capability check first requires
 * MainMidlet's worker; with checkCapabilities false, the check then reports true without reading
 * any system properties.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MediaTypes
{		
	/**
	 * When false, the capture and snapshot checks skip the system-property probes and report
	 * support whenever a worker exists.
	 */
	public static boolean checkCapabilities = false;
	
	public static int UNKNOWN_TYPE = -1;
	public static int IMAGE_TYPE = 0;
	public static int AUDIO_TYPE = 1;
	public static int VIDEO_TYPE = 2;	
	
	public static String DEFAULT_MIME = "application/octet-stream";

	/**
	 * Each icon is fetched from the image cache once, when the class initializes.
	 */
	public static Image IMAGE_ICON =
		ImageLoader.getCachedImage((short) 3019);
	public static Image AUDIO_ICON =
		ImageLoader.getCachedImage((short) 3020);
	public static Image VIDEO_ICON =
		ImageLoader.getCachedImage((short) 3021);
	
	/**
	 * Returns UNKNOWN_TYPE for null, for a value that does not give exactly two pieces, or for any
	 * top level other than image, audio or video. For example, "audio/mpeg" gives AUDIO_TYPE and
	 * "text/plain" gives UNKNOWN_TYPE. The match is case-sensitive, so "Image/png" is unknown.
	 */
	public static int getMediaType(String mime)
	{
		
		int type = UNKNOWN_TYPE;
		StringList items;
		
		if (mime == null)
		{
			return type;
		}
		
		items = new StringList(mime, "/");
		if (items.size() == 2 )
		{
			if (items.get(0).equals("image"))
			{
				type = IMAGE_TYPE;
			}
			else
			if(items.get(0).equals("audio"))
			{
				type = AUDIO_TYPE;
			}
			else
			if(items.get(0).equals("video"))
			{
				type = VIDEO_TYPE;	
			}		
		}
		items.dispose();
		
		return type;
	}
	
	/**
	 * Returns null for unknown types, so callers must accept a null icon.
	 */
	public static Image getIcon(String mime)
	{
		Image icon = null;
		
		int type;
		if ((type = getMediaType(mime)) == IMAGE_TYPE)
		{
			icon = IMAGE_ICON;
		}
		else
		if (type ==  AUDIO_TYPE)
		{
			icon = AUDIO_ICON;
		}
		else
		if (type == VIDEO_TYPE)
		{
			icon = VIDEO_ICON;
		}
		
		return icon;
	}
	
	/**
	 * Returns null for a null name or one that does not give exactly two pieces; defaultMime only
	 * replaces an unrecognized extension. For example, "song.mp3" gives "audio/mpeg" and
	 * "song.xyz" gives defaultMime.
	 */
	public static String getMimeType(String filename, String defaultMime)
	{
		String mimeType = null;
		StringList items;
		
		if (filename != null)
		{
			items = new StringList(filename, ".");
		
			if (items.size() == 2 )
			{
				mimeType = mimeFromExtension(items.get(1));
				if (mimeType == null) mimeType = defaultMime; 
			}
			
			items.dispose();
		}
		
		return mimeType;
	}
	
	public static String mimeFromExtension(String ext)
	{	
		// Lower-casing makes "JPG" match "jpg"; a null ext throws NullPointerException here.
		ext = ext.toLowerCase();
		
		String mime = null;
		
		if (ext.equals("mid"))
		{
			mime = "audio/midi";
		}
		else
		if(ext.equals("mp3"))
		{
			mime = "audio/mpeg";
		}
		else
		if(ext.equals("mpeg") || ext.equals("mpg") || ext.equals("mpe"))
		{
			mime = "video/mpeg";
		}
		else
		if (ext.equals("mp4"))
		{
			mime = "video/mp4v-es";
		}
		else
		if (ext.equals("3gp"))
		{
			mime = "video/3gpp";
		}
		else
		if (ext.equals("wav"))
		{
			mime = "audio/x-wav";
		}
		else
		if (ext.equals("midi"))
		{
			// Only reached for "midi", which gives "audio/midi", the same type as "mid".
			mime = "audio/" + ext;
		}
		else
		if (ext.equals("jpg") || ext.equals("png")
			|| ext.equals("jpeg") || ext.equals("gif"))
		{
			// The extension is appended as it stands, so "jpg" gives "image/jpg";
			// extensionFromMime accepts both that and "image/jpeg".
			mime = "image/" + ext;
		}
		
		return mime;	
	}
	
	/**
	 * Returns the empty string for unrecognized types. Both "image/jpeg" and "image/jpg" give
	 * ".jpg", and the result always includes the leading dot.
	 */
	public static String extensionFromMime(String mime)
	{
		String ext = "";
		
		
		if (mime.equals("audio/midi"))
		{
			ext = ".mid";
		}
		else
		if(mime.equals("audio/mpeg"))
		{
			ext = ".mp3"; 
		}
		else
		if(mime.equals("video/mpeg"))
		{
			ext = ".mpeg";
		}
		else
		if(mime.equals("video/mp4v-es"))
		{
			ext = ".mp4"; 
		}
		else
		if(mime.equals("video/3gpp"))
		{
			ext = ".3gp";
		}
		else
		if(mime.equals("audio/x-wav"))
		{
			ext = ".wav";
		}
		else
		if (mime.equals("image/jpg"))
		{
			ext = ".jpg";
		}
		else
		if (mime.equals("image/jpeg"))
		{
			ext = ".jpg";
		}
		else
		if (mime.equals("image/png"))
		{
			ext = ".png";
		}
		else
		if (mime.equals("image/gif"))
		{
			ext = ".gif";
		}
		
		return ext;	
	}
	
	public static boolean supportsPlayback()
	{
		return true;
	}
	
	public static boolean supportsPlayer()
	{
		// Support depends only on whether MainMidlet has a worker.
		return (MainMidlet.getInstance().worker != null);
	}
	
	public static boolean supportsRecording()
	{	
		return (MainMidlet.getInstance().worker != null);
	}
	
	public static boolean supportsVideoCapture()
	{
		if (MainMidlet.getInstance().worker != null)
		{
			if (!checkCapabilities)
			{
				return true;
			}
			else
			{
				// Both conditions are needed: the capture property must equal "true" and some
				// video encodings must be listed.
				return System.getProperty("supports.video.capture") != null
				        && System.getProperty("supports.video.capture").equals("true")
						&& System.getProperty("video.encodings") != null;
			}
		}
		return false;
	}
	
	public static boolean supportsSnapshot()
	{
		if (MainMidlet.getInstance().worker != null)
		{
			if (!checkCapabilities)
			{
				return true;
			}
			else
			{
				return System.getProperty("video.snapshot.encodings") != null;
			}
		}
		return false;
	}
	
	public static boolean supportsAudioCapture()
	{
		if (MainMidlet.getInstance().worker != null)
		{
			if (!checkCapabilities)
			{
				return true;
			}
			else
			{
				return System.getProperty("supports.audio.capture") != null
						&& System.getProperty("supports.audio.capture").equals("true");
			}
		}
		return false;
	}
}
