package unnamed;

/**
 * Receives short event codes, either alone or with an int or object payload.
 */
public interface ItemForm {
	public void onEvent(short event) throws Exception;

	public void onEventWithValue(short event, int value) throws Exception;

	public void onEventWithData(short event, Object data) throws Exception;
}
