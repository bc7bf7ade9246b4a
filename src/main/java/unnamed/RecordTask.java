/*
 * Base for pages that show, edit, save and delete one record of a record store. enter adds
 * commands and opens the query and its buffer. activate loads the record at selectedIndex into
 * item, or leaves item as prepared when the index is -1. Save and Delete navigate to modes that
 * onModeChange turns into an update or a delete. The onEvent methods set selectedIndex, eventCode
 * and notifyOnSave beforehand, and eventCode goes back on each navigation away. This class opens
 * and clears recordQuery and recordBuffer together.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

public abstract class RecordTask extends FormPage implements ItemForm, ResultCallback {
	public RecordBuffer recordBuffer;
	public RecordQuery recordQuery;
	public int selectedIndex;
	public EditableForm form;
	public short eventCode;
	public Object eventData;
	public Object item;
	public boolean notifyOnSave;
	public boolean secondaryEnabled;
	public boolean tertiaryEnabled;
	public boolean quaternaryEnabled;
	public abstract void bindItem(RecordBuffer recordBuffer, Object item);
	public abstract boolean loadItem(Object item, RecordBuffer recordBuffer) throws Exception;
	public abstract void prepareItem(Object item, BackgroundTask2 task);
	public abstract void initItem(Object item);
	public abstract void releaseItem(Object item);
	public abstract Object createItemData();
	public abstract void copyItem(Object item1, Object item2);
	public abstract void saveItem(BackgroundTask2 task, Object item) throws Exception;
	public abstract boolean handleScreenCommand(ActionCommand command, Displayable displayable) throws Exception;
	public abstract boolean onSubCommand(BackgroundTask2 task, short code) throws Exception;
	public abstract void initModel(BackgroundTask2 task, EditableForm form) throws Exception;
	public abstract RecordQuery openRecordStore() throws RecordStoreException;
	/**
	 * The delete command opens its confirmation with this page as callback and -1 as an argument.
	 * Once confirmed, the page navigates to MODE_RETURN, which onModeChange turns into deleting
	 * the record.
	 */
	public void onResult(boolean success, int id, Object data) {
		if(id == -1) {
			if(success) {
				try {
					super.enabled = true;
					super.focusable = true;
					super.showTitle = true;
					super.navigate(FormPage.MODE_RETURN, true, null, (short) 10, this.eventCode);
				} catch (Exception ex) {
					MainMidlet.getInstance().registry.showError(super.id, ex, null);
				}

			} else {
				MainMidlet.getInstance().registry.navigateTo((short) 12, super.id);
			}
		}
	}

	/**
	 * createItemData runs inside the base constructor, so an override runs before its subclass's
	 * fields are assigned and must not rely on them.
	 */
	public RecordTask(short id, short resId, boolean secondaryEnabled, boolean tertiaryEnabled, boolean quaternaryEnabled) {
		super(id);
		this.selectedIndex = -1;
		this.form = this.newView(resId);
		super.defaultView = this.form;
		this.secondaryEnabled = secondaryEnabled;
		this.tertiaryEnabled = tertiaryEnabled;
		this.quaternaryEnabled = quaternaryEnabled;
		this.item = this.createItemData();
	}

	public final void enter(BackgroundTask2 task) throws Exception {
		this.form = this.getCurrentView();
		super.addCommand2(MainMidlet.getInstance().session.getBackCommand(), false);
		if(this.secondaryEnabled) {
			super.addCommand2(MainMidlet.getInstance().session.getDeleteCommand(), false);
		}

		if(this.tertiaryEnabled) {
			super.addCommand2(MainMidlet.getInstance().session.getSaveCommand(), false);
		}

		if(this.quaternaryEnabled) {
			super.addCommand2(MainMidlet.getInstance().session.getCloseCommand(), false);
		}

		this.initModel(task, this.form);
		this.recordQuery = this.openRecordStore();
		if(this.recordQuery != null) {
			this.recordBuffer = this.recordQuery.createBuffer();
		}

		super.scrollable = false;
		super.show(true);
	}

	/**
	 * Closes any open query and opens it again; errors while closing are ignored, and the fields
	 * are cleared either way.
	 */
	public final void refreshRecord() throws Exception {
		if(this.recordQuery != null) {
			try {
				MainMidlet.getInstance().connections.closeConnection(this.recordQuery);
			} catch (RecordStoreException e) {
				;
			}

			this.recordQuery = null;
			this.recordBuffer.closeQuietly();
			this.recordBuffer = null;
		}

		this.recordQuery = this.openRecordStore();
		if(this.recordQuery != null) {
			this.recordBuffer = this.recordQuery.createBuffer();
		}

	}

	public final void closeRecord() {
		if(this.recordQuery != null) {
			try {
				MainMidlet.getInstance().connections.closeConnection(this.recordQuery);
			} catch (RecordStoreException e) {
				;
			}

			this.recordQuery = null;
			this.recordBuffer.closeQuietly();
			this.recordBuffer = null;
		}

	}

	/**
	 * Prepares a new record: with no selection, activate loads nothing and a save writes at index
	 * -1, and the item is reset through releaseItem.
	 */
	public final void onEvent(short code) throws Exception {
		this.selectedIndex = -1;
		this.notifyOnSave = false;
		this.eventCode = code;
		this.releaseItem(this.item);
		this.eventData = null;
	}

	public void onEventWithValue(short code, int index) {
		this.selectedIndex = index;
		this.eventCode = code;
		this.notifyOnSave = false;
		this.eventData = null;
	}

	/**
	 * Copies data into item; notifyOnSave makes a later save notify listeners even when loadItem
	 * returns false.
	 */
	public void onEventWithData(short code, Object data) {
		this.selectedIndex = -1;
		this.eventCode = code;
		this.notifyOnSave = true;
		this.copyItem(data, this.item);
		this.eventData = data;
	}

	public void release() {
		if(this.recordQuery != null) {
			try {
				MainMidlet.getInstance().connections.closeConnection(this.recordQuery);
			} catch (RecordStoreException e) {
				;
			}

			this.recordQuery = null;
			this.recordBuffer.closeQuietly();
			this.recordBuffer = null;
		}

		super.release();
	}

	public void resetView() {
		super.setView(this.form, 0);
	}

	public final void activate(BackgroundTask2 task) throws Exception {
		// Delete is dropped and added back only for an existing record on a page with delete
		// enabled, so a new record never offers it.
		super.showFirstView(false);
		super.enabled = false;
		super.focusable = false;
		super.showTitle = false;
		super.removeCommand2(MainMidlet.getInstance().session.getDeleteCommand(), true);
		if(this.selectedIndex != -1) {
			if(this.secondaryEnabled) {
				super.addCommand2(MainMidlet.getInstance().session.getDeleteCommand(), true);
			}

			// Load the selected record into the item
			this.recordQuery.getRecord(this.selectedIndex, this.recordBuffer);
			this.bindItem(this.recordBuffer, this.item);
		}

		// saveItem runs after the load, so it sees the loaded item or, for a new record, the item
		// as the onEvent method left it.
		this.saveItem(task, this.item);
		this.prepareItem(this.item, task);
		this.update();
	}

	public final void onModeChange(BackgroundTask2 task, short mode) throws Exception {
		// A subclass takes over a mode by returning true from onSubCommand, which skips both the
		// delete and the update.
		if(!this.onSubCommand(task, mode)) {
			int recordIndex;
			boolean modeFlag;
			if(mode == FormPage.MODE_RETURN) {
				this.recordQuery.deleteRecord(this.selectedIndex);
				this.recordQuery.notifyListeners(task);
			} else if(mode == FormPage.MODE_NORMAL) {
				this.initItem(this.item);
				// initItem refreshes the item, loadItem writes it into recordBuffer, and the
				// buffer is stored at getRecordIndex, which is selectedIndex unless overridden.
				// Listeners are notified when loadItem returns true or, failing that, when
				// notifyOnSave is set.
				modeFlag = this.loadItem(this.item, this.recordBuffer);
				recordIndex = this.getRecordIndex(this.item);
				this.recordQuery.updateRecord(recordIndex, this.recordBuffer, false, task);
				if(!modeFlag) {
					modeFlag = this.notifyOnSave;
				}

				if(modeFlag) {
					this.recordQuery.notifyListeners(task);
				}
			}

		}
	}

	public int getRecordIndex(Object item) throws Exception {
		return this.selectedIndex;
	}

	public final void onEnter(BackgroundTask2 task) throws Exception {
		this.releaseItem(this.item);
		this.prepareItem(this.item, task);
		this.update();
	}

	/**
	 * Each of these setters stores its flag, removes its command and re-adds it only when enabled,
	 * passing apply to both calls.
	 */
	public final void setSecondaryField(boolean enabled, boolean apply) {
		this.secondaryEnabled = enabled;
		super.removeCommand2(MainMidlet.getInstance().session.getDeleteCommand(), apply);
		if(enabled) {
			super.addCommand2(MainMidlet.getInstance().session.getDeleteCommand(), apply);
		}

	}

	public final void setQuaternaryField(boolean enabled, boolean apply) {
		this.quaternaryEnabled = enabled;
		super.removeCommand2(MainMidlet.getInstance().session.getCloseCommand(), apply);
		if(enabled) {
			super.addCommand2(MainMidlet.getInstance().session.getCloseCommand(), apply);
		}

	}

	public final void setTertiaryField(boolean enabled, boolean apply) {
		this.tertiaryEnabled = enabled;
		super.removeCommand2(MainMidlet.getInstance().session.getSaveCommand(), apply);
		if(enabled) {
			super.addCommand2(MainMidlet.getInstance().session.getSaveCommand(), apply);
		}

	}

	/**
	 * A subclass sees each command first and consumes it by returning true; an exception there is
	 * reported and the command goes no further.
	 */
	public final void onCommand(ActionCommand command, Displayable displayable) {
		try {
			if(this.handleScreenCommand(command, displayable)) {
				return;
			}
		} catch (Exception ex) {
			MainMidlet.getInstance().registry.showError(super.id, ex, null);
			return;
		}

		if(command == MainMidlet.getInstance().session.getBackCommand()) {
			// Restores the flags cleared in activate before leaving the page.
			super.enabled = true;
			super.focusable = true;
			super.showTitle = true;
			MainMidlet.getInstance().registry.navigateTo(super.id, this.eventCode);
		} else if(command == MainMidlet.getInstance().session.getPreviousCommand()) {
			super.showPreviousView(true);
		} else if(command == MainMidlet.getInstance().session.getNextCommand()) {
			super.showNextView(true);
		} else if(command == MainMidlet.getInstance().session.getCloseCommand()) {
			super.exitWithConfirm(true, null, null, true);
		} else if(command == MainMidlet.getInstance().session.getSaveCommand()) {
			// Save and Delete both go ahead only when saveState(4) returns true.
			if(super.saveState((short) 4)) {
				super.enabled = true;
				super.focusable = true;
				super.showTitle = true;
				super.navigate(FormPage.MODE_NORMAL, true, null, (short) 9, this.eventCode);
			}
		} else if(command == MainMidlet.getInstance().session.getDeleteCommand() && super.saveState((short) 4)) {
			// The answer to this confirmation comes back through onResult.
			InfoScreen.openScreen((short) 12, super.id, App.store.getString((short) 1047), null, this, -1, null);
		}

	}
}
