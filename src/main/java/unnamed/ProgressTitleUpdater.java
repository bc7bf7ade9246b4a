/*
 * Shows task progress in a Page's title. setTotalCounter and setCurrentCounter supply ranges, and
 * updateTitle rebuilds the title from base text, an optional [count/max] and an optional
 * [percent%]. reset prepares the updater for a new task and starts it asynchronously. reportError
 * and showPending restore the title captured by setScreen and then route to error or alert
 * screens. screen must be set before updateTitle, reset, reportError, showPending or
 * setTotalCounter(null) is called.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

public final class ProgressTitleUpdater implements Base2 {
    public Page screen;
    public String originalTitle;
    private short alertKey = -1;
    private short errorId = -1;
    private short pendingId = -1;
    private int percentStep = 10;
    private LongRange currentCounter;
    private int currentCount;
    private LongRange totalCounter;
    private int progressValue;
    private int percent;
    private String baseTitle;
    private boolean suppressAlert = false;
    /**
     * Shown instead of progress once percent reaches 100, and when the total counter is cleared.
     */
    private String loadingTitle = Environment.resources.get((short) 1083);

    public final void clear() {
        screen = null;
        originalTitle = null;
        currentCounter = null;
        totalCounter = null;
        baseTitle = null;
    }

    public final void setSuspended(boolean suspended) {
    }

    /**
     * The count is stored even while the screen is hidden, so the next visible title shows the
     * latest value.
     */
    public final void updateTitle(String title, int progressValue, int currentCount) {
        if (currentCount != -1) {
            this.currentCount = currentCount;
        }
        if (!screen.isShown()) {
            return;
        }
        boolean updated = false;
        if (progressValue != -1) {
            if (totalCounter != null) {
                if (totalCounter.max != 0) {
                    if (this.progressValue != progressValue) {
                        updated = true;
                    }
                    this.progressValue = progressValue;
                    if (updated == true) {
                        // The multiplication is done in long to avoid int overflow. For example,
                        // 25 of 200 gives 12, which is not a multiple of 10, so the title is not
                        // refreshed; 40 of 200 gives 20, which refreshes it.
                        percent = (int) (((long) this.progressValue * 100) / totalCounter.max);
                        // Only refresh the title when the percentage hits a multiple of the step
                        if (percentStep != 1 && percent % percentStep != 0) {
                            updated = false;
                        }
                    }
                }
            }
        }
        if (updated == true || title != null || currentCount != -1) {
            // At 100 percent the base text and counters are dropped in favour of loadingTitle.
            if (percent == 100) {
                screen.setTitle(loadingTitle);
                return;
            }
            String text = null;
            if (title != null) {
                baseTitle = title;
                text = title;
            } else {
                text = baseTitle;
            }
            if (currentCounter != null) {
                text = text + "[" + this.currentCount + "/" + currentCounter.max + "] ";
            }
            if (percent != -1) {
                text = text + "[" + percent + "%]";
            }
            screen.setTitle(text);
        }
    }

    public final int getProgressValue() {
        return progressValue;
    }

    public final void setTotalCounter(LongRange totalCounter) {
        this.totalCounter = totalCounter;
        // Clearing the total removes the percent suffix and makes loadingTitle the new base title
        // through updateTitle.
        if (totalCounter == null) {
            percent = -1;
            updateTitle(loadingTitle, -1, -1);
        }
    }

    public final void setCurrentCounter(LongRange currentCounter) {
        this.currentCounter = currentCounter;
    }

    public final void reportError(String errorMessage, boolean stop) {
        screen.setTitle(originalTitle);
        Exception e = new Exception(errorMessage);
        AppContext.get().navigation.showError(errorId, e, null);
    }

    public final void showPending() {
        screen.setTitle(originalTitle);
        if (alertKey != -1) {
            AppContext.get().navigation.navigateCoreAlert((Alert)NavigationController.findScreen(alertKey), screen.getDisplayable(), screen.getHelpText(), true);
        }
        // Navigates only when alerts are not suppressed, a pending id is set, and that id differs
        // from errorId.
        if (!suppressAlert && pendingId != -1 && pendingId != errorId) {
            AppContext.get().navigation.goTo(errorId, pendingId);
        }
    }

    public final void setAlertId(short alertKey) {
        this.alertKey = alertKey;
    }

    /**
     * Clears the counters and percent, stores the ids, shows the loading text, and sets a separate
     * resource string as the base title before starting the task.
     */
    public final void reset(Task2 task, String originalTitle, short errorId, short pendingId, Object screenID, short alertKey, boolean needsHelp, boolean suppressAlert) {
        this.suppressAlert = suppressAlert;
        this.currentCount = -1;
        this.currentCounter = null;
        this.percent = -1;
        this.errorId = errorId;
        this.alertKey = alertKey;
        this.pendingId = pendingId;
        this.screen.setTitle(Environment.resources.get((short) 1083));
        this.baseTitle = Environment.resources.get((short) 1080);
        if (task != null) {
            task.startAsync();
        }
    }

    public ProgressTitleUpdater() {
    }

    public ProgressTitleUpdater(Page screen) {
        this.screen = screen;
    }

    public final void setScreen(Page screen) {
        this.screen = screen;
        // originalTitle is kept unchanged when the screen has no title or still shows the loading
        // text, so it is not overwritten by progress text.
        if (this.screen.getTitle() != null && !this.screen.getTitle().equals(Environment.resources.get((short) 1083))) {
            this.originalTitle = this.screen.getTitle();
        }
    }
}
