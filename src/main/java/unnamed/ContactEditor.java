package unnamed;

/**
 * Main view of a contact item.
 */
public final class ContactEditor
	extends ItemListScreen
	implements ScreenStateListener, ActionListener
{

	/**
	 * Each key holds the list index given to its add method. -1 means the field was never added,
	 * so no item with a non-negative count matches it in onItemSelected.
	 */
	private int firstKey = -1;

	private int secondKey = -1;

	private int thirdKey = -1;

	private int primaryKey = -1;

	private int secondaryKey = -1;

	private int fourthKey = -1;

	private int fifthKey = -1;

	/**
	 * Passed as the target of goTo when the select command fires.
	 */
	public short itemIndex;

	/**
	 * Contact item being displayed.
	 */
	public ChatSession contactRecord;

	/**
	 * Parent contact list.
	 */
	public MessageDisplayBase contactList;

	/**
	 * Index into the parent list. show() reads the contact from this slot and then stores this
	 * screen in the same slot.
	 */
	public int contactIndex;


	/**
	 * Create contact editor.
	 *
	 * @param parent contact list
	 * @param index index of contact item
	 */
	public ContactEditor(MessageDisplayBase parent, int index, short elementCode, short die) throws Exception
	{
		super(elementCode, die, true);

		contactList = parent;
		contactIndex = index;
		addCommand(AppContext.current().commands.selectCommand());
	}


	public final boolean isVisible()
	{
		return true;
	}


	public final boolean isModal()
	{
		return true;
	}


	/**
	 * Result handler of the confirmation dialog.
	 *
	 * @param success {@code true} when the user confirmed
	 */
	public final void onResult(boolean success, int NO, Object H)
	{
		// Confirming clears the contact flag. Cancelling navigates to screen (short) 12 instead.
		if (success)
		{
			try
			{
				contactRecord.setFlag(((BaseView) this).screenId, false);
			}
			catch (Exception GAZ)
			{
				AppContext.current().navigator.showError(((BaseView) this).screenId, GAZ, null);
			}

			return;
		}
		AppContext.current().navigator.goTo((short) 12, ((BaseView) this).screenId);
	}


	/**
	 * Look up the editor screen of the contact and switch the selection
	 * state of the two bound items.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void onShow(Task2 traceProcess) throws Exception
	{
		NavigationController.findScreen(contactRecord.editorScreen);
		// Same selection as bindFields uses for a dirty contact: the second item is selected and
		// the first is cleared.
		super.setItemSelected(primaryKey, false);
		super.setItemSelected(secondaryKey, true);
		super.refreshItems();
	}


	/**
	 * Restore the selection state of the two bound items.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void onHide(Task2 traceProcess, boolean asynchron) throws Exception
	{
		// Reverts to the selection bindFields uses for a contact that is not dirty.
		super.setItemSelected(primaryKey, true);
		super.setItemSelected(secondaryKey, false);
		super.refreshItems();
	}


	/**
	 * Show this screen.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void show(Task2 task) throws Exception
	{
		// Fetch the contact and register this screen with the list
		contactRecord = contactList.getModule(contactIndex);
		// Must come after getModule, because it replaces the entry that contactRecord was read
		// from.
		contactList.setModule(contactIndex, this);
		super.refreshItems();
		super.refreshNeeded = false;
	}


	/**
	 * Add a field for the first name.
	 *
	 * @param index index of field in contact item
	 */
	public final void addFirstName(int index)
	{
		super.addItem(new ListItem(Messages.bundle.get((short) 12069),
			Icons.icon((short) 12070),
			index,
			true));
		// The first-name item runs openContact in onItemSelected.
		firstKey = index;
	}


	/**
	 * Add a field for the last name.
	 *
	 * @param index index of field in contact item
	 */
	public final void addLastName(int index)
	{
		super.addItem(new ListItem(Messages.bundle.get((short) 12085),
			Icons.icon((short) 12086),
			index,
			true));
		// In onItemSelected the last-name item runs exportContact.
		fifthKey = index;
	}


	/**
	 * Add a field for the nickname.
	 *
	 * @param index index of field in contact item
	 */
	public final void addNickname(int index)
	{
		// Unlike the other add methods, the key is set before addItem; the index passed is the
		// same either way.
		thirdKey = index;
		super.addItem(new ListItem(Messages.bundle.get((short) 12074),
			Icons.icon((short) 12075),
			thirdKey,
			true));
	}


	/**
	 * Add the two items whose selection state depends on the contact's
	 * dirty flag and register this screen with the contact.
	 *
	 * @param index index of the first item
	 * @param TASK_THEN index of the second item
	 */
	public final void bindFields(int index, int TASK_THEN)
	{
		primaryKey = index;
		secondaryKey = TASK_THEN;
		super.addItem(new ListItem(Messages.bundle.get((short) 12076),
			Icons.icon((short) 12077),
			primaryKey,
			false));
		super.addItem(new ListItem(Messages.bundle.get((short) 12078),
			Icons.icon((short) 12079),
			secondaryKey,
			false));

		// contactRecord must already be set by show(). Its dirty flag decides which of the two
		// items starts selected.
		if (contactRecord.dirty)
		{
			super.setItemSelected(primaryKey, false);
			super.setItemSelected(secondaryKey, true);
		}
		else
		{
			super.setItemSelected(primaryKey, true);
			super.setItemSelected(secondaryKey, false);
		};

		// clearItems removes this registration again.
		contactRecord.sentMessages.addElement(this);
	}


	/**
	 * Add a field for the e-mail address.
	 *
	 * @param index index of field in contact item
	 */
	public final void addEmailField(int index)
	{
		super.addItem(new ListItem(Messages.bundle.get((short) 12071),
			Icons.icon((short) 1085),
			index,
			true));
		// In onItemSelected the e-mail item runs deleteContact.
		secondKey = index;
	}


	/**
	 * Add a field for the phone number.
	 *
	 * @param index index of field in contact item
	 */
	public final void addPhoneField(int index)
	{
		super.addItem(new ListItem(Messages.bundle.get((short) 12080),
			Icons.icon((short) 12081),
			index,
			true));
		// In onItemSelected the phone item runs removeContact.
		fourthKey = index;
	}


	public final void clearItems()
	{
		super.clearItems();
		// Unregister before dropping the reference. Until show() sets contactRecord again,
		// bindFields and onItemSelected must not run.
		contactRecord.sentMessages.removeElement(this);
		contactRecord = null;
	}


	/**
	 * Handle command {@code SELECT}.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void onCommandAction(Command2 cmd)
	{
		if (cmd == AppContext.current().commands.selectCommand())
		{
			AppContext.current().navigator.goTo(((BaseView) this).screenId, itemIndex);
		};
	}


	/**
	 * Run the contact action bound to the activated item.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void onItemSelected(ListItem item)
	{
		try
		{
			// Keys are tested in a fixed order. If two fields were added with the same index, the
			// earlier branch wins.
			if (item.count == primaryKey)
			{
				int stackIndex = 0;
				int RS = 0;
				short layer = contactRecord.detailScreen;
				DeviceDriver detailForm =
					(DeviceDriver) NavigationController.findScreen(contactRecord.detailScreen);
				BaseView dep = detailForm;
				((ItemBase) detailForm).enabledFlag = contactRecord.defaultFlag;
				// The detail form takes the contact's default flag and is marked busy before
				// setStatus is called with its screen code.
				dep.busy = true;
				contactRecord.setStatus(((BaseView) this).screenId, layer);

				return;
			};

			if (item.count == secondaryKey)
			{
				// A null host name clears the flag without asking. Otherwise the dialog shows the
				// host name and its answer arrives in onResult.
				String ids;

				// Without a host name the flag is cleared directly
				if ((ids = contactRecord.getHostName()) == null)
				{
					contactRecord.setFlag(((BaseView) this).screenId, false);

					return;
				};

				InfoForm.show((short) 12, ((BaseView) this).screenId, ids, null, this,
					0, null);
			}
			else
			{
				if (item.count == fourthKey)
				{
					contactRecord.removeContact(((BaseView) this).screenId);
				}
				else
				{
					if (item.count == fifthKey)
					{
						contactRecord.exportContact(((BaseView) this).screenId);
					}
					else
					{
						if (item.count == firstKey)
						{
							contactRecord.openContact(((BaseView) this).screenId, ((BaseView) this).screenId, null);
						}
						else
						{
							if (item.count == secondKey)
							{
								contactRecord.deleteContact(((BaseView) this).screenId);
							}
							else

							if (item.count == thirdKey)
							{
								// Open the form screen and return here afterwards
								((FormScreen) NavigationController.findScreen
									(contactRecord.formScreen)).order = ((BaseView) this).screenId;
								AppContext.current().navigator.goTo(((BaseView) this).screenId, contactRecord.formScreen);
							}
						}
					}
				}
			};

			return;
		}
		catch (Exception GAZ)
		{
			// Any exception from these actions is shown as an error on this screen and does not
			// propagate.
			AppContext.current().navigator.showError(((BaseView) this).screenId, GAZ, null);
		};
	}


}
