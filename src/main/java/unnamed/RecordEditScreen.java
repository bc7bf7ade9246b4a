/*
 * Screen for one stored chat record. prepare reads the record chosen through onEventWithValue into
 * a MessageContainer and titles the screen from it; createStore, createView and createController
 * then build the list from that container's id and type. OK asks for confirmation through an
 * InfoScreen, and a successful answer runs ACTION_RESET_STORE, which deletes the records and
 * reattaches the item view.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.List;

public final class RecordEditScreen extends FormScreen implements ItemForm, ResultCallback {
    private MessageContainer note;
    /**
     * Record that prepare reads; only onEventWithValue sets it.
     */
    private int recordIndex;
    private boolean compactLayout = false;

    /**
     * Code 0 is the answer from the InfoScreen opened in handleCommand. Success runs
     * ACTION_RESET_STORE, any other answer navigates to screen 12 with titleKey, and other codes
     * go to the base class.
     */
    public final void onResult(boolean success, int code, Object data) {
        if (code == 0) {
            if (success) {
                this.showScreen(FormScreen.ACTION_RESET_STORE, true, (short) 10, (short) 532, (short) -1);
                return;
            }
            MainMidlet.getInstance().registry.navigateTo((short) 12, super.titleKey);
            return;
        }
        super.onResult(success, code, data);
    }

    public final void onEvent(short errorCode) throws Exception {
        super.errorCode = errorCode;
    }

    public final void onEventWithValue(short errorCode, int recordIndex) throws Exception {
        super.errorCode = errorCode;
        this.recordIndex = recordIndex;
    }

    public final void onEventWithData(short errorCode, Object data) throws Exception {
        super.errorCode = errorCode;
    }

    public RecordEditScreen(short screenId) {
        super(List.IMPLICIT, FormScreen.MODE_NEW, screenId, (short) 12273, (short) -1, (short) -1, (short) -1, (short) 530, true, true);
        super.setCommands((short) -1, (short) -1, (short) -1, (short) -1, (short) 12274, (short) -1, (short) 12396, (short) -1,
                (short) -1, (short) -1);
        super.setFitMode(true);
    }

    public final boolean handleAction(BackgroundTask2 task, short action) throws Exception {
        boolean handled = false;
        if (action == FormScreen.ACTION_REFRESH) {
            // Hands the note to screen 530 and returns false, so the action still counts as
            // unhandled.
            PresenceFormScreen form;
            (form = (PresenceFormScreen) Navigator.loadScreen((short) 530)).setPresence(note, false);
            form.busy = true;
            form.settings = null;
            handled = false;
        } else if (action == FormScreen.ACTION_RESET_STORE) {
            // Deletes the records in the underlying store, tells listeners, then reattaches the
            // item view so it shows the emptied store.
            super.recordStore.store.deleteAll();
            super.recordStore.notifyListeners(task);
            this.attachView(super.itemView, task);
            handled = true;
        }
        return handled;
    }

    public final void prepare(BackgroundTask2 task) throws Exception {
        // Reads the same USF_MC_KEY flag that PreferencesForm writes from its third media option;
        // true selects the small font.
        compactLayout = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_MC_KEY, App.FALSE);
        if (compactLayout) {
            this.font = DisplayCache.smallFont;
        } else {
            this.font = DisplayCache.mediumFont;
        }
        if (note == null) {
            note = new MessageContainer(null);
        }
        // Read the selected record into the note, then release the store.
        RecordQuery query;
        RecordBuffer buffer = (query = (MessageBox) MainMidlet.getInstance().connections.getConnection(AppScreens.RECENT_MAIN_KEY, -1, true, -1)).createBuffer();
        query.getRecord(recordIndex, buffer);
        MessageBox.readChat(buffer, note);
        // Buffer and connection are closed before the title is set, since the data already sits in
        // note.
        buffer.closeQuietly();
        MainMidlet.getInstance().connections.closeConnection(query);
        super.requestRefresh();
        super.setTitle(note.getDisplayText());
    }

    public final RecordQuery createStore() throws RecordStoreException {
        MessageBox box = null;
        // Returns null until prepare has created note.
        if (note != null) {
            box = (MessageBox) MainMidlet.getInstance().connections.getConnection(note.id, -1, true, -1);
        }
        return box;
    }

    public final IndexedRecordSet createView() {
        IndexedRecordSet view;
        view = new IndexedRecordSet(false, AppScreens.indexRange(), MessageBox.separator);
        view.model = AppScreens.instance;
        // Needs the note from prepare, since its type sets the index.
        view.index = note.type;
        return view;
    }

    public final SortedRecordEnumerator createController(RecordQuery query) {
        return ((MessageBox) query).getMessagesView(false);
    }

    public final boolean handleCommand(ActionCommand command) {
        boolean handled = false;
        if (command == super.cmdOk) {
            // Passes this screen and 0, matching the code that onResult checks.
            InfoScreen.openScreen((short) 12, super.titleKey, App.store.getString((short) 1049), null, this, 0, null);
            this.allowBottom = true;
            handled = true;
        }
        return handled;
    }

    public final void releaseResources() {
        if (note != null) {
            note.release();
        }
        note = null;
        super.releaseResources();
    }
}
