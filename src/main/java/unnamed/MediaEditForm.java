/*
 * A record editor for MediaRecord spread over up to three pages. buildForm creates the fields: an
 * image, optional extra items, five fixed fields, and two groups that preferences under
 * settingPrefix switch on or off. layoutForms then numbers the pages. loadFields copies record
 * slots into the fields and storeFields copies them back. onEnter snapshots some values that
 * isModified compares against. Media bytes come from readMedia or from the pending entry through a
 * command, and are stored on the record and shown in imageView. setItems and setPosition only take
 * effect if called before buildForm or navigation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public class MediaEditForm extends FormScreen3 implements RecordListener {

	/**
	 * One field per entry of itemIds, built in buildForm. It stays null when no item ids were set.
	 */
	public FormField[] items;
	/**
	 * Parallel to items. Each value is passed to MediaRecord.getField or setField, which add
	 * fieldOffset, so the value 4 addresses fields[5].
	 */
	public int[] itemIndexes;
	private ImageItem imageView;

	private FormField nameField;
	public FormField infoField;
	public FormField extraField;
	private FormField noteField;
	private FormField codeField;
	private FormField descField;

	/**
	 * These stay null when their group is disabled, and layoutForms skips null pages.
	 */
	private ContainerForm firstForm = null;
	private ContainerForm secondForm = null;

	/**
	 * When false, the extra items are made uneditable and storeFields does not write them back.
	 * The fixed fields are written either way.
	 */
	public boolean editable = true; 

	private String settingPrefix;
	private boolean firstGroupEnabled = true;
	private boolean secondGroupEnabled = true;
	
	/**
	 * A snapshot taken in onEnter that isModified compares the live field values against.
	 */
	private String savedName;
	private String savedInfo;
	private String savedExtra;
	private String savedCode;
	private String recordName;
	
	private short[] itemIds;
	private Command2 cancelCommand;
	private Command2 actionCommand;
	
	/**
	 * posX is the navigation source in readMedia and is also passed to showDialog together with
	 * posY.
	 */
	private short posX;
	private short posY;
	
	/**
	 * Sized from MediaRecord's ranges: 10..20 gives 11 entries and 21..34 gives 14, matching the
	 * indices filled in buildForm.
	 */
	private FormField[] firstGroupItems;
	private FormField[] secondGroupItems;
	
	public MediaEditForm(short type, short style, String recordName, String settingPrefix) {
		super(type, style, true, true, true); 
		this.recordName = recordName;
		this.settingPrefix = settingPrefix;
	}

	/**
	 * Same as the first constructor, but with a fixed style.
	 */
	public MediaEditForm(short type, String recordName, String settingPrefix) {
		super(type, (short) 5033, true, true, true); 
		this.recordName = recordName;
		this.settingPrefix = settingPrefix;
	}

	/**
	 * fields and indexes are parallel. loadFields reads indexes[i] for each item i, so indexes
	 * must be at least as long as fields.
	 */
	public final void setItems(short[] fields, int[] indexes, boolean editable) {
		itemIds = fields;
		itemIndexes = indexes;
		this.editable = editable;
	}

	public final void setPosition(short x, short y) {
		posX = x;
		posY = y;
	}
	
	/**
	 * The media name only decides the MIME type. Exactly size bytes are read, then shown, then
	 * stored on the record with the MIME type kept in mediaName, and finally the screen is
	 * navigated to from posX.
	 */
	public final void readMedia(String name, String address, DataInputStream input,
			long size) throws Exception {

		// A size such as 3000000000 is over the int range and cannot be an array length, so it is
		// rejected before allocation.
		if(size < 0 || size > Integer.MAX_VALUE)
			throw new IOException(new StringBuffer().append("Invalid media size:").append(size).toString());

		byte[] data = new byte[(int)size];
		
		String mime = MediaTypes.mimeFromFileName(name, null);
		
		input.readFully(data); 
		ImageLoader.load(data, mime, imageView, 
				this.type, null, false);
		((MediaRecord)record).mediaData = data;
		((MediaRecord)record).mediaName = mime;
		AppContext.getInstance().navigator.goTo(posX, this.type);
	}

	public final void writeMedia(String name, DataOutputStream output) throws Exception {
	}

	/**
	 * The group toggles are read again on every build, so a preference change only takes effect
	 * the next time the form is built.
	 */
	public final void buildForm(Task2 task, ContainerForm form) throws RecordStoreException {
		firstGroupEnabled = Prefs.store.getBoolean(
				settingPrefix + Keys.FIRST_GROUP_KEY, new Boolean(Keys.FIRST_GROUP_DEFAULT)); 
		secondGroupEnabled = Prefs.store.getBoolean(
				settingPrefix + Keys.SECOND_GROUP_KEY, new Boolean(Keys.SECOND_GROUP_DEFAULT)); 

		// The image item is appended first, so it heads the main page.
		imageView = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);
		
		if(itemIds != null) {
			items = new FormField[itemIds.length];
			for(int i = 0; i < itemIds.length; i++) {
				items[i] = new FormField(itemIds[i], null,
						30, TextField.ANY, Flags.DEFAULT_STYLE, true);				
				// Read-only mode affects only these extra items.
				if(!editable)
					((TextField)items[i]).setConstraints(TextField.UNEDITABLE);
			}
		}
		
		nameField = new FormField((short) 5000, null,
				20, TextField.ANY, Flags.DEFAULT_STYLE, true);
		infoField = new FormField((short) 5001, null,
				20, TextField.ANY, Flags.DEFAULT_STYLE, false);
		extraField = new FormField((short) 5002, null,
				20, TextField.ANY, Flags.DEFAULT_STYLE, true);
		noteField = new FormField((short) 5003, null,
				20, TextField.ANY, Flags.DEFAULT_STYLE, true);
		
		// Indices 0 to 10 fill the 11 slots exactly. If MediaRecord's first range changes, these
		// assignments must change with it.
		if(firstGroupEnabled) {
			firstGroupItems = new FormField[MediaRecord.firstGroupEnd - MediaRecord.firstGroupStart + 1];
			firstGroupItems[0] = new FormField((short) 5004,
					null, 50, TextField.ANY, Flags.DEFAULT_STYLE, true);
			firstGroupItems[1] = new FormField((short) 5005, 
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			firstGroupItems[2] = new FormField((short) 5006,
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			firstGroupItems[3] = new FormField((short) 5007,
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			firstGroupItems[4] = new FormField((short) 5008,
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			firstGroupItems[5] = new FormField((short) 5009,
					null, 40, TextField.URL, Flags.DEFAULT_STYLE, true);
			firstGroupItems[6] = new FormField((short) 5010, 
					null, 40, TextField.EMAILADDR, Flags.DEFAULT_STYLE, true);
			firstGroupItems[7] = new FormField((short) 5011, 
					null, 40, TextField.EMAILADDR, Flags.DEFAULT_STYLE, true);
			firstGroupItems[8] = new FormField((short) 5012, 
					null, 15, TextField.PHONENUMBER, Flags.DEFAULT_STYLE, true);
			firstGroupItems[9] = new FormField((short) 5013, 
					null, 15, TextField.PHONENUMBER, Flags.DEFAULT_STYLE, true);
			firstGroupItems[10] = new FormField((short) 5014, 
					null, 15, TextField.PHONENUMBER, Flags.DEFAULT_STYLE, true);
		}

		// 14 slots for indices 0 to 13. codeField is created only here, so it stays null while the
		// second group is disabled.
		if(secondGroupEnabled) {
			secondGroupItems = new FormField[MediaRecord.secondGroupEnd - MediaRecord.secondGroupStart + 1];
			secondGroupItems[0] = new FormField((short) 5004,
					null, 50, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[1] = new FormField((short) 5005, 
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[2] = new FormField((short) 5006,
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[3] = new FormField((short) 5007,
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[4] = new FormField((short) 5008,
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[5] = new FormField((short) 5009,
					null, 40, TextField.URL, Flags.DEFAULT_STYLE, true);
			secondGroupItems[6] = new FormField((short) 5010, 
					null, 40, TextField.EMAILADDR, Flags.DEFAULT_STYLE, true);
			secondGroupItems[7] = new FormField((short) 5011, 
					null, 40, TextField.EMAILADDR, Flags.DEFAULT_STYLE, true);
			secondGroupItems[8] = new FormField((short) 5012, 
					null, 15, TextField.PHONENUMBER, Flags.DEFAULT_STYLE, true);
			secondGroupItems[9] = new FormField((short) 5013, 
					null, 15, TextField.PHONENUMBER, Flags.DEFAULT_STYLE, true);
			secondGroupItems[10] = new FormField((short) 5014, 
					null, 15, TextField.PHONENUMBER, Flags.DEFAULT_STYLE, true);
			secondGroupItems[11] = new FormField((short) 5015, 
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[12] = new FormField((short) 5016, 
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			secondGroupItems[13] = new FormField((short) 5017, 
					null, 20, TextField.ANY, Flags.DEFAULT_STYLE, true);
			codeField = new FormField((short) 5021, null,
					20, TextField.ANY, Flags.DEFAULT_STYLE, true);
		}

		descField = new FormField((short) 5020, null,
				200, TextField.ANY, Flags.DEFAULT_STYLE, true);
		
		((Form)form).append(imageView);
		
		// Order of the main page: image, then the extra items, then name, info, extra, note and
		// description.
		if(itemIds != null) 
			for(int i = 0; i < items.length; i++) 
				((Form)form).append(items[i]);
		
		((Form)form).append(nameField);
		((Form)form).append(infoField);
		((Form)form).append(extraField);
		((Form)form).append(noteField);
		((Form)form).append(descField);

		if(firstGroupEnabled) {
			firstForm = newForm((short) 5018);
			for(int i = 0; i < firstGroupItems.length; i++)
				((Form)firstForm).append(firstGroupItems[i]);
		}
		
		if(secondGroupEnabled) {
			// The code field heads the second page, before the group items.
			secondForm = newForm((short) 5019);
			((Form)secondForm).append(codeField);
			for(int i = 0; i < secondGroupItems.length; i++)
				((Form)secondForm).append(secondGroupItems[i]);
		}

		// The cancel command always exists. actionCommand exists only when a dialogs service is
		// present, and otherwise stays null.
		cancelCommand = new Command2((short) 5029, 1, 4);
		
		if(AppContext.getInstance().dialogs != null) {
			actionCommand = new Command2((short) 5036, 1, 1);
			setCommandEnabled(actionCommand, true);
		}
	}

	/**
	 * Pages get consecutive numbers. The main page is 0, and a disabled first group moves the
	 * second group's page to 1.
	 */
	public final void layoutForms() {
		int id = 0;
		
		setFormAt(mainForm, id++);
		
		if(firstForm != null)
			setFormAt(firstForm, id++);
		
		if(secondForm != null)
			setFormAt(secondForm, id++);
	}
	
	/**
	 * Opens the connection named by recordName and expects a RecordStoreHandle back.
	 */
	public final RecordStoreHandle openRecord() throws RecordStoreException {
		return (RecordStoreHandle)AppContext.getInstance().connections.openConnection(
				recordName, -1, true, -1);
	}

	public final void clearRecord(Object obj) {
		MediaRecord record = (MediaRecord)obj;
		record.clear();
	}	

	/**
	 * The field strings and the media array are shared by reference, not cloned. Both records hold
	 * 36 slots.
	 */
	public final void copyRecord(Object src, Object dest) {
		MediaRecord srcItem = (MediaRecord)src;
		MediaRecord destItem = (MediaRecord)dest;
		
		for(int i = 0; i < srcItem.fields.length; i++) 
			destItem.fields[i] = srcItem.fields[i];
		
		destItem.mediaName = srcItem.mediaName;
		destItem.mediaData = srcItem.mediaData;
	}

	/**
	 * This form does not handle any command here.
	 */
	public final boolean canHandleCommand(Task2 task, short commandType) {
		return false;
	}

	/**
	 * Only the cancel branch returns true. The other two branches do their work but still return
	 * false.
	 */
	public boolean onCommand(Command2 command, Displayable screen) {
		boolean result = false;
		
		// Cancel drops the record's media and clears the preview.
		if(command == cancelCommand) {
			((MediaRecord)record).mediaData = null;
			imageView.setImage(null);
			result = true;
		}
		else if(command == AppContext.getInstance().commands.getCommand()) { 
			byte[] bytes = ((ScheduleEntry)AppContext.getInstance().pendingEntry).payload;
			String mime = ((ScheduleEntry)AppContext.getInstance().pendingEntry).place;
		
			((MediaRecord)record).mediaData = bytes;
			((MediaRecord)record).mediaName = mime;

			try {
				// A failed load is caught, and the bytes stay assigned to the record.
				ImageLoader.load(bytes, mime, imageView, 
						this.type, null, true);
			}
			catch(Exception ex) {}
		}
		else if(command == actionCommand) {
			try {
				// The form passes itself to the dialog and uses resource strings 5037 and 5038.
				// Any failure goes to navigator.showError.
				AppContext.getInstance().dialogs.showDialog(0, this.type, 
						posX, posY, this.type, null, null, null,
						Environment.resources.getString((short) 5037), 
						Environment.resources.getString((short) 5038), true, this);
			}
			catch(Exception ex) {
				AppContext.getInstance().navigator.showError(this.type, ex, null);
			}
		}
 
		return result;
	}

	/**
	 * The group is filled by ContactListScreen.loadRecordFields.
	 */
	public final void showRecord(ItemGroup group, Object obj) {
		MediaRecord record = (MediaRecord)obj;
		
		if(itemIds != null)
		{
		}
	
		ContactListScreen.loadRecordFields(group, record);
	}

	/**
	 * First pushes the group's values into the record, then checks four preference-gated
	 * comparisons against the onEnter snapshot.
	 */
	public final boolean isModified(Object obj, ItemGroup group) {
		boolean modified = false;
		MediaRecord record = (MediaRecord)obj;

		ContactListScreen.storeRecordFields(group, record.fields,
				record.mediaName, record.mediaData); 

		boolean nameUse = Prefs.store.getBoolean(
				settingPrefix + Keys.NAME_KEY, new Boolean(Keys.NAME_DEFAULT)); 
		boolean infoUse = Prefs.store.getBoolean(
				settingPrefix + Keys.INFO_KEY, new Boolean(Keys.INFO_DEFAULT)); 
		boolean codeUse = Prefs.store.getBoolean(
				settingPrefix + Keys.CODE_KEY, new Boolean(Keys.CODE_DEFAULT));
		boolean valueUse = Prefs.store.getBoolean(
				settingPrefix + Keys.EXTRA_KEY, new Boolean(Keys.EXTRA_DEFAULT)); 

		String name = nameField.base.getValue();
		String info = infoField.base.getValue();
		String code = null;
		if(codeField != null) {
			code = codeField.base.getValue();
		}
		
		String extra = null;
		if(this.extraField != null)
			extra = extraField.base.getValue();
		
		// Any extra items make this true whatever they contain. Otherwise, for example, nameUse
		// true, savedName "Ann" and a name field holding "Anna" give true. The code check is
		// skipped when the code field is missing or empty-valued (null).
		if(items.length != 0 || (nameUse && !name.equals(savedName)) || 
				(valueUse && !extra.equals(savedExtra)) || 
				(infoUse && !info.equals(savedInfo)) || (codeUse && code != null && !code.equals(savedCode)))
			modified = true;
		
		return modified;
	}

	public final void loadFields(Object obj, Task2 task) {
		MediaRecord record = (MediaRecord)obj;
		
		// Without media the preview is cleared, so the image from a previous record does not
		// remain.
		if(record.mediaData != null) {
			try {
				ImageLoader.load(record.mediaData, record.mediaName, imageView, 
						this.type, task, true);
			}
			catch(Exception ex) {}
		}
		else {
			imageView.setImage(null);
		}
		
		if(itemIds != null) {
			for(int i = 0; i < items.length; i++) {
				// getField adds fieldOffset, so itemIndexes[i] = 4 reads fields[5].
				String value = record.getField(itemIndexes[i]); 
				items[i].base.value = value;
			}
		}
		
		nameField.base.value = record.fields[MediaRecord.nameIndex];
		infoField.base.value = record.fields[MediaRecord.infoIndex];
		extraField.base.value = record.fields[MediaRecord.valueIndex];
		noteField.base.value = record.fields[MediaRecord.noteIndex];
		descField.base.value = record.fields[MediaRecord.descIndex];
		
		// firstGroupItems[i] maps to fields[10+i], so item 10 maps to fields[20].
		if(firstGroupEnabled) {
			for(int i = 0; i < firstGroupItems.length; i++)
				firstGroupItems[i].base.value = record.fields[MediaRecord.firstGroupStart + i];
		}

		if(this.secondGroupEnabled) {
			codeField.base.value = record.fields[MediaRecord.codeIndex];
			// secondGroupItems[i] maps to fields[21+i], so item 13 maps to fields[34].
			for(int i = 0; i < secondGroupItems.length; i++)
				secondGroupItems[i].base.value = record.fields[MediaRecord.secondGroupStart + i];
		}
	}

	public final void storeFields(Object obj) {
		MediaRecord record = (MediaRecord)obj;

		if(editable) {
			// Extra items are written before the fixed fields. An item index of 4 sets fields[5],
			// which the infoIndex write below then overwrites.
			if(itemIds != null) {
				for(int i = 0; i < items.length; i++) {
					record.setField(itemIndexes[i], (String)items[i].base.value);
				}
			}
		}
		
		record.fields[MediaRecord.nameIndex] = (String)nameField.base.value;
		record.fields[MediaRecord.infoIndex] = (String)infoField.base.value;
		record.fields[MediaRecord.valueIndex] = (String)extraField.base.value;
		record.fields[MediaRecord.noteIndex] = (String)noteField.base.value;
		record.fields[MediaRecord.descIndex] = (String)descField.base.value;
		
		if(firstGroupEnabled) {
			for(int i = 0; i < firstGroupItems.length; i++)
				record.fields[MediaRecord.firstGroupStart + i] = (String)firstGroupItems[i].base.value;
		}
		
		if(this.secondGroupEnabled) {
			record.fields[MediaRecord.codeIndex] = (String)codeField.base.value;
			for(int i = 0; i < secondGroupItems.length; i++)
				record.fields[MediaRecord.secondGroupStart + i] = (String)secondGroupItems[i].base.value;
		}
	}

	public void onEnter(Task2 task, Object obj) {
		MediaRecord item = (MediaRecord)obj;
	
		// Both commands are made visible. Whether they are enabled is decided just below.
		setCommandVisible(cancelCommand, true);
		setCommandVisible(AppContext.getInstance().commands.getCommand(), true);

		Object pending = AppContext.getInstance().pendingEntry;
		
		// The shared command is enabled only for a pending ScheduleEntry whose place is of image
		// type.
		if(pending != null && pending instanceof ScheduleEntry) {
			if(MediaTypes.mediaType(((ScheduleEntry)pending).place) == MediaTypes.TYPE_IMAGE)
				setCommandEnabled(AppContext.getInstance().commands.getCommand(), true);
		}
		
		// The cancel command is disabled while the record already carries media.
		if(item.mediaData != null)
			setCommandEnabled(cancelCommand, false);

		// These four values are the baseline that isModified compares with.
		savedName = item.fields[MediaRecord.nameIndex];
		savedInfo = item.fields[MediaRecord.infoIndex];
		savedCode = item.fields[MediaRecord.codeIndex];
		savedExtra = item.fields[MediaRecord.valueIndex];
	}

	/**
	 * The extra fields are disposed and the references held here are dropped before the superclass
	 * releases its part. buildForm must run again before loadFields or storeFields.
	 */
	public void release() {
		cancelCommand = null;
		actionCommand = null;
		
		if(itemIds != null) 
			for(int i = 0; i < items.length; i++) 
				items[i].dispose();
	
		items = null;

		imageView = null;

		nameField = null;
		infoField = null;
		extraField = null;
		noteField = null;
		descField = null;
		
		firstGroupItems = null;
		secondGroupItems = null;
		
		savedName = null;
		savedInfo = null;
		savedCode = null;
		savedExtra = null;
		
		itemIds = null;
		itemIndexes = null;
		
		super.release();
	}

	public final Object createRecord() {
		return new MediaRecord();
	}
}
