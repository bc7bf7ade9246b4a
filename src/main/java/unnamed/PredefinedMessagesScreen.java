package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.List;

/**
 * Predefined-messages list (screen 531). Opened to manage the messages, New and a selection open
 * the message editor (recordId) on a new or the selected message, and Delete removes the selected
 * ones. Opened with a message to fill, a selection copies the stored text into that message and
 * returns to the screen that opened the list.
 */
public final class PredefinedMessagesScreen
    extends FormScreen {

  private SelectionHolder message;
  private boolean manage;

  public PredefinedMessagesScreen(short returnId) {
    super(List.IMPLICIT, FormScreen.MODE_NEW, (short) 531, (short) 12384, (short) -1, (short) -1, returnId, (short) 529, true, false);

    super.setCommands((short) 12386, (short) -1, (short) -1, (short) -1,
                      (short) -1, (short) -1, (short) 12385, (short) -1,
                      (short) -1, (short) -1);
  }

  /**
   * editId is the editor a selection or New opens, returnId the screen Back and a pick return
   * to. Without a message the list manages the stored messages.
   */
  public final void open(short editId, short returnId, SelectionHolder message, boolean manage) {
    super.recordId = editId;
    super.errorCode = returnId;
    this.message = message;
    this.manage = manage;
  }

  /**
   * In pick mode a selection reads the stored message into the caller's message and returns.
   */
  public final boolean handleAction(BackgroundTask2 task, short action) throws Exception {
    if (action == FormScreen.ACTION_REFRESH && !this.manage && this.message != null) {
      int index = super.recordController.getResultIndex(super.commandHandler.getCurrentIndex());
      RecordBuffer buffer = super.recordStore.createBuffer();
      super.recordStore.getRecord(index, buffer);
      MessageBox.readMessageBody(buffer, this.message, false);
      buffer.closeQuietly();
      // The editor is not entered again on return (it left with showTitle off): it shows the text now.
      ((MessageEditForm) Navigator.loadScreen((short) 529)).update();
      super.allowMiddle = true;
      super.allowBottom = true;
      super.allowTop = true;
      MainMidlet.getInstance().registry.navigateTo(super.titleKey, super.errorCode);
      return true;
    }
    return false;
  }

  /**
   * New (cmdPrimary, shown while showBackCommand is set) and Delete are offered only when
   * managing: while picking, recordId is the caller's screen, not the editor.
   */
  public final void prepare(BackgroundTask2 task) throws Exception {
    super.showBackCommand = this.manage;
    super.removeCommand(super.cmdPrimary);
    super.removeCommand(super.cmdCancel);
    if (this.manage) {
      super.addCommand(super.cmdPrimary);
      super.addCommand(super.cmdCancel);
    }
  }

  /**
   * When managing, the editor (529) edits a stored message on its own: locked (Save, no
   * recipients), with no session; New starts from an empty message.
   */
  public final void fill(ItemForm target, boolean isNew) throws Exception {
    if (this.manage) {
      MessageEditForm editor = (MessageEditForm) target;
      editor.locked = true;
      editor.sourceScreen = null;
      editor.setContent(null, null, null);
      editor.modified = isNew;
      // Not embedded: the full-screen text box (537) edits the body with OK, Cancel and Clear.
      editor.setMode(editor.message.type, false);
    }
  }

  public final RecordQuery createStore() throws RecordStoreException {
    return (MessageBox) MainMidlet.getInstance().connections.getConnection(AppScreens.DEFAULT_MESSAGE_KEY, -1, true, -1);
  }

  public final IndexedRecordSet createView() {
    IndexedRecordSet view = new IndexedRecordSet(false, AppScreens.indexRange(), MessageBox.separator);
    view.model = AppScreens.instance;
    view.index = MessageContainer.TYPE_SERVICE;
    return view;
  }

  public final SortedRecordEnumerator createController(RecordQuery store) throws RecordStoreException {
    return ((MessageBox) store).getMessagesView(false);
  }

  public final void releaseResources() {
    super.releaseResources();
    this.message = null;
  }
}
