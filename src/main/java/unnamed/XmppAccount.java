/*
 * Runs one XMPP (Jabber) chat account on top of AbstractChatSession: it fills in the account's
 * settings keys, screen ids and store names, builds its screens by id, and turns user actions into
 * CommandMessage objects sent through its ImSession. Going the other way, the stream reader calls
 * the report overloads at the end, which hand off to handlers that show alerts, redraw lists and
 * update the roster and the two transfer maps. The constructor creates the connection. Login paths
 * call configureConnection before connecting, and disconnect closes the connection and sets it to
 * null, after which configureConnection builds a new one. All settings are read live from
 * AppEnvironment.settingsStore, so edits take effect on the next call that reads them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * The instance fields hold the live session state: the connection, the roster, the transfer maps
 * and the reconnect state. Most of the static fields are settings-store key names and default
 * values, assigned in the static block below.
 */
public final class XmppAccount extends AbstractChatSession
{
    public static String passwordKey;
    /**
     * Default returned when no password is stored. configureConnection treats this value together
     * with the default identifier as an account that was never set up, and login commands send it
     * as-is if no password was saved.
     */
    public static String maskedPassword = "*******";
    public static String domainKey;
    /**
     * Default XMPP domain. getSessionId, getJidWithResource and the login commands append it after
     * "@".
     */
    public static String defaultDomain = "jabber.org";
    public static String hostKey;
    /**
     * Default server host. The full (direct) session connects to it when no host is stored, and
     * getDisplayName shows it.
     */
    public static String defaultHost = "jabber.org";
    public static String portKey;
    /**
     * Set to 5222 in the static block, the standard XMPP client port. Only the full session reads
     * it; the light session takes its port from the http-polling setting, with 80 as the default.
     */
    public static Integer defaultPort;
    public static String retriesKey;
    /**
     * Set to 3 in the static block. It is the retry count passed to the full session's sendMessage
     * when no value is stored.
     */
    public static Integer defaultRetries;
    public static String inactivityDetectorKey;
    public static String autoReconnectKey;
    public static String sendFileStatusKey;
    public static Integer defaultTimeout;
    public static String fileTransferModeKey;
    public static String fileTransferSpjiKey;
    public static String httpPollingUrlKey;
    public static String httpPollingHostKey;
    public static String httpPollingPortKey;
    public static String httpPollingRetriesKey;
    public static String httpPollingUiKey;
    public static String httpPollingPasswordKey;
    public static String httpPollingAmKey;
    public static String httpPollingDlKey;
    public static String httpPollingUseKey;
    public static String gtalkAccountKey;
    public static String gtalkSignInUrlKey = "xmpp-gtalk-signin-url";
    public static String sslKey;
    public static Integer defaultRetryDelay;
    public boolean active;
    /**
     * Built by createConnection, set to null by disconnect. Most methods dereference it without a
     * check, so they need a live connection; onTick checks for null, and configureConnection
     * creates one when it is missing.
     */
    public ImSession connection;
    /**
     * Devices keyed by JID. addEntry fills it, notifyPresence changes the kind of an entry, and
     * resetSession, resetState and disconnect empty it.
     */
    public BluetoothDeviceList roster;
    public boolean notifyEnabled;
    public String resource;
    /**
     * Either onlineState or -1, depending on the last setReconnecting call.
     */
    public int currentState;
    /**
     * The constructor sets this to 5. setReconnecting(true) copies it into currentState.
     */
    public int onlineState;
    // Screen the account settings screen returns to after an account operation (its own id).
    public short activeConnection;
    /**
     * Both transfer maps are keyed by ConnectionInfo.host, so a second entry for the same host
     * replaces the first. addEntry fills them, and resetSession, clearSessionData and disconnect
     * empty them.
     */
    private Hashtable transfersOut;
    private Hashtable transfersIn;
    /**
     * Only the broadcast path of sendMessageTo writes this, storing the status value that was
     * sent.
     */
    public int chatId;
    /**
     * Only the broadcast path of sendMessageTo writes this, storing the message text that was
     * sent.
     */
    public String displayName;
    /**
     * Codes compared by the report handlers: MODE_* by postNotice, KIND_* by notifyPresence,
     * NOTICE_* by updateContactStatus and ATTR_* by addEntry. Codes in different groups share
     * values, so a code only means something inside its own group.
     */
    public static int MODE_ONLINE;
    public static int MODE_OFFLINE;
    public static int KIND_CHAT;
    public static int KIND_GROUP;
    public static int NOTICE_ERROR;
    public static int NOTICE_INFO;
    public static int NOTICE_WARN;
    public static int NOTICE_FAILED;
    public static int NOTICE_PEER;
    public static int NOTICE_PEER_ALT;
    public static int ATTR_TEXT;
    public static int ATTR_ENTRY;
    public static int ATTR_IRC;
    public static int ATTR_PEER;

    static {
        // Settings-store key names. The http-polling keys are read only when the connection is a
        // light session, and the ssl key only when it is a full session.
        passwordKey = "im-xmpp-user-password";
        domainKey = "im-xmpp-domain";
        hostKey = "im-xmpp-host-name";
        portKey = "im-xmpp-host-port-number";
        defaultPort = new Integer(5222);
        retriesKey = "im-xmpp-host-nb-retries";
        defaultRetries = new Integer(3);
        inactivityDetectorKey = "im-xmpp-net-inactivity-detector";
        autoReconnectKey = "im-xmpp-automatic-reconnection";
        sendFileStatusKey = "im-xmpp-send-file-transfer-status";
        defaultTimeout = new Integer(30);
        // The mode stored under this key picks the transfer behaviour. 0 turns file transfer off,
        // 1 (the default) uses transfersOut, and 2 uses transfersIn plus the URL stored under the
        // spji key.
        fileTransferModeKey = "xmpp-ft-s";
        fileTransferSpjiKey = "xmpp-ft-spji";
        httpPollingUrlKey = "xmpp-http-polling-url";
        httpPollingHostKey = "xmpp-http-polling-hn";
        httpPollingPortKey = "xmpp-http-polling-pn";
        httpPollingRetriesKey = "xmpp-http-polling-nbr";
        httpPollingUiKey = "xmpp-http-polling-ui";
        httpPollingPasswordKey = "xmpp-http-polling-upwd";
        httpPollingAmKey = "xmpp-http-polling-am";
        httpPollingDlKey = "xmpp-http-polling-dl";
        httpPollingUseKey = "xmpp-http-polling-use";
        gtalkAccountKey = "xmpp-is-gtalk-account";
        sslKey = "xmpp-use-ssl";
        defaultRetryDelay = new Integer(10);
        MODE_ONLINE = 0;
        MODE_OFFLINE = 1;
        KIND_CHAT = 0;
        KIND_GROUP = 1;
        NOTICE_ERROR = 0;
        NOTICE_INFO = 1;
        NOTICE_WARN = 2;
        NOTICE_FAILED = 3;
        NOTICE_PEER = 4;
        NOTICE_PEER_ALT = 5;
        ATTR_TEXT = 0;
        ATTR_ENTRY = 1;
        ATTR_IRC = 2;
        ATTR_PEER = 3;
    }

    /**
     * Builds a screen for an id that the constructor assigned: 703 is the chat list, 704 the
     * thread, 705 preferences, 706 the account, 707 selection, 710 to 712 the detail views, 713
     * item actions, 714 the entry list, 720 bookmarks, 721 restore and 722 the blocked-user list.
     * Any other id gives null, and the caller has to handle that.
     */
    public final Page createPage(final short id) throws Exception {
        switch (id) {
            case 704: {
                return new ThreadScreen(this);
            }
            case 710: {
                return new DetailScreen(this, (short)710, (short)12267, DetailScreen.MODE_MAIN);
            }
            case 705: {
                return new PreferencesForm(this);
            }
            case 714: {
                return new EntryListForm((short)714, this, true);
            }
            case 711: {
                return new DetailScreen(this, (short)711, (short)12305, DetailScreen.MODE_EDIT2);
            }
            case 712: {
                return new DetailScreen(this, (short)712, (short)12306, DetailScreen.MODE_VIEW);
            }
            case 720: {
                return new ConfigScreen(this);
            }
            case 713: {
                return new ItemActionScreen(this);
            }
            case 722: {
                return new BlockedUserForm(this);
            }
            case 721: {
                // 551 is the value the constructor gives mainScreenId, so the restore form returns
                // to the main screen.
                return new RestoreForm((short)721, (short)551, this);
            }
            case 703: {
                int b;
                // Setting absent means true, so UserListScreen gets 2 unless the user turned the option
                // off.
                if (AppEnvironment.settingsStore.getBoolean(this.rmusmKey, App.TRUE).booleanValue()) {
                    b = 2;
                }
                else {
                    b = 3;
                }
                return new UserListScreen(this, b);
            }
            case 706: {
                return new AccountSettingsScreen(this);
            }
            case 707: {
                return new SelectionScreen(this);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Opens the message box backing a store name. "blacklist_xmpp" (the value of storeName) opens
     * the pending type and contactStoreName ("chatrooms_xmpp") opens the archive type. Any other
     * name gives null, and a null name throws NullPointerException from equals.
     */
    public final RecordQuery openRecord(final String s) throws RecordStoreException {
        if (s.equals("blacklist_xmpp")) {
            return new MessageBox(MessageBox.TYPE_PENDING, "blacklist_xmpp");
        }
        if (s.equals(this.contactStoreName)) {
            return new MessageBox(MessageBox.TYPE_ARCHIVE, this.contactStoreName);
        }
        return null;
    }

    /**
     * When alertOnly is set, this only shows the alert and leaves the session as it is. Otherwise it tears
     * the session down and then either asks the user or reconnects at once.
     */
    public final void handleDisconnect(final BackgroundTask2 backgroundTask2, final String detail, final boolean alertOnly) throws Exception {
        ((UserListScreen)Navigator.loadScreen(this.chatScreenId)).refresh(null, true);
        if (alertOnly) {
            MainMidlet.getInstance().registry.runAlert(backgroundTask2, (short)(-1), null, detail, false, false, false, true);
            return;
        }
        // The session is torn down before any dialog is shown, so it is already closed whichever
        // answer the user gives. Here the timer is stopped last, after the store session is
        // closed.
        this.sessionState.leave(backgroundTask2, false);
        this.connection.run(true, false);
        this.store.closeSession(backgroundTask2, false, true, false, false);
        this.connection.stopTimer();
        // Starts as true so that, with auto-reconnect on, control goes straight to onStateChange
        // without asking the user.
        boolean reconnect = true;
        // With auto-reconnect off, the user decides. For example, a detail of "timeout" shows "IO
        // Err(timeout)", and reconnect becomes the dialog's result.
        if (!AppEnvironment.settingsStore.getBoolean(XmppAccount.autoReconnectKey, new Boolean(false))) {
            String string = "IO Err";
            if (detail != null) {
                string = String.valueOf(string) + "(" + detail + ")";
            }
            final ConfirmDialog confirmDialog = (ConfirmDialog)Navigator.loadScreen((short)513);
            reconnect = MainMidlet.getInstance().registry.runBackgroundProcess(backgroundTask2, (short)(-1), null, confirmDialog, string, null, true, true, true);
        }
        else {
            this.connection.getSession().started = true;
        }
        // Reconnecting reruns configureConnection and the login command, with the main screen as
        // both the origin and the destination.
        if (reconnect) {
            this.onStateChange(this.mainScreenId, this.mainScreenId);
        }
    }

    // Maps an XMPP error code to its localized description.
    private static String describeError(final String s) {
        // A null code gives null, and reportError then leaves out the description part. A numeric
        // code with no case gives "". A non-numeric code makes Integer.parseInt throw
        // NumberFormatException, which propagates to the caller. For example, "404" returns the
        // localized string for that code.
        String text = null;
        if (s != null) {
            switch (Integer.parseInt(s)) {
                case 302: {
                    text = App.store.getString((short)12398);
                    break;
                }
                case 400: {
                    text = App.store.getString((short)12399);
                    break;
                }
                case 401: {
                    text = App.store.getString((short)12400);
                    break;
                }
                case 402: {
                    text = App.store.getString((short)12401);
                    break;
                }
                case 403: {
                    text = App.store.getString((short)12402);
                    break;
                }
                case 404: {
                    text = App.store.getString((short)12403);
                    break;
                }
                case 405: {
                    text = App.store.getString((short)12404);
                    break;
                }
                case 406: {
                    text = App.store.getString((short)12405);
                    break;
                }
                case 407: {
                    text = App.store.getString((short)12406);
                    break;
                }
                case 408: {
                    text = App.store.getString((short)12407);
                    break;
                }
                case 409: {
                    text = App.store.getString((short)12408);
                    break;
                }
                case 500: {
                    text = App.store.getString((short)12409);
                    break;
                }
                case 501: {
                    text = App.store.getString((short)12410);
                    break;
                }
                case 502: {
                    text = App.store.getString((short)12411);
                    break;
                }
                case 503: {
                    text = App.store.getString((short)12412);
                    break;
                }
                case 504: {
                    text = App.store.getString((short)12413);
                    break;
                }
                case 510: {
                    text = App.store.getString((short)12414);
                    break;
                }
                case 511: {
                    text = App.store.getString((short)12415);
                    break;
                }
                default: {
                    text = "";
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Builds the alert text as s4, then "[s]", then "[description](s2)", then "[s3]", skipping
     * each part whose input is null, and puts localized string 12066 in front. For example, s4 "x"
     * with s2 "404" and the other parts null gives the prefix, then "x[<404 text>](404)", and then
     * ":"+s5 if s5 is given.
     */
    public final void reportError(final BackgroundTask2 backgroundTask2, final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final short n) throws Exception {
        ((UserListScreen)Navigator.loadScreen(this.chatScreenId)).refresh(null, true);
        final String describeError = describeError(s2);
        String string = "";
        if (s4 != null) {
            string = String.valueOf(string) + s4;
        }
        if (s != null) {
            string = String.valueOf(string) + "[" + s + "]";
        }
        // describeError returns "" for an unknown numeric code, so that case still adds
        // "[](code)". Only a null s2 skips this part.
        if (describeError != null) {
            string = String.valueOf(string) + "[" + describeError + "](" + s2 + ")";
        }
        if (s3 != null) {
            string = String.valueOf(string) + "[" + s3 + "]";
        }
        String concat = String.valueOf(App.store.getString((short)12066)) + string;
        if (s5 != null) {
            concat = String.valueOf(concat) + ":" + s5;
        }
        // The alert is shown when b is false, or when the account's saose setting is on. With b
        // true and the setting absent or off, nothing is shown. n is the screen the alert leads
        // back to.
        if (AppEnvironment.settingsStore.getBoolean(this.saoseKey, App.FALSE) || !b) {
            MainMidlet.getInstance().registry.runAlert(backgroundTask2, n, null, concat, false, false, false, true);
        }
    }

    /**
     * If b is true, the connection is being retried. The code shows timed alert 507, sets
     * hasStatus, reschedules, shows the session state and deactivates the connection. Otherwise it
     * pauses the connection, reports the error to the main screen and sends a TYPE_CONNECT command
     * carrying false.
     */
    public final void retryConnection(final BackgroundTask2 backgroundTask2, final boolean b, final String string, final String string2, final String s) throws Exception {
        if (b) {
            MainMidlet.getInstance().registry.runAlertNotify(backgroundTask2, (short)(-1), null, (TimedAlert)Navigator.loadScreen((short)507), null, false, null, false, false, false, false);
            this.hasStatus = true;
            this.connection.scheduleReconnect();
            this.sessionState.show(backgroundTask2);
            this.connection.deactivate();
            return;
        }
        this.connection.pause();
        this.reportError(backgroundTask2, null, string, string2, s, false, App.store.getString((short)12026), this.mainScreenId);
        this.setConnectedState(this.mainScreenId, false, false);
    }

    /**
     * The timer is stopped before disconnecting, so it cannot fire against a half-reset session.
     * The socket of a direct session is closed (before the screens are told, so the reader stops
     * at once), and the next login opens a new one. Both the roster and the transfer maps are emptied.
     */
    public final void resetSession(final BackgroundTask2 backgroundTask2, final boolean b) throws Exception {
        this.connection.stopTimer();
        // The second argument is true only for a full (direct) session, so a light session is
        // stopped without it.
        this.connection.run(true, this.connection.mode == ImSession.SESSION_TYPE_FULL);
        this.sessionState.leave(backgroundTask2, b);
        this.store.closeSession(backgroundTask2, b, true, false, false);
        // The roster is emptied and then refreshed, so its screen shows the empty list at once.
        this.roster.clearItems(true);
        this.roster.refresh(backgroundTask2);
        this.transfersOut.clear();
        this.transfersIn.clear();
    }

    /**
     * n is MODE_ONLINE or another value. Success (b) shows timed alert 514 for online or 515
     * otherwise. Failure reports the error text with localized string 12030.
     */
    public final void postNotice(final int n, final BackgroundTask2 backgroundTask2, final boolean b, final String s, final String s2, final String s3) throws Exception {
        this.connection.pause();
        if (b) {
            int n2;
            if (n == XmppAccount.MODE_ONLINE) {
                n2 = 514;
            }
            else {
                n2 = 515;
            }
            MainMidlet.getInstance().registry.runAlertNotify(backgroundTask2, (short)(-1), null, (TimedAlert)Navigator.loadScreen((short)n2), null, false, null, true, false, false, false);
        }
        else {
            this.reportError(backgroundTask2, null, s, s2, s3, false, App.store.getString((short)12030), (short)(-1));
        }
        // Going online ends with a TYPE_CONNECT(false) command. Any other mode stops the
        // connection and leaves the session state.
        if (n == XmppAccount.MODE_ONLINE) {
            this.setConnectedState(this.mainScreenId, false, false);
            return;
        }
        this.connection.run(true, true);
        this.sessionState.leave(backgroundTask2, false);
    }

    /**
     * s is the JID that the notice concerns. It is shown as " [s]" in either the alert or the
     * error text, and it is also used to look up the roster entry.
     */
    public final void notifyPresence(final int n, final BackgroundTask2 backgroundTask2, final String s, final boolean b, final String text, final String concat, final String s2) throws Exception {
        if (b) {
            int n2;
            if (n == XmppAccount.KIND_CHAT) {
                n2 = 527;
            }
            else {
                n2 = 528;
            }
            MainMidlet.getInstance().registry.runAlertNotify(backgroundTask2, (short)(-1), null, (TimedAlert)Navigator.loadScreen((short)n2), " [" + s + "]", true, null, true, false, false, false);
        }
        else {
            this.reportError(backgroundTask2, null, text, concat, s2, false, String.valueOf(App.store.getString((short)12030)) + ":" + " [" + s + "]", (short)(-1));
        }
        final DeviceInfo device;
        if ((device = (DeviceInfo)this.roster.findByKey(s)) != null) {
            // Only a successful KIND_CHAT notice marks the device active. A failure, or any
            // KIND_GROUP notice, clears its type and marks it idle. If the JID is not in the
            // roster, nothing changes and nothing is redrawn.
            if (b && n != XmppAccount.KIND_GROUP) {
                device.kind = DeviceInfo.STATE_ACTIVE;
            }
            else {
                device.type = null;
                device.kind = DeviceInfo.STATE_IDLE;
            }
            this.roster.refresh(backgroundTask2);
        }
    }

    /**
     * In a light session, the reconnect state is cleared before the notice is processed. When s
     * (an error code) is given, the alert text is built from a localized prefix chosen by n, the
     * text, the code's description and "(Type:s2)".
     */
    public final void updateContactStatus(final int n, final String s, final String s2, final BackgroundTask2 backgroundTask2, final String text, final boolean b, final String s3, final String s4, final boolean b2) throws Exception {
        if (this.connection.mode == ImSession.SESSION_TYPE_LIGHT) {
            this.setReconnecting(false);
        }
        // For example, NOTICE_WARN with text "room@x", s "403" and s2 "cancel" gives prefix 12043,
        // then "room@x[<403 text>](403)(Type:cancel)".
        if (s != null) {
            String concat = "";
            if (n == XmppAccount.NOTICE_ERROR) {
                if (b) {
                    concat = App.store.getString((short)12044);
                }
                else {
                    concat = App.store.getString((short)12039);
                }
            }
            else if (n == XmppAccount.NOTICE_INFO) {
                concat = App.store.getString((short)12042);
            }
            else if (n == XmppAccount.NOTICE_WARN) {
                concat = App.store.getString((short)12043);
            }
            else if (n == XmppAccount.NOTICE_PEER) {
                if (b2) {
                    concat = String.valueOf(concat) + App.store.getString((short)12452);
                }
                else {
                    concat = String.valueOf(concat) + App.store.getString((short)12453);
                }
                if (s4 != null) {
                    concat = String.valueOf(concat) + ":" + s4;
                }
                if (s3 != null) {
                    concat = String.valueOf(concat) + " [" + s3 + "]";
                }
            }
            else if (n == XmppAccount.NOTICE_PEER_ALT) {
                concat = String.valueOf(concat) + App.store.getString((short)12454);
            }
            String text2 = String.valueOf(concat) + text;
            if (s != null) {
                text2 = String.valueOf(text2) + "[" + describeError(s) + "]" + "(" + s + ")";
            }
            if (s2 != null) {
                text2 = String.valueOf(text2) + "(Type:" + s2 + ")";
            }
            // The alert returns to the edit detail screen by default. NOTICE_PEER returns to the
            // main screen and NOTICE_PEER_ALT to the entry list.
            short detailEditId = this.detailEditId;
            if (n == XmppAccount.NOTICE_PEER) {
                detailEditId = this.mainScreenId;
            }
            else if (n == XmppAccount.NOTICE_PEER_ALT) {
                detailEditId = this.entryListScreenId;
            }
            this.reportError(backgroundTask2, null, null, null, null, false, text2, detailEditId);
            // For NOTICE_ERROR, the room entry named by text is looked up. It is removed if it was
            // just created or if the code is "400". Otherwise its edited and archived flags are
            // cleared and it stays in the list.
            if (n == XmppAccount.NOTICE_ERROR) {
                final MessageContainer byKey2;
                if ((byKey2 = this.store.findField(text, null, MessageContainer.TYPE_NORMAL)) != null) {
                    if (byKey2.created || s.equals("400")) {
                        this.store.fieldList.removeItem(byKey2);
                    }
                    byKey2.edited = false;
                    byKey2.archived = false;
                    ((EntryListForm)Navigator.loadScreen(this.entryListScreenId)).refreshPage(backgroundTask2);
                }
            }
            return;
        }
        // Without an error code, NOTICE_ERROR only redraws the entry list and NOTICE_FAILED shows
        // timed alert 517. The other codes do nothing.
        if (n == XmppAccount.NOTICE_ERROR) {
            ((EntryListForm)Navigator.loadScreen(this.entryListScreenId)).refreshPage(backgroundTask2);
            return;
        }
        if (n == XmppAccount.NOTICE_FAILED) {
            MainMidlet.getInstance().registry.runAlertNotify(backgroundTask2, (short)(-1), null, (TimedAlert)Navigator.loadScreen((short)517), null, false, null, false, false, false, false);
        }
    }

    /**
     * ATTR_TEXT with type "text" or "irc" records a channel name. ATTR_ENTRY adds a roster device
     * only if its key is not already present, so duplicates are skipped. ATTR_IRC files a valid
     * ConnectionInfo into the incoming map (b) or the outgoing map by host. ATTR_PEER is ignored.
     */
    public final void addEntry(final int n, final String s, final String s2, final BackgroundTask2 backgroundTask2, final ConnectionInfo contactInfo, final boolean b) throws Exception {
        // An ATTR_TEXT code with any other type value, or with a null type, falls through and
        // changes nothing. lastStatus is later sent by onSubstate.
        if (n == XmppAccount.ATTR_TEXT && s2 != null) {
            if (s2.equals("text")) {
                this.lastStatus = s;
                return;
            }
            if (s2.equals("irc")) {
                this.lastMessage = s;
                return;
            }
        }
        else if (n == XmppAccount.ATTR_ENTRY) {
            if (this.roster.findByKey(s) == null) {
                this.roster.items2.addElement(new DeviceInfo(s));
                this.roster.refresh(backgroundTask2);
                return;
            }
        }
        else if (n == XmppAccount.ATTR_IRC && contactInfo.isValid()) {
            if (b) {
                this.transfersIn.put(contactInfo.host, contactInfo);
                return;
            }
            this.transfersOut.put(contactInfo.host, contactInfo);
        }
    }

    /**
     * Only shows timed alert 518. It does not change any session state.
     */
    public static void notifyConnected(final BackgroundTask2 backgroundTask2) throws Exception {
        MainMidlet.getInstance().registry.runAlertNotify(backgroundTask2, (short)(-1), null, (TimedAlert)Navigator.loadScreen((short)518), null, false, null, false, false, false, false);
    }

    /**
     * The notice is shown only when pendingReconnect was set. The flag is cleared before the
     * alert, so a second call shows nothing until the flag is set again.
     */
    public final void flushPendingNotice(final BackgroundTask2 backgroundTask2) throws Exception {
        int pending = 0;
        String noticePrefix = null;
        if (this.pendingReconnect) {
            noticePrefix = String.valueOf(App.lineSeparator) + App.store.getString((short)12051);
            this.pendingReconnect = false;
            pending = 1;
        }
        if (pending == 1) {
            MainMidlet.getInstance().registry.runAlertNotify(backgroundTask2, (short)(-1), null, (TimedAlert)Navigator.loadScreen((short)516), noticePrefix, true, null, false, false, false, false);
        }
    }

    /**
     * pendingRetry is copied from the gtalk-account setting by configureConnection. When it is
     * set, a roster request goes out before the superclass handles entry.
     */
    public final void onEnter(final BackgroundTask2 backgroundTask2) throws Exception {
        if (this.connection.pendingRetry) {
            this.onOnlineChange(false, false);
        }
        super.onEnter(backgroundTask2);
    }

    /**
     * For example, s "closed" gives localized string 12054 + ":closed". The alert has no return
     * screen (-1).
     */
    public final void reportWarning(final BackgroundTask2 backgroundTask2, final String s) throws Exception {
        String text = App.store.getString((short)12054);
        if (s != null) {
            text = String.valueOf(text) + ":" + s;
        }
        this.reportError(backgroundTask2, null, null, null, null, false, text, (short)(-1));
    }

    public final void onTick() throws Exception {
        if (this.connection != null && this.connection.getPacketSender() != null) {
            MainMidlet.getInstance().cache.resolveForm(this.connection.getPacketSender());
        }
    }

    /**
     * Opened lazily. On the first open, every contact's subscription is reset to SUB_OFF with no
     * request pending, so presence starts from nothing. The inner getStore call only returns the
     * list that was just assigned, and later calls return the cached list.
     */
    public final ServiceList getStore() throws Exception {
        if (this.contacts == null) {
            this.contacts = this.openStore();
            final ServiceList store = this.getStore();
            for (int i = 0; i < store.size(); ++i) {
                store.getEntry(i).subscription = Contact.SUB_OFF;
                store.getEntry(i).subscriptionPending = false;
            }
        }
        return this.contacts;
    }

    /**
     * Throws only when both the identifier and the password are still at their defaults; setting
     * either one is enough to pass. This runs before any connect, so an unset account stops before
     * a connection is made.
     */
    private void configureConnection() throws Exception {
        final String loginValue = AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault);
        final String loginValue2 = AppEnvironment.settingsStore.getString(XmppAccount.passwordKey, XmppAccount.maskedPassword);
        if (loginValue.equals(this.historyDefault) && loginValue2.equals(XmppAccount.maskedPassword)) {
            throw new Exception(App.store.getString((short)12059));
        }
        if (this.connection == null) {
            this.createConnection(null);
        }
        this.connection.pendingRetry = AppEnvironment.settingsStore.getBoolean(XmppAccount.gtalkAccountKey, new Boolean(false));
        // The full session gets the host, port, identifier, password, SSL flag and retries. The
        // light session gets the http-polling host, port (default 80), URL, am value (default
        // HttpRequest.EMPTY), ui value, password, retries (default 3) and the resource.
        if (this.connection.mode == ImSession.SESSION_TYPE_FULL) {
            this.connection.sendMessage(AppEnvironment.settingsStore.getString(XmppAccount.hostKey, XmppAccount.defaultHost), AppEnvironment.settingsStore.getInteger(XmppAccount.portKey, XmppAccount.defaultPort).intValue(), loginValue, AppEnvironment.settingsStore.getString(XmppAccount.passwordKey, XmppAccount.maskedPassword), AppEnvironment.settingsStore.getBoolean(XmppAccount.sslKey, new Boolean(false)).booleanValue(), AppEnvironment.settingsStore.getInteger(XmppAccount.retriesKey, XmppAccount.defaultRetries).intValue());
        }
        else {
            String default1;
            if ((default1 = AppEnvironment.settingsStore.getString(XmppAccount.httpPollingAmKey, null)) == null) {
                default1 = HttpRequest.EMPTY;
            }
            this.connection.sendBackgroundMessage(AppEnvironment.settingsStore.getString(XmppAccount.httpPollingHostKey, null), AppEnvironment.settingsStore.getInteger(XmppAccount.httpPollingPortKey, new Integer(80)).intValue(), AppEnvironment.settingsStore.getString(XmppAccount.httpPollingUrlKey, null), default1, AppEnvironment.settingsStore.getString(XmppAccount.httpPollingUiKey, null), AppEnvironment.settingsStore.getString(XmppAccount.httpPollingPasswordKey, null), AppEnvironment.settingsStore.getInteger(XmppAccount.httpPollingRetriesKey, new Integer(3)).intValue(), this.resource);
        }
        // setReconnecting(true) comes after activate, so the reconnect rescheduling it triggers
        // sees an active connection.
        this.connection.activate();
        this.setReconnecting(true);
    }

    /**
     * Login. Any exception from configureConnection propagates before the connect. The command
     * carries the identifier, password, domain and MODE_ON for a full session, or MODE_OFF for a
     * light one. n and n2 are the origin and destination screens.
     */
    public final void onStateChange(final short n, final short n2) throws Exception {
        this.configureConnection();
        int subscription = CommandMessage.MODE_ON;
        if (this.connection.mode != ImSession.SESSION_TYPE_FULL) {
            subscription = CommandMessage.MODE_OFF;
        }
        this.connection.connectWithProgress(true, App.store.getString((short)12218), App.store.getString((short)12032), (short)12499, n, n2, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_NONE, new Object[] { AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault), AppEnvironment.settingsStore.getString(XmppAccount.passwordKey, XmppAccount.maskedPassword), AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain), new Integer(subscription) }));
    }

    /**
     * Sends the same credentials as onStateChange, but with TYPE_SESSION_CLOSE and RESULT_RETRY
     * for a full session or RESULT_OK for a light one. The progress screen both starts and ends at
     * n.
     */
    public final void saveAndConnect(final short n) throws Exception {
        this.configureConnection();
        int subscription = CommandMessage.RESULT_RETRY;
        if (this.connection.mode != ImSession.SESSION_TYPE_FULL) {
            subscription = CommandMessage.RESULT_OK;
        }
        this.connection.connectWithProgress(true, App.store.getString((short)12229), App.store.getString((short)12034), (short)12499, n, n, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_SESSION_CLOSE, new Object[] { AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault), AppEnvironment.settingsStore.getString(XmppAccount.passwordKey, XmppAccount.maskedPassword), AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain), new Integer(subscription) }));
    }

    /**
     * Does not call configureConnection, so it needs a live connection. It sends the domain and
     * the full JID, including the resource.
     */
    public final void applySettings(final short n) throws Exception {
        this.connection.connectWithProgress(true, App.store.getString((short)12233), App.store.getString((short)12035), (short)12499, n, n, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_SESSION_DATA, new Object[] { AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain), this.getJidWithResource(true) }));
    }

    /**
     * Navigates before sending. The last two strings go into the command in the order s4, then s3.
     */
    public final void openAccountWithLogin(final short n, final short n2, final String s, final String s2, final String s3, final String s4) throws Exception {
        MainMidlet.getInstance().registry.navigateTo(n, n2);
        this.connection.connectWithProgress(true, App.store.getString((short)12240), App.store.getString((short)12441), (short)12499, n2, n2, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_CONTACT_RESULT, new Object[] { this.getSessionId(), s, s2, s4, s3 }));
    }

    public final void openAccount(final short n, final short n2, final String s, final String s2) throws Exception {
        MainMidlet.getInstance().registry.navigateTo(n, n2);
        this.connection.connectWithProgress(true, App.store.getString((short)12241), App.store.getString((short)12442), (short)12499, n2, n2, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_GATEWAY_UNREGISTER, new Object[] { this.getSessionId(), s, s2 }));
    }

    /**
     * Sends the identifier from getHistoryKey() together with the stored password, using
     * TYPE_SESSION_RESULT.
     */
    public final void testSettings(final short n) throws Exception {
        this.connection.connectWithProgress(true, App.store.getString((short)12230), App.store.getString((short)12036), (short)12499, n, n, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_SESSION_RESULT, new Object[] { this.getHistoryKey(), AppEnvironment.settingsStore.getString(XmppAccount.passwordKey, XmppAccount.maskedPassword) }));
    }

    /**
     * b true forces the connect flag to false. Otherwise b2 is used. For example, (true, true)
     * gives false and (false, true) gives true. The command carries b itself.
     */
    public final void setConnectedState(final short n, final boolean b, final boolean b2) throws Exception {
        boolean connectFlag = b2;
        if (b) {
            connectFlag = false;
        }
        this.connection.connect(connectFlag, null, new CommandMessage(CommandMessage.TYPE_CONNECT, new Object[] { new Boolean(b) }), true);
    }

    /**
     * Builds the contact list on the contacts connection's vCard view at recordIndex (the profile
     * slot). Unknown entries are filtered out, and sessionState draws the rows.
     */
    public final ServiceList openStore() throws Exception {
        final VCardViewScreen vCardViewScreen = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.CONTACTS_KEY, -1, true, -1);
        final ServiceList store = new ServiceList(null, null, AppScreens.CONTACTS_KEY);
        store.filterUnknown = true;
        store.attach(vCardViewScreen.getVCardView(this.recordIndex));
        store.renderer = this.sessionState;
        store.refreshView(null, true);
        return store;
    }

    /**
     * Empties the maps and counters but keeps them allocated, so the account can be used again.
     * disconnect, by contrast, sets the counters to null.
     */
    public final void resetState() {
        super.resetState();
        this.transfersIn.clear();
        this.transfersOut.clear();
        this.roster.clearItems(true);
        this.incomingCounts.clear();
        this.outgoingCounts.clear();
    }

    /**
     * The user part of a JID, as formatText.
     */
    public final String decorate(final String s) {
        return ImSession.getLocalPart(s);
    }

    public final String getSessionId() {
        return String.valueOf(AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault)) + "@" + AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain);
    }

    /**
     * Builds a TYPE_DISCONNECT command. A targeted send carries the list's recipients. A broadcast
     * carries null recipients, so list may then be null, and it records status and message in
     * chatId and displayName.
     */
    public final void sendMessageTo(final StringList list, final boolean dispose, final boolean broadcast, final short n, final short n2, final int status, String message, final boolean b, final boolean b2, final boolean b3, final boolean queued) throws Exception {
        if (message != null && message.length() == 0) {
            message = "";
        }
        try {
            CommandMessage commandMessage;
            if (!broadcast) {
                commandMessage = new CommandMessage(CommandMessage.TYPE_DISCONNECT, new Object[] { this.getSessionId(), list.toArray(), new Integer(status), message });
            }
            else {
                commandMessage = new CommandMessage(CommandMessage.TYPE_DISCONNECT, new Object[] { this.getSessionId(), null, new Integer(status), message });
                this.chatId = status;
                this.displayName = message;
            }
            // When not queued, the code navigates and connects. When queued, it goes through
            // sendPacket with both flags false and no navigation.
            if (!queued) {
                MainMidlet.getInstance().registry.navigateTo(n, n2);
                this.connection.connect(true, null, commandMessage, true);
            }
            else {
                this.sendPacket(commandMessage, false, !queued);
            }
        }
        finally {
            // Runs even when building or sending throws, so a list the caller asked to dispose is
            // released in every case.
            if (dispose && list != null) {
                list.dispose();
            }
        }
    }

    public final void onListChanged(final StringList list, final short n, final short n2) throws Exception {
        try {
            // The first argument is the bare JID (getJidWithResource(false)). sessionState is
            // passed as the listener, and the list is not disposed here.
            final CommandMessage commandMessage = new CommandMessage(CommandMessage.TYPE_GROUP_ERROR, new Object[] { this.getJidWithResource(false), this.getSessionId(), list.toArray() });
            MainMidlet.getInstance().registry.navigateTo(n, n2);
            this.connection.connect(true, this.sessionState, commandMessage, true);
            return;
        }
        catch (Throwable e) {
            throw e;
        }
    }

    public final void notifyMessage(final boolean b, final SelectionHolder message, final StringList list, final boolean dispose, final short n, final short n2) throws Exception {
        // This path attaches the message to the store's owner field and sends it as
        // TYPE_SEND_PRESENCE with no navigation. It returns before the try block.
        if (b) {
            message.threadInfo = this.store.ownerField;
            this.sessionState.setPending(message);
            this.connection.connect(false, this.sessionState, new CommandMessage(CommandMessage.TYPE_SEND_PRESENCE, new Object[] { this.getSessionId(), list.toArray(), message }), true);
            return;
        }
        CommandMessage commandMessage = null;
        try {
            // 1 sends the packet directly, 0 goes through a progress session
            int direct = 0;
            this.sessionState.setPending(message);
            // TYPE_SENT and TYPE_DRAFT go only to the first list entry. TYPE_INBOX goes to the
            // whole list.
            if (message.type == SelectionHolder.TYPE_SENT) {
                commandMessage = new CommandMessage(CommandMessage.TYPE_ERROR, new Object[] { this.getSessionId(), list.get(0), message });
                direct = 1;
            }
            else if (message.type == SelectionHolder.TYPE_DRAFT) {
                final MessageContainer chat = message.threadInfo;
                String sender = this.getSessionId();
                // A room with a nickname sends under that nickname. Otherwise the bare JID is
                // used.
                if (chat.nickname != null) {
                    sender = chat.nickname;
                }
                commandMessage = new CommandMessage(CommandMessage.TYPE_PRESENCE_CHANGE, new Object[] { sender, list.get(0), message });
                direct = 1;
            }
            else if (message.type == SelectionHolder.TYPE_INBOX) {
                commandMessage = new CommandMessage(CommandMessage.TYPE_SEND_PRESENCE, new Object[] { this.getSessionId(), list.toArray(), message });
                direct = 1;
            }
            else if (message.type == SelectionHolder.TYPE_FAILED) {
                // A file cannot be sent while the connection is reconnecting. The pending message
                // is cleared first, so the session state does not keep a message that was never
                // sent.
                if (this.connection.reconnecting) {
                    this.sessionState.setPending((SelectionHolder)null);
                    throw new Exception(App.store.getString((short)12045));
                }
                // The command carries the file name, MIME type, byte length, bytes and the return
                // screen n2.
                commandMessage = new CommandMessage(CommandMessage.TYPE_CANCEL, new Object[] { this.getSessionId(), list.toArray(), message.file.fileName, message.file.mimeType, new Integer(message.file.data.length), message.file.data, new Short(n2) });
                direct = 0;
            }
            else if (message.type == SelectionHolder.TYPE_OUTBOX) {
                ByteArrayOutputStream stream = null;
                try {
                    stream = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(stream);
                    // The attachments are serialized into a byte array and sent under the
                    // ImSession vCard file and stream names. The stream is closed in the finally
                    // block even if writeState throws.
                    FormState.writeState(message.attachments, out);
                    final byte[] bytes = stream.toByteArray();
                    commandMessage = new CommandMessage(CommandMessage.TYPE_CANCEL, new Object[] { this.getSessionId(), list.toArray(), ImSession.vcardFile, ImSession.vcardStream, new Integer(bytes.length), bytes, new Short(n2) });
                    direct = 0;
                }
                finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            }
            if (direct == 0) {
                this.connection.connectWithProgress(true, App.store.getString((short)12220), App.store.getString((short)12006), (short)12499, n, n2, (short)503, this.sessionState, commandMessage);
            }
            else {
                // SENT and DRAFT messages are marked complete and cleared before the send. An
                // INBOX message stays pending.
                if (message.type == SelectionHolder.TYPE_SENT || message.type == SelectionHolder.TYPE_DRAFT) {
                    this.sessionState.onComplete(null);
                    this.sessionState.setPending((SelectionHolder)null);
                }
                MainMidlet.getInstance().registry.navigateTo(n, n2);
                this.connection.connect(true, this.sessionState, commandMessage, true);
            }
        }
        finally {
            if (dispose) {
                list.dispose();
            }
        }
    }

    public final void onListItems(final StringList list, final boolean dispose, final int state, final short n, final short n2) throws Exception {
        try {
            // The flag is true only for Contact.APPROVED. Every other state sends false.
            final CommandMessage commandMessage = new CommandMessage(CommandMessage.TYPE_PING, new Object[] { this.getSessionId(), list.toArray(), new Boolean(state == Contact.APPROVED) });
            MainMidlet.getInstance().registry.navigateTo(n, n2);
            this.connection.connect(true, null, commandMessage, true);
        }
        finally {
            if (dispose) {
                list.dispose();
            }
        }
    }

    /**
     * With a list, names[i] stays null for ids not in the store. Without one, a single-element
     * list is built from jid and name, and dispose is forced because this method owns that
     * list.
     */
    public final void joinRoom(StringList list, boolean dispose, final String jid, final String name, final int requestLevel, final short fromId, final short toId) throws Exception {
        try {
            String[] names;
            if (list != null) {
                names = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    final Contact contact;
                    // Only ids found in the store get a display name.
                    if ((contact = super.getStore().findEntry(list.get(i))) != null) {
                        names[i] = contact.displayName;
                    }
                }
            }
            else {
                (list = new StringList()).add(jid);
                (names = new String[1])[0] = name;
                dispose = true;
            }
            // Default level is LEVEL_HIGH. REQUEST_DETAILED lowers it to LEVEL_MEDIUM while the
            // acoc setting is on (absent counts as on), and REQUEST_CAPABILITIES gives LEVEL_LOW.
            int infoLevel = CommandMessage.LEVEL_HIGH;
            if (requestLevel == AbstractChatSession.REQUEST_DETAILED) {
                if (AppEnvironment.settingsStore.getBoolean(this.acocKey, App.TRUE)) {
                    infoLevel = CommandMessage.LEVEL_MEDIUM;
                }
            }
            else if (requestLevel == AbstractChatSession.REQUEST_CAPABILITIES) {
                infoLevel = CommandMessage.LEVEL_LOW;
            }
            final CommandMessage commandMessage = new CommandMessage(CommandMessage.TYPE_AUTH_RESULT, new Object[] { this.getSessionId(), list.toArray(), names, new Integer(infoLevel) });
            MainMidlet.getInstance().registry.navigateTo(fromId, toId);
            this.connection.connect(true, null, commandMessage, true);
        }
        finally {
            if (dispose) {
                list.dispose();
            }
        }
    }

    /**
     * Writes the bare JID into the profile view at recordIndex, passing the view's current item
     * count as the position, and closes the connection to the view. Then, if a status exists, it
     * sends TYPE_CONNECT(false) with the connect flag true.
     */
    public final void returnTo(final short n) throws Exception {
        final VCardViewScreen vCardViewScreen;
        (vCardViewScreen = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1)).updateItem(this.recordIndex, vCardViewScreen.getItemCount(null), String.valueOf(AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault)) + "@" + AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain), null, false, true);
        MainMidlet.getInstance().connections.closeConnection(vCardViewScreen);
        if (this.hasStatus) {
            this.setConnectedState(n, false, true);
        }
    }

    public final void handleMessage(final SelectionHolder message) {
        message.sender = AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault);
    }

    /**
     * b2 redraws the chat list and is also sent in the roster request. b becomes the connect flag
     * passed to sendPacket.
     */
    public final void onOnlineChange(final boolean b, final boolean b2) throws Exception {
        if (b2) {
            ((UserListScreen)Navigator.loadScreen(this.chatScreenId)).refresh(null, false);
        }
        this.sendPacket(new CommandMessage(CommandMessage.TYPE_ROSTER_REQUEST, new Object[] { this.getSessionId(), new Boolean(b2) }), b, false);
    }

    /**
     * In a light session, reconnect is armed first. b2 false asks ImSession.infoService for the
     * list, using lastStatus as the only element. b2 true asks for the transfer state of the
     * configured host.
     */
    public final void onSubstate(final short n, final short n2, final boolean b, final boolean b2) throws Exception {
        if (this.connection.mode == ImSession.SESSION_TYPE_LIGHT) {
            this.setReconnecting(true);
        }
        CommandMessage commandMessage;
        if (!b2) {
            final StringList list = new StringList();
            list.add(this.lastStatus);
            commandMessage = new CommandMessage(CommandMessage.TYPE_LIST_RESULT, new Object[] { this.getSessionId(), ImSession.infoService, list });
        }
        else {
            commandMessage = new CommandMessage(CommandMessage.TYPE_TRANSFER_STATE, new Object[] { this.getSessionId(), AppEnvironment.settingsStore.getString(XmppAccount.hostKey, XmppAccount.defaultHost), new Boolean(b2), ImSession.listServiceOnConnect });
        }
        if (b) {
            this.connection.connectWithProgress(true, App.store.getString((short)12226), App.store.getString((short)12015), (short)12499, n, n2, (short)(-1), null, commandMessage);
            return;
        }
        // This is reached only when b is false, so the packet is sent with both flags false.
        this.sendPacket(commandMessage, b, false);
    }

    /**
     * Sends without a listener. All report-driven packets and queued sends go through here.
     */
    public final void sendPacket(final CommandMessage commandMessage, final boolean b, final boolean b2) throws Exception {
        this.connection.connect(b, null, commandMessage, b2);
    }

    /**
     * Dispatches on the contact action code. ADD, UPDATE and REMOVE clear the archived flag.
     * SUBSCRIBE sets it, and the other codes leave it unchanged.
     */
    public final void onMessageIndex(final int n, final MessageContainer entry, final short n2, final short n3, final boolean b, final boolean b2, final StringList list, final int n4) throws Exception {
        if (n != AbstractChatSession.CONTACT_ADD && n != AbstractChatSession.CONTACT_UPDATE && n != AbstractChatSession.CONTACT_REMOVE) {
            if (n == AbstractChatSession.CONTACT_SUBSCRIBE) {
                entry.archived = true;
                String s2 = this.getSessionId();
                if (entry.nickname != null) {
                    s2 = entry.nickname;
                }
                if (this.connection.mode == ImSession.SESSION_TYPE_LIGHT) {
                    this.setReconnecting(true);
                }
                MainMidlet.getInstance().registry.navigateTo(n2, n3);
                // The last flag is FALSE when n4 is AUTHORIZE. The ADD path below sends TRUE in
                // that case.
                this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_SESSION_OPEN, new Object[] { s2, entry.id, entry.nickname, (n4 == AbstractChatSession.AUTHORIZE) ? App.FALSE : App.TRUE }), true);
                return;
            }
            if (n == AbstractChatSession.CONTACT_MOVE) {
                MainMidlet.getInstance().registry.navigateTo(n2, n3);
                this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_TRANSFER_PROGRESS, new Object[] { this.getSessionId(), list.toArray(), entry.id, entry.description }), true);
                // MOVE and GROUP_ACTION dispose the list themselves after sending, so the caller
                // must not use it again.
                list.dispose();
                return;
            }
            if (n == AbstractChatSession.CONTACT_UNSUBSCRIBE) {
                String sessionId = this.getSessionId();
                if (entry.nickname != null) {
                    sessionId = entry.nickname;
                }
                this.connection.connectWithProgress(true, App.store.getString((short)12235), App.store.getString((short)12021), (short)12499, n2, n3, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_GROUP_DONE, new Object[] { sessionId, entry.id, entry.nickname }));
                return;
            }
            if (n == AbstractChatSession.CONTACT_GROUP_ACTION) {
                MainMidlet.getInstance().registry.navigateTo(n2, n3);
                this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_ROOM_KICK, new Object[] { this.getSessionId(), list.toArray(), entry.id, new Integer(n), null }), true);
                list.dispose();
            }
        }
        else {
            entry.archived = false;
            if (this.connection.mode == ImSession.SESSION_TYPE_LIGHT) {
                this.setReconnecting(true);
            }
            String s = this.getSessionId();
            if (entry.nickname != null) {
                s = entry.nickname;
            }
            // REMOVE sends at once, with no progress screen and no navigation. UPDATE, and any
            // other code in this group except ADD, goes through a progress screen.
            if (n == AbstractChatSession.CONTACT_REMOVE) {
                this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_GROUP_REMOVE, new Object[] { s, entry.id }), true);
            }
            else {
                if (n != AbstractChatSession.CONTACT_ADD) {
                    this.connection.connectWithProgress(true, App.store.getString((short)12234), App.store.getString((short)12020), (short)12499, n2, n3, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_GROUP_OP, new Object[] { s, entry.id, entry.description, entry.nickname }));
                    return;
                }
                entry.archived = false;
                // Sent as 0 when b is true and 1 when it is false.
                int b3 = 0;
                if (!b) {
                    b3 = 1;
                }
                this.connection.connectWithProgress(true, App.store.getString((short)12224), App.store.getString((short)12013), (short)12499, n2, n3, (short)(-1), null, new CommandMessage(CommandMessage.TYPE_ROSTER_RESULT, new Object[] { s, entry.id, entry.description, entry.historyLimit, entry.nickname, new Integer(b3), new Boolean(b2), (n4 == AbstractChatSession.AUTHORIZE) ? App.TRUE : App.FALSE }));
            }
        }
    }

    public final void onFormState(final int n, final short n2, final short n3, final FormState formState, final StringList list, final boolean b) throws Exception {
        // Each kind navigates and then sends. Only MSG_ROSTER_SYNC uses the list, disposing it
        // when b is set, and an unknown kind does nothing.
        if (n == AbstractChatSession.MSG_ROSTER_FETCH) {
            MainMidlet.getInstance().registry.navigateTo(n2, n3);
            this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_SESSION_ERROR, new Object[] { this.getSessionId(), formState }), true);
            return;
        }
        if (n == AbstractChatSession.MSG_ROSTER_SUBSCRIBE_ALL) {
            MainMidlet.getInstance().registry.navigateTo(n2, n3);
            this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_SESSION_STATE, new Object[] { this.getSessionId() }), true);
            return;
        }
        if (n == AbstractChatSession.MSG_ROSTER_SYNC) {
            MainMidlet.getInstance().registry.navigateTo(n2, n3);
            this.connection.connect(true, null, new CommandMessage(CommandMessage.TYPE_SESSION_CHANGE, new Object[] { this.getSessionId(), list.toArray() }), true);
            if (b) {
                list.dispose();
            }
        }
    }

    /**
     * n3 of -1 means block the key. Any other value opens that blacklist record instead. When a
     * status exists, the server gets the updated contact list, the block flag and
     * resource+blacklistSuffix before the local changes are made.
     */
    public final void onPairData(final short n, final short n2, final Pair contactStatus, final int n3, final boolean b) throws Exception {
        final Boolean off = App.FALSE;
        if (this.hasStatus) {
            final StringList textChannelList = super.loadContacts();
            if (contactStatus != null) {
                if (n3 == -1) {
                    textChannelList.add(contactStatus.key);
                }
                else {
                    textChannelList.removeAt(textChannelList.indexOf(contactStatus.key, 0));
                }
            }
            final CommandMessage commandMessage = new CommandMessage(CommandMessage.TYPE_SHOW_INFO, new Object[] { this.getSessionId(), textChannelList.toArray(), new Boolean(n3 == -1), contactStatus, new Integer(n3), String.valueOf(this.resource) + ImSession.blacklistSuffix, off });
            // The array is taken before the list is disposed, so the command keeps its contents.
            textChannelList.dispose();
            MainMidlet.getInstance().registry.navigateTo(n, n2);
            this.connection.connect(true, null, commandMessage, true);
        }
        if (n3 == -1 && contactStatus != null) {
            MessageBox.addToBlackList(this.storeName, contactStatus, null);
            if (b) {
                ((RestoreForm)Navigator.loadScreen(this.restoreScreenId)).refresh((BackgroundTask2)null, false);
            }
            // Offline, there is no server reply, so the code navigates straight to alert 9
            // (blocked) or 10 (opened).
            if (!this.hasStatus) {
                MainMidlet.getInstance().registry.navigateAlertTo(n, (short)9, n2);
            }
        }
        else if (contactStatus != null) {
            MessageBox.openMessage(this.storeName, n3, null);
            if (!this.hasStatus) {
                MainMidlet.getInstance().registry.navigateAlertTo(n, (short)10, n2);
            }
        }
        // With b set, the whole store is marked dirty and redrawn. Otherwise only the matching
        // contact is hidden.
        if (b) {
            this.getStore().markDirty();
            this.getStore().refresh2((BackgroundTask2)null);
            return;
        }
        final Contact entry;
        if ((entry = this.getStore().findEntry(contactStatus.key)) != null) {
            this.getStore().setVisibility(entry, false);
        }
    }

    public final String getServerName() throws Exception {
        return null;
    }

    /**
     * The user part of a JID.
     */
    public final String formatText(final String s) {
        return ImSession.getLocalPart(s);
    }

    /**
     * The bare JID (resource dropped).
     */
    public final String formatStatus(final String s) {
        return ImSession.stripResource(s);
    }

    /**
     * The nickname of a room occupant JID (its resource).
     */
    public final String formatNick(final String s) {
        return ImSession.getResource(s);
    }

    /**
     * The resource of a JID, as formatNick.
     */
    public final String formatSubject(final String s) {
        return ImSession.getResource(s);
    }

    /**
     * Assigns every key, screen id and store name before open(...) and createConnection run.
     * progressForm may be null, and each update is guarded.
     */
    public XmppAccount(final ProgressForm progressForm) throws Exception {
        this.active = true;
        this.roster = new BluetoothDeviceList();
        this.notifyEnabled = true;
        this.transfersOut = new Hashtable();
        this.transfersIn = new Hashtable();
        this.sessionIndex = AppScreens.TWO_INDEX;
        this.sessionName = App.store.getString((short)12169);
        this.incomingCounts = new Hashtable();
        this.outgoingCounts = new Hashtable();
        this.optionsTitleId = 12173;
        this.optionsHintId = 12174;
        this.autoSave = true;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.recordIndex = AbstractChatSession.VIEW_INDEX_PROFILE; // the "Jabber identifier:" slot of the contact editor
        this.historyKey = "im-xmpp-user-identifier";
        this.historyDefault = AppEnvironment.unknownValue;
        this.accountScreenId = 706;
        this.restoreScreenId = 721;
        this.recordListScreenId = 722;
        this.saoseKey = "im-xmpp-saose";
        this.kcprKey = "im-xmpp-kcpr";
        this.acocKey = "im-xmpp-acoc";
        this.aicocKey = "im-xmpp-aicoc";
        this.ipsKey = "im-xmpp-ips";
        this.dpdKey = "im-xmpp-dpd";
        this.crihKey = "im-xmpp-crih";
        this.nkhistKey = "im-xmpp-nkhist";
        this.ircihKey = "im-xmpp-ircih";
        this.serverListKey = "im-xmpp-gwih";
        this.socksListKey = "im-xmpp-ftpx";
        this.pmhKey = "im-xmpp-pmh";
        this.ipmhKey = "im-xmpp-ipmh";
        this.dtrKey = "im-xmpp-dtr";
        this.lpmpKey = "im-xmpp-lpmp";
        this.defaultBuffer = 1;
        this.sessionCount = 50;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.chatScreenId = 703;
        this.threadScreenId = 704;
        this.preferencesScreenId = 705;
        this.mainScreenId = 551;
        this.accountScreenId = 706;
        this.selectionScreenId = 707;
        this.activeConnection = this.accountScreenId;
        this.detailScreenId = 710;
        this.detailEditId = 711;
        this.detailViewId = 712;
        this.itemActionScreenId = 713;
        this.entryListScreenId = 714;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.bookmarkScreenId = 720;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.notifyScKey = "ims-xmpp-revent-sc-notif";
        this.notifyDrKey = "ims-xmpp-revent-dr-notif";
        this.notifyScCrKey = "ims-xmpp-revent-sc-notif-cr";
        this.notifyDrCrKey = "ims-xmpp-revent-dr-notif-cr";
        this.notifyDaKey = "ims-xmpp-revent-da-notif";
        this.notifySndKey = "ims-xmpp-revent-snd-notif";
        this.notifyVibKey = "ims-xmpp-revent-vib-notif";
        this.notifyFbltKey = "ims-xmpp-revent-fblt-notif";
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.oconIpsKey = "ims-xmpp-ocon-ips";
        this.oconIpstKey = "ims-xmpp-ocon-ipst";
        this.ukcntIpsKey = "ims-xmpp-ukcnt-ips";
        this.somocKey = "ims-xmpp-somoc";
        this.mmchKey = "ims-xmpp-mmch";
        this.ncKey = "ims-xmpp-nc";
        this.lstncKey = "ims-xmpp-lstnc";
        this.displayNicknameKey = "im-xmpp-display-nickname";
        this.rmusmKey = "im-xmpp-rmusm";
        this.onlineState = 5;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.storeName = "blacklist_xmpp";
        this.contactStoreName = "chatrooms_xmpp";
        this.open(progressForm, (short)12472, (short)12473);
        // chatrooms refers to the same object as the store that open just filled.
        this.chatrooms = this.store;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        if (progressForm != null) {
            progressForm.updateProgress(App.store.getString((short)12474));
        }
        this.createConnection(progressForm);
        // The resource is the application version, so getJidWithResource(true) gives
        // id@domain/<version>.
        this.resource = MainMidlet.getInstance().appVersion;
    }

    /**
     * A false or absent http-polling setting gives a full session with autoSave on. A true setting
     * gives a light session with autoSave off.
     */
    private final void createConnection(final ProgressForm progressForm) throws Exception {
        if (!AppEnvironment.settingsStore.getBoolean(XmppAccount.httpPollingUseKey, new Boolean(false))) {
            if (progressForm != null) {
                progressForm.updateProgress(App.store.getString((short)12469));
            }
            this.connection = new ImSession(this, progressForm, ImSession.SESSION_TYPE_FULL);
            this.autoSave = true;
            return;
        }
        if (progressForm != null) {
            progressForm.updateProgress(App.store.getString((short)12469));
        }
        this.connection = new ImSession(this, progressForm, ImSession.SESSION_TYPE_LIGHT);
        this.autoSave = false;
    }

    public static String getHost() {
        return AppEnvironment.settingsStore.getString(XmppAccount.hostKey, XmppAccount.defaultHost);
    }

    /**
     * Shows the configured server host, not the user's JID.
     */
    public final String getDisplayName() {
        return getHost();
    }

    // Arms or clears the reconnect state, then lets the connection reschedule.
    public final void setReconnecting(final boolean b) throws Exception {
        // For example, true sets currentState to 5 (the constructor's onlineState) and false sets
        // it to -1. reconnectAllowed mirrors b.
        if (b) {
            this.currentState = this.onlineState;
        }
        else {
            this.currentState = -1;
        }
        this.reconnectAllowed = b;
        this.connection.scheduleReconnect();
    }

    public final String getJidWithResource(final boolean b) {
        String concat = String.valueOf(AppEnvironment.settingsStore.getString(this.historyKey, this.historyDefault)) + "@" + AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain);
        if (b) {
            concat = String.valueOf(concat) + "/" + this.resource;
        }
        return concat;
    }

    public static boolean isSendFileStatus() {
        return AppEnvironment.settingsStore.getBoolean(XmppAccount.sendFileStatusKey, new Boolean(false));
    }

    public static boolean isFileTransferEnabled() {
        // Enabled unless the stored mode is 0. The default mode is 1.
        return AppEnvironment.settingsStore.getInteger(XmppAccount.fileTransferModeKey, new Integer(1)).intValue() != 0;
    }

    /**
     * Non-null only in mode 2, and even then only if the spji setting has a value.
     */
    public static String getFileTransferUrl() {
        String string = null;
        if (AppEnvironment.settingsStore.getInteger(XmppAccount.fileTransferModeKey, new Integer(1)).intValue() == 2) {
            string = AppEnvironment.settingsStore.getString(XmppAccount.fileTransferSpjiKey, null);
        }
        return string;
    }

    /**
     * Mode 1 uses transfersOut and throws with localized string 12521 when it is empty. Modes 0
     * and 2 return transfersIn, which may be empty.
     */
    public final Hashtable getTransferMap() throws Exception {
        if (AppEnvironment.settingsStore.getInteger(XmppAccount.fileTransferModeKey, new Integer(1)).intValue() == 1) {
            if (this.transfersOut.isEmpty()) {
                throw new Exception(App.store.getString((short)12521));
            }
            return this.transfersOut;
        }
        return this.transfersIn;
    }

    /**
     * Empties the maps and roster, sets the counters to null, closes the connection and sets it to
     * null, then lets the superclass finish.
     */
    public final void disconnect() {
        this.roster.clearItems(true);
        this.transfersOut.clear();
        this.transfersIn.clear();
        this.incomingCounts.clear();
        this.outgoingCounts.clear();
        this.incomingCounts = null;
        this.outgoingCounts = null;
        if (this.connection != null) {
            this.connection.close();
        }
        this.connection = null;
        super.disconnect();
    }

    // Names the XMPP stream reader (PacketReader) uses: its report(...) calls reach the methods above
    // by their parameter shapes, and its action codes are the codes those methods compare.
    // (Declared after the static block above, so these copy the values it assigned.)
    public static int ACTION_REGISTER = MODE_ONLINE, ACTION_UNREGISTER = MODE_OFFLINE;
    public static int ACTION_GATEWAY_REGISTER = KIND_CHAT, ACTION_GATEWAY_UNREGISTER = KIND_GROUP;
    /**
     * For example, ACTION_JOIN_ROOM is 0, the same value as NOTICE_ERROR, and ACTION_ADMIN_ROOM is
     * 5, the same as NOTICE_PEER_ALT.
     */
    public static int ACTION_JOIN_ROOM = NOTICE_ERROR, ACTION_CREATE_ROOM = NOTICE_INFO, ACTION_DELETE_ROOM = NOTICE_WARN,
            ACTION_ADMIN_ROOM = NOTICE_PEER_ALT;

    /**
     * The bare JID, identical to getSessionId.
     */
    public final String getLocalJid() {
        return this.getSessionId();
    }

    /**
     * Each report overload only forwards to one handler, keeping the argument order, so the reader
     * chooses the handler by the argument types it passes.
     */
    public final void report(final BackgroundTask2 task, final boolean b, final String s, final String s2, final String s3) throws Exception {
        this.retryConnection(task, b, s, s2, s3);
    }

    public final void report(final BackgroundTask2 task, final String s, final boolean b) throws Exception {
        this.handleDisconnect(task, s, b);
    }

    public final void report(final BackgroundTask2 task, final String s, final String s2, final String s3, final String s4, final boolean b, final String s5, final short n) throws Exception {
        this.reportError(task, s, s2, s3, s4, b, s5, n);
    }

    public final void report(final BackgroundTask2 task, final String s) throws Exception {
        this.reportWarning(task, s);
    }

    public final void report(final BackgroundTask2 task) throws Exception {
        this.flushPendingNotice(task);
    }

    public final void report(final int n, final BackgroundTask2 task, final boolean b, final String s, final String s2, final String s3) throws Exception {
        this.postNotice(n, task, b, s, s2, s3);
    }

    public final void report(final int n, final BackgroundTask2 task, final String s, final boolean b, final String s2, final String s3, final String s4) throws Exception {
        this.notifyPresence(n, task, s, b, s2, s3, s4);
    }

    public final void report(final int n, final String s, final String s2, final BackgroundTask2 task, final String s3, final boolean b, final String s4, final String s5, final boolean b2) throws Exception {
        this.updateContactStatus(n, s, s2, task, s3, b, s4, s5, b2);
    }

    public final void report(final CommandMessage commandMessage, final boolean b, final boolean b2) throws Exception {
        this.sendPacket(commandMessage, b, b2);
    }

    // Read by the protocol side (CommandMessage, JabberStreamHandler). silentMode: incoming requests
    // are announced without sound; nothing in the program turns it on. fileTransferAllowed: file
    // offers are considered at all (refused with "cancel" otherwise). chatrooms: the rooms list of
    // the session, its ConversationManager.
    // Set with the reconnect state (setReconnecting): PacketReader reads it for the light session.
    public boolean reconnectAllowed = false;
    public boolean silentMode = false;
    public boolean fileTransferAllowed = true;
    public ConversationManager chatrooms;
    /**
     * Incremented only by nextTransferId, so the first id handed out is 1.
     */
    private int transferId = 0;

    // A fresh number for each file-transfer stream id ("sid_bb_" + n).
    public final synchronized int nextTransferId() {
        return ++this.transferId;
    }
}
