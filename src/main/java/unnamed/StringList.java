/*
 * Ordered list of strings backed by a SortedVector that carries a TextUtil comparator. Items keep
 * insertion order unless sort is called. A list can be built by splitting delimited text and
 * turned back into text with join or joinIndexed. dispose releases the vector, after which the
 * list can't be used.
 */
package unnamed;

public final class StringList {
    private SortedVector items;


    public StringList() {
        this.items = new SortedVector(new TextUtil());
    }

    public StringList(StringList other) {
        this.items = new SortedVector(new TextUtil());
        this.copyFrom(other);
    }

    public StringList(int capacity) {
        this.items = new SortedVector(new TextUtil(), capacity);
    }

    public StringList(String text, String delimiter) {
        this.items = new SortedVector(new TextUtil());
        this.split(text, delimiter);
    }

    /**
     * Replaces the contents with the pieces between delimiters. Empty pieces between or before
     * delimiters are kept, but a trailing empty piece is dropped, so "a;;b;" with ";" gives "a",
     * "", "b". The delimiter must be non-empty: with an empty one, indexOf returns 0 and remaining
     * never shrinks.
     */
    public final void split(String text, String delimiter) {
        this.clear();
        String remaining = text;
        int nextIndex;

        for (; (nextIndex = remaining.indexOf(delimiter)) >= 0; remaining = remaining.substring(nextIndex + delimiter.length())) {
            String segment = remaining.substring(0, nextIndex);
            this.items.addElement(segment);
        }

        if (remaining.length() != 0) {
            this.items.addElement(remaining);
        }
    }

    /**
     * The name ConfigScreen uses for split.
     */
    public final void parse(String text, String delimiter) {
        this.split(text, delimiter);
    }

    /**
     * The name ConfigScreen uses for insert.
     */
    public final void insertAt(String item, int atIndex) {
        this.insert(item, atIndex);
    }

    public final boolean equalsList(StringList other) {
        boolean equal = true;
        if (other.size() != this.size()) {
            return false;
        } else {
            int index = 0;

            // Compares pairwise with equals and stops at the first mismatch.
            for (; equal && index < this.size(); ++index) {
                equal = this.get(index).equals(other.get(index));
            }

            return equal;
        }
    }

    public final String toString() {
        return this.join(";", true);
    }

    /**
     * With includeEmpty false, only null items are skipped; empty strings are still appended. A
     * delimiter follows every appended item except the one at the last index, so "a","b" joined
     * with ";" gives "a;b". With includeEmpty true, a null item is appended as the text "null".
     */
    public final String join(String delimiter, boolean includeEmpty) {
        StringBuffer builder = new StringBuffer();

        for (int index = 0; index < this.size(); ++index) {
            if (((String) this.items.elementAt(index)) != null || includeEmpty) {
                builder.append((String) this.items.elementAt(index));
                if (index != this.items.size() - 1) {
                    builder.append(delimiter);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Picks items by position in the order the indices give; for items "a","b","c" and indices {2,
     * 0} with ",", the result is "c,a".
     */
    public final String joinIndexed(int[] indices, String delimiter, boolean includeEmpty) {
        StringBuffer builder = new StringBuffer();

        for (int index = 0; index < indices.length; ++index) {
            if (this.items.elementAt(indices[index]) != null || includeEmpty) {
                builder.append(this.items.elementAt(indices[index]));
                if (index != indices.length - 1) {
                    builder.append(delimiter);
                }
            }
        }

        return builder.toString();
    }

    public final String get(int index) {
        return (String) this.items.elementAt(index);
    }

    public final void set(String value, int index) {
        this.items.setElementAt(value, index);
    }

    public final void add(String item) {
        this.items.addElement(item);
    }


    public final int indexOf(String item, int startIndex) {
        for (int index = startIndex; index < this.size(); ++index) {
            // Null entries are skipped, and a match is an item whose compareTo with the target is
            // 0; -1 means no match from startIndex on.
            if (this.get(index) != null && this.get(index).compareTo(item) == 0) {
                return index;
            }
        }

        return -1;
    }

    public final int size() {
        return this.items.size();
    }

    public final void sort(int column, RecordQuery rule) {
        // Sorts the whole range, 0 to size-1, with the given column and rule.
        this.items.sort(column, 0, this.items.size() - 1, rule);
    }

    public final void clear() {
        this.items.removeAllElements();
    }

    public final void insert(String item, int atIndex) {
        this.items.insertElementAt(item, atIndex);
    }

    /**
     * Empties this list, then adds the other list's references in order.
     */
    private void copyFrom(StringList other) {
        this.clear();

        for (int index = 0; index < other.size(); ++index) {
            this.items.addElement(other.get(index));
        }

    }

    public final void removeAt(int index) {
        this.items.removeElementAt(index);
    }

    public final void dispose() {
        // After dispose, items is null, so any further call on this list throws.
        if (this.items != null) {
            this.items.removeAllElements();
            this.items.clearComparator();
        }

        this.items = null;
    }

    public final String[] toArray() {
        String[] arr = new String[this.size()];
        // The array is sized to the current count before copyInto fills it.
        this.items.copyInto(arr);
        return arr;
    }
}
