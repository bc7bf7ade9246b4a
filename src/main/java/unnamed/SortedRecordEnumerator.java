/*
 * Keeps the filtered, sorted rows of a RecordQuery and maps each displayed row to its index in the
 * last search. The constructor chooses the sort: with useComparator, compare decodes and compares
 * records and is handed to the query; otherwise each field gets a sort type, and sortFields and
 * sortTypes go to buildSortedIds. runSearch fills results and resultIndexes. executeOnce runs it
 * only while searched is clear, and refresh always runs it. refresh and execute then call load on
 * every registered listener. dispose releases the buffers, enumeration and results and detaches
 * from the query.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class SortedRecordEnumerator implements RecordComparator, Loader {
    public int limit;
    public boolean skipEmpty;
    public RecordQuery query;
    private String separator;
    private int[] sortColumns;
    private boolean descending;
    private boolean limited;
    private RecordBuffer buffer;
    private RecordFilter filterRules;
    private boolean searched;
    private boolean useEnumerator;
    private Vector listeners;
    private RecordEnumeration enumerator;
    private int[] compareFields;
    private int capacity;
    public int[] sortFields;
    public int[] sortTypes;
    public RecordBuffer bufferA;
    public RecordBuffer bufferB;
    public SortableList results;
    public int[] resultIndexes;

    /**
     * Returns -1, 0 or 1 from the first field in compareFields on which the records differ, using
     * that field's compare. With compareFields {1, 4}, both records are decoded up to field 1 and
     * compared there, and decoded on up to field 4 only on a tie. Decoded values are cleared
     * before returning, so the buffers start empty for the next pair. An IOException while
     * decoding yields 0.
     */
    public final int compare(byte[] bytesA, byte[] bytesB) {
        int result = 0;

        try {
            RecordReader readerA = this.bufferA.wrapBytes(bytesA);
            RecordReader readerB = this.bufferB.wrapBytes(bytesB);
            int cmp = 0;
            int lastField = -1;

            for(int i = 0; i < this.compareFields.length; ++i) {
                int field;
                // Values are decoded lazily, only up to the field being compared
                if((field = this.compareFields[i]) > lastField) {
                    for(int next = lastField + 1; next <= field; ++next) {
                        this.bufferA.readValue(next, true);
                        this.bufferB.readValue(next, true);
                    }
                }

                lastField = field;
                if((cmp = this.query.fields[field].compare(this.bufferA.values[field], this.bufferB.values[field])) != 0) {
                    break;
                }
            }

            for(int i = 0; i <= lastField; ++i) {
                this.bufferA.values[i].clearValue();
                this.bufferB.values[i].clearValue();
            }

            if(cmp > 0) {
                result = 1;
            } else if(cmp < 0) {
                result = -1;
            } else {
                result = 0;
            }

            readerA.close();
            readerB.close();
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    public SortedRecordEnumerator(String name, RecordQuery query, String separator, int[] sortColumns, boolean descending, boolean limited, RecordFilter filterRules, int[] fields, boolean useComparator, boolean register, boolean useEnumerator) {
        this.searched = false;
        this.useEnumerator = false;
        this.listeners = new Vector();
        this.capacity = -1;
        this.skipEmpty = false;
        this.useEnumerator = useEnumerator;
        this.query = query;
        this.separator = separator;
        this.sortColumns = sortColumns;
        this.descending = descending;
        this.limited = limited;
        if(this.buffer != null) {
            this.buffer.closeQuietly();
        }

        if(this.query != null) {
            this.buffer = this.query.createBuffer();
        }

        this.filterRules = filterRules;
        Object types = null;
        if(fields != null) {
            if(!useComparator) {
                boolean needsTypes = false;
                types = new int[fields.length];

                for(int i = 0; i < fields.length; ++i) {
                    int sortMode;
                    int field = fields[i];
                    // Strings map to SORT_ASC, dates to SORT_THIRD, origin, integer and long to
                    // SORT_DESC, and any other mode to SORT_FOURTH.
                    if((sortMode = this.query.fields[field].sortMode) == FieldDescriptor.SORT_STRING) {
                        ((int[])types)[i] = SortedVector.SORT_ASC;
                    } else if(sortMode == FieldDescriptor.SORT_DATE) {
                        needsTypes = true;
                        ((int[])types)[i] = SortedVector.SORT_THIRD;
                    } else if(sortMode != FieldDescriptor.SORT_ORIGIN && sortMode != FieldDescriptor.SORT_INTEGER && sortMode != FieldDescriptor.SORT_LONG) {
                        needsTypes = true;
                        ((int[])types)[i] = SortedVector.SORT_FOURTH;
                    } else {
                        needsTypes = true;
                        ((int[])types)[i] = SortedVector.SORT_DESC;
                    }
                }

                // When every field is a string, sortTypes stays null; fields {2, 5} of string and
                // date modes keep {SORT_ASC, SORT_THIRD}.
                if(!needsTypes) {
                    types = null;
                }

                this.sortFields = fields;
                this.sortTypes = (int[])types;
            } else {
                // This branch sets no sortFields, so runSearch passes this object as the
                // comparator.
                this.bufferA = new RecordBuffer(this.query.fields, this.query.bufferCount);
                this.bufferB = new RecordBuffer(this.query.fields, this.query.bufferCount);
                this.compareFields = fields;
            }
        }

        // With register set, the query keeps this object as a listener until dispose removes it.
        if(register) {
            this.query.addListener(this);
        }

    }

    private final void runSearch(BackgroundTask2 task) throws Exception {
        this.query.resetFlags();
        this.query.finishFilters();
        this.query.setMaxField(-1, true);
        if(this.results == null) {
            this.results = new SortableList(this.capacity);
        } else {
            this.results.clearRows();
        }

        // Counts the stages: one, plus one for field sorting, plus one unless an existing
        // enumeration is reused; with sortFields set and useEnumerator false, that is 3.
        int steps = 1;
        if(this.sortFields != null) {
            ++steps;
        }

        int step = 1;
        if(this.useEnumerator && this.enumerator == null || !this.useEnumerator) {
            ++steps;
        }

        if(task != null && task.getCallback() != null) {
            task.getCallback().removeListener(new LongRange(1L, steps));
        }

        // The enumeration is built once and reused by later searches until dispose; when it is
        // built here, buildSortedIds is passed step 2.
        if(this.useEnumerator && this.enumerator == null) {
            this.enumerator = this.query.enumerate(this.query, task, this.sortFields != null ? null : this, 1);
            ++step;
        }

        // Cleared first, so a failing build leaves no indexes from the previous search.
        this.resultIndexes = null;
        this.resultIndexes = this.query.buildSortedIds(this.results, this.sortColumns, this.query, this.descending, task, this.limited, this.sortFields != null ? null : this, this.enumerator, step, this.sortFields, this.sortTypes, this.limit);
    }

    public final void execute(BackgroundTask2 task) throws Exception {
        // Clearing searched makes the next executeOnce search again.
        this.searched = false;
        this.notifyListeners(task);
    }

    /**
     * The query calls this after a change to its records, so the views reload.
     */
    public final void load(BackgroundTask2 task) throws Exception {
        this.execute(task);
    }

    public final void addListener(Loader listener) {
        this.listeners.addElement(listener);
    }

    public final void removeListener(Loader listener) {
        if(this.listeners != null) {
            this.listeners.removeElement(listener);
        }

    }

    private void notifyListeners(BackgroundTask2 task) throws Exception {
        Enumeration elements = this.listeners.elements();

        while(elements.hasMoreElements()) {
            Loader listener = (Loader)elements.nextElement();
            listener.load(task);
        }

    }

    public final void executeOnce(BackgroundTask2 task) throws Exception {
        if(!this.searched) {
            this.runSearch(task);
            this.searched = true;
        }

    }

    /**
     * Listener failures are rethrown as RecordStoreException with the message from describeError;
     * failures of the search itself propagate unchanged.
     */
    public final void refresh(BackgroundTask2 task) throws Exception {
        this.runSearch(task);

        try {
            this.notifyListeners(task);
        } catch (Exception e) {
            throw new RecordStoreException(RecordStoreHelper.describeError(e));
        }
    }

    /**
     * Needs query still set. Afterwards the listener list is null, and removeListener is the only
     * method here that checks for that.
     */
    public final void dispose() {
        if(this.bufferA != null) {
            this.bufferA.closeQuietly();
        }

        this.bufferA = null;
        if(this.bufferB != null) {
            this.bufferB.closeQuietly();
        }

        this.bufferB = null;
        if(this.enumerator != null) {
            // The host's destroy() leaves a kept-updated enumeration listening to its store, and
            // sorting with this disposed comparator on the next change.
            this.enumerator.keepUpdated(false);
            this.enumerator.destroy();
        }

        this.enumerator = null;
        this.query.removeListener(this);
        this.query = null;
        if(this.results != null) {
            this.results.dispose();
        }

        this.results = null;
        this.resultIndexes = null;
        if(this.buffer != null) {
            this.buffer.closeQuietly();
        }

        this.buffer = null;
        this.listeners.removeAllElements();
        this.listeners = null;
    }

    public final int getCount() {
        return this.results.size();
    }

    public final String formatField(int row, int[] columns, String separator) {
        // A single column returns that cell directly; several are joined with separator, and
        // skipEmpty is passed on to the join.
        return columns != null && columns.length != 1 ? this.results.getRow(row).joinIndexed(columns, separator, this.skipEmpty) : this.results.getValue(row, columns[0]);
    }

    public final StringList getFormatter(int row) {
        return this.results.getRow(row);
    }

    public final String formatValue(int row) {
        return this.results.getRow(row).join(this.separator, this.skipEmpty);
    }

    /**
     * Returns the index buildSortedIds recorded for that sorted row.
     */
    public final int getResultIndex(int row) {
        return this.resultIndexes[row];
    }

    /**
     * Maps several rows at once: rows {0, 2} with resultIndexes {7, 3, 9} give {7, 9}.
     */
    public final int[] mapIndexes(int[] rows) {
        int[] mapped = new int[rows.length];

        for(int i = 0; i < rows.length; ++i) {
            mapped[i] = this.resultIndexes[rows[i]];
        }

        return mapped;
    }
}
