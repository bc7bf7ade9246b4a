/*
 * A list screen over one of three field lists of a chat session's store, chosen by mode, that
 * routes the selected entry to another screen according to its type. In MODE_EDIT2 it also owns
 * seven menu commands, registers itself in the owner's listeners, and rebuilds the command set
 * from session state each time it is prepared, shown or left. Commands either toggle the extra
 * list's filter, open a confirmation through InfoScreen whose answer returns to onResult(), or
 * load a bookmark screen through Navigator. releaseResources() drops the owner and the commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class DetailScreen
    extends FormScreen
    implements ItemListener, ResultCallback {

  /**
   * Session whose store supplies the lists and whose screen ids the routing uses; cleared in
   * releaseResources().
   */
  private AbstractChatSession owner;
  /**
   * The seven commands are created only in MODE_EDIT2; in other modes they stay null, and
   * updateVisibility() touches them only in that mode.
   */
  public ActionCommand firstItem;
  public ActionCommand secondItem;
  private ActionCommand thirdItem;
  private ActionCommand fourthItem;
  private ActionCommand fifthItem;
  private ActionCommand sixthItem;
  private ActionCommand seventhItem;
  /**
   * Values passed as pagedMode; each selects one of the store's lists in createList().
   */
  public static int MODE_MAIN = 0;
  public static int MODE_EDIT2 = 1;
  public static int MODE_VIEW = 2;

  /**
   * Action code handled in handleAction(), which re-selects the owner's entry in the store; the
   * fifth command passes it to showScreen().
   */
  public static short CMD_ACTION = (short) 30;
  private int mode;
  /**
   * Mirrors the stored USF_MC_KEY flag; prepare() reloads it before picking the font.
   */
  public boolean loggedIn = false;

  /**
   * Caller ids match those handleCommand() gives InfoScreen.openScreen: 1 for the third command, 0
   * for the fourth. Any other id goes to the base class.
   */
  public final void onResult(boolean res, int caller, Object data) {
    if((caller == 0) || (caller == 1)) {
      if(res) {
        try {
          if(caller == 0) {
            // Caller 0 closes the store session, then hands control to the owner's substate
            // handling with this screen's title.
            this.owner.store.closeSession(null, false, false, true, true);
            this.owner.onSubstate(this.titleKey, this.titleKey, true, false);
          } else {
            // Caller 1 closes the session, stores the owner's display name and last status under
            // the chat rooms keys, persists them, resets the title mapping for id 12 and refreshes
            // this screen.
            this.owner.store.closeSession(null, false, false, true, true);
            AppEnvironment.settingsStore.putString(AbstractChatSession.CHATROOMS_HOSTNAME_KEY,
                                                   this.owner.getDisplayName());
            AppEnvironment.settingsStore.putString(AbstractChatSession.CHATROOMS_SERVICE_KEY,
                this.owner.lastStatus);
            AppEnvironment.settingsStore.save(true);
            MainMidlet.getInstance().registry.setTitleFor((short) 12, this.titleKey);
            this.refresh(null, true);
          }
        } catch(Exception ex) {
          // A failure in either branch is shown through the registry's error screen instead of
          // propagating.
          MainMidlet.getInstance().registry.showError(this.titleKey, ex, null);
        }
      } else {
        // A negative answer only restores the title mapping for id 12.
        MainMidlet.getInstance().registry.setTitleFor((short) 12, this.titleKey);
      }
    } else {
      super.onResult(res, caller, data);
    }
  }

  public final void show(BackgroundTask2 worker) throws Exception {
    this.updateVisibility();
  }

  public final void leave(BackgroundTask2 worker,
                                    boolean resetFilter) throws Exception {
    this.updateVisibility();
  }

  public DetailScreen(AbstractChatSession owner, short titleKey, short
                      m, int pagedMode) {
    super(List.IMPLICIT, FormScreen.MODE_LIST, titleKey, m,
          (short) -1, (short) -1, (short) -1, owner.itemActionScreenId, true, false);
    super.setCommands((short) -1, (short) -1, (short) -1, (short) -1,
                      (short) -1, (short) -1, (short) -1, (short) -1,
                      (short) -1, (short) 1038);

    this.owner = owner;
    this.mode = pagedMode;
    if(this.mode == MODE_EDIT2) {
      this.firstItem = new ActionCommand((short) 0x3000, Command.SCREEN, 4);
      this.secondItem = new ActionCommand((short) 0x3001, Command.SCREEN, 4);
      this.thirdItem = new ActionCommand((short) 0x300B, Command.SCREEN, 4);
      this.fourthItem = new ActionCommand((short) 0x3002, Command.SCREEN, 4);
      this.fifthItem = new ActionCommand((short) 0x3003, Command.SCREEN, 4);
      this.sixthItem = new ActionCommand((short) 0x300D, Command.SCREEN, 4);
      this.seventhItem = new ActionCommand((short) 0x30D9, Command.SCREEN, 4);
      // Registered only in this mode; releaseResources() removes it only when the owner's
      // sessionIndex equals TWO_INDEX.
      this.owner.listeners.addElement(this);
    }
    super.setFitMode(true);
    this.loggedIn = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_MC_KEY,
        App.FALSE);
  }

  public final void prepare(BackgroundTask2 worker) throws Exception {
    this.loggedIn = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_MC_KEY,
        App.FALSE);
    // MODE_MAIN keeps the base font; other modes use the small font when the flag is set and the
    // medium font otherwise.
    if(this.mode != MODE_MAIN) {
      if(this.loggedIn) {
        super.font = DisplayCache.smallFont;
      } else {
        super.font = DisplayCache.mediumFont;
      }
    }
    this.updateVisibility();
  }

  /**
   * Returns null for a mode outside the three constants.
   */
  public final ListBase createList() throws Exception {
    MessageContainerList screen = null;
    if(this.mode == MODE_MAIN) {
      screen = owner.store.primaryFieldList;
    } else if(this.mode == MODE_EDIT2) {
      screen = owner.store.extraFieldList;
    } else if(this.mode == MODE_VIEW) {
      screen = owner.store.fieldList;
    }
    return screen;
  }

  /**
   * Removes all seven commands first so that re-adding never duplicates them, then adds back those
   * the state calls for, and none until the session is ready. Example: filter on and lastStatus
   * non-null gives first, third, fourth, fifth, sixth and seventh; with lastStatus null, first,
   * third, sixth and seventh.
   */
  private final void updateVisibility() {
    if(this.mode == MODE_EDIT2) {
      super.removeCommandItem(this.firstItem, true);
      super.removeCommandItem(this.secondItem, true);
      super.removeCommandItem(this.fourthItem, true);
      super.removeCommandItem(this.thirdItem, true);
      super.removeCommandItem(this.sixthItem, true);
      super.removeCommandItem(this.seventhItem, true);
      super.removeCommandItem(this.fifthItem, true);
      if(this.owner.sessionReady) {
        if(this.owner.store.extraFieldList.filterEnabled) {
          super.addCommandItem(this.firstItem, true);
        } else {
          super.addCommandItem(this.secondItem, true);
        }
        super.addCommandItem(this.thirdItem, true);
        if(this.owner.lastStatus == null) {
          super.addCommandItem(this.sixthItem, true);
        } else {
          super.setLabel((String) null, true);
          super.addCommandItem(this.fourthItem, true);
          super.addCommandItem(this.fifthItem, true);
          super.addCommandItem(this.sixthItem, true);
        }
        super.addCommandItem(this.seventhItem, true);
      }
    }
  }

  /**
   * Maps the selected entry's type to the id of the screen handleAction() loads for that type;
   * unknown types fall back to the base class.
   */
  public final short getRecordId() throws Exception {
    int selectedIndex = super.commandHandler.next();
    MessageContainer holder =
        (MessageContainer) ((MessageContainerList) super.currentView).
        getItem(selectedIndex);
    if(holder.type == MessageContainer.TYPE_PRIVATE && !holder.edited) {
      return this.owner.bookmarkScreenId;
    } else if(holder.type == MessageContainer.TYPE_PRIVATE && holder.edited) {
      return this.owner.entryListScreenId;
    } else if(holder.type == MessageContainer.TYPE_NORMAL) {
      return this.owner.entryListScreenId;
    } else if(holder.type == MessageContainer.TYPE_INVITE) {
      return this.owner.detailViewId;
    } else if(holder.type == MessageContainer.TYPE_ROOM) {
      return this.owner.detailEditId;
    } else {
      return super.getRecordId();
    }
  }

  public final boolean handleAction(BackgroundTask2 worker,
                                    short action) throws Exception {
    boolean shown = false;
    if(action == FormScreen.ACTION_REFRESH) {
      // The selection comes from the command handler's cursor and is looked up in the current
      // view, which must be a MessageContainerList.
      int selectedIndex = super.commandHandler.next();
      MessageContainer holder =
          (MessageContainer) ((MessageContainerList) super.currentView).
          getItem(selectedIndex);
      super.allowBottom = true;
      // Rooms and invites load one of the owner's DetailScreens and pass this title as its
      // errorCode.
      if(holder.type ==
         MessageContainer.TYPE_ROOM) {
        shown = true;
        FormScreen roomForm = null;
        super.allowBottom = true;
        super.allowMiddle = false;
        roomForm =
            ((DetailScreen)
             Navigator.loadScreen(this.owner.detailEditId));
        roomForm.errorCode = this.titleKey;
        roomForm.allowBottom = true;
        roomForm.allowTop = true; // activated too: its list is refreshed with the rooms added meanwhile
      } else if(holder.type ==
                MessageContainer.TYPE_INVITE) {
        shown = true;
        super.allowBottom = true;
        super.allowMiddle = false;
        FormScreen inviteForm = ((DetailScreen)
                                 Navigator.loadScreen(this.owner.detailViewId));
        inviteForm.errorCode = this.titleKey;
        inviteForm.allowBottom = true;

      } else if(holder.type == MessageContainer.TYPE_PRIVATE) {
        // Unedited private entries open the bookmark screen at the entry's position; edited ones,
        // like normal entries, open the entry list configured with this entry. shown becomes true
        // only for rooms, invites, unedited private entries and CMD_ACTION.
        if(!holder.edited) {
          ConfigScreen screen = (ConfigScreen)
                                  Navigator.loadScreen(this.owner.bookmarkScreenId);
          screen.setArguments(holder.position, this.titleKey, holder, null, null);
          shown = true;
        } else {
          EntryListForm screen = ((EntryListForm)
                                  Navigator.loadScreen(this.owner.entryListScreenId));
          screen.configure(this.titleKey, holder, false, -1, -1);
        }
      } else if(holder.type == MessageContainer.TYPE_NORMAL) {
        EntryListForm screen = ((EntryListForm)
                                Navigator.loadScreen(this.owner.entryListScreenId));
        screen.configure(this.titleKey, holder, false, -1, -1);
      } else {
        ItemActionScreen other = ((ItemActionScreen)
                                  Navigator.loadScreen(this.owner.itemActionScreenId));
        other.allowBottom = true;
      }
    } else if(action == CMD_ACTION) {
      // Re-finds the owner's entry by display name and last status on the worker, then refreshes
      // the list.
      shown = true;
      this.owner.store.findAndSelect(this.owner.getDisplayName
                            (), this.owner.lastStatus, worker);
      super.refresh(worker, false);
    }
    return shown;
  }

  /**
   * The first, second, sixth and seventh commands return true; the others return false.
   */
  public final boolean handleCommand(ActionCommand cmd) throws Exception {
    boolean shown = false;
    // First and second form a toggle pair: each flips the extra list's filter and swaps itself for
    // the other, the same choice updateVisibility() makes from filterEnabled.
    if(cmd == this.firstItem) {
      this.owner.store.extraFieldList.setFilterEnabled(false);
      super.removeCommandItem(this.firstItem, true);
      super.addCommandItem(this.secondItem, true);
      shown = true;
    } else if(cmd == this.secondItem) {
      this.owner.store.extraFieldList.setFilterEnabled(true);
      super.addCommandItem(this.firstItem, true);
      super.removeCommandItem(this.secondItem, true);
      shown = true;
    } else if(cmd == this.thirdItem) {
      // The trailing 1 here and 0 below become the caller id that onResult() receives.
      InfoScreen.openScreen((short) 12, this.titleKey,
                            App.store.boxId((short) 12303), null, this, 1, null);
    } else if(cmd == this.fourthItem) {
      InfoScreen.openScreen((short) 12, this.titleKey,
                            App.store.boxId((short) 12304), null, this, 0, null);
    } else if(cmd == this.fifthItem) {
      super.showScreen(DetailScreen.CMD_ACTION, true, (short) -1,
                       this.titleKey, (short) -1);
    } else if((cmd == this.sixthItem) ||
              (cmd == this.seventhItem)) {
      super.allowBottom = true;
      super.allowMiddle = false;
      ConfigScreen screen = (ConfigScreen)
                              Navigator.loadScreen(this.owner.bookmarkScreenId);
      // The sixth command opens the bookmark screen with MAP_PRIMARY, the seventh with
      // MAP_SECONDARY.
      screen.setArguments((cmd == this.sixthItem) ?
                          AbstractChatSession.MAP_PRIMARY :
                          AbstractChatSession.MAP_SECONDARY,
                          this.titleKey, null, null, null);
      MainMidlet.getInstance().registry.
          setTitleFor(this.titleKey, this.owner.bookmarkScreenId);
      shown = true;
    }
    return shown;
  }

  public final void releaseResources() {
    if(this.owner.sessionIndex == AppScreens.TWO_INDEX) {
      this.owner.listeners.removeElement(this);
    }
    // References are cleared before the base class releases its own resources.
    this.fourthItem = null;
    this.fifthItem = null;
    this.firstItem = null;
    this.secondItem = null;
    this.thirdItem = null;
    this.sixthItem = null;
    this.seventhItem = null;
    this.owner = null;
    super.releaseResources();
  }
}
