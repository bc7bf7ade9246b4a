/*
 * Reacts to screen-state, connection and message events for one chat Session, keeping its contact
 * entries, room list window and alerts in step. onEnter and onActiveChanged pass each lifecycle
 * change on to every listener in chat.sentMessages, reset the registry's DeviceDriver and reset
 * the open room's recipients. updateItem, updateContact, onStart and onStop change entries in the
 * session's item list. deliverMessage finds or creates the Group for an incoming message, hands
 * the message to that group's handler and then raises an alert through showNotification. A message
 * stored by setPending is replayed once by onLoad, guarded by pendingSent.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Holds the Session it serves plus at most one pending message; deliverMessage, refreshChats,
 * updateContact and both alert helpers are synchronized on this handler.
 */
public final class ChatEventHandler implements ScreenStateListener, ClosableResource {

    /**
     * Becomes true once onLoad has processed pending, so repeated onLoad calls do not resend it;
     * setPending clears it again.
     */
    private boolean pendingSent = false;
    /**
     * Message replayed by onLoad; it stays set after sending, and only the pendingSent flag
     * records that it went out.
     */
    private Message2 pending;
    private Session chat;

    public ChatEventHandler(Session chat) {
        this.chat = chat;
    }

    /**
     * Marks the session dirty, which buildLabel uses for its server-mode fallback word. It then
     * resets the device driver, forwards onEnter to each listener in sentMessages, and pushes the
     * stored unread and title settings into the session through updateItem, with -1 in both short
     * slots.
     */
    public final void onEnter(Task2 queue) throws Exception {
        chat.dirty = true;
        DeviceDriver driver = (DeviceDriver) AppContext
                .getInstance().registry.get(chat.driverKey);
        driver.reset();
        for (int i = 0; i < chat.sentMessages.size(); i++) {
            ScreenStateListener listener = (ScreenStateListener) chat.sentMessages.elementAt(i);
            listener.onEnter(queue);
        }
        short num = -1;
        chat.updateItem(null, true, num, num,
                AppConfig.settings.getInt(chat.unreadKey, new Integer(Entry.STATUS_ONLINE)),
                AppConfig.settings.getString(chat.titleKey, (String) null), false, false, false);
        // Only in SERVER mode is the queued send flushed; the room list items are disposed only in
        // SERVER mode with enabledKey on, whose default is false.
        if (chat.sessionId == DispatchMode.SERVER) {
            chat.flushPendingSend();
        }
        chat.roomListWindow.clearItems();
        // current is null when no room is open; otherwise its recipients are reset so that they
        // hold just the local address.
        if (chat.roomListWindow.current != null) {
            chat.roomListWindow.current.recipients.clearChanged();
            chat.roomListWindow.current.recipients.add(chat.getLocalAddress());
        }
        if (chat.sessionId == DispatchMode.SERVER &&
                AppConfig.settings.getBoolean(chat.enabledKey,
                        Messages.falseValue)) {
            chat.roomListWindow.disposeItems();
        }
    }

    /**
     * Only the switch to inactive does work: it clears dirty, notifies each listener, resets and
     * redraws the session list, disposes the room list window, clears the open room's change state
     * and resets the driver. Becoming active is ignored here.
     */
    public final void onActiveChanged(Task2 queue, boolean isActive) throws Exception {
        if (!isActive) {
            chat.dirty = false;
            for (int i = 0; i < chat.sentMessages.size(); i++) {
                ScreenStateListener listener = (ScreenStateListener) chat.sentMessages.elementAt(i);
                listener.onActiveChanged(queue, isActive);
            }
            chat.getSession().resetItems();
            chat.getSession().refresh(queue);
            chat.roomListWindow.dispose();
            if (chat.roomListWindow.current != null) {
                chat.roomListWindow.current.recipients.clearChanged();
            }
            DeviceDriver driver = (DeviceDriver) AppContext
                    .getInstance().registry.get(chat.driverKey);
            driver.reset();
        }
    }

    /**
     * With a non-null forwardMsg only the entry found under that key gets the new status; with
     * null every entry in the session list does. The list is redrawn only when refresh is true, so
     * callers can batch several changes and redraw once.
     */
    public final void updateItem(String forwardMsg, int status,
            String statusText, boolean refresh, Task2 q) throws Exception {
        Entry item;
        if (forwardMsg != null) {
            // forwardMsg is expected to match an existing entry, because the found item is passed
            // on without a null check.
            item = chat.getSession().findItem(forwardMsg);
            chat.getSession().addItemState(item, status, statusText);
        } else {
            for (int i = 0; i < chat.getSession().itemCount(); i++) {
                item = chat.getSession().getItemAt(i);
                chat.getSession().addItemState(item, status, statusText);
            }
        }
        if (refresh) {
            chat.getSession().refresh(q);
        }
    }

    /**
     * Starts from the countKey setting (default STATUS_ONLINE) and takes the role of the first
     * entry whose label equals contactName. When priority is true and contactName is a known
     * chatroom, the result becomes STATUS_ROOM. E.g. an entry labelled bob with role STATUS_AWAY
     * yields STATUS_AWAY, unless priority is set and bob is a chatroom.
     */
    public final int getStatusMode(String contactName, boolean priority) throws Exception {
        int statusMode = AppConfig.settings.getInt(chat.countKey, new Integer(Entry.STATUS_ONLINE));
        for (int i = 0; i < chat.getSession().itemCount(); i++) {
            if (contactName.equals(chat.getSession().getItemAt(i).label)) {
                statusMode = chat.getSession().getItemAt(i).role;
                break;
            }
        }
        if (priority == true && chat.findChatroomIndex(contactName) != -1) {
            statusMode = Entry.STATUS_ROOM;
        }
        return statusMode;
    }

    /**
     * No matching entry returns the empty string. A match with a null statusText falls back to the
     * titleKey setting. A chatroom name always yields null, whatever was found before.
     */
    public final String getStatusText(String contactName) throws Exception {
        String message = "";
        for (int i = 0; i < chat.getSession().itemCount(); i++) {
            if (contactName.equals(chat.getSession().getItemAt(i).label)) {
                message = chat.getSession().getItemAt(i).statusText;
                break;
            }
        }
        if (message == null) {
            message = AppConfig.settings.getString(chat.titleKey, (String) null);
        }
        if (chat.findChatroomIndex(contactName) != -1) {
            message = null;
        }
        return message;
    }

    /**
     * Marks the entry keyed by the event address as active; events for unknown addresses are
     * ignored.
     */
    public final void onStart(ConnectionEvent event) throws Exception {
        Entry item;
        if ((item = chat.getSession().findItem(event.address)) != null) {
            item.active = true;
        }
    }

    /**
     * Mirror of onStart: clears active on the matching entry and ignores unknown addresses.
     */
    public final void onStop(ConnectionEvent event) throws Exception {
        Entry item;
        if ((item = chat.getSession().findItem(event.address)) != null) {
            item.active = false;
        }
    }

    /**
     * Failures reported here are dropped: nothing is retried or shown.
     */
    public final void onFailure(Task2 queue, Exception e) {
    }

    /**
     * Replays the pending message once and skips contact, file and system types. Media messages go
     * to the group found through the room list's contactListWindow, and every other type to the
     * group found through its owner. Both lookups use the origin's uid, and process is called with
     * true.
     */
    public final void onLoad(Task2 queue) throws Exception {
        if (pending != null && pending.type != Message2.TYPE_CONTACT
                && pending.type != Message2.TYPE_FILE
                && pending.type != Message2.TYPE_SYSTEM && !pendingSent) {
            if (pending.type != Message2.TYPE_MEDIA) {
                Group group = (Group) chat.roomListWindow.owner.
                        findGroup(pending.origin.uid);
                group.handler.process(pending, queue, true);
            } else {
                Group group = (Group) chat.roomListWindow.contactListWindow.
                        findGroup(pending.origin.uid);
                group.handler.process(pending, queue, true);
            }
            // Set only after dispatch: if process throws, this is not reached and the next onLoad
            // tries again.
            pendingSent = true;
        }
    }

    /**
     * Resetting pendingSent first lets the new message be replayed on the next onLoad even when
     * the previous one was already sent.
     */
    public final void setPending(Message2 message) {
        pendingSent = false;
        pending = message;
    }

    /**
     * No alert is raised when the message came from the local address, or when notifications are
     * off for its type. If active and alwaysShow are both false and iconKey is on, a background
     * alert with text, icon and a composed title is shown on screen 502. Otherwise only a sound,
     * vibration or light alert plays.
     */
    private synchronized void showNotification(String from, String jid, Task2 queue,
            int type, String chatroom, boolean alwaysShow, String chatType, boolean active) {
        if (from != null && from.equals(chat.getLocalAddress())) {
            return;
        }
        boolean allow;
        // Contact messages follow soundKey (default false); every other type follows
        // notifyEnabledKey (default true).
        if (type != Message2.TYPE_CONTACT) {
            allow = AppConfig.settings.getBoolean(
                    chat.notifyEnabledKey, Messages.trueValue);
        } else {
            allow = AppConfig.settings.getBoolean(
                    chat.soundKey, Messages.falseValue);
        }
        // Even with notifications disabled, file and system messages still alert in DIRECT mode,
        // and file messages still alert in SERVER mode.
        if (allow ||
                (chat.sessionId == DispatchMode.DIRECT &&
                        (type == Message2.TYPE_FILE || type == Message2.TYPE_SYSTEM)) ||
                (chat.sessionId == DispatchMode.SERVER && type == Message2.TYPE_FILE)) {

        } else {
            return;
        }
        boolean vibrate = AppConfig.settings.getBoolean(
                chat.vibrateKey, Messages.trueValue);
        // Vibration is suppressed whenever the session is connected, whatever vibrateKey says.
        if (chat.connected) {
            vibrate = false;
        }
        if (active == false && alwaysShow == false &&
                AppConfig.settings.getBoolean(chat.iconKey, Messages.trueValue)) {
            Image image = null;
            String text = null;
            if (type == Message2.TYPE_MEDIA ||
                    type == Message2.TYPE_TEXT) {
                text = Messages.resources.getString((short) 12342);
                image = Icons.getIcon((short) 12343);
            } else if (type == Message2.TYPE_FILE) {
                text = Messages.resources.getString((short) 12344);
                image = Icons.getIcon((short) 12345);
            } else if (type == Message2.TYPE_SYSTEM) {
                text = Messages.resources.getString((short) 12346);
                image = Icons.getIcon((short) 12347);
            } else {
                text = Messages.resources.getString((short) 12349);
                image = Icons.getIcon((short) 12350);
            }
            // The title falls back from jid to from and then to "?", gains "(chatType)" when one
            // is given, and is then wrapped as text[chat.jid] [title]. E.g. jid a with chatType x
            // becomes text[...] [a(x)].
            String title = jid;
            if (jid == null) {
                title = from;
            }
            if (title == null) {
                title = "?";
            }
            if (chatType != null) {
                title = new StringBuffer().append(title).append("(").append(
                        chatType).append(")").toString();
            }
            title = new StringBuffer().append(text).append("[").append(
                    chat.jid).append("]").append(" [").append(title).append("]").
                    toString();
            // With a chatroom, the room name is placed two line separators below and screen 502
            // gets the very long delay; otherwise it gets the medium delay.
            if (chatroom != null) {
                title = new StringBuffer().append(title).append(
                        Messages.lineSeparator).append(Messages.lineSeparator).
                        append(chatroom).toString();
                ((MessageDisplay) Registry.findScreen((short)
                        502)).type =
                        Session.DELAY_VERY_LONG;
            } else {
                ((MessageDisplay) Registry.findScreen((short)
                        502)).type =
                        Session.DELAY_MEDIUM;
            }
            AppContext.getInstance().navigator.
                    runBackgroundAlert(queue, (short) - 1, null,
                            (MessageDisplay) Registry.findScreen((short)
                            502), title, false, image, false,
                            vibrate,
                            AppConfig.settings.getBoolean(
                            chat.ledKey, Messages.trueValue),
                            AppConfig.settings.getBoolean(
                            chat.flashKey, Messages.trueValue));
        } else {
            MessageAlert.play(AlertType.INFO, vibrate,
                    AppConfig.settings.getBoolean(
                    chat.ledKey, Messages.trueValue),
                    AppConfig.settings.getBoolean(chat.flashKey,
                    Messages.trueValue));
        }
    }

    /**
     * A message is refused when it has no origin or when the address is a known chatroom; anything
     * else passes.
     */
    private boolean isDeliverable(Message2 m,
            String address) throws Exception {
        boolean complete = true;
        if (m.origin == null ||
                (chat.findChatroomIndex(address) != -1)) {
            complete = false;
        }
        return complete;
    }

    /**
     * Finds the room-list Group matching the origin's uid and sender, or creates one from the
     * origin, and hands the message to that group's handler. When notify is set it then raises an
     * alert. A sender entry newly linked to a group causes the contact list owner to be refreshed.
     */
    public final synchronized void deliverMessage(Message2 message, String from,
            Task2 queue, boolean notify, String title, boolean alwaysShow) throws Exception {
        if (!isDeliverable(message, from)) {
            return;
        }
        Entry item = chat.getSession().findItem(from);
        String chatroom = null;
        Group roomType;
        if ((roomType = chat.roomListWindow.findField(
                message.origin.uid,
                message.origin.sender,
                -1)) == null) {
            // A newly created group is attached to the sender's entry only when the sender exists
            // in the session list.
            roomType = chat.roomListWindow.addFieldFromOrigin(
                    message.origin);
            if (item != null) {
                chat.getSession().addItemGroup(item,
                        roomType);
                chat.contactListWindow.refreshOwner(
                        queue);
            }
        } else {
            // For an existing unlocked group of KIND_GROUP, incoming recipients not already
            // present are appended, so duplicates never build up. The entry is linked only if it
            // has no group yet, and clear() runs afterwards. Locked groups keep their recipients
            // unchanged.
            if (roomType.kind == Group.KIND_GROUP) {
                if (!roomType.locked) {
                    // merge the incoming recipients into the existing group
                    for (int i = 0; i < message.origin.recipients.size(); i++) {
                        if (roomType.recipients.indexOf(message.origin.recipients.get(i), 0) == -1) {
                            roomType.recipients.add(message.origin.recipients.get(i));
                        }
                    }
                    if (item != null && item.group == null) {
                        chat.getSession().
                                addItemGroup(item, roomType);
                        chat.contactListWindow.refreshOwner(
                                queue);
                    }
                    roomType.clear();
                }
            }
        }
        boolean fromPending = false;
        // Group and chatroom messages carry their room name into the alert, unless the group's
        // handler is the session's pendingMessages. In that case fromPending is set instead and
        // arrives as showNotification's alwaysShow argument, which leaves only the sound alert.
        if (roomType.kind == Group.KIND_GROUP ||
                roomType.kind == Group.KIND_CHATROOM) {
            if (roomType.handler != chat.pendingMessages) {
                chatroom = message.roomName;
            } else {
                fromPending = true;
            }
        }
        // The message is processed even when notify is false; the flag controls only the alert.
        roomType.handler.process(message, queue, false);
        if (!notify) {
            return;
        }
        // A known sender is named by its contactName; an unknown one passes null, so the alert
        // title falls back to from. The caller's title lands in the chatType slot and its
        // alwaysShow in the active slot.
        if (item != null) {
            String name = item.contactName;
            item.getAvatar();
            showNotification(from, name, queue,
                    message.type, chatroom, fromPending,
                    title, alwaysShow);
        } else {
            showNotification(from, null, queue,
                    message.type, chatroom, fromPending,
                    title, alwaysShow);
        }
        return;
    }

    /**
     * Builds the row text from contactName when the session is active and a name exists, else from
     * the label. With bubbleKey on, a status word chosen from role follows, then a space and the
     * status line, then "*" and "(count/size)" from the linked group's handler. E.g. bob, online,
     * "hi", group 2 of 5 gives bob + online word + " hi* (2/5)".
     */
    public final String buildLabel(Entry item) throws Exception {
        StringBuffer buffer = new StringBuffer("");
        String type = null;
        String text = null;
        if (chat.isActive && item.contactName != null) {
            buffer.append(item.contactName);
        } else {
            buffer.append(item.label);
        }
        if (AppConfig.settings.getBoolean(chat.bubbleKey,
                Messages.trueValue)) {
            // In SERVER mode, status words appear only for entries with no outstanding request and
            // a FROM or BOTH subscription. Other unrequested entries get the fallback word only
            // while the session is dirty.
            if (chat.sessionId == DispatchMode.SERVER) {
                if (item.requested == false) {
                    if (item.type == Entry.SUB_FROM ||
                            item.type == Entry.SUB_BOTH) {
                        text = item.statusLine;
                        if (item.role == Entry.STATUS_ONLINE) {
                            type = Messages.resources.getString((short) 12175);
                        } else if (item.role == Entry.STATUS_OFFLINE) {
                            type = Messages.resources.getString((short) 12176);
                        } else if (item.role == Entry.STATUS_AWAY) {
                            type = Messages.resources.getString((short) 12177);
                        } else if (item.role == Entry.STATUS_BUSY) {
                            type = Messages.resources.getString((short) 12178);
                        } else if (item.role == Entry.STATUS_IDLE) {
                            type = Messages.resources.getString((short) 12181);
                        } else if (item.role == Entry.STATUS_HIDDEN) {
                            type = Messages.resources.getString((short) 12179);
                        }
                    } else if (chat.dirty) {
                        type = Messages.resources.getString((short) 12249);
                    }
                }
            } else {
                // Other modes always take the status line and the role word, and a muted entry
                // overrides the word.
                text = item.statusLine;
                if (item.role == Entry.STATUS_ONLINE) {
                    type = Messages.resources.getString((short) 12175);
                } else if (item.role == Entry.STATUS_OFFLINE) {
                    type = Messages.resources.getString((short) 12176);
                } else if (item.role == Entry.STATUS_AWAY) {
                    type = Messages.resources.getString((short) 12177);
                } else if (item.role == Entry.STATUS_BUSY) {
                    type = Messages.resources.getString((short) 12178);
                } else if (item.role == Entry.STATUS_HIDDEN) {
                    type = Messages.resources.getString((short) 12179);
                }
                if (item.muted) {
                    type = Messages.resources.getString((short) 12257);
                }
            }
            // A chatroom label replaces any status word with the chatroom word.
            if (chat.findChatroomIndex(item.label) != -1) {
                type = Messages.resources.getString((short) 12180);
            }
            if (type != null) {
                buffer.append(type);
            }
        }
        // text is set only inside the bubble branch, so with bubbleKey off no status line is
        // appended.
        if (text != null) {
            buffer.append(" ");
            buffer.append(text);
        }
        if (item.group != null) {
            buffer.append("*");
        }
        if (item.group != null) {
            buffer.append(" (");
            buffer.append(((Group) item.group).handler.count);
            buffer.append("/");
            buffer.append(((Group) item.group).handler.size());
            buffer.append(")");
        }
        return buffer.toString();
    }

    /**
     * In SERVER mode a requested entry, or one whose subscription is neither TO nor BOTH, gets its
     * own icon before kind is checked. After that, later checks override earlier ones: an online
     * entry with a group takes one of two icons depending on whether the handler count is zero,
     * then the pending flag, then a chatroom label. A null result falls back to the offline icon.
     */
    public final Image getIcon(Entry listIndex) throws Exception {
        Image image = null;
        if (chat.sessionId == DispatchMode.SERVER) {
            if (listIndex.requested) {
                image = Icons.getIcon((short) 12263);
            } else if (listIndex.type != Entry.SUB_TO &&
                    listIndex.type != Entry.SUB_BOTH) {
                image = Icons.getIcon((short) 12262);
            } else if (listIndex.kind == Entry.STATUS_ONLINE) {
                image = Icons.getIcon((short) 12250);
            } else if (listIndex.kind == Entry.STATUS_OFFLINE) {
                image = Icons.getIcon((short) 12251);
            } else if (listIndex.kind == Entry.STATUS_AWAY) {
                image = Icons.getIcon((short) 12252);
            } else if (listIndex.kind == Entry.STATUS_BUSY) {
                image = Icons.getIcon((short) 12253);
            } else if (listIndex.kind == Entry.STATUS_IDLE) {
                image = Icons.getIcon((short) 12264);
            }
        } else {
            if (listIndex.kind == Entry.STATUS_ONLINE) {
                image = Icons.getIcon((short) 12250);
            } else if (listIndex.kind == Entry.STATUS_OFFLINE) {
                image = Icons.getIcon((short) 12251);
            } else if (listIndex.kind == Entry.STATUS_AWAY) {
                image = Icons.getIcon((short) 12252);
            } else if (listIndex.kind == Entry.STATUS_BUSY) {
                image = Icons.getIcon((short) 12253);
            } else if (listIndex.kind == Entry.STATUS_IDLE) {
                image = Icons.getIcon((short) 12264);
            }
        }
        if (listIndex.group != null &&
                listIndex.kind == Entry.STATUS_ONLINE) {
            if (((Group) listIndex.
                    group).handler.count !=
                    0) {
                image = Icons.getIcon((short) 12498);
            } else {
                image = Icons.getIcon((short) 12256);
            }
        }
        if (listIndex.pendingFlag) {
            image = Icons.getIcon((short) 12266);
        }
        if (chat.findChatroomIndex(listIndex.label) !=
                -1) {
            image = Icons.getIcon((short) 12255);
        }
        if (image == null) {
            image = Icons.getIcon((short) 12251);
        }
        return image;
    }

    /**
     * Synchronized so list redraws do not interleave with deliverMessage or updateContact on this
     * handler.
     */
    public final synchronized void refreshChats(Task2 queue) throws Exception {
        chat.getSession().refresh(queue);
    }

    /**
     * Stores details, then works out whether the hidden flag, mute state, kind or status line
     * changed. Only on a change does it update the item state, the open room's recipients, an
     * optional alert, the session list, the open menu form and the device driver.
     */
    public final synchronized void updateContact(Entry entry, String details, int status, String message,
            Task2 queue, boolean broadcast, boolean pending) throws Exception {
        ItemList list = chat.getSession();
        boolean update = false;
        entry.details = details;
        if (pending != entry.pendingFlag) {
            list.setItemHidden(entry, pending);
            update = true;
        }
        // In DIRECT mode update is always forced. STATUS_ROOM checks an entry that is not muted,
        // and any other status unchecks a muted one.
        if (chat.sessionId == DispatchMode.DIRECT) {
            if (status == Entry.STATUS_ROOM) {
                if (entry.muted == false) {
                    list.setItemChecked(entry, true, false);
                }
                update = true;
            } else {
                if (entry.muted == true) {
                    list.setItemChecked(entry, false, false);
                }
                update = true;
            }
        }
        // Outside DIRECT mode, a change means the kind differs or the status line changes, and
        // null versus non-null counts as a change. E.g. with the same kind, away to away leaves
        // update false, while away to null sets it.
        if (entry.kind != status) {
            update = true;
        } else {
            if (entry.statusLine != null) {
                if (message != null) {
                    if (!entry.statusLine.equals(message)) {
                        update = true;
                    }
                } else {
                    update = true;
                }
            } else {
                if (message != null) {
                    update = true;
                }
            }
        }
        if (update == true) {
            list.setItemState(entry, status, message);
            // With a room open, online entries are added to its recipients once, and offline or
            // hidden ones are removed; other statuses leave the list as it is.
            if (chat.roomListWindow.current != null) {
                if (status == Entry.STATUS_ONLINE) {
                    if (chat.roomListWindow.current.recipients.indexOf(
                            entry.label, 0) == -1) {
                        chat.roomListWindow.current.recipients.
                                add(entry.label);
                    }
                } else if (status == Entry.STATUS_OFFLINE ||
                        status == Entry.STATUS_HIDDEN) {
                    int idx = -1;
                    if ((idx = chat.roomListWindow.current.recipients.indexOf(
                            entry.label, 0)) != -1) {
                        chat.roomListWindow.current.recipients.removeAt(idx);
                    }
                }
            }
            // Passes a null roomName, so showChatroomAlert checks vcardUrl (default true).
            if (broadcast) {
                showChatroomAlert(entry.label,
                        entry.contactName, entry.getAvatar(),
                        queue, null);
            }
            refreshChats(queue);
            ListScreen menu = (ListScreen) AppContext.getInstance().
                    registry.get(chat.screenKey);
            // The menu is updated only when the navigator's current displayable is a Form2 owned
            // by that menu.
            if (menu != null) {
                Displayable o = AppContext.getInstance().
                        navigator.getQueue();
                if (o instanceof Form2 && ((Form2) o).owner == menu) {
                    menu.update(queue, null, entry.label, true);
                }
            }
            DeviceDriver driver = (DeviceDriver) AppContext.getInstance().
                    registry.get(chat.driverKey);
            driver.reset();
        }
    }

    /**
     * Gated by vcardUrl (default true) when roomName is null, else by chatroomKey (default false).
     * With iconKey on, a background alert on screen 501 reads text[Chatroom:room][chat.jid]
     * [name], the room part only when roomName is given. name falls back from jid to statusType to
     * "?". Otherwise only the sound alert plays.
     */
    private synchronized void showChatroomAlert(String statusType, String jid,
            Image image, Task2 queue, String roomName) {
        boolean allow = false;
        if (roomName == null) {
            allow = AppConfig.settings.getBoolean(
                    chat.vcardUrl, Messages.trueValue);
        } else {
            allow = AppConfig.settings.getBoolean(
                    chat.chatroomKey, Messages.falseValue);
        }
        if (allow == true) {
        } else {
            return;
        }
        MessageDisplay screen = (MessageDisplay) Registry.findScreen(
                (short) 501);
        boolean vibrate = AppConfig.settings.getBoolean(
                chat.vibrateKey, Messages.trueValue);
        if (chat.connected) {
            vibrate = false;
        }
        String text = Messages.resources.getString((short) 12328);
        if (roomName != null) {
            text = new StringBuffer().append(text).append("[Chatroom:").append(
                    roomName).append("]").toString();
        }
        if (AppConfig.settings.getBoolean(chat.iconKey,
                Messages.trueValue)) {
            String name = null;
            if (jid != null) {
                name = jid;
            }
            if (name == null) {
                name = statusType;
            }
            if (name == null) {
                name = "?";
            }
            text = new StringBuffer().append(text).append("[").append(
                    chat.jid).append("] ").append("[").append(name).
                    append("]").toString();
            final short id = -1;
            AppContext.getInstance().navigator.
                    runBackgroundAlert(queue, id, null, screen, text, false, image,
                            false,
                            vibrate,
                            AppConfig.settings.getBoolean(
                            chat.ledKey, Messages.trueValue),
                            AppConfig.settings.getBoolean(
                            chat.flashKey, Messages.trueValue));
        } else {
            MessageAlert.play(AlertType.INFO, vibrate,
                    AppConfig.settings.getBoolean(
                    chat.ledKey, Messages.trueValue),
                    AppConfig.settings.getBoolean(chat.flashKey,
                    Messages.trueValue));
        }
    }

    /**
     * Joins a display name, SEPARATOR and a detail. File messages use the attachment value under
     * timeoutSeconds and system messages the file name, each NO_VALUE when missing. Messages whose
     * origin is not KIND_SINGLE show the comma-joined recipients in place of the sender name, and
     * all others show the subject.
     */
    public final String buildTitle(Message2 item) throws Exception {
        StringBuffer buffer = new StringBuffer("");
        String displayName = chat.getSession().getItemText(chat.isActive, item.sender);
        String field = null;
        if (item.type == Message2.TYPE_FILE) {
            if ((field = item.attachment.get(chat.timeoutSeconds)) == null) {
                field = Session.NO_VALUE;
            }
            buffer.append(displayName);
            buffer.append(Session.SEPARATOR);
            buffer.append(field);
        } else if (item.type == Message2.TYPE_SYSTEM) {
            if ((field = item.file.name) == null) {
                field = Session.NO_VALUE;
            }
            buffer.append(displayName);
            buffer.append(Session.SEPARATOR);
            buffer.append(field);
        } else if (item.origin != null) {
            if (item.origin.kind != Group.KIND_SINGLE) {
                String sender = item.recipients.getText(
                        Session.SEPARATOR_COMMA, false);
                buffer.append(sender);
                buffer.append(Session.SEPARATOR);
                buffer.append(item.subject);
            } else {
                buffer.append(displayName);
                buffer.append(Session.SEPARATOR);
                buffer.append(item.subject);
            }
        } else {
            buffer.append(displayName);
            buffer.append(Session.SEPARATOR);
            buffer.append(item.subject);
        }
        return buffer.toString();
    }

    /**
     * Only KIND_FILE origins get an icon: it comes from the mime type, or from a type derived from
     * the file name when the mime type is absent. When no type is found the result stays null;
     * origin must be non-null.
     */
    public static Image getMessageIcon(Message2 item) throws Exception {
        Image icon = null;
        if (item.origin.kind == Group.KIND_FILE) {
            String fieldName = item.file.mime;
            if (fieldName == null) {
                fieldName = Codec.mediaType(item.file.name, null);
            }
            if (fieldName != null) {
                icon = Codec.iconFor(fieldName);
            }
        }
        return icon;
    }
}
