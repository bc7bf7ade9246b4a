package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class RecordListScreen extends RecordQuery {
	private SortedRecordEnumerator listView;

	/**
	 * There is one comparator per record column: 0 name, 1 url, 2 description, 3 category sorted
	 * as date and 4 data sorted as flag. fillItem and the read helpers use the same indices.
	 */
	public RecordListScreen(String title) throws RecordStoreException {
		super();
		FieldDescriptor[] cmps = new FieldDescriptor[5];
		cmps[0] = new FieldDescriptor(FieldDescriptor.SORT_STRING, false, false, false);
		cmps[1] = new FieldDescriptor(FieldDescriptor.SORT_STRING, false, false, false);
		cmps[2] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		cmps[3] = new FieldDescriptor(FieldDescriptor.SORT_DATE, false, false, false);
		cmps[4] = new FieldDescriptor(FieldDescriptor.SORT_FLAG, false, false, false);
		super.setup(title, cmps, false, true, -1, 3000);
	}

	public final void release() {
		if (listView != null) {
			listView.dispose();
			listView = null;
		}
		super.release();
	}

	/**
	 * Built on first use, with the sort and keep-updated settings read from settingsStore and
	 * falling back to the RecordStoreHelper defaults. release disposes it, so the next call
	 * rebuilds it.
	 */
	public final SortedRecordEnumerator getListView() {
		if (listView == null) {
			int[] multiColumn = new int[] { 0, 1 };
			int[] boldColumn = new int[] { 0 };
			listView = new SortedRecordEnumerator("itemsView", this, EntryFactory.SEPARATOR, multiColumn, false, true, null, boldColumn,
					AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.SORT_KEY, new Boolean(RecordStoreHelper.sortEnabled)), true,
					AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.KEEP_UPDATED_KEY, new Boolean(RecordStoreHelper.keepUpdated)));
		}
		return listView;
	}

	public final void commitStore() throws RecordStoreException {
		RecordStoreHelper.deleteStore(name);
	}

	public final void addMessage(String title, String description, DateTime category, String url, byte[] bytes, BackgroundTask2 callback)
			throws RecordStoreException {
		RecordBuffer item = null;
		item = createBuffer();
		fillItem(item, title, description, category, url, bytes);
		super.updateRecord(-1, item, false, callback);
		item.closeQuietly();
	}

	public static void readItem(RecordBuffer record, ScheduleEntry item) {
		item.title = readTitle(record);
		item.notes = readBody(record);
		item.time = readDate(record);
		item.place = readSender(record);
		item.payload = readData(record);
	}

	public static void fillItem(RecordBuffer item, String name, String description, DateTime category, String url, byte[] bytes) {
		item.values[0].objectValue = name;
		item.values[1].objectValue = url;
		item.values[2].objectValue = description;
		item.values[3].objectValue = category;
		item.values[4].objectValue = bytes;
	}

	private static String readTitle(RecordBuffer item) {
		return item.values[0].toText();
	}

	/**
	 * Column 1 holds the url written by fillItem, which readItem returns through this method.
	 */
	private static String readSender(RecordBuffer item) {
		return item.values[1].toText();
	}

	private static String readBody(RecordBuffer item) {
		return item.values[2].toText();
	}

	private static DateTime readDate(RecordBuffer item) {
		return (DateTime) item.values[3].getValue();
	}

	private static byte[] readData(RecordBuffer item) {
		return (byte[]) item.values[4].getValue();
	}
}
