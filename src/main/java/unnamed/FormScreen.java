/*
 * Shows a list screen whose content is either a record view, fed by a record store through a
 * sorted enumerator, or a separate item list; in MODE_EDIT it holds both and lets the user switch
 * between them with commands. enter builds the models from factory hooks that subclasses override,
 * installs an anonymous command listener and adds the commands that suit the mode. activate and
 * refresh then attach whichever current view is stale. A command either acts at once or opens an
 * InfoScreen confirmation whose answer returns to onResult with a negative code; onResult then
 * calls showScreen with an ACTION_ code, and populate dispatches on those codes. The busy flag,
 * the two needsReload flags and currentView are shared by these paths, and releaseResources and
 * process both synchronize on the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

/**
 * Registers itself as a listener on the enumerator and the item list, and is passed as the result
 * callback to every confirmation dialog it opens; subclasses override the factory and hook
 * methods, which return null or false here.
 */
public abstract class FormScreen extends ListPage implements Loader, Processor, ResultCallback {
    /**
     * Picks what enter builds: MODE_LIST uses only recordList, MODE_NEW only the record view, and
     * MODE_EDIT builds both and toggles between them with cmdEdit and cmdDelete.
     */
    public static int MODE_LIST = 0;
    public static int MODE_NEW = 1;
    public static int MODE_EDIT = 2;

    /**
     * Taken from the constructor's withLineSeparators argument; when it is true, releaseResources
     * detaches recordList without disposing it.
     */
    private boolean closeOnDestroy = true;

    /**
     * Record view built in enter for MODE_NEW and MODE_EDIT, and only when createStore returns a
     * store; otherwise it stays null.
     */
    public IndexedRecordSet itemView;
    public RecordQuery recordStore = null;
    /**
     * Orders the store's records for itemView; mapIndexes and getResultIndex turn on-screen
     * positions into its result indexes.
     */
    public SortedRecordEnumerator recordController = null;
    /**
     * Item list model, built by createList in MODE_LIST and MODE_EDIT and replaced by
     * switchToList.
     */
    private ListBase recordList;
    public short recordId;
    /**
     * Id returned by getRecordId during a form action; populate uses it wherever recordId is -1.
     */
    private short fallbackId;
    /**
     * Passed to navigateTo together with titleKey when the back command is chosen.
     */
    public short errorCode;
    public boolean canExit = true;
    public boolean showBackCommand = true;
    /**
     * Passed as the scroll flag to refresh when process finds this screen current, so false leaves
     * the scroll position alone.
     */
    public boolean refreshOnResume = true;
    /**
     * Starts true, so populate drops every action except ACTION_LOAD until the first refresh has
     * finished; refresh sets it again while it runs.
     */
    private boolean busy = true;
    private int formMode;

    /**
     * Appended to baseTitle in MODE_EDIT by attachView: subtitle while itemView is shown,
     * altSubtitle while recordList is shown.
     */
    private String subtitle;
    private String altSubtitle;
    /**
     * Marks a view as stale; refresh attaches a view and clears its flag only when that view is
     * the current one.
     */
    public boolean needsReloadView = true;
    public boolean needsReloadList = true;
    /**
     * Chooses what refresh does with the scroll when its flag is true: true scrolls to the top,
     * false restores the saved position.
     */
    private boolean autoCommit = true;

    /**
     * Each command stays null until setCommands receives an id other than -1, and enter adds only
     * the non-null ones.
     */
    public ActionCommand cmdPrimary = null;
    private ActionCommand cmdEdit = null;
    private ActionCommand cmdDelete = null;
    public ActionCommand cmdOk = null;
    private ActionCommand cmdNew = null;
    public ActionCommand cmdCancel = null;
    private ActionCommand cmdSearch = null;
    private ActionCommand cmdClose = null;
    private ActionCommand cmdOptions = null;
    private ActionCommand cmdSort = null;

    /**
     * Model currently set on commandHandler, either itemView or recordList; populate and refresh
     * compare it with them by reference.
     */
    public ItemList currentView = null;
    /**
     * Title read right after the super constructor, before any subtitle is appended, so attachView
     * can rebuild the title on every switch.
     */
    private String baseTitle = null;

    /**
     * Codes passed to showScreen by onResult and the listener; populate dispatches on them.
     */
    public static short ACTION_LOAD = 12;
    public static short ACTION_EDIT_ITEM = 13;
    public static short ACTION_REFRESH = 14;
    public static short ACTION_RELOAD_LIST = 15;
    public static short ACTION_RESET_STORE = 16;
    public static short ACTION_DELETE_ITEMS = 17;
    public static short ACTION_REMOVE_ITEMS = 18;
    public static short ACTION_SELECT_ITEM = 19;

    /**
     * Factory hooks that return null here; when createStore returns null, enter builds neither the
     * view nor the controller.
     */
    public RecordQuery createStore() throws RecordStoreException {
        return null;
    }

    public IndexedRecordSet createView() throws RecordStoreException {
        return null;
    }

    public ListBase createList() throws Exception {
        return null;
    }

    public SortedRecordEnumerator createController(RecordQuery recordStore) throws Exception {
        return null;
    }

    /**
     * Asked first by the listener for every command; returning true skips the default handling.
     */
    public boolean handleCommand(ActionCommand action) throws Exception {
        return false;
    }

    /**
     * Asked by populate after the busy check; returning true skips the built-in actions.
     */
    public boolean handleAction(BackgroundTask2 process, short action) throws Exception {
        return false;
    }

    /**
     * Called by refresh while busy is true, before any stale view is attached.
     */
    public void prepare(BackgroundTask2 process) throws Exception {
    }

    /**
     * Last step of enter, after the models are built and all commands are added.
     */
    public void onShow(BackgroundTask2 process) throws Exception {
    }

    // Commands -1 to -5 are the confirmations requested from the dialogs opened in onAction.
    public void onResult(boolean result, int command, Object data) {
        // A true answer maps each code to an action: -1 (from cmdCancel) deletes records from the
        // store, -2 (cmdNew) reloads the list, -3 (cmdOk) empties the store, -4 (cmdOptions) opens
        // the item screen, and -5 (cmdSearch) removes list items.
        if (result) {
            try {
                if (command == -1) {
                    showScreen(FormScreen.ACTION_DELETE_ITEMS, true, (short) 10, super.titleKey, (short) -1);
                } else if (command == -2) {
                    showScreen(FormScreen.ACTION_RELOAD_LIST, true, (short) 10, super.titleKey, (short) -1);
                } else if (command == -3) {
                    showScreen(FormScreen.ACTION_RESET_STORE, true, (short) 10, super.titleKey, (short) -1);
                } else if (command == -4) {
                    // Sets the same flags that cmdPrimary sets before opening the item screen for
                    // recordId.
                    super.allowMiddle = false;
                    super.allowBottom = true;
                    super.allowTop = true;
                    showScreen(FormScreen.ACTION_SELECT_ITEM, true, (short) -1, recordId, (short) -1);
                } else if (command == -5) {
                    showScreen(FormScreen.ACTION_REMOVE_ITEMS, true, (short) 10, super.titleKey, (short) -1);
                }
            } catch (Exception ioe) {
                // A failure is shown through the registry and no further step runs.
                MainMidlet.getInstance().registry.showError(super.titleKey, ioe, null);
                return;
            }
        } else {
            // A refused confirmation navigates to screen id 12 with this screen's titleKey.
            MainMidlet.getInstance().registry.navigateTo((short) 12, super.titleKey);
        }
    }

    public FormScreen(int width, int mode, short titleId, short id, short subtitleId, short altSubtitleId,
                      short errorCode, short recordId, boolean withLineSeparators, boolean multi) {
        // Title and id go to ListPage together with the width, and multi selects the list type
        // that later decides between getSelectedIndexes and getSelectedIndex.
        super(titleId, id,
                width, true, multi);

        // Each subtitle id of -1 leaves that subtitle null.
        if (subtitleId != -1)
            subtitle = App.store.getString(subtitleId);
        if (altSubtitleId != -1)
            altSubtitle = App.store.getString(altSubtitleId);
        this.errorCode = errorCode;
        this.recordId = recordId;
        this.formMode = mode;
        this.closeOnDestroy = withLineSeparators;
        // Read after super has set the title from titleId, so it holds the title without
        // subtitles.
        baseTitle = super.getTitle();
    }

    /**
     * Must run before enter, because enter adds only the commands that exist by then; every
     * command is of type SCREEN with priority 1.
     */
    public final void setCommands(short cmdPrimary, short cmdEdit, short cmdDelete, short cmdSort, short cmdOk, short cmdNew, short cmdCancel, short cmdSearch,
                                  short cmdOptions, short cmdClose) {
        if (cmdPrimary != -1) {
            this.cmdPrimary = new ActionCommand(cmdPrimary, Command.SCREEN, 1);
        }
        if (cmdEdit != -1) {
            this.cmdEdit = new ActionCommand(cmdEdit, Command.SCREEN, 1);
        }
        if (cmdDelete != -1) {
            this.cmdDelete = new ActionCommand(cmdDelete, Command.SCREEN, 1);
        }
        if (cmdOk != -1) {
            this.cmdOk = new ActionCommand(cmdOk, Command.SCREEN, 1);
        }
        if (cmdNew != -1) {
            this.cmdNew = new ActionCommand(cmdNew, Command.SCREEN, 1);
        }
        if (cmdCancel != -1) {
            this.cmdCancel = new ActionCommand(cmdCancel, Command.SCREEN, 1);
        }
        if (cmdSearch != -1) {
            this.cmdSearch = new ActionCommand(cmdSearch, Command.SCREEN, 1);
        }
        if (cmdSort != -1) {
            this.cmdSort = new ActionCommand(cmdSort, Command.SCREEN, 1);
        }
        if (cmdOptions != -1) {
            this.cmdOptions = new ActionCommand(cmdOptions, Command.SCREEN, 1);
        }
        if (cmdClose != -1) {
            this.cmdClose = new ActionCommand(cmdClose, Command.SCREEN, 1);
        }
        // Only multiple-choice lists get the session's mark-all and unmark-all commands.
        if (super.listType == List.MULTIPLE) {
            super.addCommand(MainMidlet.getInstance().session.getMarkAllCommand());
            super.addCommand(MainMidlet.getInstance().session.getUnmarkAllCommand());
        }
    }

    public final void enter(BackgroundTask2 process) throws Exception {
        // Anonymous listener installed on commandHandler at the end of enter; it holds the screen
        // in a final field and routes every command and form action.
        UiEventListener listener = new UiEventListener() {
            private final FormScreen screen;
            {
                screen = FormScreen.this;
            }

            public final void onFormAction(ListPage source) {
                try {
                    // A pending edit blocks the form action; otherwise the id from getRecordId is
                    // kept in fallbackId so populate can use it when recordId is -1.
                    if (!screen.hasPendingEdit()) {
                        screen.fallbackId = screen.getRecordId();
                        // The flags change only when an id was found, but ACTION_REFRESH is
                        // requested even with -1, and populate then does nothing for it.
                        if (screen.fallbackId != -1) {
                            screen.allowMiddle = false;
                            screen.allowBottom = true;
                            screen.allowTop = true;
                        }
                        screen.showScreen(FormScreen.ACTION_REFRESH, screen.canExit, (short) -1, screen.fallbackId, (short) -1);
                    }
                } catch (Exception ioe) {
                    MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                }
            }

            public final void onAction(ActionCommand command, Displayable source) {
                try {
                    if (screen.handleCommand(command)) {
                        return;
                    }
                } catch (Exception ioe) {
                    MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                }
                // Back restores all three flags and leaves through navigateTo with titleKey and
                // errorCode.
                if (command == MainMidlet.getInstance().session.getBackCommand()) {
                    screen.allowMiddle = true;
                    screen.allowBottom = true;
                    screen.allowTop = true;
                    MainMidlet.getInstance().registry.navigateTo(screen.titleKey, screen.errorCode);
                } else if (command == screen.cmdClose) {
                    screen.allowMiddle = false;
                    screen.allowBottom = false;
                    screen.allowTop = false;
                    // Close clears all three flags and requests ACTION_LOAD with no ids.
                    screen.showScreen(FormScreen.ACTION_LOAD, true, (short) -1, (short) -1, (short) -1);
                } else if (command == screen.cmdPrimary) {
                    screen.allowMiddle = false;
                    screen.allowBottom = true;
                    screen.allowTop = true;
                    screen.showScreen(FormScreen.ACTION_EDIT_ITEM, true, (short) -1, screen.recordId, (short) -1);
                } else if (command == screen.cmdEdit) {
                    // Edit swaps to the record view: it adds cmdDelete, cmdOk and cmdCancel,
                    // removes cmdEdit, cmdNew and cmdSearch, and attaches itemView without a
                    // process.
                    screen.addCommandItem(screen.cmdDelete, false);
                    screen.addCommandItem(screen.cmdOk, false);
                    if (screen.cmdCancel != null)
                        screen.addCommandItem(screen.cmdCancel, false);
                    screen.removeCommand(screen.cmdEdit);
                    screen.removeCommand(screen.cmdNew);
                    if (screen.cmdSearch != null)
                        screen.removeCommand(screen.cmdSearch);
                    try {
                        screen.attachView(screen.itemView, null);
                    } catch (Exception ioe) {
                        MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                    }
                } else if (command == screen.cmdDelete) {
                    // Delete is the reverse of cmdEdit: it restores the list commands, removes the
                    // view commands and attaches recordList.
                    screen.addCommandItem(screen.cmdEdit, false);
                    if (screen.cmdSearch != null)
                        screen.addCommandItem(screen.cmdSearch, false);
                    screen.addCommandItem(screen.cmdNew, false);
                    screen.removeCommand(screen.cmdDelete);
                    if (screen.cmdCancel != null)
                        screen.removeCommand(screen.cmdCancel);
                    screen.removeCommand(screen.cmdOk);
                    try {
                        screen.attachView(screen.recordList, null);
                    } catch (Exception ioe) {
                        MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                    }
                } else if (command == screen.cmdOptions) {
                    try {
                        // Validation shows its own alert and returns false, so nothing else
                        // happens for an empty selection.
                        if (screen.validateSelection()) {
                            screen.allowMiddle = false;
                            screen.allowBottom = true;
                            screen.allowTop = true;
                            int[] selection = screen.commandHandler.getSelectedIndexes();
                            // Only the last selected index is used; with indexes {1, 4, 6} the
                            // dialog names item 6.
                            int selected = selection[selection.length - 1];
                            String name = screen.getItemText(selected);
                            InfoScreen.openScreen((short) 12,
                                screen.titleKey, App.store.getString((short) 1046)
                                        + ":" + name, null, screen, -4,
                                null);
                        }
                    } catch (Exception ioe) {
                        MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                    }
                }
                else if (command == screen.cmdOk) {
                    // Ok and New open a confirmation without checking the selection; the answers
                    // come back as -3 and -2.
                    InfoScreen.openScreen((short) 12, screen.titleKey, App.store.getString((short) 1049), null, screen, -3, null);
                }
                else if (command == screen.cmdNew) {
                    InfoScreen.openScreen((short) 12, screen.titleKey, App.store.getString((short) 1048), null, screen, -2, null);
                }
                else if (command == screen.cmdCancel) {
                    try {
                        if (screen.validateSelection()) {
                            int[] selection;

                            // A single-choice list has one selected index, wrapped in a
                            // one-element array so getItems gets the same shape in both cases.
                            if (screen.listType == List.MULTIPLE)
                                selection = screen.commandHandler.getSelectedIndexes();
                            else {
                                selection = new int[1];
                                selection[0] = screen.commandHandler.getSelectedIndex();
                            }

                            // The selected items are joined one per line under string 1051, and a
                            // true answer comes back as -1.
                            String s = screen.getItems(selection, true).join(App.lineSeparator, false);
                            InfoScreen.openScreen((short) 12, screen.titleKey, App.store.getString((short) 1051) + App.lineSeparator + s, null, screen, -1, null);
                        }
                    } catch (Exception e) {
                        MainMidlet.getInstance().registry.showError(screen.titleKey, e, null);
                    }
                }
                else if (command == screen.cmdSearch) {
                    try {
                        if (screen.validateSelection()) {
                            int[] selection;
                            if (screen.listType == List.MULTIPLE)
                                selection = screen.commandHandler.getSelectedIndexes();
                            else {
                                selection = new int[1];
                                selection[0] = screen.commandHandler.getSelectedIndex();
                            }
                            String s = screen.getItems(selection,
                                    true).join(App.lineSeparator, false);
                            // Same as cmdCancel but under string 1050, with the answer coming back
                            // as -5.
                            InfoScreen.openScreen((short) 12, screen.titleKey, App.store.getString((short) 1050) + App.lineSeparator + s, null, screen, -5, null);
                        }
                    } catch (Exception ioe) {
                        MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                    }
                }
                else if (command == screen.cmdSort) {
                    screen.allowMiddle = false;
                    screen.allowBottom = true;
                    screen.allowTop = true;
                    try {
                        // Sort empties recordList; in MODE_EDIT it also restores the list commands
                        // and drops cmdDelete before reattaching the list.
                        screen.recordList.clear();
                        if (screen.formMode == MODE_EDIT) {
                            screen.addCommandItem(screen.cmdEdit, false);
                            screen.addCommandItem(screen.cmdNew, false);
                            if (screen.cmdSearch != null)
                                screen.addCommandItem(screen.cmdSearch, false);
                            screen.removeCommand(screen.cmdDelete);
                        }
                        screen.attachView(screen.recordList, null);
                    } catch (Exception ioe) {
                        MainMidlet.getInstance().registry.showError(screen.titleKey, ioe, null);
                    }
                }
            }
        };
        // The controller is registered before the view takes it as its enumerator, and the whole
        // chain is skipped when createStore returns null.
        if (formMode == MODE_NEW || formMode == MODE_EDIT) {
            recordStore = createStore();
            if (recordStore != null) {
                itemView = createView();
                recordController = createController(recordStore);
                recordController.addListener(this);
                itemView.setEnumerator(recordController, true);
            }
        }
        if (formMode == MODE_LIST || formMode == MODE_EDIT) {
            recordList = createList();
            recordList.addListener(this);
        }
        // NEW and EDIT start on itemView and LIST starts on recordList; the matching stale flag
        // makes the first refresh attach it.
        if (formMode == MODE_NEW || formMode == MODE_EDIT) {
            currentView = itemView;
            needsReloadView = true;
        } else {
            currentView = recordList;
            needsReloadList = true;
        }
        // currentView is null only when no store was created in NEW mode, and then no model is
        // set.
        if (currentView != null) {
            super.commandHandler.setModel(currentView);
        }

        super.commandHandler.listener = listener;

        this.addCommandItem(MainMidlet.getInstance().session.getBackCommand(), false);
        if (cmdPrimary != null) {
            this.addCommandItem(cmdPrimary, false);
        }

        if (cmdOptions != null) {
            this.addCommandItem(cmdOptions, false);
        }

        // Commands by mode: edit and delete only in EDIT; sort, new and search in EDIT and LIST;
        // ok and cancel in EDIT and NEW; primary, options and close in every mode.
        if (formMode == MODE_EDIT) {
            if (cmdEdit != null) {
                this.addCommandItem(cmdEdit, false);
            }
            if (cmdDelete != null) {
                this.addCommandItem(cmdDelete, false);
            }
        }
        if (formMode == MODE_EDIT || formMode == MODE_LIST) {
            if (cmdSort != null) {
                this.addCommandItem(cmdSort, false);
            }
        }
        if (formMode == MODE_EDIT || formMode == MODE_LIST) {
            if (cmdNew != null) {
                this.addCommandItem(cmdNew, false);
            }
            if (cmdSearch != null) {
                this.addCommandItem(cmdSearch, false);
            }
        }
        if (formMode == MODE_EDIT || formMode == MODE_NEW) {
            if (cmdOk != null) {
                this.addCommandItem(cmdOk, false);
            }
            if (cmdCancel != null) {
                this.addCommandItem(cmdCancel, false);
            }
        }
        if (cmdClose != null) {
            this.addCommandItem(cmdClose, false);
        }
        // The back command is added again as the last command.
        this.addCommandItem(MainMidlet.getInstance().session.getBackCommand(), false);
        super.allowSide = false;
        super.allowBottom = true;
        onShow(process);
    }

    public final void activate(BackgroundTask2 process) throws Exception {
        // Refreshes with a false flag, so stale views are attached but the scroll is not reset,
        // and then clears all three flags.
        refresh(process, false);
        super.allowBottom = false;
        super.allowMiddle = false;
        super.allowTop = false;
    }

    // Under this screen's lock, as process: a navigation does not release the page while a refresh runs.
    public synchronized void releaseResources() {
        // itemView and recordController are set together in enter and switchToView, so the
        // controller is released with the view.
        if (itemView != null) {
            itemView.dispose();
            recordController.removeListener(this);
            recordController = null;
            itemView = null;
        }
        if (recordList != null) {
            recordList.removeListener(this);
            // With closeOnDestroy true the list is only detached, not disposed.
            if (!closeOnDestroy) {
                recordList.dispose();
            }
            recordList = null;
        }
        currentView = null;

        if (recordStore != null) {
            // The store is closed through the connection registry; a RecordStoreException is
            // ignored so the rest of the release still runs.
            try {
                MainMidlet.getInstance().connections.closeConnection(recordStore);
            } catch (RecordStoreException ex) {
            }
            recordStore = null;
        }

        // Commands are dropped so the listener's reference comparisons no longer match them.
        cmdPrimary = null;
        cmdEdit = null;
        cmdDelete = null;
        cmdOk = null;
        cmdNew = null;
        cmdCancel = null;
        cmdSearch = null;
        cmdOptions = null;
        cmdSort = null;
        cmdClose = null;

        super.releaseResources();
    }

    /**
     * Hook that returns false here; returning true makes a form action do nothing.
     */
    public boolean hasPendingEdit() throws Exception {
        return false;
    }

    /**
     * Used after delete and remove: when the task's callback is a TitleProgress, the list's view
     * state is saved into its savedTitle.
     */
    public final void storeScroll(BackgroundTask2 process) {
        if (process.getCallback() != null) {
            StateHolder host = process.getCallback();
            if (host instanceof TitleProgress) {
                ((TitleProgress) process.getCallback()).savedTitle = super.commandHandler.getViewState();
            }
        }
    }

    /**
     * Fails when a multiple-choice list has nothing marked or an implicit list's selected index is
     * 0, and then shows alert screen 4 with string 1005; any other list type always passes.
     */
    public final boolean validateSelection() throws Exception {
        boolean b = true;
        if (super.listType == List.MULTIPLE && super.commandHandler.getSelectedIndexes().length == 0 || super.listType == List.IMPLICIT && super.commandHandler.source.getSelectedIndex() == 0) {
            b = false;
            ImAlert av;
            av = (ImAlert) Navigator.loadScreen((short) 4);
            av.showAlertText(titleKey, titleKey, App.store.getString((short) 1005));
        }
        return b;
    }

    /**
     * Reads recordList at the current index, so it needs a mode that built the list.
     */
    public final Object getEventRoot() {
        int n2 = super.commandHandler.getCurrentIndex();
        return recordList.getItem(n2);
    }

    public final void populate(BackgroundTask2 N, short main) throws Exception {
        // While a refresh is running only the load action is handled.
        if (busy) {
            // The empty statement lets ACTION_LOAD through while busy.
            if (main == ACTION_LOAD)
                ;
            else {
                return;
            }
        }
        if (handleAction(N, main)) {
            return;
        }
        ItemForm c2;
        if (main == ACTION_EDIT_ITEM) {
            Page m5;
            // recordId wins, and fallbackId is used only when recordId is -1.
            short i2 = recordId;
            if (i2 == -1) {
                i2 = fallbackId;
            }
            m5 = Navigator.loadScreen(i2);
            c2 = (ItemForm) m5;
            // The item screen gets the event before fill is called with fillEdit true.
            c2.onEvent(titleKey);
            fill(c2, true);
        } else if (main == ACTION_LOAD) {
            // ACTION_LOAD clears the stale flag of the current view first, so the refresh below
            // does not attach it again; it only runs prepare and scrolls to the top.
            if ((formMode == MODE_NEW || formMode == MODE_EDIT) && currentView == itemView && needsReloadView) {
                needsReloadView = false;
            }
            if ((formMode == MODE_EDIT || formMode == MODE_LIST) && currentView == recordList && needsReloadList) {
                needsReloadList = false;
            }
            refresh(N, true);
        } else if (main == ACTION_REFRESH) {
            Page i2;
            short i2RefreshPattern = recordId;
            if (i2RefreshPattern == -1) {
                i2RefreshPattern = fallbackId;
            }
            // With both ids at -1 nothing happens, and only a loaded ItemForm is filled.
            if (i2RefreshPattern != -1) {
                i2 = Navigator.loadScreen(i2RefreshPattern);
                if (i2 instanceof ItemForm) {
                    c2 = (ItemForm) i2;
                    fill(c2, false);
                    // With the record view shown, the current position is first translated through
                    // the controller, so the form gets a result index; with the list shown, it
                    // gets the list item itself.
                    if (currentView == itemView) {
                        int i21 = recordController.getResultIndex(super.commandHandler.getCurrentIndex());
                        c2.onEventWithValue(titleKey, i21);
                    } else {
                        int n2 = super.commandHandler.getCurrentIndex();
                        Object root = recordList.getItem(n2);
                        c2.onEventWithData(titleKey, root);
                    }
                }
            }
        } else if (main == ACTION_RELOAD_LIST) {

            // Clears and commits the list, removes each index below getItemCount2, commits again
            // and reattaches the list with the task.
            recordList.clear();
            recordList.commit(N);
            for (int i = 0; i < recordList
                    .getItemCount2(); i++) {
                recordList.removeItem(i, true, true);
            }
            recordList.commit(N);
            this.attachView(recordList, N);
        } else if (main == ACTION_RESET_STORE) {
            // Empties the underlying store and notifies its listeners before reattaching itemView.
            recordStore.store.deleteAll();
            recordStore.notifyListeners(N);
            this.attachView(itemView, N);
        } else if (main == ACTION_DELETE_ITEMS) {
            int[] i;
            if (super.listType == List.MULTIPLE)
                i = super.commandHandler.getSelectedIndexes();
            else {
                i = new int[1];
                i[0] = super.commandHandler.getSelectedIndex();
            }
            // Screen positions follow the controller's ordering, so they are mapped to record
            // indexes before the store deletes them.
            int[] c7 = recordController.mapIndexes(i);
            recordStore.deleteRecords(c7, N);
            recordStore.notifyListeners(N);
            this.attachView(itemView, N);
            storeScroll(N);
        } else if (main == ACTION_REMOVE_ITEMS) {
            int[] i;
            if (super.listType == List.MULTIPLE)
                i = super.commandHandler.getSelectedIndexes();
            else {
                i = new int[1];
                i[0] = super.commandHandler.getSelectedIndex();
            }
            // Each selected position is removed from the list, and a single commit follows all the
            // removals.
            for (int i9 = 0; i9 < i.length; i9++) {
                recordList.removeItem(i[i9], true,
                        true);
            }
            recordList.commit(N);
            this.attachView(recordList, N);
            storeScroll(N);
        } else if (main == ACTION_SELECT_ITEM) {
            short i2 = recordId;
            if (i2 == -1) {
                i2 = fallbackId;
            }

            Page m6;
            int i;
            m6 = Navigator.loadScreen(i2);
            c2 = (ItemForm) m6;
            int[] selected = super.commandHandler.getSelectedIndexes();
            // Takes the last selected position, mapped through the controller when the record view
            // is shown; here fill runs after the event, not before it.
            if (currentView == itemView) {
                int[] i6 = recordController.mapIndexes(selected);
                i = i6[i6.length - 1];
                c2.onEventWithValue(titleKey, i);
            } else {
                i = selected[selected.length - 1];
                Object root = recordList.getItem(i);
                c2.onEventWithData(titleKey, root);
            }
            fill(c2, false);
        }
    }

    public final void attachView(ItemList view, BackgroundTask2 process) throws Exception {
        // Not entered yet or released (e.g. a roster push while the roster screen is not shown):
        // no view to attach; enter() attaches it when the screen is shown.
        if (view == null)
            return;
        // The model is switched before the title and reload, so reload reads the new view.
        currentView = view;
        super.commandHandler.setModel(currentView);
        // Only MODE_EDIT adds a subtitle; for example a base title "A" with altSubtitle " B" shows
        // "A B" while the list is shown.
        if (formMode == MODE_EDIT) {
            if (currentView == recordList)
                super.commandHandler.setTitle(baseTitle + altSubtitle, false);
            else
                super.commandHandler.setTitle(baseTitle + subtitle, false);
        } else {
            super.commandHandler.setTitle(baseTitle, false);
        }
        super.commandHandler.reload(process, true, true);
    }

    /**
     * Builds a new list from createList, moves the listener to it and marks it stale; the next
     * refresh attaches it.
     */
    public final void switchToList() throws Exception {
        if (recordList != null)
            recordList.removeListener(this);
        recordList = createList();
        recordList.addListener(this);
        currentView = recordList;
        super.commandHandler.setModel(currentView);
        super.commandHandler.setTitle(baseTitle, false);
        needsReloadList = true;
    }

    /**
     * Disposes the old view, then rebuilds the store, view and controller; here the listener goes
     * on itemView and the view is marked stale for the next refresh.
     */
    public final void switchToView() throws Exception {
        if (itemView != null) {
            itemView.removeListener(this);
            itemView.dispose();
        }
        recordStore = createStore();
        itemView = createView();
        recordController = createController(recordStore);
        itemView.addListener(this);
        itemView.setEnumerator(recordController, true);
        currentView = itemView;
        super.commandHandler.setModel(currentView);
        super.commandHandler.setTitle(baseTitle, false);
        needsReloadView = true;
    }

    public void refresh(BackgroundTask2 process, boolean flag)
            throws Exception {
        // busy is set inside the try, so the finally clears it even when prepare or an attach
        // throws.
        try {
            busy = true;

            // cmdPrimary is taken off and put back only while showBackCommand is true, so false
            // hides it.
            if (cmdPrimary != null) {
                super.removeCommand(cmdPrimary);
                if (showBackCommand) {
                    super.addCommand(cmdPrimary);
                }
            }
            prepare(process);
            if ((formMode == MODE_NEW || formMode == MODE_EDIT) && currentView == itemView && needsReloadView) {
                needsReloadView = false;
                attachView(itemView, process);
            }
            if ((formMode == MODE_EDIT || formMode == MODE_LIST) && currentView == recordList && needsReloadList) {
                needsReloadList = false;
                attachView(recordList, process);
            }
            // A true flag resets the scroll after any attach has reloaded the model.
            if (flag) {
                if (autoCommit) {
                    super.commandHandler.scrollToTop();
                } else {
                    super.commandHandler.restoreScroll();
                }
            }
        } finally {
            busy = false;
        }
    }

    /**
     * Read by the listener's form action; subclasses override it to choose the id that goes to
     * fallbackId.
     */
    public short getRecordId() throws Exception {
        return recordId;
    }

    public void load(BackgroundTask2 process) throws Exception {
        // Only the record view is marked stale; if this screen is not current, the next activate
        // attaches it.
        needsReloadView = true;

        if (MainMidlet.getInstance().registry.getCurrentDisplayable() == this) {
            refresh(process, true);
        }
    }

    /**
     * Marks the views this mode uses as stale. They are refreshed at once only when this screen is
     * current, and refreshOnResume decides whether the scroll is reset. The check and the refresh
     * hold this screen's lock, as releaseResources does, so the reader thread's refresh and a
     * navigation that releases the page run one after the other.
     */
    public final synchronized void process(ItemList c, BackgroundTask2 N) throws Exception {
        // In MODE_EDIT both flags are set but refresh attaches only the current view; the other
        // stays stale until a refresh finds it current.
        if (formMode == MODE_EDIT || formMode == MODE_LIST) {
            needsReloadList = true;
        }
        if (formMode == MODE_NEW || formMode == MODE_EDIT) {
            needsReloadView = true;
        }

        if (MainMidlet.getInstance().registry.getCurrentDisplayable() == this) {
            refresh(N, refreshOnResume);
        }
    }

    /**
     * Hook called with true from ACTION_EDIT_ITEM and false from ACTION_REFRESH and
     * ACTION_SELECT_ITEM.
     */
    public void fill(ItemForm v, boolean fillEdit) throws Exception {
    }
}
