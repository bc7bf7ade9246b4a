/*
 * Settings page with up to four views chosen by the constructor flags: an optional one for user
 * identifier, password and email, a time zone view, a general settings view and an optional extra
 * view. enter builds the fields and forms, adds one command per view that switches to it, and
 * loads the choice lists. activate fills the fields from settingsStore and AppEnvironment. On OK,
 * the extra view only checks its value, while the other views, once saveState passes, write
 * everything back, apply the time zone, save the store, clear the cache and navigate to
 * requestCode. Back navigates without saving.
 */
package unnamed;

import java.util.TimeZone;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class SettingsScreen2 extends FormPage {

    /**
     * Captured when the page is built.
     */
    private MainMidlet app = MainMidlet.getInstance();
    /**
     * Screen that OK and Back navigate to; it is not set anywhere in this class.
     */
    public short requestCode;

    private ChoiceField timeZoneList;
    private SearchTextField timeoutField;
    private SearchTextField primaryField;
    private SearchTextField secondaryField;
    private SearchTextField tertiaryField;
    private ChoiceField optionGroup;
    private ChoiceField choiceGroup;
    private SearchTextField extraField;

    private EditableForm mainForm;
    private EditableForm extraForm;
    private EditableForm timeZoneForm;
    private StringItem infoItem;
    private EditableForm settingsForm;

    public BluetoothManager dispatcher;

    private ActionCommand mainCommand;
    private ActionCommand timeZoneCommand;
    private ActionCommand settingsCommand;
    private ActionCommand extraCommand;

    /**
     * These two flags, set once in the constructor, decide which fields, forms and commands enter
     * creates; when false those stay null.
     */
    private boolean hasMain;
    private boolean hasExtra;

    public SettingsScreen2(short t, boolean m, boolean p) {
        super(t);
        
        super.defaultView = newView((short) 1087);
        
        this.hasMain = m;
        this.hasExtra = p;
    }
    
    @Override
    public void enter(BackgroundTask2 n) throws Exception {
        if (hasMain) {
            // Three text fields for user identifier, password and email, filled by activate and
            // stored by OK.
            this.primaryField = new SearchTextField((short) 1096, null, 10, 0, ValueType.STRING, false);
            this.secondaryField = new SearchTextField((short) 1097, null, 10, 65536, ValueType.STRING, false);
            this.tertiaryField = new SearchTextField((short) 1095, null, 40, 1, ValueType.STRING, true);
        }

        if (hasExtra) {
            this.extraField = new SearchTextField((short) 1098, null, 10, 1, ValueType.STRING, true);
        }

        // The popup list holds one entry per time zone ID, in the order TimeZone.getAvailableIDs
        // returns them.
        this.timeZoneList = new ChoiceField(Choice.POPUP, (short) 1093, ValueType.STRING, false, null, new ListScreen(false));

        String[] availableTimeZones = TimeZone.getAvailableIDs();
        for (int i = 0; i < availableTimeZones.length; i++) {
            ((ListScreen) this.timeZoneList.owner).appendLabel(availableTimeZones[i]);
        }
        
        // Two boolean entries: index 0 is stored to highMemoryModeEnabled and index 1 under
        // lineSepCrKey, matching activate and OK.
        this.optionGroup = new ChoiceField(this, Choice.MULTIPLE, (short) 1088, ValueType.BOOLEAN_ARRAY, true, new ListScreen(false));
        ((ListScreen) this.optionGroup.owner).appendLabel(App.store.getString((short) 1089));
        ((ListScreen) this.optionGroup.owner).appendLabel(App.store.getString((short) 1142));

        // Three boolean entries mapped by index to timeZoneEnabled, lineSepCrEnabled and
        // pagableListEnabled.
        this.choiceGroup = new ChoiceField(this, Choice.MULTIPLE, (short) 1094, ValueType.BOOLEAN_ARRAY, true, new ListScreen(false));
        ((ListScreen) this.choiceGroup.owner).appendLabel(App.store.getString((short) 1091));
        ((ListScreen) this.choiceGroup.owner).appendLabel(App.store.getString((short) 1090));
        ((ListScreen) this.choiceGroup.owner).appendLabel(App.store.getString((short) 1092));

        // Integer field limited to the range 4 to 50 and stored under pagableListMaxItemKey.
        this.timeoutField = new SearchTextField((short) 1100, null, 2, ValueType.INTEGER, false, new LongRange(4L, 50L));

        // Views are added in the same order main, time zone, settings, extra that resetView uses
        // for their indexes.
        if (hasMain) {
            addView(this.mainForm = new EditableForm((short) 1110, this));
        }

        addView(this.timeZoneForm = new EditableForm((short) 1111, this));
        addView(this.settingsForm = new EditableForm((short) 1112, this));
        
        if (hasExtra) {
            addView(this.extraForm = new EditableForm((short) 1114, this));
        }

        if (hasMain) {
            ((Form) this.mainForm).append(this.primaryField);
            ((Form) this.mainForm).append(this.secondaryField);
            ((Form) this.mainForm).append(this.tertiaryField);
        }

        if (hasExtra) {
            ((Form) this.extraForm).append(this.extraField);
        }

        ((Form) this.timeZoneForm).append(this.timeZoneList);

        this.infoItem = new StringItem(App.store.getString((short) 1078), "");
        this.infoItem.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);

        ((Form) this.settingsForm).append(this.infoItem);
        ((Form) this.settingsForm).append(this.optionGroup);
        ((Form) this.settingsForm).append(this.timeoutField);
        ((Form) this.settingsForm).append(this.choiceGroup);

        addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
        addCommand2(MainMidlet.getInstance().session.getBackCommand(), false);

        this.scrollable = false;

        if (hasMain) {
            this.mainCommand = new ActionCommand((short) 1110, 1, 2);
            super.addCommandToView(this.mainCommand, this.mainForm, true);
        }

        this.timeZoneCommand = new ActionCommand((short) 1111, 1, 2);
        this.settingsCommand = new ActionCommand((short) 1112, 1, 2);
        // Created even without the extra view, but added only when hasExtra.
        this.extraCommand = new ActionCommand((short) 1114, 1, 2);
        super.addCommandToView(this.timeZoneCommand, this.timeZoneForm, true);
        super.addCommandToView(this.settingsCommand, this.settingsForm, true);

        if (hasExtra) {
            super.addCommandToView(this.extraCommand, this.extraForm, true);
        }

        this.useCommandMenu = false;
        // The page is shown first and the three choice lists are loaded afterwards.
        show(true);

        this.timeZoneList.loadWithFlags(n, true, false);
        this.optionGroup.loadWithFlags(n, true, false);
        this.choiceGroup.loadWithFlags(n, true, false);
    }
    
    @Override
    public void release() {
        this.infoItem = null;
        this.secondaryField = null;
        this.primaryField = null;
        this.tertiaryField = null;
        this.choiceGroup = null;
        this.timeZoneList = null;
        this.optionGroup = null;
        this.timeoutField = null;

        this.mainForm = null;
        this.timeZoneForm = null;
        this.settingsForm = null;

        this.mainCommand = null;
        this.timeZoneCommand = null;
        this.settingsCommand = null;

        super.release();
    }

    @Override
    public void activate(BackgroundTask2 n) throws Exception {
        if (hasMain) {
            // Missing values fall back to unknownValue for the identifier and null for password
            // and email.
            String nick = AppEnvironment.settingsStore.getString(AppEnvironment.userIdentifierKey, AppEnvironment.unknownValue);
            String password = AppEnvironment.settingsStore.getString(AppEnvironment.userPasswordKey, (String) null);
            String email = AppEnvironment.settingsStore.getString(AppEnvironment.userEmailKey, (String) null);

            this.primaryField.data.value = nick;
            this.secondaryField.data.value = password;
            this.tertiaryField.data.value = email;
        }
        
        TimeZone zone = TimeZone.getDefault();
        String id = zone.getID();
        // When no zone is stored the device's default zone ID is shown.
        String storedId = AppEnvironment.settingsStore.getString(AppEnvironment.timeZoneKey, id);

        this.timeZoneList.itemState.value = storedId;

        boolean[] userSettings;
        // Fresh arrays are built on each activate, so marks changed and not saved are discarded.
        this.optionGroup.itemState.value = (userSettings = new boolean[2]);
        userSettings[0] = AppEnvironment.highMemoryModeEnabled;
        userSettings[1] = AppEnvironment.settingsStore.getBoolean(AppEnvironment.lineSepCrKey, App.TRUE);

        this.choiceGroup.itemState.value = (userSettings = new boolean[3]);
        userSettings[0] = AppEnvironment.timeZoneEnabled;
        userSettings[1] = AppEnvironment.lineSepCrEnabled;
        userSettings[2] = AppEnvironment.pagableListEnabled;

        // Falls back to defaultRetryCount when nothing is stored.
        this.timeoutField.data.value =
                AppEnvironment.settingsStore.getInteger(AppEnvironment.pagableListMaxItemKey, new Integer(AppEnvironment.defaultRetryCount));

        update();
        
        // These are cleared here and set back to true on each path that navigates away: a
        // successful save, an accepted extra value and Back.
        this.enabled = false;
        this.focusable = false;
        super.showTitle = false;
    }

    @Override
    public void resetView() {
        // Indexes follow which views exist. Example: hasMain false and hasExtra true gives time
        // zone 0, settings 1, extra 2.
        int index = 0;
    
        if (this.mainForm != null) {
            super.setView(this.mainForm, index++);
        }
        
        super.setView(this.timeZoneForm, index++);
        super.setView(this.settingsForm, index++);
        
        if (this.extraForm != null) {
            super.setView(this.extraForm, index);
        }
    }
    
    @Override
    public void onCommand(ActionCommand cmd, Displayable d) {
        // Each view command only switches to its view and returns.
        if (cmd == this.mainCommand) {
            showView(this.mainForm, true);
            
            return;
        } else
        if (cmd == this.timeZoneCommand) {
            showView(this.timeZoneForm, true);
            
            return;
        } else
        if (cmd == this.settingsCommand) {
            showView(this.settingsForm, true);
            
            return;
        } else
        if (cmd == this.extraCommand) {
            showView(this.extraForm, true);
            
            return;
        } else
        if (cmd == MainMidlet.getInstance().session.getOkCommand()) {
            // On the extra tab only the entered value is checked, nothing is saved
            if (getCurrentView() == this.extraForm) {
                // Reads the entered text into data.value before it is checked.
                this.extraField.requestRefresh();

                // An empty entry gets the same message as a rejected one.
                if (this.extraField.data.value != null) {
                    try {
                        // The value is accepted only when isAllowed returns true; exceptions from
                        // it are shown as an error.
                        if (app.isAllowed((String) this.extraField.data.value)) {
                            this.enabled = true;
                            super.showTitle = true;
                            this.focusable = true;

                            MainMidlet.getInstance().registry.navigateAlertTo(super.id, (short) 18, this.requestCode);
                        } else {
                            MainMidlet.getInstance().registry.showMessage(
                                    super.id, App.store.getString((short) 1007),
                                    this.extraField
                            );
                        }
                    } catch (Exception e) {
                        MainMidlet.getInstance().registry.showError(super.id, e, null);
                    }
                } else {
                    MainMidlet.getInstance().registry.showMessage(
                            super.id, App.store.getString((short) 1007),
                            this.extraField
                    );
                }
                
                return;
            }
            
            // When saveState returns false nothing is stored and the page stays open.
            if (saveState((short) 4)) {
                if (hasMain) {
                    String nick = (String) this.primaryField.data.value;
                    String password = (String) this.secondaryField.data.value;
                    String email = (String) this.tertiaryField.data.value;

                    AppEnvironment.settingsStore.putString(AppEnvironment.userIdentifierKey, nick);
                    AppEnvironment.settingsStore.putString(AppEnvironment.userPasswordKey, password);
                    AppEnvironment.settingsStore.putString(AppEnvironment.userEmailKey, email);
                }

                String clientId = (String) this.timeZoneList.itemState.value;

                // With no zone chosen the device's default zone ID is stored.
                if (clientId == null) {
                    clientId = TimeZone.getDefault().getID();
                }

                boolean[] userSettings;
                // Index 0 goes to the static flag and index 1 to the store, the same mapping
                // activate reads.
                AppEnvironment.highMemoryModeEnabled = (userSettings = (boolean[]) this.optionGroup.itemState.value)[0];
                AppEnvironment.settingsStore.putBoolean(AppEnvironment.lineSepCrKey, new Boolean(userSettings[1]));

                // Indexes 0, 1 and 2 go to the three static flags in the order the entries were
                // added.
                AppEnvironment.timeZoneEnabled = (userSettings = (boolean[]) this.choiceGroup.itemState.value)[0];
                AppEnvironment.lineSepCrEnabled = userSettings[1];
                AppEnvironment.pagableListEnabled = userSettings[2];

                AppEnvironment.settingsStore.putString(AppEnvironment.timeZoneKey, clientId);
                AppEnvironment.settingsStore.putInteger(AppEnvironment.pagableListMaxItemKey, (Integer) this.timeoutField.data.value);

                // The new zone is applied before the store is saved, so it stays in effect even if
                // the save below throws.
                App.setTimeZone(clientId);

                try {
                    // On a failed save the error is shown and the page stays open, with the static
                    // flags and time zone set above left as they are.
                    AppEnvironment.settingsStore.save(true);

                    this.enabled = true;
                    this.focusable = true;
                    super.showTitle = true;

                    // The cache is cleared only after the store has been saved.
                    MainMidlet.getInstance().cache.clearAll(true);
                    MainMidlet.getInstance().registry.navigateAlertTo(super.id, (short) 9, this.requestCode);
                } catch (Exception e) {
                    MainMidlet.getInstance().registry.showError(super.id, e, null);
                }
            }
        } else
        if (cmd == MainMidlet.getInstance().session.getBackCommand()) {
            // Back navigates away without storing any edits.
            this.enabled = true;
            this.focusable = true;
            super.showTitle = true;

            MainMidlet.getInstance().registry.navigateTo(super.id, this.requestCode);
        }
    }

}
