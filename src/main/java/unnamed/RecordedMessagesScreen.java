/*
 * Shows one of three recent-message boxes from MainMidlet's connections, chosen by mode, and opens
 * a follow-up screen for the selected record. In MODE_DEFAULT the record is decoded into a reused
 * MessageContainer and its type decides between screens 533 and 534; MODE_FIRST and MODE_SECOND
 * open the entry list form 538 with the record's result index and the mode. getRecordId() makes
 * the same choice as handleAction(), and showing in MODE_DEFAULT triggers a one-time refresh of
 * the main box.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.List;

public final class RecordedMessagesScreen
    extends FormScreen {

  /**
   * Reused for every decoded record; released and cleared in releaseResources() after the base
   * class.
   */
  private MessageContainer holder = new MessageContainer(null);
  public static int MODE_DEFAULT = 0;
  public static int MODE_FIRST = 1;
  public static int MODE_SECOND = 2;
  private int mode;
  /**
   * Set from USF_MC_KEY in prepare(), where it only picks the font.
   */
  private boolean hasRecords = false;

  public RecordedMessagesScreen(short titleKey,
                           short m,
                           short smallFont,
                           int pagedMode) {
    super(List.IMPLICIT, FormScreen.MODE_NEW, m, titleKey, (short) -1, (short) -1, smallFont, (short) 535, true, false);

    super.setCommands((short) -1, (short) -1, (short) -1, (short) -1,
                      (short) -1, (short) -1, (short) -1, (short) -1,
                      (short) -1, (short) -1);

    super.setFitMode(true);
    this.mode = pagedMode;
  }

  public final boolean handleAction(BackgroundTask2 worker,
                                    short action) throws Exception {
    boolean shown = false;
    if(action
       == FormScreen.ACTION_REFRESH) {
      // Any mode other than MODE_FIRST and MODE_SECOND takes the decoding path.
      if((this.mode != MODE_FIRST) && (this.mode != MODE_SECOND)) {
        // The cursor position is mapped through the controller to the record's logical id, which
        // is read into a buffer, decoded into holder, and the buffer closed.
        int logicalId = super.recordController.getResultIndex(this.
            commandHandler.getCurrentIndex());
        RecordBuffer buffer = this.recordStore.createBuffer();
        this.recordStore.getRecord(logicalId, buffer);
        MessageBox.readChat(buffer, this.holder);
        buffer.closeQuietly();
        // Both known types load their screen with this title as errorCode; only status entries
        // also navigate through the registry. Other types return false.
        if(this.holder.type
           == MessageContainer.TYPE_HISTORY) {
          super.allowBottom = true;
          super.allowMiddle = false;
          ((RecordedMessagesScreen) Navigator.
           loadScreen((short) 533)).errorCode =
              super.titleKey;
          shown = true;
        } else if(this.holder.type ==
                  MessageContainer.TYPE_STATUS) {
          super.allowBottom = true;
          super.allowMiddle = false;
          ((RecordedMessagesScreen) Navigator.
           loadScreen((short) 534)).errorCode =
              super.titleKey;
          MainMidlet.getInstance().registry.
              navigateTo(super.titleKey, (short) 534);
          shown = true;
        }
      } else {
        EntryListForm form = ((EntryListForm) Navigator.loadScreen((short) 538));
        // The form gets a null entry plus the result index and mode, and is then enabled.
        form.configure(this.titleKey, null, false,
                       super.recordController.getResultIndex(this.
            commandHandler.getCurrentIndex()),
                       this.mode);
        form.enabled = true;
        shown = true;
      }
    }
    return shown;
  }

  public final void onShow(BackgroundTask2 task) throws Exception {
    if((this.mode == MODE_DEFAULT)) {
      // The mccsmc-chk flag is set and persisted only after the refresh returns, so later showings
      // skip it.
      if(!AppEnvironment.settingsStore.getBoolean("mccsmc-chk", App.FALSE)) {
        MessageBox
            .refreshAll((MessageBox)
                        MainMidlet.getInstance().connections.
                        getConnection(AppScreens.RECENT_MAIN_KEY, -1,
                                      true, -1), null);
        AppEnvironment.settingsStore.putBoolean("mccsmc-chk", App.TRUE);
        AppEnvironment.settingsStore.save(true);
      }
    }
  }

  public final void prepare(BackgroundTask2 worker
                            ) throws Exception {
    this.hasRecords = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_MC_KEY,
            App.FALSE);
    if(this.mode != MODE_DEFAULT) {
      if(this.hasRecords) {
        super.font = DisplayCache.smallFont;
      } else {
        super.font = DisplayCache.mediumFont;
      }
    }
  }

  public final RecordQuery createStore() throws
      RecordStoreException {
    RecordQuery query = null;
    // MODE_DEFAULT uses the main box, MODE_FIRST the CT box, and any other value the CV box.
    if(this.mode == MODE_DEFAULT) {
      query = ((MessageBox) MainMidlet.getInstance().connections.
               getConnection(AppScreens.RECENT_MAIN_KEY, -1, true, -1));
    } else {
      if(this.mode == MODE_FIRST) {
        query = ((MessageBox) MainMidlet.getInstance().connections.
                 getConnection(AppScreens.RECENT_CT_KEY, -1, true, -1));
      } else {
        query = ((MessageBox) MainMidlet.getInstance().connections.
                 getConnection(AppScreens.RECENT_CV_KEY, -1, true, -1));
      }
    }
    return query;
  }

  public final IndexedRecordSet createView() {
    // Shows fields 0 to 4 of each record, split with the chat session's field separator.
    IndexedRecordSet view = new IndexedRecordSet(false, new int[] {
                                0, 1, 2, 3, 4},
                                AbstractChatSession.FIELD_SEPARATOR);
    view.model = AppScreens.instance;
    view.index = -1;
    return view;
  }

  public final SortedRecordEnumerator createController
      (RecordQuery store) throws RecordStoreException {
    // Does not use the store argument; it fetches the box again through createStore() and returns
    // its inbox view.
    return ((MessageBox) this.createStore()).getInboxView();
  }

  public final short getRecordId() throws Exception {
    // Same decoding and mapping as handleAction(): history gives 533, status 534, other types the
    // base id; non-default modes always give 538.
    if(this.mode == MODE_DEFAULT) {
      int logicalId = super.recordController.getResultIndex(this.
          commandHandler.getCurrentIndex());
      RecordBuffer buffer = this.recordStore.createBuffer();
      this.recordStore.getRecord(logicalId, buffer);
      MessageBox.readChat(buffer, this.holder);
      buffer.closeQuietly();
      if(this.holder.type ==
         MessageContainer.TYPE_HISTORY) {
        return 533;
      } else if(this.holder.type ==
                MessageContainer.TYPE_STATUS) {
        return 534;
      } else {
        return super.getRecordId();
      }
    } else {
      return 538;
    }
  }

  public final void releaseResources() {
    super.releaseResources();
    this.holder.release();
    this.holder = null;
  }
}
