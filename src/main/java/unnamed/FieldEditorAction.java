package unnamed;

public final class	FieldEditorAction extends Task2 implements ResultHandler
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

	public FilterList primaryFieldList;
	public	Bookmark ownerField, descriptionField,	aliasField,
			sizeField, dateField, sourceField, attributesField,	optionsField, newField;
	public FilterList fieldList, extraFieldList;
	
	private ChatSession
		context;

	private String
		ownerPrefix,  sizePrefix,  sourcePrefix,  datePrefix,  countPrefix,  separator;

	private		MessageStore 	cachedSession = null;

	public final void onListChanged( ListModel listModel, Task2 queue ) throws Exception
	{
		onFieldChanged( listModel, true, false, null );
	}

	public final void doWork() throws Exception
	{
		RecordStoreHandle 	sessionStore = null;
		ItemGroup 	sessionGroup = null;

		try {
			if ( getQueue() != null ) getQueue().report( Environment.resources.getString( (short) 12228 ), -1, -1 );
			MessageStore 	messageStore = (MessageStore) AppContext.get().connections.openConnection( MessageDisplayBase.SMS_PO_STORE, -1, true, -1 );
			sessionStore = messageStore;
			Cache sessionCache = messageStore.getMessageView( false );
			sessionGroup = sessionStore.openGroup();
				
			int[] indices = sessionCache.indices;
			// Indices are loaded on demand the first time the view is read.
			if ( indices == null ) {
				sessionCache.loadIndices( null );
				indices = sessionCache.indices;
			}
			
			// One Message2 is reused for every record read in the loop.
			Message2 message = new Message2();

			// Progress runs from 1 to the message count; an empty store reports -1 so the progress
			// does not wait for items.
			super.setCallback( new LongRange( 1, indices.length ) );
			if ( getQueue() != null && indices.length == 0 ) getQueue().setProgress( (short) -1 );
				
				for ( int i=0; i<indices.length; i++ ) {
				
					if ( getQueue() != null ) {
				
						checkStop();
						getQueue().report( Environment.resources.getString( (short) 12228 ) + "[" + (i+1) + "/" + indices.length + "]", i+1, -1 );
					}				
				
					// Each record is loaded, read into message and released before moving to the
					// next index.
					sessionStore.loadAt( indices[ i ], sessionGroup );
					MessageStore.readMessage( sessionGroup, message );
					context.addMessage( message, message.recipients, false, (short) -1, (short) -1 );
					sessionStore.releaseAt( indices[ i ] );
				}
				
			} finally {

				// Cleanup errors are swallowed so they never hide an error from the loop.
				try {
					if ( sessionStore != null ) sessionStore.detach( this );
					if ( sessionStore != null ) 
						AppContext.get().connections.closeConnection( sessionStore );
					if ( sessionGroup != null ) sessionGroup.closeAll();
				} catch ( Exception ignored ) {}				
			}	
	}

	public
	FieldEditorAction( ChatSession context ) throws Exception
	{
		super( (short) -1, null, false, null );
		// The task is created suspended; nothing runs until it is resumed elsewhere.
		super.setSuspended( true );
		this.context = context;

					primaryFieldList = new FilterList( this, FieldListScreen.PRIMARY_FIELDS );
	
					// Only image sessions have an extra list; every use of extraFieldList checks
					// for null.
					if ( this.context.sessionType == MessageDisplayBase.TYPE_IMAGE )
					extraFieldList = new FilterList( this, FieldListScreen.EXTRA_FIELDS );

					// fieldList must exist before the text-session field below, which is added to
					// it.
					fieldList = new FilterList( this, FieldListScreen.FIELD_LIST );
					fieldList.addListener( this );

					ownerField = Bookmark.create( this.context,  Bookmark.KIND_OWNER, MessageDisplayBase.SMS_IN_STORE );
					ownerField.model.addListener( this );
					primaryFieldList.addEntry( ownerField, false, null );
	
					descriptionField = Bookmark.create( this.context, Bookmark.KIND_DESCRIPTION, MessageDisplayBase.SMS_OUT_STORE );		
					descriptionField.model.addListener( this );
					primaryFieldList.addEntry( descriptionField, false, null );

					// The alias field listens for changes but is not shown in the primary list.
					if ( this.context.sessionType == MessageDisplayBase.TYPE_IMAGE ) {
						aliasField = Bookmark.create( this.context, Bookmark.KIND_ALIAS, MessageDisplayBase.SMS_PO_STORE );			
						aliasField.model.addListener( this );
					}
	
					sizeField = Bookmark.createNamed( this.context, Bookmark.KIND_SIZE, 
													ChatSession.VCARD_CONTAINER, Environment.resources.getString( (short) 12296 )   );
					primaryFieldList.addEntry( sizeField, false, null );
					sizeField.model.addListener( this );

					sourceField = Bookmark.createNamed( this.context, Bookmark.KIND_SOURCE, 
									ChatSession.MEDIA_CONTAINER, 
									Environment.resources.getString( (short) 12298 )  );
					primaryFieldList.addEntry( sourceField, false, null );
					sourceField.model.addListener( this );
	
					dateField = Bookmark.createNamed( this.context, Bookmark.KIND_DATE, 
										ChatSession.BYTE_STREAM_CONTAINER, 
										Environment.resources.getString( (short) 12297 ) );
					primaryFieldList.addEntry( dateField, true, null );
					dateField.model.addListener( this );

					attributesField = Bookmark.createLabeled( this.context, Bookmark.KIND_ATTRIBUTES, 
														Environment.resources.getString( (short) 12308 ) );				
					primaryFieldList.addEntry( attributesField, true, null );

					// Text sessions get one hidden field holding only the display name.
					if ( this.context.sessionType == MessageDisplayBase.TYPE_TEXT ) {

					Tokenizer 	parser = new Tokenizer();	

					newField =  addFieldFromTokens( parser, true );
					parser.clear();
					
					}

					if ( this.context.sessionType == MessageDisplayBase.TYPE_IMAGE ) {
						optionsField = Bookmark.createLabeled( this.context, Bookmark.KIND_OPTIONS, 
														Environment.resources.getString( (short) 12307 ) );				
						primaryFieldList.addEntry( optionsField, true, null );
					}

		ownerPrefix = Environment.resources.getString( (short) 12421 );
		sizePrefix = Environment.resources.getString( (short) 12422 );
		sourcePrefix = Environment.resources.getString( (short) 12423 );
		datePrefix = Environment.resources.getString( (short) 12424 );
		countPrefix = Environment.resources.getString( (short) 12425 );
		separator = " ";
	}

	public final
	void	updateStatus(	int sourceAction ) throws Exception 
	{
			if ( Prefs.store.getBoolean( context.displayMode, Environment.trueValue ) ) {
				StringBuffer 	status = new StringBuffer( "" );
					// ACTION_INIT and ACTION_FIELD_CHANGED fall through here and leave the shown
					// status untouched; -1 forces a rebuild.
					if ( sourceAction == ACTION_FIRST || sourceAction == ACTION_SECOND || sourceAction == ACTION_THIRD  || sourceAction == ACTION_FOURTH 
						|| sourceAction == ACTION_FIFTH || sourceAction == ACTION_SIXTH 
							|| sourceAction == -1 ) {
						if ( ownerField.model.selectedCount != 0 )
							status.append( ownerPrefix + ownerField.model.selectedCount );
						if ( dateField.model.selectedCount != 0 )
							status.append( ( status.length() == 0 ? "" : separator  )	
										+ datePrefix + dateField.model.selectedCount );
						if ( sizeField.model.selectedCount != 0 )
							status.append( ( status.length() == 0 ? "" : separator  )	
										+ sizePrefix + sizeField.model.selectedCount );
						if ( sourceField.model.selectedCount != 0 )
							status.append( ( status.length() == 0 ? "" : separator  )	
										+ sourcePrefix + sourceField.model.selectedCount );
						int		custom = 0;
						// Custom count is the sum of selections over the active entries of
						// fieldList.
						for ( int i=0; i<fieldList.countActive(); i++ )
							custom += fieldList.get2( i ).model.selectedCount;
							if ( custom != 0 )
								status.append( ( status.length() == 0 ? "" : separator  )	
								+ countPrefix + custom );
							// With nothing selected the status is cleared rather than shown as the
							// bare session id.
							if ( status.length() == 0 ) {
								MessageDisplayBase.showStatus( context, null, AppContext.get().notifier.getDisplayable() );
								return;
							}
							MessageDisplayBase.showStatus( context, new StringBuffer().append( context.jid ).append( ":" ).append( status ).toString(),
									AppContext.get().notifier.getDisplayable() );
					}
					return;
			}
			// When the preference is off, only a forced update clears the status; other actions do
			// nothing.
			if (   sourceAction == -1 ) 
				MessageDisplayBase.showStatus( context, null, AppContext.get().notifier.getDisplayable() );
	}
	
	public final void
	onFieldChanged( ListModel listModel, boolean last, boolean unique, Bookmark bookmark ) throws Exception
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
				
		if ( ( ownerField != null && listModel == ownerField.model ) 
			||   ( descriptionField != null && listModel == descriptionField.model  )
			||   ( aliasField != null && listModel == aliasField.model  )	
			||   ( sizeField != null && listModel == sizeField.model  )
			||   ( dateField != null && listModel == dateField.model  )
			||   ( sourceField != null && listModel == sourceField.model  ) ) 
			{
				// The list is repainted only on the last change of a batch; single-entry updates
				// go through update.
				if ( last ) {

					if ( bookmark != null ) primaryFieldList.update( bookmark, unique );
					else
					primaryFieldList.refresh( unique );
				}

				if ( listModel == ownerField.model ) {
					updateStatus( ACTION_FIRST );
					return;
				}

				if ( listModel == sizeField.model ) {
					updateStatus( ACTION_SECOND );
					return;
				}

				if ( listModel == sourceField.model ) {
					updateStatus( ACTION_THIRD );
					return;
				}

				if ( listModel == dateField.model ) {
					updateStatus( ACTION_FOURTH );
					return;
				}

				// Description and alias changes repaint the list but leave the status alone.
				return;
			}

		
		if ( !( listModel instanceof ListingItem ) ) return;
		
		ListingItem 	list = (  ListingItem ) listModel;
			
		if ( list.viewMode == Bookmark.KIND_FIELD ) {

			if ( last ) {

				if ( bookmark != null )	fieldList.update( bookmark, unique );
				else
				fieldList.refresh( unique );

			}	
				
				updateStatus( ACTION_FIFTH );
				return;
				
			} 

			if ( list.viewMode == Bookmark.KIND_EXTRA ) {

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
	void	clearRefs() 
	{
			// References are nulled after disposal so later calls see no list instead of a
			// disposed one.
			if ( attributesField != null ) attributesField.dispose();
			if ( optionsField != null ) optionsField.dispose();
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
	findAndSelect( String chatroomService, String target, Task2 queue ) throws Exception
	{
		if ( context.dirty ) {
			String 	hostname = Prefs.store.getString( ChatSession.CHATROOMS_HOSTNAME_KEY, (String) null );
			String 	service = Prefs.store.getString( ChatSession.CHATROOMS_SERVICE_KEY, (String) null );
				if ( hostname != null && hostname.equals( chatroomService ) ) {
					if ( service != null && service.equals( target ) ) {

						// The history connection is opened once and kept in cachedSession across
						// calls.
						if ( cachedSession == null ) 
							cachedSession = (MessageStore) 
								AppContext.get().connections.openConnection( context.historyStoreName, -1, true, -1 );	

						// Clears the old extra entries first; this throws if any of them is dirty.
						closeSession(  queue, false, false, false, true );

						if ( cachedSession.chatRoomsView != null ) cachedSession.releaseChatRooms();

						Cache chatrooms = cachedSession.getChatRoomsView();

						chatrooms.attach( extraFieldList );
						chatrooms.load(	queue  );

							// An empty room list is reported as an error instead of leaving an
							// empty list.
							if ( chatrooms.size() == 0 ) {
								throw new Exception( 
										Environment.resources.getString( (short) 12449 ) );
							}

						for ( int i = 0; i<chatrooms.size(); i++ ) {
	
							// Each room is added as "room@service" with the bare room name as
							// alias; only the last add passes true.
							addNamedField(
								new StringBuffer().append( chatrooms.items.get( i ).getField( 0 )
								).append( "@" ).append( service ).toString(),
							chatrooms.items.get( i ).getField( 0 ), queue, ( i == chatrooms.size() - 1 ) );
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
					extraFieldList.get2( i ).model.setChecked( true );
					extraFieldList.get2( i ).model.refresh( true );
				}
			}
	}

	// Removes fields whose source is an extra entry, or re-points them to the replacement.
	public final
	void syncField( boolean replacing, Bookmark replacement, Task2 queue ) throws Exception
	{

		if ( !replacing ) {

boolean removed = true;

			// Each removal shifts the later indices, so the scan stops at the first hit and starts
			// over until a full pass removes nothing.
			while ( removed == true ) {

				removed = false;

				for ( int i=0; i<fieldList.size(); i++ )
					if ( fieldList.get2( i ).source != null 
						&& fieldList.get2( i ).source.kind == Bookmark.KIND_EXTRA )
					if ( replacement == null || replacement == fieldList.get2( i ).source ) {

						fieldList.remove( fieldList.get2( i ) );
						removed = true;
						break;
					}
			}
		} else
			for ( int i=0; i<fieldList.size(); i++ )
				if ( fieldList.get2( i ).source != null 
					&& fieldList.get2( i ).source.kind == Bookmark.KIND_EXTRA )
				if (  replacement.name.equals( fieldList.get2( i ).source.name ) )
					fieldList.get2( i ).source = replacement;
	}

	public final void
	closeSession( Task2 queue, boolean savePending, boolean updateCache, 
			boolean synchronizeWithRMS, boolean removeEntry
			) throws Exception
	{
		if ( extraFieldList == null ) return;

		if ( removeEntry ) {
			Exception 		ex = null;
			Tokenizer 		dirties = new Tokenizer();

			for ( int i=0; i<extraFieldList.size(); i++ )
				if ( extraFieldList.get2( i ).dirty )
					dirties.add( extraFieldList.get2( i ).label );

			// Any dirty extra entry aborts the close before any entry is touched, and the message
			// lists every dirty label, one per line.
			if ( dirties.size() != 0 )
				ex = new Exception( 		
						new StringBuffer().append( 
								Environment.resources.getString( (short) 12448 )
								).append( Environment.lineSeparator ).append( dirties.join(
											Environment.lineSeparator, false ) ).toString()
								);

			dirties.clear();

			if ( ex != null ) throw ex;
			}

			for ( int i=0; i<extraFieldList.size(); i++ ) {

				// Runs once per entry; with a null replacement each pass drops every field still
				// sourced from an extra entry.
				if ( !savePending ) syncField( false, null, queue );

				extraFieldList.get2( i ).model.removeListener( this );
				
					extraFieldList.get2( i ).dispose();
			}

			// Entries are disposed and their listeners removed first; only then are the stored
			// names cleared.
			extraFieldList.fieldNames2.removeAllElements();

			if ( !savePending ) onFieldChanged( extraFieldList, true, true, null );

			if ( updateCache || synchronizeWithRMS ) {

				if ( cachedSession != null ) {
				
					AppContext.get().connections.closeConnection( cachedSession );
				}
				
				cachedSession = null;
			}

	
			// The cached connection is closed above before its chat room data is deleted.
			if ( synchronizeWithRMS ) MessageStore.deleteChatRoom( context.historyStoreName );				

		}

	public final
	void clearDirtyFlags() throws Exception
	{
			if ( extraFieldList != null )
				for ( int i=0; i<extraFieldList.size(); i++ )
					extraFieldList.get2( i ).dirty = false;
		}

	
		public static
	void writeToSession( Message2 message, Task2 queue ) throws Exception
	{
			MessageStore 	store = (MessageStore) AppContext.get().connections.openConnection( MessageDisplayBase.SMS_PO_STORE, -1, true, -1 );
			MessageStore.addMessage( store, message, queue );
			store.detach( queue );
			AppContext.get().connections.closeConnection( store );		
		}

		public final
		void reload() throws Exception
		{
			updateNext();
		}

	public final void	addFieldToList( Bookmark source, 
				Task2 queue, boolean verified	) throws Exception
	{

		if ( extraFieldList != null ) {

			extraFieldList.addEntry( source, verified, queue );
			source.model.addListener( this );
		}
	}

	
	private void	addNamedField( String name, String alias,
				Task2 queue, boolean verified ) throws Exception
	{
		if ( extraFieldList != null ) {

			Bookmark 	source = Bookmark.createFromNames( context, name, 
								alias, ChatSession.DEFAULT_KIND );

			extraFieldList.addEntry( source, verified, queue );
			source.model.addListener( this );
		}
	}

	
	private Bookmark addFieldFromTokens( Tokenizer tokenizer, boolean hidden ) throws Exception
	{	
		// Appends the display name to the caller's tokenizer, so callers such as addFields see it
		// in their own list afterwards.
		tokenizer.add( context.getDisplayName() );
	
		Bookmark 	created =  Bookmark.createFromFields( context, tokenizer, hidden );
		fieldList.addEntry(  created, true, null );
		created.model.addListener( this );
		return created;
	}

	public final
	Bookmark	copyField( Bookmark origin ) throws Exception
	{
		Bookmark 		created =  new Bookmark( context, origin );
		fieldList.addEntry( created, true, null );
		created.model.addListener( this );
		return created;
	}

	public final 
	void removeField( Bookmark source, Task2 queue ) throws Exception
	{
		if ( extraFieldList != null && source.kind == Bookmark.KIND_EXTRA ) {

			extraFieldList.remove( source );
			return;
		}
		
		if ( source.kind == Bookmark.KIND_FIELD ) {

			// Pending conversation data is flushed before removing a field the session still
			// refers to.
			if ( context.getSession().hasBookmark( source  ) ) {

				context.conversationBuffer.flush( queue );
			}

			fieldList.remove( source );
		}
	}

	public final 
	Bookmark	findField( String fieldName, String fieldAlias, int kind   ) throws Exception
	{
		Bookmark 	result = null;

		// Kind -1 searches every list; KIND_ATTRIBUTES searches only fieldList, KIND_OPTIONS only
		// the extra list.
		if ( kind == -1 ) {

			int 	size = primaryFieldList.size();
				for ( int i = 0; result == null && i < size; i++ )	{
					Bookmark 	item = primaryFieldList.get2( i );			
					// The first entry matching by name or by alias wins; a null argument never
					// matches.
					if ( item.name != null && fieldName != null && item.name.equals( fieldName ) ) 
						result = item;
					else if ( item.alias != null && fieldAlias != null && item.alias.equals( fieldAlias ) ) 
					result = item;
				}
		}

		if ( result == null && ( kind == -1 || kind == Bookmark.KIND_ATTRIBUTES ) ) {

		int 	size = fieldList.size();
			for ( int i = 0; result == null && i < size; i++ )	{
				Bookmark 	item = fieldList.get2( i );
				if ( item.name != null && fieldName != null && item.name.equals( fieldName ) ) 
					result = item;
				else if ( item.alias != null && fieldAlias != null && item.alias.equals( fieldAlias ) ) 
				result = item;
			}
		}

		if ( extraFieldList != null && result == null && ( kind == -1 || kind == Bookmark.KIND_OPTIONS ) ) {

		int 	size = extraFieldList.size();
			for ( int i = 0; result == null && i < size; i++ )	{
				Bookmark 	item = extraFieldList.get2( i );			
				if ( item.name != null && fieldName != null && item.name.equals( fieldName ) ) 
					result = item;
				else if ( item.alias != null && fieldAlias != null && item.alias.equals( fieldAlias ) ) 
				result = item;
			}
		}

		// The alias field is checked last and by name only.
		if ( aliasField != null && result == null && aliasField.name.equals( fieldName ) ) 
			result = aliasField;


		return result;
	}
	
		public final	Bookmark 	findOrCreateField( String fieldId,
							   					  boolean personalSource ) throws Exception
		{
			Bookmark			result = null;
				
			int 	size = fieldList.size();

			for ( int i = 0; result == null && i < size; i++ )	{

				// Hidden fields, such as the one the constructor creates for text sessions, are
				// never matched.
				if ( !fieldList.get2( i ).hidden && fieldList.get2( i ).fieldNames.indexOf( fieldId, 0 ) != -1 ) result
				= fieldList.get2( i );		
			}
						
			// Without personalSource a miss returns null and nothing is created.
			if ( result == null && personalSource ) {
				Tokenizer	parser = new Tokenizer();

				parser.add( fieldId );

				result =  addFieldFromTokens( parser, false );
			}
				
			return result;
		}

public final
void	moveFieldsTo( Tokenizer tokens, Bookmark to ) throws Exception
{
Attachment 	origin;
String 		problems = null;

String 		attachment;

Tokenizer 	problemParser = new Tokenizer();

	
	// First pass only validates, so a single required or locked attachment stops the whole move
	// and nothing is reassigned.
	for ( int i=0; i<tokens.size(); i++ ) {

		attachment = tokens.get( i );
		origin = context.getSession().findAttachment( attachment );

			if ( origin.fieldType == Attachment.KIND_REQUIRED || origin.locked )
				problemParser.add( origin.fieldName );
			
	}
	
	if ( problemParser.size() != 0 )
		problems = problemParser.join( Environment.lineSeparator, false );

		problemParser.clear();

		if ( problems == null ) {
		
			for ( int i=0; i<tokens.size(); i++ ) {
				attachment = tokens.get( i );
				context.getSession().assignToBookmark( context.getSession().findAttachment( attachment ), to );
			}	

			context.conversationBuffer.flush( (Task2) null );
			
			// Names already on the target are not added twice.
			for ( int i=0; i<tokens.size(); i++ ) 
			if ( to.fieldNames.indexOf( tokens.get( i ), 0 ) == -1 )
				to.fieldNames.add( tokens.get( i ) );				

			to.refresh2(); 	AppContext.get().notifier.post( context.statusTarget, context.listFormId );				

			} else {
				AppContext.get().notifier.postMessage( context.statusTarget, new StringBuffer().append( Environment.resources.getString( 
(short) 12003 ) ).append( problems ).toString(), null );
			}

	// The caller's tokens are cleared whether the move happened or not.
	tokens.clear();
	
}
	
public final
void	addFields( Tokenizer plainList, 
			 short returnTarget, 
			 short formTarget, 
			 Bookmark fromField ) throws Exception
	{
					
String problems = null;
Attachment 	origin;

	String	attachment;

	Tokenizer problemParser = new Tokenizer();

	
	for ( int i=0; i<plainList.size(); i++ ) {
			
		attachment = plainList.get( i );
		origin = context.getSession().findAttachment( attachment );
			// Names with no attachment are skipped here and do not block the add.
			if ( origin != null )
				if ( origin.fieldType == Attachment.KIND_REQUIRED || origin.locked ) { 
				problemParser.add( origin.fieldName );
				}
			}
		
		if (  problemParser.size() != 0 )
			problems = problemParser.join( Environment.lineSeparator, false );
		problemParser.clear();

		
			if ( problems == null ) {

Bookmark 	target = null;

			// Text sessions always create a new field; other sessions reuse the first visible
			// field holding the first name.
			if ( context.sessionType == MessageDisplayBase.TYPE_TEXT ) { 
 
				target = addFieldFromTokens( plainList, false ); 
	
			} else {
	
				target = findOrCreateField( plainList.get( 0 ), false );

				if ( target == null ) { 
					target = addFieldFromTokens( plainList, false );

					// Only a plain-kind extra source marks the new field as plain; any other
					// origin, including null, becomes its source.
					if ( fromField == null || fromField.kind != Bookmark.KIND_EXTRA || fromField.subKind != ChatSession.KIND_PLAIN )
						target.source = fromField;
					else
						target.plain = true;
				}		
			}
			
			for ( int i=0; i<plainList.size(); i++ ) {
				
				// Skips the display name that addFieldFromTokens appended to plainList.
				if ( !( plainList.get( i ).equals( context.getDisplayName() ) ) ) 
					context.getSession().assignToBookmark( context.getSession().findAttachment( plainList.get( i ) ), target );
			}

								((FieldListScreen) NavigationController.findScreen( context.screenId ) ).dispatchTarget =     context.dispatchTarget;

								showFieldDialog( target,	target.fieldNames, returnTarget, formTarget, null,false );
							
			} else
					AppContext.get().notifier.postMessage( returnTarget, 
new StringBuffer().append( Environment.resources.getString( (short) 12003 ) ).append( problems ).toString()
					, null );
}


	public final
	boolean	validateFields( Tokenizer plainList, short returnTarget, boolean editNames ) throws Exception
	{
		boolean valid = true;

			Attachment 	origin;
			String problems2 = null;

		Tokenizer problemParser = new Tokenizer();

		for ( int i=0; i<plainList.size(); i++ ) {
		
	origin = context.getSession().findAttachment( plainList.get( i ) );

		if ( origin != null ) {

			// Text sessions and name edits reject required or locked attachments; other sessions
			// reject only names that match a chat room.
			if ( context.sessionType == MessageDisplayBase.TYPE_TEXT || editNames ) {

				if ( origin.fieldType == Attachment.KIND_REQUIRED || origin.locked ) { 
							problemParser.add( origin.fieldName );
			}

		} else {
			if
			(	context.findChatroomIndex(  origin.fieldName ) != -1 ) {

								problemParser.add( origin.fieldName );
			}
		}
	}
		}

		if ( problemParser.size() != 0 )						 						
			problems2 = problemParser.join( Environment.lineSeparator, false );

		problemParser.clear();

			if ( problems2 != null ) {

				valid = false;

				AppContext.get().notifier.postMessage( returnTarget, new StringBuffer().append( Environment.resources.getString( (short) 12003 ) ).append( problems2 ).toString(), null );
		}

		// False means a message listing the offending names was already posted to returnTarget.
		return valid;
	}

	public final void	showFieldDialog( Bookmark target, Tokenizer		newFieldNames,
										short returnTarget, short formTarget,
										String alternatePrompt, boolean editNames ) throws Exception
	{
		RecordEditForm 		visibleForm = (RecordEditForm) NavigationController.findScreen( (short) 529 );
		visibleForm.linkTarget = context;
		visibleForm.setDraftSource( target, newFieldNames, alternatePrompt ); 
		visibleForm.onSignal( formTarget );
		visibleForm.readOnly = false;
		visibleForm.dirty =  true;
		visibleForm.autoSave = true;

					// Owner, description and alias open as text; any other kind besides field and
					// extra sets no edit mode and posts nothing.
					if ( target.kind == Bookmark.KIND_OWNER 
					|| target.kind == Bookmark.KIND_DESCRIPTION 
					|| target.kind == Bookmark.KIND_ALIAS ) {

		visibleForm.setEditing( Message2.TYPE_TEXT, false );
						AppContext.get().notifier.post( returnTarget, (short) 529 );
					} else if ( target.kind == Bookmark.KIND_FIELD || target.kind == Bookmark.KIND_EXTRA ) {

								// Fields edit as media, extra entries as contacts.
								visibleForm.setEditing( target.kind ==  Bookmark.KIND_FIELD
									? Message2.TYPE_MEDIA : Message2.TYPE_CONTACT, editNames );
							  
							  if ( !editNames ) {

				((PagedListScreen) NavigationController.findScreen( context.listFormId ) ).showEntry(  formTarget, target, false, -1, -1 );

				AppContext.get().notifier.post( returnTarget, context.listFormId );

							  } else
							  AppContext.get().notifier.post( returnTarget, (short) 537 );
							  }
	}

	public final void attachToRecord( Message2 message, MediaRecord contents, ByteBlob file,
													short returnTarget, 
													short formTarget	
													) throws Exception 
	{
		message.date = new TimeStamp();

			// Content makes a file message; otherwise the file is attached as a system message.
			if ( contents != null ) {

				message.setAttachment( contents );
				message.setSubject( Environment.resources.getString( (short) 12296 ) );

				message.type = Message2.TYPE_FILE;
			} else {
				message.file = file;	
				message.setSubject( Environment.resources.getString( (short) 12297 ) );
				message.type = Message2.TYPE_SYSTEM;
			}
			context.appendMessage( message );
			context.addMessage( message, message.recipients, false, 
								returnTarget, formTarget );

	}


public static
final Tokenizer collectFieldNames( ChatSession context, Bookmark source ) throws Exception
{
	// Rejects a field whose source is not both fixed and dirty.
	if ( source != null && source.source != null  && ( !source.source.fixed || !source.source.dirty ) )  throw new Exception( Environment.resources.getString( 
(short) 12458 ) );

	Tokenizer	result = new Tokenizer();
	
	// Only KIND_FIELD sources collect names; any other kind returns an empty list without the
	// empty-list exception.
	if ( source.kind == Bookmark.KIND_FIELD ) {

		String 	fieldName;

		for ( int i=0; i<source.fieldNames.size(); i++ ) {

			fieldName = source.fieldNames.get( i );

			// The session's own display name is never returned.
			if ( !fieldName.equals( context.getDisplayName() ) ) {
	
				if ( source.source != null ) {

					if ( source.source.kind == Bookmark.KIND_EXTRA ) {
			
						Object[] 	values = (Object[]) source.source.values.get( ChatSession.escapeC( fieldName ) );
	
						// An extra source must hold a value for every name; names are only kept in
						// image sessions.
						if ( values == null ) throw new Exception( new StringBuffer().append( Environment.resources.getString( (short) 12457 ) ).append( fieldName ).toString() );
						else
							if ( context.sessionType == MessageDisplayBase.TYPE_IMAGE ) result.add( fieldName );
			
						}
		
				} else if ( source.plain ) { 

					if ( context.detectPrefixKind( fieldName ) == ChatSession.KIND_PLAIN ) result.add( fieldName );
	
				} else {	

					Attachment		attachment;

				// Keeps only attachments that are neither required, hidden nor locked.
				if ( ( attachment = context.contactListWindow.findAttachment( fieldName ) ) != null 
					&& attachment.fieldType != Attachment.KIND_REQUIRED 
					&& attachment.fieldType != Attachment.KIND_HIDDEN
					&& !attachment.locked ) result.add( attachment.fieldName );	
				}
	
				}
		}

		// A field that yields no usable name is an error, not an empty result.
		if ( result.size() == 0 )
			throw new Exception( Environment.resources.getString( (short) 12456 ) );
	
		}

		return result;
	}

}
