package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

/**
* ChoiceGroup field class.
*/
public final class ChoiceField extends ChoiceGroup implements Selectable, Closeable, Processor {
	public FieldBinder itemState;
	public ItemList owner;
	private int choiceType;
	private boolean dirty = false;
	private boolean[] selectedFlags;
	public boolean notifyOnChange = true;

	/**
	* Clears the dirty flag.
	* @param parent the parent class
	* @param caller the calling task
	*/
	public final void process(final ItemList parent, final BackgroundTask2 caller) throws Exception {
		dirty = false;
	}

	/**
	* Returns the field's value.
	* @return the field's current value
	*/
	public final String getValue() {
		return itemState.validate(this);
	}

	/**
	* Requests a field refresh
	*/
	public final void requestRefresh() {
		if (itemState != null) {
			itemState.readFromItem(this);
		}
	}

	/**
	* Writes the bound value to the item.
	*/
	public final void requestUpdate() {
		if (itemState != null) {
			itemState.writeToItem(this);
		}
	}

	/**
	* Sets the bound value and writes it to the item.
	*/
	public final void setValue(Object value) {
		if (itemState != null) {
			itemState.value = value;
			itemState.writeToItem(this);
		}
	}

	/**
	* Callback handler notifying this class about the release event.
	*/
	public final void onRelease() {
		dispose();
	}

	/**
	* Class constructor.
	* @param type the choice group type
	* @param labelId the field's label string ID
	* @param fieldFlags the field's constraint flags
	* @param multimedia passed to the field binder
	* @param label stored as the binder's selected value for non-MULTIPLE fields
	* @param owner the item list
	*/
	public ChoiceField(final int type, final short labelId, final int fieldFlags, final boolean multimedia, final String label, ItemList owner) {
		// The label string is resolved once from the store by its ID.
		super(App.store.getString(labelId), type);
		super.setLabel(App.store.getString(labelId));
		choiceType = type;
		// MULTIPLE fields get a choice binder. Every other type gets a choice-group binder that
		// keeps label as its selected value.
		if (choiceType == Choice.MULTIPLE) {
			itemState = new FieldBinder(FieldBinder.TYPE_CHOICE, fieldFlags, multimedia);
		} else {
			itemState = new FieldBinder(FieldBinder.TYPE_CHOICE_GROUP, fieldFlags, multimedia);
			itemState.selectedValue = label;
		}
		// owner must not be null, because setOwner registers this field as a listener on it.
		setOwner(owner);
	}

	/**
	* Class constructor.
	* @param form the form (not used)
	* @param type the choice group type
	* @param labelId the field's label string ID
	* @param fieldFlags the field's constraint flags
	* @param multimedia passed to the field binder
	* @param owner the item list
	*/
	public ChoiceField(final FormPage form, final int type, final short labelId, final int fieldFlags, final boolean multimedia, ItemList owner) {
		this(type, labelId, fieldFlags, multimedia, (String)null, owner);
	}

	/**
	* Frees resources held by this instance.
	*/
	public final void dispose() {
		// When notifyOnChange is set, disposing this field also disposes the owning list.
		if (notifyOnChange && owner != null) {
			owner.dispose();
		}
		if (itemState != null) {
			itemState.reset();
		}
		if (owner != null) {
			owner.removeListener(this);
		}
		owner = null;
		itemState = null;
		selectedFlags = null;
	}

	/**
	* Sets the parent class.
	* @param owner the parent class
	*/
	private final void setOwner(final ItemList owner) {
		if (this.owner != null) {
			this.owner.removeListener(this);
		}
		this.owner = owner;
		this.owner.addListener(this);
	}

	/**
	* Returns the selection flags.
	* @return the selection flags
	*/
	public final boolean[] getFlags() {
		// The flag array is reallocated whenever the item count changes. Otherwise the same array
		// is reused, and reset and selectAll write into it before passing it back.
		if (selectedFlags == null) {
			resetFlags();
		} else if (size() != selectedFlags.length) {
			resetFlags();
		}
		// An out-of-range read is swallowed, and the array keeps its previous values.
		try {
			getSelectedFlags(selectedFlags);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return selectedFlags;
	}

	/**
	* Checks whether no real item is selected.
	* @return TRUE if nothing or only the separator is selected; FALSE if not
	*/
	public final boolean isDefault() {
		boolean result;
		if (size() == 0) {
			result = true;
		} else {
			if (choiceType != Choice.MULTIPLE) {
				int id;
				// For non-MULTIPLE types, -1 means no selection. A selected separator row also
				// counts as no real choice.
				if ((id = getSelectedIndex()) == -1) {
					return true;
				}
				if (owner.separator != null && getString(id).equals(owner.separator)) {
					return true;
				}
				result = false;
			} else {
				result = getSelectedFlags(getFlags()) == -1 ? true : false;
			}
			return result;
		}
		return result;
	}

	/**
	* Clears the selection flags.
	*/
	private void resetFlags() {
		selectedFlags = null;
		selectedFlags = new boolean[size()];
	}

	/**
	* Clears the item's selection flags.
	*/
	public final void reset() {
		final boolean[] flags = getFlags();
		for (int i = 0; i < flags.length; i ++) {
			flags[i] = false;
		}
		setSelectedFlags(flags);
	}

	/**
	* Selects all item flags.
	*/
	public final void selectAll() {
		final boolean[] flags = getFlags();
		for (int i = 0; i < flags.length; i ++) {
			flags[i] = true;
		}
		setSelectedFlags(flags);
	}

	/**
	* Updates the field's status and content.
	* @param task the task to notify about the redraw request
	* @param clear passed on to the list update
	* @throws Exception
	*/
	public final void load(final BackgroundTask2 task, final boolean clear) throws Exception {
		// Clearing the bound value first means the rebuild does not restore an old selection.
		setValue(null);
		loadWithFlags(task, clear, true);
	}

	/**
	* Updates the field's status and content.
	* @param task the task to notify about the redraw request
	* @param clear passed to the list update; also triggers the list refresh
	* @param state together with clear, forces pending list data to be cleared
	* @throws Exception
	*/
	public final void loadWithFlags(final BackgroundTask2 task, final boolean clear, final boolean state) throws Exception {
		// The result of updateActive decides whether the items are rebuilt. When state and clear
		// are both set, pending list data is dropped and a rebuild is forced.
		dirty = owner.updateActive(clear);
		if (state && clear) {
			dirty = false;
			owner.clearPending();
		}
		if (!dirty) {
			if (clear) {
				owner.refresh(task);
			}
			rebuild(true);
			// Marked dirty after a rebuild; process clears the flag again.
			dirty = true;
		}
	}

	/**
	* Updates the choice field's content.
	* @param reset indicates if existing data must be ignored
	* @throws Exception
	*/
	private final void rebuild(final boolean reset) throws Exception {
		Object selection = null;
		// Only when not resetting, the current selection is read into the binder before deleteAll
		// wipes the items, so it can be written back afterwards.
		if (itemState != null && itemState.value != null && ! reset) {
			requestRefresh();
			selection = itemState.value;
		}
		super.deleteAll();
		if (owner.active == true) {
			if (owner.visible) {
				// A visible list puts its separator in the first row, which shifts every item by
				// one: item 0 lands at row 1.
				super.append(owner.separator, null);
			}
			if (owner.model == null) {
				for (int i = 0; i < owner.getCount(); i ++) {
					String title = owner.getItemName(i);
					super.append(title, owner.getItemImage(i, title));
				}
			} else {
				// One CachedImage is reused for every row and cleared after each append.
				IconEntry item = new IconEntry();
				for (int i = 0; i < owner.getCount(); i ++) {
					owner.model.visit(owner, i, item, false);
					super.append(item.label, item.icon);
					item.clear();
				}
			}
		}
		if (itemState != null && itemState.value != null) {
			// On reset the bound value is cleared, so requestUpdate writes an empty selection.
			if (reset) {
				selection = null;
			}
			itemState.value = selection;
			requestUpdate();
		}
	}

	/**
	* Selects the specified field.
	* @param index the field index
	*/
	public final void selectIndex(int index) {
		// index must be in 0..size()-1. The flags are fetched after reset so the array matches the
		// current size.
		reset();
		final boolean[] flags = getFlags();
		flags[index] = true;
		setSelectedFlags(flags);
	}

	/**
	* Closeable, under its own names: getText is getValue, close is onRelease, isEmpty is isDefault.
	*/
	public final String getText() {
		return getValue();
	}

	public final void close() {
		onRelease();
	}

	public final boolean isEmpty() {
		return isDefault();
	}
}
