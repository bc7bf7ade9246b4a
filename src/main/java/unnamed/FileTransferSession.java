/*
 * Runs one file transfer over an XMPP account, in a send or receive mode fixed at construction. In
 * send mode a FileTransferTask (also exposed as server) carries a bytestream link; startConnection
 * configures it with a SHA-1 address, start or closeForm runs it, and requestStreamHost and
 * sendPayload drive the exchange. In receive mode storeChunk files incoming pieces by sequence
 * number, and assemble joins them into info.data once their total matches the announced size.
 * Success, failure and abort paths go through finishTransfer, which clears the link flags,
 * restores screens, may send a status notice and resets per-transfer fields; dispose drops
 * everything.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public final class FileTransferSession 
    implements Initializable {
    /**
     * Mode constants, assigned 0 and 1 in the static initializer at the end of the class; mode is
     * compared against them throughout.
     */
    public static int MODE_RECEIVE;
    public static int MODE_SEND ;
    /**
     * Set once in the constructor. It decides whether stream and transferScreen or chunks exist,
     * so send-only methods on a receive session, or the reverse, meet null fields.
     */
    private int mode;
    /**
     * True once the transfer has ended normally or been cancelled through an AppException. fail
     * and abort use it to choose MODE_GATEWAY over an error status, and they report an error only
     * while it is false.
     */
    public boolean finished;
    /**
     * File description: name, MIME type, size, and either the bytes to send or, after assemble,
     * the received bytes.
     */
    public RequestPayload info;
    private Displayable displayable;
    /**
     * True when startConnection gets no bytes to send. In that case requestStreamHost answers with
     * streamhost-used and abort returns a 404 cancel; otherwise requestStreamHost asks for
     * activation and sendPayload writes info.data.
     */
    public boolean direct;
    private XmppAccount session;
    public String sid;
    private String fromJid;
    /**
     * Set by updateProgress in send mode and cleared by startConnection and showProgressScreen; in
     * send mode, initialize calls fail only while it is false.
     */
    private boolean showingPrompt;
    /**
     * Send-mode Event with the stream as listener; it is the source task that fail, abort and the
     * other end paths pass to finishTransfer and reportError.
     */
    private Event transferScreen;
    private FileTransferTask stream;
    private String streamHostJid;
    private String peerJid;
    private String proxyJid;
    /**
     * Receive-mode table from Integer sequence number to ByteHolder; null in send mode.
     */
    private Hashtable chunks;
    /**
     * Announced size from setTransferParams; storeChunk refuses any chunk that would push
     * bytesTransferred past it.
     */
    private long totalSize;
    /**
     * Sum of accepted chunk lengths; updateProgress in receive mode sets it back to zero.
     */
    private long bytesTransferred;
    // The bytestream link under the name CommandMessage uses (its host as serverName).
    public FileTransferTask server;
    // Set while the bytestream link runs (closeForm or start) until finishTransfer.
    public boolean connecting;
    // Set once start has put the bytestream link on a worker.
    public boolean started;

    /**
     * In send mode it closes the link buffer's streams, then ends through fail with an
     * AppException if no progress screen has been shown yet. In receive mode it sends the
     * connection a transfer-done command (session id, fromJid, sid) and finishes with
     * MODE_GATEWAY, releasing the screen and clearing the presence filter.
     */
    public final void initialize(BackgroundTask2 bgTask) 
        throws Exception {        
        // Marked finished first, so fail's AppException branch and finishTransfer treat this as a
        // normal end, not an error.
        this.finished = true;        
        if (this.mode == MODE_SEND) {
            this.stream.buffer.closeInputStream();
            this.stream.buffer.closeOutputStream();
            this.stream.buffer.close3();            
            if (!this.showingPrompt) {
                this.fail(new AppException());
                return;
            }
        } else {
            this.session.connection.connect(
                true, 
                null, 
                new CommandMessage(
                    CommandMessage.TYPE_TRANSFER_DONE, 
                    new Object[] {
                        this.session.getSessionId(),
                        this.fromJid, this.sid
                    }), 
                true);
            this.finishTransfer(bgTask, true, true, ImSession.MODE_GATEWAY);
        }       
    }

    /**
     * An AppException counts as a deliberate end: finished is set and no error is shown. Any other
     * exception shows a stored text plus file name and message, unless finished, and swallows
     * errors raised by that report. The finally always closes out, with resetFeatures the opposite
     * of direct. Example: IOException("timeout") while unfinished shows the text with
     * "report.txt[timeout]", then finishes with MODE_PROXY.
     */
    public final void fail(Exception e) {
        try {
            if (e instanceof AppException) {
                this.finished = true;
            } else {
                try {
                    if (!this.finished) {
                        this.session.reportError(
                            this.transferScreen, 
                            null, 
                            null, 
                            null, 
                            App.store.get((short) 12037) + this.info.fileName + "[" + e.getMessage() + "]", 
                            false, 
                            null, 
                            (short)-1);
                    }

                } catch (Exception e2) {
                }
            }
        } finally {
            // MODE_GATEWAY when the transfer ended normally, MODE_PROXY when it failed.
            if (this.finished) {
                this.finishTransfer(this.transferScreen, true, !this.direct, ImSession.MODE_GATEWAY);
            } else {
                this.finishTransfer(this.transferScreen, true, !this.direct, ImSession.MODE_PROXY);
            }
        }
    }

    /**
     * Ends the transfer after a failed SOCKS connect. In direct mode the peer first gets a 404
     * cancel error. When unfinished, the link is closed with MODE_NONE, so no status notice goes
     * out, and the error text carries a "(Socks Connect)" suffix. Exceptions from the finishing
     * steps are swallowed.
     */
    public final void abort(Exception e) {
        try {
            if (e instanceof AppException) {
                this.finished = true;
            }
            if (this.direct) {
                this.session.connection.getLogger().sendError(this.peerJid, this.fromJid, 404, null, "cancel", ImSession.STATE_CONNECTED, null, null);
            }
        } catch (Exception e2) {
            // The finally block below still runs after this return.
            return;
        } finally {
            try {
                if (!this.finished) {
                    this.finishTransfer(this.transferScreen, true, !this.direct, ImSession.MODE_NONE);
                    this.session.reportError(
                        this.transferScreen, 
                        null, 
                        null, 
                        null, 
                        App.store.get((short) 12037) + this.info.fileName + "[" + e.getMessage() + "]" + "(Socks Connect)", 
                        false, 
                        null, 
                        (short)-1);
                } else {
                    this.finishTransfer(this.transferScreen, true, !this.direct, ImSession.MODE_GATEWAY);
                }
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Non-direct: sends a set IQ in the bytestreams namespace with sid and activate set to
     * proxyJid, then resumes the writer. Direct: sends a result IQ naming streamHostJid as
     * streamhost-used. Any failure closes out with MODE_PROXY and resetFeatures false, and is not
     * rethrown.
     */
    public final void requestStreamHost() throws Exception  {
        try {
            if (!this.direct) {
                // The handler's lock (the handler itself) is held from the write on, so the reader's
                // wake-up on the proxy's answer cannot come before this thread waits for it.
                synchronized (this.session.connection.getLogger()) {
                this.session.connection.getLogger().beginIq(JabberStreamHandler.typeSet, this.peerJid, this.streamHostJid, ImSession.activateSbs, "query", "http://jabber.org/protocol/bytestreams");
                this.session.connection.getLogger().xmlWriter.attribute(null, "sid", this.sid);
                this.session.connection.getLogger().xmlWriter.attributeValue(null, "activate", this.proxyJid);
                this.session.connection.getLogger().endIq("query", true);
                // Paired with the pause("writer") that finishTransfer issues for non-direct sends.
                this.session.connection.getLogger().resume("writer");
                }
            } else {
                this.session.connection.getLogger().beginIq(JabberStreamHandler.typeResult, this.proxyJid, this.peerJid, this.fromJid, "query", "http://jabber.org/protocol/bytestreams");
                this.session.connection.getLogger().xmlWriter.element(null, "streamhost-used", null, "jid", this.streamHostJid);
                this.session.connection.getLogger().endIq("query", true);
            }
        } catch (Exception e) {
            finishTransfer(this.transferScreen, true, false, ImSession.MODE_PROXY);
        }
        
    }

    /**
     * Reads info.size bytes from the connection and turns them into a message for sessionState. A
     * file named ImSession.vcardFile is parsed as a FormState and becomes an outbox message
     * carrying the form. Any other file becomes a message with the bytes as its file, filed under
     * dateField for an unknown media type or sourceField otherwise. The stream is closed in every
     * case, with close errors ignored.
     */
    public final void deliverFile(ConnectionWrapper connection) throws Exception {        
        ByteArrayOutputStream baos = null;
        try {
            int mt;
            String subject;
            byte[] buf;
            this.updateProgress(this.transferScreen);
            baos = connection.readData(this.info.size, false, true);
            SelectionHolder message = new SelectionHolder();
            if (this.info.fileName.equals(ImSession.vcardFile)) {
                ByteArrayInputStream inputStream = null;
                try {
                    FormState form = new FormState();
                    inputStream = new ByteArrayInputStream(baos.toByteArray());
                    FormState.readState(form, new DataInputStream(inputStream));
                    subject = form.values[FormState.SLOT_NAME];
                    // Without a value in SLOT_NAME, the subject falls back to the local part of the
                    // default attribute.
                    if (subject == null) {
                        subject = ImSession.getLocalPart(form.getValue(this.session.recordIndex));
                    }
                    // The form supplies the subject and the attachments, and the store's sizeField
                    // files the message.
                    message.type = SelectionHolder.TYPE_OUTBOX;
                    message.sender = ImSession.stripResource(this.peerJid);
                    message.date = new DateTime();
                    message.setSubject(subject);
                    message.setAttachments(form);
                    message.threadInfo = this.session.store.sizeField;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } else {
                RequestPayload data = new RequestPayload();
                // A new payload, filled from info, carries the received bytes in the message.
                data.copyFrom(this.info);
                buf = baos.toByteArray();
                data.data = buf;
                message.content = data.fileName;
                message.sender = ImSession.stripResource(this.peerJid);
                message.type = SelectionHolder.TYPE_FAILED;
                message.date = new DateTime();
                message.file = data;
                // The MIME type is worked out again from the file name and the announced type, and
                // its media type picks the store field below.
                data.mimeType = MediaTypes.getMimeType(data.fileName, data.mimeType);
                mt = MediaTypes.getMediaType(data.mimeType);
                if (mt == MediaTypes.UNKNOWN_TYPE) {
                    message.threadInfo = this.session.store.dateField;
                } else {
                    message.threadInfo = this.session.store.sourceField;
                }
            }
            // The transfer is closed out (screen released, MODE_DIRECT notice) before the
            // hand-off, so the link is already finished if handleEvent throws.
            this.finishTransfer(this.transferScreen, true, false, ImSession.MODE_DIRECT);
            this.session.sessionState.handleEvent(message, message.sender, this.transferScreen, true, null, true);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e4) {
                }
            }
        }
    }

    /**
     * Send mode builds the stream from the account's bufferBytes, exposes it as server and wraps
     * it in an Event; receive mode only builds the chunk table. The other mode's fields stay null.
     */
    public FileTransferSession(XmppAccount session, int mode) {        
        this.finished = false;
        this.info = new RequestPayload();
        this.showingPrompt = false;
        this.session = session;
        this.mode = mode;
        if (this.mode == MODE_SEND) {
            this.stream = new FileTransferTask(this.session.bufferBytes);
            this.server = this.stream;
            this.stream.closed2 = false;
            this.transferScreen = new Event(null);
            this.transferScreen.setListener(this.stream);
        } else {
            this.chunks = new Hashtable();
        }
    }

    /**
     * Shows the send progress screen, writes info.data into the link buffer, then finishes with
     * MODE_DIRECT and clears the presence filter; any exception goes to fail.
     */
    public final void sendPayload() {
        this.updateProgress(this.transferScreen);
        try {
            this.stream.buffer.writeBytes(this.info.data, true, false, true);
            this.finishTransfer(this.transferScreen, true, true, ImSession.MODE_DIRECT);
        } catch (Exception e) {
            this.fail(e);
        }
    }

    /**
     * Starts the link on the foreground path, unlike start, which uses a thread and also sets
     * started.
     */
    public final void closeForm() throws Exception {
        this.connecting = true;
        this.transferScreen.startForeground();
    }

    /**
     * Runs the bytestream link on a worker thread (JabberStreamHandler's send).
     */
    public final void start() {
        this.started = true;
        this.connecting = true;
        this.transferScreen.startThread();
    }

    /**
     * The proxy's activation answer (CommandMessage's close request). The link's thread, woken by the reader
     * in requestStreamHost, writes the file and closes out the transfer itself; ending it here raced that write.
     */
    public final void close() {
    }

    /**
     * Prepares the send-mode link for a new transfer. direct follows from whether imageData is
     * null. Only when bytes are given is info replaced by their name, type, size and data;
     * otherwise info keeps what setInfo set. callback replaces displayable only when non-null.
     */
    public final void startConnection(String jid, String proxyHost, int port, String proxyUsername, String proxyPassword, boolean isHttp, int keepAlive, String fromJid, String sid, String peerJid, String proxyJid, byte[] imageData, String fileName, String mimeType, int size, Displayable callback) throws Exception {
        this.showingPrompt = false;
        this.direct = imageData == null;
        // reset clears sid and the JIDs, so it must come before they are stored below.
        this.reset();
        if (!this.direct) {
            this.info.clear();
            this.info.fileName = fileName;
            this.info.mimeType = mimeType;
            this.info.size = size;
            this.info.data = imageData;
        }
        this.finished = false;
        if (callback != null) {
            this.displayable = callback;
        }
        this.streamHostJid = jid;
        this.peerJid = peerJid;
        this.proxyJid = proxyJid;
        this.sid = sid;
        this.fromJid = fromJid;
        String peerLocalPart = ImSession.getLocalPart(this.peerJid);
        String peerDomainName = ImSession.getDomain(this.peerJid);
        String peerResource = ImSession.getResource(this.peerJid);
        String proxyLocalPart = ImSession.getLocalPart(this.proxyJid);
        String proxyDomainName = ImSession.getDomain(this.proxyJid);
        String proxyResource = ImSession.getResource(this.proxyJid);
        // stream address is the digest of the sid followed by both full JIDs
        String authString = this.sid + peerLocalPart + "@" + peerDomainName + "/" + peerResource + proxyLocalPart + "@" + proxyDomainName + "/" + proxyResource;
        String auth = Sha1Digest.getInstance().digest(authString);
        // The proxy settings are applied before setup hands over the address, the direct flag and
        // this session.
        this.stream.configure(proxyHost, port, proxyUsername, proxyPassword, isHttp, keepAlive);
        this.stream.setup(auth, 0, this.direct, this);
    }

    /**
     * startConnection rewrites info only when given bytes, so without bytes info keeps the
     * description set here.
     */
    public final void setInfo(String fileName, String mimeType, int size) {
        this.info.clear();
        this.info.fileName = fileName;
        this.info.mimeType = mimeType;
        this.info.size = size;
    }

    /**
     * Receive-mode setup. reset empties the chunks and info first; the size goes to totalSize, not
     * to info.size.
     */
    public final void setTransferParams(boolean direct, String from, String sid, String fileName, String mimeType, int size) {
        this.reset();
        this.direct = direct;
        this.finished = false;
        this.sid = sid;
        this.info.fileName = fileName;
        this.info.mimeType = mimeType;
        this.totalSize = (long)size;
        this.fromJid = from;
    }

    /**
     * Refuses null chunks and chunks that would overflow totalSize. A repeated sequence number
     * replaces the stored holder but still adds its length. Example: totalSize 10000,
     * bytesTransferred 8192: a 2048-byte chunk gives 10240 and is dropped, while a 1808-byte one
     * brings the total to 10000. With 8192 stored, the status reads 8/9 Ko [81%].
     */
    public final void storeChunk(int seq, byte[] chunk) {
        if (chunk == null || this.bytesTransferred + (long)chunk.length > this.totalSize) {
            return;
        }
        this.chunks.put(new Integer(seq), new ByteHolder(seq, chunk));
        this.bytesTransferred += (long)chunk.length;
        String msg = App.store.get((short) 12379) + this.info.fileName;
        msg = msg + " " + this.bytesTransferred / 1024 + "/" + this.totalSize / 1024 + " Ko";
        msg = msg + " [" + this.percentDone() + "%]";
        msg = msg + "[DR:" + ImSession.BUFFER_SIZE / 1024 + "Ko]";
        ((TaskProgressScreen)Navigator.loadScreen((short) 20)).updateStatus(msg, (int)this.bytesTransferred, -1);
    }

    /**
     * The first pass sums the chunks 0, 1, 2... up to the first gap. Only when that sum equals
     * totalSize is a second pass run, copying them in order into one buffer that becomes
     * info.data; otherwise an "(FDD)" error is reported and info.data is left as it was. info is
     * returned either way, and the finally always sends the transfer-done command. Example: chunks
     * 0, 1 and 3 of 4096 bytes with totalSize 12288 stop at 2, so the sum 8192 fails.
     */
    public final RequestPayload assemble(XmppAccount session, BackgroundTask2 screen) throws Exception {
        int size;
        TaskProgressScreen progressForm = (TaskProgressScreen)Navigator.loadScreen((short) 20);
        progressForm.addListener(new LongRange(0, (int)this.totalSize));
        progressForm.updateStatus(App.store.get((short) 12382) + this.info.fileName, 0, -1);
        try {
            // chunks are stored under consecutive sequence numbers starting at 0
            int count = 0;
            size = 0;
            ByteHolder chk;
            while((chk = (ByteHolder)this.chunks.get(new Integer(count))) != null) {
                byte[] b = chk.data;
                size += b.length;
                count++;
            }
            if (size == this.totalSize) {
                int p = 0;
                int i = 0;
                byte[] buffer = new byte[(int)this.totalSize];
                count = 0;
                ByteHolder chk2;
                while (true) {
                    // Progress is updated before each lookup, including the final one that ends
                    // the loop.
                    progressForm.updateStatus(null, p, -1);
                    if ((chk2 = (ByteHolder)this.chunks.get(new Integer(count))) == null) {
                        break;
                    }
                    byte[] b = chk2.data;
                    i = 0;
                    while(i < b.length) {
                        buffer[p] = b[i];
                        p++;
                        i++;
                    }
                    count++;
                }
                this.info.data = buffer;
            } else {
                session.reportError(screen, null, null, null, App.store.get((short) 12037) + this.info.fileName + "(FDD)", false, null, (short)-1);
            }
            return this.info;
        } finally  {
            this.session.connection.connect(
                true, 
                null, 
                new CommandMessage(
                    CommandMessage.TYPE_TRANSFER_DONE, 
                    new Object[] {
                        this.session.getSessionId(),
                        this.fromJid, this.sid
                    }), 
                true);
        }
    }

    /**
     * Common end of a transfer. It clears connecting and started and falls back to the chat screen
     * when no displayable is set. For MODE_GATEWAY it shows an alert, through runAlertNotify when
     * the source is the connection's response task and through coreAlertNavigate otherwise. In
     * send mode it closes the link, and a non-direct MODE_DIRECT end gets an extra alert. In
     * receive mode sourceTask is dereferenced, so it must be non-null, and the per-transfer state
     * is reset.
     */
    public final void finishTransfer(BackgroundTask2 sourceTask, boolean releaseLock, boolean resetFeatures, int status) {
        this.connecting = false;
        this.started = false;
        if (this.displayable == null) {
            this.displayable = Navigator.loadScreen(this.session.chatScreenId).getDisplayable();
        }
        if (status == ImSession.MODE_GATEWAY) {
            if (sourceTask == this.session.connection.getResponseTask()) {
                MainMidlet.getInstance().registry.runAlertNotify(sourceTask, (short)-1, this.displayable, (TimedAlert)Navigator.loadScreen((short) 520), null, false, null, false, false, false, false);
            } else {
                MainMidlet.getInstance().registry.coreAlertNavigate((Alert)Navigator.loadScreen((short) 520), this.displayable, null, false);
            }            
        }
        if (this.mode == MODE_SEND) {
            if (!(this.direct) && status == ImSession.MODE_DIRECT) {
                MainMidlet.getInstance().registry.coreAlertNavigate((ImAlert)Navigator.loadScreen((short) 16), this.displayable, null, false);
            }
            // Non-direct sends pause the writer that requestStreamHost resumed; a failure there is
            // ignored.
            if (!this.direct) {
                try {
                    this.session.connection.getLogger().pause("writer");
                } catch (Exception ioe) {
                }
            }
            this.stream.closed = false;
            this.session.connection.reconnecting = false;
            // Goes back to the previous screen only when a displayable is known and the caller
            // asked for the release.
            if (releaseLock && this.displayable != null) {               
                this.pause(false);
            } 
            try {
                this.stream.buffer.closeInputStream();
                this.stream.buffer.closeOutputStream();
                this.stream.buffer.close3();
                if (resetFeatures) {
                    this.session.connection.clearPresenceFilter();
                }
            } catch (Exception e) {
            }
            // MODE_NONE, which abort uses, or a disabled send-status setting skips the notice. It
            // goes to peerJid for direct links and to proxyJid otherwise.
            if (status == ImSession.MODE_NONE || !XmppAccount.isSendFileStatus()) return;
            String notifyJid;
            if (this.direct) {
                notifyJid = this.peerJid;
            } else {
                notifyJid = this.proxyJid;
            }
            if (notifyJid != null) {
                CommandMessage commandMessage = CommandMessage.createNotice(this.session, notifyJid, this.info.fileName, this.direct, status);
                try {
                    this.session.connection.getLogger().processRequest(commandMessage, this.session.connection.getPacketSender());
                } catch (Exception ignored) {
                }
            }
        } else {
            // Detaching this session and unpausing the task frees it from the progress screen
            // before the one-second pause below.
            sourceTask.scheduler = null;
            sourceTask.setPaused(false);
            this.session.connection.reconnecting = false;
            if (releaseLock) {
                this.pause(true);
            }
            try {
                if (resetFeatures) {
                    this.session.connection.clearPresenceFilter();
                }
            } catch (Exception e) {
            }
            // The notice needs a sender and a file name, and reset below clears both, so it must
            // be sent first.
            if (status != ImSession.MODE_NONE && this.fromJid != null && this.info.fileName != null && XmppAccount.isSendFileStatus()) {
                try {
                    CommandMessage notice = CommandMessage.createNotice(this.session, this.fromJid, this.info.fileName, this.direct, status);
                    this.session.connection.getLogger().processRequest(notice, this.session.connection.getPacketSender());
                } catch (Exception e) {
                }
            }
            this.reset();
        }
    }

    /**
     * Send mode shows a prompt screen; when a callback is given, it pauses the transfer event with
     * this session as scheduler and shows a status with msg. Receive mode shows the receive form
     * over bgTask with a range of 0 to totalSize, records the current displayable and pauses
     * bgTask under this session.
     */
    public final void showProgressScreen(BackgroundTask2 bgTask, Displayable callback, String msg) {
        if (this.mode == MODE_SEND) {
            this.showingPrompt = false;
            TaskProgressScreen userPrompt = (TaskProgressScreen)Navigator.loadScreen((short) 6);
            if (callback != null) {
                this.displayable = callback;
                this.transferScreen.callback = userPrompt;
                userPrompt.setTitle(App.store.get((short) 12378));
                this.transferScreen.setPaused(true);
                this.transferScreen.active = true;
                this.transferScreen.scheduler = this;
                userPrompt.updateStatus(App.store.get((short) 12374) + msg, 0, -1);
            }
            userPrompt.attach(this.transferScreen, this.displayable, true);
        } else {
            TaskProgressScreen receiveForm = (TaskProgressScreen)Navigator.loadScreen((short) 20);
            receiveForm.setTitle(App.store.get((short) 12378));
            bgTask.setListener(new LongRange(0, (int)this.totalSize));
            this.displayable = MainMidlet.getInstance().registry.getCurrentDisplayable();
            receiveForm.attach(bgTask, callback, true);
            bgTask.scheduler = this;
            receiveForm.updateStatus(App.store.get((short) 12374) + this.fromJid, 0, -1);
            bgTask.setPaused(true);
            bgTask.scheduler = this;
        }
    }

    /**
     * Send mode attaches the transfer event to a progress screen, with a text that depends on
     * direct plus the buffer size in KB (bufferBytes 8192 gives "[DR:8Ko]"), and sets
     * showingPrompt. Receive mode zeroes bytesTransferred, so the first status reads 0/total Ko
     * [0%], and pauses the task under this session.
     */
    public final void updateProgress(BackgroundTask2 screen) {
        String status;
        if (this.mode == MODE_SEND) {
            TaskProgressScreen progressForm = (TaskProgressScreen)Navigator.loadScreen((short) 21);
            if (this.direct) {
                status = App.store.get((short) 12379) + this.info.fileName;
            } else {
                status = App.store.get((short) 12376) + this.info.fileName;
            }
            status = status + " [DR:" + this.session.bufferBytes / 1024 + "Ko]";
            progressForm.attach(this.transferScreen, this.displayable, true);
            this.transferScreen.callback = progressForm;
            this.transferScreen.active = true;
            this.transferScreen.setPaused(true);
            this.transferScreen.scheduler = this;
            this.showingPrompt = true;
            progressForm.updateStatus(status, -1, -1);
        } else {
            this.bytesTransferred = (long)0;
            screen.setListener(new LongRange(0, (int)this.totalSize));
            this.displayable = MainMidlet.getInstance().registry.getCurrentDisplayable();
            status = App.store.get((short) 12379) + this.info.fileName;
            status = status + " " + this.bytesTransferred / 1024 + "/" + this.totalSize / 1024 + " Ko";
            status = status + " [" + this.percentDone() + "%]";
            status = status + " [DR:" + ImSession.BUFFER_SIZE / 1024 + "Ko]";
            ((TaskProgressScreen)Navigator.loadScreen((short) 20)).updateStatus(status, (int)this.bytesTransferred, -1);
            screen.setPaused(true);
            screen.scheduler = this;
        }
    }

    /**
     * Integer percentage, using long arithmetic, and 0 when totalSize is 0 so there is no division
     * by zero; 2500 of 10000 gives 25.
     */
    private long percentDone() {
        return this.totalSize > 0 ? (this.bytesTransferred * 100) / this.totalSize : 0;
    }

    /**
     * Leaves the progress screen of the current mode; in receive mode, delay blocks the calling
     * thread for one second.
     */
    private void pause(boolean delay) {
        if (this.mode == MODE_SEND) {
            ((TaskProgressScreen)Navigator.loadScreen((short) 21)).showPrevious();
        } else {
            ((TaskProgressScreen)Navigator.loadScreen((short) 20)).showPrevious();
            if (delay) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Receive mode clears the sid, info, every stored chunk, fromJid and displayable. Send mode
     * clears only the sid and the JIDs, keeping info and displayable. totalSize and
     * bytesTransferred are left alone in both modes.
     */
    private void reset() {
        if (this.mode == MODE_RECEIVE) {
            this.sid = null;
            this.info.clear();
            Enumeration e = this.chunks.elements();
            while(e.hasMoreElements()) {
                ((ByteHolder)e.nextElement()).clear();
            }            
            this.chunks.clear();
            this.fromJid = null;
            this.displayable = null;
        } else {            
            this.streamHostJid = null;
            this.sid = null;
            this.peerJid = null;
            this.proxyJid = null;
            this.fromJid = null;
        }
    }

    /**
     * The session is unusable afterwards. reset runs first because in receive mode it walks
     * chunks, which is nulled right after.
     */
    public final void dispose() {
        this.reset();
        this.chunks = null;
        this.session = null;
        if (this.stream != null) {
            this.stream.close();
        }
        this.stream = null;
        if (this.transferScreen != null) {
            this.transferScreen.releaseRefs();
        }
        this.transferScreen = null;
    }

    static {
        MODE_RECEIVE = 0;
        MODE_SEND = 1;
    }
}
