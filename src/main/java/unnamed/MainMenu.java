package unnamed;

import javax.microedition.lcdui.Displayable;

public final class MainMenu
  extends ItemListScreen
{
  public MainMenu()
    throws Exception
  {
    // Items are added in display order and refreshItems runs last so the list shows all of them.
    super((short)1001, (short)15000, true);
    ClientApp.addAboutItem(this);
    super.addItem(new ListItem(Environment.resources.getString((short)15007), ImageLoader.loadImage((short)15008), 2, true));
    super.addItem(new ListItem(Environment.resources.getString((short)15002), ImageLoader.loadImage((short)15003), 3, true));
    super.addItem(new ListItem(Environment.resources.getString((short)15009), ImageLoader.loadImage((short)15010), 4, true));
    super.addItem(new ListItem(Environment.resources.getString((short)1129), ImageLoader.loadImage((short)1130), 5, true));
    super.addItem(new ListItem(Environment.resources.getString((short)12082), ImageLoader.loadImage((short)12084), 6, true));
    super.addItem(new ListItem(Environment.resources.getString((short)15004), ImageLoader.loadImage((short)15005), 7, true));
    super.addItem(new ListItem(Environment.resources.getString((short)1127), ImageLoader.loadImage((short)1128), 9, true));

    ((Displayable)this).addCommand(AppContext.instance().navigator.getCommand());
    super.refreshItems();
  }
  
  public final void onCommandAction(Command2 action)
  {
    // The dispatch runs before navigation so the target screen sees its result.
    if (action == AppContext.instance().navigator.getCommand())
    {
      AppContext.instance().objectFactory.dispatch((short)2, null);
      AppContext.instance().navigation.navigate(super.screenId, (short)2, super.screenId);
    }
  }
  
  /**
   * Each branch returns, so only one action runs per selection. Any exception is shown as an error
   * on this screen.
   */
  public final void onItemSelected(ListItem item)
  {
    try
    {
      if (item.count == 0)
      {
        AppContext.instance().navigation.goTo(super.screenId, (short)550);
        return;
      }
      if (item.count == 1)
      {
        AppContext.instance().navigation.goTo(super.screenId, (short)551);
        return;
      }
      if (item.count == 2)
      {
        // Both flags are stored before the store is opened.
        String key = StoreConstants.PROFILE_NAME + Keys.PROFILE_KEY;
        Prefs.settings.put(key, Environment.trueValue);
        key = StoreConstants.PROFILE_NAME + Keys.CHAT_KEY;
        Prefs.settings.put(key, Environment.trueValue);
        
        ContactListScreen contactList = (ContactListScreen)AppContext.instance().itemFactory2.openStore(StoreConstants.PROFILE_STORE, -1, true, -1);
        RecordStoreHandle handle = contactList;
        int groupIndex = contactList.resolveSelectedIndex(null);
        MediaEditForm profileForm;
        (profileForm = (MediaEditForm)NavigationController.findScreen((short)547)).open(super.screenId, groupIndex);
        // The store handle is closed once the group index has been handed to the form, before
        // navigating.
        handle.close();
        AppContext.instance().navigation.goTo(super.screenId, (short)547);
        return;
      }
      if (item.count == 3)
      {
        SaveCommand cmd = (SaveCommand)NavigationController.findScreen((short)546);
        ItemBase base = cmd;
        cmd.configure((short)544, super.screenId, null, null, true, true);
        // Setting commandId to this screen makes the opened screen return here.
        base.commandId = super.screenId;
        AppContext.instance().navigation.goTo(super.screenId, (short)546);
        return;
      }
      if (item.count == 4)
      {
        SendFileCommand cmd;
        ItemBase base = cmd = (SendFileCommand)NavigationController.findScreen((short)540);
        cmd.initAll(super.screenId, (short)542, (short)541, (short)543, (short)548, (short)549);
        base.commandId = super.screenId;
        AppContext.instance().navigation.goTo(super.screenId, (short)540);
        return;
      }
      if (item.count == 5)
      {
        ListScreen listScr;
        (listScr = (ListScreen)NavigationController.findScreen((short)1012)).parentId = super.screenId;
        listScr.client = ((ClientApp)AppContext.instance());
        AppContext.instance().navigation.goTo(super.screenId, (short)1012);
        return;
      }
      if (item.count == 6)
      {
        AppContext.instance().navigation.goTo(super.screenId, (short)532);
        return;
      }
      if (item.count == 7)
      {
        ConfirmScreen deleteConfirm;
        (deleteConfirm = (ConfirmScreen)NavigationController.findScreen((short)531)).configure((short)529, super.screenId, null, true);
        AppContext.instance().navigation.goTo(super.screenId, (short)531);
        return;
      }
      if (item.count == 8)
      {
        AppContext.instance().navigation.goTo(super.screenId, (short)1002);
        return;
      }
      // Any count not handled above does nothing.
      if (item.count == 9) {
        AppContext.instance().exit();
      }
      return;
    }
    catch (Exception e)
    {
      AppContext.instance().navigation.showError(super.screenId, e, null);
    }
  }
}
