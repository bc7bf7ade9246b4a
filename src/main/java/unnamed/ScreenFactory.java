package unnamed;

/**
 * The AppScreens the application builds at start. Slot ONE_INDEX is the Bluetooth session
 * (SessionManager), slot TWO_INDEX the Jabber account (ConnectionManager).
 */
public final class ScreenFactory extends AppScreens
{
  /**
   * Lets the session of the slot put its commands on its menu screen.
   */
  public final void setItem(final int id, final ContactFieldItem item) throws Exception
  {
    if (id == ONE_INDEX) {
      SessionManager.configure(item);
    } else if (id == TWO_INDEX) {
      ConnectionManager.configureMenu(item);
    }
  }

  /**
   * The session of the slot, created on first use; null for any other slot.
   */
  public final AbstractChatSession getItem(final int id) throws Exception
  {
    if (id == ONE_INDEX) {
      return SessionManager.getSession(true, null);
    } else if (id == TWO_INDEX) {
      return ConnectionManager.getInstance(true, null);
    }
    return null;
  }
}
