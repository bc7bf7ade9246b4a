/*
 * Keeps one shared XmppAccount in a static field and offers static calls over it. getInstance
 * creates the account only when connect is true, showing an info screen for progress when no form
 * is passed, and checkStatus triggers that creation only when the stored flag under
 * ImBaseScreen.xmppStoreName is set. flush, pause and getStatus act only when an account exists.
 * destroy disconnects it and clears the field, so a later getInstance(true, ...) builds a new one.
 */
package unnamed;

public final class ConnectionManager {
    private static XmppAccount instance = null;

    /**
     * Returns the shared account, creating it on demand when connect is set.
     */
    public static AbstractChatSession getInstance(boolean connect, ProgressForm snapshot) throws Exception {
        // With connect false and no account yet, nothing is shown or created and null is returned.
        if (instance == null && connect) {
            ProgressForm progress = snapshot;
            // Without a caller form, the info screen is shown and the main screen's form carries
            // the progress text.
            if (snapshot == null) {
                MainMidlet.getInstance().createInfoScreen(App.store.getString((short) 12170), App.store.getString((short) 12476), AppScreens.icons[AppScreens.TWO_INDEX], App.store.getString((short) 12465));
                MainMidlet.getInstance().showInfoScreen();
                progress = MainMidlet.getInstance().mainScreen;
            }
            if (progress != null) {
                progress.updateProgress(App.store.getString((short) 12465));
            }
            instance = new XmppAccount(progress);
            boolean locked;
            // The lock setting defaults to true when unset; then serverHost is
            // ImBaseScreen.appTitle plus a stored string, otherwise it is null.
            if (locked = AppEnvironment.settingsStore.getBoolean(ImBaseScreen.lockKey, App.TRUE).booleanValue()) {
                instance.serverHost = new StringBuffer().append(ImBaseScreen.appTitle).append(App.store.getString((short) 15012)).toString();
            } else {
                instance.serverHost = null;
            }
            instance.losupKey = ImBaseScreen.xmppStoreName;
        }
        return instance;
    }

    public static void flush() throws Exception {
        // getInstance(false, null) never creates an account, so flush does nothing before a
        // connect.
        if (getInstance(false, null) != null) {
            getInstance(false, null).onTick();
        }
    }

    public static void configureMenu(ContactFieldItem item) {
        ContactFieldItem target = item;
        target.resultCode = 1001;
        target.setCommandPair(0, 1);
        target.setOpenCommand(2);
        target.setNewCommand(3);
        target.setExportCommand(4);
        target.setImportCommand(12);
        target.setSelectCommand(13);
    }

    /**
     * Connects only when the stored flag is true (default false); every path returns null.
     */
    public static String checkStatus(ProgressForm progress) throws Exception {
        if (progress != null) {
            progress.updateProgress(null);
        }
        boolean connect;
        connect = AppEnvironment.settingsStore.getBoolean(ImBaseScreen.xmppStoreName, App.FALSE).booleanValue();
        if (progress != null) {
            progress.updateProgress(null);
        }
        if (connect) {
            if (progress != null) {
                progress.setStatus(App.store.getString((short) 12476), AppScreens.icons[AppScreens.TWO_INDEX]);
            }
            getInstance(true, progress);
        }
        return null;
    }

    public static void pause() throws Exception {
        if (instance != null) {
            instance.sendPendingMessages();
        }
    }

    public static void destroy() throws Exception {
        if (instance != null) {
            instance.disconnect();
        }
        instance = null;
    }

    /**
     * Null when there is no account or it reports no text.
     */
    public static String getStatus(boolean detailed) throws Exception {
        String status = null;
        String text;
        if (instance != null && (text = instance.getStatusText(detailed)) != null) {
            status = text;
        }
        return status;
    }

}
