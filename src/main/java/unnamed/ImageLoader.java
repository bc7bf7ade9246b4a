package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 *  Utility class used for creating bitmap images.
 */
public abstract class ImageLoader extends ResourceTable {

	/**
	 * Returns the image for the id, loading it on first use by replacing the stored path with the
	 * Image. Any failure, including the cast below, gives null.
	 */
	public static final Image getCachedImage(short resourceId) {
		ResourceTable table = null;

		try {
			table = App.store.getTable(resourceId);

			// The item holds the resource path until the image is loaded.
			if (table.getItem(resourceId) instanceof String) {
				String resourcePath = (String) table.getItem(resourceId);

				// While splash text is set the path is left in place, so the cast below fails and
				// null is returned until the splash ends.
				if (MainMidlet.getSplashText() == null) {
					table.setItem(resourceId, Image.createImage(resourcePath));
				}
			}

			return (Image) table.getItem(resourceId);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 *  Creates the image object. Exceptions are dealt
	 *  with internally and null is given in that case.
	 *  
	 *  @param mimeType the mime type of the data, or null.
	 *  @param buffer the byte array with image data.
	 *  @return the loaded image.
	 */
	public static final Image createImage(String mimeType, byte[] buffer) {
		// With a mime type, decoding needs playback support; with a null mime type it is always
		// attempted.
		if (mimeType != null) {
			if (!MediaTypes.supportsPlayback()) {
				return null;
			}
		}

		try {
			return Image.createImage(buffer, 0, buffer.length);
		} catch (Throwable error) {
			return null;
		}
	}

	/**
	 * Set the content from the buffer as the image content of the
	 * specified ImageItem.
	 * 
	 * @param buffer the image data
	 * @param mimeType the mime type of the data, or null
	 * @param imageItem the item receiving the image
	 * @param screenId the screen shown with the alert
	 * @param bgTask the running task
	 * @param showError whether to show an alert instead of throwing
	 * @throws Exception if the image could not be set and no alert is shown
	 */
	public static final void setImageItem(byte[] buffer, String mimeType,
			ImageItem imageItem, short screenId, BackgroundTask2 bgTask,
			boolean showError) throws Exception {
		// createImage reports a failed decode as null rather than throwing, so that case is
		// turned into an exception below to reach this catch.
		try {
			// We pass the mime type here to check if we have the right
			// library to load the image.
			Image image = ImageLoader.createImage(mimeType, buffer);

			if (image == null) {
				throw new Exception();
			}

			imageItem.setImage(image);
		} catch (Throwable error) {
			String errorMessage = App.store.getItem((short) 5030);

			if (mimeType != null) {
				errorMessage += mimeType;
			}

			if (showError) { 
				MainMidlet.getInstance().registry.runAlert(bgTask, screenId, 
						null, errorMessage, false, false, false, true);
			} else {
				throw new Exception(errorMessage);
			}
		}
	}
	
	/**
	 *  Default constructor. Chooses the location the images are loaded from.
	 */
	public ImageLoader() {		
		// The tools image folder is used only before the midlet has started and while there is no
		// splash text; otherwise paths resolve from the root.
		super((short) 1000, !MainMidlet.getInstance().started && 
				MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/ui/image/" : "/");
	}
}
