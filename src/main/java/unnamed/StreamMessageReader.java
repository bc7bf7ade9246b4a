/*
 * Decodes one packet read from a Bluetooth chat connection and acts on it according to the int
 * code at its start. Chat-message codes become a SelectionHolder passed to the session's
 * handleEvent. An error code updates a known contact's status, and profile data updates a known
 * contact's group, image and status and may ask for a reply. run reads one packet and, when
 * processMessage builds a reply, passes it to Message.send with the same buffer. settings.flagged
 * is true while a packet is being decoded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class StreamMessageReader extends ConnectionTask {
	/**
	 * The chat session that supplies the owner frame and buffer size, and the store and session
	 * state that decoded messages update.
	 */
	private BluetoothChat settings;

	public StreamMessageReader(StreamConnection conn, BluetoothChat value) {
		super(value.ownerFrame, conn, true, value.bufferBytes);
		
		// Only the constructor taking a raw StreamConnection sets keep-open on the buffer; the
		// ConnectionWrapper constructor leaves it unchanged.
		super.buffer.setKeepOpen(true);
		
		settings = value;
	}

	public StreamMessageReader(ConnectionWrapper conn, BluetoothChat value) {
		super(value.ownerFrame, conn, true, value.bufferBytes);

		settings = value;
	}

	public final void run() throws Exception {
		Message result;

		if ((result = readMessage(listener)) != null) {
			Message.send(settings, super.buffer, result);
		}
	}
	
	public final void close() {
		super.close();
	}

	/**
	 * Reads a packet laid out as an int code, a UTF address, then fields that depend on the code.
	 * An unknown code builds no message, so null is returned and nothing is sent. The finally
	 * block always resets flagged, clears the parameters after processing and closes both streams.
	 */
	private synchronized Message readMessage(BackgroundTask2 task) throws Exception {
		ByteArrayInputStream byteStream = null;
		DataInputStream streamReader = null;

		Message message = null, result = null;

		try {
			byte[] incomingPacket = super.buffer.readBytes(-1L, true, false);

			settings.flagged = true;

			byteStream = new ByteArrayInputStream(incomingPacket);
			streamReader = new DataInputStream(byteStream);

			int code = streamReader.readInt();

			String address = streamReader.readUTF();
			// The sender's address is applied to the session before the rest of the packet is
			// decoded.
			settings.applyUser(this, address);

			if (code == Message.TYPE_MESSAGE_E || code == Message.TYPE_MESSAGE_I || code == Message.TYPE_MESSAGE_F || code == Message.TYPE_MESSAGE_G || code == Message.TYPE_MESSAGE_H)
			{
				SelectionHolder cont = new SelectionHolder();
				readPayload(code, cont, streamReader, settings);
				message = new Message(code, new Object[] { address, settings.getSessionKey(), cont });
			}
			else if (code == Message.TYPE_ERROR_CODE) {
				int updateStatus = streamReader.readInt();
				String contactStatusMessage = streamReader.readUTF();
				message = new Message(Message.TYPE_ERROR_CODE, new Object[] { address, settings.getSessionKey(), new Integer(updateStatus), contactStatusMessage == null ? "" : contactStatusMessage });
			}
			else if (code == Message.TYPE_PROFILE_DATA) {
				int updateStatus = streamReader.readInt();
				String contactStatusMessage = streamReader.readUTF();

				String group = streamReader.readUTF();
				String imagePart = streamReader.readUTF();
				// An empty string stands for absence. Turning it into null makes processMessage
				// keep the contact's existing group or image.
				if (group.length() == 0) group = null;
				if (imagePart.length() == 0) imagePart = null;

				// A length of 0 means no image; any other length goes through readSized's bounds
				// check.
				int imageDataLength = streamReader.readInt();
				byte[] imageData = null;
				if (imageDataLength != 0) {
					imageData = readSized(streamReader, imageDataLength);
				}

				boolean includePrefs = streamReader.readBoolean();

				message = new Message(Message.TYPE_PROFILE_DATA, new Object[] { address, settings.getSessionKey(), new Integer(updateStatus), contactStatusMessage, group, imagePart, imageData, new Boolean(includePrefs) });
			}

			if (message != null)
				result = processMessage(message, task);
		}
		finally {
			settings.flagged = false;

			if (message != null)
				message.clearParameters();
				
			if (byteStream != null)
				byteStream.close();
			if (streamReader != null)
				streamReader.close();
		}

		return result;
	}
	
	/**
	 * Reads content, sender, a type, a folder name (empty becomes null) and a date. For sent items
	 * it then reads a target address, a composition date and, except for TYPE_MESSAGE_I, a
	 * bar-separated member list. Subject, body, a response type and an optional attachment follow.
	 * threadInfo is picked from the item type, and a binary attachment of a known media type
	 * overrides that choice.
	 */
	private void readPayload(int type, SelectionHolder cont, DataInputStream streamReader, AbstractChatSession settings) throws Exception {
		cont.content = streamReader.readUTF();
		cont.sender = streamReader.readUTF();

		cont.type = streamReader.readInt();

		String folderName = streamReader.readUTF();
    	if (folderName.length() == 0) folderName = null;

		cont.folder = folderName;

		cont.date = new DateTime(streamReader.readLong());

		MessageContainer from = null;
	    String targetAddress;
	    DateTime compositionDate;
		
		StringList list;
		if (cont.type == SelectionHolder.TYPE_SENT) {
		    if (type == Message.TYPE_MESSAGE_I) {
			    from = this.settings.store.newField;

			    // target address and composition date are read and discarded
			    streamReader.readUTF();
			    streamReader.readLong();
		    }
		    else {
			    targetAddress = streamReader.readUTF();
			    compositionDate = new DateTime(streamReader.readLong());

			    list = new StringList(streamReader.readUTF(), AbstractChatSession.SEP_BAR);

				// An unknown target gets a new container that is copied into the store. A known
				// one has its old member list disposed and replaced by the list just read.
				if ((from = this.settings.store.findField(targetAddress, null, -1)) == null) {
					from = MessageContainer.createWithJid(settings, targetAddress, null, list, compositionDate);

					from = settings.store.copyField(from);
				}
				else {
					from.members.dispose();

					from.members = null;
					from.members = list;
				}
		    }
		}
		else if (cont.type == SelectionHolder.TYPE_INBOX) {
			from = settings.store.ownerField;
		}
		else if (cont.type == SelectionHolder.TYPE_OUTBOX) {
			from = settings.store.sizeField;
		}
		else if (cont.type == SelectionHolder.TYPE_FAILED) {
			from = settings.store.dateField;
		}
		
		cont.setSubject(streamReader.readUTF());
		
		String text = streamReader.readUTF();

		if (text.length() == 0) text = null;
		
		cont.body = text;
		
		int responseType = streamReader.readInt();
		
		if (responseType == Message.TYPE_FORM_STATE) {
			FormState state = new FormState();
			FormState.readState(state, streamReader);

			cont.setAttachments(state);
		}
		else if (responseType == Message.TYPE_BINARY) {
			RequestPayload data = new RequestPayload();

			cont.file = data;
	
			String fileName = streamReader.readUTF();
			String mimeType = streamReader.readUTF();
			
			// The length comes before the bytes. Example: a length of 500 with 120 bytes left in
			// the packet is rejected rather than allocated.
			byte[] raw = readSized(streamReader, streamReader.readInt());

			if (fileName.length() != 0)
				data.fileName = fileName;
			if (mimeType.length() != 0)
				data.mimeType = mimeType;

			data.data = raw;

            // A missing MIME type is guessed from the file name, falling back to
            // MediaTypes.DEFAULT_MIME.
            if (data.mimeType == null)
            	data.mimeType = ((MediaTypes.getMimeType(data.fileName, MediaTypes.DEFAULT_MIME)));

            if (MediaTypes.getMediaType(data.mimeType) != MediaTypes.UNKNOWN_TYPE)
				from = ((settings.store.sourceField));
		}
		else {
			// Any other response type reads no more attachment bytes and clears both attachment
			// fields.
			cont.setAttachments((FormState) null);
			cont.file = null;
		}
		
		cont.threadInfo = from;
	}

	private static byte[] readSized(DataInputStream in, int length) throws IOException {
		// available() on a stream backed by a ByteArrayInputStream is the count of bytes left in
		// the packet, so a negative length or one longer than that count is rejected.
		if (length < 0 || length > in.available())
			throw new IOException("Invalid data length: " + length);

		byte[] buffer = new byte[length];
		in.readFully(buffer);

		return buffer;
	}

	/**
	 * Reads parameters by the positions readMessage built: 0 address, 2 status or holder, 3 status
	 * text, 4 group, 5 image name, 6 image bytes, 7 reply flag. Status updates happen only for
	 * contacts found in the store. A reply is built only for profile data whose flag is set.
	 */
	private Message processMessage(Message message, BackgroundTask2 task) throws Exception {
		Message result = null;
		
		Message outgoingMessage = message;
		Contact contact;

		if (outgoingMessage.type == Message.TYPE_ERROR_CODE) {
			contact = settings.getStore().findContact((String) outgoingMessage.parameters[0]);
			if (contact != null) {
				settings.sessionState.updateContact(contact, AbstractChatSession.TRANSPORT_BLUETOOTH, ((Integer) outgoingMessage.parameters[2]).intValue(), (String) outgoingMessage.parameters[3], task, true, false);
			}
		}
		else if (outgoingMessage.type == Message.TYPE_PROFILE_DATA) {
			contact = settings.getStore().findContact((String) outgoingMessage.parameters[0]);

			if (contact != null) {
				if (outgoingMessage.parameters[4] != null)
					contact.group = (String) outgoingMessage.parameters[4];
				if (outgoingMessage.parameters[5] != null)
					contact.setImage((String) outgoingMessage.parameters[5], (byte[]) outgoingMessage.parameters[6]);
			}

			if (contact != null)
				settings.sessionState.updateContact(contact, AbstractChatSession.TRANSPORT_BLUETOOTH, ((Integer) outgoingMessage.parameters[2]).intValue(), (String) outgoingMessage.parameters[3], task, true, false);
				
			// Reads the local profile record from the profile screen, at the index returned by
			// getItemCount. The screen is exited and the buffer closed even when reading fails.
			if (((Boolean) outgoingMessage.parameters[7]).booleanValue()) {
				// reply with the local profile data
				VCardViewScreen vcardScreen = (VCardViewScreen) MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1);
				RecordBuffer screenBuffer = null;
				String group, imagePart;
				byte[] data;
				try {
					int vcardIter = vcardScreen.getItemCount(null);
					screenBuffer = vcardScreen.createBuffer();
					vcardScreen.getRecord(vcardIter, screenBuffer);
					group = VCardViewScreen.readString(FormState.SLOT_EXTRA, screenBuffer);
					imagePart = VCardViewScreen.readName(screenBuffer);
					data = VCardViewScreen.readBytes(screenBuffer);
				} finally {
					vcardScreen.exit();
					if (screenBuffer != null)
						screenBuffer.closeQuietly();
				}

				result = new Message(Message.TYPE_FILE, new Object[] { settings.getHistoryKey(), (String) outgoingMessage.parameters[0], new Integer(settings.sessionState.getContactStatus((String) outgoingMessage.parameters[0], true)), settings.sessionState.getContactTitle((String) outgoingMessage.parameters[0]), group, imagePart, data, App.FALSE});
			}
		}
		else if (outgoingMessage.type == Message.TYPE_MESSAGE_E || outgoingMessage.type == Message.TYPE_MESSAGE_I || outgoingMessage.type == Message.TYPE_MESSAGE_F || outgoingMessage.type == Message.TYPE_MESSAGE_G || outgoingMessage.type == Message.TYPE_MESSAGE_H) {
			// Chat-message types go to handleEvent with the decoded holder and the sender's
			// address.
			settings.sessionState.handleEvent((SelectionHolder) outgoingMessage.parameters[2], (String) outgoingMessage.parameters[0], task, true, null, false);
		}

		return result;
	}
}
