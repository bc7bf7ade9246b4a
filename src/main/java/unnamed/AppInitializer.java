package unnamed;

public final class AppInitializer
{
  /**
   * The eight resource tables load in this fixed order, each followed by one progress step.
   */
  public static void initAll(AppContext context, TextHolder initCheck, ProgressForm progress)
    throws Exception
  {
    Environment.resources.load(new StringTable());
    progress.updateProgress(null);
    Environment.resources.load(new ImageTask());
    progress.updateProgress(null);
    Environment.resources.load(new StorageResources());
    progress.updateProgress(null);
    Environment.resources.load(new SoundTask());
    progress.updateProgress(null);
    Environment.resources.load(new ContactsStrings());
    progress.updateProgress(null);
    Environment.resources.load(new ProfileTask());
    progress.updateProgress(null);
    Environment.resources.load(new MediaResources());
    progress.updateProgress(null);
    Environment.resources.load(new StartupTask());
    progress.updateProgress(null);
    initCheck.value = "En";
    // Optional parts are only present if initOptional created them, so it must run first.
    // configFlags gets a progress step but no initialize call.
    if (context.configFlags != null) {
      progress.updateProgress(null);
    }
    if (context.storage != null)
    {
      context.storage.initialize();
      progress.updateProgress(null);
    }
    if (context.itemFactory3 != null)
    {
      context.itemFactory3.initialize();
      progress.updateProgress(null);
    }
    if (context.itemRegistry != null)
    {
      context.itemRegistry.initialize();
      progress.updateProgress(null);
    }
  }
  
  /**
   * Each part is created only when its static switch is on; otherwise its context field stays
   * null.
   */
  public static void initOptional(AppContext context, ProgressForm progress)
    throws Exception
  {
    progress.updateProgress(null);
    if (ConfigFlags.enabled) {
      context.configFlags = new ConfigFlags();
    }
    progress.updateProgress(null);
    if (ItemFactory3.verbose) {
      context.itemFactory3 = new ItemFactory3();
    }
    if (ItemRegistry.enabled) {
      context.itemRegistry = new ItemRegistry();
    }
    progress.updateProgress(null);
  }
  
  public static void initServices(AppContext context)
    throws Exception
  {
    context.objectFactory = new ObjectFactoryScreen();
    context.itemFactory2 = new ItemFactory2();
    context.navigator = new Navigator();
  }
  
  /**
   * Valid only when version equals developerNick exactly; null gives false. The store is released
   * in both cases.
   */
  public static boolean checkSession(AppContext context, String version)
    throws Exception
  {
    boolean valid = (version != null) && (version.equals(ClientApp.developerNick));
    RecordStoreHandle loginStore = (ContactListScreen)context.itemFactory2.openStore(StoreConstants.SYSTEM_STORE, -1, false, -1);
    if (valid)
    {
      // On a valid session the cursor resets to -1 and the session flag is committed as false.
      loginStore.session.cursor = -1;
      Prefs.settings.put(ClientApp.sessionFlagKey, Environment.falseValue);
      Prefs.settings.commit(true);
    }
    context.itemFactory2.release(loginStore);
    return valid;
  }
}
