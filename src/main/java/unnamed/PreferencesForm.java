/*
 * Builds and runs a multi-page settings form for a chat session. The constructor creates the page
 * views, enter builds the fields and commands and places them on pages, activate copies stored
 * values from AppEnvironment.settingsStore into the fields, and onCommand writes them back when OK
 * is chosen. owner.sessionIndex decides which pages and entries exist: ONE_INDEX adds the extra
 * page with its timeout fields, while TWO_INDEX adds more history and notify entries. Each boolean
 * array that activate and onCommand use for a multiple-choice field must have one slot per label
 * appended in enter.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

public final class PreferencesForm extends FormPage {
    /**
     * Session whose keys, screen ids and sessionIndex drive the reads and writes here; release
     * sets it to null.
     */
    private AbstractChatSession owner;
    /**
     * Screen id navigated to after OK succeeds or Cancel is chosen; nothing in this class assigns
     * it.
     */
    public short formId;
    private EditableForm generalGroup;
    private EditableForm displayGroup;
    private EditableForm advancedGroup;
    /**
     * Created only for ONE_INDEX sessions and null otherwise; its uses in enter and resetView sit
     * behind the same sessionIndex check.
     */
    private EditableForm extraGroup;
    /**
     * Commands that switch the visible page in onCommand; extraLink, like extraGroup, exists only
     * for ONE_INDEX sessions.
     */
    private ActionCommand generalLink;
    private ActionCommand displayLink;
    private ActionCommand advancedLink;
    private ActionCommand extraLink;
    private ChoiceField timeoutChoice;
    private ChoiceField optionsChoice;
    private ChoiceField sortChoice;
    private ChoiceField mediaChoice;
    private SearchTextField timeoutGauge;
    private SearchTextField pauseGauge;
    private ChoiceField historyChoice;
    private ChoiceField sizeChoice;
    private ChoiceField notifyChoice;
    private SearchTextField searchField;
    private ChoiceField listChoice;
    private ChoiceField smileyChoice;
    private SearchTextField maxLengthField;
    private SearchTextField limitField;
    private ClearableGauge progressGauge;
    private StringItem progressLabel;
    private ActionCommand saveCommand;
    /**
     * Working copy of the entries shown in listChoice; activate reloads it from owner.lpmpKey and
     * onCommand writes it back after each change.
     */
    private StringList choiceList = new StringList();

    /**
     * Creates the page views up front so enter and resetView have targets, and sets generalGroup
     * as defaultView.
     */
    public PreferencesForm(AbstractChatSession owner) {
        super(owner.preferencesScreenId);
        this.owner = owner;
        generalGroup = super.newView(this.owner.optionsTitleId);
        displayGroup = super.newView(this.owner.optionsTitleId);
        advancedGroup = super.newView(this.owner.optionsTitleId);
        if (this.owner.sessionIndex == AppScreens.ONE_INDEX) {
            extraGroup = newView(this.owner.optionsTitleId);
        }
        super.defaultView = generalGroup;
    }

    /**
     * Creates the fields, labels them from App.store, places them on pages and then loads their
     * choice state. It needs the views from the constructor and must run before activate, which
     * writes into these fields.
     */
    public final void enter(BackgroundTask2 task) throws Exception {
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            // Timeout field gets LongRange 60 to 300 and the pause field 0 to 60; activate seeds
            // them with 60 and 0 when nothing is stored.
            timeoutGauge = new SearchTextField((short) 12124, null, 3, FieldFlags.BASIC, false, new LongRange(60L, 300L));
            pauseGauge = new SearchTextField((short) 12125, null, 3, FieldFlags.BASIC, false, new LongRange(0L, 60L));
            // Built only for ONE_INDEX sessions, where it ends with two labels; activate and
            // onCommand use a two-slot array to match.
            timeoutChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 1034, FieldFlags.GROUPED, true, new ListScreen(false));
            ((ListScreen) timeoutChoice.owner).appendLabel(App.store.getString((short) 12126));
            if (owner.sessionIndex == AppScreens.ONE_INDEX) {
                ((ListScreen) timeoutChoice.owner).appendLabel(App.store.getString((short) 12145));
            }
        }
        // One label, matched by the one-slot flags4 array in activate and selected2 in onCommand.
        optionsChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 1034, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) optionsChoice.owner).appendLabel(App.store.getString((short) 12144));
        // Two labels, matching the two flags read and written under DATE_IMPORT_KEY and
        // ACR_LIMIT_KEY.
        sortChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 12156, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) sortChoice.owner).appendLabel(App.store.getString((short) 12152));
        ((ListScreen) sortChoice.owner).appendLabel(App.store.getString((short) 12151));
        // Three labels; slot 2 is stored under USF_MC_KEY, which RecordEditScreen reads to choose
        // its font.
        mediaChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 12492, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) mediaChoice.owner).appendLabel(App.store.getString((short) 12495));
        ((ListScreen) mediaChoice.owner).appendLabel(App.store.getString((short) 12493));
        ((ListScreen) mediaChoice.owner).appendLabel(App.store.getString((short) 12494));
        // Two labels, or four for TWO_INDEX sessions; activate sizes flags1 the same way, so slots
        // 2 and 3 exist only then.
        historyChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 12127, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) historyChoice.owner).appendLabel(App.store.getString((short) 12128));
        ((ListScreen) historyChoice.owner).appendLabel(App.store.getString((short) 12129));
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            ((ListScreen) historyChoice.owner).appendLabel(App.store.getString((short) 12130));
            ((ListScreen) historyChoice.owner).appendLabel(App.store.getString((short) 12131));
        }
        historyChoice.loadWithFlags(task, true, false);
        // Four labels, or eight for TWO_INDEX; flags2 in activate and selected1 in onCommand
        // follow the same 4-or-8 layout, and slot 2 is also compared before and after saving.
        notifyChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 12141, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12143));
        ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12148));
        ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12150));
        ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12477));
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12149));
            ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12142));
            ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12147));
            ((ListScreen) notifyChoice.owner).appendLabel(App.store.getString((short) 12522));
        }
        notifyChoice.loadWithFlags(task, true, false);
        // Label text depends on the session kind; the gauge is built with owner.sessionCount and
        // owner.defaultBuffer, and activate then overwrites its value from dtrKey, defaulting to
        // defaultBuffer.
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            progressGauge = new ClearableGauge(App.store.getString((short) 12153), true, owner.sessionCount, owner.defaultBuffer);
        } else {
            progressGauge = new ClearableGauge(App.store.getString((short) 12154), true, owner.sessionCount, owner.defaultBuffer);
        }
        // Shows progressGauge as value/max; activate sets it first and onEvent keeps it current.
        progressLabel = new StringItem(null, null);
        // Bounds 2 to 20 and 2 to 10000 via LongRange; activate defaults these fields to 10 and
        // 500.
        maxLengthField = new SearchTextField((short) 12155, null, 2, FieldFlags.BASIC, true, new LongRange(2L, 20L));
        limitField = new SearchTextField((short) 12510, null, 5, FieldFlags.BASIC, true, new LongRange(2L, 10000L));
        // Four labels, matched by the four-slot flags3 and selected6 arrays for the notify keys
        // from notifySndKey to notifyDaKey.
        sizeChoice = new ChoiceField(this, Choice.MULTIPLE, (short) 12132, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) sizeChoice.owner).appendLabel(App.store.getString((short) 12133));
        ((ListScreen) sizeChoice.owner).appendLabel(App.store.getString((short) 12134));
        ((ListScreen) sizeChoice.owner).appendLabel(App.store.getString((short) 12135));
        ((ListScreen) sizeChoice.owner).appendLabel(App.store.getString((short) 12136));
        // Free-text entry saved under oconIpstKey on OK; if the text is new, it is also put at the
        // front of choiceList.
        searchField = new SearchTextField((short) 12159, null, 100, FieldFlags.EXTENDED, true, null, null);
        // Exclusive choice of five image items. Its state is one Integer rather than a boolean
        // array, stored under oconIpsKey.
        smileyChoice = new ChoiceField(Choice.EXCLUSIVE, (short) 12137, FieldFlags.BASIC, false, null, new ListScreen(false));
        ((ListScreen) smileyChoice.owner).appendItem(App.store.getString((short) 12243), ImageLoader.getCachedImage((short) 12250));
        ((ListScreen) smileyChoice.owner).appendItem(App.store.getString((short) 12245), ImageLoader.getCachedImage((short) 12252));
        ((ListScreen) smileyChoice.owner).appendItem(App.store.getString((short) 12246), ImageLoader.getCachedImage((short) 12253));
        ((ListScreen) smileyChoice.owner).appendItem(App.store.getString((short) 12265), ImageLoader.getCachedImage((short) 12264));
        ((ListScreen) smileyChoice.owner).appendItem(App.store.getString((short) 12247), ImageLoader.getCachedImage((short) 12254));
        // The extra page gets its three fields only when the constructor created it.
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            extraGroup.append(timeoutGauge);
            extraGroup.append(pauseGauge);
            extraGroup.append(timeoutChoice);
        }
        generalGroup.append(historyChoice);
        generalGroup.append(sizeChoice);
        advancedGroup.append(notifyChoice);
        advancedGroup.append(sortChoice);
        advancedGroup.append(mediaChoice);
        advancedGroup.append(maxLengthField);
        advancedGroup.append(limitField);
        advancedGroup.append(progressGauge);
        advancedGroup.append(progressLabel);
        // Popup list that activate fills from choiceList; choosing an entry copies it into
        // searchField through onFieldChanged.
        listChoice = new ChoiceField(Choice.POPUP, (short) 12160, FieldFlags.EXTENDED, true, null, new ListScreen(false));
        displayGroup.append(smileyChoice);
        displayGroup.append(searchField);
        displayGroup.append(listChoice);
        displayGroup.append(optionsChoice);
        addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
        addCommand2(MainMidlet.getInstance().session.getCancelCommand(), false);
        // Command on displayGroup whose handler in onCommand removes the selected listChoice
        // entry.
        super.putExclusiveViewCommand(saveCommand = new ActionCommand((short) 12315, Command.SCREEN, 1), displayGroup);
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            extraLink = new ActionCommand((short) 12139, Command.SCREEN, 2);
        }
        generalLink = new ActionCommand((short) 12138, Command.SCREEN, 2);
        displayLink = new ActionCommand((short) 12140, Command.SCREEN, 2);
        advancedLink = new ActionCommand((short) 12146, Command.SCREEN, 2);
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            super.addCommandToView(extraLink, extraGroup, true);
        }
        super.addCommandToView(generalLink, generalGroup, true);
        super.addCommandToView(displayLink, displayGroup, true);
        super.addCommandToView(advancedLink, advancedGroup, true);
        super.enabled = false;
        super.scrollable = false;
        super.show(true);
        // Choice fields load their state after the form is shown. smileyChoice gets only
        // loadWithFlags, and listChoice is loaded later in activate once its entries exist.
        sizeChoice.loadWithFlags(task, true, false);
        sizeChoice.load(task, true);
        historyChoice.loadWithFlags(task, true, false);
        historyChoice.load(task, true);
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            timeoutChoice.loadWithFlags(task, true, false);
            timeoutChoice.load(task, true);
        }
        smileyChoice.loadWithFlags(task, true, false);
        notifyChoice.loadWithFlags(task, true, false);
        notifyChoice.load(task, true);
        optionsChoice.loadWithFlags(task, true, false);
        optionsChoice.load(task, true);
        sortChoice.loadWithFlags(task, true, false);
        sortChoice.load(task, true);
        mediaChoice.loadWithFlags(task, true, false);
        mediaChoice.load(task, true);
    }

    /**
     * Drops the form's references to pages, fields and commands and disposes choiceList before the
     * base class releases its own state. enter and activate dereference these fields, so they
     * cannot run again afterwards.
     */
    public final void release() {
        sortChoice = null;
        mediaChoice = null;
        timeoutGauge = null;
        pauseGauge = null;
        timeoutChoice = null;
        notifyChoice = null;
        optionsChoice = null;
        historyChoice = null;
        sizeChoice = null;
        listChoice = null;
        maxLengthField = null;
        limitField = null;
        progressLabel = null;
        progressGauge = null;
        generalGroup = null;
        extraGroup = null;
        displayGroup = null;
        generalLink = null;
        extraLink = null;
        advancedLink = null;
        displayLink = null;
        smileyChoice = null;
        owner = null;
        choiceList.dispose();
        choiceList = null;
        super.release();
    }

    /**
     * Copies stored settings into the fields, each read naming its own default, then rebuilds
     * listChoice from the stored list and refreshes the display. enter must already have built the
     * fields.
     */
    public final void activate(BackgroundTask2 task) throws Exception {
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            timeoutGauge.data.value = AppEnvironment.settingsStore.getInteger(owner.explorerPeriodKey, new Integer(60));
            pauseGauge.data.value = AppEnvironment.settingsStore.getInteger(owner.inactivityKey, new Integer(0));
            // Two slots in label order: slot 0 comes from explorerOnConnectKey and slot 1 from
            // aeweKey, both defaulting to false.
            boolean[] flags;
            (flags = new boolean[2])[0] = AppEnvironment.settingsStore.getBoolean(owner.explorerOnConnectKey, App.FALSE);
            flags[1] = AppEnvironment.settingsStore.getBoolean(owner.aeweKey, App.FALSE);
            timeoutChoice.itemState.value = flags;
        }
        boolean[] flags1;
        // Length must match the labels from enter: 4 for TWO_INDEX, else 2. For example, a
        // TWO_INDEX session fills slots 2 and 3 from notifyDrCrKey and notifyDrKey, defaulting to
        // false.
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            flags1 = new boolean[4];
        } else {
            flags1 = new boolean[2];
        }
        flags1[0] = AppEnvironment.settingsStore.getBoolean(owner.notifyScCrKey, App.TRUE);
        flags1[1] = AppEnvironment.settingsStore.getBoolean(owner.notifyScKey, App.TRUE);
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            flags1[2] = AppEnvironment.settingsStore.getBoolean(owner.notifyDrCrKey, App.FALSE);
            flags1[3] = AppEnvironment.settingsStore.getBoolean(owner.notifyDrKey, App.FALSE);
        }
        historyChoice.itemState.value = flags1;
        boolean[] flags2;
        // Same rule with 8 slots for TWO_INDEX, else 4; slots 4 to 7 are read only in that case.
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            flags2 = new boolean[8];
        } else {
            flags2 = new boolean[4];
        }
        flags2[0] = AppEnvironment.settingsStore.getBoolean(owner.displayNicknameKey, App.TRUE);
        flags2[1] = AppEnvironment.settingsStore.getBoolean(owner.kcprKey, App.FALSE);
        flags2[2] = AppEnvironment.settingsStore.getBoolean(owner.aicocKey, App.TRUE);
        flags2[3] = AppEnvironment.settingsStore.getBoolean(owner.dpdKey, App.TRUE);
        if (owner.sessionIndex == AppScreens.TWO_INDEX) {
            flags2[4] = AppEnvironment.settingsStore.getBoolean(owner.acocKey, App.TRUE);
            flags2[5] = AppEnvironment.settingsStore.getBoolean(owner.somocKey, App.TRUE);
            flags2[6] = AppEnvironment.settingsStore.getBoolean(owner.saoseKey, App.FALSE);
            flags2[7] = AppEnvironment.settingsStore.getBoolean(owner.ipsKey, App.FALSE);
        }
        notifyChoice.itemState.value = flags2;
        // Defaults of 10, 500 and owner.defaultBuffer apply when the key was never stored.
        maxLengthField.data.value = AppEnvironment.settingsStore.getInteger(AppScreens.MIME_IMPORT_KEY, new Integer(10));
        limitField.data.value = AppEnvironment.settingsStore.getInteger(AppScreens.MIM_KEY, new Integer(500));
        progressGauge.data.value = AppEnvironment.settingsStore.getInteger(owner.dtrKey, new Integer(owner.defaultBuffer));
        boolean[] flags3;
        (flags3 = new boolean[4])[0] = AppEnvironment.settingsStore.getBoolean(owner.notifySndKey, App.TRUE);
        flags3[1] = AppEnvironment.settingsStore.getBoolean(owner.notifyVibKey, App.TRUE);
        flags3[2] = AppEnvironment.settingsStore.getBoolean(owner.notifyFbltKey, App.TRUE);
        flags3[3] = AppEnvironment.settingsStore.getBoolean(owner.notifyDaKey, App.TRUE);
        sizeChoice.itemState.value = flags3;
        searchField.data.value = AppEnvironment.settingsStore.getString(owner.oconIpstKey, (String) null);
        // Defaults to Contact.AVAILABLE and is wrapped as an Integer, because the exclusive choice
        // holds its state as one value.
        int intValue = AppEnvironment.settingsStore.getInteger(owner.oconIpsKey, new Integer(Contact.AVAILABLE));
        this.smileyChoice.itemState.value = new Integer(intValue);
        boolean[] flags4;
        (flags4 = new boolean[1])[0] = AppEnvironment.settingsStore.getBoolean(owner.losupKey, App.FALSE);
        optionsChoice.itemState.value = flags4;
        boolean[] flags5;
        (flags5 = new boolean[2])[0] = AppEnvironment.settingsStore.getBoolean(AppScreens.DATE_IMPORT_KEY, App.FALSE);
        flags5[1] = AppEnvironment.settingsStore.getBoolean(AppScreens.ACR_LIMIT_KEY, App.FALSE);
        sortChoice.itemState.value = flags5;
        boolean[] flags6;
        (flags6 = new boolean[3])[0] = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_SEND_KEY, App.TRUE);
        flags6[1] = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_MRU_KEY, App.FALSE);
        flags6[2] = AppEnvironment.settingsStore.getBoolean(AppScreens.USF_MC_KEY, App.FALSE);
        mediaChoice.itemState.value = flags6;
        // Stored entries are kept as one string joined by the list separator.
        String title;
        // When no list was stored, choiceList is cleared so entries from an earlier activation do
        // not linger.
        if ((title = AppEnvironment.settingsStore.getString(owner.lpmpKey, (String) null)) != null) {
            choiceList.split(title, AbstractChatSession.LIST_SEPARATOR);
        } else {
            choiceList.clear();
        }
        ((ListScreen) listChoice.owner).clear();
        // listChoice was emptied just before this loop and is refilled in choiceList order, so
        // repeated activations do not duplicate entries.
        for (int i = 0; i < choiceList.size(); i++) {
            ((ListScreen) listChoice.owner).appendLabel(choiceList.get(i));
        }
        // Loaded after refilling so it picks up the new entries; its selection then takes the same
        // stored text as searchField.
        listChoice.loadWithFlags(task, true, false);
        listChoice.load(null, true);
        listChoice.itemState.value = AppEnvironment.settingsStore.getString(owner.oconIpstKey, (String) null);
        // The values read above are shown in their fields before the views are rebuilt.
        update();
        refresh3();
        // For example, a gauge at 5 of 20 shows 5/20.
        progressLabel.setLabel(new StringBuffer().append(progressGauge.getValue()).append("/")
                .append(progressGauge.getMaxValue()).toString());
        // Turning focusable off lets onFieldChanged act while the form is being edited; OK and
        // Cancel turn it back on.
        super.focusable = false;
        super.enabled = false;
        super.showTitle = false;
    }

    /**
     * Places the pages at positions 0 to 2; the extra page goes last, at 3, and only when the
     * constructor created it.
     */
    public final void resetView() {
        super.setView(generalGroup, 0);
        super.setView(displayGroup, 1);
        super.setView(advancedGroup, 2);
        if (owner.sessionIndex == AppScreens.ONE_INDEX) {
            super.setView(extraGroup, 3);
        }
    }

    /**
     * Dispatches by command identity. Page links switch pages, the removal command edits the
     * stored list, OK stores the fields, previous and next step through pages, and Cancel leaves
     * without storing.
     */
    public final void onCommand(ActionCommand command, Displayable displayable) {
        if (command == generalLink) {
            showView(generalGroup, true);
            return;
        }
        if (command == extraLink) {
            showView(this.extraGroup, true);
            return;
        }
        if (command == displayLink) {
            showView(displayGroup, true);
            return;
        }
        if (command == advancedLink) {
            showView(advancedGroup, true);
            return;
        }
        if (command == saveCommand) {
            // Removes the selected entry from the stored list.
            try {
                // With no selection, the method throws its own Exception whose message is the
                // search field's label followed by string 1005. The catch shows it through
                // registry.showError, and the list stays unchanged.
                if (listChoice.getSelectedIndex() == -1) {
                    throw new Exception(new StringBuffer().append(searchField.getLabel())
                            .append(App.store.getString((short) 1005)).toString());
                }
                // Removes by index, writes the shortened list back under lpmpKey, refills
                // listChoice as activate does and clears searchField. For example, removing index
                // 1 from a, b, c stores a and c joined by LIST_SEPARATOR.
                choiceList.removeAt(listChoice.getSelectedIndex());
                AppEnvironment.settingsStore.putString(owner.lpmpKey, choiceList.join(AbstractChatSession.LIST_SEPARATOR, false));
                ((ListScreen) listChoice.owner).clear();
                for (int i = 0; i < choiceList.size(); i++) {
                    ((ListScreen) listChoice.owner).appendLabel(choiceList.get(i));
                }
                listChoice.loadWithFlags(null, true, false);
                listChoice.load(null, true);
                searchField.setString(null);
            } catch (Exception e) {
                MainMidlet.getInstance().registry.showError(super.id, e, null);
                return;
            }
        } else if (command == MainMidlet.getInstance().session.getOkCommand()) {
            // Nothing is stored unless saveState with 4 returns true; the slot order below mirrors
            // activate.
            if (saveState((short) 4)) {
                if (owner.sessionIndex == AppScreens.ONE_INDEX) {
                    AppEnvironment.settingsStore.putInteger(owner.explorerPeriodKey, (Integer) timeoutGauge.data.value);
                    AppEnvironment.settingsStore.putInteger(owner.inactivityKey, (Integer) pauseGauge.data.value);
                    boolean[] selected = (boolean[]) timeoutChoice.itemState.value;
                    AppEnvironment.settingsStore.putBoolean(owner.explorerOnConnectKey, new Boolean(selected[0]));
                    AppEnvironment.settingsStore.putBoolean(owner.aeweKey, new Boolean(selected[1]));
                }
                // The aicocKey value is read before it is overwritten, so it can later be compared
                // with the new choice in slot 2.
                boolean booleanValue = AppEnvironment.settingsStore.getBoolean(owner.aicocKey, App.TRUE);
                boolean[] selected1 = (boolean[]) notifyChoice.itemState.value;
                AppEnvironment.settingsStore.putBoolean(owner.displayNicknameKey, new Boolean(selected1[0]));
                AppEnvironment.settingsStore.putBoolean(owner.kcprKey, new Boolean(selected1[1]));
                AppEnvironment.settingsStore.putBoolean(owner.aicocKey, new Boolean(selected1[2]));
                AppEnvironment.settingsStore.putBoolean(owner.dpdKey, new Boolean(selected1[3]));
                boolean flag2 = selected1[2];
                if (owner.sessionIndex == AppScreens.TWO_INDEX) {
                    AppEnvironment.settingsStore.putBoolean(owner.acocKey, new Boolean(selected1[4]));
                    AppEnvironment.settingsStore.putBoolean(owner.somocKey, new Boolean(selected1[5]));
                    AppEnvironment.settingsStore.putBoolean(owner.saoseKey, new Boolean(selected1[6]));
                    AppEnvironment.settingsStore.putBoolean(owner.ipsKey, new Boolean(selected1[7]));
                }
                boolean[] selected2 = (boolean[]) optionsChoice.itemState.value;
                AppEnvironment.settingsStore.putBoolean(owner.losupKey, new Boolean(selected2[0]));
                boolean[] selected3 = (boolean[]) sortChoice.itemState.value;
                AppEnvironment.settingsStore.putBoolean(AppScreens.DATE_IMPORT_KEY, new Boolean(selected3[0]));
                AppEnvironment.settingsStore.putBoolean(AppScreens.ACR_LIMIT_KEY, new Boolean(selected3[1]));
                boolean[] selected4 = (boolean[]) mediaChoice.itemState.value;
                AppEnvironment.settingsStore.putBoolean(AppScreens.USF_SEND_KEY, new Boolean(selected4[0]));
                AppEnvironment.settingsStore.putBoolean(AppScreens.USF_MRU_KEY, new Boolean(selected4[1]));
                AppEnvironment.settingsStore.putBoolean(AppScreens.USF_MC_KEY, new Boolean(selected4[2]));
                boolean[] selected5 = (boolean[]) historyChoice.itemState.value;
                AppEnvironment.settingsStore.putBoolean(owner.notifyScCrKey, new Boolean(selected5[0]));
                AppEnvironment.settingsStore.putBoolean(owner.notifyScKey, new Boolean(selected5[1]));
                if (owner.sessionIndex == AppScreens.TWO_INDEX) {
                    AppEnvironment.settingsStore.putBoolean(owner.notifyDrCrKey, new Boolean(selected5[2]));
                    AppEnvironment.settingsStore.putBoolean(owner.notifyDrKey, new Boolean(selected5[3]));
                }
                boolean[] selected6 = (boolean[]) sizeChoice.itemState.value;
                AppEnvironment.settingsStore.putBoolean(owner.notifySndKey, new Boolean(selected6[0]));
                AppEnvironment.settingsStore.putBoolean(owner.notifyVibKey, new Boolean(selected6[1]));
                AppEnvironment.settingsStore.putBoolean(owner.notifyFbltKey, new Boolean(selected6[2]));
                AppEnvironment.settingsStore.putBoolean(owner.notifyDaKey, new Boolean(selected6[3]));
                // searchField text and listChoice's selection share oconIpstKey, which activate
                // reads for both.
                AppEnvironment.settingsStore.putString(owner.oconIpstKey, (String) searchField.data.value);
                AppEnvironment.settingsStore.putInteger(owner.oconIpsKey, (Integer) this.smileyChoice.itemState.value);
                AppEnvironment.settingsStore.putInteger(owner.dtrKey, (Integer) progressGauge.data.value);
                AppEnvironment.settingsStore.putInteger(AppScreens.MIME_IMPORT_KEY, (Integer) maxLengthField.data.value);
                AppEnvironment.settingsStore.putInteger(AppScreens.MIM_KEY, (Integer) limitField.data.value);
                try {
                    String newItem;
                    // A non-null search text not yet in choiceList goes to index 0, keeping the
                    // newest first with no duplicates. For example, with a, b stored, entering c
                    // gives c, a, b, while entering a changes nothing.
                    if ((newItem = (String) searchField.data.value) != null && choiceList.indexOf(newItem, 0) == -1) {
                        choiceList.insert(newItem, 0);
                        AppEnvironment.settingsStore.putString(owner.lpmpKey, choiceList.join(AbstractChatSession.LIST_SEPARATOR, false));
                    }
                    // owner.store.updateStatus(-1) is called only when that aicocKey flag changed.
                    if (booleanValue != flag2) {
                        owner.store.updateStatus(-1);
                    }
                    // save(true) runs after all the puts. The session then gets the new
                    // displayNicknameKey value, the three flags are restored, and navigation goes
                    // to formId.
                    AppEnvironment.settingsStore.save(true);
                    owner.setConnected(AppEnvironment.settingsStore.getBoolean(owner.displayNicknameKey, App.TRUE));
                    super.focusable = true;
                    super.enabled = true;
                    super.showTitle = true;
                    MainMidlet.getInstance().registry.navigateAlertTo(super.id, (short) 9, formId);
                } catch (Exception e) {
                    // A failure here is shown as a message and the form stays open; the puts above
                    // have already been made by then.
                    MainMidlet.getInstance().registry.showMessage(super.id, e.getMessage(), null);
                    return;
                }
            }
        } else if (command == MainMidlet.getInstance().session.getPreviousCommand()) {
            super.showPreviousView(true);
        } else if (command == MainMidlet.getInstance().session.getNextCommand()) {
            super.showNextView(true);
        } else if (command == MainMidlet.getInstance().session.getCancelCommand()) {
            // Cancel restores the three flags and navigates to formId without writing the fields
            // to the store.
            super.focusable = true;
            super.enabled = true;
            super.showTitle = true;
            MainMidlet.getInstance().registry.navigateTo(super.id, formId);
        }
    }

    /**
     * Ignored while focusable is true, that is outside the span from activate to OK or Cancel.
     * Otherwise a change in listChoice refreshes it and copies its selected text into searchField,
     * so OK then saves that text.
     */
    public final void onFieldChanged(ChoiceField field) {
        if (super.focusable) {
            return;
        }
        if (field == listChoice) {
            listChoice.requestRefresh();
            searchField.setValue(listChoice.itemState.value);
        }
    }

    /**
     * Keeps progressLabel in the same value/max form that activate uses, as the gauge changes.
     */
    public final void onEvent(ClearableGauge gauge) {
        progressLabel
                .setLabel(new StringBuffer().append(gauge.getValue()).append("/")
                .append(gauge.getMaxValue()).toString());
    }
}
