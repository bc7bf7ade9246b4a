/*
 * Shows a List screen whose rows come from an ItemList data source and whose marked rows can be
 * bound to a FieldBinder. showScreen either reports the work through a BackgroundTask2 and
 * TitleProgress pair built on first use, or runs it at once through run2, which calls populate or,
 * for NO_COMMAND, runCommand. loadData, reloadData and fillItems rebuild all rows from the data
 * source, keeping or dropping the marks, and updateItem applies a single append, set or delete.
 * leave calls releaseResources, which detaches controller, pipeline, binder, data source and
 * queue. The Page and Closeable methods at the end forward to the list's own methods.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class ListPage extends List implements Page, Closeable, Selectable, Processor, Stepper {

    /**
     * Each flag is returned by one of the is...Enabled getters below, which the Page methods at
     * the end forward to.
     */
    public boolean allowTop = true;
    public boolean allowBottom = true;
    public boolean allowMiddle = true;
    public boolean allowSide = true;
    public boolean allowBack = true;
    public boolean allowNext = true;

    /**
     * Event codes for updateItem: APPEND adds a row at the end, DELETE removes the row at the
     * index, SET replaces it.
     */
    public static int ACTION_APPEND = 0;
    public static int ACTION_DELETE = 1;
    public static int ACTION_SET = 2;

    /**
     * Built together with eventQueue in getEventRoot and reset in releaseResources.
     */
    private TitleProgress eventPipeline;
    /**
     * Written by showScreen just before the work runs; run2 reads it to choose between populate
     * and runCommand.
     */
    private short commandId;
    /**
     * Also written by showScreen; run2 sets the screen title after populating only when this is
     * -1.
     */
    private short stateCode;

    public static short NO_COMMAND = -10;

    public Font font;
    public boolean useFont = false;
    public short titleKey;
    /**
     * Built on the first getEventRoot call and reused afterwards until releaseResources drops it.
     */
    private BackgroundTask2 eventQueue = null;

    public FieldBinder selectionModel = null;
    public ItemList dataSource = null;
    /**
     * After loadData, true when the rows are current, either because updateActive reported so or
     * because fillItems just ran.
     */
    private boolean loading = false;
    /**
     * Buffer for the list's mark state, rebuilt by getFlags whenever the row count changes.
     */
    private boolean[] selectedFlags = null;
    public String label;
    public int listType;
    public PageController commandHandler;

    @Override
    public void enter(BackgroundTask2 n) throws Exception {

    }

    @Override
    public void activate(BackgroundTask2 n) throws Exception {

    }

    @Override
    public void leave() throws Exception {
        // Leaving drops binder, controller, data source and queue, so the page needs them set up
        // again before reuse.
        releaseResources();
    }

    @Override
    public final Page next() throws Exception {
        return null;
    }

    public final Displayable asDisplayable() {
        return this;
    }

    public final short getTitleKey() {
        return this.titleKey;
    }

    public boolean isTopEnabled() {
        return this.allowBack;
    }

    public boolean isBottomEnabled() {
        return this.allowNext;
    }

    public boolean isMiddleEnabled() {
        return this.allowBottom;
    }

    public boolean isSideEnabled() {
        return this.allowTop;
    }

    public boolean isBackEnabled() {
        return this.allowMiddle;
    }

    public final boolean isNextEnabled() {
        return this.allowSide;
    }

    public final void addCommandItem(ActionCommand cmd, boolean associated) {
        super.addCommand(cmd);
    }

    public final void removeCommandItem(ActionCommand cmd, boolean updateMenu) {
        super.removeCommand(cmd);
    }

    public final void setLabel(String value, boolean updateMenu) {
        this.label = value;

        if (updateMenu) {
            MainMidlet.getInstance().registry.updateLabel(this);
        }
    }

    public final String getLabel2() {
        return this.label;
    }

    public final Displayable getItemCount2() {
        return null;
    }

    public final boolean isModal() {
        return false;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final int getSelectedIndex2() {
        return super.getSelectedIndex();
    }

    public final void setSelection(int[] values) throws Exception {
        this.loading = false;

        // No task is passed, so a refresh started here gets null; rows are refilled only when
        // updateActive(true) reports false.
        loadData(null, true, false);

        this.selectionModel.value = values;

        applySelection();
    }

    public final int getItemCount() {
        return super.size();
    }

    public final int[] getSelection() {
        // The current marks are read into the binder first, so the result follows the list rather
        // than an older binder value.
        saveSelection();

        return (int[]) this.selectionModel.value;
    }

    public abstract void populate(BackgroundTask2 n, short command) throws Exception;

    @Override
    public void process(ItemList source, BackgroundTask2 n) throws Exception {
        this.loading = false;
    }

    public final String getSelectionKey() {
        String key = null;

        if (this.selectionModel != null) {
            // Without a binder there is nothing to check and null is returned.
            key = this.selectionModel.validate(this);
        }

        return key;
    }

    public final void saveSelection() {
        if (this.selectionModel != null) {
            this.selectionModel.readFromItem(this);
        }
    }

    public final void onHide() {}

    public final void applySelection() {
        if (this.selectionModel != null) {
            this.selectionModel.writeToItem(this);
        }
    }

    /**
     * Runs the work chosen by showScreen: NO_COMMAND goes to the controller's update, any other
     * command to populate.
     */
    public final void run2(BackgroundTask2 n) throws Exception {
        if (this.commandId == NO_COMMAND) {
            runCommand();
        } else {
            populate(n, commandId);

            // The title is set only when the task reports through a TitleProgress and showScreen
            // was given event -1.
            if (n.getCallback() instanceof TitleProgress) {
                if (this.stateCode == -1) {
                    MainMidlet.getInstance().registry.setScreenTitle(asDisplayable(), this.label, true);
                }
            }
        }
    }

    @Override
    public final boolean isDone() throws Exception {
        return true;
    }

    public ListPage(short label, short id, int itemType) {
        // The screen title text is looked up from id, while label is only kept as titleKey.
        super(App.store.getText(id), itemType);

        this.titleKey = label;
        this.listType = itemType;

        // The About command is added only once the application reports itself initialized.
        if (((AppEnvironment) App.instance).initialized) {
            this.addCommand(MainMidlet.getInstance().session.getAboutCommand());
        }
    }

    public ListPage(short lbl, short id, int tp, boolean cmd, boolean multiple) {
        this(lbl, id, tp);

        this.listType = tp;

        // Builds the selection binder and the command controller when cmd is true.
        initCommands(cmd, multiple, id);
    }

    /**
     * Each reference is released and then nulled, so a second call finds nulls and does nothing.
     */
    public void releaseResources() {
        if (this.commandHandler != null) {
            this.commandHandler.dispose();
        }

        this.commandHandler = null;

        if (this.eventPipeline != null) {
            this.eventPipeline.reset();
        }

        this.eventPipeline = null;

        if (this.selectionModel != null) {
            this.selectionModel.reset();
        }

        this.selectionModel = null;
        this.selectedFlags = null;

        if (this.dataSource != null) {
            this.dataSource.removeListener(this);
        }

        this.dataSource = null;

        if (this.eventQueue != null) {
            this.eventQueue.releaseRefs();
        }

        this.eventQueue = null;
    }

    public final void setTitle(String s) {
        super.setTitle(s);
    }

    private final BackgroundTask2 getEventRoot() {
        if (this.eventQueue == null) {
            // First call: builds a queue with no callback and then installs a new TitleProgress
            // attached to this page as its callback.
            this.eventQueue = new BackgroundTask2((short) -1, null, false, this);

            this.eventPipeline = new TitleProgress(this);
            this.eventPipeline.attach(this);
            this.eventQueue.callback = this.eventPipeline;
        } else {
            // Later calls reattach the existing TitleProgress to this page.
            TitleProgress p = (TitleProgress) this.eventQueue.getCallback();
            p.attach(this);
        }

        return this.eventQueue;
    }

    /**
     * The listener is removed from the old source in every case but only added to the new one when
     * trace is true.
     */
    public final void setDataSource(ItemList source, boolean trace) {
        if (this.dataSource != null) {
            this.dataSource.removeListener(this);
        }

        this.dataSource = source;

        // With trace the list hears data source changes and updates rows through updateItem.
        if (trace) {
            this.dataSource.addListener(this);
        }
    }

    /**
     * Returns the cached array, resized to the current row count, holding the list's current
     * marks.
     */
    public final boolean[] getFlags() {
        if (this.selectedFlags == null) {
            resetFlags();
        } else if (super.size() != this.selectedFlags.length) {
            resetFlags();
        }

        // Errors from the list are ignored, so the array may then hold older marks or all false.
        try {
            super.getSelectedFlags(this.selectedFlags);
        } catch (ArrayIndexOutOfBoundsException
                | IllegalArgumentException m
        ) { }

        return this.selectedFlags;
    }

    /**
     * Returns true when no real row is selected: the list is empty, nothing is selected, or only
     * the separator row is. Example: in a MULTIPLE list with the separator at row 0, marking only
     * row 0 gives true, and also marking row 2 gives false, ending the loop at row 2.
     */
    public final boolean isSelectionValid() {
        boolean valid;

        if (super.size() == 0) {
            valid = true;
        } else if (this.listType != List.MULTIPLE) {
            int index;

            if ((index = super.getSelectedIndex()) == -1) {
                valid = true;
            } else if (
                    this.dataSource.separator != null &&
                    super.getString(index).equals(this.dataSource.separator)
            ) {
                valid = true;
            } else {
                valid = false;
            }
        } else {
            boolean[] selection = getFlags();
            valid = true;

            // The loop stops at the first marked row that is not the separator.
            for (int i = 0; valid && i < selection.length; i++) {
                if (selection[i]) {
                    if (
                            this.dataSource.separator != null &&
                            super.getString(i).equals(this.dataSource.separator)
                    ) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    public final void resetFlags() {
        this.selectedFlags = null;
        // A fresh array starts with every entry false.
        this.selectedFlags = new boolean[super.size()];
    }

    public final void reset() {
        boolean[] unselect = getFlags();

        for (int i = 0; i < unselect.length; i++) {
            unselect[i] = false;
        }

        // setSelectedFlags is skipped for an empty list.
        if (unselect.length != 0) {
            super.setSelectedFlags(unselect);
        }
    }

    /**
     * Always refetches and refills, keeping the current marks (fillItems(false)), whatever
     * updateActive would report.
     */
    public final void reloadData(BackgroundTask2 n) throws Exception {
        this.loading = false;

        // Pending changes are dropped before the refresh so they are not applied on top of the new
        // data.
        this.dataSource.clearPending();
        this.dataSource.refresh(n);

        fillItems(false);

        this.loading = true;
    }

    public final void loadData(
            BackgroundTask2 n, boolean reload,
            boolean clearList
    ) throws Exception {
        // updateActive returns true when the rows need no refill; in that case nothing below runs.
        this.loading = this.dataSource.updateActive(reload);

        // clearList forces a refill and discards pending changes. Example: reload true, clearList
        // true refreshes and refills even if updateActive returned true.
        if (reload && clearList) {
            this.loading = false;
            this.dataSource.clearPending();
        }

        if (!this.loading) {
            if (reload) {
                this.dataSource.refresh(n);
            }

            fillItems(true);

            this.loading = true;
        }
    }

    /**
     * reload false keeps the current marks across the rebuild; reload true clears them.
     */
    private final void fillItems(boolean reload) throws Exception {
        Object selection = null;

        if (this.selectionModel != null) {
            // Marks are kept only when the binder already holds a value and this is not a reload.
            if (this.selectionModel.value != null && !reload) {
                saveSelection();
                selection = this.selectionModel.value;
            }
        }

        clearItems();
        // The data source gets this list as its style before any row is read.
        this.dataSource.style = this;

        if (this.dataSource.active) {
            if (this.dataSource.visible) {
                // The separator row is added first, so data row i lands at list index i + 1.
                super.append(this.dataSource.separator, null);
            }

            int i = 0;
            int count = this.dataSource.getCount();

            if (this.dataSource.model == null) {
                String text;

                for (i = 0; i < count; i++) {
                    text = this.dataSource.getItemName(i);
                    super.append(
                            text,
                            this.dataSource.getItemImage(i, text)
                    );
                }
            } else {
                // One IconEntry is reused for every row and cleared after each append.
                IconEntry image = new IconEntry();

                for (i = 0; i < count; i++) {
                    this.dataSource.model.visit(this.dataSource, i, image, false);

                    super.append(image.label, image.icon);
                    image.clear();
                }
            }
        }

        if (this.selectionModel != null && this.selectionModel.value != null) {
            if (reload) {
                // On a reload the binder value is set to null before applySelection.
                selection = null;
            }

            this.selectionModel.value = selection;
            applySelection();
        }

        MainMidlet midlet = MainMidlet.getInstance();
        // Fonts are set only after the midlet has started and when useFont is on and a font is
        // given; a row that rejects the font keeps its own.
        if (midlet.started && this.useFont && this.font != null) {
            for (int i = 0; i < super.size(); i++) {
                if (super.getFont(i) != this.font) {
                    try {
                        super.setFont(i, this.font);
                    } catch (Exception ignore) { }
                }
            }
        }
    }

    public final String getItemText(int index) throws Exception {
        return this.dataSource.getItemText(index);
    }

    public final StringList getItems(int[] indexes, boolean marked) throws Exception {
        // marked with a model takes each label from the model's visit with its last argument true;
        // otherwise the data source supplies the strings.
        if (marked && this.dataSource.model != null) {
            StringList list = new StringList();

            IconEntry image = new IconEntry();
            for (int i = 0; i < indexes.length; i++) {
                this.dataSource.model.visit(
                        this.dataSource, indexes[i], image, true
                );
                list.add(image.label);
                image.clear();
            }

            return list;
        }

        // Used when marked is false or no model is set.
        return this.dataSource.getItemsByIndex(indexes);
    }

    public final void showScreen(
            short command, boolean load,
            short type,
            short event, short titleId
    ) {
        // load true only reports the work through the queue with the looked-up title; load false
        // runs it now through run2.
        if (load) {
            BackgroundTask2 n = getEventRoot();
            String title = null;
            // titleId -1 means no title text is passed to report.
            if (titleId != -1) {
                title = App.store.getText(titleId);
            }

            this.commandId = command;
            this.stateCode = event;
            n.report(
                    title,
                    this.titleKey, event,
                    null, type, false, false
            );
        } else {
            // Exceptions from the immediate run are shown under titleKey, not thrown.
            try {
                BackgroundTask2 n = getEventRoot();

                this.commandId = command;
                this.stateCode = event;

                run2(n);
            } catch (Exception e) {
                MainMidlet.getInstance().registry.showException(this.titleKey, e, null);
            }
        }
    }

    public final void clearItems() {
        super.deleteAll();
    }

    public final void setFitMode(boolean value) {
        if (value) {
            super.setFitPolicy(List.TEXT_WRAP_ON);
        } else {
            super.setFitPolicy(List.TEXT_WRAP_OFF);
        }
    }

    public final void runCommand() throws Exception {
        if (this.commandHandler != null) {
            this.commandHandler.update();
        }
    }

    public final void initCommands(
            boolean cmd, boolean multiple, short title
    ) {
        // The binder holds an int array of marked indexes, and the controller's listener takes
        // over the list's commands.
        if (cmd) {
            this.selectionModel = new FieldBinder(
                    FieldBinder.TYPE_CHOICE, ValueType.INT_ARRAY, false
            );

            this.selectionModel.labelOverride = App.store.getText(title);
            this.commandHandler = new PageController(
                    this, App.store.getText(title),
                    this, multiple
            );

            super.setCommandListener(this.commandHandler.commandListener);
        }
    }

    public final void updateItem(int index, int event) throws Exception {
        if (this.dataSource == null) {
            return;
        }

        // SET and DELETE at an index past the last row are ignored; APPEND is not checked, as it
        // only adds at the end. Example: event 1 at index 3 on a 3-row list returns here.
        if (
                (event == ListPage.ACTION_SET ||
                event == ListPage.ACTION_DELETE) &&
                index >= getItemCount()
        ) { return; }

        if (
                event == ListPage.ACTION_APPEND ||
                event == ListPage.ACTION_SET
        ) {
            // A row whose name, or model label, is null is skipped without change.
            if (this.dataSource.model == null) {
                String item;
                if ((item = this.dataSource.getItemName(index)) != null) {
                    Image icon = this.dataSource.getItemImage(index, item);
                    if (event == ListPage.ACTION_SET) {
                        super.set(index, item, icon);
                    } else {
                        super.append(item, icon);
                    }
                }
            } else {
                IconEntry image = new IconEntry();
                this.dataSource.model.visit(
                        this.dataSource, index, image, false
                );

                if (image.label != null) {
                    if (event == ListPage.ACTION_SET) {
                        super.set(index, image.label, image.icon);
                    } else {
                        super.append(image.label, image.icon);
                    }
                }

                image.clear();
            }
        } else {
            // Any event code other than APPEND or SET ends up here as a delete.
            super.delete(index);
        }
    }

    // Page, under the names Navigator calls; each hands on to this list's own method.
    @Override
    public final Displayable getDisplayable() {
        return asDisplayable();
    }

    @Override
    public final short getId() {
        return getTitleKey();
    }

    @Override
    public final boolean isTransient() {
        return isTopEnabled();
    }

    @Override
    public final boolean isBackable() {
        return isBottomEnabled();
    }

    @Override
    public final boolean needsEnter() {
        return isMiddleEnabled();
    }

    @Override
    public final boolean isActivatable() {
        return isSideEnabled();
    }

    @Override
    public final boolean isVisible() {
        return isBackEnabled();
    }

    @Override
    public final boolean isRetained() {
        return isNextEnabled();
    }

    @Override
    public final boolean isReady() {
        return isModal();
    }

    @Override
    public final boolean isLocked() {
        return isSelectable();
    }

    @Override
    public final void addCommand2(ActionCommand cmd, boolean show) {
        addCommandItem(cmd, show);
    }

    @Override
    public final void removeCommand2(ActionCommand cmd, boolean show) {
        removeCommandItem(cmd, show);
    }

    @Override
    public final String getFormName() {
        return getLabel2();
    }

    @Override
    public final Displayable getTopDisplayable() {
        return getItemCount2();
    }

    /**
     * The names PageController uses for removeCommandItem and addCommandItem.
     */
    public final void hideCommand(ActionCommand cmd, boolean updateMenu) {
        removeCommandItem(cmd, updateMenu);
    }

    public final void showCommand(ActionCommand cmd, boolean associated) {
        addCommandItem(cmd, associated);
    }

    // Closeable, for the selection binder: getText validates, requestRefresh reads the marks into
    // the binder, requestUpdate writes them back.
    @Override
    public final String getText() {
        return getSelectionKey();
    }

    @Override
    public final void requestRefresh() {
        saveSelection();
    }

    @Override
    public final void requestUpdate() {
        applySelection();
    }

    @Override
    public final void close() {
        onHide();
    }

    @Override
    public final boolean isEmpty() {
        // True when no real row is marked, as worked out by isSelectionValid.
        return isSelectionValid();
    }
}
