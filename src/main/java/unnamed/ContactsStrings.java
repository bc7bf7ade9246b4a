/*
 * Supplies the text resources of the contacts screens as one fixed array of strings.
 */
package unnamed;

/**
 * Resource strings of the contacts screens.
 */
public final class ContactsStrings
	extends ResourceScreen
{
	/**
	 * Load UI strings of the contacts screens.
	 *
	 * @return array of localized strings
	 */
	public final Object[] loadItems()
	{
		// Each call builds a new array of 46 strings in the order listed; most of them are field
		// labels ending in a colon, and the rest are command names, screen titles in capitals, and
		// status or error texts.
		return new Object[] {
			"First name:",
			"Last name:",
			"Nickname:",
			"Function:",
			"Street:",
			"City:",
			"State:",
			"Postal code:",
			"Country:",
			"Web page:",
			"EMail 1:",
			"EMail 2:",
			"Phone number:",
			"Fax number:",
			"Mobile:",
			"FUnction:",
			"Service:",
			"Office:",
			"Personal",
			"Work",
			"Notes:",
			"Company:",
			"Application identifier:",
			"New",
			"Edit",
			"Remove all",
			"Remove selected",
			"Import",
			"Export",
			"Clear photo",
			"Load photo failed:",
			"Group:",
			"CONTACTS",
			"CONTACT EDITION ",
			"CONTACTS OPTIONS",
			"PROFIL EDITION",
			"Set photo",
			"OK for set photo",
			"OK for save photo",
			"Contact importation terminated",
			"Contact exportation terminated",
			"CONTACTS EXPORTATION",
			"CONTACTS IMPORTATION ",
			"Display",
			"List display",
			"Invalid recipient settings"
		};
	}


}
