/*
 * A form page that shows and edits one message held in a SelectionHolder. It works either on its
 * own or embedded behind the text entry screen 537. setContent and setMode prepare the thread,
 * recipients, text and type; enter then builds the items and commands, and activate refills them
 * through enterTask, reloading the stored record when selectedIndex is set. update rebuilds the
 * command set from locked, the source screen's flags and selectedIndex. onCommand turns each
 * command into saving, deleting, forwarding or navigation, onModeChange applies the chosen mode to
 * the message box, and release drops the references.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public final class MessageEditForm extends FormPage
  implements ResultCallback, ItemForm
{
  /**
   * The mode that the attach command passes to navigate; onModeChange matches it and writes the
   * message to the conversation.
   */
  public static short actionCode = 10;

  /**
   * These commands are shared by all instances.
   */
  public static ActionCommand returnCommand = new ActionCommand((short)12365, Command.SCREEN, 3);

  /**
   * Because these are static, onCommand can compare by identity against the same objects that
   * every instance adds.
   */
  public static ActionCommand selectContactCommand = new ActionCommand((short)12366, Command.SCREEN, 3);

  public static ActionCommand clearCommand = new ActionCommand((short)12107, Command.OK, 1);

  private ActionCommand backToFormCommand;

  public StringItem headerItem;

  public StringItem detailItem;

  public SearchTextField inputField;

  private StringItem textItem;

  public ActionCommand attachCommand;

  public EditableForm form;

  public SelectionHolder message = new SelectionHolder();

  /**
   * When set, the next enterTask first calls onEnter, which resets the message from pendingText;
   * enterTask then clears the flag.
   */
  public boolean modified = false;
  /**
   * When set, update offers Save in place of the clear and attach commands and hides
   * returnCommand, and enterTask blanks the header and detail items.
   */
  public boolean locked = false;

  public AbstractChatSession sourceScreen;

  public String pendingText;

  /**
   * A record buffer reused for reads and writes. It is created lazily from the message box and
   * closed in release.
   */
  private RecordBuffer viewCache;

  /**
   * The event id from the last onEvent or onEventWithValue call. It is passed back as the result
   * code on navigation.
   */
  public short resultCode;

  /**
   * True when the page sits behind screen 537. It decides which screen id is used for return
   * targets and error reports.
   */
  private boolean embedded;

  /**
   * -1 means there is no stored record. Any other value is an index into the message box, used to
   * read, update or delete that record.
   */
  private int selectedIndex;

  public MessageEditForm()
  {
    super((short)529);
    super.defaultView = newView((short)12269);
  }

  /**
   * When slideCalled is true, the page flags are restored and the page navigates with MODE_RETURN,
   * the mode that onModeChange handles by deleting the record at selectedIndex. Otherwise screen
   * 12 is shown.
   */
  public final void onResult(boolean slideCalled, int command, Object data)
  {
    if (slideCalled) {
      try {
        super.enabled = true;
        super.focusable = true;
        super.showTitle = true;
        super.navigate(FormPage.MODE_RETURN, true, null, (short)10, this.resultCode);
      } catch (Exception e) {
        MainMidlet.getInstance().registry.showError(super.id, e, null);
      }
    }
    else {
      MainMidlet.getInstance().registry.switchTo((short)12, super.id);
    }
  }

  /**
   * Sets selectedIndex to -1, so the next enterTask loads no stored record.
   */
  public final void onEvent(short eventId) throws Exception
  {
    this.resultCode = eventId;
    this.selectedIndex = -1;
  }

  /**
   * Records the index of the stored record that enterTask loads next.
   */
  public final void onEventWithValue(short eventId, int selectedIndex)
  {
    this.resultCode = eventId;
    this.selectedIndex = selectedIndex;
  }

  /**
   * Clears the record index but leaves resultCode unchanged.
   */
  public final void onEventWithData(short eventId, Object data)
  {
    this.selectedIndex = -1;
  }

  public final void enter(BackgroundTask2 task) throws Exception
  {
    // The items are appended in a fixed order: header, detail, subject input, then body text.
    this.form = getCurrentView();

    this.headerItem = new StringItem(null, null);
    this.headerItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    this.form.append(this.headerItem);

    this.detailItem = new StringItem(App.store.getString((short)12295), null);
    this.detailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    this.form.append(this.detailItem);

    this.attachCommand = new ActionCommand((short)12122, Command.OK, 1);

    // The subject input holds at most 256 characters.
    this.inputField = new SearchTextField((short)12367, null, 256, FieldFlags.DEFAULT, false, null, null);
    this.form.append(this.inputField);

    this.backToFormCommand = new ActionCommand((short)12364, Command.SCREEN, 2);
    addCommand2(this.backToFormCommand, true);

    addCommand2(selectContactCommand, true);

    addCommand2(returnCommand, true);

    this.textItem = new StringItem("", "");
    this.form.append(this.textItem);

    addCommand2(MainMidlet.getInstance().session.getBackCommand(), true);
    addCommand2(MainMidlet.getInstance().session.getEditCommand(), true);

    // setMode rebuilds the page through enter only while scrollable is true, and enter sets it to
    // false here.
    this.scrollable = false;
    show(true);
  }

  public final boolean isReady() {
    return true;
  }

  public final void onEnter(BackgroundTask2 task)
    throws Exception
  {
    // Starts a fresh message: the subject comes from pendingText, the body is cleared and no
    // record is selected.
    this.message.setSubject(this.pendingText);
    this.message.body = null;
    this.selectedIndex = -1;
    update();
  }

  public final void onModeChange(BackgroundTask2 task, short mode) throws Exception {
    MessageBox messageBox = (MessageBox)MainMidlet.getInstance().connections.getConnection(AppScreens.DEFAULT_MESSAGE_KEY, -1, true, -1);

    if (this.viewCache == null) {
      this.viewCache = messageBox.createBuffer();
    }
    MainMidlet.getInstance().connections.closeConnection(messageBox);

    // The first field written by MODE_EXIT defaults to AppScreens.ZERO_INDEX, or takes the source
    // screen's sessionIndex when a source screen exists.
    int writePermission = AppScreens.ZERO_INDEX;
    if (this.sourceScreen != null) {
      writePermission = this.sourceScreen.sessionIndex;
    }
    // MODE_RETURN deletes the record at selectedIndex. MODE_EXIT serializes the message fields
    // into viewCache and updates that record. actionCode hands the message to ConversationManager,
    // and any other mode does nothing further.
    if (mode == FormPage.MODE_RETURN) {
      messageBox.deleteRecord(this.selectedIndex);
      messageBox.notifyListeners(task); return;
    }if (mode == FormPage.MODE_EXIT) {
      MessageBox.writeMessageFields(this.viewCache, writePermission, this.message.messageId, this.message.date, this.message.sender, this.message.type, this.message.recipientList, this.message.subject, this.message.body);

      messageBox.updateRecord(this.selectedIndex, this.viewCache, false, task);

      messageBox.notifyListeners(task); return;
    }if (mode == actionCode) {
      ConversationManager.writeToSession(this.message, task);
    }
  }

  public final boolean saveState(short mode) {
    // The fields are filled only when the parent's saveState succeeds: the subject from the input,
    // the date as now, sender and replyTo as empty, and then the source screen is told.
    boolean hasInput = super.saveState(mode);
    if (hasInput) {
      this.message.setSubject(this.inputField.data.getValueText());
      this.message.date = new DateTime();
      this.message.replyTo = "";
      this.message.sender = "";
      if (this.sourceScreen != null) {
        this.sourceScreen.onMessageSaved(this.message);
      }
    }
    return hasInput;
  }

  public final void update()
  {
    // Every optional command is removed first, so repeated calls start from the same set. After
    // that, Delete is added only when a record is selected, and at most one of Save (when locked),
    // clear (when autoSave is set) or attach (when sessionIndex is TWO_INDEX) is added.
    // sourceScreen must be set whenever the page is not locked.
    removeCommand2(returnCommand, true);

    removeCommand2(MainMidlet.getInstance().session.getDeleteCommand(), true);
    removeCommand2(MainMidlet.getInstance().session.getSaveCommand(), true);
    removeCommand2(clearCommand, true);
    removeCommand2(this.attachCommand, true);
    if (this.selectedIndex != -1) {
      addCommand2(MainMidlet.getInstance().session.getDeleteCommand(), true); }
    if (this.locked) {
      addCommand2(MainMidlet.getInstance().session.getSaveCommand(), true);
    }
    else if (this.sourceScreen.autoSave) {
      addCommand2(clearCommand, true);
    }
    else if (this.sourceScreen.sessionIndex == AppScreens.TWO_INDEX) {
      addCommand2(this.attachCommand, true);
    }

    if (!this.locked) {
      addCommand2(returnCommand, true);
    }

    // The body is mirrored into both the text item and the shared text entry screen 537.
    TextEntryScreen editText = (TextEntryScreen)Navigator.loadScreen((short)537);
    this.textItem.setText(this.message.body);
    editText.setString(this.message.body);

    this.inputField.data.value = this.message.subject;
    super.update();
  }

  /** FormPage's hook for each showing: enterTask. */
  public final void activate(BackgroundTask2 task) throws Exception
  {
    enterTask(task);
    // While it is showing, an alert over it (a refused field) neither rebuilds nor releases it;
    // each command that leaves it sets the three back to true first.
    this.enabled = false;
    this.focusable = false;
    this.showTitle = false;
  }

  public final void enterTask(BackgroundTask2 task)
    throws Exception
  {
    if (this.modified) {
      onEnter(task);
    }
    this.modified = false;

    // The header shows the thread's text or "". For a non-draft message with a null recipientList,
    // the detail keeps its earlier text.
    if (this.message.threadInfo != null) {
      this.headerItem.setText(this.message.threadInfo.getDisplayText());
    }
    else {
      this.headerItem.setText("");
    }

    if (this.message.type == SelectionHolder.TYPE_DRAFT)
    {
      if (this.message.threadInfo != null)
        this.detailItem.setText(this.message.threadInfo.getDisplayText());
      else
        this.detailItem.setText("");
    }
    else
    {
      if (this.message.recipientList != null) {
        this.detailItem.setText(this.message.recipientList.join(AbstractChatSession.recipientSeparator, false));
      }
    }

    handleItem(this.inputField, MainMidlet.getInstance());

    // This runs after the header and detail are filled, so a locked page always shows both blank.
    if (this.locked) {
      this.detailItem.setText("");
      this.headerItem.setText("");
    }

    // A selected stored record replaces the message's contents, including the subject set from
    // pendingText.
    if (this.selectedIndex != -1) {
      MessageBox messageBox = (MessageBox)MainMidlet.getInstance().connections.getConnection(AppScreens.DEFAULT_MESSAGE_KEY, -1, true, -1);

      if (this.viewCache == null) {
        this.viewCache = messageBox.createBuffer();
      }
      messageBox.getRecord(this.selectedIndex, this.viewCache);

      MessageBox.readMessage(this.viewCache, this.message);

      this.inputField.setValue(this.message.subject);

      this.textItem.setText(this.message.body);
      TextEntryScreen editText = (TextEntryScreen)Navigator.loadScreen((short)537);
      editText.setString(this.message.body);
      MainMidlet.getInstance().connections.closeConnection(messageBox);
    }
    // update runs last so the commands match the state that was just loaded.
    update();
  }

  /**
   * After release, message is null, so methods that read it cannot be used on this instance again.
   */
  public final void release()
  {
    this.sourceScreen = null;
    this.pendingText = null;

    this.attachCommand = null;
    this.headerItem = null;
    this.detailItem = null;

    if (this.viewCache != null) {
      this.viewCache.closeQuietly();
    }
    this.viewCache = null;
    this.inputField = null;
    this.textItem = null;

    this.message.clear();
    this.message = null;

    this.backToFormCommand = null;

    super.release();
  }

  public final void collectData(StringList output)
  {
    super.collectData(output);

    if (output.size() == 0)
      this.inputField.getString();
  }

  public final void resetView()
  {
    super.setView(this.form, 0);
  }

  public final void onCommand(ActionCommand command, Displayable item)
  {
    // Screen 537 is loaded first because several branches compare item with its displayable or use
    // its id.
    TextEntryScreen textInput = (TextEntryScreen)Navigator.loadScreen((short)537);
    try
    {
      // Back restores the three page flags. It then switches to this page when standalone, or to
      // screen 537 when embedded.
      if (command == MainMidlet.getInstance().session.getBackCommand()) {
        this.enabled = true;
        this.focusable = true;
        this.showTitle = true;
        if (!this.embedded) {
          MainMidlet.getInstance().registry.switchTo(this.id, this.resultCode);
          return;
        }
        MainMidlet.getInstance().registry.switchTo((short)537, this.resultCode);
      }
      else if (command == selectContactCommand) {
        SmileyScreen contactSelect = (SmileyScreen)Navigator.loadScreen((short)539);
        // inTextBox is true when the command came from the text entry screen rather than from this
        // form.
        contactSelect.inTextBox = item == textInput.getDisplayable();
        MainMidlet.getInstance().registry.setCurrent(contactSelect.getDisplayable(), null, true);
      }
      else if (command == returnCommand) {
        // The page is disabled, and the entry screen as well when embedded, so they are not
        // rebuilt while the list is showing. The state is saved with mode -1, and list 531 is
        // opened for this message with the hosting screen as the return target.
        this.enabled = false;
        this.focusable = false;
        this.showTitle = false;
        if (this.embedded) {
          textInput.enabled = false;
          textInput.focusable = false;
          textInput.cancelable = false;
        }
        saveState((short)-1);
        PredefinedMessagesScreen messageList = (PredefinedMessagesScreen)Navigator.loadScreen((short)531);
        if (this.embedded) {
          messageList.open(textInput.getId(), textInput.getId(), this.message, false);

          MainMidlet.getInstance().registry.navigateTo(textInput.getId(), (short)531);
        }
        else {
          messageList.open(this.id, this.id, this.message, false);

          MainMidlet.getInstance().registry.switchTo(this.id, (short)531);
        }
      }
      else if (command == MainMidlet.getInstance().session.getDeleteCommand()) {
        // Delete continues only if saveState(4) succeeds. It then opens info screen 12 with string
        // 1047 and passes this page as the callback.
        if (saveState((short)4)) {
          this.enabled = false;
          this.focusable = false;
          this.showTitle = false;
          InfoScreen.openScreen((short)12, this.id, App.store.getString((short)1047), null, this, 0, null);
        }
      }
      else if (command == MainMidlet.getInstance().session.getSaveCommand()) {
        if (saveState((short)4)) {
          this.enabled = true;
          this.focusable = true;
          this.showTitle = true;
          // Save navigates with MODE_EXIT, and onModeChange handles that mode by writing the
          // record back.
          super.navigate(FormPage.MODE_EXIT, true, null, (short)9, this.resultCode);
        }
      }
      else if (command == MainMidlet.getInstance().session.getEditCommand()) {
        this.enabled = false;
        this.focusable = false;
        this.showTitle = false;

        exitWithConfirm(true, null, this.inputField, true);
      }
      else if (command == clearCommand) {
        this.enabled = false;
        this.focusable = false;
        this.showTitle = false;

        boolean enableOnCancel = true;

        // An inbox message continues only when saveState(4) succeeds; any other type saves with
        // mode -1 and always continues.
        if (this.message.type == SelectionHolder.TYPE_INBOX)
          enableOnCancel = saveState((short)4);
        else
          saveState((short)-1);
        if (!enableOnCancel) {
          return;
        }

        StringList fromList;
        if (this.message.type == SelectionHolder.TYPE_SENT) {
          fromList = ConversationManager.collectFieldNames(this.sourceScreen, this.message.threadInfo);
        }
        else {
          fromList = new StringList(); }
        // The copy is built from the current message. When the command came from the text screen,
        // the body becomes the subject and the body is cleared.
        SelectionHolder msg = new SelectionHolder();
        msg.date = new DateTime();
        msg.copyFrom(this.message);

        if (item == textInput.getDisplayable()) {
          msg.setSubject(msg.body);
          msg.body = null;
        }

        // Sent messages get a field-name list and an entry list configured with detailScreenId.
        // Drafts use detailEditId and add the thread id to the list, and any other type opens the
        // composer. Both notify branches return to screen 537 when embedded, or to this page
        // otherwise.
        if (msg.type == SelectionHolder.TYPE_SENT) {
          EntryListForm sentList = (EntryListForm)Navigator.loadScreen(this.sourceScreen.entryListScreenId);

          sentList.configure(this.sourceScreen.detailScreenId, msg.threadInfo, false, -1, -1);

          this.sourceScreen.notifyMessage(false, msg, fromList, true, this.embedded ? textInput.getId() : this.id, this.sourceScreen.entryListScreenId);
        }
        else if (msg.type == SelectionHolder.TYPE_DRAFT) {
          EntryListForm entryList = (EntryListForm)Navigator.loadScreen(this.sourceScreen.entryListScreenId);

          entryList.configure(this.sourceScreen.detailEditId, msg.threadInfo, false, -1, -1);

          // msg.threadInfo must be non-null for a draft here.
          fromList.add(msg.threadInfo.id);
          this.sourceScreen.notifyMessage(false, msg, fromList, true, this.embedded ? textInput.getId() : this.id, this.sourceScreen.entryListScreenId);
        }
        else {
          this.sourceScreen.openComposer(false, msg, msg.recipientList, false, this.id, this.resultCode);
        }
      }
      else if (command == this.attachCommand) {
        this.enabled = false;
        this.focusable = false;
        this.showTitle = false;
        // Attach saves with mode 4 and navigates with actionCode, which onModeChange handles by
        // writing the message to the conversation.
        if (saveState((short)4))
          super.navigate(actionCode, true, null, (short)9, this.resultCode);
      }
      else if (command == this.backToFormCommand) {
        // The save result is not checked before the text entry screen is shown directly.
        saveState((short)-1);
        MainMidlet.getInstance().registry.coreNavigate(textInput.getDisplayable(), null, true);
      }
    }
    catch (Exception e) {
      // Errors are reported against the screen the user sees: screen 537 when embedded, or this
      // page otherwise.
      MainMidlet.getInstance().registry.showError(this.embedded ? textInput.getId() : this.id, e, null);
    }
  }

  public final void setContent(MessageContainer sourceScreen, StringList contactId, String pendingText)
  {
    this.message.threadInfo = null;
    this.message.threadInfo = sourceScreen;
    this.message.recipientList = null;
    this.message.recipientList = contactId;
    // pendingText is read later by setMode and onEnter.
    this.pendingText = pendingText;
  }

  public final void setMode(int type, boolean embedded)
    throws Exception
  {
    // When embedded, the entry screen is made read-only and shows pendingText, so setContent
    // should run first; when standalone, the entry screen is made editable.
    this.message.type = type;
    this.embedded = embedded;
    TextEntryScreen textInput = (TextEntryScreen)Navigator.loadScreen((short)537);

    if (this.embedded)
    {
      textInput.setEditing(false);
      textInput.setString(this.pendingText);
      if (this.scrollable)
        enter((BackgroundTask2)null);
    }
    else {
      textInput.setEditing(true);
    }
  }
}
