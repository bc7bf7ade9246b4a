/*
 * Holds one contact record as a fixed array of 36 string slots plus optional media bytes and their
 * MIME type, and serializes it to and from data streams. writeState and readState must agree on
 * the layout: every slot as a UTF string, then an int length, and only when that length is nonzero
 * a UTF MIME type followed by the bytes. Nulls are written as empty strings and read back as null,
 * so an empty value and a null value come out the same after a round trip. The SLOT_ constants and
 * the vCard aliases are indices into values, while getValue and setValue address choice values
 * offset by FIRST_FIELD.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class FormState
{
	/**
	 * Always 36 entries, set by the constructor. Slots 32 and 33 have no SLOT_ name, and ROLE uses
	 * 32.
	 */
	public String[] values;
	
	public static int FIELD_OFFSET = 4;
	
	// index in values of the first choice value
	public static short FIRST_FIELD = 1;
	
	/**
	 * The primary block runs from 10 to 20 and the secondary block from 21 to 31 in the same field
	 * order, so a primary slot plus 11 gives its secondary counterpart (for example, 10 maps to 21
	 * and 20 maps to 31).
	 */
	public static short SLOT_DETAIL = 5;
	public static short SLOT_NAME = 6;
	public static short SLOT_MEMO = 7;
	public static short SLOT_NOTE = 8;
	public static short SLOT_EXTRA = 9;
	public static short SLOT_PRIMARY_ADDRESS = 10;
	public static short SLOT_PRIMARY_TOWN = 11;
	public static short SLOT_PRIMARY_PROVINCE = 12;
	public static short SLOT_PRIMARY_POSTAL_CODE = 13;
	public static short SLOT_PRIMARY_COUNTRY = 14;
	public static short SLOT_PRIMARY_HOME_PAGE = 15;
	public static short SLOT_PRIMARY_EMAIL = 16;
	public static short SLOT_PRIMARY_EMAIL_2 = 17;
	public static short SLOT_PRIMARY_PHONE = 18;
	public static short SLOT_PRIMARY_FAX = 19;
	public static short SLOT_PRIMARY_MOBILE = 20;
	public static short SLOT_SECONDARY_ADDRESS = 21;
	public static short SLOT_SECONDARY_TOWN = 22;
	public static short SLOT_SECONDARY_PROVINCE = 23;
	public static short SLOT_SECONDARY_POSTAL_CODE = 24;
	public static short SLOT_SECONDARY_COUNTRY = 25;
	public static short SLOT_SECONDARY_HOME_PAGE = 26;
	public static short SLOT_SECONDARY_EMAIL = 27;
	public static short SLOT_SECONDARY_EMAIL_2 = 28;
	public static short SLOT_SECONDARY_PHONE = 29;
	public static short SLOT_SECONDARY_FAX = 30;
	public static short SLOT_SECONDARY_MOBILE = 31;
	public static short SLOT_SECONDARY_OFFICE = 34;
	public static short SLOT_DESCRIPTION = 35;

	// vCard field names of the XMPP reader and writer (home = primary block, work = secondary block): each is the
	// slot the contact editor (RecordEditForm) shows under that label.
	public static short FAMILY_NAME = SLOT_DETAIL, GIVEN_NAME = SLOT_NAME, NICKNAME = SLOT_NOTE,
		DESCRIPTION = SLOT_DESCRIPTION, ORGANIZATION = SLOT_MEMO, ORG_NAME = SLOT_MEMO,
		ROLE = 32,
		STREET = SLOT_PRIMARY_ADDRESS, HOME_STREET = SLOT_PRIMARY_ADDRESS, WORK_STREET = SLOT_SECONDARY_ADDRESS,
		LOCALITY = SLOT_PRIMARY_TOWN, HOME_LOCALITY = SLOT_PRIMARY_TOWN, WORK_LOCALITY = SLOT_SECONDARY_TOWN,
		REGION = SLOT_PRIMARY_PROVINCE, HOME_REGION = SLOT_PRIMARY_PROVINCE, WORK_REGION = SLOT_SECONDARY_PROVINCE,
		POSTAL_CODE = SLOT_PRIMARY_POSTAL_CODE, HOME_POSTCODE = SLOT_PRIMARY_POSTAL_CODE,
		WORK_POSTAL_CODE = SLOT_SECONDARY_POSTAL_CODE, WORK_POSTCODE = SLOT_SECONDARY_POSTAL_CODE,
		COUNTRY = SLOT_PRIMARY_COUNTRY, HOME_COUNTRY = SLOT_PRIMARY_COUNTRY, WORK_COUNTRY = SLOT_SECONDARY_COUNTRY,
		URL = SLOT_PRIMARY_HOME_PAGE, HOME_URL = SLOT_PRIMARY_HOME_PAGE, WORK_URL = SLOT_SECONDARY_HOME_PAGE, // Web page
		EMAIL = SLOT_PRIMARY_EMAIL, HOME_EMAIL = SLOT_PRIMARY_EMAIL, WORK_EMAIL = SLOT_SECONDARY_EMAIL, // EMail 1
		HOME_EMAIL_PREF = SLOT_PRIMARY_EMAIL_2, WORK_EMAIL_PREF = SLOT_SECONDARY_EMAIL_2, // EMail 2
		VOICE = SLOT_PRIMARY_PHONE, HOME_PHONE = SLOT_PRIMARY_PHONE, WORK_VOICE = SLOT_SECONDARY_PHONE, WORK_PHONE = SLOT_SECONDARY_PHONE,
		FAX = SLOT_PRIMARY_FAX, HOME_FAX = SLOT_PRIMARY_FAX, WORK_FAX = SLOT_SECONDARY_FAX, // Fax number
		CELL = SLOT_PRIMARY_MOBILE, HOME_MOBILE = SLOT_PRIMARY_MOBILE, WORK_CELL = SLOT_SECONDARY_MOBILE, WORK_MOBILE = SLOT_SECONDARY_MOBILE; // Mobile
	
	public String mediaType;
	public byte[] mediaData;
	
	public FormState()
	{
		// 36 slots cover the highest index, SLOT_DESCRIPTION at 35.
		this.values = new String[36];
	}
	
	/**
	 * For a record with no media, the output is 36 UTF strings followed by the int 0.
	 */
	public static void writeState(FormState state, DataOutputStream out) throws Exception	
	{
		for(int i=0; i < state.values.length; i++)
		{
			out.writeUTF(emptyIfNull(state.values[i]));
		}
		
		// mediaType must be non-null whenever mediaData is set, because writeUTF throws
		// NullPointerException on a null string.
		if (state.mediaData != null)
		{
			out.writeInt(state.mediaData.length);
			out.writeUTF(state.mediaType);
			out.write(state.mediaData);
		}
		else
		{
			// A zero length marks no media, so an empty byte array is written the same way as none
			// and comes back as null.
			out.writeInt(0);
		}
	}
	
	private static String nullIfEmpty(String value)
	{
		// Only receives strings read from the stream, which are never null.
		return (value.length() == 0)? null: value;
	}	
	
	private static String emptyIfNull(String value)
	{
		return (value == null)? "": value;
	}	
	
	public static void readState(FormState state, DataInputStream in)
		throws Exception
	{
		for(int i=0; i < state.values.length; i++)
		{
			// Undoes emptyIfNull from writeState by turning empty strings back into null.
			state.values[i] = nullIfEmpty(in.readUTF());
		}
		String mimeType = null;
		byte[] imageBuffer = null;
		
		int length;
		
		// The length comes before the MIME type in the stream, so the buffer is sized before the
		// type is read.
		if ((length = in.readInt()) != 0)
		{			
			imageBuffer = new byte[length];
			mimeType = in.readUTF();
			in.read(imageBuffer);
		}
		
		state.mediaType = mimeType;
		state.mediaData = imageBuffer;
	}
	
	/**
	 * Choice index 0 maps to values[1] because FIRST_FIELD is 1; index 4 maps to values[5], which
	 * is SLOT_DETAIL.
	 */
	public final String getValue(int index)
	{
		return this.values[FIRST_FIELD + index];
	}
	
	public final void setValue(int index, String value)
	{
		this.values[FIRST_FIELD + index] = value;
	}

	/**
	 * Copies the slot references, and the media array is shared with the source rather than
	 * cloned.
	 */
	public final void copyFrom(FormState state)
	{
		for (int i=0; i < state.values.length; i++)
		{
			this.values[i] = state.values[i];
		}
		this.mediaType = state.mediaType;
		this.mediaData = state.mediaData;	
	}
	
	/**
	 * Performs the same copy as copyFrom, including the shared media array.
	 */
	public final void copyFromState(FormState state)
	{
		for (int i=0; i < state.values.length; i++)
		{
			this.values[i] = state.values[i];
		}
		this.mediaType = state.mediaType;
		this.mediaData = state.mediaData;
	}
	
	/**
	 * Sets every slot and both media fields to null; the array keeps its length of 36.
	 */
	public final void clear()
	{
		for (int i=0; i < this.values.length; i++)
		{
			this.values[i] = null;
		}
		mediaType = null;
		mediaData = null;
	}
}
