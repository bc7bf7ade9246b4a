/*
 * Serializes screen changes for the application. The goTo, goToAlert, showError and showMessage
 * entry points first claim a single busy flag. Then they either switch the display at once or,
 * when the target is modal and visible or the source page is cancelable and busy, store the
 * request, set the inherited queue field to the history object and report it, so that doWork
 * replays the stored request later. Both paths set a ticker from the page's help text or a default
 * title, and fire the source page's entry callback before or after the switch according to
 * deferTicker. The busy flag is released once the display has changed.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;

/** Switches the current display between screens and alerts.
 *
 *  <p>{@link #awaitIdle()} / {@link #releaseIdle()} implement a simple busy lock
 *  so that only one navigation runs at a time.  The {@code deferTicker} field
 *  controls whether entry callbacks fire before or after the target screen is shown.
 */
public final class NavigationController extends Task2 {
	/**
	 * Created lazily by getHistory and dropped by resetHistory; when a navigation is queued it
	 * records the source page and becomes the inherited queue value.
	 */
	private ProgressTitleUpdater history;
	/**
	 * Request saved by setNavigation when a navigation must wait; doWork reads these four fields,
	 * and a null alertScreen there means a plain screen switch.
	 */
	private Page fromScreen;

	private Page toScreen;

	private Page alertScreen;
	
	private Item pendingItem;
	
	/**
	 * When true, the source page's entry callback fires after the target is displayed; when false,
	 * it fires before the target is entered or displayed.
	 */
	private boolean deferTicker = true;

	/**
	 * Monitor for busyToken and for the waiters in awaitIdle; markBusy stores this very object as
	 * the token.
	 */
	private Object lock = new Object();
	// non-null while a navigation is in progress
	private Object busyToken = null;
	
	/**
	 * One Ticker is shared by all screens this class decorates, so changing its string changes the
	 * text on every screen currently holding it.
	 */
	private Ticker ticker = new Ticker("");
	/**
	 * Fallback ticker text used when a page has no help text; null removes the ticker instead. It
	 * is set by showWithTitle and kept for later navigations.
	 */
	private String defaultTitle = null;

	/**
	 * Screen id that getQueue falls back to when an alert is current and its owner is unknown or
	 * is itself an alert.
	 */
	public short defaultScreenId = -1;
	
	/**
	 * Displayable last passed to showDisplayable, or the owner behind the last alert shown;
	 * getQueue uses it to look past an alert.
	 */
	private Displayable alertOwner = null;

	private void setNavigation(Page fromScreen, Page toScreen, Page alertScreen, Item item) {
		this.fromScreen = fromScreen;
		this.toScreen = toScreen;
		this.alertScreen = alertScreen;
		this.pendingItem = item;
	}
	
	/**
	 * Replays a request stored by navigate or navigateAlert in the same order as the immediate
	 * path, passing this task to the page callbacks. The finally releases the busy flag that the
	 * goTo method left held when it queued the request, even if a step throws.
	 */
	public final void doWork() throws Exception {
		try {
			super.setCallback((LongRange) null);
		
			if (this.toScreen.isFocused())
				this.toScreen.show(this);
							
			if (deferTicker == false && fromScreen != null && (fromScreen.isCancelable() || fromScreen.isDirty())) {
				fireEntered(fromScreen, this);
			}
			
			if (this.toScreen.isModal())
				enter(this.toScreen, this);
			
			if (deferTicker == true && fromScreen != null && (fromScreen.isCancelable() || fromScreen.isDirty())) {
				fireEntered(fromScreen, this);
			}
			
			// If the target has a next page, that page's displayable is shown with the target's
			// help text, and the pending item is appended only when there is no next page.
			if (this.alertScreen == null) {
				if (this.toScreen.getNext() == null) {
					navigateCore(this.toScreen.getDisplayable(), this.toScreen.getHelpText(), false);
					if (pendingItem != null) {
						((FormScreen2) toScreen.getDisplayable()).appendItem(pendingItem, AppContext.getInstance());
					}
				}
				else {
					navigateCore(this.toScreen.getNext().getDisplayable(), this.toScreen.getHelpText(), false);
				}
			}		
			else {
				navigateCoreAlert((Alert)alertScreen.getDisplayable(), toScreen.getDisplayable(), this.toScreen.getHelpText(), false);
				
				if (pendingItem != null) {
					((FormScreen2) toScreen.getDisplayable()).appendItem(pendingItem, AppContext.getInstance());
				}
			}
		} finally {
			releaseIdle();
		}
	}

	public NavigationController() {
		super((short) -1, null, false, null);
	}
	
	/**
	 * Returns at once when no navigation holds the flag; otherwise it blocks for a single
	 * notification from releaseIdle, and an interruption ends the wait silently.
	 */
	private void awaitIdle() {
		synchronized (lock) {
			try {
				if (busyToken == null)
					return;

				lock.wait();

			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Clears the flag and wakes all waiters; when nothing is held it only wakes waiters.
	 */
	private void releaseIdle() {
		synchronized (lock) {
			this.busyToken = null;
			lock.notifyAll();
		}
	}
	
	/**
	 * The wait releases the monitor while blocked and takes it back before markBusy runs, so no
	 * other caller entering here can claim the flag between the wait ending and the claim.
	 */
	private void beginNavigation(String method, boolean pauseReader) {
		synchronized (lock) {
			awaitIdle();
			if (pauseReader)
				markBusy();
		}
	}
	
	private void markBusy() {
		synchronized (lock) {
			busyToken = lock;
		}
	}
	
	private final ProgressTitleUpdater getHistory() {
		if (this.history == null) {
			this.history = new ProgressTitleUpdater();
		}
		return this.history;
	}
	
	private static void setTicker2(Displayable d,Ticker ticker) {
		if (d instanceof Screen)
			((Screen) d).setTicker(ticker);
	}
	
	private final void showDisplayable(Displayable d) {
		this.alertOwner = d;
		Display.getDisplay(AppContext.getInstance()).setCurrent(d);
	}
	
	private final void showAlert(Alert a,Displayable owner) {
		this.alertOwner = owner;
		Display.getDisplay(AppContext.getInstance()).setCurrent(a, owner);
	}
	
	/**
	 * Returns true when the request was queued, and then the busy flag stays held for doWork to
	 * release. For example, a target that is modal and visible is stored, reported and answered
	 * with true; otherwise the switch happens now and false tells the caller to release the flag.
	 */
	private final boolean navigate(short fromScreen, short nextScreen,Item nextItem) {
		boolean queue = false;
    	Page from = findScreen(fromScreen);
    	Page to = findScreen(nextScreen);
    	try {
    		if ((to.isModal() && to.isVisible()) || (from.isCancelable() && from.isBusy()))
    			queue = true;
    		
    		if (queue) {
    			getHistory().setScreen(from);
    			this.queue   = getHistory();
    			setNavigation(from, to, null, nextItem);
    			report(null, fromScreen, nextScreen, null, (short) -1, false, queue);
    		}
    		else {
    			if (to.isFocused())
    				to.show(null);
    			
    			if (deferTicker == false && (from.isCancelable() || from.isDirty())) {
    				fireEntered(from, null);
    			}
    			
    			if (to.isModal())
    				enter(to, null);
    			
    			// navigateCore gets queue false because the caller already holds the busy flag;
    			// passing true would wait on that same flag.
    			if (to.getNext() == null) {
            		navigateCore(to.getDisplayable(), to.getHelpText(), false);
            		
            		if (nextItem != null) {
    					((FormScreen2) to.getDisplayable()).appendItem(nextItem, AppContext.getInstance());
    				}
            	}
            	else {
            		navigateCore(to.getNext().getDisplayable(), to.getHelpText(), false);
            	}
            	
            	if (deferTicker == true && (from.isCancelable() || from.isDirty())) {
    				fireEntered(from, null);
    			}
    		}  
    	} catch (Exception e) {
    		// Any failure during the switch is shown in the message alert with id 3, displayed
    		// over the source page.
    		MessageAlert alert = (MessageAlert) findScreen((short) 3);
    		alert.setString(e.getMessage());
    		navigateCoreAlert(alert, from.getDisplayable(), null, false);
    	}
    	
    	return queue;
    }
	
	/**
	 * Works like navigate, but the target is displayed behind the alert with the given id. A
	 * fromScreen of -1 means there is no source page: the entry callback is skipped, and on
	 * failure no error alert is shown.
	 */
	private final boolean navigateAlert(short fromScreen, short alertScreen, short nextScreen,Item nextItem) {
		boolean queue = false;
    	Page from = null;
    	if (fromScreen != -1)
    		from = findScreen(fromScreen);
    	
    	Page to = findScreen(nextScreen);
    	Page alert = findScreen(alertScreen);
    	try {
    		if ((to.isModal() && to.isVisible()) || (from != null && (from.isCancelable() && from.isBusy())))
    			queue = true;
    		
    		if (queue) {
    			getHistory().setScreen(from);
    			this.queue   = getHistory();
    			setNavigation(from, to, alert, nextItem);
    			report(null, fromScreen, nextScreen, null, (short) -1, false, queue);
    		}
    		else {
    			if (to.isFocused())
    				to.show(null);
    			
    			if (deferTicker == false && (from != null && (from.isCancelable() || from.isDirty()))) {
    				fireEntered(from, null);
    			}
    			
    			if (to.isModal())
    				enter(to, null);
    			
    			navigateCoreAlert((Alert)alert.getDisplayable(), to.getDisplayable(), to.getHelpText(), false);	
    			
    			if (deferTicker == true && (from != null && (from.isCancelable() || from.isDirty()))) {
    				fireEntered(from, null);
    			}

            	if (nextItem != null) {
					((FormScreen2) to.getDisplayable()).appendItem(nextItem, AppContext.getInstance());
				}
    		}  
    	} catch (Exception e) {
    		MessageAlert errorAlert = (MessageAlert) findScreen((short) 3);
    		errorAlert.setString(e.getMessage());
    		if (fromScreen != -1) {
    			Page f = findScreen(fromScreen);
    			// Errors raised while displaying the error alert are swallowed.
    			try {    				
    				navigateCoreAlert(errorAlert, f.getDisplayable(), f.getHelpText(), false);
    			} catch (Exception e2) {}
    		}
    	}
    	
    	return queue;
	}

	/**
	 * Calls the navigator's entry callback for the page's command id only when the page is enabled
	 * and either the stored preference is false or the page is dirty.
	 */
	private static void fireEntered(Page from,Task2 event) throws Exception {		
		if (from.isEnabled()) {
			boolean onStartup = Prefs.settings.getBoolean(Prefs.key,new Boolean(Prefs.defaultFlag));
			
			if (onStartup == false || from.isDirty()) {
				AppContext.getInstance().navigator.fireEntered(from.getCommandId(),event);
			}
		}
	}

	private static void enter(Page to,Task2 t) throws Exception {		
		to.update(t);
	}
	
	/**
	 * Clears and discards the history so the next queued navigation starts with a fresh object
	 * from getHistory.
	 */
	public final void resetHistory() {
		if (this.history != null)
			this.history.clear();
		
		history = null;
	}

	public final void showWithTitle(String title,Displayable next) {
		this.defaultTitle = title;
		if (next != null && next instanceof Page) {
			showScreen((Page) next);
		}
	}
	
	/**
	 * Priority is the page's help text, then defaultTitle, then no ticker; only Screen
	 * displayables receive a ticker.
	 */
	public final void showScreen(Page s) {
		String helpText = s.getHelpText();

		if (helpText == null) {
			if (this.defaultTitle == null)
				setTicker2(s.getDisplayable(),null);
			else {
				this.ticker.setString(defaultTitle);
				setTicker2(s.getDisplayable(),this.ticker);
			}
		}
		else {
			this.ticker.setString(helpText);
			setTicker2(s.getDisplayable(),this.ticker);
		}
	}

	/**
	 * When an alert is current, it is replaced by its recorded owner, or by the default screen's
	 * displayable when there is no owner or the owner is also an alert. A ContainerForm or Page is
	 * then unwrapped to its inner displayable when it has one. For example, an alert shown by
	 * showAlert over form F yields F.
	 */
	public final Displayable getQueue() {

		Displayable current = null;
		
		Display d = Display.getDisplay(AppContext.getInstance());		
		current = d.getCurrent();
		
		if (current instanceof Alert) {
			if (this.alertOwner != null) {
				if (this.alertOwner instanceof Alert) {
					current = findScreen(defaultScreenId).getDisplayable();
				}
				else {
					current = this.alertOwner;
				}
			}
			else {
				current = findScreen(defaultScreenId).getDisplayable();
			}
		}
		Page from = null;
		if (current instanceof ContainerForm) {
			from = ((ContainerForm) current).owner;
		}
		else if (current instanceof Page) {
				from = (Page) current;
			}
		if (from != null) {
			Displayable inner = from.getDisplayableOrNull();
			if (inner != null)
				current = inner;
		}
		
		return current;
	}

	/**
	 * Applies the same unwrapping as the end of getQueue to any displayable; anything else is
	 * returned unchanged.
	 */
	public static Displayable unwrapDisplayable(Displayable d) {
		Page from = null;
		if (d instanceof ContainerForm) {
			from = ((ContainerForm) d).owner;
		}
		else if (d instanceof Page) {
				from = (Page) d;
			}
		if (from != null) {
			Displayable inner = from.getDisplayableOrNull();
			if (inner != null)
				d = inner;
		}
		
		return d;
	}
	public static Page getScreen(short s) {
		return AppContext.getInstance().navigator.screenAt(s);
	}
	public static Page findScreen(short s) {
		return AppContext.getInstance().navigator.findScreen(s);
	}

	/**
	 * Claims the busy flag and releases it here only when navigate ran at once; a queued request
	 * keeps the flag until doWork finishes.
	 */
	public final void goTo(short fromScreen, short nextScreen) {
		beginNavigation("runNavigation", true);
		      if (!navigate(fromScreen, nextScreen, null))
		      	    releaseIdle();
	}
	public final void goToWithItem(short fromScreen, short nextScreen,Item item) {
		beginNavigation("runNavigation", true);
		      if (!navigate(fromScreen, nextScreen, item))
		      	    releaseIdle();
	}
	
	public final void goToAlert(short fromScreen, short alertScreen, short nextScreen) {
		beginNavigation("runAlertNavigation", true);
		      if (!navigateAlert(fromScreen, alertScreen, nextScreen, null))
		      	    releaseIdle();
	}
	
	public final void goToAlertWithItem(short fromScreen, short alertScreen, short nextScreen,Item item) {
		beginNavigation("runAlertNavigation", true);	
		if (!navigateAlert(fromScreen, alertScreen, nextScreen, item))
			releaseIdle();
	}

	/**
	 * The text is resource string 1067, then ":" and the exception message, then ":" and more,
	 * each added only when non-null. For example, an exception with message "x" and a null more
	 * gives the resource text plus ":x". After the alert, the display returns to the same screen.
	 */
	public final void showError(short fromScreen,Exception e, String more) {
		Alert a = (MessageAlert)findScreen((short) 3);
		String text = Environment.resources.getString((short) 1067);
		if (e != null)
			text += ":" + e.getMessage();

		if (more != null)
			text += ":" + more;
		
		a.setString(text);
		goToAlert(fromScreen,(short) 3, fromScreen);
	}

	/**
	 * Builds the same text as showError, but the alert is followed by toScreen instead of the
	 * source screen.
	 */
	public final void showErrorAlert(short fromScreen,short toScreen,Exception e, String more) {
		Alert a = (MessageAlert)findScreen((short) 3);
		String text = Environment.resources.getString((short) 1067);
		if (e != null)
			text += ":" + e.getMessage();
		if (more != null)
			text += ":" + more;
		
		a.setString(text);
		goToAlert(fromScreen,(short) 3, toScreen);
	}
	
	/**
	 * Uses the alert with id 4, returns to fromScreen and appends nextItem to that screen's form.
	 */
	public final void showMessage(short fromScreen,String message,Item nextItem) {
		MessageAlert alert = (MessageAlert)findScreen((short) 4);
		alert.setString(message);
		goToAlertWithItem(fromScreen,(short) 4, fromScreen,nextItem);
	}

	/**
	 * With queue true it takes and releases the busy flag itself; callers that already hold it
	 * must pass false.
	 */
	public final void navigateCore(Displayable d, String helpText,boolean queue) {
		if (queue)
			beginNavigation("coreNavigate", true);

		if (helpText == null) {
			if (this.defaultTitle == null)
				setTicker2(d, null);
			else {
				ticker.setString(this.defaultTitle);
				setTicker2(d, ticker);
			}
		}
		else {
			this.ticker.setString(helpText);
			setTicker2(d, ticker);
		}

		showDisplayable(d);

		if (queue)
			releaseIdle();
	}

	public final void navigateCoreAlert(Alert a,Displayable from,String helpText,boolean queue) {
		if (queue)
			beginNavigation("coreAlertNavigate", true);

		if (helpText == null) {
			if (this.defaultTitle == null)
				setTicker2(from, null);
			else {
				ticker.setString(this.defaultTitle);
				setTicker2(from, ticker);
			}
		}
		else {
			this.ticker.setString(helpText);
			setTicker2(from, ticker);
		}

		showAlert(a, from);

		// Holding the flag for the alert's timeout keeps other navigations from replacing the
		// alert before it expires; a FOREVER alert releases the flag at once.
		if (queue) {
			try {
				long timeout = a.getTimeout();
				if (timeout != Alert.FOREVER) {
					Thread.sleep(timeout);
				}
			}
		    catch (Exception e) {}
			releaseIdle();
		}
	}
	
	/**
	 * Posts through the given notifier while holding the flag. On failure the flag is released
	 * before showError, because showError goes through goToAlert, which would otherwise wait on
	 * the flag this method still holds.
	 */
	public final void runBackgroundAlert(Task2 from,short alertId,Displayable next,AlertNotifier alert,String text,boolean cancellable,Image image,boolean permanent,boolean error,boolean warn, boolean info) {
		
		try {
			beginNavigation("backgroundProcessAlertNotify", true);
			alert.post(text, cancellable, image, permanent, alertId, next, error, warn, info);
			        	    
			releaseIdle();
        } catch (Exception e) {
        	e.printStackTrace();
        	releaseIdle();	
        	showError(alertId, e, null);
        }
	}
	
	public final void showBackgroundAlert(Task2 from,short alertId,Displayable next,String text,boolean permanent,boolean progress,boolean warn,boolean info) {
		// Uses the notifier registered as screen 19, with no image, and makes the alert
		// cancellable only when info is false.
		runBackgroundAlert(from,alertId,next,(AlertNotifier)  findScreen((short) 19),text,!info,null,true,permanent,progress,warn);
	}
	
}
