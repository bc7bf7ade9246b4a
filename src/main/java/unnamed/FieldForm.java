package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Edit form for a record. Save and OK validate the changed identifier fields against their tables
 * before writing.
 */
public final class FieldForm extends RecordEditForm implements ItemForm {

	/**
	 * Table for this screen.
	 */
	private AbstractChatSession table;

	/**
	 * Original value for each field.
	 */
	private String[] originalValues = new String[AppScreens.SLOT_COUNT];

	/**
	 * Flags whether the field can be applied.
	 */
	private boolean canApply;

	/**
	 * Flags whether the field is read-only.
	 */
	private boolean readOnly;

	public final void release() {
		originalValues = null;

		super.release();
	}

	public final void onResult(boolean success, int operation, Object result) {
		// Results from the InfoScreen opened below: 0 after OK, 1 after Save.
		if (operation == 0 || operation == 1) {
			if (success == true) {
				try {
					enabled = true;
					focusable = true;
					showTitle = true;
					
					if (operation == 0) {
						// Return to the parent screen.
						navigate
							(MODE_RETURN, true, null, (short) 10,
							 eventCode);
					}
					else {
						// Return to the parent screen.
						navigate
							(MODE_NORMAL, true, null, (short) 9,
							 eventCode);
					}
				}
				catch (Exception e) {
					MainMidlet.getInstance().registry.showError(id, e, null);
				}
			}
			else {
				MainMidlet.getInstance().registry.navigateTo((short) 12, id);
			}
		}
		else {
			super.onResult(success, operation, result);
		}
	}

	public FieldForm(short id, String label, String text) {
		super(id, label, text);

		super.setChoices
				(new short[] { 12182, 12183},
				 new int[] { AbstractChatSession.VIEW_INDEX_CONTACTS, AbstractChatSession.VIEW_INDEX_PROFILE},
				 true);
	}

	/**
	 * Returns the contact's store index. It falls back to selectedIndex when there is no table, the
	 * contact is missing, or its priority (the store index) is -1.
	 */
	public final int getRecordIndex(Object recordItem)
			throws Exception {
		// Without a table, this is a default entry.
		if (table == null) {
			return selectedIndex;
		}

		String recordId = ((FormState) recordItem).getValue(table.recordIndex);
		Contact contact = table.getStore().findEntry(recordId);

		// Is this a default entry (meaning it is not contained in the datastore)...
		if (contact == null || contact.priority == -1) {
			// This is a default entry.
			return selectedIndex;
		}
		else {
			return contact.priority;
		}
	}

	public final void saveItem(BackgroundTask2 parent, Object recordItem) {
		super.saveItem(parent, recordItem);

		// Cache the original values.
		for (int i = 0; i < FormState.FIELD_OFFSET; i++) {
			// Indexed by choice id later, so FormState.FIELD_OFFSET must not exceed SLOT_COUNT.
			originalValues[i] = ((FormState) recordItem).getValue(i);
		}

		// A record with no store index cannot be removed.
		if (selectedIndex == -1) {
			secondaryEnabled = false;
		}

		super.setSecondaryField(secondaryEnabled, true);
		super.setTertiaryField(readOnly, true);
	}

	/**
	 * Processes the screen-wide commands available for this screen.
	 *
	 * @param command            Command to intercept, if possible.
	 * @param screen             Screen on which command was issued.
	 * @return                   Flags whether command was handled.
	 */
	public final boolean handleScreenCommand(ActionCommand command, Displayable screen) {
		// The first branch handles new records and all commands other than OK and Save. Within it,
		// only OK or Save with canApply set does anything; the rest go to the superclass.
		boolean commandHandled = false;

		// Unless the command applies to an existing record...
		if ((command != MainMidlet.getInstance().session.getOkCommand() &&
			 command != MainMidlet.getInstance().session.getSaveCommand()) ||
			selectedIndex == -1) {
			// If the field can be applied directly to its table...
			if (canApply &&
				(command == MainMidlet.getInstance().session.getOkCommand() ||
				 command == MainMidlet.getInstance().session.getSaveCommand())) {
				int index = -1;

				// Find the choice belonging to the table...
				for (int i = 0; i < super.itemsChoices.length; i++) {
					// Picks the choice whose id equals the table's slot. canApply therefore
					// requires a non-null table.
					if (choiceIds[i] == table.recordIndex) {
						index = i;
						break;
					}
				}

				if (index != -1) {
					super.itemsChoices[index].requestRefresh();
					String value = (String) super.itemsChoices[index].data.value;

					if (value != null) {
						// The identifier must contain an '@'...
						if (table.sessionIndex == AppScreens.TWO_INDEX && value.indexOf("@") == -1) {
							// An identifier without '@' is rejected for TWO_INDEX tables, and the
							// command is consumed.
							commandHandled = true;
							MainMidlet.getInstance().registry.showMessage
									(id,
									 App.store.getString((short) 12459) + value, null);
						}
						else {
							// Fill in a default name, if none was entered...
							nameField.requestRefresh();
							if (nameField.data.value == null) {
								nameField.setValue(table.decorate(ImSession.getLocalPart(value)));
							}

							noteField.requestRefresh();

							// Save the changes to the record.
							if (saveState((short) 4)) {
								try {
									enabled = true;
									focusable = true;
									showTitle = true;

									// Order matters: the record is persisted, then the table's
									// store is reloaded, then the add request is sent.
									initItem(item);

									// Save any updates to the persistent store.
									loadItem(item, recordBuffer);

									recordQuery.
											updateRecord(getRecordIndex(item), recordBuffer, false, null);
									recordQuery.notifyListeners((BackgroundTask2) null);

									table.getStore().refreshView((BackgroundTask2) null, true);

									table.joinRoom(null, true, value, (String) noteField.data.value,
										   AbstractChatSession.REQUEST_DETAILED,
										   id, eventCode);

									commandHandled = true;
								}
								catch (Exception e) {
									MainMidlet.getInstance().registry.showError(id, e, null);
									commandHandled = true;
								}
							}
						}
					}
					else {
						commandHandled = true;
						MainMidlet.getInstance().registry.showMessage
								(id,
								 App.store.getString((short) 1000) +
								 super.itemsChoices[index].getLabel(), null);
					}
				}
			}
		}
		else {
			// Existing record with OK or Save. Messages from all fields are collected and shown
			// together at the end.
			String comment = "";

			try {
				// Go through and validate each of the changed identifiers...
				for (int i = 0; i < super.itemsChoices.length; i++) {
					String value = null;
					String currentNote = null;
					boolean valueChanged = false;
					boolean noteChanged = false;

					super.itemsChoices[i].requestRefresh();
					value = (String) super.itemsChoices[i].data.value;

					// Do a check for the note...
					currentNote = ((FormState) item).values[FormState.SLOT_NOTE];
					noteField.requestRefresh();
					String newNote = (String) noteField.data.value;

					// Null-aware comparison. A changed note counts only on Save.
					if ((currentNote == null && newNote != null) ||
						(currentNote != null && newNote == null) ||
						(currentNote != null && newNote != null &&
						 !currentNote.equals(newNote))) {
						if (command == MainMidlet.getInstance().session.getSaveCommand()) {
							noteChanged = true;
						}
					}

					// If this is a save...
					if (command == MainMidlet.getInstance().session.getSaveCommand()) {
						// If the field existed previously...
						if (originalValues[choiceIds[i]] != null && value != null) {
							if (!value.equals(originalValues[choiceIds[i]])) {
								valueChanged = true;
							}
						}
					}
					else {
						// If the field existed previously...
						if (originalValues[choiceIds[i]] != null) {
							valueChanged = true;
						}
					}

					// If there is a reason to validate the value...
					if (valueChanged || (noteChanged && value != null)) {
						// Find the table of the field...
						AbstractChatSession foundTable = null;

						for (int z = 0; foundTable == null &&
								z < AppScreens.pluginList.size(); z++) {
							if (((AbstractChatSession) AppScreens.pluginList.elementAt(z)).recordIndex ==
									choiceIds[i]) {
								foundTable = (AbstractChatSession) AppScreens.pluginList.elementAt(z);
							}
						}

						if (foundTable == null) {
							if (valueChanged) {
								// If the field is off...
								if (AppScreens.enabledFlags[choiceIds[i]] == false) {
									comment +=
											App.store.getString((short) 12040);
								}
							}
						}
						else {
							if (valueChanged) {
								// Validate the table value...
								short error =
										validateField
										(foundTable, originalValues[choiceIds[i]],
										 command == MainMidlet.getInstance().session.getOkCommand());

								// Codes 12041 and 12447 are shown at once and consume the command.
								// Any other code except -1 is appended to the message.
								if (error != 12041 && error != 12447) {
									if (error != -1) {
										comment +=
												value + App.lineSeparator +
												App.store.getString(error);
									}
								}
								else {
									MainMidlet.getInstance().registry.showMessage
											(id,
											 value + App.lineSeparator +
											 App.store.getString(error), null);
									commandHandled = true;
								}
							}

							if (noteChanged && foundTable.sessionIndex == AppScreens.TWO_INDEX) {
								// A note-only update needs the table online and no earlier
								// messages. Otherwise an explanation is appended.
								if (foundTable.hasStatus && comment.length() == 0) {
									// Save the changes to the record.
									if (saveState((short) 4)) {
										try {
											enabled = true;
											focusable = true;
											showTitle = true;

											initItem(item);

											// Save any updates to the persistent store.
											loadItem(item, recordBuffer);

											recordQuery.
													updateRecord(getRecordIndex(item), recordBuffer, false, null);
											recordQuery.notifyListeners((BackgroundTask2) null);

											if (foundTable.hasStatus) {
												foundTable.getStore().refreshView((BackgroundTask2) null, true);

												foundTable.joinRoom(null, true, value, newNote,
													   AbstractChatSession.REQUEST_BASIC,
													   id, eventCode);
											}

											commandHandled = true;
										}
										catch (Exception e) {
											MainMidlet.getInstance().registry.showError(id, e, null);
											commandHandled = true;
										}
									}
								}
								else {
									comment +=
											App.lineSeparator +
											App.lineSeparator +
											App.store.getString((short) 12504);
								}
							}
						}
					}
				}

				// Is there a comment to display...
				if (comment.length() != 0) {
					// Operation 0 for OK and 1 for Save comes back through onOperationResult.
					InfoScreen.openScreen
							((short) 12, id,
							 comment, null, this,
							 (command == MainMidlet.getInstance().session.getOkCommand()) ? 0 : 1,
							 null);

					commandHandled = true;
				}
			}
			catch (Exception e) {
				commandHandled = true;
				MainMidlet.getInstance().registry.showError(id, e, null);
			}
		}

		if (commandHandled) {
			return commandHandled;
		}

		// Commands not consumed above go to the superclass.
		return super.handleScreenCommand(command, screen);
	}

	public final void setup(AbstractChatSession table, boolean canApply, boolean readOnly, boolean removable) {
		this.table = table;
		this.canApply = canApply;
		this.readOnly = readOnly;
		this.secondaryEnabled = removable;
	}

	/**
	 * Validates a field of a table.
	 *
	 * @param table              Table associated with the field.
	 * @param identifier         The field value to validate.
	 * @param permitAgreed       Permit agreed connections.
	 * @return                   The error code that results from performing the validation, or -1.
	 *
	 * @exception Exception      Thrown if the field could not be validated.
	 */
	private static short validateField(AbstractChatSession table, String identifier, boolean permitAgreed)
			throws Exception {
		// Returns 12040 when the table is offline. It returns 12041 for a blocked contact with a
		// qualifying subscription or permitAgreed, and 12450 when the contact is missing or not
		// blocked. All other cases give -1.
		int error = -1;

		// If this is a contact value...
		if (table.sessionIndex == AppScreens.TWO_INDEX) {
			// Validate the id value.
			if (!table.hasStatus) {
				error = 12040;
			}
			else {
				// Validate the contact...
				Contact contact =
						table.getStore().findEntry(identifier);

				if (contact != null) {
					// If the contact is blocked...
					if (contact.blocked) {
						// If agreed contacts are allowed...
						if (contact.subscription == Contact.SUB_BOTH ||
							contact.subscription == Contact.SUB_TO ||
							contact.subscriptionPending || permitAgreed) {
							error = 12041;
						}
					}
					else {
						error = 12450;
					}
				}
				else {
					error = 12450;
				}
			}
		}

		return (short) error;
	}
}
