package unnamed;

/**
 * The name EntryListForm gives the global holder for its texts: Resources.store, FALSE and
 * lineSeparator are App's.
 */
public abstract class Resources extends App {

	Resources() {
		super(null);
	}
}
