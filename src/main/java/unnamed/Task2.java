/*
 * Unit of work run either inline through execute or on its own thread through startThread, doing
 * doWork or delegating to an executor. Both entry points detach the task from its queue, so
 * getQueue returns null and queue updates are skipped until report re-attaches it. The threaded
 * path reports completion or the error message to the queue and swallows every throwable, while
 * the inline path rethrows. Both clear references afterwards when cleanupOnFinish is set.
 */
package unnamed;

public class Task2
        implements Runnable {
    public Object[] args;
    public boolean attached;
    public Task executor;
    public boolean suspended;
    public boolean stopRequested;
    public boolean running;
    public Thread worker;
    public Base2 queue;
    public TaskData data;
    private boolean cleanupOnFinish;
    public short taskType;
    public LongRange callback;

    /**
     * Interruption is swallowed, so waitOn also returns early when the thread is interrupted; the
     * lock must be the object notifyOn is called with.
     */
    public static void waitOn(Object lock) {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException error) {
            }
        }
    }

    public static void notifyOn(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public Task2(short taskType, Base2 queue, boolean cleanupOnFinish, Task executor) {

        suspended = false;
        stopRequested = false;
        running = false;
        callback = null;
        this.cleanupOnFinish = false;
        attached = true;
        this.queue = queue;
        this.cleanupOnFinish = cleanupOnFinish;
        this.executor = executor;
        this.taskType = taskType;
    }

    public void clearRefs() {
        callback = null;
        queue = null;
        worker = null;
        data = null;
        executor = null;
        args = null;
    }

    public void doWork() throws Exception {
    }

    public final void setStopRequested(boolean value) throws Exception {

        // A stop request only takes effect while the task is suspended, while clearing it always
        // does; true when not suspended leaves stopRequested unchanged.
        if (value) {
            if (!suspended) {
                return;
            }
        }

        stopRequested = value;
    }

    public final void setCallback(LongRange obj) {
        callback = obj;
        if (getQueue() != null) {
            getQueue().setCallback(callback);
        }

    }

    public final void setSuspended(boolean flag) {

        suspended = flag;
        if (queue != null) {
            // Uses queue directly rather than getQueue, so the queue hears about suspension even
            // while detached.
            queue.onSuspendChanged(flag);
        }
    }

    public final void report(String message, short frameId, short commandId, Object context, short remoteCode, boolean includeStatus, boolean includeStore) {

        // Reporting re-attaches the task, so getQueue returns the queue again afterwards.
        attached = true;
        queue.onReport(this, message, frameId, commandId, context, remoteCode, includeStatus, includeStore);
    }

    public final void execute() throws Exception {

        stopRequested = false;
        running = false;
        attached = false;
        runInline();
    }

    public final void startThread() {

        stopRequested = false;
        running = false;
        attached = false;
        startAsync();
    }

    public final void checkStop() throws AbortException {

        if (stopRequested) {
            throw new AbortException();
        }
    }

    public final Base2 getQueue() {
        if (attached) {
            return queue;
        }
        return null;
    }

    public final void startAsync() {

        stopRequested = false;
        running = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void runInline() throws Exception {

        Exception error;
        running = false;

        try {
            if (executor == null) {
                doWork();
            } else {
                executor.execute(this);
            }
        } catch (Exception caught) {
            error = caught;
            caught.getMessage();
            throw error;
        } finally {
            // With cleanupOnFinish the references are dropped even after a failure, so the queue
            // and callback are gone once the call ends.
            if (cleanupOnFinish) {
                clearRefs();
            }
        }
    }

    public final void run() {

        try {
            running = false;

            if (executor == null) {
                doWork();
            } else {
                executor.execute(this);
            }

            if (getQueue() != null) {
                getQueue().complete();
            }

        } catch (Throwable error) {

            if (getQueue() != null) {
                getQueue().showError(error.getMessage(), true);
            }
            error.getMessage();
        } finally {
            if (cleanupOnFinish) {
                clearRefs();
            }
        }
    }

    public final void setArgs(Object[] args) {
        this.args = null;
        this.args = args;
    }
}
