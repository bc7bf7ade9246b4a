package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Edits vCard options: which input parameter groups to offer and which fields to show in lists.
 * Every key is prefixed with keyPrefix, so each caller keeps its own set.
 */
public final class VCardOptionsScreen extends BaseScreen {
    public static String KEY_INPUT_HOME = "vcard-options-input-home-parameters";
    public static String KEY_INPUT_WORK = "vcard-options-input-work-parameters";
    public static String KEY_DISPLAY_NICK_NAME = "vcard-options-display-list-nick_name";
    public static String KEY_DISPLAY_FIRST_NAME = "vcard-options-display-list-first-name";
    public static String KEY_DISPLAY_LAST_NAME = "vcard-options-display-list-last-name";
    public static String KEY_DISPLAY_WORK_COMPANY = "vcard-options-display-list-work-company";
    /**
     * Defaults used when no value is stored: only last name and nick name are shown in lists.
     */
    public static boolean defaultInputHome = false;
    public static boolean defaultInputWork = false;
    public static boolean defaultDisplayFirstName = false;
    public static boolean defaultDisplayLastName = true;
    public static boolean defaultDisplayWorkCompany = false;
    public static boolean defaultDisplayNickName = true;
    public short returnCode;
    private FormField homeChoice;
    private FormField displayChoice;
    private String keyPrefix;
    public VCardStore profile;
    private short[] pendingCommands;

    /**
     * pendingCommands holds screen ids whose cached screens are reset after saving. Callers set
     * profile and returnCode before the screen is used.
     */
    public VCardOptionsScreen(short screenType, String keyPrefix, short[] pendingCommands) {
        super(screenType);
        this.view = newView(Strings.table.get((short) 5034));
        this.keyPrefix = keyPrefix;
        this.pendingCommands = pendingCommands;
    }

    public void enter(Navigator controller) throws Exception {
        AppScreenContainer container = (AppScreenContainer) getCurrentView();

        // Option order fixes the array index: 0 is home, 1 is work.
        this.homeChoice =
                new FormField(this, 2, (short) 5043, FieldFlags.CHOICES,
                true, new ItemList(false));
        ((ItemList) this.homeChoice.owner).add(Strings.table.get((short) 5018));
        ((ItemList) this.homeChoice.owner).add(Strings.table.get((short) 5019));
        // The four display options map by index to first name, last name, work company and nick
        // name, the order used by activate and onCommand.
        this.displayChoice =
                new FormField(this, 2, (short) 5044, FieldFlags.CHOICES,
                true, new ItemList(false));
        ((ItemList) this.displayChoice.owner).add(Strings.table.get((short) 5000));
        ((ItemList) this.displayChoice.owner).add(Strings.table.get((short) 5001));
        ((ItemList) this.displayChoice.owner).add(Strings.table.get((short) 5021));
        ((ItemList) this.displayChoice.owner).add(Strings.table.get((short) 5002));
        container.append(this.homeChoice);
        container.append(this.displayChoice);

        show(App.getInstance().session.getInsertCommand(), false);

        AppCommand command = App.getInstance().session.getBackCommand();
        show(command, false);
        super.persistent = false;
        show(true);

        this.homeChoice.loadWithFlags(controller, true, false);
        this.displayChoice.loadWithFlags(controller, true, false);
    }

    public void release() {
        this.displayChoice = null;
        this.homeChoice = null;
        this.pendingCommands = null;

        super.release();
    }

    /**
     * Values are reloaded on every showing, so toggles left by Back are discarded.
     */
    public void activate(Navigator controller) throws Exception {
        boolean[] arrayOfFlags = new boolean[2];
        arrayOfFlags[0] =
                Settings.instance.getBoolean(
                this.keyPrefix + KEY_INPUT_HOME,
                new Boolean(defaultInputHome));
        arrayOfFlags[1] =
                Settings.instance.getBoolean(
                this.keyPrefix + KEY_INPUT_WORK,
                new Boolean(defaultInputWork));
        this.homeChoice.itemState.value = arrayOfFlags;

        boolean[] arrayOfFlags2 = new boolean[4];
        arrayOfFlags2[0] =
                Settings.instance.getBoolean(
                this.keyPrefix + KEY_DISPLAY_FIRST_NAME,
                new Boolean(defaultDisplayFirstName));
        arrayOfFlags2[1] =
                Settings.instance.getBoolean(
                this.keyPrefix + KEY_DISPLAY_LAST_NAME,
                new Boolean(defaultDisplayLastName));
        arrayOfFlags2[2] =
                Settings.instance.getBoolean(
                this.keyPrefix + KEY_DISPLAY_WORK_COMPANY,
                new Boolean(defaultDisplayWorkCompany));
        arrayOfFlags2[3] =
                Settings.instance.getBoolean(
                this.keyPrefix + KEY_DISPLAY_NICK_NAME,
                new Boolean(defaultDisplayNickName));
        this.displayChoice.itemState.value = arrayOfFlags2;

        update();

        this.closing = false;
        this.isDone = false;
        this.suspended = false;
    }

    public void onCommand(AppCommand command, Displayable displayable)
    {
        if (command == App.getInstance().session.getInsertCommand()) {
            if (isEnabled((short) 4)) {
                boolean[] displayFlags =
                        (boolean[]) this.displayChoice.itemState.value;
                boolean flag = false;
                // The loop stops at the first selected field.
                for (int i = 0; (!flag) && (i < displayFlags.length); i++)
                    flag = displayFlags[i];
                if (!flag) {
                    // at least one display field has to stay selected
                    AlertForm dialog =
                            (AlertForm) Registry.get(
                            (short) 4);

                    // With nothing selected an alert is shown and nothing is stored; the screen
                    // stays open.
                    dialog
                            .show(super.screenId, super.screenId, this.displayChoice
                            .getLabel()
                            + ":"
                            + Strings.table.get((short) 1000));
                } else {
                    boolean[] inputFlags =
                            (boolean[]) this.homeChoice.itemState.value;

                    // All six values are put before any cached screen is reset or the settings
                    // saved.
                    Settings.instance.putBoolean(this.keyPrefix + KEY_INPUT_HOME, new Boolean(inputFlags[0]));

                    Settings.instance.putBoolean(this.keyPrefix + KEY_INPUT_WORK, new Boolean(inputFlags[1]));

                    Settings.instance.putBoolean(this.keyPrefix + KEY_DISPLAY_FIRST_NAME, new Boolean(displayFlags[0]));

                    Settings.instance.putBoolean(this.keyPrefix + KEY_DISPLAY_LAST_NAME, new Boolean(displayFlags[1]));

                    Settings.instance.putBoolean(this.keyPrefix + KEY_DISPLAY_WORK_COMPANY, new Boolean(displayFlags[2]));

                    Settings.instance.putBoolean(this.keyPrefix + KEY_DISPLAY_NICK_NAME, new Boolean(displayFlags[3]));

                    try {
                        int i;
                        // Cached screens are reset so they rebuild with the new display options.
                        for (i = 0; i < this.pendingCommands.length; i++) {
                            App.getInstance().screenCache.reset(this.pendingCommands[i], null);
                        }

                        Settings.instance.save(true);

                        // profile is refreshed after saving and must not be null here.
                        this.profile.refresh();

                        this.closing = true;
                        this.isDone = true;
                        this.suspended = true;
                        App.getInstance().registry.returnTo(super.screenId, (short) 9, this.returnCode);
                    } catch (Exception exception) {
                        // Any error is shown on this screen and keeps it open.
                        App.getInstance().registry.showError(super.screenId, exception, null);
                    }
                }
            }
        } else if (command == App.getInstance().session.getBackCommand()) {
            // Back leaves without storing anything.
            this.closing = true;
            this.isDone = true;
            this.suspended = true;
            App.getInstance().registry.showScreen(super.screenId, this.returnCode);
        }
    }
}
