/*
 * Holds a command as an int type code plus a positional Object[] payload, and turns incoming
 * commands into local effects on an XmppAccount. handleCommand compares the type against the TYPE_
 * constants in one if/else chain. It reads the payload slots that the matched type defines and
 * updates the roster, contact store, rooms, screens or file-transfer sessions. It then returns a
 * reply command, or null when there is nothing to send back. When a presence comes from an address
 * that has no contact entry, it is passed to handleRequest, which keeps the room occupant list and
 * uses sendStatusChange to post lines into the room. handleCommand is static synchronized, so
 * calls for all accounts run one at a time on the class lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class CommandMessage
{
    /**
     * Type codes are matched only by == against the type field, so each must stay distinct. The
     * numbering has gaps: 18, 20–29, 40–49, 63 and 76 are not assigned.
     */
    public static int TYPE_NONE = 0;
    public static int TYPE_CONNECT = 1;
    public static int TYPE_DISCONNECT = 2;
    public static int TYPE_UPDATE_ENTRY = 3;
    public static int TYPE_ROSTER_REQUEST = 4;
    public static int TYPE_ERROR = 5;
    public static int TYPE_SEND_MESSAGE = 6;
    public static int TYPE_SEND_PRESENCE = 7;
    public static int TYPE_RESEND = 8;
    public static int TYPE_PRESENCE_CHANGE = 9;
    public static int TYPE_RENAME = 10;
    public static int TYPE_FORWARD = 11;
    public static int TYPE_FORWARD_RESULT = 12;
    public static int TYPE_PING = 13;
    public static int TYPE_ROOM_KICK = 14;
    public static int TYPE_NOTIFY = 15;
    public static int TYPE_ADD_ENTRY = 16;
    public static int TYPE_GATEWAY_UNREGISTER = 17;
    public static int TYPE_ADD_RESULT = 19;    
    public static int TYPE_LOAD_STATE = 30;
    public static int TYPE_BATCH_UPDATE = 31;
    public static int TYPE_TRANSFER_STATE = 32;
    public static int TYPE_LIST_OP = 33;
    public static int TYPE_LIST_RESULT = 34;
    public static int TYPE_ROSTER_ACTION = 35;
    public static int TYPE_ROSTER_RESULT = 36;
    public static int TYPE_SUBSCRIBE_RESULT = 37;
    public static int TYPE_UNSUBSCRIBE = 38;
    public static int TYPE_UNSUBSCRIBE_RESULT = 39;

    public static int TYPE_SESSION_OPEN = 50;
    public static int TYPE_SESSION_CLOSE = 51;
    public static int TYPE_SESSION_DATA = 52;
    public static int TYPE_SESSION_RESULT = 53;
    public static int TYPE_SESSION_ERROR = 54;
    public static int TYPE_SESSION_STATE = 55;
    public static int TYPE_SESSION_CHANGE = 56;

    public static int TYPE_SAVE_CHAT = 57;
    public static int TYPE_FINISH_TRANSFER = 58;
    public static int TYPE_SHOW_REQUEST = 59;
    public static int TYPE_REQUEST_RESULT = 60;

    public static int TYPE_ABORT_RESULT = 61;
    public static int TYPE_CANCEL = 62;

    public static int TYPE_FILE_OFFER = 64;
    public static int TYPE_FILE_OFFER_RESULT = 65;
    public static int TYPE_FILE_CANCEL = 66;
    public static int TYPE_FILE_CANCEL_RESULT = 67;
    public static int TYPE_FILE_ACCEPT = 68;
    public static int TYPE_FILE_ACCEPT_RESULT = 69;

    public static int TYPE_TRANSFER_DONE = 70;
    public static int TYPE_TRANSFER_FAIL = 71;
    public static int TYPE_TRANSFER_PROGRESS = 72;
    public static int TYPE_SHOW_ERROR = 73;
    public static int TYPE_SHOW_INFO = 74;
    public static int TYPE_SHOW_WARNING = 75;

    public static int TYPE_AUTH_REQUEST = 77;
    public static int TYPE_AUTH_RESULT = 78;
    public static int TYPE_SET_HANDLERS = 79;

    public static int TYPE_AUTH = 80;
    public static int TYPE_NOTICE = 81;
    public static int TYPE_CLOSE_AUTH = 82;
    public static int TYPE_STATUS = 83;

    public static int TYPE_UPDATE_CONTACT = 84;
    public static int TYPE_CONTACT_RESULT = 85;

    public static int TYPE_GROUP_OP = 86;
    public static int TYPE_GROUP_RESULT = 87;
    public static int TYPE_GROUP_ERROR = 88;
    public static int TYPE_GROUP_DONE = 89;
    public static int TYPE_GROUP_STATE = 90;
    public static int TYPE_GROUP_REMOVE = 91;    

    /**
     * The code handleCommand dispatches on. clear sets it to -1, which equals no TYPE_ constant,
     * so a cleared message passes through every branch of handleCommand and yields null.
     */
    public int type;
    /**
     * Set to 0 by the parameterised constructor and not read anywhere in this class.
     */
    public int state;
    /**
     * Positional arguments whose meaning depends on type. Slot 0 or 1 usually holds an identifier.
     * handleCommand casts slots without checking, so a slot of the wrong class throws
     * ClassCastException and an array that is too short throws ArrayIndexOutOfBoundsException.
     */
    public Object[] data;
    public boolean enabled = true;

    /**
     * Leaves type at 0, the value of TYPE_NONE, with data null and state 0.
     */
    public CommandMessage()
    {
    }

    public static int MODE_OFF = 0;
    public static int MODE_ON = 1;
    public static int MODE_AUTO = 2;

    public static int RESULT_OK = 0;
    public static int RESULT_RETRY = 1;
    public static int RESULT_FAIL = 2;

    public static int LEVEL_LOW = 1;
    public static int LEVEL_MEDIUM = 2;
    public static int LEVEL_HIGH = 3;

    /**
     * Keeps the caller's array itself rather than a copy. clear on this message later nulls the
     * slots the caller still sees.
     */
    public CommandMessage(int type, Object[] params)
    {
        this.type = type;
        data = params;
        state = 0;
    }

    /** The name ResourceLoader uses for clear. */
    public final void dispose()
    {
        // Same effect as clear; it may be called after clear, because clear does nothing more once
        // data is null.
        clear();
    }

    /**
     * Releases the payload: each Vector slot is emptied, then every slot is nulled and the array
     * dropped. A second call only resets type, since data is already null.
     */
    public final void clear()
    {
        type = -1;

        if (data != null)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (data[i] != null)
                {
                    // The Vector is emptied in place, so any other holder of the same Vector also
                    // sees it empty, not just this message.
                    if (data[i] instanceof Vector)
                    {
                        ((Vector)data[i]).removeAllElements();
                    }
                    data[i] = null;
                }
            }

            data = null;
        }
    }

    /**
     * Builds "TYPE:" plus the code, then appends each non-null slot. Vector and Object[] slots add
     * each element as "[e]", and any other value adds its toString followed by a comma. For
     * example, type 6 with data {"a", null, Vector[x, y]} gives "TYPE:6a,[x][y]".
     */
    public final String toString()
    {
        String result = "TYPE:" + type;

        if (data != null)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (data[i] != null)
                {
                    if (data[i] instanceof Vector)
                    {
                        Vector v = (Vector)data[i];
                        for (int j = 0; j < v.size(); j++)
                        {
                            result += "[" + v.elementAt(j) + "]";
                        }
                    }
                    else
                    if (data[i] instanceof Object[])
                    {
                        Object[] r = (Object[])data[i];
                        for (int j = 0; j < r.length; j++)
                        {
                            result += "[" + r[j] + "]";
                        }
                    }
                    else
                    {
                        result += data[i].toString() + ",";
                    }
                }
            }
        }

        return result;
    }
    /**
     * Builds a TYPE_NOTICE whose payload is [history key, to, resource + ":" + label, text]. The
     * text is a prefix chosen by onn, then " [from] ", then one of three store strings chosen by
     * type: MODE_GATEWAY, MODE_DIRECT, or any other value.
     */
    public static CommandMessage createNotice(XmppAccount account, String to, String from, boolean onn, int type) 
    {
        Object[] notice = null;
        String prefix = null;
        // onn picks between two store strings for the start of the text. Both are followed by a
        // colon.
        if (onn)
        {
            prefix = App.store.getString((short)12436) + ":";
        }
        else
        {
            prefix = App.store.getString((short)12437) + ":";
        }
        prefix += " [" + from + "] ";
        String msg = null;
        // Only MODE_GATEWAY and MODE_DIRECT have a text of their own. Every other mode value,
        // including unknown ones, falls to the last string.
        if (type == ImSession.MODE_GATEWAY)
        {
            msg = prefix + App.store.getString((short)12439);
        }
        else
        if (type == ImSession.MODE_DIRECT)
        {
            msg = prefix + App.store.getString((short)12438);
        }
        else
        {
            msg = prefix + App.store.getString((short)12440);
        }
        // The same four-slot layout as the TYPE_NOTICE reply built for a busy room request in
        // handleCommand.
        notice = new Object[] { account.getHistoryKey(), to, account.resource + ":" +
                                App.store.getString((short)12064), msg };

        return new CommandMessage(TYPE_NOTICE, notice);
    }

    /**
     * Handles one command and returns the reply to send, or null. Branches with no reply, and
     * types not listed here, all end with null. Exceptions from store, screen or connection calls
     * propagate to the caller. The file-transfer branches first reset their session state in catch
     * or finally blocks.
     */
    public static final synchronized CommandMessage handleCommand(XmppAccount account,
                                                                  CommandMessage cmd,
                                                                  BackgroundTask2 n) throws Exception
    {
        CommandMessage result = null;
        // Slots: [1] sender, [2] address, [3] Integer presence, [4] reason, [5] Boolean, [14]
        // Boolean. The cases are tried in order: known contact with slot 14 set, known contact,
        // non-address sender, and an address with no contact, which goes to handleRequest.
        if (cmd.type == TYPE_UPDATE_ENTRY)
        {
            String from = (String)cmd.data[1];
            String address = (String)cmd.data[2];
            String reason = (String)cmd.data[4];
            Contact entry = account.getStore().findEntry(from);
            // With slot 14 set, the contact is forced to UNAVAILABLE regardless of slot 3. Slot 5
            // is passed as is, with a final true. The plain case below passes the presence from
            // slot 3, slot 5 negated, and false.
            if (((Boolean)cmd.data[14]).booleanValue() && entry != null)
            {
                account.sessionState.updateContact(entry,
                                                      address,
                                                      Contact.UNAVAILABLE,
                                                      reason, n, ((Boolean)cmd.data[5]).booleanValue(), true);
            }
            else
            if (entry != null)
            {
                account.sessionState.updateContact(entry,
                                                      address,
                                                      ((Integer)cmd.data[3]).intValue(), reason, n,
                                                      !((Boolean)cmd.data[5]).booleanValue(), false);
            }
            else
            if (!ImSession.isAddress(from))
            {
                DeviceInfo info = (DeviceInfo) account.roster.findByKey(from);
                if (info == null)
                {
                    info = new DeviceInfo(from);
                    info.address = address;
                    account.roster.items2.addElement(info);

                    result = new CommandMessage(TYPE_STATUS, new Object[] {account.getHistoryKey(), from,
                                                                           App.FALSE });
                }
                // info is non-null at this point, either found or just created, so the kind is
                // always set and the roster refreshed.
                if (info != null)
                {
                    // Only AVAILABLE maps to STATE_DONE. Every other presence value, UNAVAILABLE
                    // included, maps to STATE_ACTIVE.
                    if (((Integer)cmd.data[3]).intValue() == Contact.AVAILABLE)
                    {
                        info.kind = DeviceInfo.STATE_DONE;
                    }
                    else
                    {
                        info.kind = DeviceInfo.STATE_ACTIVE;
                    }
                    account.roster.refresh(n);
                }
            }
            else
            {
                // An address with no contact entry is read as a room occupant's presence;
                // handleRequest uses slots up to 13 for it.
                result = CommandMessage.handleRequest(account, cmd, n);
            }
        }
        else
        if (cmd.type == TYPE_SEND_MESSAGE)
        {
            // Slot 3 is the message holder and slot 1 the sender string. Both are passed
            // unchanged.
            account.sessionState.handleEvent((SelectionHolder)cmd.data[3],
                                                 (String)cmd.data[1], n, true, null, false);
        }
        else
        if (cmd.type == TYPE_RESEND)
        {
            SelectionHolder msg = (SelectionHolder)cmd.data[3];
            // A normal message is delivered only when it has a box to go to (the reader sets the inbox).
            if (msg.threadInfo != null)
            {
                account.sessionState.handleEvent((SelectionHolder)cmd.data[3],
                                                     (String)cmd.data[1], n, true, null, false);
            }
        }
        else
        if (cmd.type == TYPE_RENAME)
        {
            // The holder is passed on only when it has content. The fourth argument is true unless
            // slot 2 equals ImSession.getLocalPart of the account's history key, and slot 2 is
            // also passed as the name.
            SelectionHolder msg = (SelectionHolder)cmd.data[3];
            if (msg.content != null)
            {
                account.sessionState.handleEvent((SelectionHolder)cmd.data[3],
                                                     (String)cmd.data[1], n, !ImSession.getLocalPart(account.getHistoryKey()).equals((String)cmd.data[2]), (String)cmd.data[2], false);
            }
        }
        else
        if (cmd.type == TYPE_SHOW_ERROR)
        {
            // connection.reconnecting is also set while a file offer is handled, in the
            // TYPE_FILE_OFFER branch. While it is set, this request is not shown. It is answered
            // with a TYPE_NOTICE instead.
            if (!account.connection.reconnecting)
            {
                // In a light session, pendingStart is cleared while the user is asked. It is set
                // again only if they decline.
                if (account.connection.mode == ImSession.SESSION_TYPE_LIGHT)
                {
                    account.connection.pendingStart = false;
                }
                // Slot 1 is the requester and slot 2 the room id. showNotice reports whether the
                // user accepted.
                boolean ret = account.sessionState.showNotice((String)cmd.data[1],
                                                                  (String)cmd.data[2], n);
                // Read before the room screen is loaded below, so onMessageIndex gets the screen
                // that was current when the request arrived.
                short screenId = MainMidlet.getInstance().registry.getCurrentScreenId();
                if (ret)
                {
                    // An existing container for the room is reused. Otherwise a KIND_CHAT
                    // container is created and added, with its history limit taken from settings
                    // (DEFAULT_HISTORY when unset) and its description from slot 3.
                    MessageContainer info = account.store.findField((String)cmd.data[2], null, -1);
                    if (info == null)
                    {
                        info = MessageContainer.createPrivate(account, (String)cmd.data[2],
                                                 ImSession.getLocalPart((String)cmd.data[2]),
                                                 XmppAccount.KIND_CHAT);
                        account.store.addFieldToList(info, null, true);
                        info.historyLimit = AppEnvironment.settingsStore.getInteger(account.mmchKey,
                                                           new Integer(AbstractChatSession.DEFAULT_HISTORY));
                        info.description = (String)cmd.data[3];
                        // Without a saved chatroom nickname, the user's identifier: the one its own presence is known by.
                        info.nickname = AppEnvironment.settingsStore.getString(account.ncKey, account.getHistoryKey());
                    }
                    // A room view still open on another room is released first: this room gets a view of its own.
                    MainMidlet.getInstance().cache.dispatch(account.entryListScreenId, null);
                    EntryListForm screen = (EntryListForm) Navigator.loadScreen(account.entryListScreenId);
                    // The list screen is set up for the account's chat screen and this container,
                    // and enabled before onMessageIndex moves to it.
                    screen.configure(account.chatScreenId, info, true, -1, -1);
                    screen.enabled = true;
                    // The captured screenId and the list screen id are passed as the from and to
                    // screens, together with the container's position.
                    account.onMessageIndex(AbstractChatSession.CONTACT_ADD, info, screenId,
                                       account.entryListScreenId, false, true, null, info.position);
                }
                else
                if (account.connection.mode == ImSession.SESSION_TYPE_LIGHT)
                {
                    account.connection.pendingStart = true;
                }
            }
            else
            {
                // Payload [history key, requester, label, text with the room id in brackets], in
                // the layout createNotice also uses.
                result = new CommandMessage(TYPE_NOTICE, new Object[] {account.getHistoryKey(), (String)cmd.data[1],
                                                                       account.resource + ":" +
                                                                       App.store.getString((short)12064),
                                                                       App.store.getString((short)12062)+" [" +
                                                                       (String)cmd.data[2] + "]" });
            }
        }
        else
        if (cmd.type == TYPE_ADD_ENTRY)
        {
            // Slot 1 is an identifier that may carry a resource; slot 2 is a Boolean. A
            // non-address is split into bare key and resource, stored as a DeviceInfo if new, and
            // always answered with ADD_RESULT [key, slot 1, FALSE, FALSE].
            if (!ImSession.isAddress((String)cmd.data[1]))
            {
                String from = ImSession.stripResource((String)cmd.data[1]);
                String resource = ImSession.getResource((String)cmd.data[1]);

                DeviceInfo info = (DeviceInfo) account.roster.findByKey(from);
                if (info == null)
                {
                    info = new DeviceInfo(from);
                    info.address = resource;
                    account.roster.items2.addElement(info);
                }
                // Always true here, since info was either found or created just above.
                if (info != null)
                {
                    account.roster.refresh(n);
                    result = new CommandMessage(TYPE_ADD_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[1],
                                                                               App.FALSE, App.FALSE });
                }
            }
            else
            {
                Contact entry = null;
                String from = ImSession.stripResource((String)cmd.data[1]);
                boolean proceed = true;
               // The lookup uses slot 1 as received, while the record checks below use the bare
               // form. The block runs when there is no entry, or when the entry is neither
               // SUB_BOTH nor SUB_TO and has no pending subscription. Otherwise proceed stays true
               // and nothing is written.
               if (((entry = account.getStore().findEntry((String)cmd.data[1])) == null) ||
                    ((entry.subscription != Contact.SUB_BOTH) &&
                     (entry.subscription != Contact.SUB_TO) && !entry.subscriptionPending))
               {
                    String username = ImSession.getLocalPart(from);
                    // Nothing is written unless slot 2 is true. proceed then stays true unless one
                    // of the checks below clears it.
                    if (((Boolean)cmd.data[2]).booleanValue())
                    {
                        if (username != null)
                        {
                            // With a local part, the request goes on only if the bare address has
                            // no record yet (findRecordIndex returns -1). Without one, proceed
                            // stays true.
                            proceed = account.findRecordIndex(from) == -1;
                        }
                        if (proceed)
                        {
                            // When the ipsKey setting is on, the user is asked with confirm dialog
                            // 511, and the answer replaces proceed.
                            if (AppEnvironment.settingsStore.getBoolean(account.ipsKey, App.FALSE).booleanValue())
                            {
                                proceed = MainMidlet.getInstance().registry.runBackgroundProcess(n,
                                                           (short)-1,
                                                           null,
                                                           (ConfirmDialog)Navigator.loadScreen((short)511),
                                                           "[" + account.sessionName + "]" +
                                                           "[" + from + "]",
                                                           null, !account.silentMode, true, false);
                            }
                            if (proceed)
                            {
                                ServiceList sl = account.getStore();
                                Contact e = sl.findEntry(from);
                                // A record is written only when no entry exists under the bare
                                // address. The contacts connection is closed in finally even if
                                // writeRecord throws.
                                if (e == null)
                                {
                                        VCardViewScreen pf = (VCardViewScreen) MainMidlet.getInstance().connections.getConnection(AppScreens.CONTACTS_KEY, -1,
                                                                                     true, -1);
                                        try
                                        {
                                        pf.writeRecord(account.recordIndex, n, from, account.decorate(username),
                                                     account.decorate(username));
                                        }
                                        finally
                                        {
                                            MainMidlet.getInstance().connections.closeConnection(pf);
                                        }
                                }
                            }
                        }
                    }
                }
                // block is true only when the first lookup found no entry. An existing but
                // unsubscribed entry therefore always gets pending false.
                boolean pending = false;
                boolean block = false;
                if (entry == null)
                {
                    block = true;
                }
                // Example: slot 2 true, an unknown contact with a local part and no record, ipsKey
                // off. proceed stays true and pending becomes true, so the reply is [key, slot 1,
                // TRUE, TRUE]. With ipsKey on, a second dialog, 536, decides pending.
                if (((Boolean)cmd.data[2]).booleanValue() && (proceed) && block)
                {
                    if (AppEnvironment.settingsStore.getBoolean(account.ipsKey, App.FALSE).booleanValue())
                    {
                        pending = MainMidlet.getInstance().registry.runBackgroundProcess(n, (short)-1, null,
                                ((ConfirmDialog)Navigator.loadScreen((short)536)), (String)cmd.data[1],
                                null, false, false, false);
                    }
                    else
                    {
                        pending = true;
                    }
                }
                result = new CommandMessage(TYPE_ADD_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[1], new Boolean(proceed), new Boolean(pending) });
            }
        }
        else
        if (cmd.type == TYPE_NOTIFY)
        {
            DeviceInfo info = null;
            // An alert is shown only for a sender missing from the roster, and only when the
            // ipsKey setting is on. Slot 2 picks which of two texts follows the bracketed account
            // and sender.
            if ((info = (DeviceInfo) account.roster.findByKey((String)cmd.data[1])) == null &&
                AppEnvironment.settingsStore.getBoolean(account.ipsKey, App.FALSE).booleanValue())
            {
                String e = null;
                if (((Boolean)cmd.data[2]).booleanValue()) 
                {
                    e = App.store.getString((short)12090);
                } 
                else 
                {
                    e = App.store.getString((short)12091);
                }     
                MainMidlet.getInstance().registry.runAlertNotify(n,
                    (short)-1,
                    null,
                    ((TimedAlert)Navigator.loadScreen((short)510)),
                    "[" + account.sessionName + "]" + "[" + (String)cmd.data[1] + "]" +
                    e, false, null, true, !account.silentMode, true, false);
            }
        }
        else
        if (cmd.type == TYPE_FORWARD)
        {
            // The reply swaps the first two slots: LOAD_STATE gets [slot 1, slot 0, slot 2].
            result = new CommandMessage(TYPE_LOAD_STATE,
                                        new Object[] {cmd.data[1], cmd.data[0], cmd.data[2] });
        }
        else
        if (cmd.type == TYPE_BATCH_UPDATE)
        {
            // Slot 1 is a Vector of Object[] rows: [0] id, [2] display name or null, [4]
            // subscription text, [5] ask text. Slot 2 is a Boolean that asks for screen refresh
            // and notice flushing. Rows whose id is not an address are skipped.
            Vector entries = (Vector)cmd.data[1];
            boolean forced = false;
            ServiceList sl = account.getStore();
            VCardViewScreen pf = null;
            try
            {
                // One contacts connection serves all rows. It is closed in finally even when a row
                // throws.
                pf = (VCardViewScreen) MainMidlet.getInstance().connections.getConnection(AppScreens.CONTACTS_KEY, -1,
                                                         true , -1);
                for (int i = 0; i < entries.size(); i++)
                {
                    Object[] entry = (Object[])entries.elementAt(i);
                    String id = (String)entry[0];
                    if (ImSession.isAddress(id))
                    {
                        String jid = id;
                        String username = (String)entry[2];
                        int order = ImSession.parseRosterSubscription((String)entry[4]);
                        boolean pending = ImSession.isSubscribe((String) entry[5]);
                        // A row whose subscription parses to SUB_REMOVE is handed to sendToStore
                        // instead of being stored.
                        if (order != Contact.SUB_REMOVE)
                        {
                            Contact e = sl.findEntry(id);
                            if (e == null)
                            {
                                // A missing entry is written with the row's name, or the decorated
                                // id when there is none. It is then looked up again, marked
                                // blocked, and the list refreshed so later rows can find it.
                                String value = username != null ? username :
                                               account.decorate(jid);
                                pf.writeRecord(account.recordIndex, n, id, value,
                                             username != null ? username :  account.decorate(jid));
                                e = sl.findEntry(id);
                                e.blocked = true;
                                sl.refreshEntries(n, true);
                            }
                            if (e != null)
                            {
                                // A subscription change takes precedence. The pending flag is
                                // compared only when the subscription already matches. For
                                // example, an entry at SUB_TO not pending, with a row at SUB_TO
                                // and a subscribe ask, gets setPinned(e, true).
                                if (e.subscription != order)
                                {
                                    forced = true;
                                    sl.setOrder(e, order);
                                }
                                else
                                if (e.subscriptionPending != pending)
                                {
                                    forced = true;
                                    sl.setPinned(e, pending);
                                }
                            }
                        }
                        else
                        {
                            account.sendToStore(id, n, true, false);
                        }
                    }
                }
                // The store is refreshed once after all rows, and only if at least one row changed
                // an entry.
                if (forced)
                {
                    account.getStore().refresh2(n);
                }
                if (((Boolean)cmd.data[2]).booleanValue())
                {
                    // Pending notices are flushed only when slot 2 is true and the batch had at
                    // least one row.
                    if (entries.size() != 0)
                    {
                        account.flushPendingNotice(n);
                    }
                }
            }
            finally
            {
                // In finally, so the chat screen and its cached page are refreshed even when a row
                // fails part way.
                if (((Boolean)cmd.data[2]).booleanValue())
                {
                    ((UserListScreen)Navigator.loadScreen(account.chatScreenId)).refresh(n, true);
                    ((UserListScreen)MainMidlet.getInstance().cache.getPage(account.chatScreenId)).reload();
                }
                if (pf != null)
                {
                    MainMidlet.getInstance().connections.closeConnection(pf);
                }
            }

        }
        else
        if (cmd.type == TYPE_LIST_OP)
        {
            // Slot 1 names the list kind; slot 2 is a Vector of Object[] rows whose slot 0 is an
            // id. Kinds other than the two below are ignored.
            String type = (String)cmd.data[1];
            Vector ops = (Vector)cmd.data[2];
            // For the on-connect service list, the ids are collected in order and sent straight
            // away with sendPacket as TYPE_LIST_RESULT, rather than returned as the reply.
            if (type.equals(ImSession.listServiceOnConnect))
            {
                StringList list = new StringList();
                for (int i = 0; i < ops.size(); i++)
                {
                    list.add((String)(((Object[])ops.elementAt(i))[0]));
                }
                account.sendPacket(new CommandMessage(CommandMessage.TYPE_LIST_RESULT, new Object[] {account.getHistoryKey(), ImSession.infoServiceOnConnect, list }), false, false);
            }
            else
            if (type.equals(ImSession.listChatroom))
            {
                MessageBox ph = null;
                RecordBuffer record = null;
                try
                {
                    ph = (MessageBox)MainMidlet.getInstance().connections.getConnection(account.contactStoreName, -1,
                                                               true, -1);
                    // One buffer is reused for every room, with only value 0 overwritten per row.
                    // Both the connection and the buffer are released in finally.
                    record = ph.createBuffer();

                    for (int i = 0; i < ops.size(); i++)
                    {
                        Object[] info = (Object[])ops.elementAt(i);
                        // Only rooms that have no container in the account store are written, as
                        // their local part, so known rooms are not added twice.
                        if (account.store.findField((String)info[0], null, -1) == null)
                        {
                            record.values[0].objectValue = ImSession.getLocalPart((String)info[0]);
                            ph.updateRecord(-1, record, false, n);
                        }
                    }
                }
                finally
                {
                    if (ph != null)
                    {
                        MainMidlet.getInstance().connections.closeConnection(ph);
                    }
                    if (record != null)
                    {
                        record.closeQuietly();
                    }
                }
                // After the room list is stored, the host and roster key are saved and settings
                // are persisted.
                account.store.findAndSelect(XmppAccount.getHost(), account.lastStatus, n);
                AppEnvironment.settingsStore.putString(AbstractChatSession.CHATROOMS_HOSTNAME_KEY, XmppAccount.getHost());
                AppEnvironment.settingsStore.putString(AbstractChatSession.CHATROOMS_SERVICE_KEY, account.lastStatus);
                AppEnvironment.settingsStore.save(false);
                // These steps run only for the chatroom list, after the room records are written.
                // They do not run if writing throws.
                account.updateContactStatus(XmppAccount.NOTICE_FAILED, null, null, n, null, false, null, null, false);
            }
        }
        else
        if (cmd.type == TYPE_ROSTER_ACTION)
        {
            // Slot 1 is the service list id and slot 2 a row: [0] jid, [2] category, [3] name.
            // Only the two info service ids are handled, and a row with a null category is
            // ignored.
            Object[] op = (Object[])cmd.data[2];
            String id = (String)cmd.data[1];
            if ((id.equals(ImSession.infoService)) || (id.equals(ImSession.infoServiceOnConnect)))
            {
                if (((String)op[2]) != null)
                {
                    if (((String)op[2]).equals(ImSession.conference))
                    {
                        // For conference, the plain info service asks for the room list
                        // (TRANSFER_STATE with listChatroom). The on-connect service adds the room
                        // as an ATTR_TEXT entry with no reply.
                        if (id.equals(ImSession.infoService))
                        {
                            result = new CommandMessage(TYPE_TRANSFER_STATE,
                                                        new Object[] {account.getHistoryKey(), (String)op[0],
                                                                             App.TRUE, ImSession.listChatroom});
                        }
                        else
                        {
                            account.addEntry(XmppAccount.ATTR_TEXT, (String)op[0],
                                             (String)op[3], n, null, false);                            
                        }
                    }
                    else
                    if (((String)op[2]).equals(ImSession.proxy))
                    {
                        // A proxy is answered with SUBSCRIBE_RESULT [key, jid] and nothing is
                        // stored.
                        result = new CommandMessage(TYPE_SUBSCRIBE_RESULT, new Object[] {account.getHistoryKey(), (String)op[0]});
                    }
                    else
                    if (((String)op[2]).equals(ImSession.gateway))
                    {
                        // A gateway is added as an ATTR_ENTRY entry and also answered with
                        // TYPE_STATUS [key, jid, FALSE].
                        account.addEntry(XmppAccount.ATTR_ENTRY,
                                         (String)op[0],
                                         (String)op[3], n, null, false);
                        result = new CommandMessage(TYPE_STATUS, new Object[] {account.getHistoryKey(), (String)op[0], App.FALSE });
                        
                    }
                    else
                    if (((String)op[2]).equals(ImSession.search))
                    {
                        id.equals(ImSession.infoService);
                    }
                }
            }
        }
        else
        if (cmd.type == TYPE_SET_HANDLERS)
        {
            // Slot 0 is the service and slot 1 a Vector of ConnectionInfo. forced is true for
            // every service except infoProxyService, and the same value is passed for each entry
            // added.
            String service = (String)cmd.data[0];
            boolean forced = false;
            if (!service.equals(ImSession.infoProxyService))
            {
                forced = true;
            }
            for (int i = 0; i < ((Vector)cmd.data[1]).size(); i++)
            {
                account.addEntry(XmppAccount.ATTR_IRC, null, null, n,
                                 (ConnectionInfo)((Vector)cmd.data[1]).elementAt(i), forced);
            }
        }
        else
        if (cmd.type == TYPE_SAVE_CHAT)
        {
            SelectionHolder msg  = null;

            // Slot 0 is the contact form. A missing name is taken from the local part of the
            // record value and written back, so the form keeps it after this call.
            FormState contactState = (FormState)cmd.data[0];
            String title = contactState.values[FormState.SLOT_NAME];
            if (title == null)
            {
                title = ImSession.getLocalPart(contactState.getValue(account.recordIndex));
                contactState.values[FormState.SLOT_NAME] = title;
            }
            // The form goes out as an outbox holder from the host, filed under the store's
            // sizeField thread.
            msg = new SelectionHolder();
            msg.type = SelectionHolder.TYPE_OUTBOX;

            msg.sender = XmppAccount.getHost();
            msg.date = new DateTime();

            msg.setSubject(title);
            msg.setAttachments(contactState);

            msg.threadInfo = account.store.sizeField;
            account.sessionState.handleEvent(msg, msg.sender, n, true, null, false);
        }
        else
        if (cmd.type == TYPE_FINISH_TRANSFER)
        {
            // Reads the profile record at the handle getItemCount returns and copies the incoming
            // fields over it. The merged record is written back to the same handle.
            FormState state = (FormState)cmd.data[0];
            FormState source = new FormState();
            VCardViewScreen pf = (VCardViewScreen)MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY,
                                                                     -1, true, -1);
            RecordBuffer record = null;
            try
            {
                int handle = pf.getItemCount(null);
                record = pf.createBuffer();
                pf.getRecord(handle, record);
                VCardViewScreen.readFields(record, source);
                source.copyFromState(state);
                VCardViewScreen.storeFields(record, source);
                pf.writeItem(handle, record, n);
            }
            finally
            {
                // The connection and buffer are released even if reading or writing fails. The two
                // forms are cleared, and notifyConnected runs, only after a successful write.
                MainMidlet.getInstance().connections.closeConnection(pf);
                if (record != null)
                {
                    record.closeQuietly();
                }
            }
            state.clear();
            source.clear();
            XmppAccount.notifyConnected(n);
        }
        else
        if (cmd.type == TYPE_SHOW_REQUEST)
        {
            // The reply echoes slots 1 and 2 as REQUEST_RESULT [key, slot 1, slot 2].
            result = new CommandMessage(TYPE_REQUEST_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[1],
                                                                           (String)cmd.data[2] });
        }
        else
        if (cmd.type == TYPE_FILE_OFFER)
        {
            // Slots: [1] sender, [2] and [3] identifiers, [4] file name, [5] text passed to the
            // session, [6] Integer, [7] and [8] Booleans that say which transfer methods are
            // offered. The outcome is either accept, with a session started, or a decline with a
            // code and description.
            boolean createThread = false;

            String from = null;
            String name = null;
            int namespace = 0;
            String protocol = null;
            Displayable parent = null;
            String noticeCode;
            int responseCodeValue;
            int responseCode;
            String descriptionText;
            boolean ret;
            // A transfer is already running, so the offer is declined with 403. createThread keeps
            // the busy flag set for the running transfer. The notice fields from and name are
            // filled only in this case.
            if (account.connection.reconnecting)
            {
                createThread = true;
                // file transfer in progress
                noticeCode = "cancel";
                responseCodeValue = 403;
                responseCode = ImSession.STATE_IDLE;
                descriptionText = "File transfer busy";
                ret = false;
                from = account.resource + ":" + App.store.getString((short)12064);
                name = App.store.getString((short)12063)+" [" + (String)cmd.data[4] + "]";
            }
            else
            {
                parent = MainMidlet.getInstance().registry.getCurrentDisplayable();
                // Marks the connection busy before the user is asked. The flag is cleared again on
                // decline or on failure, and stays set when the offer is accepted.
                account.connection.reconnecting = true;
                boolean serversocket = XmppAccount.isFileTransferEnabled();

                // Parsed as ((!slot 7 && !serversocket) || !fileTransferAllowed). Example: slot 7
                // false, server socket on, transfers allowed gives false, so the user is asked.
                if (!((Boolean)(cmd.data[7])).booleanValue() && !serversocket || !account.fileTransferAllowed)
                {
                    noticeCode = "cancel";
                    responseCodeValue = 400;
                    responseCode = ImSession.STATE_SUSPENDED;
                    ret = false;
                    descriptionText = "Not available";
                }
                else
                {
                    descriptionText = "Not acccepted";
                    boolean vcard = ((String)cmd.data[4]).equals(ImSession.vcardFile);
                    ret = account.sessionState.showTransferNotice(ImSession.stripResource((String)cmd.data[1]),
                                                           (String)cmd.data[4], 
                                                           ((Integer)cmd.data[6]).intValue(),
                                                           (String)cmd.data[5],
                                                           vcard,
                                                           n);

                    noticeCode = "cancel";
                    responseCodeValue = 403;
                    responseCode = ImSession.STATE_IDLE;
                }
                // With a server socket, slot 8 wins (namespace 0, bytestreams); otherwise slot 7
                // gives in-band (namespace 1). If neither is set, protocol stays null. Without a
                // server socket, only an active account offered in-band goes on; any other case is
                // declined with 400.
                if (serversocket)
                {
                    if (((Boolean)(cmd.data[8])).booleanValue())
                    {
                        namespace = 0;
                        protocol = ImSession.bytestreamsNamespace;
                    }
                    else
                    if (((Boolean)(cmd.data[7])).booleanValue())
                    {
                        namespace = 1;
                        protocol = ImSession.ibbNamespace;
                    }
                }
                else
                if (account.active)
                {
                    if (((Boolean)(cmd.data[7])).booleanValue())
                    {
                        namespace = 1;
                        protocol = ImSession.ibbNamespace;
                    }
                    else
                    {
                        ret = false;
                        noticeCode = "cancel";
                        responseCodeValue = 400;
                        responseCode = ImSession.STATE_SUSPENDED;
                    }
                }
                else
                {
                    // not allowed
                    ret = false;
                    descriptionText = "Not available";
                    noticeCode = "cancel";
                    responseCodeValue = 400;
                    responseCode = ImSession.STATE_SUSPENDED;
                }
            }
            if (ret)
            {
                try
                {
                    // Namespace 1 uses the roster-store session and every other value the presence
                    // store. The same split is used when cleaning up after a failure.
                    if (namespace == 1)
                    {
                        account.connection.getRosterStore()
                                          .setTransferParams(true, (String)cmd.data[1], (String)cmd.data[3],
                                                             (String)cmd.data[4], (String)cmd.data[5],
                                                             ((Integer)cmd.data[6]).intValue());
                        account.connection.getRosterStore().showProgressScreen(n, parent, null);
                    }
                    else
                    {
                        account.connection.getPresenceStore().setInfo((String)cmd.data[4], (String)cmd.data[5], ((Integer)cmd.data[6]).intValue());
                        account.connection.getPresenceStore().showProgressScreen(n, parent, (String)cmd.data[1]);
                    }
                    // Reply FILE_OFFER_RESULT echoes slots 1 to 6 and adds the chosen protocol,
                    // which may be null.
                    result = new CommandMessage(TYPE_FILE_OFFER_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[1], (String)cmd.data[2], (String)cmd.data[3],
                                                                                      (String)cmd.data[4], (String)cmd.data[5], cmd.data[6], protocol });
                }
                catch (Exception e)
                {
                    // On failure the busy flag and presence filter are cleared and the started
                    // session finished before the exception is rethrown. No reply is returned.
                    account.connection.reconnecting = false;
                    account.connection.clearPresenceFilter();
                    if (namespace == 1)
                    {
                        account.connection.getRosterStore().finishTransfer(n, true, false, ImSession.MODE_GATEWAY);
                    }
                    else
                    {
                        account.connection.getPresenceStore().finishTransfer(n, true, false, ImSession.MODE_GATEWAY);
                    }
                    throw e;
                }
            }
            else
            {
                // Only a fresh decline clears the busy flag; the busy case leaves it for the
                // running transfer. The reply is ABORT_RESULT [key, slot 1, slot 2, code,
                // description, notice code, state, from, name].
                if (!createThread)
                {
                    account.connection.reconnecting = false;
                }
                result = new CommandMessage(TYPE_ABORT_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[1], (String)cmd.data[2],
                                                                             new Integer(responseCodeValue), descriptionText,
                                                                             noticeCode, new Integer(responseCode), from, name});
            }
        }
        else
        if (cmd.type == TYPE_FILE_CANCEL)
        {
            try
            {
                // The reply is built only after the progress update succeeds. On failure the
                // session is finished and the exception rethrown.
                account.connection.getRosterStore().updateProgress(n);
                result = new CommandMessage(TYPE_FILE_CANCEL_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[1], (String)cmd.data[2] });
            }
            catch (Exception e)
            {
                account.connection.getRosterStore().finishTransfer(n, true, true, ImSession.MODE_GATEWAY);
                throw e;
            }
        }
        else
        if (cmd.type == TYPE_FILE_ACCEPT)
        {
            FileTransferSession session = account.connection.getRosterStore();
            // Nothing happens unless the session is direct. An already finished session sends no
            // reply, and the finally block finishes it in MODE_GATEWAY.
            if (session.direct)
            {
                boolean finished = false;
                RequestPayload payload = null;
                SelectionHolder msg = null;
                try
                {
                    if (!session.finished)
                    {
                        // A reply is built even when the payload has no data. Only data makes
                        // finished true and causes a message to be delivered.
                        payload = session.assemble(account, n);
                        if (payload.data != null)
                        {
                            msg = new SelectionHolder();
                            // A vCard is read as a FormState from session.info.data and filed like
                            // a saved chat: an outbox holder under sizeField, named by the form's
                            // name or the local part of its record value.
                            if (session.info.fileName.equals(ImSession.vcardFile))
                            {
                                ByteArrayInputStream bais = null;
                                DataInputStream inputStream = null;
                                try
                                {
                                    FormState contactState = new FormState();
                                    bais = new ByteArrayInputStream(session.info.data);

                                    inputStream = new DataInputStream(bais);
                                    FormState.readState(contactState, inputStream);
                                    String name = contactState.getValue(account.recordIndex);
                                    String title = contactState.values[FormState.SLOT_NAME];
                                    if (title == null)
                                    {
                                        title = ImSession.getLocalPart(name);
                                    }
                                    msg.type = SelectionHolder.TYPE_OUTBOX;
                                    msg.sender = ImSession.stripResource((String)cmd.data[1]);
                                    msg.date = new DateTime();
                                    msg.setSubject(title);
                                    msg.setAttachments(contactState);
                                    msg.threadInfo = account.store.sizeField;
                                }
                                finally
                                {
                                    // Only the byte stream is closed; the data stream only wraps
                                    // it.
                                    if (bais != null)
                                    {
                                        bais.close();
                                    }
                                }
                            }
                            else
                            {
                                // Other files get a copy of the payload. The MIME type is resolved
                                // from the file name, and the thread is picked by media type:
                                // dateField for UNKNOWN_TYPE, sourceField otherwise.
                                RequestPayload file = new RequestPayload();

                                file.copyFrom(payload);

                                msg.content = file.fileName;
                                msg.sender = ImSession.stripResource((String)cmd.data[1]);
                                msg.type = SelectionHolder.TYPE_FAILED;
                                msg.date = new DateTime();
                                msg.file = file;
                                file.mimeType  =MediaTypes.getMimeType(file.fileName, file.mimeType);

                                if (MediaTypes.getMediaType(file.mimeType) == MediaTypes.UNKNOWN_TYPE)
                                {
                                    msg.threadInfo = account.store.dateField;
                                }
                                else
                                {
                                    msg.threadInfo = account.store.sourceField;
                                }
                            }
                            finished = true;
                        }
                        
                        result = new CommandMessage(TYPE_FILE_CANCEL_RESULT, new Object[] {account.getHistoryKey(), cmd.data[1], cmd.data[2] });
                    }
                }
                finally
                {
                    // In finally: a delivered file finishes the session in MODE_DIRECT and only
                    // then hands the message to handleEvent. Any other exit finishes it in
                    // MODE_GATEWAY.
                    if (finished)
                    {
                        account.connection.getRosterStore().finishTransfer(n, true, false, ImSession.MODE_DIRECT);
                        account.sessionState.handleEvent(msg, msg.sender, n, true, null, true);
                    }
                    else
                    {
                        account.connection.getRosterStore().finishTransfer(n, true, false, ImSession.MODE_GATEWAY);
                    }
                }
            }
        }
        else
        if (cmd.type == TYPE_AUTH)
        {
            // Slot 1 is a Vector of ConnectionInfo hosts; slots 0, 2 and 3 are passed to
            // startConnection. The progress screen is shown before a host is chosen.
            account.connection.getPresenceStore().showProgressScreen(n, null, null);

            ConnectionInfo info = null;
            ConnectionInfo e = null;

            String infoUrl = XmppAccount.getFileTransferUrl();

            Vector hosts = (Vector)cmd.data[1];

            // First pass, only when a transfer URL is configured: the first host with a
            // non-default port whose host equals that URL.
            if (infoUrl != null)
            {
                for (int i = 0; (info == null) && (i < hosts.size()); i++)
                {
                    e = (ConnectionInfo) hosts.elementAt(i);
                    if (e.usesNonDefaultPort())
                    {
                        if (e.host.equals(infoUrl))
                        {
                            info = e;
                        }
                    }
                }
            }

            // Second pass, when nothing matched yet: both arms take the entry, so the first host
            // in order with a non-default port wins. For example, hosts [a on the default port, b
            // on 7777] give b.
            for (int i = 0; (info == null) && (i < hosts.size()); i++)
            {
                e = (ConnectionInfo) hosts.elementAt(i);
                if (e.host.indexOf("proxy") != -1 &&
                    e.usesNonDefaultPort())
                {
                    info = e;
                } 
                else
                if (e.usesNonDefaultPort())
                {
                    info = e;
                }
            }
            if (info != null)
            {
                account.connection.getPresenceStore().startConnection(info.host, info.name, info.port,
                            null, null, false, 3,
                            (String)cmd.data[2], (String)cmd.data[0],
                            (String)cmd.data[3], account.getJidWithResource(true), null,
                            null, null, -1, null);

                // Once the connection attempt returns, the form is closed if it is no longer
                // connecting. If it is still connecting, ABORT_RESULT 403 "cancel" is returned.
                if (!account.connection.getPresenceStore().connecting)
                {
                    account.connection.getPresenceStore().closeForm();
                }
                else
                {
                    result = new CommandMessage(TYPE_ABORT_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[3],
                                                                                 (String)cmd.data[2],
                                                                                 new Integer(403), null,
                                                                                 "cancel", new Integer(ImSession.STATE_IDLE), null, null });

                }
            }
            else
            {
                // With no usable host, every host is listed as "host,name,port" lines in the error
                // report. The reply is ABORT_RESULT 406 "auth" with STATE_ONLINE, and the session
                // is finished in MODE_NONE.
                String str = "";
                for (int i = 0; i < hosts.size(); i++)
                {
                    str += ((ConnectionInfo)hosts.elementAt(i)).host + "," +
                           ((ConnectionInfo)hosts.elementAt(i)).name + "," +
                           ((ConnectionInfo)hosts.elementAt(i)).port + Strings.lineSeparator;
                }
                result = new CommandMessage(TYPE_ABORT_RESULT, new Object[] {account.getHistoryKey(), (String)cmd.data[3],
                                                                             (String)cmd.data[2],
                                                                             new Integer(406),
                                                                             null, "auth", new Integer(ImSession.STATE_ONLINE), null, null });
                account.reportError(n, null, null, null, App.store.getString((short)12037) +
                               account.connection.getPresenceStore().server.serverName + "(" +
                               App.store.getString((short)12061) + "):" + str, false, null, (short)-1);

                account.connection.getPresenceStore().finishTransfer(n, true, false, ImSession.MODE_NONE);
            }
        }
        else
        if (cmd.type == TYPE_CLOSE_AUTH)
        {
            account.connection.getPresenceStore().close();
        }
        else
        if (cmd.type == TYPE_UPDATE_CONTACT)
        {
            // Slot 0 is the key, slots 1 to 4 overwrite type, url, description and path, including
            // with null, and slot 5 is a Boolean. A missing DeviceInfo is created first.
            DeviceInfo info = (DeviceInfo) account.roster.findByKey((String)cmd.data[0]);
            if (info == null)
            {
                info = new DeviceInfo((String)cmd.data[0]);
                account.roster.items2.addElement(info);
            }
            info.type = (String)cmd.data[1];
            info.url = (String)cmd.data[2];
            info.description = (String)cmd.data[3];
            info.path = (String)cmd.data[4];
            account.roster.refresh(n);
            AccountSettingsScreen settings = null;
            Displayable displayable = null;
            // The account page is shown again only when slot 5 is false and that page is the form
            // currently on screen.
            if (!((Boolean)cmd.data[5]).booleanValue() &&
                ((settings = (AccountSettingsScreen)MainMidlet.getInstance().cache.getPage(account.accountScreenId)) != null) &&
                ((displayable = MainMidlet.getInstance().registry.getCurrentDisplayable()) instanceof EditableForm) &&
                ((EditableForm)displayable).page == settings)
            {
                settings.showAccount(n, false, (String)cmd.data[0], true);
            }
        }
        // null for every branch that built no reply and for any type not matched above.
        return result;
    }

    /**
     * Posts a line into a room's list: subject from message, time now, messageId from the same
     * time in milliseconds, sender a fixed store label, and the given holder type.
     */
    private static void sendStatusChange(XmppAccount box, MessageContainer info, String message, BackgroundTask2 n, int type) throws Exception
    {
        SelectionHolder msg = new SelectionHolder();
        msg.setSubject(message);
        msg.date = new DateTime();
        msg.layerType = box.sessionIndex;
        msg.messageId = msg.date.toMillis();
        msg.threadInfo = info;
        msg.type = type;
        msg.sender = App.store.getString((short)12488);
        info.listModel.load(msg, n, true);
    }

    /**
     * Handles a presence for an occupant of a room thread. Positions: [1] room id, [2] nick, [3]
     * Integer presence, [4] status, [5] Boolean silent, [6] real jid, [7] reason, [8] Boolean
     * banned, [9] role, [10] affiliation, [11] jid, [12] new nick, [13] Integer status code. A
     * null nick or an unknown room returns null with no effect.
     */
    private static CommandMessage handleRequest(XmppAccount account, CommandMessage cmd, BackgroundTask2 n) throws Exception
    {
        CommandMessage result = null;
        boolean skip = false;

        // A null nick ends the call before the room lookup.
        if ((((String)cmd.data[2]) == null))
        {
             return null;
        }
        MessageContainer info = account.store.findField((String)cmd.data[1], null, -1);

        if (info != null)
        {
            String to = (String)cmd.data[1];
            String nick = (String)cmd.data[2];
            int presence = ((Integer)cmd.data[3]).intValue();
            String status = (String)cmd.data[4];
            Boolean silent = (Boolean)cmd.data[5];

            boolean notify = true;
            boolean selfPresence = false;

            // The presence is the account's own if the nick equals its history key or the room's
            // saved nickname. Own presences never cause the popup below.
            if (nick.equals(account.getHistoryKey()) ||
                info.nickname != null && info.nickname.equals(nick))
            {
                selfPresence = true;

                String realJid = (String)cmd.data[6];
                String reason = (String)cmd.data[7];
                boolean banned = ((Boolean)cmd.data[8]).booleanValue();

                notify = false;

                // Self-presence on a banned or joined room that is not UNAVAILABLE does nothing
                // in this branch. skip stays false, so the occupant list is still updated below.
                if (presence == Contact.UNAVAILABLE || info.banned || info.edited)
                {
                    if (presence == Contact.UNAVAILABLE)
                    {
                        // Leaving with no real jid and no reason gives a plain notice. Otherwise
                        // the jid, reason and banned flag are passed. A KIND_GROUP room is
                        // answered with SESSION_OPEN [room, id, nickname, TRUE].
                        if (realJid == null && reason == null)
                        {
                            account.updateContactStatus(XmppAccount.NOTICE_PEER, null, null, n, info.getDisplayText(), false, null, null, false);
                        }
                        else
                        {
                            account.updateContactStatus(XmppAccount.NOTICE_PEER, "-1", null, n, info.getDisplayText(), false, realJid, reason, banned);
                            if (info.position == XmppAccount.KIND_GROUP)
                            {
                                result = new CommandMessage(CommandMessage.TYPE_SESSION_OPEN, new Object[] { to, info.id, info.nickname, App.TRUE });
                            }
                        }
                        // The room is marked not joined, and skip leaves the occupant list and
                        // screen untouched.
                        account.store.setFlag(info.id, false, n);
                        skip = true;
                    }
                }
                else
                // our join confirmed: the room is marked joined (setFlag) and our status sent
                {
                    account.store.setFlag(info.id, true, n);
                    account.updateContactStatus(XmppAccount.NOTICE_INFO, null, null, n, info.getDisplayText(), false, null, null, false);
                    // The reply GROUP_REMOVE carries [nick, room id].
                    result = new CommandMessage(TYPE_GROUP_REMOVE, new Object[] { nick, info.id });
                }
            }
            if (!skip)
            {
                String jid = (String)cmd.data[11];
                String role = (String)cmd.data[9];
                String affiliation = (String)cmd.data[10];
                String newNick = (String)cmd.data[12];
                Integer code = (Integer)cmd.data[13];
                String historyKey = info.id;

                // -1 when the nick is not in the member list; the branches below check for that
                // before changing the list.
                int index = info.members.indexOf(nick, 0);

                if (presence == Contact.UNAVAILABLE && !selfPresence)
                {
                    // status code 303: occupant changed nickname
                    if (newNick != null && code != null && code.intValue() == 303)
                    {
                        // A nick change moves the attribute entry and the member slot to the new
                        // nick, so the occupant keeps its state. The notice is posted only when
                        // the room is not silent, and no popup follows.
                        Object[] state = (Object[])info.attributes.get(nick);
                        info.attributes.remove(nick);
                        info.attributes.put(newNick, state);

                        if (index != -1)
                        {
                            info.members.set(newNick, index);
                        }
                        if (!info.silent)
                        {
                            sendStatusChange(account, info, nick + App.store.getString((short)12489) + newNick, n, SelectionHolder.TYPE_DRAFT);
                        }
                        notify = false;

                        MessageContainer room;
                        int roomIndex;
                        // A private chat opened with "room/oldnick" is renamed to "room/newnick"
                        // and its text cleared, keeping its place in its member list.
                        if ((room = account.store.findOrCreateField(to + "/" + nick, false)) != null &&
                            (roomIndex = room.members.indexOf(to + "/" + nick, 0)) != -1)
                        {
                            room.id = to + "/" + newNick;
                            room.clearText();
                            room.members.set(to + "/" + newNick, roomIndex);
                        }
                    }
                    else
                    {
                        // The leave line is posted only in KIND_CHAT rooms with notify on and
                        // silent off. The occupant's member entry and attributes are then removed.
                        if (info.notify && info.position == XmppAccount.KIND_CHAT && !info.silent)
                        {
                            sendStatusChange(account, info, nick + App.store.getString((short)12491), n, SelectionHolder.TYPE_DRAFT);
                        }

                        if (index != -1)
                        {
                            info.members.removeAt(index);
                        }

                        info.attributes.remove(nick);
                    }
                }
                else
                {
                    if (presence != Contact.UNAVAILABLE)
                    {
                        // Added only when absent, so repeated presences do not list a nick twice.
                        if (index == -1)
                        {
                            info.members.add(nick);
                        }
                        boolean insert = false;
                        Object[] status2 = null;
                        if ((status2 = (Object[])info.attributes.get(nick)) == null)
                        {
                            // One array of STYLE_MAX slots per occupant, indexed by STYLE_
                            // constants: presence, status, jid, role, affiliation. Presence and
                            // status are always replaced. jid, role and affiliation keep their
                            // earlier values when the incoming value is null.
                            status2 = new Object[MessageContainer.STYLE_MAX];
                            info.attributes.put(nick, status2);
                            insert = true;
                        }

                        Object oldPresence = status2[MessageContainer.STYLE_NONE];
                        status2[MessageContainer.STYLE_NONE] = null;
                        status2[MessageContainer.STYLE_NONE] = new Integer(presence);
                        status2[MessageContainer.STYLE_BOLD] = null;
                        status2[MessageContainer.STYLE_BOLD] = status;

                        if (jid != null)
                        {
                            status2[MessageContainer.STYLE_ITALIC] = null;
                            status2[MessageContainer.STYLE_ITALIC] = jid;                            
                        }
                        if (role != null)
                        {
                            status2[MessageContainer.STYLE_UNDERLINE] = null;
                            status2[MessageContainer.STYLE_UNDERLINE] = role;                            
                        }
                        if (affiliation != null)
                        {
                            status2[MessageContainer.STYLE_STRIKE] = null;
                            status2[MessageContainer.STYLE_STRIKE] = affiliation;                            
                        }
                        // For the account's own entry, toName takes the stored jid slot, which may
                        // come from an earlier presence when this one carried none.
                        if (selfPresence)
                        {
                            info.toName = (String)status2[MessageContainer.STYLE_ITALIC];
                        }

                        // The presence held before this update was kept in oldPresence, so this
                        // comparison sees the earlier value and not the one just stored.
                        if (!insert)
                        {
                            // The same presence as before suppresses the popup. For example, an
                            // occupant whose stored Integer equals the new value only has status
                            // and attributes updated.
                            if (oldPresence != null &&
                                ((Integer)oldPresence).intValue() == presence)
                            {
                                notify = false;
                            }
                        }
                        else
                        if (info.notify && info.position == XmppAccount.KIND_CHAT && !info.silent)
                        {
                            sendStatusChange(account, info, nick + App.store.getString((short)12490), n, SelectionHolder.TYPE_DRAFT);
                        }
                    }
                }
                // A popup only for other occupants, when nothing cleared notify, and only when
                // slot 5 is false.
                if (!selfPresence && notify && !silent.booleanValue())
                {
                    account.sessionState.showMessage(nick, null, null, n, historyKey);
                }
                ThreadScreen screen = null;
                Displayable displayable = null;
                // The thread screen is refreshed only when its cached page is the form currently
                // displayed.
                if (((screen = (ThreadScreen)MainMidlet.getInstance().cache.getPage(account.threadScreenId)) != null) &&
                    ((displayable = MainMidlet.getInstance().registry.getCurrentDisplayable()) instanceof EditableForm) &&
                    ((EditableForm)displayable).page == screen)
                {
                    screen.refreshList(n, info, to, true);
                }
            }
        }
        return result;
    }
}
