package unnamed;

public final class SaveCommand
  extends ActionItem
{
  private Message2 message;
  private Message2 buffer = new Message2();
  private ChatSession table;
  
  /**
   * The form is configured for every event type, before the type check.
   */
  public final boolean onEvent(Task2 executor, short type)
    throws Exception
  {
    Page formView;
    if ((mode != -1) && ((formView = NavigationController.findScreen(mode)) instanceof FieldFormScreen)) {
      ((FieldFormScreen)formView).configure(null, false, true, true);
    }
    // Only a save event with a message set proceeds; configure with a null message disables
    // saving.
    if ((type != ItemBase.SAVE_EVENT) || (message == null)) {
      return false;
    }
    int selectedIdx = list.indexOf(super.selection.getIndex());
    ItemGroup wrapper = ((ContactListScreen)super.openRecordStore()).createItemGroup();
    ((ContactListScreen)super.openRecordStore()).attach(selectedIdx, wrapper);
    
    // The save works on a copy in buffer, so message is not modified.
    buffer.copyFrom(message);
    MediaRecord media = new MediaRecord();
    
    ContactListScreen.loadRecordFields(wrapper, media);
    
    // The group is closed once its fields are in media and before the save runs. table must be
    // non-null here.
    wrapper.closeAll();
    
    table._roomListWindow.save(buffer, media, null, super.screenId, commandId);
    
    changed = true;
    focused = true;
    valid = true;
    return true;
  }
  
  public final void release()
  {
    message = null;
    table = null;
  }
  
  public SaveCommand(String label, short formType, short formMode)
  {
    super(formType, label, (short)-1, formMode);
  }
  
  /**
   * With a message set this reports not busy and returns commandId.
   */
  public final short getStatus()
    throws Exception
  {
    if (message != null)
    {
      busy = false;
      return commandId;
    }
    busy = true;
    return super.getStatus();
  }
  
  public final void configure(short formId, short returnId, ChatSession session, Message2 msg, boolean closeAfter, boolean hidden)
  {
    mode = formId;
    commandId = returnId;
    message = msg;
    table = session;
    this.closeAfter = closeAfter;
    super.hidden = hidden;
  }
}
