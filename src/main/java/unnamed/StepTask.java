package unnamed;

/**
 * Runs a Job on a navigator that cannot be cancelled. The constructor always selects MODE_RUN; the
 * prepare and finish modes call the screen and listener instead.
 */
public final class StepTask extends Navigator {

    public static int MODE_PREPARE = 0;
    public static int MODE_RUN = MODE_PREPARE + 1;
    public static int MODE_FINISH = MODE_RUN + 1;

    private int mode;

    private boolean finished;

    private TaskView screen;
    private TaskListener listener;
    private TaskHooks task;
    public boolean disposeJob = true;
    public Job job;

    public StepTask(TaskView screen, TaskHooks task, boolean enabled) {
        super((short) -1, null, enabled, null);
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
            this.job.dispose();
        }
        this.job = null;
        this.task = null;
        this.screen = null;
    }

    /**
     * In run mode job must be set beforehand and be a LoopingJob, since it is cast
     * unconditionally.
     */
    public void execute() throws Exception {
        if (this.mode == MODE_RUN) {
            Exception ex = null;
            try {
                if (this.screen != null) {
                    this.screen.onStart(this.job);
                }
                if (this.task != null) {
                    this.task.begin();
                }

                this.job.start();
                // a repeating job keeps stepping until it clears its running flag
                if (((LoopingJob) this.job).repeating) {
                    ((LoopingJob) this.job).running = true;
                    while ((((LoopingJob) this.job).running)) {
                        this.job.step();
                    }
                } else {
                    this.job.step();
                }
            } catch (Exception e) {
                // An exception from a repeating job that already cleared running counts as a
                // normal end: it is passed neither to failed nor to complete.
                if ((!((LoopingJob) this.job).repeating)
                        || (((LoopingJob) this.job).running)) {
                    if (this.task != null) {
                        this.task
                                .failed(this.job, e);
                    }

                    ex = e;
                }
            } finally {
                // Teardown order: onEnd, complete with the error or null, end, then dispose unless
                // disposeJob was cleared to keep the job.
                if (this.screen != null) {
                    this.screen.onEnd(this.job);
                }

                this.job.complete(ex);
                if (this.task != null) {
                    this.task.end();
                }
                if (this.disposeJob) {
                    this.job.dispose();
                    this.job = null;
                }
            }
        } else if (this.mode == MODE_PREPARE) {
            this.screen.prepare();
            if (this.listener != null) {
                this.listener.onPrepared(this.screen, this);
            }
        } else if (this.mode == MODE_FINISH) {
            this.screen.finish(this, this.listener);
            if (this.listener != null) {
                this.listener.onFinished(this, this.finished);
            }
        }
    }
}
