package unnamed;

public final class	ConversationManager extends BackgroundTask2 implements Processor
{
	public static int
		ACTION_INIT = 0,
		ACTION_FIELD_CHANGED = 1,
		ACTION_FIRST = 2,
		ACTION_THIRD = 3,
		ACTION_SECOND = 4,
		ACTION_FOURTH = 5,
		ACTION_FIFTH = 6,
		ACTION_SIXTH = 7;

	public MessageContainerList primaryFieldList;
	public	MessageContainer ownerField, descriptionField,	aliasField,
			sizeField, dateField, sourceField, attributesField,	optionsField, newField;
	public MessageContainerList fieldList, extraFieldList;

	// The entry list form showing a conversation while it is open (EntryListForm sets and clears it).
	public EntryListForm currentForm;
	
	private AbstractChatSession
		context;

	private String
		ownerPrefix,  sizePrefix,  sourcePrefix,  datePrefix,  countPrefix,  separator;

	private		MessageBox 	cachedSession = null;

	public final void process( ItemList listModel, BackgroundTask2 queue ) throws Exception
	{
		onFieldChanged( listModel, true, false, null );
	}

	public final void execute() throws Exception
	{
		RecordQuery 	sessionStore = null;
		RecordBuffer 	sessionGroup = null;

		try {
			if ( getCallback() != null ) getCallback().addItem( App.store.getString( (short) 12228 ), -1, -1 );
			MessageBox 	messageStore = (MessageBox) MainMidlet.getInstance().connections.getConnection( AppScreens.SMS_OPTIONS_KEY, -1, true, -1 );
			sessionStore = messageStore;
			SortedRecordEnumerator sessionCache = messageStore.getMessagesView( false );
			sessionGroup = sessionStore.createBuffer();
				
			int[] indices = sessionCache.resultIndexes;
			// Indices are loaded on demand the first time the view is read.
			if ( indices == null ) {
				sessionCache.executeOnce( null );
				indices = sessionCache.resultIndexes;
			}
			
			// One SelectionHolder is reused for every record read in the loop.
			SelectionHolder message = new SelectionHolder();

			// Progress runs from 1 to the message count; an empty store reports -1 so the progress
			// does not wait for items.
			super.setListener( new LongRange( 1, indices.length ) );
			if ( getCallback() != null && indices.length == 0 ) getCallback().setTitleKey( (short) -1 );
				
				for ( int i=0; i<indices.length; i++ ) {
				
					if ( getCallback() != null ) {
				
						checkCancelled();
						getCallback().addItem( App.store.getString( (short) 12228 ) + "[" + (i+1) + "/" + indices.length + "]", i+1, -1 );
					}				
				
					// Each record is loaded, read into message and released before moving to the
					// next index.
					sessionStore.getRecord( indices[ i ], sessionGroup );
					MessageBox.readMessage( sessionGroup, message );
					context.notifyMessage( false, message, message.recipientList, false, (short) -1, (short) -1 );
					sessionStore.deleteRecord( indices[ i ] );
				}
				
			} finally {

				// Cleanup errors are swallowed so they never hide an error from the loop.
				try {
					if ( sessionStore != null ) sessionStore.notifyListeners( this );
					if ( sessionStore != null ) 
						MainMidlet.getInstance().connections.closeConnection( sessionStore );
					if ( sessionGroup != null ) sessionGroup.closeQuietly();
				} catch ( Exception ignored ) {}				
			}	
	}

	public
	ConversationManager( AbstractChatSession context ) throws Exception
	{
		super( (short) -1, null, false, null );
		// The task is created suspended; nothing runs until it is resumed elsewhere.
		super.setPaused( true );
		this.context = context;

					primaryFieldList = new MessageContainerList( this, UserListScreen.PRIMARY_FIELDS );
	
					// Only image sessions have an extra list; every use of extraFieldList checks
					// for null.
					if ( this.context.sessionIndex == AppScreens.TWO_INDEX )
					extraFieldList = new MessageContainerList( this, UserListScreen.EXTRA_FIELDS );

					// fieldList must exist before the text-session field below, which is added to
					// it.
					fieldList = new MessageContainerList( this, UserListScreen.FIELD_LIST );
					fieldList.addListener( this );

					ownerField = MessageContainer.createRoleMessage( this.context,  MessageContainer.ROLE_NONE_CODE, AppScreens.SMS_IN_KEY );
					ownerField.listModel.addListener( this );
					primaryFieldList.addEntry( ownerField, false, null );
	
					descriptionField = MessageContainer.createRoleMessage( this.context, MessageContainer.ROLE_MODERATOR, AppScreens.SMS_OUT_KEY );		
					descriptionField.listModel.addListener( this );
					primaryFieldList.addEntry( descriptionField, false, null );

					// The alias field listens for changes but is not shown in the primary list.
					if ( this.context.sessionIndex == AppScreens.TWO_INDEX ) {
						aliasField = MessageContainer.createRoleMessage( this.context, MessageContainer.ROLE_PARTICIPANT, AppScreens.SMS_OPTIONS_KEY );			
						aliasField.listModel.addListener( this );
					}
	
					sizeField = MessageContainer.createTyped( this.context, MessageContainer.TYPE_SYSTEM, 
													AbstractChatSession.VCARD_CONTAINER, App.store.getString( (short) 12296 )   );
					primaryFieldList.addEntry( sizeField, false, null );
					sizeField.listModel.addListener( this );

					sourceField = MessageContainer.createTyped( this.context, MessageContainer.TYPE_ACTION, 
									AbstractChatSession.MEDIA_CONTAINER, 
									App.store.getString( (short) 12298 )  );
					primaryFieldList.addEntry( sourceField, false, null );
					sourceField.listModel.addListener( this );
	
					dateField = MessageContainer.createTyped( this.context, MessageContainer.TYPE_ERROR, 
										AbstractChatSession.BYTE_STREAM_CONTAINER, 
										App.store.getString( (short) 12297 ) );
					primaryFieldList.addEntry( dateField, true, null );
					dateField.listModel.addListener( this );

					attributesField = MessageContainer.createDisplayOnly( this.context, MessageContainer.TYPE_STATUS, 
														App.store.getString( (short) 12308 ) );				
					primaryFieldList.addEntry( attributesField, true, null );

					// Text sessions get one hidden field holding only the display name.
					if ( this.context.sessionIndex == AppScreens.ONE_INDEX ) {

					StringList 	parser = new StringList();	

					newField =  addFieldFromTokens( parser, true );
					parser.clear();
					
					}

					if ( this.context.sessionIndex == AppScreens.TWO_INDEX ) {
						optionsField = MessageContainer.createDisplayOnly( this.context, MessageContainer.TYPE_HISTORY, 
														App.store.getString( (short) 12307 ) );				
						primaryFieldList.addEntry( optionsField, true, null );
					}

		ownerPrefix = App.store.getString( (short) 12421 );
		sizePrefix = App.store.getString( (short) 12422 );
		sourcePrefix = App.store.getString( (short) 12423 );
		datePrefix = App.store.getString( (short) 12424 );
		countPrefix = App.store.getString( (short) 12425 );
		separator = " ";
	}

	public final
	void	updateStatus(	int sourceAction ) throws Exception 
	{
			if ( AppEnvironment.settingsStore.getBoolean( context.aicocKey, App.TRUE ) ) {
				StringBuffer 	status = new StringBuffer( "" );
					// ACTION_INIT and ACTION_FIELD_CHANGED fall through here and leave the shown
					// status untouched; -1 forces a rebuild.
					if ( sourceAction == ACTION_FIRST || sourceAction == ACTION_SECOND || sourceAction == ACTION_THIRD  || sourceAction == ACTION_FOURTH 
						|| sourceAction == ACTION_FIFTH || sourceAction == ACTION_SIXTH 
							|| sourceAction == -1 ) {
						if ( ownerField.listModel.level != 0 )
							status.append( ownerPrefix + ownerField.listModel.level );
						if ( dateField.listModel.level != 0 )
							status.append( ( status.length() == 0 ? "" : separator  )	
										+ datePrefix + dateField.listModel.level );
						if ( sizeField.listModel.level != 0 )
							status.append( ( status.length() == 0 ? "" : separator  )	
										+ sizePrefix + sizeField.listModel.level );
						if ( sourceField.listModel.level != 0 )
							status.append( ( status.length() == 0 ? "" : separator  )	
										+ sourcePrefix + sourceField.listModel.level );
						int		custom = 0;
						// Custom count is the sum of selections over the active entries of
						// fieldList.
						for ( int i=0; i<fieldList.countActive(); i++ )
							custom += fieldList.getItem2( i ).listModel.level;
							if ( custom != 0 )
								status.append( ( status.length() == 0 ? "" : separator  )	
								+ countPrefix + custom );
							// With nothing selected the status is cleared rather than shown as the
							// bare session id.
							if ( status.length() == 0 ) {
								AppScreens.showPath( context, null, MainMidlet.getInstance().registry.getCurrentDisplayable() );
								return;
							}
							AppScreens.showPath( context, new StringBuffer().append( context.sessionName ).append( ":" ).append( status ).toString(),
									MainMidlet.getInstance().registry.getCurrentDisplayable() );
					}
					return;
			}
			// When the preference is off, only a forced update clears the status; other actions do
			// nothing.
			if (   sourceAction == -1 ) 
				AppScreens.showPath( context, null, MainMidlet.getInstance().registry.getCurrentDisplayable() );
	}
	
	public final void
	onFieldChanged( ItemList listModel, boolean last, boolean unique, MessageContainer bookmark ) throws Exception
	{
		if ( listModel == fieldList ) {
			
			primaryFieldList.update( attributesField, true );
			updateStatus( ACTION_INIT );
			return;
		}
			
		// The null check stops a null listModel from matching when the session has no extra list.
		if ( listModel == extraFieldList && extraFieldList != null ) {

			extraFieldList.refresh( unique );
			updateStatus( ACTION_FIELD_CHANGED );
			primaryFieldList.update( optionsField, true );
			return;
		}
				
		if ( ( ownerField != null && listModel == ownerField.listModel ) 
			||   ( descriptionField != null && listModel == descriptionField.listModel  )
			||   ( aliasField != null && listModel == aliasField.listModel  )	
			||   ( sizeField != null && listModel == sizeField.listModel  )
			||   ( dateField != null && listModel == dateField.listModel  )
			||   ( sourceField != null && listModel == sourceField.listModel  ) ) 
			{
				// The list is repainted only on the last change of a batch; single-entry updates
				// go through update.
				if ( last ) {

					if ( bookmark != null ) primaryFieldList.update( bookmark, unique );
					else
					primaryFieldList.refresh( unique );
				}

				if ( listModel == ownerField.listModel ) {
					updateStatus( ACTION_FIRST );
					return;
				}

				if ( listModel == sizeField.listModel ) {
					updateStatus( ACTION_SECOND );
					return;
				}

				if ( listModel == sourceField.listModel ) {
					updateStatus( ACTION_THIRD );
					return;
				}

				if ( listModel == dateField.listModel ) {
					updateStatus( ACTION_FOURTH );
					return;
				}

				// Description and alias changes repaint the list but leave the status alone.
				return;
			}

		
		if ( !( listModel instanceof ListModel ) ) return;
		
		ListModel 	list = (  ListModel ) listModel;
			
		if ( list.kind == MessageContainer.TYPE_NORMAL ) {

			if ( last ) {

				if ( bookmark != null )	fieldList.update( bookmark, unique );
				else
				fieldList.refresh( unique );

			}	
				
				updateStatus( ACTION_FIFTH );
				return;
				
			} 

			if ( list.kind == MessageContainer.TYPE_PRIVATE ) {

			if ( last ) {

				if ( bookmark != null ) extraFieldList.update( bookmark, unique );
				else
				extraFieldList.refresh( unique );

			}	

				updateStatus( ACTION_SIXTH );
				return;
			}
	}

	public final
	void	releaseRefs() 
	{
			// References are nulled after disposal so later calls see no list instead of a
			// disposed one.
			if ( attributesField != null ) attributesField.release();
			if ( optionsField != null ) optionsField.release();
			if ( primaryFieldList != null ) primaryFieldList.dispose();
			primaryFieldList = null;

			if ( fieldList != null ) {

				fieldList.removeListener( this );
				fieldList.dispose();
			}

			fieldList = null;
			if ( extraFieldList != null ) {
				extraFieldList.dispose();
				extraFieldList = null;
			}
			
			sizeField = ownerField = descriptionField = aliasField = null;
			context = null;
			ownerPrefix = sizePrefix = sourcePrefix = datePrefix = countPrefix = separator = null;				
	}

	public final void
	findAndSelect( String chatroomService, String target, BackgroundTask2 queue ) throws Exception
	{
		if ( context.sessionReady ) {
			String 	hostname = AppEnvironment.settingsStore.getString( AbstractChatSession.CHATROOMS_HOSTNAME_KEY, (String) null );
			String 	service = AppEnvironment.settingsStore.getString( AbstractChatSession.CHATROOMS_SERVICE_KEY, (String) null );
				if ( hostname != null && hostname.equals( chatroomService ) ) {
					if ( service != null && service.equals( target ) ) {

						// The history connection is opened once and kept in cachedSession across
						// calls.
						if ( cachedSession == null ) 
							cachedSession = (MessageBox) 
								MainMidlet.getInstance().connections.getConnection( context.contactStoreName, -1, true, -1 );	

						// Clears the old extra entries first; this throws if any of them is dirty.
						closeSession(  queue, false, false, false, true );

						if ( cachedSession.chatRoomsView != null ) cachedSession.release2();

						SortedRecordEnumerator chatrooms = cachedSession.getChatRoomsView();

						extraFieldList.attach( chatrooms );
						chatrooms.refresh(	queue  );

							// An empty room list is reported as an error instead of leaving an
							// empty list.
							if ( chatrooms.getCount() == 0 ) {
								throw new Exception( 
										App.store.getString( (short) 12449 ) );
							}

						for ( int i = 0; i<chatrooms.getCount(); i++ ) {
	
							// Each room is added as "room@service" with the bare room name as
							// alias; only the last add passes true.
							addNamedField(
								new StringBuffer().append( chatrooms.getFormatter( i ).get( 0 )
								).append( "@" ).append( service ).toString(),
							chatrooms.getFormatter( i ).get( 0 ), queue, ( i == chatrooms.getCount() - 1 ) );
						}
						
						// One repaint and status update after all rooms are added.
						onFieldChanged( extraFieldList, true, true, null );
						return;
					}
				}
		}	
	}
	
	public final void	markAllChecked() throws Exception
	{
			if ( extraFieldList != null ) {
				for ( int i = 0; i < extraFieldList.size(); i++ ) {
					extraFieldList.getItem2( i ).listModel.updateActive( true );
					extraFieldList.getItem2( i ).listModel.rebuild( true );
				}
			}
	}

	// Removes fields whose source is an extra entry, or re-points them to the replacement.
	public final
	void syncField( boolean replacing, MessageContainer replacement, BackgroundTask2 queue ) throws Exception
	{

		if ( !replacing ) {

boolean removed = true;

			// Each removal shifts the later indices, so the scan stops at the first hit and starts
			// over until a full pass removes nothing.
			while ( removed == true ) {

				removed = false;

				for ( int i=0; i<fieldList.size(); i++ )
					if ( fieldList.getItem2( i ).parent != null 
						&& fieldList.getItem2( i ).parent.type == MessageContainer.TYPE_PRIVATE )
					if ( replacement == null || replacement == fieldList.getItem2( i ).parent ) {

						fieldList.remove( fieldList.get2( i ) );
						removed = true;
						break;
					}
			}
		} else
			for ( int i=0; i<fieldList.size(); i++ )
				if ( fieldList.getItem2( i ).parent != null 
					&& fieldList.getItem2( i ).parent.type == MessageContainer.TYPE_PRIVATE )
				if (  replacement.id.equals( fieldList.getItem2( i ).parent.id ) )
					fieldList.getItem2( i ).parent = replacement;
	}

	public final void
	closeSession( BackgroundTask2 queue, boolean savePending, boolean updateCache, 
			boolean synchronizeWithRMS, boolean removeEntry
			) throws Exception
	{
		if ( extraFieldList == null ) return;

		if ( removeEntry ) {
			Exception 		ex = null;
			StringList 		dirties = new StringList();

			for ( int i=0; i<extraFieldList.size(); i++ )
				if ( extraFieldList.getItem2( i ).edited )
					dirties.add( extraFieldList.getItem2( i ).getDisplayText() );

			// Any dirty extra entry aborts the close before any entry is touched, and the message
			// lists every dirty label, one per line.
			if ( dirties.size() != 0 )
				ex = new Exception( 		
						new StringBuffer().append( 
								App.store.getString( (short) 12448 )
								).append( App.lineSeparator ).append( dirties.join(
											App.lineSeparator, false ) ).toString()
								);

			dirties.clear();

			if ( ex != null ) throw ex;
			}

			for ( int i=0; i<extraFieldList.size(); i++ ) {

				// Runs once per entry; with a null replacement each pass drops every field still
				// sourced from an extra entry.
				if ( !savePending ) syncField( false, null, queue );

				extraFieldList.getItem2( i ).listModel.removeListener( this );
				
					extraFieldList.getItem2( i ).release();
			}

			// Entries are disposed and their listeners removed first; only then are the stored
			// names cleared.
			extraFieldList.items3.removeAllElements();

			if ( !savePending ) onFieldChanged( extraFieldList, true, true, null );

			if ( updateCache || synchronizeWithRMS ) {

				if ( cachedSession != null ) {
				
					MainMidlet.getInstance().connections.closeConnection( cachedSession );
				}
				
				cachedSession = null;
			}

	
			// The cached connection is closed above before its chat room data is deleted.
			if ( synchronizeWithRMS ) MessageBox.writeAll( context.contactStoreName );				

		}

	// The XMPP side's names (JabberStreamHandler, CommandMessage; the session's chatrooms): a joined
	// chat room is an edited entry of extraFieldList, found by its room address (id).
	public final StringList getJoinedRooms() throws Exception
	{
		StringList rooms = new StringList();
		if ( extraFieldList != null )
			for ( int i=0; i<extraFieldList.size(); i++ )
				if ( extraFieldList.getItem2( i ).edited )
					rooms.add( extraFieldList.getItem2( i ).id );
		return rooms;
	}

	public final void setFlag( String roomId, boolean joined, BackgroundTask2 queue ) throws Exception
	{
		MessageContainer room = findField( roomId, null, MessageContainer.TYPE_HISTORY );
		if ( room != null ) {
			room.edited = joined;
			onFieldChanged( extraFieldList, true, false, room );
			// the room's view (its commands need the joined flag) follows the change
			if ( currentForm != null && currentForm.currentEntry == room ) currentForm.show( queue );
		}
	}

	public final void removeRoom( String roomId, boolean synchronizeWithRMS, BackgroundTask2 queue ) throws Exception
	{
		MessageContainer room = findField( roomId, null, MessageContainer.TYPE_HISTORY );
		if ( room != null ) removeField( room, queue );
		if ( synchronizeWithRMS ) MessageBox.writeAll( context.contactStoreName );
	}

	public final
	void clearDirtyFlags() throws Exception
	{
			if ( extraFieldList != null )
				for ( int i=0; i<extraFieldList.size(); i++ )
					extraFieldList.getItem2( i ).edited = false;
		}

	
		public static
	void writeToSession( SelectionHolder message, BackgroundTask2 queue ) throws Exception
	{
			MessageBox 	store = (MessageBox) MainMidlet.getInstance().connections.getConnection( AppScreens.SMS_OPTIONS_KEY, -1, true, -1 );
			try {
				MessageBox.addMessage( store, message, queue );
				store.notifyListeners( queue );
			} finally {
				MainMidlet.getInstance().connections.closeConnection( store );
			}
		}

		public final
		void reload() throws Exception
		{
			resume();
		}

	public final void	addFieldToList( MessageContainer source, 
				BackgroundTask2 queue, boolean verified	) throws Exception
	{

		if ( extraFieldList != null ) {

			extraFieldList.addEntry( source, verified, queue );
			source.listModel.addListener( this );
		}
	}

	
	private void	addNamedField( String name, String alias,
				BackgroundTask2 queue, boolean verified ) throws Exception
	{
		if ( extraFieldList != null ) {

			MessageContainer 	source = MessageContainer.createPrivate( context, name, 
								alias, -1 );

			extraFieldList.addEntry( source, verified, queue );
			source.listModel.addListener( this );
		}
	}

	
	private MessageContainer addFieldFromTokens( StringList tokenizer, boolean hidden ) throws Exception
	{	
		// Appends the display name to the caller's tokenizer, so callers such as addFields see it
		// in their own list afterwards.
		tokenizer.add( context.getDisplayName() );
	
		MessageContainer 	created =  MessageContainer.createNormalMessage( context, tokenizer, hidden );
		fieldList.addEntry(  created, true, null );
		created.listModel.addListener( this );
		return created;
	}

	public final
	MessageContainer	copyField( MessageContainer origin ) throws Exception
	{
		MessageContainer 		created =  new MessageContainer( context, origin );
		fieldList.addEntry( created, true, null );
		created.listModel.addListener( this );
		return created;
	}

	public final 
	void removeField( MessageContainer source, BackgroundTask2 queue ) throws Exception
	{
		if ( extraFieldList != null && source.type == MessageContainer.TYPE_PRIVATE ) {

			extraFieldList.remove( source );
			return;
		}
		
		if ( source.type == MessageContainer.TYPE_NORMAL ) {

			// Pending conversation data is flushed before removing a field the session still
			// refers to.
			if ( context.getStore().detachTarget( source  ) ) {

				context.sessionState.refreshView( queue );
			}

			fieldList.remove( source );
		}
	}

	public final 
	MessageContainer	findField( String fieldName, String fieldAlias, int kind   ) throws Exception
	{
		MessageContainer 	result = null;

		// Kind -1 searches every list; KIND_ATTRIBUTES searches only fieldList, KIND_OPTIONS only
		// the extra list.
		if ( kind == -1 ) {

			int 	size = primaryFieldList.size();
				for ( int i = 0; result == null && i < size; i++ )	{
					MessageContainer 	item = primaryFieldList.getItem2( i );			
					// The first entry matching by name or by alias wins; a null argument never
					// matches.
					if ( item.id != null && fieldName != null && item.id.equals( fieldName ) ) 
						result = item;
					else if ( item.key != null && fieldAlias != null && item.key.equals( fieldAlias ) ) 
					result = item;
				}
		}

		if ( result == null && ( kind == -1 || kind == MessageContainer.TYPE_STATUS ) ) {

		int 	size = fieldList.size();
			for ( int i = 0; result == null && i < size; i++ )	{
				MessageContainer 	item = fieldList.getItem2( i );
				if ( item.id != null && fieldName != null && item.id.equals( fieldName ) ) 
					result = item;
				else if ( item.key != null && fieldAlias != null && item.key.equals( fieldAlias ) ) 
				result = item;
			}
		}

		if ( extraFieldList != null && result == null && ( kind == -1 || kind == MessageContainer.TYPE_HISTORY ) ) {

		int 	size = extraFieldList.size();
			for ( int i = 0; result == null && i < size; i++ )	{
				MessageContainer 	item = extraFieldList.getItem2( i );			
				if ( item.id != null && fieldName != null && item.id.equals( fieldName ) ) 
					result = item;
				else if ( item.key != null && fieldAlias != null && item.key.equals( fieldAlias ) ) 
				result = item;
			}
		}

		// The alias field is checked last and by name only.
		if ( aliasField != null && result == null && aliasField.id.equals( fieldName ) ) 
			result = aliasField;


		return result;
	}
	
		public final	MessageContainer 	findOrCreateField( String fieldId,
							   					  boolean personalSource ) throws Exception
		{
			MessageContainer			result = null;
				
			int 	size = fieldList.size();

			for ( int i = 0; result == null && i < size; i++ )	{

				// Hidden fields, such as the one the constructor creates for text sessions, are
				// never matched.
				if ( !fieldList.getItem2( i ).systemMessage && fieldList.getItem2( i ).members.indexOf( fieldId, 0 ) != -1 ) result
				= fieldList.get2( i );		
			}
						
			// Without personalSource a miss returns null and nothing is created.
			if ( result == null && personalSource ) {
				StringList	parser = new StringList();

				parser.add( fieldId );

				result =  addFieldFromTokens( parser, false );
			}
				
			return result;
		}

public final
void	moveFieldsTo( StringList tokens, MessageContainer to ) throws Exception
{
Contact 	origin;
String 		problems = null;

String 		attachment;

StringList 	problemParser = new StringList();

	
	// First pass only validates, so a single required or locked attachment stops the whole move
	// and nothing is reassigned.
	for ( int i=0; i<tokens.size(); i++ ) {

		attachment = tokens.get( i );
		origin = context.getStore().findEntry( attachment );

			if ( origin.availability == Contact.UNAVAILABLE || origin.blockingMe )
				problemParser.add( origin.jid );
			
	}
	
	if ( problemParser.size() != 0 )
		problems = problemParser.join( App.lineSeparator, false );

		problemParser.clear();

		if ( problems == null ) {
		
			for ( int i=0; i<tokens.size(); i++ ) {
				attachment = tokens.get( i );
				context.getStore().setTarget( context.getStore().findEntry( attachment ), to );
			}	

			context.sessionState.refreshView( (BackgroundTask2) null );
			
			// Names already on the target are not added twice.
			for ( int i=0; i<tokens.size(); i++ ) 
			if ( to.members.indexOf( tokens.get( i ), 0 ) == -1 )
				to.members.add( tokens.get( i ) );				

			to.clearText(); 	MainMidlet.getInstance().registry.navigateTo( context.chatScreenId, context.entryListScreenId );				

			} else {
				MainMidlet.getInstance().registry.showMessage( context.chatScreenId, new StringBuffer().append( App.store.getString( 
(short) 12003 ) ).append( problems ).toString(), null );
			}

	// The caller's tokens are cleared whether the move happened or not.
	tokens.clear();
	
}
	
public final
void	addFields( StringList plainList, 
			 short returnTarget, 
			 short formTarget, 
			 MessageContainer fromField ) throws Exception
	{
					
String problems = null;
Contact 	origin;

	String	attachment;

	StringList problemParser = new StringList();

	
	for ( int i=0; i<plainList.size(); i++ ) {
			
		attachment = plainList.get( i );
		origin = context.getStore().findEntry( attachment );
			// Names with no attachment are skipped here and do not block the add.
			if ( origin != null )
				if ( origin.availability == Contact.UNAVAILABLE || origin.blockingMe ) { 
				problemParser.add( origin.jid );
				}
			}
		
		if (  problemParser.size() != 0 )
			problems = problemParser.join( App.lineSeparator, false );
		problemParser.clear();

		
			if ( problems == null ) {

MessageContainer 	target = null;

			// Text sessions always create a new field; other sessions reuse the first visible
			// field holding the first name.
			if ( context.sessionIndex == AppScreens.ONE_INDEX ) { 
 
				target = addFieldFromTokens( plainList, false ); 
	
			} else {
	
				target = findOrCreateField( plainList.get( 0 ), false );

				if ( target == null ) { 
					target = addFieldFromTokens( plainList, false );

					// Only a plain-kind extra source marks the new field as plain; any other
					// origin, including null, becomes its source.
					if ( fromField == null || fromField.type != MessageContainer.TYPE_PRIVATE || fromField.position != AbstractChatSession.MAP_PRIMARY )
						target.parent = fromField;
					else
						target.archived = true;
				}		
			}
			
			for ( int i=0; i<plainList.size(); i++ ) {
				
				// Skips the display name that addFieldFromTokens appended to plainList.
				if ( !( plainList.get( i ).equals( context.getDisplayName() ) ) ) 
					context.getStore().setTarget( context.getStore().findEntry( plainList.get( i ) ), target );
			}

								((UserListScreen) Navigator.findScreen( context.chatScreenId ) ).errorCode =     context.mainScreenId;

								showFieldDialog( target,	target.members, returnTarget, formTarget, null,false );
							
			} else
					MainMidlet.getInstance().registry.showMessage( returnTarget, 
new StringBuffer().append( App.store.getString( (short) 12003 ) ).append( problems ).toString()
					, null );
}


	public final
	boolean	validateFields( StringList plainList, short returnTarget, boolean editNames ) throws Exception
	{
		boolean valid = true;

			Contact 	origin;
			String problems2 = null;

		StringList problemParser = new StringList();

		for ( int i=0; i<plainList.size(); i++ ) {
		
	origin = context.getStore().findEntry( plainList.get( i ) );

		if ( origin != null ) {

			// Text sessions and name edits reject required or locked attachments; other sessions
			// reject only names that match a chat room.
			if ( context.sessionIndex == AppScreens.ONE_INDEX || editNames ) {

				if ( origin.availability == Contact.UNAVAILABLE || origin.blockingMe ) { 
							problemParser.add( origin.jid );
			}

		} else {
			if
			(	context.findRecordIndex(  origin.jid ) != -1 ) {

								problemParser.add( origin.jid );
			}
		}
	}
		}

		if ( problemParser.size() != 0 )						 						
			problems2 = problemParser.join( App.lineSeparator, false );

		problemParser.clear();

			if ( problems2 != null ) {

				valid = false;

				MainMidlet.getInstance().registry.showMessage( returnTarget, new StringBuffer().append( App.store.getString( (short) 12003 ) ).append( problems2 ).toString(), null );
		}

		// False means a message listing the offending names was already posted to returnTarget.
		return valid;
	}

	public final void	showFieldDialog( MessageContainer target, StringList		newFieldNames,
										short returnTarget, short formTarget,
										String alternatePrompt, boolean editNames ) throws Exception
	{
		// A fresh form: the one kept after a send (its flags keep it cached) would be entered again over its own items.
		MainMidlet.getInstance().cache.release( (short) 529, null );
		MessageEditForm 		visibleForm = (MessageEditForm) Navigator.loadScreen( (short) 529 );
		visibleForm.sourceScreen = context;
		visibleForm.setContent( target, newFieldNames, alternatePrompt ); 
		visibleForm.onEvent( formTarget );
		visibleForm.focusable = false;
		visibleForm.enabled =  true;
		visibleForm.showTitle = true;

					// Owner, description and alias open as text; any other kind besides field and
					// extra sets no edit mode and posts nothing.
					if ( target.type == MessageContainer.ROLE_NONE_CODE 
					|| target.type == MessageContainer.ROLE_MODERATOR 
					|| target.type == MessageContainer.ROLE_PARTICIPANT ) {

		visibleForm.setMode( SelectionHolder.TYPE_INBOX, false );
						MainMidlet.getInstance().registry.navigateTo( returnTarget, (short) 529 );
					} else if ( target.type == MessageContainer.TYPE_NORMAL || target.type == MessageContainer.TYPE_PRIVATE ) {

								// Fields edit as media, extra entries as contacts.
								visibleForm.setMode( target.type ==  MessageContainer.TYPE_NORMAL
									? SelectionHolder.TYPE_SENT : SelectionHolder.TYPE_DRAFT, editNames );
							  
							  if ( !editNames ) {

				((EntryListForm) Navigator.findScreen( context.entryListScreenId ) ).configure(  formTarget, target, false, -1, -1 );

				MainMidlet.getInstance().registry.navigateTo( returnTarget, context.entryListScreenId );

							  } else
							  MainMidlet.getInstance().registry.navigateTo( returnTarget, (short) 537 );
							  }
	}

	public final void attachToRecord( SelectionHolder message, FormState contents, RequestPayload file,
													short returnTarget, 
													short formTarget	
													) throws Exception 
	{
		message.date = new DateTime();

			// Content makes a file message; otherwise the file is attached as a system message.
			if ( contents != null ) {

				message.setAttachments( contents );
				message.setSubject( App.store.getString( (short) 12296 ) );

				message.type = SelectionHolder.TYPE_OUTBOX;
			} else {
				message.file = file;	
				message.setSubject( App.store.getString( (short) 12297 ) );
				message.type = SelectionHolder.TYPE_FAILED;
			}
			context.handleMessage( message );
			context.notifyMessage( false, message, message.recipientList, false, 
								returnTarget, formTarget );

	}


public static
final StringList collectFieldNames( AbstractChatSession context, MessageContainer source ) throws Exception
{
	// Rejects a field whose source is not both fixed and dirty.
	if ( source != null && source.parent != null  && ( !source.parent.locked || !source.parent.edited ) )  throw new Exception( App.store.getString( 
(short) 12458 ) );

	StringList	result = new StringList();
	
	// Only KIND_FIELD sources collect names; any other kind returns an empty list without the
	// empty-list exception.
	if ( source.type == MessageContainer.TYPE_NORMAL ) {

		String 	fieldName;

		for ( int i=0; i<source.members.size(); i++ ) {

			fieldName = source.members.get( i );

			// The session's own display name is never returned.
			if ( !fieldName.equals( context.getDisplayName() ) ) {
	
				if ( source.parent != null ) {

					if ( source.parent.type == MessageContainer.TYPE_PRIVATE ) {
			
						Object[] 	values = (Object[]) source.parent.attributes.get( context.formatNick( fieldName ) );
	
						// An extra source must hold a value for every name; names are only kept in
						// image sessions.
						if ( values == null ) throw new Exception( new StringBuffer().append( App.store.getString( (short) 12457 ) ).append( fieldName ).toString() );
						else
							if ( context.sessionIndex == AppScreens.TWO_INDEX ) result.add( fieldName );
			
						}
		
				} else if ( source.archived ) { 

					if ( context.countMatches( fieldName ) == AbstractChatSession.MAP_PRIMARY ) result.add( fieldName );
	
				} else {	

					Contact		attachment;

				// Keeps only attachments that are neither required, hidden nor locked.
				if ( ( attachment = context.getStore().findEntry( fieldName ) ) != null 
					&& attachment.availability != Contact.UNAVAILABLE 
					&& attachment.availability != Contact.INVISIBLE
					&& !attachment.blockingMe ) result.add( attachment.jid );	
				}
	
				}
		}

		// A field that yields no usable name is an error, not an empty result.
		if ( result.size() == 0 )
			throw new Exception( App.store.getString( (short) 12456 ) );
	
		}

		return result;
	}


	// The names other screens call these members by.
	public final boolean allowSelection( StringList plainList, short returnTarget, boolean editNames ) throws Exception
	{
		return validateFields( plainList, returnTarget, editNames );
	}

	public final void applySelection( StringList plainList, short returnTarget, short formTarget, MessageContainer fromField ) throws Exception
	{
		addFields( plainList, returnTarget, formTarget, fromField );
	}

	public final void moveSelection( MessageContainer target, StringList newFieldNames, short returnTarget, short formTarget,
									String alternatePrompt, boolean editNames ) throws Exception
	{
		showFieldDialog( target, newFieldNames, returnTarget, formTarget, alternatePrompt, editNames );
	}

	public final void openRecipients( MessageContainer target, StringList newFieldNames, short returnTarget, short formTarget,
									String alternatePrompt, boolean editNames ) throws Exception
	{
		showFieldDialog( target, newFieldNames, returnTarget, formTarget, alternatePrompt, editNames );
	}

	public final void uploadMedia( SelectionHolder message, FormState contents, RequestPayload file,
									short returnTarget, short formTarget ) throws Exception
	{
		attachToRecord( message, contents, file, returnTarget, formTarget );
	}

	public final void storeMessage( SelectionHolder message, FormState contents, RequestPayload file,
									short returnTarget, short formTarget ) throws Exception
	{
		attachToRecord( message, contents, file, returnTarget, formTarget );
	}

	public final MessageContainer findMessage( String fieldName, String fieldAlias, int kind ) throws Exception
	{
		return findField( fieldName, fieldAlias, kind );
	}

	public final MessageContainer createContainer( MessageContainer origin ) throws Exception
	{
		return copyField( origin );
	}

	public final void setFallbackRecord( boolean replacing, MessageContainer replacement, BackgroundTask2 queue ) throws Exception
	{
		syncField( replacing, replacement, queue );
	}

	public final void updateList( ItemList listModel, boolean last, boolean unique, MessageContainer bookmark ) throws Exception
	{
		onFieldChanged( listModel, last, unique, bookmark );
	}
}
