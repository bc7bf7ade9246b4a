package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;


/**
 * Remote contacts of a session (screen 703 for Jabber, 603 for Bluetooth): the session's contact
 * list in a list screen. Choosing a contact, or one of the menu commands, opens the session's action
 * menu (ThreadScreen at threadScreenId) on the selected contacts in one of its modes; the options
 * command opens it without a selection. When the session hands over a conversation (message, see
 * AbstractChatSession.setChatState), the menu acts on the contacts for that conversation.
 */
public final class UserListScreen extends FormScreen {

    // Ids of ConversationManager's three lists (folders, chat rooms, conversations).
    public static int PRIMARY_FIELDS = 0;
    public static int EXTRA_FIELDS = 1;
    public static int FIELD_LIST = 2;

    /**
     * Set by setActive: the next screen built is a multiple-selection list whatever the setting
     * says.
     */
    private static boolean multipleSelection = false;

    private AbstractChatSession owner;

    public MessageContainer message;

    public boolean hasRecords = false;

    private ActionCommand rootCommand;
    private ActionCommand folderCommand;
    private ActionCommand searchCommand;
    private ActionCommand optionsCommand;
    // "Status": opens the presence manager (selectionScreenId) on the marked contacts (all when none is marked).
    private ActionCommand statusCommand;
    // "Invite contact(s)": with a chat room handed over (message), invites the marked contacts to it.
    private ActionCommand inviteCommand;

    /**
     * listType is the lcdui list type: 2 (multiple) or 3 (implicit).
     */
    public UserListScreen(AbstractChatSession owner, int listType) {
        super(multipleSelection ? List.MULTIPLE : listType, FormScreen.MODE_LIST, owner.chatScreenId, owner.optionsHintId,
                (short) -1, (short) -1, owner.mainScreenId, owner.threadScreenId, true, (multipleSelection ? List.MULTIPLE : listType) == List.MULTIPLE);
        super.setCommands((short) -1, (short) -1, (short) -1, (short) -1,
                (short) -1, (short) -1, (short) -1, (short) -1,
                (short) -1, (short) 1038);
        this.owner = owner;
        rootCommand = new ActionCommand((short) 12428, Command.SCREEN, 1);
        folderCommand = new ActionCommand((short) 12427, Command.SCREEN, 2);
        searchCommand = new ActionCommand((short) 12429, Command.SCREEN, 3);
        optionsCommand = new ActionCommand((short) 1140, Command.SCREEN, 4);
        statusCommand = new ActionCommand((short) 12104, Command.SCREEN, 5);
        inviteCommand = new ActionCommand((short) 12114, Command.SCREEN, 0);
    }

    /**
     * Switches the screen of the session between multiple (active) and single selection: the
     * cached screen is dropped and the next load builds it anew.
     */
    public static void setActive(boolean active, AbstractChatSession owner) {
        multipleSelection = active;
        MainMidlet.getInstance().cache.release(owner.chatScreenId, null);
    }

    /**
     * The list is the session's contact store, which the session keeps: it is not disposed when
     * the screen is released (closeOnDestroy).
     */
    public final ListBase createList() throws Exception {
        return owner.getStore();
    }

    public final void onShow(BackgroundTask2 process) throws Exception {
        super.addCommand2(rootCommand, false);
        super.addCommand2(folderCommand, false);
        super.addCommand2(searchCommand, false);
        super.addCommand2(optionsCommand, false);
        super.addCommand2(statusCommand, false);
        if (message != null) {
            super.addCommand2(inviteCommand, false);
        }
    }

    /**
     * Marks the list stale; it is shown again at once when this screen is current.
     */
    public final void reload() throws Exception {
        super.process(null, null);
    }

    public final boolean handleCommand(ActionCommand command) throws Exception {
        if (command == rootCommand) {
            openMenu(ThreadScreen.MODE_ROOT, command, true, true);
            return true;
        }
        if (command == folderCommand) {
            openMenu(ThreadScreen.MODE_FOLDER, command, true, true);
            return true;
        }
        if (command == searchCommand) {
            openMenu(ThreadScreen.MODE_SEARCH, command, true, true);
            return true;
        }
        if (command == optionsCommand) {
            openMenu(ThreadScreen.MODE_OFFLINE, command, false, true);
            return true;
        }
        if (command == statusCommand) {
            int[] indexes = super.listType == List.MULTIPLE ? super.commandHandler.getSelectedIndices() : null;
            ((SelectionScreen) Navigator.loadScreen(owner.selectionScreenId)).setSelectionData(super.titleKey,
                    owner.getStore().subsetNames(indexes == null ? new int[0] : indexes));
            super.allowMiddle = false;
            super.allowBottom = true;
            super.allowTop = true;
            MainMidlet.getInstance().registry.navigateTo(super.titleKey, owner.selectionScreenId);
            return true;
        }
        if (command == inviteCommand) {
            if (!super.validateSelection()) {
                return true;
            }
            StringList invited = owner.getStore().subsetNames(super.commandHandler.getSelectedIndices());
            // Left as Back leaves it: released, so the list comes back built anew (one choice, Back to the menu).
            super.allowMiddle = true;
            super.allowBottom = true;
            super.allowTop = true;
            owner.onMessageIndex(AbstractChatSession.CONTACT_MOVE, message, super.titleKey, super.errorCode, false, false, invited, -1);
        }
        if (command == inviteCommand || command == MainMidlet.getInstance().session.getBackCommand()) {
            // A chat room handed over by the session is dropped once used or when the user leaves.
            message = null;
            if (hasRecords) {
                hasRecords = false;
                multipleSelection = false;
            }
        }
        return command == inviteCommand;
    }

    /**
     * Choosing a contact opens the action menu on it: the menu is prepared here and FormScreen then
     * shows it (recordId is threadScreenId).
     */
    public final boolean handleAction(BackgroundTask2 process, short action) throws Exception {
        if (action == FormScreen.ACTION_REFRESH) {
            openMenu(ThreadScreen.MODE_ROOT, null, true, false);
            return true;
        }
        return false;
    }

    public void releaseResources() {
        owner = null;
        message = null;
        rootCommand = null;
        folderCommand = null;
        searchCommand = null;
        optionsCommand = null;
        inviteCommand = null;
        super.releaseResources();
    }

    private void openMenu(int mode, ActionCommand command, boolean withSelection, boolean navigate) throws Exception {
        StringList selection = null;
        if (withSelection) {
            // A command needs a selection; choosing an item in a multiple list with nothing ticked
            // acts on that item.
            if (navigate && !super.validateSelection()) {
                return;
            }
            int[] indexes = null;
            if (super.listType == List.MULTIPLE) {
                indexes = super.commandHandler.getSelectedIndices();
            }
            if (indexes == null || indexes.length == 0) {
                indexes = new int[1];
                indexes[0] = super.commandHandler.getCurrentIndex();
            }
            selection = owner.getStore().subsetNames(indexes);
        }
        String title;
        if (command != null) {
            title = command.getLabel();
        } else {
            title = super.getTitle();
        }
        ThreadScreen screen = (ThreadScreen) Navigator.loadScreen(owner.threadScreenId);
        screen.setParams(false, super.titleKey, title, mode, selection, message);
        if (navigate) {
            super.allowMiddle = false;
            super.allowBottom = true;
            super.allowTop = true;
            MainMidlet.getInstance().registry.navigateTo(super.titleKey, owner.threadScreenId);
        }
    }
}
