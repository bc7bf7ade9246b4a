/*
 * Connects one chat session to its contact store and to the app's alert screens. show and leave
 * run when the session comes up or goes down: they pass the call to each registered ItemListener,
 * reload the user list page and reset the store's newField members. handleEvent files an incoming
 * message into its thread container's history and, for major events, calls notifyAlert, where
 * settings keys choose between a plain sound and vibration cue and a titled timed alert.
 * buildLabel and getIcon build a contact's list row from its subscription, availability, record
 * index and attached container. setPending and onComplete share the pendingEvent and dispatched
 * fields, so a pending message is loaded into its history at most once per setPending call.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ContactHandler implements ItemListener, TaskListener
{ private AbstractChatSession chat;
  /**
   * onComplete sets this after loading the pending message, and setPending clears it. While it is
   * set, later completions do nothing.
   */
  private boolean dispatched = false;
  /**
   * Holds the message passed to setPending or store until a qualifying onComplete loads it into
   * its container's history.
   */
  private SelectionHolder pendingEvent;

  public ContactHandler( AbstractChatSession chat )
  { this.chat = chat;
  }

  /**
   * Drops both references so the handler no longer keeps the session or the pending message
   * reachable.
   */
  public final void release()
  { this.pendingEvent = null;
    this.chat = null;
  }

  public final void show( BackgroundTask2 task )
    throws Exception
  { chat.sessionReady = true;
    // The cast requires the cached page for chatScreenId to be a UserListScreen.
    UserListScreen page = (UserListScreen)MainMidlet.getInstance().cache.getPage( this.chat.chatScreenId );
    page.reload();

    // Listeners are visited by index in registration order, and each receives the same task.
    for ( int i = 0; i < this.chat.listeners.size(); i++ )
    { ItemListener listener = (ItemListener)this.chat.listeners.elementAt( i );
      listener.show( task );
    }

    // Both indexes stay -1 and are passed unchanged to openWindow and, for TWO_INDEX sessions, to
    // openChat.
    short backIndex = -1;
    short exitIndex = -1;
    // TWO_INDEX sessions call updateState before the window opens, then resetState and openChat
    // after it.
    if ( chat.sessionIndex == AppScreens.TWO_INDEX )
    { chat.updateState( false, true );
    }

    // The status falls back to Contact.AVAILABLE when the key is unset, and the nickname falls
    // back to null.
    int status = AppEnvironment.settingsStore.getInteger( chat.oconIpsKey, new Integer( Contact.AVAILABLE ) ).intValue();
    String nick = AppEnvironment.settingsStore.getString( this.chat.oconIpstKey, (String)null );
    this.chat.openWindow( null, true, true, backIndex, exitIndex, status, nick, false, false, false, true );
    if ( this.chat.sessionIndex == AppScreens.TWO_INDEX )
    { this.chat.resetState();
      this.chat.openChat( backIndex, exitIndex, false, true );
    }

    // If newField exists, it is cut down to a single member, this session's own id.
    this.chat.store.updateStatus( -1 );
    if ( this.chat.store.newField != null )
    { this.chat.store.newField.members.clear();
      this.chat.store.newField.members.add( this.chat.getSessionId() );
    }

    // The store reloads only for TWO_INDEX sessions whose somocKey setting is true. That setting
    // defaults to false.
    if ( this.chat.sessionIndex == AppScreens.TWO_INDEX )
    { boolean active = AppEnvironment.settingsStore.getBoolean( this.chat.somocKey, App.FALSE ).booleanValue();
      if ( active )
      { this.chat.store.reload();
      }
    }
  }

  /**
   * When searching is true the method returns at once, and the session flags, listeners and store
   * stay as they are.
   */
  public final void leave( BackgroundTask2 task, boolean searching )
    throws Exception
  { if ( searching )
    { return;
    }

    chat.sessionReady = false;
    // Logged out: the Jabber screens offer Connect and the settings OK again (XMPP sets it at login).
    chat.hasStatus = false;

    for ( int i = 0; i < this.chat.listeners.size(); i++ )
    { ItemListener listener = (ItemListener)this.chat.listeners.elementAt( i );
      listener.leave( task, searching );
    }

    // removeStale runs before refresh2, so the refresh sees the pruned list.
    this.chat.getStore().removeStale();
    this.chat.getStore().refresh2( task );

    this.chat.store.clearDirtyFlags();
    if ( this.chat.store.newField != null )
    { this.chat.store.newField.members.clear();
    }

    UserListScreen page = (UserListScreen)MainMidlet.getInstance().cache.getPage( this.chat.chatScreenId );
    page.reload();
  }

  /**
   * With a partner, only that partner's contact gets the result; findEntry's return, possibly
   * null, goes to setResult unchanged. With a null partner, every entry gets the same lineType and
   * text.
   */
  public final void addLine( String partner, int lineType, String text, boolean reverse, BackgroundTask2 task )
    throws Exception
  { if ( partner != null )
    { Contact contact = this.chat.getStore().findEntry( partner );
      this.chat.getStore().setResult( contact, lineType, text );
    }
    else
    { for ( int i = 0; i < this.chat.getStore().size(); i++ )
      { Contact contact = this.chat.getStore().getEntry( i );
        this.chat.getStore().setResult( contact, lineType, text );
      }
    }

    // reverse refreshes the store through the given task after all results are set.
    if ( reverse )
    { this.chat.getStore().refresh2( task );
    }
  }

  /**
   * The status starts from the ukcntIpsKey setting (default AVAILABLE), then takes the first
   * matching contact's chatAvailability. When stored is true, a found record index overrides it.
   * Example: a contact at BUSY with a record at index 3 and stored true returns PRESENCE_IDLE.
   * contactId must be non-null because equals is called on it.
   */
  public final int getContactStatus( String contactId, boolean stored )
    throws Exception
  { int status = AppEnvironment.settingsStore.getInteger( chat.ukcntIpsKey, new Integer( Contact.AVAILABLE ) ).intValue();
    for ( int i = 0; i < this.chat.getStore().size(); i++ )
    { Contact contact = this.chat.getStore().getEntry( i );
      if ( contactId.equals( contact.jid ) )
      { status = contact.chatAvailability;
        break;
      }
    }

    if ( stored )
    { int index = this.chat.findRecordIndex( contactId );
      if ( index != -1 )
      { status = Contact.PRESENCE_IDLE;
      }
    }

    return status;
  }

  /**
   * The title is the first matching contact's statusText. A null statusText falls back to the
   * oconIpstKey setting. An id with no matching contact keeps the empty string. Any record index
   * for the id forces the result to null.
   */
  public final String getContactTitle( String contactId )
    throws Exception
  { String title = "";
    for ( int i = 0; i < this.chat.getStore().size(); i++ )
    { Contact contact = this.chat.getStore().getEntry( i );
      if ( contactId.equals( contact.jid ) )
      { title = contact.statusText;
        break;
      }
    }

    if ( title == null )
    { title = AppEnvironment.settingsStore.getString( chat.oconIpstKey, (String)null );
    }

    int index = this.chat.findRecordIndex( contactId );
    if ( index != -1 )
    { title = null;
    }

    return title;
  }

  /**
   * Sets the online flag on the contact named by the task's target. A target that is not in the
   * store is ignored.
   */
  public final void onStart( ConnectionTask2 task )
    throws Exception
  { Contact contact = this.chat.getStore().findEntry( task.target );
    if ( contact != null )
    { contact.online = true;
    }
  }

  /**
   * Mirrors onStart: clears the online flag on the target's contact, if one exists.
   */
  public final void onStop( ConnectionTask2 task )
   throws Exception
  { Contact contact = this.chat.getStore().findEntry( task.target );
    if ( contact != null )
    { contact.online = false;
    }
  }

  public final void onError( BackgroundTask2 task, Exception error )
  { // Ignore errors
  }

  /**
   * Nothing happens when no message is pending, when it was already dispatched, or when its type
   * is DRAFT, OUTBOX or FAILED. dispatched is set only after load returns, so if load throws, the
   * message can still be loaded on the next completion.
   */
  public final void onComplete( BackgroundTask2 task )
    throws Exception
  { if ( this.pendingEvent == null || this.pendingEvent.type == SelectionHolder.TYPE_DRAFT ||
         this.pendingEvent.type == SelectionHolder.TYPE_OUTBOX || this.pendingEvent.type == SelectionHolder.TYPE_FAILED || this.dispatched )
    { return;
    }

    // SENT messages load into the container found in fieldList. Every other remaining type loads
    // into the one in primaryFieldList. Both lookups use threadInfo.id. The result is cast and
    // used directly, so a container must exist for that id.
    if ( this.pendingEvent.type != SelectionHolder.TYPE_SENT )
    { MessageContainer container = (MessageContainer)this.chat.store.primaryFieldList.findByName( this.pendingEvent.threadInfo.id );
      container.listModel.load( this.pendingEvent, task, true );
    }
    else
    { MessageContainer container = (MessageContainer)this.chat.store.fieldList.findByName( this.pendingEvent.threadInfo.id );
      container.listModel.load( this.pendingEvent, task, true );
    }

    this.dispatched = true;
  }

  /**
   * Resetting dispatched lets the next qualifying onComplete load this message even if an earlier
   * one was already dispatched.
   */
  public final void setPending( SelectionHolder message )
  { this.dispatched = false;
    this.pendingEvent = message;
  }

  /**
   * Synchronized. A message whose sender equals this session's own id produces no alert.
   */
  private synchronized void notifyAlert( String from, String to, BackgroundTask2 task, int receiveType, String replyMessage, boolean activeScreen, String roomName, boolean groupJoining )
  { // Ignore messages from the current chat session.
    if ( from != null && from.equals( this.chat.getSessionId() ) )
    { return;
    }

    boolean feedback;
    // DRAFT messages read notifyDrKey, which defaults to false. All other types read notifyScKey,
    // which defaults to true.
    if ( receiveType != SelectionHolder.TYPE_DRAFT )
    { feedback = AppEnvironment.settingsStore.getBoolean( this.chat.notifyScKey, App.TRUE ).booleanValue();
    }
    else
    { feedback = AppEnvironment.settingsStore.getBoolean( this.chat.notifyDrKey, App.FALSE ).booleanValue();
    }

    // With feedback off, the method continues only for ONE_INDEX sessions with FAILED or OUTBOX
    // messages and for TWO_INDEX sessions with OUTBOX messages. Example: a TWO_INDEX session
    // getting a FAILED message with feedback off returns here.
    if ( !feedback )
    { if ( false ||
           ( this.chat.sessionIndex == AppScreens.ONE_INDEX && ( receiveType == SelectionHolder.TYPE_FAILED || receiveType == SelectionHolder.TYPE_OUTBOX ) ) ||
           ( this.chat.sessionIndex == AppScreens.TWO_INDEX && receiveType == SelectionHolder.TYPE_OUTBOX ) )
      {}
      else
      { return;
      }
    }

    // Sound defaults to true, but a disposed session always plays without sound.
    boolean soundFlag = AppEnvironment.settingsStore.getBoolean( this.chat.notifySndKey, App.TRUE ).booleanValue();
    if ( this.chat.disposed )
    { soundFlag = false;
    }

    Image eventImage = null;
    // A group join, an active screen, or a false notifyDaKey setting each lead to playFeedback
    // alone, using the sound, notifyVibKey and notifyFbltKey flags. Otherwise a titled alert is
    // built and shown.
    if ( groupJoining || activeScreen || !AppEnvironment.settingsStore.getBoolean( this.chat.notifyDaKey, App.TRUE ).booleanValue() )
    { ImAlert.playFeedback( AlertType.INFO, soundFlag, AppEnvironment.settingsStore.getBoolean( this.chat.notifyVibKey, App.TRUE ).booleanValue(), AppEnvironment.settingsStore.getBoolean( this.chat.notifyFbltKey, App.TRUE ).booleanValue() );
    }
    else
    { TimedAlert feedbackScreen = null;

      String alertTitle = null;
      // The title text and image come from paired resource ids chosen by message type. SENT and
      // INBOX share one pair, and any type not listed gets the last pair.
      if ( receiveType == SelectionHolder.TYPE_SENT || receiveType == SelectionHolder.TYPE_INBOX )
      { alertTitle = App.store.getText( (short)12342 );
        eventImage = ImageLoader.getCachedImage( (short)12343 );
      }
      else if ( receiveType == SelectionHolder.TYPE_OUTBOX )
      { alertTitle = App.store.getText( (short)12344 );
        eventImage = ImageLoader.getCachedImage( (short)12345 );
      }
      else if ( receiveType == SelectionHolder.TYPE_FAILED )
      { alertTitle = App.store.getText( (short)12346 );
        eventImage = ImageLoader.getCachedImage( (short) 12347 );
      }
      else
      { alertTitle = App.store.getText( (short)12349 );
        eventImage = ImageLoader.getCachedImage( (short)12350 );
      }

      // The display name prefers the recipient, then the sender, then "?". A room name is appended
      // in parentheses. Example: to null, from "a", room "r" gives "a(r)".
      String displayName = to;
      if ( displayName == null )
      { displayName = from;
      }

      if ( displayName == null )
      { displayName = "?";
      }

      if ( roomName != null )
      { displayName += "(" + roomName + ")";
      }

      // Example: session "S" and display name "a(r)" append "[S] [a(r)]" to the looked-up title.
      alertTitle += "[" + this.chat.sessionName + "]" + " [" + displayName + "]";

      // A reply text is added below two line separators, and feedbackScreen gets LONG_TIMEOUT.
      // Without a reply, feedbackScreen gets SHORT_TIMEOUT.
      if ( replyMessage != null )
      { alertTitle += App.lineSeparator;
        alertTitle += App.lineSeparator;
        alertTitle += replyMessage;

        feedbackScreen = (TimedAlert)Navigator.loadScreen( (short)502 );
        feedbackScreen.timeoutMillis = AbstractChatSession.LONG_TIMEOUT;
      }
      else
      { feedbackScreen = (TimedAlert)Navigator.loadScreen( (short)502 );
        feedbackScreen.timeoutMillis = AbstractChatSession.SHORT_TIMEOUT;
      }

      // The alert runs with the task, the composed title, the chosen image, activeScreen and
      // groupJoining, and the three feedback flags.
      MainMidlet.getInstance().registry
        .runAlertNotify
        ( task,
          (short)-1,
          null,
          (TimedAlert)Navigator.loadScreen( (short)502 ),
          alertTitle,
          activeScreen,
          eventImage,
          groupJoining,
          soundFlag,
          AppEnvironment.settingsStore.getBoolean( this.chat.notifyVibKey, App.TRUE ).booleanValue(),
          AppEnvironment.settingsStore.getBoolean( this.chat.notifyFbltKey, App.TRUE ).booleanValue()
        );
    }
  }

  /**
   * A message is accepted only if it has threadInfo and its classification id has no record index.
   */
  private boolean canHandle( SelectionHolder message, String classificationType )
    throws Exception
  { if ( message.threadInfo == null )
    { return false;
    }

    int index = ( this.chat.findRecordIndex( classificationType ) );
    if ( index != -1 )
    { return false;
    }

    return true;
  }

  /**
   * Synchronized. If canHandle rejects the message, it is neither stored nor alerted.
   */
  public final synchronized void handleEvent( SelectionHolder message, String classificationType, BackgroundTask2 source, boolean majorEvent, String groupName, boolean activeScreen )
    throws Exception
  { if ( !canHandle( message, classificationType ) )
    { return;
    }

    Contact contact = this.chat.getStore().findEntry( classificationType );
    MessageContainer container = null;
    String replyMessage = null;

    // Ensure that a container exists for this message.
    container = this.chat.store.findField( message.threadInfo.id, message.threadInfo.jid, -1 );
    if ( container == null )
    { container = this.chat.store.copyField( message.threadInfo );
      if ( contact != null )
      { this.chat.getStore().setTarget( contact, container );
        this.chat.getStore().refresh2( source );
      }
    }
    else if ( container.type != MessageContainer.TYPE_NORMAL || container.locked )
    {}
    else
    { for ( int i = 0; i < message.threadInfo.members.size(); i++ )
      { if ( container.members.indexOf( message.threadInfo.members.get( i ), 0 ) == -1 )
        { container.members.add( message.threadInfo.members.get( i ) );
        }
      }

      // A contact already linked to a container keeps that link; only an unlinked contact is
      // attached here.
      if ( contact != null && contact.attachment == null )
      { this.chat.getStore().setTarget( contact, container );
        this.chat.getStore().refresh2( source );
      }

      // Cleared only on the path where an existing normal, unlocked container took in new members.
      container.clearText();
    }

    // For normal or private containers, a listModel equal to the session's cachedPending sets
    // notificationNeeded. Any other listModel passes the message's replyTo into the alert. Other
    // container types get neither.
    boolean notificationNeeded = false;
    if ( container.type == MessageContainer.TYPE_NORMAL || container.type == MessageContainer.TYPE_PRIVATE )
    { if ( container.listModel != this.chat.cachedPending )
      { replyMessage = message.replyTo;
      }
      else
      { notificationNeeded = true;
      }
    }

    // Add the message to the history.
    ListModel history = container.listModel;
    // The message is added to the history even when no alert follows. The final argument is false
    // here, unlike the true that onComplete passes.
    history.load( message, source, false );

    // Indicate to the user that a message has arrived.
    if ( majorEvent )
    { if ( contact != null )
      { String oldGroup = contact.group;

        contact.getImage();

        // notifyAlert receives contact.group as its recipient name, notificationNeeded as its
        // activeScreen, and this method's groupName and activeScreen as roomName and groupJoining.
        // So a true notificationNeeded selects the plain feedback path.
        this.notifyAlert( classificationType, oldGroup, source, message.type, replyMessage, notificationNeeded, groupName, activeScreen );
      }
      else
      { this.notifyAlert( classificationType, null, source, message.type, replyMessage, notificationNeeded, groupName, activeScreen );
      }
    }
  }

  /**
   * A requestType with a record index returns false and shows no dialog. Otherwise the name is the
   * contact's group, falling back to requestType, and the icon comes from the contact. Example:
   * group "Bob", session "S", text "hi" gives ":Bob[S][hi]". A disposed session passes false as
   * the seventh argument, and the result of runBackgroundProcess is returned.
   */
  public final boolean showNotice( String requestType, String requestText, BackgroundTask2 parent )
    throws Exception
  { if ( requestType != null )
    { int index = this.chat.findRecordIndex( requestType );
      if ( index != -1 )
      { return false;
      }
    }

    Image contactIcon = null;
    Contact contact = this.chat.getStore().findEntry( requestType );
    String displayName = null;
    if ( contact != null )
    { if ( contact.group != null )
      { displayName = contact.group;
      }
      else
      { displayName = requestType;
      }

      contactIcon = contact.getImage();
    }
    else
    { displayName = requestType;
    }

    ConfirmDialog feedback = (ConfirmDialog)Navigator.loadScreen( (short)524 );
    String message = ":" + displayName + "[" + this.chat.sessionName + "]" + "[" + requestText + "]";
    boolean success =
      MainMidlet.getInstance().registry.runBackgroundProcess
      ( parent,
        (short)-1,
        null,
        feedback,
        message,
        contactIcon,
        !this.chat.disposed,
        true,
        false
      );

    return success;
  }

  /**
   * This works like showNotice, returning false for an id that has a record index and choosing the
   * name and icon the same way. The size is shown in whole KiB through integer division, so 5000
   * bytes shows as 4Ko.
   */
  public final boolean showTransferNotice( String transferId, String transferText, int transferSize, String errorMessage, boolean refused, BackgroundTask2 parent )
    throws Exception
  { if ( transferId != null )
    { int index = this.chat.findRecordIndex( transferId );
      if ( index != -1 )
      { return false;
      }
    }

    Image contactIcon = null;
    Contact contact = this.chat.getStore().findEntry( transferId );
    String displayName = null;
    if ( contact != null )
    { if ( contact.group != null )
      { displayName = contact.group;
      }
      else
      { displayName = transferId;
      }

      contactIcon = contact.getImage();
    }
    else
    { displayName = transferId;
    }

    ConfirmDialog feedback = (ConfirmDialog)Navigator.loadScreen( (short)519 );
    String message = null;

    // Unrefused transfers put the name, the session and the details on separate lines, and leave
    // out the error part when it is null. Example: "f.jpg", 2048 bytes, no error ends with
    // "[f.jpg,2Ko]". Refused transfers use one line with a looked-up string in place of the text.
    if ( !refused )
    { message = ":" + App.lineSeparator + displayName + App.lineSeparator + "[" + this.chat.sessionName + "]" + App.lineSeparator + "[" + transferText + "," + ( transferSize / 1024 ) + "Ko" + "," + errorMessage + "]";
      if ( errorMessage == null )
      { message = ":" + App.lineSeparator + displayName + App.lineSeparator + "[" + this.chat.sessionName + "]" + App.lineSeparator + "[" + transferText + "," + ( transferSize / 1024 ) + "Ko" + "]";
      }
    }
    else
    { message = ":" + displayName + "[" + this.chat.sessionName + "]" + "[" + App.store.getString( (short)12380 ) + "," + ( transferSize / 1024 ) + "Ko" + "]";
    }

    boolean notification =
      MainMidlet.getInstance().registry.runBackgroundProcess
      ( parent,
        (short)-1,
        null,
        feedback,
        message,
        contactIcon,
        !this.chat.disposed,
        true,
        false
      );

    return notification;
  }

  /**
   * The name is the contact's group when the session is connected and a group is set; otherwise it
   * is the jid. No separator is added before the availability text. Example: jid "a", availability
   * "X", status "busy", container level 2 of 5 gives "aX busy* (2/5)".
   */
  public final String buildLabel( Contact contact )
    throws Exception
  { StringBuffer buffer = new StringBuffer( "" );
    if ( this.chat.connected && contact.group != null )
    { buffer.append( contact.group );
    }
    else
    { buffer.append( contact.jid );
    }

    boolean showStatusText = AppEnvironment.settingsStore.getBoolean( chat.dpdKey, App.TRUE ).booleanValue();
    String availabilityText = null;
    String statusText = null;
    // In TWO_INDEX sessions, pending subscriptions add nothing. FROM and BOTH subscriptions get a
    // status message and an availability text. Any other subscription gets one fixed text, and
    // only while the session is ready. Other sessions always show both, and blockingMe overrides
    // the availability.
    if ( showStatusText )
    { if ( chat.sessionIndex == AppScreens.TWO_INDEX )
      { if ( contact.subscriptionPending )
        { }
        else if ( contact.subscription == Contact.SUB_FROM || contact.subscription == Contact.SUB_BOTH )
        { statusText = contact.statusMessage;
          if ( contact.chatAvailability == Contact.AVAILABLE ) availabilityText = App.store.getText( (short) 12175 );
          else if ( contact.chatAvailability == Contact.UNAVAILABLE ) availabilityText = App.store.getText( (short) 12176 );
          else if ( contact.chatAvailability == Contact.BUSY ) availabilityText = App.store.getText( (short) 12177 );
          else if ( contact.chatAvailability == Contact.ABSENT ) availabilityText = App.store.getText( (short) 12178 );
          else if ( contact.chatAvailability == Contact.PRESENCE_AWAY ) availabilityText = App.store.getText( (short) 12181 );
          else if ( contact.chatAvailability == Contact.INVISIBLE ) availabilityText = App.store.getText( (short) 12179 );
        }
        else if ( chat.sessionReady )
        { availabilityText = App.store.getText( (short) 12249 );
        }
      }
      else
      { statusText = contact.statusMessage;
        if ( contact.chatAvailability == Contact.AVAILABLE ) availabilityText = App.store.getText( (short) 12175 );
        else if ( contact.chatAvailability == Contact.UNAVAILABLE ) availabilityText = App.store.getText( (short) 12176 );
        else if ( contact.chatAvailability == Contact.BUSY ) availabilityText = App.store.getText( (short) 12177 );
        else if ( contact.chatAvailability == Contact.ABSENT ) availabilityText = App.store.getText( (short) 12178 );
        else if ( contact.chatAvailability == Contact.INVISIBLE ) availabilityText = App.store.getText( (short) 12179 );

        if ( contact.blockingMe )
        { availabilityText = App.store.getText( (short)12257 );
        }
      }

      // A record index for the jid overrides every availability text chosen above. It still shows
      // only when the dpdKey setting is on.
      int index = this.chat.findRecordIndex( contact.jid );
      if ( index != -1 )
      { availabilityText = App.store.getText( (short)12180 );
      }

      if ( availabilityText != null )
      { buffer.append( availabilityText );
      }
    }

    // statusText stays null when the dpdKey setting is off, so the status message is also hidden
    // then.
    if ( statusText != null )
    { buffer.append( " " );
      buffer.append( statusText );
    }

    // An attached container adds "*", then its listModel level and item count in parentheses.
    if ( contact.attachment != null )
    { buffer.append( "*" );
    }

    if ( contact.attachment != null )
    { buffer.append( " (" );
      buffer.append( ( (MessageContainer)contact.attachment ).listModel.level );
      buffer.append( "/" );
      buffer.append( ( (MessageContainer)contact.attachment ).listModel.getItemCount2() );
      buffer.append( ")" );
    }

    String label = buffer.toString();
    return label;
  }

  /**
   * Later checks override earlier ones. The base image comes from subscription and availability.
   * An attached container on an AVAILABLE contact then replaces it, with one image for a nonzero
   * level and another for zero. After that come the dirty flag, then a record index, and finally
   * the 12251 image if nothing matched. This reads availability, while buildLabel reads
   * chatAvailability.
   */
  public final Image getIcon( Contact contact )
    throws Exception
  { Image icon = null;

    // In TWO_INDEX sessions, pending subscriptions and subscriptions other than TO or BOTH get
    // their own images before availability is checked.
    if ( this.chat.sessionIndex == AppScreens.TWO_INDEX )
    { if ( contact.subscriptionPending )
      { icon = ImageLoader.getCachedImage( (short)12263 );
      }
      else if ( contact.subscription != Contact.SUB_TO && contact.subscription != Contact.SUB_BOTH )
      { icon = ImageLoader.getCachedImage( (short)12262 );
      }
      else if ( contact.availability == Contact.AVAILABLE )        icon = ImageLoader.getCachedImage( (short)12250 );
      else if ( contact.availability == Contact.UNAVAILABLE )      icon = ImageLoader.getCachedImage( (short)12251 );
      else if ( contact.availability == Contact.BUSY )             icon = ImageLoader.getCachedImage( (short)12252 );
      else if ( contact.availability == Contact.ABSENT )           icon = ImageLoader.getCachedImage( (short)12253 );
      else if ( contact.availability == Contact.PRESENCE_AWAY )    icon = ImageLoader.getCachedImage( (short)12264 );
    }
    else
    { if ( contact.availability == Contact.AVAILABLE )        icon = ImageLoader.getCachedImage( (short)12250 );
      else if ( contact.availability == Contact.UNAVAILABLE )      icon = ImageLoader.getCachedImage( (short)12251 );
      else if ( contact.availability == Contact.BUSY )             icon = ImageLoader.getCachedImage( (short)12252 );
      else if ( contact.availability == Contact.ABSENT )           icon = ImageLoader.getCachedImage( (short)12253 );
      else if ( contact.availability == Contact.PRESENCE_AWAY )    icon = ImageLoader.getCachedImage( (short)12264 );
    }

    if ( contact.attachment != null && contact.availability == Contact.AVAILABLE )
    { if ( ( (MessageContainer)contact.attachment ).listModel.level != 0 )
      { icon = ImageLoader.getCachedImage( (short)12498 );
      }
      else
      { icon = ImageLoader.getCachedImage( (short)12256 );
      }
    }

    if ( contact.dirty )
    { icon = ImageLoader.getCachedImage( (short)12266 );
    }

    int index = this.chat.findRecordIndex( contact.jid );
    if ( index != -1 )
    { icon = ImageLoader.getCachedImage( (short)12255 );
    }

    if ( icon == null )
    { icon = ImageLoader.getCachedImage( (short)12251 );
    }

    return icon;
  }

  /**
   * Synchronized wrapper around refresh2, used by updateContact after a change.
   */
  public final synchronized void refreshView( BackgroundTask2 parent )
    throws Exception
  { this.chat.getStore().refresh2( parent );
  }

  /**
   * Synchronized. displayName is always overwritten with groupName. A ping value different from
   * the dirty flag updates the hidden flag.
   */
  public final synchronized void updateContact
  ( Contact contact,
    String groupName,
    int contactStatus,
    String statusText,
    BackgroundTask2 parent,
    boolean showDeliveryNotification,
    boolean ping
  )
    throws Exception
  { ServiceList store = this.chat.getStore();

    boolean updated = false;
    contact.displayName = groupName;

    if ( ping != contact.dirty )
    { store.setHiddenFlag( contact, ping );
      updated = true;
    }

    // ONE_INDEX sessions always count as updated. PRESENCE_IDLE connects contacts that are not
    // blockingMe, and any other status disconnects contacts that are blockingMe.
    if ( this.chat.sessionIndex == AppScreens.ONE_INDEX )
    { if ( contactStatus == Contact.PRESENCE_IDLE )
      { if ( !contact.blockingMe )
        { store.setConnected( contact, true, false );
        }

        updated = true;
      }
      else
      { if ( contact.blockingMe )
        { store.setConnected( contact, false, false );
        }

        updated = true;
      }
    }

    // Otherwise an update needs a changed availability or a changed status message, treating null
    // as a value. Example: same availability, old message "a", new null counts as updated.
    if ( contact.availability != contactStatus )
    { updated = true;
    }
    else if ( contact.statusMessage != null )
    { if ( statusText != null )
      { if ( !contact.statusMessage.equals( statusText ) )
        { updated = true;
        }
      }
      else
      { updated = true;
      }
    }
    else if ( statusText != null )
    { updated = true;
    }

    // On update, AVAILABLE adds the jid to newField without duplicates, and UNAVAILABLE or
    // INVISIBLE remove it. Other statuses leave the membership alone.
    if ( updated )
    { store.setStatus( contact, contactStatus, statusText );
      if ( this.chat.store.newField != null )
      { int index = -1;
        if ( contactStatus == Contact.AVAILABLE )
        { index = this.chat.store.newField.members.indexOf( contact.jid, 0 );
          if ( index == -1 )
          { this.chat.store.newField.members.add( contact.jid );
          }
        }
        else if ( contactStatus == Contact.UNAVAILABLE || contactStatus == Contact.INVISIBLE )
        { index = this.chat.store.newField.members.indexOf( contact.jid, 0 );
          if ( index != -1 )
          { this.chat.store.newField.members.removeAt( index );
          }
        }
      }

      // showMessage gets the jid as sender and contact.group as its text, so a set group becomes
      // the alert's display name.
      if ( showDeliveryNotification )
      { showMessage
        ( contact.jid, contact.group, contact.getImage(), parent, null );
      }

      this.refreshView( parent );
      // The thread screen is refreshed only when it is cached and the current displayable is an
      // EditableForm showing it.
      ThreadScreen threadScreen = (ThreadScreen)MainMidlet.getInstance().cache.getCached( this.chat.threadScreenId );
      if ( threadScreen != null )
      { Displayable callbackScreen = MainMidlet.getInstance().registry.getCurrentDisplayable();
        if ( callbackScreen instanceof EditableForm &&
             ( (EditableForm)callbackScreen ).page == threadScreen )
        { threadScreen.refreshList( parent, null, contact.jid, true );
        }
      }

      UserListScreen page = (UserListScreen)MainMidlet.getInstance().cache.getPage( this.chat.chatScreenId );
      page.reload();
    }
  }

  /**
   * Synchronized. Without a groupName, the notifyScCrKey setting (default true) decides whether
   * anything shows; with one, notifyDrCrKey (default false) decides.
   */
  public final synchronized void showMessage( String messageFrom, String messageText, Image icon, BackgroundTask2 source, String groupName )
  { boolean displayFeedback = false;
    if ( groupName == null )
    { displayFeedback = AppEnvironment.settingsStore.getBoolean( this.chat.notifyScCrKey, App.TRUE ).booleanValue();
    }
    else
    { displayFeedback = AppEnvironment.settingsStore.getBoolean( this.chat.notifyDrCrKey, App.FALSE ).booleanValue();
    }

    if ( !displayFeedback )
    { return;
    }

    TimedAlert feedbackScreen = null;
    feedbackScreen = (TimedAlert)Navigator.loadScreen( (short)501 );

    boolean soundFlag = true;
    soundFlag = AppEnvironment.settingsStore.getBoolean( this.chat.notifySndKey, App.TRUE ).booleanValue();
    if ( this.chat.disposed )
    { soundFlag = false;
    }

    // A group adds a "[Chatroom:...]" suffix to the looked-up label, before the session name.
    String alertLabel = App.store.getText( (short)12328 );
    if ( groupName != null )
    { alertLabel += "[Chatroom:" + groupName + "]";
    }

    // When notifyDaKey is on, the alert shows messageText, falling back to messageFrom and then
    // "?". When it is off, only playFeedback runs, with the same sound rule as notifyAlert.
    boolean show = AppEnvironment.settingsStore.getBoolean( this.chat.notifyDaKey, App.TRUE ).booleanValue();
    if ( show )
    { String displayName = null;
      if ( messageText != null )
      { displayName = messageText;
      }

      if ( displayName == null )
      { displayName = messageFrom;
      }

      if ( displayName == null )
      { displayName = "?";
      }

      MainMidlet.getInstance().registry.runAlertNotify
      ( source,
        (short)-1,
        null,
        feedbackScreen,
        alertLabel + "[" + this.chat.sessionName + "] " + "[" + displayName + "]",
        false,
        icon,
        false,
        soundFlag,
        AppEnvironment.settingsStore.getBoolean( this.chat.notifyVibKey, App.TRUE ).booleanValue(),
        AppEnvironment.settingsStore.getBoolean( this.chat.notifyFbltKey, App.TRUE ).booleanValue()
      );
    }
    else
    { ImAlert.playFeedback( AlertType.INFO, soundFlag, AppEnvironment.settingsStore.getBoolean( this.chat.notifyVibKey, App.TRUE ).booleanValue(), AppEnvironment.settingsStore.getBoolean( this.chat.notifyFbltKey, App.TRUE ).booleanValue() );
    }
  }

  /**
   * Outbox entries show the stored type text and failed ones the file name, each falling back to
   * UNKNOWN_VALUE. Messages from a non-ROLE_NONE_CODE container that carry a recipient list (the reader
   * sets none for received chat and room lines) show it instead of
   * the sender.
   */
  public final String buildMessageText( SelectionHolder message )
    throws Exception
  { StringBuffer buffer = new StringBuffer( "" );
    // The sender's display name is resolved through the store, using the session's connected flag.
    String displayName = this.chat.getStore().getDisplayName( this.chat.connected, message.sender );
    if ( message.type == SelectionHolder.TYPE_OUTBOX )
    { String type = message.attachments.getValue( this.chat.recordIndex );
      if ( type == null )
      { type = AbstractChatSession.UNKNOWN_VALUE;
      }

      buffer.append( displayName );
      buffer.append( AbstractChatSession.SEPARATOR );
      buffer.append( type );
    }
    else if ( message.type == SelectionHolder.TYPE_FAILED )
    { String fileName = message.file.fileName;
      if ( fileName == null )
      { fileName = AbstractChatSession.UNKNOWN_VALUE;
      }

      buffer.append( displayName );
      buffer.append( AbstractChatSession.SEPARATOR );
      buffer.append( fileName );
    }
    else if ( message.threadInfo != null )
    { if ( message.threadInfo.type != MessageContainer.ROLE_NONE_CODE && message.recipientList != null )
      { buffer.append( message.recipientList.join( AbstractChatSession.LIST_SEPARATOR, false ) );
        buffer.append( AbstractChatSession.SEPARATOR );
        buffer.append( message.content );
      }
      else
      { buffer.append( displayName );
          buffer.append( AbstractChatSession.SEPARATOR );
        buffer.append( message.content );
      }
    }
    else
    { buffer.append( displayName );
        buffer.append( AbstractChatSession.SEPARATOR );
      buffer.append( message.content );
    }

    return buffer.toString();
  }

  /**
   * Only TYPE_ACTION threads get an icon. The MIME type comes from the file, or is guessed from
   * its file name. When no MIME type is found the result is null. threadInfo must be non-null.
   */
  public static Image getMessageIcon( SelectionHolder message )
    throws Exception
  { Image icon = null;
    if ( message.threadInfo.type == MessageContainer.TYPE_ACTION )
    { String mimeType = message.file.mimeType;

      if ( mimeType == null )
      { mimeType = MediaTypes.getMimeType( message.file.fileName, null );
      }

      if ( mimeType != null )
      { icon = MediaTypes.getIcon( mimeType );
      }
    }

    return icon;
  }

  /**
   * BluetoothChat's names: store = setPending, attach = show, detach = leave, update(jid, …) = addLine.
   */
  public final void store( SelectionHolder message )
  { setPending( message );
  }

  public final void attach( BackgroundTask2 task )
    throws Exception
  { show( task );
  }

  public final void detach( BackgroundTask2 task, boolean searching )
    throws Exception
  { leave( task, searching );
  }

  public final void update( String partner, int lineType, String text, boolean reverse, BackgroundTask2 task )
    throws Exception
  { addLine( partner, lineType, text, reverse, task );
  }
}
