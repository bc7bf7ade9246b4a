package unnamed;

/**
 * A form field whose value is kept in a FieldBinder. requestRefresh copies the item's value into
 * the binder and requestUpdate copies the binder's value back into the item; EditableForm calls
 * them when its form is hidden or shown, and close when the form is released.
 */
public interface Closeable {

	/**
	 * The validation message for the field, or null when the value is accepted.
	 */
	public String getText();

	public void requestRefresh();

	public void requestUpdate();

	public void close();

	public boolean isEmpty();
}
