package unnamed;

/**
 * The name EntryListForm gives AppScreens for its constants and helpers. PAGE_SIZE_KEY is the
 * "mimpp" setting: the number of entries shown on one page.
 */
public abstract class Common extends AppScreens {

	public static String PAGE_SIZE_KEY = AppScreens.MIME_IMPORT_KEY;
}
