package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends ItemList {
	/** The path and the filter to this browser. */
	public String path;
	public String filter;
	
	// Entries represented by strings.
	private StringList entries;
	
	// Load the entries.
	private final void loadEntries() throws Exception {
		FileConnection fc = null;
		Enumeration roots = null;
		
		try {
			// The root path lists file system roots instead of opening a connection.
			if ("/".equals(path)) {
				roots = FileSystemRegistry.listRoots();
			} else {
				fc = (FileConnection) Connector.open("file:///" + path);
				
				if (filter != null) {
					// false excludes hidden files, the same as list() without a filter.
					roots = fc.list(filter, false);
				} else {
					roots = fc.list();
				}
			}
			
			// Cleared only after listing succeeded, so a failed listing leaves the previous
			// entries.
			entries.clear();
			
			while (roots.hasMoreElements()) {
				entries.add((String) roots.nextElement());
			}
		
			// Sorting before inserting ".." keeps the parent entry first.
			entries.sort(0, null);
			
			if (!"/".equals(path)) {
				// Put the parent entry at the top of the list.
				entries.insert("..", 0);
			}
		} catch (SecurityException se) {			
			// Only a SecurityException becomes message 1008; other failures propagate, and the
			// connection is closed either way.
			throw new Exception(App.store.getString((short) 1008));
		} finally {
			if (fc != null) {
				fc.close();
			}						
		}
	}
	
	/**
	 * Creates a browser for the given path and filter.
	 */
	public FileBrowser(String path, String filter) {
		// The full set of files is present on this browser.
		super(false);
		entries = new StringList();
		
		if (path == null) {
			this.path = "/";
		} else {
			this.path = path;
		}
		
		this.filter = filter;
	}

	public final void setPath(String path) {
		if (path == null) {
			this.path = "/";
		} else {
			this.path = path; 
		}
		
		// Clear the loaded state.
		super.clearPending();
	}

	/**
	 * Returns the number of items in this datasource.
	 */
	public final int getCount() {
		int resultSet = getSelectedIndex();
		
		// With a parent, give back at most as many entries as
		// the parent's range holds.
		if (parent != null) {
			// The parent range is inclusive, e.g. start 10 and end 19 allow at most 10 entries.
			resultSet = Math.min((int) (parent.max - parent.min + 1), getSelectedIndex() - (int) parent.min);
		}
		
		return resultSet;
	}
	
	/**
	 *  Returns the number of entries in this datasource.
	 */
	public final int getSelectedIndex() {
		return entries.size();
	}

	/**
	 *  Updates items from this datasource.
	 */
	public final void refresh(BackgroundTask2 container) 
	throws Exception {
		// The listing is loaded once until setPath clears the pending flag.
		if (!pending) {
			// Get the file list.
			loadEntries();
			pending = true;
		}
	}
	
	/**
	 *  Returns the name of the item at the specified index.
	 *  The item is used as a key in cases where images are
	 *  to be cached.
	 */
	public final String getItemName(int index) {
		// Use the index as is if there is no parent.
		if (parent == null) {
			return entries.get(index);	
		} else {
			// With a parent, indices are offset by its start, e.g. start 10 and index 0 give entry
			// 10.
			return entries.get(index + (int) parent.min);	
		}
	}
	
	/**
	 *  Returns the text of the item at the specified index.
	 */
	public final String getItemText(int index) {
		return entries.get(index);
	}
	
	/**
	 *  Returns the image item at the specified index. If the image
	 *  could not be loaded, this will return NULL.
	 */
	public final Image getItemImage(int index, String key) {
		Image image = null;
		
		// A trailing slash or ".." marks a directory entry and uses image 9001; other entries use
		// 9000. An empty key throws.
		if ((key.charAt(key.length() - 1) == '/') || key.equals("..")) {
			image = ImageLoader.getCachedImage((short) 9001);
		} else {
			image = ImageLoader.getCachedImage((short) 9000);
		}
		
		return image;
	}
	
	/**
	 *  Frees the resources and object allocated by this item.
	 */
	public final void dispose() {
		entries.dispose();
		// After this, any call that reads entries throws NullPointerException.
		entries = null;
	}
}
