package unnamed;

/**
 * The name EntryListForm gives the global holder: AppContext.getInstance() is App.getInstance(),
 * the running MainMidlet.
 */
public abstract class AppContext extends App {

	AppContext() {
		super(null);
	}
}
