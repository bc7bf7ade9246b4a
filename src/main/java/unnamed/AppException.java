package unnamed;

/**
 *  An application exception solely for informing the user
 *  about a particular error.
 */
public final class AppException extends Exception {
	/**
	 *  Default constructor. Will create an exception with the
	 *  message stored under id 10.
	 */
	public AppException() {
		// The message is looked up at construction, so App.store must be ready.
		super(App.store.getItem((short) 10));
	}
}
