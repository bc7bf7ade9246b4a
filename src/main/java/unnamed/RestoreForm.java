/*
 * Lists the records of the store named by the session through the MessageBox black-list view, and
 * restores the selected one. A restore goes ahead only when the record's value equals the session
 * id, and it is handed to the session's onPairData. The form joins the session's listeners when it
 * is built and leaves them in releaseResources.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.List;

public final class RestoreForm extends FormScreen
		implements ItemListener, ResultCallback
{
	private AbstractChatSession session;
	
	public final void onResult(boolean success, int length, Object info) {
		// Only result id 0 is this form's confirmation; any other id goes to the base class. A yes
		// restores the record, and a no navigates to screen 12.
		if (length != 0) {
			super.onResult(success, length, info);
			return;
		}
		
		if (success) {
			try {
				restoreRecord();
			} catch (Exception e) {
				MainMidlet.getInstance().registry.showError( titleKey, e, null);
			}
			return;
		}
		
		MainMidlet.getInstance().registry.navigateTo((short) 12, titleKey);
	}
	
	public final void show(BackgroundTask2 navigator) throws Exception {
		if (session.sessionIndex == AppScreens.TWO_INDEX) {
			addCommand(cmdPrimary);
		}
	}

	public final void leave(BackgroundTask2 navigator, boolean move)
			throws Exception {
		if (session.sessionIndex == AppScreens.TWO_INDEX) {
			removeCommand(cmdPrimary);
		}
	}
	
	
	public RestoreForm(short ownerId, short id, 
			AbstractChatSession session) 
	{
		super( List.IMPLICIT, FormScreen.MODE_NEW, ownerId, (short) 12416, 
			(short) -1, (short) -1, id, session.recordListScreenId, true, true);
		
		setCommands(
			(short) 12417, (short) -1, (short) -1, (short) -1, (short) -1, (short) -1, 
			(short) 12418, (short) -1, (short) -1, (short) -1 
		);
		
		this.session = session;
		session.listeners.addElement(this);
	}
	
	public final boolean handleAction(BackgroundTask2 navigator, short action)
			throws Exception
	{
		boolean refreshStatus = false;
		
		if (action == ACTION_REFRESH) {
			refreshStatus = true;
		} else if (action == ACTION_EDIT_ITEM) {
			allowBottom = true;
		} else if (action == ACTION_DELETE_ITEMS) {
			refreshStatus = true;
		}
				
		return refreshStatus;
	}

	public final short getRecordId() throws Exception {
		return -1;
	}

	public final void prepare(BackgroundTask2 navigator) throws Exception {
		// Removing the command before adding it keeps a single copy, shown only while the session
		// has status.
		if (session.sessionIndex == AppScreens.TWO_INDEX) {
			removeCommand(cmdPrimary);
		
			if (session.hasStatus) {
				addCommand(cmdPrimary);
			}
		}
	}
	
	public final RecordQuery createStore() throws RecordStoreException {
		return MainMidlet.getInstance().connections.getConnection( 
				session.storeName, -1, true, -1 );
	}
	
	public final IndexedRecordSet createView() {
		// ONE_INDEX sessions build the view over field 0 alone; every other index uses fields 0
		// and 1 with the "<>" argument.
		if (session.sessionIndex == AppScreens.ONE_INDEX) {
			return new IndexedRecordSet( 
					false, new int[] { 0 }, null );
		}
		
		return new IndexedRecordSet( 
					false, new int[] { 0, 1 }, "<>" );
	}

	public final SortedRecordEnumerator createController(RecordQuery recordStore ) 
	{
		// The store from createStore must be a MessageBox, or this cast throws ClassCastException.
		MessageBox messageBox = (MessageBox) recordStore;
	
		return messageBox.getBlackListView();
	}
	
	public final boolean handleCommand(final ActionCommand command) 
	{
		boolean commandHandled = false;

		try {
			if (command == cmdCancel) {
				// The command counts as handled even when validation fails.
				commandHandled = true;

				if (validateSelection()) {
					if (session.sessionIndex == AppScreens.TWO_INDEX
							&& !session.hasStatus) {
						// ask first; the answer comes back through onResult with id 0
						InfoScreen.openScreen(
							(short) 12, titleKey, 
							App.store.getString((short) 12023), null, this, 
								0, null);
					} else {
						restoreRecord();
					}
				}
			}
		} catch (Exception e) {
			MainMidlet.getInstance().registry.showError(titleKey, e, null);
		}

		return commandHandled;
	}

	private void restoreRecord()
	{
		try {
			int[] indexes = new int[1];
			indexes[0] = commandHandler.getCurrentIndex();
			int selectedIndex = commandHandler.getCurrentIndex();
			// The list position is mapped through the controller to the record's index in the
			// store, which is what getRecord and onPairData take.
			int recordIndex = super.recordController.getResultIndex(selectedIndex);
			Pair pair = new Pair();
			RecordQuery query = super.recordController.query;

			RecordBuffer buffer = query.createBuffer();

			query.getRecord(recordIndex, buffer);
			MessageBox.readBlackList(buffer, pair);
			buffer.closeQuietly();

			// A record whose value differs from the session id is refused. The catch below shows
			// the thrown exception as an error, so callers never see it.
			if (pair.value.equals(session.getSessionId())) {
				allowBottom = true;
				session.onPairData(titleKey, session.restoreScreenId, 
						pair, recordIndex, true);
		
				return;
			}
		
			throw new Exception(App.store.getString((short) 12024));
		} catch (Exception e) {
			MainMidlet.getInstance().registry.showError(titleKey, e, null);
		}
	}
	
	public final void releaseResources(){
		// Unregistering needs the session, so it comes before the field is cleared; the form must
		// not be used after this.
		session.listeners.removeElement(this);
		session = null;
		super.releaseResources();
	}
}
