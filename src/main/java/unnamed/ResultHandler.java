/*
 * Callback that processes a list model within a background task context.
 */
package unnamed;

public interface ResultHandler {

	public abstract void process(ListModel model, BackgroundTask2 context) throws Exception;
}
