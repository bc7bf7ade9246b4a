/*
 * Shows a background task's progress in a Page's title and moves to follow-up screens when the
 * task ends. openScreen resets the progress fields, stores the error, success and alert codes, and
 * starts the worker. addListener and removeListener then set the overall and current ranges, and
 * each addItem call recomputes the percentage and rewrites the title. refresh restores the title
 * saved by attach and navigates, while putBoolean restores it and shows an error. The screen must
 * be set through the constructor or attach before these calls, since each of them uses it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

public class ScrollState implements StateHolder {
    public Page screen;
    public String savedTitle;
    private short alertId = -1;
    private short errorCode = -1;
    private short successCode = -1;
    /**
     * Title updates from progress happen only on percentages that are multiples of this step.
     */
    private int progressStep = 10;
    private LongRange currentTask;
    private int currentIndex;
    private LongRange taskTotal;
    /**
     * The last value passed to addItem, and returned by getCount.
     */
    private int currentProgress;
    private int percentDone;
    private String lastTitle;
    private boolean autoClose = false;
    private String progressTitle = Strings.store.get((short) 1083);

    public final void reset() {
        this.screen = null;
        this.savedTitle = null;
        this.currentTask = null;
        this.taskTotal = null;
        this.lastTitle = null;
    }

    public final short getKind() {
        return (short) -1;
    }

    public final void setBusy(boolean enabled) {
    }

    /**
     * A value of -1 leaves progress unchanged and an index of -1 leaves the current index
     * unchanged; the title is only redrawn if the screen is shown.
     */
    public final void addItem(String str, int value, int index) {
        String titleText;
        if (index != -1) {
            this.currentIndex = index;
        }
        if (!this.screen.isShown()) {
            return;
        }
        boolean animate = false;
        if (!(value == -1 || this.taskTotal == null || this.taskTotal.max == 0)) {
            boolean changed = this.currentProgress != value;
            this.currentProgress = value;
            if (changed) {
                // For example 30 of a total max of 200 gives 15%, which is not a multiple of 10
                // and skips the redraw, while 40 gives 20% and redraws.
                this.percentDone = (this.currentProgress * 100) / ((int) this.taskTotal.max);
                // only refresh the title on whole multiples of the progress step
                if (this.progressStep == 1 || this.percentDone % this.progressStep == 0) {
                    animate = true;
                }
            }
        }
        if (animate || str != null || index != -1) {
            // At 100% the title is replaced by the progress title with no counters.
            if (this.percentDone == 100) {
                this.screen.setTitle(this.progressTitle);
                return;
            }
            titleText = null;
            if (str != null) {
                titleText = str;
                this.lastTitle = str;
            } else {
                // With no new text the last one is reused, so counters are appended to the latest
                // message.
                titleText = this.lastTitle;
            }
            if (this.currentTask != null) {
                // With a title of T, current index 2, task max 5 and 40% done, this and the next
                // step produce T[2/5] [40%].
                titleText = new StringBuffer().append(titleText).append("[").append(this.currentIndex).append("/").append(this.currentTask.max).append("] ").toString();
            }
            if (this.percentDone != -1) {
                titleText = new StringBuffer().append(titleText).append("[").append(this.percentDone).append("%]").toString();
            }
            this.screen.setTitle(titleText);
        }
    }

    public final int getCount() {
        return this.currentProgress;
    }

    /**
     * Passing null turns off percentages and shows the plain progress title.
     */
    public final void addListener(LongRange range) {
        this.taskTotal = range;
        if (range == null) {
            this.percentDone = -1;
            addItem(this.progressTitle, -1, -1);
        }
    }

    public final void removeListener(LongRange range) {
        this.currentTask = range;
    }

    /**
     * Restores the saved title and reports the message as an error under errorCode, whatever the
     * success flag says.
     */
    public final void putBoolean(String message, boolean success) {
        this.screen.setTitle(this.savedTitle);
        App.getInstance().registry.showError(this.errorCode, new Exception(message), null);
    }

    public final void refresh() {
        this.screen.setTitle(this.savedTitle);
        if (this.alertId != (short) -1) {
            App.getInstance().registry.coreAlertNavigate((Alert) Navigator.loadScreen(this.alertId), this.screen.getDisplayable(), this.screen.getFormName(), true);
        }
        // Navigates from errorCode to successCode only when autoClose is off and successCode is
        // set and differs from errorCode.
        if (!this.autoClose && this.successCode != (short) -1 && this.successCode != this.errorCode) {
            App.getInstance().registry.navigateTo(this.errorCode, this.successCode);
        }
    }

    public final void setTitleKey(short TITLE_KEY) {
        this.alertId = TITLE_KEY;
    }

    /**
     * State is reset before the worker starts so the first progress callbacks see no task, no
     * index and no percentage.
     */
    public final void openScreen(BackgroundTask2 command, String commandText, short storeId, short ticker, Object object, short hint, boolean validate, boolean reload) {
        this.autoClose = reload;
        this.currentIndex = -1;
        this.currentTask = null;
        this.percentDone = -1;
        this.errorCode = storeId;
        this.alertId = hint;
        this.successCode = ticker;
        this.screen.setTitle(Strings.store.get((short) 1083));
        this.lastTitle = Strings.store.get((short) 1080);
        if (command != null) {
            command.startWorker();
        }
    }

    public ScrollState() {
    }

    public ScrollState(Page screen) {
        this.screen = screen;
    }

    public final void attach(Page page) {
        this.screen = page;
        // Leaves savedTitle unchanged when the page already shows the progress title, so attaching
        // during a task keeps the page's earlier title.
        if (this.screen.getTitle() != null && !this.screen.getTitle().equals(Strings.store.get((short) 1083))) {
            this.savedTitle = this.screen.getTitle();
        }
    }
}
