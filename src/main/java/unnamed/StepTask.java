/*
 * Runs an Operation job in one of three modes; the constructor sets MODE_RUN. In run mode the job
 * is registered with the screen, the callback's onCancel is called, and the job is started. It
 * then executes once, or repeatedly while its open flag stays set, and teardown always runs in the
 * finally block. Prepare mode starts the screen and attaches the listener, and finish mode
 * finishes the screen and reports to the listener.
 */
package unnamed;

public final class StepTask extends BackgroundTask2 {

    /**
     * Consecutive values 0, 1 and 2.
     */
    public static int MODE_PREPARE = 0;
    public static int MODE_RUN = MODE_PREPARE + 1;
    public static int MODE_FINISH = MODE_RUN + 1;

    private int mode;

    private boolean finished;

    private BackgroundTask screen;
    private BluetoothChat listener;
    private TaskCallback task;
    /**
     * Clear this to keep the job open after execute, for example so the caller can read it.
     */
    public boolean disposeJob = true;
    public Operation job;

    public StepTask(BackgroundTask screen, TaskCallback task, boolean enabled) {
        super((short) -1, null, enabled, null);
        // The task cannot be cancelled.
        super.setCancelable(false);
        this.task = task;
        this.screen = screen;
        this.mode = MODE_RUN;
    }

    public void dispose() {
        super.dispose();
        this.screen = null;
        this.listener = null;
        if (this.job != null) {
            this.job.close();
        }
        this.job = null;
        this.task = null;
        this.screen = null;
    }

    /**
     * In run mode job must be set beforehand and have a buffer, since its keepOpen flag
     * is read unconditionally.
     */
    public void execute() throws Exception {
        if (this.mode == MODE_RUN) {
            // Holds the error passed to job.onError; it stays null on success or when the error is
            // dropped.
            Exception ex = null;
            try {
                if (this.screen != null) {
                    this.screen.addListener(this.job);
                }
                if (this.task != null) {
                    this.task.onCancel();
                }

                this.job.start();
                // a repeating job keeps stepping until it clears its running flag
                if (this.job.buffer.keepOpen) {
                    this.job.open = true;
                    while ((this.job.open)) {
                        this.job.execute();
                    }
                } else {
                    this.job.execute();
                }
            } catch (Exception e) {
                // An error from a repeating job that has already cleared open is dropped: the
                // callback is not told and job.onError receives null.
                if ((!this.job.buffer.keepOpen)
                        || (this.job.open)) {
                    if (this.task != null) {
                        this.task
                                .onError(this.job, e);
                    }

                    ex = e;
                }
            } finally {
                // Teardown order: removeListener, onError with the error or null, onSuccess, then dispose unless
                // disposeJob was cleared to keep the job.
                if (this.screen != null) {
                    this.screen.removeListener(this.job);
                }

                this.job.onError(ex);
                if (this.task != null) {
                    this.task.onSuccess();
                }
                if (this.disposeJob) {
                    this.job.close();
                    this.job = null;
                }
            }
        } else if (this.mode == MODE_PREPARE) {
            this.screen.start();
            if (this.listener != null) {
                this.listener.attachFrame(this.screen, this);
            }
        } else if (this.mode == MODE_FINISH) {
            this.screen.finish(this, this.listener);
            if (this.listener != null) {
                this.listener.onExit(this, this.finished);
            }
        }
    }
}
