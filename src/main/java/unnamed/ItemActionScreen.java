/*
 * Shows the records of one message container as a list and routes the user's choice to other
 * screens. Another screen hands over the container through onEventWithData. When the container
 * changes, the next onShow refreshes the list, sets the title and rebuilds the commands. That call
 * also publishes the list model as session.cachedPending, and releaseItem clears it again on back.
 * handleAction handles the open-chat, refresh and save actions. For refresh, the path depends on
 * the container type and, for action containers, on the media type of the selected record. The
 * screen joins session.listeners when built and leaves it in releaseResources.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * A list screen over item.stream. The commands and actions offered depend on item.type.
 */
public final class ItemActionScreen extends FormScreen implements ItemForm, 
    ItemListener, ResultCallback, RecordCodec
{

    /**
     * Action codes compared in handleAction, next to FormScreen.ACTION_REFRESH.
     */
    private static short ACTION_SAVE_ITEM = 20;
    private static short ACTION_OPEN_CHAT = 21;
    /**
     * Set only through onEventWithData. Its type picks the commands, the title and the branch in
     * handleAction, and its listModel is the list that createList returns.
     */
    public MessageContainer item;
    private AbstractChatSession session;

    /**
     * One instance is reused for every media open in handleAction, and each open overwrites its
     * fields. releaseResources clears it and drops it.
     */
    private ScheduleEntry pageParams = new ScheduleEntry();
    private RecordBuffer pageLoader;

    private ActionCommand infoCommand;
    private ActionCommand openCommand;
    private ActionCommand backCommand;

    /**
     * Read again from settings on each onShow and passed to setFitMode.
     */
    private boolean smallScreen;
    /**
     * Set when a different container arrives and cleared after onShow refreshes, so one change
     * triggers exactly one refresh.
     */
    private boolean needsRefresh;
    
    public final void read(String format, String name, DataInputStream dis, long length) throws Exception{
    }
    
    public final void write(String format, DataOutputStream dos) throws Exception{
        // Writes the raw bytes of the event root's binary data. It also stores the format in
        // shared AppScreens.currentPath, which the moderator export later passes on.
        dos.write(((SelectionHolder)getEventRoot()).file.data);
        AppScreens.currentPath = format;
    }    

    public ItemActionScreen(AbstractChatSession session){
        super(List.IMPLICIT, FormScreen.MODE_LIST, session.itemActionScreenId, 
              (short)12268, (short)-1, (short)-1,  (short)-1,
              (short)530, true, true);
        this.setCommands((short)-1,(short)-1,(short)-1,(short)-1,(short)-1,(short)-1,
            (short)-1,(short)12396,(short)-1,(short)1038);
        this.session = session;
        openCommand = new ActionCommand((short)12116,Command.SCREEN,1);
        infoCommand = new ActionCommand((short)12276,Command.SCREEN,3);
        backCommand = new ActionCommand((short)12313,Command.SCREEN,4);
        // releaseResources undoes this, so the session holds this screen until then.
        this.session.listeners.addElement(this);
        this.canExit = true;
    }
    
    /**
     * Both show and leave only rebuild the commands, because session state such as sessionReady
     * can change in between.
     */
    public final void show(BackgroundTask2 current) throws Exception {
        updateCommands();
    }

    public final void leave(BackgroundTask2 current, boolean focused) throws Exception {
        updateCommands();
    }

    public final void onEvent(short event) throws Exception {
        errorCode = event;
    }

    public final void onEventWithValue(short event, int value) throws Exception {
    }

    public final void onEventWithData(short event, Object selected) throws Exception {
        errorCode = event;
        // The check compares references. Passing the same container again leaves needsRefresh
        // unchanged, so onShow does not refresh the list.
        if(selected != item){
            needsRefresh = true;
            item = (MessageContainer)selected;
            allowTop = true;
        }
    }
    
    /**
     * Listeners are removed before session is set to null, because the removal goes through the
     * session. super.releaseResources runs last.
     */
    public final void releaseResources() {
        if(pageLoader != null)
            pageLoader.closeQuietly();
        pageLoader = null;
        openCommand = null;
        infoCommand = null;
        backCommand = null;
        pageParams.clear();
        pageParams = null;
        session.listeners.removeElement(this);
        session = null;
        super.releaseResources();
    }

    /**
     * Maps item.type to a target screen id. For participants the id depends on the focused
     * record's media type, and any other media type stays -1.
     */
    public final short getRecordId() {
        int screenId = -1;
        if(item.type == MessageContainer.TYPE_SYSTEM)
            screenId = 544;
        else if(item.type == MessageContainer.TYPE_ERROR)
            screenId = -1;
        else if(item.type == MessageContainer.TYPE_ACTION){
            // Example: an image record at the current index gives 542. An audio record gives 543
            // when a worker exists and 541 when it does not.
            int selectedIndex = commandHandler.getCurrentIndex();
            SelectionHolder disposable = (SelectionHolder)item.listModel.getItem(selectedIndex);
            int mediaType = MediaTypes.getMediaType(disposable.file.mimeType);
            if(mediaType == MediaTypes.AUDIO_TYPE){
                if(MainMidlet.getInstance().worker != null)
                    screenId = 543; 
                else
                    screenId = 541; 
            } else if(mediaType == MediaTypes.IMAGE_TYPE){
                screenId = 542;
            } else if(mediaType == MediaTypes.VIDEO_TYPE){
                screenId = 543;
            }
        } else {
            // A side effect of this branch is that screen 530 gets this session as its settings.
            // Merely asking for the id configures that screen.
            screenId = 530;
            ((PresenceFormScreen)Navigator.loadScreen((short)530)).settings = session;
        }
        return (short)screenId;
    }
    
    /**
     * Returns whether the action was consumed. The presence branch prepares screen 530 but still
     * returns false.
     */
    public final boolean handleAction(BackgroundTask2 current, short action) throws Exception {
        boolean handled = false;
        if(action == ACTION_OPEN_CHAT){
            handled = true;
            // Private containers use the RECENT_CT_KEY connection and all others use
            // RECENT_CV_KEY.
            MessageBox disposable = null;
            if(item.type == MessageContainer.TYPE_PRIVATE){
                disposable = (MessageBox)MainMidlet.getInstance().
                    connections.getConnection(AppScreens.RECENT_CT_KEY,-1,true,
                    -1);
            } else {
                disposable = (MessageBox)MainMidlet.getInstance().
                    connections.getConnection(AppScreens.RECENT_CV_KEY,-1,true,
                    -1);
            }
            RecordBuffer buffer = 
                disposable.createBuffer();
            // The finally block closes the connection and the buffer even when sendChat or
            // notifyListeners throws.
            try {
                MessageBox.sendChat(disposable, item, buffer, current, true);
                disposable.notifyListeners(current);
            } finally {
                MainMidlet.getInstance().connections.closeConnection(disposable);
                buffer.closeQuietly();
            }
        } else if(action == FormScreen.ACTION_REFRESH){
            if(item.type == MessageContainer.TYPE_SYSTEM){
                handled = true;
                FieldForm screen = (FieldForm)Navigator.loadScreen((short)544);
                SelectionHolder disposable2 = ((SelectionHolder)getEventRoot());
                // The attachments of the event root's record are handed to screen 544 before
                // setup, so that screen has its state when it starts.
                FormState state = disposable2.attachments;
                screen.onEventWithData(getId(),state);
                screen.setup(session,false,true,false);
            } else if(item.type == MessageContainer.TYPE_ACTION){
                handled = true;
                int selectedIndex = commandHandler.getCurrentIndex();
                SelectionHolder disposable = (SelectionHolder)item.listModel.getItem(selectedIndex);
                // Copies the selected record into pageParams. A record without a date gets the
                // current time.
                pageParams.title = disposable.file.fileName;
                pageParams.place = disposable.file.mimeType;
                pageParams.notes = null;
                pageParams.time = disposable.date;
                pageParams.payload = disposable.file.data;
                if(pageParams.time == null)
                    pageParams.time = new DateTime();
                int mediaType = MediaTypes.getMediaType(disposable.file.mimeType);
                if(mediaType == MediaTypes.AUDIO_TYPE){
                    // With a worker, audio playback needs snapshot support or it throws string
                    // 3011 plus the MIME type. Without a worker, history is cleared and the media
                    // player screen 541 is configured instead.
                    if(MainMidlet.getInstance().worker != null){
                        if(!MediaTypes.supportsSnapshot())
                            throw new Exception(App.store.getString((short)3011) + pageParams.place);
                        MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.PLAY_AUDIO,
                            (short)543, getId(), pageParams, 
                            AppScreens.MEDIA_KEY, -1, (short)548, 
                            (short)549, (short)12387, 
                            (short)12388, null, null);
                    }
                    else {
                        MainMidlet.getInstance().registry.clearHistory();
                        EntryFactory.configureMediaPlayerScreen((short)541, getId(), pageParams,
                            null, AppScreens.MEDIA_KEY, -1, (short)548,
                            (short)549, (short)12387,
                            (short)12388, null);
                    }
                } else if(mediaType == MediaTypes.IMAGE_TYPE){
                    MainMidlet.getInstance().registry.clearHistory();
                    EntryFactory.configureImageScreen((short)542, getId(), pageParams,
                        AppScreens.MEDIA_KEY, -1, (short)548,
                        (short)549, (short)12387,
                        (short)12388, null);
                } else if(mediaType == MediaTypes.VIDEO_TYPE){
                    // Video needs both player support and a worker. Any other media type falls
                    // through with no screen opened, but it still counts as handled.
                    if(!MediaTypes.supportsPlayer())
                        throw new Exception(App.store.getString((short)3011) + pageParams.place);
                    if(MainMidlet.getInstance().worker != null){
                        MainMidlet.getInstance().worker.updateRecord(MediaCapturePage.PLAY_VIDEO,
                           (short)543, getId(), pageParams,
                           AppScreens.MEDIA_KEY, -1, (short)548, 
                           (short)549, (short)12387, 
                           (short)12388, null, null);
                    }
                    else {
                        throw new Exception(App.store.getString((short)3011) + pageParams.place);
                    }
                }
            } else if(item.type == MessageContainer.TYPE_ERROR){
                // The controller receives the file name and AppScreens.currentPath, which write
                // stored earlier. This screen is passed as the callback. Without a controller
                // nothing is sent, yet the action is handled.
                if(MainMidlet.getInstance().controller != null){
                    RequestPayload content = ((SelectionHolder)getEventRoot()).file;
                    MainMidlet.getInstance().controller.sendMessage(1,getId(),
                        (short)548, (short)549, 
                        getId(), content.fileName, AppScreens.currentPath, 
                        null, App.store.getString((short)12387),
                        App.store.getString((short)12388), true, this);
                }
                handled = true;
            } else {
                PresenceFormScreen screen = (PresenceFormScreen)Navigator.loadScreen((short)530);
                screen.settings = session;
                screen.setPresence(item,true);
                screen.showTitle = true;        
                handled = false;
            }
            // Set after every refresh branch, including those that throw only before reaching
            // here.
            allowTop = true;
        } else if(action == ACTION_SAVE_ITEM){
            // Saving removes this container through the session's store.
            session.store.removeField(item, current);
            handled = true;
        }
        return handled;
    }

    public final void onShow(BackgroundTask2 current) throws Exception {
        smallScreen = AppEnvironment.settingsStore.getBoolean
            (AppScreens.USF_MC_KEY,App.FALSE).booleanValue();
        setFitMode(smallScreen);
        // The refresh runs before the title and commands are worked out, so both see the loaded
        // state.
        if(needsRefresh){
            refresh(current, true);
            needsRefresh = false;
        }
        // Titles: an unloaded list gives string 12050, a loaded one with body text gives its
        // display text, and everything else, including a null item, gives an empty title.
        if(item != null && !item.listModel.loaded)
            setTitle(App.store.getString((short)12050));
        else if(item != null && item.listModel.loaded && item.getBodyText() != null)
            setTitle(item.getDisplayText());
        else
            setTitle("");
        updateCommands();
        // A loaded list is reset to level 0 and rebuilt, then published to the session.
        // releaseItem reverses this.
        if(item != null && item.listModel.loaded){
            item.listModel.setLevel(0,false,false);
            item.listModel.rebuild(false);
            session.cachedPending = item.listModel;
        }
        // Records the session index on the container every time it is shown.
        if(item != null)
            item.initialType = session.sessionIndex;
    }
    
    /**
     * Called when the session's back command is chosen. It resets the list level and unpublishes
     * the list, but only if the list was loaded.
     */
    private void releaseItem() throws Exception {
        if(item != null && item.listModel.loaded){
            item.listModel.setLevel(0,true,true);
            session.cachedPending = null;
        }
    }
        
    public final ListBase createList() throws Exception {
        return item.listModel;
    }        

    public final void onResult(boolean success, int queryId, Object disposable){
        // Query id 0 is handled here. Success reloads the list through showScreen and reports any
        // exception through the registry. Failure navigates to 12. Other ids go to super.
        if(queryId == 0){
            if(success){
                try{
                    showScreen(FormScreen.ACTION_RELOAD_LIST,true,(short)10,getId(),(short)-1);
                }catch(Exception e){
                    MainMidlet.getInstance().registry.showError(getId(), e, null);
                }
            } else 
                MainMidlet.getInstance().registry.navigateTo((short)12, getId());
        } else super.onResult(success, queryId, disposable);
    }

    private void updateCommands(){
        // All three commands are removed first so repeated calls never add duplicates.
        removeCommand2(infoCommand, true);
        removeCommand(openCommand);
        super.removeCommand(backCommand);
        // The back command is offered only for a participant container while the session is ready
        // at TWO_INDEX.
        if(session.sessionReady && session.sessionIndex == AppScreens.TWO_INDEX &&
           item != null && item.type == MessageContainer.ROLE_PARTICIPANT){
            super.addCommand(backCommand);    
        }
        // Open needs a non-empty loaded list of one of three types. Info appears for any loaded
        // list, even an empty one.
        if(item != null && item.listModel.loaded){
            if(item.listModel.getItemCount2() != 0){
                if(item.type == MessageContainer.ROLE_NONE_CODE ||
                   item.type == MessageContainer.TYPE_ERROR ||
                   item.type == MessageContainer.TYPE_ACTION)
                    addCommand2(openCommand, true);
            }
            addCommand2(infoCommand, true);
        }
    }
    
    /**
     * Returns true only when the open command found a selection. The other branches act but return
     * false.
     */
    public final boolean handleCommand(ActionCommand command) throws Exception{
        boolean handled = false;
        if(command == MainMidlet.getInstance().session.getBackCommand()){
            releaseItem();
        } else if(command == backCommand){
            session.store.reload();
        } else if(command == openCommand){
            int selectedIndex = this.commandHandler.getCurrentIndex();
            // -1 means nothing is selected, so the command does nothing.
            if(selectedIndex != -1){
                allowTop = true;
                allowBottom = true;
                allowMiddle = false;
                ConversationManager table = null;
                MessageContainer container = null;
                StringList recipients = null;
                short response;
                short origin;
                String stamp = null;
                SelectionHolder disposable = (SelectionHolder)item.listModel.getItem(selectedIndex);
                // A draft replies into its own thread with the thread's members and a sender-based
                // stamp. Any other record goes to descriptionField with the sender as its only
                // recipient, and its stamp is built from the subject or left null.
                if(disposable.type == SelectionHolder.TYPE_DRAFT){
                    table = session.store;
                    container = disposable.threadInfo;
                    recipients = disposable.threadInfo.members;
                    response = getId();
                    origin = session.itemActionScreenId;
                    stamp = disposable.sender + ":";
                } else {
                    StringList ids = new StringList();
                    ids.add(disposable.sender);
                    table = session.store;
                    container = session.store.descriptionField;
                    recipients = ids;
                    response = getId();
                    origin = session.itemActionScreenId;
                    if(disposable.subject != null)
                        stamp = disposable.subject + ":";
                }
                table.showFieldDialog(container,recipients,response,origin,stamp,false);
                handled = true;
            }
        } else if(command == infoCommand){
            InfoScreen.openScreen((short)12,getId(), 
                       App.store.getString((short)12278),
                       null, this, 0,null);
        }
        return handled;
    }
    
}
