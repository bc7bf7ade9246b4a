/*
 * Shows either a live conversation or a stored message log as one text item split into pages,
 * together with a command set that depends on the conversation's state. In entry-list mode it
 * reads the conversation's list model newest first and redraws from process. In the other mode
 * activate opens the conversation's record store and reads it through an indexed record set.
 * activate works on the conversation or record index that configure stored, and configure also
 * registers the form as a listener on the list model. recalcPaging recomputes the paging values
 * entryTotal, pageOffset, lastIndex, pageCount and pageNumber, renderEntries reads them, and the
 * first/prev/next/last commands move them; dialog answers come back through onResult, which
 * navigates with the ACTION codes that onModeChange handles.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as item listener, result callback, processor and loader for its page framework. The
 * isEntryList flag, fixed at construction, decides most branches.
 */
public final class EntryListForm extends FormPage implements ItemListener, ResultCallback, Processor, Loader
{
    /**
     * Codes that onResult and onCommand pass to navigate and that onModeChange handles: OPEN
     * removes the conversation, DETAIL marks its list pending, NEW writes it with sendChat, SEND
     * leaves it.
     */
    private static short ACTION_OPEN = 10;
    private static short ACTION_DETAIL = 11;
    private static short ACTION_NEW = 12;
    private static short ACTION_SEND = 13;

    /**
     * The entry-list form registers itself in owner.listeners and owner.store.currentForm in enter
     * and removes both in release before this reference is cleared.
     */
    private AbstractChatSession owner;
    private RecordBuffer cachedStore;
    /**
     * Log mode only: built in activate over entryReader and disposed in release. renderEntries
     * reads item text from it by absolute index.
     */
    public IndexedRecordSet entryRange;
    /**
     * Record store opened in activate for the conversation id. It is closed before a new one is
     * opened, and again in release; ACTION_SEND hands it to leaveChat.
     */
    public RecordQuery entryRecord;
    /**
     * Set by configure; in activate TYPE_HISTORY selects the RECENT_CT_KEY store for the
     * conversation header, and any other value selects RECENT_CV_KEY.
     */
    public int sortMode;
    public SortedRecordEnumerator entryReader;
    /**
     * Conversation being shown. In list mode configure swaps it and moves the list-model listener
     * along with it; onModeChange clears it after OPEN or SEND.
     */
    public MessageContainer currentEntry;
    /**
     * Set by configure when the target changes; activate clears it after re-reading entryTotal
     * from the list model.
     */
    public boolean dirty = false;
    /**
     * Read from DATE_IMPORT_KEY; in list mode renderEntries prepends each entry's logPrefix, in
     * log mode the flag is handed to appendRecord.
     */
    public boolean showNumbers = false;
    public boolean largeFont = false;
    /**
     * Created only in list mode; the filter, clear and search commands read its text and clear it
     * afterwards.
     */
    public SearchTextField inputField;

    private ActionCommand editCommand;
    private ActionCommand starCommand;
    private ActionCommand flagCommand;
    private ActionCommand forwardCommand;
    private ActionCommand tagCommand;
    private ActionCommand pageOnCommand;
    private ActionCommand pageOffCommand;
    private ActionCommand filterCommand;
    private ActionCommand searchCommand;
    private ActionCommand copyCommand;
    private ActionCommand markCommand;
    private ActionCommand deleteCommand;
    private ActionCommand moveUpCommand;
    private boolean paging = false;
    /**
     * Single item that holds the whole rendered page as one string.
     */
    private StringItem textView;
    /**
     * True shows a conversation's live list model, false shows a log read from record storage.
     */
    private boolean isEntryList;
    private ActionCommand sortCommand;
    private ActionCommand backCommand;
    /**
     * One-based page count and page number; both are 1 for an empty source, so the title reads
     * [1/1].
     */
    private int pageCount = 0;
    private int pageNumber = 0;
    /**
     * Number of entries in the current source, refreshed by recalcPaging; when it is zero,
     * renderEntries writes empty text.
     */
    private int entryTotal = 0;
    /**
     * Zero-based, inclusive index of the last entry on the page.
     */
    private int lastIndex;
    /**
     * Number of list updates received while atFirstPage is false, shown in parentheses in the
     * title; the paging commands and activate reset it to 0.
     */
    private int pagedIndex = 0;
    /**
     * Record index in the recent store, set by configure when topIdx is not -1. activate reads the
     * conversation header there, and ACTION_SEND passes it to leaveChat.
     */
    private int topIndex;
    /**
     * True lets list updates redraw the view. pageOnCommand sets it false, after which process
     * only counts updates in pagedIndex and keeps the current page.
     */
    private boolean atFirstPage = true;
    /**
     * Read from ACR_LIMIT_KEY; when set, a line break follows the sender or prefix, so the text
     * starts on its own line.
     */
    private boolean showDates = false;
    /**
     * Zero-based index of the first entry on the page; the navigation commands keep it a multiple
     * of pageSize. In list mode it counts back from the newest entry.
     */
    private int pageOffset;
    /**
     * Set by activate when the conversation is not ready for a title yet; the next process call
     * writes the title and the commands and then clears it.
     */
    private boolean pendingTitle = false;
    /**
     * Entries per page, read from PAGE_SIZE_KEY with a default of 10.
     */
    private int pageSize = 10;

    /**
     * The kinds match the numbers onCommand passes to InfoScreen.openScreen: 0 for deleteCommand,
     * 1 for moveUpCommand, 2 for backCommand. Any other kind is ignored.
     */
    public final void onResult(boolean success, int kind, Object result)
    {
        if (kind != 0 && kind != 1 && kind != 2)
        {
            return;
        }

        if (success)
        {
            try
            {
                // Kind 0 re-enables the page and asks for ACTION_OPEN, which onModeChange turns
                // into removing the conversation from owner.store.
                if (kind == 0)
                {
                    super.enabled = true;
                    super.showTitle = true;
                    super.focusable = true;
                    navigate(ACTION_OPEN, true, null, (short) 10, super.mode);
                    return;
                }

                // Kind 1 leaves the three flags as onCommand cleared them and asks for
                // ACTION_DETAIL.
                if (kind == 1)
                {
                    navigate(ACTION_DETAIL, true, null, (short) 10, super.id);
                    return;
                }

                // Kind 2 resets the page to offset 0 and redraws it before ACTION_SEND leaves the
                // conversation.
                super.enabled = true;
                super.showTitle = true;
                super.focusable = true;
                pageOffset = 0;
                refreshPage(null);
                navigate(ACTION_SEND, true, null, (short) 10, super.mode);
                return;
            }
            catch (Exception e)
            {
                // A failure here is shown as an error on this page and is not passed back to the
                // dialog.
                AppContext.getInstance().registry.showError(super.id, e, null);
            }
            return;
        }

        // A negative answer navigates with the same pair, 12 and this page's id, that the dialogs
        // were opened with.
        AppContext.getInstance().registry.navigateTo((short) 12, super.id);
    }

    /**
     * Nothing is loaded in advance; activate sets up the data.
     */
    public final void load(BackgroundTask2 task) throws Exception
    {
    }

    /**
     * Processor callback for a change in the shown list. It completes a pending title, counts
     * updates while paging is on, and otherwise recomputes paging and redraws.
     */
    public final void process(ItemList form, BackgroundTask2 task) throws Exception
    {
        int currentCount = 0;

        if ((isEntryList) && (currentEntry != null))
        {
            // activate showed a placeholder title because the conversation was not ready; now the
            // real title and the commands can be set.
            if (pendingTitle)
            {
                updateTitle();
                updateCommandVisibility(); // the group is usable now: its commands too
                pendingTitle = false;
            }

            // count updates that arrive while paging is switched on
            if (!atFirstPage)
            {
                pagedIndex++;
                updateTitle();
            }
        }

        // With paging on, the page stays as it is; only the counter in the title moves.
        if (!atFirstPage)
        {
            return;
        }

        currentCount = currentEntry.listModel.getItemCount2();

        // An empty list goes back to page 1 with empty text: the zero branch of recalcPaging sets
        // pageOffset to 0, and renderEntries writes an empty string.
        if (currentCount == 0)
        {
            recalcPaging();
            refreshPage(null);
            return;
        }

        // A group that is not yet edited is not drawn; activate shows the placeholder title for
        // that case.
        if ((isEntryList) && (currentEntry != null) && (currentEntry.type == Conversation.TYPE_GROUP) && (!currentEntry.edited))
        {
            return;
        }

        // Both branches go back to offset 0, so an update shows the newest entries. On page 1, or
        // with an empty view, only the text is redrawn, and the paging commands are rebuilt only
        // when recalcPaging reports a change. Otherwise refreshPage redraws with the task's
        // progress and rebuilds the commands and the title.
        if ((pageNumber == 1) || (super.getCurrentView().size() == 0))
        {
            pageOffset = 0;

            if (!recalcPaging())
            {
            }
            else
            {
                updatePagingCommands();
            }
            renderEntries(null);
        }
        else
        {
            pageOffset = 0;
            recalcPaging();
            refreshPage(task);
        }

        Displayable currentDisplayable = AppContext.getInstance().registry.getCurrentDisplayable();

        // The focus moves to the first view item only when this page is the one shown in the
        // current EditableForm and paging is set.
        if ((currentDisplayable instanceof EditableForm) && (((EditableForm) currentDisplayable).page == this) && paging)
        {
            getCurrentView().focusItem(getCurrentView().get(0), AppContext.getInstance());
        }
    }

    /**
     * Rebuilds the command set from the current conversation state; leave does the same.
     */
    public final void show(BackgroundTask2 task) throws Exception
    {
        updateCommandVisibility();
    }

    public final void leave(BackgroundTask2 task, boolean replace) throws Exception
    {
        updateCommandVisibility();
    }

    /**
     * A topIdx other than -1 selects a log target (record index and sort mode), while -1 selects
     * the entry conversation. super.enabled is set to true when the target or a display setting
     * changed.
     */
    public final void configure(short connectionMode, MessageContainer entry, boolean forceReload, int topIdx, int sortModeVal) throws Exception
    {
        this.mode = connectionMode;
        // Settings are read into locals first so they can be compared with the current values.
        int newPageSize = AppEnvironment.settingsStore.getInteger(Common.PAGE_SIZE_KEY, new Integer(10)).intValue();
        boolean newShowNumbers = AppEnvironment.settingsStore.getBoolean(Common.DATE_IMPORT_KEY, Resources.FALSE);
        boolean newShowDates = AppEnvironment.settingsStore.getBoolean(Common.ACR_LIMIT_KEY, Resources.FALSE);
        boolean newLargeFont = AppEnvironment.settingsStore.getBoolean(Common.USF_MRU_KEY, Resources.FALSE).booleanValue();

        boolean settingsChanged = false;

        // largeFont is assigned here, so a font change is counted here, not by the test below.
        if (newLargeFont != largeFont)
        {
            largeFont = newLargeFont;
            settingsChanged = true;

            if (largeFont)
            {
                textView.setFont(DisplayCache.smallFont);
            }
            else
            {
                textView.setFont(DisplayCache.mediumFont);
            }
        }

        if ((newLargeFont != largeFont) || (newShowDates != showDates) || (newPageSize != pageSize) || (newShowNumbers != showNumbers))
        {
            settingsChanged = true;
        }

        // Stored after the comparison, so the next configure call compares against these values.
        pageSize = newPageSize;
        showNumbers = newShowNumbers;
        showDates = newShowDates;

        // Log target: only the record index and sort mode are kept here, and activate reads the
        // conversation itself.
        if (topIdx != -1)
        {
            if ((topIndex != topIdx) || (sortMode != sortModeVal) || settingsChanged)
            {
                super.enabled = true;
            }

            topIndex = topIdx;
            sortMode = sortModeVal;
            return;
        }

        // A new entry, a forced reload or a changed setting marks the form dirty, so activate
        // re-reads entryTotal.
        if ((entry != currentEntry) || forceReload || settingsChanged)
        {
            // The listener is removed from the previous conversation.
            if (currentEntry != null)
            {
                currentEntry.listModel.removeListener(this);
            }

            currentEntry = entry;
            dirty = true;
            super.enabled = true;
            // Registers on the new list model so that its changes reach this form; entry must not
            // be null on this path.
            currentEntry.listModel.addListener(this);
        }
    }

    /**
     * Only the default view differs between the two modes; enter creates the commands and the
     * input field.
     */
    public EntryListForm(short id, AbstractChatSession owner, boolean isEntryList)
    {
        super(id);
        this.owner = owner;
        this.isEntryList = isEntryList;
        this.textView = new StringItem(null, null);

        if (isEntryList)
        {
            super.defaultView = newView((short) 12268);
            return;
        }
        super.defaultView = newView((short) 12273);
    }

    public final boolean isModal()
    {
        return true;
    }

    /**
     * Creates the command objects and view items when the page is entered. Settings are read here
     * as well as in configure.
     */
    public final void enter(BackgroundTask2 task) throws Exception
    {
        addCommand(AppContext.getInstance().session.cmdBack(), true);
        pageSize = AppEnvironment.settingsStore.getInteger(Common.PAGE_SIZE_KEY, new Integer(10)).intValue();
        showNumbers = AppEnvironment.settingsStore.getBoolean(Common.DATE_IMPORT_KEY, Resources.FALSE);
        showDates = AppEnvironment.settingsStore.getBoolean(Common.ACR_LIMIT_KEY, Resources.FALSE);
        largeFont = AppEnvironment.settingsStore.getBoolean(Common.USF_MRU_KEY, Resources.FALSE);

        if (isEntryList)
        {
            inputField = new SearchTextField((short) 1034, null, 256, FieldFlags.DEFAULT, false, null, null);
            pageOnCommand = new ActionCommand((short) 12511, Command.SCREEN, 1);
            pageOffCommand = new ActionCommand((short) 12512, Command.SCREEN, 1);
            editCommand = new ActionCommand((short) 12108, Command.SCREEN, 1);
            tagCommand = new ActionCommand((short) 12428, Command.SCREEN, 1);
            forwardCommand = new ActionCommand((short) 12114, Command.SCREEN, 2);
            copyCommand = new ActionCommand((short) 12109, Command.SCREEN, 3);
            deleteCommand = new ActionCommand((short) 12275, Command.SCREEN, 3);
            moveUpCommand = new ActionCommand((short) 12276, Command.SCREEN, 3);
            starCommand = new ActionCommand((short) 12427, Command.SCREEN, 1);
            flagCommand = new ActionCommand((short) 12429, Command.SCREEN, 1);
            markCommand = new ActionCommand((short) 12508, Command.SCREEN, 1);

            // The sort, filter and search commands exist only when owner.sessionIndex is
            // TWO_INDEX; otherwise they stay null.
            if (owner.sessionIndex == Common.TWO_INDEX)
            {
                sortCommand = new ActionCommand((short) 12287, Command.SCREEN, 5);
                filterCommand = new ActionCommand((short) 12515, Command.SCREEN, 5);
                searchCommand = new ActionCommand((short) 12516, Command.SCREEN, 5);
            }

            // Appended before textView, so the input sits above the rendered page.
            getCurrentView().append(inputField);
        }
        else
        {
            // The log view gets one extra command; its confirmation comes back as onResult kind 2.
            backCommand = new ActionCommand((short) 12274, Command.SCREEN, 1);
            addCommand(backCommand, true);
        }

        if (isEntryList)
        {
            // Makes this form reachable from the session; release undoes both steps.
            owner.listeners.addElement(this);
            owner.store.currentForm = this;
        }

        pageSize = AppEnvironment.settingsStore.getInteger(Common.PAGE_SIZE_KEY, new Integer(10)).intValue();
        getCurrentView().append(textView);
        super.show(true);
        super.scrollable = false;
    }

    /**
     * Runs on the back command and undoes what activate set up: the level is set again with (true,
     * true) and owner.cachedPending is dropped. Nothing happens when the list is not loaded.
     */
    private void sendSelectedEntry() throws Exception
    {
        if ((isEntryList) && (currentEntry != null) && (currentEntry.listModel.loaded))
        {
            currentEntry.listModel.setLevel(0, true, true);
            owner.cachedPending = null;
        }
    }

    /**
     * Example: page 2 of 3 gives "[2/3] " followed by the body text. With paging on and 4 updates
     * counted, it becomes "(4) [2/3] ...".
     */
    private void updateTitle()
    {
        if ((atFirstPage) || (pagedIndex == 0))
        {
            super.setTitle("[" + pageNumber + "/" + pageCount + "] " + currentEntry.getBodyText());
            return;
        }

        super.setTitle("(" + pagedIndex + ") " + "[" + pageNumber + "/" + pageCount + "] " + currentEntry.getBodyText());
    }

    /**
     * Builds the text for the entries from pageOffset to lastIndex and puts it in textView. With a
     * progress callback it registers a range of lastIndex + 1 - pageOffset steps and reports one
     * item per entry.
     */
    private void renderEntries(BackgroundTask2 task) throws Exception
    {
        int i = 0;

        boolean hasTask = false;

        if ((task != null) && (task.getCallback() != null))
        {
            hasTask = true;
        }

        String progressLabel = null;

        if (hasTask)
        {
            progressLabel = Resources.store.getItem((short) 12242);
        }

        StringBuffer bodyBuffer = new StringBuffer();

        i = pageOffset;
        // This is the exclusive end for the log loop; the list loop starts one higher and uses it
        // as an inclusive end.
        int endIndex = lastIndex + 1;

        if (entryTotal != 0)
        {
            if (hasTask)
            {
                task.getCallback().addListener(new LongRange(0L, endIndex - i));
            }

            // For each record, appendRecord fills a prefix buffer and a date buffer, and showDates
            // adds a line break between them. Both buffers are emptied after each record so they
            // can be reused.
            if (!isEntryList)
            {
                StringBuffer prefixBuffer = new StringBuffer();
                StringBuffer dateBuffer = new StringBuffer();

                for (; i < endIndex; i++)
                {
                    if (hasTask)
                    {
                        task.getCallback().addItem(progressLabel, i, -1);
                    }

                    Common.appendRecord(entryRange.getItemText(i), entryRange.separator, prefixBuffer, dateBuffer, entryRange.index, showNumbers);
                    bodyBuffer.append(prefixBuffer);

                    if (showDates)
                    {
                        bodyBuffer.append(Resources.lineSeparator);
                    }

                    bodyBuffer.append(dateBuffer);
                    bodyBuffer.append(Resources.lineSeparator);

                    prefixBuffer.setLength(0);
                    dateBuffer.setLength(0);
                }
            }
            else
            {
                // For a direct conversation in the TWO_INDEX session, the sender name is replaced
                // by a mark that tells whether the sender contains owner.getHistoryKey().
                boolean hideSender = (owner.sessionIndex == Common.TWO_INDEX) && (currentEntry.type == Conversation.TYPE_DIRECT);

                // the history is read backwards from its end
                for (i = pageOffset + 1; i <= endIndex; i++)
                {
                    if (hasTask)
                    {
                        task.getCallback().addItem(progressLabel, i, -1);
                    }

                    // i counts from 1, so entryTotal - i starts at the newest item. Example with
                    // 25 entries and pageSize 10: page 1 (offset 0, lastIndex 9) reads items 24
                    // down to 15, and page 3 (offset 20, lastIndex 24) reads items 4 down to 0.
                    SelectionHolder entry = (SelectionHolder) currentEntry.listModel.getItem(entryTotal - i);

                    if (showNumbers)
                    {
                        entry.ensureLogPrefix();
                        bodyBuffer.append(entry.logPrefix);
                    }

                    if (!hideSender)
                    {
                        String senderName = null;

                        // When the display name is null, only the separator is written.
                        if ((senderName = owner.getStore().getDisplayName(owner.connected, entry.sender)) != null)
                        {
                            bodyBuffer.append(senderName);
                        }

                        bodyBuffer.append(Account.ENTRY_SEPARATOR);

                        if (showDates)
                        {
                            bodyBuffer.append(Resources.lineSeparator);
                        }
                    }
                    else
                    {
                        if (entry.sender.indexOf(owner.getHistoryKey()) != -1)
                        {
                            bodyBuffer.append(Account.MARK_MATCH);
                        }
                        else
                        {
                            bodyBuffer.append(Account.MARK_NONMATCH);
                        }
                    }

                    bodyBuffer.append(entry.content);
                    bodyBuffer.append(Resources.lineSeparator);
                }
            }
        }

        // The text is empty when entryTotal is 0, which clears the view.
        textView.setText(bodyBuffer.toString());
        bodyBuffer.setLength(0);
    }

    /**
     * Redraws, then derives the page number from the offset: offset 20 with pageSize 10 gives page
     * 3. The paging commands and the title are updated after that.
     */
    public final void refreshPage(BackgroundTask2 task) throws Exception
    {
        renderEntries(task);

        if (entryTotal != 0)
        {
            pageNumber = pageOffset / pageSize + 1;
        }
        else
        {
            pageNumber = 1;
        }

        updatePagingCommands();
    }

    /**
     * Re-reads entryTotal from the list model or the reader and rounds the page count up: 25
     * entries at 10 per page give 2, plus 1 for the remainder, so 3. Returns true when any of the
     * four paging values changed. Callers in this class set pageOffset to 0 first, except the
     * empty-list call in process, where the zero branch resets it.
     */
    private boolean recalcPaging()
    {
        boolean changed = false;

        if (isEntryList)
        {
            entryTotal = currentEntry.listModel.getItemCount2();
        }
        else
        {
            entryTotal = entryReader.getCount();
        }

        int oldPageCount = pageCount;
        int oldPageOffset = pageOffset;
        int oldPageNumber = pageNumber;
        int oldLastIndex = lastIndex;

        pageCount = entryTotal / pageSize;

        if (entryTotal % pageSize != 0)
        {
            pageCount++;
        }

        // An empty source still counts as one page. lastIndex keeps its old value, since
        // renderEntries skips an empty source.
        if (entryTotal == 0)
        {
            pageCount = 1;
            pageNumber = 1;
            pageOffset = 0;
        }
        else if (entryTotal <= pageSize)
        {
            pageCount = 1;
            pageNumber = 1;
            pageOffset = 0;
            lastIndex = entryTotal - 1;
        }
        else
        {
            // Several pages: a full page starts at pageOffset. cmdNext and cmdLast limit the last
            // page with Math.min.
            lastIndex = pageOffset + pageSize - 1;
        }

        if (entryTotal != 0)
        {
            pageNumber = pageOffset / pageSize + 1;
        }
        else
        {
            pageNumber = 1;
        }

        if ((oldPageCount != pageCount) || (oldPageOffset != pageOffset) || (oldPageNumber != pageNumber) || (oldLastIndex != lastIndex))
        {
            changed = true;
        }

        return changed;
    }

    /**
     * Removes all four navigation commands and adds back only those that apply. With 3 pages, page
     * 1 gets next and last, page 2 gets all four, and page 3 gets first and previous; a single
     * page gets none.
     */
    private void updatePagingCommands()
    {
        removeCommand(AppContext.getInstance().session.cmdPrev(), true);
        removeCommand(AppContext.getInstance().session.cmdNext(), true);
        removeCommand(AppContext.getInstance().session.cmdFirst(), true);
        removeCommand(AppContext.getInstance().session.cmdLast(), true);

        if ((pageCount >= 2) && (pageNumber > 1))
        {
            addCommand(AppContext.getInstance().session.cmdFirst(), true);
        }

        if ((pageCount >= 2) && (pageNumber > 1))
        {
            addCommand(AppContext.getInstance().session.cmdPrev(), true);
        }

        if ((pageCount >= 2) && (pageNumber < pageCount))
        {
            addCommand(AppContext.getInstance().session.cmdNext(), true);
        }

        if ((pageCount >= 2) && (pageNumber < pageCount))
        {
            addCommand(AppContext.getInstance().session.cmdLast(), true);
        }

        updateTitle();
    }

    public final void activate(BackgroundTask2 task) throws Exception
    {
        boolean updated = false;
        pendingTitle = false;

        // Log mode: the conversation header is read at topIndex from the recent store that
        // sortMode selects. Then the conversation's own record store is opened and wrapped in an
        // indexed record set.
        if (!isEntryList)
        {
            if (currentEntry == null)
            {
                currentEntry = new MessageContainer(null);
            }

            RecordQuery cachedConnection;

            if (sortMode == MessageContainer.TYPE_HISTORY)
            {
                cachedConnection = (MessageBox) AppContext.getInstance().connections.getConnection(Common.RECENT_CT_KEY, -1, true, -1);
            }
            else
            {
                cachedConnection = (MessageBox) AppContext.getInstance().connections.getConnection(Common.RECENT_CV_KEY, -1, true, -1);
            }

            RecordBuffer buffer = cachedConnection.createBuffer();
            cachedConnection.getRecord(topIndex, buffer);
            MessageBox.readChat(buffer, currentEntry);
            // The buffer and the recent-store connection are released once the header has been
            // read.
            buffer.closeQuietly();
            AppContext.getInstance().connections.closeConnection(cachedConnection);

            // The record set and the store from an earlier activation are dropped before new ones
            // are opened.
            if (entryRange != null)
            {
                entryRange.removeListener(this);
                entryRange.dispose();
                entryRange = null;
            }

            if (entryRecord != null)
            {
                AppContext.getInstance().connections.closeConnection(entryRecord);
            }

            entryRecord = (MessageBox) AppContext.getInstance().connections.getConnection(currentEntry.id, -1, true, -1);
            entryRange = new IndexedRecordSet(false, Common.indexRange(), Account.ITEM_STYLE);
            entryRange.model = Common.instance;
            entryRange.index = currentEntry.type;
            entryReader = ((MessageBox) entryRecord).getMessagesView(true);
            entryReader.executeOnce(task);

            entryRange.addListener(this);
            entryRange.setEnumerator(entryReader, true);

            super.setTitle(currentEntry.getBodyText());
            entryTotal = entryRange.getCount();
            updated = true;
            pageOffset = 0;
            recalcPaging();
        }
        else
        {
            // List mode starts from a blank view and title, with paging off and no counted
            // updates.
            textView.setText(null);
            super.setTitle("");
            entryTotal = 0;
            atFirstPage = true;
            pagedIndex = 0;

            // The title is set now when there is no conversation yet, or when it is edited and,
            // for a group, also loaded. Otherwise the placeholder text is shown and process sets
            // the title later.
            if ((currentEntry == null) || (((currentEntry.type != Conversation.TYPE_GROUP) || (currentEntry.listModel.loaded)) && (currentEntry.edited)))
            {
                pendingTitle = false;

                // The body text is used only for a loaded direct or group conversation that has
                // display text; otherwise the title stays empty.
                if ((currentEntry == null) || (!currentEntry.listModel.loaded) || (currentEntry.getDisplayText() == null) || ((currentEntry.type != Conversation.TYPE_DIRECT) && (currentEntry.type != Conversation.TYPE_GROUP)))
                {
                    super.setTitle("");
                }
                else
                {
                    super.setTitle(currentEntry.getBodyText());
                }
            }
            else
            {
                super.setTitle(Resources.store.getItem((short) 12050));
                pendingTitle = true;
            }

            if ((currentEntry != null) && (currentEntry.listModel.loaded))
            {
                // The level is set with (false, false), the model is rebuilt and is exposed as
                // owner.cachedPending until sendSelectedEntry clears it.
                currentEntry.listModel.setLevel(0, false, false);
                currentEntry.listModel.rebuild(false);
                owner.cachedPending = currentEntry.listModel;

                updated = true;

                // Only a changed target re-reads the count here; recalcPaging below reads it again
                // in the same loaded case.
                if (dirty)
                {
                    dirty = false;
                    entryTotal = currentEntry.listModel.getItemCount2();
                }

                if (currentEntry != null)
                {
                    currentEntry.initialType = owner.sessionIndex;
                }

                if ((currentEntry != null) && (currentEntry.listModel.loaded))
                {
                    pageOffset = 0;
                    recalcPaging();
                }
            }
        }

        // Redraws only when data was set up; an unloaded conversation in list mode keeps the blank
        // view.
        if (updated)
        {
            refreshPage(task);
        }

        updateCommandVisibility();
    }

    /**
     * Drops what the page holds. Unregistering from the owner goes through the owner reference, so
     * it has to happen before owner is cleared.
     */
    public final void release()
    {
        if ((!isEntryList) && (currentEntry != null))
        {
            currentEntry.release();
        }

        starCommand = null;
        flagCommand = null;
        inputField = null;

        if (cachedStore != null)
        {
            cachedStore.closeQuietly();
        }

        cachedStore = null;
        editCommand = null;
        copyCommand = null;
        moveUpCommand = null;
        deleteCommand = null;
        forwardCommand = null;
        markCommand = null;
        pageOnCommand = null;
        pageOffCommand = null;
        sortCommand = null;
        filterCommand = null;
        searchCommand = null;
        tagCommand = null;
        backCommand = null;
        // Only the entry-list form registered with the owner in enter; the other one has no owner.
        if (isEntryList)
        {
            owner.store.currentForm = null;
            owner.listeners.removeElement(this);
        }
        if (isEntryList && currentEntry != null && currentEntry.listModel != null) currentEntry.listModel.removeListener(this); // no updates to a released form
        owner = null;

        // entryRange exists only after a log-mode activate, and entryReader is set together with
        // it.
        if (entryRange != null)
        {
            entryRange.dispose();
            entryReader.removeListener(this);
            entryReader = null;
            entryRange = null;
        }

        // A failure to close the store is ignored, so release still reaches super.release.
        if (entryRecord != null)
        {
            try
            {
                AppContext.getInstance().connections.closeConnection(entryRecord);
            }
            catch (RecordStoreException unused)
            {
            }
            entryRecord = null;
        }

        super.release();
    }

    /**
     * List mode only. Removes every optional command, then adds back what the state allows.
     * Without a loaded list only paging is offered. A direct conversation gets delete unless
     * locked, and copy; with owner.hasStatus it also gets edit, plus mark, tag, forward or flag by
     * session when it is not private. A group gets copy, and when it is edited and owner.hasStatus
     * is set, it also gets search, tag, sort, filter, edit and mark; star, flag and forward
     * additionally need the created flag.
     */
    private void updateCommandVisibility()
    {
        if (isEntryList)
        {
            removeCommand(pageOffCommand, true);
            removeCommand(pageOnCommand, true);
            removeCommand(moveUpCommand, true);
            removeCommand(starCommand, true);
            removeCommand(flagCommand, true);
            removeCommand(tagCommand, true);
            removeCommand(markCommand, true);
            removeCommand(copyCommand, true);
            removeCommand(forwardCommand, true);

            if (owner.sessionIndex == Common.TWO_INDEX)
            {
                removeCommand(sortCommand, true);
                removeCommand(filterCommand, true);
                removeCommand(searchCommand, true);
            }

            removeCommand(deleteCommand, true);
            removeCommand(editCommand, true);
            removeCommand(MessageEditForm.clearCommand, true);

            addCommand(pageOnCommand, true);

            // Every command beyond paging needs a loaded list.
            if ((currentEntry != null) && (currentEntry.listModel.loaded))
            {
                addCommand(moveUpCommand, true);

                if (currentEntry.type == Conversation.TYPE_DIRECT)
                {
                    if (!currentEntry.locked)
                    {
                        addCommand(deleteCommand, true);
                    }

                    addCommand(copyCommand, true);

                    if (owner.hasStatus)
                    {
                        if (!currentEntry.privateFlag)
                        {
                            addCommand(markCommand, true);
                            addCommand(tagCommand, true);

                            if ((owner.sessionIndex == Common.ONE_INDEX) && (!currentEntry.locked))
                            {
                                addCommand(forwardCommand, true);
                            }

                            if (owner.sessionIndex == Common.TWO_INDEX)
                            {
                                addCommand(flagCommand, true);
                            }
                        }

                        addCommand(editCommand, true);
                    }
                }
                else if (currentEntry.type == Conversation.TYPE_GROUP)
                {
                    addCommand(copyCommand, true);
                    removeCommand(editCommand, true);

                    if ((owner.hasStatus) && (currentEntry.edited))
                    {
                        if (currentEntry.created)
                        {
                            addCommand(starCommand, true);
                            addCommand(flagCommand, true);
                            addCommand(forwardCommand, true);
                        }

                        addCommand(searchCommand, true);
                        addCommand(tagCommand, true);
                        addCommand(sortCommand, true);
                        addCommand(filterCommand, true);
                        addCommand(editCommand, true);
                        addCommand(markCommand, true);
                    }
                }

                // The clear command is offered for a loaded conversation of any type when
                // owner.hasStatus is set.
                if (owner.hasStatus)
                {
                    addCommand(MessageEditForm.clearCommand, true);
                }
            }
        }
    }

    /**
     * Carries out the ACTION codes. NEW writes the conversation into the recent store for its type
     * and keeps it. OPEN removes it and SEND leaves it, after which currentEntry is cleared.
     * DETAIL marks the list pending and notifies its listeners, and other codes do nothing.
     */
    public final void onModeChange(BackgroundTask2 task, short code) throws Exception
    {
        if (code == ACTION_NEW)
        {
            MessageBox cachedConnection;

            // Group conversations use RECENT_CT_KEY and others RECENT_CV_KEY; ACTION_SEND uses the
            // same split.
            if (currentEntry.type == Conversation.TYPE_GROUP)
            {
                cachedConnection = (MessageBox) AppContext.getInstance().connections.getConnection(Common.RECENT_CT_KEY, -1, true, -1);
            }
            else
            {
                cachedConnection = (MessageBox) AppContext.getInstance().connections.getConnection(Common.RECENT_CV_KEY, -1, true, -1);
            }

            RecordBuffer buffer = cachedConnection.createBuffer();
            try
            {
                MessageBox.sendChat(cachedConnection, currentEntry, buffer, task, true);
                cachedConnection.notifyListeners(task);
            }
            finally
            {
                AppContext.getInstance().connections.closeConnection(cachedConnection);
                buffer.closeQuietly();
            }
            return;
        }
        else
        {
            if (code == ACTION_OPEN)
            {
                owner.store.removeField(currentEntry, task);
            }
            else if (code == ACTION_DETAIL)
            {
                currentEntry.listModel.pending = true;
                currentEntry.listModel.notifyListeners(task);

                if ((task != null) && (task.getCallback() != null))
                {
                    if (task.getCallback() instanceof TitleProgress)
                    {
                        ((TitleProgress) task.getCallback()).savedTitle = currentEntry.getBodyText() + "[" + 1 + "/" + 1 + "]";
                    }
                }
                return;
            }
            else if (code == ACTION_SEND)
            {
                if (currentEntry.type == Conversation.TYPE_GROUP)
                {
                    MessageBox messageBox = (MessageBox) AppContext.getInstance().connections.getConnection(Common.RECENT_CT_KEY, -1, true, -1);
                    // leaveChat receives the recent store, the record index from configure and
                    // this conversation's own store.
                    MessageBox.leaveChat(messageBox, topIndex, currentEntry, task, (MessageBox) entryRecord);
                    messageBox.notifyListeners(task);
                    AppContext.getInstance().connections.closeConnection(messageBox);
                }
                else if (currentEntry.type == Conversation.TYPE_DIRECT)
                {
                    MessageBox messageBox = (MessageBox) AppContext.getInstance().connections.getConnection(Common.RECENT_CV_KEY, -1, true, -1);
                    MessageBox.leaveChat(messageBox, topIndex, currentEntry, task, (MessageBox) entryRecord);
                    messageBox.notifyListeners(task);
                    AppContext.getInstance().connections.closeConnection(messageBox);
                }
            }
            else
            {
                return;
            }
        }

        // Only OPEN and SEND reach this point, so the removed or left conversation is no longer
        // referenced.
        currentEntry = null;
    }

    /**
     * Dispatches a command. Any exception, including the one thrown for a parent that is not
     * ready, is shown as an error on this page.
     */
    public final void onCommand(ActionCommand command, Displayable playableListener)
    {
        try
        {
            if (command == AppContext.getInstance().session.cmdFirst())
            {
                // Offset 0 covers entries 0 to pageSize-1. This command is only added when there
                // are at least two pages, so the first page is full.
                pageOffset = 0;
                lastIndex = pageOffset + pageSize - 1;
                refreshPage(null);
                return;
            }

            if (command == AppContext.getInstance().session.cmdNext())
            {
                // From the second-to-last page on, next jumps to the last page and limits
                // lastIndex: with 25 entries at 10 per page, page 2 gives offset 20 and lastIndex
                // min(29, 24) = 24. Otherwise it moves one full page on, e.g. from page 1 to
                // offset 10 and lastIndex 19.
                if (pageNumber >= pageCount - 1)
                {
                    pageOffset = (pageCount - 1) * pageSize;
                    lastIndex = Math.min(pageOffset + pageSize - 1, entryTotal - 1);
                }
                else
                {
                    pageOffset += pageSize;
                    lastIndex = pageOffset + pageSize - 1;
                }

                refreshPage(null);
                return;
            }

            if (command == AppContext.getInstance().session.cmdPrev())
            {
                // Previous is only offered from page 2 on, so the offset stays at 0 or above and
                // the earlier page is full.
                pageOffset = pageOffset - pageSize;
                lastIndex = pageOffset + pageSize - 1;
                refreshPage(null);
                return;
            }

            if (command == AppContext.getInstance().session.cmdLast())
            {
                pageOffset = (pageCount - 1) * pageSize;
                lastIndex = Math.min(pageOffset + pageSize - 1, entryTotal - 1);
                refreshPage(null);
                return;
            }

            if (command == AppContext.getInstance().session.cmdBack())
            {
                super.enabled = true;
                super.showTitle = true;
                super.focusable = true; // released on leaving: shown again, it is entered anew
                // Undoes the list level and the cached model that activate set before leaving.
                sendSelectedEntry();

                // An unlocked direct conversation that was never loaded and has no items is
                // removed from the store rather than kept empty.
                if ((currentEntry != null) && (!currentEntry.locked) && (isEntryList) && (currentEntry.type == Conversation.TYPE_DIRECT) && (currentEntry.listModel.getItemCount2() == 0) && (!currentEntry.listModel.loaded))
                {
                    owner.store.removeField(currentEntry, null);
                }

                AppContext.getInstance().registry.navigateTo(super.id, mode);
                return;
            }

            if (command == editCommand)
            {
                // The three super flags are cleared before another screen takes over; onResult
                // kinds 0 and 2 and the back command set them to true again.
                super.enabled = false;
                super.showTitle = false;
                super.focusable = false;
                owner.store.showFieldDialog(currentEntry, currentEntry.members, super.id, super.id, null, true);
                return;
            }

            if (command == backCommand)
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                // Asks for confirmation, answered in onResult as kind 2; enabled is set back to
                // true right away, unlike the other dialogs.
                InfoScreen.openScreen((short) 12, super.id, Resources.store.getItem((short) 1049), null, this, 2, null);
                super.enabled = true;
                return;
            }

            if (command == deleteCommand)
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                // Confirmation answered in onResult as kind 0, which leads to ACTION_OPEN.
                InfoScreen.openScreen((short) 12, super.id, Resources.store.getItem((short) 12277), null, this, 0, null);
                return;
            }

            if (command == moveUpCommand)
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                // Confirmation answered in onResult as kind 1, which leads to ACTION_DETAIL.
                InfoScreen.openScreen((short) 12, super.id, Resources.store.getItem((short) 12278), null, this, 1, null);
                return;
            }

            if (command == copyCommand)
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                // ACTION_NEW writes the conversation into its recent store in onModeChange.
                navigate(ACTION_NEW, true, null, (short) 9, (short) -1);
                return;
            }

            if (command == forwardCommand)
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                owner.setChatState(super.id, super.id, currentEntry);
                return;
            }

            if (command == pageOnCommand)
            {
                // Freezes the page: from now on process only counts updates in the title.
                atFirstPage = false;
                pagedIndex = 0;
                removeCommand(pageOnCommand, true);
                addCommand(pageOffCommand, true);
                return;
            }

            if (command == pageOffCommand)
            {
                atFirstPage = true;
                pagedIndex = 0;
                updateTitle();
                // Notifies the list model's listeners, this form among them since configure
                // registered it.
                currentEntry.listModel.notifyListeners(null);
                removeCommand(pageOffCommand, true);
                addCommand(pageOnCommand, true);
                return;
            }

            if ((command == starCommand) || (command == tagCommand) || (command == flagCommand) || (command == markCommand))
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;

                // A conversation with a parent needs that parent to be loaded and edited; the
                // catch at the end shows the thrown message.
                if ((currentEntry != null) && (currentEntry.parent != null) && ((!currentEntry.parent.listModel.loaded) || (!currentEntry.parent.edited)))
                {
                    throw new Exception(Resources.store.getItem((short) 12458));
                }

                int selectionMode;

                if (command == starCommand)
                {
                    selectionMode = ThreadScreen.MODE_FOLDER;
                }
                else if (command == tagCommand)
                {
                    selectionMode = ThreadScreen.MODE_ROOT;
                }
                else if (command == markCommand)
                {
                    selectionMode = ThreadScreen.MODE_MODERATION;
                }
                else
                {
                    selectionMode = ThreadScreen.MODE_SEARCH;
                }

                StringList availableTargets = new StringList(currentEntry.members);

                // Except for moderation of a group, the member matching owner.getHistoryKey() is
                // removed from the choices. For a group with a nickname, the nickname is used when
                // that key is not found.
                if ((selectionMode != ThreadScreen.MODE_MODERATION) || ((selectionMode == ThreadScreen.MODE_MODERATION) && (currentEntry.type == Conversation.TYPE_DIRECT)))
                {
                    int currentIndex = -1;

                    if ((currentIndex = availableTargets.indexOf(owner.getHistoryKey(), 0)) == -1)
                    {
                        if ((currentEntry.type == Conversation.TYPE_GROUP) && (currentEntry.nickname != null))
                        {
                            currentIndex = availableTargets.indexOf(currentEntry.nickname, 0);
                        }
                    }

                    if (currentIndex != -1)
                    {
                        availableTargets.removeAt(currentIndex);
                    }
                }

                // With no choices left a message is shown and the method goes on to the final
                // return, as none of the later tests match.
                if (availableTargets.size() == 0)
                {
                    AppContext.getInstance().registry.showMessage(super.id, Resources.store.getItem((short) 12456), null);
                }
                else
                {
                    ThreadScreen screen = (ThreadScreen) Navigator.loadScreen(owner.threadScreenId);
                    screen.setParams(true, super.id, command.getLabel(), selectionMode, availableTargets, currentEntry);
                    AppContext.getInstance().registry.navigateTo(super.id, owner.threadScreenId);
                    return;
                }
            }

            if (command == sortCommand)
            {
                // Kept as it is while the progress shows: the leave comes back to this view.
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                owner.onMessageIndex(Account.ACTION_SORT, currentEntry, super.id, owner.entryListScreenId, false, false, null, -1);
                return;
            }

            if (command == filterCommand)
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;

                // The input is used only when saveState((short) 4) returns true. The text becomes
                // the nickname and, if not already present, is put at the front of the history
                // list in settings.
                if (saveState((short) 4))
                {
                    currentEntry.nickname = inputField.getString();
                    String filterEntries = AppEnvironment.settingsStore.getString(owner.nkhistKey, (String) null);
                    StringList filterValues = new StringList(filterEntries, Account.LIST_SEPARATOR);

                    if (filterValues.indexOf(inputField.getString(), 0) == -1)
                    {
                        filterValues.insert(inputField.getString(), 0);
                        // Stored as one string joined with LIST_SEPARATOR and saved at once.
                        AppEnvironment.settingsStore.putString(owner.nkhistKey, filterValues.join(Account.LIST_SEPARATOR, false));
                        AppEnvironment.settingsStore.save(true);
                    }

                    filterValues.dispose();
                    owner.onMessageIndex(Account.ACTION_RENAME, currentEntry, super.id, owner.entryListScreenId, false, false, null, -1);
                    inputField.setValue(null);
                }
                return;
            }

            if ((command == MessageEditForm.clearCommand) || (command == searchCommand))
            {
                super.enabled = false;
                super.focusable = false;
                super.showTitle = false;
                StringList recipients;

                // A direct conversation sends to its collected field names; a group starts from an
                // empty list, and the conversation id is added below.
                if (currentEntry.type == Conversation.TYPE_DIRECT)
                {
                    recipients = ConversationManager.collectFieldNames(owner, currentEntry);
                }
                else
                {
                    recipients = new StringList();
                }

                if (saveState((short) 4))
                {
                    // The message is built from the input: the search command marks it read, the
                    // type follows the conversation (sent for direct, draft otherwise), with the
                    // current time and an empty folder and sender.
                    SelectionHolder sentMessage = new SelectionHolder();

                    if (command == searchCommand)
                    {
                        sentMessage.read = true;
                    }

                    if (currentEntry.type == Conversation.TYPE_DIRECT)
                    {
                        sentMessage.type = SelectionHolder.TYPE_SENT;
                    }
                    else
                    {
                        sentMessage.type = SelectionHolder.TYPE_DRAFT;
                    }

                    sentMessage.threadInfo = currentEntry;
                    sentMessage.setSubject(inputField.data.getValueText());
                    sentMessage.date = new DateTime();
                    sentMessage.folder = "";
                    sentMessage.sender = "";

                    if (owner != null)
                    {
                        owner.handleMessage(sentMessage);
                    }

                    if (sentMessage.type == SelectionHolder.TYPE_SENT)
                    {
                        owner.notifyMessage(false, sentMessage, recipients, true, super.id, super.id);
                    }
                    else if (sentMessage.type == SelectionHolder.TYPE_DRAFT)
                    {
                        // Drafts are addressed to the conversation id itself.
                        recipients.add(sentMessage.threadInfo.id);
                        owner.notifyMessage(false, sentMessage, recipients, true, super.id, super.id);
                    }

                    inputField.setValue(null);
                }
            }

            return;
        }
        catch (Exception e)
        {
            AppContext.getInstance().registry.showError(super.id, e, null);
        }
    }

    /**
     * Applies only to a group in list mode. Sort and edit are removed first and added back when
     * editable, so they are never added twice.
     */
    public final void setEditable(boolean isEditable)
    {
        if ((!isEntryList) || (currentEntry == null) || (currentEntry.type != Conversation.TYPE_GROUP))
        {
            return;
        }

        removeCommand(sortCommand, true);
        removeCommand(editCommand, true);

        if (isEditable)
        {
            addCommand(sortCommand, true);
            addCommand(editCommand, true);
        }
    }
}
