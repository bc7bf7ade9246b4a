package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Pages the items of an ItemList into a ListPage view. The selection is kept as absolute item
 * indices, so it survives a change of page. Throughout, source.getSelectedIndex() is used as the
 * total item count.
 */
public final class PageController implements Processor {

	/**
	 * The index of the first item shown in the list.
	 */
	private int firstIndex = 0;

	/**
	 * The index of the last item shown in the list.
	 */
	private int lastIndex = 0;

	/**
	 * The current page number.
	 */
	private int currentPage = 0;

	/**
	 * The total number of pages.
	 */
	private int pageCount = 0;

	/**
	 * Number of items to display on a page.
	 */
	private int pageSize = 10;

	/**
	 * The data source for the current screen.
	 */
	public ItemList source;

	/**
	 * Title for the currently displayed page, if any.
	 */
	private String title;

	/**
	 * UI event listener for this screen.
	 */
	public UiEventListener listener;

	/**
	 * Flags whether the list has been loaded.
	 */
	private boolean loaded = false;

	/**
	 * The absolute indices of the selected items.
	 */
	private Vector selection = new Vector();

	/**
	 * Flags whether or not to show the page numbers in the page's title.
	 */
	public boolean showTitle = true;

	/**
	 * Flags whether paging is enabled.
	 */
	public boolean paged = true;

	/**
	 * UI event listener that handles the paging and selection commands.
	 */
	public UiEventListener commandListener = new UiEventListener() {

		public final void onFormAction(ListPage page) {
			// Syncs the view's picks into the absolute selection before the listener runs, so the
			// listener sees them.
			syncSelection();

			try {
				if (listener != null) {
					listener.onFormAction(page);
				}
			}
			catch (Exception e) {
				// Listener failures are reported instead of being thrown out of the UI callback.
				MainMidlet.getInstance().registry.reportError(screen.getId(), e, null);
			}
		}

		public final void onAction(ActionCommand command, Displayable parent) {

			if (isMultiSelect()) {
				syncSelection();
			}

			try {
				// If this is a command to navigate pages...
				if (command == MainMidlet.getInstance().session.getFirstPageCommand()) {
					// Set the bounds of this page.
					firstIndex = 0;
					// No clamp is needed here. If the list fits on one page, update() rewrites
					// lastIndex.
					lastIndex = firstIndex + pageSize - 1;

					update();
				}
				else if (command == MainMidlet.getInstance().session.getNextPageCommand()) {
					// Set the bounds of this page.
					if (currentPage >= pageCount - 1) {
						// Already on the last page, so Next stays put. With 25 items and 10 per
						// page, firstIndex is 20 and lastIndex is min(29, 24) = 24.
						firstIndex = (pageCount - 1) * pageSize;
						lastIndex = Math.min(firstIndex + pageSize - 1, source.getSelectedIndex() - 1);
					}
					else {
						firstIndex += pageSize;
						lastIndex = firstIndex + pageSize - 1;
					}

					update();
				}
				else if (command == MainMidlet.getInstance().session.getPreviousPageCommand()) {
					// updateButtons hides Previous on page 1, which keeps firstIndex at zero or
					// above.
					firstIndex -= pageSize;
					lastIndex = firstIndex + pageSize - 1;

					update();
				}
				else if (command == MainMidlet.getInstance().session.getLastPageCommand()) {
					// Set the bounds of this page.
					firstIndex = (pageCount - 1) * pageSize;
					lastIndex = Math.min(firstIndex + pageSize - 1, source.getSelectedIndex() - 1);

					update();
				}
				else if (command == MainMidlet.getInstance().session.getSelectAllCommand()) {
					selectAll();
				}
				else if (command == MainMidlet.getInstance().session.getDeselectAllCommand()) {
					clearSelection();
				}
				else {
					if (listener != null) {
						// Commands not handled here are passed on to the screen's listener.
						listener.commandAction(command, parent);
					}
				}
			}
			catch (Exception e) {
				MainMidlet.getInstance().registry.reportError(screen.getId(), e, null);
			}
		}
	};

	/**
	 * The actual page associated with this controller.
	 */
	private ListPage screen;

	/**
	 * The actual user-interface view component associated with this controller.
	 */
	private ListPage view;

	/**
	 * Only marks the data stale. The next refresh() rebuilds the view.
	 */
	public final void process(ItemList sender, BackgroundTask2 task) throws Exception {
		loaded = false;
	}

	/**
	 * Detaches from the old source so it stops notifying this controller. The view must already be
	 * set, and a null source fails at addListener.
	 */
	public final void setSource(ItemList source) {
		if (this.source != null) {
			this.source.removeListener(this);
		}

		this.source = source;
		this.source.addListener(this);

		view.setDataSource(this.source, true);
	}

	public final void refresh(BackgroundTask2 task, boolean reloadData, boolean flushCache) throws Exception {
		// If updating data metadata was successful, then we can keep the existing records...
		if (loaded) {
			// The cached records are kept only when updateActive reports success.
			loaded = source.updateActive(reloadData);
		}

		// If the user has requested the flushing of the cache of this list, then do it...
		if (reloadData == true && flushCache == true) {
			loaded = false;
			source.clearPending();
		}

		// Otherwise, we need to update the individual records...
		if (!loaded) {
			// Fetches new data only when asked. Otherwise the view is rebuilt from what the source
			// already holds.
			if (reloadData) {
				source.refresh(task);
			}

			// Then rebuild the UI...
			reload();

			// Set only after reload() returns, so a failed reload is retried on the next refresh.
			loaded = true;
		}
	}

	/**
	 * Reloads the data for this screen.
	 *
	 * @exception Exception  Thrown if any error occurs.
	 */
	private final void reload() throws Exception {

		// Get the maximum number of items to show per page.
		pageSize = AppEnvironment.settingsStore.getInt
				(AppEnvironment.pagableListMaxItemKey, new Integer(AppEnvironment.defaultRetryCount));

		// If paging is disabled...
		if (paged == false) {
			// Large enough that every item lands on page one, so no paging buttons appear.
			pageSize = 60000;
		}

		// Initialize paging...
		firstIndex = 0;
		// Restarts at page one. The selection is cleared because its indices may refer to the old
		// data.
		lastIndex = pageSize - 1;
		currentPage = 1;

		// Clear the selection, if we have one...
		selection.removeAllElements();

		// Build the specified page of the view...
		update();
	}

	/**
	 * Updates the state of the paging buttons.
	 */
	private final void updateButtons() {

		// Hide all the paging buttons to begin with...
		screen.hideCommand(MainMidlet.getInstance().session.getPreviousPageCommand(), true);
		// Hides every button first, then shows only those that apply. First and Previous appear
		// only past page 1. Next and Last appear only before the last page. A single page shows
		// none.
		screen.hideCommand(MainMidlet.getInstance().session.getNextPageCommand(), true);
		screen.hideCommand(MainMidlet.getInstance().session.getFirstPageCommand(), true);
		screen.hideCommand(MainMidlet.getInstance().session.getLastPageCommand(), true);

		// If we have multiple pages...
		if (pageCount >= 2) {
			// At the first page...
			if (currentPage <= 1) {
			}
			else {
				// Show the paging buttons...
				screen.showCommand(MainMidlet.getInstance().session.getFirstPageCommand(), true);
			}
		}

		if (pageCount >= 2) {
			// At the first page...
			if (currentPage <= 1) {
			}
			else {
				// Show the paging buttons...
				screen.showCommand(MainMidlet.getInstance().session.getPreviousPageCommand(), true);
			}
		}

		// If we have multiple pages...
		if (pageCount >= 2) {
			// At the last page...
			if (currentPage >= pageCount) {
			}
			else {
				// Show the paging buttons...
				screen.showCommand(MainMidlet.getInstance().session.getNextPageCommand(), true);
			}
		}

		if (pageCount >= 2) {
			// At the last page...
			if (currentPage >= pageCount) {
			}
			else {
				// Show the paging buttons...
				screen.showCommand(MainMidlet.getInstance().session.getLastPageCommand(), true);
			}
		}
	}

	/**
	 * Selects every absolute index across all pages, not just the visible one.
	 */
	public final void selectAll() throws Exception {
		selection.removeAllElements();

		for (int i = 0; i < source.getSelectedIndex(); i++) {
			// Indices are added only while ItemList.isSupported() is true. Otherwise the selection
			// stays empty.
			if (ItemList.isSupported()) {
				selection.addElement
						(new Integer(i));
			}
		}

		update();
	}

	public final void clearSelection() throws Exception {
		selection.removeAllElements();
		update();
	}

	/**
	 * Returns <code>true</code> if this controller is associated with a multi-selection list view.
	 *
	 * @return                   True if a multi-selection list view is associated with this controller.
	 */
	public final boolean isMultiSelect() {
		if (view instanceof ListPage) {
			// A listType of 2 counts as multi-select here.
			if (view.listType == List.MULTIPLE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the absolute indices of the selected items.
	 *
	 * @return                   An array of integers indicating the selected items.
	 */
	public final int[] getSelectedIndices() {
		int[] result = null;

		// If we are currently viewing a multi-selection list...
		if (isMultiSelect()) {
			result = new int[selection.size()];

			// Pull the selected indices out.
			for (int i = 0; i < result.length; i++) {
				result[i] = ((Integer) selection.elementAt(i)).intValue();
			}
		}
		else {
			// If there is no valid selected index...
			if (view.getSelectedIndex2() == -1) {
				// With nothing picked, item 0 is reported if the page has items. An empty view
				// gives an empty array.
				if (view.getItemCount() != 0) {
					result = new int[1];
					result[0] = 0;
				}
				else {
					result = new int[0];
				}
			}
			else {
				result = new int[1];
				result[0] = getCurrentIndex();
			}
		}

		return result;
	}

	/**
	 * Returns the absolute index of the first selected item.
	 *
	 * @return                  The index of the first selected item, or -1 if there is none.
	 */
	public final int getFirstSelected() {
		// If there are selected items...
		if (selection.size() != 0) {
			// Get the absolute index of the first selected item.
			return ((Integer) selection.elementAt(0)).intValue();
		}
		else {
			return -1;
		}
	}

	/**
	 * The local index is offset by the page start. Local 4 on a page starting at 20 gives 24.
	 */
	public final int getCurrentIndex() {
		// The absolute index is the first index for this page plus the local index!
		return firstIndex + view.getSelectedIndex2();
	}

	public final void update() throws Exception {
		// Rounds up: 25 items at 10 per page gives 2, plus 1 for the remainder, so 3. pageSize
		// must be positive.
		pageCount = source.getSelectedIndex() / pageSize;

		// Determine the total number of pages...
		if (source.getSelectedIndex() % pageSize != 0) {
			pageCount += 1;
		}

		// Check if it is empty
		if (source.getSelectedIndex() == 0) {
			// An empty list still counts as one page, so the title reads [1/1].
			firstIndex = 0;
			pageCount = 1;
			currentPage = 1;
		}
		else if (source.getSelectedIndex() <= pageSize) {
			firstIndex = 0;
			lastIndex = source.getSelectedIndex();
			pageCount = 1;
			currentPage = 1;
		}

		// Set the bounds of this page.
		source.setParent(new LongRange(firstIndex, lastIndex));

		// Determine the current page number.
		if (source.getSelectedIndex() != 0) {
			// Derived from firstIndex. A firstIndex of 20 with 10 per page gives page 3.
			currentPage = firstIndex / pageSize + 1;
		}
		else {
			currentPage = 1;
		}

		// Update the state of the paging buttons, if any...
		updateButtons();

		// If there are selected items to re-highlight...
		if (selection != null) {
			// Collect the items in this page that are selected...
			Vector pageSelection = new Vector();

			// Build an array of the currently selected items.
			for (int j = 0; j < view.getItemCount(); j++) {

				// If this item is selected...
				if (selection.indexOf(new Integer(j + firstIndex)) != -1) {
					// Maps absolute selections to page-local ones. With firstIndex 10, absolute 13
					// becomes local 3.
					pageSelection.addElement(new Integer(j));
				}
			}

			// Cache the selected indices.
			int[] indices = new int[pageSelection.size()];

			// Pull the indices out of the vector to make sure they are in the correct order.
			for (int k = 0; k < indices.length; k++) {
				indices[k] = ((Integer) pageSelection.elementAt(k)).intValue();
			}

			pageSelection.removeAllElements();

			// Select the selected items...
			view.setSelection(indices);
		}
		else {
			// Select no items...
			view.setSelection((int[]) null);
		}

		// Show the page on the page's title...
		if (showTitle && paged) {
			// Appends the page counter, for example "[2/3]".
			screen.setTitle(title + "[" + currentPage + "/" + pageCount + "]");
		}
	}

	/**
	 * Merges the view's page-local picks into the absolute selection. Entries from other pages are
	 * left alone. In a single-select list the selection is replaced by at most one item.
	 */
	public final void syncSelection() {
		// Cache the currently selected items.
		int[] cache = view.getSelection();

		// If this is a multi-selection list...
		if (isMultiSelect()) {
			// If the user has deselected all items...
			if (cache == null) {
				// A null selection from the view drops every entry belonging to this page.
				for (int k = 0; k < view.getItemCount(); k++) {
					Integer value = new Integer(firstIndex + k);

					// If they were selected...
					if (selection.indexOf(value) != -1) {
						// Remove them from the selection.
						selection.removeElement(value);
					}
				}
			}
			else {
				// Append the newly selected items to the selection...
				for (int k = 0; k < view.getItemCount(); k++) {
					Integer value = new Integer(firstIndex + k);
					boolean isSelected = false;

					for (int l = 0; isSelected == false && l < cache.length; l++) {
						if (cache[l] == k) {
							isSelected = true;
						}
					}

					if (isSelected == true) {
						if (selection.indexOf(value) == -1) {
							selection.addElement(value);
						}
					}
					// If they were unselected...
					else {
						if (selection.indexOf(value) != -1) {
							selection.removeElement(value);
						}
					}
				}
			}
		}
		else {
			// Clear the selected items.
			selection.removeAllElements();

			if (cache != null && cache.length != 0) {
				// Cache the index of the selected item.
				selection.addElement(new Integer(firstIndex + cache[0]));
			}
		}
	}

	/**
	 * Screen and view must be non-null. The source and listeners are attached afterwards.
	 */
	public PageController(Page fp, String title, ListPage view, boolean paged) {
		this.screen = (ListPage) fp;
		this.title = title;
		this.view = view;
		this.paged = paged;
	}

	/**
	 * Unhooks from the source and drops all references. The controller cannot be used afterwards.
	 */
	public final void dispose() {
		if (source != null) {
			source.removeListener(this);
		}

		selection.removeAllElements();
		selection = null;
		source = null;
		title = null;
		listener = null;
		commandListener = null;
		screen = null;
		view = null;
	}

	/**
	 * Sets the bare title. The page counter is added back on the next update().
	 */
	public final void setTitle(String title, boolean immediate) {
		this.title = title;
		if (immediate) {
			screen.setTitle(this.title);
		}
	}

	public final String getDisplayTitle() {
		return title + "[" + currentPage + "/" + pageCount + "]";
	}

	/**
	 * Returns false, and changes nothing, when there is only one page.
	 */
	public final boolean goToLastPage() throws Exception {
		// Make sure we have more than 1 page.
		if (pageCount >= 2) {
			firstIndex = (pageCount - 1) * pageSize;
			lastIndex = Math.min(firstIndex + pageSize - 1, source.getSelectedIndex() - 1);
			update();
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean goToFirstPage() throws Exception {
		// Make sure we have more than 1 page.
		if (pageCount >= 2) {
			firstIndex = 0;
			lastIndex = Math.min(firstIndex + pageSize - 1, source.getSelectedIndex() - 1);
			update();
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * The names FormScreen and DetailScreen use for the members above.
	 */
	public final int[] getSelectedIndexes() {
		return getSelectedIndices();
	}

	public final int getSelectedIndex() {
		return getCurrentIndex();
	}

	public final int next() {
		return getCurrentIndex();
	}

	public final void setModel(ItemList source) {
		setSource(source);
	}

	public final void reload(BackgroundTask2 task, boolean reloadData, boolean flushCache) throws Exception {
		refresh(task, reloadData, flushCache);
	}

	public final String getViewState() {
		return getDisplayTitle();
	}

	public final boolean scrollToTop() throws Exception {
		return goToFirstPage();
	}

	public final boolean restoreScroll() throws Exception {
		return goToLastPage();
	}
}
