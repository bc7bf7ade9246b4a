/*
 * Holds one entry of the chat lists (a message, room, conversation, private chat or role row) as a
 * mutable record of public fields plus its own ListModel. The static factories set type, key, id
 * and members and then call updateText. displayText and bodyText are cached: getDisplayText and
 * getBodyText rebuild them lazily whenever clearText or release has set them to null. The text
 * comes from key when it is set, otherwise from the member names and stamp for TYPE_NORMAL,
 * otherwise from id. release disposes members and listModel, drops every reference and marks the
 * entry disabled.
 */
package unnamed;

import java.util.Hashtable;

final public class MessageContainer {

  /**
   * Role codes 0 to 2 and type codes 3 to 11 share one number space, because type holds either
   * one: createRoleMessage stores a role code in type.
   */
  public static int ROLE_NONE_CODE = 0;
  public static int ROLE_MODERATOR = 1;
  public static int ROLE_PARTICIPANT = 2;
  public static int TYPE_PRIVATE = 3;
  public static int TYPE_NORMAL = 4;
  public static int TYPE_SYSTEM = 5;
  public static int TYPE_ACTION = 6;
  public static int TYPE_ERROR = 7;
  public static int TYPE_INFO = 8;
  public static int TYPE_STATUS = 9;
  public static int TYPE_HISTORY = 10;
  /**
   * Not a stored type: list views of predefined messages carry it so that their rows show the
   * subject alone.
   */
  public static int TYPE_SERVICE = 11;
  /**
   * Names AppScreens uses for the chatrooms and conversations containers (their list rows).
   */
  public static int ROLE_ADMIN_CODE = TYPE_HISTORY;
  /**
   * ROLE_ADMIN_CODE equals TYPE_HISTORY (10) and ROLE_OWNER_CODE equals TYPE_STATUS (9), so
   * comparing type cannot tell an alias from its original.
   */
  public static int ROLE_OWNER_CODE = TYPE_STATUS;
  /**
   * Names DetailScreen uses for the same two rows: the recent chat rooms and the recent
   * conversations.
   */
  public static int TYPE_ROOM = TYPE_HISTORY;
  /**
   * TYPE_ROOM is 10 and TYPE_INVITE is 9, the same values as TYPE_HISTORY and TYPE_STATUS.
   */
  public static int TYPE_INVITE = TYPE_STATUS;
  /**
   * When non-null, key takes precedence over every other source of displayText and bodyText in
   * updateText.
   */
  public String key;
  public int initialType = AppScreens.ZERO_INDEX;
  public String id;
  public String jid;
  public String displayText;
  public String bodyText;
  /**
   * Most factories set this to the creation time. The TYPE_NORMAL text and the millisecond ids
   * built by createNormalMessage and createWithJid read it, so those paths need it non-null.
   */
  public DateTime stamp;
  public boolean enabled = true;
  /**
   * Set to null by release. buildText reads it for the history key, the connected flag and member
   * display names.
   */
  private AbstractChatSession session;
  /**
   * Every factory except createDisplayOnly creates this, as does the copy constructor unless the
   * type is ROLE_PARTICIPANT.
   */
  public ListModel listModel;
  public StringList members;
  public boolean locked = false;
  public int type;
  public boolean archived = false;
  public boolean systemMessage = false;
  public MessageContainer parent;
  public String fromName;
  public String toName;
  public int unreadCount;
  public boolean delivered = false;
  public boolean edited = false;
  public boolean deleted = false;
  public StringList lines;
  public String subject = null;
  public Hashtable attributes;
  /**
   * Stays -1 unless createPrivate sets it.
   */
  public int position = -1;
  public boolean visible = true;
  /**
   * A chatroom entry (type AbstractChatSession.MAP_PRIMARY, or MAP_SECONDARY for an IRC channel;
   * id is the room address, key its name) also keeps what its join needs: the nickname, the room
   * password, the number of history messages asked for, whether service messages are shown, the
   * contacts to invite once a new room is created, and whether this client created it.
   */
  public String nickname;
  public String description;
  public Integer historyLimit;
  public boolean notify;
  public StringList pages;
  public boolean created;
  /**
   * Room and conversation flags the XMPP reader and command handler keep: banned (our own
   * occupant was banned), leftRoom (we left the room), ownNick (messages from the room itself, with
   * no resource, are delivered), silent (occupant changes are not written to the history) and, on a
   * conversation, privateFlag (a private chat with a room occupant).
   */
  public boolean banned, leftRoom, ownNick, silent, privateFlag;
  /**
   * One more than the largest style code, STYLE_STRIKE (4).
   */
  public static int STYLE_MAX = 5;
  public static int STYLE_NONE = 0;
  public static int STYLE_BOLD = 1;
  public static int STYLE_ITALIC = 2;
  public static int STYLE_UNDERLINE = 3;
  public static int STYLE_STRIKE = 4;

  public MessageContainer(AbstractChatSession session) {
    this.session = session;
  }

  /** Copy a container into the given session */
  public MessageContainer(AbstractChatSession session, MessageContainer source) {
    this.type = session.defaultMessageType;
    this.session = session;
    this.type = source.type;
    this.members = new StringList(source.members);
    this.stamp = source.stamp;
    this.jid = source.jid;
    this.id = source.id;
    this.key = source.key;
    // updateText runs before archived and listModel are copied, which is safe because it does not
    // read them. systemMessage is not copied and stays false, so a copied TYPE_NORMAL entry builds
    // its text from members.
    this.updateText();
    this.archived = source.archived;
    // The value 2 (ROLE_PARTICIPANT) is the only type that gets no ListModel here.
    if (this.type != MessageContainer.ROLE_PARTICIPANT) {
      this.listModel = new ListModel(session, this.type, this);
    }
  }

  /**
   * Joins member names with ITEM_SEPARATOR. For example, members ["a", null, "b"] with no session
   * connection give "a" + separator + "b". A null members list or session throws, and updateText
   * catches the exception.
   */
  private String buildText(boolean connected) throws Exception {
    StringBuffer nameBuffer = new StringBuffer();
    for (int i = 0; i < this.members.size(); i++) {
      String name;
      // Null names and the session's own history key are skipped, and the separator is added only
      // between names that are kept.
      if (((name = this.members.get(i)) != null) && !name.equals(session.getHistoryKey())) {
        if (nameBuffer.length() != 0) {
          nameBuffer.append(AbstractChatSession.ITEM_SEPARATOR);
        }
        if (!connected) {
          nameBuffer.append(this.members.get(i));
        } else {
          // When connected, the store's display name for the member replaces the raw entry.
          nameBuffer.append(this.session.getStore().getDisplayName(true, name));
        }
      }
    }
    return nameBuffer.toString();
  }

  /**
   * Precedence: key first, then the member list for TYPE_NORMAL, then id for every other type.
   */
  private void updateText() {
    if (this.key != null) {
      this.displayText = this.key;
      this.bodyText = this.key;
    } else if (this.type == MessageContainer.TYPE_NORMAL) {
      // An exception from buildText or stamp leaves unchanged any text field not yet assigned. If
      // the second buildText call fails, displayText is set but bodyText is not.
      try {
        if (!systemMessage) {
          // The condition is true only when a session exists and is connected. displayText adds
          // FIELD_SEPARATOR and the formatted stamp after the names, while bodyText holds the
          // names alone.
          this.displayText = this.buildText((this.session != null) && ((this.session == null) || this.session.connected)) + AbstractChatSession.FIELD_SEPARATOR + this.stamp.format(4);
          this.bodyText = this.buildText((this.session != null) && ((this.session == null) || this.session.connected));
        } else {
          this.displayText = App.store.getString((short) 12397);
          this.bodyText = this.displayText;
        }
      } catch (Exception ex) {
      }
    } else {
      // Here a null id gives null texts, so the getters will call updateText again on the next
      // read.
      this.displayText = this.id;
      this.bodyText = this.id;
    }
  }

  public final String toString() {
    return "MESSAGE CONTAINER:" + this.displayText + "[" + this.id + "," + this.jid + "]";
  }

  /**
   * Once released, getDisplayText rebuilds from the nulled fields, which yields id (now null) or,
   * for TYPE_NORMAL, an exception that updateText absorbs.
   */
  public final void release() {
    if (this.members != null) {
      this.members.dispose();
    }
    this.members = null;
    if (this.listModel != null) {
      this.listModel.dispose();
    }
    this.listModel = null;
    this.fromName = null;
    this.toName = null;
    if (this.attributes != null) {
      this.attributes.clear();
    }
    this.attributes = null;
    this.id = null;
    this.displayText = null;
    this.jid = null;
    this.stamp = null;
    this.key = null;
    this.enabled = false;
    this.session = null;
  }

  /**
   * The next getDisplayText or getBodyText call recomputes both fields through updateText.
   */
  public final void clearText() {
    this.displayText = null;
    this.bodyText = null;
  }

  /**
   * The text is computed lazily on first read or after clearText.
   */
  public final String getDisplayText() {
    if (this.displayText == null) {
      this.updateText();
    }
    return this.displayText;
  }

  public final String getBodyText() {
    if (this.bodyText == null) {
      this.updateText();
    }
    return this.bodyText;
  }

  /**
   * updateText can run before id is assigned because TYPE_NORMAL text never reads id. The id
   * becomes the decimal millisecond value of the new stamp.
   */
  public static final MessageContainer createNormalMessage(AbstractChatSession session, StringList members, boolean isSystem) {
    MessageContainer message = new MessageContainer(session);
    message.type = MessageContainer.TYPE_NORMAL;
    message.members = new StringList(members);
    message.stamp = new DateTime();
    message.systemMessage = isSystem;
    message.updateText();
    message.id = Long.toString(message.stamp.toMillis());
    message.listModel = new ListModel(session, message.type, message);
    return message;
  }

  /**
   * id is the given key only when jid is null. With a jid, id becomes the stamp's millisecond
   * value, so stamp must be non-null in that case.
   */
  public static final MessageContainer createWithJid(AbstractChatSession session, String key, String jid, StringList members, DateTime stamp) {
    MessageContainer message = new MessageContainer(session);
    message.type = MessageContainer.TYPE_NORMAL;
    message.members = new StringList(members);
    message.stamp = stamp;
    message.id = key;
    message.jid = jid;
    if (message.jid != null) {
      message.id = Long.toString(message.stamp.toMillis());
    }
    message.updateText();
    message.listModel = new ListModel(session, message.type, message);
    return message;
  }

  /**
   * The key argument is stored in id and jid in key, so the text shows jid, or id when jid is null
   * and type is not TYPE_NORMAL.
   */
  public static final MessageContainer createTyped(AbstractChatSession session, int type, String key, String jid) {
    MessageContainer message = new MessageContainer(session);
    message.type = type;
    message.key = jid;
    message.id = key;
    message.listModel = new ListModel(session, message.type, message);
    message.updateText();
    return message;
  }

  /**
   * Only displayText is set. getBodyText finds bodyText null, calls updateText, and that call
   * replaces displayText with id (null here) unless type is TYPE_NORMAL.
   */
  public static final MessageContainer createDisplayOnly(AbstractChatSession session, int type, String displayText) {
    MessageContainer message = new MessageContainer(session);
    message.type = type;
    message.displayText = displayText;
    return message;
  }

  /**
   * key receives a localized role label, so it becomes the row text, while id carries the
   * participant.
   */
  public static final MessageContainer createRoleMessage(AbstractChatSession session, int role, String participant) {
    MessageContainer message = new MessageContainer(session);
    message.type = role;
    if (message.type == ROLE_NONE_CODE) {
      message.key = App.store.getString((short) 12281);
    } else if (message.type == ROLE_MODERATOR) {
      message.key = App.store.getString((short) 12280);
    } else {
      message.key = App.store.getString((short) 12279);
    }
    message.id = participant;
    message.stamp = new DateTime();
    message.listModel = new ListModel(session, message.type, message);
    message.updateText();
    return message;
  }

  /**
   * key is the sender, so the row shows from, and id holds the given key.
   */
  public static final MessageContainer createPrivate(AbstractChatSession session, String key, String from, int position) {
    MessageContainer message = new MessageContainer(session);
    message.type = MessageContainer.TYPE_PRIVATE;
    message.members = new StringList();
    message.attributes = new Hashtable();
    message.stamp = new DateTime();
    message.position = position;
    message.key = from;
    message.id = key;
    message.updateText();
    message.listModel = new ListModel(session, MessageContainer.TYPE_PRIVATE, message);
    return message;
  }

  /**
   * Appends two labelled lines, "ROLE:" and "AFFILIATION:", each ended by App.lineSeparator and
   * holding a localized label for the value.
   */
  public static final void appendRoleAffiliation(StringBuffer buffer, String role, String affiliation) {
    buffer.append("ROLE:");
    // A role string other than the three known ones appends nothing after "ROLE:", while a null
    // role gets its own label.
    if (role != null) {
      if (role.equals("moderator")) {
        buffer.append(App.store.getString((short) 12479));
      } else if (role.equals("participant")) {
        buffer.append(App.store.getString((short) 12480));
      } else if (role.equals("visitor")) {
        buffer.append(App.store.getString((short) 12481));
      }
    } else {
      buffer.append(App.store.getString((short) 12482));
    }
    buffer.append(App.lineSeparator);
    buffer.append("AFFILIATION:");
    // A null affiliation gets the same label as "none". An unrecognized affiliation appends
    // nothing after "AFFILIATION:".
    if (affiliation != null) {
      if (affiliation.equals("owner")) {
        buffer.append(App.store.getString((short) 12483));
      } else if (affiliation.equals("admin")) {
        buffer.append(App.store.getString((short) 12484));
      } else if (affiliation.equals("member")) {
        buffer.append(App.store.getString((short) 12485));
      } else if (affiliation.equals("outcast")) {
        buffer.append(App.store.getString((short) 12486));
      } else if (affiliation.equals("none")) {
        buffer.append(App.store.getString((short) 12487));
      }
    } else {
      buffer.append(App.store.getString((short) 12487));
    }
    buffer.append(App.lineSeparator);
  }
}
