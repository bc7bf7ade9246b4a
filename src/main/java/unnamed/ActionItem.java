package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.List;

/**
 *  This class contains a display item with actions to be taken.
 */
public class ActionItem extends FormScreen {
	/** The record store name where to search in. */
	private String recordName;

	// The screen opened by the command.
	private short recordId2;

	/**
	 *  Can show command inside the bottom toolbar.
	 */
	public boolean commandEnabled;

	/**
	 *  Create the record store whose name is passed in the
	 *  constructor.
	 */
	public final RecordQuery createStore() throws RecordStoreException {
		// The connection for recordName must be a RecordQuery. After releaseResources the name is
		// null.
		return MainMidlet.getInstance().connections.getConnection(recordName,
				-1, true, -1);
	}

	/**
	 *  Creates the type of view used for administering the list. 
	 */
	public final IndexedRecordSet createView() {
		return new IndexedRecordSet(false);
	}

	/**
	 *  Handles the screen command.
	 */
	public final boolean handleCommand(ActionCommand command) {
		// Only the session command is handled; every other command returns false.
		if (command == MainMidlet.getInstance().session.getOptionsCommand()) {
			try {
				// The loaded screen must be a VCardOptionsScreen; a failed cast is caught and
				// shown as an error.
				VCardOptionsScreen form = (VCardOptionsScreen) Navigator.loadScreen(recordId2);

				form.returnCode = errorCode;

				MainMidlet.getInstance().registry.navigateTo(titleKey, recordId2);
				// The store must also be a VCardViewScreen for this cast to succeed.
				form.profile = (VCardViewScreen) createStore();
				return true;
			} catch (Exception ex) {
				MainMidlet.getInstance().registry.showError(titleKey, ex, null);
			}
		}

		return false;
	}

	/**
	 *  Returns the controller object.
	 */
	public final SortedRecordEnumerator createController(RecordQuery resultSet)
	throws Exception {
		VCardViewScreen profile = (VCardViewScreen) resultSet;

		return profile.getNamesView();
	}

	/**
	 *  Reset the screen.
	 */
	public final void prepare(BackgroundTask2 bgTask) throws Exception {
		// Removing first keeps repeated prepare calls from adding the command twice.
		super.removeCommand(MainMidlet.getInstance().session.getOptionsCommand());

		if (commandEnabled) {
			super.addCommand(MainMidlet.getInstance().session.getOptionsCommand());
		}
	}

	/**
	 *  Constructor. It also needs the record store name and the
	 *  screen opened by the command.
	 */
	public ActionItem(short titleKey, String recordName, short errorCode, short recordId2) {
		super(List.IMPLICIT, FormScreen.MODE_NEW, titleKey, (short) 5032, 
				(short) -1, (short) -1, 
				(short) -1, errorCode, true, true);

		this.recordId2 = recordId2;
		super.setCommands((short) 5023, (short) -1, 
				(short) -1, (short) -1, 
				(short) -1, (short) -1,  
				(short) -1, (short) -1, 
				(short) -1, (short) -1);

		this.recordName = recordName;
	}

	public void releaseResources() {
		recordName = null;
	}
}
