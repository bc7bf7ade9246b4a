package unnamed;

/**
 * A task of the Jabber session: the keep-alive check its timer fires and the dispatch of deferred
 * packets the stream reader asks for. The work itself is the step object's run2 (ImSession).
 */
public final class ScheduledTask extends BackgroundTask2 {

    // false: the task runs once each time it is started (the session's timer is one-shot).
    public boolean repeat = true;

    public ScheduledTask(short id, StateHolder callback, boolean autoRelease, Stepper step) {
        super(id, callback, autoRelease, step);
    }

    public final void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Runs the task once, on a thread of its own.
     */
    public final void close() {
        startThread();
    }

    /**
     * Drops the references of the task.
     */
    public final void cancel() {
        releaseRefs();
    }
}
