package unnamed;

/**
 *  Minimal interface to classes which can accept a 
 *  background thread for execution.
 */
public interface Loader {
	/**
	 *  Loads the data for this screen. If an error occurs
	 *  an exception is thrown.
	 */
	public void load(BackgroundTask2 bgTask) throws Exception;
}
