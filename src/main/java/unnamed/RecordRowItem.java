/*
 * Edits one ScheduleEntry through a single text field. Saving takes the title from the field,
 * clears the notes and stamps the current time before the entry goes into the record buffer. write
 * emits the entry's stored payload. launchPicker sends the controller a message with the title, a
 * folder chosen by mediaType and the hints from setSizeHints. searchField exists only after
 * initModel, which RecordTask.enter calls, so every method reading it needs that call first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.TextField;

public abstract class RecordRowItem extends RecordTask implements RecordCodec {
	/**
	 * These codes are compared with mediaType in launchPicker, where only photo, music and video
	 * select a folder.
	 */
	public static int TYPE_ALL = 0;
	public static int TYPE_MUSIC = 1;
	public static int TYPE_OTHER = 2;
	public static int TYPE_VIDEO = 3;
	public static int TYPE_SOUND = 4;
	public static int TYPE_PHOTO = 5;
	public String storeName;
	public int mediaType;
	public EditableForm ownerForm;
	private short maxWidth;
	private short maxHeight;
	private short widthResId;
	private short heightResId;
	public SearchTextField searchField;
	
	public final void read(String name, String path, DataInputStream stream, long length) throws Exception {
	}

	public final void write(String name, DataOutputStream stream) throws Exception {
		stream.write(((ScheduleEntry) this.item).payload);
	}

	public RecordRowItem(short id, short resId) {
		super(id, resId, false, false, false);
	}

	public void initModel(BackgroundTask2 task, EditableForm form) {
		searchField = new SearchTextField((short) 3012, null, 50, TextField.ANY, FieldFlags.DEFAULT, false);
	}

	public final void bindItem(RecordBuffer buffer, Object item) {
		RecordListScreen.readItem(buffer, (ScheduleEntry) item);
	}

	public final boolean loadItem(Object item, RecordBuffer buffer) {
		ScheduleEntry record = (ScheduleEntry) item;
		record.title = searchField.data.getValueText();
		record.notes = null;
		record.time = new DateTime();
		RecordListScreen.fillItem(buffer, record.title, record.notes, record.time, record.place, record.payload);
		return true;
	}

	public final void prepareItem(Object item, BackgroundTask2 task) {
	}

	public final void initItem(Object item) {
		ScheduleEntry record = (ScheduleEntry) item;
		record.title = searchField.data.getValueText();
		record.notes = null;
		record.time = new DateTime();
	}

	public final void releaseItem(Object item) {
		ScheduleEntry record = (ScheduleEntry) item;
		record.reset();
	}

	public final void copyItem(Object source, Object target) {
		ScheduleEntry sourceRecord = (ScheduleEntry) source;
		ScheduleEntry targetRecord = (ScheduleEntry) target;
		targetRecord.copyFrom(sourceRecord);
	}

	public final Object createItemData() {
		return new ScheduleEntry();
	}

	public final void onEventWithValue(short code, int index) {
		this.selectedIndex = index;
		this.eventCode = code;
		this.notifyOnSave = false;
		this.eventData = null;
	}

	/**
	 * Unlike the base version, this leaves selectedIndex unchanged, so an earlier selection still
	 * decides which record a save updates.
	 */
	public final void onEventWithData(short code, Object data) {
		this.eventCode = code;
		this.notifyOnSave = true;
		this.copyItem(data, this.item);
		this.eventData = data;
	}

	public final boolean onSubCommand(BackgroundTask2 task, short code) {
		return false;
	}

	public final RecordQuery openRecordStore() throws RecordStoreException {
		return MainMidlet.getInstance().connections.getConnection(this.storeName, -1, true, -1);
	}

	public void saveItem(BackgroundTask2 task, Object data) throws Exception {
		ScheduleEntry record = (ScheduleEntry) this.item;
		this.searchField.setValue(record.title);
		// Each time the entry is shown, Save is enabled and Delete disabled, whatever flags the
		// constructor passed (all false).
		super.setTertiaryField(true, true);
		super.setSecondaryField(false, true);
	}

	public final void launchPicker() {
		ScheduleEntry record = (ScheduleEntry) this.item;
		String directory = null;
		if (mediaType == TYPE_PHOTO) {
			directory = System.getProperty("fileconn.dir.photos");
		} else if (mediaType == TYPE_MUSIC) {
			directory = System.getProperty("fileconn.dir.music");
		} else if (mediaType == TYPE_VIDEO) {
			directory = System.getProperty("fileconn.dir.videos");
		}
		// The properties hold whole URLs, and the browser adds "file:///" to its paths itself.
		if (directory != null && directory.startsWith("file:///")) {
			directory = directory.substring(8);
		}

		// The width and height resource ids are turned into text only here, at launch.
		MainMidlet.getInstance().controller.sendMessage(1, super.id, maxWidth, maxHeight, super.id, record.title, directory, null, App.store.getString(widthResId), App.store.getString(heightResId), true, this);
	}

	public final void setSizeHints(short maxWidth, short maxHeight, short widthResId, short heightResId) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.widthResId = widthResId;
		this.heightResId = heightResId;
	}

	/**
	 * Drops the field before the base release closes the record store.
	 */
	public void release() {
		this.searchField = null;
		super.release();
	}
}
