/*
 * Callbacks for background work: the completion or error of a worker, and the start and stop of a
 * connection task.
 */
package unnamed;

public interface TaskListener
{
    public void onError(BackgroundTask2 worker, Exception exception);

    public void onComplete(BackgroundTask2 worker) throws Exception;

    public void onStart(ConnectionTask2 task) throws Exception;

    public void onStop(ConnectionTask2 task) throws Exception;

}
