package unnamed;

/**
 * Sends the selected file with the page's message.
 */
public final class UploadCallback extends UiEventListener {
	private final DownloadPage page;
	
	UploadCallback(DownloadPage page) {
		this.page = page;
	}
	
	/**
	 *  Dispatch the selected action.
	 */
	public final void onNavigate(Page screen) {
		// The screen must be a RecordRowItem holding a ScheduleEntry; a failed cast happens outside the
		// try and propagates.
		RecordRowItem rr = (RecordRowItem) screen;
		
		// The data object.
		ScheduleEntry record = (ScheduleEntry) rr.item;
		
		// Get the message and set it at the target.
		DownloadPage.getTarget(page).copyFrom(DownloadPage.getSource(page));
		// Get the binary info.
		RequestPayload binData = new RequestPayload();
		
		// If the name has no extension, append one.
		if (record.title.indexOf(".") == -1) {
			binData.fileName = record.title + MediaTypes.extensionFromMime(record.place);
		} else {
			binData.fileName = record.title;	
		}
		
		binData.size = record.payload.length;
		binData.mimeType = record.place;
		binData.data = record.payload;
				
		// OK, reset the file object.
		record.reset();
		
		// Only send failures are shown as an error; earlier failures propagate to the caller.
		try {
			// Do not pass a buffer - the data holds the bytes.
			DownloadPage.getUploader(page).store.attachToRecord(DownloadPage.getTarget(page), null, binData, screen.getId(),
					DownloadPage.getScreenId(page));
		} catch (Exception ex) {
			MainMidlet.getInstance().registry.showError(page.titleKey, ex, null);
		}
	}
}
