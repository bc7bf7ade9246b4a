/*
 * Schedules one WorkerTask on this Timer and reports scheduling and cancellation to an optional
 * Lifecycle callback.
 */
package unnamed;

import java.util.Timer;

public final class TaskTimer extends Timer
{
    
    private WorkerTask task;
    private Lifecycle callback;

    public TaskTimer(final WorkerTask task, final Lifecycle actionCallback)
    {
        this.task = task;
        callback = actionCallback;
    }

    /**
     * The callback starts only after scheduling succeeds; java.util.Timer rejects a task that is
     * scheduled twice or scheduled after cancel.
     */
    public final void scheduleRepeating(final long wait, final long period) throws Exception
    {
        scheduleAtFixedRate(task, wait, period);
        if (callback != null)
            callback.start();
        
    }

    public final void scheduleOnce(final long period) throws Exception
    {
        schedule(task, period);
        if (callback != null)
            callback.start();
        
    }

    public final void cancelTask() throws Exception
    {
        cancel();
        if (callback != null)
            callback.stop();

    }

    /**
     * Drops the references only; it does not cancel the timer.
     */
    public final void release()
    {
        callback = null;
        task = null;
    }

}
