package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Form over the record list named by name. It offers capture commands that depend on device
 * support and opens records as audio, image or video.
 */
public class RemoteSyncScreen extends FormScreen implements RecordCodec
{
    private String name;
    public short defaultId;
    public short imageId;
    public short audioId;
    private short minWidth;
    private short minHeight;
    private short maxWidth;
    private short maxHeight;
    private ScheduleEntry buffer;
    private ActionCommand uploadCommand;
    private ActionCommand downloadCommand;
    private ActionCommand syncCommand;
    public UiEventListener target;
    
    {
        this.buffer = new ScheduleEntry();
    }
    
    /**
     * Adds a received file as a message named s, then refreshes the list and shows alert 9. It
     * throws when no MIME type is known for s. n is the byte length and is cast to int.
     */
    public final void read(final String s, final String s2, final DataInputStream dataInputStream, final long n) throws Exception {
        final String mimeType;
        if ((mimeType = MediaTypes.getMimeType(s, null)) == null) {
            throw new Exception(new StringBuffer().append(App.store.getString((short)3010)).append(s).toString());
        }
        final byte[] array = new byte[(int)n];
        dataInputStream.readFully(array);
        ((RecordListScreen)super.recordStore).addMessage(s, null, new DateTime(), mimeType, array, null);
        ((RecordListScreen)super.recordStore).notifyListeners((BackgroundTask2)null);
        MainMidlet.getInstance().registry.navigateAlertTo(super.titleKey, (short)9, super.titleKey);
    }
    
    /**
     * Writes nothing.
     */
    public final void write(final String s, final DataOutputStream dataOutputStream) throws Exception {
    }
    
    public final RecordQuery createStore() throws RecordStoreException {
        return MainMidlet.getInstance().connections.getConnection(this.name, -1, true, -1);
    }
    
    public final IndexedRecordSet createView() {
        final IndexedRecordSet indexedRecordSet;
        (indexedRecordSet = new IndexedRecordSet(false, new int[] { 0, 1 }, EntryFactory.SEPARATOR)).model = MainMidlet.getInstance().getOptions();
        return indexedRecordSet;
    }
    
    /**
     * Clears buffer so no earlier record's data goes with a new operation. Capture tasks pass -1
     * in place of a record index, while opening passes the selected one. Returns true only for a
     * handled command.
     */
    public final boolean handleCommand(final ActionCommand actionCommand) {
        this.buffer.reset();
        boolean b = false;
        if (actionCommand == MainMidlet.getInstance().session.getOkCommand()) {
            b = true;
            // Only OK leaves allowTop set.
            super.allowBottom = true;
            super.allowMiddle = false;
            super.allowTop = true;
            MainMidlet.getInstance().controller.sendMessage(0, super.titleKey, this.minWidth, this.minHeight, super.titleKey, null, null, null, App.store.getString((short)3009), null, true, this);
        }
        else if (actionCommand == this.uploadCommand) {
            super.allowBottom = true;
            super.allowMiddle = false;
            super.allowTop = false;
            MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.CAPTURE_PHOTO, this.audioId, super.titleKey, this.buffer, this.name, -1, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.target, null);
            b = true;
        }
        else if (actionCommand == this.downloadCommand) {
            super.allowBottom = true;
            super.allowMiddle = false;
            super.allowTop = false;
            MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.CAPTURE_AUDIO, this.audioId, super.titleKey, this.buffer, this.name, -1, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.target, null);
            b = true;
        }
        else if (actionCommand == this.syncCommand) {
            super.allowBottom = true;
            super.allowMiddle = false;
            super.allowTop = false;
            MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.CAPTURE_VIDEO, this.audioId, super.titleKey, this.buffer, this.name, -1, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.target, null);
            b = true;
        }
        return b;
    }
    
    public final SortedRecordEnumerator createController(final RecordQuery recordQuery) {
        return ((RecordListScreen)recordQuery).getListView();
    }
    
    /**
     * Loads the selected record into buffer and picks a screen id by media type. Audio uses
     * audioId when a worker exists, which needs recording support, and defaultId otherwise. Image
     * needs playback support and uses imageId. Video needs player support and uses audioId. Other
     * types fall back to super. An unsupported type throws message 3011 followed by the URL.
     */
    public short getRecordId() throws Exception {
        final int resultIndex = super.recordController.getResultIndex(super.commandHandler.getCurrentIndex());
        this.buffer.reset();
        final RecordQuery query;
        final RecordBuffer reader = (query = (RecordListScreen)super.recordController.query).createBuffer();
        query.getRecord(resultIndex, reader);
        RecordListScreen.readItem(reader, this.buffer);
        reader.closeQuietly();
        final int mediaType;
        if ((mediaType = MediaTypes.getMediaType(this.buffer.place)) == MediaTypes.AUDIO_TYPE) {
            if (MainMidlet.getInstance().worker != null) {
                if (!MediaTypes.supportsRecording()) {
                    throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
                }
                return this.audioId;
            }
            return this.defaultId;
        }
        if (mediaType == MediaTypes.IMAGE_TYPE) {
            if (!MediaTypes.supportsPlayback()) {
                throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
            }
            return this.imageId;
        }
        if (mediaType == MediaTypes.VIDEO_TYPE) {
            if (!MediaTypes.supportsPlayer()) {
                throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
            }
            return this.audioId;
        }
        return super.getRecordId();
    }
    
    /**
     * Reads the media type from buffer as last loaded. The record is not reloaded here.
     */
    public boolean handleAction(final BackgroundTask2 backgroundTask2, final short n) throws Exception {
        boolean b = false;
        if (n == FormScreen.ACTION_REFRESH) {
            b = true;
            final int resultIndex = super.recordController.getResultIndex(super.commandHandler.getCurrentIndex());
            final int mediaType;
            if ((mediaType = MediaTypes.getMediaType(this.buffer.place)) == MediaTypes.AUDIO_TYPE) {
                if (MainMidlet.getInstance().worker != null) {
                    if (!MediaTypes.supportsRecording()) {
                        throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
                    }
                    super.allowBottom = true;
                    super.allowMiddle = false;
                    super.allowTop = true;
                    MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.PLAY_AUDIO, this.audioId, super.titleKey, this.buffer, this.name, resultIndex, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, null, null);
                }
                else {
                    super.allowBottom = true;
                    super.allowMiddle = false;
                    super.allowTop = true;
                    MainMidlet.getInstance().getOptions();
                    EntryFactory.configureMediaPlayerScreen(this.defaultId, super.titleKey, this.buffer, null, this.name, resultIndex, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, null);
                }
            }
            else if (mediaType == MediaTypes.IMAGE_TYPE) {
                if (!MediaTypes.supportsPlayback()) {
                    throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
                }
                super.allowBottom = true;
                super.allowMiddle = false;
                super.allowTop = true;
                MainMidlet.getInstance().getOptions();
                EntryFactory.configureImageScreen(this.imageId, super.titleKey, this.buffer, this.name, resultIndex, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, null);
            }
            else if (mediaType == MediaTypes.VIDEO_TYPE) {
                if (!MediaTypes.supportsPlayer()) {
                    throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
                }
                // Video needs both player support and a worker. Audio without a worker instead
                // opens through EntryFactory.
                if (MainMidlet.getInstance().worker == null) {
                    throw new Exception(new StringBuffer().append(App.store.getString((short)3011)).append(this.buffer.place).toString());
                }
                super.allowBottom = true;
                super.allowMiddle = false;
                super.allowTop = true;
                MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.PLAY_VIDEO, this.audioId, super.titleKey, this.buffer, this.name, resultIndex, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, null, null);
            }
        }
        return b;
    }
    
    /**
     * Stored as given and passed unchanged to every task and viewer.
     */
    public final void setMargins(final short n, final short n2, final short n3, final short n4) {
        this.minWidth = n;
        this.minHeight = n2;
        this.maxWidth = n3;
        this.maxHeight = n4;
    }
    
    /**
     * OK is added only when a controller exists. Capture commands are added only with a worker and
     * the matching device support, and until then their fields stay null.
     */
    public final void onShow(final BackgroundTask2 backgroundTask2) throws Exception {
        if (MainMidlet.getInstance().controller != null) {
            super.addCommand(MainMidlet.getInstance().session.getOkCommand());
        }
        if (MainMidlet.getInstance().worker != null) {
            // Entered again (back from a viewer or player): the commands of the earlier entry go first.
            for (ActionCommand earlier : new ActionCommand[] { this.uploadCommand, this.syncCommand, this.downloadCommand }) {
                if (earlier != null) {
                    super.removeCommand2(earlier, true);
                }
            }
            if (MediaTypes.supportsSnapshot()) {
                this.uploadCommand = new ActionCommand((short)3008, Command.SCREEN, 2);
                super.addCommand2(this.uploadCommand, true);
            }
            if (MediaTypes.supportsVideoCapture()) {
                this.syncCommand = new ActionCommand((short)3007, Command.SCREEN, 2);
                super.addCommand2(this.syncCommand, true);
            }
            if (MediaTypes.supportsAudioCapture()) {
                this.downloadCommand = new ActionCommand((short)3006, Command.SCREEN, 2);
                super.addCommand2(this.downloadCommand, true);
            }
        }
    }
    
    public RemoteSyncScreen(final short n, final String name) {
        super(List.IMPLICIT, FormScreen.MODE_NEW, n, (short)3017, (short)(-1), (short)(-1), (short)(-1), (short)(-1), true, true);
        super.setCommands((short)(-1), (short)(-1), (short)(-1), (short)(-1), (short)(-1), (short)(-1), (short)3018, (short)(-1), (short)(-1), (short)(-1));
        this.name = name;
    }
    
    /**
     * Must be the last call on this screen, since handleCommand and getRecordId use buffer.
     */
    public void releaseResources() {
        this.buffer.reset();
        this.buffer = null;
        this.uploadCommand = null;
        this.downloadCommand = null;
        this.syncCommand = null;
        super.releaseResources();
    }
}
