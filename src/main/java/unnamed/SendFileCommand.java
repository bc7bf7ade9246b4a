/*
 * Service form that sends a stored file into a chat session together with a copy of a prepared
 * message. init supplies the session, message and fixed codes and installs SendListener, which
 * sends an entry picked from a form page. handleAction's send branch instead reads the current
 * entry from the record store. initAll clears the message, after which handleAction and
 * resolveStatus defer to the superclass.
 */
package unnamed;

public final class SendFileCommand
        extends ServiceForm {
    private ChatSession owner;
    private Message2 payload;
    /**
     * Reused for every send: buffer receives a fresh copy of payload and fileBuffer the entry read
     * from the store.
     */
    private Message2 buffer = new Message2();
    private ScheduleEntry fileBuffer = new ScheduleEntry();
    private SendListener listener = new SendListener(this, null);

    public final boolean handleAction(Task2 task2, short action) throws Exception {

        boolean result = false;

        if (action == ItemBase.ACTION_SEND) {

            if (payload != null) {

                // The current entry's id is mapped to its store index, and the opened group is put
                // at that index before the entry is read from it.
                int index = indexMap.lookup(currentEntry.getId());
                ItemGroup group = ((ItemStore) super.openRecordStore()).openGroup();
                ((ItemStore) super.openRecordStore()).putGroup(index, group);

                buffer.copyFrom(payload);

                ByteBlob blob = new ByteBlob();
                try {
                    ItemStore.readScheduleEntry(group, fileBuffer);
                } finally {
                    // The group is closed even when reading the entry fails.
                    group.closeAll();
                }

                // A title without a dot gets an extension from the MIME type held in place; a
                // title like report.pdf is used as is.
                if (fileBuffer.title.indexOf(".") == -1) {
                    blob.name = (fileBuffer.title) + (MediaTypes.extensionFromMime(fileBuffer.place));
                } else {
                    blob.name = fileBuffer.title;
                }

                blob.length = fileBuffer.payload.length;
                blob.type = fileBuffer.place;
                blob.data = fileBuffer.payload;
                // fileBuffer is reset only after its payload and fields are copied into the blob.
                fileBuffer.reset();
                owner.roomListWindow.send(buffer, null, blob, requestCode, statusCode);
                ((BaseView) this).dirty = true;
                changed = true;
                saved = true;
                result = true;

            } else {
                result = super.handleAction(task2, action);
            }

        } else {
            result = super.handleAction(task2, action);
        }

        return result;
    }

    public final short resolveStatus() throws Exception {
        short code;

        if (payload != null) {
            // With a message to send, the status is the code from init and resolved stays false.
            resolved = false;
            code = statusCode;
        } else {
            resolved = true;
            code = super.resolveStatus();
        }

        return code;
    }

    public final void release() {

        // payload is cleared as well, so a later send falls through to the superclass instead of
        // touching the null fileBuffer.
        itemHandler = null;
        fileBuffer.reset();
        fileBuffer = null;
        payload = null;
        owner = null;
    }

    public SendFileCommand(String name, short commandId) {
        super(commandId, name);
    }

    public final void init(short code, ChatSession owner, Message2 payload) {

        statusCode = code;
        remoteCode = 542;
        localCode = 541;
        unknownCode = 543;
        setBounds((short) 548, (short) 549, (short) 12387, (short) 12388);
        this.payload = payload;
        this.owner = owner;
        itemHandler = listener;
    }

    public final void initAll(short code, short remoteCode, short localCode, short unknownCode, short logLabel, short remoteLabel) {

        statusCode = code;
        this.remoteCode = remoteCode;
        this.localCode = localCode;
        this.unknownCode = unknownCode;
        setBounds(logLabel, remoteLabel, (short) 12387, (short) 12388);
        payload = null;
        owner = null;
        itemHandler = null;
    }

    public static Message2 getPayload(SendFileCommand command) {
        return command.payload;
    }

    public static Message2 getBuffer(SendFileCommand command) {
        return command.buffer;
    }

    public static short getCode(SendFileCommand command) {
        return command.statusCode;
    }

    public static ChatSession getOwner(SendFileCommand command) {
        return command.owner;
    }
}
