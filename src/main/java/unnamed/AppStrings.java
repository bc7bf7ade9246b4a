package unnamed;

public final class AppStrings extends ImessagingImageBase {
	public final Object[] createItems() {
		// Image paths are built on path. The last entry is the base screen's icon path.
		Object[] localStringTable = new Object[]{
			 "Wanatalk",
			 "Logger",
			 "Contacts",
			 path + "vcard.png",
			 "Predefined messages",
			 path + "prdefmsg.png",
			 "Output server settings",
			 "Profile",
			 path + "profile.png",
			 "Multimedia",
			 path + "media.png",
			 "TRIAL VERSION",
			 " .TRIAL VERSION --",
			 ImBaseScreen.iconPath
		 };
		 	
		return localStringTable;
	}
}
