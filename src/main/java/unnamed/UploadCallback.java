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
		// The screen must be a RecordRowItem holding RecordData; a failed cast happens outside the
		// try and propagates.
		RecordRowItem rr = (RecordRowItem) screen;
		
		// The data object.
		RecordData record = (RecordData) rr.record;
		
		// Get the message and set it at the target.
		DownloadPage.getTarget(page).copyFrom(DownloadPage.getSource(page));
		// Get the binary info.
		BinaryData binData = new BinaryData();
		
		// If the name has no extension, append one.
		if (record.name.indexOf(".") == -1) {
			binData.fileName = record.name + MediaTypes.extensionFromMime(record.url);
		} else {
			binData.fileName = record.name;	
		}
		
		binData.size = record.data.length;
		binData.url = record.url;
		binData.data = record.data;
				
		// OK, reset the file object.
		record.reset();
		
		// Only send failures are shown as an error; earlier failures propagate to the caller.
		try {
			// Do not pass a buffer - the data holds the bytes.
			DownloadPage.getUploader(page).store.send(DownloadPage.getTarget(page), null, binData, screen.getTitleKey(),
					DownloadPage.getScreenId(page));
		} catch (Exception ex) {
			MainMidlet.getInstance().registry.showError(page.titleKey, ex, null);
		}
	}
}
