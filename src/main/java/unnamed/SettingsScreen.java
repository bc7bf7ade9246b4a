/*
 * Form that edits two stored settings of its BluetoothChat owner: a text value under historyKey
 * and a selected option under ukcntIpsKey. enter builds a text field and an exclusive choice over
 * five icon entries, activate copies the stored values into the fields' binders, and onCommand
 * either writes them back and saves (OK) or leaves without saving (Cancel). activate clears
 * enabled, focusable and showTitle; both OK and Cancel set them back.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
* Preferences form class.
*/
public final class SettingsScreen extends FormPage {
	private BluetoothChat owner;
	private SearchTextField infoField;
	private ChoiceField optionsField;

	/**
	* Class constructor.
	*/
	public SettingsScreen(BluetoothChat associate) {
		super(associate.accountScreenId);
		owner = associate;
		defaultView = newView((short) 12184);
	}

	/**
	* Builds and displays the form.
	*/
	public final void enter(final BackgroundTask2 caller) throws Exception {
		final Form form = getCurrentView();
		infoField = new SearchTextField((short) 12185, null, 20, FieldFlags.TEXT, false, null, AbstractChatSession.ESCAPE_CHARS);
		// EXCLUSIVE makes the binder TYPE_CHOICE_GROUP with a null selectedValue; the new
		// ListScreen becomes the owner that receives the appended entries.
		optionsField = new ChoiceField(Choice.EXCLUSIVE, (short) 12167, FieldFlags.CHOICE, true, null, new ListScreen(false));
		((ListScreen)optionsField.owner).appendItem(App.store.getString((short) 12243), ImageLoader.getCachedImage((short) 12250));
		((ListScreen)optionsField.owner).appendItem(App.store.getString((short) 12245), ImageLoader.getCachedImage((short) 12252));
		((ListScreen)optionsField.owner).appendItem(App.store.getString((short) 12246), ImageLoader.getCachedImage((short) 12253));
		((ListScreen)optionsField.owner).appendItem(App.store.getString((short) 12265), ImageLoader.getCachedImage((short) 12264));
		((ListScreen)optionsField.owner).appendItem(App.store.getString((short) 12247), ImageLoader.getCachedImage((short) 12254));
		// The order of these appends sets the order of the fields on the form.
		form.append(infoField);
		form.append(optionsField);
		addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
		addCommand2(MainMidlet.getInstance().session.getCancelCommand(), false);
		scrollable = false;
		super.show(true);
		// With clear true and state false, pending list data is kept; the list is refreshed and
		// the choices rebuilt only when updateActive(true) returns false.
		optionsField.loadWithFlags(caller, true, false);
	}

	/**
	* Frees resources held by this instance.
	*/
	public final void release() {
		infoField = null;
		optionsField = null;
		super.release();
	}

	/**
	* Loads the stored settings into the fields.
	* @throws Exception
	*/
	public final void activate(final BackgroundTask2 caller) throws Exception  {
		infoField.data.value = AppEnvironment.settingsStore.getString(owner.historyKey, owner.historyDefault);
		// Contact.AVAILABLE is used when nothing is stored yet.
		optionsField.itemState.value = AppEnvironment.settingsStore.getInteger(owner.ukcntIpsKey, new Integer(Contact.AVAILABLE));
		update();
		enabled = false;
		focusable = false;
		showTitle = false;
	}

	/**
	* Handles command responses.
	* @param command the command to process
	* @param caller the calling form
	*/
	public final void onCommand(final ActionCommand command, final Displayable caller) {
		if (command == MainMidlet.getInstance().session.getOkCommand()) {
			// When saveState returns false, nothing is written and the form stays open.
			if (saveState((short) 4) == true) {
				try {
					AppEnvironment.settingsStore.putString(owner.historyKey, (String)infoField.data.value);
					// A binder value that is not an Integer throws ClassCastException here, which
					// the catch below reports as an error.
					AppEnvironment.settingsStore.putInteger(owner.ukcntIpsKey, (Integer)optionsField.itemState.value);
					// Saved only after both values are put.
					AppEnvironment.settingsStore.save(true);
					enabled = true;
					focusable = true;
					showTitle = true;
					MainMidlet.getInstance().registry.navigateAlertTo(id, (short) 9, mode);
					owner.refreshDevice(mode);
				} catch (final Exception e) {
					MainMidlet.getInstance().registry.showError(id, e, null);
				}
			}
		} else if (command == MainMidlet.getInstance().session.getCancelCommand()) {
			enabled = true;
			focusable = true;
			showTitle = true;
			// Edits are dropped; only the navigation happens.
			MainMidlet.getInstance().registry.navigateTo(id, mode);
		}
	}
}
