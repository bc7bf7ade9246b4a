package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The rows of a SortedRecordEnumerator as a list model. A row's text is its columns joined with
 * separator, or the whole row when no columns are given.
 */
public final class IndexedRecordSet extends ItemList {
	public SortedRecordEnumerator enumerator;
	public int[] columns;

	public IndexedRecordSet(boolean visible) {
		super(visible);
	}

	public IndexedRecordSet(boolean visible, int[] columns, String separator) {
		super(visible);
		this.columns = columns;
		this.separator = separator;
	}

	public final void setEnumerator(SortedRecordEnumerator enumerator, boolean reload) {
		this.enumerator = enumerator;
		if (reload) {
			super.clearPending();
		}
	}

	/**
	 * The rows shown, capped by the parent range when one is set.
	 */
	public final int getCount() {
		if (parent == null) {
			return getSelectedIndex();
		}
		return Math.min((int) (parent.max - parent.min + 1), getSelectedIndex() - (int) parent.min);
	}

	/**
	 * The number of rows the last search gave.
	 */
	public final int getSelectedIndex() {
		return enumerator.getCount();
	}

	/**
	 * index is relative to the parent range's start.
	 */
	public final String getItemName(int index) {
		if (parent == null) {
			return getItemText(index);
		}
		return getItemText(index + (int) parent.min);
	}

	public final Image getItemImage(int index, String name) {
		return null;
	}

	public final String getItemText(int index) {
		if (columns == null) {
			return enumerator.formatValue(index);
		}
		return enumerator.formatField(index, columns, separator);
	}

	/**
	 * The enumerator searches again only after a change to the query's records.
	 */
	public final void refresh(BackgroundTask2 task) throws Exception {
		enumerator.executeOnce(task);
	}

	public final void dispose() {
		super.dispose();
		enumerator = null;
		columns = null;
	}
}
