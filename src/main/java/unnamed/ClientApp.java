/*
 * Abstract application base that configures the shared app context at startup and passes
 * connection work to ConnectionManager. initialize fills in the context, getInfoText runs the
 * startup steps with progress reports, and flushStore, pauseSession and onDestroy hand off to
 * ConnectionManager. Static fields hold setting keys and default strings.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

public abstract class ClientApp extends AppContext {

    /**
     * Copied into useDefaultPath by initialize, so changing it matters only before initialize
     * runs.
     */
    public static boolean autoConnect = true;
    public static String iconPath = "/imessage.png";
    public static boolean logEnabled = false;
    /**
     * Setting keys read by getInfoText; the Bluetooth key decides whether connectBluetooth runs.
     */
    public static String xmppLoginId = "im-xmpp-losup";
    public static String bthLoginId = "im-bth-losup";
    public static String lockKey = "lock";
    public static String appName = "Wanatalk";
    public static String developerEmail = "contact@mail.example";
    public static String supportEmail = "contact@mail.example";
    public static String developerNick = "devuser";

    public ClientApp(ConfigFactory configFactory) {
        super(configFactory);
    }

    /**
     * Passes the app name, icon path and two fixed ids to setup, then copies the support address
     * and the autoConnect flag into the context.
     */
    public void initialize(ProgressListener listener) throws Exception {
        super.setup(appName, iconPath, (short) 15013,
                (short) 1001);
        super.supportAddress = supportEmail;
        super.useDefaultPath = autoConnect;
    }

    public static void addAboutItem(MenuScreen menu) throws Exception {
        menu.addItem(new ListElement(Messages.resources.getString((short)
                12162), Icons.getIcon(
                (short) 12163), 0, true));
    }

    /**
     * Reports progress three times and creates a RequestHandler. It connects over Bluetooth only
     * when bthLoginId is set (default false), and returns the lock label, which is null when
     * locking is off.
     */
    public final String getInfoText(ProgressListener listener) throws Exception {
        String text = null;
        listener.report(null);
        new RequestHandler();
        boolean enabled = false;
        if ((enabled = AppConfig.settings.getBoolean(
                bthLoginId, Messages.falseValue).booleanValue()) == true) {
            ConnectionManager.connectBluetooth(listener);
        }
        listener.report(null);
        enabled = AppConfig.settings.getBoolean(xmppLoginId,
                Messages.falseValue).booleanValue();
        text = getLockLabel();
        listener.report(null);
        return text;
    }

    public final void flushStore() throws Exception {
        ConnectionManager.flush();
    }

    /**
     * Joins the connection status and the extras text with no separator; either part may be
     * missing, and null comes back when both are.
     */
    public final String buildStatusText(boolean isActive) throws Exception {
        String text = null;
        String str = null;
        if ((str = ConnectionManager.getStatus(isActive)) != null) {
            text = str;
        }
        if ((str = StatusExtras.getText()) != null) {
            if (text == null) {
                text = str;
            } else {
                text = new StringBuffer().append(text).append(str).toString();
            }
        }
        return text;
    }

    /**
     * Release failures are printed instead of thrown, so shutdown goes on.
     */
    public final void onDestroy(ProgressListener listener, boolean success,
            short code) throws MIDletStateChangeException {
        try {
            ConnectionManager.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void pauseSession() {
        ConnectionManager.closeAll();
    }

    public static boolean isLockEnabled() throws Exception {
        return AppConfig.settings.getBoolean(lockKey,
                Messages.trueValue).booleanValue();
    }

    /**
     * Any exception while reading the setting yields null, the same result as locking being
     * disabled.
     */
    public static String getLockLabel() {
        String text = null;
        try {
            if (isLockEnabled()) {
                text = Messages.resources.getString((short) 15011);
            }
        } catch (Exception ex) {
        }
        return text;
    }
}
