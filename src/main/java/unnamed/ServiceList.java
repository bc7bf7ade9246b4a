/*
 * Keeps every Contact in a backing Vector and only the visible ones as ListBase items. applyState
 * syncs the backing list with a stored column of names and reads each stored contact's group and
 * image. The setters change one contact, then either patch its row through updateEntry or mark the
 * list stale. refresh2 rebuilds and notifies listeners only when stale is set. isVisible decides
 * which entries are shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Image;

 public class ServiceList extends ListBase {

	public ContactHandler renderer;
	public String name;
	public boolean hideSystem = false;

	/**
	 * Backing list of all contacts. The ListBase items hold only those passing isVisible, so
	 * indexes into the two lists differ.
	 */
	private Vector entries = new Vector();


	public boolean filterUnknown = false;
	private boolean dirty = false;
    /**
     * Starts true so that the first refresh2 builds the items.
     */
    private boolean stale = true;

	/**
	 * These four hooks return null or do nothing here, and a subclass may override them.
	 */
	public ConnectionTask openConnection(Connection connection) throws Exception {
		return null;
	}

    public ConnectionTask2 createHandler(Connection snapshot) throws Exception {

		return null;
	}

    public Contact createEntry(Operation connParams) throws Exception {

		return null;
	}

	public void start(int kind, int extra, String a, ConnectionTask2 callback, ConnectionTask preExisting, Object snapshot) throws Exception {

		return;
	}


	public final void applyState(SortableList servers, int[] ids, BackgroundTask2 task) throws Exception {

	RecordQuery sb = null;
	RecordBuffer reader = null;
		try {
			sb = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(name, -1, true, -1);
	        reader = sb.createBuffer();

			int i=0;
			StringList configStore =  servers.getColumn(0);
			// A null name is skipped but i still advances, so ids[i] stays aligned with the column
			// row.
			while (i < configStore.size()) {
				String ent = configStore.get(i);
				if (ent != null) { Contact o;
				// A new entry starts unblocked and takes its record id as priority. An existing
				// entry keeps its state and only takes the new id.
				if ((o = findEntry(ent)) == null) {o = makeEntry(ent,null,ids[i], null, null, null);
                o.blocked	=	false;
				this.add(o);} else {o.priority = ids[i];}
			}
			i++;
			}
            boolean running=true;
			while (running) {
			running=false;
			// The scan restarts after each removal because removeAt shifts later indexes. Entries
			// with priority -1 are never removed. For example, with a(3), b(5) and c(-1) and a
			// column holding only a, b is dropped and c is kept.
			for (int q=0;q<entries.size();q++) {Contact v = (Contact)entries.elementAt(q);
			if (v.priority != -1) {
			if (configStore.indexOf(v.jid,0)==-1) {
				removeAt(q);
				v.clear();
				running=true;
				break;}}}}

			// Each stored entry's group and image are read from the record whose id is its
			// priority.
			for (int q=0;q<entries.size();q++) {Contact v = (Contact)entries.elementAt(q);if (v.priority != -1) {
			sb.getRecord(v.priority, reader);
			v.group=VCardViewScreen.readString(FormState.SLOT_EXTRA,reader);
			v.setImage(VCardViewScreen.readName(reader), VCardViewScreen.readBytes(reader));}}
		}	finally {
			// The reader and the connection are released even when a read fails. The rebuild after
			// this block then happens only on success.
			if (reader != null) {
				reader.closeQuietly();
			}
			if (sb != null) {
				MainMidlet.getInstance().connections.closeConnection(sb);
			}}
        this.rebuild(true);
	}


	public Contact makeEntry(String jid, String displayName, int priority, String group, String imageMime, byte[] imageData) {


		return new Contact(jid, displayName, priority, group, imageMime, imageData);
	}

	public final String getLabel(Object k) throws Exception {

		return renderer.buildLabel((Contact)k);

	}

	public final Image getIcon(Object item) throws Exception {
      		return renderer.getIcon((Contact)item);
	}

	 public final Object findByName(String url) {
		for(int i=0;i<super.getItemCount2();i++) {Contact o=(Contact)super.getItem(i);if (o.jid.equals(url)) { return o;}}
		return null;
	}

	public final void disposeItem(Object item) {
		((Contact)item).clear();
	}

	/**
	 * With preferGroup, a non-null group is returned; otherwise the jid is returned. An unknown
	 * jid comes back as given.
	 */
	public final String getDisplayName(boolean preferGroup, String jid) {
		Contact entry = findEntry(jid);
		String label = jid;
		if (entry != null) {
			if (preferGroup && entry.group != null) {
				label = entry.group;
			} else {
				label = entry.jid;
			}
		}
		return label;
	}

	public ServiceList(SortedRecordEnumerator context, ContactHandler renderer, String name) {
		super("-", context);
		this.renderer = renderer;
		this.name = name;
	}

    public void dispose() {
         this.renderer=null;
		 this.name=null;
		super.dispose();
    }


	public final void rebuild(boolean l) throws Exception {
		super.clearItems(false);
		// Items are re-added in backing order, so the visible order follows insertion order in
		// entries.
		for (int i=0; i<entries.size(); i++) {
			Contact entry = (Contact)entries.elementAt(i);
			if (this.isVisible(entry)) {
				super.addItem(entry, false, -1);
			}
		}
		super.rebuild(l);
	}


    public final boolean isVisible(Contact entry) {
		// INVISIBLE entries are always hidden. hideSystem also hides UNAVAILABLE and dirty
		// entries, and filterUnknown shows only blocked ones. For example, with hideSystem on, an
		// UNAVAILABLE entry is hidden.
		return (
				(hideSystem == false || ((entry.availability != Contact.UNAVAILABLE) && entry.dirty != true)) &&
				(filterUnknown == false || entry.blocked) &&
				(entry.availability != Contact.INVISIBLE)
		) ;
	}

	public final void setHideSystem(boolean e) throws Exception {
		hideSystem = e;
		stale = true;
		this.refresh2(null);
	}

	public final void setFilterUnknown(boolean aF) throws Exception {
		filterUnknown = aF;
		stale = true;
		this.refresh2(null);
	}

	public final Contact findEntry(String jid) {
		for (int i=0; i<entries.size(); i++) {
			Contact entry = (Contact)entries.elementAt(i);
			if (entry.jid.equals(jid)) {
				return entry;
			}
		}
		return null;
	}


	public final void setResult(Contact n,int inResult, String alert) throws Exception {
		n.chatAvailability = inResult;
		n.statusText = alert;
		stale = true;
	}


	public final void setConnected(Contact n, boolean connected, boolean dirty) throws Exception {

		n.blockingMe = connected;
       if (dirty==false) {stale = true;return;}
		stale = updateEntry(n, ListPage.ACTION_SET) || stale;
	}

	public final void setVisibility(Contact jid, boolean inheritParent) throws Exception {

		if (inheritParent == true) {

			stale = true;

		}
		else {

			stale = updateEntry(jid, ListPage.ACTION_SET) || stale;
		}
	}

	public final void setHiddenFlag(Contact contactBean, boolean hidden) throws Exception {

		contactBean.dirty = hidden;

		stale = updateEntry(contactBean, ListPage.ACTION_SET) || stale;
	}

    public final void setStatus(Contact item, int availability, String statusMessage) throws Exception {
		// Visibility is compared before and after the change only under hideSystem. A shown entry
		// that becomes hidden is deleted from the view, and a hidden one that becomes shown is
		// appended.
		int displayMode = ListPage.ACTION_SET;
           if (hideSystem) {
			final boolean oldV = ((item.availability != Contact.UNAVAILABLE) && (item.availability != Contact.INVISIBLE))
								&& item.dirty != true && (item.blocked || filterUnknown == false);
			final boolean newV = ((availability != Contact.UNAVAILABLE) && (availability != Contact.INVISIBLE))
					            && item.dirty != true && (item.blocked || filterUnknown == false);


			if (oldV == true && newV == false) {
				displayMode = ListPage.ACTION_DELETE;
			}
			else if (oldV == false && newV == true) {

				displayMode = ListPage.ACTION_APPEND;
			}
		}
		 // Any status update marks the entry blocked and clears a pending subscription.
		 item.availability = availability; item.statusMessage = statusMessage; item.blocked = true;
		 if (item.subscriptionPending) {item.subscriptionPending=false;}


		stale = updateEntry(item, displayMode) || stale;
	}

    public final void setTarget(Contact s, Object e) throws Exception {
		if (s != null) {s.attachment = e;stale = updateEntry(s, ListPage.ACTION_SET) || stale;}
	}

	public final void setOrder(Contact item, int eventType) throws Exception {
		item.subscription = eventType; item.blocked = true;
		if (item.subscriptionPending) {item.subscriptionPending = false;}
		stale = updateEntry(item, ListPage.ACTION_SET) || stale;
	}

  	public final void setPinned(Contact item, boolean pending) throws Exception {
		item.subscriptionPending = pending; item.blocked = true;stale = updateEntry(item, ListPage.ACTION_SET) || stale;
	}

	public final void addEntry(Contact contactBean, int chatAvailability, String statusText) throws Exception {
		contactBean.chatAvailability=chatAvailability;
		contactBean.statusText = statusText;
		entries.addElement(contactBean);

		contactBean.blocked =true;
		stale = true;
		}


	/**
	 * Synchronized so that only one thread rebuilds and notifies at a time. stale is cleared only
	 * after both steps succeed.
	 */
	public final synchronized void refresh2(BackgroundTask2 task) throws Exception {
		if (stale) { this.rebuild(false); notifyListeners(task); stale = false; }
	}

	public final Vector filterBy(StringList re) {
		Vector collected = new Vector();
		int ri;

		 // Searches only the visible items, and results keep the visible order.
		 for(int i=0;i<super.getItemCount2();i++) {Contact v=(Contact)super.getItem(i); ri=re.indexOf(v.jid, 0);if (ri != -1)collected.addElement(v);
		}
		return collected;
	}


	public final boolean detachTarget(Object attachment) throws Exception {
		boolean updated = false;
		Contact v=null;
		// Matches by identity, and only among visible items.
		for(int i=0;i<super.getItemCount2();i++) {v=(Contact)super.getItem(i);if (v.attachment == attachment) {updated = true;v.attachment = null; stale = updateEntry(v, ListPage.ACTION_SET) || stale;}}



		return updated;
	}

	public final StringList subsetNames(int[] eventTypes) {
		StringList jids = new StringList();

		for (int i=0; i<eventTypes.length; i++) {

			// The given ints are indexes into the visible items, not into entries.
			jids.add(((Contact)super.getItem(eventTypes[i])).jid);
		}

		return jids;
	}

	public final StringList allNames() {
		StringList jids = new StringList();

		for (int i=0; i<super.getItemCount2(); i++) {

			jids.add(((Contact)super.getItem(i)).jid);
		}

		return jids;
	}

    public final void removeStale() {
		// With dirty set, every entry with priority -1 is removed first, using the same
		// restart-after-removal scan as applyState.
		if (this.dirty)
		{boolean running=true;
			while (running) {
			running=false;
			for (int q=0;q<entries.size();q++) {Contact v = (Contact)entries.elementAt(q); if (v.priority == -1) {entries.removeElementAt(q);v.clear();running=true;break;}}}}


		// Each remaining entry is reset to unavailable, unblocked and unsubscribed.
		for (int i=0; i<entries.size(); i++) {

			Contact item = (Contact)entries.elementAt(i);
			item.availability = Contact.UNAVAILABLE;
			item.statusMessage = null;
			item.blocked = false;
			item.dirty = false;
			item.chatAvailability = Contact.UNAVAILABLE;
			item.subscription = Contact.SUB_OFF;
			item.subscriptionPending = false;
		}

		stale = true;
	}

	public final int countMatching(boolean j, boolean f) {
		 int i=0;

		// Counts over the backing list. j demands blocked and f demands an availability other than
		// UNAVAILABLE. For example, countMatching(false, false) equals size().
		for (int n=0;n<size();n++) {Contact o = getEntry(n);
		if ( ((o.blocked == true) || (j == false)) && ( (f==false) || (o.availability != Contact.UNAVAILABLE)))
		{i++;}}

		return i;
	}

  public final int size() { return this.entries.size();}
  public final void removeAt(int index) {entries.removeElementAt(index);}
  public final void add(Object item) throws Exception {entries.addElement(item);}
  public final Contact getEntry(int i) { return (Contact)this.entries.elementAt(i);}
  /**
   * Indexes the visible items, unlike getEntry, which indexes entries.
   */
  public final Contact getBaseEntry(int i) {return (Contact)super.getItem(i);}
  public final void markDirty() {stale = true;}

  /**
   * Reads the entries again from the attached view (ListBase.refreshView, which calls applyState);
   * force runs the view's search even when it has results.
   */
  public final void refreshEntries(BackgroundTask2 task, boolean force) throws Exception {refreshView(task, force);}

  /**
   * Tells the list's listeners (the screens showing it) that it changed.
   */
  public final void syncEntries(BackgroundTask2 task) throws Exception {notifyListeners(task);}

	/**
	 * Returns whether a full rebuild is still needed, which is always true without a ListPage
	 * view. An entry already listed is patched in place. An unlisted one asks for a rebuild only
	 * if it should now be visible.
	 */
	public final boolean updateEntry(Contact v, int modAction) throws Exception {
		boolean pathV = true;
		int ca;
		if (!(this.style == null) && (this.style instanceof ListPage)) {
			if (modAction == ListPage.ACTION_SET || modAction == ListPage.ACTION_DELETE) {


				pathV = false;
				if ((ca=super.indexOf(v)) != -1) {
					if (modAction == ListPage.ACTION_SET) {
						final String tset = this.getLabel(v);
						if (!(tset == null)) {super.setItem(ca, tset, this.getIcon(v));}

						if (ca < getCount()) {((ListPage)this.style).updateItem(ca, modAction);}
					}
					else {

					   // The view is told about the row before it is removed, so the index still
					   // names that row.
					   if (ca < getCount())
					   { ((ListPage)this.style).updateItem(ca, modAction);
						}
						 super.removeItem(ca, false, true);
					}
				}
				else {
					pathV = this.isVisible(v);
				}
			}
			else {

				// APPEND adds the item at the end and tells the view about that last index.
				pathV = false;
				super.addItem(v, true, -1);

				((ListPage)this.style).updateItem(super.getItemCount2()-1, modAction);
			}
		}
		return pathV;
	}


	/**
	 * StreamMessageReader's name for findEntry.
	 */
	public final Contact findContact(String jid) {
		return findEntry(jid);
	}
}
