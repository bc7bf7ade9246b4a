/*
 * Base MIDlet that runs startup and shutdown around hooks a subclass supplies: showScreen,
 * initScreen, initApp, readScreenData, applyScreen and loadSession. On first start it builds a
 * progress screen, opens the settings environment, runs the init hooks while reporting progress in
 * French or English, and navigates to the configured screen; later starts only resume the
 * background page. Shutdown may stop at a confirmation screen when getStatus reports something.
 * Otherwise it applies the screen, frees caches and connections, saves the environment and
 * optionally destroys the MIDlet. The most recent instance is kept in a static field that
 * getInstance falls back to.
 */
package unnamed;

import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public abstract class MainMidlet extends MIDlet {
    private EntryFactory options;
    public String appName;
    public String appVersion;
    public short mode;
    /**
     * Set by setIdentity; startApp copies it into the navigator's default screen id and passes it
     * to the first navigate call.
     */
    private short flags;
    public ScheduleEntry resourceHolder;
    public MenuFactory controller;
    public Flags dataStore;
    public BluetoothManager navigator;
    public ChatController worker;
    public Display display;
    public StringHolder config;
    public DisplayCache cache;
    public ConnectionCache connections;
    public ColumnTypes session;
    public Navigator registry;
    public String language;
    public boolean started = false;
    /**
     * currentScreen is the progress form shown during startup and handed to the init hooks;
     * mainScreen holds the info screen built by createInfoScreen.
     */
    public ProgressForm currentScreen;
    public ProgressForm mainScreen;
    public MediaCapturePage background;
    /**
     * Set by every constructor call, so it points at the last MainMidlet built; getInstance
     * prefers the environment's midlet once one exists.
     */
    public static MainMidlet instance;

    public abstract void showScreen(ProgressForm screen) throws Exception;

    public abstract void initScreen(ProgressForm screen) throws Exception;

    public abstract String readScreenData(ProgressForm screen) throws Exception;

    public abstract void applyScreen(ProgressForm screen, boolean force, short nextScreenId) throws Exception;

    public abstract void loadSession() throws Exception;

    public abstract void initApp(StringHolder config, ProgressForm screen) throws Exception;

    public MainMidlet(StringHolder holder) {
        this.config = holder;
        instance = this;
    }

    public final void setIdentity(String name, String version, short mode, short flags) {
        this.appName = name;
        this.appVersion = version;
        this.mode = mode;
        this.flags = flags;
    }

    public final EntryFactory getOptions() {
        // Created on first request and kept for later calls.
        if (this.options == null) {
            this.options = new EntryFactory();
        }

        return this.options;
    }

    public final void createLoginScreen(StringHolder holder, String appName, String appVersion) throws Exception {
        this.currentScreen = null;
        this.currentScreen = new ProgressForm(true, holder, appName, appVersion);
    }

    public final void createInfoScreen(String title, String message, Image icon, String version) throws Exception {
        this.mainScreen = null;
        this.mainScreen = new ProgressForm(title, message, icon, version);
    }

    public final void showInfoScreen() {
        Display.getDisplay(this).setCurrent(this.mainScreen);
    }

    public final void showMainScreen() {
        Display.getDisplay(this).setCurrent(this.currentScreen);
    }

    public final AppEnvironment openStore(String storeName, int version, boolean create) throws RecordStoreException {
        AppEnvironment env;
        // The first call opens the environment from the store; when one already exists, it is
        // reused and its settings store is rebound to this midlet.
        if (App.instance == null) {
            env = AppEnvironment.open(storeName, create, this);
        } else {
            env = (AppEnvironment) App.instance;
            AppEnvironment.settingsStore.midlet = this;
        }

        // The stored time zone id wins; without one, the device's default zone id is used.
        App.setTimeZone(AppEnvironment.settingsStore.getString(AppEnvironment.timeZoneKey, TimeZone.getDefault().getID()));
        return env;
    }

    public void startApp() throws MIDletStateChangeException {
        try {
            // A null display marks the first start. Any later startApp, such as after pauseApp,
            // skips initialization and only resumes the background page.
            if (this.display == null) {
                // showScreen runs with null first, before the display and the login screen exist.
                this.showScreen((ProgressForm) null);
                this.display = Display.getDisplay(this);
                this.createLoginScreen(this.config, this.appName, this.appVersion);
                this.showMainScreen();
                // The store is opened under the application name, with create set, after the
                // progress form is already visible.
                this.openStore(this.appName, 0, true);
                this.showScreen(this.currentScreen);
                this.currentScreen.updateProgress((String) null);
                this.registry = new Navigator();
                this.currentScreen.updateProgress((String) null);
                this.currentScreen.updateProgress((String) null);
                AppEnvironment.settingsStore.getInteger(AppEnvironment.logLevelKey, new Integer(0)).intValue();
                AppEnvironment.settingsStore.getInteger(AppEnvironment.logTypeKey, new Integer(AppEnvironment.defaultLogLevel)).intValue();
                this.currentScreen.updateProgress((String) null);
                this.currentScreen.updateProgress((String) null);
                this.registry.defaultScreenId = this.flags;
                // Progress texts are French only when the holder's value is exactly "Fr"; any
                // other value gets English.
                if (this.config.value.equals("Fr")) {
                    this.currentScreen.updateProgress("Initialisation package optionnels ...");
                } else {
                    this.currentScreen.updateProgress("Optionnal packages initialization ...");
                }

                this.initScreen(this.currentScreen);
                if (this.config.value.equals("Fr")) {
                    this.currentScreen.updateProgress("Chargement des resources  ...");
                } else {
                    this.currentScreen.updateProgress("Loading resources  ...");
                }

                this.initApp(this.config, this.currentScreen);
                if (this.config.value.equals("Fr")) {
                    this.currentScreen.updateProgress("Initialisation application...");
                } else {
                    this.currentScreen.updateProgress("Application initialization  ...");
                }

                // lineSeparator keeps its previous value when the platform defines no
                // line.separator property.
                if (System.getProperty("line.separator") != null) {
                    App.lineSeparator = System.getProperty("line.separator");
                }

                this.readScreenData(this.currentScreen);
                getInstance().registry.navigate((short) -1, (short) 1, this.flags);
                return;
            }

            if (this.background != null) {
                this.background.resume();
            }

            return;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (this.display != null) {
                Form alertBox = new Form("Fatal error");
                alertBox.append(new StringItem((String) null, throwable.getMessage()));
                this.display.setCurrent(alertBox);
            }

            throw new MIDletStateChangeException(throwable.getMessage());
        }
    }

    public void pauseApp() {
        try {
            // Exceptions from pausing the background page are ignored, so pauseApp never fails.
            if (this.background != null) {
                this.background.pause();
            }

        } catch (Exception exception) {
            ;
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // For a conditional destroy, a non-null status or a failing getStatus throws
        // MIDletStateChangeException, which under MIDP asks the platform to keep the MIDlet
        // running.
        if (!unconditional) {
            String status = null;

            try {
                status = this.getStatus(false);
            } catch (Exception exception) {
                throw new MIDletStateChangeException(exception.getMessage());
            }

            if (status != null) {
                throw new MIDletStateChangeException(status);
            }
        }

        // Reached only when the destroy goes ahead; shutdown is told not to call notifyDestroyed
        // because destroyApp is already the platform's destroy call.
        this.shutdown(unconditional, false);
    }

    /**
     * Unlike destroyApp, this asks shutdown to call notifyDestroyed at the end and does not force,
     * so a pending status leads to the confirmation screen; failures are only printed.
     */
    public final void exitApp() {
        try {
            this.shutdown(false, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public final void shutdown(final boolean force, final boolean destroyMidlet) throws MIDletStateChangeException {
        try {
            String status;
            // A non-null getStatus(true) shows the confirmation screen instead of closing at once,
            // unless force is set; a forced shutdown always closes immediately.
            if ((status = this.getStatus(true)) != null && !force) {
                // Ask for confirmation on screen 12 before shutting down.
                InfoScreen infoScreen = (InfoScreen) Navigator.loadScreen((short) 12);
                infoScreen.setAction(status, new UiEventListener() {
                    private final boolean forced;
                    private final boolean destroy;
                    private final MainMidlet midlet;

                    {
                        this.midlet = MainMidlet.this;
                        this.forced = force;
                        this.destroy = destroyMidlet;
                    }

                    public final void onAction(ActionCommand action, Displayable screen) {
                        // Cancel cancels and returns to the default screen; any other
                        // command goes on with the close.
                        if (action == getInstance().session.getCancelCommand()) {
                            getInstance().registry.navigateTo((short) 12, getInstance().registry.defaultScreenId);
                        } else {
                            try {
                                ProgressForm progressForm = new ProgressForm(false, this.midlet.config, this.midlet.appName, this.midlet.appVersion);
                                Display.getDisplay(this.midlet).setCurrent(progressForm);
                                this.midlet.showScreenThenClose(progressForm, this.forced, this.destroy);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                // Navigation goes from the default screen to screen 12.
                getInstance().registry.navigateTo(getInstance().registry.defaultScreenId, (short) 12);
            } else {
                // Shows a fresh progress form first, then runs the close on the calling thread.
                ProgressForm progressForm = new ProgressForm(false, this.config, this.appName, this.appVersion);
                Display.getDisplay(this).setCurrent(progressForm);
                this.showScreenThenClose(progressForm, force, destroyMidlet);
            }

        } catch (Exception e) {
            // Any exception, including one from building the confirmation screen, is rethrown as
            // MIDletStateChangeException with its message.
            throw new MIDletStateChangeException(e.getMessage());
        }
    }

    /**
     * Returning null means nothing blocks closing: destroyApp proceeds and shutdown skips
     * confirmation.
     */
    public String getStatus(boolean unconditional) throws Exception {
        return null;
    }

    /**
     * The steps run in order: apply the screen with next id -1, release caches and connections,
     * loadSession, save the environment, shut it down, then notify destruction only when asked. An
     * exception at any step is printed and stops the rest, so notifyDestroyed is not reached in
     * that case.
     */
    public final void showScreenThenClose(ProgressForm screen, boolean force, boolean destroyMidlet) {
        try {
            short afterApply = (short) -1;
            this.applyScreen(screen, force, afterApply);
            this.releaseResources();
            this.loadSession();
            AppEnvironment env = (AppEnvironment) App.instance;
            AppEnvironment.save();
            env.shutdown();
            if (destroyMidlet) {
                this.notifyDestroyed();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private final void releaseResources() throws Exception {
        if (this.resourceHolder != null) {
            this.resourceHolder.reset();
        }

        // Connections are closed without commit. Afterwards the connections, cache, session, name,
        // version and config fields are null, so nothing may use them again.
        this.connections.closeAll();
        this.cache.clearQuietly();
        this.session.clearAll();
        this.connections = null;
        this.cache = null;
        this.session = null;
        this.appName = null;
        this.appVersion = null;
        this.config = null;
    }

    public static String getVersion() throws Exception {
        return "NA";
    }

    public void onLoaded() {
    }

    /**
     * The default accepts every value; subclasses may narrow it.
     */
    public boolean isAllowed(String value) throws Exception {
        return true;
    }

    public static String getSplashText() {
        return null;
    }

    /**
     * The name the PDA table uses for getSplashText.
     */
    public static String getSkinPath() {
        return getSplashText();
    }

    public static MainMidlet getInstance() {
        // Before the environment exists, this returns the statically stored instance; afterwards
        // it returns the midlet the environment holds.
        AppEnvironment env = (AppEnvironment) App.instance;
        if (env == null) {
            return instance;
        } else {
            return env.midlet;
        }
    }

    public final void setResourceHolder(ScheduleEntry resourceHolder) {
        // The replaced holder is reset before the new one is stored; passing null only resets the
        // old one.
        if (this.resourceHolder != null) {
            this.resourceHolder.reset();
        }

        this.resourceHolder = resourceHolder;
    }
}
