/*
 * Turns queued CommandMessage requests into XMPP stanzas and writes them through one ExportWriter.
 * processRequest dispatches on the request type, reads the request's positional data array and
 * builds iq, presence and message elements with the helper pairs beginIq/endIq and
 * sendPresence/endPresence, plus the specialised senders further down. The login, full-mode
 * privacy-list and file-send flows write a stanza, park in resume on the handler's own monitor,
 * and go on only if a reply thread's pause leaves currentRequest enabled. currentRequest holds the
 * request being written for the span of one processRequest call, so setPending, isPending and
 * every enabled check act on that request. initialize disables it and wakes the waiter; dispose
 * drops the link, session, writer and lock.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

/**
 * Writes outgoing XMPP stanzas through xmlWriter, one queued request at a time. Some requests
 * block in resume until a reply handler on another thread calls pause, and they give up when
 * setPending(false) or initialize disables the request. While one waits there, others can be
 * written (the reader's own, which it writes before it reads on).
 */
public final class JabberStreamHandler implements Initializable
{
	/**
	 * Only its buffer.outputStream is used: the two request kinds that call xmlWriter.open point
	 * the writer at it.
	 */
	private ProtocolLink link;
  
	/**
	 * Supplies the iq ids, settings, stores and session mode read while writing; dispose nulls it,
	 * so any later request fails on first use.
	 */
	private ImSession session;
	
	// The handler itself, whose lock processRequest holds: a writer waiting in resume lets go of it,
	// so the reader can write its own stanzas meanwhile, and its wake-up comes only once the writer waits.
	private Object lock = this;
	
	/**
	 * Request whose enabled flag the post-resume checks read; null between calls unless a nested
	 * call restores the request that was waiting.
	 */
	private CommandMessage currentRequest;
  
	/**
	 * Read after the file offer's wait: equal to ImSession.ibbNamespace selects in-band data, any
	 * other value selects bytestreams. It must be non-null when that wait ends with the request
	 * still enabled, or equals throws.
	 */
	public String transferMode;
	
	/**
	 * Key into the settings' transfer map naming the streamhost to connect to; null after the
	 * bytestreams wait ends the send without a connection.
	 */
	public String selectedStreamHost;

	/**
	 * Every stanza goes through this writer. It is opened onto the link's stream only by a MODE_ON
	 * login and a RESULT_RETRY registration; every other request writes to whatever the writer is
	 * already open on.
	 */
	public ExportWriter xmlWriter;
	
	/**
	 * True from resume until the next pause; public so other code can see a writer is parked.
	 */
	public boolean waiting = false;

	/**
	 * Set by the HTTP polling session (MobileConnection) while one of its requests is pending or
	 * under way, so the poll timer (ImSession.checkReconnect) does not start another meanwhile.
	 */
	public boolean active = false;
	
	/**
	 * These four strings are the iq type attribute values passed to beginIq.
	 */
	public static String typeSet = "set";

	public static String typeGet = "get";

	public static String typeError = "error";

	public static String typeResult = "result";
  
	/**
	 * Clears enabled before calling pause, so a writer woken from resume sees a disabled request
	 * and returns instead of writing its next stanza.
	 */
	public final void initialize(BackgroundTask2 paramBackgroundTask2)
			throws Exception
	{
		if (this.currentRequest != null)
			this.currentRequest.enabled = false;
		pause("User");
		
		// Then ends the roster store's transfer in gateway mode, with the packet sender as the
		// event receiver.
		this.session.getRosterStore().finishTransfer(this.session.getPacketSender(), false, true,
				this.session.MODE_GATEWAY);
	}

	public JabberStreamHandler(ImSession paramImSession, ProtocolLink paramProtocolLink, ProgressForm paramProgressForm)
	{
		this.link = paramProtocolLink;
		this.session = paramImSession;
		// The progress form is optional; a null form skips both updates around the writer's
		// creation.
		if (paramProgressForm != null)
			paramProgressForm.updateProgress(null);
		this.xmlWriter = new ExportWriter();
		if (paramProgressForm != null)
			paramProgressForm.updateProgress(null);
	}
  
	public final void dispose()
	{
		// After dispose every method that touches session, xmlWriter or lock throws
		// NullPointerException, so no request may be processed afterwards.
		this.link = null;
		this.session = null;
		if (this.xmlWriter != null)
			this.xmlWriter.resetKey();
		this.xmlWriter = null;
		this.lock = null;
	}
  
	/**
	 * Blocks the caller until the pending reply arrives.
	 */
	public final void resume(String requester) throws Exception
	{
		// Light sessions flag the settings as reconnecting for the length of the wait; pause
		// clears the flag again.
		if (this.session.mode == this.session.SESSION_TYPE_LIGHT)
			this.session.settings.setReconnecting(true);
		 
		// Set before blocking so other threads can see that a writer is parked.
		this.waiting = true;
		// Returns once pause notifies the same object; the caller then reads
		// currentRequest.enabled to decide whether to write its next stanza.
		BackgroundTask2.waitOn(this.lock);
	}
	
	/**
	 * Releases a caller blocked in resume.
	 */
	public final void pause(String requester) throws Exception
	{ 
		// Mirrors resume: a light session's reconnecting flag is cleared before the waiter is
		// woken.
		if (this.session.mode == this.session.SESSION_TYPE_LIGHT)
			this.session.settings.setReconnecting(false);

		this.waiting = false;
		// Must be called by a thread other than the one blocked in resume. It takes the
		// processRequest lock, which a writer lets go of only while it waits.
		BackgroundTask2.notifyOn(this.lock);
	}
		
	/**
	 * The reader's name for setPending: a reply ends the wait with the request still enabled (true)
	 * or disabled (false).
	 */
	public final void finish(boolean enabled)
	{
		setPending(enabled);
	}

	/**
	 * The reader's name for pause: releases the writer waiting in resume.
	 */
	public final void setLabel(String requester) throws Exception
	{
		pause(requester);
	}

	public final void setPending(boolean paramBoolean)
	{
		// With no request being written this does nothing, so a late reply cannot affect the next
		// request.
		if (this.currentRequest != null) this.currentRequest.enabled = paramBoolean;
	}
	
	private boolean isPending()
	{
		// False when nothing is being written, which also stops sendIbbData's loop.
		if (this.currentRequest != null) return this.currentRequest.enabled;
		return false;
	}
	
	/**
	 * Writes the stanzas for one queued request.
	 * @param paramCommandMessage	request to process
	 * @param event					progress and status receiver
	 * @throws Exception
	 */
	public final synchronized void processRequest(CommandMessage paramCommandMessage, Event event) 
			throws Exception
	{
		// Called for every request, including the kinds that then write nothing.
		session.scheduleReconnect();
		
		// currentRequest is set only for the duration of this call (restored in finally: a request
		// written while another waits for its reply gives it back), so setPending and isPending
		// act only on the request being written.
		CommandMessage waitingRequest = currentRequest;
		currentRequest = paramCommandMessage;
		
		try 
		{
			// Error reply: data[1..8] fill sendError's arguments in order; data[0] is not read. A
			// non-null data[8] adds a follow-up message to the same recipient.
			if (paramCommandMessage.type == CommandMessage.TYPE_ABORT_RESULT)
			{ 
				sendError(
						(String) paramCommandMessage.data[1], 		// to
						(String) paramCommandMessage.data[2], 		// id
						((Integer) paramCommandMessage.data[3]).intValue(), // error code
						(String) paramCommandMessage.data[4], 		// text
						(String) paramCommandMessage.data[5], 		// error type
						((Integer) paramCommandMessage.data[6]).intValue(), // condition
						(String) paramCommandMessage.data[7], 		// message subject
						(String) paramCommandMessage.data[8]); 		// message body
				
				return;
			}
			
			// This kind writes nothing beyond the scheduleReconnect call above.
			if (paramCommandMessage.type == CommandMessage.TYPE_GROUP_STATE)
			{
				return;
			}
			
			// A normal message to data[1] with body data[3]; the subject is the configured
			// resource, a colon and a localized string. No prefix is passed, so the body is not
			// prefixed.
			if (paramCommandMessage.type == CommandMessage.TYPE_NOTICE) 
			{
				sendMessage(
						(String) paramCommandMessage.data[1], 	//to
						null, 									//thread 
						session.settings.resource + ":" + App.store.getString((short) 12064), //subject 
						(String) paramCommandMessage.data[3], 	//body
						"normal", 								//type
						null);									//prefix
				return;
			}
			
			// Empty jabber:iq:version get addressed to data[0]; the child is closed straight away
			// and the stanza flushed.
			if (paramCommandMessage.type == CommandMessage.TYPE_GROUP_RESULT) 
			{
				/*
				 * jabber:iq:version
				 */
				beginIq(
						JabberStreamHandler.typeGet, 
						null,
						(String) paramCommandMessage.data[0], 
						session.sendJabberIdentifier, 
						"query", 
						"jabber:iq:version");
				
				endIq("query", true);
				return;
			}
			

			// One message per recipient in data[2], each flushed on its own, carrying a
			// jabber:x:roster item for jid data[0] named data[1].
			if (paramCommandMessage.type == CommandMessage.TYPE_GROUP_ERROR) 
			{
				for (int i=0; i < ((String[]) paramCommandMessage.data[2]).length; i++) 
				{
					xmlWriter.startTag(null, "message");
					xmlWriter.attribute(null, "id", session.contactManagement);
					xmlWriter.attribute(null, "to", ((String[])paramCommandMessage.data[2])[i]);
					xmlWriter.startTag(null, "x");
					xmlWriter.attribute(null, "xmlns", "jabber:x:roster");
					xmlWriter.startTag(null, "item");
					xmlWriter.attribute(null, "jid", (String) paramCommandMessage.data[0]);
					xmlWriter.attribute(null, "name", (String) paramCommandMessage.data[1]);
					xmlWriter.endTag(null, "item");
					xmlWriter.endTag(null, "x");
					// With data[0] "a@x" and data[1] "Ann" the body reads "Contact:a@x->Ann".
					xmlWriter.writeEntry(null, "body", "Contact:" + ((String) paramCommandMessage.data[0]) + ("->" + (String) paramCommandMessage.data[1]));
					xmlWriter.endTag(null, "message");
					xmlWriter.flush();
				}
				return;
			}
			
			// Login: data[0] user, data[1] password, data[2] server, data[3] mode (MODE_ON,
			// MODE_OFF or another value). Without pendingRetry, the ON and other branches fall
			// through to the legacy jabber:iq:auth set below.
			if (paramCommandMessage.type == CommandMessage.TYPE_NONE) 
			{
				boolean preAuthRequired = false;
				
				// MODE_ON is the only branch that reopens the writer on the link and waits for the
				// server between steps.
				if (((Integer) paramCommandMessage.data[3]).intValue() == CommandMessage.MODE_ON) 
				{
					// A token login asks for its token before it writes: a refused sign-in leaves the
					// connection unwritten, and the next login opens its stream there.
					String token = session.pendingRetry ? ImSession.fetchAuthToken(
							(String) paramCommandMessage.data[0], 
							(String) paramCommandMessage.data[1]) : null;

					// Opens the writer on the link's output with the session encoding; the stream
					// header below is the first thing written on it.
					xmlWriter.open(link.buffer.outputStream, session.ENCODING);
					
					openStream(
							(String) paramCommandMessage.data[2]);
					
					if (!session.pendingRetry) {
						preAuthRequired = true;
					}
					else {
						
						sendAuth(token);
						
						// Waits for the server's answer to the SASL auth; a disabled request
						// returns here without the second stream or the bind.
						resume("Writer");
						if (!currentRequest.enabled)
							return;
						
						// A fresh stream header is written after the auth reply, and the bind and
						// session iqs follow on it.
						openStream(
								(String) paramCommandMessage.data[2]);
						
						bindResource(
								(String) paramCommandMessage.data[2], 
								session.settings.resource);
					}
				} 
				else 
				{
					// MODE_OFF writes only a stream header, on the stream the writer is already
					// open on.
					if (((Integer) paramCommandMessage.data[3]).intValue() == CommandMessage.MODE_OFF) 
					{
						openStream(
								(String) paramCommandMessage.data[2]);
					}
					else
					{		
						// Any other mode writes auth, new stream, bind and session back to back
						// without waiting and without reopening the writer.
						if (!session.pendingRetry) {
							preAuthRequired = true;
						}
						else {
							
							sendAuth(ImSession.fetchAuthToken(
									(String) paramCommandMessage.data[0], 
									(String) paramCommandMessage.data[1]));
							
							openStream(
									(String) paramCommandMessage.data[2]);
							
							bindResource(
									(String) paramCommandMessage.data[2], 
									session.settings.resource);
						}
					}
				}
					
				// Legacy login: one jabber:iq:auth set holding username, password and resource,
				// sent with the authentication id.
				if (preAuthRequired) 
				{
					beginIq(
							typeSet, 
							null,
							null, 
							session.authenticationKey,
							"query", 
							"jabber:iq:auth");
					
					xmlWriter.writeEntry(
							null, 
							"username", 
							(String) paramCommandMessage.data[0]);
					
					xmlWriter.writeEntry(
							null, 
							"password", 
							(String) paramCommandMessage.data[1]);
					
					xmlWriter.writeEntry(
							null, 
							"resource", 
							session.settings.resource);
					endIq("query", true);
				}
				return;
			}
		
			if (paramCommandMessage.type == CommandMessage.TYPE_AUTH_REQUEST) 
			{
				return;
			}
			
			// Registration: data[3] RESULT_RETRY reopens the writer in UTF-8 and writes a stream
			// header, then the register iq. RESULT_OK writes only a stream header. Any other value
			// writes only the register iq on the current stream.
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_CLOSE) 
			{
				boolean failed = true;
				if (((Integer) paramCommandMessage.data[3]).intValue() == CommandMessage.RESULT_RETRY) 
				{
					xmlWriter.open(link.buffer.outputStream, "UTF-8");
					openStream((String) paramCommandMessage.data[2]);
				}
				else if (((Integer) paramCommandMessage.data[3]).intValue() == CommandMessage.RESULT_OK)
				{
					openStream((String) paramCommandMessage.data[2]);
					failed = false; 
				}
								
				// Still true unless data[3] was RESULT_OK, so both other cases write the username
				// and password register set.
				if (failed) 
				{
					beginIq(
							typeSet, 
							null,
							null, 
							session.registerKey, 
							"query",
							"jabber:iq:register");
				
					xmlWriter.writeEntry(
							null, 
							"username", 
							(String) paramCommandMessage.data[0]);
				
					xmlWriter.writeEntry(
							null, 
							"password", 
							(String) paramCommandMessage.data[1]);
					
					endIq("query", true);
				}
				return;
			}
			
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_DATA)
			{
				// Marks the session initialized, then writes a register remove from data[1] to
				// data[0].
				this.session.initialized = true;
				
				beginIq(
						typeSet, 
						(String) paramCommandMessage.data[1],
						(String) paramCommandMessage.data[0], 
						session.unregisterKey, 
						"query",
						"jabber:iq:register");
				
				xmlWriter.writeSimple("remove");
				endIq("query", true);
				return;
			}
			
			// Password change: a register set to the user's own id carrying username data[0] and
			// the new password data[1].
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_RESULT) 
			{
				this.session.initialized = true;
				beginIq(
						typeSet, 
						null,
						session.getUserId(),
						session.setPasswordKey, 
						"query",
						"jabber:iq:register");
				
				xmlWriter.writeEntry(
						null, 
						"username", 
						(String) paramCommandMessage.data[0]);
				
				xmlWriter.writeEntry(
						null, 
						"password", 
						(String) paramCommandMessage.data[1]);
				
				endIq("query", true);
				return;
			}
			
			// Ends the session: the stream is closed, flushed, and the settings are reset with the
			// boolean in data[0].
			if (paramCommandMessage.type == CommandMessage.TYPE_CONNECT)
			{
				session.initialized = true;
				// A full session closes the stream:stream element the writer has open; other modes
				// write the closing tag bytes straight to the writer's output.
				if (session.mode == ImSession.SESSION_TYPE_FULL)
					xmlWriter.endTag((String)null, "stream:stream");
				else {
					xmlWriter.output.write(new String("</stream:stream>").getBytes());
				}
				xmlWriter.flush();
				
				session.settings.resetSession(event, 
						((Boolean)paramCommandMessage.data[0]).booleanValue());	
				return;
			}
			
			// Chat message to data[1]: the thread is the thread info's jid if set, else its id,
			// and no thread when there is no thread info. The message text goes out as the body,
			// prefixed with the server host.
			if (paramCommandMessage.type == CommandMessage.TYPE_ERROR)
			{
				String thread = null;
				SelectionHolder msg = (SelectionHolder) paramCommandMessage.data[2];
				if (msg.threadInfo != null)
					if (msg.threadInfo.jid == null)
						thread = msg.threadInfo.id;
					else
						thread = msg.threadInfo.jid;

				sendMessage(
						(String)paramCommandMessage.data[1], 
						thread, 
						null, 
						msg.subject, 
						"chat", 
						session.settings.serverHost);
				return;
			}
			
			// Groupchat to data[1] in thread threadInfo.id; this path needs threadInfo non-null.
			// Unread: text is the body, prefixed with the server host. Read: text becomes the
			// subject with no body and no prefix.
			if (paramCommandMessage.type == CommandMessage.TYPE_PRESENCE_CHANGE)
			{
				SelectionHolder msg = (SelectionHolder) paramCommandMessage.data[2];
				if (!msg.read)
				{
					sendMessage(
							(String)paramCommandMessage.data[1], 
							msg.threadInfo.id,
							null, 
							msg.subject, 
							"groupchat", 
							session.settings.serverHost);
				}
				else
				{
					sendMessage(
							(String)paramCommandMessage.data[1], 
							msg.threadInfo.id,
							msg.subject, 
							null, 
							"groupchat", 
							null);
				}
				return;
			}

			// Sends the same normal message to each recipient in data[1], one flushed stanza each,
			// with the server host as prefix.
			if (paramCommandMessage.type == CommandMessage.TYPE_SEND_PRESENCE)
			{
				SelectionHolder msg = (SelectionHolder) paramCommandMessage.data[2];
				String header = msg.subject;
				String body = msg.body;
				// A message with no body sends its subject as the body and no subject: subject
				// "Hi" with body null goes out as body "Hi".
				if (msg.body == null)
				{
					header = null;
					body = msg.subject;
				}
				
				for (int i=0; i < ((String[]) paramCommandMessage.data[1]).length; i++)
					sendMessage(
							((String[]) paramCommandMessage.data[1])[i], 
							null, 
							header, 
							body, 
							"normal", 
							session.settings.serverHost);
				return;
			}
				
			// Presence change: data[2] is the status value, data[3] the status text, data[1] an
			// optional recipient array.
			if (paramCommandMessage.type == CommandMessage.TYPE_DISCONNECT)
			{
				String status = ImSession.toPresenceString(
						((Integer) paramCommandMessage.data[2]).intValue());
				
				String show = null;
				// Invisible goes out as show "invisible" with no status string; every other value
				// goes out as its presence string.
				if (((Integer) paramCommandMessage.data[2]).intValue() == Contact.INVISIBLE) {
					show = "invisible";
					status = null;
				}
				
				// With recipients: directed presence with priority 1 to each, and each is recorded
				// in the session state; only the last call passes true as the fourth argument.
				if ((String[]) paramCommandMessage.data[1] != null)
				{
					String[] to = (String[]) paramCommandMessage.data[1];
					for (int i=0; i < to.length; i++)
					{
						sendPresence(
								to[i], 
								show, 
								status, 
								(String) paramCommandMessage.data[3], 
								1, 
								null,
								true);
						
						session.settings.sessionState.addLine(
								to[i], 
								((Integer)paramCommandMessage.data[2]).intValue(), 
								(String)paramCommandMessage.data[3], 
								i == to.length - 1, 
								null); 
					}
					return;
				}
				
				// Broadcast presence: priority 0 writes no priority element. It is recorded once,
				// then repeated to every joined room with priority 1.
				sendPresence(
						null, 
						show, 
						status, 
						(String) paramCommandMessage.data[3], 
						0, 
						null,
						true);
				
				session.settings.sessionState.addLine(
						null, 
						((Integer)paramCommandMessage.data[2]).intValue(), 
						(String)paramCommandMessage.data[3], 
						true, 
						null); 

				if (((Integer) paramCommandMessage.data[2]).intValue() == Contact.AVAILABLE &&
						  ((Integer) paramCommandMessage.data[2]).intValue() == Contact.INVISIBLE)
				{
					return;
				}
				// The joined-room list is disposed after the loop.
				StringList list = this.session.settings.chatrooms.getJoinedRooms();
				for (int i = 0; i < list.size(); i++) {
					sendPresence(
							list.get(i), 
							show, 
							status, 
							(String) paramCommandMessage.data[3], 
							1, 
							null,
							true);
				}
				list.dispose();
				return;
			}

			// Roster edit for each jid in data[1]: data[3] LEVEL_LOW removes the item, with no
			// name; other levels name it from the parallel array data[2].
			if (paramCommandMessage.type == CommandMessage.TYPE_AUTH_RESULT)
			{
				String subscription = null;
				if (((Integer) paramCommandMessage.data[3]).intValue() == CommandMessage.LEVEL_LOW)
					subscription = "remove";
				
				String[] allowed = (String[]) paramCommandMessage.data[1];
				String name = null;
				for (int i=0; i < allowed.length; i++)
				{
					if (((Integer) paramCommandMessage.data[3]).intValue() != CommandMessage.LEVEL_LOW) {
						name = ((String[]) paramCommandMessage.data[2])[i];
					}
					else {
						name = null;
					}
					
					beginIq(
							typeSet, 
							null,
							null, 
							session.contactManagement, 
							"query",
							"jabber:iq:roster");
				
					xmlWriter.startTag(null, "item");
					xmlWriter.attribute(null, "jid", allowed[i]);
					xmlWriter.attribute(null, "name", name);
					// LEVEL_HIGH writes no subscription attribute. LEVEL_LOW writes "remove";
					// other levels pass the null subscription through to the writer.
					if (((Integer) paramCommandMessage.data[3]).intValue() != CommandMessage.LEVEL_HIGH) {
						xmlWriter.attribute(null, "subscription", subscription);
					}
					xmlWriter.endTag(null, "item");
					endIq("query", true);
					
					// LEVEL_MEDIUM also asks the contact for a subscription right after each
					// roster set.
					if (((Integer) paramCommandMessage.data[3]).intValue() == CommandMessage.LEVEL_MEDIUM) {
						sendPresence(
								allowed[i], 
								"subscribe", 
								null, 
								null, 
								0, 
								null, 
								true);
					}
				}
				
				return;
			}
			
			// Version reply: an iq result to data[1] that reuses the incoming id data[2], with
			// name, version and the platform system property.
			if (paramCommandMessage.type == CommandMessage.TYPE_LOAD_STATE) 
			{
				beginIq(
						typeResult, 
						null, 
						(String) paramCommandMessage.data[1], 
						(String) paramCommandMessage.data[2],
						"query", 
						"jabber:iq:version");
				
				xmlWriter.writeEntry(
						null, 
						"name", 
						App.appName);
				
				xmlWriter.writeEntry(
						null, 
						"version", 
						((AppEnvironment) App.instance).getVersion());
				
				xmlWriter.writeEntry(
						null, 
						"os", 
						System.getProperty("microedition.platform"));

				endIq("query", true);
				return;
			}
			
			// For each jid in data[1]: true in data[2] sends subscribe; false sends unsubscribe
			// and then unsubscribed, cancelling both directions.
			if (paramCommandMessage.type == CommandMessage.TYPE_PING) 
			{
				for (int i=0; i < ((String[]) paramCommandMessage.data[1]).length; i++) 
				{
					if (((Boolean) paramCommandMessage.data[2]).booleanValue()) {
						sendPresence(
								((String[]) paramCommandMessage.data[1])[i], 
								"subscribe", 
								null, 
								null, 
								0, 
								null, 
								true);
					}
					else 
					{
						sendPresence(
								((String[]) paramCommandMessage.data[1])[i], 
								"unsubscribe", 
								null, 
								null, 
								0, 
								null, 
								true);
					
						sendPresence(
								((String[]) paramCommandMessage.data[1])[i], 
								"unsubscribed", 
								null, 
								null, 
								0, 
								null, 
								true);
					}
				}
				
				return;
			}
			
			if (paramCommandMessage.type == CommandMessage.TYPE_ADD_RESULT) 
			{
				// Answer to a subscription request from data[1]: refusal sends unsubscribed and
				// stops. Acceptance sends subscribed and, when data[3] is true, a subscribe back.
				if (!((Boolean) paramCommandMessage.data[2]).booleanValue()) 
				{
					sendPresence(
							(String) paramCommandMessage.data[1], 
							"unsubscribed", 
							null, 
							null, 
							0, 
							null, 
							true);
					
					return;
				}
				
				sendPresence(
						(String) paramCommandMessage.data[1], 
						"subscribed", 
						null, 
						null, 
						0, 
						null, 
						true);
				
				
				if (((Boolean) paramCommandMessage.data[3]).booleanValue()) {
					sendPresence(
							(String) paramCommandMessage.data[1], 
							"subscribe",
							null, 
							null, 
							0, 
							null, 
							true);
				}
				return;
			}
			
			// Roster fetch: an empty jabber:iq:roster get with the on-connect id.
			if (paramCommandMessage.type == CommandMessage.TYPE_ROSTER_REQUEST) 
			{
				beginIq(
						typeGet, 
						null, 
						null, 
						session.rosterOnConnectKey,
						"query", 
						"jabber:iq:roster");
				
				endIq("query", true);
				return;
			}
			
			// disco#items get to data[1] with id data[3]. When data[2] is true and a file transfer
			// address is configured, a bytestreams query to that address follows.
			if (paramCommandMessage.type == CommandMessage.TYPE_TRANSFER_STATE) 
			{
				beginIq(	
						typeGet, 
						null, 
						(String)paramCommandMessage.data[1],
						(String)paramCommandMessage.data[3], 
						"query",
						"http://jabber.org/protocol/disco#items");
				
				endIq("query", true);
				
				if (!((Boolean) paramCommandMessage.data[2]).booleanValue()) {
					return;
				}
				
				String jid = XmppAccount.getFileTransferUrl();
				if (jid == null) {
					return;
				}
				
				beginIq(
						typeGet, 
						null, 
						jid, 
						session.infoUserDefinedProxyService,
						"query", 
						"http://jabber.org/protocol/bytestreams");
				
				endIq("query", true);
				return;
			}
			
			// One disco#info get per jid in the StringList data[2], all with the same id data[1].
			if (paramCommandMessage.type == CommandMessage.TYPE_LIST_RESULT) 
			{
				for (int i = 0; i < ((StringList) paramCommandMessage.data[2]).size(); i++) {

					beginIq(
							typeGet, 
							null, 
							((StringList) paramCommandMessage.data[2]).get(i), 
							(String)paramCommandMessage.data[1], 
							"query",
							"http://jabber.org/protocol/disco#info");
					
					endIq("query", true);
				}
				return;
			}
			
			// Bytestreams query to data[1], asking that host for its proxy details.
			if (paramCommandMessage.type == CommandMessage.TYPE_SUBSCRIBE_RESULT)
			{
				beginIq(
						typeGet, 
						null,
						(String) paramCommandMessage.data[1], 
						session.infoProxyService, 
						"query",
						"http://jabber.org/protocol/bytestreams");
				
				endIq("query", true);
				return;
			}
				
			// Room join: data[1] room, data[0] nickname, data[2] password, data[3] history size.
			// When data[7] is true, state 0 first asks the room for disco#info.
			if (paramCommandMessage.type == CommandMessage.TYPE_ROSTER_RESULT)
			{
				if (((Boolean) paramCommandMessage.data[7]).booleanValue()) 
				{
					// On the first pass only the disco#info query is written, and the request is
					// parked in the contact store's document; nothing is joined yet.
					if (paramCommandMessage.state == 0)
					{ 					
						beginIq(
								typeGet, 
								null, 
								(String) paramCommandMessage.data[1], 
								session.checkChatroom, 
								"query", 
								"http://jabber.org/protocol/disco#info");
						
						endIq("query", true);

						session.getContactStore().document = paramCommandMessage;
						return;
					}
					else
					{
						// Presence to "room/nick", e.g. "room@conf/me", left open so the muc x
						// element with history and password can go inside before endPresence
						// closes it.
						sendPresence(
							(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[0], 
							null, 
							null, 
							null, 
							0, 
							session.joinChatroom, 
							false);
					
						xmlWriter.startTag(null, "x");
						xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/muc");
						xmlWriter.writeFile(
								null, 
								"history",
								null, 
								"maxstanzas", 
								Integer.toString(((Integer) paramCommandMessage.data[3]).intValue()));
						
						xmlWriter.writeEntry(null, "password", (String) paramCommandMessage.data[2]);
						xmlWriter.endTag(null, "x");
						this.endPresence(true);
						return;
					}
				}
				
				// Same join as above for requests with data[7] false: the presence is left open
				// for the muc child and closed by endPresence.
				sendPresence(
						(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[0], 
						null, 
						null, 
						null, 
						0, 
						session.joinChatroom, 
						false);
				
				xmlWriter.startTag(null, "x");
				xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/muc");
				xmlWriter.writeFile(
						null, 
						"history",
						null, 
						"maxstanzas", 
						Integer.toString(((Integer) paramCommandMessage.data[3]).intValue()));
				
				xmlWriter.writeEntry(null, "password", (String) paramCommandMessage.data[2]);
				xmlWriter.endTag(null, "x");
				
				this.endPresence(true);
				return;	
			}
				
			if (paramCommandMessage.type == CommandMessage.TYPE_GROUP_REMOVE) 
			{
				String status = null;
				String show = null;
				// The show element carries the presence string of the chat status unless it is
				// invisible; the status element carries the display name.
				if (session.settings.chatId != Contact.INVISIBLE)
					status = ImSession.toPresenceString(session.settings.chatId);
				
				show = session.settings.displayName;
				// The presence is left open with nothing added and closed by endPresence right
				// after, so the output matches a closed presence.
				sendPresence(
						(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[0], 
						null, 
						status, 
						show, 
						0, 
						session.joinChatroom,
						false);
				
				this.endPresence(true);
				return;
			}

			// Same show and status as the case above, but sent with the temporary-room creation id
			// and closed in one call.
			if (paramCommandMessage.type == CommandMessage.TYPE_GROUP_OP) 
			{
				String status = null;
				String show = null;
				if (session.settings.chatId != Contact.INVISIBLE)
					status = ImSession.toPresenceString(session.settings.chatId);
				
				show = session.settings.displayName;
				sendPresence(
						(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[0], 
						null, 
						status, 
						show, 
						0, 
						session.createTemporaryChatroom,
						true);
				return;
			}
			
			// Unavailable presence to "room/nick" with the temporary-room deletion id.
			if (paramCommandMessage.type == CommandMessage.TYPE_GROUP_DONE)
			{
				sendPresence(
						(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[0], 
						"unavailable", 
						null, 
						null, 
						0, 
						session.deleteTemporaryChatroom, 
						true);
				return;
			}
			
			// Leaves a room with unavailable presence; when data[3] is true, the local status is
			// also updated and the room is removed from the settings.
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_OPEN) 
			{
				sendPresence(
						(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[0], 
						"unavailable", 
						null, 
						null, 
						0, 
						null, 
						true);
				if (((Boolean) paramCommandMessage.data[3]).booleanValue()) 
				{
					session.settings.updateContactStatus(
							XmppAccount.NOTICE_ERROR, 
							null, 
							null, 
							event, 
							(String) paramCommandMessage.data[1], 
							false, 
							null, 
							null, 
							false);
				
					session.settings.chatrooms.removeRoom(
							(String) paramCommandMessage.data[1], 
							false, 
							event);
				}
				return;
			}
					
			// Publishes the user's vcard from the FormState in data[1]; the settings' recordIndex
			// selects which value goes into JABBERID.
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_ERROR)
			{
				sendVCard(
						(FormState) paramCommandMessage.data[1], 
						session.settings.recordIndex);
				return;
			}
			
			// Fetches the user's own vcard: no to attribute, profile-import id.
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_STATE)
			{
				beginIq(
						typeGet, 
						null, 
						null, 
						session.vcardProfileImport,
						"vCard", 
						"vcard-temp");
				
				endIq("vCard", true);
				return;
			}
			
			// One vcard get per jid in data[1], all with the profile-search id.
			if (paramCommandMessage.type == CommandMessage.TYPE_SESSION_CHANGE)
			{
				for (int i=0; i < ((String[]) paramCommandMessage.data[1]).length; i++) {
					beginIq(
							typeGet, 
							null,
							((String[]) paramCommandMessage.data[1])[i], 
							session.vcardProfileSearch,
							"vCard", 
							"vcard-temp");
					
					endIq("vCard", true);
				}
				return;
			}
			
			// File send: SI offer, wait, then either in-band data or a bytestreams proxy
			// connection. data[0] from, data[1] recipients, data[2] file name, data[3] mime type,
			// data[4] size, data[5] bytes, data[6] screen index.
			if (paramCommandMessage.type == CommandMessage.TYPE_CANCEL) 
			{
			  session.reconnecting = true;
			  
			  // The screen's displayable is loaded up front; the bytestreams path hands it to the
			  // presence store's progress screen and connection.
			  short index = ((Short) paramCommandMessage.data[6]).shortValue();
			  Page data = Navigator.loadScreen(index);
			  Displayable displayable = data.getDisplayable();
			  
			  ServiceList store = this.session.settings.getStore();
			  
			  // The handler becomes the event's scheduler and the event cancellable while the
			  // offer is pending; the finally block below resets both.
			  event.scheduler = this;
			  event.setCancelable(true);
			  session.setPresenceFilter(ImSession.activeTypes, 
			  		ImSession.defaultTypes);
			    
			  // The waits below check enabled, so it starts true for this request.
			  currentRequest.enabled = true;
			  event.setProgressVisible(false);
			    
			  // Only the first recipient in data[1] is used.
			  String to = ((String[]) paramCommandMessage.data[1])[0];
			  
			  try 
			  {  
			    // In-band data is offered when the settings' active flag is set; bytestreams only
			    // when the transfer map has entries.
			    boolean hasIbbSupport = session.settings.active;
			    boolean hasSbbSupport = session.settings.getTransferMap() != 
			    	null && !session.settings.getTransferMap().isEmpty();
			    
			    Contact contact;
			    String resource;
			    // A known contact keeps the jid and uses its display name as resource; otherwise
			    // the jid is split, e.g. "bob@x/phone" gives resource "phone" and jid "bob@x".
			    if ((contact = store.findEntry(to)) != null)
			      resource = contact.displayName;
			    else {
			      resource = ImSession.getResource(to);
			      to = ImSession.stripResource(to);
			    }

			    // A missing resource becomes "?" so the full jids built from it are never
			    // "to/null".
			    if (resource == null) {
			      resource = "?";
			    }
			    // Psi clients are not offered IBB
			    if (resource.toLowerCase().equals("psi"))	
			      hasIbbSupport = false;
			    
			    // Builds the method label for the status line: both give "IBB/SBB", bytestreams
			    // only "SBB", neither an empty string.
			    String s = "";
			    if (hasIbbSupport)
			      s = s + "IBB";
			    
			    if (hasSbbSupport) 
			    {
			      if (s.length() != 0)
			    	  s = s + "/";
			      
			      s = s + "SBB";
			    }
			    
			    event.showMessage(App.store.getString((short) 12373) + to + " (" + s + ")", -1);

			    // Stream id shared by the offer, the open or streamhost query, every data block
			    // and the close.
			    String sid = ImSession.sidBbPrefix + session.settings.nextTransferId();
			    sendFileOffer(
			    		(String) paramCommandMessage.data[0], 
			    		to, 
			    		resource, 
			    		(String) paramCommandMessage.data[2], 
			    		(String) paramCommandMessage.data[3], 
			    		((Integer) paramCommandMessage.data[4]).intValue(), 
			    		hasIbbSupport, 
			    		hasSbbSupport, 
			    		sid);
			    
			    // Waits for the answer to the SI offer; the reply thread sets transferMode before
			    // waking this thread.
			    resume("Writer");
			    
			    // On refusal the packet sender is marked running and the finally block cleans up.
			    if (!currentRequest.enabled) {
			    	this.session.getPacketSender().running = true;
			    }
			    else {
			    	
			      event.showMessage(App.store.getString((short) 12374) + to, -1);
			      String str2;

			      // In-band path: record the transfer, open an ibb session, wait, stream the
			      // blocks, close, then finish the transfer in direct mode.
			      if (this.transferMode.equals(ImSession.ibbNamespace)) {
			    	  
			        this.session.getRosterStore().setTransferParams(false, to, null, 
			        		(String) paramCommandMessage.data[2], 
			        		(String) paramCommandMessage.data[3], 
			        		((Integer) paramCommandMessage.data[4]).intValue());
			        
			        beginIq(
			        		typeSet, 
			        		(String) paramCommandMessage.data[0], 
			        		to + "/" + resource, 
			        		session.openIbb, 
			        		"open",
			        		"http://jabber.org/protocol/ibb");

			        // The open element carries the sid and ImSession.BUFFER_SIZE as its block
			        // size; sendIbbData splits the data in blocks of that same size.
			        this.xmlWriter.attribute(null, "sid", sid);
			        this.xmlWriter.attribute(null, "block-size", Integer.toString(ImSession.BUFFER_SIZE));
			        endIq("open", true);
			        
			        // Waits for the peer to accept the ibb open before any data is sent.
			        resume("Writer");
			        if (!currentRequest.enabled)
			          return;
			        
			        event.setProgressVisible(true);
			        // The shown rate uses integer division: a buffer of 4096 shows 4, and anything
			        // under 1024 shows 0.
			        event.showMessage(App.store.getString((short) 12376) + to + 
			        		" [DR:" + ImSession.BUFFER_SIZE / 1024 + "Ko]", -1);
			        
			        // Returns early if the request is disabled mid-transfer; the close below is
			        // still written.
			        sendIbbData(
			        		(String) paramCommandMessage.data[0], 
			        		to, 
			        		resource, 
			        		ImSession.BUFFER_SIZE, 
			        		(byte[]) paramCommandMessage.data[5], 
			        		event, 
			        		this, 
			        		sid);
			        
			        // Once the data is out, the send can no longer be cancelled from the event.
			        event.scheduler = null;
			        event.setCancelable(false);
			        event.setProgressVisible(false);
			        event.showMessage(App.store.getString((short) 12377) + to, -1);
			        
			        beginIq(
			        		typeSet, 
			        		(String) paramCommandMessage.data[0], 
			        		resource == null ? to : to + "/" + resource, 
			        		session.closeIbb, 
			        		"close",
			        		"http://jabber.org/protocol/ibb"); 
			            
			        this.xmlWriter.attribute(null, "sid", sid);
			        
			        endIq("close", true);
			        
			        // A request disabled during the transfer skips finishTransfer.
			        if (!currentRequest.enabled)
			        	return;
			        
			        this.session.getRosterStore().finishTransfer(event, false, true, this.session.MODE_DIRECT);
			        return;
			      }
			      else {
			    	  
			        // Bytestreams path: offer streamhosts from our full jid, wait for the peer's
			        // choice, then connect through the chosen host with the presence store.
			        str2 = session.settings.getJidWithResource(true);
			        String recipient = to + "/" + resource;
			      
			        beginIq(
			    		typeSet, 
			    		str2, 
			    		to + "/" + resource, 
			    		session.initiateSbs, 
			    		"query", 
			    		"http://jabber.org/protocol/bytestreams");
			      
			        this.xmlWriter.attribute(null, "sid", sid);
			        
			        // The map's values must be ConnectionInfo; the cast below assumes it.
			        Enumeration enumeration = session.settings.getTransferMap().elements();
			        
			        // one streamhost element per usable streamhost
			        while (enumeration.hasMoreElements()) {
			          
			          ConnectionInfo info;
			          
			          // Only entries whose usesNonDefaultPort returns true are offered; the port
			          // attribute is left out when it is -1.
			          if ((info = (ConnectionInfo) enumeration.nextElement()).usesNonDefaultPort()) {
			        	  
			            this.xmlWriter.startTag(null, "streamhost");
			            this.xmlWriter.attribute(null, "jid", info.host);
			            this.xmlWriter.attribute(null, "host", info.name);
			            
			            if (info.port != -1) {
			              this.xmlWriter.attribute(null, "port", Integer.toString(info.port));
			            }
			            this.xmlWriter.attribute(null, "zeroconf", info.path);
			            this.xmlWriter.endTag(null, "streamhost");
			          }
			        }
			        
			        endIq("query", true);
			        
			        // Ends the send when the request was disabled or no streamhost was chosen.
			        resume("writer");
			        if (!currentRequest.enabled || selectedStreamHost == null)
			          return;
			        
					// Looks up the chosen streamhost's details by the jid the peer picked.
					ConnectionInfo connectionInfo = (ConnectionInfo) session.settings.getTransferMap().get(this.selectedStreamHost);
					
			        event.scheduler = null;
			        
			        // The scheduler is cleared before the connection starts, and the progress
			        // screen is shown on the loaded displayable.
			        session.getPresenceStore().showProgressScreen(event, displayable, to);
			        
			        session.getPresenceStore().startConnection(
			        		connectionInfo.host, 
			        		connectionInfo.name, 
			        		connectionInfo.port, 
			        		null, 
			        		null, 
			        		false, 
			        		3, 
			        		null, 
			        		sid, 
			        		str2, 
			        		recipient, 
			        		(byte[]) paramCommandMessage.data[5], 
			        		(String) paramCommandMessage.data[2], 
			        		(String) paramCommandMessage.data[3], 
			        		((Integer) paramCommandMessage.data[4]).intValue(), 
			        		displayable);
			        
			        // The presence store is started only if it is not already running, so repeated
			        // sends reuse it.
			        if (!this.session.getPresenceStore().started)
			          this.session.getPresenceStore().start();
			        
			        return;
			      }
			    }
			  }
			  finally {
				  	
				  	// Runs on every exit from the send, returns included. It clears the filter and
				  	// the reconnecting flag, and pause resets the waiting flag. Any exception here
				  	// is swallowed, so an exception from the send itself still propagates.
				  	try 
	                {
	                	this.session.clearPresenceFilter();
	                	this.session.reconnecting = false;
	                	pause("writer");
	                	event.scheduler = null;
	                	event.setCancelable(true);
	                }
	                catch (Exception localException) {}
			  }
			  return;
			}
			
			// Accepts an SI offer: from data[0] to data[1], iq id data[2], stream id data[3],
			// chosen method data[7].
			if (paramCommandMessage.type == CommandMessage.TYPE_FILE_OFFER_RESULT)
			{
				String from = (String) paramCommandMessage.data[0];
				String to = (String) paramCommandMessage.data[1];
				int streamMethod = ((Integer) paramCommandMessage.data[6]).intValue();
				
				sendSiAccept(from, to, (String) paramCommandMessage.data[2], (String) paramCommandMessage.data[3], (String) paramCommandMessage.data[7]);
				return;
			}
			
			// Empty iq result answering data[2]; the null child makes endIq close only the iq.
			if (paramCommandMessage.type == CommandMessage.TYPE_FILE_CANCEL_RESULT)
			{
				beginIq(
						typeResult, 
						(String) paramCommandMessage.data[0], 
						(String) paramCommandMessage.data[1], 
						(String) paramCommandMessage.data[2], 
						null, 
						null);
				
				endIq(null, true);
				return;
			}
			
			// Closes an in-band stream: ibb close from data[0] to data[1] with sid data[2].
			if (paramCommandMessage.type == CommandMessage.TYPE_TRANSFER_DONE) {
				beginIq(
						typeSet, 
						(String) paramCommandMessage.data[0],
						(String) paramCommandMessage.data[1], 
						session.closeIbb, 
						"close", 
						"http://jabber.org/protocol/ibb"); 
				
				xmlWriter.attribute(
						null, 
						"sid", 
						(String) paramCommandMessage.data[2]);
				
				endIq("close", true);
				return;
			}
			
			// disco#info reply: id data[1], to data[2]. It lists a mobile client identity and the
			// supported features.
			if (paramCommandMessage.type == CommandMessage.TYPE_REQUEST_RESULT)
			{
				beginIq(
						typeResult, 
						null, 
						(String) paramCommandMessage.data[2], 
						(String) paramCommandMessage.data[1], "query", 
						"http://jabber.org/protocol/disco#info");
				
				xmlWriter.startTag(null, "identity");
				xmlWriter.attribute(null, "category", "client");
				xmlWriter.attribute(null, "type", "mobile");
				xmlWriter.writeEntry(null, "name", App.appName);
				xmlWriter.endTag(null, "identity");
				xmlWriter.writeFile(
						null, 
						"feature", 
						null, 
						"var", 
						"http://jabber.org/protocol/si");
				
				xmlWriter.writeFile(
						null, 
						"feature", 
						null, 
						"var", 
						"http://jabber.org/protocol/si/profile/file-transfer");
				
				// In-band data and bytestreams are advertised only when enabled, matching the
				// methods offered in file sends.
				if (session.settings.active) {
					xmlWriter.writeFile(
							null, 
							"feature", 
							null, 
							"var", 
							"http://jabber.org/protocol/ibb");
				}
				if (XmppAccount.isFileTransferEnabled()) {
					xmlWriter.writeFile(
							null, 
							"feature", 
							null, 
							"var", 
							"http://jabber.org/protocol/bytestreams");
				}
				xmlWriter.writeFile(
						null, 
						"feature", 
						null, 
						"var", 
						"http://jabber.org/protocol/muc");
				
				xmlWriter.writeFile(
						null, 
						"feature", 
						null, 
						"var", 
						"http://jabber.org/protocol/disco#items");
				
				endIq("query", true);
				return;
			}
			
			// A single space written and flushed as whitespace between stanzas.
			if (paramCommandMessage.type == CommandMessage.TYPE_TRANSFER_FAIL) 
			{
				xmlWriter.text(" ");
				xmlWriter.flush();
				return;
			}
			
			// One muc admin iq to room data[2] with id adminChatroom, removing each occupant in
			// data[1].
			if (paramCommandMessage.type == CommandMessage.TYPE_ROOM_KICK) 
			{
				beginIq(
						typeSet, 
						null, 
						(String) paramCommandMessage.data[2], 
						session.adminChatroom, 
						"query", 
						session.mucAdminNamespace);
				
				// The nick is the resource part of each full jid; every item carries role "none"
				// and the reason data[4].
				for (int i=0; i < ((String[]) paramCommandMessage.data[1]).length; i++) 
				{
					xmlWriter.startTag(null, "item");
					xmlWriter.attribute(null, "nick", ImSession.getResource(((String[]) paramCommandMessage.data[1])[i]));
					xmlWriter.attribute(null, "role", "none");
					xmlWriter.writeEntry(null, "reason", (String) paramCommandMessage.data[4]);
					xmlWriter.endTag(null, "item");
				}
				 
				endIq("query", true);
				xmlWriter.flush();
				return;
			}

			// One mediated invitation message per invitee in data[1], sent to room data[2]; the
			// password data[3] is included only when present.
			if (paramCommandMessage.type == CommandMessage.TYPE_TRANSFER_PROGRESS) 
			{
				for (int i=0; i < ((String[]) paramCommandMessage.data[1]).length; i++) 
				{
					xmlWriter.startTag(null, "message");
					xmlWriter.attribute(
							null, 
							"to", 
							(String) paramCommandMessage.data[2]);

					xmlWriter.startTag(null, "x");
					xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/muc#user");
					xmlWriter.startTag(null, "invite");
					xmlWriter.attribute(null, "to", ((String[]) paramCommandMessage.data[1])[i]);
					xmlWriter.writeEntry(null, "reason", "Chatroom invitation");
					xmlWriter.endTag(null, "invite");
					if (paramCommandMessage.data[3] != null) {
						xmlWriter.writeEntry(null, "password", (String) paramCommandMessage.data[3]);
					}
					xmlWriter.endTag(null, "x");
					xmlWriter.endTag(null, "message");
					xmlWriter.flush();
				}
				return;
			}

			// Asks data[1] for its registration form; data[2] chooses between the two ids so the
			// reply can be routed.
			if (paramCommandMessage.type == CommandMessage.TYPE_STATUS)
			{
				if (((Boolean) paramCommandMessage.data[2]).booleanValue()) {
					beginIq(
							typeGet, 
							null, 
							(String) paramCommandMessage.data[1], 
							session.registerInfoOc, 
							"query", 
							"jabber:iq:register");
				}
				else {
					beginIq(
							typeGet, 
							null, 
							(String) paramCommandMessage.data[1], 
							session.registerInfoMan, 
							"query", 
							"jabber:iq:register");
				}
				
				endIq("query", true);
				
				return;
			}

			// Gateway registration set to data[1] with username data[2], password data[4] and key
			// data[3].
			if (paramCommandMessage.type == CommandMessage.TYPE_CONTACT_RESULT)
			{
				beginIq(
						typeSet, 
						null, 
						(String) paramCommandMessage.data[1], 
						session.gatewayRegisterKey, 
						"query", 
						"jabber:iq:register");
				
				xmlWriter.writeEntry(
						null, 
						"username", 
						(String) paramCommandMessage.data[2]);
				
				xmlWriter.writeEntry(
						null, 
						"password", 
						(String) paramCommandMessage.data[4]);
				
				xmlWriter.writeEntry(
						null, 
						"key", 
						(String) paramCommandMessage.data[3]);
				
				endIq("query", true);
				return;
			}
			
			// Unregisters from gateway data[1], then removes it from the roster.
			if (paramCommandMessage.type == CommandMessage.TYPE_GATEWAY_UNREGISTER)
			{
				beginIq(
						typeSet, 
						null, 
						(String) paramCommandMessage.data[1], 
						session.gatewayUnregisterKey1, 
						"query",
						"jabber:iq:register");
				
				xmlWriter.writeSimple("remove");
				// Not flushed: the remove iq goes out together with the roster iq's flush below.
				endIq("query", false);
				beginIq(
						typeSet, 
						null, 
						null, 
						session.gatewayUnregisterKey2, 
						"query", 
						"jabber:iq:roster");
				
				xmlWriter.startTag(null, "item");
				// The roster item's jid is data[1], or "data[1]/data[2]" when data[2] is set.
				xmlWriter.attribute(
						null, 
						"jid", 
						paramCommandMessage.data[2] == null ? (String) paramCommandMessage.data[1] : 
							(String) paramCommandMessage.data[1] + "/" + (String) paramCommandMessage.data[2]);
				
				xmlWriter.attribute(null, "subscription", "remove");
				xmlWriter.endTag(null, "item");
				endIq("query", true);
				return;
			}
				
			// Any request type not handled above writes nothing.
			if (paramCommandMessage.type != CommandMessage.TYPE_SHOW_INFO)
				return;

			// Privacy list update, list name data[5], jids data[1]: reset the list, write the deny
			// items, then make it active (data[6] true) or the default. Outside full sessions all
			// of it is written without waiting.
			if (this.session.mode != this.session.SESSION_TYPE_FULL)
			{
				// The request is parked in the contact store's document before the first privacy
				// iq is written.
				this.session.getContactStore().document = paramCommandMessage;
				beginIq(
						typeSet, 
						null, 
						null, 
						session.resetBlacklist,
						"query", 
						"jabber:iq:privacy");
				
				xmlWriter.writeFile(null, "list", null, "name", (String) paramCommandMessage.data[5]);
				endIq("query", true);
				// An empty jid array stops after the reset, and no active or default iq is
				// written.
				if (((String[]) paramCommandMessage.data[1]).length == 0)
					return;
				sendPrivacyList((String[]) paramCommandMessage.data[1], (String) paramCommandMessage.data[5]);
				
				if (((Boolean) paramCommandMessage.data[6]).booleanValue())
				{
					beginIq(
							typeSet, 
							null, 
							null, 
							session.setBlacklistActive, 
							"query", 
							"jabber:iq:privacy");
					
					xmlWriter.writeFile(null, "active", null, "name", (String) paramCommandMessage.data[5]);
					endIq("query", true);
					return;
				}
				beginIq(
						typeSet, 
						null, 
						null, 
						this.session.setBlacklistDefault, 
						"query", 
						"jabber:iq:privacy");
				
				xmlWriter.writeFile(null, "default", null, "name", (String) paramCommandMessage.data[5]);
				endIq("query", true);
				return;
			}

			// Full session: the same steps, but each one waits for the server's reply and stops if
			// the request was disabled.
			this.session.getContactStore().document = paramCommandMessage;
			beginIq(
					typeSet, 
					null, 
					null, 
					this.session.resetBlacklist, 
					"query", 
					"jabber:iq:privacy");
			
			xmlWriter.writeFile(null, "list", null, "name", (String) paramCommandMessage.data[5]);
			endIq("query", true);
			resume("Writer");
			if (!this.currentRequest.enabled)
				return;
			
			// An empty jid array stops after the reset's reply.
			if (((String[]) paramCommandMessage.data[1]).length == 0) {
				return;
			}
			
			sendPrivacyList(
					(String[]) paramCommandMessage.data[1], 
					(String) paramCommandMessage.data[5]);
			
			resume("Writer");
			// A disabled request after the list's reply writes nothing more and falls to the
			// finally block.
			if (this.currentRequest.enabled)
			{
				if (((Boolean) paramCommandMessage.data[6]).booleanValue())
				{
					beginIq(
							typeSet, 
							null, 
							null, 
							session.setBlacklistActive, 
							"query", 
							"jabber:iq:privacy");
					
					xmlWriter.writeFile(null, "active", null, "name", (String) paramCommandMessage.data[5]);
					endIq("query", true);
					return;
				}

				beginIq(
						typeSet, 
						null, 
						null, 
						session.setBlacklistDefault, 
						"query", 
						"jabber:iq:privacy");
				
				xmlWriter.writeFile(null, "default", null, "name", (String) paramCommandMessage.data[5]);
				endIq("query", true);

				return;
			}
		}
		finally {
			// Clears the request on every exit (or gives back the one waiting), so a later
			// setPending has no effect once writing has ended.
			this.currentRequest = waitingRequest;
		}
	}
	
	/**
	 * Opens an iq stanza and, if a child element is given, opens it too.
	 * @param paramString1	type
	 * @param paramString2	from
	 * @param paramString3	to
	 * @param paramString4	id
	 * @param paramString5	child element or null
	 * @param paramString6	namespace of the child element
	 * @throws IOException
	 */
	public final void beginIq(String paramString1, String paramString2, 
			String paramString3, String paramString4, String paramString5,
			String paramString6) throws IOException
	{
			// Attributes go out in the order type, id, to, from. The iq and its child are left
			// open for the caller to fill, and must be closed by endIq with the same child name.
			this.xmlWriter.startTag(null, "iq");
	    	this.xmlWriter.attribute(null, "type", paramString1);
	    	this.xmlWriter.attribute(null, "id", paramString4);
	    	this.xmlWriter.attribute(null, "to", paramString3);
	    	this.xmlWriter.attribute(null, "from", paramString2);
	    		  
	    	// With a null child the iq stays open with no child, and endIq must then be called
	    	// with null so it closes only the iq.
	    	if (paramString5 != null) 
	    	{
	          this.xmlWriter.startTag(null, paramString5);
	          this.xmlWriter.attribute(null, "xmlns", paramString6);
	    	}
	}
  
	public final void endIq(String paramString, boolean paramBoolean)
			throws IOException
	{
		if (paramString != null)
			this.xmlWriter.endTag(null, paramString);
		this.xmlWriter.endTag(null, "iq");

		// Passing false holds the stanza in the writer until a later flush, which lets two iqs go
		// out together.
		if (paramBoolean)
			this.xmlWriter.flush();
	}

	private void sendPresence(String paramString1, String paramString2,
			String paramString3, String paramString4, int paramInt,
			String paramString5, boolean paramBoolean) throws IOException
	{
		this.xmlWriter.startTag(null, "presence");
		// The presence start tag carries type, to and id; show and status are written as child
		// elements.
		this.xmlWriter.attribute(null, "type", paramString2);
		this.xmlWriter.attribute(null, "to", paramString1);
		this.xmlWriter.attribute(null, "id", paramString5);
		this.xmlWriter.writeEntry(null, "show", paramString3);
		this.xmlWriter.writeEntry(null, "status", paramString4);
		// Priority 0 writes no priority element, so callers pass 0 for presences that should carry
		// none.
		if (paramInt != 0)
			this.xmlWriter.writeEntry(null, "priority", Integer.toString(paramInt));
		// With false the presence stays open for children such as the muc x element, and the
		// caller must close it with endPresence.
		if (paramBoolean)
		{
			this.xmlWriter.endTag(null, "presence");
			this.xmlWriter.flush();
		}
	}
	
	private void endPresence(boolean paramBoolean) throws IOException
	{
		this.xmlWriter.endTag(null, "presence");
		if (paramBoolean)
			this.xmlWriter.flush();
	}
	
	private void openStream(String paramString) throws IOException
	{
		// The stream start tag stays open for the session; only the session-end request writes its
		// end tag.
		this.xmlWriter.startTag(null, "stream:stream");
		this.xmlWriter.attribute(null, "to", paramString);
		this.xmlWriter.attribute(null, "xmlns", "jabber:client");
		this.xmlWriter.attribute(null, "xmlns:stream", "http://etherx.jabber.org/streams");
		this.xmlWriter.flush();
	}
	
	/**
	 * Writes the resource bind and session iqs and flushes them.
	 * @param paramString1	server the session iq is sent to
	 * @param paramString2	resource to bind
	 * @throws IOException
	 */
	private void bindResource(String paramString1, String paramString2)
			throws IOException
	{
	    	// Binds paramString2 as the resource, then opens a session with the server
	    	// paramString1.
	    	beginIq(
	    			typeSet, 
	    			null, 
	    			null, 
	    			this.session.bindSessionKey, 
	    			"bind", 
	    			"urn:ietf:params:xml:ns:xmpp-bind");
		
	    	this.xmlWriter.writeEntry(null, "resource", paramString2);
	    	// The bind iq goes out with the session iq's flush.
	    	endIq("bind", false);
	    	
	    	beginIq(
	    			typeSet, 
	    			null, 
	    			paramString1, 
	    			this.session.googleTalkSessionKey, 
	    			"session",
	    			"urn:ietf:params:xml:ns:xmpp-session");
	    	endIq("session", true);
	}
	
	/**
	 * Sends a SASL auth element using the X-GOOGLE-TOKEN mechanism.
	 * @param paramString	auth token
	 * @throws IOException
	 */
	private void sendAuth(String paramString) throws IOException
	{
		// SASL auth element carrying the token as its text. The MODE_ON login waits for the reply
		// to it; the other login branch writes on without waiting.
		this.xmlWriter.startTag(null, "auth");
	    this.xmlWriter.attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
	    this.xmlWriter.attribute(null, "mechanism", "X-GOOGLE-TOKEN");
	    this.xmlWriter.text(paramString);
	    this.xmlWriter.endTag(null, "auth");
	    this.xmlWriter.flush();
	}

	public final void sendError(String paramString1, String paramString2,
			int paramInt1, String paramString3, String paramString4,
			int paramInt2, String paramString5, String paramString6)
			throws IOException
	{
	    
		beginIq(
				typeError, 
				null, 
				paramString1, 
				paramString2, 
				"error", 
				null);
		
		// code and type land on the error element, the child beginIq left open.
		this.xmlWriter.attribute(null, "code", Integer.toString(paramInt1));
	    this.xmlWriter.attribute(null, "type", paramString4);
	    // STATE_INVALID writes no condition element. STATE_SUSPENDED writes two: bad-request and
	    // the si no-valid-streams.
	    if (paramInt2 != this.session.STATE_INVALID)
	    {
	      if (paramInt2 == this.session.STATE_CONNECTING)
	    	  this.xmlWriter.writeFile(null, "bad-request", null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	      
	      else if (paramInt2 == this.session.STATE_IDLE)
	    	  this.xmlWriter.writeFile(null, "forbidden", null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	      
	      else if (paramInt2 == this.session.STATE_CONNECTED)
	    	  this.xmlWriter.writeFile(null, "item-not-found", null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	      
	      else if (paramInt2 == this.session.STATE_CLOSED)
	    	  this.xmlWriter.writeFile(null, "not-found", null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	      
	      else if (paramInt2 == this.session.STATE_ONLINE)
	    	  this.xmlWriter.writeFile(null, "not-acceptable", null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	      
	      else if (paramInt2 == this.session.STATE_SUSPENDED)
	      {
	    	this.xmlWriter.writeFile(null, "bad-request", null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	    	this.xmlWriter.writeFile(null, "no-valid-streams", null, "xmlns", "http://jabber.org/protocol/si");
	      }
	    }
	    // An optional human-readable text element follows the condition elements.
	    if (paramString3 != null)
	    {
	      this.xmlWriter.startTag(null, "text");
	      this.xmlWriter.attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
	      this.xmlWriter.text(paramString3);
	      this.xmlWriter.endTag(null, "text");
	    }
	    endIq("error", true);
	    // Without a body no follow-up message is sent. Otherwise a normal message with subject
	    // paramString5 and body paramString6 goes to the same recipient.
	    if (paramString6 == null)
	      return;
	    sendMessage(paramString1, null, paramString5, paramString6, "normal", null);
	}
	
	/**
	 * Sends the user's vcard.
	 * @param form				vcard fields
	 * @param currentAuthMode	selects the JABBERID value
	 * @throws IOException
	 */
	private void sendVCard(FormState form, int currentAuthMode) 
			throws IOException
	{
		// vcard-temp set. N and both ADR blocks are always written; ORG, each TEL and EMAIL only
		// when their field is non-null; PHOTO only with media data.
		beginIq(
				typeSet, 
				null, 
				null, 
				session.sendVcardProfile, 
				"vCard", 
				"vcard-temp");
		
		this.xmlWriter.startTag(null, "N");
		
		this.xmlWriter.writeEntry(null, "GIVEN", form.values[FormState.GIVEN_NAME]);
		this.xmlWriter.writeEntry(null, "FAMILY", form.values[FormState.FAMILY_NAME]);
		this.xmlWriter.endTag(null, "N");
		this.xmlWriter.writeEntry(
				null, 
				"JABBERID", 
				form.getValue(currentAuthMode));
		this.xmlWriter.writeEntry(null, "NICKNAME", form.values[FormState.NICKNAME]);
		this.xmlWriter.writeEntry(null, "URL", form.values[FormState.HOME_URL]);
		this.xmlWriter.writeEntry(null, "URL", form.values[FormState.WORK_URL]);
		this.xmlWriter.writeEntry(null, "DESC", form.values[FormState.DESCRIPTION]);
		this.xmlWriter.writeEntry(null, "ROLE", form.values[FormState.ROLE]);
		// ORG is written only with an organisation name, so no empty ORG element goes out.
		if (form.values[FormState.ORG_NAME] != null)
		{
			this.xmlWriter.startTag(null, "ORG");
			this.xmlWriter.writeEntry(null, "ORGNAME", form.values[FormState.ORG_NAME]);
			this.xmlWriter.endTag(null, "ORG");
		}
		this.xmlWriter.startTag(null, "ADR");
		
		this.xmlWriter.writeSimple("WORK");
		this.xmlWriter.writeEntry(null, "STREET", form.values[FormState.WORK_STREET]);
		this.xmlWriter.writeEntry(null, "LOCALITY", form.values[FormState.WORK_LOCALITY]);
		this.xmlWriter.writeEntry(null, "PCODE", form.values[FormState.WORK_POSTCODE]);
		this.xmlWriter.writeEntry(null, "REGION", form.values[FormState.WORK_REGION]);
		this.xmlWriter.writeEntry(null, "CTRY", form.values[FormState.WORK_COUNTRY]);
		this.xmlWriter.endTag(null, "ADR");
		if (form.values[FormState.WORK_PHONE] != null)
		{
			this.xmlWriter.startTag(null, "TEL");
			
			this.xmlWriter.writeSimple("WORK");
	        this.xmlWriter.writeSimple("VOICE");
			this.xmlWriter.writeEntry(null, "NUMBER", form.values[FormState.WORK_PHONE]);
			this.xmlWriter.endTag(null, "TEL");
		}
	    if (form.values[FormState.WORK_MOBILE] != null)
	    {
	    	this.xmlWriter.startTag(null, "TEL");
	        this.xmlWriter.writeSimple("WORK");
	        this.xmlWriter.writeSimple("CELL");
	        this.xmlWriter.writeEntry(null, "NUMBER", form.values[FormState.WORK_MOBILE]);
	        this.xmlWriter.endTag(null, "TEL");	
	    }
		if (form.values[FormState.WORK_FAX] != null)
		{
			this.xmlWriter.startTag(null, "TEL");
		    this.xmlWriter.writeSimple("WORK");
		    this.xmlWriter.writeSimple("FAX");
			this.xmlWriter.writeEntry(null, "NUMBER", form.values[FormState.WORK_FAX]);
			this.xmlWriter.endTag(null, "TEL");
		}
		if (form.values[FormState.WORK_EMAIL_PREF] != null)
		{	
			this.xmlWriter.startTag(null, "EMAIL");
		    this.xmlWriter.writeSimple("WORK");
		    this.xmlWriter.writeSimple("PREF");
		    this.xmlWriter.writeSimple("INTERNET");
			this.xmlWriter.writeEntry(null, "USERID", form.values[FormState.WORK_EMAIL_PREF]);
			this.xmlWriter.endTag(null, "EMAIL");
		}
		if (form.values[FormState.WORK_EMAIL] != null)
		{	
			this.xmlWriter.startTag(null, "EMAIL");
		    this.xmlWriter.writeSimple("WORK");
		    this.xmlWriter.writeSimple("INTERNET");
			this.xmlWriter.writeEntry(null, "USERID", form.values[FormState.WORK_EMAIL]);
			this.xmlWriter.endTag(null, "EMAIL");
		}
		
		this.xmlWriter.startTag(null, "ADR");
		
		this.xmlWriter.writeSimple("HOME");
		this.xmlWriter.writeEntry(null, "STREET", form.values[FormState.HOME_STREET]);
		this.xmlWriter.writeEntry(null, "LOCALITY", form.values[FormState.HOME_LOCALITY]);
		this.xmlWriter.writeEntry(null, "PCODE", form.values[FormState.HOME_POSTCODE]);
		this.xmlWriter.writeEntry(null, "REGION", form.values[FormState.HOME_REGION]);
		this.xmlWriter.writeEntry(null, "CTRY", form.values[FormState.HOME_COUNTRY]);
		this.xmlWriter.endTag(null, "ADR");
		if (form.values[FormState.HOME_PHONE] != null)
		{
			this.xmlWriter.startTag(null, "TEL");
			this.xmlWriter.writeSimple("HOME");
			this.xmlWriter.writeSimple("VOICE");
			this.xmlWriter.writeEntry(null, "NUMBER", form.values[FormState.HOME_PHONE]);
			this.xmlWriter.endTag(null, "TEL");
		}
		if (form.values[FormState.HOME_MOBILE] != null) 
		{
			this.xmlWriter.startTag(null, "TEL");
			this.xmlWriter.writeSimple("HOME");
			this.xmlWriter.writeSimple("CELL");
			this.xmlWriter.writeEntry(null, "NUMBER", form.values[FormState.HOME_MOBILE]);
			this.xmlWriter.endTag(null, "TEL");
			
		}			
		if (form.values[FormState.HOME_FAX] != null)
		{
			this.xmlWriter.startTag(null, "TEL");
			this.xmlWriter.writeSimple("HOME");
			this.xmlWriter.writeSimple("FAX");
			this.xmlWriter.writeEntry(null, "NUMBER", form.values[FormState.HOME_FAX]);
			this.xmlWriter.endTag(null, "TEL");
		}
		if (form.values[FormState.HOME_EMAIL_PREF] != null)
		{
			this.xmlWriter.startTag(null, "EMAIL");
			this.xmlWriter.writeSimple("HOME");
			this.xmlWriter.writeSimple("PREF");
			this.xmlWriter.writeSimple("INTERNET");
			this.xmlWriter.writeEntry(null, "USERID", form.values[FormState.HOME_EMAIL_PREF]);
			this.xmlWriter.endTag(null, "EMAIL");
		}
		if (form.values[FormState.HOME_EMAIL] != null)
		{
			this.xmlWriter.startTag(null, "EMAIL");
			this.xmlWriter.writeSimple("HOME");
			this.xmlWriter.writeSimple("INTERNET");
			this.xmlWriter.writeEntry(null, "USERID", form.values[FormState.HOME_EMAIL]);
			this.xmlWriter.endTag(null, "EMAIL");
		}
		// The photo is written as base64 with its type alongside.
		if (form.mediaData != null)
		{
			this.xmlWriter.startTag(null, "PHOTO");
			this.xmlWriter.writeEntry(null, "TYPE", form.mediaType);
			this.xmlWriter.writeEntry(null, "BINVAL", 
					Base64.encode(form.mediaData));
			this.xmlWriter.endTag(null, "PHOTO");
		}
		endIq("vCard", true);
	}
	
	/**
	 * Sends a stream initiation file transfer offer listing the
	 * supported stream methods (IBB and/or SOCKS5 bytestreams).
	 * @param from		sender jid
	 * @param to		receiver bare jid
	 * @param rcrd		receiver resource
	 * @param file		file name
	 * @param method	mime type
	 * @param offset	file size
	 * @param handler	offer IBB
	 * @param hash		offer bytestreams
	 * @param siId		stream id
	 * @throws IOException
	 */
	private void sendFileOffer(String from, String to, String rcrd, 
			String file, String method, int offset, boolean handler, 
			boolean hash, String siId) throws IOException 
	{
		// SI offer iq to the full jid "to/rcrd", with the stream id, mime type and file-transfer
		// profile on the si element.
		beginIq(
				typeSet, 
				from, 
				to + "/" + rcrd, 
				this.session.offerSi, 
				"si", 
				"http://jabber.org/protocol/si");
		
	    this.xmlWriter.attribute(null, "id", siId);
	    this.xmlWriter.attribute(null, "mime-type", method);
	    this.xmlWriter.attribute(null, "profile", "http://jabber.org/protocol/si/profile/file-transfer");
	    this.xmlWriter.startTag(null, "file");
	    this.xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/si/profile/file-transfer");
	    this.xmlWriter.attribute(null, "name", file);
	    this.xmlWriter.attribute(null, "size", Integer.toString(offset));
	    this.xmlWriter.writeEntry(null, "desc", "File transfert");
	    this.xmlWriter.endTag(null, "file");
	    this.xmlWriter.startTag(null, "feature");
	    this.xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/feature-neg");
	    this.xmlWriter.startTag(null, "x");
	    this.xmlWriter.attribute(null, "xmlns", "jabber:x:data");
	      
	    this.xmlWriter.attribute(null, "type", "form");
	    this.xmlWriter.startTag(null, "field");
	    
	    this.xmlWriter.attribute(null, "var", "stream-method");
	    
	    // list-multi when both methods are offered, list-single otherwise, including the case with
	    // neither, where the field has no options.
	    if ((handler) && (hash))
	      this.xmlWriter.attribute(null, "type", "list-multi");
	    else {
	      this.xmlWriter.attribute(null, "type", "list-single");
	    }
	    
	    if (handler)
	    {
	      this.xmlWriter.startTag(null, "option");
	      this.xmlWriter.writeEntry(null, "value", ImSession.ibbNamespace);
	      this.xmlWriter.endTag(null, "option");
	    }
	    if (hash)
	    {
	      this.xmlWriter.startTag(null, "option");
	      this.xmlWriter.writeEntry(null, "value", ImSession.bytestreamsNamespace);
	      this.xmlWriter.endTag(null, "option");
	    }
	    
	    this.xmlWriter.endTag(null, "field");
	    this.xmlWriter.endTag(null, "x");
	    this.xmlWriter.endTag(null, "feature");
	    endIq("si", true);
	    return;
	}

	/**
	 * Accepts a stream initiation offer with the chosen stream method.
	 * @param from		sender jid
	 * @param to		receiver jid
	 * @param id		iq id
	 * @param sid		stream id
	 * @param method	the stream method namespace
	 * @throws IOException
	 */
	private void sendSiAccept(String from, String to, String id, String sid, 
			String method) throws IOException 
	{
		// SI result answering the offer's iq id, submitting a form with the single chosen stream
		// method.
		beginIq(
				typeResult, 
				from, 
				to, 
				id, 
				"si", 
				"http://jabber.org/protocol/si");
		
	    this.xmlWriter.attribute(null, "id", sid);
	    this.xmlWriter.startTag(null, "feature");
	    this.xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/feature-neg");
	    this.xmlWriter.startTag(null, "x");
	    this.xmlWriter.attribute(null, "xmlns", "jabber:x:data");
	    this.xmlWriter.attribute(null, "type", "submit");
	    this.xmlWriter.startTag(null, "field");
	    this.xmlWriter.attribute(null, "var", "stream-method");
	    this.xmlWriter.writeEntry(null, "value", method);
	    this.xmlWriter.endTag(null, "field");
	    this.xmlWriter.endTag(null, "x");
	    this.xmlWriter.endTag(null, "feature");
	    endIq("si", true);
	}
  
  /**
   * Sends a privacy list that denies all traffic from the given jids.
   * @param paramArrayOfString	jids to block
   * @param paramString			list name
   * @throws IOException
   */
	private void sendPrivacyList(String[] paramArrayOfString,
			String paramString) throws IOException
	{
		// Every item denies one jid for messages, iqs and presences in both directions.
		beginIq(
				typeSet,
				null, 
				null, 
				session.setBlacklist, 
				"query", 
				"jabber:iq:privacy");

	    this.xmlWriter.startTag(null, "list");
	    
	    this.xmlWriter.attribute(null, "name", paramString);
	    
	    for (int i = 0; i < paramArrayOfString.length; i++)
	    {
	      this.xmlWriter.startTag(null, "item");
	      
	      this.xmlWriter.attribute(null, "type", "jid");
	      this.xmlWriter.attribute(null, "value", paramArrayOfString[i]);
	      this.xmlWriter.attribute(null, "action", "deny");
	      this.xmlWriter.attribute(null, "order", i+"1");
	      
	      this.xmlWriter.startTag(null, "message");
	      this.xmlWriter.endTag(null, "message");
	      this.xmlWriter.startTag(null, "iq");
	      this.xmlWriter.endTag(null, "iq");
	      this.xmlWriter.startTag(null, "presence-in");
	      this.xmlWriter.endTag(null, "presence-in");
	      this.xmlWriter.startTag(null, "presence-out");
	      this.xmlWriter.endTag(null, "presence-out");
	      
	      this.xmlWriter.endTag(null, "item");
	    }
	    
	    this.xmlWriter.endTag(null, "list");
	    
	    endIq("query", true);
	    
	    return;
	}

	
	/**
	 * Sends a message stanza; the prefix, if set, is put in front of
	 * a non-empty subject and body.
	 * @param paramString1	to
	 * @param paramString2	thread
	 * @param paramString3	subject
	 * @param body
	 * @param type
	 * @param paramString6	prefix
	 * @throws IOException
	 */
	private void sendMessage(String paramString1, String paramString2,
			String paramString3, String body, String type, 
			String paramString6) throws IOException
	{
	    this.xmlWriter.startTag(null, "message");
	    this.xmlWriter.attribute(null, "to", paramString1);
	    this.xmlWriter.attribute(null, "type", type);
	    // The prefix goes in front of the subject only when the subject is non-empty: prefix "srv"
	    // and subject "Hi" give "srvHi".
	    if (paramString3 != null)
	    {
	      if ((paramString6 != null) && (paramString3.length() != 0))
	        paramString3 = paramString6 + paramString3;

	      this.xmlWriter.writeEntry(null, "subject", paramString3);
	    }
	    // The body gets the prefix the same way; a null prefix leaves the body as given.
	    if ((paramString6 != null) && (body.length() != 0))
	      body = paramString6 + body;
	    
	    this.xmlWriter.writeEntry(null, "body", body);
	    // The thread element is written after the body.
	    this.xmlWriter.writeEntry(null, "thread", paramString2);
	    this.xmlWriter.endTag(null, "message");
	    this.xmlWriter.flush();
	}
	
	  /**
	   * Sends the data as base64 IBB blocks until all is sent or
	   * the request is no longer pending.
	   * @param from
	   * @param to
	   * @param rcrd			receiver resource
	   * @param blockSize
	   * @param data
	   * @param event			progress receiver
	   * @param streamHandler
	   * @param sessionId
	   * @throws Exception
	   */
	  private void sendIbbData(String from, String to, String rcrd, 
	      int blockSize, byte[] data, Event event, JabberStreamHandler streamHandler, String sessionId)
	    throws Exception
	  {
	    // The buffer is reused for every block; only its first length bytes are encoded each
	    // round.
	    byte[] buffer = new byte[blockSize];
	    Object local = null;
	    try
	    {
	      int size = 0;
	      int block = 0;
	      int offset = 0;
	      boolean complete = false;
	      // Ends when the last block is sent or when the request is no longer enabled. Progress is
	      // reported before each block, so the last report shows the bytes sent before the final
	      // block.
	      while ((!complete) && (streamHandler.isPending()))
	      {
	        event.setMaximum(data.length);
	        event.setProgress(size, data.length);
	        event.setSentBytes((long) size);
	        event.setByteProgress((long) size, (long) data.length);

	        int length;

	        // Full blocks are sent while more data remains. With 10000 bytes and blocks of 4096:
	        // 4096, 4096, then a final 1808. With exactly 8192 bytes the second block is the final
	        // one, and empty data sends one empty block.
	        if (offset + blockSize < data.length)
	        {
	          length = blockSize;
	          for (int i = 0; i < blockSize; i++)
	            buffer[i] = data[(offset + i)];
	        }
	        else
	        {
	          length = data.length - offset;
	          for (int j = 0; j < length; j++) {
	            buffer[j] = data[(offset + j)];
	          }
	          complete = true;
	        }

	        // Encodes only the current block's length, so bytes left over in the buffer from a
	        // longer earlier block are never sent.
	        StringBuffer localStringBuffer = Base64.encodeTo(buffer, 0, length, (StringBuffer)local);

	        String line = localStringBuffer.toString();

	        this.xmlWriter.startTag(null, "message");
	        this.xmlWriter.attribute(null, "id", this.session.msgIbb);
	        this.xmlWriter.attribute(null, "from", from);
	        // Every block is a message with the shared in-band id, addressed to the full jid
	        // "to/rcrd".
	        this.xmlWriter.attribute(null, "to", to + "/" + rcrd);

	        this.xmlWriter.startTag(null, "data");

	        this.xmlWriter.attribute(null, "sid", sessionId);
	        this.xmlWriter.attribute(null, "seq", Integer.toString(block));
	        this.xmlWriter.attribute(null, "xmlns", "http://jabber.org/protocol/ibb");

	        this.xmlWriter.text(line);
	        this.xmlWriter.endTag(null, "data");

	        this.xmlWriter.endTag(null, "message");

	        // the sequence number wraps after 65535
	        if (block == 65535)
	          block = 0;
	        else {
	          block++;
	        }
	        // Advances by the bytes just sent, so the next round copies from there.
	        size += length;
	        offset += length;

	        // Each block is flushed on its own, so the peer receives it before the next one is
	        // built.
	        this.xmlWriter.flush();
	      }
	      return;
	    } catch (Exception localException) {
	      localException.printStackTrace();
	      throw localException;
	    }
	  }
	  
}
