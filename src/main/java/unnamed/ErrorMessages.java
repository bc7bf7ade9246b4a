package unnamed;

/**
 * Text entries come first, then image paths prefixed with imageRoot; keep each group together when
 * adding items.
 */
public final class ErrorMessages extends ImageResourceBase {
	public final Object[] createItems() {
		return new Object[] { "Invalid key:", "Invalid data", "Maximum of allowed records as been reached:", "Invalid record identifier",
				"Storage is full", "Storage not open*/", "Storage not found", "Data conversion", "Import last version", "Check for new version", "Settings",
				imageRoot + "trunk.png", imageRoot + "trsync.png", imageRoot + "trusync.png", imageRoot + "ivsync.png", };
	}
}
