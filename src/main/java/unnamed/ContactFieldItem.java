package unnamed;

/**
 * Menu screen of commands acting on the contacts session that the owner holds at index. Each
 * command setter adds its menu entry and stores its id.
 */
public final class ContactFieldItem extends ItemListScreen implements ItemListener, ResultCallback
{
    public short resultCode;
    public AbstractChatSession contacts;
    public AppScreens owner;
    public int index;
    private int openCommand;
    private int importId;
    private int exportId;
    private int primaryId;
    private int secondaryId;
    private int removeId;
    private int newId;
    
    {
        // -1 means that command has not been set.
        this.openCommand = -1;
        this.importId = -1;
        this.exportId = -1;
        this.primaryId = -1;
        this.secondaryId = -1;
        this.removeId = -1;
        this.newId = -1;
    }
    
    public final boolean isBottomEnabled() {
        return true;
    }
    
    public final boolean isMiddleEnabled() {
        return true;
    }
    
    /**
     * On true, refreshes the contacts and shows any failure as an error on this screen. On false,
     * navigates to screen 12.
     */
    public final void onResult(final boolean b, final int n, final Object o) {
        if (b) {
            try {
                // The question's navigation has released this menu: its session is asked of the owner.
                this.owner.getItem(this.index).setConnectedState(super.titleKey, false, true);
            }
            catch (final Exception ex) {
                MainMidlet.getInstance().registry.showError(super.titleKey, ex, null);
            }
        }
        else {
            MainMidlet.getInstance().registry.navigateTo((short)12, super.titleKey);
        }
    }
    
    /**
     * Selection mode: primary is disabled and secondary enabled. leave reverses this.
     */
    public final void show(final BackgroundTask2 backgroundTask2) throws Exception {
        Navigator.loadScreen(this.contacts.chatScreenId);
        super.setItemEnabled(this.primaryId, false);
        super.setItemEnabled(this.secondaryId, true);
        super.rebuild();
    }
    
    public final void leave(final BackgroundTask2 backgroundTask2, final boolean b) throws Exception {
        super.setItemEnabled(this.primaryId, true);
        super.setItemEnabled(this.secondaryId, false);
        super.rebuild();
    }
    
    public ContactFieldItem(final AppScreens owner, final int index, final short currentWidth, final short currentHeight) throws Exception {
        super(currentWidth, currentHeight, true);
        this.owner = owner;
        this.index = index;
        super.addCommand(MainMidlet.getInstance().session.getBackCommand());
    }
    
    /**
     * Reads the session at index before putting this screen in its slot. Swapping the two lines
     * would read back this screen.
     */
    public final void enter(final BackgroundTask2 backgroundTask2) throws Exception {
        this.contacts = this.owner.getItem(this.index);
        this.owner.setItem(this.index, this);
        super.rebuild();
        super.allowSide = false;
    }
    
    public final void setOpenCommand(final int n) {
        super.addItem(new MenuEntry(App.store.getString((short)12069), ImageLoader.getCachedImage((short)12070), n, true));
        this.openCommand = n;
    }
    
    public final void setNewCommand(final int newId) {
        super.addItem(new MenuEntry(App.store.getString((short)12085), ImageLoader.getCachedImage((short)12086), newId, true));
        this.newId = newId;
    }
    
    /**
     * Stored as exportId. Selecting it opens the session's form screen.
     */
    public final void setSelectCommand(final int exportId) {
        this.exportId = exportId;
        super.addItem(new MenuEntry(App.store.getString((short)12074), ImageLoader.getCachedImage((short)12075), this.exportId, true));
    }
    
    /**
     * Primary and secondary are never enabled together, and their first state follows the
     * session's hasStatus flag. contacts must already be set by enter(). This screen also registers
     * as a session listener, which releaseResources undoes.
     */
    public final void setCommandPair(final int primaryId, final int secondaryId) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        super.addItem(new MenuEntry(App.store.getString((short)12076), ImageLoader.getCachedImage((short)12077), primaryId, false));
        super.addItem(new MenuEntry(App.store.getString((short)12078), ImageLoader.getCachedImage((short)12079), secondaryId, false));
        if (this.contacts.hasStatus) {
            super.setItemEnabled(this.primaryId, false);
            super.setItemEnabled(this.secondaryId, true);
        }
        else {
            super.setItemEnabled(this.primaryId, true);
            super.setItemEnabled(this.secondaryId, false);
        }
        this.contacts.listeners.addElement(this);
    }
    
    public final void setImportCommand(final int importId) {
        super.addItem(new MenuEntry(App.store.getString((short)12071), ImageLoader.getCachedImage((short)1085), importId, true));
        this.importId = importId;
    }
    
    /**
     * Stored as removeId. Selecting it calls setDetailState.
     */
    public final void setExportCommand(final int removeId) {
        super.addItem(new MenuEntry(App.store.getString((short)12080), ImageLoader.getCachedImage((short)12081), removeId, true));
        this.removeId = removeId;
    }
    
    /**
     * Unregisters from the session before dropping it, so no later events reach this screen.
     */
    public final void releaseResources() {
        super.releaseResources();
        this.contacts.listeners.removeElement(this);
        this.contacts = null;
    }
    
    public final void handleCommand(final ActionCommand actionCommand) {
        if (actionCommand == MainMidlet.getInstance().session.getBackCommand()) {
            MainMidlet.getInstance().registry.navigateTo(super.titleKey, this.resultCode);
        }
    }
    
    /**
     * Dispatches on the command id; the first matching branch wins. Any exception is shown as an
     * error on this screen.
     */
    public final void onItemSelected(final MenuEntry menuEntry) {
        try {
            if (menuEntry.commandType == this.primaryId) {
                final short screenId = this.contacts.chatScreenId;
                // The session's error code is copied to the form before the entry opens.
                final UserListScreen userListScreen = (UserListScreen)Navigator.loadScreen(this.contacts.chatScreenId);
                userListScreen.errorCode = this.contacts.mainScreenId;
                userListScreen.allowBottom = true;
                this.contacts.onStateChange(super.titleKey, screenId);
            }
            else if (menuEntry.commandType == this.secondaryId) {
                String s;
                // Without a server name the contacts refresh at once. Otherwise an info screen
                // asks first, with this screen as callback, and the answer arrives in onResult.
                if ((s = this.contacts.getServerName()) == null) {
                    this.contacts.setConnectedState(super.titleKey, false, true);
                }
                else {
                    InfoScreen.openScreen((short)12, super.titleKey, s, null, this, 0, null);
                }
            }
            else if (menuEntry.commandType == this.removeId) {
                this.contacts.setDetailState(super.titleKey);
            }
            else if (menuEntry.commandType == this.newId) {
                this.contacts.setRestoreState(super.titleKey);
            }
            else if (menuEntry.commandType == this.openCommand) {
                this.contacts.setChatState(super.titleKey, super.titleKey, null);
            }
            else if (menuEntry.commandType == this.importId) {
                this.contacts.setPreferencesId(super.titleKey);
            }
            else if (menuEntry.commandType == this.exportId) {
                ((FormPage)Navigator.loadScreen(this.contacts.accountScreenId)).mode = super.titleKey;
                MainMidlet.getInstance().registry.navigateTo(super.titleKey, this.contacts.accountScreenId);
            }
        }
        catch (final Exception ex) {
            MainMidlet.getInstance().registry.showError(super.titleKey, ex, null);
        }
    }
}
