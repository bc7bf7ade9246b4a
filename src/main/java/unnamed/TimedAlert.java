package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
* ImAlert extended class, implementing a timed message for feedback to the user.
*/
public final class TimedAlert extends ImAlert {
	/** The alert timeout, in ms */
	public int timeoutMillis;
	private Image icon;
	private short messageKey;

	/**
	* Class constructor.
	* @param screenId the associated form id
	* @param titleKey the title string id
	* @param textKey the message string id
	* @param imageId an optional alert icon
	* @param alertType the alert type (INFO, ALARM, CONFIRMATION, ERROR, WARNING)
	* @param timeoutMillis the alert timeout, in ms
	*/
	public TimedAlert(final short screenId, short titleKey, short textKey, short imageId, AlertType alertType, final int timeoutMillis) {
		super(screenId, App.store.getString(titleKey), App.store.getString(textKey), null, alertType);
		// -1 means no icon. A failing setImage is ignored and the alert shows without an icon.
		if (imageId != -1) {
			icon = ImageLoader.getCachedImage(imageId);
			try {
				super.setImage(icon);
			} catch (Exception e) {
			}
		}
		this.timeoutMillis = timeoutMillis;
		super.setTimeout(this.timeoutMillis);
		messageKey = textKey;
	}

	/**
	* Displays the alert.
	* @param message the alert text
	* @param prefix TRUE if the text should be prefixed with the default message; FALSE if the text should be retained
	* @param icon an optional alert icon
	* @param blocking TRUE if this alert must block interaction; FALSE if the alert is non-blocking
	* @param next the next form id, or -1
	* @param prev the displayable to return to when next is -1
	* @param sound TRUE if the alert sound should be played; FALSE if not
	* @param vibrate TRUE if the device vibrator should be enabled; FALSE if the device vibrator should not be enabled
	* @param light TRUE if the device backlight should flash; FALSE if not
	*/
	public final void showMessage(String message, boolean prefix, Image icon, boolean blocking, short next, Displayable prev, boolean sound, boolean vibrate, boolean light) {
		try {
			// A null icon argument falls back to the icon given at construction.
			if (icon == null && this.icon != null) {
				super.setImage(this.icon);
			} else {
				super.setImage(icon);
			}
		} catch (Exception e) {
		}
		Displayable titleObject;
		// Target screen order: next when given, else prev, else the current screen. If none
		// resolves, the default screen is used.
		if (next == -1) {
			if (prev == null) {
				titleObject = MainMidlet.getInstance().registry.getCurrent();
			} else {
				titleObject = prev;
			}
		} else {
			titleObject = Navigator.loadScreen(next).getDisplayable();
		}
		if (titleObject == null) {
			titleObject = Navigator.loadScreen(MainMidlet.getInstance().registry.defaultScreenId).getDisplayable();
		}
		if (blocking == true) {
			// Blocking alerts never time out. They stay attached to the target screen while the
			// caller waits on commandLock below.
			super.setTimeout(Alert.FOREVER);
			super.attachToScreen(titleObject);
		} else {
			// The thread below returns after timeoutMillis: the host's own timer, which dismisses
			// whichever alert is shown when it ends, would take down the next popup.
			super.setTimeout(Alert.FOREVER);
			super.detach();
		}
		// With a message key, prefix appends message to the stored text: stored "Saved " plus "x"
		// gives "Saved x". A null message shows only the stored text.
		if (messageKey != -1) {
			if (message != null) {
				if (prefix) {
					super.setString(App.store.getString(messageKey) + message);
				} else {
					super.setString(message);
				}
			} else {
				super.setString(App.store.getString(messageKey));
			}
		} else {
			super.setString(message);
		}
		if (blocking == true) {
			// Blocking alerts use CONFIRMATION feedback and timed ones use INFO.
			playFeedback(AlertType.CONFIRMATION, sound, vibrate, light);
		} else {
			playFeedback(AlertType.INFO, sound, vibrate, light);
		}
		MainMidlet.getInstance().registry.coreAlertNavigate(this, titleObject, null, false);
		if (blocking == true) {
			BackgroundTask2.waitOn(super.commandLock);
		} else {
			try {
				// The non-blocking path holds the calling thread for timeoutMillis, then returns
				// to the target screen. Interruption or navigation errors are ignored.
				Thread.sleep(timeoutMillis);
				MainMidlet.getInstance().registry.coreNavigate(Navigator.resolveDisplayable(titleObject), null, false);
			} catch (Exception e) {
				/* ignore */
			} catch (Throwable e) {
				throw e;
			}
		}
	}
}
