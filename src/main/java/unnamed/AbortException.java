/*
 * Checked exception that aborts a task, its message taken from App.store.
 */
package unnamed;

public final class AbortException extends Exception {
    public AbortException() {
        super(App.store.getString((short) 10));
    }
}
