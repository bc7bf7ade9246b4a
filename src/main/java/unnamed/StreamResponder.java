/*
 * Handles one incoming Bluetooth block per execute call. readMessage decodes the block into a
 * Message according to a leading int type and sender string. handleMessage passes the content to
 * the parent session's dispatcher, and any reply it builds is handed to Message.send with the
 * parent and this responder. While a block is decoded the parent's suppressed flag is raised, and
 * the parent is told which sender this connection belongs to.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class StreamResponder  extends Session {

	private BluetoothImSession parent;

	/**
	 * Unlike the Transport constructor, this one marks the reader writable.
	 */
	public StreamResponder(StreamConnection connection,BluetoothImSession im) {
		super(im.parent,connection,true,im.bufferSize);
		this.reader.setWritable(true);
		this.parent = im;
	}

	public StreamResponder(Transport connection,BluetoothImSession im) {
		super(im.parent,connection,true,im.bufferSize);
		this.parent = im;
	}
	
    
	/**
	 * Only a reply built by handleMessage is sent; a block of unknown type, or one that needs no
	 * answer, sends nothing.
	 */
	public final void execute() throws Exception {
		Message message = readMessage((Task2) super.task);
		if (message != null)
		    Message.send(this.parent,this,message);
	}
		
	

	public final void reset() {
		super.reset();
	}

	/**
	 * Parameter layouts: records are [sender, own address, Message2]; TYPE_TEXT is [sender, own
	 * address, packet number, text]; TYPE_FILE is [sender, own address, packet number, file name,
	 * MIME type, text, data, incremental], with empty strings turned into null. The finally clears
	 * the parsed message's parameters after handleMessage has used them, and resets suppressed
	 * even when parsing fails.
	 */
	private synchronized Message readMessage(Task2 task) throws Exception {
		ByteArrayInputStream bais = null;
		DataInputStream in = null;
		Message message = null;
		String from = null;
		try {
			byte[] block = this.reader.readBlock(-1L,true,false);
			this.parent.suppressed = true;
			bais = new ByteArrayInputStream(block);
			in    = new DataInputStream(bais);
			int type  = in.readInt();
			from            = in.readUTF();
			// Every block registers this responder under the sender it names, before the payload
			// type is checked.
			this.parent.addConnection(this, from);
			
			if (type == Message.TYPE_REQUEST  || 
					type == Message.TYPE_CLOSE   ||
					type == Message.TYPE_REPLY   ||
					type == Message.TYPE_PUSH    ||
					type == Message.TYPE_BROADCAST) {
				Message2 record = new Message2();			
				readRecord(type, record,in, parent);
				message = new Message(type,new Object[] { from, this.parent.getAddress(), record });
			}
			else if (type == Message.TYPE_TEXT) {
				int    packetNo = in.readInt();
				String text     = in.readUTF();
				if (text == null)
					text = "";
				message = new Message(Message.TYPE_TEXT,
	                       new Object[] { from,this.parent.getAddress(),new Integer(packetNo),text });
			}
			else if (type == Message.TYPE_FILE) {
				int packetNo        = in.readInt();
				String fileName     = in.readUTF();
				String mimeType     = in.readUTF();
				String text         = in.readUTF();
				if (mimeType.length() == 0)
					mimeType = null;
				if (text.length() == 0)
					text = null;
				int length  = in.readInt();
				// The length must fit in what remains of the block. With 10 bytes left, a length
				// of 12 is rejected with IOException, so the array is never larger than the data
				// available.
				if (length < 0 || length > in.available())
					throw new IOException("invalid data length");
				byte[] data = null;
				// A zero length leaves data null rather than an empty array.
				if (length != 0) {
					data = new byte[length];
					in.read(data);
				}
				boolean incremental = in.readBoolean();

				message = new Message(Message.TYPE_FILE,
						new Object[] { from,this.parent.getAddress(),
					    new Integer(packetNo),fileName,mimeType,text,data,new Boolean(incremental)
				 });
			}

			// Unrecognised types produce no message, and nothing is dispatched.
			if (message == null)
				return null;
			return handleMessage(message, task);

		} finally {
			this.parent.suppressed = false;
			if (message != null)
				message.clearParameters();
			if (bais != null)
			    bais.close();
			if (in   != null)
			    in.close();
		}
	}

	/**
	 * Fields are read in a fixed order: text, sender, record type, group (empty means null),
	 * timestamp, type-specific bookmark data, subject, body (empty means null), and then an int
	 * state that selects an attachment, a file blob or neither. The bookmark chosen ends up in
	 * m.origin and may stay null.
	 */
	private void readRecord(int type,Message2 m,DataInputStream in,ChatSession s) throws Exception {

		m.message     = in.readUTF();
		m.sender      = in.readUTF();

		m.type        = in.readInt();
		String groupId = in.readUTF();
		if (groupId.length() == 0)
			groupId = null;
		m.group       = groupId;

		m.date = new TimeStamp(in.readLong());

		Bookmark b = null;

		if (m.type == Message2.TYPE_MEDIA) {
			if (type == Message.TYPE_CLOSE) {
				b = this.parent.roomListWindow.closedGroup;
				// skip the stream name and timestamp
				in.readUTF();
				in.readLong();
			}
			else {
				String streamName = in.readUTF();
				TimeStamp when = new TimeStamp(in.readLong());

				final Tokenizer t  = new Tokenizer(in.readUTF(), ChatSession.PIPE_ALT);

				// An existing bookmark with this name keeps its identity and only has its
				// tokenizer closed and replaced; otherwise a new bookmark is created and added to
				// the room list.
				b = parent.roomListWindow.findByName(streamName, null, -1);
				if (b == null) {
					b = Bookmark.create(s,streamName, null, t, when);
					s.roomListWindow.add(b);
				}
				else {
					b.tokenizer.close();
					b.tokenizer = null;
					b.tokenizer        = t;
				}
			}
		}
		else if (m.type == Message2.TYPE_TEXT) {
			b = s.roomListWindow.textBookmark;
		}
		else if (m.type == Message2.TYPE_FILE) {
			b = s.roomListWindow.fileBookmark;
		}
		else if (m.type == Message2.TYPE_SYSTEM) {
			b = s.roomListWindow.systemBookmark;
		}

		m.setSubject(in.readUTF());

		String body = in.readUTF();
		if (body.length() == 0)
			body = null;
		m.body = body;

		int state = in.readInt();
		if (state == Message.STATE_ACTIVE) {
			MediaRecord r = new MediaRecord();
			MediaRecord.readRecord(r,in);
			m.setAttachment(r);
		}
		else if (state == Message.STATE_DONE){
			// A completed file is embedded in full. Its MIME type falls back to one derived from
			// the file name, and a known media type replaces the bookmark chosen above with the
			// media bookmark.
			ByteBlob blob = new ByteBlob();
			m.file = blob;
			String fileName = in.readUTF();
			String mimeType = in.readUTF();

			int length  = in.readInt();
			if (length < 0 || length > in.available())
				throw new IOException("invalid data length");
			byte[] data = new byte[length];
			in.read(data);
			if (fileName.length() != 0)
				blob.fileName  = fileName;
			if (mimeType.length() != 0)
				blob.mimeType  = mimeType;
			blob.data          = data;

			if (blob.mimeType == null)
				blob.mimeType = MediaTypes.mimeFromFileName(blob.fileName,MediaTypes.DEFAULT_MIME);

			if (MediaTypes.mediaType(blob.mimeType) != MediaTypes.UNKNOWN_MEDIA)
				b = s.roomListWindow.mediaBookmark;

		}
		else {
			m.setAttachment(null);
			m.file = null;
		}

		m.origin = b;

	}

	/**
	 * Routes by type: text and file payloads go, over the Bluetooth transport, to the attachment
	 * registered for the sender if one exists, and records go straight to the dispatcher. Only a
	 * file message whose incremental flag is true produces a reply.
	 */
	private Message handleMessage(Message message,Task2 task) throws Exception {
		Message subsequent = null;
		Attachment attachment = null;
		Message m = message;
		if (message.type == Message.TYPE_TEXT) {
			if ((attachment = this.parent.getAttachments().findAttachment((String)m.parameters[0])) != null) {
		    	parent.dispatcher.deliver(attachment,ChatSession.TRANSPORT_BLUETOOTH,((Integer) m.parameters[2]).intValue(), (String) m.parameters[3],task,true,false);
			}
	    }
	    else if (m.type == Message.TYPE_FILE) {
	    	if ((attachment = this.parent.getAttachments().findAttachment((String)m.parameters[0])) != null) {
	    		if (m.parameters[4] != null)
	    			attachment.mimeType = (String) m.parameters[4];
	    		// Text and data replace the payload only when the text field was non-empty.
	    		if (m.parameters[5] != null)
	    			attachment.setPayload((String) m.parameters[5],(byte[]) m.parameters[6]);
	    	}

	    	if (attachment != null)
	    	    parent.dispatcher.deliver(attachment,ChatSession.TRANSPORT_BLUETOOTH,((Integer) m.parameters[2]).intValue(), (String) m.parameters[3],task,true,false);

	    	// Reads the selected contact's field, name and photo from the profile store; the
	    	// screen and item group are closed even if a read fails.
	    	if (((Boolean) m.parameters[7]).booleanValue()) {

	    		ContactListScreen cm = ((ContactListScreen)
	    				AppContext.getInstance().screens.open(MessageDisplayBase.PROFILE_STORE,-1,true,-1));

	    		ItemGroup handle1 = null;
	    		String value, name;
	    		byte[] payload;
	    		try {
	    			int selected  = cm.resolveSelectedIndex(null);
	    			handle1 = cm.openGroup();
	    			cm.commitItem(selected,handle1);
	    			value = ContactListScreen.readField(MediaRecord.valueIndex, handle1);
	    			name = ContactListScreen.readName(handle1);
	    			payload = ContactListScreen.readPhoto(handle1);
	    		} finally {
	    			cm.close();
	    			if (handle1 != null)
	    				handle1.closeAll();
	    		}

	    		// The reply uses the same eight-slot TYPE_FILE layout, sent from this device's
	    		// address to the sender, with Environment.falseValue in the incremental slot.
	    		subsequent = new Message(Message.TYPE_FILE,
	                       new Object[] { this.parent.getAddress(), (String)m.parameters[0], new Integer(parent.dispatcher.countOf((String)m.parameters[0],true)),
	                        parent.dispatcher.nameOf(((String)m.parameters[0])),value,name,payload,
	                       Environment.falseValue });
	     	}
	    }
	    else if (m.type == Message.TYPE_REQUEST ||
	             m.type == Message.TYPE_CLOSE   ||
	             m.type == Message.TYPE_REPLY   ||
	             m.type == Message.TYPE_PUSH    ||
	             m.type == Message.TYPE_BROADCAST) {
	    	parent.dispatcher.deliver((Message2) m.parameters[2], (String) m.parameters[0], task, true, null,false);
	    }
		return subsequent;
	}
}
