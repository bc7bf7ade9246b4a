/*
 * Edits one chat destination entry. enter builds the form once with a status label, an address
 * field, a page-history popup, a name field, a name-history popup and a one-option notify
 * checkbox. activate refills the form for the arguments stored by setArguments, so setArguments
 * has to come first. onCommand validates the input, persists histories and settings, then creates
 * or reuses a MessageContainer and passes it to the session. Page history is stored as a joined
 * string under crihKey or ircihKey, chosen by kind, and name history under nkhistKey. Both are
 * mirrored in pageList and tagList, from which the popups and the delete commands rebuild.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ConfigScreen extends FormPage {
    /**
     * Session whose store, status texts and settings keys this screen reads and writes; it is also
     * the target of onMessageIndex.
     */
    private AbstractChatSession settings;

    /**
     * Return target passed to navigateTo when Back is chosen.
     */
    private short mode4;
    private SearchTextField urlField;
    private ChoiceField pageChoice;
    private SearchTextField descriptionField;

    private SearchTextField priorityField;
    private SearchTextField nameField;

    /**
     * When non-null, saving leaves the page history untouched, and insert or ok attach these pages
     * to the saved entry.
     */
    private StringList presetPages;

    /**
     * Existing entry being edited; when non-null, activate shows its id and leaves the page popup
     * empty.
     */
    private MessageContainer entry;
    /**
     * Compared with MAP_PRIMARY and MAP_SECONDARY to choose the status text, the history key and
     * the command set; other values fall to the secondary branches where an if/else is used.
     */
    private int kind;
    private ActionCommand okCommand;
    private ActionCommand cancelCommand;
    private ActionCommand linkCommand;
    private ActionCommand selectPageCommand;
    private ChoiceField tagChoice;
    private ActionCommand selectTagCommand;
    private ActionCommand insertCommand;
    /**
     * Address shown for a new entry when no existing entry is given.
     */
    private String presetUrl;

    private StringItem statusItem;
    private ChoiceField flagChoice;

    /**
     * Parsed page history kept in the same order as the popup labels, so a popup index removes the
     * same entry here.
     */
    private StringList pageList = new StringList();
    /**
     * Parsed name history kept in popup order, like pageList.
     */
    private StringList tagList = new StringList();

    public ConfigScreen(AbstractChatSession settings) {
        super(settings.bookmarkScreenId);

        this.settings = settings;

        // The default view must exist before enter, which appends every item to getCurrentView().
        super.defaultView = newView((short) 12389);
    }

    public void enter(BackgroundTask2 controller) throws Exception {
        EditableForm container = getCurrentView();

        this.statusItem = new StringItem(App.store.getString((short) 12506), null);
        this.statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        container.append(this.statusItem);

        // Address field, limited to 80 characters.
        this.urlField =
                new SearchTextField((short) 12390, null, 80, FieldFlags.DEFAULT, false, null, null);
        container.append(this.urlField);

        this.pageChoice =
                new ChoiceField(Choice.POPUP, (short) 1034, FieldFlags.DEFAULT, true, null, new ListScreen(false));
        container.append(this.pageChoice);

        // The description and priority fields are not appended here; activate removes and appends
        // them again depending on the case being shown.
        this.descriptionField =
                new SearchTextField((short) 12391, null, 10,
                TextField.PASSWORD, FieldFlags.DEFAULT, true, null, null);
        // Numeric priority field, at most 3 characters, with its value bounded by the LongRange 0
        // to 60.
        this.priorityField =
                new SearchTextField((short) 12392, null, 3, FieldFlags.NUMERIC,
                false, new LongRange(0L, 60L));
        this.nameField =
                new SearchTextField((short) 12393, null, 20,
                FieldFlags.DEFAULT, true, null, null);
        container.append(this.nameField);

        this.tagChoice =
                new ChoiceField(Choice.POPUP, (short) 1034, FieldFlags.DEFAULT, true, null, new ListScreen(false));
        container.append(this.tagChoice);

        // The notify checkbox holds a one-element boolean array, which activate sets and onCommand
        // reads at index 0.
        this.flagChoice =
                new ChoiceField(this, Choice.MULTIPLE, (short) 1034, FieldFlags.CHOICES, true, new ListScreen(false));
        ((ListScreen) this.flagChoice.owner).appendLabel(App.store.getString((short) 12509));
        container.append(this.flagChoice);

        ActionCommand command = App.getInstance().session.getBackCommand();
        addCommand2(command, false);

        // These four commands are created but not added here; activate attaches the subset that
        // fits the current case.
        this.okCommand = new ActionCommand((short) 12302, Command.SCREEN, 1);
        this.cancelCommand = new ActionCommand((short) 12300, Command.SCREEN, 1);
        this.linkCommand = new ActionCommand((short) 12507, Command.SCREEN, 1);
        this.insertCommand =
                new ActionCommand((short) 12123, Command.SCREEN, 1);

        // Despite its name, this command deletes the selected entry from the page history (see
        // onCommand).
        this.selectPageCommand =
                new ActionCommand((short) 12513, Command.ITEM, 1);
        addCommand2(this.selectPageCommand, true);

        // Deletes the selected entry from the name history.
        this.selectTagCommand =
                new ActionCommand((short) 12514, Command.ITEM, 1);
        addCommand2(this.selectTagCommand, true);

        this.scrollable = false;

        show(true);

        // Loads the single label appended above into the checkbox once the form has been shown.
        this.flagChoice.loadWithFlags(controller, true, true);
        this.flagChoice.load(null, true);
    }

    public void release() {
        this.presetUrl = null;
        this.urlField = null;
        this.descriptionField = null;
        this.entry = null;
        this.priorityField = null;
        this.nameField = null;
        this.statusItem = null;
        this.presetPages = null;

        this.selectPageCommand = null;
        this.selectTagCommand = null;

        this.okCommand = null;
        this.cancelCommand = null;
        this.linkCommand = null;

        // The lists are created only at construction, so after release the instance must not be
        // activated again.
        this.pageList.dispose();
        this.pageList = null;

        this.tagList.dispose();
        this.tagList = null;

        super.release();
    }

    public void activate(BackgroundTask2 controller) throws Exception {
        boolean flag;
        // Strips every optional command and both optional fields so each activation starts from
        // the same base and nothing is added twice.
        removeCommand2(this.okCommand, true);
        removeCommand2(this.cancelCommand, true);
        removeCommand2(this.insertCommand, true);
        removeCommand2(this.linkCommand, true);

        getCurrentView().removeItem(this.descriptionField);
        getCurrentView().removeItem(this.priorityField);
        // The status label shows lastStatus for primary and lastMessage for secondary; any other
        // kind leaves the previous text.
        if (kind == AbstractChatSession.MAP_PRIMARY) {
            this.statusItem.setText(this.settings.lastStatus);
        } else if (kind == AbstractChatSession.MAP_SECONDARY) {
            this.statusItem.setText(this.settings.lastMessage);
        }

        // Three cases: an existing entry, a preset address, or a blank new entry. flag is true
        // only in the blank case, and only that case fills the page popup.
        if (entry != null) {
            this.urlField.data.value = entry.id;
            // Primary entries get Cancel plus the description and priority fields; any other type
            // gets only Link.
            if (entry.type == AbstractChatSession.MAP_PRIMARY) {
                getCurrentView().addCommand(this.cancelCommand);
                this.getCurrentView().append(this.descriptionField);
                this.getCurrentView().append(this.priorityField);
            } else {
                getCurrentView().addCommand(this.linkCommand);
            }
            flag = false;
        } else if (this.presetUrl != null) {
            this.urlField.data.value = this.presetUrl;
            getCurrentView().addCommand(this.insertCommand);
            this.getCurrentView().append(this.descriptionField);
            this.getCurrentView().append(this.priorityField);
            flag = false;
        } else {
            this.urlField.data.value = null;
            if (kind == AbstractChatSession.MAP_PRIMARY) {
                getCurrentView().addCommand(this.cancelCommand);
                // A blank primary entry offers both Cancel and OK along with the two extra fields.
                getCurrentView().addCommand(this.okCommand);
                this.getCurrentView().append(this.descriptionField);
                this.getCurrentView().append(this.priorityField);
            } else {
                getCurrentView().addCommand(this.linkCommand);
            }
            flag = true;
        }

        // Priority comes from mmchKey, or DEFAULT_HISTORY when that key is unset.
        this.priorityField.data.value = AppEnvironment.settingsStore
                .getInteger(this.settings.mmchKey, new Integer(AbstractChatSession.DEFAULT_HISTORY));

        String query =
                AppEnvironment.settingsStore.getString(this.settings.ncKey, null);
        // With no name stored under ncKey, the profile connection is opened, the name is read from
        // its first record, and the connection and record buffer are then closed.
        if (query == null) {
            // fall back to the name stored in the vCard table
            VCardViewScreen store = (VCardViewScreen) MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1);
            int id = store.store.getFirstRecordId();
            RecordBuffer record = store.createBuffer();
            store.getRecord(id, record);

            query =
                    VCardViewScreen.readName(record);
            MainMidlet.getInstance().connections.closeConnection(store);
            record.closeQuietly();
        }
        // This value can be replaced further down by the last used name from lstncKey.
        this.nameField.data.value = query;

        String query2;
        // Page history is read from crihKey for primary and from ircihKey for any other kind.
        if (kind == AbstractChatSession.MAP_PRIMARY)
            query2 = AppEnvironment.settingsStore.getString(this.settings.crihKey, null);
        else
            query2 = AppEnvironment.settingsStore.getString(this.settings.ircihKey, null);
        ((ListScreen) this.pageChoice.owner).clear();
        // pageList is cleared before parsing so that repeated activations do not duplicate
        // entries.
        this.pageList.clear();
        if (query2 != null) {
            this.pageList.parse(query2, AbstractChatSession.SEP_BAR);
            if (flag) {
                for (int i = 0; i < this.pageList.size(); i++) {
                    ((ListScreen) this.pageChoice.owner).appendLabel(this.pageList.get(i));
                }
            }
        }
        // Reloads the popup after its labels were replaced.
        this.pageChoice.loadWithFlags(controller, true, false);
        this.pageChoice.load(null, true);

        String query3 =
                AppEnvironment.settingsStore.getString(this.settings.nkhistKey, null);
        ((ListScreen) this.tagChoice.owner).clear();
        if ((query3 != null)) {
            // Splits the stored name history on KEY_SEPARATOR.
            this.tagList.parse(query3, AbstractChatSession.KEY_SEPARATOR);
            for (int i = 0; i < this.tagList.size(); i++) {
                ((ListScreen) this.tagChoice.owner).appendLabel(this.tagList.get(i));
            }

        }
        this.tagChoice.loadWithFlags(controller, true, false);
        this.tagChoice.load(null, true);

        // Notify defaults to true for a new entry and copies entry.notify when one is being
        // edited.
        boolean[] arrayOfFlags = new boolean[1];
        arrayOfFlags[0] = true;
        if (this.entry != null) {
            arrayOfFlags[0] = this.entry.notify;
        }
        this.flagChoice.itemState.value = arrayOfFlags;

        // A stored last name, when present, overrides the name field and also preselects that text
        // in the name popup.
        String lastName =
                AppEnvironment.settingsStore.getString(this.settings.lstncKey, null);
        if (lastName != null) {
            this.nameField.data.value = lastName;
            this.tagChoice.itemState.value = lastName;
        }

        update();
        // These flags stay false while the screen is shown; onFieldChanged acts only in that
        // state, and the save and Back paths set them true again.
        super.enabled = false;
        super.focusable = false;
        super.showTitle = false;
    }

    /**
     * Must be called before activate; the stored values drive both activate and onCommand.
     */
    public void setArguments(int kind, short mode4, MessageContainer entry,
            String presetUrl, StringList presetPages) {
        this.kind = kind;
        this.mode4 = mode4;

        this.entry = entry;
        this.presetUrl = presetUrl;
        this.presetPages = presetPages;
    }

    public void onFieldChanged(ChoiceField field) {
        // Ignores changes once enabled is true, that is, after the screen has been left.
        if (super.enabled) {
            return;
        }
        // Picking a history entry copies its text into the address field; any other field is
        // handled as the name popup and copies into the name field.
        if (field == this.pageChoice) {
            this.pageChoice.requestRefresh();
            this.urlField.setValue(this.pageChoice.itemState.getValueText());
        } else {
            this.tagChoice.requestRefresh();
            this.nameField.setValue(this.tagChoice.itemState.getValueText());
        }
    }

    public void onCommand(ActionCommand command, Displayable displayable) {
        // All four action commands share one save path; a false result from saveState((short) 4)
        // aborts without a message.
        if ((command == this.cancelCommand) || (command == this.okCommand)
                || (command == this.insertCommand) || (command == this.linkCommand)) {
            if (!saveState((short) 4)) {
                return;
            }
            try {
                String nameValue = (String) this.nameField.data.value;

                String newUrl, fullUrl = this.urlField.data.getValueText();

                // An address without "@" gets a suffix: for example, "room" with primary kind and
                // lastStatus "srv" becomes "room@srv". If no suffix is available for the kind, an
                // error is raised.
                if (fullUrl.indexOf("@") == -1) {
                    if ((kind == AbstractChatSession.MAP_PRIMARY)
                            && (this.settings.lastStatus != null)) {
                        newUrl =
                                fullUrl + "@" + this.settings.lastStatus;
                    } else if ((kind == AbstractChatSession.MAP_SECONDARY)
                            && (this.settings.lastMessage != null)) {
                        newUrl =
                                fullUrl + "@" + this.settings.lastMessage;
                    } else {
                        throw new Exception(App.store.getString((short) 12443));
                    }
                } else {
                    newUrl = fullUrl;
                }

                // For Link, the part before "@" is checked. If it contains "%" that is not its
                // last character, the text after the first "%" is compared with the ids of enabled
                // entries in extraFieldList. Any match whose nickname differs from the name blocks
                // the save.
                if (command == this.linkCommand) {
                    String shortUrl = newUrl.substring(0, newUrl.indexOf("@"));

                    if (shortUrl.indexOf("%") != -1) {
                        if (shortUrl.indexOf("%") != shortUrl.length() - 1) {
                            // Example: "a%b@srv" gives shortUrl "a%b" and tempShortUrl "b".
                            String tempShortUrl = shortUrl.substring(shortUrl.indexOf("%") + 1);

                            for (int i = 0; i < this.settings.store.extraFieldList.getItemCount(); i++) {
                                MessageContainer info = this.settings.store.extraFieldList.getItem2(i);
                                if ((!info.enabled)
                                        || (info.id.indexOf(tempShortUrl) == -1)
                                        || (info.nickname == null)
                                        || (nameValue == null)
                                        || (info.nickname.equals(nameValue))) {
                                    continue;
                                }
                                throw new Exception(App.store.getString((short) 12525) + ":" + nameValue + "#" + info.nickname);
                            }
                        }
                    }
                }

                // Set before saving so onFieldChanged stops reacting. An exception thrown after
                // this point still leaves them true.
                super.enabled = true;
                super.focusable = true;
                super.showTitle = true;

                // A new address is put at the front of the page history only when no preset pages
                // exist and it is not already listed; it is stored under the key chosen by kind.
                if ((this.presetPages == null)
                        && (this.pageList.indexOf(newUrl, 0) == -1)) {
                    this.pageList.insertAt(newUrl, 0);
                    if (kind == AbstractChatSession.MAP_PRIMARY) {
                        AppEnvironment.settingsStore.putString(
                                this.settings.crihKey,
                                this.pageList.join(AbstractChatSession.SEP_BAR, false));
                    } else {
                        AppEnvironment.settingsStore.putString(
                                this.settings.ircihKey,
                                this.pageList.join(AbstractChatSession.SEP_BAR, false));
                    }
                }

                // A non-null name that is not yet listed goes to the front of the name history.
                if ((nameValue != null)
                        && (this.tagList.indexOf(nameValue, 0) == -1)) {
                    this.tagList.insertAt(nameValue, 0);

                    AppEnvironment.settingsStore.putString(
                            this.settings.nkhistKey,
                            this.tagList.join(AbstractChatSession.KEY_SEPARATOR, false));
                }

                // The last used name is stored, then save(true) writes the settings out.
                AppEnvironment.settingsStore.putString(
                        this.settings.lstncKey, nameValue);
                AppEnvironment.settingsStore.save(true);

                // An existing history field for the address is reused. Otherwise a private one is
                // created from the lowercased address and formatted status and added to the store.
                MessageContainer info = this.settings.store.findField(newUrl, null, MessageContainer.TYPE_HISTORY);
                if (info == null) {
                    info =
                            MessageContainer.createPrivate(this.settings, newUrl
                            .toLowerCase(),
                            this.settings.formatStatus(newUrl)
                            .toLowerCase(), kind);

                    this.settings.store.addFieldToList(info, null, true);
                }

                // The priority is stored as the default for the next activation and also applied
                // to the entry.
                Integer integer =
                        (Integer) this.priorityField.data.value;
                AppEnvironment.settingsStore.putInteger(
                        this.settings.mmchKey, integer);
                AppEnvironment.settingsStore.putString(
                        this.settings.ncKey, nameValue);

                info.historyLimit = integer;

                info.description =
                        ((String) this.descriptionField.data.value);
                info.nickname = nameValue;
                info.pages = null;
                // Configures the entry list screen for this entry, with chatScreenId as the screen
                // to open.
                EntryListForm textScreen =
                        (EntryListForm) Navigator.loadScreen(
                        this.settings.entryListScreenId);

                textScreen.configure(this.settings.chatScreenId, info, true, -1, -1);
                textScreen.enabled = true;

                info.notify = ((boolean[]) this.flagChoice.itemState.value)[0];

                short sub = this.settings.entryListScreenId;
                // Insert and OK send CONTACT_UPDATE with MAP_PRIMARY and the preset pages, then
                // mark the entry created and edited. Cancel and Link send CONTACT_ADD with the
                // screen's own kind.
                if ((command == this.insertCommand)
                        || (command == this.okCommand)) {
                    info.pages = this.presetPages;
                    this.settings.onMessageIndex(AbstractChatSession.CONTACT_UPDATE, info, super.id, sub, false, false, null,
                            AbstractChatSession.MAP_PRIMARY);

                    info.created = true;
                    info.edited = true;
                } else {
                    this.settings.onMessageIndex(AbstractChatSession.CONTACT_ADD, info, super.id, sub, true, false, null,
                            this.kind);
                }
            } catch (Exception ex) {
                // Every failure in the save path, including the validation errors above, is shown
                // as an error and the screen stays open.
                App.getInstance().registry.showError(super.id, ex, null);
                return;
            }
        } else if (command == App.getInstance().session.getBackCommand()) {
            // Back restores the flags and leaves without saving.
            super.enabled = true;
            super.focusable = true;
            super.showTitle = true;
            App.getInstance().registry.navigateTo(super.id, this.mode4);
        } else if (command == this.selectPageCommand) {
            try {
                // With no selection, the error message is built from the field label and a stored
                // string.
                if (this.pageChoice.getSelectedIndex() == -1) {
                    throw new Exception(this.urlField.getLabel()
                            + App.store.getString((short) 1005));
                }
                // Removes the entry, rewrites the stored string for the current kind, rebuilds the
                // popup from pageList and clears the address field.
                this.pageList.removeAt(this.pageChoice
                        .getSelectedIndex());

                if (kind == AbstractChatSession.MAP_PRIMARY) {
                    AppEnvironment.settingsStore.putString(
                            this.settings.crihKey,
                            this.pageList.join(AbstractChatSession.SEP_BAR, false));
                } else {
                    AppEnvironment.settingsStore.putString(
                            this.settings.ircihKey,
                            this.pageList.join(AbstractChatSession.SEP_BAR, false));
                }

                ((ListScreen) this.pageChoice.owner).clear();
                for (int i = 0; i < this.pageList.size(); i++) {
                    ((ListScreen) this.pageChoice.owner).appendLabel(this.pageList.get(i));
                }
                this.pageChoice.loadWithFlags(null, true, false);
                this.pageChoice.load(null, true);

                this.urlField.setString(null);
            } catch (Exception ex) {
                App.getInstance().registry.showError(super.id, ex, null);
            }
        } else if (command == this.selectTagCommand) {
            try {
                if (this.tagChoice.getSelectedIndex() == -1) {
                    throw new Exception(this.nameField.getLabel()
                            + App.store.getString((short) 1005));
                }
                // Same sequence as for pages, applied to the name history stored under nkhistKey.
                this.tagList.removeAt(this.tagChoice
                        .getSelectedIndex());

                AppEnvironment.settingsStore.putString(
                        this.settings.nkhistKey,
                        this.tagList.join(AbstractChatSession.KEY_SEPARATOR, false));

                ((ListScreen) this.tagChoice.owner).clear();
                for (int i = 0; i < this.tagList.size(); i++) {
                    ((ListScreen) this.tagChoice.owner).appendLabel(this.tagList.get(i));
                }
                this.tagChoice.loadWithFlags(null, true, false);
                this.tagChoice.load(null, true);

                this.nameField.setString(null);
            } catch (Exception ex) {
                App.getInstance().registry.showError(super.id, ex, null);
            }
        }
    }
}
