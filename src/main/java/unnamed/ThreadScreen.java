/*
 * Shows a selection of member names for a chat session and offers a set of actions on them that
 * depends on the mode. When offline is false, the actions are labels in an exclusive choice list
 * under a status line. When offline is true, they become soft commands beside a multi-select list
 * of members. setParams supplies the mode, selection, title, return screen and current thread.
 * activate then calls buildMenu, which removes every command, rebuilds the view and adds only the
 * actions whose session and selection conditions hold. A chosen label reaches handleCommand, which
 * resolves the picked members and dispatches to the session, its store or another screen.
 * Confirmation dialogs call back into onResult.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class ThreadScreen extends FormPage
  implements ResultCallback, RecordCodec
{
  /**
   * Mode values that buildMenu compares against mode5 to pick which actions are offered; setParams
   * stores the chosen one.
   */
  public static int MODE_ROOT = 0;
  public static int MODE_FOLDER = 1;
  public static int MODE_SEARCH = 2;
  public static int MODE_OFFLINE = 3;
  public static int MODE_MODERATION = 4;
  /**
   * Session whose store, flags and screen ids drive every action; set by the constructor and set
   * to null by release.
   */
  private AbstractChatSession boardContext;
  /**
   * Screen id the page navigates to after most actions and on Back; set by setParams.
   */
  private short returnScreenId;
  /**
   * Holds one of the MODE_ values passed to setParams.
   */
  private int mode5;
  /**
   * Member names the page works on. The page owns the list, because setParams disposes the
   * previous list before taking a new one. buildMenu sorts it in place.
   */
  private StringList selection;
  private String title;
  /**
   * Carries the recipient list for save and export: save hands it to the contacts screen, and
   * export passes it to storeMessage.
   */
  public SelectionHolder messageBuffer = new SelectionHolder();
  /**
   * Profile or contact fields filled by readFields, both for export and for the contact form built
   * in onResult action 1.
   */
  public FormState formState2 = new FormState();
  /**
   * Recipient list for reply and forward; read also uploads through this same buffer.
   */
  public SelectionHolder selectionBuffer = new SelectionHolder();
  /**
   * Holds the file name, bytes and MIME type filled in by read.
   */
  public RequestPayload requestPayload = new RequestPayload();
  /**
   * Line above the action list that shows the joined names of the selection; it is only added in
   * the layout used when offline is false.
   */
  private StringItem statusItem;
  /**
   * Exclusive choice that lists action labels when offline is false; onFieldChanged reads the
   * chosen label from it.
   */
  private ChoiceField actionList;
  /**
   * Multi-select list of members shown when offline is true; handleCommand reads the picked
   * indices from it.
   */
  private ChoiceField threadList;
  /**
   * Chooses the layout. False puts actions into actionList. True turns them into soft commands and
   * shows threadList for picking members one by one.
   */
  private boolean offline = false;
  /**
   * Thread the selection belongs to, or null. Many actions, and the icons in refreshList, depend
   * on its type, parent and position.
   */
  private MessageContainer currentThread;
  /**
   * The commands are created in enter and matched by label in handleCommand. buildMenu removes all
   * of them first, so each rebuild starts from none.
   */
  private AppCommand backCommand;
  private AppCommand refreshCommand;
  private AppCommand replyCommand;
  private AppCommand forwardCommand;
  private AppCommand saveCommand;
  private AppCommand exportCommand;
  private AppCommand deleteCommand;
  private AppCommand subscribeCommand;
  private AppCommand renameCommand;
  private AppCommand newThreadCommand;
  private AppCommand hideCommand;
  private AppCommand showCommand;
  private AppCommand lockCommand;
  private AppCommand moveCommand;
  private AppCommand banCommand;
  private AppCommand approveCommand;
  private AppCommand rejectCommand;
  private AppCommand pinCommand;
  private AppCommand unpinCommand;
  private AppCommand searchCommand;
  private AppCommand closeCommand;
  private AppCommand enableCommand;
  private AppCommand disableCommand;
  private AppCommand lockOnCommand;
  private AppCommand lockOffCommand;
  private AppCommand showAllCommand;
  private AppCommand hideAllCommand;
  private AppCommand markReadCommand;
  private AppCommand markUnreadCommand;
  private AppCommand mergeCommand;

  /**
   * Takes length bytes from the stream as the upload payload. The MIME type is derived from the
   * name, and the payload is sent with selectionBuffer. AppScreens.currentPath is shared static
   * state, later handed to the reply dialog.
   */
  public final void read(String name, String path, DataInputStream stream, long length)
    throws Exception
  {
    AppScreens.currentPath = path;
    this.requestPayload.fileName = name;
    // The length is cast to int, so the whole payload must fit in one array. readFully blocks
    // until that many bytes arrive, and throws if the stream ends first.
    byte[] data = new byte[(int)length];
    stream.readFully(data);
    this.requestPayload.data = data;
    this.requestPayload.mimeType = MediaTypes.getMimeType(name, null);
    // The upload goes out with this page's id and the return screen id, alongside the buffers
    // filled above.
    this.boardContext.store.uploadMedia(this.selectionBuffer, null, this.requestPayload, this.id, this.returnScreenId);
  }

  /**
   * Writes nothing to the stream; only read carries data for this codec.
   */
  public final void write(String name, DataOutputStream stream)
    throws Exception
  {
  }

  /**
   * Callback from the InfoScreen confirmations that handleCommand opens. action is the code passed
   * there: 0 from lock with the name list, 1 from ban with the formatted name, and 2 or 3 from
   * approve or reject with the list. A declined dialog navigates to screen 12 with returnScreenId.
   */
  public final void onResult(boolean confirmed, int action, Object data)
  {
    if (confirmed)
      try
      {
        // Lock confirmed: the TWO_INDEX session gets the whole list through joinRoom. Other
        // sessions add the names one at a time.
        if (action == 0)
        {
          this.enabled = true;
          this.focusable = false;
          this.showTitle = true;
          if (this.boardContext.sessionIndex == AppScreens.TWO_INDEX)
          {
            this.boardContext.joinRoom((StringList)data, true, null, null, AbstractChatSession.REQUEST_CAPABILITIES, this.id, this.returnScreenId);
            return;
          }
          for (int i = 0; i < ((StringList)data).size(); i++)
            this.boardContext.addSelectedItem(((StringList)data).get(i), null, i == ((StringList)data).size() - 1, true);
          App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
          return;
        }
        // Ban confirmed: data is the formatted name. The contact, if one is stored, fills
        // formState2, and the form screen 544 opens with it.
        if (action == 1)
        {
          this.focusable = false;
          this.enabled = true;
          this.showTitle = false;
          // Cleared first so that fields from an earlier use of formState2 do not carry into this
          // form.
          this.formState2.clear();
          RecordQuery handle = null;
          RecordBuffer buffer = null;
          try
          {
            Contact entry;
            if ((entry = this.boardContext.getStore().findEntry((String)data)) != null)
            {
              // A priority other than -1 is used as a record id in the contacts store, and that
              // record's fields are read into formState2.
              if (entry.priority != -1)
              {
                // The connection and buffer opened here are closed in finally even when reading
                // fails. Errors while closing are swallowed, so they cannot hide the original
                // exception.
                handle = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.CONTACTS_KEY, -1, true, -1);
                buffer = handle.createBuffer();
                handle.getRecord(entry.priority, buffer);
                VCardViewScreen.readFields(buffer, this.formState2);
              }
              // The contact's group overrides whatever note the record supplied, and any stored
              // image replaces the media fields.
              if (entry.group != null)
                this.formState2.values[FormState.SLOT_NOTE] = entry.group;
              if (entry.imageMime != null)
              {
                this.formState2.mediaType = entry.imageMime;
                this.formState2.mediaData = entry.imageData;
              }
            }
            // The name is stored twice, under the session's recordIndex slot and as the detail
            // slot, whether or not a contact was found.
            this.formState2.setValue(this.boardContext.recordIndex, (String)data);
            this.formState2.values[FormState.SLOT_DETAIL] = (String)data;
            // The form receives the return screen and the filled state before setup binds it to
            // the session, and only then is it shown.
            FieldForm loader = (FieldForm)Navigator.loadScreen((short)544);
            loader.onEventWithData(this.returnScreenId, this.formState2);
            loader.setup(this.boardContext, true, true, false);
            App.getInstance().registry.navigateTo(this.id, (short)544);
          }
          finally
          {
            try
            {
              if (handle != null)
                App.getInstance().connections.closeConnection(handle);
              if (buffer != null)
                buffer.closeQuietly();
            }
            catch (Exception closeError)
            {
            }
          }
        }
        else if ((action == 2) || (action == 3))
        {
          this.enabled = true;
          this.focusable = false;
          this.showTitle = true;
          int answer;
          if (action == 2)
            answer = Contact.APPROVED;
          else
            answer = Contact.REJECTED;
          // Approve or reject confirmed: the whole list goes to onListItems in one call, with the
          // matching answer.
          this.boardContext.onListItems((StringList)data, true, answer, this.id, this.returnScreenId);
        }
      }
      catch (Exception error)
      {
        // Any failure in the confirmed branches is reported as an error on this page rather than
        // thrown to the dialog.
        App.getInstance().registry.showError(this.id, error, null);
      }
    else
      App.getInstance().registry.navigateTo((short)12, this.returnScreenId);
  }

  /**
   * The page takes its id from the session's threadScreenId. The default view starts with an empty
   * title, which activate replaces.
   */
  public ThreadScreen(AbstractChatSession boardContext)
  {
    super(boardContext.threadScreenId);
    this.boardContext = boardContext;
    this.defaultView = newTitledView("");
  }

  /**
   * No loading is needed before the page can be shown.
   */
  public final boolean isReady()
  {
    return true;
  }

  /**
   * Runs on entry. It builds the widgets and every command object, but only the session back
   * command is added here; the rest are added by buildMenu when activate runs.
   */
  public final void enter(BackgroundTask2 navigator)
    throws Exception
  {
    this.statusItem = new StringItem(null, null);
    // Because threadList uses VALUE_INDICES, its itemState.value is an int[] of picked positions,
    // which handleCommand casts and maps back into selection.
    this.threadList = new ChoiceField(Choice.MULTIPLE, (short)1034, FieldFlags.VALUE_INDICES, false, null, new ListScreen(false));
    this.threadList.setFitPolicy(Choice.TEXT_WRAP_ON);
    // Because actionList uses VALUE_LABEL, the chosen entry's text is what onFieldChanged compares
    // with the command labels.
    this.actionList = new ChoiceField(Choice.EXCLUSIVE, (short)12158, FieldFlags.VALUE_LABEL, true, null, new ListScreen(false));
    addCommand2(MainMidlet.getInstance().session.getBackCommand(), false);
    this.backCommand = new AppCommand((short)12105);
    this.refreshCommand = new AppCommand((short)12115);
    this.replyCommand = new AppCommand((short)12371);
    this.forwardCommand = new AppCommand((short)12381);
    this.saveCommand = new AppCommand((short)12358);
    this.exportCommand = new AppCommand((short)12359);
    this.deleteCommand = new AppCommand((short)12383);
    this.subscribeCommand = new AppCommand((short)12123);
    this.renameCommand = new AppCommand((short)12434);
    this.newThreadCommand = new AppCommand((short)12111);
    this.moveCommand = new AppCommand((short)12503);
    this.lockCommand = new AppCommand((short)12119);
    this.hideCommand = new AppCommand((short)12112);
    this.showCommand = new AppCommand((short)12113);
    this.banCommand = new AppCommand((short)12096);
    this.approveCommand = new AppCommand((short)12117);
    this.rejectCommand = new AppCommand((short)12118);
    this.pinCommand = new AppCommand((short)12355);
    this.unpinCommand = new AppCommand((short)12370);
    this.searchCommand = new AppCommand((short)12356);
    this.closeCommand = new AppCommand((short)12292);
    this.enableCommand = new AppCommand((short)12097);
    this.disableCommand = new AppCommand((short)12098);
    this.lockOnCommand = new AppCommand((short)12093);
    this.lockOffCommand = new AppCommand((short)12094);
    this.showAllCommand = new AppCommand((short)12099);
    this.hideAllCommand = new AppCommand((short)12100);
    this.markReadCommand = new AppCommand((short)12432);
    this.markUnreadCommand = new AppCommand((short)12433);
    this.mergeCommand = new AppCommand((short)12435);
    this.scrollable = false;
    super.show(true);
  }

  /**
   * Drops the widgets, commands, session and selection, and clears each buffer before nulling it.
   * enter rebuilds the widgets and commands for a later use.
   */
  public final void release()
  {
    this.statusItem = null;
    this.closeCommand = null;
    this.actionList = null;
    this.selection = null;
    this.boardContext = null;
    this.backCommand = null;
    this.refreshCommand = null;
    this.replyCommand = null;
    this.forwardCommand = null;
    this.saveCommand = null;
    this.exportCommand = null;
    this.renameCommand = null;
    this.newThreadCommand = null;
    this.moveCommand = null;
    this.lockCommand = null;
    this.hideCommand = null;
    this.showCommand = null;
    this.banCommand = null;
    this.approveCommand = null;
    this.rejectCommand = null;
    this.pinCommand = null;
    this.unpinCommand = null;
    this.searchCommand = null;
    this.mergeCommand = null;
    this.deleteCommand = null;
    this.enableCommand = null;
    this.disableCommand = null;
    this.lockOnCommand = null;
    this.lockOffCommand = null;
    this.showAllCommand = null;
    this.hideAllCommand = null;
    this.threadList = null;
    this.boardContext = null;
    this.messageBuffer.clear();
    this.messageBuffer = null;
    this.selectionBuffer.clear();
    this.selectionBuffer = null;
    this.requestPayload.clear();
    this.requestPayload = null;
    this.formState2.clear();
    this.formState2 = null;
    super.release();
  }

  /**
   * Runs each time the page becomes current: it applies the title from setParams, rebuilds the
   * menu, and resets the three display flags. The handlers set those flags to true before
   * navigating away.
   */
  public final void activate(BackgroundTask2 navigator)
    throws Exception
  {
    setTitle(this.title);
    buildMenu(navigator);
    this.enabled = false;
    this.focusable = false;
    this.showTitle = false;
  }

  /**
   * Rebuilds threadList with an icon and a status for each member, but only when the change
   * concerns the current thread. That means the thread itself, its parent, or, for a normal
   * thread, an item among its members. skip, or having no current thread, makes the call do
   * nothing.
   */
  public final void refreshList(BackgroundTask2 navigator, MessageContainer thread, String item, boolean skip)
    throws Exception
  {
    if (skip)
      return;
    if (this.currentThread == null)
      return;
    // For example, a change to the parent of an open sub-thread redraws the list. A change to an
    // unrelated thread with item null leaves the list as it is.
    if ((thread == this.currentThread) || ((this.currentThread.parent != null) && (this.currentThread.parent == thread)) || ((item != null) && (this.currentThread.type == MessageContainer.TYPE_NORMAL) && (this.currentThread.members.indexOf(item, 0) != -1)))
    {
      ((ListScreen)this.threadList.owner).clear();
      // Rows follow the order of selection, so row i of threadList maps back to selection.get(i)
      // in handleCommand.
      for (int i = 0; i < this.selection.size(); i++)
      {
        int ignored = 0;
        boolean blocking = false;
        StringBuffer suffix = new StringBuffer("");
        String status = null;
        int presence = -1;
        int dirty = 0;
        // In a private thread, presence and status come from the thread's attribute array, keyed
        // by the member name.
        if (this.currentThread.type == MessageContainer.TYPE_PRIVATE)
        {
          Object[] attributes;
          if ((attributes = (Object[])this.currentThread.attributes.get(this.selection.get(i))) != null)
          {
            if (attributes[MessageContainer.STYLE_NONE] != null)
              presence = ((Integer)attributes[MessageContainer.STYLE_NONE]).intValue();
            status = (String)attributes[MessageContainer.STYLE_BOLD];
          }
        }
        else
        {
          // Otherwise the contact store is tried first; it also supplies the dirty, ignored and
          // blocking marks.
          Contact entry;
          if ((entry = this.boardContext.getStore().findEntry(this.selection.get(i))) != null)
          {
            presence = entry.availability;
            status = entry.statusMessage;
            if (entry.dirty)
              dirty = 1;
            ignored = this.boardContext.indexOfIgnored(entry.jid) != -1 ? 1 : 0;
            blocking = entry.blockingMe;
          }
          else if (this.currentThread.parent != null)
          {
            if ((this.currentThread.parent.edited) && (this.currentThread.parent.locked))
            {
              if (this.currentThread.parent.type == MessageContainer.TYPE_PRIVATE)
              {
                Object[] attributes;
                if ((attributes = (Object[])this.currentThread.parent.attributes.get(this.boardContext.formatNick(this.selection.get(i)))) != null)
                {
                  if (attributes[MessageContainer.STYLE_NONE] != null)
                    presence = ((Integer)attributes[MessageContainer.STYLE_NONE]).intValue();
                  status = (String)attributes[MessageContainer.STYLE_BOLD];
                }
                else
                {
                  presence = Contact.UNAVAILABLE;
                }
              }
            }
            else
              presence = Contact.UNAVAILABLE;
          }
        }
        // Presence picks the icon, and -1 or any unknown value falls back to the last one. The
        // dirty and ignored marks then override it in that order, so ignored wins when both hold.
        Image image;
        if (presence == Contact.AVAILABLE)
          image = ImageLoader.getCachedImage((short)12250);
        else if (presence == Contact.UNAVAILABLE)
          image = ImageLoader.getCachedImage((short)12251);
        else if (presence == Contact.BUSY)
          image = ImageLoader.getCachedImage((short)12252);
        else if (presence == Contact.ABSENT)
          image = ImageLoader.getCachedImage((short)12253);
        else if (presence == Contact.PRESENCE_AWAY)
          image = ImageLoader.getCachedImage((short)12264);
        else
          image = ImageLoader.getCachedImage((short)12262);
        if (dirty == 1)
          image = ImageLoader.getCachedImage((short)1124);
        if (ignored == 1)
          image = ImageLoader.getCachedImage((short)12255);
        // A member who is blocking gets a fixed resource string as status. A row reads name, or
        // name[status]; for example, status "busy" gives name[busy].
        if (blocking)
          status = App.store.getString((short)12257);
        ((ListScreen)this.threadList.owner).appendItem(status == null ? new StringBuffer().append(this.selection.get(i)).append(suffix.toString()).toString() : new StringBuffer().append(this.selection.get(i)).append("[").append(status).append("]").append(suffix.toString()).toString(), image);
      }
      // Both load calls run after the rows are filled, the same pair buildMenu uses for
      // actionList.
      this.threadList.load(navigator, true);
      this.threadList.loadWithFlags(navigator, true, false);
    }
  }

  /**
   * Puts an action wherever the current layout shows actions: as a label in actionList when
   * offline is false, otherwise as a soft command. handleCommand matches by label, so two commands
   * sharing a label could not be told apart.
   */
  private void addCommand3(ActionCommand command)
  {
    if (!this.offline)
    {
      ((ListScreen)this.actionList.owner).appendLabel(command.getLabel());
      return;
    }
    super.addCommand2(command, true);
  }

  /**
   * First removes every command and empties the view and action list, so repeated activation never
   * duplicates entries. It then rebuilds the layout and adds actions by mode, session state and
   * selection size, and finally loads actionList.
   */
  private void buildMenu(BackgroundTask2 navigator)
    throws Exception
  {
    super.removeCommand2(this.backCommand, true);
    super.removeCommand2(this.refreshCommand, true);
    super.removeCommand2(this.replyCommand, true);
    super.removeCommand2(this.forwardCommand, true);
    super.removeCommand2(this.saveCommand, true);
    super.removeCommand2(this.exportCommand, true);
    super.removeCommand2(this.deleteCommand, true);
    super.removeCommand2(this.subscribeCommand, true);
    super.removeCommand2(this.renameCommand, true);
    super.removeCommand2(this.closeCommand, true);
    super.removeCommand2(this.newThreadCommand, true);
    super.removeCommand2(this.moveCommand, true);
    super.removeCommand2(this.hideCommand, true);
    super.removeCommand2(this.lockCommand, true);
    super.removeCommand2(this.showCommand, true);
    super.removeCommand2(this.banCommand, true);
    super.removeCommand2(this.approveCommand, true);
    super.removeCommand2(this.rejectCommand, true);
    super.removeCommand2(this.pinCommand, true);
    super.removeCommand2(this.unpinCommand, true);
    super.removeCommand2(this.searchCommand, true);
    super.removeCommand2(this.enableCommand, true);
    super.removeCommand2(this.disableCommand, true);
    super.removeCommand2(this.lockOnCommand, true);
    super.removeCommand2(this.lockOffCommand, true);
    super.removeCommand2(this.showAllCommand, true);
    super.removeCommand2(this.hideAllCommand, true);
    super.removeCommand2(this.markReadCommand, true);
    super.removeCommand2(this.markUnreadCommand, true);
    super.removeCommand2(this.mergeCommand, true);
    super.getCurrentView().clearItems();
    ((ListScreen)this.actionList.owner).clear();
    // Sorting here fixes the order used by both the status names and the threadList rows until
    // setParams replaces the list.
    if (this.selection != null)
      this.selection.sort(0, null);
    if (!this.offline)
    {
      // Back becomes the first entry of actionList; onFieldChanged treats its label as navigation
      // rather than as an action.
      addCommand3(MainMidlet.getInstance().session.getBackCommand());
      super.getCurrentView().append(this.statusItem);
      super.getCurrentView().append(this.actionList);
      String names = "";
      // Names are shown only for a non-empty selection outside MODE_OFFLINE. Without a connection
      // the raw names are joined; with one, display names are joined, e.g. two names give "a,b"
      // after the resource prefix.
      if ((this.selection != null) && (this.selection.size() != 0) && (this.mode5 != MODE_OFFLINE))
      {
        if (!this.boardContext.connected)
        {
          names = this.selection.join(",", false);
        }
        else
        {
          StringList keys = new StringList();
          for (int i = 0; i < this.selection.size(); i++)
            keys.add(this.boardContext.getStore().getDisplayName(true, this.selection.get(i)));
          names = keys.join(",", false);
          keys.dispose();
        }
      }
      if (names.length() != 0)
        this.statusItem.setText(new StringBuffer().append(App.store.getString((short)12431)).append(names).toString());
      else
        this.statusItem.setText("");
    }
    else
    {
      super.getCurrentView().append(this.threadList);
      refreshList(navigator, this.currentThread, null, false);
    }
    if (this.mode5 == MODE_ROOT)
    {
      if (this.boardContext.sessionReady)
      {
        // userThread is 1 when the open thread sits at MAP_SECONDARY. That hides refresh, rename,
        // subscribe, reply, forward, save and delete.
        int userThread = (this.currentThread != null) && (this.currentThread.position == AbstractChatSession.MAP_SECONDARY) ? 1 : 0;
        if ((isSelectionAllowed(true, true)) && (userThread == 0))
          addCommand3(this.refreshCommand);
        if ((this.currentThread != null) && (this.currentThread.type != MessageContainer.TYPE_NORMAL))
          addCommand3(this.backCommand);
        if ((this.currentThread != null) && (this.currentThread.type == MessageContainer.TYPE_PRIVATE) && (userThread == 0))
          addCommand3(this.renameCommand);
        // Subscribe is offered only when no thread is open.
        if ((this.currentThread == null) && (isSelectionAllowed(true, true)) && (userThread == 0))
          addCommand3(this.subscribeCommand);
        // The ONE_INDEX session allows several names for reply, forward and save; the others need
        // exactly one. handleCommand checks the same rule again.
        if ((this.boardContext.autoSave) && (isSelectionAllowed(true, this.boardContext.sessionIndex == AppScreens.ONE_INDEX)) && (userThread == 0))
        {
          if (App.getInstance().controller != null)
            addCommand3(this.replyCommand);
          addCommand3(this.forwardCommand);
          addCommand3(this.saveCommand);
        }
        if ((this.boardContext.sessionIndex == AppScreens.TWO_INDEX) && (isSelectionAllowed(true, true)) && (userThread == 0))
          addCommand3(this.deleteCommand);
        if ((this.boardContext.sessionIndex == AppScreens.ONE_INDEX) && (isSelectionAllowed(true, true)))
          addCommand3(this.exportCommand);
      }
      else if ((this.boardContext.sessionIndex == AppScreens.TWO_INDEX) && (isSelectionAllowed(true, true)))
      {
        // While the session is not ready, a TWO_INDEX session still offers refresh for a non-empty
        // selection.
        addCommand3(this.refreshCommand);
      }
    }
    else if (this.mode5 == MODE_FOLDER)
    {
      if (this.boardContext.sessionReady)
      {
        if (this.boardContext.sessionIndex == AppScreens.TWO_INDEX)
        {
          addCommand3(this.newThreadCommand);
          // Approve, reject, lock and move are offered only with no thread open and a non-empty
          // selection. Inside a private thread, ban is offered instead.
          if ((this.currentThread == null) && (isSelectionAllowed(true, true)))
          {
            addCommand3(this.approveCommand);
            addCommand3(this.rejectCommand);
            addCommand3(this.lockCommand);
            addCommand3(this.moveCommand);
          }
          else if ((this.currentThread != null) && (this.currentThread.type == MessageContainer.TYPE_PRIVATE))
          {
            addCommand3(this.banCommand);
          }
        }
        // Hide and show need exactly one member. Which one appears depends on whether the first
        // name is already on the ignored list.
        if ((this.boardContext.sessionIndex != AppScreens.ONE_INDEX) && (isSelectionAllowed(true, false)))
        {
          if (this.boardContext.indexOfIgnored(this.selection.get(0)) != -1)
            addCommand3(this.showCommand);
          else
            addCommand3(this.hideCommand);
        }
      }
      // The ONE_INDEX actions are added whether or not the session is ready.
      if (this.boardContext.sessionIndex == AppScreens.ONE_INDEX)
      {
        if (isSelectionAllowed(true, false))
          addCommand3(this.banCommand);
        if ((this.currentThread == null) && (isSelectionAllowed(true, true)))
          addCommand3(this.lockCommand);
        if (isSelectionAllowed(true, false))
        {
          if (this.boardContext.indexOfIgnored(this.selection.get(0)) != -1)
            addCommand3(this.showCommand);
          else
            addCommand3(this.hideCommand);
        }
      }
    }
    else if (this.mode5 == MODE_SEARCH)
    {
      // Pin and unpin appear only at the top level of a ready TWO_INDEX session; search also needs
      // a selection.
      if ((this.currentThread == null) && (this.boardContext.sessionReady) && (this.boardContext.sessionIndex == AppScreens.TWO_INDEX))
      {
        addCommand3(this.pinCommand);
        addCommand3(this.unpinCommand);
      }
      if ((this.boardContext.sessionReady) && (this.boardContext.sessionIndex == AppScreens.TWO_INDEX) && (isSelectionAllowed(true, true)))
        addCommand3(this.searchCommand);
    }
    else if (this.mode5 == MODE_OFFLINE)
    {
      // Each pair here is a toggle that offers the command flipping the current setting. For
      // example, hideSystem true offers enable, whose handler sets it to false.
      UserListScreen settings = (UserListScreen)Navigator.loadScreen(this.boardContext.chatScreenId);
      if (settings.listType == List.MULTIPLE)
        addCommand3(this.markUnreadCommand);
      else
        addCommand3(this.markReadCommand);
      if (this.boardContext.sessionIndex == AppScreens.TWO_INDEX)
      {
        // filterUnknown true offers lockOnCommand, whose handler sets it to false; false offers
        // lockOffCommand, which sets it to true.
        if (this.boardContext.getStore().filterUnknown)
          addCommand3(this.lockOnCommand);
        else
          addCommand3(this.lockOffCommand);
      }
      if (this.boardContext.getStore().hideSystem)
        addCommand3(this.enableCommand);
      else
        addCommand3(this.disableCommand);
      // disposed true offers hideAll, which sets it to false; false offers showAll, which sets it
      // to true.
      if (this.boardContext.disposed)
        addCommand3(this.hideAllCommand);
      else
        addCommand3(this.showAllCommand);
    }
    // Clearing itemState.value after loading leaves no label chosen from a previous visit.
    this.actionList.load(navigator, true);
    this.actionList.loadWithFlags(navigator, true, false);
    this.actionList.itemState.value = null;
    if ((this.currentThread != null) && (this.threadList.owner.getSelectedIndex() == 1))
      this.threadList.selectIndex(0);
    // MODE_MODERATION adds a colon and threadList's selected index to the title, e.g. a title T
    // with index 0 becomes "T:0".
    if (this.mode5 == MODE_MODERATION)
    {
      setTitle(new StringBuffer().append(this.title).append(":").append(this.threadList.owner.getSelectedIndex()).toString());
      if (this.currentThread != null)
        addCommand3(this.closeCommand);
      // Merge is offered only in a private thread whose fromName equals "moderator" in any letter
      // case.
      if ((this.currentThread != null) && (this.currentThread.type == MessageContainer.TYPE_PRIVATE) && (this.currentThread.fromName != null) && (this.currentThread.fromName.toLowerCase().equals("moderator")))
        addCommand3(this.mergeCommand);
      if ((this.boardContext.sessionReady) && (this.boardContext.sessionIndex == AppScreens.TWO_INDEX) && (isSelectionAllowed(true, true)))
        addCommand3(this.searchCommand);
    }
  }

  /**
   * A current thread with a parent can be acted on only when that parent is both locked and
   * edited; otherwise this throws with a resource message. Having no thread, or a thread with no
   * parent, passes.
   */
  private void validateSelection()
    throws Exception
  {
    if ((this.currentThread != null) && (this.currentThread.parent != null) && ((!this.currentThread.parent.locked) || (!this.currentThread.parent.edited)))
      throw new Exception(App.store.getString((short)12458));
  }

  /**
   * A null or empty list always fails. With allowMultiple false, more than one name fails as well;
   * for example, two names for rename give the second message. The exception surfaces through
   * showErrorAt.
   */
  private static void checkSelection(StringList list, boolean allowMultiple)
    throws Exception
  {
    if ((list == null) || (list.size() == 0))
      throw new Exception(App.store.getString((short)12060));
    if ((!allowMultiple) && (list.size() > 1))
      throw new Exception(App.store.getString((short)12065));
  }

  /**
   * Decides whether buildMenu offers an action. In the offline layout it is always true, because
   * members are picked later and checkSelection tests them then. Otherwise, for example, two names
   * with allowMultiple false give false.
   */
  private boolean isSelectionAllowed(boolean required, boolean allowMultiple)
    throws Exception
  {
    boolean allowed = true;
    if (!this.offline)
    {
      int empty = 0;
      int multiple = 0;
      if ((this.selection == null) || (this.selection.size() == 0))
        empty = 1;
      if ((this.selection != null) && (this.selection.size() > 1))
        multiple = 1;
      if (required)
        if (empty == 1)
          allowed = false;
        else if ((!allowMultiple) && (multiple == 1))
          allowed = false;
    }
    return allowed;
  }

  public final void resetView()
  {
    super.setView(super.getCurrentView(), 0);
  }

  /**
   * Must run before activate, because buildMenu reads every field set here. The previous selection
   * is disposed; the new list is kept by reference and is disposed by the next setParams call.
   */
  public final void setParams(boolean offline, short returnScreenId, String title, int mode, StringList selection, MessageContainer currentThread)
  {
    this.offline = offline;
    this.mode5 = mode;
    if (this.selection != null)
      this.selection.dispose();
    this.selection = null;
    this.selection = selection;
    this.returnScreenId = returnScreenId;
    this.title = title;
    this.currentThread = currentThread;
  }

  /**
   * In the offline layout, the list is rebuilt from the threadList picks, each name turned into an
   * address; otherwise it is selection itself. The label then selects one action. Most actions run
   * checkSelection and validateSelection before calling the session, its store or another screen.
   */
  private void handleCommand(String label)
    throws Exception
  {
    StringList list = this.selection;
    if (this.offline)
    {
      list = new StringList();
      // After requestRefresh, itemState.value is read as an int[] of picked indices into
      // selection.
      this.threadList.requestRefresh();
      int[] selected = (int[])this.threadList.itemState.value;
      int needsPath = 0;
      // For these eight actions, each picked member in a private thread must have an address in
      // STYLE_ITALIC. The first member without one triggers a message naming it, and the whole
      // command stops.
      if ((label.equals(this.replyCommand.getLabel())) || (label.equals(this.forwardCommand.getLabel())) || (label.equals(this.refreshCommand.getLabel())) || (label.equals(this.saveCommand.getLabel())) || (label.equals(this.banCommand.getLabel())) || (label.equals(this.hideCommand.getLabel())) || (label.equals(this.showCommand.getLabel())) || (label.equals(this.deleteCommand.getLabel())))
        needsPath = 1;
      for (int j = 0; j < selected.length; j++)
      {
        String member = this.selection.get(selected[j]);
        // When a private-thread member has no address to use, the name is qualified by the thread
        // id; for example, thread id "room" and member "m1" give "room/m1".
        if (this.currentThread.type == MessageContainer.TYPE_PRIVATE)
        {
          Object[] attributes;
          if (needsPath == 1)
          {
            if (((attributes = (Object[])this.currentThread.attributes.get(member)) == null) || ((attributes != null) && (attributes[MessageContainer.STYLE_ITALIC] == null)))
            {
              MainMidlet.getInstance().registry.showMessage(this.id, new StringBuffer().append(member).append(App.store.getString((short)12455)).toString(), null);
              return;
            }
            member = (String)attributes[MessageContainer.STYLE_ITALIC];
          }
          else if (label.equals(this.searchCommand.getLabel()))
          {
            if (((attributes = (Object[])this.currentThread.attributes.get(member)) != null) && (attributes[MessageContainer.STYLE_ITALIC] != null))
            {
              member = this.boardContext.formatStatus((String)attributes[MessageContainer.STYLE_ITALIC]);
            }
            else
            {
              member = new StringBuffer().append(this.currentThread.id).append("/").append(member).toString();
            }
          }
          else if (this.currentThread.position == AbstractChatSession.MAP_PRIMARY)
          {
            member = new StringBuffer().append(this.currentThread.id).append("/").append(member).toString();
          }
          else if (((attributes = (Object[])this.currentThread.attributes.get(member)) != null) && (attributes[MessageContainer.STYLE_ITALIC] != null) && (label.equals(this.backCommand.getLabel())))
          {
            member = (String)attributes[MessageContainer.STYLE_ITALIC];
          }
          else
          {
            member = new StringBuffer().append(this.currentThread.id).append("/").append(member).toString();
          }
        }
        else
        {
          // Outside private threads, the ONE_INDEX session needs a stored contact for each name.
          // An unknown name shows a message and stops the command.
          Contact entry;
          if (((entry = this.boardContext.getStore().findEntry(member)) == null) && (this.boardContext.sessionIndex == AppScreens.ONE_INDEX))
          {
            MainMidlet.getInstance().registry.showMessage(this.id, new StringBuffer().append(App.store.getString((short)12003)).append(member).toString(), null);
            return;
          }
          // With no contact in a sub-thread of a private parent, these eight actions take the
          // address from the parent's attributes under the formatNick name; a missing address
          // shows a message and stops.
          if ((entry == null) && (needsPath == 1) && (this.currentThread.parent != null) && (this.currentThread.parent.type == MessageContainer.TYPE_PRIVATE))
          {
            Object[] attributes;
            if (((attributes = (Object[])this.currentThread.parent.attributes.get(this.boardContext.formatNick(member))) == null) || ((attributes != null) && (attributes[MessageContainer.STYLE_ITALIC] == null)))
            {
              MainMidlet.getInstance().registry.showMessage(this.id, new StringBuffer().append(App.store.getString((short)12457)).append(member).toString(), null);
              return;
            }
            member = (String)attributes[MessageContainer.STYLE_ITALIC];
          }
        }
        // Only non-null results are added, so the list can be shorter than the picks.
        if (member != null)
          list.add(member);
      }
    }
    // Back applies the selection through the store. The target is the chat screen, or the entry
    // list when a thread is open, and the ONE_INDEX session accepts several names.
    if (label.equals(this.backCommand.getLabel()))
    {
      short target = this.boardContext.chatScreenId;
      if (this.currentThread != null)
        target = this.boardContext.entryListScreenId;
      checkSelection(list, this.boardContext.sessionIndex == AppScreens.ONE_INDEX);
      validateSelection();
      this.boardContext.store.applySelection(list, this.id, target, this.currentThread);
      return;
    }
    // Rename needs exactly one name. It writes the name's key and a colon into the entry form's
    // input field, then returns to returnScreenId.
    if (label.equals(this.renameCommand.getLabel()))
    {
      checkSelection(list, false);
      validateSelection();
      EntryListForm chat = (EntryListForm)Navigator.loadScreen(this.boardContext.entryListScreenId);
      chat.inputField.setString(new StringBuffer().append(this.boardContext.keyOf(list.get(0))).append(":").toString());
      App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
      return;
    }
    // Subscribe opens the bookmark screen in MAP_PRIMARY with a generated room name and the whole
    // list.
    if (label.equals(this.subscribeCommand.getLabel()))
    {
      checkSelection(list, true);
      validateSelection();
      ConfigScreen configScreen = (ConfigScreen)Navigator.loadScreen(this.boardContext.bookmarkScreenId);
      DateTime confId = new DateTime();
      // The room name joins "conf_", the user id, and the hour, minute and second from DateTime,
      // with no separators.
      String roomName = new StringBuffer().append("conf_").append(this.boardContext.getUserId()).append(confId.getHour()).append(confId.getMinute()).append(confId.getSecond()).toString();
      configScreen.setArguments(AbstractChatSession.MAP_PRIMARY, this.id, null, roomName, list);
      MainMidlet.getInstance().registry.navigateTo(this.id, this.boardContext.bookmarkScreenId);
      return;
    }
    if (label.equals(this.deleteCommand.getLabel()))
    {
      // Delete accepts several names and hands them to onListChanged without a dialog.
      checkSelection(list, true);
      validateSelection();
      this.boardContext.onListChanged(list, this.id, this.returnScreenId);
      return;
    }
    if (label.equals(this.refreshCommand.getLabel()))
    {
      // If allowSelection passes, a ready session gets the description field dialog and one that
      // is not ready gets the alias field dialog. If it fails, nothing further happens.
      checkSelection(list, true);
      validateSelection();
      if (this.boardContext.store.allowSelection(list, this.id, false))
      {
        if (this.boardContext.sessionReady)
        {
          this.boardContext.store.showFieldDialog(this.boardContext.store.descriptionField, list, this.id, this.returnScreenId, null, false);
          return;
        }
        this.boardContext.store.showFieldDialog(this.boardContext.store.aliasField, list, this.id, this.returnScreenId, null, false);
        return;
      }
    }
    else if (label.equals(this.replyCommand.getLabel()))
    {
      // The ONE_INDEX session accepts several names; other sessions accept exactly one, matching
      // what buildMenu offered.
      checkSelection(list, this.boardContext.sessionIndex == AppScreens.ONE_INDEX);
      validateSelection();
      this.selectionBuffer.recipientList = list;
      if (this.boardContext.store.allowSelection(list, this.id, true))
      {
        // buildMenu offers reply only when the controller is set, because it is used here. The
        // dialog receives AppScreens.currentPath, which read() updates. read() uploads with
        // selectionBuffer, which now holds this list.
        MainMidlet.getInstance().controller.sendMessage(0, this.id, (short)548, (short)549, this.returnScreenId, null, AppScreens.currentPath, null, App.store.getString((short)12387), App.store.getString((short)12388), true, this);
        return;
      }
    }
    else if (label.equals(this.forwardCommand.getLabel()))
    {
      // Forward opens the download page 540 with selectionBuffer holding the recipients.
      checkSelection(list, this.boardContext.sessionIndex == AppScreens.ONE_INDEX);
      validateSelection();
      if (this.boardContext.store.allowSelection(list, this.id, true))
      {
        this.selectionBuffer.recipientList = list;
        ((DownloadPage)Navigator.loadScreen((short)540)).init(this.returnScreenId, this.boardContext, this.selectionBuffer);
        App.getInstance().registry.navigateTo(this.id, (short)540);
        return;
      }
    }
    else if (label.equals(this.saveCommand.getLabel()))
    {
      // Save uses the same size rule, and passes the list to the contacts screen 546 through
      // messageBuffer.
      checkSelection(list, this.boardContext.sessionIndex == AppScreens.ONE_INDEX);
      validateSelection();
      if (this.boardContext.store.allowSelection(list, this.id, true))
      {
        this.messageBuffer.recipientList = list;
        this.focusable = false; // kept while the contacts list picks: the pick sends this messageBuffer
        ((ContactsScreen)Navigator.loadScreen((short)546)).configure(this.id, this.returnScreenId, this.boardContext, this.messageBuffer, false, false);
        App.getInstance().registry.navigateTo(this.id, (short)546);
        return;
      }
    }
    else if (label.equals(this.exportCommand.getLabel()))
    {
      // Export reads the profile record whose id equals the store's item count; with 3 items,
      // record 3 is read. The writer exits in finally even if reading fails.
      checkSelection(list, this.boardContext.sessionIndex == AppScreens.ONE_INDEX);
      validateSelection();
      if (this.boardContext.store.allowSelection(list, this.id, true))
      {
        this.messageBuffer.recipientList = list;
        VCardViewScreen writer = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1);
        RecordBuffer buffer = null;
        try
        {
          int recordId = writer.getItemCount(null);
          buffer = writer.createBuffer();
          writer.getRecord(recordId, buffer);
          VCardViewScreen.readFields(buffer, this.formState2);
        }
        finally
        {
          writer.exit();
          if (buffer != null)
            buffer.closeQuietly();
        }
        // The message is stored with the recipients in messageBuffer and the profile fields just
        // read.
        this.boardContext.store.storeMessage(this.messageBuffer, this.formState2, null, this.id, this.returnScreenId);
        return;
      }
    }
    else
    {
      if (label.equals(this.newThreadCommand.getLabel()))
      {
        // New thread opens form 544 with only the return screen, and no data or selection.
        FieldForm loader = (FieldForm)Navigator.loadScreen((short)544);
        loader.onEvent(this.returnScreenId);
        loader.setup(this.boardContext, true, true, false);
        App.getInstance().registry.navigateTo(this.id, (short)544);
        return;
      }
      if (label.equals(this.lockCommand.getLabel()))
      {
        // Lock accepts several names. The confirmation shows a resource line followed by one name
        // per line, and onResult receives the list as action 0.
        checkSelection(list, true);
        this.focusable = false; // kept while the confirmation shows: onResult runs on this instance
        InfoScreen.openScreen((short)12, this.id, new StringBuffer().append(App.store.getString((short)12092)).append(App.lineSeparator).append(list.join(App.lineSeparator, false)).toString(), null, this, 0, list);
        return;
      }
      if (label.equals(this.moveCommand.getLabel()))
      {
        checkSelection(list, true);
        // Move calls joinRoom directly with REQUEST_DETAILED and no confirmation, unlike lock,
        // whose confirmation leads to REQUEST_CAPABILITIES.
        this.boardContext.joinRoom(list, true, null, null, AbstractChatSession.REQUEST_DETAILED, this.id, this.returnScreenId);
        return;
      }
      if (label.equals(this.hideCommand.getLabel()))
      {
        checkSelection(list, false);
        // Hide sends the formatted name paired with the session id and index -1; show passes
        // findRecordIndex of the name instead.
        this.boardContext.onPairData(this.id, this.returnScreenId, new Pair(this.boardContext.formatStatus(list.get(0)), this.boardContext.getSessionId()), -1, false);
        return;
      }
      if (label.equals(this.showCommand.getLabel()))
      {
        checkSelection(list, false);
        this.boardContext.onPairData(this.id, this.returnScreenId, new Pair(this.boardContext.formatStatus(list.get(0)), this.boardContext.getSessionId()), this.boardContext.findRecordIndex(list.get(0)), false);
        return;
      }
      if (label.equals(this.banCommand.getLabel()))
      {
        // Ban needs exactly one name, and the formatted name is both shown in the confirmation and
        // passed to onResult as action 1.
        checkSelection(list, false);
        validateSelection();
        this.focusable = false;
        InfoScreen.openScreen((short)12, this.id, new StringBuffer().append(App.store.getString((short)12004)).append(":").append(this.boardContext.formatStatus(list.get(0))).toString(), null, this, 1, this.boardContext.formatStatus(list.get(0)));
        return;
      }
      if ((label.equals(this.approveCommand.getLabel())) || (label.equals(this.rejectCommand.getLabel())))
      {
        // Several names are allowed, and the text resource is chosen to match the action.
        checkSelection(list, true);
        int textId;
        int action;
        if (label.equals(this.approveCommand.getLabel()))
        {
          textId = 12087;
          action = 2;
        }
        else
        {
          textId = 12088;
          action = 3;
        }
        // Actions 2 and 3 are mapped by onResult to Contact.APPROVED and REJECTED.
        this.focusable = false;
        InfoScreen.openScreen((short)12, this.id, new StringBuffer().append(App.store.getString((short)textId)).append(App.lineSeparator).append(list.join(App.lineSeparator, false)).toString(), null, this, action, list);
        return;
      }
      // Pin reads the same profile record as export, but into a fresh FormState, and sends it with
      // MSG_ROSTER_FETCH.
      if (label.equals(this.pinCommand.getLabel()))
      {
        VCardViewScreen writer = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1);
        RecordBuffer buffer = null;
        // A profile of its own: the writer sends it after this page, whose release clears formState2, has gone.
        FormState profile = new FormState();
        try
        {
          int recordId = writer.getItemCount(null);
          buffer = writer.createBuffer();
          writer.getRecord(recordId, buffer);
          VCardViewScreen.readFields(buffer, profile);
        }
        finally
        {
          writer.exit();
          if (buffer != null)
            buffer.closeQuietly();
        }
        this.boardContext.onFormState(AbstractChatSession.MSG_ROSTER_FETCH, this.id, this.returnScreenId, profile, null, false);
        return;
      }
      if (label.equals(this.unpinCommand.getLabel()))
      {
        // Unpin sends MSG_ROSTER_SUBSCRIBE_ALL with no profile and no list.
        this.boardContext.onFormState(AbstractChatSession.MSG_ROSTER_SUBSCRIBE_ALL, this.id, this.returnScreenId, null, null, false);
        return;
      }
      if (label.equals(this.searchCommand.getLabel()))
      {
        checkSelection(list, true);
        validateSelection();
        // Search sends the whole list with MSG_ROSTER_SYNC and the final flag true.
        this.boardContext.onFormState(AbstractChatSession.MSG_ROSTER_SYNC, this.id, this.returnScreenId, null, list, true);
        return;
      }
      if (label.equals(this.mergeCommand.getLabel()))
      {
        checkSelection(list, true);
        // currentThread is read without a null check; buildMenu offers merge only while a thread
        // is open.
        this.boardContext.onMessageIndex(AbstractChatSession.CONTACT_GROUP_ACTION, this.currentThread, this.boardContext.entryListScreenId, this.boardContext.entryListScreenId, false, false, list, this.currentThread.position);
        return;
      }
      if (label.equals(this.closeCommand.getLabel()))
      {
        // The flags are cleared before checkSelection, so they stay cleared even when the
        // single-name check throws.
        this.enabled = false;
        this.focusable = false;
        this.showTitle = false;
        checkSelection(list, false);
        // encodeTitle reads currentThread.type, so the text is set only when a thread is open.
        // Screen 512 is opened either way.
        if (this.currentThread != null)
          ((ImAlert)Navigator.loadScreen((short)512)).setString(encodeTitle(list.get(0)).toString());
        MainMidlet.getInstance().registry.navigateAlertTo(this.id, (short)512, this.id);
        return;
      }
      if (label.equals(this.enableCommand.getLabel()))
      {
        // Enable and disable set hideSystem and return at once; the new state shows when the menu
        // is rebuilt.
        this.boardContext.getStore().setHideSystem(false);
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
        return;
      }
      if (label.equals(this.disableCommand.getLabel()))
      {
        this.boardContext.getStore().setHideSystem(true);
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
        return;
      }
      if (label.equals(this.lockOnCommand.getLabel()))
      {
        // lockOn clears filterUnknown and lockOff sets it, matching the toggle buildMenu offers.
        this.boardContext.getStore().setFilterUnknown(false);
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
        return;
      }
      if (label.equals(this.lockOffCommand.getLabel()))
      {
        this.boardContext.getStore().setFilterUnknown(true);
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
        return;
      }
      if (label.equals(this.showAllCommand.getLabel()))
      {
        // showAll sets disposed and hideAll clears it.
        this.boardContext.disposed = true;
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
        return;
      }
      if (label.equals(this.hideAllCommand.getLabel()))
      {
        this.boardContext.disposed = false;
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
        return;
      }
      if ((label.equals(this.markReadCommand.getLabel())) || (label.equals(this.markUnreadCommand.getLabel())))
      {
        // Mark read passes true to setActive and mark unread passes false.
        UserListScreen.setActive(label.equals(this.markReadCommand.getLabel()), this.boardContext);
        App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
      }
    }
  }

  /**
   * Builds the info text for one member: an optional key line, then ID, RESOURCE, presence with
   * status, and, in private threads, role and affiliation. It reads currentThread.type first, so a
   * thread must be open. A missing ID or resource shows as "?".
   */
  private StringBuffer encodeTitle(String member)
    throws Exception
  {
    StringBuffer text = new StringBuffer("");
    int fromThread = 0;
    String jid = member;
    String key = null;
    String resource = "?";
    int presence = -1;
    String status = null;
    String role = null;
    String affiliation = null;
    // In a private thread, the lookup uses keyOf(member). A match sets fromThread, which puts the
    // key above the ID line.
    if (this.currentThread.type == MessageContainer.TYPE_PRIVATE)
    {
      Object[] attributes;
      if ((attributes = (Object[])this.currentThread.attributes.get(this.boardContext.keyOf(member))) != null)
      {
        if (attributes[MessageContainer.STYLE_NONE] != null)
          presence = ((Integer)attributes[MessageContainer.STYLE_NONE]).intValue();
        status = (String)attributes[MessageContainer.STYLE_BOLD];
        key = this.boardContext.keyOf(member);
        role = (String)attributes[MessageContainer.STYLE_UNDERLINE];
        affiliation = (String)attributes[MessageContainer.STYLE_STRIKE];
        if ((jid = (String)attributes[MessageContainer.STYLE_ITALIC]) != null)
        {
          resource = this.boardContext.resourceOf(jid);
          jid = this.boardContext.resolveName(jid);
        }
        fromThread = 1;
      }
    }
    else
    {
      // The ONE_INDEX session defaults the resource to "Bluetooth" unless a contact supplies its
      // display name.
      if (this.boardContext.sessionIndex == AppScreens.ONE_INDEX)
        resource = "Bluetooth";
      Contact entry;
      if ((entry = this.boardContext.getStore().findEntry(member)) != null)
      {
        jid = entry.jid;
        key = entry.group;
        resource = entry.displayName;
        presence = entry.availability;
        status = entry.statusMessage;
      }
      else if (this.boardContext.sessionIndex == AppScreens.ONE_INDEX)
      {
        // An unknown name in the ONE_INDEX session gets presence -2, which selects its own text
        // below.
        jid = member;
        presence = -2;
      }
      else if ((this.currentThread != null) && (this.currentThread.parent != null))
      {
        // A sub-thread member takes its data from the parent's attributes only when the parent is
        // edited, locked and private. A parent that is not both edited and locked marks the member
        // unavailable.
        fromThread = 1;
        if ((this.currentThread.parent.edited) && (this.currentThread.parent.locked))
        {
          Object[] attributes;
          if ((this.currentThread.parent.type == MessageContainer.TYPE_PRIVATE) && ((attributes = (Object[])this.currentThread.parent.attributes.get(this.boardContext.formatNick(member))) != null))
          {
            if (attributes[MessageContainer.STYLE_NONE] != null)
              presence = ((Integer)attributes[MessageContainer.STYLE_NONE]).intValue();
            status = (String)attributes[MessageContainer.STYLE_BOLD];
            jid = (String)attributes[MessageContainer.STYLE_ITALIC];
            key = this.boardContext.keyOf(member);
            if (jid != null)
            {
              resource = this.boardContext.resourceOf(jid);
              jid = this.boardContext.resolveName(jid);
            }
          }
        }
        else
          presence = Contact.UNAVAILABLE;
      }
    }
    // -1, or any unmatched value, gives the last text; being on the ignored list overrides
    // whichever text was chosen.
    String presenceText;
    if (presence == Contact.AVAILABLE)
      presenceText = App.store.getString((short)12243);
    else if (presence == Contact.UNAVAILABLE)
      presenceText = App.store.getString((short)12244);
    else if (presence == Contact.BUSY)
      presenceText = App.store.getString((short)12245);
    else if (presence == Contact.ABSENT)
      presenceText = App.store.getString((short)12246);
    else if (presence == Contact.PRESENCE_AWAY)
      presenceText = App.store.getString((short)12265);
    else if (presence == -2)
      presenceText = App.store.getString((short)12451);
    else
      presenceText = App.store.getString((short)12249);
    if (this.boardContext.indexOfIgnored(jid) != -1)
      presenceText = App.store.getString((short)12248);
    // The key goes above the ID when it comes from thread data, and below RESOURCE when it comes
    // from a contact's group.
    if ((fromThread == 1) && (key != null))
    {
      text.append(key);
      text.append(App.lineSeparator);
    }
    if (jid == null)
      jid = "?";
    if (resource == null)
      resource = "?";
    text.append(new StringBuffer().append("ID:").append(jid).toString());
    text.append(App.lineSeparator);
    text.append(new StringBuffer().append("RESOURCE:").append(resource).toString());
    text.append(App.lineSeparator);
    if ((fromThread == 0) && (key != null))
    {
      text.append(key);
      text.append(App.lineSeparator);
    }
    text.append(presenceText);
    // A non-blank status is added in parentheses on the presence line; either way that line ends
    // with a separator.
    if ((status != null) && (!TextUtil.isBlank(status)))
    {
      text.append(new StringBuffer().append(" (").append(status).append(")").toString());
      text.append(App.lineSeparator);
    }
    else
    {
      text.append(App.lineSeparator);
    }
    // Role and affiliation are lowercased before they are added, and a null stays null.
    if (this.currentThread.type == MessageContainer.TYPE_PRIVATE)
      MessageContainer.appendRoleAffiliation(text, role != null ? role.toLowerCase() : null, affiliation != null ? affiliation.toLowerCase() : null);
    text.append(App.lineSeparator);
    return text;
  }

  /**
   * Reacts only to changes in actionList. The flags are set before dispatch, and the back label
   * navigates to returnScreenId. Any failure is shown as an error on this page.
   */
  public final void onFieldChanged(ChoiceField field)
  {
    try
    {
      if (field != this.actionList)
        return;
      this.enabled = true;
      this.focusable = true;
      this.showTitle = true;
      this.actionList.requestRefresh();
      String label;
      if (!(label = this.actionList.itemState.getValueText()).equals(MainMidlet.getInstance().session.getBackCommand().getLabel()))
      {
        handleCommand(label);
        return;
      }
      App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
    }
    catch (Exception error)
    {
      App.getInstance().registry.showErrorAt(this.id, this.id, error, null);
    }
  }

  public final void onCommand(ActionCommand command, Displayable displayable)
  {
    // The session back command skips handleCommand and navigates to returnScreenId.
    if (command == MainMidlet.getInstance().session.getBackCommand())
    {
      this.enabled = true;
      this.focusable = true;
      this.showTitle = true;
      App.getInstance().registry.navigateTo(this.id, this.returnScreenId);
      return;
    }
    try
    {
      // The flags are set only when handleCommand returns without an exception; on failure they
      // keep their earlier values and the error is shown.
      handleCommand(command.getLabel());
      this.enabled = true;
      this.focusable = true;
      this.showTitle = true;
    }
    catch (Exception error)
    {
      App.getInstance().registry.showErrorAt(this.id, this.id, error, null);
    }
  }
}
