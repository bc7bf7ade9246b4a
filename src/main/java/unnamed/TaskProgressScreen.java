/*
 * Shows the progress of a BackgroundTask2 as a modal form with a status icon, a status text, an
 * optional main gauge and, when built with secondary set, a second label, value and gauge group.
 * openScreen resets the per-run state, sets up the gauge from the task's listener and starts the
 * worker. addItem or updateStatus then update the text and gauge while the task runs. putBoolean
 * shows the outcome with Cancel, or with Back and Retry, and onCommand turns those commands into
 * navigation or a BackgroundTask2.notifyOn call. refresh decides where to go next through the
 * registry and stores the screen that createDisplayable returns.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final public class TaskProgressScreen extends FormPage implements StateHolder {

  /**
   * Set by openScreen or attachTask. showGauge, refresh, putBoolean and the Retry command read its
   * listener, pending, running and paused flags.
   */
  private BackgroundTask2 task;
  private StringItem statusItem;
  private ImageItem iconItem;
  /**
   * Created in the constructor but appended to the form only when a task listener exists and the
   * gauge is enabled or on demand.
   */
  private ClearableGauge progressGauge;
  private StringItem labelItem;
  private StringItem valueItem;
  /**
   * This item and the other secondary items exist only when the screen is built with secondary
   * true. setSecondaryVisible, setLabel, setValue, setProgressValue and setProgressMax need them.
   */
  private ClearableGauge subGauge;
  private ImageItem subIconItem;
  private boolean secondary = false;
  /**
   * -1 means refresh navigates without an alert.
   */
  private short titleKey = -1;
  /**
   * Target screen index for refresh. -1 selects the branch that stays on, or returns to, this
   * screen.
   */
  public short recordIndex = -1;
  public short sourceIndex = -1;
  private Item attachedItem;
  private boolean gaugeEnabled = true;
  /**
   * Set by openScreen. Either this flag or gaugeEnabled lets the main gauge be shown and updated.
   */
  private boolean gaugeOnDemand = false;
  /**
   * The last non-null text passed to addItem, reused when a later call passes null text.
   */
  private String statusBase;
  /**
   * -1 until addItem receives a count other than -1.
   */
  private int currentCount = -1;
  /**
   * Stored by removeListener and handed to the task by putBoolean on failure. While non-null,
   * addItem appends a count suffix.
   */
  private LongRange listener;
  private Image imageStart = ImageLoader.getCachedImage((short) 1122);
  private Image imageFinish = ImageLoader.getCachedImage((short) 1123);
  private Image imageBusy = ImageLoader.getCachedImage((short) 1081);
  /**
   * Set by attachTask and used by showPrevious.
   */
  private Displayable returnScreen;
  /**
   * Returned by createDisplayable. refresh sets it, and openScreen and putBoolean clear it.
   */
  private Displayable nextScreen;
  private boolean cancelable;

  /**
   * Screen to show once the operation is over
   * 
   * @return Displayable
   */
  final public Displayable createDisplayable() {

    return this.nextScreen;
  }

  public final boolean isModal() {
    return true;
  }

  /**
   * The form starts with only the icon and the status text. The main gauge is appended later by
   * openScreen, addListener or showGauge.
   */
  public TaskProgressScreen(short kind, boolean secondary) {
    super(kind);
    this.secondary = secondary;
    EditableForm form = this.newView((short) 1079);
    this.statusItem = new StringItem(null, null);
    this.iconItem = new ImageItem(null, null, ImageItem.LAYOUT_DEFAULT, null);
    this.progressGauge = new ClearableGauge(null, false, 1, 0);
    this.iconItem.setImage(this.imageBusy);
    form.append(this.iconItem);
    form.append(this.statusItem);
    this.defaultView = form;
    this.useCommandMenu = false;
    super.show(true);
    super.enabled = false;
    this.showCommands = false;
    this.showNavigation = false;
    this.focusable = false;
    if (this.secondary) {
      this.labelItem = new StringItem(null, null);
      this.valueItem = new StringItem(null, null);
      this.subGauge = new ClearableGauge(null, false, 1, 0);
      this.subIconItem = new ImageItem(null, null, ImageItem.LAYOUT_NEWLINE_BEFORE, null);
      this.subIconItem.setImage(ImageLoader.getCachedImage((short) 1082));
    }
  }

  public final void release() {
    this.statusItem = null;
    this.progressGauge = null;
    this.iconItem = null;
    this.statusBase = null;
    this.imageStart = null;
    this.imageFinish = null;
    this.imageBusy = null;
    if (this.subGauge != null) {
      this.subGauge.dispose();
    }
    this.labelItem = null;
    this.valueItem = null;
    this.subGauge = null;
    this.subIconItem = null;
    super.release();
  }

  final public short getKind() {
    return super.id;
  }

  /**
   * Appends the gauge at most once, starting at 0. The maximum is taken from the task's listener
   * only when it is above 1, so a maximum of 0 or 1 keeps the gauge's current maximum.
   */
  private void showGauge() {
    if ((this.task != null) && (this.task.listener != null) && !containsItem(this.progressGauge)) {
      if (this.gaugeEnabled || this.gaugeOnDemand) {
        getCurrentView().append(this.progressGauge);
        this.progressGauge.setValue(0);
      }
    }
    if ((this.task != null) && (this.task.listener != null) && (this.task.listener.max > 1)) {
      this.progressGauge.setMaxValue((int) this.task.listener.max);
    }
  }

  /**
   * Example: text "Copy", count 3 and a stored listener with max 10 set the status to "Copy[3/10]
   * ". With null text and count -1 the status text is left alone.
   */
  public final void addItem(String text, int progress, int count) {
    this.showGauge();
    if ((text != null) || (count != -1)) {
      if (count != -1) {
        this.currentCount = count;
      }
      String status;
      if (text != null) {
        status = text;
        this.statusBase = status;
      } else {
        status = this.statusBase;
      }
      if (this.listener != null) {
        status += "[" + this.currentCount + "/" + this.listener.max + "] ";
      }
      // The item is updated only when the text differs from what it already shows.
      if (!status.equals(this.statusItem.getText())) {
        this.statusItem.setText(status);
      }
    }
    // A progress value of exactly 1 is never written to the gauge.
    if ((this.gaugeEnabled || this.gaugeOnDemand) && (progress != 1)) {
      this.progressGauge.setValue(progress);
    }
  }

  public final void setTitleKey(short codeKey) {
    this.titleKey = codeKey;
  }

  /**
   * Returns the main gauge value, not currentCount.
   */
  public final int getCount() {
    return this.progressGauge.getValue();
  }

  public final void removeListener(LongRange nListener) {
    this.listener = nListener;
  }

  /**
   * Retry is removed first, so after this call it is present at most once, and only when isBusy is
   * true.
   */
  public final void setBusy(boolean isBusy) {
    this.removeCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    if (isBusy) {
      this.addCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    }
  }

  /**
   * A null listener removes the gauge. Otherwise the gauge is appended if it is absent and reset
   * to 0, with a listener max of 0 mapped to a gauge max of 1.
   */
  public final void addListener(LongRange nListener) {
    if (nListener == null) {
      if (super.getCurrentView().findItem(this.progressGauge) != null) {
        getCurrentView().removeItem(this.progressGauge);
      }
    } else {
      if (this.gaugeEnabled || this.gaugeOnDemand) {
        if (super.getCurrentView().findItem(this.progressGauge) == null) {
          getCurrentView().append(this.progressGauge);
        }
        if (nListener.max == 0) {
          this.progressGauge.setMaxValue(1);
        } else {
          this.progressGauge.setMaxValue((int) nListener.max);
        }
        this.progressGauge.setValue(0);
      }
    }
  }

  /**
   * A true status leaves only Cancel. A false status leaves Back and Retry and passes the stored
   * listener to the task, which must then be non-null.
   */
  public final void putBoolean(String nText, boolean nStatus) {
    this.nextScreen = null;
    this.iconItem.setImage(this.imageFinish);
    this.statusItem.setText(nText);
    this.removeCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    this.removeCommand2(MainMidlet.getInstance().session.getCancelCommand(), true);
    this.removeCommand2(MainMidlet.getInstance().session.getBackCommand(), true);
    if (nStatus) {
      this.addCommand2(MainMidlet.getInstance().session.getCancelCommand(), true);
    } else {
      this.addCommand2(MainMidlet.getInstance().session.getBackCommand(), true);
      this.addCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
      this.task.setListener(this.listener);
    }
  }

  /**
   * With a target index, it navigates from this screen to that index, using an alert when titleKey
   * is set and the task is neither pending nor running, and passes attachedItem when one is
   * present. Without a target, a cancelable screen loads and shows the screen for recordIndex.
   * Otherwise it adds Cancel, shows a localized message and navigates to itself with nextScreen
   * cleared.
   */
  public final void refresh() {
    if (this.recordIndex == -1) {
      this.iconItem.setImage(this.imageStart);
    }
    this.removeCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    this.removeCommand2(MainMidlet.getInstance().session.getCancelCommand(), true);
    this.removeCommand2(MainMidlet.getInstance().session.getBackCommand(), true);
    if (this.recordIndex != -1) {
      if ((this.titleKey != -1) && ((this.task == null) || (!this.task.pending && !this.task.running))) {
        if (this.attachedItem == null) {
          MainMidlet.getInstance().registry.navigateAlertTo(super.id, this.titleKey, this.recordIndex);
        } else {
          MainMidlet.getInstance().registry.navigateAlertWithItem(super.id, this.titleKey, this.recordIndex, this.attachedItem);
        }
      } else {
        if (this.attachedItem == null) {
          MainMidlet.getInstance().registry.navigateTo(super.id, this.recordIndex);
        } else {
          MainMidlet.getInstance().registry.navigateToWithItem(super.id, this.recordIndex, this.attachedItem);
        }
      }
      this.nextScreen = Navigator.loadScreen(this.recordIndex).getDisplayable();
    } else {
      if (this.cancelable) {
        this.nextScreen = Navigator.loadScreen(this.recordIndex).getDisplayable();
        MainMidlet.getInstance().registry.coreNavigate(this.nextScreen, null, false);
      } else {
        this.addCommand2(MainMidlet.getInstance().session.getCancelCommand(), true);
        this.statusItem.setText(App.store.getString((short) 1084));
        if ((this.titleKey != -1) && ((this.task == null) || (!this.task.pending && !this.task.running))) {
          MainMidlet.getInstance().registry.navigateAlertTo(super.id, this.titleKey, super.id);
        } else {
          MainMidlet.getInstance().registry.navigateTo(super.id, super.id);
        }
        this.nextScreen = null;
      }
    }
  }

  /**
   * All per-run fields are reset before the task is touched, and the worker starts last, so its
   * first updates find the status, icon and gauge already reset. nKind becomes recordIndex and
   * nNextIndex becomes sourceIndex.
   */
  public final void openScreen(BackgroundTask2 nTask, String nDesc, short nNextIndex, short nKind, Object nItem, short nKey, boolean onDemand, boolean nCancelable) {
    this.nextScreen = null;
    this.currentCount = -1;
    this.listener = null;
    this.attachedItem = (Item) nItem;
    this.titleKey = nKey;
    this.recordIndex = nKind;
    this.sourceIndex = nNextIndex;
    this.gaugeOnDemand = onDemand;
    this.cancelable = nCancelable;
    if (nDesc != null) {
      this.setTitle(nDesc);
    } else {
      this.setTitle(App.store.getString((short) 1079));
    }
    this.task = nTask;
    this.statusBase = App.store.getString((short) 1080);
    this.iconItem.setImage(this.imageBusy);
    this.statusItem.setText(this.statusBase);
    this.removeCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    this.removeCommand2(MainMidlet.getInstance().session.getCancelCommand(), true);
    this.removeCommand2(MainMidlet.getInstance().session.getBackCommand(), true);
    if (nTask != null) {
      if (nTask.paused) {
        this.addCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
      }
      // Clearing the pending flag may throw. The exception is ignored and the screen still opens.
      try {
        nTask.setPending(false);
      } catch (Exception ex) {
      }
    }
    // The gauge is removed and re-added only when the new task has a listener, so a task without
    // one leaves no gauge from a previous run.
    getCurrentView().removeItem(this.progressGauge);
    if ((nTask != null) && (nTask.listener != null)) {
      if (this.gaugeEnabled || this.gaugeOnDemand) {
        if (nTask.listener.max == 0) {
          getCurrentView().append(this.progressGauge);
          this.progressGauge.setMaxValue(1);
          this.progressGauge.setValue(0);
        } else {
          getCurrentView().append(this.progressGauge);
          this.progressGauge.setMaxValue((int) nTask.listener.max);
          this.progressGauge.setValue(0);
        }
      }
    }
    // A source index triggers hideCancel, which navigates from that index to this screen.
    if (nNextIndex != -1) {
      this.hideCancel();
    }
    if (nTask != null) {
      nTask.startWorker();
    }
  }

  /**
   * Navigates to this screen and forces gaugeEnabled to true. Retry is offered only when the task
   * is paused.
   */
  public final void attachTask(BackgroundTask2 nTask, Displayable nPrevious, boolean paused) {
    this.task = nTask;
    this.returnScreen = nPrevious;
    MainMidlet.getInstance().registry.coreNavigate(super.getDisplayable(), null, true);
    this.gaugeEnabled = true;
    this.removeCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    if (paused) {
      this.addCommand2(MainMidlet.getInstance().session.getRetryCommand(), true);
    }
  }

  public final void showPrevious() {
    if (this.returnScreen == null) {
      return;
    }
    MainMidlet.getInstance().registry.coreNavigate(this.returnScreen, null, true);
  }

  /**
   * Navigates from sourceIndex to this screen's id.
   */
  private void hideCancel() {
    MainMidlet.getInstance().registry.navigateTo(this.sourceIndex, super.id);
  }

  /**
   * The reverse of hideCancel: it navigates from this screen back to sourceIndex.
   */
  private void cancelOperation() {
    MainMidlet.getInstance().registry.navigateTo(super.id, this.sourceIndex);
  }

  /**
   * Each secondary item is appended only if it is absent, so repeated calls with true do not add
   * duplicates.
   */
  public final void setSecondaryVisible(boolean visible) {
    if (visible) {
      if (super.getCurrentView().findItem(this.subIconItem) == null) {
        getCurrentView().append(this.subIconItem);
      }
      if (super.getCurrentView().findItem(this.labelItem) == null) {
        getCurrentView().append(this.labelItem);
      }
      if (super.getCurrentView().findItem(this.valueItem) == null) {
        getCurrentView().append(this.valueItem);
      }
      if (super.getCurrentView().findItem(this.subGauge) == null) {
        getCurrentView().append(this.subGauge);
      }
    } else {
      getCurrentView().removeItem(this.subIconItem);
      getCurrentView().removeItem(this.labelItem);
      getCurrentView().removeItem(this.valueItem);
      getCurrentView().removeItem(this.subGauge);
    }
  }

  public final void setLabel(String label) {
    this.labelItem.setText(label);
  }

  public final void setValue(String value) {
    this.valueItem.setText(value);
  }

  /**
   * While the sub-gauge is indeterminate, the value is ignored and the gauge is reset instead.
   */
  public final void setProgressValue(int value) {
    if (!this.subGauge.indeterminate) {
      this.subGauge.setValue(value);
    } else {
      this.subGauge.reset();
    }
  }

  /**
   * A negative max switches the sub-gauge to indeterminate and keeps its previous maximum. A max
   * of 0 or more sets that maximum and leaves indeterminate mode.
   */
  public final void setProgressMax(int max) {
    if (max >= 0) {
      this.subGauge.setMaxValue(max);
      this.subGauge.setIndeterminate(false);
    } else {
      this.subGauge.setIndeterminate(true);
    }
  }

  /**
   * Handle screen commands
   * 
   * @param cmd Command
   * @param s
   */
  final public void onCommand(ActionCommand cmd, Displayable s) {
    // Cancel navigates back to sourceIndex. Back restores the busy icon and calls notifyOn. Retry
    // marks a paused task pending and then calls notifyOn, and any failure is shown through the
    // registry's showError for this screen.
    if (cmd == MainMidlet.getInstance().session.getCancelCommand()) {
      this.cancelOperation();
    } else if (cmd == MainMidlet.getInstance().session.getBackCommand()) {
      this.iconItem.setImage(this.imageBusy);
      BackgroundTask2.notifyOn(this);
    } else if (cmd == MainMidlet.getInstance().session.getRetryCommand()) {
      try {
        if ((this.task != null) && this.task.paused) {
          this.task.setPending(true);
        }
        BackgroundTask2.notifyOn(this);
      } catch (Exception ex) {
        MainMidlet.getInstance().registry.showError(super.id, ex, null);
      }
    }
  }

  /**
   * FileTransferSession's name for addItem.
   */
  public final void updateStatus(String text, int progress, int count) {
    addItem(text, progress, count);
  }

  /**
   * FileTransferSession's name for attachTask.
   */
  public final void attach(BackgroundTask2 nTask, Displayable nPrevious, boolean paused) {
    attachTask(nTask, nPrevious, paused);
  }
}
