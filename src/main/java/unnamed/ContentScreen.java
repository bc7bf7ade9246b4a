/*
 * Shows the messages of one bookmark entry as a list and turns the user's choices into navigation,
 * store writes and field dialogs. A bookmark arrives through onSignalObject, which flags a reload.
 * onShow then applies the layout preference, refreshes the layout if flagged, sets the title,
 * rebuilds the commands and publishes the entry's list as the session's history record.
 * releaseList undoes that publishing when the global back command is chosen. handleAction routes
 * action codes by entry kind and media type, onCommand handles this screen's own commands, and the
 * constructor and onDestroy add and remove the screen from the session's sentMessages vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.List;

public final class ContentScreen extends ItemBase implements SignalListener, ScreenStateListener, ActionListener, RecordListener {
    /**
     * Action codes compared against the code passed to handleAction; CMD_RUN removes the entry
     * from the room list window and CMD_OPEN saves the entry to a message store.
     */
    private static short CMD_RUN = 20;
    private static short CMD_OPEN = 21;
    private ChatSession session;
    /**
     * Current bookmark, replaced only by onSignalObject; many methods dereference it without a
     * null check, so it must be set before the screen is used.
     */
    public Bookmark entry;
    /**
     * Set when a different bookmark arrives and cleared by onShow after it calls refreshLayout, so
     * the layout is rebuilt once per change rather than on every show.
     */
    private boolean needsReload;
    private Command2 detailsCommand;
    private Command2 openCommand;
    private Command2 backCommand;
    /**
     * One parameter object reused for every media open; each open overwrites all five fields it
     * sets, so no earlier values carry over.
     */
    private ScheduleEntry requestParams;
    private ItemGroup transaction;
    /**
     * Cached from preferences on every onShow and used only to choose between the wide and narrow
     * layout modes.
     */
    private boolean compactLayout;

    public final void readState(String name, String value, DataInputStream in, long milestone) throws Exception {
        return;
    }

    /**
     * Writes the raw bytes of the selected message's file to the stream and stores the given name
     * in the shared MessageDisplayBase.statusText, which handleAction later passes to
     * secondaryNav.dispatch for remote entries.
     */
    public final void saveState(String name, DataOutputStream out) throws Exception {
        Message2 message = null;
        message = (Message2) super.getSelectedItem();
        out.write(message.file.bytes);
        MessageDisplayBase.statusText = name;
    }

    public final void onAction(boolean response, int type, Object cookie) {
        // Type 0 is the confirmation result: yes opens the confirm action screen, no goes to
        // screen 12. Any failure while opening is shown as an error on this screen, and other
        // types go to the base class.
        if (type == 0) {
            if (response == true) {
                try {
                    ((BaseView) this).openScreen(ItemBase.ACTION_CONFIRM, true, (short) 10, ((BaseView) this).screenId, (short) -1);
                } catch (Exception e) {
                    AppContext.getInstance().navigation.showError(((BaseView) this).screenId, e, null);
                }
            } else {
                AppContext.getInstance().navigation.goTo((short) 12, ((BaseView) this).screenId);
            }
        } else {
            super.onAction(response, type, cookie);
        }
    }

    public final void onResume(Task2 task) throws Exception {
        updateCommands();
    }

    public final void onVisibilityChanged(Task2 task, boolean made) throws Exception {
        updateCommands();
    }

    /**
     * Records the signal code only; unlike onSignalObject it never changes the entry or asks for a
     * reload.
     */
    public final void onSignal(short signal) throws Exception {
        super.signalCode = signal;
    }

    public final void onSignalInt(short signal, int index) throws Exception {
        return;
    }

    public final void onSignalObject(short signal, Object value) throws Exception {
        super.signalCode = signal;
        // Compares references, so sending the same bookmark object again triggers no reload or
        // refresh.
        if (value != entry) {
            needsReload = true;
            entry = (Bookmark) value;
            ((BaseView) this).refreshNeeded = true;
        }
    }

    public ContentScreen(ChatSession chatSession) {
        super(3, ItemBase.DEFAULT_STYLE, chatSession.screenKey, (short) 12268, (short) -1, (short) -1, (short)
        -1, (short) 530, true, true);
        needsReload = false;
        requestParams = new ScheduleEntry();
        compactLayout = false;
        // Extra view configuration passed to the base class; it runs before the commands are
        // created and before the screen is registered with the session.
        super.configure((short) -1, (short) -1, (short) -1, (short) -1, (
                short) -1, (short) -1, (short) -1, (short) 12396, (short) -1, (short) 1038);
        session = chatSession;
        openCommand = new Command2((short) 12116, 1, 1);
        detailsCommand = new Command2((short) 12276, 1, 3);
        backCommand = new Command2((short) 12313, 1, 4);
        // Registers this screen in the session's vector; onDestroy removes it, so every
        // constructed screen must be destroyed to leave the vector.
        session.sentMessages.addElement(this);
        super.setActive(true);
    }

    public final short getCommandCode() {
        // Maps the entry kind to a screen code. For contact entries the media type of the focused
        // message decides: audio gives 543 or 541 depending on extraNav, image gives 542, video
        // gives 543, and any other type keeps -1.
        int result = -1;
        if (entry.kind == Bookmark.KIND_LOCAL) {
            result = 544;
        } else {
            if (entry.kind == Bookmark.KIND_REMOTE) {
                result = -1;
            } else {
                if (entry.kind == Bookmark.KIND_CONTACT) {
                    int index = ((BaseView) this).listView.getCursor();
                    Message2 message = (Message2) ((ListingItem) super.listing).itemAt(index);
                    int kind = MediaTypes.mediaType(message.file.mimeType);
                    if (kind == MediaTypes.TYPE_AUDIO) {
                        if (AppContext.getInstance().extraNav != null) {
                            result = 543;
                        } else {
                            result = 541;
                        }
                    } else {
                        if (kind == MediaTypes.TYPE_IMAGE) {
                            result = 542;
                        } else {
                            if (kind == MediaTypes.TYPE_VIDEO) {
                                result = 543;
                            }
                        }
                    }
                } else {
                    // Fallback for the remaining kinds; besides choosing 530 it binds the detail
                    // screen to this session as a side effect.
                    result = 530;
                    ((MessageDetailScreen) NavigationController.findScreen((short) 530)).messageContext = session;
                }
            }
        }
        return (short) result;
    }

    /**
     * Returns true when the action was handled here. Only the fallback branch of ACTION_OPEN
     * returns false, and an unknown code also returns false.
     */
    public final boolean handleAction(Task2 task, short code) throws Exception {
        boolean movePrimary = false;
        if (code == CMD_OPEN) {
            movePrimary = true;
            MessageStore store = null;
            // Chatroom entries are saved to the RECM_CT store and all other kinds to the RECM_CV
            // store.
            if (entry.kind == Bookmark.KIND_CHATROOM) {
                store = (MessageStore) AppContext.getInstance().stores.open(MessageDisplayBase.RECM_CT_STORE, -1, true, -1);
            } else {
                store = (MessageStore) AppContext.getInstance().stores.open(MessageDisplayBase.RECM_CV_STORE, -1, true, -1);
            }
            ItemGroup group = null;
            try {
                group = ((RecordStoreHandle) store).openGroup();
                MessageStore.saveChatRoom(store, entry, group, task, true);
                ((RecordStoreHandle) store).execute(task);
            } finally {
                AppContext.getInstance().stores.close(store);
                if (group != null) {
                    group.closeAll();
                }
            }
        } else {
            if (code == ItemBase.ACTION_OPEN) {
                if (entry.kind == Bookmark.KIND_LOCAL) {
                    movePrimary = true;
                    FieldFormScreen form = (FieldFormScreen) NavigationController.findScreen((short) 544);
                    MediaRecord attachment = ((Message2) super.getSelectedItem()).attachment;
                    form.setAttachment(((BaseView) this).screenId, attachment);
                    form.configure(session, false, true, false);
                } else {
                    if (entry.kind == Bookmark.KIND_CONTACT) {
                        movePrimary = true;
                        int index = -1;
                        index = ((BaseView) this).listView.getCursor();
                        Message2 message = null;
                        message = (Message2) ((ListingItem) super.listing).itemAt(index);
                        requestParams.title = message.file.name;
                        requestParams.place = message.file.mimeType;
                        requestParams.notes = null;
                        requestParams.time = message.date;
                        requestParams.payload = message.file.bytes;
                        // A message without a date gets a fresh TimeStamp, so the opened media
                        // item always has a time.
                        if (requestParams.time == null) {
                            requestParams.time = new TimeStamp();
                        }
                        int kind = MediaTypes.mediaType(message.file.mimeType);
                        // Audio uses extraNav when it exists and needs audio capture support
                        // there; without extraNav the stack is cleared and ItemFactory opens the
                        // audio item directly, without that check.
                        if (kind == MediaTypes.TYPE_AUDIO) {
                            if (AppContext.getInstance().extraNav != null) {
                                if (MediaTypes.isAudioCaptureSupported() == false) {
                                    // The error text is a resource string followed by the MIME
                                    // type, for example the resource text plus "audio/amr".
                                    throw new Exception(Environment.resources.getString((short) 3011) + requestParams.place);
                                }
                                AppContext.getInstance().extraNav.navigate(Target.TARGET_MAIN, (short) 543, ((BaseView) this).screenId, requestParams, MessageDisplayBase.MEDIA_STORE, -1, (short) 548, (short) 549, (short) 12387, (short) 12388, null, null);
                            } else {
                                AppContext.getInstance().clearStack();
                                ItemFactory.openAudioItem((short) 541, ((BaseView) this).screenId, requestParams, null, MessageDisplayBase.MEDIA_STORE, -1, (short) 548, (short) 549, (short) 12387, (short) 12388, null);
                            }
                        } else {
                            if (kind == MediaTypes.TYPE_IMAGE) {
                                AppContext.getInstance().clearStack();
                                ItemFactory.openImageItem((short) 542, ((BaseView) this).screenId, requestParams, MessageDisplayBase.MEDIA_STORE, -1, (short) 548, (short) 549, (short) 12387, (short) 12388, null);
                            } else {
                                // Video needs both an available recorder and extraNav, and each
                                // missing piece throws the same unsupported-type error. A media
                                // type other than audio, image or video opens nothing but still
                                // returns true.
                                if (kind == MediaTypes.TYPE_VIDEO) {
                                    if (MediaTypes.isRecorderAvailable() == false) {
                                        throw new Exception(Environment.resources.getString((short) 3011) + requestParams.place);
                                    }
                                    if (AppContext.getInstance().extraNav != null) {
                                        AppContext.getInstance().extraNav.navigate(Target.TARGET_EXTRA, (short) 543, ((BaseView) this).screenId, requestParams, MessageDisplayBase.MEDIA_STORE, -1, (short) 548, (short) 549, (short) 12387, (short) 12388, null, null);
                                    } else {
                                        throw new Exception(Environment.resources.getString((short) 3011) + requestParams.place);
                                    }
                                }
                            }
                        }
                    } else {
                        if (entry.kind == Bookmark.KIND_REMOTE) {
                            // The dispatch only happens when secondaryNav exists, but the action
                            // is reported as handled either way.
                            if (AppContext.getInstance().secondaryNav != null) {
                                ByteBlob file = ((Message2) super.getSelectedItem()).file;
                                AppContext.getInstance().secondaryNav.dispatch(1, ((BaseView) this).screenId, (short) 548, (short) 549, ((BaseView) this).screenId, file.name, MessageDisplayBase.statusText, null, Environment.resources.getString((short) 12387), Environment.resources.getString((short) 12388), true, this);
                            }
                            movePrimary = true;
                        } else {
                            // Remaining kinds hand the entry to the detail screen, which refreshes
                            // when shown; returning false leaves the navigation to the caller.
                            MessageDetailScreen detailScreen = (MessageDetailScreen) NavigationController.findScreen((short) 530);
                            detailScreen.messageContext = session;
                            detailScreen.setAccount(entry, true);
                            detailScreen.refreshOnShow = true;
                            movePrimary = false;
                        }
                    }
                }
                ((BaseView) this).refreshNeeded = true;
            } else {
                if (code == CMD_RUN) {
                    session.roomListWindow.removeField(entry, task);
                    movePrimary = true;
                }
            }
        }
        return movePrimary;
    }

    public final void onShow(Task2 task) throws Exception {
        compactLayout = Prefs.store.getBoolean(MessageDisplayBase.USF_SMC_STORE, Environment.falseValue);
        if (compactLayout == true) {
            ((BaseView) this).layoutMode = BaseFactory.MODE_WIDE;
        } else {
            ((BaseView) this).layoutMode = BaseFactory.MODE_NARROW;
        }
        if (needsReload == true) {
            super.refreshLayout();
            needsReload = false;
        }
        // A known but unloaded entry shows a resource title, a loaded entry shows its title text
        // only when it has a description, and every other case shows an empty title.
        if (entry != null) {
            if (entry.loaded == false) {
                super.setTitle(Environment.resources.getString((short) 12050));
            } else {
                if (entry.loaded == true) {
                    if (entry.getDescription() != null) {
                        super.setTitle(entry.getTitleText());
                    } else {
                        super.setTitle("");
                    }
                } else {
                    super.setTitle("");
                }
            }
        } else {
            super.setTitle("");
        }
        // Commands are rebuilt after the title because they depend on the entry's loaded state and
        // list size.
        updateCommands();
        if (entry != null) {
            if (entry.loaded == true) {
                // Puts the cursor back at the first item and commits before the list is published
                // as the session's history record; releaseList reverses this.
                entry.list.setCursor(0, false, false);
                entry.list.commitChanges();
                session.historyRecord = entry.list;
            }
        }
        if (entry != null) {
            // Stamps the entry with the current session id on every show, even while the entry is
            // not loaded.
            entry.sessionId = session.sessionId;
        }
    }

    /**
     * Counterpart of the publishing in onShow: resets the cursor with different flags and clears
     * the session's history record, but only for a loaded entry.
     */
    private void releaseList() throws Exception {
        if (entry != null) {
            if (entry.loaded == true) {
                entry.list.setCursor(0, true, true);
                session.historyRecord = null;
            }
        }
    }

    public final ListBase getEntryList() throws Exception {
        return entry.list;
    }

    public final void onDestroy() {
        // The transaction group is closed before it and the other references are dropped. After
        // this call session is null, so no other method may run on this screen.
        if (transaction != null) {
            transaction.closeAll();
        }
        transaction = null;
        openCommand = null;
        detailsCommand = null;
        backCommand = null;
        requestParams.reset();
        requestParams = null;
        session.sentMessages.removeElement(this);
        session = null;
        super.onDestroy();
    }

    private void updateCommands() {
        ((BaseView) this).hideCommand(detailsCommand, true);
        ((List) this).removeCommand(openCommand);
        // All three commands are removed first so repeated calls from onShow, onResume and
        // onVisibilityChanged never add duplicates.
        super.removeCommand(backCommand);
        // The reload command appears only when the session is dirty, its id equals
        // MessageDisplayBase.TYPE_IMAGE and the entry is of the system kind.
        if (session.dirty == true) {
            boolean add = false;
            if (session.sessionId
                    == MessageDisplayBase.TYPE_IMAGE) {
                if (entry != null && entry.kind == Bookmark.KIND_SYSTEM) {
                    add = true;
                }
            }
            if ((add) == true) {
                super.addCommand(backCommand);
            }
        }
        if (entry != null) {
            if (entry.loaded == true) {
                // The open command needs at least one item and a standard, remote or contact
                // entry, while the details command is shown for any loaded entry, even an empty
                // one.
                if (entry.list.size() != 0) {
                    boolean show = false;
                    if (entry.kind
                            == Bookmark.KIND_STANDARD) {
                        show = true;
                    } else if (entry.kind
                            == Bookmark.KIND_REMOTE) {
                        show = true;
                    } else if (entry.kind
                            == Bookmark.KIND_CONTACT) {
                        show = true;
                    }
                    if ((show) == true) {
                        ((BaseView) this).setCommandVisible(openCommand, true);
                    }
                }
                ((BaseView) this).setCommandVisible(detailsCommand, true);
            }
        }
    }

    public final boolean onCommand(Command2 command) throws Exception {
        boolean movePrimary = false;
        if (command == AppContext.getInstance().commands.getBackCommand()) {
            releaseList();
        } else {
            if (command == backCommand) {
                session.roomListWindow.reload();
            } else {
                if (command == openCommand) {
                    int index = -1;
                    // Nothing happens when no item has focus, which is reported as -1; then the
                    // method returns false.
                    if ((index = ((BaseView) this).listView.getFocusedIndex()) != -1) {
                        ((BaseView) this).refreshNeeded = true;
                        ((BaseView) this).needsRelayout = true;
                        ((BaseView) this).allowInput = false;
                        Bookmark target = null;
                        String prefix = null;
                        Tokenizer fields = null;
                        Message2 message = (Message2) ((ListingItem) getEntryList()).itemAt(index);
                        // For contact messages the dialog edits the origin bookmark with its own
                        // field names and uses "sender:" as the prefix. Otherwise it edits the
                        // room list window's description field with just the sender, and the
                        // prefix is "subject:" only when a subject exists and stays null
                        // otherwise.
                        if (message.type == Message2.TYPE_CONTACT) {
                            target = message.origin;
                            fields = message.origin.fieldNames;
                            prefix = message.sender
                                    + ":";
                        } else {
                            target = session.roomListWindow.descriptionField;
                            fields = new Tokenizer();
                            fields.add(message.sender);
                            if ((message.subject) != null) {
                                prefix = message.subject
                                        + ":";
                            }
                        }
                        session.roomListWindow.showFieldDialog(target, fields, ((BaseView) this).screenId, session.screenKey, prefix, false);
                        movePrimary = true;
                    }
                } else {
                    if (command == detailsCommand) {
                        InfoForm.show((short) 12, ((BaseView) this).screenId, Environment.resources.getString((short) 12278), null, this, 0, null);
                    }
                }
            }
        }
        return movePrimary;
    }
}
