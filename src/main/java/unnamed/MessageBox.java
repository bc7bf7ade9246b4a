/*
 * Defines the record layouts of four kinds of local record store and reads and writes their rows:
 * message rows, chat rows, one-string archive rows and two-string pending rows. Callers move data
 * between RecordBuffer slots and SelectionHolder, MessageContainer or Pair objects with the read
 * and write helpers, then commit it with updateRecord. Sorted views are built lazily, cached per
 * instance and disposed by release. The static chat operations open per-chat stores through the
 * midlet's connection registry, keyed by chat id, and close them in finally blocks.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class MessageBox extends RecordQuery {
    /**
     * The type codes pick the schema in the constructor and the view disposed by release; values
     * other than these four get no schema.
     */
    public static int TYPE_MESSAGES = 0;
    public static int TYPE_CHATS = 1;
    public static int TYPE_PENDING = 2;
    public static int TYPE_ARCHIVE = 3;
    /**
     * Passed to the black-list view built over the two-string rows of the pending type.
     */
    public static String separator = ">>";
    private int type;
    /**
     * Each view field is created on first use by its getter and cleared by release when the type
     * matches.
     */
    private SortedRecordEnumerator messagesView;
    private SortedRecordEnumerator inboxView;
    private SortedRecordEnumerator blackListView;
    public SortedRecordEnumerator chatRoomsView;

    /**
     * The type decides the column list and the record limit given to setup: 256 rows for messages
     * and chats, 50 for archive and pending.
     */
    public MessageBox(int type, String identifier) throws RecordStoreException {
        this.type = type;
        FieldDescriptor[] comps = null;
        // Stays -1, with comps null, when type matches none of the four codes.
        int maxRecords = -1;
        // Message slots, as used by readMessage and writeMessage: 0 layer, 1 message id, 2 date, 3
        // sender, 4 type, 5 joined recipients, 6 subject, 7 body.
        if (this.type == TYPE_MESSAGES) {
            maxRecords = 256;
            comps = new FieldDescriptor[8];
            comps[0] = new FieldDescriptor(FieldDescriptor.SORT_INTEGER, false, false, false);
            comps[1] = new FieldDescriptor(FieldDescriptor.SORT_LONG, false, false, false);
            comps[2] = new FieldDescriptor(FieldDescriptor.SORT_DATE, false, false, true);
            comps[3] = new FieldDescriptor(FieldDescriptor.SORT_STRING, false, false, true);
            comps[4] = new FieldDescriptor(FieldDescriptor.SORT_INTEGER, false, false, false);
            comps[5] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
            comps[6] = new FieldDescriptor(FieldDescriptor.SORT_STRING, false, false, false);
            comps[7] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
        } else if (this.type == TYPE_CHATS) {
            maxRecords = 256;
            comps = new FieldDescriptor[6];
            comps[0] = new FieldDescriptor(FieldDescriptor.SORT_STRING, false, true, true);
            comps[1] = new FieldDescriptor(FieldDescriptor.SORT_INTEGER, false, false, false);
            comps[2] = new FieldDescriptor(FieldDescriptor.SORT_INTEGER, false, false, false);
            comps[3] = new FieldDescriptor(FieldDescriptor.SORT_DATE, false, false, false);
            comps[4] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
            comps[5] = new FieldDescriptor(FieldDescriptor.SORT_NONE, false, false, false);
        } else {
            // Archive rows hold one string, which getChatRoomsView sorts on.
            if (this.type == TYPE_ARCHIVE) {
                maxRecords = 50;
                comps = new FieldDescriptor[1];
                comps[0] = new FieldDescriptor(FieldDescriptor.SORT_STRING, false, false, false);
            } else if (this.type == TYPE_PENDING) {
                maxRecords = 50;
                comps = new FieldDescriptor[2];
                comps[0] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
                comps[1] = new FieldDescriptor(FieldDescriptor.SORT_STRING, true, false, false);
            }
        }
        super.setup(identifier, comps, false, true, -1, maxRecords);
    }

    /**
     * Unlike release, disposes only the archive view and does not release the store itself.
     */
    public final void release2() {
        if (this.type == TYPE_ARCHIVE) {
            if (this.chatRoomsView != null) {
                this.chatRoomsView.dispose();
            }
            this.chatRoomsView = null;
        }
    }

    /**
     * Disposes only the view that belongs to this instance's type, then releases the underlying
     * store.
     */
    public final void release() {
        if (this.type == TYPE_MESSAGES) {
            if (this.messagesView != null) {
                this.messagesView.dispose();
            }
            this.messagesView = null;
        } else if (this.type == TYPE_CHATS) {
            if (this.inboxView != null) {
                this.inboxView.dispose();
            }
            this.inboxView = null;
        } else if (this.type == TYPE_ARCHIVE) {
            if (this.chatRoomsView != null) {
                this.chatRoomsView.dispose();
            }
            this.chatRoomsView = null;
        } else if (this.type == TYPE_PENDING) {
            if (this.blackListView != null) {
                this.blackListView.dispose();
            }
            this.blackListView = null;
        }
        super.release();
    }

    /**
     * Replaces a chat store's whole contents: every existing row is deleted first, then each list
     * item is written as a new row under the given layer, with the callback told progress from 0
     * to the item count.
     */
    private static void addMessages(MessageBox box, int layer, ListModel messages, BackgroundTask2 command) throws RecordStoreException {
        RecordBuffer buffer = box.createBuffer();
        box.deleteMatching(null, command);
        // The progress range is only set when there is at least one item and a callback to receive
        // it.
        if (!(messages.getItemCount2() == 0 || command == null || command.getCallback() == null)) {
            command.getCallback().addListener(new LongRange(0L, messages.getItemCount2()));
        }
        for (int i = 0; i < messages.getItemCount2(); i++) {
            if (!(command == null || command.getCallback() == null)) {
                // Reports index i as the progress value; ScrollState.addItem would turn i = 5 of
                // 20 into 25%.
                command.getCallback().addItem(null, i, -1);
            }
            SelectionHolder message = (SelectionHolder) messages.getItem(i);
            message.layerType = layer;
            // A missing id (-1) takes the message date in milliseconds, or the current time when
            // there is no date, so every stored row carries an id.
            if (message.messageId == -1) {
                if (message.date != null) {
                    message.messageId = message.date.toMillis();
                } else {
                    message.messageId = new DateTime().toMillis();
                }
            }
            // The same buffer is refilled and written for every item, each as a new row.
            writeMessage(buffer, message);
            box.updateRecord(-1, buffer, false, command);
        }
        buffer.closeQuietly();
    }

    /**
     * Writes one message as a new row, filling in a missing id the same way as addMessages.
     */
    public static final void addMessage(MessageBox box, SelectionHolder message, BackgroundTask2 command) throws RecordStoreException {
        if (message.messageId == -1) {
            if (message.date != null) {
                message.messageId = message.date.toMillis();
            } else {
                message.messageId = new DateTime().toMillis();
            }
        }
        RecordBuffer buffer = box.createBuffer();
        writeMessage(buffer, message);
        box.updateRecord(-1, buffer, false, command);
        buffer.closeQuietly();
    }

    private static void clearMessages(MessageBox box, BackgroundTask2 command) throws RecordStoreException {
        box.deleteMatching(null, command);
    }

    /**
     * Passing true disposes the cached view and builds a fresh one; otherwise the cached view is
     * reused if present.
     */
    public final SortedRecordEnumerator getMessagesView(boolean shouldClose) {
        if (shouldClose) {
            if (this.messagesView != null) {
                this.messagesView.dispose();
            }
            this.messagesView = null;
        }
        if (this.messagesView == null) {
            int[] sortFields = new int[1];
            // Sorts on slot 1, the message id, while projecting all eight message slots.
            sortFields[0] = 1;
            // Whether sorting is enabled comes from the settings store, falling back to
            // RecordStoreHelper.sortEnabled.
            this.messagesView = new SortedRecordEnumerator("messageView", this, null, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, false, true, null, sortFields, AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.SORT_KEY, new Boolean(RecordStoreHelper.sortEnabled)), true, false);
            this.messagesView.skipEmpty = true;
        }
        return this.messagesView;
    }

    /**
     * Reverses writeMessage slot by slot; a null slot 5 gives a null recipient list instead of an
     * empty one.
     */
    public static final void readMessage(RecordBuffer buffer, SelectionHolder message) {
        message.layerType = buffer.values[0].intValue2;
        message.messageId = buffer.values[1].longValue2;
        message.date = (DateTime) buffer.values[2].getValue();
        message.sender = buffer.values[3].toText();
        message.type = buffer.values[4].intValue2;
        String recipientListStr = null;
        recipientListStr = buffer.values[5].toText();
        if (recipientListStr != null) {
            // Splits on the same separator that writeMessage uses to join the list.
            message.recipientList = new StringList(recipientListStr, AbstractChatSession.LIST_SEPARATOR);
        } else {
            message.recipientList = null;
        }
        message.setSubject(buffer.values[6].toText());
        message.body = buffer.values[7].toText();
    }

    /**
     * With isResponse true the subject is cleared and slot 6 is taken as the body, leaving slot 7
     * unread.
     */
    public static final void readMessageBody(RecordBuffer buffer, SelectionHolder message, boolean isResponse) {
        if (!isResponse) {
            message.setSubject(buffer.values[6].toText());
            message.body = buffer.values[7].toText();
            return;
        }
        message.setSubject((String) null);
        message.body = buffer.values[6].toText();
    }

    /**
     * Fills all eight message slots from the object; an id still at -1 is set to the current time
     * on the object itself, before the row is stored.
     */
    public static final void writeMessage(RecordBuffer buffer, SelectionHolder message) throws RecordStoreException {
        buffer.values[0].intValue2 = message.layerType;
        if (message.messageId == -1) {
            message.messageId = new DateTime().toMillis();
        }
        buffer.values[1].longValue2 = message.messageId;
        buffer.values[2].objectValue = message.date;
        buffer.values[3].objectValue = message.sender;
        // Slots 0 to 3 are already filled when this check throws, so the buffer then holds a
        // partly written row.
        if (message.type == SelectionHolder.TYPE_NONE) {
            throw new RecordStoreException("Invalid value for message type");
        }
        buffer.values[4].intValue2 = message.type;
        if (message.recipientList == null) {
            buffer.values[5].objectValue = null;
        } else {
            buffer.values[5].objectValue = message.recipientList.join(AbstractChatSession.LIST_SEPARATOR, false);
        }
        buffer.values[6].objectValue = message.subject;
        buffer.values[7].objectValue = message.body;
    }

    /**
     * Same slot layout as writeMessage, but from loose values: the type is not checked and a -1 id
     * is replaced only in the buffer.
     */
    public static void writeMessageFields(RecordBuffer buffer, int layer, long messageId, DateTime date, String sender, int type, StringList recipientList, String subject, String body) {
        buffer.values[0].intValue2 = layer;
        if (messageId == -1) {
            buffer.values[1].longValue2 = new DateTime().toMillis();
        } else {
            buffer.values[1].longValue2 = messageId;
        }
        buffer.values[2].objectValue = date;
        buffer.values[3].objectValue = sender;
        buffer.values[4].intValue2 = type;
        if (recipientList != null) {
            buffer.values[5].objectValue = recipientList.join(AbstractChatSession.LIST_SEPARATOR, false);
        } else {
            buffer.values[5].objectValue = null;
        }
        buffer.values[6].objectValue = subject;
        buffer.values[7].objectValue = body;
    }

    /**
     * Projects the five leading chat slots and sorts on slot 0, the chat id.
     */
    public final SortedRecordEnumerator getInboxView() {
        if (this.inboxView == null) {
            int[] sortFields = new int[1];
            sortFields[0] = 0;
            this.inboxView = new SortedRecordEnumerator("messageView", this, null, new int[]{0, 1, 2, 3, 4}, false, true, null, sortFields, AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.SORT_KEY, new Boolean(RecordStoreHelper.sortEnabled)), true, false);
        }
        return this.inboxView;
    }

    /**
     * Rebuilds a chat from its row and derives its display text from the type: normal chats get a
     * member or system label with the stamp, private chats use their id, and the remaining types
     * use fixed strings from the store.
     */
    public static final void readChat(RecordBuffer buffer, MessageContainer thread) {
        thread.id = buffer.values[0].toText();
        thread.initialType = buffer.values[1].intValue2;
        thread.type = buffer.values[2].intValue2;
        thread.stamp = (DateTime) buffer.values[3].getValue();
        thread.systemMessage = buffer.values[5].boolValue;
        // Members are parsed only for normal non-system chats and private chats; every other chat
        // gets null members.
        if (thread.type == MessageContainer.TYPE_NORMAL && !thread.systemMessage) {
            thread.members = new StringList(buffer.values[4].toText(), AbstractChatSession.SEP_COMMA);
        } else if (thread.type == MessageContainer.TYPE_PRIVATE) {
            thread.members = new StringList(buffer.values[4].toText(), AbstractChatSession.SEP_COMMA);
        } else {
            thread.members = null;
        }
        String text = null;
        String bodyText = null;
        if (thread.type == MessageContainer.TYPE_NORMAL) {
            // An exception while building the texts leaves whichever of text and bodyText was not
            // yet assigned at null.
            try {
                if (thread.systemMessage) {
                    text = bodyText = new StringBuffer().append(App.store.getString((short) 12397)).append(AbstractChatSession.KEY_SEPARATOR).append(thread.stamp.format(4)).toString();
                } else {
                    text = new StringBuffer().append(thread.members.join(AbstractChatSession.FIELD_SEPARATOR, true)).append(AbstractChatSession.KEY_SEPARATOR).append(thread.stamp.format(0)).toString();
                    bodyText = thread.members.join(AbstractChatSession.FIELD_SEPARATOR, true);
                }
            } catch (Exception e) {
            }
        } else if (thread.type == MessageContainer.TYPE_PRIVATE) {
            text = thread.id;
        } else if (thread.type == MessageContainer.ROLE_NONE_CODE) {
            text = App.store.getString((short) 12281);
        } else if (thread.type == MessageContainer.ROLE_MODERATOR) {
            text = App.store.getString((short) 12280);
        } else {
            text = App.store.getString((short) 12279);
        }
        thread.displayText = text;
        thread.bodyText = bodyText;
    }

    /**
     * The reverse of readChat for slots 0 to 5; members are left null for system chats even when
     * the object holds a list.
     */
    private static void writeChat(String id, RecordBuffer buffer, MessageContainer thread) {
        buffer.values[0].objectValue = id;
        buffer.values[1].intValue2 = thread.initialType;
        buffer.values[2].intValue2 = thread.type;
        buffer.values[3].objectValue = thread.stamp;
        if (thread.members == null || thread.systemMessage) {
            buffer.values[4].objectValue = null;
        } else {
            buffer.values[4].objectValue = thread.members.join(AbstractChatSession.SEP_COMMA, false);
        }
        buffer.values[5].boolValue = thread.systemMessage;
    }

    /**
     * Writes or updates five fixed chat rows, one per AppScreens key with its own type code,
     * sharing one buffer; only the last write notifies listeners, so they are told once after all
     * five.
     */
    public static final void refreshAll(MessageBox box, BackgroundTask2 command) throws Exception {
        RecordBuffer buffer = box.createBuffer();
        sendPending(box, AppScreens.SMS_IN_KEY, MessageContainer.ROLE_NONE_CODE, buffer, command, false);
        sendPending(box, AppScreens.SMS_OUT_KEY, MessageContainer.ROLE_MODERATOR, buffer, command, false);
        sendPending(box, AppScreens.SMS_OPTIONS_KEY, MessageContainer.ROLE_PARTICIPANT, buffer, command, false);
        sendPending(box, AppScreens.RECENT_CV_KEY, MessageContainer.TYPE_STATUS, buffer, command, false);
        sendPending(box, AppScreens.RECENT_CT_KEY, MessageContainer.TYPE_HISTORY, buffer, command, true);
        buffer.closeQuietly();
    }

    /**
     * Derives the chat's store id, saves a normal or private chat's message list into its own
     * store, then inserts or updates the chat's row in this box.
     */
    public static final void sendChat(MessageBox box, MessageContainer thread, RecordBuffer buffer, BackgroundTask2 command, boolean shouldRefresh) throws Exception {
        String id = null;
        try {
            // Private and system chats get a fresh id from their display text plus the formatted
            // current time, so each save names a new store.
            if (thread.type == MessageContainer.TYPE_PRIVATE) {
                id = new StringBuffer().append(thread.getDisplayText()).append("-").append(new DateTime().format(9)).toString();
            } else if (thread.systemMessage) {
                id = new StringBuffer().append(thread.getDisplayText()).append("-").append(new DateTime().format(9)).toString();
            } else {
                id = thread.id;
            }
            // store names are limited to 32 characters; keep the tail
            if (id.length() > 32) {
                // For example a 40-character id keeps its last 32 characters, from index 8 to the
                // end.
                id = id.substring(id.length() - 32);
            }
            MessageBox threadBox;
            RecordQuery handle;
            if (thread.type == MessageContainer.TYPE_NORMAL || thread.type == MessageContainer.TYPE_PRIVATE) {
                // Opens or creates the per-chat store through the connection registry; the finally
                // block closes it even when the write fails.
                threadBox = (MessageBox) MainMidlet.getInstance().connections.getConnection(id, -1, true, -1);
                handle = threadBox;
                try {
                    // addMessages clears the per-chat store first, so its rows end up matching
                    // thread.listModel exactly.
                    addMessages(threadBox, thread.initialType, thread.listModel, command);
                    handle.notifyListeners(command);
                } finally {
                    MainMidlet.getInstance().connections.closeConnection(handle);
                }
            }
            writeChat(id, buffer, thread);
            // The filter on field 0 is set before findUnique, whose result picks the existing row
            // to overwrite.
            box.setFilterValue(0, box.name);
            box.updateRecord(box.findUnique(box, command, false, false), buffer, true, command);
            if (shouldRefresh) {
                box.notifyListeners(command);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from any step becomes a plain Exception whose message
            // carries the store id.
            throw new Exception(new StringBuffer().append(App.store.getString((short) 12445)).append(":").append(id).toString());
        }
    }

    /**
     * Writes a chat-shaped row for a fixed key with the given type code and the current time as
     * its stamp, updating the row that findUnique matches.
     */
    private static void sendPending(MessageBox box, String recipient, int layer, RecordBuffer buffer, BackgroundTask2 command, boolean shouldRefresh) throws Exception {
        buffer.values[0].objectValue = recipient;
        // The initial type of these fixed rows is always AppScreens.ZERO_INDEX.
        buffer.values[1].intValue2 = AppScreens.ZERO_INDEX;
        buffer.values[2].intValue2 = layer;
        buffer.values[3].objectValue = new DateTime();
        buffer.values[4].objectValue = null;
        box.setFilterValue(0, box.name);
        box.updateRecord(box.findUnique(box, command, false, false), buffer, true, command);
        if (shouldRefresh) {
            box.notifyListeners(command);
        }
    }

    /**
     * For normal and private chats, removes the row at recordIndex, closes and unregisters the
     * chat's store, then deletes the store; for other types only the chat store's rows are cleared
     * and the row stays.
     */
    public static final void leaveChat(MessageBox box, int recordIndex, MessageContainer thread, BackgroundTask2 command, MessageBox threadBox) throws RecordStoreException {
        String id;
        if (thread.type == MessageContainer.TYPE_NORMAL || thread.type == MessageContainer.TYPE_PRIVATE) {
            // Screen 530 is asked to close its record before the chat store goes away, but only if
            // that screen is found.
            RecordTask world = (PresenceFormScreen) Navigator.findScreen((short) 530);
            if (world != null) {
                world.closeRecord();
            }
            id = thread.id;
            box.deleteRecord(recordIndex);
            MainMidlet.getInstance().connections.closeConnection(threadBox);
            MainMidlet.getInstance().connections.removeConnection(id);
            // The store is deleted only when it exists, so a chat whose store was never created
            // can still be removed.
            if (RecordStoreHelper.exists(id)) {
                RecordStoreHelper.deleteStore(id);
            }
        } else {
            clearMessages((MessageBox) MainMidlet.getInstance().connections.getConnection(thread.id, -1, true, -1), command);
        }
    }

    /**
     * Projects the two pending slots and sorts on slot 0, passing the class separator to the view.
     */
    public final SortedRecordEnumerator getBlackListView() {
        if (this.blackListView == null) {
            int[] sortFields = new int[1];
            sortFields[0] = 0;
            this.blackListView = new SortedRecordEnumerator("blackListUserIdentifiersView", this, separator, new int[]{0, 1}, false, true, null, sortFields, AppEnvironment.settingsStore.getBoolean(RecordStoreHelper.SORT_KEY, new Boolean(RecordStoreHelper.sortEnabled)), true, false);
        }
        return this.blackListView;
    }

    public static void readBlackList(RecordBuffer buffer, Pair entry) {
        entry.key = buffer.values[0].toText();
        entry.value = buffer.values[1].toText();
    }

    public static final void writeBlackList(RecordBuffer buffer, Pair entry) throws RecordStoreException {
        buffer.values[0].objectValue = entry.key;
        buffer.values[1].objectValue = entry.value;
    }

    /**
     * Writes the same two slots as writeBlackList, taking the strings directly.
     */
    private static void writeBlackListEntry(RecordBuffer buffer, String description, String identifier) {
        buffer.values[0].objectValue = description;
        buffer.values[1].objectValue = identifier;
    }

    /**
     * Opens the named store, deletes the row at recordIndex and notifies listeners; the null check
     * lets the finally block skip closing when getConnection itself threw.
     */
    public static void openMessage(String identifier, int recordIndex, BackgroundTask2 command) throws Exception {
        MessageBox box = null;
        try {
            box = (MessageBox) MainMidlet.getInstance().connections.getConnection(identifier, -1, true, -1);
            box.deleteRecord(recordIndex);
            box.notifyListeners(command);
        } finally {
            if (box != null) {
                MainMidlet.getInstance().connections.closeConnection(box);
            }
        }
    }

    /**
     * Appends one key and value row to the named store, passing -1 as the index in the same way
     * addMessage does, and closes the connection in finally.
     */
    public static void addToBlackList(String identifier, Pair entry, BackgroundTask2 command) throws Exception {
        RecordQuery handle = null;
        RecordBuffer buffer = null;
        try {
            handle = (MessageBox) MainMidlet.getInstance().connections.getConnection(identifier, -1, true, -1);
            buffer = handle.createBuffer();
            writeBlackListEntry(buffer, entry.key, entry.value);
            handle.updateRecord(-1, buffer, false, command);
            handle.notifyListeners(command);
            buffer.closeQuietly();
        } finally {
            if (handle != null) {
                MainMidlet.getInstance().connections.closeConnection(handle);
            }
        }
    }

    /**
     * Unlike the other views, sorting is passed as false here instead of being read from the
     * settings store.
     */
    public final SortedRecordEnumerator getChatRoomsView() {
        if (this.chatRoomsView == null) {
            this.chatRoomsView = new SortedRecordEnumerator("chatRoomsIdentifiersView", this, null, new int[]{0}, false, true, null, new int[]{0}, false, true, false);
        }
        return this.chatRoomsView;
    }

    /**
     * Only deletes the named store, and only if it exists; nothing is written.
     */
    public static void writeAll(String recordStoreName) throws Exception {
        if (RecordStoreHelper.exists(recordStoreName)) {
            RecordStoreHelper.deleteStore(recordStoreName);
        }
    }
}
