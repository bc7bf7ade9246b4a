/*
 * Keeps a list of MenuEntry objects, shows only the enabled ones as list rows and maps a selected
 * row back to its entry. rebuild rewrites the rows and stores each entry's row number in priority,
 * or -1 when hidden; getItemByIndex reads that back, so it is only meaningful after rebuild.
 * Subclasses override onItemSelected and handleCommand, which the optional listener calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ItemListScreen extends ListPage implements Page {

	private Vector items;
	
	
	public boolean isBottomEnabled() {
		return false;
	}

	public boolean isMiddleEnabled() {
		return false;
	}

	public ItemListScreen(short id, short titleId, boolean cmdListener) {
		super(id, titleId, List.IMPLICIT);
		
		items = new Vector();
		
		// Back is added only once the application environment reports it is initialized.
		if (((AppEnvironment) App.instance).initialized) {
			this.addCommand(MainMidlet.getInstance().session.getBackCommand());
		}
		
		if (cmdListener) {
			this.setCommandListener(new UiEventListener() {

				public void onAction(ActionCommand command, Displayable source) {
					handleCommand(command);
				}

				public void onListAction(ItemListScreen form, MenuEntry entry) {
					onItemSelected(entry);
				}

			});
		}
	}

	public void onItemSelected(MenuEntry entry){}
	
	public void handleCommand(ActionCommand command){}
	
	public void populate( BackgroundTask2 progress, short screenId) throws Exception {
		
	}

	public void activate( BackgroundTask2 progress) throws Exception{
		
	}

	/**
	 * Leaving releases the entries, so the page cannot be reused afterwards.
	 */
	public void leave() throws Exception{
		releaseResources();
	}
	
	public void releaseResources(){
		// Each entry is cleared before the vector is emptied and nulled; addItem and rebuild must
		// not be called after this.
		for (int i = 0; i < items.size(); i++) {
			((MenuEntry) items.elementAt(i)).clear();
		}
		
		items.removeAllElements();
		items = null;
		
	}
	
	
	public boolean isTopEnabled() {
		return false;
	}

	public boolean isSideEnabled() {
		return false;
	}

	public boolean isBackEnabled() {
		return true;
	}


	public final void rebuild() {

		// Example: A enabled, B disabled, C enabled gives rows A and C, with priorities 0, -1 and
		// 1.
		this.clearItems();
		MenuEntry item;
		
		int indexC = 0;
		for (int i = 0; i < items.size(); i++) {
			item = (MenuEntry) items.elementAt(i);

			if (item.enabled == true) {
				super.append(item.label, item.icon);
				item.priority = indexC;
				indexC++;
			} else {
				item.priority = -1;
			}
		}

	}


	public void addItem(MenuEntry item) {
		items.addElement( item);
	}
	
	/**
	 * Matches the first entry by commandType; the change shows only after the next rebuild.
	 */
	public void setItemEnabled(int cmdId, boolean enabled) {
		MenuEntry newItem = null;
		int i;
		for (i = 0; i < items.size(); i++) {
			newItem = (MenuEntry) items.elementAt(i);
			if (newItem.commandType == cmdId)
				break;
		}
		// No entry with that command: nothing is changed.
		if (i == items.size())
			newItem = null;

		if (newItem != null)
			newItem.enabled = enabled;
	}
	
	/**
	 * Finds the first entry whose priority equals the given row index.
	 */
	public MenuEntry getItemByIndex(int id) throws Exception {
		MenuEntry newItem = null;
		int i;
		for (i = 0; i < items.size(); i++) {
			newItem = (MenuEntry) items.elementAt(i);
			if (newItem.priority == id)
				break;
		}
		// No entry shown at that row: the exception below is thrown.
		if (i == items.size())
			newItem = null;

		if (newItem == null)
			throw new Exception("Item's list index don't exist:" + id);

		return newItem;
	}

}
