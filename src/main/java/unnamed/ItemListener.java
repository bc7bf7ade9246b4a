package unnamed;

/**
 * Told when the chat session it listens to is shown and when it is left.
 */
public interface ItemListener {

	public void show(BackgroundTask2 task) throws Exception;

	public void leave(BackgroundTask2 task, boolean searching) throws Exception;
}
