/*
 * Supplies a table of labels and image paths. Each call builds a new array, and basePath is joined
 * into the image entries at the time of that call.
 */
package unnamed;

public final class AppStrings extends ImessagingImageBase {
	public final Object[] createItems() {
		Object[] localStringTable = new Object[]{
			 "Wanatalk",
			 "Logger",
			 "Contacts",
			 basePath + "vcard.png",
			 "Predefined messages",
			 basePath + "prdefmsg.png",
			 "Output server settings",
			 "Profile",
			 basePath + "profile.png",
			 "Multimedia",
			 basePath + "media.png",
			 "TRIAL VERSION",
			 " .TRIAL VERSION --",
			 ImBaseScreen.iconPath
		 };
		 	
		return localStringTable;
	}
}
