/*
 * Item handler that sends the entry chosen on a form page as a file, using the message copy and
 * codes of its SendFileCommand.
 */
package unnamed;

public final class SendListener extends DefaultListener {

    private final SendFileCommand owner;

    private SendListener(SendFileCommand owner) {
        this.owner = owner;
    }

    public final void onStateChanged(Page item) {
        ItemBase2 form = (ItemBase2) item;
        ScheduleEntry record = (ScheduleEntry) ((FormScreen3) form).entry;
        SendFileCommand.getBuffer(owner).copyFrom(SendFileCommand.getPayload(owner));
        ByteBlob blob = new ByteBlob();

        // Same naming rule as in SendFileCommand: a MIME-derived extension is added when the title
        // has no dot.
        if (record.title.indexOf(".") == -1) {
            blob.name = (record.title) + (MediaTypes.extensionFromMime(record.place));
        } else {
            blob.name = record.title;
        }

        blob.length = record.payload.length;
        blob.type = record.place;
        blob.data = record.payload;
        record.reset();

        try {
            // The page's command id serves as request code here; a failed send is shown through
            // navigation with the command's requestCode instead of being thrown.
            SendFileCommand.getOwner(owner).roomListWindow.send(SendFileCommand.getBuffer(owner), null, blob, item.getCommandId(), SendFileCommand.getCode(owner));
        } catch (Exception error) {
            AppContext.current().navigation.showError(owner.requestCode, error, null);
        }
    }

    public SendListener(SendFileCommand owner, SendFileCommand$1 unused) {
        this(owner);
    }
}
