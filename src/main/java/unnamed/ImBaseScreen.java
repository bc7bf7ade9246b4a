/*
 * The application's base MIDlet, built on MainMidlet, with app-wide constants and lifecycle hooks
 * that forward to SessionManager and ConnectionManager. readScreenData advances a progress form
 * while it starts each manager, each guarded by its own boolean setting. loadSession closes both
 * managers, applyScreen pauses both, and getStatus joins their status strings. loadUserName
 * returns a stored name only when the lock setting is on.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

public abstract class ImBaseScreen extends MainMidlet
{
  public static boolean autoStart = true;

  public static String iconPath = "/imessage.png";

  public static boolean debugMode = false;

  /**
   * Keys of boolean settings. readScreenData runs ConnectionManager.checkStatus when the
   * xmppStoreName setting is true, and SessionManager.autoLogin when the bthStoreName setting is
   * true.
   */
  public static String xmppStoreName = "im-xmpp-losup";

  public static String bthStoreName = "im-bth-losup";

  public static String lockKey = "lock";

  public static String appTitle = "Wanatalk";

  public static String gmailUser = "contact@mail.example";

  public static String gmailAccount = "contact@mail.example";

  public static String defaultUser = "demo_user";

  public ImBaseScreen(StringHolder productKey)
  {
    super(productKey);
  }

  public void showScreen(ProgressForm screen) throws Exception
  {
    // The identity is set before the language and started flags are copied from the static fields.
    super.setIdentity(appTitle, iconPath, (short)15013, (short)1001);

    super.language = gmailAccount;
    super.started = autoStart;

  }

  public static void addMenuItems(ItemListScreen screen)
    throws Exception
  {
    // Adds two enabled entries, with command types 1 and 0, in that order.
    screen.addItem(new MenuEntry(App.store.getString((short)12170), ImageLoader.getCachedImage((short)12171), 1, true));

    screen.addItem(new MenuEntry(App.store.getString((short)12162), ImageLoader.getCachedImage((short)12163), 0, true));
  }

  public final String readScreenData(ProgressForm screen)
    throws Exception
  {
    screen.updateProgress(null);
    // The new instance is not kept; only the effect of constructing it is used.
    new ScreenFactory();

    // Despite its name, lastScreenId holds a boolean setting, which defaults to false when unset.
    boolean lastScreenId = AppEnvironment.settingsStore.getBoolean(bthStoreName, App.FALSE);
    if (lastScreenId) {
      SessionManager.autoLogin(screen);
    }

    screen.updateProgress(null);
    lastScreenId = AppEnvironment.settingsStore.getBoolean(xmppStoreName, App.FALSE);
    if (lastScreenId) {
      ConnectionManager.checkStatus(screen);
    }

    String userName = loadUserName();

    screen.updateProgress(null);
    return userName;
  }

  public final void loadSession()
    throws Exception
  {
    SessionManager.close();
    ConnectionManager.destroy();
  }

  public final String getStatus(boolean full)
    throws Exception
  {
    String result = null;
    // A null status from either manager is skipped. When both are present they are joined with no
    // separator, so "A" and "B" give "AB"; when both are null the result is null.
    String status = SessionManager.getStatus(full);
    if (status != null) {
      result = status;
    }
    status = ConnectionManager.getStatus(full);
    if (status != null) {
      if (result == null) {
        result = status;
      }
      else {
        result = new StringBuffer().append(result).append(status).toString(); } 
    } return result;
  }

  public final void applyScreen(ProgressForm screen, boolean appLoaded, short mode)
    throws MIDletStateChangeException
  {
    // Failures are printed and swallowed, so they never surface as MIDletStateChangeException. If
    // SessionManager.pause throws, ConnectionManager.pause is skipped.
    try
    {
      SessionManager.pause();
      ConnectionManager.pause();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void onLoaded()
  {
    SessionManager.refresh();
  }

  public static boolean isLockEnabled() throws Exception
  {
    // The lock setting defaults to true when it is unset.
    return AppEnvironment.settingsStore.getBoolean(ImBaseScreen.lockKey, App.TRUE);
  }

  public static String loadUserName() {
    String userName = null;
    // Any exception, whether from the setting read or the string lookup, leaves the result null.
    try {
      if (isLockEnabled())
        userName = App.store.getString((short)15011);
    }
    catch (Exception e) {
    }
    return userName;
  }
}
