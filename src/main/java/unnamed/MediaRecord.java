/*
 * A record of 36 string slots plus optional media bytes with a MIME name. Named slots are 5 to 9,
 * the first group 10 to 20, the second group 21 to 34, and the description 35. Serialization
 * writes all 36 slots as UTF strings, then an int length. When the media is non-null, the MIME
 * string and the bytes follow. Null slots become empty strings on write and come back as null on
 * read, so "" and null are not told apart.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MediaRecord {
	
	public static int sectionCount = 4;
	public String[] fields = new String[36];

	/**
	 * Added by getField and setField, so getField(0) reads fields[1].
	 */
	public static short fieldOffset = 1;
	
	public static short infoIndex = 5; 
	public static short nameIndex = 6; 
	public static short codeIndex = 7;
	public static short valueIndex = 8;
	public static short noteIndex = 9; 
	
	public static short firstGroupStart = 10;
	public static short firstGroupEnd = 20;
	
	public static short secondGroupStart = 21;
	public static short secondGroupEnd = 34;

	public static short descIndex = 35; 

	public byte[] mediaData;
	public String mediaName;
	
	public final String getField(int index) {
		return fields[fieldOffset + index];
	}

	public final void setField(int index, String value) {
		fields[fieldOffset + index] = value;
	}
	
	/**
	 * The media array is shared with src, not copied.
	 */
	public final void copyFrom(MediaRecord src) {
		for(int i = 0; i < src.fields.length; i++) 
			fields[i] = src.fields[i];

		mediaName = src.mediaName;
		mediaData = src.mediaData;
	}
	
	public final void clear() {
		for(int i = 0; i < fields.length; i++) 
			fields[i] = null;
		
		mediaName = null;
		mediaData = null;
	}

	/**
	 * With 100 bytes of media the layout is 36 UTF strings, the int 100, the MIME UTF string, then
	 * 100 bytes. With no media, the 36 strings are followed only by an int 0.
	 */
	public static void writeRecord(MediaRecord record, DataOutputStream output) throws Exception {
		
		for(int i = 0; i < record.fields.length; i++) {
			output.writeUTF(nullToEmpty(record.fields[i]));
		}

		if(record.mediaData != null) {
			output.writeInt(record.mediaData.length);
			
			output.writeUTF(record.mediaName);
			
			output.write(record.mediaData);
		}
		else
			output.writeInt(0);
	}

	private static String emptyToNull(String value) {
		String result = null;
		
		if(value.length() == 0)
			result = null;
		else
			result = value;
		
		return result;
	}
	
	private static String nullToEmpty(String value) {
		String result = null;
		
		if(value == null)
			result = "";
		else
			result = value;
		
		return result;
	}
	
	/**
	 * Reads the layout written by writeRecord. A size of 0 leaves both media members null, and a
	 * negative size is rejected before allocation.
	 */
	public static void readRecord(MediaRecord record, DataInputStream input) throws Exception {
		
		for(int i = 0; i < record.fields.length; i++) {
			record.fields[i] = emptyToNull(input.readUTF());
		}
		
		int size;
		String mimeType = null;
		byte[] data = null; 
		
		if((size = input.readInt()) != 0) {
			if(size < 0)
				throw new IOException(new StringBuffer().append("Invalid media size:").append(size).toString());

			data = new byte[size];

			mimeType = input.readUTF(); 
			
			input.readFully(data);
		}

		record.mediaName = mimeType;
		record.mediaData = data;
	}
}
