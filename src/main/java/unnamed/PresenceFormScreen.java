/*
 * Displays one stored message as a form. prepareItem copies the date, sender, status line, subject
 * and body of a SelectionHolder into string items. saveItem attaches the current container and
 * decides which command and field are visible. Until setPresence supplies a container,
 * openRecordStore yields null. The ok command opens a reply through the session store. The normal
 * sub-command adds the message to one of three message boxes, picked by the container's role.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

public final class PresenceFormScreen extends RecordTask {

	private StringItem nameItem, addressItem, statusItem;
	private ActionCommand okCommand;
	private boolean autoConnect = true;

	public AbstractChatSession settings;
	private MessageContainer presence;
	private RecordBuffer dispatcher;
	private StringItem dateItem;
	private StringItem labelItem;
	/**
	 * Used as the body label's text only while the current message has a body.
	 */
	private String emptyLabel = App.lineSeparator;

	/**
	 * Adds five items in a fixed order: date, sender, status, subject and body. The ok command is
	 * created here but is shown only by saveItem.
	 */
	public final void initModel(BackgroundTask2 task, EditableForm form)
			throws RecordStoreException {
		nameItem = new StringItem(App.store.getItem((short) 12270), null);
		nameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		addressItem = new StringItem(App.store.getItem((short) 12271), null);
		addressItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		statusItem = new StringItem(App.store.getItem((short) 12295), null);
		statusItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		form.append(nameItem);
		form.append(addressItem);
		form.append(statusItem);
		okCommand = new ActionCommand((short) 12116, Command.SCREEN, 1);
		dateItem = new StringItem(App.store.getItem((short) 12367), null);
		dateItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		labelItem = new StringItem(null, null);
		labelItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		form.append(dateItem);
		form.append(labelItem);
	}

	// shows the body label only when the current item has a body
	private final void updateLabel() {
		final SelectionHolder item = (SelectionHolder) this.item;
		if (item.body != null) {
			labelItem.setLabel(emptyLabel);
		} else {
			labelItem.setLabel(null);
		}
	}

	/**
	 * Fills every visible item from the message. The status line depends on whether the message is
	 * a draft.
	 */
	public final void prepareItem(Object item, BackgroundTask2 task) {
		final SelectionHolder message = (SelectionHolder) item;
		try {
			// Uses date format style 4. Any formatting exception is swallowed, so the item keeps
			// its previous text.
			nameItem.setText(message.date.format(4));
		} catch (Exception exc) {
		}
		addressItem.setText(message.sender);
		// Drafts show the thread's display text, but only when this screen has a container. Other
		// messages show their recipients joined with the session list separator. When there is
		// nothing to show, the text is "".
		if (message.type == SelectionHolder.TYPE_DRAFT) {
			if (presence != null) {
				statusItem.setText(message.threadInfo.getDisplayText());
			} else {
				statusItem.setText("");
			}
		} else {
			if (message.recipientList != null) {
				statusItem.setText(message.recipientList.join(
						AbstractChatSession.LIST_SEPARATOR, false));
			} else {
				statusItem.setText("");
			}
		}
		dateItem.setText(message.subject);
		labelItem.setText(message.body);
	}

	public final void initItem(Object item) {
	}

	public final void saveItem(BackgroundTask2 task, Object item) {
		// Removes the ok command and hides both fields first, so the steps below only turn on what
		// applies to this message.
		super.removeCommand2(okCommand, true);
		super.setTertiaryField(false, true);
		super.setSecondaryField(false, true);
		final SelectionHolder message = (SelectionHolder) item;
		message.threadInfo = presence;
		// Falls back to ZERO_INDEX when no session settings are attached.
		message.layerType = settings != null ? settings.sessionIndex
				: AppScreens.ZERO_INDEX;
		// adds command
		if (autoConnect
				&& settings != null
				&& (settings.autoSave || settings.sessionIndex == AppScreens.TWO_INDEX)
				&& message.threadInfo.type == MessageContainer.ROLE_NONE_CODE) {
			// Reached only when autoConnect is on and settings exist. The session must also
			// auto-save or have index TWO_INDEX, and the attached container's role must be
			// ROLE_NONE_CODE.
			super.addCommand2(okCommand, true);
		}
		// Exactly one of the two fields ends up enabled: secondary when an index is selected,
		// tertiary when it is -1.
		if (selectedIndex != -1) {
			super.setSecondaryField(true, true);
		} else {
			super.setTertiaryField(true, true);
		}
		// Runs last. updateLabel reads the inherited current item rather than the item argument.
		updateLabel();
	}

	// sets the message container and refreshes the record
	public final void setPresence(MessageContainer presence,
			boolean autoConnect_) throws Exception {
		this.presence = presence;
		this.autoConnect = autoConnect_;
		super.refreshRecord();
	}

	// opens message recordstore.
	public final RecordQuery openRecordStore() throws RecordStoreException {
		// Asks the midlet's connection pool for the container's message box, passing -1, true and
		// -1 as the remaining arguments.
		if (this.presence != null) {
			final MessageBox mb = (MessageBox) MainMidlet.getInstance()
					.connections.getConnection(this.presence.id,
							-1, true, -1);
			return mb;
		} else {
			return null;
		}
	}

	// handles commands from the screen
	public final boolean handleScreenCommand(ActionCommand source,
			Displayable t) throws Exception {
		boolean consumed = false;
		// The default command only loads screen 535 and clears its allowBottom flag. It leaves
		// consumed false, so the caller still handles the command.
		if (source == MainMidlet.getInstance().session.getDefaultCommand()) {
			if (super.id == 535) {
				final ListPage screen = (ListPage) Navigator
						.loadScreen(super.id);
				screen.allowBottom = false;
			}
		} else if (source == okCommand) {
			ConversationManager store;
			MessageContainer from;
			StringList recipient;
			short screenId;
			short pageSize;
			String initText;
			// A draft reply goes to the thread's members, with the initial text being the sender
			// plus a colon. For example, sender "x" gives "x:".
			if (((SelectionHolder) item).type == SelectionHolder.TYPE_DRAFT) {
				store = settings.store;
				from = ((SelectionHolder) item).threadInfo;
				recipient = ((SelectionHolder) item).threadInfo.members;
				screenId = super.id;
				pageSize = settings.itemActionScreenId;
				initText = new StringBuffer().append(((SelectionHolder) item).sender)
						.append(":").toString();
			} else {
				// Any other message is answered to its sender alone, from the store's description
				// container. The initial text is the subject plus a colon, or null when there is
				// no subject.
				final StringList r = new StringList();
				r.add(((SelectionHolder) item).sender);
				store = settings.store;
				from = settings.store.descriptionField;
				recipient = r;
				screenId = super.id;
				pageSize = settings.itemActionScreenId;
				initText = ((SelectionHolder) item).subject != null ? new StringBuffer()
						.append(((SelectionHolder) item).subject).append(":")
						.toString() : null;
			}
			// opens screen
			store.openRecipients(from, recipient, screenId, pageSize, initText,
					false);
			consumed = true;
		}
		return consumed;
	}

	public final void releaseItem(Object item) {
	}

	public final void bindItem(RecordBuffer r, Object item) {
		// Fills the holder from the record buffer. loadItem does the reverse.
		MessageBox.readMessage(r, (SelectionHolder) item);
	}

	public final boolean loadItem(Object item, RecordBuffer r)
			throws RecordStoreException {
		MessageBox.writeMessage(r, (SelectionHolder) item);
		// Always reports false after writing.
		return false;
	}

	/**
	 * Copies the first argument's fields into the second.
	 */
	public final void copyItem(Object item, Object source) {
		((SelectionHolder) source).copyFrom((SelectionHolder) item);
	}

	public final Object createItemData() {
		return new SelectionHolder();
	}

	public PresenceFormScreen() {
		super((short) 530, (short) 12269, false, false, false);
	}

	/**
	 * Drops the container, commands, settings and items, closing the dispatcher if one is open.
	 * super.release runs last, after the local references are cleared.
	 */
	public final void release() {
		presence = null;
		if (this.dispatcher != null) {
			this.dispatcher.closeQuietly();
		}
		okCommand = null;
		settings = null;
		dispatcher = null;
		nameItem = null;
		addressItem = null;
		if (this.dispatcher != null) {
			this.dispatcher.closeQuietly();
		}
		emptyLabel = null;
		settings = null;
		dispatcher = null;
		dateItem = null;
		labelItem = null;
		emptyLabel = null;
		super.release();
	}

	public final void resetView() {
		// Shows the form again at position 0.
		super.setView(super.form, 0);
	}

	public final boolean onSubCommand(BackgroundTask2 task, short subviewId)
			throws Exception {

		boolean consumed = false;
		// Only FormPage.MODE_NORMAL is handled. Any other subview returns false.
		if (subviewId == FormPage.MODE_NORMAL) {
			final SelectionHolder item = (SelectionHolder) this.item;
			String key;
			// The target box depends on the container role. ROLE_NONE_CODE maps to the incoming
			// box and ROLE_MODERATOR to the outgoing box. Every other role maps to the options
			// box.
			if (item.threadInfo.type == MessageContainer.ROLE_NONE_CODE) {
				key = AppScreens.SMS_IN_KEY;
			} else if (item.threadInfo.type == MessageContainer.ROLE_MODERATOR) {
				key = AppScreens.SMS_OUT_KEY;
			} else {
				key = AppScreens.SMS_OPTIONS_KEY;
			}
			final MessageBox messageRs = (MessageBox) MainMidlet.getInstance()
					.connections
					.getConnection(key, -1, true, -1);
			try {
				MessageBox.addMessage(messageRs, item, task);
				messageRs.notifyListeners(task);
			} finally {
				// The connection is closed after the add and the listener notification, even if
				// either fails.
				MainMidlet.getInstance().connections
						.closeConnection(messageRs);
			}
			consumed = true;
		}
		return consumed;
	}
}
