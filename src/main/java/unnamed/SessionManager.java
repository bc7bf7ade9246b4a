package unnamed;

/** Singleton to manage application-wide chat sessions
 * 
 */
final public class SessionManager {

  private static BluetoothChat session = null;

  /** Get the current session, creating it when requested */
  public static AbstractChatSession getSession(boolean create, ProgressForm progress) throws Exception {
    // Creates a session only when none exists and create is true. Otherwise it returns the current
    // session, which may be null, so getSession(false, null) is a plain lookup.
    if ((session == null) && create) {
      // Without a caller-supplied progress form, the info screen is shown and the main screen
      // becomes the progress target.
      if (progress == null) {
        MainMidlet.getInstance().createInfoScreen(App.store.getString((short) 12162), App.store.getString((short) 12475), AppScreens.icons[AppScreens.ONE_INDEX], App.store.getString((short) 12464));
        MainMidlet.getInstance().showInfoScreen();
        progress = MainMidlet.getInstance().mainScreen;
        MainMidlet.getInstance().showInfoScreen();
      }
      BluetoothManager nav = new BluetoothManager(progress);
      // Only "Fr" and "En" are accepted. Any other language throws before the session is assigned,
      // so session stays null and sessionNavigator is not updated.
      if (MainMidlet.getInstance().config.value.equals("Fr")) {
        BluetoothManager.useFrench();
      } else if (MainMidlet.getInstance().config.value.equals("En")) {
        nav.useEnglish();
      } else {
        throw new Exception("No language available:" + MainMidlet.getInstance().config.value);
      }
      MainMidlet.getInstance().navigator = nav;
      session = new BluetoothChat(progress);
      // Password protection defaults to App.TRUE when the setting is absent; only then does the
      // title get the extra suffix.
      boolean passwordProtection = AppEnvironment.settingsStore.getBoolean(ImBaseScreen.lockKey, App.TRUE);
      if (passwordProtection) {
        session.serverHost = ImBaseScreen.appTitle + App.store.getString((short) 15012);
      } else {
        session.serverHost = null;
      }
      session.losupKey = ImBaseScreen.bthStoreName;
    }
    return session;
  }

  /**
   * Forward to the current session, if there is one
   * 
   * @throws Exception
   */
  public static void disconnect() throws Exception {
    // Looks up without creating, so it does nothing when no session exists.
    if (SessionManager.getSession(false, null) != null) {
      SessionManager.getSession(false, null).onTick();
    }
  }

  /**
   * Configure chat controls
   * 
   * @param group Group field (display groups and contacts)
   */
  public static void configure(ContactFieldItem group) {
    group.resultCode = 1001;
    group.setCommandPair(0, 1);
    group.setOpenCommand(2);
    group.setNewCommand(3);
    group.setExportCommand(4);
    group.setImportCommand(12);
    group.setSelectCommand(13);
  }

  /**
   * Attempt auto-login based on configured values
   * 
   * @throws Exception
   */
  public static String autoLogin(ProgressForm progress) throws Exception {
    // Does nothing unless BluetoothManager.enabled is set. The session is created only when the setting
    // stored under bthStoreName is true (default App.FALSE). It always returns null.
    if (BluetoothManager.enabled) {
      if (progress != null) {
        progress.updateProgress(null);
      }
      boolean bluetoothEnabled = AppEnvironment.settingsStore.getBoolean(ImBaseScreen.bthStoreName, App.FALSE);
      if (progress != null) {
        progress.updateProgress(null);
      }
      if (bluetoothEnabled) {
        if (progress != null) {
          progress.setStatus(App.store.getString((short) 12475), AppScreens.icons[AppScreens.ONE_INDEX]);
        }
        SessionManager.getSession(true, progress);
      }
    }
    return null;
  }

  /** Prepare for pause */
  public static void pause() throws Exception {
    if (SessionManager.session != null) {
      SessionManager.session.sendPendingMessages();
    }
  }

  /**
   * Close the current application session
   * 
   * @throws Exception
   */
  public static void close() throws Exception {
    if (SessionManager.session != null) {
      SessionManager.session.disconnect();
    }
    // Cleared even when already null, so the next getSession(true, ...) builds a fresh session.
    SessionManager.session = null;
  }

  /**
   * Get the status text of the current session
   */
  public static String getStatus(boolean active) throws Exception {
    if (SessionManager.session != null) {
      String status = SessionManager.session.getStatusText(active);
      if (status != null) {
        return status;
      }
    }
    return null;
  }

  /**
   * Run the session's inactivity check when it is enabled
   */
  public static void refresh() {
    // Any exception from scheduling is discarded, so callers never see a failure here.
    try {
      if (SessionManager.session != null) {
        if (SessionManager.session.started) {
          SessionManager.session.scheduleInactivityCheck();
        }
      }
    } catch (Exception ex) {
    }
  }
}
