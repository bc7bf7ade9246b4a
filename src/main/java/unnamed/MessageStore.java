/*
 * Opens a record store in one of four column layouts chosen by mode, and offers static helpers
 * that copy messages, chat-room bookmarks and two-string entries to and from an ItemGroup's
 * wrappers by fixed column index. The constructor builds the schema for the mode and opens the
 * store. Each get...View method lazily creates one Cache. releaseViews drops only the Cache that
 * belongs to the current mode and then defers to the superclass. Writes follow one pattern: get a
 * group, fill its wrappers, call process, optionally run, then closeAll on the group. The column
 * indices used by each read and write helper must match the schema of the mode the store was
 * opened with.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class MessageStore extends RecordStoreHandle {
    /**
     * The mode constants are public and not final, so the constructor and release methods compare
     * mode against whatever values they hold at call time.
     */
    public static int MODE_FULL = 0;
    public static int MODE_PARTIAL = 1;
    public static int MODE_PAIR = 2;
    public static int MODE_SINGLE = 3;
    public static String separator = ">>";
    /**
     * Fixed at construction; it decides both the schema and which Cache releaseViews drops.
     */
    private int mode;
    private Cache messageView;
    private Cache compactView;
    private Cache blackListView;
    public Cache chatRoomsView;

    /**
     * Each known mode sets a schema and a space hint. Any other mode value leaves schema null and
     * spaceNeeded at -1, and both are passed to open unchanged.
     */
    public MessageStore(int mode, String name) throws RecordStoreException {
        this.mode = mode;
        FieldDescriptor[] schema = null;
        int spaceNeeded = -1;
        // Eight columns in the order readMessage and writeMessage use: 0 layer, 1 uid as long, 2
        // date as a record reference, 3 sender, 4 type, 5 recipients joined into one string, 6
        // subject, 7 body.
        if (mode == MODE_FULL) {
            spaceNeeded = 256;
            schema = new FieldDescriptor[8];
            schema[0] = new FieldDescriptor(FieldDescriptor.TYPE_INTEGER, false, false, false);
            schema[1] = new FieldDescriptor(FieldDescriptor.TYPE_LONG, false, false, false);
            schema[2] = new FieldDescriptor(FieldDescriptor.TYPE_RECORD_REF, false, false, true);
            schema[3] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, false, false, true);
            schema[4] = new FieldDescriptor(FieldDescriptor.TYPE_INTEGER, false, false, false);
            schema[5] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
            schema[6] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, false, false, false);
            schema[7] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        }
        else if (mode == MODE_PARTIAL) {
            spaceNeeded = 256;
            schema = new FieldDescriptor[6];
            schema[0] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, false, true, true);
            schema[1] = new FieldDescriptor(FieldDescriptor.TYPE_INTEGER, false, false, false);
            schema[2] = new FieldDescriptor(FieldDescriptor.TYPE_INTEGER, false, false, false);
            schema[3] = new FieldDescriptor(FieldDescriptor.TYPE_RECORD_REF, false, false, false);
            schema[4] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
            schema[5] = new FieldDescriptor(FieldDescriptor.TYPE_NONE, false, false, false);
        }
        else if (mode == MODE_SINGLE) {
            spaceNeeded = 50;
            schema = new FieldDescriptor[1];
            schema[0] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, false, false, false);
        }
        else if (mode == MODE_PAIR) {
            spaceNeeded = 50;
            schema = new FieldDescriptor[2];
            schema[0] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
            schema[1] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        }
        super.open(name, schema, false, true, -1, spaceNeeded);
    }

    /**
     * Acts only in MODE_SINGLE. In any other mode, chatRoomsView is left as it is.
     */
    public final void releaseChatRooms() {
        if (mode == MODE_SINGLE) {
            if (chatRoomsView != null) {
                chatRoomsView.release();
            }
            chatRoomsView = null;
        }
    }

    /**
     * Each mode releases only its own Cache. A Cache created through a getter that does not match
     * the mode is not released by this method.
     */
    public final void releaseViews() {
        if (mode == MODE_FULL) {
            if (messageView != null) {
                messageView.release();
            }
            messageView = null;
        }
        else if (mode == MODE_PARTIAL) {
            if (compactView != null) {
                compactView.release();
            }
            compactView = null;
        }
        else if (mode == MODE_SINGLE) {
            if (chatRoomsView != null) {
                chatRoomsView.release();
            }
            chatRoomsView = null;
        }
        else if (mode == MODE_PAIR) {
            if (blackListView != null) {
                blackListView.release();
            }
            blackListView = null;
        }
        super.releaseViews();
    }

    /**
     * Rebinds the connection with null first, then writes every listing item as a message on the
     * given layer. One group is refilled and processed once per item and closed only after the
     * loop.
     */
    private static void loadAllMessages(MessageStore connection, int layer, ListingItem messageUids, Task2 task) throws RecordStoreException {
        Message2 msg = null;
        ItemGroup group = connection.getGroup();
        connection.bind(null, task);
        // The total is set only for a non-empty listing when the task has a queue. For example,
        // with three items the range is 0..3 and updateTitle then receives 0, 1 and 2.
        if (messageUids.size() != 0 && task != null && task.getQueue() != null) {
            task.getQueue().setTotalCounter(new LongRange(0, messageUids.size()));
        }
        for (int i = 0; i < messageUids.size(); i++) {
            if (task != null && task.getQueue() != null) {
                task.getQueue().updateTitle(null, i, -1);
            }
            msg = (Message2)messageUids.get(i);
            msg.layer = layer;
            // A uid of -1 means unset. It falls back to the message date in milliseconds, and to
            // the current time only when there is no date.
            if (msg.uid == -1) {
                if (msg.date != null) {
                    msg.uid = msg.date.getMillis();
                }
                else {
                    msg.uid = new TimeStamp().getMillis();
                }
            }
            writeMessage(group, msg);
            // Called once per message, with the same -1 and false arguments that addMessage and
            // updateBlackListEntry use, so each freshly filled group is handed over before the
            // next item overwrites it.
            connection.process(-1, group, false, task);
        }
        group.closeAll();
    }

    /**
     * Single-message version of the loop in loadAllMessages. It uses the same uid fallback, writes
     * the message, processes it and closes the group.
     */
    public static final void addMessage(MessageStore connection, Message2 msg, Task2 task) throws RecordStoreException {
        if (msg.uid == -1) {
            if (msg.date != null) {
                msg.uid = msg.date.getMillis();
            }
            else {
                msg.uid = new TimeStamp().getMillis();
            }
        }
        ItemGroup group = connection.getGroup();
        writeMessage(group, msg);
        connection.process(-1, group, false, task);
        group.closeAll();
    }

    /**
     * Only rebinds with null. removeChatRoom uses it to empty the store of a built-in room.
     */
    private static void clearMessages(MessageStore connection, Task2 task) throws RecordStoreException {
        connection.bind(null, task);
    }

    /**
     * Passing reload as true releases and rebuilds the Cache. Otherwise the existing one is
     * returned. The Cache covers all eight columns, is sorted on column 1 (the uid), and takes its
     * ordering flag from Prefs.
     */
    public final Cache getMessageView(boolean reload) {
        if (reload) {
            if (messageView != null) {
                messageView.release();
            }
            messageView = null;
        }
        if (messageView == null) {
            int[] sort = new int[1];
            sort[0] = 1;
            messageView = new Cache("messageView", this, null, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, false, true, null, sort, Prefs.current.getBoolean(StoreSettings.VIEW_KEY, new Boolean(StoreSettings.DEFAULT_FLAG)), true, false);
            messageView.eager = true;
        }
        return messageView;
    }

    /**
     * Mirrors writeMessage column by column. Column 5 holds the recipients as one comma-joined
     * string, and a null there gives null recipients rather than an empty set.
     */
    public static final void readMessage(ItemGroup group, Message2 msg) {
        msg.layer = group.wrappers[0].intValue;
        msg.uid = group.wrappers[1].longValue;
        msg.date = (TimeStamp)group.wrappers[2].getObject();
        msg.sender = group.wrappers[3].getString();
        msg.type = group.wrappers[4].intValue;
        String rec = group.wrappers[5].getString();
        if (rec != null) {
            msg.recipients = new AddressSet(rec,ChatSession.SEPARATOR_COMMA);
        }
        else {
            msg.recipients = null;
        }
        msg.setSubject(group.wrappers[6].getString());
        msg.body = group.wrappers[7].getString();
    }

    /**
     * When ponder is true, the subject is cleared and the body is taken from column 6. Otherwise
     * columns 6 and 7 are read as in readMessage.
     */
    public static final void readMessageBody(ItemGroup group, Message2 msg, boolean ponder) {
        if (!ponder) {
            msg.setSubject(group.wrappers[6].getString());
            msg.body = group.wrappers[7].getString();
        }
        else {
            msg.setSubject((String)null);
            msg.body = group.wrappers[6].getString();
        }
    }

    /**
     * Copies all eight message fields into the group. It writes back into msg when the uid is -1,
     * replacing it with the current time.
     */
    public static final void writeMessage(ItemGroup group, Message2 msg) throws RecordStoreException {
        group.wrappers[0].intValue = msg.layer;
        if (msg.uid == -1) {
            msg.uid = new TimeStamp().getMillis();
        }
        group.wrappers[1].longValue = msg.uid;
        group.wrappers[2].objectValue = msg.date;
        group.wrappers[3].objectValue = msg.sender;
        // The check runs after columns 0 to 3 are filled, so a group may already hold part of the
        // message when this throws.
        if (msg.type == Message2.TYPE_UNSET) {
            throw new RecordStoreException("Invalid value for message type");
        }
        group.wrappers[4].intValue = msg.type;
        if (msg.recipients == null) {
            group.wrappers[5].objectValue = null;
        }
        else {
            group.wrappers[5].objectValue = msg.recipients.join(ChatSession.SEPARATOR_COMMA, false);
        }
        group.wrappers[6].objectValue = msg.subject;
        group.wrappers[7].objectValue = msg.body;
    }

    /**
     * Writes the same columns as writeMessage, but from loose values. It has no type check, and a
     * uid of -1 is replaced only in the group, because there is no message object to update.
     */
    public static void fillMessage(ItemGroup values, int layer, long uid, TimeStamp date, String sender, int type, AddressSet recipients, String subject, String body) {
        values.wrappers[0].intValue = layer;
        if (uid == -1) {
            values.wrappers[1].longValue = new TimeStamp().getMillis();
        }
        else {
            values.wrappers[1].longValue = uid;
        }
        values.wrappers[2].objectValue = date;
        values.wrappers[3].objectValue = sender;
        values.wrappers[4].intValue = type;
        if (recipients != null) {
            values.wrappers[5].objectValue = recipients.join(ChatSession.SEPARATOR_COMMA, false);
        }
        else {
            values.wrappers[5].objectValue = null;
        }
        values.wrappers[6].objectValue = subject;
        values.wrappers[7].objectValue = body;
    }

    /**
     * Exposes columns 0 to 4, sorted on column 0, with the ordering flag from Prefs. It is built
     * with the same name string as the Cache in getMessageView.
     */
    public final Cache getCompactView() {
        if (compactView == null) {
            int[] sort = new int[1];
            sort[0] = 0;
            boolean order = Prefs.current.getBoolean(StoreSettings.VIEW_KEY, new Boolean(StoreSettings.DEFAULT_FLAG));
            compactView = new Cache("messageView", this, null, new int[]{0, 1, 2, 3, 4}, false, true, null, sort, order, true, false);
        }
        return compactView;
    }

    /**
     * Loads a PARTIAL-layout row into a Bookmark, then derives displayName and address from the
     * bookmark type.
     */
    public static final void readChatRoom(ItemGroup view, Bookmark fresh) {
        fresh.roomName = view.wrappers[0].getString();
        fresh.layer = view.wrappers[1].intValue;
        fresh.type = view.wrappers[2].intValue;
        fresh.date = (TimeStamp)view.wrappers[3].getObject();
        fresh.local = view.wrappers[5].boolValue;
        // Addresses are parsed with COMMA_ALT, the separator writeChatRoom joins with, only for
        // non-local TYPE_E and for TYPE_D. Every other case gets null.
        if (fresh.type == Bookmark.TYPE_E && fresh.local == false) {
            fresh.addresses = new AddressSet(view.wrappers[4].getString(),ChatSession.COMMA_ALT);
        }
        else if (fresh.type == Bookmark.TYPE_D) {
            fresh.addresses = new AddressSet(view.wrappers[4].getString(),ChatSession.COMMA_ALT);
        }
        else {
            fresh.addresses = null;
        }
        String name = null;
        String address = null;
        // Only TYPE_E gets an address. Any exception is swallowed, which leaves whichever of name
        // and address was not yet assigned as null, and displayName then takes that value.
        if (fresh.type == Bookmark.TYPE_E) {
            try {
                if (fresh.local == false) {
                    name = fresh.addresses.join(ChatSession.COMMA, true) + ChatSession.COLON + fresh.date.format(0);
                    address = fresh.addresses.join(ChatSession.COMMA, true);
                }
                else {
                    name = Environment.resources.get((short) 12397) + ChatSession.COLON + fresh.date.format(4);
                    address = name;
                }
            }
            catch (Exception e) {
            }
        }
        else if (fresh.type == Bookmark.TYPE_D) {
            name = fresh.roomName;
        }
        else if (fresh.type == Bookmark.TYPE_A) {
            name = Environment.resources.get((short) 12281);
        }
        else if (fresh.type == Bookmark.TYPE_B) {
            name = Environment.resources.get((short) 12280);
        }
        else {
            name = Environment.resources.get((short) 12279);
        }
        fresh.displayName = name;
        fresh.address = address;
    }

    /**
     * Column 0 receives the given store name rather than fresh.roomName. Addresses are stored only
     * for non-local bookmarks, matching how readChatRoom parses them back.
     */
    private static void writeChatRoom(String name, ItemGroup view, Bookmark fresh) {
        view.wrappers[0].objectValue = name;
        view.wrappers[1].intValue = fresh.layer;
        view.wrappers[2].intValue = fresh.type;
        view.wrappers[3].objectValue = fresh.date;
        if (fresh.addresses != null && fresh.local == false) {
            view.wrappers[4].objectValue = fresh.addresses.join(ChatSession.COMMA_ALT, false);
        }
        else {
            view.wrappers[4].objectValue = null;
        }
        view.wrappers[5].boolValue = fresh.local;
    }

    /**
     * Adds five fixed built-in room rows through one shared group. Only the last fillChatRoom call
     * has reset set to true, so run is called once, after all five rows are processed.
     */
    public static final void loadChatRooms(MessageStore connection, Task2 task) throws Exception {
        ItemGroup group = connection.getGroup();
        fillChatRoom(connection, MessageDisplayBase.SMS_IN_STORE, Bookmark.TYPE_A, group, task, false);
        fillChatRoom(connection, MessageDisplayBase.SMS_OUT_STORE, Bookmark.TYPE_B, group, task, false);
        fillChatRoom(connection, MessageDisplayBase.SMS_PO_STORE, Bookmark.TYPE_C, group, task, false);
        fillChatRoom(connection, MessageDisplayBase.RECM_CV_STORE, Bookmark.TYPE_J, group, task, false);
        fillChatRoom(connection, MessageDisplayBase.RECM_CT_STORE, Bookmark.TYPE_K, group, task, true);
        group.closeAll();
    }

    /**
     * Builds a store name for the bookmark, copies its messages into that store when it is TYPE_E
     * or TYPE_D, then records the bookmark as a row of this connection.
     */
    public static final void saveChatRoom(MessageStore connection, Bookmark chatRoom, ItemGroup view, Task2 task, boolean reset) throws Exception {
        String baseName = null;
        try {
            // TYPE_D and local bookmarks get the key plus "-" plus the current time in format 9.
            // Non-local bookmarks keep roomName.
            if (chatRoom.type == Bookmark.TYPE_D) {
                baseName = chatRoom.getKey() + "-" + (new TimeStamp()).format(9);
            }
            else if (chatRoom.local == false) {
                baseName = chatRoom.roomName;
            }
            else {
                baseName = chatRoom.getKey() + "-" + (new TimeStamp()).format(9);
            }
            // Names longer than 32 characters keep only their last 32. For example, a 40-character
            // name keeps characters 8 through 39.
            if (baseName.length() > 32) {
                baseName = baseName.substring(baseName.length() - 32);
            }
            if (chatRoom.type == Bookmark.TYPE_E || chatRoom.type == Bookmark.TYPE_D) {
                MessageStore targetChatStore = (MessageStore)AppContext.get().connections.openConnection(baseName, -1, true, -1);
                RecordStoreHandle destination = targetChatStore;
                // The target store is closed in finally, so it is released even if copying or
                // running fails.
                try {
                    loadAllMessages(targetChatStore, chatRoom.layer, chatRoom.listing, task);
                    targetChatStore.run(task);
                }
                finally {
                    AppContext.get().connections.closeConnection(destination);
                }
            }
            writeChatRoom(baseName, view, chatRoom);
            // Uses the same select, prepare and process sequence as fillChatRoom, with true as the
            // third argument to process.
            connection.select(0, connection.selection);
            connection.process(connection.prepare(connection, task, false, false), view, true, task);
            if (reset) {
                connection.run(task);
            }
        }
        catch (IllegalArgumentException ile) {
            throw new Exception(Environment.resources.get((short) 12445) + ":" + baseName);
        }
    }

    /**
     * Writes a placeholder room row: layer TYPE_NONE, current time, no addresses. Column 5 is
     * never set here, so it keeps whatever value the shared group already held.
     */
    private static void fillChatRoom(MessageStore connection, String name, int type, ItemGroup view, Task2 task, boolean reset) throws Exception {
        view.wrappers[0].objectValue = name;
        view.wrappers[1].intValue = MessageDisplayBase.TYPE_NONE;
        view.wrappers[2].intValue = type;
        view.wrappers[3].objectValue = new TimeStamp();
        view.wrappers[4].objectValue = null;
        connection.select(0, connection.selection);
        connection.process(connection.prepare(connection, task, false, false), view, true, task);
        if (reset) {
            connection.run(task);
        }
    }

    /**
     * Built-in room types only have their message store emptied. For TYPE_E and TYPE_D, the method
     * closes screen 530 if it is open, sets the index on the bookmark connection, closes
     * bookmarkStore before deleteConnection removes the named store, and then drops any settings
     * stored under the room name.
     */
    public static final void removeChatRoom(MessageStore connection, int index, Bookmark toDelete, Task2 task, MessageStore bookmarkStore) throws RecordStoreException {
        if (toDelete.type != Bookmark.TYPE_E && toDelete.type != Bookmark.TYPE_D) {
            MessageStore topStore = (MessageStore)AppContext.get().connections.openConnection(toDelete.roomName, -1, true, -1);
            clearMessages(topStore, task);
        }
        else {
        	MessageDetailScreen screen = (MessageDetailScreen)NavigationController.getScreen((short) 530);
            if (screen != null) {
                screen.close();
            }
            connection.setIndex(index);
            AppContext.get().connections.closeConnection(bookmarkStore);
            AppContext.get().connections.deleteConnection(toDelete.roomName);
            if (StoreSettings.exists(toDelete.roomName)) {
                StoreSettings.delete(toDelete.roomName);
            }
        }
    }

    /**
     * Exposes both columns, sorted on column 0, with the ordering flag from Prefs and the ">>"
     * separator.
     */
    public final Cache getBlackListView() {
        if (blackListView == null) {
            int[] sort = new int[1];
            sort[0] = 0;
            boolean order = Prefs.current.getBoolean(StoreSettings.VIEW_KEY, new Boolean(StoreSettings.DEFAULT_FLAG));
            blackListView = new Cache("blackListUserIdentifiersView", this, separator, new int[]{0, 1}, false, true, null, sort, order, true, false);
        }
        return blackListView;
    }

    /**
     * Reads the PAIR layout: column 0 is the name and column 1 is the value.
     */
    public static void readBlackListEntry(ItemGroup view, NamedValue data) {
        data.name = view.wrappers[0].getString();
        data.value = view.wrappers[1].getString();
    }

    public static final void writeBlackListEntry(ItemGroup view, NamedValue data) throws RecordStoreException {
        view.wrappers[0].objectValue = data.name;
        view.wrappers[1].objectValue = data.value;
    }

    private static void fillBlackListEntry(ItemGroup view, String name, String value) {
        view.wrappers[0].objectValue = name;
        view.wrappers[1].objectValue = value;
    }

    /**
     * Opens the store by id, sets its index and runs the task. The connection is closed in
     * finally, even if run throws.
     */
    public static void setCurrentIndex(String id, int index, Task2 task) throws Exception {
        MessageStore connection = null;
        try {
            connection = (MessageStore)AppContext.get().connections.openConnection(id, -1, true, -1);
            connection.setIndex(index);
            connection.run(task);
        }
        finally {
            if (connection != null) {
                AppContext.get().connections.closeConnection(connection);
            }
        }
    }

    /**
     * Adds one name/value row to the store named by id and runs the task. The group is closed only
     * on success, while the connection is closed in finally.
     */
    public static void updateBlackListEntry(String id, NamedValue data, Task2 task) throws Exception {
    	MessageStore connection = null;
        try {
            connection = (MessageStore)AppContext.get().connections.openConnection(id, -1, true, -1);
            ItemGroup values = connection.getGroup();
            fillBlackListEntry(values, data.name, data.value);
            connection.process(-1, values, false, task);
            connection.run(task);
            values.closeAll();
        }
        finally {
            if (connection != null) {
                AppContext.get().connections.closeConnection(connection);
            }
        }
    }

    /**
     * Single column, sorted on itself. Unlike the other views, its ordering flag is fixed to false
     * instead of being read from Prefs.
     */
    public final Cache getChatRoomsView() {
        if (chatRoomsView == null) {
            chatRoomsView = new Cache("chatRoomsIdentifiersView", this, null, new int[]{0}, false, true, null, new int[]{0}, false, true, false);
        }
        return chatRoomsView;
    }

    /**
     * Removes only the settings entry under key. The record store itself is left in place.
     */
    public static void deleteChatRoom(String key) throws Exception {
        if (StoreSettings.exists(key)) {
            StoreSettings.delete(key);
        }
    }
}
