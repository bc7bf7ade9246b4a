/*
 * Edits one black list entry, held as a Pair, through the RecordTask item lifecycle. initModel
 * builds the single title field and prepareItem copies the Pair's key into it. On the save
 * command, initItem copies the field back into the key, sets the value to the source session's ID,
 * and the Pair is handed to the source's onPairData. bindItem and loadItem move the Pair to and
 * from a RecordBuffer through MessageBox, and openRecordStore opens the connection named by the
 * source's storeName.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

/**
 * Editor for a single black list entry, stored as a Pair: key is the entered title and value
 * is the source session's ID.
 */
public final class BlockedUserForm extends RecordTask implements ItemForm {

    /**
     * Created by initModel and nulled by release, so prepareItem and initItem need initModel to
     * have run first.
     */
    private SearchTextField titleField;
    /**
     * Owning session: it supplies the store name, the session ID written into each entry and the
     * screen IDs, and it receives the saved Pair.
     */
    private AbstractChatSession source;

    @Override
    public void initModel(BackgroundTask2 n, EditableForm control) throws RecordStoreException {
        this.titleField = new SearchTextField((short) 12420, null, 40, ValueType.STRING, false, null, null);

        control.append(this.titleField);
    }

    /**
     * Record layout is handled by MessageBox. The read and write sides must stay symmetric.
     */
    @Override
    public void bindItem(RecordBuffer b, Object o) {
        MessageBox.readBlackList(b, (Pair) o);
    }

    @Override
    public boolean loadItem(Object itemData, RecordBuffer destination) throws Exception {
        MessageBox.writeBlackList(destination, (Pair) itemData);

        return true;
    }

    @Override
    public void prepareItem(Object o, BackgroundTask2 n) {
        Pair item = (Pair) o;
        this.titleField.data.value = item.key;
    }

    @Override
    public void initItem(Object o) {
        Pair item = (Pair) o;
        item.key = (String) this.titleField.data.value;
        // The value is replaced from the session on every save, so any value the Pair held before
        // is not kept.
        item.value = this.source.getSessionId();
    }

    @Override
    public void saveItem(BackgroundTask2 n, Object o) {

    }

    @Override
    public void releaseItem(Object o) {
        Pair item = (Pair) o;
        item.clear();
    }

    @Override
    public void copyItem(Object source, Object destination) {
        Pair from = (Pair) source;
        Pair to = (Pair) destination;
        to.copyFrom(from);
    }

    @Override
    public Object createItemData() {
        return new Pair();
    }

    @Override
    public boolean onSubCommand(BackgroundTask2 n, short code) {
        return false;
    }

    @Override
    public boolean handleScreenCommand(ActionCommand cmd, Displayable d) {
        boolean handled = false;
        
        if (cmd == MainMidlet.getInstance().session.getSaveCommand()) {
            // When saveState returns false nothing is passed on and the command is reported as not
            // handled.
            if (saveState((short) 4)) {
                initItem(this.item);

                this.enabled = true;
                this.focusable = true;
                this.showTitle = true;

                try {
                    // Set before the call, so the save command counts as handled even when
                    // onPairData throws.
                    handled = true;

                    this.enabled = true;
                    // Any exception from the session is shown as an error under this task's id
                    // instead of being thrown to the caller.
                    this.source.onPairData(super.id, this.source.restoreScreenId, (Pair) this.item, -1, true);
                } catch (Exception e) {
                    MainMidlet.getInstance().registry.showError(super.id, e, null);
                }
            }
        }

        return handled;
    }

    @Override
    public RecordQuery openRecordStore() throws RecordStoreException {
        return MainMidlet.getInstance().connections.getConnection(
                this.source.storeName,
                -1, true, -1
        );
    }

    @Override
    public void release() {
        this.titleField = null;

        super.release();
    }

    public BlockedUserForm(AbstractChatSession source) {
        super(source.recordListScreenId, (short) 12419, false, true, true);

        this.source = source;
    }

    @Override
    public void resetView() {
        // The form is the task's only view, so it always sits at index 0.
        super.setView(this.form, 0);
    }

}
