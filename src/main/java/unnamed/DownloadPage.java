package unnamed;

/**
 *  Form with options displayed in the menu for this user.
 */
public final class DownloadPage extends RemoteSyncScreen {
	private ScheduleEntry fileData;
	
	// The messages which fired the command.
	private SelectionHolder pendingSource;
	private SelectionHolder pendingTarget;
	
	private AbstractChatSession uploader;
	
	// Callback invoked when an item is selected.
	private UploadCallback uploadCallback;
	
	/**
	 *  Execute the refresh command.
	 */
	public final boolean handleAction(BackgroundTask2 bgTask, 
			short commandType) throws Exception {
		boolean handled = false;
		
		// If this is a refresh command and there is a message
		// to send - do so.
		if (commandType == ACTION_REFRESH) {
			// Check for the source message.
			if (pendingSource != null) {
				// The chosen item's position is mapped through the controller into a store index.
				int position = recordController.getResultIndex(commandHandler.getCurrentIndex());
				
				// The store must be a RecordListScreen; it is fetched again for each call.
				RecordBuffer hrb = ((RecordListScreen) super.createStore()).createBuffer();
				
				// Get the index of the record.
				((RecordListScreen) super.createStore()).getRecord(position, hrb);
				// The target is reused for every send and overwritten with the source each time.
				pendingTarget.copyFrom(pendingSource);
				
				// Get the binary info.
				RequestPayload binData = new RequestPayload();
				
				RecordListScreen.readItem(hrb, fileData);
				
				// OK, close the buffer.
				hrb.closeQuietly();
				
				// If the name has no extension, append one.
				if (fileData.title.indexOf(".") == -1) {
					// A name without a dot gets an extension derived from the mime type in url.
					binData.fileName = fileData.title + MediaTypes.extensionFromMime(fileData.place);
				} else {
					binData.fileName = fileData.title;	
				}
				
				binData.size = fileData.payload.length;					
				binData.mimeType = fileData.place;
				binData.data = fileData.payload;

				// OK, reset the file object.
				fileData.reset();
				
				// No buffer is passed - the data holds the bytes.
				uploader.store.attachToRecord(pendingTarget, null, binData, titleKey, errorCode);
				// All three areas are enabled again once the send has been issued.
				allowMiddle = true;
				allowBottom = true;
				allowTop = true;
				
				// Set the flag.
				handled = true;
			} else {
				handled = super.handleAction(bgTask, commandType);
			}
		} else {
			handled = super.handleAction(bgTask, commandType);
		}
		
		return handled;
	}
	
	/**
	 *  Returns the id of the last element in the form.
	 */
	public final short getRecordId() throws Exception {
		// While a source message is pending, exit is blocked and the screen id is returned instead
		// of the form's last element.
		if (pendingSource != null) {
			canExit = false;
			return errorCode;
		} else {
			canExit = true;
			return super.getRecordId();
		}
	}
	
	/**
	 *  Set objects to null.
	 */
	public final void releaseResources() {
		super.target = null;

		// After this, pendingSource is also null, so a later refresh falls through to the
		// superclass and never touches fileData.
		fileData.reset();
		fileData = null;
		
		pendingSource = null;
		uploader = null;
	}
	
	/**
	 *  Creates a new form by using the layout and bitmap 
	 *  parameters.
	 */
	public DownloadPage(String storeName, short errorCode) {
		super(errorCode, storeName);
		
		// Initialize the callback and the data holders.
		uploadCallback = new UploadCallback(this);
		fileData 	= new ScheduleEntry();
		pendingTarget = new SelectionHolder();
	}

	/**
	 *  Configure the properties after screen was created.
	 */
	public final void init(short desktopId, 
			AbstractChatSession uploader,
			SelectionHolder source) {
		// errorCode doubles as the screen id returned by getScreenId.
		super.errorCode 		= desktopId;
		
		super.imageId 	= 542;
		super.defaultId	= 541;
		super.audioId	= 543;
		super.setMargins((short) 548, (short) 549, (short) 12387, (short) 12388);
		
		// A copy: the source is the action menu's buffer, which is cleared when that page is released on leaving.
		(this.pendingSource = new SelectionHolder()).copyFrom(source);
		this.uploader		= uploader;
		super.target = uploadCallback;
	}

	/**
	 *  Sets the form to the predefined state and ready to be
	 *  pushed to the navigation stack.
	 */
	public final void initFromState(short desktopId, short newState, 
			short loadingState, short doneState, short okTitleKey, short cancelTitleKey) {
		super.errorCode 		= desktopId;
		
		super.imageId	= newState;
		super.defaultId	= loadingState;
		super.audioId		= doneState;
		super.setMargins(okTitleKey, cancelTitleKey, 
				(short) 12387, (short) 12388);
		
		// With no source, refresh is handled by the superclass and no upload happens.
		this.pendingSource 	= null;
		this.uploader	= null;
		super.target = null;
	}

	/**
	 * Returns the message which fired the command.
	 * 
	 * @param p the page
	 * @return the source message
	 */
	public static SelectionHolder getSource(DownloadPage p) {
		// These accessors give UploadCallback access to the page's private send state.
		return p.pendingSource;
	}

	/**
	 * Returns the message to be sent.
	 * 
	 * @param p the page
	 * @return the target message
	 */
	public static SelectionHolder getTarget(DownloadPage p) {
		return p.pendingTarget; 
	}

	/**
	 * Returns the screen id of the page.
	 * 
	 * @param p the page
	 * @return the screen id
	 */
	public static short getScreenId(DownloadPage p) {
		return p.errorCode;
	}

	/**
	 * Returns the session used for sending.
	 * 
	 * @param p the page
	 * @return the uploader
	 */
	public static AbstractChatSession getUploader(DownloadPage p) { 
		return p.uploader;
	}
}
