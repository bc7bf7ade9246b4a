/*
 * Wraps a record store of vCard-style records with 38 fields and builds sorted views over them.
 * Fields from 0 up to the form's value count hold strings, field 36 a media name and field 37
 * media bytes; the static readFields and storeFields pair copies between that layout and a
 * FormState. getNamesView and getVCardView create SortedRecordEnumerator views lazily from current
 * settings and keep them until clearNamesView or release disposes them. Writes go through
 * writeItem to updateRecord and are followed by notifyListeners.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class VCardViewScreen extends RecordQuery {

	/**
	 * Prepended to each display-option key, so each store instance reads its own name settings.
	 */
	private String prefix;
	/**
	 * Joins the displayed name fields in the names view.
	 */
	public static String separator;
	private SortedRecordEnumerator namesView;
	/**
	 * One lazily built view per app-specific field; slot n sorts on record field n+1.
	 */
	private SortedRecordEnumerator[] vcardViews;
	private int viewType;

	public VCardViewScreen(final String stor, final String prefix_, int viewType, int cacheSize) throws RecordStoreException {

		// Sized to FormState.FIELD_OFFSET, the number of app-specific fields.
		vcardViews = new SortedRecordEnumerator[FormState.FIELD_OFFSET];

		this.viewType = viewType;
		this.prefix = prefix_;

		// One descriptor per record field, indices 0 to 37.
		final FieldDescriptor[] _comparator = new FieldDescriptor[38];
		_comparator[0] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, true);

		// app-specific fields
		for (int i = 0; i < FormState.FIELD_OFFSET; i++) {
			// Fields 1 to FIELD_OFFSET get the same descriptor as field 0.
			_comparator[1 + i] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, true);
		}

		// Assigned after the loop, so these replace any loop entry that reached index 5 or beyond;
		// fields 5 to 36 differ from field 0 only in the last flag.
		_comparator[5] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[6] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[7] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[8] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[9] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[10] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[11] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[12] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[13] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[14] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[15] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[16] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[17] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[18] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[19] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[20] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[21] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[22] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[23] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[24] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[25] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[26] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[27] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[28] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[29] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[30] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[31] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[32] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[33] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[34] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[35] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		_comparator[36] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
		// Field 37 holds the media bytes and uses the flag sort kind.
		_comparator[37] = new FieldDescriptor(FieldDescriptor.SORT_FLAG, true, false, false);

		super.setup(stor, _comparator, false, true, cacheSize, 500);
	}

	public void release() {
		// Every built view is disposed before the base class releases the store; vcardViews is
		// null afterwards, so getVCardView must not be called again.
		for (int r = 0; r < vcardViews.length; r++) {
			if (vcardViews[r] != null) {
				vcardViews[r].dispose();
				vcardViews[r] = null;
			}
		}

		vcardViews = null;

		if (namesView != null) {
			namesView.dispose();
			namesView = null;
		}

		super.release();
	}

	public void clearNamesView() {
		// Disposing and nulling forces the next getNamesView to rebuild from the current settings.
		if (this.namesView != null)
			this.namesView.dispose();
		this.namesView = null;
	}
	
	public SortedRecordEnumerator getNamesView() {
		if (namesView == null) {
			// Settings are read with their class defaults passed in; the four display options use
			// keys prefixed by prefix.
			boolean _freezeSort = AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.SORT_KEY, new Boolean(RecordStoreHelper.sortEnabled));
			boolean _keepUpdated = AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.KEEP_UPDATED_KEY, new Boolean(RecordStoreHelper.keepUpdated));
			boolean _displayFirstName = AppEnvironment.settingsStore.getBoolean(prefix+VCardOptionsScreen.KEY_DISPLAY_FIRST_NAME, new Boolean(VCardOptionsScreen.defaultDisplayFirstName));
			boolean _displayLastName = AppEnvironment.settingsStore.getBoolean(prefix+VCardOptionsScreen.KEY_DISPLAY_LAST_NAME, new Boolean(VCardOptionsScreen.defaultDisplayLastName));
			boolean _displayWorkCompany = AppEnvironment.settingsStore.getBoolean(prefix+VCardOptionsScreen.KEY_DISPLAY_WORK_COMPANY, new Boolean(VCardOptionsScreen.defaultDisplayWorkCompany));
			boolean _displayNickName = AppEnvironment.settingsStore.getBoolean(prefix+VCardOptionsScreen.KEY_DISPLAY_NICK_NAME, new Boolean(VCardOptionsScreen.defaultDisplayNickName));

			int _displayFieldsNumber = 0;
			if (_displayFirstName)
				_displayFieldsNumber++;
			if (_displayLastName)
				_displayFieldsNumber++;
			if (_displayWorkCompany)
				_displayFieldsNumber++;
			if (_displayNickName)
				_displayFieldsNumber++;

			int firstName_index = 0, lastName_index = 0, workCompany_index = 0, nickName_index = 0;
			int _displayIDs[] = new int[_displayFieldsNumber];

			int i = 0;

			// Ids go in the fixed order last name 5, first name 6, company 7, nickname 8, and each
			// *_index records where its field landed.
			if (_displayLastName) {
				_displayIDs[i] = 5; // last name
				lastName_index = i;
				i++;
			}

			if (_displayFirstName) {
				_displayIDs[i] = 6; // first name
				firstName_index = i;
				i++;
			}

			if (_displayWorkCompany) {
				_displayIDs[i] = 7; // work company
				workCompany_index = i;
				i++;
			}

			if (_displayNickName) {
				_displayIDs[i] = 8; // nick name
				nickName_index = i;
			}

			int displayedFields = 0;

			if (_displayFirstName)
				displayedFields++;
			if (_displayLastName)
				displayedFields++;
			if (_displayWorkCompany)
				displayedFields++;
			if (_displayNickName)
				displayedFields++;

			// With _freezeSort the sort order lists field ids, otherwise positions in _displayIDs.
			// Example: only first name and nickname on gives _displayIDs {6, 8} and r_order {6, 8}
			// or {0, 1}.
			int[] r_order = null;
			
			// With no field displayed r_order stays null and _displayIDs is empty.
			if (displayedFields != 0) {
				r_order = new int[displayedFields];

				i = 0;

				if (_freezeSort) {
					if (_displayLastName) {
						r_order[i++] = 5;
					}
					if (_displayFirstName) {
						r_order[i++] = 6;
					}
					if (_displayWorkCompany) {
						r_order[i++] = 7;
					}
					if (_displayNickName) {
						r_order[i] = 8;
					}
				}
				else {
					if (_displayLastName) {
						r_order[i++] = lastName_index;
					}
					if (_displayFirstName) {
						r_order[i++] = firstName_index;
					}
					if (_displayWorkCompany) {
						r_order[i++] = workCompany_index;
					}
					if (_displayNickName) {
						r_order[i] = nickName_index;
					}
				}
			}

			namesView = new SortedRecordEnumerator("displayNamesView", this, separator, _displayIDs, false, true, null, r_order, _freezeSort, true, _keepUpdated);

		}
		return this.namesView;
	}

	public void writeRecord(int recordID, BackgroundTask2 listener, String v1, String v2, String v3) throws Exception {

		RecordBuffer _buf = createBuffer();
		FormState _form = new FormState();

		// v1 goes through setValue with recordID as its key, v2 and v3 into the detail and note
		// slots; every other slot keeps FormState's initial value.
		_form.setValue(recordID, v1);
		_form.values[ FormState.SLOT_DETAIL ] = v2;
		_form.values[ FormState.SLOT_NOTE ] = v3;
		
		storeFields(_buf, _form);
		// -1 is passed as the record number, through writeItem, to updateRecord.
		writeItem(-1, _buf, listener);

		notifyListeners(listener);

		_buf.closeQuietly();
		_form.clear();
	}

	public void updateItem(final int fieldID, final int recordID, final String newValue, BackgroundTask2 progress, final boolean commit, final boolean update) throws Exception {
		// The test reduces to commit with a null value, which deletes the record; with commit
		// false a null value is stored in the field instead.
		if (commit && (!commit || newValue == null)) {
			this.deleteRecord(recordID);
		} else {
			RecordBuffer _buf = createBuffer();
			// Read-modify-write: the stored record is loaded, decoded, one field changed,
			// re-encoded and written back under the same id.
			getRecord(recordID, _buf);
			FormState _form = new FormState();
			readFields(_buf, _form);
			_form.setValue(fieldID, newValue);
			storeFields(_buf, _form);
			_form.clear();
			writeItem(recordID, _buf, progress);
			_buf.closeQuietly();
		}
		// Listeners hear of the change only when update is true.
		if (update)
			notifyListeners(progress);
	}

	public SortedRecordEnumerator getVCardView(final int listPos) {
		// listPos must be 0 to FIELD_OFFSET-1; the view's only display field is record field
		// listPos+1, sorted as position 0.
		if (vcardViews[listPos] == null) {
			boolean _preserveSort = AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.SORT_KEY, new Boolean(RecordStoreHelper.sortEnabled));
			boolean _keepUpdated = AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.KEEP_UPDATED_KEY, new Boolean(RecordStoreHelper.keepUpdated));
			vcardViews[listPos] = new SortedRecordEnumerator("vCardAppSpecView_" + listPos, this, null, new int[] {
					listPos + 1 // app-specific fields start at 1
		            }, false, true, null, new int[] { 0
		            }, _preserveSort, true, _keepUpdated);
		}

		return vcardViews[listPos];
	}

	/**
	 * Deletes the record store named by name.
	 */
	public void commitStore() throws RecordStoreException {
		RecordStoreHelper.deleteStore(super.name);
	}

	/**
	 * -1 means not yet computed; once set the value is kept for the life of the object.
	 */
	private int itemCount = -1;

	public int getItemCount(BackgroundTask2 bar) throws Exception {
		if (itemCount == -1) {
			// An empty store gets one blank record and the id addRecord returns is cached;
			// otherwise the store's first record id is cached, so the result is a record id.
			if (store.getRecordCount() == 0) {
				RecordBuffer temp = createBuffer();

				itemCount = super.addRecord(temp);

				notifyListeners(bar);
				temp.closeQuietly();
			} else
				itemCount = store.getFirstRecordId();
		}

		return itemCount;
	}

	public void writeItem(final int recordNumber, final RecordBuffer rb, BackgroundTask2 bar) throws RecordStoreException {
		// The false flag is passed through to updateRecord unchanged.
		this.updateRecord(recordNumber, rb, false, bar);
	}

	/**
	 * Reads all record field into form state.
	 */
	public static void readFields(RecordBuffer r, FormState form) {
		// Slots 0 to values.length-1 are copied in order, so form.values must stay shorter than 36
		// to keep clear of the media slots.
		int i = 0;
		final int l = form.values.length;
		for (; i < l; i++) {
			form.values[i] = readString(i, r);
		}

		form.mediaType = readName(r);
		form.mediaData = readBytes(r);
	}

	public static String readName(RecordBuffer r) {
		// Slot 36 holds the media name.
		return r.values[36].toText();
	}

	public static void writeFields(RecordBuffer b, String[] values, String mediaName, byte[] mediaData) {

		int i = 0;
		// Copies values into slots from 0, then always sets the media name and data in slots 36
		// and 37.
		for (; i < values.length; i++) {
			b.values[i].objectValue = values[i];
		}

		b.values[36].objectValue = mediaName;
		b.values[37].objectValue = mediaData;
	}

	public static void storeFields(RecordBuffer b, FormState form) {

		// Same slot layout as readFields, in the opposite direction.
		int i = 0;
		final int l = form.values.length;
		for (; i < l; i++) {
			b.values[i].objectValue = form.values[i];
		}

		b.values[36].objectValue = form.mediaType;
		b.values[37].objectValue = form.mediaData;
	}

	public static byte[] readBytes(RecordBuffer r) {
		// Slot 37 must hold a byte array or null, otherwise the cast fails.
		return ((byte[]) r.values[37].getValue());
	}

	public static String readString(int index, RecordBuffer r) {
		return r.values[index]. toText();
	}

	static {
		// Public and static, so a changed separator affects names views built afterwards.
		separator = "-";
	}
}
