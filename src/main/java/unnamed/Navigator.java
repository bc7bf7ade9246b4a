/*
 * Moves the display between pages identified by short ids, which are loaded from the midlet's page
 * cache, and can lay alerts over them and set a shared ticker title. Each public navigation takes
 * a single lock, then runs one of two paths. In the immediate path, navigate or navigateAlert
 * enters, activates, shows and dispatches pages on the caller's thread, then returns false so the
 * caller releases the lock. In the deferred path, the pages are stored in fields, changeScreen is
 * called and true is returned; the lock stays held until execute releases it in its finally block.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;

public final class Navigator extends BackgroundTask2 {
	/**
	 * Created lazily by getHistory; before each deferred navigation the source page is attached to
	 * it and it becomes the callback. clearHistory resets it and drops it.
	 */
	private ScrollState history;

	/**
	 * Source, target and optional alert of a deferred navigation, stored by setNavigationState and
	 * read back by execute.
	 */
	private Page pendingScreen, screen, alertScreen;
	private Item pendingItem;

	/**
	 * When true, the source page is dispatched after the target is shown; when false, it is
	 * dispatched before the target is activated.
	 */
	private boolean navigateFirst = true;

	/**
	 * A null lockOwner means the lock is free; markLocked stores the lock object itself as a
	 * non-null marker, and waiters block on lock until releaseLock clears it and notifies.
	 */
	private Object lock = new Object(), lockOwner = null;
	/**
	 * One Ticker is shared by every screen, so setString changes the text on all screens that
	 * currently carry it.
	 */
	private Ticker ticker = new Ticker(""); //pooled
	/**
	 * Fallback ticker text for displays that come with no title of their own; set by showTitled.
	 */
	private String title = null;

	/**
	 * Screen reported when the current displayable is an Alert, and the id getCurrentScreenId
	 * returns when the current display is not a Page.
	 */
	public short defaultScreenId = -1;

	/**
	 * The screen most recently handed to setCurrent, either directly or as an alert's return
	 * screen.
	 */
	private Displayable lastDisplayable = null;

	private void setNavigationState(Page aPendingScreen, Page aScreen, Page anAlertScreen, Item aPendingItem) {
		pendingScreen = aPendingScreen;
		screen = aScreen;
		alertScreen = anAlertScreen;
		pendingItem = aPendingItem;
	}

	/**
	 * Runs the deferred half of navigate or navigateAlert from the stored fields, with the same
	 * steps in the same order, but passes this as the task to enter, activate and dispatch. The
	 * lock taken by the public entry point is released in the finally block, including when a step
	 * throws.
	 */
	public final void execute() throws Exception {
		try {
			setListener(null);

			if (screen.needsEnter()) {
	    		screen.enter(this);
	    	}

	    	// With navigateFirst false, the source is dispatched here, before the target is
	    	// activated; otherwise the dispatch happens at the block after activation.
	    	if (!navigateFirst && pendingScreen != null) {
		    	if (pendingScreen.isTransient() || pendingScreen.isBackable())
		    		dispatchScreen(pendingScreen, this);
	    	}

	    	if (screen.isActivatable()) {
	    		attachScreen(screen, this);
	    	}

	    	if (navigateFirst && pendingScreen != null) {
		    	if (pendingScreen.isTransient() || pendingScreen.isBackable())
		    		dispatchScreen(pendingScreen, this);
	    	}

	    	// Without an alert, a page with a follow-on page shows that page's displayable
	    	// instead. A requested item is focused only when the page's own displayable is shown.
	    	if (alertScreen == null) {
	    		if (screen.next() == null) {
					coreNavigate(screen.getDisplayable(), screen.getFormName(), false);

					if (pendingItem != null)
						((ScreenBase) screen.getDisplayable()).focusItem(pendingItem, MainMidlet.getInstance());
	    		}
				else
					coreNavigate(screen.next().getDisplayable(), screen.getFormName(), false);
	    	}
	    	else {
				// With an alert, the alert is laid over the target's own displayable, and the item
				// is then focused on that displayable.
				coreAlertNavigate((Alert) alertScreen.getDisplayable(), screen.getDisplayable(), screen.getFormName(), false);

				if (pendingItem != null)
					((ScreenBase) screen.getDisplayable()).focusItem(pendingItem, MainMidlet.getInstance());
	    	}
		} finally {
			releaseLock();
		}
	}

	public Navigator() {
		super((short) -1, null, false, null);
	}

	/**
	 * Waits for one notification if the lock is held. It is called while the monitor is held, and
	 * wait gives up the monitor so that releaseLock can enter it. An interruption ends the wait
	 * and is ignored.
	 */
	private void waitForLock() {
		synchronized (lock) {
			try {
				if (lockOwner != null)
					lock.wait();
			}
			catch (InterruptedException e) {
			}
		}
	}

	private void releaseLock() {
		synchronized (lock) {
			lockOwner = null;

			lock.notifyAll();
		}
	}

	/**
	 * Blocks until the lock is free, then marks it held when mark is true. Every caller in this
	 * class passes true.
	 */
	private void acquireLock(String value, boolean mark) {
		synchronized (lock) {
			waitForLock();

			if (mark)
				markLocked();
		}
	}

	private void markLocked() {
		synchronized (lock) {
			lockOwner = lock;
		}
	}

	private final ScrollState getHistory() {
		if (history == null)
			history = new ScrollState();

		return history;
	}

	/**
	 * Only Screen subclasses carry a ticker; any other Displayable, such as a Canvas, is left
	 * untouched.
	 */
	private static void setTickerOn(Displayable display, Ticker value) {
		if (display instanceof Screen) {
			((Screen) display).setTicker(value);
		}
	}

	/**
	 * lastDisplayable is recorded before setCurrent so that getCurrentDisplayable sees the new
	 * screen even before the host has switched to it.
	 */
	private final void showScreen(Displayable display) {
		lastDisplayable = display;
		Display.getDisplay(MainMidlet.getInstance()).setCurrent(display);
	}

	private final void showAlert(final Alert alert, final Displayable display) {
		// The return screen, not the alert, is recorded, so getCurrentDisplayable reports the
		// screen that lies beneath the alert.
		lastDisplayable = display;
		// The host shows an alert at once but queues a plain setCurrent: the alert is queued too,
		// so it comes after the screens set before it.
		final Display current = Display.getDisplay(MainMidlet.getInstance());
		current.callSerially(new Runnable() {
			public void run() {
				current.setCurrent(alert, display);
			}
		});
	}

	/**
	 * Loads both pages and chooses a path. Example: if the target is activatable and ready, the
	 * pages are stored, changeScreen is called and true is returned, leaving the lock held.
	 * Otherwise the steps run here with a null task, and false tells the caller to release the
	 * lock.
	 */
	private final boolean navigate(short fromId, short toId, Item item) {
		Page fromScreen;

		Page toScreen;

		boolean result = false;

		fromScreen = loadScreen(fromId);

		toScreen = loadScreen(toId);

		try {
			if ((toScreen.isActivatable() && toScreen.isReady()) || (fromScreen.isTransient() && fromScreen.isRetained()))
				result = true;

			if (result) {
				getHistory().attach(fromScreen);
				callback = getHistory();

				setNavigationState(fromScreen, toScreen, null, item);
				changeScreen(null, fromId, toId, null, (short) -1, false, true);
			}
			else {
		    	// Entering is skipped when source and target are the same page, so navigating to
		    	// the current page does not enter it again.
		    	if (toScreen.needsEnter() && toScreen != fromScreen)
		    		toScreen.enter(null);

		    	if (!navigateFirst) {
			    	if (fromScreen.isTransient() || fromScreen.isBackable())
			    		dispatchScreen(fromScreen, null);
		    	}

		    	if (toScreen.isActivatable()) {
		    		attachScreen(toScreen, null);
		    	}

	    		if (toScreen.next() == null) {
					coreNavigate(toScreen.getDisplayable(), toScreen.getFormName(), false);

					if (item != null)
						((ScreenBase) toScreen.getDisplayable()).focusItem(item, MainMidlet.getInstance());
	    		}
				else
					coreNavigate(toScreen.next().getDisplayable(), toScreen.getFormName(), false);

				if (navigateFirst) {
			    	// The same-page check keeps the page that was just shown from being
			    	// dispatched.
			    	if (fromScreen != toScreen && (fromScreen.isTransient() || fromScreen.isBackable()))
			    		dispatchScreen(fromScreen, null);
				}
			}
		}
		catch (Exception e) {
			// Any failure fills the alert page loaded with id 3, the one showError also uses, with
			// the exception's message and lays it over the source page.
			ImAlert errorAlert;
			(errorAlert = (ImAlert) loadScreen((short) 3)).setString(e.getMessage());

			coreAlertNavigate(errorAlert, fromScreen.getDisplayable(), null, false);
		}

		return result;
	}

	/**
	 * Works like navigate, but shows the alert page over the target. A fromId of -1 means there is
	 * no source page, so nothing is dispatched for one.
	 */
	private final boolean navigateAlert(short fromId, short alertId, short toId, Item item) {
		Page fromScreen = null;

		Page toScreen, alertScreen;

		boolean result = false;

		if (fromId != -1)
			fromScreen = loadScreen(fromId);

		toScreen = loadScreen(toId);

		alertScreen = loadScreen(alertId);

		try {
			if ((toScreen.isActivatable() && toScreen.isReady()) || (fromScreen != null && fromScreen.isTransient() && fromScreen.isRetained()))
				result = true;

			if (result) {
				getHistory().attach(fromScreen);
				callback = getHistory();

				setNavigationState(fromScreen, toScreen, alertScreen, item);
				changeScreen(null, fromId, toId, null, (short) -1, false, true);
			}
			else {
		    	if (toScreen.needsEnter() && toScreen != fromScreen)
		    		toScreen.enter(null);

		    	if (!navigateFirst) {
			    	if (fromScreen != null && (fromScreen.isTransient() || fromScreen.isBackable()))
			    		dispatchScreen(fromScreen, null);
		    	}

		    	if (toScreen.isActivatable()) {
		    		attachScreen(toScreen, null);
		    	}

				coreAlertNavigate((Alert) alertScreen.getDisplayable(), toScreen.getDisplayable(), toScreen.getFormName(), false);

				if (navigateFirst) {
			    	if (fromScreen != null && fromScreen != toScreen && (fromScreen.isTransient() || fromScreen.isBackable()))
			    		dispatchScreen(fromScreen, null);
				}

				if (item != null)
					((ScreenBase) toScreen.getDisplayable()).focusItem(item, MainMidlet.getInstance());
			}
		}
		catch (Exception e) {
			ImAlert errorAlert;
			(errorAlert = (ImAlert) loadScreen((short) 3)).setString(e.getMessage());

			// The error alert is shown only when there is a source page to return to, and a
			// failure while showing it is swallowed.
			if (fromId != -1) {
				Page restoreScreen = loadScreen(fromId);

				try {
					coreAlertNavigate(errorAlert, restoreScreen.getDisplayable(), restoreScreen.getFormName(), false);
				}
				catch (Exception ignored) {
				}
			}
		}

		return result;
	}

	/**
	 * Dispatches a page from the cache only if it is visible. When the stored high-memory setting
	 * is true, with AppEnvironment.highMemoryMode passed as its default, the page must also be
	 * backable. Example: with the setting true, a visible page that is not backable stays cached.
	 */
	private static void dispatchScreen(Page screen, BackgroundTask2 navigator) throws Exception {
		if (screen.isVisible() && (!AppEnvironment.settingsStore.getBoolean(AppEnvironment.highMemoryModeKey, new Boolean(AppEnvironment.highMemoryMode)) || screen.isBackable()))
			MainMidlet.getInstance().cache.dispatch(screen.getId(), navigator);
	}

	private static void attachScreen(Page screen, BackgroundTask2 navigator) throws Exception {
		screen.activate(navigator);
	}

	public final void clearHistory() {
		if (history != null) {
			history.reset();
		}

		history = null;
	}

	/**
	 * Stores the title as the fallback for later screens and, if the display is a Page, applies
	 * the title to it now.
	 */
	public final void showTitled(String aTitle, Displayable display) {
		title = aTitle; //set Ticker to display AS WELL as save

		if (display != null && display instanceof Page) {
			showScreenWithTitle((Page) display);
		}
	}

	/**
	 * Picks the ticker text in order: the page's form name, then the stored title; with neither,
	 * the ticker is removed. This is the same rule coreNavigate uses.
	 */
	public final void showScreenWithTitle(Page page) {
		String _title;
		if ((_title = page.getFormName()) == null) {
			if (title == null) {
				setTickerOn(page.getDisplayable(), null);
			}
			else {
				ticker.setString(title);

				setTickerOn(page.getDisplayable(), ticker);
			}
		}
		else {
			ticker.setString(_title);

			setTickerOn(page.getDisplayable(), ticker);
		}
	}

	public final Displayable getCurrentDisplayable() {
		// The host's getCurrent lags behind the queued setCurrent calls: the screen set last comes first.
		Displayable display = lastDisplayable != null ? lastDisplayable : Display.getDisplay(MainMidlet.getInstance()).getCurrent();

		// An alert set as a screen (or the host's, before any was set) gives the default screen.
		if (display instanceof Alert)
			display = loadScreen(defaultScreenId).getDisplayable();

		// A page, or the page behind an EditableForm, may report a top displayable shown over it,
		// and that displayable is returned instead.
		Page page = null;
		if (display instanceof EditableForm) {
			page = ((EditableForm) display).page;
		}
		else if (display instanceof Page)
			page = (Page) display;

		if (page != null) {
			Displayable topDisplayable = page.getTopDisplayable();

			if (topDisplayable != null)
				display = topDisplayable;
		}

		return display;
	}

	/**
	 * Returns defaultScreenId when the resolved displayable is not a Page, for example when it is
	 * a page's top displayable.
	 */
	public final short getCurrentScreenId() {
		short value = defaultScreenId;

		Displayable currentScreen = getCurrentDisplayable();

		if (currentScreen instanceof Page)
			value = ((Page) currentScreen).getId();

		return value;
	}

	/**
	 * Resolves a display the same way getCurrentDisplayable does, without the alert substitution.
	 */
	public static Displayable resolveDisplayable(Displayable display) {
		Page page = null;

		if (display instanceof EditableForm) {
			page = ((EditableForm) display).page;
		}
		else if (display instanceof Page)
			page = (Page) display;

		if (page != null) {
			Displayable topDisplayable = page.getTopDisplayable();

			if (topDisplayable != null)
				display = topDisplayable;
		}

		return display;
	}

	/**
	 * Returns the page only if it is already cached, giving null otherwise, as runAlertNotify
	 * relies on; loadScreen builds the page when it is missing.
	 */
	public static Page findScreen(short screenId) {
		return MainMidlet.getInstance().cache.findPage(screenId);
	}

	public static Page loadScreen(short screenId) {
		return MainMidlet.getInstance().cache.loadPage(screenId);
	}

	/**
	 * The lock is released here only when navigate finished on this thread; on the deferred path
	 * execute releases it.
	 */
	public final void navigateTo(short fromId, short toId) {
        acquireLock("runNavigation", true);

		if (!navigate(fromId, toId, null))
			releaseLock();
	}

	// The names MessageEditForm uses for navigateTo and coreNavigate.
	public final void switchTo(short fromId, short toId) {
		navigateTo(fromId, toId);
	}

	/**
	 * Alias for coreNavigate.
	 */
	public final void setCurrent(Displayable display, String title, boolean guarded) {
		coreNavigate(display, title, guarded);
	}

	public final void navigateToWithItem(short fromId, short toId, Item focusedItem) {
        acquireLock("runNavigation", true);

		if (!navigate(fromId, toId, focusedItem))
			releaseLock();
	}

	public final void navigateAlertTo(short fromId, short alertId, short toId) {
        acquireLock("runAlertNavigation", true);

		if (!navigateAlert(fromId, alertId, toId, null))
			releaseLock();
	}

	public final void navigateAlertWithItem(short fromId, short alertId, short toId, Item focusedItem) {
        acquireLock("runAlertNavigation", true);

		if (!navigateAlert(fromId, alertId, toId, focusedItem))
			releaseLock();
	}

	/**
	 * Builds the alert text from the store string with id 1067, then ":" and the exception
	 * message, then ":" and s. Example: an exception with the message "timeout" and a null s gives
	 * that string followed by ":timeout". The alert then returns to the same screen.
	 */
	public final void showError(short screenId, Exception e, String s) {
		ImAlert imAlert = (ImAlert) loadScreen((short) 3);

	  	String message = App.store.getString((short) 1067);
	  	if (e != null)
	  		message += ":" + e.getMessage();
	  	if (s != null)
	  		message += ":" + s;

	  	imAlert.setString(message);

	  	navigateAlertTo(screenId, (short) 3, screenId);
	}

	/**
	 * Same as showError, but the alert returns to errorScreenId instead of the source screen.
	 */
	public final void showErrorAt(short sourceScreenId, short errorScreenId, Exception e, String s) {
		ImAlert imAlert = (ImAlert) loadScreen((short) 3);

	  	String message = App.store.getString((short) 1067);
	  	if (e != null)
	  		message += ":" + e.getMessage();
	  	if (s != null)
	  		message += ":" + s;

	  	imAlert.setString(message);

	  	navigateAlertTo(sourceScreenId, (short) 3, errorScreenId);
	}

	/**
	 * Shows the text in the alert page loaded with id 4 over the same screen, then focuses the
	 * item.
	 */
	public final void showMessage(short screenId, String message, Item item) {
		ImAlert imAlert = (ImAlert) loadScreen((short) 4);
		imAlert.setString(message);

		navigateAlertWithItem(screenId, (short) 4, screenId, item);
	}

	/**
	 * guarded makes the call take and release the lock itself. Callers that already hold it must
	 * pass false: the lock is not reentrant, and acquireLock waits whenever lockOwner is set,
	 * whichever thread set it.
	 */
	public final void coreNavigate(Displayable display, String title, boolean guarded) {
		if (guarded)
			acquireLock("coreNavigate", true);

		if (title == null) {
			if (this.title == null) {
				setTickerOn(display, null);
			}
			else {
				ticker.setString(this.title);
				setTickerOn(display, ticker);
			}
		}
		else {
			ticker.setString(title);
			setTickerOn(display, ticker);
		}

		showScreen(display);

		if (guarded)
			releaseLock();
	}

	/**
	 * Uses the same title rules as coreNavigate. When guarded is true, the lock is held while a
	 * timed alert is on screen; for an Alert.FOREVER alert it is released at once.
	 */
	public final void coreAlertNavigate(Alert alert, Displayable display, String title, boolean guarded) {
		if (guarded)
			acquireLock("coreAlertNavigate", true);

		if (title == null) {
			if (this.title == null) {
				setTickerOn(display, null);
			}
			else {
				ticker.setString(this.title);
				setTickerOn(display, ticker);
			}
		}
		else {
			ticker.setString(title);
			setTickerOn(display, ticker);
		}

		showAlert(alert, display);

		if (guarded) {
			// hold the lock while a timed alert is on screen
			try {
				if (alert.getTimeout() != Alert.FOREVER)
					waitWhileShown(alert);
			}
			catch (Exception e) {
			}

			releaseLock();
		}
	}

	/**
	 * The alert reaches the screen through the host's queue and leaves by its own timer: waiting for both
	 * (not a fixed time) keeps the next navigation from being overtaken by the alert's return screen.
	 */
	private static void waitWhileShown(Alert alert) throws InterruptedException {
		// Allows up to 100 polls of 20 ms, about 2 seconds, for the alert to appear, then sleeps
		// for its timeout, then allows up to another 2 seconds for it to leave. Example: with a
		// 3000 ms timeout the wait is at most about 7 seconds.
		Display display = Display.getDisplay(MainMidlet.getInstance());
		for (int i = 0; i < 100 && display.getCurrent() != alert; i++)
			Thread.sleep(20);
		Thread.sleep(alert.getTimeout());
		for (int i = 0; i < 100 && display.getCurrent() == alert; i++)
			Thread.sleep(20);
	}

	/**
	 * Holds the lock while the confirm dialog runs and returns its answer, or true if it throws.
	 */
	public final boolean runBackgroundProcess(BackgroundTask2 value, short scheduleScreenId, Displayable display,
			ConfirmDialog alert, String alertText, Image image, boolean sound, boolean vibrate, boolean light) {
		boolean result = true;

		try {
			acquireLock("backgroundProcessConfirm", true);

			result = alert.show(alertText, scheduleScreenId, display, sound, vibrate, light);

			releaseLock();
		}
		catch (Exception e) {
			// The lock is released before showError because showError takes the lock again through
			// navigateAlertTo and would block on a lock that is still held.
			releaseLock();

			showError(scheduleScreenId, e, null);
		}

		return result;
	}

	public final void runAlertNotify(BackgroundTask2 value, short scheduleScreenId, Displayable display,
			TimedAlert alert, String alertText, boolean prefix, Image image, boolean blocking, boolean sound, boolean vibrate, boolean light) {
		try {
			acquireLock("backgroundProcessAlertNotify", true);
			// The alert returns to its screen: one released meanwhile is built again, and entered as a navigation would.
			Page page = scheduleScreenId == -1 || findScreen(scheduleScreenId) != null ? null : loadScreen(scheduleScreenId);
			if (page != null && page.needsEnter())
				page.enter(null);
			alert.showMessage(alertText, prefix, image, blocking, scheduleScreenId, display, sound, vibrate, light);
			releaseLock();
		}
		catch (Exception e) {
			// On failure the stack trace is printed, the lock is released for the same reason as
			// in runBackgroundProcess, and the error is shown.
			e.printStackTrace();
			releaseLock();
			showError(scheduleScreenId, e, null);
		}
	}

	public final void runAlert(BackgroundTask2 value, short scheduleScreenId, Displayable display, String alertText, boolean sound, boolean vibrate, boolean light, boolean noPrefix) {
		// Uses the timed alert page loaded with id 19 in blocking mode, with a prefix unless
		// noPrefix is set.
		runAlertNotify(value, scheduleScreenId, display, (TimedAlert) loadScreen((short) 19), alertText, !noPrefix, null, true, sound, vibrate, light);
	}

	// The other names callers use for the same navigation calls.

	public final void navigate(short fromId, short alertId, short toId) {
		// This public three-argument overload differs from the private navigate(short, short,
		// Item) only by its parameter types.
		navigateAlertTo(fromId, alertId, toId);
	}

	public final void navigateBack(short fromId, short alertId, short toId) {
		navigateAlertTo(fromId, alertId, toId);
	}

	public final void reportError(short screenId, Exception e, String s) {
		showError(screenId, e, s);
	}

	public final void reset() {
		// Clears only the navigation history; the lock, the title and the stored pages are left as
		// they are.
		clearHistory();
	}

	/**
	 * BluetoothChat's name for navigateTo.
	 */
	public final void notify(short fromId, short toId) {
		navigateTo(fromId, toId);
	}

	/**
	 * BluetoothChat's name for navigateAlertTo.
	 */
	public final void notify(short fromId, short alertId, short toId) {
		navigateAlertTo(fromId, alertId, toId);
	}
	// The names the UI framework's pages and lists use for the calls above.

	public final void setTickerOn(Displayable display, String title, boolean guarded) {
		// Despite sharing its name with the private static ticker helper, this overload performs a
		// full coreNavigate, which sets the ticker and shows the display.
		coreNavigate(display, title, guarded);
	}

	public final void setScreenTitle(Displayable display, String title, boolean guarded) {
		coreNavigate(display, title, guarded);
	}

	public final void updateLabel(Page page) {
		showScreenWithTitle(page);
	}

	public final void showException(short screenId, Exception e, String s) {
		showError(screenId, e, s);
	}

	public final void showAlertScreen(short fromId, short alertId, short toId) {
		navigateAlertTo(fromId, alertId, toId);
	}

	public final void setTitleFor(short fromId, short toId) {
		navigateTo(fromId, toId);
	}

	public final void showScreenMode(short fromId, short toId) {
		navigateTo(fromId, toId);
	}

	public final void navigate(short fromId, short toId) {
		// The public two-argument navigate is just navigateTo; the private three-argument navigate
		// does the work.
		navigateTo(fromId, toId);
	}

	public final Displayable getCurrent() {
		return getCurrentDisplayable();
	}
}
