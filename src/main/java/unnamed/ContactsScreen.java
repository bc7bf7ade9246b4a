package unnamed;

public final class ContactsScreen
  extends ActionItem
{
  private SelectionHolder message;
  private SelectionHolder buffer = new SelectionHolder();
  private AbstractChatSession table;
  
  /**
   * The form is configured for every action, before the action check.
   */
  public final boolean handleAction(BackgroundTask2 executor, short type)
    throws Exception
  {
    Page formView;
    if ((recordId != -1) && ((formView = Navigator.loadScreen(recordId)) instanceof FieldForm)) {
      ((FieldForm)formView).setup(null, false, true, true);
    }
    // Only a selection with a message set proceeds; configure with a null message disables
    // saving.
    if ((type != FormScreen.ACTION_REFRESH) || (message == null)) {
      return false;
    }
    int selectedIdx = recordController.getResultIndex(super.commandHandler.getCurrentIndex());
    RecordBuffer wrapper = ((VCardViewScreen)super.createStore()).createBuffer();
    ((VCardViewScreen)super.createStore()).getRecord(selectedIdx, wrapper);
    
    // The save works on a copy in buffer, so message is not modified.
    buffer.copyFrom(message);
    FormState media = new FormState();
    
    VCardViewScreen.readFields(wrapper, media);
    
    // The buffer is closed once its fields are in media and before the save runs. table must be
    // non-null here.
    wrapper.closeQuietly();
    
    table.store.attachToRecord(buffer, media, null, super.titleKey, errorCode);
    
    allowMiddle = true;
    allowBottom = true;
    allowTop = true;
    return true;
  }
  
  public final void releaseResources()
  {
    super.releaseResources();
    message = null;
    table = null;
  }
  
  public ContactsScreen(String label, short formType, short formMode)
  {
    super(formType, label, (short)-1, formMode);
  }
  
  /**
   * With a message set this keeps the screen from exiting and returns errorCode.
   */
  public final short getRecordId()
    throws Exception
  {
    if (message != null)
    {
      canExit = false;
      return errorCode;
    }
    canExit = true;
    return super.getRecordId();
  }
  
  public final void configure(short formId, short returnId, AbstractChatSession session, SelectionHolder msg, boolean closeAfter, boolean hidden)
  {
    recordId = formId;
    errorCode = returnId;
    message = msg;
    table = session;
    showBackCommand = closeAfter;
    commandEnabled = hidden;
  }
}
