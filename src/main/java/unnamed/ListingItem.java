/*
 * List of chat messages belonging to a ChatSession, which formats each item and supplies its icon.
 * loadItem appends a message, capping the list outside tree mode. setOrder then moves the listing
 * in the session's room list and, when asked, refreshes the bookmark attachments that point to it
 * and the conversation view.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListingItem
        extends ListBase {
    public boolean loaded;
    private ChatSession owner;
    public int viewMode;
    public int index;
    private Bookmark sortMode;

    public final String describe(Object item) throws Exception {
        return (owner.conversationBuffer.formatMessage((Message2) item));
    }

    public final Image getIcon(Object item) throws Exception {
        return ChatEventHandler.getMessageIcon((Message2) item);
    }

    public final void disposeItem(Object item) {
        ((Message2) item).reset();
    }

    public final void loadItem(Message2 item, Task2 task2, boolean deleteOlder) throws Exception {

        // When viewMode is MODE_FLAT or anything but MODE_TREE and the size equals the MIM_STORE
        // setting (1000 passed as default), the item at index 0 is dropped first, so 1000 stays
        // 1000 after the insert.
        if ((viewMode == Bookmark.MODE_FLAT || viewMode != Bookmark.MODE_TREE)
                && super.size() == Prefs.settings.getValue(MessageDisplayBase.MIM_STORE, new Integer(1000)).intValue()) {
            super.removeAt(0, true, false);
        }

        super.insert(item, (viewMode != Bookmark.MODE_FLAT && viewMode != Bookmark.MODE_TREE), -1);
        loaded = true;
        // The order resets to 0 for deleteOlder or for the session's history listing; otherwise it
        // grows by one, so 4 becomes 5.
        setOrder((deleteOlder || (owner.historyRecord == this)) ? 0 : index + 1, true, true);
        onComplete(task2);
    }

    public ListingItem(ChatSession owner, int viewMode, Bookmark sortMode) {

        super(false, null);
        index = 0;
        loaded = false;
        this.sortMode = sortMode;
        this.viewMode = viewMode;
        this.owner = owner;
    }

    public final void setOrder(int order, boolean sort, boolean reflow) throws Exception {

        index = order;
        // After dispose owner is null, so setOrder then only records the index.
        if (owner != null) {
            owner.roomListWindow.sort(this, sort, true, sortMode);
            if (reflow) {
                for (int i = 0; i < owner.getSession().size(); i++) {
                    Attachment attachment = owner.getSession().itemAt(i);
                    if (attachment.target != null && attachment.target instanceof Bookmark) {
                        if (((Bookmark) (attachment.target)).listing == this) {
                            owner.getSession().refreshItem(attachment, attachment.target);
                        }
                    }
                }
                owner.conversationBuffer.refresh((Task2) null);
            }
        }

    }

    public final void dispose() {

        super.dispose();
        owner = null;
    }
}
