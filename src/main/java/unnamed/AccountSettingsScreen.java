/*
 * Builds a four-page settings screen for an XmppAccount, reading every value from
 * AppEnvironment.settingsStore and writing it back. The constructor makes three of the forms and
 * the two string lists. enter builds all items and commands and appends them to the forms,
 * activate copies stored values into them and picks the command set, and release detaches from the
 * roster and drops them. onCommand switches pages, edits the stored server and SOCKS lists,
 * validates and saves all fields, or acts on the account chosen from the roster. showAccount keeps
 * that account choice and its detail fields in step and is shared by activate, process and
 * onItemAttach; onResult receives the answer to the question opened for accountDeleteCommand.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AccountSettingsScreen extends FormPage implements Processor, ResultCallback {
    private SearchTextField hostField;
    private SearchTextField portField;
    private SearchTextField proxyField;
    private SearchTextField userField;
    private SearchTextField timeoutField;
    private SearchTextField retryField;
    private SearchTextField inactivityField;
    private ChoiceField protocolChoice;
    private StringItem statusItem;
    private ActionCommand advancedCommand;
    private ActionCommand pollingCommand;
    private ActionCommand generalCommand;
    /**
     * Read only in enter: when true, pollModeChoice gets a second label.
     */
    private boolean pollingEnabled = false;
    private ActionCommand saveCommand;
    private ActionCommand applyCommand;
    private ActionCommand testCommand;
    private SearchTextField pollCountField;
    private SearchTextField pollIntervalField;
    private SearchTextField pollTimeoutField;
    private SearchTextField pollRetryField;
    private SearchTextField pollDelayField;
    private SearchTextField pollLimitField;
    private ChoiceField pollModeChoice;
    /**
     * Parsed copy of the string stored under app.serverListKey; serverChoice is rebuilt from it in
     * the same order, so an index selected in the choice is used directly as an index here.
     */
    private StringList serverList;
    private ChoiceField serverChoice;
    private SearchTextField newServerField;
    private ActionCommand serverCommand;
    private ActionCommand socksRemoveCommand;
    private ActionCommand removeServerCommand;
    private ActionCommand addServerCommand;
    private ActionCommand accountNewCommand;
    private ActionCommand accountDeleteCommand;
    private ActionCommand backCommand;
    /**
     * generalForm, serverForm and pollingForm are made in the constructor; advancedForm is taken
     * in enter from whatever view is current at that moment.
     */
    private EditableForm generalForm;
    private EditableForm serverForm;
    private EditableForm advancedForm;
    private EditableForm pollingForm;
    private ChoiceField socksChoice;
    private SearchTextField socksHostField;
    /**
     * Parsed copy of the string stored under app.socksListKey, kept in the same order as the
     * entries of socksChoice.
     */
    private StringList socksList;
    private ChoiceField sessionChoice;
    private XmppAccount app;
    private ChoiceField accountNameField;
    private SearchTextField accountHostField;
    private SearchTextField accountPortField;
    private StringItem accountInfoItem;
    /**
     * Account key remembered when an account command runs; showAccount prefers it over its own
     * argument, and onFieldChanged clears it so the user's pick is read back instead.
     */
    private String selectedAccountName;
    private ChoiceField compressChoice;
    private ChoiceField tlsChoice;
    private ChoiceField httpsChoice;
    private SearchTextField pollBackoffField;


    /**
     * Called for roster changes once enter has registered this screen as a roster listener:
     * reloads the account choice from the roster, reads back the current pick and refreshes the
     * page.
     */
    public final void process(ItemList list, BackgroundTask2 task) throws Exception {
        showAccount(task, true, null, true);
    }// end of process()


    /**
     * confirmed and result come from the InfoScreen opened by accountDeleteCommand, which passed
     * the looked-up DeviceInfo as its data, so result is cast back to DeviceInfo here. On
     * confirmation the three page flags are restored and app.openAccount gets its address; a
     * failure is shown as an error on this screen. A refusal navigates with the same short id that
     * was passed to InfoScreen.openScreen.
     */
    public final void onResult(boolean confirmed, int choice, Object result) {
        if (confirmed) {
            try {
                enabled = true;
                focusable = true;
                showTitle = true;
                app.openAccount(id, mode, selectedAccountName, ((DeviceInfo) result).address);
                return;
            } catch (Exception e) {
                MainMidlet.getInstance().registry.showError(id, e, null);
            }//end of try catch
        } else {
            MainMidlet.getInstance().registry.navigateTo((short) 12, id);
        }// end of if-else
    }// end of onConnectResult()


    /**
     * Only the lists and three of the forms are made here; every item and command is made in
     * enter, so activate and onCommand need enter to have run first.
     */
    public AccountSettingsScreen(XmppAccount account) {
        super(account.accountScreenId);

        serverList = new StringList();
        socksList = new StringList();

        app = account;
        // The account's menu, where the menu sets it on the way in: a copy built again after a request keeps its way back.
        mode = account.mainScreenId;
        // newView also returns the form for each later call, so the returned views are kept and
        // later filled in enter.
        defaultView = super.newView((short) 12184);

        generalForm = super.newView((short) 12198);
        serverForm = super.newView((short) 12206);
        pollingForm = super.newView((short) 12210);
    }// end of AccountSettingsScreen()


    public final void enter(BackgroundTask2 task) throws Exception {
        // advancedForm is not made in the constructor: it is the view current on entry.
        advancedForm = getCurrentView();

        // The account popup is backed directly by app.roster; notifyOnChange is turned off for
        // this choice only, and its detail fields are filled by showAccount rather than by
        // onFieldChanged.
        accountNameField = new ChoiceField(Choice.POPUP, (short) 12207, FieldFlags.TEXT, true, "----------", app.roster);
        accountNameField.notifyOnChange = false;

        accountHostField = new SearchTextField((short) 12185, null, 30, FieldFlags.TEXT, true, null, AbstractChatSession.TEXT_FILTER);

        accountPortField = new SearchTextField((short) 12186, null, 10, TextField.PASSWORD, FieldFlags.TEXT, true);

        newServerField = new SearchTextField((short) 12517, null, 50, TextField.ANY, FieldFlags.TEXT, true);

        // serverChoice and socksChoice start with empty lists; activate fills them from the stored
        // separator-joined strings.
        serverChoice = new ChoiceField(Choice.POPUP, (short) 1034, FieldFlags.TEXT, true, null, new ListScreen(false));

        // Choices built with this as the first argument have check-box labels; tlsChoice index 0
        // is stored under gtalkAccountKey, compressChoice index 0 under sslKey, and httpsChoice
        // index 0 under httpPollingUseKey.
        tlsChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 1034, FieldFlags.CHOICE, true, new ListScreen(false));
        ((ListScreen) tlsChoice.owner).appendLabel(App.store.getString((short) 12203));

        compressChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 1034, FieldFlags.CHOICE, true, new ListScreen(false));
        ((ListScreen) compressChoice.owner).appendLabel(App.store.getString((short) 12204));

        hostField = new SearchTextField((short) 12185, null, 30, FieldFlags.TEXT, false, null, AbstractChatSession.TEXT_FILTER);

        userField = new SearchTextField((short) 12196, null, 30, FieldFlags.TEXT, false, null, AbstractChatSession.TEXT_FILTER);

        // portField is loaded from and saved to XmppAccount.passwordKey, which fits the
        // TextField.PASSWORD constraint it is built with.
        portField = new SearchTextField((short) 12186, null, 10, TextField.PASSWORD, FieldFlags.TEXT, false);

        proxyField = new SearchTextField((short) 12187, null, 30, TextField.ANY, FieldFlags.TEXT, true);

        // timeoutField holds the value stored under portKey and accepts 1 to 64000; retryField
        // accepts 1 to 5.
        timeoutField = new SearchTextField((short) 12188, null, 5, FieldFlags.NUMBER, true, new LongRange(1L, 64000L));

        retryField = new SearchTextField((short) 12189, null, 4, FieldFlags.NUMBER, false, new LongRange(1L, 5L));

        statusItem = new StringItem(App.store.getString((short) 1078), null);
        statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        accountInfoItem = new StringItem(null, null);
        accountInfoItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

        // Two labels give two flags: index 0 maps to autoReconnectKey and index 1 to
        // sendFileStatusKey, in that order both in activate and in the save branch of onCommand.
        protocolChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 12195, FieldFlags.CHOICE, true, new ListScreen(false));
        ((ListScreen) protocolChoice.owner).appendLabel(App.store.getString((short) 12194));
        ((ListScreen) protocolChoice.owner).appendLabel(App.store.getString((short) 12205));
        protocolChoice.loadWithFlags(task, true, false);

        // 0 to 60 is allowed here, so unlike retryField a zero is accepted.
        inactivityField = new SearchTextField((short) 12201, null, 4, FieldFlags.NUMBER, true, new LongRange(0L, 60L));

        serverForm.append(accountNameField);
        serverForm.append(newServerField);
        serverForm.append(serverChoice);
        serverForm.append(accountInfoItem);
        serverForm.append(accountHostField);
        serverForm.append(accountPortField);

        advancedForm.append(hostField);
        advancedForm.append(userField);
        advancedForm.append(portField);
        advancedForm.append(proxyField);
        advancedForm.append(timeoutField);
        advancedForm.append(tlsChoice);
        advancedForm.append(compressChoice);
        advancedForm.append(retryField);
        advancedForm.append(protocolChoice);
        advancedForm.append(inactivityField);
        advancedForm.append(statusItem);

        httpsChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 1034, FieldFlags.CHOICE, true, new ListScreen(false));
        ((ListScreen) httpsChoice.owner).appendLabel(App.store.getString((short) 12197));

        pollIntervalField = new SearchTextField((short) 4015, null, 50, TextField.ANY, FieldFlags.TEXT, true);

        pollCountField = new SearchTextField((short) 4001, null, 50, TextField.ANY, FieldFlags.TEXT, true);

        // pollTimeoutField is saved under httpPollingPortKey and, when HTTP polling is checked,
        // must be filled; pollCountField is saved under httpPollingHostKey with the same rule.
        pollTimeoutField = new SearchTextField((short) 4011, null, 5, FieldFlags.NUMBER, true, new LongRange(1L, 64000L));

        pollRetryField = new SearchTextField((short) 4007, null, 4, FieldFlags.NUMBER, true, new LongRange(1L, 5L));

        pollLimitField = new SearchTextField((short) 4003, null, 10, TextField.ANY, FieldFlags.TEXT, true);

        pollBackoffField = new SearchTextField((short) 4004, null, 10, TextField.PASSWORD, FieldFlags.TEXT, true);

        // An exclusive choice whose state is a String, stored as is under httpPollingAmKey.
        pollModeChoice = new ChoiceField(Choice.EXCLUSIVE, (short) 4016, FieldFlags.TEXT, true, null, new ListScreen(true));
        ((ListScreen) pollModeChoice.owner).appendLabel(App.store.getString((short) 4017));
        if (pollingEnabled) {
            ((ListScreen) pollModeChoice.owner).appendLabel(App.store.getString((short) 4018));
        }// end of if()
        pollModeChoice.loadWithFlags(task, true, false);

        pollDelayField = new SearchTextField((short) 12202, null, 4, FieldFlags.NUMBER, false, new LongRange(0L, 60L));

        generalForm.append(httpsChoice);
        generalForm.append(pollCountField);
        generalForm.append(pollTimeoutField);
        generalForm.append(pollRetryField);
        generalForm.append(pollIntervalField);
        generalForm.append(pollModeChoice);
        generalForm.append(pollLimitField);
        generalForm.append(pollBackoffField);
        generalForm.append(pollDelayField);

        // Three exclusive labels; the state is an Integer stored under fileTransferModeKey, and
        // the value 2 makes socksHostField required when saving.
        sessionChoice = new ChoiceField(Choice.EXCLUSIVE, (short) 12211, FieldFlags.NUMBER, false, null, new ListScreen(false));
        ((ListScreen) sessionChoice.owner).appendLabel(App.store.getString((short) 12212));
        ((ListScreen) sessionChoice.owner).appendLabel(App.store.getString((short) 12213));
        ((ListScreen) sessionChoice.owner).appendLabel(App.store.getString((short) 12214));

        socksHostField = new SearchTextField((short) 4001, null, 50, TextField.ANY, FieldFlags.TEXT, true);

        socksChoice = new ChoiceField(Choice.POPUP, (short) 1034, FieldFlags.TEXT, true, null, new ListScreen(false));

        pollingForm.append(sessionChoice);
        pollingForm.append(socksHostField);
        pollingForm.append(socksChoice);

        // All five SCREEN commands share priority 4; the two ITEM commands below use priority 1.
        backCommand = new ActionCommand((short) 12215, Command.SCREEN, 4);

        saveCommand = new ActionCommand((short) 12191, Command.SCREEN, 4);
        applyCommand = new ActionCommand((short) 12193, Command.SCREEN, 4);

        accountNewCommand = new ActionCommand((short) 12208, Command.SCREEN, 4);
        accountDeleteCommand = new ActionCommand((short) 12209, Command.SCREEN, 4);
        addServerCommand = new ActionCommand((short) 12518, Command.SCREEN, 4);

        testCommand = new ActionCommand((short) 12192, Command.SCREEN, 4);
        serverCommand = new ActionCommand((short) 12206, Command.SCREEN, 4);
        pollingCommand = new ActionCommand((short) 12210, Command.SCREEN, 4);
        generalCommand = new ActionCommand((short) 12199, Command.SCREEN, 4);
        advancedCommand = new ActionCommand((short) 12200, Command.SCREEN, 4);
        removeServerCommand = new ActionCommand((short) 12519, Command.ITEM, 1);
        socksRemoveCommand = new ActionCommand((short) 12520, Command.ITEM, 1);

        // Each page command is added to the form it switches to, while the cancel command is added
        // through addCommand2; socksRemoveCommand is tied to pollingForm alone.
        super.addCommandToView(generalCommand, generalForm, true);
        super.addCommandToView(advancedCommand, advancedForm, true);
        super.addCommandToView(serverCommand, serverForm, true);
        super.addCommandToView(pollingCommand, pollingForm, true);
        addCommand2(MainMidlet.getInstance().session.getCancelCommand(), false);
        super.addCommandExclusive(socksRemoveCommand, pollingForm, false);

        super.useCommandMenu = false;
        super.scrollable = false;

        // These four choices are loaded only after show(true) has run.
        super.show(true);

        httpsChoice.loadWithFlags(task, true, false);
        httpsChoice.load(task, true);

        compressChoice.loadWithFlags(task, true, false);
        compressChoice.load(task, true);

        tlsChoice.loadWithFlags(task, true, false);
        tlsChoice.load(task, true);

        sessionChoice.loadWithFlags(task, true, false);
        sessionChoice.load(task, true);

        // Registered last, so process cannot reach showAccount before accountNameField and the
        // detail fields exist.
        app.roster.addListener(this);
    }// end of enter()


    /**
     * The listener is removed first: after the fields below are set to null, a roster callback
     * reaching process would fail in showAccount.
     */
    public final void release() {
        app.roster.removeListener(this);

        protocolChoice = null;
        hostField = null;
        userField = null;
        portField = null;
        proxyField = null;
        timeoutField = null;
        inactivityField = null;
        retryField = null;
        statusItem = null;
        httpsChoice = null;
        tlsChoice = null;
        compressChoice = null;
        // The two lists are disposed as well as dropped; they were made in the constructor, not in
        // enter.
        serverList.dispose();
        serverList = null;
        socksList.dispose();
        socksList = null;
        sessionChoice = null;
        socksHostField = null;
        accountNameField = null;
        accountHostField = null;
        accountPortField = null;
        newServerField = null;
        accountNewCommand = null;
        accountDeleteCommand = null;
        pollIntervalField = null;
        pollCountField = null;
        pollTimeoutField = null;
        pollRetryField = null;
        pollLimitField = null;
        pollBackoffField = null;
        pollModeChoice = null;
        pollDelayField = null;
        accountInfoItem = null;
        removeServerCommand = null;
        socksRemoveCommand = null;
        backCommand = null;

        super.release();
    }// end of release()


    /**
     * Attaching the account popup redraws the account details without reloading the roster.
     */
    public final void onItemAttach(BackgroundTask2 task, Item item) throws Exception {
        if (item == accountNameField) {
            showAccount(task, false, null, true);
        }// end of if()
    }// end of onItemAttach()


    /**
     * Copies every stored setting into its item, rebuilds the server and SOCKS choices, then
     * chooses the command set. Keys with no stored value fall back to the XmppAccount defaults or
     * to the literals given here.
     */
    public final void activate(BackgroundTask2 task) throws Exception {
        boolean protocolFlags[] = new boolean[2];
        protocolFlags[0] = AppEnvironment.settingsStore.getBoolean(XmppAccount.autoReconnectKey, App.FALSE);
        protocolFlags[1] = AppEnvironment.settingsStore.getBoolean(XmppAccount.sendFileStatusKey, App.FALSE);
        protocolChoice.itemState.value = protocolFlags;

        // hostField uses the per-instance app.historyKey, whereas the other fields here use static
        // XmppAccount keys.
        hostField.data.value = AppEnvironment.settingsStore.getString(app.historyKey, app.historyDefault);

        userField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.domainKey, XmppAccount.defaultDomain);

        portField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.passwordKey, XmppAccount.maskedPassword);

        proxyField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.hostKey, XmppAccount.defaultHost);

        timeoutField.data.value = AppEnvironment.settingsStore.getInteger(XmppAccount.portKey, XmppAccount.defaultPort);

        retryField.data.value = AppEnvironment.settingsStore.getInteger(XmppAccount.retriesKey, XmppAccount.defaultRetries);

        inactivityField.data.value = AppEnvironment.settingsStore.getInteger(XmppAccount.inactivityDetectorKey, XmppAccount.defaultTimeout);

        pollIntervalField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.httpPollingUrlKey, (String) null);

        pollCountField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.httpPollingHostKey, (String) null);

        // With nothing stored, the polling port shows 80 and the polling retries 3.
        pollTimeoutField.data.value = AppEnvironment.settingsStore.getInteger(XmppAccount.httpPollingPortKey, new Integer(80));

        pollRetryField.data.value = AppEnvironment.settingsStore.getInteger(XmppAccount.httpPollingRetriesKey, new Integer(3));

        pollLimitField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.httpPollingUiKey, (String) null);

        pollBackoffField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.httpPollingPasswordKey, (String) null);

        pollModeChoice.itemState.value = AppEnvironment.settingsStore.getString(XmppAccount.httpPollingAmKey, (String) null);

        pollDelayField.data.value = AppEnvironment.settingsStore.getInteger(XmppAccount.httpPollingDlKey, XmppAccount.defaultRetryDelay);

        boolean httpsFlags[] = new boolean[1];
        httpsFlags[0] = AppEnvironment.settingsStore.getBoolean(XmppAccount.httpPollingUseKey, App.FALSE);
        httpsChoice.itemState.value = httpsFlags;

        boolean tlsFlags[] = new boolean[1];
        tlsFlags[0] = AppEnvironment.settingsStore.getBoolean(XmppAccount.gtalkAccountKey, App.FALSE);
        tlsChoice.itemState.value = tlsFlags;

        boolean compressFlags[] = new boolean[1];
        compressFlags[0] = AppEnvironment.settingsStore.getBoolean(XmppAccount.sslKey, App.FALSE);
        compressChoice.itemState.value = compressFlags;

        socksHostField.data.value = AppEnvironment.settingsStore.getString(XmppAccount.fileTransferSpjiKey, (String) null);

        // Defaults to 1 when nothing is stored, so a new install does not require a SOCKS host.
        sessionChoice.itemState.value = AppEnvironment.settingsStore.getInteger(XmppAccount.fileTransferModeKey, new Integer(1));

        String serverNames = AppEnvironment.settingsStore.getString(app.serverListKey, (String) null);

        ((ListScreen) serverChoice.owner).clear();
        // The choice is cleared before it is refilled from the split list in order, so entry i of
        // the choice is serverList.get(i); this is what lets removeServerCommand use the selected
        // index on serverList.
        if (serverNames != null) {
            serverList.split(serverNames, AbstractChatSession.SERVER_SEPARATOR);
            for (int i = 0; i < serverList.size(); i++) {
                ((ListScreen) serverChoice.owner).appendLabel(serverList.get(i));
            }// end of for()
        }// end of if()
        serverChoice.loadWithFlags(task, true, false);
        serverChoice.load(null, true);

        String socksNames = AppEnvironment.settingsStore.getString(app.socksListKey, (String) null);

        ((ListScreen) socksChoice.owner).clear();
        if (socksNames != null) {
            socksList.split(socksNames, AbstractChatSession.SOCKS_SEPARATOR);

            for (int i = 0; i < socksList.size(); i++) {
                ((ListScreen) socksChoice.owner).appendLabel(socksList.get(i));
            }// end of for()
        }// end of if()
        socksChoice.loadWithFlags(task, true, false);
        socksChoice.load(null, true);

        // All five commands are taken off before any are added back, so calling activate again
        // neither duplicates them nor keeps commands from the other hasStatus case.
        removeCommand(applyCommand, true);
        removeCommand(saveCommand, true);
        removeCommand(testCommand, true);

        removeCommandAndMap(backCommand, true);
        removeCommandAndMap(MainMidlet.getInstance().session.getOkCommand(), true);
        // single-account mode offers save/ok, multi-account mode test/apply/back
        if (!app.hasStatus) {
            addCommandExclusive(saveCommand, advancedForm, false);

            addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
        } else {
            addCommandExclusive(testCommand, advancedForm, false);
            addCommandExclusive(applyCommand, advancedForm, false);

            addCommand2(backCommand, false);
        }// end of if-else

        update();

        // refresh is false because refresh3 is called right after.
        showAccount(task, true, null, false);
        super.refresh3();

        // The three page flags stay cleared while the screen is in use; save, apply, test, cancel,
        // the account commands and a confirmed onResult set them back to true first.
        super.enabled = false;
        super.focusable = false;
        super.showTitle = false;
    }// end of activate()


    /**
     * Fixes the page order: advancedForm 0, generalForm 1, serverForm 2, pollingForm 3.
     */
    public final void resetView() {
        super.setView(advancedForm, 0);
        super.setView(generalForm, 1);
        super.setView(serverForm, 2);
        super.setView(pollingForm, 3);
    }// end of resetView()


    /**
     * reload re-reads the roster into the account choice. A remembered selectedAccountName takes
     * priority over accountName. When both are null, the user's current choice is read back
     * instead of being set. The reader's roster changes (process) and the screen's activate reload
     * the same choice: one at a time.
     */
    public final synchronized void showAccount(BackgroundTask2 task, boolean reload, String accountName, boolean refresh) throws Exception {
        // updateActive(false) runs on the roster before the popup reloads its entries from it.
        if (reload) {
            app.roster.updateActive(false);
            accountNameField.loadWithFlags(null, true, false);
            accountNameField.load(task, true);
        }// end of if()

        if ((selectedAccountName == null) && (accountName == null)) {
            accountNameField.requestRefresh();
        } else {
            if (selectedAccountName != null) {
                accountNameField.itemState.value = selectedAccountName;
            } else {
                accountNameField.itemState.value = accountName;
            }// end of if-else()
            accountNameField.requestUpdate();
        }// end of if-else()

        // Read after the refresh or update above, so it is either the user's pick or the value
        // just set.
        String selectedValue = (String) accountNameField.itemState.value;

        // All four account and server commands are removed and then added back only as the state
        // allows, so repeated calls never stack them.
        removeCommand(accountDeleteCommand, true);
        removeCommand(accountNewCommand, true);
        removeCommand(addServerCommand, true);
        removeCommand(removeServerCommand, true);

        // When app.hasStatus is true and the pick is found in the roster, accountNewCommand is
        // offered and its type, description and path fill the details; accountDeleteCommand is
        // added only when its kind is not DeviceInfo.STATE_IDLE. Otherwise the three details are
        // cleared. addServerCommand needs hasStatus, while removeServerCommand is added in every
        // case.
        if (app.hasStatus) {
            if (selectedValue != null) {
                DeviceInfo deviceInfo;
                if ((deviceInfo = (DeviceInfo) app.roster.findByKey(selectedValue)) != null) {
                    super.addCommandExclusive(accountNewCommand, serverForm, false);
                    if (deviceInfo.kind != DeviceInfo.STATE_IDLE) {
                        super.addCommandExclusive(accountDeleteCommand, serverForm, false);
                    }// end of if()
                    accountHostField.setValue(deviceInfo.type);
                    accountInfoItem.setText(deviceInfo.description);
                    accountPortField.setValue(deviceInfo.path);
                } else {
                    accountHostField.setValue(null);
                    accountInfoItem.setText(null);
                    accountPortField.setValue(null);
                }// end of if-else()
            } else {
                accountHostField.setValue(null);
                accountInfoItem.setText(null);
                accountPortField.setValue(null);
            }// end of if-else()
            super.addCommandExclusive(addServerCommand, serverForm, false);
        } else {
            accountHostField.setValue(null);
            accountInfoItem.setText(null);
            accountPortField.setValue(null);
        }// end of if-else()
        super.addCommandExclusive(removeServerCommand, serverForm, false);

        if (refresh) {
            refresh3();
        }// end of if()
    }// end of showAccount()


    /**
     * Picking a stored server or SOCKS host copies it into its edit field. Any other choice clears
     * selectedAccountName and hands the field to openItem.
     */
    public final void onFieldChanged(ChoiceField field) {
        if (field == serverChoice) {
            serverChoice.requestRefresh();
            newServerField.setValue(serverChoice.itemState.value);

        } else if (field == socksChoice) {
            socksChoice.requestRefresh();
            socksHostField.setValue(socksChoice.itemState.value);

        } else {
            selectedAccountName = null;
            openItem(field, false, null, null, (short) -1);
        }// end of if-else()
    }// end of onFieldChanged()


    /**
     * Every branch that can fail catches its own exception and shows it with showError on this
     * screen, so onCommand never throws.
     */
    public final void onCommand(ActionCommand command, Displayable displayable) {
        if (command == generalCommand) {
            showView(generalForm, true);
        } else if (command == serverCommand) {
            showView(serverForm, true);
        } else if (command == advancedCommand) {
            showView(advancedForm, true);
        } else if (command == pollingCommand) {
            showView(pollingForm, true);
        } else if (command == socksRemoveCommand) {
            try {
                // With nothing selected the index is -1; the exception thrown here is caught just
                // below and shown as the field label followed by string 1005.
                if (socksChoice.getSelectedIndex() == -1) {
                    throw new Exception(new StringBuffer().append(socksHostField.getLabel()).append(App.store.getString((short) 1005)).toString());
                }// end of if()
                // Example: socksList x, y, z with index 1 selected becomes x, z; the joined string
                // is written under socksListKey, the choice is rebuilt from it and the host field
                // is emptied.
                socksList.removeAt(socksChoice.getSelectedIndex());
                AppEnvironment.settingsStore.putString(app.socksListKey, socksList.join(AbstractChatSession.SOCKS_SEPARATOR, false));
                ((ListScreen) socksChoice.owner).clear();
                for (int i = 0; i < socksList.size(); i++) {
                    ((ListScreen) socksChoice.owner).appendLabel(socksList.get(i));
                }// end of for()
                socksChoice.loadWithFlags(null, true, false);
                socksChoice.load(null, true);
                socksHostField.setString(null);
            } catch (Exception e) {
                MainMidlet.getInstance().registry.showError(id, e, null);
            }// end of try catch
        } else if (command == removeServerCommand) {
            try {
                if (serverChoice.getSelectedIndex() == -1) {
                    throw new Exception(new StringBuffer().append(newServerField.getLabel()).append(App.store.getString((short) 1005)).toString());
                }// end of if()
                // Same steps as the SOCKS removal, on serverList and serverListKey.
                serverList.removeAt(serverChoice.getSelectedIndex());
                AppEnvironment.settingsStore.putString(app.serverListKey, serverList.join(AbstractChatSession.SERVER_SEPARATOR, false));
                ((ListScreen) serverChoice.owner).clear();
                for (int i = 0; i < serverList.size(); i++) {
                    ((ListScreen) serverChoice.owner).appendLabel(serverList.get(i));
                }// end of for()
                serverChoice.loadWithFlags(null, true, false);
                serverChoice.load(null, true);
                newServerField.setString(null);
            } catch (Exception e) {
                MainMidlet.getInstance().registry.showError(id, e, null);
            }// end of try catch
        } else if (command == addServerCommand) {
            // refreshItem pulls the typed text into data.value before it is checked; null or blank
            // text shows string 1000 with the field label and stops there.
            FormPage.refreshItem(newServerField);
            if ((newServerField.data.value == null) || (TextUtil.isBlank((String) newServerField.data.value))) {

                MainMidlet.getInstance().registry.showMessage(id, new StringBuffer().append(App.store.getString((short) 1000)).append(newServerField.getLabel()).toString(), null);
                return;
            }// end of if()
            try {

                String serverName = (String) newServerField.data.value;
                // A name is inserted at the front only when absent. Example: list a, b plus c
                // gives c, a, b, saved at once; adding b leaves the list unchanged.
                if ((serverName != null) && (serverList.indexOf(serverName, 0) == -1)) {

                    serverList.insert(serverName, 0);
                    AppEnvironment.settingsStore.putString(app.serverListKey, serverList.join(AbstractChatSession.SERVER_SEPARATOR, false));
                    AppEnvironment.settingsStore.save(true);
                    ((ListScreen) serverChoice.owner).clear();
                    for (int i = 0; i < serverList.size(); i++) {
                        ((ListScreen) serverChoice.owner).appendLabel(serverList.get(i));
                    }// end of for()
                    serverChoice.loadWithFlags(null, true, false);
                    serverChoice.load(null, true);
                }// end of if()

                // The status packet is sent in both cases, including when the name was already
                // listed.
                app.sendPacket(new CommandMessage(CommandMessage.TYPE_STATUS, new Object[]{
                    app.getHistoryKey(),
                    (String) newServerField.data.value, App.FALSE
                }), false, false);

            } catch (Exception e) {
                MainMidlet.getInstance().registry.showError(id, e, null);
            }// end of try catch
        } else if ((command == accountNewCommand) || (command == accountDeleteCommand)) {
            // Both fields are refreshed so data.value holds what is on screen before it is read.
            accountHostField.requestRefresh();
            accountPortField.requestRefresh();

            String host = (String) accountHostField.data.value;
            String port = (String) accountPortField.data.value;

            String fieldName = "";
            // Only accountNewCommand needs host and port. Example: both empty gives two lines,
            // each string 1000 plus the field label, and nothing else happens.
            if (command == accountNewCommand) {
                if (host == null) {
                    fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(accountHostField.getLabel()).toString();

                    fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                }// end of if()
                if (port == null) {
                    fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(accountPortField.getLabel()).toString();

                    fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                }// end of if()
            }// end of if()

            if (fieldName.length() == 0) {
                enabled = true;
                focusable = true;
                showTitle = true;

                accountNameField.requestRefresh();
                // Remembered so that the next showAccount and onResult use this account even if
                // the popup changes meanwhile.
                selectedAccountName = (String) accountNameField.itemState.value;
                try {
                    DeviceInfo deviceInfo;
                    // A key not found in the roster ends the command silently, with the page flags
                    // left true.
                    if ((deviceInfo = (DeviceInfo) app.roster.findByKey(selectedAccountName)) == null) {
                        return;
                    }// end of if()

                    if (command != accountNewCommand) {
                        // deleting asks for confirmation first, see onResult(); the page stays as it is
                        // while asked, so a declined question comes back to it without entering it again
                        focusable = false;
                        enabled = false;
                        showTitle = false;
                        InfoScreen.openScreen((short) 12, id, App.store.getString((short) 12444), null, this, 0, deviceInfo);
                    } else {
                        // The entered host is stored into the roster entry's type before logging
                        // in with the entered host and port.
                        deviceInfo.type = host;
                        app.openAccountWithLogin(id, mode, selectedAccountName, host, port, deviceInfo.url);
                    }// end of if-else()

                } catch (Exception e) {
                    MainMidlet.getInstance().registry.showError(id, e, null);
                }// end of try catch()
            } else {
                MainMidlet.getInstance().registry.showMessage(id, fieldName, null);
            }// end of if-else()
        } else if ((command == backCommand) || (command == saveCommand) || (command == applyCommand) || (command == testCommand) || (command == MainMidlet.getInstance().session.getOkCommand())) {
            // Only when saveState((short) 4) returns true are the field values read and checked.
            if (saveState((short) 4)) {
                try {
                    boolean[] httpsFlags = (boolean[]) httpsChoice.itemState.value;
                    boolean[] tlsFlags = (boolean[]) tlsChoice.itemState.value;
                    boolean[] compressFlags = (boolean[]) compressChoice.itemState.value;
                    String host = (String) proxyField.data.value;
                    Integer port = (Integer) timeoutField.data.value;
                    boolean[] protocolFlags = (boolean[]) protocolChoice.itemState.value;
                    String httpHost = (String) pollCountField.data.value;
                    Integer httpPort = (Integer) pollTimeoutField.data.value;
                    Integer sessionType = sessionChoice.itemState.getIntValue();
                    String socksHost = (String) socksHostField.data.value;

                    //validating fields
                    String fieldName = "";
                    // Without HTTP polling the proxy host and the port are required; with it the
                    // polling host and port are, and a checked tlsChoice adds string 12057 as an
                    // error line. Example: polling on, polling host empty, tlsChoice checked gives
                    // two lines and nothing is saved.
                    if (!httpsFlags[0]) {

                        if (host == null) {
                            fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(proxyField.getLabel()).toString();

                            fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                        }// end of if()
                        if (port == null) {
                            fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(timeoutField.getLabel()).toString();

                            fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                        }// end of if()
                    } else {
                        if (httpHost == null) {
                            fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(pollCountField.getLabel()).append(" (HTTP Polling)").toString();

                            fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                        }// end of if()
                        if (httpPort == null) {
                            fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(pollTimeoutField.getLabel()).append(" (HTTP Polling)").toString();

                            fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                        }// end of if()
                        if (tlsFlags[0]) {
                            fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 12057)).toString();

                            fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                        }// end of if()
                    }// end of if-else()
                    // A session type of 2 also needs a SOCKS host, whichever transport is chosen.
                    if ((sessionType.intValue() == 2) && (socksHost == null)) {
                        fieldName = new StringBuffer().append(fieldName).append(App.store.getString((short) 1000)).append(socksHostField.getLabel()).append("(SOCKS Proxy)").toString();

                        fieldName = new StringBuffer().append(fieldName).append(App.lineSeparator).toString();
                    }// end of if()
                    // Any collected line aborts the whole save, so no key is written when one
                    // field fails.
                    if (fieldName.length() != 0) {
                        MainMidlet.getInstance().registry.showMessage(id, fieldName, null);
                        return;
                    }// end of if()

                    String socksName;
                    // A new SOCKS host goes to the front of socksList and is saved at once, before
                    // the other settings.
                    if ((socksName = (String) socksHostField.data.value) != null
                            && socksList.indexOf(socksName, 0) == -1) {
                        socksList.insert(socksName, 0);
                        AppEnvironment.settingsStore.putString(app.socksListKey, socksList.join(AbstractChatSession.SOCKS_SEPARATOR, false));
                        AppEnvironment.settingsStore.save(true);
                    }// end of if()

                    // All settings are written first and committed by the single save(true) at the
                    // end.
                    AppEnvironment.settingsStore.putString(app.historyKey, (String) hostField.data.value);

                    AppEnvironment.settingsStore.putString(XmppAccount.domainKey, (String) userField.data.value);
                    AppEnvironment.settingsStore.putString(XmppAccount.passwordKey, (String) portField.data.value);
                    AppEnvironment.settingsStore.putString(XmppAccount.hostKey, host);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.portKey, port);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.retriesKey, (Integer) retryField.data.value);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.inactivityDetectorKey, (Integer) inactivityField.data.value);
                    AppEnvironment.settingsStore.putBoolean(XmppAccount.autoReconnectKey, new Boolean(protocolFlags[0]));
                    AppEnvironment.settingsStore.putBoolean(XmppAccount.sendFileStatusKey, new Boolean(protocolFlags[1]));

                    AppEnvironment.settingsStore.putString(XmppAccount.httpPollingUrlKey, (String) pollIntervalField.data.value);
                    AppEnvironment.settingsStore.putString(XmppAccount.httpPollingHostKey, httpHost);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.httpPollingPortKey, httpPort);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.httpPollingRetriesKey, (Integer) pollRetryField.data.value);
                    AppEnvironment.settingsStore.putString(XmppAccount.httpPollingUiKey, (String) pollLimitField.data.value);
                    AppEnvironment.settingsStore.putString(XmppAccount.httpPollingPasswordKey, (String) pollBackoffField.data.value);
                    AppEnvironment.settingsStore.putString(XmppAccount.httpPollingAmKey, (String) pollModeChoice.itemState.value);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.httpPollingDlKey, (Integer) pollDelayField.data.value);
                    AppEnvironment.settingsStore.putInteger(XmppAccount.fileTransferModeKey, sessionType);
                    AppEnvironment.settingsStore.putString(XmppAccount.fileTransferSpjiKey, socksHost);
                    AppEnvironment.settingsStore.putBoolean(XmppAccount.httpPollingUseKey, new Boolean(httpsFlags[0]));
                    AppEnvironment.settingsStore.putBoolean(XmppAccount.gtalkAccountKey, new Boolean(tlsFlags[0]));
                    AppEnvironment.settingsStore.putBoolean(XmppAccount.sslKey, new Boolean(compressFlags[0]));
                    AppEnvironment.settingsStore.save(true);

                    // The flags are restored for all five commands, including apply and test,
                    // which stay on this screen.
                    super.enabled = true;
                    super.focusable = true;
                    super.showTitle = true;

                    if ((command == backCommand) || (command == saveCommand)
                            || (command == MainMidlet.getInstance().session.getOkCommand())) {
                        // back, save and ok leave the screen towards mode; apply and test do not
                        // navigate.
                        MainMidlet.getInstance().registry.navigateAlertTo(id, (short) 9, mode);
                        app.returnTo(mode);
                    }// end of if()
                    // Save leaves the screen first and then connects from the screen it went to. Apply and
                    // test act on the active connection without navigating.
                    if (command == saveCommand) {
                        app.saveAndConnect(mode);
                    } else if (command == applyCommand) {
                        app.applySettings(app.activeConnection);
                    } else if (command == testCommand) {
                        app.testSettings(app.activeConnection);
                    }// end of if-else()
                } catch (Exception e) {
                    MainMidlet.getInstance().registry.showError(id, e, null);
                }// end of try catch
            }// end of if()
        } else if (command == MainMidlet.getInstance().session.getCancelCommand()) {
            // Nothing is written: the screen is left towards mode with the stored values
            // unchanged.
            super.enabled = true;
            super.focusable = true;
            super.showTitle = true;

            MainMidlet.getInstance().registry.navigateTo(id, mode);
        }// end of if()
    }// end of onCommand()
}// end of AccountSettingsScreen
