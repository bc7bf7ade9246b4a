package unnamed;

/**
 * Text entries come first, then image paths prefixed with imageRoot; keep each group together when
 * adding items.
 */
public final class MultimediaStrings extends MediaImageScreenBase {
	public final Object[] createItems() {
		return new Object[] { "Play", "Pause", "Volume ++", "Volume --", "Mute", "Mute *", "New audio", "New video", "New photo", "OK for import:",
				"Invalid multimedia content:", "Mime type unavailable:", "Name:", "Display lyrics", "Display interface", "Audio player", "Image",
				"Multimedia", "Delete selected media", imageRoot + "imgtype.png", imageRoot + "autype.png", imageRoot + "vidtype.png", };
	}
}
