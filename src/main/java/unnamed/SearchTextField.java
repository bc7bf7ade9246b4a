/*
 * Binds a MIDP TextField to a FieldBinder that holds its value and its validation settings:
 * onChanged copies the field's text into the binder, notifyUpdate and setValue write the binder's
 * value back, and getText returns the binder's check of the item. The constructors differ in where
 * constraints go: the first two hand them to the TextField and give keyStrokes to the binder, the
 * third opens the field to ANY input and gives the constraints to the binder, and the fourth makes
 * a NUMERIC field with a range check. release resets the binder and drops it, after which the
 * update methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class SearchTextField extends TextField implements Closeable {

	public final String getText() {
		return data.validate(this);
	}

	public final void onChanged() {
		if (data != null) {
			data.readFromItem(this);
		}
	}

	public final void notifyUpdate() {
		if (data != null) {
			data.writeToItem(this);
		}
	}

	/**
	 * Stores the value in the binder and then shows it; without a binder, such as after release,
	 * the call is ignored.
	 */
	public final void setValue(Object value) {
		if (data != null) {
			data.value = value;
			data.writeToItem(this);
		}
	}

	public final void close() {
		release();
	}

	public SearchTextField(short label, String text, int maxSize, int constraints, int keyStrokes, boolean mandatory, char[] acceptedChars, char[] forbiddenChars) {
		super(App.store.getString(label), text, maxSize, constraints);
		this.data = new FieldBinder(FieldBinder.TYPE_TEXT, keyStrokes, mandatory);
		data.allowedChars = acceptedChars;
		data.forbiddenChars = forbiddenChars;
	}

	public SearchTextField(short label, String text, int maxSize, int constraints, int keyStrokes, boolean mandatory) {
		super(App.store.getString(label), text, maxSize, constraints);
		this.data = new FieldBinder(FieldBinder.TYPE_TEXT, keyStrokes, mandatory);
	}

	public SearchTextField(short label, String text, int maxSize, int constraints, boolean mandatory, char[] acceptedChars, char[] forbiddenChars) {
		// The TextField itself accepts any input; the constraints value and the two char sets go
		// to the binder, which applies them.
		super(App.store.getString(label), text, maxSize, TextField.ANY);
		this.data = new FieldBinder(FieldBinder.TYPE_TEXT, constraints, mandatory);
		data.allowedChars = acceptedChars;
		data.forbiddenChars = forbiddenChars;
	}

	public SearchTextField(short label, String text, int maxSize, int constraints, boolean mandatory, LongRange range) {
		// The label is looked up in the app's string store, as in every constructor, and the range
		// is handed to the binder for checking the number.
		super(App.store.getString(label), text, maxSize, TextField.NUMERIC);
		this.data = new FieldBinder(FieldBinder.TYPE_NUMBER, constraints, mandatory);
		data.rangeValidator = range;
	}

	/**
	 * True for null or blank text and false once anything but blanks is typed, which is what
	 * isEmpty relies on.
	 */
	public final boolean isValid() {
		final String text = getString();
		if (text == null || (text != null && TextUtil.isBlank(text) == true)) {
			return true;
		}
		return false;
	}

	/**
	 * Safe to call twice, since the binder is checked for null before it is reset.
	 */
	public final void release() {
		if (data != null) {
			data.reset();
		}
		data = null;
	}

	public FieldBinder data;

	/**
	 * Closeable, under its own names: requestRefresh is onChanged, requestUpdate is notifyUpdate,
	 * isEmpty is isValid (a blank field).
	 */
	public final void requestRefresh() {
		onChanged();
	}

	public final void requestUpdate() {
		notifyUpdate();
	}

	public final boolean isEmpty() {
		return isValid();
	}

	/** MIDP lets null clear the field; MicroEmulator's TextField throws on it, so null is handed on as "". */
	public void setString(String text) {
		super.setString(text == null ? "" : text);
	}
}
