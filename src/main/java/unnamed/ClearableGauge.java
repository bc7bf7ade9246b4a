package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * A gauge whose value is kept in a FieldBinder of type TYPE_INT, like the text, date and choice
 * fields. A gauge always holds a value, so it is never empty.
 */
public final class ClearableGauge extends Gauge implements Closeable {

	public FieldBinder data;

	/**
	 * Set while the gauge has no known maximum (Gauge.INDEFINITE).
	 */
	public boolean indeterminate = false;

	public ClearableGauge(String label, boolean interactive, int maxValue, int initialValue) {
		super(label, interactive, maxValue, initialValue);
		this.data = new FieldBinder(FieldBinder.TYPE_INT, FieldFlags.VALUE_INDEX, true);
	}

	public final String getText() {
		return data.validate(this);
	}

	public final void requestRefresh() {
		if (data != null) {
			data.readFromItem(this);
		}
	}

	public final void requestUpdate() {
		if (data != null) {
			data.writeToItem(this);
		}
	}

	public final void close() {
		dispose();
	}

	public final boolean isEmpty() {
		return false;
	}

	/**
	 * An indeterminate gauge shows its running state again; a definite one goes back to 0.
	 */
	public final void reset() {
		if (indeterminate) {
			setValue(Gauge.INCREMENTAL_UPDATING);
		} else {
			setValue(0);
		}
	}

	/**
	 * Switching to indeterminate sets the INDEFINITE maximum; a caller switching back sets the
	 * new maximum with setMaxValue.
	 */
	public final void setIndeterminate(boolean on) {
		indeterminate = on;
		if (on) {
			setMaxValue(Gauge.INDEFINITE);
			setValue(Gauge.INCREMENTAL_UPDATING);
		}
	}

	public final void dispose() {
		if (data != null) {
			data.reset();
		}
		data = null;
	}
}
