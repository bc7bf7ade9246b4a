/*
 * Callback for a dialog's outcome: success flag, action id and result data.
 */
package unnamed;

public interface ActionListener {
	public void onDialogResult(boolean success, int action, Object data);

}
