/*
 * Runs a chat session over Bluetooth on top of ChatSession. The constructor fills the base class's
 * preference keys and screen ids, then registers one proxy stream source and one display with the
 * app dispatcher. createTask builds the task or screen for each id. The message, removal and
 * status methods route their work through the dispatcher using secondaryKey and slot (or
 * primaryKey for status), the shared conversationBuffer and the session item list. start and stop
 * arm and cancel an inactivity timer, and release clears it, so release must come after the last
 * stop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStoreException;

public final class BluetoothImSession
        extends ChatSession
        implements OperationListener, ResultListener, Lifecycle {

    /**
     * Prefixed to the app id to build primaryKey and secondaryKey in the constructor; it is static
     * and mutable, so a change only affects sessions constructed afterwards.
     */
    public static String namePrefix = "IM_";
    /**
     * The only name openBlacklist accepts; it is also copied into chatroomsStoreName, so
     * onEntryRemoved's MessageStore calls act on this store.
     */
    public static String blacklistStoreName = "blacklist_bth";
    /**
     * Set by attach and cleared by detach and release; openConnection registers new responders
     * with it, so it must be non-null whenever that path creates one.
     */
    public ConnectionManager parent;
    /**
     * start and stop forward to it only when it is non-null; release clears it.
     */
    private Lifecycle scheduler;
    /**
     * Created in the constructor with this session as its target; scheduleInactivity arms it, stop
     * cancels it and release drops it.
     */
    private TimedTask inactivityTimer;
    /**
     * Loaded in start from the preference under serverAddress, defaulting to 0; a value of 0 means
     * the timer is never armed.
     */
    private int inactivityMinutes;
    /**
     * When true, getStatusText and buildStatus return their alternate resource strings.
     */
    public boolean suppressed = false;
    public String primaryKey;
    public String secondaryKey;
    /**
     * Always 0 here; it is passed with secondaryKey to every dispatcher list and send call.
     */
    public int slot;
    /**
     * Passed as the batch size when onSessionChanged opens the session.
     */
    public int batchSize;

    /**
     * Returns a pair-mode MessageStore only for an exact match with blacklistStoreName and null
     * for any other name; a null storeName throws NullPointerException from equals.
     */
    public final RecordStoreHandle openBlacklist(String storeName) throws RecordStoreException {
        RecordStoreHandle store = null;
        if (storeName.equals(blacklistStoreName)) {
            store = new MessageStore(MessageStore.MODE_PAIR, blacklistStoreName);
        }
        return store;
    }

    /**
     * progressForm may be null, and every checkpoint is guarded; passing null to updateProgress
     * advances it without a new label. The order is preference keys and type ids, then
     * initProgress, then dispatcher registration with the stored identifier, then the keys, then
     * the timer.
     */
    public BluetoothImSession(ProgressForm progressForm) throws Exception {
        super();
        this.sessionId = MessageDisplayBase.TYPE_TEXT;
        this.jid = Environment.resources.getString((short) 12161);
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.statusCode = 12165;
        this.hostName = 12166;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.reconnecting = true;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // timeoutSeconds is later passed to selectContact in restart and getVCardAppSpecView in
        // createSession.
        this.timeoutSeconds = ChatSession.STATE_OFF;
        // accountName is the preference key for the stored identifier, and accountPassword is the
        // fallback value; setStatus treats a read equal to "?" as no identifier stored.
        this.accountName = "im-bth-user-identifier";
        this.accountPassword = "?";
        if (progressForm != null) {
            progressForm.updateProgress(Environment.resources.getString((short) 12464));
        }
        // These ids must match the case labels in createTask; for example refreshDevice fetches
        // the driver by driverTypeId 603, which createTask builds as a DeviceDriver.
        this.driverTypeId = 603;
        this.messageScreenId = 623; // Message screen
        this.probeTypeId = 605;
        this.configRequestId = 550;
        this.inquiryTypeId = 606;
        this.scanTypeId = 607;
        this.serviceTypeId610 = 610;
        this.serviceTypeId611 = 611;
        this.storeTypeId = 613;
        this.readTypeId = 614;
        this.configTypeId = 621;
        this.pairingTypeId = 622;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // serverAddress is the preference key for the inactivity period in minutes read by start;
        // realName is the key setStatus checks before opening the session.
        this.serverAddress = "im-bluetooth-user-inact-period";
        this.batchSize = 10;
        this.nickname = "im-bth-remote-scheduler-explorer-period";
        realName = "im-bluetooth-start-remote-scheduler-explorer-on_connect";
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // Preference keys: rmusmKey picks the DeviceDriver role in createTask, and ukcntIpsKey
        // supplies the unblock count in addDeviceEntry and addConnection.
        this.saoseKey = "im-bth-saose";
        this.kcprKey = "im-bth-kcpr";
        this.vcardUrl = "ims-bth-revent-sc-notif";
        this.mediaUrl = "ims-bth-revent-dr-notif";
        this.scNotifCrKey = "ims-bth-revent-sc-notif-cr";
        this.drNotifCrKey = "ims-bth-revent-dr-notif-cr";
        this.daNotifKey = "ims-bth-revent-da-notif";
        this.sndNotifKey = "ims-bth-revent-snd-notif";
        this.vibNotifKey = "ims-bth-revent-vib-notif";
        this.fbltNotifKey = "ims-bth-revent-fblt-notif";
        this.rmusmKey = "im-bth-rmusm";
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.openIpsKey = "ims-bth-ocon-ips";
        this.openIpstKey = "ims-bth-ocon-ipst";
        this.ukcntIpsKey = "ims-bth-ukcnt-ips";
        this.displayNicknameKey = "im-bth-display-nickname";
        this.aicocKey = "im-bth-aicoc";
        this.aeweKey = "im-bth-aewe";
        this.dpdKey = "im-bth-dpd";
        this.pmhKey = "im-bth-pmh";
        this.ipmhKey = "im-bth-ipmh";
        this.dtrKey = "im-bth-dtr";
        this.lpmpKey = "im-bth-lpmp";
        this.initialRetries = 1;
        this.maxRetries = 10;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // Makes the base class's chatrooms store the blacklist store, which onEntryRemoved
        // updates.
        super.chatroomsStoreName = blacklistStoreName;
        initProgress(progressForm, (short) 12466, (short) 12467);
        if (progressForm != null) {
            progressForm.updateProgress(Environment.resources.getString((short) 12468));
        }
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // Read once and handed to both the stream source and the dispatcher account; with nothing
        // stored it is the "?" fallback.
        String id = Prefs.store.get(this.accountName, this.accountPassword);
        AppContext context = AppContext.getInstance();
        // The one-element array is installed first, and its single slot is then filled through
        // getServices()[0] with a source that reports back to this session.
        ProxyStreamSource[] streamSources = new ProxyStreamSource[1];
        context.dispatcher.setServices(streamSources);
        AppContext context2 = AppContext.getInstance();
        context2.dispatcher.getServices()[0] =
                new ProxyStreamSource(true, "F0E0D0C0B0A000908070605040302010",
                        AppContext.appInfo.id, id, 17185,
                        (short) 507,
                        (short) 508,
                        this);
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // The session is passed as the display's listener; setDisplays replaces the dispatcher's
        // display list with this single display before the account is set.
        Display2 display = new Display2(
                "F0E0D0C0B0A000908070605040302010",
                AppContext.appInfo.id,
                17185,
                "ims-bth-revent-sc-notif-cr",
                (short) 504,
                (short) 505,
                (short) 506,
                (short) 503,
                100,
                (short) 603,
                this);
        Display2[] displayArray = new Display2[1];
        displayArray[0] = display;
        AppContext.getInstance().dispatcher.setDisplays(displayArray);
        AppContext.getInstance().dispatcher.setAccount(id);
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        this.batchSize = 10;
        // Both keys get the same value; for an app id "X", each becomes "IM_X".
        this.primaryKey = namePrefix + AppContext.appInfo.id;
        this.secondaryKey = namePrefix + AppContext.appInfo.id;
        this.slot = 0;
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
        // Built last; scheduleInactivity arms it once start has loaded the period.
        this.inactivityTimer = new TimedTask(this);
        if (progressForm != null) {
            progressForm.updateProgress(null);
        }
    }

    /**
     * Maps a type id to a new task or screen; any id without a case returns null. For 603 the role
     * is 2 when the rmusmKey preference is true (its default), otherwise 3.
     */
    public final Page createTask(short type) throws Exception {
        Page task = null;
        switch (type) {
            case 603:
                int role = 3;
                if (Prefs.store.getBoolean(this.rmusmKey, Environment.trueValue)) {
                    role = 2;
                }
                task = new DeviceDriver(this, role);
                break;

            case 621:
                task = new ConfigTask((short) 621, (short) 550, this);
                break;

            case 622:
                task = new PairingTask(this);
                break;

            case 605:
                task = new ProbeTask(this);
                break;

            case 606:
                task = new InquiryTask(this);
                break;

            case 607:
                task = new ScanTask(this);
                break;

            case 610:
                task = new ServiceTask(this, (short) 610, (short) 12267, ServiceTask.MODE_READ);
                break;

            case 611:
                task = new ServiceTask(this, (short) 611, (short) 12306, ServiceTask.MODE_WRITE);
                break;

            case 614:
                task = new PagedListScreen((short) 614, this, true);
                break;

            case 613:
                task = new ContentScreen(this);
                break;

            case 623:
                task = new MessageScreen(this);
                break;
        }
        return task;
    }

    /**
     * Converts minutes to milliseconds; for example, 5 gives 5*60*1000 = 300000. Values above
     * 35791 overflow int in this product.
     */
    public final void scheduleInactivity() throws Exception {
        if (inactivityMinutes != 0) {
            int ms = inactivityMinutes * 60 * 1000;
            inactivityTimer.start(ms);
        }
    }

    public final void onOpen() throws Exception {
    }

    /**
     * Marks the attachment whose name matches the transfer address as connected; an unknown
     * address is ignored, and onFinish clears the same flag.
     */
    public final void onStart(Transfer transfer) throws Exception {
        Attachment attachment;
        if ((attachment = super.getSession().findByName(transfer.address)) != null) {
            attachment.connected = true;
        }
    }

    public final void onFinish(Transfer transfer) throws Exception {
        Attachment attachment;
        if ((attachment = getSession().findByName(transfer.address)) != null) {
            attachment.connected = false;
        }
    }

    /**
     * If the session can derive an entry from the failed task, it is logged in the conversation
     * buffer under the Bluetooth transport with KIND_NONE and then refreshed; otherwise the error
     * is dropped.
     */
    public final void onReceiveError(AbstractTask task, Exception exception) throws Exception {
        Attachment attachment;
        if ((attachment = super.getSession().parseEntry(task)) != null) {
            super.conversationBuffer.addEntry(attachment, ChatSession.TRANSPORT_BLUETOOTH,
                    Attachment.KIND_NONE, null, task.listener, true, false);
            attachment.update();
        }
    }

    public final void onLoad(Task2 task) {
    }

    public final void onClose() throws Exception {
    }

    /**
     * Sets muted, which makes setFlag close the session before sending. It then starts the
     * scheduler and every pending message (each element must implement Lifecycle, or the cast
     * throws), and only then loads the inactivity period and arms the timer.
     */
    public final void start() throws Exception {
        muted = true;
        if (scheduler != null) {
            scheduler.start();
        }
        for (int i = 0; i < this.pendingMessages.size(); i++) {
            ((Lifecycle) this.pendingMessages.elementAt(i)).start();
        }
        this.inactivityMinutes = Prefs.store.getInt(this.serverAddress, new Integer(0)).intValue();
        scheduleInactivity();
    }

    public final void onFailure(Task2 task, Exception exception) {
    }

    /**
     * attach and detach pair up: the manager reference is held only between them, and the buffer
     * receives the same task.
     */
    public final void attach(ConnectionManager manager, Task2 task) throws Exception {
        this.parent = manager;
        super.conversationBuffer.attach(task);
    }

    public final void detach(Task2 task, boolean success) throws Exception {
        parent = null;
        super.conversationBuffer.detach(task, success);
    }

    /**
     * Reverses start; the timer is cancelled unconditionally, so stop must not follow release.
     */
    public final void stop() throws Exception {
        muted = false;
        if (scheduler != null) {
            scheduler.stop();
        }
        this.inactivityTimer.cancel();
        for (int i = 0; i < this.pendingMessages.size(); i++) {
            ((Lifecycle) this.pendingMessages.elementAt(i)).stop();
        }
    }

    /**
     * The notice is shown only when the task's queue is a Notifier. Each item is closed in its own
     * try block, so one failing close does not stop the others.
     */
    public final void closeConnections(Task2 task) throws Exception {
        if (task.getQueue() != null && task.getQueue() instanceof Notifier) {
            String body = Environment.resources.getString((short) 12168);
            ((Notifier) task.getQueue()).showMessage(body, -1, -1);
        }
        ItemList list = getSession();
        for (int i = 0; i < list.itemCount(); i++) {
            try {
                getSession().getItemAt(i).close();
            } catch (Exception ecp) {
            }
        }
    }

    /**
     * Closes the session view with -1 for both the key and the value.
     */
    public final void resync() throws Exception {
        onSessionChanged(ChatSession.ACTION_CLOSE, (short) -1, (short) -1, false);
    }

    public final String getTransportName() {
        return "Bluetooth";
    }

    /**
     * Throws a localized error when the stored identifier equals the "?" fallback. When the
     * realName preference is true (default false), it opens the session with globalMask as both
     * key and value, then sends the status under primaryKey.
     */
    public final void setStatus(short globalMask, short mask) throws Exception {
        String sope = Prefs.store.get(this.accountName, this.accountPassword);
        if (sope.equals(this.accountPassword)) {
            throw new Exception(Environment.resources.getString((short) 12501));
        }
        boolean mute = Prefs.store.getBoolean(this.realName, Environment.falseValue);
        if (mute) {
            onSessionChanged(ChatSession.ACTION_OPEN, globalMask, globalMask, false);
        }
        AppContext context = AppContext.getInstance();
        context.dispatcher.send(this, globalMask, mask, this.primaryKey, Environment.resources.getString((short) 12009), true, false, false, false);
    }

    /**
     * Fetches the driver registered under driverTypeId and casts it to DeviceDriver; a missing
     * driver gives NullPointerException and a different type gives ClassCastException.
     */
    public final void refreshDevice(short globalMask, short mask) throws Exception {
        AppContext context = AppContext.getInstance();
        context.notifier.update(globalMask, mask);
        ImageSource gis = AppContext.getInstance().drivers.get(this.driverTypeId);
        ((DeviceDriver) gis).refresh();
    }

    /**
     * Closes the session first only while muted, which start sets and stop clears; exclude is
     * passed for both exclusion flags of the send.
     */
    public final void setFlag(short mask, boolean exclude) throws Exception {
        if (muted) {
            onSessionChanged(ChatSession.ACTION_CLOSE, mask, mask, false);
        }
        AppContext context = AppContext.getInstance();
        context.dispatcher.send(this, mask, mask, this.primaryKey, Environment.resources.getString((short) 12010), false, exclude, exclude, false);
    }

    /**
     * Copies the stored identifier into the service registered under secondaryKey and selects it
     * on the profile screen, releasing that screen afterwards; the flag is re-sent, with exclude
     * false, only while dirty.
     */
    public final void restart(short mask) throws Exception {
        String sope = Prefs.store.get(this.accountName, this.accountPassword);
        AppContext.getInstance().dispatcher.findService(this.secondaryKey).account = sope;
        ContactListScreen pl = (ContactListScreen) AppContext.getInstance().screens.findScreen(MessageDisplayBase.PROFILE_STORE, -1, true, -1);
        pl.selectContact(timeoutSeconds, pl.resolveSelectedIndex(null), sope, null, false, true);
        AppContext.getInstance().screens.releaseScreen(pl);
        if (dirty) {
            setFlag(mask, false);
        }
    }

    public final void setIdentifier(Message2 message) {
        message.sender = Prefs.store.get(this.accountName, this.accountPassword);
    }

    /**
     * The message type selects the event posted and the title. MEDIA and TEXT set state, which
     * takes the notifier and short send path; FILE, SYSTEM and any other type use the long send
     * with the masks. Any other type leaves title null, so the text starts with "null:".
     */
    public final void sendMessage(Message2 message, Tokenizer tokenizer, boolean request, short mask1, short mask2) throws Exception {
        this.conversationBuffer.setMessage(message);
        Display2 e = (Display2) AppContext.getInstance().dispatcher.findDisplay(this.secondaryKey);
        String title = null;
        boolean state = false;
        if (message.type == Message2.TYPE_MEDIA) {
            if (!message.origin.closed) {
                e.post(DisplayEvent.EVT_PUSH_APP, message);
            } else {
                e.post(DisplayEvent.EVT_APP_OK, message);
            }
            state = true;
            title = Environment.resources.getString((short) 12220);
        } else if (message.type == Message2.TYPE_TEXT) {
            e.post(DisplayEvent.EVT_APP_KO, message);
            state = true;
            title = Environment.resources.getString((short) 12376);
        } else if (message.type == Message2.TYPE_FILE) {
            e.post(DisplayEvent.EVT_ERROR_CTG, message);
            title = Environment.resources.getString((short) 12376);
        } else if (message.type == Message2.TYPE_SYSTEM) {
            e.post(DisplayEvent.EVT_BHN_PPL, message);
            // For example, a bufferSize of 4096 gives the suffix " [DR:4Ko]"; the integer division
            // drops any remainder below 1 KiB.
            title = Environment.resources.getString((short) 12376) + " [DR:" + (this.bufferSize / 1024) + "Ko]";
        }

        String content = "";
        // Only SYSTEM messages carry content, which is the attached file's name.
        if (message.type == Message2.TYPE_SYSTEM) {
            content = message.file.name;
        }
        ItemList list = getSession();
        // Recipients are collected before the tokenizer is cleared for a request.
        Vector v = list.itemsMatching(tokenizer);
        if (request) {
            tokenizer.clear();
        }
        if (state == false) {
            AppContext context = AppContext.getInstance();
            context.dispatcher.send(v, this.secondaryKey, this.slot,
                    mask1, mask2,
                    Environment.resources.getString((short) 12006),
                    title + ":" + content,
                    this.conversationBuffer,
                    (short) 12499,
                    (short) 503,
                    bufferSize);
        } else {
            // The buffer's task and message are cleared before sending for media or contact
            // messages.
            if (message.type == Message2.TYPE_MEDIA || message.type == Message2.TYPE_CONTACT) {
                this.conversationBuffer.setTask(null);
                this.conversationBuffer.setMessage(null);
            }
            AppContext context2 = AppContext.getInstance();
            context2.notifier.update(mask1, mask2);
            AppContext context3 = AppContext.getInstance();
            context3.dispatcher.send(v, this.secondaryKey, this.slot,
                    Environment.resources.getString((short) 12006),
                    title + ":" + content,
                    this.conversationBuffer, true, this.bufferSize);
        }
    }

    /**
     * A null or empty tokenizer means every item name. Each listed item gets its entry updated,
     * and names of items that are not kept are removed from the tokenizer. For example, with [a,
     * b] where only a is kept, both are updated and the later send targets only a.
     */
    public final void sendToAll(Tokenizer tokenizer, boolean request, short mask1, short mask2, int source, String message, boolean response, boolean silent, boolean outto) throws Exception {
        ItemList list = getSession();
        if (tokenizer == null || tokenizer.size() == 0) {
            tokenizer = list.allNames();
        }
        for (int i = 0; i < list.itemCount(); i++) {
            Attachment attachment = getSession().getItemAt(i);
            int index;
            if ((index = tokenizer.indexOf(attachment.itemId, 0)) != -1) {
                this.conversationBuffer.updateEntry(attachment.itemId, source, message, false, null);
                if (!attachment.isKept()) {
                    tokenizer.removeAt(index);
                }
            }
        }
        // With outto set, the list changes are left unflushed.
        if (!outto) {
            list.flushChanges(null);
        }
        // The posting, notifier update and send happen only when a response is wanted; silent
        // suppresses the notifier update and is passed negated to send.
        if (response) {
            Display2 e = (Display2) AppContext.getInstance().dispatcher.findDisplay(this.secondaryKey);
            e.post(DisplayEvent.EVT_TEXT_PPL, null);
            Vector v = getSession().itemsMatching(tokenizer);
            if (request) {
                tokenizer.clear();
            }
            if (!silent) {
                AppContext context = AppContext.getInstance();
                context.notifier.update(mask1, mask2);
            }
            AppContext context2 = AppContext.getInstance();
            context2.dispatcher.send(v, this.secondaryKey, this.slot,
                    Environment.resources.getString((short) 12008),
                    Environment.resources.getString((short) 12221),
                    this, !silent, this.bufferSize);
        }
    }

    /**
     * Unless clear is set, this runs the same update loop as sendToAll with a null message and
     * flushes the list. In both cases it then notifies the items still named in the tokenizer and
     * always clears it; clear selects only the content string.
     */
    private void removeEntries(Tokenizer tokenizer, int source, boolean clear) throws Exception {
        ItemList list = getSession();
        if (!clear) {
            for (int i = 0; i < list.itemCount(); i++) {
                Attachment attachment = getSession().getItemAt(i);
                int index;
                if ((index = tokenizer.indexOf(attachment.itemId, 0)) != -1) {
                    this.conversationBuffer.updateEntry(attachment.itemId, source, null, false, null);
                    if (!attachment.isKept()) {
                        tokenizer.removeAt(index);
                    }
                }
            }
            list.flushChanges(null);
        }
        Display2 e = (Display2) AppContext.getInstance().dispatcher.findDisplay(this.secondaryKey);
        e.post(DisplayEvent.EVT_TEXT_PPL, null);
        Vector v = getSession().itemsMatching(tokenizer);
        tokenizer.clear();
        String title;
        String content;
        if (clear) {
            title = Environment.resources.getString((short) 12054);
            content = Environment.resources.getString((short) 12238);
        } else {
            title = Environment.resources.getString((short) 12054);
            content = Environment.resources.getString((short) 12239);
        }
        AppContext context = AppContext.getInstance();
        context.dispatcher.send(v, this.secondaryKey, this.slot, title, content, this.conversationBuffer, true, this.bufferSize);
    }

    /**
     * partial is set when the user has an attachment whose kind is not KIND_NONE. A count of -1
     * updates the user's blacklist entry; otherwise count becomes the store's current index. The
     * notifier gets code 9 or 10 only when the removal is not partial.
     */
    public final void onEntryRemoved(short mask1, short mask2, NamedValue user, int count, boolean clear) throws Exception {
        boolean partial = false;
        Attachment attachment;
        if ((attachment = super.getSession().findByName(user.name)) != null && attachment.kind != Attachment.KIND_NONE) {
            partial = true;
        }
        if (count == -1) {
            MessageStore.updateBlackListEntry(super.chatroomsStoreName, user, null);
            if (partial == false) {
                AppContext context = AppContext.getInstance();
                context.notifier.update(mask1, (short) 9, mask2);
            }
        } else {
            MessageStore.setCurrentIndex(super.chatroomsStoreName, count, null);
            if (partial == false) {
                AppContext context2 = AppContext.getInstance();
                context2.notifier.update(mask1, (short) 10, mask2);
            }
        }
        if (partial == true) {
            int id = 0;
            int source;
            // attachment.mode is read only here, inside the partial branch, where attachment is
            // known to be non-null.
            if (count == -1) {
                source = Attachment.MODE_ALL;
            } else {
                source = attachment.mode;
            }
            Tokenizer t = new Tokenizer();
            t.add(user.name);
            // A one-name tokenizer limits the removal to this user; a count of -1 is passed as
            // clear, which skips the entry update loop.
            removeEntries(t, source, (count == -1));
        }
        // With clear set, the list is marked dirty and flushed, and a non-partial removal returns
        // here, so the final notifier update runs only for partial removals; without clear, the
        // user's item is refreshed if it still exists.
        if (clear) {
            getSession().markDirty();
            getSession().flushChanges(null);
            if (partial != true) {
                return;
            }
        } else if ((attachment = getSession().findByName(user.name)) != null) {
            getSession().updateItem(attachment, false);
        }
        AppContext context3 = AppContext.getInstance();
        context3.notifier.update(mask1, mask2);
    }

    /**
     * Returns null unless suppressed, otherwise the resource string after a line separator.
     */
    public final String getStatusText() throws Exception {
        String blacklist = null;
        if (suppressed == true) {
            blacklist = Environment.lineSeparator + Environment.resources.getString((short) 12049);
        }
        return blacklist;
    }

    /**
     * Returns null unless dirty. When suppressed, the resource string 12048 with a leading
     * separator replaces 12002. Any non-null status then gets the polite string 1054 or the plain
     * string 1055 appended on a new line.
     */
    public final String buildStatus(boolean polite) throws Exception {
        String status = null;
        if (dirty) {
            status = Environment.resources.getString((short) 12002);
            if (suppressed == true) {
                status = Environment.lineSeparator + Environment.resources.getString((short) 12048);
            }
        }
        if (status != null) {
            if (polite) {
                status += (Environment.lineSeparator + Environment.resources.getString((short) 1054));
            } else {
                status += (Environment.lineSeparator + Environment.resources.getString((short) 1055));
            }
        }
        return status;
    }

    /**
     * Fetches the dispatcher's list for secondaryKey and slot, filters it by the contacts screen's
     * view for timeoutSeconds, binds it to the conversation buffer and loads it.
     */
    public final ItemList createSession() throws Exception {
        ContactListScreen pl = (ContactListScreen) AppContext.getInstance().screens.findScreen(MessageDisplayBase.CONTACTS_STORE, -1, true, -1);
        ItemList list = (ItemList) AppContext.getInstance().dispatcher.getList(this.secondaryKey, this.slot);
        list.itemsMatching(pl.getVCardAppSpecView(timeoutSeconds));
        list.key = MessageDisplayBase.CONTACTS_STORE;
        list.itemView = this.conversationBuffer;
        list.load(null, true);
        return list;
    }

    /**
     * ACTION_OPEN calls getSession for its side effect and then sends with the batch size.
     * ACTION_CLOSE sends the short form. Any other op sends by slot with only the key, ignoring
     * value and async.
     */
    public final void onSessionChanged(int op, short key, short value, boolean async) throws Exception {
        AppContext context;
        if (op == ChatSession.ACTION_OPEN) {
            getSession();
            context = AppContext.getInstance();
            context.dispatcher.send(key, value, this, secondaryKey, slot, batchSize, async, Environment.resources.getString((short) 12007), bufferSize);
        } else if (op == ChatSession.ACTION_CLOSE) {
            context = AppContext.getInstance();
            context.dispatcher.send(key, value, this, secondaryKey, async);
        } else {
            context = AppContext.getInstance();
            context.dispatcher.send(secondaryKey, slot, key, Environment.resources.getString((short) 12007), bufferSize);
        }
    }

    /**
     * After this, stop and scheduleInactivity would dereference the null timer, so release must be
     * the final call.
     */
    public final void release() {
        this.scheduler = null;
        inactivityTimer.clearRefs();
        inactivityTimer = null;
        this.parent = null;
    }

    /**
     * Reuses the session already open for the connection. Otherwise it wraps the stream found by
     * readResponse, or the raw connection when there is none. Unlike openConnection, the new
     * responder is not registered with parent.
     */
    public final Session acceptConnection(StreamConnection connection) throws Exception {
        Session con = getSession().openConnection(connection);
        Connection2 stream = getSession().readResponse(connection);
        if (con == null) {
            if (stream == null) {
                con = new StreamResponder(connection, this);
            } else {
                con = new StreamResponder(stream.streamConnection, this);
            }
        }
        return con;
    }

    /**
     * Does nothing if a response already exists for the connection. Otherwise it reports the
     * transfer to the session, opens or reuses a connection, and then reports that connection with
     * the same count, id and display.
     */
    public final void addDeviceEntry(Transfer transfer, String displayAttr) throws Exception {
        if (getSession().readResponse(transfer.connection.url) != null) {
            return;
        }
        Display2 display = (Display2) AppContext.getInstance().dispatcher.findDisplay(this.secondaryKey);
        // Unblock count from preferences, defaulting to Attachment.DEFAULT_COUNT when unset.
        int unblockCount = Prefs.store.getInt(ukcntIpsKey, new Integer(Attachment.DEFAULT_COUNT)).intValue();
        int id = conversationBuffer.lookup(displayAttr, false);
        getSession().handleEvent(unblockCount, id, displayAttr, transfer, null, display);
        Session con = openConnection(transfer.connection.url);
        getSession().handleEvent(unblockCount, id, displayAttr, null, con, display);
    }

    // Like acceptConnection, but also registers a newly created responder with the parent manager
    private Session openConnection(StreamConnection connection) throws Exception {
        Session con = getSession().openConnection(connection);
        Connection2 stream = getSession().readResponse(connection);
        if (con == null) {
            if (stream == null) {
                con = new StreamResponder(connection, this);
            } else {
                con = new StreamResponder(stream.streamConnection, this);
            }
            // Only newly created responders are registered, so parent must be set by attach at
            // this point.
            parent.register(con, true);
        }
        return con;
    }

    /**
     * Skips connections the session already has open; otherwise it reports the given session with
     * no transfer, under the id the buffer resolves for domain.
     */
    public final void addConnection(Session con, String domain) throws Exception {
        if (getSession().openConnection(con.connection.url) != null) {
            return;
        }
        Display2 display = (Display2) AppContext.getInstance().dispatcher.findDisplay(this.secondaryKey);
        int unblockCount = Prefs.store.getInt(ukcntIpsKey, new Integer(Attachment.DEFAULT_COUNT)).intValue();
        getSession().handleEvent(unblockCount, conversationBuffer.lookup(domain, false), domain, null, con, display);
    }
}
