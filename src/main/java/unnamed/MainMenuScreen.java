package unnamed;


public final class MainMenuScreen
  extends ItemListScreen
{
  public MainMenuScreen()
    throws Exception
  {
    // Items are added in display order and rebuild runs last so the list shows all of them.
    super((short)1001, (short)15000, true);
    // The recorded and predefined messages lists (532, 531) are built to go back here.
    AppScreens.defaultSlot = (short)1001;
    ImBaseScreen.addMenuItems(this);
    super.addItem(new MenuEntry(App.store.getString((short)15007), ImageLoader.getCachedImage((short)15008), 2, true));
    super.addItem(new MenuEntry(App.store.getString((short)15002), ImageLoader.getCachedImage((short)15003), 3, true));
    super.addItem(new MenuEntry(App.store.getString((short)15009), ImageLoader.getCachedImage((short)15010), 4, true));
    super.addItem(new MenuEntry(App.store.getString((short)1129), ImageLoader.getCachedImage((short)1130), 5, true));
    super.addItem(new MenuEntry(App.store.getString((short)12082), ImageLoader.getCachedImage((short)12084), 6, true));
    super.addItem(new MenuEntry(App.store.getString((short)15004), ImageLoader.getCachedImage((short)15005), 7, true));
    super.addItem(new MenuEntry(App.store.getString((short)1127), ImageLoader.getCachedImage((short)1128), 9, true));

    this.addCommand(MainMidlet.getInstance().session.getAboutCommand());
    super.rebuild();
  }
  
  public final void handleCommand(ActionCommand action)
  {
    // The cached about page is released first, so it is built anew with current values.
    if (action == MainMidlet.getInstance().session.getAboutCommand())
    {
      MainMidlet.getInstance().cache.release((short)2, null);
      MainMidlet.getInstance().registry.navigateAlertTo(super.getId(), (short)2, super.getId());
    }
  }
  
  /**
   * Each branch returns, so only one action runs per selection. Any exception is shown as an error
   * on this screen.
   */
  public final void onItemSelected(MenuEntry item)
  {
    short screenId = super.getId();
    try
    {
      if (item.commandType == 0)
      {
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)550);
        return;
      }
      if (item.commandType == 1)
      {
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)551);
        return;
      }
      if (item.commandType == 2)
      {
        // Both flags are stored before the store is opened.
        String key = AppScreens.PROFILE_NAME + VCardOptionsScreen.KEY_INPUT_HOME;
        AppEnvironment.settingsStore.putBoolean(key, App.TRUE);
        key = AppScreens.PROFILE_NAME + VCardOptionsScreen.KEY_INPUT_WORK;
        AppEnvironment.settingsStore.putBoolean(key, App.TRUE);
        
        VCardViewScreen contactList = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1);
        int groupIndex = contactList.getItemCount(null);
        ((RecordEditForm)Navigator.loadScreen((short)547)).onEventWithValue(screenId, groupIndex);
        // The store is closed once the record index has been handed to the form, before
        // navigating.
        MainMidlet.getInstance().connections.closeConnection(contactList);
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)547);
        return;
      }
      if (item.commandType == 3)
      {
        // The return screen is set by configure, so the opened screen returns here.
        ContactsScreen cmd = (ContactsScreen)Navigator.loadScreen((short)546);
        cmd.configure((short)544, screenId, null, null, true, true);
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)546);
        return;
      }
      if (item.commandType == 4)
      {
        DownloadPage cmd = (DownloadPage)Navigator.loadScreen((short)540);
        cmd.initFromState(screenId, (short)542, (short)541, (short)543, (short)548, (short)549);
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)540);
        return;
      }
      if (item.commandType == 5)
      {
        // The settings screen completes and cancels back to this screen.
        ((SettingsScreen2)Navigator.loadScreen((short)1012)).requestCode = screenId;
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)1012);
        return;
      }
      if (item.commandType == 6)
      {
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)532);
        return;
      }
      if (item.commandType == 7)
      {
        ((PredefinedMessagesScreen)Navigator.loadScreen((short)531)).open((short)529, screenId, null, true);
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)531);
        return;
      }
      if (item.commandType == 8)
      {
        MainMidlet.getInstance().registry.navigateTo(screenId, (short)1002);
        return;
      }
      // Any type not handled above does nothing.
      if (item.commandType == 9) {
        MainMidlet.getInstance().exitApp();
      }
      return;
    }
    catch (Exception e)
    {
      MainMidlet.getInstance().registry.showError(screenId, e, null);
    }
  }
}
