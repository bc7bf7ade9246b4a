package unnamed;

import java.util.Vector;

/**
 * Vector sorted in place by quicksort over the inclusive range l..r, using the middle element as
 * pivot.
 */
public final class SortedVector extends Vector {
	public static int SORT_ASC = 0;
	public static int SORT_DESC = 1;
	public static int SORT_THIRD = 2;
	public static int SORT_FOURTH = 3;
	private ObjectMatcher comparator;
	private RecordQuery swapListener;

	public SortedVector(ObjectMatcher comparator2) {
		comparator = comparator2;
	}

	public SortedVector(ObjectMatcher comparator2, int count) {
		super(count);
		comparator = comparator2;
	}

	public final void clearComparator() {
		comparator = null;
	}

	/**
	 * The left scan advances while comparator.matches(element, pivot) holds and the right scan
	 * while differs holds; sortDescending swaps these roles.
	 */
	private void sortAscending(int l, int r) {
		int l2 = l;
		int r2 = r;
		if (r > l) {
			Object value1 = elementAt((l + r) / 2);
			while (l2 <= r2) {
				while (l2 < r && comparator.matches(elementAt(l2), value1)) {
					l2++;
				}
				while (r2 > l && comparator.differs(elementAt(r2), value1)) {
					r2--;
				}
				if (l2 <= r2) {
					swapElements(l2, r2);
					l2++;
					r2--;
				}
			}
			if (l < r2) {
				sortAscending(l, r2);
			}
			if (l2 < r) {
				sortAscending(l2, r);
			}
		}
	}

	private void sortDescending(int l, int r) {
		int l2 = l;
		int r2 = r;
		if (r > l) {
			Object value1 = elementAt((l + r) / 2);
			while (l2 <= r2) {
				while (l2 < r && comparator.differs(elementAt(l2), value1)) {
					l2++;
				}
				while (r2 > l && comparator.matches(elementAt(r2), value1)) {
					r2--;
				}
				if (l2 <= r2) {
					swapElements(l2, r2);
					l2++;
					r2--;
				}
			}
			if (l < r2) {
				sortDescending(l, r2);
			}
			if (l2 < r) {
				sortDescending(l2, r);
			}
		}
	}

	/**
	 * Each swap is reported to the listener so a parallel structure can stay aligned.
	 */
	private final void swapElements(int i1, int i2) {
		Object val1 = elementAt(i1);
		Object val2 = elementAt(i2);
		setElementAt(val2, i1);
		setElementAt(val1, i2);
		if (swapListener != null) {
			swapListener.swap(i1, i2);
		}
	}

	/**
	 * type 0 sorts ascending, and every other value, including SORT_THIRD and SORT_FOURTH, sorts
	 * descending. The listener stays attached after sorting.
	 */
	public final void sort(int type, int l, int r, RecordQuery listener) {
		swapListener = listener;
		if (type == 0) {
			sortAscending(l, r);
		} else {
			sortDescending(l, r);
		}
	}
}
