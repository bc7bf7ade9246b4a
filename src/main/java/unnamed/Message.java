package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class Message
{
  /**
   * TYPE_PLAIN equals TYPE_FILE and TYPE_ALT equals TYPE_TEXT, so send treats type 0 as a file.
   */
  public static int TYPE_PLAIN = 0;
  public static int TYPE_ALT = 1;
  public static int TYPE_FILE = 0;
  public static int TYPE_TEXT = 1;
  public static int TYPE_REQUEST = 2;
  public static int TYPE_REPLY = 3;
  public static int TYPE_PUSH = 4;
  public static int TYPE_BROADCAST = 5;
  public static int TYPE_CLOSE = 6;
  public static int STATE_IDLE = 0;
  public static int STATE_ACTIVE = 1;
  public static int STATE_DONE = 2;
  /**
   * The events a chat posts on its explorer before a send: each is the frame type the send writes.
   * A conversation message goes as TYPE_CLOSE when its conversation is the system one (no member
   * list), else as TYPE_REQUEST.
   */
  /**
   * The frame reader's names for the same types.
   */
  public static int TYPE_MESSAGE_E = TYPE_REQUEST;
  public static int TYPE_MESSAGE_I = TYPE_CLOSE;
  public static int TYPE_MESSAGE_F = TYPE_REPLY;
  public static int TYPE_MESSAGE_G = TYPE_PUSH;
  public static int TYPE_MESSAGE_H = TYPE_BROADCAST;
  public static int TYPE_ERROR_CODE = TYPE_TEXT;
  public static int TYPE_PROFILE_DATA = TYPE_FILE;
  public static int TYPE_FORM_STATE = STATE_ACTIVE;
  public static int TYPE_BINARY = STATE_DONE;
  public static int EVENT_ADD = TYPE_REQUEST;
  public static int EVENT_ADD_IMPORTANT = TYPE_CLOSE;
  public static int EVENT_UPDATE = TYPE_REPLY;
  public static int EVENT_REMOVE = TYPE_PUSH;
  public static int EVENT_REPLACE = TYPE_BROADCAST;
  public static int EVENT_CLEAR = TYPE_TEXT;
  public int type;
  public Object[] parameters;
  public boolean persistent = false;
  
  public Message(int type, Object[] parameters)
  {
    this.type = type;
    this.parameters = parameters;
    // Only push and broadcast messages are marked persistent for the sender.
    if ((type == TYPE_PUSH) || (type == TYPE_BROADCAST)) {
      persistent = true;
    }
  }
  
  public final String toString()
  {
    String s = "TYPE:" + type + " Parameters:";
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        if (parameters[i] != null)
        {
          String str = s + parameters[i].toString();
          s = str + ",";
        }
      }
    }
    return s;
  }
  
  public final void clearParameters()
  {
    parameters = null;
  }
  
  /**
   * Synchronized on the class, so one message is serialized at a time across all callers.
   */
  public static final synchronized void send(BluetoothChat config, ConnectionWrapper connection, Message message)
    throws Exception
  {
    ByteArrayOutputStream out = null;
    DataOutputStream dos = null;
    try
    {
      out = new ByteArrayOutputStream();
      dos = new DataOutputStream(out);
      // Writes type, parameters[0] and the record from parameters[2]. parameters[1] is never
      // written.
      if ((message.type == TYPE_REQUEST) || (message.type == TYPE_CLOSE) || (message.type == TYPE_REPLY) || (message.type == TYPE_PUSH) || (message.type == TYPE_BROADCAST))
      {
        dos.writeInt(message.type);
        dos.writeUTF((String)message.parameters[0]);
        writeRecord((SelectionHolder)message.parameters[2], dos, config.serverHost);
      }
      else if (message.type == TYPE_TEXT)
      {
        dos.writeInt(TYPE_TEXT);
        dos.writeUTF((String)message.parameters[0]);
        dos.writeInt(((Integer)message.parameters[2]).intValue());
        dos.writeUTF((String)message.parameters[3] == null ? "" : (String)message.parameters[3]);
      }
      else if (message.type == TYPE_FILE)
      {
        dos.writeInt(TYPE_FILE);
        dos.writeUTF((String)message.parameters[0]);
        dos.writeInt(((Integer)message.parameters[2]).intValue());
        dos.writeUTF(message.parameters[3] == null ? "" : (String)message.parameters[3]);
        dos.writeUTF(message.parameters[4] == null ? "" : (String)message.parameters[4]);
        dos.writeUTF(message.parameters[5] == null ? "" : (String)message.parameters[5]);
        // The payload is written only when the device setting is true. Otherwise the length is 0
        // with no bytes.
        if ((message.parameters[6] != null) && (AppEnvironment.settingsStore.getBoolean(config.aeweKey, App.FALSE).booleanValue()))
        {
          dos.writeInt(((byte[])message.parameters[6]).length);
          dos.write((byte[])message.parameters[6]);
        }
        else
        {
          dos.writeInt(0);
        }
        // parameters[7] must be a non-null Boolean.
        dos.writeBoolean(((Boolean)message.parameters[7]).booleanValue());
      }
      // Any other type sends an empty byte array.
      connection.writeBytes(out.toByteArray(), message.persistent, true, true);
    }
    finally
    {
      if (out != null) {
        out.close();
      }
      if (dos != null) {
        dos.close();
      }
      // The parameters are cleared even on failure, so a message cannot be sent twice.
      message.clearParameters();
    }
  }
  
  /**
   * message, sender and subject must be non-null, and writeUTF rejects strings over 65535 encoded
   * bytes.
   */
  private static void writeRecord(SelectionHolder record, DataOutputStream output, String prefix)
    throws Exception
  {
    output.writeUTF(record.content);
    output.writeUTF(record.sender);
    output.writeInt(record.type);
    String groupKey = record.folder == null ? "" : record.folder;
    output.writeUTF(groupKey);
    output.writeLong(record.date.toMillis());
    if (record.type == SelectionHolder.TYPE_SENT)
    {
      output.writeUTF(record.threadInfo.id);
      output.writeLong(record.threadInfo.stamp.toMillis());
      // The member list is written only for a conversation that is not the system one.
      if (!record.threadInfo.systemMessage) {
        output.writeUTF(record.threadInfo.members.join(AbstractChatSession.SEP_BAR, true));
      }
    }
    if (prefix != null)
    {
      String full = prefix + record.subject;
      output.writeUTF(full);
    }
    else
    {
      output.writeUTF(record.subject);
    }
    String bodyText = record.body == null ? "" : record.body;
    // With a prefix set, the prefix is written in place of the body
    output.writeUTF(prefix == null ? bodyText : prefix);
    // The marker int is 1 for an attachment, 2 for a file and 0 for neither. file.data must be
    // non-null.
    if (record.attachments != null)
    {
      output.writeInt(STATE_ACTIVE);
      FormState.writeState(record.attachments, output);
    }
    else if (record.file != null)
    {
      output.writeInt(STATE_DONE);
      output.writeUTF(record.file.fileName != null ? record.file.fileName : "");
      output.writeUTF(record.file.mimeType != null ? record.file.mimeType : "");
      output.writeInt(record.file.data.length);
      output.write(record.file.data);
    }
    else
    {
      output.writeInt(STATE_IDLE);
    }
  }
}
