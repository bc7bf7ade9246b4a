/*
 * Builds a form where the user picks a text, a history entry, an action and a sort option, then
 * passes them with the current selection to the chat session's sendMessageTo. enter builds the
 * fields and commands once. activate must run after it, because activate replaces the first form
 * item with a fresh summary of the selection and reloads the history from the settings store.
 * History is stored under pmhKey as one string joined by PMH_SUFFIX, and the last text sent is
 * stored under lpmpKey. While enabled is false, picking a history or action entry copies it into
 * the text field.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

public final class SelectionScreen extends FormPage
{
    private AbstractChatSession app;
    /**
     * Mode passed on to sendMessageTo and showScreenMode; set by setSelectionData.
     */
    private short mode2;
    private SearchTextField input;
    private ChoiceField sortField;
    private ChoiceField listField;
    private ChoiceField actionField;
    private StringList selection;
    private StringItem summaryItem;

    private ActionCommand selectCommand;
    private StringList items = new StringList();
    
    public SelectionScreen(AbstractChatSession app) {
        super(app.selectionScreenId);
        this.app = app;
        super.defaultView = newView((short) 0x2F7D);
    }

    /**
     * The summary item must be appended first, because activate deletes and reinserts index 0. The
     * sort field gets five fixed options with icons, and the index of the chosen option is sent
     * with the message.
     */
    public final void enter(BackgroundTask2 navigator) throws Exception {
        summaryItem = new StringItem(null, null);

        super.getCurrentView().append(summaryItem);
        input = new SearchTextField((short) 0x2F7F, null, 100, FieldFlags.EDITABLE, true, null, null);
        listField = new ChoiceField(Choice.POPUP, (short) 0x2F80, FieldFlags.EDITABLE, true, null, new ListScreen(false));
        actionField = new ChoiceField(Choice.POPUP, (short) 0x30EC, FieldFlags.EDITABLE, true, null, new ListScreen(false));
        sortField = new ChoiceField(Choice.EXCLUSIVE, (short) 0x2F7E, FieldFlags.SELECTABLE, false, null, new ListScreen(false));
        ((ListScreen) sortField.owner).appendItem(App.store.getString((short) 0x2FD3), ImageLoader.getCachedImage((short) 0x2FDA));
        ((ListScreen) sortField.owner).appendItem(App.store.getString((short) 0x2FD5), ImageLoader.getCachedImage((short) 0x2FDC));
        ((ListScreen) sortField.owner).appendItem(App.store.getString((short) 0x2FD6), ImageLoader.getCachedImage((short) 0x2FDD));
        ((ListScreen) sortField.owner).appendItem(App.store.getString((short) 0x2FE9), ImageLoader.getCachedImage((short) 0x2FE8));
        ((ListScreen) sortField.owner).appendItem(App.store.getString((short) 0x2FD7), ImageLoader.getCachedImage((short) 0x2FDE));

        super.getCurrentView().append(input);
        super.getCurrentView().append(listField);
        super.getCurrentView().append(actionField);
        super.getCurrentView().append(sortField);
        addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
        addCommand2(MainMidlet.getInstance().session.getCancelCommand(), false);
        addCommand2(MainMidlet.getInstance().session.getClearCommand(), false);
        addCommand2(selectCommand = new ActionCommand((short) 0x301B, Command.SCREEN, 1), true);
        
        scrollable = false;
        super.show(true);
    }
    
    /**
     * Drops references and disposes the history list; activate uses items, so it cannot run after
     * this.
     */
    public final void release() {
        selection = null;
        input = null;
        sortField = null;
        app = null;
        items.dispose();
        items = null;
        super.release();
    }

    public final void activate(BackgroundTask2 navigator) throws Exception {
        // Removes the summary item that enter placed at index 0, so it can be rebuilt and put back
        // at the same position.
        getCurrentView().delete(0);
        
        String summary ="";
        if(selection != null && selection.size() != -1)
        {
            // When not connected, the raw selection strings are joined, so entries a and b show as
            // "a,b"; when connected, each entry is first mapped to its display name from the
            // store.
            if(!app.connected)
                summary = selection.join(",", false);
            else
            {
                StringList list = new StringList();
                for (int i = 0; i < selection.size(); i++)
                    list.add(app.getStore().getDisplayName(true,selection.get(i)));
                summary = list.join(",", false);
                list.dispose();
            }
        }
        if(summary.length() != 0){
            summaryItem.setText(new StringBuffer().append(App.store.getString((short) 0x308F)).append(summary).toString());
        } else {
            summaryItem.setText("");
        }
        
        getCurrentView().insert(0, summaryItem);
        sortField.loadWithFlags(navigator, true, false);

        String stored;
        // History is reloaded on every activation, so changes made by OK or select appear; with no
        // stored value the list is emptied.
        if ((stored = AppEnvironment.settingsStore.get(app.pmhKey, (String) null)) != null)
            items.split(stored, AbstractChatSession.PMH_SUFFIX);
        else
            items.clear();
        
        ((ListScreen) actionField.owner).clear();
        ((ListScreen) actionField.owner).appendLabel(App.store.getString((short) 0x2FE2));
        ((ListScreen) actionField.owner).appendLabel(App.store.getString((short) 0x2FE3));
        ((ListScreen) actionField.owner).appendLabel(App.store.getString((short) 0x2FE4));
        ((ListScreen) actionField.owner).appendLabel(App.store.getString((short) 0x2FE5));

        ((ListScreen) listField.owner).clear();
        // The popup lists history in the same order as items, so a selected index maps directly to
        // items.removeAt.
        for (int i = 0; i < items.size(); i++)
            ((ListScreen) listField.owner).appendLabel(items.get(i));
        
        listField.loadWithFlags(navigator, true, false);
        listField.load(null, true);
        listField.itemState.value = AppEnvironment.settingsStore.get(app.lpmpKey, (String) null);

        input.data.value = AppEnvironment.settingsStore.get(app.lpmpKey, (String) null);
        
        actionField.loadWithFlags(navigator, true, false);
        actionField.load(null, true);
        
        update();
        // Setting enabled to false turns on onFieldChanged, so choosing an entry fills the text
        // field.
        enabled = false;
        focusable = false;
        showTitle = false;
    }

    public final void resetView() {
        super.setView(super.getCurrentView(), 0);
    }

    /**
     * Supplies the recipients and the mode; OK reads selection.size(), so a selection must be set
     * before OK is used.
     */
    public final void setSelectionData(short mode, StringList selection) {
        this.mode2 = mode;
        this.selection = selection;
    }

    /**
     * Acts only while enabled is false, copying the chosen history or action entry into the text
     * field so it can be edited before sending.
     */
    public final void onFieldChanged(ChoiceField field) {
        if(enabled)
            return;
        if(field == listField){
            listField.requestRefresh();
            input.setValue(listField.itemState.value);
        } else if (field == actionField){
            actionField.requestRefresh();
            input.setValue(actionField.itemState.value);
        }
    }

    public final void onCommand(ActionCommand command, Displayable displayable) {
        if (command == MainMidlet.getInstance().session.getOkCommand()) {
            // When saveState fails, nothing else happens and the screen stays as it is.
            if (saveState((short) 4)) {
                try {
                    String text;
                    // A new non-null text goes to the front of history and is committed at once; a
                    // text already present keeps its place.
                    if ((text = (String) input.data.value) != null && items.indexOf(text, 0) == -1) {
                        items.insert(text, 0);
                        AppEnvironment.settingsStore.set(app.pmhKey, items.join(AbstractChatSession.PMH_SUFFIX, false));
                        AppEnvironment.settingsStore.commit(true);
                    }
                    AppEnvironment.settingsStore.set(app.lpmpKey, text);
                    // The sort field holds an Integer option index, which is unwrapped here.
                    app.sendMessageTo(selection, true, selection.size() == 0, id, mode2, ((Integer) sortField.itemState.value).intValue(),
                            text, true, false, false, false);
                    enabled = true;
                    focusable = true;
                    showTitle = true;
                    return;
                } catch (Exception ex) {
                    MainMidlet.getInstance().registry.showError(id, ex, App.store.getString((short) 0x2EE8));
                    return;
                }
            }
        } else if (command == selectCommand) {
            try {
                // With no entry chosen, the error shown is the text field's label followed by a
                // fixed message.
                if(listField.getSelectedIndex() == -1)
                    throw new Exception(input.getLabel() + App.store.getString((short) 0x3ED));
                    
                items.removeAt(listField.getSelectedIndex());
                ((ListScreen) listField.owner).clear();
                for (int i = 0; i < items.size(); i++)
                    ((ListScreen) listField.owner).appendLabel(items.get(i));
                AppEnvironment.settingsStore.set(app.pmhKey, items.join(AbstractChatSession.PMH_SUFFIX, false));
                
                // The popup is reloaded after the rebuild so it shows the shortened list; the text
                // field is cleared because its entry may be gone.
                listField.loadWithFlags(null, true, false);
                listField.load(null, true);
                input.setString(null);
            } catch (Exception ex) {
                MainMidlet.getInstance().registry.showError(id, ex, null);
                return;
            }
        } else if (command == MainMidlet.getInstance().session.getClearCommand()) {
            enabled = false;
            focusable = false;
            showTitle = false;
            input.setValue(null);
            sortField.setValue(new Integer(0));
            return;
        } else if (command == MainMidlet.getInstance().session.getCancelCommand()) {
            enabled = true;
            focusable = true;
            showTitle = true;
            MainMidlet.getInstance().registry.showScreenMode(id, mode2);
        }
    }
}
