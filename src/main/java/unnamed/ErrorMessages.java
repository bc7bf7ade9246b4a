package unnamed;

/**
 * Text entries come first, then image paths prefixed with path; keep each group together when
 * adding items.
 */
public final class ErrorMessages extends ImageResourceBase {
	public final Object[] createItems() {
		return new Object[] { "Invalid key:", "Invalid data", "Maximum of allowed records as been reached:", "Invalid record identifier",
				"Storage is full", "Storage not open*/", "Storage not found", "Data conversion", "Import last version", "Check for new version", "Settings",
				path + "trunk.png", path + "trsync.png", path + "trusync.png", path + "ivsync.png", };
	}
}
