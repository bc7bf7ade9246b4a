/*
 * Base class for one chat account session, holding the shared separators, delays and message-type
 * constants, the preference keys and screen ids, and the session's runtime state. A subclass
 * assigns its keys, screen ids and defaults and then calls open, which creates the ContactHandler
 * and ConversationManager, reads two settings and registers the session in AppScreens.pluginList;
 * disconnect closes and releases that state again. The roster comes from the abstract openStore
 * the first time getStore is called and is then cached. Stored contact records are read through
 * one cached MessageBox named by storeName and filtered by getSessionId. The navigation helpers
 * load a screen by id, set its fields and navigate to it, and the final aliases at the end forward
 * to the abstract or overridable hooks.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.List;

public abstract class AbstractChatSession {

    public static int LEVEL_NONE = 0, LEVEL_LOW = 1, LEVEL_HIGH = 2;

    public static String MASKED_TEXT = "***";

    public static int DELAY_SHORT = 500, DELAY_MEDIUM = 1000,
            DELAY_LONG = 2000, DELAY_XLONG = 3000;

    public static String
            LIST_SEPARATOR = ",", KEY_SEPARATOR = ":",
            FIELD_SEPARATOR = ",", PREFIX_OUT = "> ";

    public static String
            COLON = ":", COLON_ALT = ":", OUT_MARK = "> ";

    // Short separators and message prefixes
    public static String IN_MARK = "< ";

    public static String PIPE = "|", SEP_BAR = "|",
            SEP_COMMA = ",", SEP_PIPE = "|", SEP_OPEN = "[";

    public static String
            VCARD_CONTAINER = "vcard-container",
            BYTE_STREAM_CONTAINER = "byte-stream-container",
            MEDIA_CONTAINER = "media-container";

    public static int MAX_LINES = 10;

    // First characters of the separators above
    public static char[] ESCAPE_CHARS = {SEP_BAR.charAt(0),
            SEP_COMMA.charAt(0), SEP_PIPE.charAt(0), SEP_OPEN.charAt(0), LIST_SEPARATOR.charAt(0)};

    public static String TRANSPORT_BLUETOOTH = "Bluetooth";

    // Joined server and proxy lists (AccountSettingsScreen) and the characters their entries may not hold.
    public static String SERVER_SEPARATOR = SEP_BAR, SOCKS_SEPARATOR = SEP_PIPE;

    /**
     * The same array object as ESCAPE_CHARS, not a copy, so a change to an element through either
     * name shows in both.
     */
    public static char[] TEXT_FILTER = ESCAPE_CHARS;

    public static int VIEW_INDEX_CONTACTS = 0, VIEW_INDEX_PROFILE = 2;

    public static String
            CHATROOMS_HOSTNAME_KEY = "xmmp_chatrooms_list_hostname",
            CHATROOMS_SERVICE_KEY = "xmmp_chatrooms_list_cf-service",
            CHATROOMS_SUFFIX = "-chtrs-";

    public static String
            NICK_HISTORY_SUFFIX = "-nkhist-",
            GATEWAY_HISTORY_SUFFIX = "-gwhist-",
            PROXY_HISTORY_SUFFIX = "-pxhist-",
            PMH_SUFFIX = "-pmh-";

    public static int REQUEST_BASIC = 0, REQUEST_DETAILED = 1, REQUEST_CAPABILITIES = 2;

    public static int
            CONTACT_ADD = 0, CONTACT_UPDATE = 1, CONTACT_REMOVE = 2, CONTACT_SUBSCRIBE = 3, CONTACT_UNSUBSCRIBE = 4,
            CONTACT_MOVE = 5, CONTACT_GROUP_ACTION = 6;

    /**
     * Selects the map in adjustCount (MAP_PRIMARY picks incomingCounts, any other value picks
     * outgoingCounts) and is what countMatches returns for a hit in each map.
     */
    public static int MAP_PRIMARY = 0, MAP_SECONDARY = 1;

    // Room kind passed to onMessageIndex (n4): AUTHORIZE is a MUC room (joined after its disco#info check).
    public static int AUTHORIZE = MAP_PRIMARY;

    // Kinds of onIndexChanged (the Bluetooth session's peer requests): open the peer list, close it.
    public static int ACTION_OPEN = 0, ACTION_CLOSE = 1;

    public static int MSG_ROSTER_FETCH = 0, MSG_ROSTER_SUBSCRIBE_ALL = 1, MSG_ROSTER_SYNC = 2;

    // Names AppScreens uses for the values above: alert timeouts, the two flag slots, separators.
    public static int RETURN_SCREEN_ONE = DELAY_MEDIUM, RETURN_SCREEN_TWO = DELAY_LONG, RETURN_SCREEN_THREE = DELAY_XLONG;

    /**
     * FLAG_INDEX_A is 0 and FLAG_INDEX_B is 2, taken from the view indexes.
     */
    public static int FLAG_INDEX_A = VIEW_INDEX_CONTACTS, FLAG_INDEX_B = VIEW_INDEX_PROFILE;

    public static String TEXT_SEPARATOR = PREFIX_OUT, VALUE_SEPARATOR = SEP_COMMA;

    /**
     * open reads this from the setting under displayNicknameKey and uses true when nothing is
     * stored; setConnected changes it and rebuilds the roster.
     */
    public boolean connected;

    /**
     * Created by open and released and nulled by disconnect.
     */
    public ConversationManager store;

    /**
     * Roster cache: it is null until getStore first calls openStore, and disconnect disposes and
     * nulls it, so the next getStore opens a new one.
     */
    public ServiceList contacts;

    /**
     * ContactHandler built by open for this session and released by disconnect.
     */
    public ContactHandler sessionState;

    /**
     * Both vectors are set to null by disconnect and are not recreated by open.
     */
    public Vector pending = new Vector(), listeners = new Vector();

    public String sessionName;

    public int sessionIndex;

    // Type a MessageContainer copied into this session starts from
    public int defaultMessageType;

    // Separator MessageContainer joins member names with
    public static String ITEM_SEPARATOR = FIELD_SEPARATOR;

    // The names ContactHandler and MessageEditForm use for these values.
    public static String SEPARATOR = PREFIX_OUT, UNKNOWN_VALUE = MASKED_TEXT, recipientSeparator = LIST_SEPARATOR;

    /**
     * LONG_TIMEOUT is 3000 and SHORT_TIMEOUT is 1000, from DELAY_XLONG and DELAY_MEDIUM.
     */
    public static int LONG_TIMEOUT = DELAY_XLONG, SHORT_TIMEOUT = DELAY_MEDIUM;

    // Chatroom message history asked for when none is stored (the BT session's
    // historyLimit default is 10 too)
    public static int DEFAULT_HISTORY = 10;

    public short optionsTitleId, optionsHintId;

    /**
     * open sets sessionReady to false; hasStatus decides whether getStatusText returns text and
     * whether sendPendingMessages does anything.
     */
    public boolean sessionReady, hasStatus, pendingReconnect,
            disposed;

    // Session identity and configuration
    public int recordIndex;

    public boolean autoSave;

    /**
     * getHistoryKey reads the setting named by historyKey and falls back to historyDefault;
     * disconnect nulls both, along with nickname and userJid.
     */
    public String nickname, serverHost, userJid, historyKey,
            historyDefault;

    // Screen and storage identifiers
    public short chatScreenId, threadScreenId, preferencesScreenId,
            mainScreenId, accountScreenId, selectionScreenId,
            detailEditId, detailViewId, detailScreenId,
            itemActionScreenId, entryListScreenId, bookmarkScreenId;

    /**
     * storeName names the connection that findRecordIndex and loadContacts open as a MessageBox
     * and keep in cachedRecord.
     */
    public String storeName, contactStoreName;

    /** The "Load manager on startup" setting's key (ImBaseScreen.xmppStoreName / bthStoreName), set by the managers. */
    public String losupKey;

    public short recordListScreenId, restoreScreenId;

    /**
     * Setting keys. kcprKey is read by sendToStore and dtrKey by open; the others are used by
     * subclasses and screens.
     */
    public String
            saoseKey, kcprKey, acocKey, aicocKey, ipsKey, dpdKey, crihKey, nkhistKey, ircihKey,
            serverListKey, socksListKey, pmhKey, ipmhKey, dtrKey, lpmpKey, notifyScKey,
            notifyDrKey, notifyScCrKey, notifyDrCrKey, notifyDaKey, notifySndKey;

    // Buffer/size defaults
    public int defaultBuffer, sessionCount;

    // Extended preference identifiers
    public String
            notifyVibKey, notifyFbltKey, oconIpsKey, oconIpstKey, ukcntIpsKey, somocKey, mmchKey, ncKey,
            lstncKey, displayNicknameKey, rmusmKey, aeweKey, inactivityKey, explorerPeriodKey,
            explorerOnConnectKey;

    // Runtime buffers and tracking
    public Hashtable incomingCounts, outgoingCounts;

    public String lastStatus, lastMessage;

    /**
     * Opened by the first findRecordIndex or loadContacts call and reused after that; disconnect
     * closes it through the connection cache.
     */
    public MessageBox cachedRecord;

    public ListModel cachedPending;

    /**
     * Derived in open from the dtrKey setting times 1024; for example, a stored 16 gives 16384,
     * and when nothing is stored defaultBuffer is used in its place.
     */
    public int bufferBytes;


    /**
     * Only the two caches are cleared here; the rest of the state is set by the subclass and then
     * by open.
     */
    public AbstractChatSession() {
        cachedRecord = null;
        cachedPending = null;
    }


    /**
     * Called only by getStore, and only while contacts is null; the result is cached in contacts.
     */
    public abstract ServiceList openStore() throws Exception;

    public abstract void onStateChange(short sessionStatus, short sessionPriority) throws Exception;

    public abstract void setConnectedState(short state, boolean skipSave, boolean clearPending) throws Exception;

    public abstract void sendMessageTo(StringList toList, boolean requestAck, boolean isGroup, short status,
                                          short priority, int expires, String tz, boolean saveFlag, boolean refreshFlag,
                                          boolean force, boolean notify) throws Exception;

    public abstract void handleMessage(SelectionHolder msg);

    public abstract void joinRoom(StringList jids, boolean dispose, String jid, String name,
                                     int requestLevel, short fromId, short toId) throws Exception;

    public abstract Page createPage(short option) throws Exception;

    /** The name AppScreens uses for createPage. */
    public final Page findPage(short option) throws Exception {
        return createPage(option);
    }

    /**
     * ChannelFactory calls this on each registered session in turn for keys it does not know;
     * return null when this session does not own the key.
     */
    public abstract RecordQuery openRecord(String contactJid) throws RecordStoreException;

    public abstract void notifyMessage(boolean incoming, SelectionHolder msg, StringList sessionName2,
                                          boolean pending2, short notifyLevel, short focus) throws Exception;

    /**
     * Compared with the second column of the stored records in findRecordIndex and loadContacts,
     * so it has to match the id those records were written with.
     */
    public abstract String getSessionId();

    /**
     * The hooks from here to onSubstate have empty default bodies, and a subclass overrides the
     * ones its transport needs.
     */
    public void onIndexChanged(int id, short number, short index, boolean index2) throws Exception {
    }


    public void onMessageIndex(int id, MessageContainer status, short number, short index, boolean index2, boolean index3,
                                  StringList name, int extra) throws Exception {
    }


    public void onFormState(int id, short lastIndex, short nextIndex,
                               FormState choice, StringList choice2, boolean needReset) throws Exception {
    }

    public void onListChanged(StringList objs, short lastIndex, short nextIndex) throws Exception {
    }

    public void onTick() throws Exception {
    }

    public void onListItems(StringList objs, boolean lastIndex, int nextIndex, short index, short index2) throws Exception {
    }

    public String decorate(String text) {
        return text;
    }

    public void onOnlineChange(boolean available, boolean dnd) throws Exception {
    }

    public void onSubstate(short oldIndex, short newIndex, boolean reset, boolean add) throws Exception {
    }

    public abstract void onPairData(short sessionStatus, short sessionPriority, Pair primary, int index, boolean cancel) throws Exception;

    public abstract String getServerName() throws Exception;

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getDisplayName() {
        return null;
    }

    /**
     * The format hooks return their input unchanged by default; keyOf, resolveName and resourceOf
     * below reach them.
     */
    public String formatText(String text) {
        return text;
    }

    public String formatStatus(String s) {
        return s;
    }

    public String formatNick(String s) {
        return s;
    }

    public String formatSubject(String s) {
        return s;
    }


    /**
     * Initialise session, reporting progress on the form when one is given.
     */
    public final void open(ProgressForm form, short initStatusId, short finishStatusId) throws Exception {
        // The progress form is optional, and each update shows a localized string looked up by id.
        if (form != null) {
            form.updateProgress(App.store.getString(initStatusId));
        }
        sessionState = new ContactHandler(this);
        sessionReady = false;
        if (form != null) {
            form.updateProgress(App.store.getString(finishStatusId));
        }
        store = new ConversationManager(this);
        // displayNicknameKey, dtrKey and defaultBuffer are read here, so a subclass must assign
        // them before calling open. When no value is stored, connected defaults to true.
        connected = AppEnvironment.settingsStore.getBoolean(displayNicknameKey, App.TRUE).booleanValue();
        // Registering makes ChannelFactory offer unknown connection keys to this session's
        // openRecord.
        AppScreens.pluginList.addElement(this);
        // Needs dtrKey and defaultBuffer to be set already, like the read of displayNicknameKey
        // above.
        bufferBytes = AppEnvironment.settingsStore.getInteger(dtrKey, new Integer(defaultBuffer)).intValue() * 1024;
    }

    /**
     * open must have run first, because store and sessionState are dereferenced with no null
     * check. The cached record is closed first, and a failure while closing is ignored.
     */
    public void disconnect() {
        if (cachedRecord != null) {
            try {
                MainMidlet.getInstance().connections.closeConnection(cachedRecord);
                // Nulled only after the close succeeds, so a failed close leaves the reference
                // set.
                cachedRecord = null;
            } catch (Exception ignored) {
            }
        }
        store.releaseRefs();
        store = null;
        sessionState.release();
        // contacts is null when the roster was never opened through getStore.
        if (contacts != null) {
            contacts.dispose();
        }
        contacts = null;
        sessionState = null;
        userJid = null;
        nickname = null;
        oconIpsKey = null;
        historyKey = null;
        historyDefault = null;
        pending = null;
        listeners = null;
    }

    public final String getHistoryKey() {
        return AppEnvironment.settingsStore.getString(historyKey,
                historyDefault);
    }

    /**
     * The same short value is stored as the screen's errorCode and passed to navigateTo as the
     * action.
     */
    public final void setDetailState(short connectionList) {
        ((DetailScreen) Navigator.loadScreen(detailScreenId)).errorCode = connectionList;
        MainMidlet.getInstance().registry.navigateTo(connectionList, detailScreenId);
    }

    public final void setRestoreState(short str) {
        ((RestoreForm) Navigator.loadScreen(restoreScreenId)).errorCode = str;
        MainMidlet.getInstance().registry.navigateTo(str, restoreScreenId);
    }

    public ServiceList getStore() throws Exception {
        if (contacts == null) {
            contacts = openStore();
        }
        return contacts;
    }

    /**
     * errorCode gets complete_flag. When a message is given, an IMPLICIT list calls
     * UserListScreen.setActive and then loads the screen again, so hasRecords is set on the
     * instance now held for chatScreenId; any other list type gets hasRecords false. With a null
     * message, hasRecords keeps its old value.
     */
    public final void setChatState(short action, short complete_flag, MessageContainer ctrl) throws Exception {
        UserListScreen ci;
        ci = (UserListScreen) Navigator.loadScreen(chatScreenId);
        ci.errorCode = complete_flag;
        if (ctrl != null) {
            if (ci.listType == List.IMPLICIT) {
                UserListScreen.setActive(true, this);
                ci = (UserListScreen) Navigator.loadScreen(chatScreenId);
                ci.hasRecords = true;
            } else {
                ci.hasRecords = false;
            }
        }
        ci.message = ctrl;
        ci.allowBottom = true;
        MainMidlet.getInstance().registry.navigateTo(action, chatScreenId);
    }

    public final void setPreferencesId(short formId) throws Exception {
        ((PreferencesForm) Navigator.loadScreen(preferencesScreenId)).formId = formId;
        MainMidlet.getInstance().registry.navigateTo(formId, preferencesScreenId);
    }

    /**
     * Opens the contacts connection, looks up the roster entry, and returns without an update when
     * the entry is missing or its priority is -1. The fifth argument is the inverse of the kcprKey
     * setting, so it is true when that setting is false or absent.
     */
    public final void sendToStore(String contact, BackgroundTask2 state, boolean rebuild, boolean refreshFlag) throws Exception {
        Contact entry;
        VCardViewScreen stats;
        entry = null;
        stats = null;
        try {
            stats = (VCardViewScreen) MainMidlet.getInstance().connections.getConnection(
                    AppScreens.CONTACTS_KEY, -1, true, -1);
            entry = getStore().findEntry(contact);
            if (entry == null || entry.priority == -1) {
                return;
            }
            stats.updateItem(recordIndex, entry.priority, null, state,
                    AppEnvironment.settingsStore.getBoolean(kcprKey, App.FALSE).booleanValue() ? false : true,
                    rebuild);
            return;
        } finally {
            // The refresh and sync run whenever the connection was obtained and refreshFlag is
            // set, including after the early return above; if the connection was never opened,
            // nothing in this block runs.
            if (stats != null) {
                MainMidlet.getInstance().connections.closeConnection(stats);
                if (refreshFlag) {
                    getStore().refreshEntries(state, false);
                    getStore().syncEntries(state);
                }
            }
        }
    }

    /**
     * Runs the view query once, then scans the rows until the first one whose column 0 equals
     * contact and whose column 1 equals getSessionId. It returns that row's result index, or -1.
     * For example, rows ("a","s1") and ("a","s2") with a session id of "s2" give the result index
     * of the second row.
     */
    public final int findRecordIndex(String contact) throws Exception {
        int i, index;
        index = -1;
        if (cachedRecord == null) {
            cachedRecord = (MessageBox)
                    MainMidlet.getInstance().connections.getConnection(storeName, -1, true, -1);
        }
        cachedRecord.getBlackListView().executeOnce((BackgroundTask2) null);
        for (i = 0; i < cachedRecord.getBlackListView().getCount() && index == -1; i++) {
            if (cachedRecord.getBlackListView().getFormatter(i).get(0).equals(contact)
                    && cachedRecord.getBlackListView().getFormatter(i).get(1).equals(getSessionId())) {
                index = cachedRecord.getBlackListView().getResultIndex(i);
            }
        }
        return index;
    }

    /**
     * Collects column 0 of every row whose column 1 is this session's id, in view order, and keeps
     * duplicates.
     */
    public final StringList loadContacts() throws Exception {
        StringList contacts;
        contacts = new StringList();
        if (cachedRecord == null) {
            cachedRecord = (MessageBox)
                    MainMidlet.getInstance().connections.getConnection(storeName, -1, true, -1);
        }
        cachedRecord.getBlackListView().executeOnce((BackgroundTask2) null);
        for (int i = 0; i < cachedRecord.getBlackListView().getCount(); i++) {
            if (cachedRecord.getBlackListView().getFormatter(i).get(1).equals(getSessionId())) {
                contacts.add(cachedRecord.getBlackListView().getFormatter(i).get(0));
            }
        }
        return contacts;
    }

    public void resetState() {
        lastStatus = null;
        lastMessage = null;
    }

    /**
     * Returns null unless hasStatus is set. Otherwise it joins string 12002 and a line separator
     * with string 1054 when source is true, or string 1055 when it is false.
     */
    public String getStatusText(boolean source) throws Exception {
        String ctrl;
        ctrl = null;
        if (hasStatus) {
            ctrl = App.store.getString((short) 12002);
        }
        if (ctrl != null) {
            if (source) {
                ctrl = ctrl
                        + App.lineSeparator
                        + App.store.getString((short) 1054);
            } else {
                ctrl = ctrl
                        + App.lineSeparator
                        + App.store.getString((short) 1055);
            }
        }
        return ctrl;
    }

    /**
     * Does nothing unless hasStatus is set. Otherwise it calls setConnectedState with state -1,
     * skipSave true and clearPending false.
     */
    public final void sendPendingMessages() throws Exception {
        if (hasStatus) {
            setConnectedState((short) -1, true, false);
        }
    }

    public final void setConnected(boolean value) throws Exception {
        connected = value;
        // The roster is rebuilt right away so that it reflects the new flag; this opens the roster
        // if it is not open yet.
        getStore().rebuild(true);
    }

    /**
     * Substring search: returns MAP_PRIMARY when source contains any key of incomingCounts,
     * otherwise MAP_SECONDARY when it contains any key of outgoingCounts, otherwise -1. For
     * example, with "room" in incomingCounts, "room@host" gives 0. Both maps must have been
     * assigned by a subclass, and an empty-string key matches every source.
     */
    public final int countMatches(String source) {
        Enumeration entries;
        int i;
        i = -1;
        entries = incomingCounts.keys();
        while (entries.hasMoreElements()) {
            if (source.indexOf((String) entries.nextElement()) != -1) {
                i = MAP_PRIMARY;
                break;
            }
        }
        if (i == -1) {
            entries = outgoingCounts.keys();
            while (entries.hasMoreElements()) {
                if (source.indexOf((String) entries.nextElement()) != -1) {
                    i = MAP_SECONDARY;
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Increment: an absent key becomes 1, and a present key goes up by one. Decrement: an absent
     * key is left alone, a count of 1 removes the key so countMatches stops matching it, and any
     * other count goes down by one. A key is therefore present only while its count is at least 1.
     */
    public final void adjustCount(String sourceKey, boolean increment, int mapType) {
        Integer v;
        Hashtable m;
        if (mapType == MAP_PRIMARY) {
            m = incomingCounts;
        } else {
            m = outgoingCounts;
        }
        v = (Integer) m.get(sourceKey);
        if (increment) {
            if (v == null) {
                m.put(sourceKey, new Integer(1));
            } else {
                m.put(sourceKey, new Integer(v.intValue() + 1));
            }
            return;
        }
        if (v == null) {
            return;
        }
        if (v.intValue() == 1) {
            m.remove(sourceKey);
        } else {
            m.put(sourceKey, new Integer(v.intValue() - 1));
        }
    }

    public void onEnter(BackgroundTask2 descriptor) throws Exception {
        UserListScreen p;
        // Reads the chat page from the page cache, not through Navigator.loadScreen, and reloads
        // it.
        p = (UserListScreen) MainMidlet.getInstance().cache.getPage(chatScreenId);
        p.reload();
    }

    // The names the chat screens (ThreadScreen, ContactHandler, MessageEditForm) call these members by.
    public final String keyOf(String s) {
        return formatNick(s);
    }

    public final String resolveName(String s) {
        return formatStatus(s);
    }

    public final String resourceOf(String s) {
        return formatSubject(s);
    }

    public final int indexOfIgnored(String contact) throws Exception {
        return findRecordIndex(contact);
    }

    public final ServiceList getRoster() throws Exception {
        return getStore();
    }

    public final String getUserId() {
        return getHistoryKey();
    }

    public final String getAccount() {
        return getSessionId();
    }

    /**
     * The aliases from here down call their hook with the same arguments in the same order.
     */
    public final void addSelectedItem(String contact, BackgroundTask2 state, boolean rebuild, boolean refreshFlag) throws Exception {
        sendToStore(contact, state, rebuild, refreshFlag);
    }

    public final void updateState(boolean available, boolean dnd) throws Exception {
        onOnlineChange(available, dnd);
    }

    public final void openWindow(StringList toList, boolean requestAck, boolean isGroup, short status, short priority, int expires,
                                 String tz, boolean saveFlag, boolean refreshFlag, boolean force, boolean notify) throws Exception {
        sendMessageTo(toList, requestAck, isGroup, status, priority, expires, tz, saveFlag, refreshFlag, force, notify);
    }

    public final void openChat(short oldIndex, short newIndex, boolean reset, boolean add) throws Exception {
        onSubstate(oldIndex, newIndex, reset, add);
    }

    public final void onMessageSaved(SelectionHolder msg) {
        handleMessage(msg);
    }

    public final void openComposer(boolean incoming, SelectionHolder msg, StringList sessionName2, boolean pending2, short notifyLevel,
                                   short focus) throws Exception {
        notifyMessage(incoming, msg, sessionName2, pending2, notifyLevel, focus);
    }
}
