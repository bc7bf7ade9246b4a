package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ImSession implements Stepper {

    public static int STATE_INVALID = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_CONNECTING = 1;
    public static int STATE_CONNECTED = 2;
    public static int STATE_ONLINE = 3;
    public static int STATE_SUSPENDED = 4;
    public static int STATE_CLOSED = 5;

    public static int MODE_NONE = -1;
    public static int MODE_DIRECT = 0;
    public static int MODE_PROXY = 1;
    public static int MODE_GATEWAY = 2;

    public static int BUFFER_SIZE = 4096;

    public static String registerKey = "id_register";
    public static String unregisterKey = "id_unregister";

    public static String gatewayRegisterKey = "id_gateway_register";
    public static String gatewayUnregisterKey1 = "id_gateway_unregister_1";
    public static String gatewayUnregisterKey2 = "id_gateway_unregister_2";

    public static String authenticationKey = "id_authentication";
    public static String setPasswordKey = "id_set_password";
    public static String bindSessionKey = "id_bind_session";
    public static String googleTalkSessionKey = "id_googletalk_session";
    public static String rosterOnConnectKey = "id_get_roster_on_connect";

    public static String infoService = "info_service";
    public static String listServiceOnConnect = "list_service_on_connect";
    public static String infoServiceOnConnect = "info_service_on_connect";
    public static String infoProxyService = "info_proxy_service";
    public static String infoUserDefinedProxyService = "info__user_defined_proxy_service";
    public static String listChatroom = "list_chatroom";
    public static String sendVcardProfile = "send_vcard_profile";
    public static String vcardProfileSearch = "vcard_profile_search";
    public static String vcardProfileImport = "vcard_profile_import";

    public static String offerSi = "offer_si";
    public static String openIbb = "open_ibb";
    public static String msgIbb = "msg_ibb";
    public static String closeIbb = "close_ibb";
    public static String initiateSbs = "initiate_sbs";
    public static String activateSbs = "activate_sbs";

    public static String joinChatroom = "join_chatroom";
    public static String createTemporaryChatroom = "create_tempory_chatroom";
    public static String deleteTemporaryChatroom = "delete_tempory_chatroom";
    public static String checkChatroom = "check_chatroom";
    public static String initGoogleTalkSession = "init_googletalk_session";
    public static String sidBbPrefix = "sid_bb_";

    public static String contactManagement = "contact_management";

    public static String setBlacklistActive = "set_blacklist_active";
    public static String setBlacklistDefault = "set_blacklist_default";
    public static String setBlacklist = "set_blacklist";
    public static String resetBlacklist = "resset_blacklist";

    public static String registerInfoOc = "q-register-info-oc";
    public static String registerInfoMan = "q-register-info-man";
    public static String requestServerInfo = "request-server-info";
    public static String sendJabberIdentifier = "send-jabber-identifier";
    public static String adminChatroom = "admin-chatroom";

    public static String conference = "conference";
    public static String search = "search";
    public static String proxy = "proxy";
    public static String gateway = "gateway";
    public static String vcardFile = "vcard.vcd";
    public static String vcardStream = "stream/vcard";
    public static String blacklistSuffix = "-blacklist";

    public static String ibbNamespace = "http://jabber.org/protocol/ibb";
    public static String bytestreamsNamespace = "http://jabber.org/protocol/bytestreams";
    public static String mucUserNamespace = "http://jabber.org/protocol/muc#user";
    public static String mucAdminNamespace = "http://jabber.org/protocol/muc#admin";

    public static int SESSION_TYPE_FULL = 0;

    public static int SESSION_TYPE_LIGHT = 1;
    public static int[] activeTypes = null;
    public static int[] defaultTypes = {CommandMessage.TYPE_ADD_ENTRY, CommandMessage.TYPE_NOTIFY, CommandMessage.TYPE_AUTH, CommandMessage.TYPE_UPDATE_ENTRY, CommandMessage.TYPE_SEND_MESSAGE, CommandMessage.TYPE_RENAME, CommandMessage.TYPE_RESEND,
            CommandMessage.TYPE_BATCH_UPDATE, CommandMessage.TYPE_SAVE_CHAT, CommandMessage.TYPE_FINISH_TRANSFER};
    public static short TASK_CONNECT = 0;
    public static short TASK_PING = 1;
    public ReceiveTask fullSession;
    public DetailForm fullStreamReader;
    public static String ENCODING = "UTF-8";
    public int mode;
    public boolean backgroundActive = false;
    public boolean pendingRetry = false;
    public boolean reconnecting = false;
    public XmppAccount account;
    /**
     * The same account as account, under the name the stream reader and writer use.
     */
    public XmppAccount settings;
    public boolean initialized = false;
    public ByteArrayInputStream inputBuffer;
    public boolean pendingStart = false;
    public Vector outbox = new Vector();
    private MobileConnection backgroundSession;
    private Vector pendingPackets = new Vector();
    private CommandMessage endPacket = new CommandMessage(CommandMessage.TYPE_SHOW_WARNING, null);
    private FileTransferSession presenceStore;
    private FileTransferSession rosterStore;

    public static String toPresenceString(int p) {
        String pStr = "";
        if (p == Contact.AVAILABLE)
            pStr = "chat";
        else if (p == Contact.PRESENCE_AWAY)
            pStr = "xa";
        else if (p == Contact.BUSY)
            pStr = "dnd";
        else if (p == Contact.INVISIBLE)
            pStr = "invisible";
        else if (p == Contact.ABSENT)
            pStr = "away";

        return pStr;
    }

    public static String stripResource(String jid) {
        String strippedJid;

        if (jid.indexOf('/') == -1)
            strippedJid = jid;
        else
            strippedJid = jid.substring(0, jid.indexOf('/'));

        return strippedJid;
    }

    public static String getLocalPart(String jid) {
        String local;

        if (jid.indexOf('@') == -1) {
            local = jid;
        } else
            local = jid.substring(0, jid.indexOf('@'));

        return local;
    }

    public static String getDomain(String jid) {
        String strippedJid;

        strippedJid = jid;
        if (strippedJid.indexOf('@') == -1)
            strippedJid = strippedJid;
        else
            strippedJid = strippedJid.substring(strippedJid.indexOf('@') + 1, strippedJid.length());

        String domain;

        if (strippedJid.indexOf('/') == -1)
            domain = strippedJid;
        else
            domain = strippedJid.substring(0, strippedJid.indexOf('/'));

        return domain;
    }

    public static String getResource(String jid) {
        String resource;

        if (jid.indexOf('/') == -1)
            resource = null;
        else
            resource = jid.substring(jid.indexOf('/') + 1, jid.length());

        if ((resource == null) && (getDomain(jid).equals("yahoo"))) {
            resource = "yahoo";
        }

        return resource;
    }

    public static boolean isAddress(String jabberId) {
        if (jabberId.indexOf("@") != -1) {
            return true;
        }
        return false;
    }

    public static int parseRosterSubscription(String sub) {
        int s;

        if (sub == null)
            s = Contact.SUB_OFF;
        else if (sub.equals("none"))
            s = Contact.SUB_OFF;
        else if (sub.equals("from"))
            s = Contact.SUB_FROM;
        else if (sub.equals("to"))
            s = Contact.SUB_TO;
        else if (sub.equals("remove"))
            s = Contact.SUB_REMOVE;
        else {
            s = Contact.SUB_BOTH;
        }

        return s;
    }

    public static boolean isSubscribe(String sub) {
        if (sub == null)
            return false;
        else if (sub.equals("subscribe"))
            return true;
        else if (sub.equals("unsubscribe")) {
            return false;
        }
        return false;
    }

    public static int parsePresence(String presence, String type) {
        int p = Contact.UNAVAILABLE;
        if (presence == null)
            p = Contact.AVAILABLE;
        else if (presence.equals("chat"))
            p = Contact.AVAILABLE;
        else if (presence.equals("xa"))
            p = Contact.PRESENCE_AWAY;
        else if (presence.equals("dnd"))
            p = Contact.BUSY;
        else if (presence.equals("away")) {
            p = Contact.ABSENT;
        }
        if ((type != null) && ((type.equals("unavailable")) || (type.equals("unsubscribed")) || (type.equals("error")))) {
            p = Contact.UNAVAILABLE;
        }
        return p;
    }

    private synchronized void addPacket(CommandMessage cm) {
        this.pendingPackets.addElement(cm);
    }

    // Moves the queued packets into the outbox.
    public final synchronized void fillOutbox() {
        this.outbox.removeAllElements();

        for (int ii = 0; ii < this.pendingPackets.size(); ii++)
            this.outbox.addElement(this.pendingPackets.elementAt(ii));
        this.pendingPackets.removeAllElements();
    }

    public final void pause() throws Exception {
        if (this.mode == SESSION_TYPE_FULL) {
            this.fullSession.buffer.setKeepOpen(true);
            this.initialized = false;
        } else {
            this.initialized = false;
            this.pendingStart = true;
        }
    }

    public final void run(boolean fullReset, boolean reset) throws Exception {
        if (this.mode == SESSION_TYPE_FULL) {
            this.fullStreamReader.open = false;
            this.fullSession.buffer.setKeepOpen(false);
            if (reset) {
                try {
                    this.fullSession.buffer.close3();
                } catch (IOException ignored) {
                }
            }
            if (fullReset) {
                this.fullSession.buffer.detach();
                this.fullSession.buffer.detachInputStream();
                this.fullSession.buffer.detachOutputStream();
                this.fullSession.buffer.setSharedFlag(false);
            }
        } else if (reset) {
            CommandMessage cm = new CommandMessage(CommandMessage.TYPE_CONNECT, new Object[]{App.FALSE});
            connect(false, null, cm, true);
        }
    }

    public final void connectWithProgress(boolean clearQueue, String secondaryText, String primaryText, short textId, short progressStart, short progressEnd, short progressStep, TaskListener listener, CommandMessage cm) throws Exception {
        if (this.mode == SESSION_TYPE_FULL) {
            this.fullSession.state = cm;
            this.fullSession.description = primaryText;
            this.fullSession.prefix = secondaryText;
            this.fullSession.closed2 = clearQueue;
            Event session = this.fullSession.watchdog;
            session.taskListener = listener;
            session.report(App.store.getString(textId), progressStart, progressEnd, null, progressStep, true, false);
        } else {
            this.backgroundSession.start("StartUI");

            if ((cm.type == CommandMessage.TYPE_ROSTER_RESULT) && ((Boolean) cm.data[6]).booleanValue()) {
                this.pendingStart = true;
            }
            this.backgroundSession.currentMessage = cm;
            this.backgroundSession.currentType = cm.type;
            this.backgroundSession.primaryText = primaryText;
            this.backgroundSession.secondaryText = secondaryText;
            this.backgroundSession.closed2 = clearQueue;
            Event session = this.backgroundSession.sender;
            session.taskListener = listener;
            session.report(App.store.getString(textId), progressStart, progressEnd, null, progressStep, true, false);
        }
    }

    public final ConnectionTask2 getSession() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullSession;
        }
        return this.backgroundSession;
    }

    public final Event getPacketSender() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullSession.watchdog;
        }
        return this.backgroundSession.sender;
    }

    public final void sendMessage(String body, int command, String threadId, String target, boolean turnMember, int id) {
        if (this.mode == SESSION_TYPE_FULL) {
            this.fullSession.configure(body, command, threadId, target, turnMember, id);
        }
    }

    public final void sendBackgroundMessage(String host, int port, String path, String auth, String user, String password, int retries, String agent) {
        if (this.mode == SESSION_TYPE_FULL) {
            return;
        }
        this.backgroundSession.sendMessage(host, port, path, auth, user, password, false, retries, agent);
    }

    public final void scheduleReconnect() throws Exception {
        if (this.mode == SESSION_TYPE_FULL) {
            if (!isStreamActive()) {
                Integer interval = AppEnvironment.settingsStore.getInteger(XmppAccount.inactivityDetectorKey, XmppAccount.defaultTimeout);
                if (interval.intValue() > 0) {
                    startTimer(interval.intValue() * 1000 * 60);
                } else
                    stopTimer();
            }
        } else if (this.account.currentState == -1)
            startTimer(AppEnvironment.settingsStore.getInteger(XmppAccount.httpPollingDlKey, XmppAccount.defaultRetryDelay).intValue() * 1000);
        else
            startTimer(this.account.currentState * 1000);
    }

    private boolean isStreamActive() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullSession.connection.active;
        }
        return this.backgroundSession.connection.active;
    }

    public final String getUserId() {
        if (this.mode == SESSION_TYPE_FULL) {
            return AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain);
        }
        return this.backgroundSession.userId;
    }

    public final InputStream getInputStream() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullStreamReader.buffer.inputStream;
        }
        return this.inputBuffer;
    }

    public final BackgroundTask2 getResponseTask() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullStreamReader.controller;
        }
        return this.backgroundSession.sender;
    }

    public final ResourceLoader getContactStore() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullStreamReader.content;
        }
        return this.backgroundSession.loader;
    }

    public final JabberStreamHandler getLogger() {
        if (this.mode == SESSION_TYPE_FULL) {
            return this.fullSession.connection;
        }
        return this.backgroundSession.connection;
    }

    public final void clearPendingStart() throws Exception {
        if (this.mode == SESSION_TYPE_LIGHT)
            this.pendingStart = false;
    }

    public final void connect(boolean queue, TaskListener listener, CommandMessage cm, boolean reconnect) throws Exception {
        if (this.mode == SESSION_TYPE_FULL) {
            getPacketSender().taskListener = listener;
            if (queue) {
                this.fullSession.state = cm;
                this.fullSession.watchdog.startThread();
            } else {
                this.fullSession.requests.put(Thread.currentThread(), cm);
                this.fullSession.watchdog.execute();
            }
        } else if (!reconnect)
            addPacket(cm);
        else {
            this.backgroundSession.start("StartBackground");

            this.backgroundSession.currentMessage = cm;
            this.backgroundSession.currentType = cm.type;
            this.backgroundSession.sender.taskListener = listener;
            if (!queue)
                this.backgroundSession.sender.execute();
            else
                this.backgroundSession.sender.executeQueued();
        }
    }

    public final void stopSettingsTask() throws Exception {
        if (this.mode == SESSION_TYPE_LIGHT) {
            this.account.setReconnecting(false);
        }
    }

    /**
     * XmppAccount's names. activate: a polling stream is being opened (checkReconnect polls while
     * backgroundActive; the reader clears it when the stream closes). deactivate: the login succeeded,
     * so polling leaves the reconnecting state and goes on at its set delay.
     */
    public final void activate() throws Exception {
        this.backgroundActive = true;
    }

    public final void deactivate() throws Exception {
        stopSettingsTask();
    }

    private void checkReconnect() throws Exception {
        if (this.mode == SESSION_TYPE_FULL) {
            if ((this.account.notifyEnabled) && (!isStreamActive())) {
                CommandMessage cm = new CommandMessage(CommandMessage.TYPE_TRANSFER_FAIL, null);
                connect(false, null, cm, true);
            }
        } else {
            if (!this.pendingStart)
                return;
            if (this.backgroundActive) {
                if ((isStreamActive()) || (this.backgroundSession.hasFlag("netIsInactive"))) {
                    this.account.setReconnecting(this.account.currentState != -1);
                } else {
                    this.backgroundSession.currentMessage = this.endPacket;
                    this.backgroundSession.currentType = this.endPacket.type;
                    this.backgroundSession.sender.executeQueued();
                }
            } else {
                stopTimer();
            }
        }
    }

    public ImSession(XmppAccount s, ProgressForm ps, int session) throws Exception {
        this.account = s;
        this.settings = s;
        this.mode = session;

        if (ps != null) {
            ps.updateProgress(null);
        }
        this.initialized = false;

        if (this.mode == SESSION_TYPE_FULL) {
            if (ps != null) {
                ps.updateProgress(App.store.getString((short) 12470));
            }
            this.fullSession = new ReceiveTask(this, ps, s.bufferBytes);
            if (ps != null) {
                ps.updateProgress(App.store.getString((short) 12471));
            }
            this.fullStreamReader = new DetailForm(this, this.fullSession.buffer, ps, s.bufferBytes);
        } else {
            if (ps != null) {
                ps.updateProgress(App.store.getString((short) 12470));
            }
            this.pendingPackets = new Vector();
            this.endPacket = new CommandMessage(CommandMessage.TYPE_SHOW_WARNING, null);
            this.outbox = new Vector();
            this.backgroundSession = new MobileConnection(this, ps, s.bufferBytes);
            if (ps != null) {
                ps.updateProgress(App.store.getString((short) 12471));
            }
            if (ps != null) {
                ps.updateProgress(null);
            }
        }
        this.initialized = true;
    }

    public final FileTransferSession getPresenceStore() {
        if (this.rosterStore == null) {
            this.rosterStore = new FileTransferSession(this.account, FileTransferSession.MODE_SEND);
        }
        return this.rosterStore;
    }

    public final FileTransferSession getRosterStore() {
        if (this.presenceStore == null) {
            this.presenceStore = new FileTransferSession(this.account, FileTransferSession.MODE_RECEIVE);
        }
        return this.presenceStore;
    }

    public final void run2(BackgroundTask2 ob) throws Exception {
        if (ob == this.pingTask) {
            checkReconnect();
        } else if (ob == this.dataTask) {
            this.dispatching = true;
            this.allowedPresenceTypes = null;
            this.blockedPresenceTypes = null;
            for (int ii = 0; ii < this.deferredPackets.size(); ii++) {
                try {
                    CommandMessage result = CommandMessage.handleCommand(this.account, (CommandMessage) this.deferredPackets.elementAt(ii), ob);
                    if (result != null)
                        this.account.sendPacket(result, false, false);
                } catch (Exception ee) {
                } finally {
                    ((CommandMessage) this.deferredPackets.elementAt(ii)).clear();
                }
            }
            this.deferredPackets.removeAllElements();
            clearPresenceFilter();
            this.dispatching = false;
        }
    }

    public final boolean isDone() throws Exception {
        return true;
    }

    private ScheduledTask pingTask;
    private WorkerTask timerTask = null;
    private TaskTimer timer = null;

    private ScheduledTask getPingTask() {
        if (this.pingTask == null) {
            this.pingTask = new ScheduledTask(TASK_CONNECT, null, false, this);
            this.pingTask.setRepeat(false);
        }
        return this.pingTask;
    }

    private synchronized void startTimer(long msDelay) throws Exception {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.release();
        }
        this.timerTask = null;
        this.timerTask = new WorkerTask(getPingTask());
        this.timer = new TaskTimer(this.timerTask, null);
        this.timer.scheduleOnce(msDelay);
    }

    public final synchronized void stopTimer() throws Exception {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.release();
            this.timer = null;
        }
        this.timerTask = null;
    }

    private ScheduledTask dataTask;

    public final ScheduledTask getDataTask() {
        if (this.dataTask == null) {
            this.dataTask = new ScheduledTask(TASK_PING, null, false, this);
            this.dataTask.setRepeat(false);
        }
        return this.dataTask;
    }

    public final void clearPresenceFilter() throws Exception {
        this.allowedPresenceTypes = null;
        this.blockedPresenceTypes = null;
    }

    private int[] allowedPresenceTypes;
    private int[] blockedPresenceTypes;
    private Vector deferredPackets = new Vector();

    public final void setPresenceFilter(int[] allowedTypes, int[] blockedTypes) throws Exception {
        this.allowedPresenceTypes = allowedTypes;
        this.blockedPresenceTypes = blockedTypes;
    }

    public boolean dispatching = false;

    // Defers the packet if its type is allowed, or not blocked, by the current filter.
    public final synchronized boolean filterPacket(CommandMessage pr) throws Exception {
        boolean deferred = false;
        if (this.allowedPresenceTypes != null) {
            for (int ii = 0; (!deferred) && (ii < this.allowedPresenceTypes.length); ii++) {
                if (pr.type == this.allowedPresenceTypes[ii]) {
                    deferred = true;
                }
            }
        } else if (this.blockedPresenceTypes != null) {
            deferred = true;
            for (int ii = 0; (deferred) && (ii < this.blockedPresenceTypes.length); ii++) {
                if (pr.type == this.blockedPresenceTypes[ii]) {
                    deferred = false;
                }
            }
        }
        if (deferred) {
            this.deferredPackets.addElement(pr);
        }
        return deferred;
    }

    public final boolean hasDeferredPackets() {
        return (!this.dispatching) && (this.deferredPackets.size() != 0);
    }

    public final void close() {
        if (this.rosterStore != null) {
            this.rosterStore.dispose();
        }
        this.rosterStore = null;
        if (this.presenceStore != null) {
            this.presenceStore.dispose();
        }
        this.presenceStore = null;
        if (this.pingTask != null) {
            this.pingTask.cancel();
        }
        this.pingTask = null;
        this.timerTask = null;
        if (this.timer != null) {
            this.timer.release();
        }
        this.timer = null;
        if (this.backgroundSession != null) {
            this.backgroundSession.destroy();
        }
        this.backgroundSession = null;

        if (this.outbox != null) {
            this.outbox.removeAllElements();
        }
        if (this.pendingPackets != null) {
            this.pendingPackets.removeAllElements();
        }
        if (this.fullSession != null) {
            this.fullSession.close();
        }
        this.fullSession = null;
        if (this.fullStreamReader != null) {
            this.fullStreamReader.close();
        }
        this.fullStreamReader = null;
    }

    private static String readLine(DataInputStream dis) throws Exception {
        String str = "";
        int ch = 0;
        while ((ch = dis.read()) != -1) {
            if (ch == 10) {
                return str;
            }
            str = str + (char) ch;
        }

        return str;
    }

    private static String urlEncode(String s) throws IOException {
        String hex = "0123456789ABCDEF";
        byte[] bytes = s.getBytes(ENCODING);
        StringBuffer buf = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
                buf.append((char) b);
            } else {
                buf.append('%');
                buf.append(hex.charAt((b >> 4) & 0xf));
                buf.append(hex.charAt(b & 0xf));
            }
        }
        return buf.toString();
    }

    // The Google sign-in address ClientAuth and IssueAuthToken are appended to: the setting (or JAD property)
    // XmppAccount.gtalkSignInUrlKey, by default Google's own.
    private static String signInUrl() {
        return AppEnvironment.settingsStore.getString(XmppAccount.gtalkSignInUrlKey, "https://www.google.com:443/accounts/");
    }

    // Requests SID/LSID via ClientAuth, then an auth token, and returns "\0user\0token" Base64-encoded.
    public static String fetchAuthToken(String username, String password) throws Exception {
        HttpConnection connection = null;
        DataInputStream dis = null;
        try {
            String postData = "Email=" + urlEncode(username) + "&" + "Passwd=" + urlEncode(password) + "&" + "PersistentCookie=false&" + "source=googletalk";

            connection = (HttpConnection) Connector.open(signInUrl() + "ClientAuth");
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = postData.getBytes();
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream os = connection.openOutputStream();
            os.write(body);
            os.close();

            dis = connection.openDataInputStream();

            String response = readLine(dis);
            String parameters;
            if (response.startsWith("SID=")) {
                String sid = response.substring("SID=".length(), response.length());
                response = readLine(dis);
                String lsid = response.substring("LSID=".length(), response.length());
                parameters = "SID=" + sid + "&" + "LSID=" + lsid + "&" + "service=mail&" + "Session=true";
            } else {
                throw new Exception("");
            }

            dis.close();
            connection.close();
            connection = (HttpConnection) Connector.open(signInUrl() + "IssueAuthToken?" + parameters);

            dis = connection.openDataInputStream();

            response = readLine(dis);

            String connectionString = new String("\u0000" + username + "\u0000" + response);

            String result = Base64.encode(connectionString.getBytes());
            return result;
        } catch (Exception e) {
            if (e.getMessage() == null || e.getMessage().length() == 0) {
                throw new Exception(App.store.getString((short) 12055));
            }
            throw new Exception(App.store.getString((short) 12055) + ":" + e.getMessage());
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (IOException ignored) {
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
