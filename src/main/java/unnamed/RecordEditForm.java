/*
 * Edits one contact record held in a FormState. The form shows an image, optional choice fields,
 * name, detail, note, extra and description fields, and optional primary and secondary address
 * sections. initModel must run first: it reads the settings that enable each section and builds
 * the fields, and later methods guard each section's arrays with hasPrimary and hasSecondary.
 * prepareItem copies slots into the fields and initItem copies them back. saveItem records name,
 * detail, memo and note so that loadItem, after writing the record through
 * VCardViewScreen.writeFields, can tell whether a displayed field changed. Commands remove the
 * image, take an image from the shared resource holder, or request media from the controller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public class RecordEditForm extends RecordTask implements RecordCodec
{
	private ImageItem imageItem;
	public SearchTextField nameField;
	public SearchTextField detailField;
	public SearchTextField noteField;
	private SearchTextField descField;
	
	private SearchTextField extraField;
	private SearchTextField memoField;
	
	private EditableForm primarySection = null;
	private EditableForm secondarySection = null;
	
	/**
	 * Both default to true and are replaced from settings in initModel. They guard every later
	 * access to primaryFields, secondaryFields and memoField, which stay null while their section
	 * is off.
	 */
	private boolean hasPrimary = true;
	private boolean hasSecondary = true;
	
	
	private ActionCommand actionCommand;
	private ActionCommand mediaCommand;
	
	private String storeKey;
	private String keyPrefix;
	
	/**
	 * Parallel arrays: itemsChoices[i] shows the value from FormState.getValue(choiceIds[i]), and
	 * the length of choiceResourceIds sets how many choice fields there are.
	 */
	public SearchTextField[] itemsChoices;
	public int[] choiceIds;
	private short[] choiceResourceIds;
	
	public boolean editable = true;
	
	/**
	 * Recorded by saveItem and compared by loadItem to detect edits.
	 */
	private String savedName;
	private String savedDetail;
	private String savedNote;
	private String savedMemo;
	
		
	/**
	 * Uses title string 5033 by default.
	 */
	public RecordEditForm(short id, String storeKey, String keyPrefix)
	{
		this(id, (short) 5033, storeKey, keyPrefix);
	}
	
	public RecordEditForm(short resourceId, short titleId, String storeKey, String keyPrefix)
	{
		super(resourceId, titleId, true, true, true);
		
		this.storeKey = storeKey;
		this.keyPrefix = keyPrefix;
	}

	private short originX;
	private short originY;
	
	private SearchTextField[] primaryFields;
	private SearchTextField[] secondaryFields;
	
	
	/**
	 * Must be called before initModel, which sizes itemsChoices from resourceIds; ids must be at
	 * least as long as resourceIds.
	 */
	public final void setChoices(short[] resourceIds, int[] ids, boolean editable)
	{
		this.choiceResourceIds = resourceIds;
		this.choiceIds = ids;
		this.editable = editable;
	}

	public final void initModel(BackgroundTask2 screenEventHandler, EditableForm form)
		throws RecordStoreException
	{
		// Keys carry keyPrefix, so forms with different prefixes keep separate options; the
		// defaults come from VCardOptionsScreen.
		hasPrimary = AppEnvironment.settingsStore.getBoolean(keyPrefix + VCardOptionsScreen.KEY_INPUT_HOME,
			new Boolean(VCardOptionsScreen.defaultInputHome));
		hasSecondary = AppEnvironment.settingsStore.getBoolean(keyPrefix + VCardOptionsScreen.KEY_INPUT_WORK,
			new Boolean(VCardOptionsScreen.defaultInputWork)); 

		imageItem = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);
		
		if (choiceResourceIds != null)
		{
			itemsChoices = new SearchTextField[choiceResourceIds.length];
			for (int i=0; i < choiceResourceIds.length; i++)
			{
				itemsChoices[i] = new SearchTextField(choiceResourceIds[i], 
					null, 30, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
				if (!editable)
				{
					// With editable false, the choice fields become uneditable, and initItem also
					// skips writing them back.
					itemsChoices[i].setConstraints(TextField.UNEDITABLE);
				}
			}
		}
		
		nameField = new SearchTextField((short) 5000,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
		detailField =  new SearchTextField((short) 5001,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, false);
		noteField = new SearchTextField((short) 5002,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
		extraField = new SearchTextField((short) 5003,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
		
		if (hasPrimary)
		{
			// Eleven fields, one per slot from SLOT_PRIMARY_ADDRESS (10) to SLOT_PRIMARY_MOBILE (20).
			// Index i maps to slot 10 + i, so the order here must follow slot order.
			primaryFields = new SearchTextField[FormState.SLOT_PRIMARY_MOBILE - FormState.SLOT_PRIMARY_ADDRESS + 1];
			
			primaryFields[0] = new SearchTextField((short) 5004,
			null, 50, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[1] = new SearchTextField((short) 5005,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			primaryFields[2] = new SearchTextField((short) 5006,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			primaryFields[3] = new SearchTextField((short) 5007,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			primaryFields[4] = new SearchTextField((short) 5008,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[5] = new SearchTextField(
				(short) 5009,null, 40, TextField.URL,
				FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[6] = new SearchTextField((short) 5010,
				null, 40, TextField.EMAILADDR, FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[7] = new SearchTextField(
				(short) 5011,null, 40, TextField.EMAILADDR,
				FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[8] = new SearchTextField(
				(short) 5012, null, 15, TextField.PHONENUMBER,
				FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[9] = new SearchTextField(
				(short) 5013,null, 15, TextField.PHONENUMBER,
				FieldFlags.DEFAULT_FLAGS, true);
			
			primaryFields[10] = new SearchTextField(
				(short) 5014,null, 15, TextField.PHONENUMBER,
				FieldFlags.DEFAULT_FLAGS, true);
		}
		
		
		if (hasSecondary)
		{
			// 34 - 21 + 1 = 14 fields, with index i mapped to slot 21 + i. So indices 11 to 13
			// fill slots 32, 33 and SLOT_SECONDARY_OFFICE.
			secondaryFields = new SearchTextField[FormState.SLOT_SECONDARY_OFFICE - FormState.SLOT_SECONDARY_ADDRESS + 1];
			
			secondaryFields[0] = new SearchTextField((short) 5004,
			null, 50, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[1] = new SearchTextField((short) 5005,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			secondaryFields[2] = new SearchTextField((short) 5006,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			secondaryFields[3] = new SearchTextField((short) 5007,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			secondaryFields[4] = new SearchTextField((short) 5008,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[5] = new SearchTextField(
				(short) 5009, null, 40, TextField.URL,
				FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[6] = new SearchTextField((short) 5010,
				null, 40, TextField.EMAILADDR, FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[7] = new SearchTextField(
				(short) 5011, null, 40, TextField.EMAILADDR,
				FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[8] = new SearchTextField(
				(short) 5012, null, 15, TextField.PHONENUMBER,
				FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[9] = new SearchTextField(
				(short) 5013, null, 15, TextField.PHONENUMBER,
				FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[10] = new SearchTextField(
				(short) 5014, null, 15, TextField.PHONENUMBER,
				FieldFlags.DEFAULT_FLAGS, true);
			
			secondaryFields[11] = new SearchTextField((short) 5015,
				null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			secondaryFields[12] = new SearchTextField((short) 5016,
				null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			secondaryFields[13] = new SearchTextField((short) 5017,
				null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
			
			// memoField is created only with the secondary section, so it stays null when
			// hasSecondary is false; loadItem checks for that.
			memoField = new SearchTextField((short) 5021,
			null, 20, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
		}
		
		descField = new SearchTextField((short) 5020, null,
			200, TextField.ANY, FieldFlags.DEFAULT_FLAGS, true);
		
		// The append order sets the main form's display order: image, choices, name, detail, note,
		// extra, description.
		form.append(imageItem);
		
		if (choiceResourceIds != null)
		{
			for (int i=0; i < itemsChoices.length; i++)
			{
				form.append(itemsChoices[i]);
			}
		}
        
		form.append(nameField);
		form.append(detailField);
		form.append(noteField);
		form.append(extraField);
		form.append(descField);
		
		
		if (hasPrimary)
		{
			primarySection = newView((short) 5018);
			for (int i=0; i < primaryFields.length; i++)
			{
				primarySection.append(primaryFields[i]);
			}
		}

		if (hasSecondary)
		{
			secondarySection = newView((short) 5019);
			// In this section the memo field comes before the secondary address fields.
			secondarySection.append(memoField);
			for (int i=0; i < secondaryFields.length; i++)
			{
				secondarySection.append(secondaryFields[i]);
			}
		}

		actionCommand = new ActionCommand((short) 5029,
			Command.SCREEN, 4);

		// The media command is offered only when MainMidlet has a controller.
		if (MainMidlet.getInstance().controller != null)
		{
			mediaCommand = new ActionCommand((short) 5036,
			Command.SCREEN, 1);
					
			super.addCommand2(mediaCommand, true);
		}
	}

	/**
	 * The name AppScreens uses: offers or withholds the delete command.
	 */
	public final void setOptions(boolean enabled, boolean apply)
	{
		setSecondaryField(enabled, apply);
	}

	/**
	 * handleScreenCommand passes this origin with the media request, and read navigates back to
	 * originX.
	 */
	public final void setOrigin(short x, short y)
	{
		originX = x;
		originY = y;
	}
	
	/**
	 * Views are numbered consecutively from 0, so with only the secondary section enabled it gets
	 * index 1, not 2.
	 */
	public final void resetView()
	{
		int i = 0;
		super.setView(this.form, i++);
		if (primarySection != null)
		{
			super.setView(primarySection, i++);
		}
		if (secondarySection != null)
		{
			super.setView(secondarySection, i++);
		}
	}

	/**
	 * Fills the FormState from the record buffer through VCardViewScreen.readFields.
	 */
	public final void bindItem(RecordBuffer data, Object item)
	{
		FormState state;
		
		state = (FormState) item;

		if (choiceResourceIds != null)
		{
		}
		
		VCardViewScreen.readFields(data, state);
	}

	/**
	 * Writes the state into data, then reports a change if any choice field exists or if a
	 * display-enabled value differs from what saveItem recorded. For example, with
	 * displayFirstName true, name "Ann" against savedName "Anne" returns true.
	 */
	public final boolean loadItem(Object item, RecordBuffer data) 
	{
		boolean hasChanged = false;
		FormState state;
		
		state = (FormState) item;
		
		VCardViewScreen.writeFields(data, state.values, state.mediaType,
			state.mediaData);

		boolean displayFirstName = AppEnvironment.settingsStore.getBoolean(keyPrefix + VCardOptionsScreen.KEY_DISPLAY_FIRST_NAME,
				new Boolean(VCardOptionsScreen.defaultDisplayFirstName));
				
		boolean displayLastName = AppEnvironment.settingsStore.getBoolean(keyPrefix + VCardOptionsScreen.KEY_DISPLAY_LAST_NAME,
				new Boolean(VCardOptionsScreen.defaultDisplayLastName));
						
		boolean displayWorkCompany = AppEnvironment.settingsStore.getBoolean(keyPrefix + VCardOptionsScreen.KEY_DISPLAY_WORK_COMPANY,
				new Boolean(VCardOptionsScreen.defaultDisplayWorkCompany));
		
		boolean displayNick = AppEnvironment.settingsStore.getBoolean(keyPrefix + VCardOptionsScreen.KEY_DISPLAY_NICK_NAME,
				new Boolean(VCardOptionsScreen.defaultDisplayNickName));
		
		String name = nameField.data.getValueText();
		String detail = detailField.data.getValueText();
		String memo = null;
		if (memoField != null) memo = memoField.data.getValueText();
		
		String note = null;
		if (noteField != null) note = noteField.data.getValueText();
		
		// Having any choice fields at all counts as a change, whatever their content.
		hasChanged = (
			(itemsChoices.length != 0)
			|| ((displayFirstName && !name.equals(savedName)))
			|| ((displayNick && !note.equals(savedNote)))
			|| ((displayLastName && !detail.equals(savedDetail)))
			|| ((displayWorkCompany && (memo != null) && !memo.equals(savedMemo)))
			);
		
		return hasChanged;
	}

	public final void prepareItem(Object item, BackgroundTask2 screenEventHandler)
	{
		FormState state = (FormState) item;
		
		if (state.mediaData != null)
		{
			try
			{
				// If loading the image throws, the exception is swallowed and imageItem keeps its
				// previous image.
				ImageLoader.setImageItem(state.mediaData, state.mediaType,
					imageItem, this.id, screenEventHandler, true);	
			}
			catch (Exception e) {}
		}
		else
		{
			imageItem.setImage(null);
		}
		
		if (choiceResourceIds != null)
		{
			String value;
			
			for (int i=0; i < itemsChoices.length; i++)
			{
				// Choice i reads values[FIRST_FIELD + choiceIds[i]], so id 0 reads slot 1.
				value = state.getValue(choiceIds[i]);
				itemsChoices[i].data.value = value;
			}	
		}
        
		nameField.data.value = state.values[FormState.SLOT_NAME];
		detailField.data.value = state.values[FormState.SLOT_DETAIL];
		noteField.data.value = state.values[FormState.SLOT_NOTE];
		extraField.data.value = state.values[FormState.SLOT_EXTRA];
		descField.data.value = state.values[FormState.SLOT_DESCRIPTION];
		
		if (hasPrimary)
		{
			for (int i=0; i < primaryFields.length; i++)
			{
				// Depends on primaryFields being in slot order: index 0 is slot 10 and index 10 is
				// slot 20.
				primaryFields[i].data.value = state.values[FormState.SLOT_PRIMARY_ADDRESS + i];
			}
		}
		
		
		if (hasSecondary)
		{
			memoField.data.value = state.values[FormState.SLOT_MEMO];
			
			for (int i=0; i < secondaryFields.length; i++)
			{
				// Index 13 lands on slot 34, SLOT_SECONDARY_OFFICE.
				secondaryFields[i].data.value = state.values[FormState.SLOT_SECONDARY_ADDRESS + i];
			}		
		}
	}
	
	/**
	 * Reverses prepareItem by copying field values into the slots; slots of a disabled section are
	 * left as they were.
	 */
	public final void initItem(Object item)
	{
		FormState state = (FormState) item;
				
		if (editable && (choiceResourceIds != null))
		{
			for (int i=0; i < itemsChoices.length; i++)
			{
				state.setValue(choiceIds[i], (String) itemsChoices[i].data.value);
			}
		}
		
		state.values[FormState.SLOT_NAME] = (String) nameField.data.value;
		state.values[FormState.SLOT_DETAIL] = (String) detailField.data.value;
		state.values[FormState.SLOT_NOTE] = (String) noteField.data.value;
		state.values[FormState.SLOT_EXTRA] = (String) extraField.data.value;
		state.values[FormState.SLOT_DESCRIPTION] = (String) descField.data.value;
		if (hasPrimary)
		{
			for (int i=0; i < primaryFields.length; i++)
			{
				state.values[FormState.SLOT_PRIMARY_ADDRESS + i] = (String) primaryFields[i].data.value;
			}			
		}
		if (hasSecondary)
		{
			state.values[FormState.SLOT_MEMO] = (String) memoField.data.value;
			
			for (int i=0; i < secondaryFields.length; i++)
			{
				state.values[FormState.SLOT_SECONDARY_ADDRESS + i] = (String) secondaryFields[i].data.value;
			}
		}
	}
	
	/**
	 * Rebuilds the commands. Select is offered only when the shared resource holder's place is an
	 * image MIME type, and the remove-image command only when the record has media. Then it
	 * records the values that loadItem compares against.
	 */
	public void saveItem(BackgroundTask2 screenEventHandler, Object item)
	{
		FormState state = (FormState) item;
		
		// Both commands are removed first, so each call starts with neither one present.
		super.removeCommand2(actionCommand, true);
		super.removeCommand2(MainMidlet.getInstance().session.getSelectCommand(), true);
		
		ScheduleEntry imageResource =
			MainMidlet.getInstance().resourceHolder;
		
		if (imageResource != null && imageResource instanceof ScheduleEntry)
		{
			// place serves as the MIME type here, and handleScreenCommand stores it as mediaType.
			if (MediaTypes.getMediaType(imageResource.place) ==
				MediaTypes.IMAGE_TYPE)
			{
				super.addCommand2(MainMidlet.getInstance().session.getSelectCommand(), true);
			}
		}
		
		if (state.mediaData != null)
		{
			super.addCommand2(actionCommand, false);
		}
		
		savedName = state.values[FormState.SLOT_NAME];
		savedDetail =  state.values[FormState.SLOT_DETAIL];
		savedMemo = state.values[FormState.SLOT_MEMO];
		savedNote = state.values[FormState.SLOT_NOTE];
	}

	public boolean handleScreenCommand(ActionCommand c,
		Displayable previous)
	{
		boolean processed = false;
		byte[] mediaData;
		String mediaUrl;
		
		// Drops the current item's media and clears the shown image. Only this branch sets
		// processed, so the other two return false.
		if (c == actionCommand)
		{
			((FormState)
				item).mediaData = null;
        	imageItem.setImage(null);
			processed = true;
		}
		else
		if (c == MainMidlet.getInstance().session.getSelectCommand())
		{
			mediaData = MainMidlet.getInstance().resourceHolder.payload;
			mediaUrl = MainMidlet.getInstance().resourceHolder.place;
			
			((FormState)
				item).mediaData = mediaData;
			((FormState)
				item).mediaType = mediaUrl;
					
			try
			{
				ImageLoader.setImageItem(mediaData, mediaUrl,
					imageItem, this.id, null, true);	
			}
			catch (Exception e) {}
		}
		else
		if (c == mediaCommand)
		{
			try
			{	
				// If the media request throws, registry.showError reports it instead of passing it
				// on.
				MainMidlet.getInstance().controller.sendMessage(0,
				this.id, originX, originY, this.id, null, null, null,
				App.store.getString((short) 5037),
				App.store.getString((short) 5038),
				true, this);
			}
			catch (Exception e)
			{	
				MainMidlet.getInstance().registry.showError(this.id, e, null); 
			}
		}
		
		return processed;
	}
	
	public final boolean onSubCommand(BackgroundTask2 screenEventHandler,
		short commandId)
	{
		return false;
	}

	public final Object createItemData()
	{
		return new FormState();
	}

	public final void releaseItem(Object item)
	{
		((FormState) item).clear();
	}

	/**
	 * Opens the connection named by storeKey.
	 */
	public final RecordQuery openRecordStore() throws RecordStoreException
	{
		return MainMidlet.getInstance().connections.getConnection(
			storeKey, -1, true, -1);
	}

	/**
	 * Reads exactly dataLength bytes, cast to int. The MIME type comes from the file name with no
	 * default, so an unknown extension leaves it null. It then shows the image, stores the bytes
	 * and type in the current item, and navigates back to originX.
	 */
	public final void read(String fileName, String url, DataInputStream in,
		long dataLength) throws Exception
	{
		int len = (int) dataLength;
		byte[] data = new byte[len];
		String mimeType = MediaTypes.getMimeType(fileName, null);
		in.readFully(data);
		
		ImageLoader.setImageItem(data, mimeType, imageItem, this.id, null, false);	

		((FormState)
			item).mediaData = data;
		((FormState)
			item).mediaType = mimeType;
		
		MainMidlet.getInstance().registry.navigateTo(originX, this.id);
	}

	public final void write(String mimeType, DataOutputStream out)
		throws Exception 
	{	
	}
	
	/**
	 * Shallow copy like FormState.copyFrom, so dest shares source's media array.
	 */
	public final void copyItem(Object source, Object dest)
	{
		FormState state, destState;
		
		state = (FormState) source;
		destState = (FormState) dest;
				
		for (int i=0; i < destState.values.length; i++)
		{
			destState.values[i] = state.values[i];
		}
		
		destState.mediaType = state.mediaType;
		destState.mediaData = state.mediaData;
	}
	
	public void release()
	{
		actionCommand = null;
		mediaCommand = null;
		
		if (choiceResourceIds != null)
		{
			for (int i=0; i < itemsChoices.length; i++)
			{
				// The choice fields are the only ones explicitly released; the other fields are
				// just dropped.
				itemsChoices[i].release();
			}
		}
		itemsChoices = null;
		imageItem = null;
		
		nameField = null;
		detailField = null;
		noteField = null;
		extraField = null;
		descField = null;
		
		primaryFields = null;
		secondaryFields = null;
		
		savedName = null;
		savedDetail = null;
		savedMemo = null;
		savedNote = null;
		
		choiceResourceIds = null;
		choiceIds = null;
		
		super.release();
	}
}
