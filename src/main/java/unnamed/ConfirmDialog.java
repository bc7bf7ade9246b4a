/*
 * Shows a yes/no prompt and blocks the calling thread until the user answers. show builds the
 * message from a string id plus an optional suffix, navigates to the dialog and waits on lock. The
 * command listener then records the answer in confirmed, notifies lock and navigates back to the
 * screen that show chose.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog extends InfoScreen
{
    /**
     * Any command other than the session's OK command counts as a refusal. confirmed is written
     * before notifyOn, so the woken show call reads the new value.
     */
    private UiEventListener listener4 = new UiEventListener()
    {
        private final ConfirmDialog dialog = ConfirmDialog.this;

        public final void onAction(final ActionCommand sourceCommand, final Displayable sourceScreen)
        {
            if (sourceCommand == MainMidlet.getInstance().session.getOkCommand())
            {
                ConfirmDialog.setConfirmed(this.dialog, true);
                BackgroundTask2.notifyOn(ConfirmDialog.getLock(this.dialog));
            }
            else
            {
                ConfirmDialog.setConfirmed(this.dialog, false);
                BackgroundTask2.notifyOn(ConfirmDialog.getLock(this.dialog));
            }

            final Displayable nextScreen = Navigator.resolveDisplayable(ConfirmDialog.getReturnScreen(this.dialog));
            MainMidlet.getInstance().registry.coreNavigate(nextScreen, null, false);
        }

    };
    private Displayable returnScreen;
    private boolean confirmed;
    /**
     * Monitor shared by show and the listener; release sets it to null, so show must not be called
     * after release.
     */
    private Object lock = new Object();
    private short messageId;

    public ConfirmDialog(final short id, final short parentId, final short messageId)
    {
        super(id, parentId);
        this.messageId = messageId;
    }

    public final void release()
    {
        this.lock = null;
        super.release();
    }

    // Shows the dialog and blocks the calling thread until a command is chosen.
    public final boolean show(final String suffix, final short screenId, final Displayable screen, final boolean sound, final boolean vibrate, final boolean light) throws Exception
    {
        // screenId -1 means return to the given screen, or to the currently displayed one when
        // screen is null; any other id loads that screen and returns there.
        final Displayable returnScreen = (screenId == -1) ? ((screen == null) ? MainMidlet.getInstance().registry.getCurrentDisplayable() : screen) : Navigator.loadScreen(screenId).getDisplayable();
        this.returnScreen = returnScreen;
        if (suffix != null)
        {
            super.setAction(App.store.getString(this.messageId) + suffix, this.listener4);
        }
        else
        {
            super.setAction(App.store.getString(this.messageId), this.listener4);
        }

        super.activate((BackgroundTask2) null);
        ImAlert.playFeedback(AlertType.CONFIRMATION, sound, vibrate, light);
        MainMidlet.getInstance().registry.coreNavigate(super.getDisplayable(), null, false);
        // Navigation happens before the wait so the dialog is on screen; this call then blocks
        // until onAction notifies lock.
        BackgroundTask2.waitOn(lock);
        return confirmed;
    }

    public static boolean setConfirmed(final ConfirmDialog dialog, final boolean value)
    {
        return (dialog.confirmed = value);
    }

    public static Object getLock(final ConfirmDialog dialog)
    {
        return dialog.lock;
    }

    public static Displayable getReturnScreen(final ConfirmDialog dialog)
    {
        return dialog.returnScreen;
    }
}
