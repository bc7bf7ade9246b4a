package unnamed;

public final class AppBootstrap
{
  /**
   * The resource tables load in this fixed order, each followed by one progress step.
   */
  public static void initialize(MainMidlet midlet, StringHolder initCheck, ProgressForm progress)
    throws Exception
  {
    App.store = new ResourceSet();
    App.store.addSource(new StringTable());
    progress.updateProgress(null);
    App.store.addSource(new UiStrings());
    progress.updateProgress(null);
    App.store.addSource(new ErrorMessages());
    progress.updateProgress(null);
    App.store.addSource(new ResourceStrings());
    progress.updateProgress(null);
    App.store.addSource(new ContactStrings());
    progress.updateProgress(null);
    App.store.addSource(new ChatResources());
    progress.updateProgress(null);
    App.store.addSource(new MultimediaStrings());
    progress.updateProgress(null);
    App.store.addSource(new AppStrings());
    progress.updateProgress(null);
    initCheck.value = "En";
    // Optional parts are only present if completeStartup created them, so it must run first.
    // dataStore gets a progress step but no initialize call.
    if (midlet.dataStore != null) {
      progress.updateProgress(null);
    }
    if (midlet.navigator != null)
    {
      BluetoothManager.useEnglish();
      progress.updateProgress(null);
    }
    if (midlet.controller != null)
    {
      midlet.controller.showStartupScreen();
      progress.updateProgress(null);
    }
    if (midlet.worker != null)
    {
      midlet.worker.sendPing();
      progress.updateProgress(null);
    }
  }
  
  /**
   * Each part is created only when its static switch is on; otherwise its field stays null.
   */
  public static void completeStartup(MainMidlet midlet, ProgressForm progress)
    throws Exception
  {
    progress.updateProgress(null);
    if (Flags.enabled) {
      midlet.dataStore = new Flags();
    }
    progress.updateProgress(null);
    if (MenuFactory.enabled) {
      midlet.controller = new MenuFactory();
    }
    if (ChatController.enabled) {
      midlet.worker = new ChatController();
    }
    progress.updateProgress(null);
  }
  
  public static void showMainScreen(MainMidlet midlet)
    throws Exception
  {
    midlet.cache = new ExtendedScreenFactory();
    midlet.connections = new ChannelFactory();
    midlet.session = new ColumnTypes();
  }
  
  /**
   * Valid only when the code equals defaultUser exactly; null gives false. The store is fetched
   * without opening it, so it stays in the connection cache and is not closed here.
   */
  public static boolean handleResume(MainMidlet midlet, String code)
    throws Exception
  {
    boolean valid = (code != null) && (code.equals(ImBaseScreen.defaultUser));
    VCardViewScreen loginStore = (VCardViewScreen)midlet.connections.getConnection(AppScreens.CONTACTS_KEY, -1, false, -1);
    if (valid)
    {
      // On a valid code the record limit is lifted and the lock is committed as false.
      loginStore.store.maxRecords = -1;
      AppEnvironment.settingsStore.putBoolean(ImBaseScreen.lockKey, App.FALSE);
      AppEnvironment.settingsStore.save(true);
    }
    return valid;
  }
}
