package unnamed;

public final class ContactStrings extends PimImageScreenBase
{
    /**
     * Fixed list of contact screen labels and titles. A new array is built on each call.
     */
    public final Object[] createItems() {
        return new Object[] { "First name:", "Last name:", "Nickname:", "Function:", "Street:", "City:", "State:", "Postal code:", "Country:", "Web page:", "EMail 1:", "EMail 2:", "Phone number:", "Fax number:", "Mobile:", "FUnction:", "Service:", "Office:", "Personal", "Work", "Notes:", "Company:", "Application identifier:", "New", "Edit", "Remove all", "Remove selected", "Import", "Export", "Clear photo", "Load photo failed:", "Group:", "CONTACTS", "CONTACT EDITION ", "CONTACTS OPTIONS", "PROFIL EDITION", "Set photo", "OK for set photo", "OK for save photo", "Contact importation terminated", "Contact exportation terminated", "CONTACTS EXPORTATION", "CONTACTS IMPORTATION ", "Display", "List display", "Invalid recipient settings" };
    }
}
