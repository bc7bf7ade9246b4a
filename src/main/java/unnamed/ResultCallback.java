/*
 * Callback that reports a yes/no outcome with a numeric code and data.
 */
package unnamed;

public interface ResultCallback {
	void onResult(boolean success, int length, Object info);
}
