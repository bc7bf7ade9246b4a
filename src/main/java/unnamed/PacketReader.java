package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Reader for xmpp communications, handles reading and parsing of server packets.
 */
public final class PacketReader extends XmlReader implements Stepper {

	/** Parser event: end of the document */
	private static final int EVENT_EOF = 1;

	/** Parser event: start tag */
	private static final int EVENT_START_ELEMENT = 2;

	/** Parser event: end tag */
	private static final int EVENT_END_ELEMENT = 3;

	/** Parser event: text */
	private static final int EVENT_TEXT = 4;

	/**
	 * The session state
	 */
	private ResourceLoader session;

	/**
	 * Indicates if the packet stream is open
	 */
	public boolean streamOpen;

	/**
	 * Task running this reader
	 */
	private BackgroundTask2 transfer;

	public final void run2(BackgroundTask2 myTask) {

		// The channel is flagged active before the first read. Every exception, including the ones
		// readStream rethrows, ends here silently.
		try {
			// Flag the connection as being read before reading the stream
			session.source.backgroundActive = true;
			readStream();
		} catch (Exception e) {

		}

	}

	public final boolean isDone() throws Exception {
		// Always true, so the task never waits for further steps from this object.
		return true;
	}

	/**
	 * Creates a reader for the given session
	 */
	public PacketReader(ResourceLoader session, boolean disabled, boolean failureQuit, boolean mockServer) throws WrappedException {
		super(disabled, failureQuit, true, mockServer);
		// Starts open. readStream forces the flag to true again for light sessions.
		streamOpen = true;
		this.session = session;
	}

	public final void close() {

		// The session is dropped before the parent closes. A readStream still running afterwards
		// fails on the null session and ends through run2.
		session = null;
		super.close();
	
		if (transfer != null) {
			transfer.releaseRefs();
		}
		transfer = null;
	
	}

	public final void open() {

		// The task is created once and reused by later opens until close releases it.
		if (transfer == null) {
			transfer = new BackgroundTask2((short) -1, null, false, this);
		}

		transfer.startThread();
	}

	/**
	 * Collects the text of the current element up to its end tag
	 * @return
	 * @throws IOException
	 * @throws PositionedException
	 */
	private String readText() throws IOException, PositionedException {

		// The reader must be on a start tag. On return it sits on the first later event carrying
		// the same name, normally the end tag. An empty element gives "".
		String nameCheck = super.reader.getName();
		StringBuffer text = new StringBuffer("");
		int eventType = super.reader.next();

		// Text of nested children is appended as well, so <a>x<b>y</b></a> gives "xy".
		while (!nameCheck.equals(super.reader.getName())) {
			if (eventType == EVENT_TEXT) {
				text.append(super.reader.getText());
			}

			eventType = super.reader.next();
		}

		return text.toString();
	}

	/**
	 * Skips element in packet stream
	 * @throws IOException
	 */
	private void skipElement() throws IOException, PositionedException {

		for (;;) {
			// The reader must sit on a start tag. This consumes events through the matching end
			// tag and leaves the reader on it, so the caller's next nextTag() reads the following
			// sibling or the parent's end tag.
			int event = super.reader.next();

			if (event == EVENT_END_ELEMENT) {
				break;
			} else if (event == EVENT_START_ELEMENT) {
				// Each nested start tag consumes its own end tag here, so only the end tag of the
				// element we started on breaks the loop.
				skipElement();
			}
		}

	}

	/**
	 * Moves forward to the given child element, or to the end of the given parent element.
	 * Throws if the parent ends before the child was found.
	 */
	private void waitForElement(String stopIndex, String senderId) throws Exception {

		// Advances until the start or end tag of senderId, or until stopIndex ends. When stopIndex
		// ends while senderId was wanted, this throws, and several callers use that throw as their
		// normal loop exit.
		boolean matchChecked = false;

		while (matchChecked == false) {

			int result = super.reader.next();

			if (result == EVENT_START_ELEMENT || result == EVENT_END_ELEMENT) {

				// An end tag named senderId also matches, so a caller that stops on an empty
				// element must step past its end tag, or the next call matches that element again.
				if (senderId != null && super.reader.getName().equals(senderId)) {
					matchChecked = true;
					continue;
				}

				// With a null senderId this only advances to the end tag of stopIndex and never
				// throws. handleMessage relies on that to skip html.
				if (super.reader.getName().equals(stopIndex) && result == EVENT_END_ELEMENT) {
					matchChecked = true;
					if (senderId != null) {
						throw new Exception("XMP Parsing Exception:" + senderId + " not found in " + stopIndex);
					}
				}
			}

		}

	}

	/**
	 * Moves forward to any of the given elements, throws if the parent element ends first.
	 */
	private void waitForAnyElement(String elementName, String[] extraParams) throws Exception {

		// Same contract as waitForElement for a list of names: stops on a start or end tag of any
		// of them, and throws when elementName ends first.
		boolean isComplete = false;
		while (isComplete == false) {

			int event = super.reader.next();

			if (event == EVENT_START_ELEMENT || event == EVENT_END_ELEMENT) {

				for (int i = 0; i < extraParams.length; i++) {
					if (extraParams[i].equals(super.reader.getName())) {
						isComplete = true;
						break;
					}
				}

				if (isComplete != true && (super.reader.getName().equals(elementName) && event == EVENT_END_ELEMENT)) {
					throw new Exception("XMP Parsing Exception:" + extraParams + "not found in " + elementName);
				}

			}

		}
	}

	/**
	 * Reads and dispatches the elements of the XMPP stream until it ends.
	 * @throws Exception
	 */
	public final void readStream() throws Exception {

		try {

			boolean isEndOfStream = false;

			// Full sessions skip the first event of the stream
			if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
				// Full sessions discard one event before the loop starts, so that event never
				// reaches the dispatch.
				super.reader.next();
			}

			// Light sessions start with the stream open
			if (session.source.mode == ImSession.SESSION_TYPE_LIGHT) {
				// Light sessions always start with streamOpen set, whatever state an earlier close
				// left.
				streamOpen = true;
			}

			PARSE_LOOP: 
			while (isEndOfStream == false && (session.source.mode != ImSession.SESSION_TYPE_LIGHT || streamOpen)) {

				int eventType;

				eventType = super.reader.next();

				// The stream of a light session was closed meanwhile
				if (session.source.mode == ImSession.SESSION_TYPE_LIGHT && streamOpen == false) {
					session.source.backgroundActive = false;
					break PARSE_LOOP;
				}

				// Called once for every event read, before dispatch, including blank text and end
				// tags.
				session.source.scheduleReconnect();

				// Handles XMPP <element> header information
				if (eventType == EVENT_START_ELEMENT) {

					String element = super.reader.getName();

					// Message arrived
					if (element.equals("message")) {
						handleMessage();
					}

					// Presence arrived
					else if (element.equals("presence")) {
						handlePresence();
					}

					// IQ arrived
					else if (element.equals("iq")) {
						handleIq();
					}

					// Xmpp stream arrived
					else if (element.equals("stream:stream")) {
						if (session.source.mode == ImSession.SESSION_TYPE_LIGHT) {
							session.source.backgroundActive = true;
						}
					}

					// SASL success arrived
					else if (element.equals("success")) {
						skipElement();
						if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
							session.source.getLogger().finish(true);
							session.source.getLogger().setLabel("reader");
						}
					}

					// SASL failure arrived
					else if (element.equals("failure")) {
						skipElement();
						if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
							session.source.getLogger().finish(false);
							session.source.getLogger().setLabel("reader");
						}

						session.source.settings.report(session.source.getResponseTask(), false, null, null, null);
					}

					// Dont know header
					else {
						skipElement();
					}

				}

				// Text outside of elements ends the stream unless it is blank
				else if (eventType == EVENT_TEXT) {

					String text = super.reader.getText();

					// Whitespace between stanzas is ignored. Any other top-level text ends reading
					// without an exception.
					if (TextUtil.isBlank(text) == false) {
						isEndOfStream = true;
					}
				}

				// Handles XMPP </element footer information>
				else if (eventType == EVENT_END_ELEMENT) {

					String element = super.reader.getName();

					if (element.equals("stream:stream")) {

						// A closing stream tag before initialization counts as a failed
						// connection, not a normal end.
						if (session.source.initialized == false) {
							throw new IOException(App.store.getString((short) 12029));
						} else {
							isEndOfStream = true;
						}
					}

				}

				// XMPP stream end missing.
				else if (eventType == EVENT_EOF) {
					// End of input is always an I/O failure, because a normal end needs the
					// closing stream tag.
					throw new IOException(App.store.getString((short) 12029));
				}

				else {

					// Any other event type ends reading, or fails if the session is not yet
					// initialized.
					if (session.source.initialized == false) {
						throw new IOException(App.store.getString((short) 12029));
					}

					isEndOfStream = true;
				}

			}

			// Reached only when the loop ends without an exception. Every exception path leaves
			// the timer as it is.
			session.source.stopTimer();

		} catch (IOException e) {
			// Full sessions lose their background flag on any read failure, whether the session
			// was initialized or not.
			if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
				session.source.backgroundActive = false;
			}

			if (!session.source.initialized) {
				if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
					session.source.settings.report(session.source.getResponseTask(), e.getMessage(), false);
				}
				// Before initialization the failure goes up to the caller, after full sessions
				// have reported it. run2 then swallows it.
				throw e;
			}

			// After initialization an I/O failure is absorbed here. The flag is cleared so that a
			// later failure during re-init is rethrown.
			session.source.initialized = false;
		} catch (Exception e) {

			// Every other exception, such as a number format error in a stanza, ends reading and
			// is reported with this prefix. It is not rethrown.
			String message = "Parse input:";
			if (e.getMessage() != null) {
				message = message + e.getMessage();
			}

			session.source.settings.report(session.source.getResponseTask(), null, null, null, message, false, null, (short) -1);
		}
	}

	/**
	 * Parses an IQ XMPP Stanza, which may be an error, an acknowledgement of one of our requests
	 * or a request or result with a query
	 * @throws Exception
	 */
	private void handleIq() throws Exception {

		// The type attribute is required: a stanza without it throws here and ends reading through
		// the generic handler.
		String iqType = super.reader.getAttributeValue((String) null, "type");

		String idString = super.reader.getAttributeValue((String) null, "id");
		String address = super.reader.getAttributeValue((String) null, "from");

		// A result with an id acknowledges one of our own requests
		boolean ack = (iqType.equals("result") && idString != null) ? true : false;

		// Parse error by id
		if (iqType.equals("error")) {

			try {
				// The stopIndex "iq" and the senderId "error" mean this throws when the iq closes
				// without an error child.
				waitForElement("iq", "error");
			} catch (Exception e) {

				skipElement();

				// Error without an error element
				if (idString.equals(ImSession.setBlacklist)) {
					if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
						session.source.settings.report(session.source.getResponseTask(), null);

						session.source.getLogger().finish(false);
						session.source.getLogger().setLabel("Reader");
					}
				}

				else {
					// An error without an error child gets code "511".
					session.source.settings.report(session.source.getResponseTask(), address, "511", idString, null, true, null, (short) -1);
				}

				session.source.getLogger().finish(false);
				session.source.getLogger().setLabel("Reader");
				return;
			}

			// Code and type come from the error element itself. Its first child event is read
			// next, and that child's name is reported as the condition.
			String errorCode = super.reader.getAttributeValue((String) null, "code");
			String errorType = super.reader.getAttributeValue((String) null, "type");

			super.reader.next();
			String value = super.reader.getName();

			if (idString.equals(ImSession.authenticationKey)) {
				session.source.settings.report(session.source.getResponseTask(), false, errorCode, errorType, value);
			}

			else if (idString.equals(ImSession.registerKey)) {
				session.source.settings.report(XmppAccount.ACTION_REGISTER, session.source.getResponseTask(), false, errorCode, errorType, value);
			}

			else if (idString.equals(ImSession.setPasswordKey)) {
				session.source.settings.report(session.source.getResponseTask(), null, errorCode, errorType, value, false, App.store.getString((short) 12036), (short) -1);
			}

			else if (idString.equals(ImSession.googleTalkSessionKey)) {
				session.source.settings.report(session.source.getResponseTask(), false, null, null, null);
			}

			// Chatroom lookup
			else if (idString.equals(ImSession.checkChatroom)) {
				session.source.settings.report(XmppAccount.ACTION_JOIN_ROOM, errorCode, null, session.source.getResponseTask(), address, true, null, null, false);
				session.document.clear();
				session.document = null;
			}

			// Creation of temporary chatroom
			else if (idString.equals(ImSession.createTemporaryChatroom)) {
				session.source.settings.report(XmppAccount.ACTION_CREATE_ROOM, errorCode, null, session.source.getResponseTask(), address, false, null, null, false);
			}

			// Requested admin rights in muc room was denied
			else if (idString.equals(ImSession.adminChatroom)) {

				session.source.settings.report(XmppAccount.ACTION_ADMIN_ROOM, errorCode, null, session.source.getResponseTask(),
						address, false, null, null, false);
			}

			// Removal of temporary chatroom
			else if (idString.equals(ImSession.deleteTemporaryChatroom)) {
				session.source.settings.report(XmppAccount.ACTION_DELETE_ROOM, errorCode, null, session.source.getResponseTask(), address, false, null, null, false);
			}

			else if (idString.equals(ImSession.registerInfoMan)) {
				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, null, false, null, (short) -1);
			}

			else if (idString.equals(ImSession.initGoogleTalkSession)) {

				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, App.store.getString((short) 12056),

						false, null, (short) -1);

				session.document.state = 1;
				session.document = null;
			}

			// Error occured during stream offer.
			else if (idString.equals(ImSession.offerSi)) {

				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, App.store.getString((short) 12038) + "(Offer)", false, null,
						(short) -1);

				session.source.getLogger().finish(false);
				session.source.getLogger().setLabel("Reader");
			}

			else if (idString.equals(ImSession.msgIbb)) {

				session.source.getRosterStore().finishTransfer(session.source.getResponseTask(), true, true, ImSession.MODE_NONE);

				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, App.store.getString((short) 12037) + "Ibb)", false, null,

						(short) -1);

				session.source.getLogger().finish(false);
				session.source.getLogger().setLabel("Reader");
			}

			// Error occured at init streamhost step
			else if (idString.equals(ImSession.initiateSbs)) {

				session.source.getPresenceStore().finishTransfer(session.source.getResponseTask(), true, true, ImSession.MODE_NONE);

				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, App.store.getString((short) 12037) + "(Init)", false, null,

						(short) -1);

				session.source.getLogger().finish(false);
				session.source.getLogger().setLabel("Reader");
			}

			// Error occured at activating streamhost
			else if (idString.equals(ImSession.activateSbs)) {

				session.source.getPresenceStore().finishTransfer(session.source.getResponseTask(), true, true, ImSession.MODE_PROXY);

				session.source.getLogger().setLabel("Reader");

				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, App.store.getString((short) 12037) + "(Activation)", false, null,

						(short) -1);

			}

			else if (idString.equals(ImSession.gatewayRegisterKey)) {
				session.source.settings.report(XmppAccount.ACTION_GATEWAY_REGISTER, session.source.getResponseTask(), address, false, errorCode, errorType, null);
			}

			else if (idString.equals(ImSession.contactManagement)) {

				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, App.store.getString((short) 12016), false, null, (short) -1);

			}

			// Reset blacklist encountered an error
			else if (idString.equals(ImSession.resetBlacklist)) {

				if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
					// 404 only means that there was nothing to reset
					// (a server without legacy codes, like Prosody for a missing list, sends none: the same case)
					if (errorCode != null && !errorCode.equals("404")) {
						session.source.settings.report(session.source.getResponseTask(), null);
						session.source.getLogger().finish(false);
					}

					session.source.getLogger().setLabel("Reader");
				}

				else {
					session.source.settings.report(session.source.getResponseTask(), null);
				}
			}

			// Set blacklist ran in to error
			else if (idString.equals(ImSession.setBlacklist)) {
				if (session.source.mode == ImSession.SESSION_TYPE_FULL) {
					session.source.settings.report(session.source.getResponseTask(), null);
					session.source.getLogger().finish(false);
					session.source.getLogger().setLabel("Reader");
				}

				else {
					session.source.settings.report(session.source.getResponseTask(), null);
				}
			}

			else if (idString.equals(ImSession.setBlacklistActive) || idString.equals(ImSession.setBlacklistDefault)) {

				session.source.settings.report(session.source.getResponseTask(), null);
			}

			else {
				session.source.settings.report(session.source.getResponseTask(), address, errorCode, errorType, value, true, null, (short) -1);
			}

			// Consumes the rest of the error element.
			skipElement();

		}

		// Acknowledgement of authentication
		else if (ack == true && idString.equals(ImSession.authenticationKey)) {

			if (session.source.mode == ImSession.SESSION_TYPE_FULL) {

				session.source.settings.report(session.source.getResponseTask(), true, null, null, null);

				// Moves one event past the iq start tag. For an empty result that event is the iq
				// end tag, which the main loop would otherwise receive.
				super.reader.next();
			}

			else {

				// A light session that may reconnect neither reports nor advances here.
				if (session.source.settings.reconnectAllowed == false) {
					session.source.settings.report(session.source.getResponseTask(), true, null, null, null);
					super.reader.next();
				}

			}

		}

		else if (ack == true && idString.equals(ImSession.bindSessionKey)) {

			skipElement();
			return;
		}

		// Registration info, with the username and key fields
		else if (ack == true && (idString.equals(ImSession.registerInfoOc) || idString.equals(ImSession.registerInfoMan))) {

			// The flag is true for registerInfoOc and false for registerInfoMan.
			handleAuth(address, idString.equals(ImSession.registerInfoOc));

			super.reader.next();
		}

		else if (ack == true && idString.equals(ImSession.googleTalkSessionKey)) {

			super.reader.next();

			session.source.settings.report(session.source.getResponseTask(), true, null, null, null);
		}

		else if (ack == true && idString.equals(ImSession.initGoogleTalkSession)) {

			super.reader.next();

			session.document.state = 1;

			session.source.settings.report(session.document, false, false);
			session.document = null;
		}

		// Registration done
		else if (ack == true && idString.equals(ImSession.registerKey)) {

			session.source.settings.report(XmppAccount.ACTION_REGISTER, session.source.getResponseTask(), true, null, null, null);

			super.reader.next();
		}

		// Unregistration done
		else if (ack == true && idString.equals(ImSession.unregisterKey)) {

			session.source.settings.report(XmppAccount.ACTION_UNREGISTER, session.source.getResponseTask(), true, null, null, null);

			super.reader.next();
		}

		// Gateway registration done
		else if (ack == true && idString.equals(ImSession.gatewayRegisterKey)) {

			session.source.settings.report(XmppAccount.ACTION_GATEWAY_REGISTER, session.source.getResponseTask(), address, true, null, null, null);

			// Continue
			super.reader.next();

		}

		// Gateway unregistration done
		else if (ack == true && idString.equals(ImSession.gatewayUnregisterKey1)) {

			session.source.settings.report(XmppAccount.ACTION_GATEWAY_UNREGISTER, session.source.getResponseTask(), address, true, null, null, null);

			// Continue
			super.reader.next();

		}

		// Signals that password has been set
		else if (ack == true && idString.equals(ImSession.setPasswordKey)) {
			session.source.settings.report(XmppAccount.ACTION_REGISTER, session.source.getResponseTask(), true, null, null, null);
			super.reader.next();

		}

		// Signals that setting of own vcard profile was done
		else if (ack == true && idString.equals(ImSession.sendVcardProfile)) {

			super.reader.next();

		}

		else if (ack == true && idString.equals(ImSession.contactManagement)) {

			session.source.settings.report(session.source.getResponseTask());

			// Continue
			super.reader.next();
		}

		// Handle vcard profile requests
		else if (ack == true && idString.equals(ImSession.vcardProfileSearch)) {
			handleVCard(address, idString);
			// Continue
			super.reader.next();
		} else if (ack == true && idString.equals(ImSession.vcardProfileImport)) {
			handleVCard(address, idString);
			// Continue
			super.reader.next();
		}

		// Answer to a stream offer
		else if (ack == true && idString.equals(ImSession.offerSi)) {

			try {
				handleFieldValue();
				session.source.getLogger().setLabel("Reader");
				return;
			} catch (Exception e) {
				session.source.getLogger().finish(false);
				session.source.getLogger().setLabel("Reader");
				return;
			}

		}

		// Answer naming the used streamhost
		else if (ack == true && idString.equals(ImSession.initiateSbs)) {

			try {
				handleStreamHostUsed();
				session.source.getLogger().setLabel("Reader");
				return;
			} catch (Exception e) {
				session.source.getLogger().finish(false);
				session.source.getLogger().setLabel("Reader");
				return;
			}
		}

		// Handle open ibb acknowledgement
		else if (ack == true && idString.equals(ImSession.openIbb)) {

			session.source.getLogger().setLabel("Reader");
			skipElement();
			return;
		}

		// Reseted blacklist
		else if (ack == true && idString.equals(ImSession.resetBlacklist)) {

			session.source.getLogger().setLabel("Reader");
			skipElement();
			return;
		}

		// Blacklist set
		else if (ack == true && idString.equals(ImSession.setBlacklist)) {
			session.source.getLogger().setLabel("Reader");
			skipElement();
			return;
		}

		// Activated streamhost
		else if (ack == true && idString.equals(ImSession.activateSbs)) {

			skipElement();
			session.source.getLogger().setLabel("Reader");

			session.save(new CommandMessage(CommandMessage.TYPE_CLOSE_AUTH, null));

			return;
		}

		else if (ack == true && (idString.equals(ImSession.setBlacklistActive) || idString.equals(ImSession.setBlacklistDefault))) {
			skipElement();
			return;
		}

		// Handle results from queries
		else {

			// Each handler below must leave the reader on its child's end tag. The loop ends when
			// nextTag() returns the iq end tag.
			while (super.reader.nextTag() == EVENT_START_ELEMENT) {

				if (super.reader.getName().equals("query")) {

					String name = super.reader.getAttributeValue((String) null, "xmlns");
					String idValue = super.reader.getAttributeValue((String) null, "sid");

					// Handle roster
					if (name.equals("jabber:iq:roster")) {
						handleRoster(idString);
					}

					// Handle discoitem
					else if (name.equals("http://jabber.org/protocol/disco#items")) {
						handleDiscoItems(idString);
					}

					// Handle discoinfo
					else if (name.equals("http://jabber.org/protocol/disco#info")) {
						handleDiscoInfo(address, idString);
					}

					// Handle bytestreams
					else if (name.equals("http://jabber.org/protocol/bytestreams")) {
						handleByteStreams(idString, idValue, address);
					}

					// Handle version request
					else if (name.equals("jabber:iq:version")) {
						handleRequest(address, idString);
					}

					// Out of band requests are refused
					else if (name.equals("jabber:iq:oob")) {
						skipElement();

						// Refuse with cancel and code 404
						session.writeRecord(idString, 404, null, "cancel", address, ImSession.STATE_CLOSED);
					}

					else {
						skipElement();
					}

				}

				// Handle stream initiation for filetransfers
				else if (super.reader.getName().equals("si")) {

					String profile = super.reader.getAttributeValue((String) null, "profile");
					String mime = super.reader.getAttributeValue((String) null, "mime-type");

					String sId = super.reader.getAttributeValue((String) null, "id");

					// Handle file transfer SI
					if (profile.equals("http://jabber.org/protocol/si/profile/file-transfer")) {
						// Only the file-transfer profile is handled. Other si children are not
						// consumed here.
						handleFileTransfer(address, mime, idString, sId);
					}

				}

				// Opening from ibb connection arrived
				else if (super.reader.getName().equals("open")) {

					String nameSpace = super.reader.getAttributeValue((String) null, "xmlns");
					// Filestream
					if (nameSpace.equals("http://jabber.org/protocol/ibb")) {
						handleIbbOpen(address, idString);
					}

					else {
						skipElement();
					}

				}

				// Close from ibb connection arrived
				else if (super.reader.getName().equals("close")) {
					String nameSpace = super.reader.getAttributeValue((String) null, "xmlns");

					if (nameSpace.equals("http://jabber.org/protocol/ibb")) {
						handleIbbClose(address, idString);
					}

					else {
						skipElement();
					}

				}

				// Handle unknown
				else {
					skipElement();
				}

			}

		}

	}

	/**
	 * Parses a presence stanza, including subscription changes, errors and muc occupant information.
	 * @throws Exception 
	 */
	private void handlePresence() throws Exception {

		String from = super.reader.getAttributeValue((String) null, "from");
		String typeString = super.reader.getAttributeValue((String) null, "type");
		String idString = super.reader.getAttributeValue((String) null, "id");
		// Starts as "" and not null, so a presence without status reaches the empty check below
		// and is passed on as null.
		String statusValue = "";
		String typeValue = null;
		Boolean noHistory = App.FALSE;
		String barType = null;
		String reason = null;
		Boolean blockResponse = App.FALSE;

		String occupantRole = null;
		String occupantAffiliation = null;
		String barJid1 = null;
		String nickname1 = null;
		Integer statusCode = null;

		String tmpError = null;
		String tmpErrorType = null;

		while (super.reader.nextTag() == EVENT_START_ELEMENT) {

			String childName = super.reader.getName();

			// Status text
			if (childName.equals("status")) {
				statusValue = readText();
			}
			// Presence show tags
			else if (childName.equals("show")) {

				typeValue = readText();
			}
			// Priority is parsed but not used
			else if (childName.equals("priority")) {
				// Parsed only as a check. A non-numeric priority throws and ends reading through
				// the generic handler.
				Integer.parseInt(readText());
			}
			// Extensions, muc user information and delay
			else if (childName.equals("x")) {
				String nameSpace = super.reader.getAttributeValue((String) null, "xmlns");
				if (nameSpace != null && nameSpace.equals(ImSession.mucUserNamespace)) {

					while (super.reader.nextTag() == EVENT_START_ELEMENT) {
						String occupantName = super.reader.getName();

						// Extract role and jid of occupant
						if (occupantName.equals("item")) {
							// occupantAffiliation receives the affiliation and occupantRole
							// the role. Their places in the update array below depend on this.
							occupantAffiliation = super.reader.getAttributeValue((String) null, "affiliation");
							occupantRole = super.reader.getAttributeValue((String) null, "role");
							barJid1 = super.reader.getAttributeValue((String) null, "jid");
							nickname1 = super.reader.getAttributeValue((String) null, "nick");

							// Set status to banned
							if (occupantAffiliation != null && occupantAffiliation.equals("outcast")) {
								// An outcast affiliation marks the occupant as banned. Later items
								// in the same x can set this to true but never clear it.
								blockResponse = App.TRUE;
							}

							// Actor and reason of the change
							while (super.reader.nextTag() == EVENT_START_ELEMENT) {
								String mucChildName = super.reader.getName();
								if (mucChildName.equals("actor")) {
									barType = super.reader.getAttributeValue((String) null, "jid");
								}

								else if (mucChildName.equals("reason")) {
									reason = readText();
								}

								else {
									skipElement();
								}
							}

						}

						else if (occupantName.equals("status")) {

							String code = super.reader.getAttributeValue((String) null, "code");
							if (code != null) {
								// A non-numeric status code throws, like priority.
								statusCode = new Integer(Integer.parseInt(code));
							}

						}

						// Unidentified 
						else {
							skipElement();
						}
					}

				}

				else if (nameSpace != null && nameSpace.equals("jabber:x:delay")) {
					// Delayed presence is flagged, and the flag travels in the update as
					// noHistory.
					noHistory = App.TRUE;
					skipElement();
				}

				// Unidentified 
				else {
					skipElement();
				}

			}
			// Store errors as temporary variables
			else if (childName.equals("error")) {
				tmpError = super.reader.getAttributeValue((String) null, "code");
				tmpErrorType = super.reader.getAttributeValue((String) null, "type");
				skipElement();
			}
			// Unknown
			else {
				skipElement();
			}
		}

		CommandMessage update = null;

		// Subscription changes
		if (typeString != null && typeString.equals("unsubscribed")) {
			update = new CommandMessage(CommandMessage.TYPE_NOTIFY, new Object[] {session.source.settings.getLocalJid(), from, App.FALSE });
		}

		else if (typeString != null && typeString.equals("subscribed")) {
			update = new CommandMessage(CommandMessage.TYPE_NOTIFY, new Object[] {session.source.settings.getLocalJid(), from, App.TRUE });
		}

		else if (typeString != null && typeString.equals("subscribe")) {
			update = new CommandMessage(CommandMessage.TYPE_ADD_ENTRY, new Object[] {session.source.settings.getLocalJid(), from, App.TRUE });
		}

		else if (typeString != null && typeString.equals("unsubscribe")) {
			update = new CommandMessage(CommandMessage.TYPE_ADD_ENTRY, new Object[] {session.source.settings.getLocalJid(), from, App.FALSE });
		}

		else if (typeString != null && typeString.equals("error")) {

			// An error presence without an error code is reported with code "511".
			if (tmpError == null) {
				tmpError = "511";
			}

			// Error to a room join
			if (idString != null && idString.equals(ImSession.joinChatroom)) {
				session.source.settings.report(XmppAccount.ACTION_JOIN_ROOM, tmpError, tmpErrorType, session.source.getResponseTask(), ImSession.stripResource(from), false, null, null, false);
			}

			// Error to a room creation
			else if (idString != null && idString.equals(ImSession.createTemporaryChatroom)) {
				session.source.settings.report(XmppAccount.ACTION_CREATE_ROOM, tmpError, tmpErrorType, session.source.getResponseTask(), ImSession.stripResource(from), false, null, null, false);
			}

			// Error to another request
			else if (idString != null) {
				session.source.settings.report(session.source.getResponseTask(), from, tmpError, tmpErrorType, null, false, null, (short) -1);
			}

			// Error presence without id
			else {
				String sBlocked = statusValue;
				if (statusValue != null && statusValue.length() == 0) {
					sBlocked = null;
				}

				// An error presence without an id becomes an entry update. The last element is
				// TRUE, and all the muc fields are null.
				update = new CommandMessage(CommandMessage.TYPE_UPDATE_ENTRY,
						new Object[] { session.source.settings.getLocalJid(), ImSession.stripResource(from), ImSession.getResource(from), new Integer(ImSession.parsePresence(typeValue, typeString)), sBlocked,
								App.FALSE, null, null, null, null, null, null, null, null, App.TRUE });
			}

		}

		// Regular presence
		else {

			// Empty status is passed as null
			String status = statusValue;

			if (statusValue != null && statusValue.length() == 0) {
				status = null;
			}

			// The consumer reads these 15 values by position: jid, bare sender, resource,
			// presence, status, delay flag, actor, reason, ban flag, role, affiliation, occupant
			// jid, nick, status code, error flag.
			update = new CommandMessage(CommandMessage.TYPE_UPDATE_ENTRY,
					new Object[] { session.source.settings.getLocalJid(), ImSession.stripResource(from), ImSession.getResource(from),

							new Integer(ImSession.parsePresence(typeValue, typeString)), status, noHistory, barType, reason, blockResponse,

							occupantRole, occupantAffiliation, barJid1, nickname1, statusCode, App.FALSE });

		}

		// Stays null only for an error presence that has an id, because those are reported instead
		// of saved.
		if (update != null) {
			session.save(update);
		}
	}

	/**
	 * Handles a version request
	 * @param sender
	 * @param id
	 * @throws Exception 
	 */
	private void handleRequest(String sender, String id) throws Exception {

		// The children of the version query are ignored. Only the sender and the id go into the
		// saved request.
		while (super.reader.nextTag() == EVENT_START_ELEMENT) {
			skipElement();
		}

		session.save(new CommandMessage(CommandMessage.TYPE_FORWARD, new Object[] {sender, session.source.settings.getLocalJid(), id }));
	}

	/**
	 * Parses a vcard into a contact record; work and home values of addresses, phone
	 * numbers and e-mails go to separate fields.
	 * @param from
	 * @param id
	 * @throws Exception 
	 */
	private void handleVCard(String from, String id) throws Exception {

		// Values are placed by element name wherever they appear after the vCard start. Nesting is
		// not checked, except through the markers below.
		FormState contactRecord = new FormState();

		// Inside the vCard element
		boolean inVCard = false;
		// The vCard element has ended
		boolean vCardEnded = false;
		// Cleared by a WORK marker
		boolean isHomeAddress = true;
		// Inside a PHOTO element
		boolean inPhoto = false;
		// FAX marker
		boolean isFax = false;
		// CELL marker
		boolean isCell = false;
		// VOICE marker
		boolean isVoice = false;

		while (vCardEnded == false) {

			int xmppEvent = super.reader.next();

			if (xmppEvent == EVENT_START_ELEMENT) {

				final String cardElementName = super.reader.getName();

				// Nothing before the vCard start tag is recorded, and its end tag ends the loop.
				if (cardElementName.equals("vCard") || cardElementName.equals("vcard")) {
					inVCard = true;
				}

				else if (inVCard == true && cardElementName.equals("WORK")) {
					// The WORK marker lasts until the end of the ADR, TEL or EMAIL element that
					// contains it.
					isHomeAddress = false;
				}

				else if (inVCard == true && cardElementName.equals("VOICE")) {
					isVoice = true;
				}

				else if (inVCard == true && cardElementName.equals("CELL")) {
					isCell = true;
				}

				else if (inVCard == true && cardElementName.equals("FAX")) {
					isFax = true;
				}

				else if (inVCard == true && cardElementName.equals("PREF")) {
					// Preference markers are ignored
				}

				else if (inVCard == true && cardElementName.equals("FAMILY")) {
					contactRecord.values[FormState.FAMILY_NAME] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("GIVEN")) {
					contactRecord.values[FormState.GIVEN_NAME] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("NICKNAME")) {
					contactRecord.values[FormState.NICKNAME] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("URL")) {
					contactRecord.values[FormState.URL] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("JABBERID")) {
					contactRecord.setValue(session.source.settings.recordIndex, readOptionalText());
				}

				else if (inVCard == true && cardElementName.equals("DESC")) {
					contactRecord.values[FormState.DESCRIPTION] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("ORGNAME")) {
					contactRecord.values[FormState.ORGANIZATION] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("ROLE")) {
					contactRecord.values[FormState.ROLE] = readOptionalText();
				}

				else if (inVCard == true && cardElementName.equals("STREET")) {

					if (isHomeAddress == false) {
						contactRecord.values[FormState.WORK_STREET] = readOptionalText();
					} else {
						contactRecord.values[FormState.STREET] = readOptionalText();
					}

				}

				else if (inVCard == true && cardElementName.equals("LOCALITY")) {

					if (isHomeAddress == false) {
						contactRecord.values[FormState.WORK_LOCALITY] = readOptionalText();
					} else {
						contactRecord.values[FormState.LOCALITY] = readOptionalText();
					}

				}

				else if (inVCard == true && cardElementName.equals("REGION")) {

					if (isHomeAddress == false) {
						contactRecord.values[FormState.WORK_REGION] = readOptionalText();
					} else {
						contactRecord.values[FormState.REGION] = readOptionalText();
					}

				}

				else if (inVCard == true && (cardElementName.equals("PCODE") || cardElementName.equals("POSTAL"))) {

					if (isHomeAddress == false) {
						contactRecord.values[FormState.WORK_POSTAL_CODE] = readOptionalText();
					} else {
						contactRecord.values[FormState.POSTAL_CODE] = readOptionalText();
					}

				}

				else if (inVCard == true && (cardElementName.equals("CTRY") || cardElementName.equals("COUNTRY"))) {

					if (isHomeAddress == false) {
						contactRecord.values[FormState.WORK_COUNTRY] = readOptionalText();
					} else {
						contactRecord.values[FormState.COUNTRY] = readOptionalText();
					}

				}

				else if (inVCard == true && cardElementName.equals("NUMBER")) {

					// The markers choose the field, and VOICE wins over CELL, which wins over FAX.
					// For example <TEL><WORK/><CELL/><NUMBER>5</NUMBER></TEL> stores 5 as
					// WORK_CELL. With no marker the number is dropped.
					if (isHomeAddress == false) {

						// Records voice number
						if (isVoice == true) {
							contactRecord.values[FormState.WORK_VOICE] = readOptionalText();
						}

						// Records cell number
						else if (isCell == true) {
							contactRecord.values[FormState.WORK_CELL] = readOptionalText();
						}

						// Records fax number
						else if (isFax == true) {
							contactRecord.values[FormState.WORK_FAX] = readOptionalText();
						}

					} else {

						// Records voice number
						if (isVoice == true) {
							contactRecord.values[FormState.VOICE] = readOptionalText();
						}

						// Records cell number
						else if (isCell == true) {
							contactRecord.values[FormState.CELL] = readOptionalText();
						}

						// Records fax number
						else if (isFax == true) {
							contactRecord.values[FormState.FAX] = readOptionalText();
						}

					}

				}

				else if (inVCard == true && cardElementName.equals("USERID")) {

					// Records the email address
					if (isHomeAddress == false) {
						contactRecord.values[FormState.WORK_EMAIL] = readOptionalText();
					} else {
						contactRecord.values[FormState.EMAIL] = readOptionalText();
					}

				}

				else if (inVCard == true && cardElementName.equals("PHOTO")) {
					inPhoto = true;
				}

				else if (inVCard == true && cardElementName.equals("TYPE")) {

					if (inPhoto == true) {
						contactRecord.mediaType = readOptionalText();
					}

				}

				else if (inVCard == true && (cardElementName.equals("BINVAL"))) {

					if (inPhoto == true) {

						try {
							contactRecord.mediaData = Base64.decode(readOptionalText());
						} catch (Exception e) {
							// A BINVAL that does not decode aborts the whole vCard, with the
							// localized prefix added to the message.
							throw new Exception(App.store.getString((short) 12523) + e.getMessage());
						}

					}

				}

			}

			else if (xmppEvent == EVENT_END_ELEMENT) {

				final String closeElementName = super.reader.getName();

				if (closeElementName.equals("vCard") || closeElementName.equals("vcard")) {
					vCardEnded = true;
				}

				// Closing elements reset their markers
				else if (inVCard == true) {

					if (closeElementName.equals("ADR")) {
						isHomeAddress = true;
					}

					else if (closeElementName.equals("TEL")) {
						// Each TEL starts fresh: all number markers and the WORK marker reset when
						// it ends.
						isFax = false;
						isCell = false;
						isVoice = false;
						isHomeAddress = true;
					}

					else if (closeElementName.equals("EMAIL")) {
						isHomeAddress = true;
					}

					else if (closeElementName.equals("PHOTO")) {
						inPhoto = false;
					}

				}

			}

		}

		CommandMessage update;

		// Search results get the sender as jid when they have none
		if (id.equals(ImSession.vcardProfileSearch)) {

			// A search result without JABBERID is filed under the address that answered.
			if (contactRecord.getValue(session.source.settings.recordIndex) == null) {
				contactRecord.setValue(session.source.settings.recordIndex, from);
			}

			update = new CommandMessage(CommandMessage.TYPE_SAVE_CHAT, new Object[] {contactRecord });
		}

		// Otherwise we import
		else {
			// Any id other than vcardProfileSearch is treated as an import.
			update = new CommandMessage(CommandMessage.TYPE_FINISH_TRANSFER, new Object[] {contactRecord });
		}

		session.save(update);

	}

	/**
	 * Reads the next event and returns its text, or null if it is no text or blank
	 * @return
	 * @throws Exception 
	 */
	private final String readOptionalText() throws Exception {
		String text = null;

		// Consumes exactly one event of any type. When it is not text, the calling loop never sees
		// that event.
		int eventType = super.reader.next();

		// only store non empty values
		if (eventType == EVENT_TEXT) {
			text = super.reader.getText();
			if (text == null || TextUtil.isBlank(text)) {
				text = null;
			}
		}

		return text;
	}

	/**
	 * Handles a roster, with one entry per group of each contact
	 * @param mode
	 * @throws Exception 
	 */
	private void handleRoster(String mode) throws Exception {
		Vector jabberList = new Vector();

		while (super.reader.nextTag() == EVENT_START_ELEMENT) {
			if (super.reader.getName().equals("item")) {
				String type = super.reader.getAttributeValue((String) null, "type");
				String jid = super.reader.getAttributeValue((String) null, "jid");
				String name = super.reader.getAttributeValue((String) null, "name");
				String subscription = super.reader.getAttributeValue((String) null, "subscription");
				String ask = super.reader.getAttributeValue((String) null, "ask");
				String shortAddress = ImSession.stripResource(jid);

				boolean ungrouped = true;

				// Load groups of the item
				while (super.reader.nextTag() == EVENT_START_ELEMENT) {
					if (super.reader.getName().equals("group")) {
						// One entry per group, in the layout {bare jid, group or null, name or
						// local part, type, subscription, ask}. An item in groups A and B gives
						// two entries.
						jabberList.addElement(new Object[] {shortAddress, readText(), name == null ? ImSession.getLocalPart(shortAddress) : name, type, subscription, ask });

						ungrouped = false;
					} else {
						skipElement();
					}
				}

				// Items without group get a single entry
				if (ungrouped == true) {
					// An item with no group still gives one entry, with a null group.
					jabberList.addElement(new Object[] {shortAddress, null, name == null ? ImSession.getLocalPart(shortAddress) : name, type, subscription, ask });
				}
			} else {
				skipElement();
			}
		}

		boolean findAndUpdate = false;

		// Only the roster requested on connect is saved with the find-and-update flag set.
		if (mode != null && mode.equals(ImSession.rosterOnConnectKey)) {
			findAndUpdate = true;
		}

		session.save(new CommandMessage(CommandMessage.TYPE_BATCH_UPDATE, new Object[] {session.source.settings.getLocalJid(), jabberList, new Boolean(findAndUpdate) }));
	}

	/**
	 * Read items which may contain recepients or services
	 * @param mode
	 * @throws Exception 
	 */
	private void handleDiscoItems(String mode) throws Exception {

		Vector jabberList = new Vector();

		while (super.reader.nextTag() == EVENT_START_ELEMENT) {
			if (super.reader.getName().equals("item")) {
				String jid = super.reader.getAttributeValue((String) null, "jid");
				String name = super.reader.getAttributeValue((String) null, "name");

				// Items without a jid are kept, with a null jid.
				if (jid != null) {
					jid = ImSession.stripResource(jid);
				}

				jabberList.addElement(new Object[] {jid, name, null });

				// The children of an item are ignored.
				while (super.reader.nextTag() == EVENT_START_ELEMENT) {
					skipElement();
				}

			} else {
				skipElement();
			}
		}

		session.save(new CommandMessage(CommandMessage.TYPE_LIST_OP, new Object[] {session.source.settings.getLocalJid(), mode, jabberList }));
	}

	/**
	 * Parses disco info; for service queries the first identity is reported
	 * @param sender
	 * @param mode
	 * @throws Exception 
	 */
	private void handleDiscoInfo(String sender, String mode) throws Exception {

		if (mode.equals(ImSession.infoService) || mode.equals(ImSession.infoServiceOnConnect)) {

			String category = null;
			String name = null;

			while (super.reader.nextTag() == EVENT_START_ELEMENT) {
				if (super.reader.getName().equals("identity")) {

					String tmpCategory = super.reader.getAttributeValue((String) null, "category");
					String tmpName = super.reader.getAttributeValue((String) null, "type");

					// Only the first identity that has a category counts. Its type attribute is
					// stored as name.
					if (category == null && tmpCategory != null) {
						category = tmpCategory;
						name = tmpName;
					}

					while (super.reader.nextTag() == EVENT_START_ELEMENT) {
						skipElement();
					}

				} else {
					skipElement();
				}
			}

			session.save(new CommandMessage(CommandMessage.TYPE_ROSTER_ACTION, new Object[] {session.source.settings.getLocalJid(), mode, new Object[] {sender, null, category, name } }));
		}

		else if (mode.equals(ImSession.checkChatroom)) {
			// Consumes the whole query. Only the fact that the room answered matters.
			skipElement();

			// Finish the pending room check when the checked room answered
			if (session.document != null && ((String) session.document.data[1]).equals(sender)) {
				// A pending check is completed only by the room it was sent to, meaning
				// listener[1] equals the sender.
				session.document.state = 1;
				session.source.settings.report(session.document, false, false);
				session.document = null;
			}
		}

		else {

			// Any other mode saves only the sender. The query content is not read here.
			session.save(new CommandMessage(CommandMessage.TYPE_SHOW_REQUEST, new Object[] {session.source.settings.getLocalJid(), mode, sender }));
		}
	}

	/**
	 * Collects the streamhosts of a bytestreams query
	 * @param mode
	 * @param sendingEntityN
	 * @param streamhostResults
	 * @throws Exception 
	 */
	private void handleByteStreams(String mode, String sendingEntityN, String streamhostResults) throws Exception {

		boolean proxy = true;

		// Only the two streamhost query modes choose the proxy update. Every other mode goes on as
		// an auth update carrying the mode and the sender.
		if (mode.equals(ImSession.infoProxyService) || mode.equals(ImSession.infoUserDefinedProxyService)) {
			proxy = true;
		} else {
			proxy = false;
		}

		Vector streamHosts = new Vector();

		// Reads streamhosts until the query ends, which throws
		try {
			// The loop only ends through an exception: the end of the query, or a parse error such
			// as a non-numeric port. Either way the hosts collected so far are saved in the catch.
			for (;;) {

				waitForElement("query", "streamhost");

				final String snhString = super.reader.getAttributeValue((String) null, "jid");

				final String chHosts = super.reader.getAttributeValue((String) null, "host");

				final String chPort = super.reader.getAttributeValue((String) null, "port");
				final String chZeroConfig = super.reader.getAttributeValue((String) null, "zeroconf");

				// -1 marks a streamhost without a port.
				int port = -1;

				if (chPort != null) {
					port = Integer.parseInt(chPort);
				}

				// Hosts without a jid are dropped.
				if (snhString != null) {
					streamHosts.addElement(new ConnectionInfo(snhString, chHosts, port, chZeroConfig));
				}

				// A self-closing streamhost yields its end tag next. Without this step that end
				// tag would match "streamhost" again and add the host twice.
				super.reader.next();
			}

		} catch (Exception e) {

			// mode holds the request id, sendingEntityN the sid and streamhostResults the sender
			// address, as passed by handleIq.
			CommandMessage update;

			if (proxy == true) {
				update = new CommandMessage(CommandMessage.TYPE_SET_HANDLERS, new Object[] {mode, streamHosts });
			}

			else {
				update = new CommandMessage(CommandMessage.TYPE_AUTH, new Object[] {sendingEntityN, streamHosts, mode, streamhostResults });
			}

			session.save(update);

		}

	}

	/**
	 * Handles the opening of an IBB stream by the other party
	 * @param submitUri
	 * @param submitId
	 * @throws Exception 
	 */
	private void handleIbbOpen(String submitUri, String submitId) throws Exception {

		final String formSubmitId = super.reader.getAttributeValue((String) null, "sid");
		final String blockSizeUri = super.reader.getAttributeValue((String) null, "block-size");

		// block-size must be present and numeric, or the parse throws. The update is saved before
		// the element is consumed.
		session.save(new CommandMessage(CommandMessage.TYPE_FILE_CANCEL,
				new Object[] {session.source.settings.getLocalJid(), submitUri, submitId, formSubmitId, new Integer(Integer.parseInt(blockSizeUri)) }));

		skipElement();

	}

	/**
	 * Handles the closing of an IBB stream by the other party
	 * @param submitUri
	 * @param submitId
	 * @throws Exception 
	 */
	private void handleIbbClose(String submitUri, String submitId) throws Exception {

		final String formSubmitId = super.reader.getAttributeValue((String) null, "sid");
		// Submit the fact that closing has been requested
		session.save(new CommandMessage(CommandMessage.TYPE_FILE_ACCEPT,
				new Object[] {session.source.settings.getLocalJid(), submitUri, submitId, formSubmitId }));

		skipElement();

	}

	/**
	 * Reads the username and key fields of a query until the query ends
	 * @param earlier 
	 * @param sender
	 * @throws Exception 
	 */
	private void handleAuth(String earlier, boolean sender) throws Exception {
		String matchString = null;
		String subString = null;

		String[] list = { "username", "key" };

		try {
			// Ends only by exception, normally when the query closes. Fields that never appear
			// stay null.
			for (;;) {

				waitForAnyElement("query", list);

				if (super.reader.getName().equals("username")) {
					super.reader.next();
					matchString = super.reader.getText();
				} else if (super.reader.getName().equals("key")) {
					super.reader.next();
					subString = super.reader.getText();
				}

				// Moves from the field text to its end tag. Otherwise waitForAnyElement would
				// match that end tag as another field.
				super.reader.nextTag();
			}
		} catch (Exception e) {

			// earlier carries the sender address, and sender is true only for a
			// registerInfoRequest answer.
			session.save(new CommandMessage(CommandMessage.TYPE_UPDATE_CONTACT, new Object[] {earlier, matchString, subString, null, null, new Boolean(sender) }));

		}

	}

	/**
	 * Reads the value of the field in a stream offer answer and stores it in the logger
	 * @throws Exception 
	 */
	private void handleFieldValue() throws Exception {

		try {
			// An answer without a value leaves logger.result unchanged.
			waitForElement("field", "value");
		} catch (Exception e) {
			skipElement();
			return;
		}

		super.reader.next();

		String text = super.reader.getText();

		// This stores the text of the first value only.
		session.source.getLogger().transferMode = text;

		skipElement();

	}

	/**
	 * Reads the jid of the used streamhost and stores it in the logger
	 * @throws Exception 
	 */
	private void handleStreamHostUsed() throws Exception {

		try {
			// Without streamhost-used, streamHostUsed is left unchanged.
			waitForElement("query", "streamhost-used");
		} catch (Exception e) {
			skipElement();
			return;
		}

		final String chSnhString = super.reader.getAttributeValue((String) null, "jid");
		session.source.getLogger().selectedStreamHost = chSnhString;

		skipElement();

	}

	/**
	 * Handles a file transfer offer and the stream methods it supports
	 * @param matchString sender
	 * @param senderString mime type
	 * @param id
	 * @param sid
	 * @throws Exception 
	 */
	private void handleFileTransfer(String matchString, String senderString, String id, String sid) throws Exception {
		boolean ibbOffered = false;
		boolean bytestreamsOffered = false;
		String name = null;
		// -1 marks an offer without a size.
		int size = -1;

		while (super.reader.nextTag() == EVENT_START_ELEMENT) {

			String element = super.reader.getName();

			if (element.equals("file")) {

				name = super.reader.getAttributeValue((String) null, "name");

				String value = super.reader.getAttributeValue((String) null, "size");
				if (value != null) {
					size = Integer.parseInt(value);
				}
			}

			try {
				waitForElement("si", "field");
			} catch (Exception e) {
				skipElement();
				return;
			}

			// Reads the offered stream methods until the field ends
			try {
				for (;;) {

					waitForElement("field", "value");

					super.reader.next();

					final String method = super.reader.getText();

					// Either namespace can appear, so both flags may be set, and one field can
					// offer both methods.
					if (method.equals(ImSession.ibbNamespace)) {
						ibbOffered = true;
					}

					if (method.equals(ImSession.bytestreamsNamespace)) {
						bytestreamsOffered = true;
					}

					// Steps from the value text to its end tag so the next waitForElement does not
					// match that end tag again.
					super.reader.next();

				}
			}

			catch (Exception e) {
				// Reached when the field ends. This is the normal end of the method scan.
				skipElement();
			}

		}
		session.save(new CommandMessage(CommandMessage.TYPE_FILE_OFFER,
				new Object[] {
						session.source.settings.getLocalJid(), matchString, id, sid, name,
						senderString, new Integer(size), new Boolean(ibbOffered), new Boolean(bytestreamsOffered) }));
	}

	/**
	 * Handles an incoming message: errors, ibb data, room invites, chat, groupchat and normal messages.
	 * @throws Exception 
	 */
	private void handleMessage() throws Exception {

		super.reader.getAttributeValue((String) null, "id");

		String addressLine = super.reader.getAttributeValue((String) null, "from");
		String typeval = super.reader.getAttributeValue((String) null, "type");
		String tovals = super.reader.getAttributeValue((String) null, "to");

		// Thread of the conversation
		String tmpThread = null;

		// Room invite: room, inviter, password and reason
		String tmpIndex = null;
		String conferenceId = null;
		String password = null;
		String reason = null;

		String body = null;
		String tmpSubject = null;

		boolean isError = false;
		String tmpErrorType = null;
		String code = null;

		// Delay stamp
		String origins = null;

		// Save if messages is to be parsed
		boolean messageParsed = true;

		// Error messages are reported and never stored as messages.
		if (typeval != null && typeval.equals("error")) {
			isError = true;
			messageParsed = false;
		}

		while (super.reader.nextTag() == EVENT_START_ELEMENT) {

			String element = super.reader.getName();

			if (element.equals("body")) {
				body = readText();
			}

			else if (element.equals("subject")) {
				tmpSubject = readText();
			}

			else if (element.equals("thread")) {
				tmpThread = readText();
			}

			else if (element.equals("data")) {
				String name = super.reader.getAttributeValue((String) null, "xmlns");
				if (name.equals("http://jabber.org/protocol/ibb")) {
					handleIbbData();
					// A message that carries IBB data is not also stored as a message.
					messageParsed = false;
				} else {
					skipElement();
				}

			}

			else if (element.equals("html")) {
				// Skips to the end of html. Its text is never used as the body.
				waitForElement("html", null);
			}

			else if (element.equals("x")) {
				String name = super.reader.getAttributeValue((String) null, "xmlns");

				// Handle muc variants
				if (name.equals(ImSession.mucUserNamespace)) {

					tmpIndex = addressLine;
					while (super.reader.nextTag() == EVENT_START_ELEMENT) {
						String element2 = super.reader.getName();

						if (element2.equals("invite")) {
							String invite = super.reader.getAttributeValue((String) null, "from");
							// Without a sender the room is the receiver
							if (invite == null) {
								// An invite without a from attribute takes the room from the to
								// address and the inviter from the message sender.
								tmpIndex = tovals;
								conferenceId = addressLine;
							} else {
								tmpIndex = addressLine;
								conferenceId = invite;
							}

							while (super.reader.nextTag() == EVENT_START_ELEMENT) {
								if (super.reader.getName().equals("reason")) {
									reason = readText();
								} else {
									skipElement();
								}
							}
						}

						else if (element2.equals("reason")) {
							reason = readText();
						}

						else if (element2.equals("password")) {
							password = readText();
						}

						else {
							skipElement();
						}

					}

				}

				// Handle conference invites
				else if (name.equals("jabber:x:conference")) {

					// Here the jid attribute names the room, and the message sender is the
					// inviter. A muc invite read before it (the room's copy) keeps its inviter.
					if (conferenceId == null) {
						tmpIndex = super.reader.getAttributeValue((String) null, "jid");
						conferenceId = addressLine;
					}
					skipElement();

				}

				// Handle sender signalled delay
				else if (name.equals("jabber:x:delay")) {
					origins = super.reader.getAttributeValue((String) null, "stamp");
					skipElement();
				}

				else {
					skipElement();
				}

			}

			else if (element.equals("error")) {
				tmpErrorType = super.reader.getAttributeValue((String) null, "type");
				code = super.reader.getAttributeValue((String) null, "code");
				skipElement();
			}

			else {
				skipElement();
			}

		}

		// Report error messages
		if (isError == true) {
			session.source.settings.report(session.source.getResponseTask(), addressLine, code, tmpErrorType, App.store.getString((short) 12047) + addressLine, false, null, (short) -1);

		}

		if (messageParsed == true) {

			DateTime stamp = DateTime.fromString(origins, 8);

			String lid = session.source.settings.getLocalJid();
			String barJid = ImSession.stripResource(addressLine);

			String tmpResource = ImSession.getResource(addressLine);

			boolean isAnonymous = false;

			// A sender without a resource, such as a room itself, gets a localized resource name
			// and counts as anonymous.
			if (tmpResource == null) {
				tmpResource = App.store.getString((short) 12395);
				isAnonymous = true;
			}

			CommandMessage update = null;

			SelectionHolder message;

			message = new SelectionHolder();
			message.body = null;
			message.setSubject(body);
			message.type = SelectionHolder.TYPE_SENT;
			message.sender = barJid;
			message.replyTo = tmpResource;
			message.date = stamp;

			message.folder = barJid;

			// Room invite
			if (tmpIndex != null) {

				// A muc x element without an invite leaves tmpIndex set and conferenceId null, so
				// nothing is saved for the message.
				if (conferenceId != null) {

					update = new CommandMessage(CommandMessage.TYPE_SHOW_ERROR, new Object[] { session.source.settings.getLocalJid(), conferenceId, tmpIndex, password, reason });

				}

			}

			else if (typeval != null && !typeval.equals("normal") && !typeval.equals("headline")) {

				// Types other than chat and groupchat reach this branch too but produce no update.
				// A null type falls to the inbox branch.
				if (typeval.equals("chat")) {

					// Chats already known under the full address keep that address as sender.
					// Others use the bare jid.
					int mappedIndex = session.source.settings.countMatches(addressLine);

					// Known chats keep the full address
					if (mappedIndex != -1) {
						message.sender = addressLine;
					}

					MessageContainer privateContact = null;
					MessageContainer receipients = null;

					// A missing thread is taken from the known contact, its jid first, then its
					// id. This happens only when notifyEnabled is set.
					if (tmpThread == null && session.source.settings.notifyEnabled) {

						privateContact = session.source.settings.store.findOrCreateField(message.sender, true);

						if (privateContact != null) {

							if (privateContact.jid != null) {
								tmpThread = privateContact.jid;
							} else {
								tmpThread = privateContact.id;
							}

						}

					}

					// A chat message that still has no thread is dropped.
					if (tmpThread != null) {

						message.type = SelectionHolder.TYPE_SENT;

						MessageContainer contact = session.source.settings.store.findOrCreateField(message.sender, true);

						// Link a room occupant to its room
						if (mappedIndex == AbstractChatSession.MAP_PRIMARY) {

							receipients = session.source.settings.store.findField(ImSession.stripResource(addressLine), null, MessageContainer.TYPE_HISTORY);

							// Add parent if and only if it is not already added
							if (receipients != null && contact.parent == null) {
								// A room occupant is linked to its room only once, and an existing
								// parent is kept.
								contact.parent = receipients;
							}

						}
						else if (mappedIndex == AbstractChatSession.MAP_SECONDARY) {
							contact.privateFlag = true;
						}

						message.threadInfo = contact;

						update = new CommandMessage(CommandMessage.TYPE_SEND_MESSAGE, new Object[] {lid, barJid, tmpResource, message, receipients });

					}

				}

				else if (typeval.equals("groupchat")) {

					message.type = SelectionHolder.TYPE_DRAFT;
					message.sender = tmpResource;

					MessageContainer ch = session.source.settings.store.findField(barJid, null, MessageContainer.TYPE_HISTORY);

					// Only rooms that are joined and not left
					if (ch != null && ch.leftRoom == false && ch.edited) {
						// Messages without resource only when the room allows them
						if ((ch.ownNick && isAnonymous) || !isAnonymous) {
							// A message from the room itself, with no resource, is delivered only
							// when ch.ownNick is set. Messages from occupants always pass.
							message.threadInfo = ch;

							if (tmpSubject != null) {
								message.setSubject(App.store.getString((short) 12502) + tmpSubject);
							}

							update = new CommandMessage(CommandMessage.TYPE_RENAME, new Object[] {lid, barJid, tmpResource, message });

						} else {
							message.clear();
						}

					}

				}

			}

			// Normal messages and headlines go to the inbox
			else {

				// As with chats, a known full address is kept as sender.
				if (session.source.settings.countMatches(addressLine) != -1) {
					message.sender = addressLine;
				}

				message.type = SelectionHolder.TYPE_INBOX;

				// In inbox messages with a subject, the subject goes to setSubject and the body text
				// into the body field, as the composer fills them.
				if (tmpSubject != null) {
					message.body = body;
					body = tmpSubject;
				}

				message.setSubject(body);

				StringList receipients = new StringList();
				receipients.add(lid);
				message.recipientList = receipients;

				message.threadInfo = session.source.settings.store.ownerField;
				message.replyTo = tmpResource;

				update = new CommandMessage(CommandMessage.TYPE_RESEND, new Object[] {lid, barJid, tmpResource, message });
			}

			if (update != null) {
				session.save(update);
			}

		}

	}

	/**
	 * Stores a data chunk of the current IBB stream, other data is skipped
	 * @throws Exception 
	 */
	private void handleIbbData() throws Exception {

		String name = super.reader.getAttributeValue((String) null, "sid");
		FileTransferSession file = session.source.getRosterStore();

		// Only chunks for the current, unfinished stream are stored. Chunks for any other sid are
		// skipped.
		if (file.sid != null && file.sid.equals(name) && file.finished != true) {
			// seq must be numeric, or the parse throws and ends reading through the generic
			// handler.
			int seq = Integer.parseInt(super.reader.getAttributeValue((String) null, "seq"));

			file.storeChunk(seq, Base64.decode(readText()));

		} else {
			skipElement();
		}

	}

}
