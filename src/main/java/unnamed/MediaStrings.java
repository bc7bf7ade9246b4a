/*
 * Supplies the media screen's label table as a new array on each call. The trailing comments give
 * entry positions, and some lines hold two labels.
 */
package unnamed;

public final class MediaStrings extends ResourceScreen {
	public final Object[] createItems() {
		Object[] localStringTable = new Object[] { "Media",// 0
				"Show camera", // 1
				"Snapshot", // 2
				"Type:", // 3
				"No data to record", "Start recording", // 5
				"Stop recording", "Recorded media", // 7
				"Capture", "Full screen ", // 9
				"Normal screen", "Rewind", // 11
				"Forward", "Backward", // 13
				"Volume:", "!!RECORDING UNAVAILABLE!!", // 15
		};
		return localStringTable;
	}
}
