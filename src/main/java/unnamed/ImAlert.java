/*
 * An LCDUI Alert that also acts as a Page, so the registry and Navigator can handle it like a
 * screen. The constructors take either literal text and an image, or resource ids that are looked
 * up in App.store and ImageLoader. attachToScreen records the screen to go back to, adds the
 * session's OK command and registers the alert as its own listener. commandAction then notifies
 * commandLock and makes the recorded screen current. detach undoes attachToScreen, and most Page
 * methods are empty or return fixed answers.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ImAlert extends Alert implements Page, CommandListener
{
  /**
   * The id reported by getScreenId and getId, and passed as the source screen to showAlertScreen.
   */
  private short screenId;

  /**
   * Set by attachToScreen and cleared by detach. commandAction resolves it through Navigator to
   * pick the screen to show.
   */
  private Displayable returnScreen;

  /**
   * The monitor passed to BackgroundTask2.notifyOn whenever a command reaches this alert.
   */
  public Object commandLock = new Object();

  public ImAlert(short screenId, String title, String text, Image image, AlertType type)
  {
    super(title, text, image, type);
    this.screenId = screenId;
  }

  /**
   * The title comes from the string table. The text is set only when it is non-null, and the image
   * only when imageId is not -1, so -1 means no image.
   */
  public ImAlert(short screenId, short titleId, String text, short imageId, AlertType type)
  {
    super(App.store.getString(titleId));
    this.screenId = screenId;
    if (text != null) {
      super.setString(text);
    }
    super.setType(type);
    if (imageId != -1)
      super.setImage(ImageLoader.getCachedImage(imageId));
  }

  /**
   * badgeId is resolved to text here and then handled by the String overload.
   */
  public ImAlert(short screenId, short titleId, short badgeId, short imageId, AlertType type, int timeout)
  {
    this(screenId, titleId, App.store.getString(badgeId), imageId, type, timeout);
  }

  /**
   * The timeout is applied after the other constructor has set the title, text, type and image.
   */
  public ImAlert(short screenId, short titleId, String badgeId, short imageId, AlertType type, int timeout) {
    this(screenId, titleId, badgeId, imageId, type);
    super.setTimeout(timeout);
  }

  public final void enter(BackgroundTask2 task)
    throws Exception
  {
  }

  public final void activate(BackgroundTask2 task)
    throws Exception
  {
  }

  public final void leave()
    throws Exception
  {
  }

  public final Page next()
    throws Exception
  {
    return null;
  }

  /**
   * Passes nextScreenId and eventCode to the registry together with this alert's own screenId.
   */
  public final void showAlert(short nextScreenId, short eventCode)
  {
    MainMidlet.getInstance().registry.showAlertScreen(nextScreenId, this.screenId, eventCode);
  }

  public final void showAlertText(short nextScreenId, short eventCode, String text)
  {
    // The text is replaced before the alert is shown, so the new text is displayed.
    setString(text);
    showAlert(nextScreenId, eventCode);
  }

  public final void attachToScreen(Displayable returnScreen) {
    this.returnScreen = returnScreen;
    // The OK command is the session's shared instance, so detach removes the same object that was
    // added here.
    super.addCommand(MainMidlet.getInstance().session.getOkCommand());
    super.setCommandListener(this);
  }

  public final void detach() {
    this.returnScreen = null;
    removeCommand(MainMidlet.getInstance().session.getOkCommand());
    super.setCommandListener(null);
  }

  public final Displayable getDisplayable()
  {
    return this;
  }

  public final short getScreenId() {
    return this.screenId;
  }

  public final boolean isModal()
  {
    return false;
  }

  public final boolean isScrollable() {
    return false;
  }

  public final boolean isSelectable() {
    return false;
  }

  public final boolean isRepaintable() {
    return false;
  }

  public final boolean isTitleVisible() {
    return true;
  }

  public final boolean isTransient() {
    return false;
  }

  public final void addCommandItem(ActionCommand item, boolean show)
  {
  }

  public final void removeCommandItem(ActionCommand item, boolean show)
  {
  }

  /**
   * This override does nothing, so calls to setTitle leave the title set by the constructor
   * unchanged.
   */
  public final void setTitle(String title)
  {
  }

  public final String getTitle2()
  {
    return null;
  }

  public final Displayable getTopDisplayable()
  {
    return null;
  }

  public final boolean isBackable()
  {
    return false;
  }

  public final boolean isClosable()
  {
    return false;
  }

  // Page, under the names Navigator calls. Every flag of an alert is false but isTitleVisible, so
  // isTransient and isBackable above answer for the Page as well.
  public final short getId() {
    return getScreenId();
  }

  public final boolean needsEnter() {
    return isSelectable();
  }

  public final boolean isActivatable() {
    return isRepaintable();
  }

  public final boolean isVisible() {
    return isTitleVisible();
  }

  public final boolean isRetained() {
    return isModal();
  }

  public final boolean isReady() {
    return isScrollable();
  }

  public final boolean isLocked() {
    return isClosable();
  }

  public final void addCommand2(ActionCommand item, boolean show) {
    addCommandItem(item, show);
  }

  public final void removeCommand2(ActionCommand item, boolean show) {
    removeCommandItem(item, show);
  }

  public final String getFormName() {
    return getTitle2();
  }

  public void commandAction(Command cmd, Displayable displayable)
  {
    BackgroundTask2.notifyOn(this.commandLock);
    // The incoming displayable argument is overwritten. The screen that becomes current is the one
    // recorded by attachToScreen, not the alert.
    displayable = Navigator.resolveDisplayable(this.returnScreen);
    MainMidlet.getInstance().registry.setCurrent(displayable, null, true);
  }

  /**
   * Each of the three effects is chosen independently. The vibrate and backlight durations come
   * from AppEnvironment.maxPagableItems and AppEnvironment.defaultPageHeight.
   */
  public static void playFeedback(AlertType alertType, boolean playSound, boolean vibrate, boolean flashBacklight)
  {
    if (playSound) {
      alertType.playSound(MainMidlet.getInstance().display);
    }
    if (vibrate) {
      MainMidlet.getInstance().display.vibrate(AppEnvironment.maxPagableItems);
    }
    if (flashBacklight)
      MainMidlet.getInstance().display.flashBacklight(AppEnvironment.defaultPageHeight);
  }
}
