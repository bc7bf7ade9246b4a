/*
 * Runs a chat session over the Bluetooth transport on top of AbstractChatSession. It builds its
 * screens by page id and starts and stops a scheduler, pending tasks and an inactivity timer. It
 * tracks whether contacts are online from connection callbacks, and pushes presence and messages
 * through the application navigator, keyed by peerId and connectionIndex. For incoming streams it
 * reuses an open task or wraps the stream in a StreamMessageReader. The constructor must finish
 * first: it sets every store key and screen id, opens the store, registers handlers and creates
 * the timer that start() and stop() use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStoreException;

public final class BluetoothChat extends AbstractChatSession implements TaskCallback, TaskListener, Lifecycle
{ 

   /**
    * Set by attachFrame and cleared by onExit and disconnect. createConnectionAndRegister runs new
    * readers on it, so a frame must be attached before that path runs.
    */
   public BackgroundTask ownerFrame;
   // Set between start() and stop(), while the service is connected.
   public boolean started=false;
   /**
    * When true, getServerName and getStatusText return their alternative strings.
    */
   public boolean flagged=false;
   /**
    * Built in the constructor as keyPrefix plus the application name, and passed to navigator.open
    * as the page key.
    */
   public String peerKey;
   /**
    * Holds the same value as peerKey. It names the notifier and the target of every navigator send
    * and lookup here.
    */
   public String peerId;
   public int connectionIndex;
   /**
    * Started and stopped only when non-null; disconnect clears it.
    */
   private Lifecycle scheduler;
   /**
    * Created at the end of the constructor with this session as owner; start() arms it with a
    * period in milliseconds.
    */
   private ConnectionTimer explorerTimer;
   /**
    * Minutes read from inactivityKey in start(); zero means the timer is never armed.
    */
   private int inactivePeriod;
   /**
    * Passed only with ACTION_OPEN sends, as the amount of history to request.
    */
   public int historyLimit;
   public static String keyPrefix="IM_";
   public static String blacklistName="blacklist_bth";

   /**
    * Maps a page id to a fresh screen. The ids match the screen-id fields set in the constructor,
    * for example 603 for chatScreenId. Unknown ids give null.
    */
   public final Page createPage( short pageId ) throws Exception {
      switch( pageId ) {
         case 603:
            int mode = 3;
            // The setting defaults to true, so the list opens in mode 2 unless the user stored
            // false, which gives mode 3.
            if( ((Boolean)Config.store.get( rmusmKey, Strings.TRUE )).booleanValue() )
               mode = 2;
            return new UserListScreen( this, mode );
         case 614:
            return new EntryListForm( (short)614, this, true );
         case 613: 
            return new ItemActionScreen( this );
         case 606:
            return new SettingsScreen( this );
         case 607: 
            return new SelectionScreen( this );
         case 605: 
            return new PreferencesForm( this );
         case 610:
            // Pages 610 and 611 both build a DetailScreen and differ only in resource id and mode.
            return new DetailScreen( this, (short)610, (short)12267, DetailScreen.MODE_MAIN );
         case 611:
            return new DetailScreen( this, (short)611, (short)12306, DetailScreen.MODE_VIEW );
         case 622:
            return new BlockedUserForm( this );
         case 623:
            return new ThreadScreen( this );
         case 621:
            return new RestoreForm( (short)621, (short)550, this );
         default:
            return null;
      }
   }

   /**
    * Only the blacklist store name opens a pending MessageBox; every other name gives null.
    */
   public final RecordQuery openRecord( String user ) throws RecordStoreException {
      if( user.equals( blacklistName ) )
         return new MessageBox( MessageBox.TYPE_PENDING, blacklistName );
      return null;
   }

   /**
    * Sets the flag first, then starts the scheduler and each pending task, then reads the period
    * and arms the timer. This order means the period is read fresh on each start.
    */
   public final void start() throws Exception {
      started=true;
      if( scheduler != null )
         scheduler.start();
      for( int i=0; i < pending.size(); i++ )
         ((Lifecycle)pending.elementAt(i)).start();
      // With no stored value the period is 0, and scheduleInactivityCheck does nothing.
      inactivePeriod=((Integer)Config.store.get(inactivityKey,new Integer( 0 ))).intValue();
      scheduleInactivityCheck();
   }

   public final void scheduleInactivityCheck() throws Exception {
      // Converts minutes to milliseconds: a period of 5 arms the timer for 5*60*1000 = 300000 ms.
      if( inactivePeriod!=0 )
         explorerTimer.start( inactivePeriod*60*1000 );
   }

   public final void stop() throws Exception {
      started=false;
      if( scheduler!=null )
         scheduler.stop();
      // explorerTimer is stopped without a null check, so stop() must run before disconnect(),
      // which nulls it.
      explorerTimer.stop();
      for( int i=0; i < pending.size(); i++ )
         ((Lifecycle)pending.elementAt(i)).stop();
   }

   public final void reconnect() throws Exception {
      // Sends a close with page ids -1 and no sync request, the same path setConnectedState takes
      // while started.
      onIndexChanged( AbstractChatSession.ACTION_CLOSE,(short)-1,(short)-1,false);
   }

   public final void onStart( ConnectionTask2 task ) throws Exception {
      // Marks the contact whose key is the task target as online; a target with no contact is
      // ignored.
      Contact contact;
      if( ((contact=getStore().findEntry(task.target)) != null) )
         contact.online=true;
   }

   public final void onStop( ConnectionTask2 task ) throws Exception {
      Contact contact;
      if( ((contact=getStore().findEntry(task.target)) != null) )
         contact.online=false;
   }

   public final void onSuccess() throws Exception {}

   public final void onComplete( BackgroundTask2 navigator ) {}

   public final void onError( BackgroundTask2 navigator,Exception exception ) {}

   public final void onError( Operation op,Exception exception ) throws Exception {
      Contact contact;
      // Creates a contact for the failed operation, marks it unavailable on the Bluetooth
      // transport with the operation's listener, then loads it.
      if((contact=super.getStore().createEntry(op))!=null){
         sessionState.updateContact(contact,AbstractChatSession.TRANSPORT_BLUETOOTH,Contact.UNAVAILABLE,null,op.listener,true,false);
         contact.onLoad();
      }
   }

   public final void onCancel() throws Exception {}

   public final void attachFrame( BackgroundTask task,BackgroundTask2 navigator ) throws Exception {
      // Remembers the frame that later runs new stream readers, then shows the navigator through
      // the session state.
      ownerFrame=task;
      sessionState.show(navigator);
   }

   public final void onExit( BackgroundTask2 navigator,boolean scEnabled ) throws Exception {
      ownerFrame=null;
      sessionState.detach(navigator,scEnabled);
   }

   public final void onDisconnect( BackgroundTask2 navigator ) throws Exception {
      // Adds a status line only when the navigator's callback is a progress screen.
      if(navigator.getCallback()!=null&&(navigator.getCallback() instanceof TaskProgressScreen))
         ((TaskProgressScreen)navigator.getCallback()).addItem(App.store.getString((short)12168),-1,-1);
      ServiceList contacts=super.getStore();
      for(int j=0;j<contacts.size();j++){
         // Each entry closes its links on its own, so one failing entry does not stop the rest.
         try {
            super.getStore().getEntry(j).onUnload();
         } catch( Exception e ) {}
      }
   }

   public final String getSessionId() {
      return "Bluetooth";
   }

   public final void onStateChange( short pageId,short appResId ) throws Exception {
      // A stored user id equal to the default "?" means none has been set, so the change is
      // refused with a message.
      if( AppEnvironment.settingsStore.getString(historyKey,super.historyDefault).equals(super.historyDefault)==true )
         throw new Exception(Strings.store.get((short)12501));
      // Opens the explorer first when the connect setting is on (default off), then opens the
      // navigator page.
      if( ((Boolean)Config.store.get(explorerOnConnectKey,Strings.FALSE)).booleanValue() )
         onIndexChanged(AbstractChatSession.ACTION_OPEN,pageId,pageId,false);
      App.getInstance().navigator.open(this,pageId,appResId,peerKey,Strings.store.get((short)12009),true,false,false,false);
   }

   public final void setConnectedState( short appResId,boolean scEnabled,boolean drEnabled ) throws Exception {
      // While started, the existing link is closed before the page is reopened.
      if( started==true )
         onIndexChanged(AbstractChatSession.ACTION_CLOSE,appResId,appResId,false);
      App.getInstance().navigator.open(this,appResId,appResId,peerKey,Strings.store.get((short)12010),false,scEnabled,scEnabled,false);
   }

   public final ServiceList openStore() throws Exception {
      // Gets the contacts reader. The list looked up by peerId and connectionIndex then gets the
      // vCard view at recordIndex, its name and renderer, and a full refresh before it is
      // returned.
      VCardViewScreen reader=(VCardViewScreen)App.getInstance().connections.getConnection(AppScreens.CONTACTS_KEY,-1,true,-1);
      ServiceList lst;
      lst=App.getInstance().navigator.lookup(peerId,connectionIndex);
      lst.attach(reader.getVCardView(recordIndex));
      lst.name=AppScreens.CONTACTS_KEY;
      lst.renderer=sessionState;
      lst.refreshView((Navigator)null,true);
      return lst;
   }

   public final void sendMessageTo( StringList entries,boolean isIdleTimeout,boolean isManual,short pageId,short appResId,int presence,String availStateText,boolean isIdleOrTerm,boolean isPendingDraft,boolean isLocal,boolean isResourceExhaust ) throws Exception {
      ServiceList store =  super.getStore();
      // An empty or null list means every contact in the store.
      if( entries==null || entries.size()==0 )
         entries=store.allNames();
      // Each listed contact gets the new presence. Contacts still unavailable afterwards are
      // dropped, so for entries [a, b] with b unavailable only a stays.
      for(int i=0;i<store.size();i++){
         Contact contact=super.getStore().getEntry(i);
         int pos;
         if( (pos=entries.indexOf(contact.jid,0))!=-1 ) {
            sessionState.update(contact.jid,presence,availStateText,false,null);
            if( contact.isAvailable()==false )
               entries.removeAt(pos);
         }
      }
      // Local changes skip the store refresh.
      if( isLocal==false )
         store.refresh2((Navigator)null);
      // The message goes out only on idle or terminate. The notifier is cleared first, and the
      // list is filtered before it may be disposed, because filterBy still reads it.
      if( isIdleOrTerm==true ) {
         NotificationTask notifier=App.getInstance().navigator.find(peerId);
         notifier.postEvent(Message.EVENT_CLEAR,null);
         Vector message=getStore().filterBy(entries);
         if( isIdleTimeout==true )
            entries.dispose();
         // A pending draft neither notifies the registry nor sets the final send flag, which is
         // passed as !isPendingDraft.
         if( isPendingDraft==false )
            App.getInstance().registry.notify(pageId,appResId);
         App.getInstance().navigator.send(message,peerId,connectionIndex,App.store.getString((short)12008),App.store.getString((short)12221),this,!isPendingDraft,bufferBytes);
      }
   }

   public final void onIndexChanged( int kind,short pageId,short appResId,boolean requiresSync ) throws Exception {
      // The three kinds map to three navigator sends: open carries historyLimit and the sync flag,
      // close carries only the sync flag, and any other kind re-sends on the connection.
      if( kind==AbstractChatSession.ACTION_OPEN ) {
         getStore();
         App.getInstance().navigator.send(pageId,appResId,this,peerId,connectionIndex,historyLimit,requiresSync,App.store.getString((short)12007),bufferBytes);
      }
      else if(kind==AbstractChatSession.ACTION_CLOSE)
         App.getInstance().navigator.send(pageId,appResId,this,peerId,requiresSync);
      else
         App.getInstance().navigator.send(peerId,connectionIndex,pageId,App.store.getString((short)12007),bufferBytes);
   }

   public final void notifyMessage( boolean multiple,SelectionHolder entry,StringList targets,boolean isIdleOrTerm,short pageId,short appResId ) throws Exception {
      // Stores the entry, then posts one notifier event per type and picks the type label. Sent
      // and inbox entries set action to 1.
      sessionState.store(entry);
      String type=null;
      int action=0;
      NotificationTask notifier;
      notifier=App.getInstance().navigator.find(peerId);
      if( entry.type==SelectionHolder.TYPE_SENT ) {
         // System messages on sent entries are posted as important.
         if(entry.threadInfo.systemMessage==false)
            notifier.postEvent(Message.EVENT_ADD,entry);
         else
            notifier.postEvent(Message.EVENT_ADD_IMPORTANT,entry);
         type=Strings.store.get((short)12220);
         action=1;
      }
      else if(entry.type==SelectionHolder.TYPE_INBOX){
         notifier.postEvent(Message.EVENT_UPDATE,entry);
         type=Strings.store.get((short)12376);
         action=1;
      }
      else if(entry.type==SelectionHolder.TYPE_OUTBOX) {
         notifier.postEvent(Message.EVENT_REMOVE,entry);
         type=Strings.store.get((short)12376);
      }
      else if( entry.type==SelectionHolder.TYPE_FAILED ) {
         notifier.postEvent(Message.EVENT_REPLACE,entry);
         type=Strings.store.get((short)12376);
         // The buffer size is shown in whole kilobytes: 5120 bytes gives " [DR:5Ko]", and 1500
         // gives 1 after integer division.
         type+=" [DR:"+bufferBytes/1024+"Ko]";
      }
      String subject="";
      // Only failed entries use the file name as subject; the others send an empty subject after
      // the colon.
      if(entry.type==SelectionHolder.TYPE_FAILED)
         subject=entry.file.fileName;
      Vector message=getStore().filterBy(targets);
      // Targets are filtered into the message before being disposed.
      if( isIdleOrTerm==true )
         targets.dispose();
      // Action 0 (outbox, failed and other types) sends with the page ids and resource pair.
      // Otherwise pending state is cleared for sent entries and the registry is notified before
      // the send.
      if( action==0)
         App.getInstance().navigator.send(message,peerId,connectionIndex,pageId,appResId,App.store.getString((short)12006),type+":"+subject,sessionState,(short)12499,(short)503,bufferBytes);
      else {
         if(entry.type==SelectionHolder.TYPE_SENT||entry.type==SelectionHolder.TYPE_DRAFT) {
            sessionState.onComplete(null);
            sessionState.setPending((SelectionHolder)null);
         }
         App.getInstance().registry.notify(pageId,appResId);
         App.getInstance().navigator.send(message,peerId,connectionIndex,App.store.getString((short)12006),type+":"+subject,sessionState,true,bufferBytes);
      }
   }

   public final String getServerName() throws Exception {
      String str2=null;
      // Without the flag the result is null.
      if( flagged==true )
         str2=Strings.lineSeparator+Strings.store.get((short)12049);
      return str2;
   }

   public final String getStatusText( boolean isServerChange ) throws Exception {
      String str=null;
      // Without a status the result stays null and nothing is appended.
      if(hasStatus==true ) {
         str=Strings.store.get((short)12002);
         if( flagged==true )
            str=Strings.lineSeparator+Strings.store.get((short)12048);
      }
      if( str!=null ) {
         // Appends one of two trailing lines depending on whether the server changed.
         if(isServerChange==true)
            str=str+Strings.lineSeparator+Strings.store.get((short)1054);
         else
            str=str+Strings.lineSeparator+Strings.store.get((short)1055);
      }
      return str;
   }

   public final void onFormState( int kind,short pageId,short appResId,FormState state,StringList failedBlockJids,boolean retry ) throws Exception {}

   public final void joinRoom( StringList jids,boolean dispose,String jid,String name,int requestLevel,short fromId,short toId ) throws Exception {
      App.getInstance().registry.notify(fromId,toId);
      ((UserListScreen)App.getInstance().cache.getPage(chatScreenId)).reload();
   }

   public final void onPairData( short appResId,short contentId,Pair validationInfo,int requestType,boolean needsFinalRefresh ) throws Exception {
      // A contact counts as online when it exists and its availability is anything other than
      // unavailable.
      boolean isOnline=false;
      Contact contact;
      if( ((contact=super.getStore().findEntry(validationInfo.key)) != null) ) {
         if( contact.availability!=Contact.UNAVAILABLE )
            isOnline=true;
      }
      // A request type of -1 blacklists the key; any other type opens a message of that type.
      // Offline contacts get an immediate notification, with code 9 or 10.
      if( requestType==-1 ) {
         MessageBox.addToBlackList(super.storeName,validationInfo,null);
         if( isOnline==false )
            App.getInstance().registry.notify(appResId,(short)9,contentId);
      }
      else {
         MessageBox.openMessage(super.storeName,requestType,null);
         if( isOnline==false )
            App.getInstance().registry.notify(appResId,(short)10,contentId);
      }               
      // Online contacts are sent presence right away: idle with a full sync for a blacklist,
      // otherwise their own chat availability with a per-contact update.
      if( isOnline==true ) {
         int status;
         if( requestType==-1 )
            status=Contact.PRESENCE_IDLE;
         else
            status=contact.chatAvailability;
         StringList entry=new StringList();
         entry.add(validationInfo.key);
         sendEntries(entry,status,(requestType==-1)?true:false);
      }
      // Without a final refresh the contact is hidden. With one, the store is redrawn, and offline
      // contacts return early because they were already notified above.
      if( needsFinalRefresh==false ) {
         Contact contact2;
         if( (contact2= getStore().findEntry(validationInfo.key)) != null )
            getStore().setVisibility(contact2,false);
      }
      else {
         getStore().markDirty();
         getStore().refresh2((Navigator)null);
         if( isOnline!=true )
            return;
      }
      App.getInstance().registry.notify(appResId,contentId);
   }

   /**
    * The progress form may be null; each step then skips the progress update. Every key and screen
    * id must be set before open() runs, since the store and pages read them.
    */
   public BluetoothChat( ProgressForm mon ) throws Exception {
      sessionIndex=AppScreens.ONE_INDEX;
      sessionName=App.store.getString((short)12161);
      if( mon!=null )
         mon.updateProgress(null);
      optionsTitleId=12165;
      optionsHintId=12166;
      if( mon!=null )
         mon.updateProgress(null);
      autoSave=true;
      if( mon!=null )
         mon.updateProgress(null);
      recordIndex=AbstractChatSession.VIEW_INDEX_CONTACTS;
      historyKey="im-bth-user-identifier";
      // "?" is the marker onStateChange and refreshDevice compare against for an unset user id.
      super.historyDefault="?";
      if( mon!=null )
         mon.updateProgress(Strings.store.get((short)12464));
      chatScreenId=603;
      threadScreenId=623;
      preferencesScreenId=605;
      mainScreenId=550;
      accountScreenId=606;
      selectionScreenId=607;
      detailScreenId=610;
      detailViewId=611;
      itemActionScreenId=613;
      entryListScreenId=614;
      restoreScreenId=621;
      recordListScreenId=622;
      if( mon!=null )
         mon.updateProgress(null);
      inactivityKey="im-bluetooth-user-inact-period";
      historyLimit=10;
      explorerPeriodKey="im-bth-remote-scheduler-explorer-period";
      explorerOnConnectKey="im-bluetooth-start-remote-scheduler-explorer-on_connect";
      if( mon!=null )
         mon.updateProgress(null);
      saoseKey="im-bth-saose";
      kcprKey="im-bth-kcpr";
      notifyScKey="ims-bth-revent-sc-notif";
      notifyDrKey="ims-bth-revent-dr-notif";
      notifyScCrKey="ims-bth-revent-sc-notif-cr";
      notifyDrCrKey="ims-bth-revent-dr-notif-cr";
      notifyDaKey="ims-bth-revent-da-notif";
      notifySndKey="ims-bth-revent-snd-notif";
      notifyVibKey="ims-bth-revent-vib-notif";
      notifyFbltKey="ims-bth-revent-fblt-notif";
      rmusmKey="im-bth-rmusm";
      if( mon!=null )
         mon.updateProgress(null);
      oconIpsKey="ims-bth-ocon-ips";
      oconIpstKey="ims-bth-ocon-ipst";
      ukcntIpsKey="ims-bth-ukcnt-ips";
      displayNicknameKey="im-bth-display-nickname";
      aicocKey="im-bth-aicoc";
      aeweKey="im-bth-aewe";
      dpdKey="im-bth-dpd";
      pmhKey="im-bth-pmh";
      ipmhKey="im-bth-ipmh";
      dtrKey="im-bth-dtr";
      lpmpKey="im-bth-lpmp";
      defaultBuffer=1;
      sessionCount=10;
      if( mon!=null )
         mon.updateProgress(null);
      // The store name must be set before open() so the store opens under the blacklist name.
      super.storeName= blacklistName;
      open(mon, (short)12466, (short)12467);
      if( mon!=null )
         mon.updateProgress(Strings.store.get((short)12468));
      if( mon!=null )
         mon.updateProgress(null);
      // The stored user id, or "?", is read once here and given both to the single stream handler
      // and to unregister.
      String sysId=AppEnvironment.settingsStore.getString(historyKey,super.historyDefault);
      // A one-slot array is installed first, then its slot is filled.
      App.getInstance().navigator.setHandlers(new HttpStreamFactory[1]);
      App.getInstance().navigator.getHandlers()[0]=new HttpStreamFactory(true,"F0E0D0C0B0A000908070605040302010",App.instance.appName,sysId,17185,(short)507,(short)508,this);
      if( mon!=null )
         mon.updateProgress(null);
      NotificationTask notifier=new NotificationTask("F0E0D0C0B0A000908070605040302010",App.instance.appName,17185,"ims-bth-revent-sc-notif-cr",(short)504,(short)505,(short)506,(short)503,100,(short)603,this);
      NotificationTask[] tasks=new NotificationTask[1]; tasks[0]=notifier;
      App.getInstance().navigator.register(tasks);
      // The explorer is registered, then the stored user id is handed to the manager.
      App.getInstance().navigator.unregister(sysId);
      if( mon!=null )
         mon.updateProgress(null);
      historyLimit=10;
      // Both keys are derived the same way from the application name.
      peerKey=keyPrefix+App.instance.appName;
      peerId=keyPrefix+App.instance.appName;
      connectionIndex=0;
      if( mon!=null )
         mon.updateProgress(null);
      // Created last; start(), stop() and scheduleInactivityCheck rely on it being non-null.
      explorerTimer=new ConnectionTimer(this);
      if( mon!=null )
         mon.updateProgress(null);
   }

   /**
    * Outside a full sync, presence is pushed to each listed contact, unavailable ones are removed,
    * and the store is refreshed. Either way the notifier is cleared, the targets are filtered,
    * then disposed, and sent.
    */
   private void sendEntries( StringList targets,int presence,boolean isFullSync ) throws Exception {
      ServiceList store =  super.getStore();
      if( isFullSync==false ) {
         for(int i=0;i<store.size();i++){
            Contact contact=super.getStore().getEntry(i);
            int pos;
            if( (pos=targets.indexOf(contact.jid,0))!=-1 ) {
               sessionState.update(contact.jid,presence,null,false,null);
               if( contact.isAvailable()==false )
                  targets.removeAt(pos);
            }
         }
         store.refresh2((Navigator)null);
      }
      NotificationTask notifier=App.getInstance().navigator.find(peerId);
      notifier.postEvent(Message.EVENT_CLEAR,null);
      Vector message=getStore().filterBy(targets);
      targets.dispose();
      String subject;
      String type;
      // The subject is the same in both cases; only the type label tells a full sync from a
      // partial one.
      if( isFullSync==true ) {
         subject=Strings.store.get((short)12054);
         type=Strings.store.get((short)12238);
      }
      else {
         subject=Strings.store.get((short)12054);
         type=Strings.store.get((short)12239);
      }
      App.getInstance().navigator.send(message,peerId,connectionIndex,subject,type,sessionState,true,bufferBytes);
   }

   public final void refreshDevice( short darId ) throws Exception {
      // The stored user id becomes the lookup hint and is written as a new item at the end of the
      // profile reader, which is then closed.
      String sysId=AppEnvironment.settingsStore.getString(historyKey,super.historyDefault);
      App.getInstance().navigator.lookup(peerId).hint=sysId;
      VCardViewScreen reader=(VCardViewScreen)App.getInstance().connections.getConnection(AppScreens.PROFILE_KEY,-1,true,-1);
      reader.updateItem(recordIndex,reader.getItemCount(null),sysId,null,false,true);
      App.getInstance().connections.closeConnection(reader);
      // Reopens the connected state only when a status exists.
      if(hasStatus==true)
         setConnectedState(darId,false,true);
   }

   public final void handleMessage( SelectionHolder object ) {
      // Stamps the local user id, or "?", as sender.
      object.sender=AppEnvironment.settingsStore.getString(historyKey,super.historyDefault);
   }

   public final void disconnect() {
      scheduler=null;
      // The timer releases its own references before this session drops it; the scheduler and
      // frame are dropped too.
      explorerTimer.releaseRefs();
      explorerTimer=null;
      ownerFrame=null;
   }

   public final void connectIfNeeded( ConnectionTask connection,String driverId ) throws Exception {
      // Starts the store only when no task is open yet for this stream. The connect setting
      // defaults to Contact.AVAILABLE, and the contact status is looked up by driver id.
      if( getStore().openConnection(connection.buffer.connection) == null ) {
         NotificationTask notifier=App.getInstance().navigator.find(peerId);
         getStore().start(AppEnvironment.settingsStore.getInteger(ukcntIpsKey,new Integer(Contact.AVAILABLE)).intValue(),sessionState.getContactStatus(driverId,false),driverId,null,connection,notifier); 
      }
   }

   public final ConnectionTask createConnection( StreamConnection connection ) throws Exception {
      // Reuses an open task. Otherwise it builds a reader over the handler's buffer when a handler
      // exists, or over the raw stream. Unlike createConnectionAndRegister it does not run the
      // reader.
      ConnectionTask task=getStore().openConnection(connection);
      ProtocolLink handler=getStore().createHandler(connection);
      if( task==null )  {
         if(handler==null)
            task=new StreamMessageReader(connection,this);
         else
            task=new StreamMessageReader(handler.buffer,this);
      }
      return task;
   }

   public final void connectWithRetry( ConnectionTask2 request,String driverId1 ) throws Exception {
      // Runs only when no handler exists. The store is started twice with the same settings: first
      // with the request, then with the task created for its stream.
      if( getStore().createHandler(request.buffer.connection) == null ) {
         NotificationTask notifier=App.getInstance().navigator.find(peerId);
         int transportConnectSecs=AppEnvironment.settingsStore.getInteger(ukcntIpsKey,new Integer(Contact.AVAILABLE)).intValue();
         int index=sessionState.getContactStatus(driverId1,false);
         getStore().start(transportConnectSecs,index,driverId1,request,null,notifier);
         StreamConnection connection  = request.buffer.connection;
         ConnectionTask task=createConnectionAndRegister(connection);
         getStore().start(transportConnectSecs,index,driverId1,null,task,notifier);
      }
   }

   /**
    * Same choice as createConnection, but a newly built reader is executed on ownerFrame. A reused
    * task is returned without being run again.
    */
   private ConnectionTask createConnectionAndRegister( StreamConnection connection ) throws Exception {
      ConnectionTask task=getStore().openConnection(connection);
      ProtocolLink link=getStore().createHandler(connection);
      if(task==null){
         if(link==null)
            task=new StreamMessageReader(connection,this);
         else
            task=new StreamMessageReader(link.buffer,this);
         ownerFrame.execute(task,true);
      }
      return task;
   }

   /**
    * The frame reader's names: the local user's identifier, and connectIfNeeded.
    */
   public final String getSessionKey() {
      return getHistoryKey();
   }

   public final void applyUser( ConnectionTask connection,String driverId ) throws Exception {
      // Delegates unchanged to connectIfNeeded.
      connectIfNeeded(connection,driverId);
   }
}
