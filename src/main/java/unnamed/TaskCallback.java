/*
 * A callback contract for a task's three outcomes: success, failure with the failing Operation and
 * its exception, and cancellation. Each method may throw.
 */
package unnamed;

public abstract interface TaskCallback
{
  public abstract void onSuccess()
    throws Exception;

  public abstract void onError(Operation paramOperation, Exception paramException)
    throws Exception;

  public abstract void onCancel()
    throws Exception;
}
