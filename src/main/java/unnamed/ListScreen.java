package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * List data held in parallel vectors of labels and images. Every mutator updates both so that
 * their indices stay aligned.
 */
public class ListScreen extends ItemList {

	/**
	 * Text items in the list.
	 */
	public StringList items = new StringList();

	/**
	 * Images in the list.
	 */
	public Vector images = new Vector();

	private boolean visible2 = true;

	public final int getCount() {
		// If the list is not visible...
		if (!visible2) {
			// A hidden list reports no items.
			return 0;
		}

		// If no range is set...
		if (parent == null) {
			return items.size();
		}
		else {
			// The range width, capped by the items remaining past the range start. The range 0..25 over 25 items gives 25.
			return Math.min((int) (parent.max - parent.min + 1),
							items.size() - (int) parent.min);
		}
	}

	public int getSelectedIndex() {
		// If the list is not visible...
		if (!visible2) {
			return 0;
		}

		// Returns the total item count, not a selection.
		return items.size();
	}

	public final String getItemText(int pos) {
		// Takes an absolute index, unlike getItemName, which offsets by the range start.
		return items.get(pos);
	}

	public final String getItemName(int pos) throws Exception {
		// If no range is set...
		if (parent == null) {
			return items.get(pos);
		}
		else {
			// pos is page-local. With a range starting at 10, pos 3 reads item 13.
			return items.get(pos + (int) parent.min);
		}
	}

	public final Image getItemImage(int pos, String id) {
		// If no range is set...
		if (parent == null) {
			return (Image) images.elementAt(pos);
		}
		else {
			return (Image) images.elementAt(pos + (int) parent.min);
		}
	}

	/**
	 * Does nothing; the data changes only through the mutators.
	 */
	public void refresh(BackgroundTask2 parent) throws Exception {
	}

	public ListScreen(boolean isSingleList) {
		super(isSingleList);
	}

	public void clear() {
		items.clear();
		images.removeAllElements();
	}

	public final void insertItem(String label, Image image, int index) {
		items.insert(label, index);
		images.insertElementAt(image, index);
	}

	public final void appendLabel(String item) {
		items.add(item);
		// A label-only entry still takes an image slot, holding null.
		images.addElement(null);
	}

	public final void appendItem(String item, Image iconImage) {
		items.add(item);
		images.addElement(iconImage);
	}

	public final void setItem(int index, String labelItem, Image iconImage) {
		items.set(labelItem, index);
		images.setElementAt(iconImage, index);
	}

	public void dispose() {
		super.dispose();

		if (items != null) {
			items.dispose();
		}
		items = null;

		if (images != null) {
			images.removeAllElements();
		}
		images = null;
	}
	/**
	 * The names the list models use for notifyListeners (the views showing this list rebuild) and
	 * for getCount.
	 */
	public final void showList(BackgroundTask2 parent) throws Exception {
		notifyListeners(parent);
	}

	public final void notifyView(BackgroundTask2 parent) throws Exception {
		notifyListeners(parent);
	}

	public final int getCount2() {
		return getCount();
	}
}
