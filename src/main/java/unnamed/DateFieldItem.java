/*
 * A date entry field that passes its text validation to a callback, forwards change notifications
 * to that callback when one is set, and counts as empty while no date is chosen.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.DateField;

public final class DateFieldItem extends DateField implements DateFieldHost {
    private DateCallback dateCallback;

    public DateFieldItem(String label, int mode) {
	super(label, mode);
    }

    public final String getText() {
	return dateCallback.validate(this);
    }

    public final void notifyChanged() {
	if (dateCallback != null) {
	    dateCallback.onItemChanged(this);
	}
    }

    public final void notifyChange() {
	if (dateCallback != null) {
	    dateCallback.onItemChange(this);
	}
    }

    public final void onDispose() {
	release();
    }

    public final boolean isEmpty() {
	Date date;
	if ((date = getDate()) == null) {
	    return true;
	}
	return false;
    }

    /**
     * Closes the callback and clears the reference, so later notify calls skip it.
     */
    private void release() {
	if (dateCallback != null) {
	    dateCallback.close();
	}
	dateCallback = null;
    }
}
