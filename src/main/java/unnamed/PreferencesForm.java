package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Settings form with a general, display and advanced page, plus an extra page only when the
 * owner's variant is ONE_INDEX. Fields are created in enter, filled from Settings in activate and
 * written back only on OK.
 */
public final class PreferencesForm extends FormPage {
    private AbstractChatSession owner;
    public short formId;
    private PageView generalGroup;
    private PageView displayGroup;
    private PageView advancedGroup;
    private PageView extraGroup;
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
    private SettingGauge progressGauge;
    private StringItem progressLabel;
    private ActionCommand saveCommand;
    private StringList choiceList = new StringList();

    public PreferencesForm(AbstractChatSession owner) {
        super(owner.settingsTitle);
        this.owner = owner;
        generalGroup = super.newView(this.owner.viewStyle);
        displayGroup = super.newView(this.owner.viewStyle);
        advancedGroup = super.newView(this.owner.viewStyle);
        // In every other variant extraGroup and extraLink stay null. Every use is behind the same
        // variant check, and the extraLink comparison in onCommand cannot match.
        if (this.owner.variant == Constants.ONE_INDEX) {
            extraGroup = newView(this.owner.viewStyle);
        }
        super.defaultView = generalGroup;
    }

    public final void enter(BackgroundTask2 task) throws Exception {
        if (owner.variant == Constants.ONE_INDEX) {
            // Timeout accepts 60 to 300 and pause 0 to 60. These are the bounds of the stored
            // timeout and pause values.
            timeoutGauge = new SearchTextField((short) 12124, null, 3, FieldFlags.BASIC, false, new LongRange(60L, 300L));
            pauseGauge = new SearchTextField((short) 12125, null, 3, FieldFlags.BASIC, false, new LongRange(0L, 60L));
            timeoutChoice = new ChoiceField(this, 2, (short) 1034, FieldFlags.GROUPED, true, new ListScreen(false));
            ((ListScreen) timeoutChoice.itemState).append(App.store.getString((short) 12126));
            if (owner.variant == Constants.ONE_INDEX) {
                ((ListScreen) timeoutChoice.itemState).append(App.store.getString((short) 12145));
            }
        }
        optionsChoice = new ChoiceField(this, 2, (short) 1034, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) optionsChoice.itemState).append(App.store.getString((short) 12144));
        sortChoice = new ChoiceField(this, 2, (short) 12156, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) sortChoice.itemState).append(App.store.getString((short) 12152));
        ((ListScreen) sortChoice.itemState).append(App.store.getString((short) 12151));
        mediaChoice = new ChoiceField(this, 2, (short) 12492, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) mediaChoice.itemState).append(App.store.getString((short) 12495));
        ((ListScreen) mediaChoice.itemState).append(App.store.getString((short) 12493));
        ((ListScreen) mediaChoice.itemState).append(App.store.getString((short) 12494));
        historyChoice = new ChoiceField(this, 2, (short) 12127, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) historyChoice.itemState).append(App.store.getString((short) 12128));
        ((ListScreen) historyChoice.itemState).append(App.store.getString((short) 12129));
        // The order and count of appended entries fix the flag indexes. History has 2 entries, or
        // 4 for TWO_INDEX, and activate and the OK handler size and index their arrays to match.
        if (owner.variant == Constants.TWO_INDEX) {
            ((ListScreen) historyChoice.itemState).append(App.store.getString((short) 12130));
            ((ListScreen) historyChoice.itemState).append(App.store.getString((short) 12131));
        }
        historyChoice.load(task, true, false);
        notifyChoice = new ChoiceField(this, 2, (short) 12141, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12143));
        ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12148));
        ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12150));
        ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12477));
        // Notify has 4 entries, or 8 for TWO_INDEX. Index 0 is the notify-enabled flag, which also
        // drives owner.setConnected after saving.
        if (owner.variant == Constants.TWO_INDEX) {
            ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12149));
            ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12142));
            ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12147));
            ((ListScreen) notifyChoice.itemState).append(App.store.getString((short) 12522));
        }
        notifyChoice.load(task, true, false);
        if (owner.variant == Constants.TWO_INDEX) {
            progressGauge = new SettingGauge(App.store.getString((short) 12153), true, owner.gaugeMax, owner.gaugeDefault);
        } else {
            progressGauge = new SettingGauge(App.store.getString((short) 12154), true, owner.gaugeMax, owner.gaugeDefault);
        }
        progressLabel = new StringItem(null, null);
        // Maximum length accepts 2 to 20. The limit accepts 2 to 10000.
        maxLengthField = new SearchTextField((short) 12155, null, 2, FieldFlags.BASIC, true, new LongRange(2L, 20L));
        limitField = new SearchTextField((short) 12510, null, 4, FieldFlags.BASIC, true, new LongRange(2L, 10000L));
        sizeChoice = new ChoiceField(this, 2, (short) 12132, FieldFlags.GROUPED, true, new ListScreen(false));
        ((ListScreen) sizeChoice.itemState).append(App.store.getString((short) 12133));
        ((ListScreen) sizeChoice.itemState).append(App.store.getString((short) 12134));
        ((ListScreen) sizeChoice.itemState).append(App.store.getString((short) 12135));
        ((ListScreen) sizeChoice.itemState).append(App.store.getString((short) 12136));
        searchField = new SearchTextField((short) 12159, null, 100, FieldFlags.EXTENDED, true, null, null);
        // Unlike the multi-entry fields, which hold boolean arrays, this field's value is a single
        // Integer (see activate and the OK handler).
        smileyChoice = new ChoiceField(1, (short) 12137, FieldFlags.BASIC, false, null, new ListScreen(false));
        ((ListScreen) smileyChoice.itemState).appendWithImage(App.store.getString((short) 12243), ImageLoader.getCachedImage((short) 12250));
        ((ListScreen) smileyChoice.itemState).appendWithImage(App.store.getString((short) 12245), ImageLoader.getCachedImage((short) 12252));
        ((ListScreen) smileyChoice.itemState).appendWithImage(App.store.getString((short) 12246), ImageLoader.getCachedImage((short) 12253));
        ((ListScreen) smileyChoice.itemState).appendWithImage(App.store.getString((short) 12265), ImageLoader.getCachedImage((short) 12264));
        ((ListScreen) smileyChoice.itemState).appendWithImage(App.store.getString((short) 12247), ImageLoader.getCachedImage((short) 12254));
        if (owner.variant == Constants.ONE_INDEX) {
            ((Form) extraGroup).append(timeoutGauge);
            ((Form) extraGroup).append(pauseGauge);
            ((Form) extraGroup).append(timeoutChoice);
        }
        ((Form) generalGroup).append(historyChoice);
        ((Form) generalGroup).append(sizeChoice);
        ((Form) advancedGroup).append(notifyChoice);
        ((Form) advancedGroup).append(sortChoice);
        ((Form) advancedGroup).append(mediaChoice);
        ((Form) advancedGroup).append(maxLengthField);
        ((Form) advancedGroup).append(limitField);
        ((Form) advancedGroup).append(progressGauge);
        ((Form) advancedGroup).append(progressLabel);
        // Left empty here. activate refills it from the stored search history every time the form
        // is shown.
        listChoice = new ChoiceField(4, (short) 12160, FieldFlags.EXTENDED, true, null, new ListScreen(false));
        ((Form) displayGroup).append(smileyChoice);
        ((Form) displayGroup).append(searchField);
        ((Form) displayGroup).append(listChoice);
        ((Form) displayGroup).append(optionsChoice);
        setTarget(MainMidlet.getInstance().commands.getOkCommand(), false);
        setTarget(MainMidlet.getInstance().commands.getCancelCommand(), false);
        // Bound only to the display page, where the history list lives.
        super.putExclusiveViewCommand(saveCommand = new ActionCommand((short) 12315, 1, 1), displayGroup);
        if (owner.variant == Constants.ONE_INDEX) {
            extraLink = new ActionCommand((short) 12139, 1, 2);
        }
        generalLink = new ActionCommand((short) 12138, 1, 2);
        displayLink = new ActionCommand((short) 12140, 1, 2);
        advancedLink = new ActionCommand((short) 12146, 1, 2);
        if (owner.variant == Constants.ONE_INDEX) {
            super.addCommandToView(extraLink, extraGroup, true);
        }
        super.addCommandToView(generalLink, generalGroup, true);
        super.addCommandToView(displayLink, displayGroup, true);
        super.addCommandToView(advancedLink, advancedGroup, true);
        super.enabled = false;
        super.scrollable = false;
        super.show(true);
        // Each field's load and update happen after show, once the items are attached to their
        // pages.
        sizeChoice.load(task, true, false);
        sizeChoice.update(task, true);
        historyChoice.load(task, true, false);
        historyChoice.update(task, true);
        if (owner.variant == Constants.ONE_INDEX) {
            timeoutChoice.load(task, true, false);
            timeoutChoice.update(task, true);
        }
        smileyChoice.load(task, true, false);
        notifyChoice.load(task, true, false);
        notifyChoice.update(task, true);
        optionsChoice.load(task, true, false);
        optionsChoice.update(task, true);
        sortChoice.load(task, true, false);
        sortChoice.update(task, true);
        mediaChoice.load(task, true, false);
        mediaChoice.update(task, true);
    }

    /**
     * choiceList is only created at construction and is disposed here, so the form must not be
     * activated again after release.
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
     * Copies stored settings into the fields, using the defaults given when a key is absent. Each
     * boolean array's length must equal its field's entry count: timeout 2, history 2 or 4, notify
     * 4 or 8, size 4, options 1, sort 2, media 3.
     */
    public final void activate(BackgroundTask2 task) throws Exception {
        if (owner.variant == Constants.ONE_INDEX) {
            // The default of 60 is the lowest value the timeout field accepts.
            timeoutGauge.data.value = Settings.instance.getInt(owner.timeoutKey, new Integer(60));
            pauseGauge.data.value = Settings.instance.getInt(owner.pauseKey, new Integer(0));
            boolean[] flags;
            (flags = new boolean[2])[0] = Settings.instance.getBoolean(owner.extraFirstKey, App.FALSE);
            flags[1] = Settings.instance.getBoolean(owner.extraSecondKey, App.FALSE);
            timeoutChoice.data.value = flags;
        }
        boolean[] flags1;
        if (owner.variant == Constants.TWO_INDEX) {
            flags1 = new boolean[4];
        } else {
            flags1 = new boolean[2];
        }
        flags1[0] = Settings.instance.getBoolean(((AbstractChatSession) owner).historyFirstKey, App.TRUE);
        flags1[1] = Settings.instance.getBoolean(((AbstractChatSession) owner).historySecondKey, App.TRUE);
        if (owner.variant == Constants.TWO_INDEX) {
            flags1[2] = Settings.instance.getBoolean(((AbstractChatSession) owner).historyThirdKey, App.FALSE);
            flags1[3] = Settings.instance.getBoolean(((AbstractChatSession) owner).historyFourthKey, App.FALSE);
        }
        historyChoice.data.value = flags1;
        boolean[] flags2;
        if (owner.variant == Constants.TWO_INDEX) {
            flags2 = new boolean[8];
        } else {
            flags2 = new boolean[4];
        }
        flags2[0] = Settings.instance.getBoolean(owner.notifyEnabledKey, App.TRUE);
        flags2[1] = Settings.instance.getBoolean(((AbstractChatSession) owner).notifySecondKey, App.FALSE);
        flags2[2] = Settings.instance.getBoolean(((AbstractChatSession) owner).notifyThirdKey, App.TRUE);
        flags2[3] = Settings.instance.getBoolean(((AbstractChatSession) owner).notifyFourthKey, App.TRUE);
        if (owner.variant == Constants.TWO_INDEX) {
            flags2[4] = Settings.instance.getBoolean(((AbstractChatSession) owner).notifyFifthKey, App.TRUE);
            flags2[5] = Settings.instance.getBoolean(owner.notifySixthKey, App.TRUE);
            flags2[6] = Settings.instance.getBoolean(((AbstractChatSession) owner).notifySeventhKey, App.FALSE);
            flags2[7] = Settings.instance.getBoolean(((AbstractChatSession) owner).notifyEighthKey, App.TRUE);
        }
        notifyChoice.data.value = flags2;
        // Defaults are 10 for maximum length and 500 for the limit, both inside their field
        // ranges.
        maxLengthField.data.value = Settings.instance.getInt(Constants.MAX_LENGTH_KEY, new Integer(10));
        limitField.data.value = Settings.instance.getInt(Constants.LIMIT_KEY, new Integer(500));
        progressGauge.data.value = Settings.instance.getInt(owner.gaugeKey, new Integer(owner.gaugeDefault));
        boolean[] flags3;
        (flags3 = new boolean[4])[0] = Settings.instance.getBoolean(((AbstractChatSession) owner).sizeFirstKey, App.TRUE);
        flags3[1] = Settings.instance.getBoolean(((AbstractChatSession) owner).sizeSecondKey, App.TRUE);
        flags3[2] = Settings.instance.getBoolean(((AbstractChatSession) owner).sizeThirdKey, App.TRUE);
        flags3[3] = Settings.instance.getBoolean(((AbstractChatSession) owner).sizeFourthKey, App.TRUE);
        sizeChoice.data.value = flags3;
        searchField.data.value = Settings.instance.getString(owner.searchTextKey, (String) null);
        int intValue = Settings.instance.getInt(owner.smileyKey, new Integer(Contact.DEFAULT_STYLE));
        this.smileyChoice.data.value = new Integer(intValue);
        boolean[] flags4;
        (flags4 = new boolean[1])[0] = Settings.instance.getBoolean(owner.optionKey, App.FALSE);
        optionsChoice.data.value = flags4;
        boolean[] flags5;
        (flags5 = new boolean[2])[0] = Settings.instance.getBoolean(Constants.SORT_FIRST_KEY, App.FALSE);
        flags5[1] = Settings.instance.getBoolean(Constants.SORT_SECOND_KEY, App.FALSE);
        sortChoice.data.value = flags5;
        boolean[] flags6;
        (flags6 = new boolean[3])[0] = Settings.instance.getBoolean(Constants.MEDIA_FIRST_KEY, App.TRUE);
        flags6[1] = Settings.instance.getBoolean(Constants.MEDIA_SECOND_KEY, App.FALSE);
        // The third media flag is the key RecordEditScreen reads to choose its compact font.
        flags6[2] = Settings.instance.getBoolean(Constants.USF_MC_KEY, App.FALSE);
        mediaChoice.data.value = flags6;
        // Stored entries are kept as one string joined by the list separator.
        String title;
        // With no stored history the list is emptied, so entries from an earlier activate do not
        // reappear.
        if ((title = Settings.instance.getString(owner.searchHistoryKey, (String) null)) != null) {
            choiceList.split(title, AbstractChatSession.LIST_SEPARATOR);
        } else {
            choiceList.clear();
        }
        ((ListScreen) listChoice.itemState).clear();
        for (int i = 0; i < choiceList.size(); i++) {
            ((ListScreen) listChoice.itemState).append(choiceList.get(i));
        }
        listChoice.load(task, true, false);
        listChoice.update(null, true);
        // Preselects the list to match the current search text.
        listChoice.data.value = Settings.instance.getString(owner.searchTextKey, (String) null);
        refreshSummary();
        ((Item) progressLabel).setLabel(new StringBuffer().append(((Gauge) progressGauge).getValue()).append("/")
                .append(((Gauge) progressGauge).getMaxValue()).toString());
        // Clearing these re-enables onFieldChanged, which ignores events while closing is true.
        super.closing = false;
        super.committed = false;
        super.exiting = false;
    }

    /**
     * Page order is general 0, display 1, advanced 2, and extra 3 only for ONE_INDEX.
     */
    public final void resetView() {
        super.setView(generalGroup, 0);
        super.setView(displayGroup, 1);
        super.setView(advancedGroup, 2);
        if (owner.variant == Constants.ONE_INDEX) {
            super.setView(extraGroup, 3);
        }
    }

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
                // With nothing selected nothing is removed. The thrown message is the search field
                // label followed by string 1005, and it is shown as an error.
                if (((ChoiceGroup) listChoice).getSelectedIndex() == -1) {
                    throw new Exception(new StringBuffer().append(((Item) searchField).getLabel())
                            .append(App.store.getString((short) 1005)).toString());
                }
                // The removal is saved at once, without waiting for OK. The list is then rebuilt
                // and the search text cleared.
                choiceList.removeAt(((ChoiceGroup) listChoice).getSelectedIndex());
                Settings.instance.setString(owner.searchHistoryKey, choiceList.join(AbstractChatSession.LIST_SEPARATOR, false));
                ((ListScreen) listChoice.itemState).clear();
                for (int i = 0; i < choiceList.size(); i++) {
                    ((ListScreen) listChoice.itemState).append(choiceList.get(i));
                }
                listChoice.load(null, true, false);
                listChoice.update(null, true);
                ((TextField) searchField).setString(null);
            } catch (Exception e) {
                MainMidlet.getInstance().screenManager.showError(super.id, e, null);
                return;
            }
        } else if (command == MainMidlet.getInstance().commands.getOkCommand()) {
            // When commitSettings fails nothing below is written and the form stays open.
            if (commitSettings((short) 4)) {
                if (owner.variant == Constants.ONE_INDEX) {
                    Settings.instance.setInt(owner.timeoutKey, (Integer) timeoutGauge.data.value);
                    Settings.instance.setInt(owner.pauseKey, (Integer) pauseGauge.data.value);
                    boolean[] selected = (boolean[]) timeoutChoice.data.value;
                    Settings.instance.setBoolean(owner.extraFirstKey, new Boolean(selected[0]));
                    Settings.instance.setBoolean(owner.extraSecondKey, new Boolean(selected[1]));
                }
                // Reads the old value before it is overwritten. If this flag changed, the owner's
                // store is invalidated further down.
                boolean booleanValue = Settings.instance.getBoolean(((AbstractChatSession) owner).notifyThirdKey, App.TRUE);
                boolean[] selected1 = (boolean[]) notifyChoice.data.value;
                Settings.instance.setBoolean(owner.notifyEnabledKey, new Boolean(selected1[0]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).notifySecondKey, new Boolean(selected1[1]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).notifyThirdKey, new Boolean(selected1[2]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).notifyFourthKey, new Boolean(selected1[3]));
                boolean flag2 = selected1[2];
                if (owner.variant == Constants.TWO_INDEX) {
                    Settings.instance.setBoolean(((AbstractChatSession) owner).notifyFifthKey, new Boolean(selected1[4]));
                    Settings.instance.setBoolean(owner.notifySixthKey, new Boolean(selected1[5]));
                    Settings.instance.setBoolean(((AbstractChatSession) owner).notifySeventhKey, new Boolean(selected1[6]));
                    Settings.instance.setBoolean(((AbstractChatSession) owner).notifyEighthKey, new Boolean(selected1[7]));
                }
                boolean[] selected2 = (boolean[]) optionsChoice.data.value;
                Settings.instance.setBoolean(owner.optionKey, new Boolean(selected2[0]));
                boolean[] selected3 = (boolean[]) sortChoice.data.value;
                Settings.instance.setBoolean(Constants.SORT_FIRST_KEY, new Boolean(selected3[0]));
                Settings.instance.setBoolean(Constants.SORT_SECOND_KEY, new Boolean(selected3[1]));
                boolean[] selected4 = (boolean[]) mediaChoice.data.value;
                Settings.instance.setBoolean(Constants.MEDIA_FIRST_KEY, new Boolean(selected4[0]));
                Settings.instance.setBoolean(Constants.MEDIA_SECOND_KEY, new Boolean(selected4[1]));
                Settings.instance.setBoolean(Constants.USF_MC_KEY, new Boolean(selected4[2]));
                boolean[] selected5 = (boolean[]) historyChoice.data.value;
                Settings.instance.setBoolean(((AbstractChatSession) owner).historyFirstKey, new Boolean(selected5[0]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).historySecondKey, new Boolean(selected5[1]));
                if (owner.variant == Constants.TWO_INDEX) {
                    Settings.instance.setBoolean(((AbstractChatSession) owner).historyThirdKey, new Boolean(selected5[2]));
                    Settings.instance.setBoolean(((AbstractChatSession) owner).historyFourthKey, new Boolean(selected5[3]));
                }
                boolean[] selected6 = (boolean[]) sizeChoice.data.value;
                Settings.instance.setBoolean(((AbstractChatSession) owner).sizeFirstKey, new Boolean(selected6[0]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).sizeSecondKey, new Boolean(selected6[1]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).sizeThirdKey, new Boolean(selected6[2]));
                Settings.instance.setBoolean(((AbstractChatSession) owner).sizeFourthKey, new Boolean(selected6[3]));
                Settings.instance.setString(owner.searchTextKey, (String) searchField.data.value);
                Settings.instance.setInt(owner.smileyKey, (Integer) this.smileyChoice.data.value);
                Settings.instance.setInt(owner.gaugeKey, (Integer) progressGauge.data.value);
                Settings.instance.setInt(Constants.MAX_LENGTH_KEY, (Integer) maxLengthField.data.value);
                Settings.instance.setInt(Constants.LIMIT_KEY, (Integer) limitField.data.value);
                try {
                    String newItem;
                    // A non-null search text is added at the front only when not already present.
                    // For example, history [a, b] with text c becomes [c, a, b]. With text b it
                    // stays [a, b], so b does not move.
                    if ((newItem = (String) searchField.data.value) != null && choiceList.indexOf(newItem, 0) == -1) {
                        choiceList.insert(newItem, 0);
                        Settings.instance.setString(owner.searchHistoryKey, choiceList.join(AbstractChatSession.LIST_SEPARATOR, false));
                    }
                    if (booleanValue != flag2) {
                        owner.store.invalidate(-1);
                    }
                    // Saving happens after every setter has run. If saving or anything here
                    // throws, the message is shown and the closing flags stay unset, so the form
                    // remains.
                    Settings.instance.save(true);
                    owner.setConnected(Settings.instance.getBoolean(owner.notifyEnabledKey, App.TRUE));
                    // Set before leaving so field events fired during teardown are ignored.
                    super.closing = true;
                    super.committed = true;
                    super.exiting = true;
                    MainMidlet.getInstance().screenManager.showNotice(super.id, (short) 9, formId);
                } catch (Exception e) {
                    MainMidlet.getInstance().screenManager.showMessage(super.id, e.getMessage(), null);
                    return;
                }
            }
        } else if (command == MainMidlet.getInstance().commands.getCancelCommand()) {
            // Cancel writes nothing. Edits are discarded and the next activate reloads from
            // Settings.
            super.closing = true;
            super.committed = true;
            super.exiting = true;
            MainMidlet.getInstance().screenManager.showScreen(super.id, formId);
        }
    }

    /**
     * Picking a history entry pushes the list's current data into the search field. This is
     * skipped once the form is closing.
     */
    public final void onFieldChanged(ChoiceField field) {
        if (super.closing) {
            return;
        }
        if (field == listChoice) {
            listChoice.requestRefresh();
            searchField.setValue(listChoice.data.getFlags());
        }
    }

    /**
     * Keeps the label in step with the gauge as value/max, as in activate.
     */
    public final void onEvent(SettingGauge gauge) {
        ((Item) progressLabel)
                .setLabel(new StringBuffer().append(((Gauge) gauge).getValue()).append("/")
                .append(((Gauge) gauge).getMaxValue()).toString());
    }
}
