/*
 * Edits two input flags and four display flags for vCards, each stored as a boolean under
 * keyPrefix plus a key constant. enter builds two multiple-choice fields. activate loads the
 * stored values, falling back to the static defaults. Insert requires at least one display flag,
 * writes all six values, releases the cached screens in pendingCommands, saves, clears the
 * profile's names view and navigates with returnCode. Back leaves without saving.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;

public final class VCardOptionsScreen extends FormPage {
    /**
     * Prefixed with keyPrefix, so each caller keeps its own set of values.
     */
    public static String KEY_INPUT_HOME = "vcard-options-input-home-parameters";
    public static String KEY_INPUT_WORK = "vcard-options-input-work-parameters";
    public static String KEY_DISPLAY_NICK_NAME = "vcard-options-display-list-nick_name";
    public static String KEY_DISPLAY_FIRST_NAME = "vcard-options-display-list-first-name";
    public static String KEY_DISPLAY_LAST_NAME = "vcard-options-display-list-last-name";
    public static String KEY_DISPLAY_WORK_COMPANY = "vcard-options-display-list-work-company";
    /**
     * Fallbacks used by activate when a key has never been stored.
     */
    public static boolean defaultInputHome = false;
    public static boolean defaultInputWork = false;
    public static boolean defaultDisplayFirstName = false;
    public static boolean defaultDisplayLastName = true;
    public static boolean defaultDisplayWorkCompany = false;
    public static boolean defaultDisplayNickName = true;
    /**
     * Navigation target used by both Insert and Back.
     */
    public short returnCode;
    private ChoiceField homeChoice;
    private ChoiceField displayChoice;
    private String keyPrefix;
    /**
     * Must be set before a successful Insert; if it is null, clearNamesView throws and the error
     * is shown.
     */
    public VCardViewScreen profile;
    /**
     * Screen ids released from the cache after a successful save.
     */
    private short[] pendingCommands;

    public VCardOptionsScreen(short screenType, String keyPrefix, short[] pendingCommands) {
        super(screenType);
        this.defaultView = newView((short) 5034);
        this.keyPrefix = keyPrefix;
        this.pendingCommands = pendingCommands;
    }

    public void enter(BackgroundTask2 controller) throws Exception {
        EditableForm container = getCurrentView();

        this.homeChoice =
                new ChoiceField(this, Choice.MULTIPLE, (short) 5043, FieldFlags.CHOICES,
                true, new ListScreen(false));
        ((ListScreen) this.homeChoice.owner).appendLabel(App.store.getString((short) 5018));
        ((ListScreen) this.homeChoice.owner).appendLabel(App.store.getString((short) 5019));
        // The four display options are read by index as first name, last name, work company and
        // nick name in both activate and onCommand.
        this.displayChoice =
                new ChoiceField(this, Choice.MULTIPLE, (short) 5044, FieldFlags.CHOICES,
                true, new ListScreen(false));
        ((ListScreen) this.displayChoice.owner).appendLabel(App.store.getString((short) 5000));
        ((ListScreen) this.displayChoice.owner).appendLabel(App.store.getString((short) 5001));
        ((ListScreen) this.displayChoice.owner).appendLabel(App.store.getString((short) 5021));
        ((ListScreen) this.displayChoice.owner).appendLabel(App.store.getString((short) 5002));
        container.append(this.homeChoice);
        container.append(this.displayChoice);

        addCommand2(App.getInstance().session.getInsertCommand(), false);

        ActionCommand command = App.getInstance().session.getBackCommand();
        addCommand2(command, false);
        super.scrollable = false;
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

    public void activate(BackgroundTask2 controller) throws Exception {
        // Index 0 is the home input flag and index 1 the work input flag.
        boolean[] arrayOfFlags = new boolean[2];
        arrayOfFlags[0] =
                AppEnvironment.settingsStore.getBoolean(
                this.keyPrefix + KEY_INPUT_HOME,
                new Boolean(defaultInputHome));
        arrayOfFlags[1] =
                AppEnvironment.settingsStore.getBoolean(
                this.keyPrefix + KEY_INPUT_WORK,
                new Boolean(defaultInputWork));
        this.homeChoice.itemState.value = arrayOfFlags;

        // Each index holds the stored value, or its default when the key is absent.
        boolean[] arrayOfFlags2 = new boolean[4];
        arrayOfFlags2[0] =
                AppEnvironment.settingsStore.getBoolean(
                this.keyPrefix + KEY_DISPLAY_FIRST_NAME,
                new Boolean(defaultDisplayFirstName));
        arrayOfFlags2[1] =
                AppEnvironment.settingsStore.getBoolean(
                this.keyPrefix + KEY_DISPLAY_LAST_NAME,
                new Boolean(defaultDisplayLastName));
        arrayOfFlags2[2] =
                AppEnvironment.settingsStore.getBoolean(
                this.keyPrefix + KEY_DISPLAY_WORK_COMPANY,
                new Boolean(defaultDisplayWorkCompany));
        arrayOfFlags2[3] =
                AppEnvironment.settingsStore.getBoolean(
                this.keyPrefix + KEY_DISPLAY_NICK_NAME,
                new Boolean(defaultDisplayNickName));
        this.displayChoice.itemState.value = arrayOfFlags2;

        update();

        super.enabled = false;
        // Cleared while the screen is shown; the Insert and Back paths set them true again.
        super.focusable = false;
        super.showTitle = false;
    }

    public void onCommand(ActionCommand command, Displayable displayable)
    {
        if (command == App.getInstance().session.getInsertCommand()) {
            if (saveState((short) 4)) {
                boolean[] displayFlags =
                        (boolean[]) this.displayChoice.itemState.value;
                boolean flag = false;
                // Stops at the first selected flag; for example {false, true, false, false} ends
                // with flag true at i = 1.
                for (int i = 0; (!flag) && (i < displayFlags.length); i++)
                    flag = displayFlags[i];
                // With no display flag selected, an alert is shown, nothing is stored and the
                // screen stays open.
                if (!flag) {
                    // at least one display field has to stay selected
                    ImAlert dialog =
                            (ImAlert) Navigator.loadScreen(
                            (short) 4);

                    dialog
                            .showAlertText(super.id, super.id, this.displayChoice
                            .getLabel()
                            + ":"
                            + App.store.getString((short) 1000));
                } else {
                    boolean[] inputFlags =
                            (boolean[]) this.homeChoice.itemState.value;

                    // Written in the same index order that activate reads them.
                    AppEnvironment.settingsStore.putBoolean(this.keyPrefix + KEY_INPUT_HOME, new Boolean(inputFlags[0]));

                    AppEnvironment.settingsStore.putBoolean(this.keyPrefix + KEY_INPUT_WORK, new Boolean(inputFlags[1]));

                    AppEnvironment.settingsStore.putBoolean(this.keyPrefix + KEY_DISPLAY_FIRST_NAME, new Boolean(displayFlags[0]));

                    AppEnvironment.settingsStore.putBoolean(this.keyPrefix + KEY_DISPLAY_LAST_NAME, new Boolean(displayFlags[1]));

                    AppEnvironment.settingsStore.putBoolean(this.keyPrefix + KEY_DISPLAY_WORK_COMPANY, new Boolean(displayFlags[2]));

                    AppEnvironment.settingsStore.putBoolean(this.keyPrefix + KEY_DISPLAY_NICK_NAME, new Boolean(displayFlags[3]));

                    try {
                        int i;
                        for (i = 0; i < this.pendingCommands.length; i++) {
                            // Releases each listed cached screen before the settings are saved.
                            App.getInstance().cache.release(this.pendingCommands[i], null);
                        }

                        AppEnvironment.settingsStore.save(true);

                        this.profile.clearNamesView();

                        super.enabled = true;
                        super.focusable = true;
                        super.showTitle = true;
                        App.getInstance().registry.navigateAlertTo(super.id, (short) 9, this.returnCode);
                    } catch (Exception exception) {
                        // A failure here, after the booleans were already put, is shown as an
                        // error and the screen does not navigate.
                        App.getInstance().registry.showError(super.id, exception, null);
                    }
                }
            }
        } else if (command == App.getInstance().session.getBackCommand()) {
            super.enabled = true;
            super.focusable = true;
            super.showTitle = true;
            App.getInstance().registry.navigateTo(super.id, this.returnCode);
        }
    }
}
