/*
 * Shows a list one page at a time as a single text block: either the messages of a chat entry
 * (record mode) or the records of a stored room or member, read through a RecordPager. configure
 * records which entry or record to show and the display preferences, show builds the commands and
 * form items, and update loads the data and draws the first page. recalcPages, fillItemText and
 * showPage share the paging fields pageOffset, lastItemIndex, pageCount and currentPage, and the
 * navigation commands move pageOffset and redraw. Confirmation dialogs answer through
 * onDialogResult, which calls switchTo with the action ids that runAction handles.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class PagedListScreen extends FormScreen implements ScreenStateListener, ActionListener, ResultHandler, CompletionCallback {
	/**
	 * Action ids handed to switchTo and dispatched in runAction; ACTION_VIEW comes from
	 * viewCommand and the other three from onDialogResult.
	 */
	private static short ACTION_OPEN = 10;
	private static short ACTION_EDIT = 11;
	private static short ACTION_VIEW = 12;
	private static short ACTION_DELETE = 13;
	/**
	 * Items per page; show and configure overwrite it from the PAGE_SIZE preference, passing 10 as
	 * the default.
	 */
	private int pageSize = 10;
	/**
	 * Index of the first item on the current page; in record mode it counts from the newest
	 * message, since fillItemText reads entry.items from the end.
	 */
	private int pageOffset;
	/**
	 * Inclusive index of the last item on the page, set by recalcPages and the navigation
	 * commands; it is clamped to itemCount - 1 only on the last page or when everything fits one
	 * page.
	 */
	private int lastItemIndex;
	private int pageCount = 0;
	private int currentPage = 0;
	private int itemCount = 0;
	private ChatSession parentContext;
	public Bookmark entry;
	private int selectedIndex;
	private Command2 backCommand;
	private Command2 viewCommand;
	private Command2 deleteCommand;
	private Command2 titleCommand;
	private Command2 copyCommand;
	private Command2 viewMainCommand;
	private Command2 viewDetailCommand;
	private Command2 viewSearchCommand;
	private Command2 viewSummaryCommand;
	private Command2 enableOrderCmd;
	private Command2 disableOrderCmd;
	private Command2 editTextCommand;
	private Command2 newEntryCommand;
	private boolean returnedFromDialog = false;
	private boolean isRecordMode;
	/**
	 * Number of history updates seen by process while firstPage is false; the title shows it in
	 * parentheses, and update and the order commands reset it.
	 */
	private int pendingCount = 0;
	/**
	 * While true, process redraws the page on each history update; enableOrderCmd sets it false so
	 * updates are only counted, and disableOrderCmd or update set it back.
	 */
	private boolean firstPage = true;
	private Command2 placeholderCommand;
	private Command2 confirmCommand;
	private ItemGroup store;
	/**
	 * Set by configure when it takes a different entry, and cleared by update after it has re-read
	 * the item count.
	 */
	public boolean entryChanged = false;
	public RecordPager records;
	public RecordStoreHandle recordStore;
	public Cache pageCache;
	public FormField inputField;
	public int viewMode;
	public boolean showIndex = false;
	public boolean useLargeFont = false;
	/**
	 * Holds the whole text of the current page; in record mode it is appended after the input
	 * field, so it is then the form's second item.
	 */
	private StringItem itemText = new StringItem(null, null);
	private boolean showDetails = false;
	/**
	 * Set by update while a room entry is not loaded or not joined, so that the next history
	 * update in process rewrites the title.
	 */
	private boolean titlePending = false;

	// action is the id passed to InfoForm.show in onCommand
	public final void onDialogResult(boolean success, int action, Object data) {
		// Action 0 comes from the deleteCommand dialog, 1 from titleCommand and 2 from
		// confirmCommand; any other id is ignored.
		if (action == 0 || action == 1 || action == 2) {
			if (success) {
				try {
					// Confirmed delete: runAction's ACTION_OPEN branch removes the entry from the
					// room list window and then clears entry.
					if (action == 0) {
						super.menuEnabled = true;
						super.backEnabled = true;
						super.scrollable = true;
						switchTo(ACTION_OPEN, true, null, (short) 10, order);
					} else if (action == 1) {
						// ACTION_EDIT flushes the entry's items and keeps the entry.
						switchTo(ACTION_EDIT, true, null, (short) 10, super.type);
					} else {
						super.menuEnabled = true;
						super.backEnabled = true;
						super.scrollable = true;
						// The view is reset to the first page and redrawn before ACTION_DELETE
						// removes the stored record.
						pageOffset = 0;
						showPage(null);
						switchTo(ACTION_DELETE, true, null, (short) 10, order);
					}
				} catch (Exception ex) {
					// Failures from the switch are shown on this screen instead of leaving the
					// listener.
					AppContext.instance().navigator.showError(super.type, ex, null);
				}
			} else {
				// A declined dialog goes to the same target id, 12, that the dialog was shown
				// with.
				AppContext.instance().navigator.goTo((short) 12, super.type);
			}
		}
	}

	public final void onComplete(Task2 task) throws Exception {
	}

	public final void process(HistoryUpdate event, Task2 task) throws Exception {
		// In record mode with firstPage false, each update raises pendingCount and the title shows
		// it, for example "(3) [1/2] " before the entry title.
		if (isRecordMode && entry != null) {
			if (titlePending) {
				updateTitle();
				titlePending = false;
			}
			if (!firstPage) {
				pendingCount++;
				updateTitle();
			}
		}
		// Only with firstPage true does an update redraw; otherwise the page being read is left
		// untouched.
		if (!firstPage) {
			return;
		}
		if (entry.items.size() != 0) {
			// A room that has not been joined keeps its current page text.
			if (isRecordMode && entry != null && entry.mode == Bookmark.MODE_ROOM && !entry.joined) {
				return;
			}
			// On page 1, or with an empty form, only the text is refilled, without progress, and
			// the nav commands are refreshed only if recalcPages reports a change; otherwise the
			// view returns to the first page through showPage, which reports progress on the task.
			if (currentPage == 1 || ((Form) super.getDisplayedForm()).size() == 0) {
				pageOffset = 0;
				if (recalcPages()) {
					updateNavCommands();
				}
				fillItemText(null);
			} else {
				pageOffset = 0;
				recalcPages();
				showPage(task);
			}
			Displayable displayable;
			// If the navigator's queued displayable is a ContainerForm owned by this screen and
			// returnedFromDialog is set, the first item of this screen's form is dispatched;
			// either way processing ends here.
			if ((displayable = AppContext.instance().navigator.getQueue()) instanceof ContainerForm && ((ContainerForm) displayable).owner == this) {
				if (returnedFromDialog) {
					getDisplayedForm().dispatchItem(((Form) getDisplayedForm()).get(0), AppContext.instance());
				}
				return;
			}
			return;
		} else {
			// An empty item list still recalculates to one empty page and clears the text.
			recalcPages();
			showPage(null);
		}
	}

	public final void onLeave(Task2 task) throws Exception {
		updateCommands();
	}

	public final void refreshCommands(Task2 task, boolean visible) throws Exception {
		updateCommands();
	}

	/**
	 * Selects what to show and re-reads the display preferences; any preference that differs from
	 * the current value counts as a change, which sets menuEnabled and makes the entry branch
	 * re-register even for the same entry.
	 */
	public final void configure(short order, Bookmark entry, boolean resetEntry, int selectedIndex, int mode) throws Exception {
		this.order = order;
		int savedPageSize = Prefs.settings.get(MessageDisplayBase.PAGE_SIZE, new Integer(10)).intValue();
		boolean savedIndex = Prefs.settings.get(MessageDisplayBase.SHOW_INDEX, Environment.falseValue).booleanValue();
		boolean savedDetails = Prefs.settings.get(MessageDisplayBase.SHOW_DETAILS, Environment.falseValue).booleanValue();
		boolean largeFont;
		boolean changed = false;
		// Only a font change touches itemText directly; the other preferences take effect at the
		// next fill.
		if ((largeFont = Prefs.settings.get(MessageDisplayBase.LARGE_FONT, Environment.falseValue).booleanValue()) != useLargeFont) {
			useLargeFont = largeFont;
			changed = true;
			if (useLargeFont) {
				itemText.setFont(BaseFactory.FONT_LARGE);
			} else {
				itemText.setFont(BaseFactory.FONT_SMALL);
			}
		}
		if (largeFont != useLargeFont || savedDetails != showDetails || savedPageSize != pageSize || savedIndex != showIndex) {
			changed = true;
		}
		pageSize = savedPageSize;
		showIndex = savedIndex;
		showDetails = savedDetails;
		// A selectedIndex other than -1 picks a stored record for non-record mode and the entry
		// argument is then ignored; -1 means the given entry is shown.
		if (selectedIndex != -1) {
			if (this.selectedIndex != selectedIndex || this.viewMode != mode || changed == true) {
				super.menuEnabled = true;
			}
			this.selectedIndex = selectedIndex;
			this.viewMode = mode;
		} else if (entry != this.entry || resetEntry || changed == true) {
			// The listener moves from the old entry to the new one.
			if (this.entry != null) {
				this.entry.items.removeListener(this);
			}
			this.entry = entry;
			// entryChanged makes the next update re-read the item count from the new entry.
			entryChanged = true;
			super.menuEnabled = true;
			this.entry.items.addListener(this);
		}
	}

	/**
	 * isRecord fixes the mode for the screen's whole life; each mode gets its own base form by
	 * resource id.
	 */
	public PagedListScreen(short type, ChatSession parent, boolean isRecord) {
		super(type);
		parentContext = parent;
		isRecordMode = isRecord;
		if (isRecord) {
			super.baseForm = newForm((short) 12268);
		} else {
			super.baseForm = newForm((short) 12273);
		}
	}

	public final boolean isRepeating() {
		return true;
	}

	/**
	 * Reads the display preferences, creates the commands for the mode and appends the form items;
	 * the three extended-session commands are created only when the parent session's id is
	 * KIND_EXTENDED.
	 */
	public final void show(Task2 task) throws Exception {
		PagedListScreen screen = this;
		screen.setCommandEnabled(AppContext.instance().navigation.back(), true);
		screen.pageSize = Prefs.settings.get(MessageDisplayBase.PAGE_SIZE, new Integer(10)).intValue();
		screen.showIndex = Prefs.settings.get(MessageDisplayBase.SHOW_INDEX, Environment.falseValue).booleanValue();
		screen.showDetails = Prefs.settings.get(MessageDisplayBase.SHOW_DETAILS, Environment.falseValue).booleanValue();
		screen.useLargeFont = Prefs.settings.get(MessageDisplayBase.LARGE_FONT, Environment.falseValue).booleanValue();
		if (screen.isRecordMode) {
			screen.inputField = new FormField((short) 1034, null, 256, Flags.DEFAULT, false, null, null);
			screen.enableOrderCmd = new Command2((short) 12511, 1, 1);
			screen.disableOrderCmd = new Command2((short) 12512, 1, 1);
			screen.backCommand = new Command2((short) 12108, 1, 1);
			screen.viewMainCommand = new Command2((short) 12428, 1, 1);
			screen.copyCommand = new Command2((short) 12114, 1, 2);
			screen.viewCommand = new Command2((short) 12109, 1, 3);
			screen.deleteCommand = new Command2((short) 12275, 1, 3);
			screen.titleCommand = new Command2((short) 12276, 1, 3);
			screen.viewDetailCommand = new Command2((short) 12427, 1, 1);
			screen.viewSearchCommand = new Command2((short) 12429, 1, 1);
			screen.viewSummaryCommand = new Command2((short) 12508, 1, 1);
			if (screen.parentContext.sessionId == MessageDisplayBase.KIND_EXTENDED) {
				screen.placeholderCommand = new Command2((short) 12287, 1, 5);
				screen.editTextCommand = new Command2((short) 12515, 1, 5);
				screen.newEntryCommand = new Command2((short) 12516, 1, 5);
			}
			((Form) screen.getDisplayedForm()).append(screen.inputField);
		} else {
			screen.confirmCommand = new Command2((short) 12274, 1, 1);
			screen.setCommandEnabled(screen.confirmCommand, true);
		}
		if (screen.isRecordMode) {
			// Registered in the parent's sentMessages list; dispose removes it again.
			screen.parentContext.sentMessages.addElement(screen);
		}
		screen.pageSize = Prefs.settings.get(MessageDisplayBase.PAGE_SIZE, new Integer(10)).intValue();
		((Form) screen.getDisplayedForm()).append(screen.itemText);
		super.show(true);
		screen.commandsEnabled = false;
	}

	/**
	 * Undoes what update did for a loaded entry: resets its items and drops the parent's
	 * historyRecord reference to them. Called only from the navigation back command.
	 */
	private void closeEntry() throws Exception {
		if (isRecordMode && entry != null && entry.loaded) {
			entry.items.reset(0, true, true);
			parentContext.historyRecord = null;
		}
	}

	/**
	 * Example: page 2 of 3 with 4 pending updates and firstPage false gives "(4) [2/3] " followed
	 * by the entry title; with firstPage true or no pending updates the prefix is left off.
	 */
	private void updateTitle() {
		if (firstPage || pendingCount == 0) {
			super.setTitle("[" + currentPage + "/" + pageCount + "] " + entry.getTitle());
		} else {
			super.setTitle("(" + pendingCount + ") " + "[" + currentPage + "/" + pageCount + "] " + entry.getTitle());
		}
	}

	/**
	 * Builds the text for items pageOffset through lastItemIndex into itemText, and with zero
	 * items the text becomes empty. When the task has a queue, progress is reported for each item
	 * against a range the length of the page.
	 */
	private void fillItemText(Task2 task) throws Exception {
		boolean hasTask = task != null && task.getQueue() != null;
		String checkingText = null;
		if (hasTask) {
			checkingText = Environment.resources.getString((short) 12242);
		}
		StringBuffer buffer = new StringBuffer();
		int offset = pageOffset;
		int pageEnd = lastItemIndex + 1;
		if (itemCount != 0) {
			if (hasTask) {
				// For example, pageOffset 10 and lastItemIndex 19 give a range of 0 to 10.
				task.getQueue().setCallback(new LongRange(0L, pageEnd - offset));
			}
			if (!isRecordMode) {
				StringBuffer headerBuf = new StringBuffer();
				StringBuffer dataBuf = new StringBuffer();
				for (int index = offset; index < pageEnd; ++index) {
					if (hasTask) {
						task.getQueue().setProgress(checkingText, index, -1);
					}
					// appendRecord fills the two reusable buffers, which are emptied after each
					// record so that the next record starts clean.
					MessageDisplayBase.appendRecord(records.recordAt(index), records.fields, headerBuf, dataBuf, records.mode, showIndex);
					buffer.append(headerBuf);
					if (showDetails) {
						buffer.append(Environment.lineSeparator);
					}
					buffer.append(dataBuf);
					buffer.append(Environment.lineSeparator);
					headerBuf.setLength(0);
					dataBuf.setLength(0);
				}
			} else {
				// In an extended session showing a member entry, each line is prefixed by
				// direction: PREFIX_SYSTEM when the sender contains the own account key, PREFIX_IN
				// otherwise.
				boolean isLocalSender = parentContext.sessionId == MessageDisplayBase.KIND_EXTENDED && entry.mode == Bookmark.MODE_MEMBER;
				// items are stored newest last, so the page is read from the end
				for (int pos = offset + 1; pos <= pageEnd; ++pos) {
					if (hasTask) {
						task.getQueue().setProgress(checkingText, pos, -1);
					}
					// With 25 messages and pageOffset 0, pos runs from 1 to 10 and reads elements
					// 24 down to 15, newest first; the last page, at offset 20, reads 4 down to 0.
					Message2 msg = (Message2) entry.items.elementAt(itemCount - pos);
					if (showIndex) {
						msg.buildHeader();
						buffer.append(msg.header);
					}
					if (isLocalSender) {
						if (msg.sender.indexOf(parentContext.buildAccountKey()) != -1) {
							buffer.append(ChatSession.PREFIX_SYSTEM);
						} else {
							buffer.append(ChatSession.PREFIX_IN);
						}
					} else {
						// Other entries show the sender's display name, when the session gives
						// one, before PREFIX_OUT.
						String displayName;
						if ((displayName = parentContext.getSession().displayName(parentContext.isActive, msg.sender)) != null) {
							buffer.append(displayName);
						}
						buffer.append(ChatSession.PREFIX_OUT);
						if (showDetails) {
							buffer.append(Environment.lineSeparator);
						}
					}
					buffer.append(msg.message);
					buffer.append(Environment.lineSeparator);
				}
			}
		}
		itemText.setText(buffer.toString());
		buffer.setLength(0);
	}

	/**
	 * currentPage follows from the offset: offset 20 at page size 10 is page 3. The nav commands
	 * and the title are then refreshed.
	 */
	private void showPage(Task2 task) throws Exception {
		fillItemText(task);
		if (itemCount != 0) {
			currentPage = pageOffset / pageSize + 1;
		} else {
			currentPage = 1;
		}
		updateNavCommands();
	}

	/**
	 * Recomputes itemCount from the mode's source and the page count by rounding up: 25 items at
	 * 10 per page give 3 pages. Returns true when the page count, offset, current page or last
	 * index changed, which lets process skip needless nav updates.
	 */
	private boolean recalcPages() {
		boolean pagesChanged = false;
		if (isRecordMode) {
			itemCount = entry.items.size();
		} else {
			itemCount = pageCache.size();
		}
		int oldPageCount = pageCount;
		int oldPageOffset = pageOffset;
		int oldCurrentPage = currentPage;
		int oldLastItemIndex = lastItemIndex;
		pageCount = itemCount / pageSize;
		if (itemCount % pageSize != 0) {
			pageCount++;
		}
		// An empty list still counts as one page; lastItemIndex is left as it was, but
		// fillItemText reads nothing while itemCount is 0.
		if (itemCount == 0) {
			pageOffset = 0;
			pageCount = 1;
			currentPage = 1;
		} else if (itemCount <= pageSize) {
			pageOffset = 0;
			lastItemIndex = itemCount - 1;
			pageCount = 1;
			currentPage = 1;
		} else {
			// Otherwise the page end is not clamped here; the next and last commands clamp it for
			// the final page.
			lastItemIndex = pageOffset + pageSize - 1;
		}
		if (itemCount != 0) {
			currentPage = pageOffset / pageSize + 1;
		} else {
			currentPage = 1;
		}
		pagesChanged = oldPageCount != pageCount || oldPageOffset != pageOffset || oldCurrentPage != currentPage || oldLastItemIndex != lastItemIndex;
		return pagesChanged;
	}

	/**
	 * All four navigation commands are made visible; the enable call for first and previous is
	 * made only when an earlier page exists, and for next and last only when a later one does.
	 */
	private void updateNavCommands() {
		setCommandVisible(AppContext.instance().navigation.previous(), true);
		setCommandVisible(AppContext.instance().navigation.next(), true);
		setCommandVisible(AppContext.instance().navigation.first(), true);
		setCommandVisible(AppContext.instance().navigation.last(), true);
		if (pageCount >= 2 && currentPage > 1) {
			setCommandEnabled(AppContext.instance().navigation.first(), true);
		}
		if (pageCount >= 2 && currentPage > 1) {
			setCommandEnabled(AppContext.instance().navigation.previous(), true);
		}
		if (pageCount >= 2 && currentPage < pageCount) {
			setCommandEnabled(AppContext.instance().navigation.next(), true);
		}
		if (pageCount >= 2 && currentPage < pageCount) {
			setCommandEnabled(AppContext.instance().navigation.last(), true);
		}
		updateTitle();
	}

	/**
	 * Loads the data for the mode, draws the first page when there is data, then refreshes the
	 * commands.
	 */
	public final void update(Task2 task) throws Exception {
		boolean needsFill = false;
		titlePending = false;
		// In non-record mode, the record at selectedIndex in the room or member store, chosen by
		// viewMode, is read into entry, and that store is closed again.
		if (!isRecordMode) {
			if (entry == null) {
				entry = new Bookmark(null);
			}
			RecordStoreHandle messageStore;
			if (viewMode == OptionItem.ROOMS) {
				messageStore = (MessageStore) AppContext.instance().connections.openConnection(MessageDisplayBase.ROOM_STORE, -1, true, -1);
			} else {
				messageStore = (MessageStore) AppContext.instance().connections.openConnection(MessageDisplayBase.MEMBER_STORE, -1, true, -1);
			}
			ItemGroup repo = messageStore.createGroup();
			messageStore.bind(selectedIndex, repo);
			MessageStore.readChatRoom(repo, entry);
			repo.closeAll();
			AppContext.instance().connections.closeConnection(messageStore);
			// A pager and store left from an earlier update are closed first, so only one of each
			// is held at a time.
			if (records != null) {
				records.removeListener(this);
				records.close();
				records = null;
			}
			if (recordStore != null) {
				AppContext.instance().connections.closeConnection(recordStore);
				recordStore = null;
			}
			// This store stays open until dispose or the next update closes it.
			recordStore = (MessageStore) AppContext.instance().connections.openConnection(entry.key, -1, true, -1);
			records = new RecordPager(false, MessageDisplayBase.typeIndexes(), ChatSession.PIPE);
			records.owner = MessageDisplayBase.instance;
			records.mode = entry.mode;
			// The message view is executed with the task before the pager takes it as its source;
			// recalcPages then replaces the records.count() value with pageCache.size().
			pageCache = ((MessageStore) recordStore).getMessageView(true);
			pageCache.execute(task);
			records.addListener(this);
			records.setSource(pageCache, true);
			super.setTitle(entry.getTitle());
			itemCount = records.count();
			needsFill = true;
			pageOffset = 0;
			recalcPages();
		} else {
			// Record mode starts cleared and following: firstPage is true and there are no pending
			// updates.
			itemText.setText(null);
			super.setTitle("");
			itemCount = 0;
			firstPage = true;
			pendingCount = 0;
			// Reads as entry == null, or (not a room or already loaded) and joined. Otherwise a
			// resource string becomes the title and titlePending lets process replace it once
			// updates arrive.
			if ((entry == null || (entry.mode != Bookmark.MODE_ROOM || entry.loaded) && entry.joined)) {
				titlePending = false;
				if (entry != null && entry.loaded && entry.getName() != null && (entry.mode == Bookmark.MODE_MEMBER || entry.mode == Bookmark.MODE_ROOM)) {
					super.setTitle(entry.getTitle());
				} else {
					super.setTitle("");
				}
			} else {
				super.setTitle(Environment.resources.getString((short) 12050));
				titlePending = true;
			}
			if (entry != null && entry.loaded) {
				entry.items.reset(0, false, false);
				entry.items.refresh();
				// parentContext.historyRecord points at these items until closeEntry clears it.
				parentContext.historyRecord = entry.items;
				needsFill = true;
				if (entryChanged) {
					entryChanged = false;
					itemCount = entry.items.size();
				}
				if (entry != null) {
					entry.sessionId = parentContext.sessionId;
				}
				if (entry != null && entry.loaded) {
					pageOffset = 0;
					recalcPages();
				}
			}
		}
		if (needsFill) {
			showPage(task);
		}
		updateCommands();
	}

	/**
	 * Non-record mode releases the entry it loaded itself. Record mode only leaves the parent's
	 * sentMessages list, which must happen before parentContext is cleared.
	 */
	public final void dispose() {
		if (!isRecordMode && entry != null) {
			entry.release();
		}
		viewDetailCommand = null;
		viewSearchCommand = null;
		inputField = null;
		if (store != null) {
			store.closeAll();
		}
		store = null;
		backCommand = null;
		viewCommand = null;
		titleCommand = null;
		deleteCommand = null;
		copyCommand = null;
		viewSummaryCommand = null;
		enableOrderCmd = null;
		disableOrderCmd = null;
		placeholderCommand = null;
		editTextCommand = null;
		newEntryCommand = null;
		viewMainCommand = null;
		confirmCommand = null;
		if (isRecordMode) {
			parentContext.sentMessages.removeElement(this);
		}
		parentContext = null;
		if (records != null) {
			records.removeListener(this);
			records.close();
			pageCache = null;
			records = null;
		}
		// A failed close is ignored, so the rest of dispose and super.dispose still run.
		if (recordStore != null) {
			try {
				AppContext.instance().connections.closeConnection(recordStore);
			} catch (RecordStoreException ex) {
			}
			recordStore = null;
		}
		super.dispose();
	}

	/**
	 * Does nothing in non-record mode. In record mode every command is made visible, then enable
	 * calls follow the entry state, and before the entry is loaded only enableOrderCmd is enabled.
	 */
	private void updateCommands() {
		if (isRecordMode) {
			setCommandVisible(disableOrderCmd, true);
			setCommandVisible(enableOrderCmd, true);
			setCommandVisible(titleCommand, true);
			setCommandVisible(viewDetailCommand, true);
			setCommandVisible(viewSearchCommand, true);
			setCommandVisible(viewMainCommand, true);
			setCommandVisible(viewSummaryCommand, true);
			setCommandVisible(viewCommand, true);
			setCommandVisible(copyCommand, true);
			if (parentContext.sessionId == MessageDisplayBase.KIND_EXTENDED) {
				setCommandVisible(placeholderCommand, true);
				setCommandVisible(editTextCommand, true);
				setCommandVisible(newEntryCommand, true);
			}
			setCommandVisible(deleteCommand, true);
			setCommandVisible(backCommand, true);
			setCommandVisible(RecordEditForm.saveCommand, true);
			setCommandEnabled(enableOrderCmd, true);
			if (entry != null && entry.loaded) {
				setCommandEnabled(titleCommand, true);
				// A member entry gets delete unless it is permanent and view always. With
				// parentContext.dirty it also gets back and, when not blocked, summary, main, and
				// copy or search depending on the session kind.
				if (entry.mode == Bookmark.MODE_MEMBER) {
					if (!entry.permanent) {
						setCommandEnabled(deleteCommand, true);
					}
					setCommandEnabled(viewCommand, true);
					if (parentContext.dirty) {
						if (!entry.blocked) {
							setCommandEnabled(viewSummaryCommand, true);
							setCommandEnabled(viewMainCommand, true);
							if (parentContext.sessionId == MessageDisplayBase.KIND_STANDARD && !entry.permanent) {
								setCommandEnabled(copyCommand, true);
							}
							if (parentContext.sessionId == MessageDisplayBase.KIND_EXTENDED) {
								setCommandEnabled(viewSearchCommand, true);
							}
						}
						setCommandEnabled(backCommand, true);
					}
				} else if (entry.mode == Bookmark.MODE_ROOM) {
					// A room gets view; everything else needs parentContext.dirty and a joined
					// room, and detail, search and copy are enabled only for KIND_SPECIAL rooms.
					setCommandEnabled(viewCommand, true);
					setCommandVisible(backCommand, true);
					if (parentContext.dirty && entry.joined) {
						if (entry.kind == ChatSession.KIND_SPECIAL) {
							setCommandEnabled(viewDetailCommand, true);
							setCommandEnabled(viewSearchCommand, true);
							setCommandEnabled(copyCommand, true);
						}
						setCommandEnabled(newEntryCommand, true);
						setCommandEnabled(viewMainCommand, true);
						setCommandEnabled(placeholderCommand, true);
						setCommandEnabled(editTextCommand, true);
						setCommandEnabled(backCommand, true);
						setCommandEnabled(viewSummaryCommand, true);
					}
				}
				// Save is enabled for any loaded entry while parentContext.dirty is set.
				if (parentContext.dirty) {
					setCommandEnabled(RecordEditForm.saveCommand, true);
				}
			}
		}
	}

	/**
	 * Does the store work for each action id. Only ACTION_OPEN and ACTION_DELETE reach the end and
	 * clear entry; ACTION_VIEW, ACTION_EDIT and unknown ids return with the entry kept.
	 */
	public final void runAction(Task2 task, short action) throws Exception {
		if (action == ACTION_VIEW) {
			MessageStore store;
			if (entry.mode == Bookmark.MODE_ROOM) {
				store = (MessageStore) AppContext.instance().connections.openConnection(MessageDisplayBase.ROOM_STORE, -1, true, -1);
			} else {
				store = (MessageStore) AppContext.instance().connections.openConnection(MessageDisplayBase.MEMBER_STORE, -1, true, -1);
			}
			ItemGroup repo = ((RecordStoreHandle) store).createGroup();
			// The finally block closes the connection and the group even when saving or executing
			// fails.
			try {
				MessageStore.saveChatRoom(store, entry, repo, task, true);
				((RecordStoreHandle) store).execute(task);
			} finally {
				AppContext.instance().connections.closeConnection(store);
				repo.closeAll();
			}
			return;
		} else if (action == ACTION_OPEN) {
			parentContext.roomListWindow.removeEntry(entry, task);
		} else if (action == ACTION_EDIT) {
			entry.items.setModified(true);
			entry.items.flush(task);
			// With a ProgressTitleUpdater queue, its originalTitle becomes the entry title
			// followed by "[1/1]".
			if (task != null && task.getQueue() != null) {
				Base2 queue;
				if ((queue = task.getQueue()) instanceof ProgressTitleUpdater) {
					((ProgressTitleUpdater) task.getQueue()).originalTitle = entry.getTitle() + "[" + 1 + "/" + 1 + "]";
				}
				return;
			}
			return;
		} else if (action == ACTION_DELETE) {
			// Delete removes record selectedIndex from the store matching the entry's mode; for
			// any other mode nothing is removed before entry is cleared.
			if (entry.mode == Bookmark.MODE_ROOM) {
				RecordStoreHandle store;
				MessageStore repo = (MessageStore) AppContext.instance().connections.openConnection(MessageDisplayBase.ROOM_STORE, -1, true, -1);
				store = repo;
				MessageStore.removeChatRoom(repo, selectedIndex, entry, task, (MessageStore) recordStore);
				store.execute(task);
				AppContext.instance().connections.closeConnection(store);
			} else if (entry.mode == Bookmark.MODE_MEMBER) {
				RecordStoreHandle store;
				MessageStore repo = (MessageStore) AppContext.instance().connections.openConnection(MessageDisplayBase.MEMBER_STORE, -1, true, -1);
				store = repo;
				MessageStore.removeChatRoom(repo, selectedIndex, entry, task, (MessageStore) recordStore);
				store.execute(task);
				AppContext.instance().connections.closeConnection(store);
			}
		} else {
			return;
		}
		entry = null;
	}

	/**
	 * Any exception from a command, including the one thrown for a parent entry that is not ready,
	 * is shown as an error on this screen.
	 */
	public final void onCommand(Command2 command, Displayable displayable) {
		try {
			if (command == AppContext.instance().navigation.first()) {
				pageOffset = 0;
				lastItemIndex = pageOffset + pageSize - 1;
				showPage(null);
			} else if (command == AppContext.instance().navigation.next()) {
				// With 3 pages, next from page 2 jumps straight to the last page at offset 20 with
				// a clamped end (25 items give lastItemIndex 24); from page 1 it moves to offset
				// 10, end 19.
				if (currentPage >= pageCount - 1) {
					pageOffset = (pageCount - 1) * pageSize;
					lastItemIndex = Math.min(pageOffset + pageSize - 1, itemCount - 1);
				} else {
					pageOffset += pageSize;
					lastItemIndex = pageOffset + pageSize - 1;
				}
				showPage(null);
			} else if (command == AppContext.instance().navigation.previous()) {
				// No clamp is needed going back, since every page before the last is full.
				pageOffset -= pageSize;
				lastItemIndex = pageOffset + pageSize - 1;
				showPage(null);
			} else if (command == AppContext.instance().navigation.last()) {
				pageOffset = (pageCount - 1) * pageSize;
				lastItemIndex = Math.min(pageOffset + pageSize - 1, itemCount - 1);
				showPage(null);
			} else if (command == AppContext.instance().navigation.back()) {
				// Leaving the screen closes the entry, drops an empty, non-permanent member entry
				// with nothing pending from the room list, then goes to order.
				super.menuEnabled = true;
				super.backEnabled = true;
				super.scrollable = false;
				closeEntry();
				if (entry != null && !entry.permanent && isRecordMode && entry.mode == Bookmark.MODE_MEMBER && entry.items.size() == 0 && !entry.items.pending) {
					parentContext.roomListWindow.removeEntry(entry, null);
				}
				AppContext.instance().navigator.goTo(super.type, order);
			} else if (command == backCommand) {
				super.menuEnabled = false;
				super.backEnabled = false;
				super.scrollable = false;
				parentContext.roomListWindow.openEntry(entry, entry.members, super.type, super.type, null, true);
			} else if (command == confirmCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				// The dialog answers through onDialogResult with action 2; menuEnabled is set
				// again right after the dialog is shown.
				InfoForm.show((short) 12, super.type, Environment.resources.getString((short) 1049), null, this, 2, null);
				super.menuEnabled = true;
			} else if (command == deleteCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				InfoForm.show((short) 12, super.type, Environment.resources.getString((short) 12277), null, this, 0, null);
			} else if (command == titleCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				InfoForm.show((short) 12, super.type, Environment.resources.getString((short) 12278), null, this, 1, null);
			} else if (command == viewCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				switchTo(ACTION_VIEW, true, null, (short) 9, (short) -1);
			} else if (command == copyCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				parentContext.enterEntry(super.type, super.type, entry);
			} else if (command == enableOrderCmd) {
				// With firstPage false, process counts updates instead of redrawing;
				// disableOrderCmd below returns to redrawing and flushes the items.
				firstPage = false;
				pendingCount = 0;
				setCommandVisible(enableOrderCmd, true);
				setCommandEnabled(disableOrderCmd, true);
			} else if (command == disableOrderCmd) {
				firstPage = true;
				pendingCount = 0;
				updateTitle();
				entry.items.flush(null);
				setCommandVisible(disableOrderCmd, true);
				setCommandEnabled(enableOrderCmd, true);
			} else if (command == viewDetailCommand || command == viewMainCommand || command == viewSearchCommand || command == viewSummaryCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				MessageScreen view;
				// A parent entry that is not loaded or not joined stops the view with an error
				// message.
				if (entry != null && entry.parent != null && (!entry.parent.loaded || !entry.parent.joined)) {
					throw new Exception(Environment.resources.getString((short) 12458));
				}
				int viewType;
				if (command == viewDetailCommand) {
					viewType = MessageScreen.VIEW_DETAIL;
				} else if (command == viewMainCommand) {
					viewType = MessageScreen.VIEW_MAIN;
				} else if (command == viewSummaryCommand) {
					viewType = MessageScreen.VIEW_SUMMARY;
				} else {
					viewType = MessageScreen.VIEW_SEARCH;
				}
				Tokenizer tokens = new Tokenizer(entry.members);
				// the own account is left out of the list
				if (viewType != MessageScreen.VIEW_SUMMARY || viewType == MessageScreen.VIEW_SUMMARY && entry.mode == Bookmark.MODE_MEMBER) {
					int idx;
					if ((idx = tokens.indexOf(parentContext.buildAccountKey(), 0)) == -1 && entry.mode == Bookmark.MODE_ROOM && entry.nickname != null) {
						idx = tokens.indexOf(entry.nickname, 0);
					}
					if (idx != -1) {
						tokens.removeAt(idx);
					}
				}
				// With no other member left there is nothing to show, so a message is given
				// instead.
				if (tokens.size() == 0) {
					AppContext.instance().navigator.showMessage(super.type, Environment.resources.getString((short) 12456), null);
					return;
				}
				view = (MessageScreen) NavigationController.findScreen(parentContext.formScreenId);
				view.setArguments(true, super.type, ((Command) command).getLabel(), viewType, tokens, entry);
				AppContext.instance().navigator.goTo(super.type, parentContext.formScreenId);
			} else if (command == placeholderCommand) {
				return;
			} else if (command == editTextCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				// The entered nickname is stored on the entry and, when not already present, put
				// at the front of the list saved under accountKeyPref, with entries joined by
				// HISTORY_SUFFIX.
				if (validateFields((short) 4)) {
					entry.nickname = ((TextField) inputField).getString();
					String key = Prefs.settings.get(parentContext.accountKeyPref, (String) null);
					Tokenizer tokens = new Tokenizer(key, ChatSession.HISTORY_SUFFIX);
					int idx = tokens.indexOf(((TextField) inputField).getString(), 0);
					if (idx == -1) {
						tokens.insertAt(((TextField) inputField).getString(), 0);
						Prefs.settings.put(parentContext.accountKeyPref, tokens.join(ChatSession.HISTORY_SUFFIX, false));
						Prefs.settings.commit(true);
					}
					tokens.clear();
					inputField.setContent(null);
				}
			} else if (command == RecordEditForm.saveCommand || command == newEntryCommand) {
				super.menuEnabled = false;
				super.scrollable = false;
				super.backEnabled = false;
				// Member entries filter by the collected field names; rooms start with an empty
				// filter and add their own key before saving.
				Tokenizer filter;
				if (entry.mode == Bookmark.MODE_MEMBER) {
					filter = FieldEditorAction.collectFieldNames(parentContext, entry);
				} else {
					filter = new Tokenizer();
				}
				if (validateFields((short) 4)) {
					// The new message takes the input as its subject, the current time, and an
					// empty group and sender, and it is sent before it is saved.
					Message2 msg = new Message2();
					if (entry.mode == Bookmark.MODE_MEMBER) {
						msg.type = Message2.TYPE_CONTACT;
					} else {
						msg.type = Message2.TYPE_GROUP;
					}
					msg.origin = entry;
					msg.setSubject(inputField.value.getText());
					msg.date = new TimeStamp();
					msg.group = "";
					msg.sender = "";
					if (parentContext != null) {
						parentContext.sendMessage(msg);
					}
					if (msg.type == Message2.TYPE_CONTACT) {
						parentContext.saveMessage(msg, filter, true, super.type, super.type);
					} else if (msg.type == Message2.TYPE_GROUP) {
						filter.add(msg.origin.key);
						parentContext.saveMessage(msg, filter, true, super.type, super.type);
					}
					inputField.setContent(null);
				}
			}
		} catch (Exception ex) {
			AppContext.instance().navigator.showError(super.type, ex, null);
		}
	}
}
