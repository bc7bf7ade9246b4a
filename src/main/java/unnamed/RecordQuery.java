/*
 * Runs filtered and sorted queries over a record store and serves as its own RecordFilter. setup
 * must run first: it builds the store helper, two field buffers and one Criterion per field whose
 * descriptor has ignoreCase set. Before an enumeration, resetFlags, setLimited or setMaxField
 * choose which filters are active and how far maxField reaches, and feedFilters or setFilterValue
 * give them values. The store then calls matches for each raw record, decoding fields into
 * matchBuffer. Read paths decode into the shared recordBuffer and report progress through the
 * BackgroundTask2 and StateHolder callbacks.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordQuery implements RecordFilter {

	public final boolean isDescending() {
		return descending;
	}

	/**
	 * A plain counter with no bounds, so an exit without a matching enter takes depth below zero.
	 */
	public final void enter() {
		depth++;
	}

	public final void exit() {
		depth--;
	}

	public final int getDepth() {
		return depth;
	}

	public final String getName() {
		return name;
	}

	public final void openStore() throws RecordStoreException {
		open();
	}

	public final void closeStore() throws RecordStoreException {
		close();
	}

	public final void dispose() throws RecordStoreException {
		release();
	}

	public final void commit() throws RecordStoreException {
		commitStore();
	}

	public final void addListener(Loader listener) {
		listeners.addElement(listener);
	}

	public final void removeListener(Loader callback) {
		if (listeners != null) {
			listeners.removeElement(callback);
		}
	}

	/**
	 * Calls load on each listener in the order they were added; an exception from one stops the
	 * loop, and the rest are not called.
	 */
	public final void notifyListeners(BackgroundTask2 callbackEvent) throws Exception {
		Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			Loader listener = (Loader) enumeration.nextElement();
			listener.load(callbackEvent);
		}
	}

	/**
	 * Exchanges two entries of recordIds, which buildSortedIds fills only when fillRecordIds is
	 * true; otherwise the array is null and this throws.
	 */
	public final void swap(int i, int j) {
		int tmp = recordIds[i];
		recordIds[i] = recordIds[j];
		recordIds[j] = tmp;
	}

	/**
	 * Applies the active field filters up to maxField to a raw record.
	 */
	public boolean matches(byte[] data) {
		// Stays true unless an active filter rejects a value, so a record passes when no active
		// filter lies within 0..maxField.
		boolean ok = true;

		try {

			// Reports one more record checked on each call, counting on from the 0 that
			// setProgressListener reports.
			if (progressListener != null) {
				progressListener.addItem(null, progressListener.getCount() + 1, -1);
			}

			RecordReader dr = matchBuffer.wrapBytes(data);

			// Stops at the first rejection; with maxField 2 and filters[1] active and failing,
			// field 2 is never read. If maxField is -1 the loop is skipped and every record
			// matches.
			for (int i = 0; i <= maxField; ++i) {
				if (ok == false) {
					break;
				}
				if (filters[i] != null) {
					// Fields with a filter are decoded even when that filter is inactive, and
					// cleared afterwards so the next record starts from an empty value.
					matchBuffer.readValue(i, true);
					if (filters[i].active == true) {
						boolean new_match = filters[i].matches(matchBuffer.values[i]);
						ok = new_match;
					}
					this.matchBuffer.values[i].clearValue();
				}
			}

			dr.close();
		}
		catch (IOException ioe) {
		}

		// A read failure is swallowed, and the result is whatever ok held then: true unless an
		// earlier active filter had already failed.
		return ok;
	}

	/**
	 * Closes both buffers and releases every filter, then drops all references; the object cannot
	 * run queries until setup runs again.
	 */
	public void release() {
		store = null;
		if (recordBuffer != null) {
			recordBuffer.closeQuietly();
		}
		recordBuffer = null;
		fields = null;
		if (listeners != null) {
			listeners.removeAllElements();
		}
		listeners = null;
		matchBuffer.closeQuietly();
		matchBuffer = null;
		for (int i = 0; i < filters.length; ++i) {
			if (filters[i] != null) {
				filters[i].release();
			}
		}
		filters = null;
	}

	/**
	 * cacheSize becomes the store's maxRecords and maxBufferSize sizes both buffers; createBuffer
	 * reuses it later through bufferCount.
	 */
	public final void setup(String storeName, FieldDescriptor[] storeFields, boolean strictValidation, boolean descending, int cacheSize, int maxBufferSize) throws RecordStoreException {
		name = storeName;
		fields = storeFields;
		store = new RecordStoreHelper(storeName, strictValidation);
		store.maxRecords = cacheSize;
		this.descending = descending;
		bufferCount = maxBufferSize;
		recordBuffer = new RecordBuffer(storeFields, maxBufferSize);
		matchBuffer = new RecordBuffer(storeFields, maxBufferSize);
		filters = new Criterion[this.fields.length];
		fields = storeFields;
		// Only fields marked ignoreCase get a Criterion; the other slots stay null, and matches
		// and feedFilters skip them.
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].ignoreCase) {
				filters[i] = new Criterion(fields[i]);
			}
			else {
				filters[i] = null;
			}
		}
	}

	public void commitStore() throws RecordStoreException {
		store.delete();
	}

	public final void open() throws RecordStoreException {
		if(store.isOpen() == true) {
			return;
		}
		store.open();
	}

	public final void close() throws RecordStoreException {
		if(store.isOpen() == false) {
			return;
		}
		store.close();
	}

	public final RecordBuffer createBuffer() {
		return new RecordBuffer(fields, bufferCount);
	}

	public final int addRecord(RecordBuffer readBuffer) throws RecordStoreException {
		return store.addRecord(readBuffer);
	}

	/**
	 * Counts the records that query accepts and reads each into recordBuffer, so afterwards the
	 * buffer holds the last match and the id of that match is returned, or -1 when none matched.
	 */
	public final int findUnique(RecordQuery query, BackgroundTask2 progress, boolean failOnMoreThanOne, boolean failOnNone) throws RecordStoreException {

		RecordEnumeration re = null;

		int current = -1;
		int n = 0;

		try {
			// Clears earlier flags, then activates only the filters up to the last reverse field.
			query.resetFlags();
			query.setLimited(true);

			if (progress != null) {
				LongRange range = new LongRange(0L, this.store.getRecordCount());
				progress.setListener(range);
				query.setProgressListener(progress.getCallback());
			}

			re = this.store.enumerate(query, null);

			// Recomputes the buffer's last index so that each writeRecord below reads the fields
			// the buffer is set up for.
			recordBuffer.computeLastIndex();

			while (re.hasNextElement()) {
				current = re.nextRecordId();
				n++;
				store.writeRecord(current, recordBuffer);
			}

			if (n == 0 && failOnNone == true) {
				throw new RecordStoreException(App.store.getString((short)7000) + "[" + 0 + "]" + " " + this.store.storeName + ":" + "" );
			}
			// n != 1 also covers zero: with n = 0, failOnNone false and failOnMoreThanOne true,
			// the [1] error is thrown.
			if (n != 1 && failOnMoreThanOne == true) {
				throw new RecordStoreException(App.store.getString((short)7000) + "[" + 1 + "]" + " " + this.store.storeName + ":" + "" );
			}

		}
		catch (InvalidRecordIDException irie) {
			throw new RecordStoreException(RecordStoreHelper.describeError(irie));
		}
		catch (RecordStoreNotOpenException rsnoe) {
			throw new RecordStoreException(RecordStoreHelper.describeError(rsnoe));
		}
		finally {
			// The enumeration is destroyed on success and on every exception.
			if (re != null) {
				re.destroy();
			}
		}

		return current;
	}

	/**
	 * Progress is reported after each deletion with a zero-based index, so the last value sent is
	 * indexes.length - 1.
	 */
	public final void deleteRecords(int[] indexes, BackgroundTask2 progress) throws RecordStoreException {
		if (progress != null) {
			LongRange range = new LongRange(0L, indexes.length);
			progress.setListener(range);
		}

		for (int i = 0; i < indexes.length; ++i) {
			deleteRecord(indexes[i]);
			if (progress != null && progress.getCallback() != null) {
				progress.getCallback().addItem(null, i, -1);
			}
		}
	}

	/**
	 * With record -1 and find true, the values of the reverse fields in readBuffer are loaded into
	 * the filters and a single pass finds the stored record with the same key; neither zero nor
	 * several matches throws here.
	 */
	public final void updateRecord(int record, RecordBuffer readBuffer, boolean find, BackgroundTask2 progress) throws RecordStoreException {
		try {

			int current = record;

			// Without a record id, look up the matching record by its key fields
			if (record == -1 && find == true) {
				feedFilters(readBuffer);
				readBuffer.computeLastIndex();
				current = findUnique(this, progress, false, false);
			}

			// No id given or found: the buffer is stored as a new record; otherwise the found or
			// given id is handed to deleteIndexed with the buffer.
			if (current == -1) {
				store.addRecord(readBuffer);
			}
			else {
				store.deleteIndexed(current, readBuffer);
			}
		}
		catch (IOException ioe) {
			// IOException can come only from feedFilters; it is rethrown as a
			// RecordStoreException.
			throw new RecordStoreException(RecordStoreHelper.describeError(ioe));
		}
	}

	/**
	 * A null buffer means the shared recordBuffer, which the next read overwrites, so copy out
	 * values before reading again.
	 */
	public final RecordBuffer getRecord(int record, RecordBuffer readBuffer) throws RecordStoreException {
		RecordBuffer buffer = readBuffer;
		if (readBuffer == null) {
			buffer = recordBuffer;
		}
		buffer.computeLastIndex();
		store.writeRecord(record, buffer);
		return buffer;
	}

	/**
	 * Enumerates the records (filtered when query.maxField is not -1) and adds one row per record
	 * to model, holding the text of the key fields. With groupDistinct, only rows not yet in the
	 * model are added. Record ids can be kept in step in recordIds, and the rows are then sorted.
	 * keys must not be empty. Progress steps start at step and rise by one for each phase.
	 */
	public final synchronized int[] buildSortedIds(SortableList model, int keys[], RecordQuery query, boolean groupDistinct, BackgroundTask2 progress, boolean fillRecordIds, RecordComparator sorter, RecordEnumeration restoreEnumerator, int step, int sortKeys[], int sortRules[], int groupBy) throws RecordStoreException {

		int callbackStep = step;
		RecordEnumeration re = null;

		try {

			if (restoreEnumerator == null) {
				if (progress != null) {
					LongRange range = new LongRange(0L, this.store.getRecordCount());
					progress.setListener(range);
					if (query != null) {
						query.setProgressListener(progress.getCallback());
					}
				}
				if (progress != null && progress.getCallback() != null) {
					progress.getCallback().addItem(null, -1, callbackStep);
				}
				callbackStep++;
				if (query.maxField != -1) {
					re = this.store.enumerate(query, sorter);
				}
				else {
					re = this.store.enumerate(null, sorter);
				}
			}
			else {
				// A passed-in enumeration is rewound and reused; the finally block leaves it alive
				// for the caller to destroy.
				re = restoreEnumerator;
				restoreEnumerator.reset();
			}

			// Cleared on every call, so a later swap uses ids from this call only.
			this.recordIds = null;
			if (fillRecordIds == true) {
				this.recordIds = new int[re.numRecords()];
			}

			int n = 0;

			if (progress != null) {
				LongRange m2 = new LongRange(0L, re.numRecords());
				progress.setListener(m2);
			}

			int callbackNn = 0;

			if (progress != null && progress.getCallback() != null) {
				progress.getCallback().addItem(null, -1, callbackStep);
			}

			while (re.hasNextElement()) {

				if (progress != null && progress.getCallback() != null) {
					progress.getCallback().addItem(null, callbackNn++, -1);
				}

				int current2 = re.nextRecordId();

				if (fillRecordIds) {
					recordIds[n++] = current2;
				}

				// Reads each record only as far as the field index of the last key.
				recordBuffer.lastIndex = keys[keys.length - 1];
				store.writeRecord(current2, recordBuffer);

				StringList sl = new StringList(keys.length);

				for (int i = 0; i < keys.length; ++i) {
					sl.add(recordBuffer.values[keys[i]].toText());
				}

				// findRow scans existing rows, so grouping costs a search per record; without it
				// duplicates are kept.
				if (groupDistinct == false || model.findRow(sl, 0) == -1) {
					model.addRow(sl);
				}
				// Cleared so one record's values do not leak into the next row.
				recordBuffer.clearAll();
			}

			callbackStep++;

			if (sortKeys != null) {

				if (progress != null && progress.getCallback() != null) {
					progress.getCallback().addListener(null);
					progress.getCallback().addItem(null, -1, callbackStep);
				}

				// The model sort receives this object, and with it the recordIds built above.
				model.sort(sortKeys, sortRules, groupBy, this);
			}

		}
		catch (InvalidRecordIDException irie2) {
			throw new RecordStoreException(RecordStoreHelper.describeError(irie2));
		}
		finally {
			if (restoreEnumerator == null) {
				if (re != null) {
					re.destroy();
				}
			}
		}

		return this.recordIds;
	}

	/**
	 * Unlike the other read paths, always uses the store's descending enumeration, and the caller
	 * owns the returned enumeration and must destroy it.
	 */
	public final RecordEnumeration enumerate(RecordQuery query, BackgroundTask2 progress, RecordComparator sorter, int step) throws RecordStoreException {

		RecordEnumeration re;

		if (progress != null) {
			LongRange range = new LongRange(0L, this.store.getRecordCount());
			progress.setListener(range);
			if (progress != null && progress.getCallback() != null) {
				progress.getCallback().addItem(null, -1, step);
			}
			if (query != null) {
				query.setProgressListener(progress.getCallback());
			}
		}

		re = this.store.enumerateDescending(query, sorter);

		return re;
	}

	public final void deleteRecord(int id) throws RecordStoreException {
		store.deleteRecord(id);
	}

	/**
	 * Deletes every record that query accepts as the enumeration yields it; a null query
	 * enumerates with no filter.
	 */
	public final void deleteMatching(RecordQuery query, BackgroundTask2 progress) throws RecordStoreException {
		try {

			if (progress != null) {
				LongRange range = new LongRange(0L, store.getRecordCount());
				progress.setListener(range);
				if (query != null) {
					query.setProgressListener(progress.getCallback());
				}
			}

			RecordEnumeration re = store.enumerate(query, null);

			try {
				while (re.hasNextElement()) {
					int current = re.nextRecordId();
					store.deleteRecord(current);
				}
			}
			finally {
				re.destroy();
			}

		}
		catch (InvalidRecordIDException irie) {
			throw new RecordStoreException(RecordStoreHelper.describeError(irie));
		}
	}

	public final void setProgressListener(StateHolder progressListener) {
		this.progressListener = progressListener;
		if (this.progressListener != null) {
			this.progressListener.addItem(null, 0, -1);
		}
	}

	/**
	 * Widens maxField to the last field and clears limited, and clears the active flag of filters
	 * at indexes below maxField so a later setLimited or setMaxField decides which ones count.
	 */
	public final void resetFlags() {
		maxField = filters.length - 1;
		limited = false;
		for (int i = 0; i < maxField; ++i) {
			if (filters[i] != null) {
				filters[i].active = false;
			}
		}
	}

	/**
	 * Clears the values captured by feedFilters or set by setFilterValue; active flags are left as
	 * they are.
	 */
	public final void finishFilters() {
		for (int i = 0; i < filters.length; ++i) {
			if (filters[i] != null) {
				filters[i].resetValues();
			}
		}
	}

	/**
	 * value must be below the field count. When stopAtMax is false, only the bound moves and the
	 * active flags keep their settings.
	 */
	public final void setMaxField(int value, boolean stopAtMax) {
		maxField = value;
		if (stopAtMax) {
			for (int i = 0; i <= maxField; ++i) {
				if (filters[i] != null) {
					filters[i].active = true;
				}
			}
		}
	}

	public final void setLimited(boolean value) {
		this.limited = value;
		if (this.limited == true) {
			// Only filters up to the last reverse field take part
			maxField = fields.length - 1;
			// With reverse flags [true, false, true, false], maxField stops at 2, filters 0 to 2
			// become active and filter 3 inactive; with no reverse field it ends at -1 and every
			// filter goes inactive.
			while (maxField >= 0 && fields[maxField].reverse == false) {
				maxField--;
			}
			for (int i = 0; i < fields.length; ++i) {
				if (filters[i] != null) {
					filters[i].active = (i <= maxField);
				}
			}
		}
	}

	/**
	 * Loads each reverse field's value from source into its filter, the key that findUnique then
	 * looks for.
	 */
	public final void feedFilters(RecordBuffer source) throws IOException {
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].reverse == true) {
				if (filters[i] != null) {
					filters[i].capture(source.values[i]);
				}
			}
		}
	}

	/**
	 * Only fields marked ignoreCase have a filter; any other index finds null here and throws.
	 */
	public final void setFilterValue(int index, Object value) {
		filters[index].setExpected(value);
	}

	/**
	 * Buffer size from setup, reused by createBuffer.
	 */
	public int bufferCount;
	public String name;
	public FieldDescriptor[] fields;
	public RecordBuffer recordBuffer;
	public RecordStoreHelper store = null;
	private Vector listeners = new Vector();
	private int recordIds[];
	/**
	 * Decoding buffer used only by matches, kept apart from recordBuffer so filtering during an
	 * enumeration does not overwrite a record already read.
	 */
	public RecordBuffer matchBuffer;
	/**
	 * Highest field index that matches checks; -1 disables filtering in buildSortedIds.
	 */
	public int maxField;
	private boolean limited = false;
	private Criterion[] filters;
	private StateHolder progressListener;
	private boolean descending;
	private int depth = 0;
}
