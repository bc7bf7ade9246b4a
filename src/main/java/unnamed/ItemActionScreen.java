package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A list screen over item.stream. The commands and actions offered depend on item.kind.
 */
public final class ItemActionScreen extends FormScreen implements ShortEventListener, 
    ItemEventListener, ResultHandler, RecordCodec
{

    private static short ACTION_SAVE_ITEM = 20;
    private static short ACTION_OPEN_CHAT = 21;
    public MessageContainer item;
    private AbstractChatSession session;

    private RecordData pageParams = new RecordData();
    private RecordBuffer pageLoader;

    private ActionCommand infoCommand;
    private ActionCommand openCommand;
    private ActionCommand backCommand;

    private boolean smallScreen;
    private boolean needsRefresh;
    
    public final void read(String format, String name, DataInputStream dis, long length) throws Exception{
    }
    
    public final void write(String format, DataOutputStream dos) throws Exception{
        // Writes the raw bytes of the event root's binary data. It also stores the format in
        // shared Constants.dataFormat, which the moderator export later passes on.
        dos.write(((Message2)getEventRoot()).binaryData.data);
        Constants.dataFormat = format;
    }    

    public ItemActionScreen(AbstractChatSession session){
        super(3, FormScreen.MODE_LIST, session.backScreenId, 
              (short)12268, (short)-1, (short)-1,  (short)-1,
              (short)530, true, true);
        this.setFallbackId((short)-1,(short)-1,(short)-1,(short)-1,(short)-1,(short)-1,
            (short)-1,(short)12396,(short)-1,(short)1038);
        this.session = session;
        openCommand = new ActionCommand((short)12116,1,1);
        infoCommand = new ActionCommand((short)12276,1,3);
        backCommand = new ActionCommand((short)12313,1,4);
        // This registration must be matched by the removeElement in releaseResources.
        this.session.incomingCounts.addElement(this);
        setCanExit(true);
    }
    
    public final void onShown(ScreenContext current) throws Exception {
        updateCommands();
    }

    public final void onFocusChanged(ScreenContext current, boolean focused) throws Exception {
        updateCommands();
    }

    public final void onEvent(short event) throws Exception {
        lastEvent = event;
    }

    public final void onEventValue(short event, int value) throws Exception {
    }

    public final void onItemSelected(short event, Object selected) throws Exception {
        lastEvent = event;
        // Only a different selection schedules a refresh, and the refresh runs in the next
        // prepare. Reselecting the same item changes nothing.
        if(selected != item){
            needsRefresh = true;
            item = (MessageContainer)selected;
            changed = true;
        }
    }
    
    public final void releaseResources() {
        if(pageLoader != null)
            pageLoader.release();
        pageLoader = null;
        openCommand = null;
        infoCommand = null;
        backCommand = null;
        pageParams.clear();
        pageParams = null;
        session.incomingCounts.removeElement(this);
        session = null;
        super.releaseResources();
    }

    /**
     * Maps item.kind to a target screen id. For participants the id depends on the focused
     * record's media type, and any other media type stays -1.
     */
    public final short getTargetScreen() {
        int screenId = -1;
        if(item.kind == MessageContainer.ROLE_NONE_CODE)
            screenId = 544;
        else if(item.kind == MessageContainer.ROLE_MODERATOR)
            screenId = -1;
        else if(item.kind == MessageContainer.ROLE_PARTICIPANT){
            int selectedIndex = selection.getFocusedIndex();
            Message2 disposable = (Message2)((RecordList)recordList).getItem(selectedIndex);
            int mediaType = MediaTypes.getMediaType(disposable.binaryData.mimeType);
            // Images use 543 when a background controller exists and 541 otherwise, matching the
            // branches in handleAction.
            if(mediaType == MediaTypes.IMAGE_TYPE){
                if(MainMidlet.getInstance().background != null)
                    screenId = 543; 
                else
                    screenId = 541; 
            } else if(mediaType == MediaTypes.AUDIO_TYPE){
                screenId = 542;
            } else if(mediaType == MediaTypes.VIDEO_TYPE){
                screenId = 543;
            }
        } else {
            screenId = 530;
            ((InfoScreen)Navigator.getScreen((short)530)).mode = session;
        }
        return (short)screenId;
    }
    
    public final boolean handleAction(ScreenContext current, short action) throws Exception {
        boolean handled = false;
        if(action == ACTION_OPEN_CHAT){
            handled = true;
            MessageBox disposable = null;
            // Private items are written to the private box; every other kind goes to the chat box.
            if(item.kind == MessageContainer.TYPE_PRIVATE){
                disposable = (MessageBox)MainMidlet.getInstance().
                    dataStore.openRecord(Constants.privateBox,-1,true,
                    -1);
            } else {
                disposable = (MessageBox)MainMidlet.getInstance().
                    dataStore.openRecord(Constants.chatBox,-1,true,
                    -1);
            }
            RecordBuffer buffer = 
                ((CryptoHandle)disposable).createBuffer();
            MessageBox.writeChat(disposable, item, buffer, current, true);
            ((CryptoHandle)disposable).attach(current);
            // The record is closed before the buffer it was written through is released.
            MainMidlet.getInstance().dataStore.closeRecord(disposable);
            buffer.release();
        } else if(action == FormScreen.ACTION_REFRESH){
            if(item.kind == MessageContainer.ROLE_NONE_CODE){
                handled = true;
                SelectScreen screen = (SelectScreen)Navigator.getScreen((short)544);
                Message2 disposable2 = ((Message2)getEventRoot());
                FormState state = disposable2.formState;
                screen.setTarget(formId,state);
                screen.activate(session,false,true,false);
            } else if(item.kind == MessageContainer.ROLE_PARTICIPANT){
                handled = true;
                int selectedIndex = selection.getFocusedIndex();
                Message2 disposable = (Message2)((RecordList)recordList).getItem(selectedIndex);
                pageParams.name = disposable.binaryData.name;
                pageParams.mimeType = disposable.binaryData.mimeType;
                pageParams.path = null;
                pageParams.date = disposable.date;
                pageParams.data = disposable.binaryData.data;
                // A record without a date gets a fresh DateTime, so the viewers never receive
                // null.
                if(pageParams.date == null)
                    pageParams.date = new DateTime();
                int mediaType = MediaTypes.getMediaType(disposable.binaryData.mimeType);
                if(mediaType == MediaTypes.IMAGE_TYPE){
                    if(MainMidlet.getInstance().background != null){
                        // The background image viewer needs snapshot support. Without it, this
                        // throws with the MIME type.
                        if(!MediaTypes.supportsSnapshot())
                            throw new Exception(Strings.messages.get((short)3011) + pageParams.mimeType);
                        MainMidlet.getInstance().background.show(RecordController.SHOW_IMAGE,
                            (short)543, formId, pageParams, 
                            Constants.viewerOptions, -1, (short)548, 
                            (short)549, (short)12387, 
                            (short)12388, null, null);
                    }
                    else {
                        MainMidlet.getInstance().resetDisplay();
                        ItemForm.showImage((short)541, formId, pageParams,
                            null, Constants.viewerOptions, -1, (short)548,
                            (short)549, (short)12387,
                            (short)12388, null);
                    }
                } else if(mediaType == MediaTypes.AUDIO_TYPE){
                    MainMidlet.getInstance().resetDisplay();
                    ItemForm.playAudio((short)542, formId, pageParams,
                        Constants.viewerOptions, -1, (short)548,
                        (short)549, (short)12387,
                        (short)12388, null);
                } else if(mediaType == MediaTypes.VIDEO_TYPE){
                    // Video needs both player support and a background controller; if either is
                    // missing, this throws.
                    if(!MediaTypes.supportsPlayer())
                        throw new Exception(Strings.messages.get((short)3011) + pageParams.mimeType);
                    if(MainMidlet.getInstance().background != null){
                        MainMidlet.getInstance().background.show(RecordController.PLAY_VIDEO,
                           (short)543, formId, pageParams,
                           Constants.viewerOptions, -1, (short)548, 
                           (short)549, (short)12387, 
                           (short)12388, null, null);
                    }
                    else {
                        throw new Exception(Strings.messages.get((short)3011) + pageParams.mimeType);
                    }
                }
            } else if(item.kind == MessageContainer.ROLE_MODERATOR){
                if(MainMidlet.getInstance().exporter != null){
                    BinaryData content = ((Message2)getEventRoot()).binaryData;
                    MainMidlet.getInstance().exporter.export(1,formId,
                        (short)548, (short)549, 
                        formId, content.name, Constants.dataFormat, 
                        null, Strings.messages.get((short)12387),
                        Strings.messages.get((short)12388), true, this);
                }
                // Counted as handled even when no exporter exists and nothing is exported.
                handled = true;
            } else {
                InfoScreen screen = (InfoScreen)Navigator.getScreen((short)530);
                screen.mode = session;
                screen.showItem(item,true);
                screen.opened = true;        
                // Other kinds open the InfoScreen but return false.
                handled = false;
            }
            // Set on every refresh path, including those that throw earlier.
            changed = true;
        } else if(action == ACTION_SAVE_ITEM){
            session.outgoingCounts.save(item, current);
            handled = true;
        }
        return handled;
    }

    public final void prepare(ScreenContext current) throws Exception {
        // The layout setting is reread on every prepare, so a change takes effect on the next
        // show.
        smallScreen = Settings.store.getBoolean
            (Constants.layoutKey,Strings.defaults);
        if(smallScreen)
            layoutMode = LayoutMode.TOP;
        else 
            layoutMode = LayoutMode.BOTTOM;
        if(needsRefresh){
            refresh();
            needsRefresh = false;
        }
        if(item != null && !item.closed)
            setTitle(Strings.messages.get((short)12050));
        else if(item != null && item.closed && item.getName() != null)
            setTitle(item.getDisplayName());
        else
            setTitle("");
        updateCommands();
        // A closed item's stream is rewound and lent to the session as pendingPackets. releaseItem
        // rewinds it differently and clears that reference.
        if(item != null && item.closed){
            item.stream.seek(0,false,false);
            item.stream.update();
            session.pendingPackets = item.stream;
        }
        if(item != null)
            item.viewMode = session.viewMode;
    }
    
    private void releaseItem() throws Exception {
        if(item != null && item.closed){
            item.stream.seek(0,true,true);
            session.pendingPackets = null;
        }
    }
        
    public final ListModel createList() throws Exception {
        return item.stream;
    }        

    public final void onResult(boolean success, int queryId, Object disposable){
        // Query 0 reloads the list on success. If the reload fails, an alert is shown instead of
        // propagating the error. Other ids go to the superclass.
        if(queryId == 0){
            if(success){
                try{
                    runAction(FormScreen.ACTION_RELOAD_LIST,true,(short)10,formId,(short)-1);
                }catch(Exception e){
                    MainMidlet.getInstance().registry.createAlert(formId, e, null);
                }
            } else 
                MainMidlet.getInstance().registry.showStatus((short)12, formId);
        } else super.onResult(success, queryId, disposable);
    }

    /**
     * Everything is removed before being re-added, so calling this repeatedly never duplicates
     * commands.
     */
    private void updateCommands(){
        removeAction(infoCommand, true);
        removeCommand(openCommand);
        super.removeCommand(backCommand);
        if(session.nested && session.viewMode == Constants.defaultView &&
           item.kind == MessageContainer.TYPE_NORMAL){
            super.addCommand(backCommand);    
        }
        if(item != null && item.closed){
            // Open appears only for a non-empty stream of group, moderator or participant kind.
            // Info appears for any closed item.
            if(item.stream.getCount() != 0){
                if(item.kind == MessageContainer.TYPE_GROUP ||
                   item.kind == MessageContainer.ROLE_MODERATOR ||
                   item.kind == MessageContainer.ROLE_PARTICIPANT)
                    addAction(openCommand, true);
            }
            addAction(infoCommand, true);
        }
    }
    
    public final boolean handleCommand(ActionCommand command) throws Exception{
        boolean handled = false;
        // The global back command releases the item but leaves handled false.
        if(command == MainMidlet.getInstance().commands.getBackCommand()){
            releaseItem();
        } else if(command == backCommand){
            session.outgoingCounts.goBack();
        } else if(command == openCommand){
            int selectedIndex = this.selection.getSelectedIndex();
            // With no selection (-1) the command does nothing and returns false.
            if(selectedIndex != -1){
                changed = true;
                pendingReturn = true;
                initial = false;
                ResourceTable table = null;
                MessageContainer container = null;
                StringList emptys = null;
                short response;
                short origin;
                String stamp = null;
                Message2 disposable = (Message2)((RecordList)createList()).getItem(selectedIndex);
                // Chat records open their own container and recipients, stamped with "id:". Other
                // records open the default container for just their id, stamped with "subject:" or
                // null.
                if(disposable.type == Message2.TYPE_CHATS){
                    table = session.outgoingCounts;
                    container = disposable.item;
                    emptys = disposable.item.recipients;
                    response = formId;
                    origin = session.backScreenId;
                    stamp = disposable.id + ":";
                } else {
                    StringList ids = new StringList();
                    ids.add(disposable.id);
                    table = session.outgoingCounts;
                    container = session.outgoingCounts.defaultContainer;
                    emptys = ids;
                    response = formId;
                    origin = session.backScreenId;
                    if(disposable.subject != null)
                        stamp = disposable.subject + ":";
                }
                table.open(container,emptys,response,origin,stamp,false);
                handled = true;
            }
        } else if(command == infoCommand){
            Dialogs.showInfo((short)12,formId, 
                       Strings.messages.get((short)12278),
                       null, this, 0,null);
        }
        return handled;
    }
    
}
