/*
 * Abstract base for one chat protocol session: subclasses supply connecting, messaging, status and
 * store handling through the abstract methods, while the final methods here drive shared screens
 * and record stores. initialize must run before the session is used, since it creates the event
 * handler and room-list window, reads preferences and registers the session in
 * MessageDisplayBase.modules, where the store factory later consults it. The contact list and the
 * chatrooms store are opened on first use and then kept in fields, so later calls reuse them. The
 * set*State methods find a screen by its key, write the new state onto it and then dispatch an
 * event for that key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public abstract class ChatSession {

  public Hashtable prefixTable;
  public Hashtable suffixTable;
  public ChatEventHandler conversationBuffer;
  public Vector pendingMessages;
  public Vector sentMessages;
  public String stanza;
  public String resource;
  public String domain;
  public String version;
  public String locale;
  public String theme;
  public String timezone;
  public String avatarPath;
  public int retryCount;
  public int maxRetries;
  public String uidPrefix;
  public String uidSuffix;
  public static int TYPE_NONE = 0;
  public static int TYPE_BASIC = 1;
  public static int TYPE_GROUP = 2;
  public String lastCommand;
  public String lastArgument;
  public static String MASK_STRING = "***";
  public static int DELAY_SHORT = 500;
  public static int DELAY_MEDIUM = 1000;
  public static int DELAY_LONG = 2000;
  public static int DELAY_VERY_LONG = 3000;
  public static String SEPARATOR_COMMA = ",";
  public static String COLON = ":";
  public static String COMMA = ",";
  public static String PREFIX_OUT = "> ";
  public static String COLON_ALT = ":";
  public static String COLON_ALT2 = ":";
  public static String PREFIX_IN = "> ";
  public static String PREFIX_SYSTEM = "< ";
  public static String PIPE = "|";
  public static String PIPE_ALT = "|";
  public static String COMMA_ALT = ",";
  public static String PIPE_ALT2 = "|";
  public static String BRACKET_OPEN = "[";
  public static String VCARD_CONTAINER = "vcard-container";
  public static String BYTE_STREAM_CONTAINER = "byte-stream-container";
  public static String MEDIA_CONTAINER = "media-container";
  public static int MAX_LINES = 10;
  /**
   * Built from the first character of each listed constant, so "|" and "," each appear more than
   * once in the array.
   */
  public static char[] DELIMITERS = {PIPE_ALT.charAt(0), COMMA_ALT.charAt(0), PIPE_ALT2.charAt(0), BRACKET_OPEN.charAt(0), SEPARATOR_COMMA.charAt(0)};
  public static String TRANSPORT_BLUETOOTH = "Bluetooth";
  public boolean connected;
  /**
   * Opened by findChatroomIndex on its first call and then left open for reuse.
   */
  public MessageStore chatroomsRecord;
  public ListingItem historyRecord;
  public boolean isActive;
  public boolean reconnecting;
  public boolean muted;
  public int timeoutSeconds;
  public String nickname;
  public String realName;
  public static int STATE_OFF = 0;
  public static int STATE_ON = 2;
  public static String CHATROOMS_HOSTNAME_KEY = "xmmp_chatrooms_list_hostname";
  public static String CHATROOMS_SERVICE_KEY = "xmmp_chatrooms_list_cf-service";
  public static String CHATROOMS_SUFFIX = "-chtrs-";
  public static String HISTORY_SUFFIX = "-nkhist-";
  public static String PM_HISTORY_SUFFIX = "-pmh-";
  public static int FLAG_NONE = 0;
  public static int FLAG_SET = 1;
  public static int FLAG_BOTH = 2;
  public static int ORDER_FIRST = 0;
  public static int ORDER_SECOND = 1;
  public static int ORDER_THIRD = 2;
  public static int ORDER_FOURTH = 3;
  public static int ORDER_FIFTH = 5;
  public static int ORDER_SIXTH = 6;
  public static int PREFIX_KIND_OUT = 0;
  public static int PREFIX_KIND_IN = 1;
  public static int SUFFIX_KIND_NONE = 0;
  public static int SUFFIX_KIND_SET = 1;
  public FieldEditorAction roomListWindow;
  /**
   * Cache filled by getSession; null until the first call loads it through loadContactList.
   */
  public ItemList contactListWindow;
  /**
   * When true, flushPendingSend calls setFlag(-1, true).
   */
  public boolean dirty;
  public String serverAddress;
  public String accountName;
  public String accountPassword;
  public short statusCode;
  public String groupName;
  public String contactId;
  public short maxState;
  public short configKey;
  public short selState;
  public short probeKey;
  public short msgState;
  public short itemState;
  public short pageState;
  public short flagState;
  public short mediaState;
  public short listState;
  public short serviceKey;
  public short outState;
  public short minState;
  public short hostName;
  public int sessionId;
  public String vcardUrl;
  public String mediaUrl;
  public String serverName;
  public String serverPort;
  /**
   * Holds bytes once initialize has run, converted from the stored kilobyte value.
   */
  public int bufferSize;
  public short deviceKey;
  public String rosterUrl;
  public String avatarUrl;
  public String statusText;
  public String statusIcon;
  public String presenceText;
  public String roomName;
  public String roomTopic;
  public String roomPassword;
  public String roomOwner;
  public String chatroomsStoreName;
  public String historyStoreName;
  public String keyPath;
  public String certPath;
  public String proxyHost;
  public String proxyPort;
  public String proxyUser;
  public String proxyMode;
  public String proxyPassword;
  public String serviceName;
  public String serviceTitle;
  public static int SUFFIX_KIND_BOTH = 2;


  /**
   * Both store records start null so findChatroomIndex knows it must open the chatrooms store the
   * first time it runs.
   */
  public ChatSession() {
    this.pendingMessages = new Vector();
    this.sentMessages = new Vector();
    this.chatroomsRecord = null;
    this.historyRecord = null;
  }

  public abstract void connect(Tokenizer tokenizer, boolean enabled, short startKey, short endKey, int count, String text, boolean notify, boolean force, boolean silent) throws Exception;

  public void onSessionChanged(int state, short prevState, short nextState, boolean enabled) throws Exception {}

  public abstract void sendWithAttachment(Message2 message, Tokenizer tokenizer, boolean enabled, short startKey, short endKey) throws Exception;

  public abstract void setMode(short mode, short state) throws Exception;

  public abstract String fetchHostName() throws Exception;

  public abstract RecordStoreHandle openStore(String name) throws RecordStoreException;

  public abstract void setFlag(short flagNum, boolean flagVal) throws Exception;

  public abstract Page createScreen(short key) throws Exception;

  public abstract void sendMessage(Message2 msg);

  public static String identity(String value) {
    return value;
  }

  public abstract String getStatusString();

  public abstract ItemList loadContactList() throws Exception;

  public abstract void setStatus(short type, short state) throws Exception;

  public static String nullValue() {
    return null;
  }

  /**
   * Returns its argument unchanged, as do escapeB, escapeC, escapeD and identity.
   */
  public static String escapeA(String value) {
    return value;
  }

  public static String escapeB(String value) {
    return value;
  }

  public static String escapeC(String value) {
    return value;
  }

  public static String escapeD(String value) {
    return value;
  }

  /**
   * Shows the msgId1 and msgId2 texts on the progress form as setup advances; a null form skips
   * only the progress updates, not the setup.
   */
  public final void initialize(ProgressForm ctlMsg, short msgId1, short msgId2) throws Exception {
    if(ctlMsg != null) {
      String str = Environment.resources.getText(msgId1);
      ProgressForm ctlMsgFinal = ctlMsg;
      ctlMsgFinal.updateProgress(str);
    }
    this.conversationBuffer = new ChatEventHandler(this);
    this.connected = false;
    if(ctlMsg != null) {
      String str = Environment.resources.getText(msgId2);
      ProgressForm ctlMsgFinal = ctlMsg;
      ctlMsgFinal.updateProgress(str);
    }
    this.roomListWindow = new FieldEditorAction(this);
    // Reads the flag stored under the key held in proxyPassword, passing Environment.trueValue as
    // the fallback.
    this.isActive = Prefs.store.getBoolean(this.proxyPassword, Environment.trueValue);
    // Registering here is what lets ItemFactory2.openStore ask this session for stores it does not
    // name itself.
    MessageDisplayBase.modules.addElement(this);
    // Stored size is in kilobytes
    this.bufferSize = 1024 * Prefs.store.getInteger(this.avatarPath, new Integer(this.retryCount)).intValue();
  }

  /**
   * Reads the string stored under the key held in accountName, passing accountPassword's value as
   * the fallback.
   */
  public final String buildAccountKey() {
    return Prefs.store.getString(this.accountName, this.accountPassword);
  }

  /**
   * The state is written onto the screen before dispatching, so a handler reading the screen sees
   * the new value.
   */
  public final void setServiceState(short state) {
    ServiceTask serviceTask = (ServiceTask) NavigationController.findScreen(this.serviceKey);
    serviceTask.state = state;
    AppContext.getInstance().dispatcher.dispatch(state, this.serviceKey);
  }

  public final void setConfigState(short state) {
    ConfigTask configTask = (ConfigTask)NavigationController.findScreen(this.configKey);
    configTask.state = state;
    AppContext.getInstance().dispatcher.dispatch(state, this.configKey);
  }

  /**
   * Loads the contact list once and returns the same object afterwards; setActive and selectItem
   * both go through here.
   */
  public final ItemList getSession() throws Exception {
    if(this.contactListWindow == null) {
      this.contactListWindow = this.loadContactList();
    }

    return this.contactListWindow;
  }

  /**
   * A null bookmark leaves pendingReset as it was; a non-null one sets it to true only when the
   * screen was in view state 3 and had to be reset.
   */
  public final void setDeviceState(short childCategory, short state, Bookmark bookmark) throws Exception {
    DeviceDriver deviceDriverTask = (DeviceDriver)NavigationController.findScreen(this.deviceKey);
    deviceDriverTask.state = state;
    if(bookmark != null) {
      if(deviceDriverTask.viewState == 3) {
        DeviceDriver.resetDevice(true, this);
        // Looked up again after the reset, so the flags below land on whatever screen is
        // registered under deviceKey at that point.
        deviceDriverTask = (DeviceDriver)NavigationController.findScreen(this.deviceKey);
        deviceDriverTask.pendingReset = true;
      }
      else {
        deviceDriverTask.pendingReset = false;
      }
    }

    deviceDriverTask.bookmark = bookmark;
    deviceDriverTask.ready = true;
    // The event carries childCategory, not the state stored on the screen.
    AppContext.getInstance().dispatcher.dispatch(childCategory, this.deviceKey);
  }

  public final void setProbeState(short state) throws Exception {
    ProbeTask probeTask = (ProbeTask)NavigationController.findScreen(this.probeKey);
    probeTask.probeState = state;
    AppContext.getInstance().dispatcher.dispatch(state, this.probeKey);
  }

  public abstract void setEntry(short entryA, short entryB, NamedValue val, int v, boolean result) throws Exception;

  /**
   * Opens the contacts store, selects the entry named id if the contact list has it, and always
   * closes the store afterwards.
   */
  public final void selectItem(String id, Task2 task, boolean param2, boolean param3) throws Exception {
    ContactListScreen listItem = null;
    try {
      listItem = (ContactListScreen) AppContext.getInstance().connections.openConnection(MessageDisplayBase.CONTACTS_STORE, -1, true, -1);
      Attachment listItemName = this.getSession().findByName(id);
      // An index of -1 means the entry is not backed by a stored record, so nothing is selected.
      if(listItemName != null && listItemName.index != -1) {
        // The last-but-one argument is the inverse of the flag stored under roomName, with
        // Environment.falseValue as its fallback.
        listItem.selectContact(this.timeoutSeconds, listItemName.index, null, task, !Prefs.store.getBoolean(this.roomName, Environment.falseValue).booleanValue(), param2);
      }
    }
    finally {
      // Runs even when selection throws; the refresh and commit happen only if the store was
      // opened, since listItem stays null otherwise.
      if(listItem != null) {
        AppContext.getInstance().connections.closeConnection(listItem);
        if(param3){
          this.getSession().refreshItems(task, false);
          this.getSession().commitChanges(task);
        }
      }
    }
  }

  /**
   * Returns the stored record index of the first row whose column 0 equals roomId and whose column
   * 1 equals getStatusString(), or -1 if no row matches.
   */
  public final int findChatroomIndex(String roomId) throws Exception {
    int roomIndex = -1;
    if(this.chatroomsRecord == null) {
      this.chatroomsRecord = (MessageStore) AppContext.getInstance().connections.openConnection(this.chatroomsStoreName, -1, true, -1);
    }

    // Pending changes are flushed first so the scan below sees the current rows.
    this.chatroomsRecord.getBlackListView().flushChanges((Task2) null);

    for (int i = 0; i < this.chatroomsRecord.getBlackListView().getItemCount() && roomIndex == -1; ++i) {
      if (this.chatroomsRecord.getBlackListView().getItem(i).getText(0).equals(roomId)) {
        if (this.chatroomsRecord.getBlackListView().getItem(i).getText(1).equals(this.getStatusString())) {
          // Maps the view position to its record index; for example, a match at row 2 with indexes
          // {4, 7, 9} returns 9, and the loop then stops.
          roomIndex = this.chatroomsRecord.getBlackListView().indexes[i];
        }
      }
    }

    return roomIndex;
  }

  public final void clearSelection() {
    this.lastCommand = null;
    this.lastArgument = null;
  }

  public final void flushPendingSend() throws Exception {
    if(this.dirty) {
      // The -1 flag number is passed whenever there is unsent work marked by dirty.
      this.setFlag((short) -1, true);
    }
  }

  public final void setActive(boolean active) throws Exception {
    this.isActive = active;
    // Loads the contact list if it has not been loaded yet, then refreshes it to reflect the new
    // flag.
    this.getSession().refresh(true);
  }

  // Returns PREFIX_KIND_OUT if the text contains a key of prefixTable,
  // PREFIX_KIND_IN if it contains a key of suffixTable, otherwise -1
  public final int detectPrefixKind(String text) {
    // With "/me" as a prefixTable key, "/me waves" gives PREFIX_KIND_OUT without looking at
    // suffixTable.
    int kind = -1;
    Enumeration en = this.prefixTable.keys();

    while(true) {
      if(en.hasMoreElements()) {
        if(text.indexOf((String)en.nextElement()) == -1) {
          continue;
        }

        // Reached on the first prefix key found in text; prefixTable is searched in full before
        // suffixTable, so a prefix match always wins.
        kind = PREFIX_KIND_OUT;
      }

      // Reached with kind still -1 only after every prefix key has been tried.
      if(kind == -1) {
        en = this.suffixTable.keys();

        while(en.hasMoreElements()) {
          if(text.indexOf((String)en.nextElement()) != -1) {
            kind = PREFIX_KIND_IN;
            break;
          }
        }
      }

      return kind;
    }
  }
}
