/*
 * Drives one screen that offers actions on a selected list of items, optionally within a group
 * (Bookmark), and hands each chosen action to session, room-list and dialog screens. setArguments
 * stores the mode, view type, item list, group and return screen. show then creates the widgets
 * and commands, and update rebuilds the menu through buildMenu, so both must run before any action
 * arrives. In single mode the actions appear as entries in actionList and the given list is the
 * selection. In multi-select mode they are soft commands, and the selection is read from the
 * checked rows of messageList. onCommand and onItemState route labels into handleCommand;
 * confirmation dialogs opened with this as listener come back through onTaskResult, keyed by the
 * tag passed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements both listener interfaces so that command presses, list selections and confirmation
 * results all come back to this same instance.
 */
public final class MessageScreen extends FormScreen implements ActionListener,RecordListener
{
	/**
	 * Source of the session type, flags and helper windows that every action consults; set in the
	 * constructor and cleared by dispose.
	 */
	private ChatSession session;
	/**
	 * View codes compared against viewType in buildMenu to decide which group of actions to offer.
	 */
	public static int VIEW_MAIN=0;
	public static int VIEW_DETAIL=1;
	public static int VIEW_SUMMARY=4;
	public static int VIEW_SEARCH=2;
	public static int VIEW_OPTIONS=3;

	/**
	 * Screen that most actions and the back entry navigate to when they finish.
	 */
	private short screenId;
	private int viewType;
	/**
	 * Item keys the screen acts on, as supplied by setArguments; in multi-select mode the checked
	 * row positions of messageList index into this list.
	 */
	private Tokenizer selected;
	private String title;

	/**
	 * Holder whose recipients are set by the compose and export actions before it is passed on.
	 */
	public Message2 navigation;
	/**
	 * Filled by loadFileData with the name, bytes and MIME type of a file before import.
	 */
	public ByteBlob attachment;
	/**
	 * Receives profile or contact record fields loaded from a record store for export, history and
	 * the code 1 result.
	 */
	public MediaRecord params;
	/**
	 * Holder whose recipients are set by copy and move; also passed to importRecord by
	 * loadFileData.
	 */
	public Message2 pendingSelection;

	private StringItem statusItem;

	private ChoiceInput actionList, messageList;
	/**
	 * Selects which of the two widgets and which selection source buildMenu and handleCommand use.
	 */
	private boolean multiSelect;

	/**
	 * Null means the items are not inside a group; several checks and all multi-select lookups
	 * depend on it.
	 */
	private Bookmark currentGroup;

	private Command2 openCommand;
	private Command2 removeCommand;
	private Command2 exportCommand;
	private Command2 composeCommand;
	private Command2 copyCommand;
	private Command2 moveCommand;
	private Command2 saveConfigCommand;
	private Command2 ackCommand;
	private Command2 reloadCommand;
	private Command2 renameCommand;
	private Command2 detailsCommand;
	private Command2 blockCommand;
	private Command2 unblockCommand;
	private Command2 deleteCommand;
	private Command2 reportCommand;
	private Command2 subscribeCommand;
	private Command2 unsubscribeCommand;
	private Command2 historyCommand;
	private Command2 dismissCommand;
	private Command2 linkCommand;
	private Command2 viewInfoCommand;
	private Command2 markUnreadCommand;
	private Command2 markReadCommand;
	private Command2 muteCommand;
	private Command2 unmuteCommand;
	private Command2 showAllCommand;
	private Command2 hideAllCommand;
	private Command2 enableFilterCommand;
	private Command2 disableFilterCommand;
	private Command2 infoCommand;

	/**
	 * Reports true on every call.
	 */
	public final boolean isRepeating()
	{
		return true;
	}

	/**
	 * Shows the label as status text, reads exactly fileSize bytes into the attachment, takes its
	 * MIME type from the file name and passes it with pendingSelection to the room-list import.
	 * readFully blocks until the array is full and throws EOFException if the stream ends first.
	 */
	public final void loadFileData(String fileName,String label,DataInputStream input,long fileSize) throws Exception
	{
			String info=label;
			MessageDisplayBase.statusText=info;

			attachment.name=fileName;
			// The array length is fileSize narrowed to int, so the whole file is held in memory at
			// once.
			byte[] data=new byte[(int)fileSize];
			input.readFully(data);
			attachment.data=data;
			attachment.mimeType=MediaTypes.mimeFromFileName(fileName,null);

			session.roomListWindow.importRecord(pendingSelection,null,attachment,super.type,screenId);
	}

	/**
	 * Builds the status line, both choice widgets and every command. buildMenu and handleCommand
	 * dereference these objects, so this must run before update or any action.
	 */
	public final void show(Task2 task) throws Exception
	{
		statusItem=new javax.microedition.lcdui.StringItem(null,null);

		messageList=new ChoiceInput(2,(short)1034,Flags.messageLabel,false,null,new ImageListModel(false));
		((ChoiceGroup)messageList).setFitPolicy(Choice.TEXT_WRAP_ON);

		actionList=new ChoiceInput(1,(short)12158,Flags.listLabel,true,null,new ImageListModel(false));
		// The back command is disabled as a soft command here; in single mode buildMenu adds it as
		// the first entry of actionList instead.
		setCommandEnabled(AppContext.getInstance().commandSet.getBackCommand(),false);

		// handleCommand tells actions apart by label, so each command needs a resource id giving a
		// distinct label.
		openCommand=new Command2((short)12105);
		removeCommand=new Command2((short)12115);
		copyCommand=new Command2((short)12371);
		moveCommand=new Command2((short)12381);
		composeCommand=new Command2((short)12358);
		exportCommand=new Command2((short)12359);
		ackCommand=new Command2((short)12383);
		saveConfigCommand=new Command2((short)12123);
		renameCommand=new Command2((short)12434);
		detailsCommand=new Command2((short)12111);
		reloadCommand=new Command2((short)12503);
		deleteCommand=new Command2((short)12119);
		blockCommand=new Command2((short)12112);
		unblockCommand=new Command2((short)12113);
		reportCommand=new Command2((short)12096);
		subscribeCommand=new Command2((short)12117);
		unsubscribeCommand=new Command2((short)12118);
		historyCommand=new Command2((short)12355);
		dismissCommand=new Command2((short)12370);
		linkCommand=new Command2((short)12356);
		viewInfoCommand=new Command2((short)12292);
		markUnreadCommand=new Command2((short)12097);
		markReadCommand=new Command2((short)12098);
		muteCommand=new Command2((short)12093);
		unmuteCommand=new Command2((short)12094);
		showAllCommand=new Command2((short)12099);
		hideAllCommand=new Command2((short)12100);
		enableFilterCommand=new Command2((short)12432);
		disableFilterCommand=new Command2((short)12433);
		infoCommand=new Command2((short)12435);

		super.commandsEnabled=false;

		super.show(true);
	}

	/**
	 * Drops references to widgets, commands and the session, and empties the shared holders before
	 * releasing them. Any later call that touches these fields fails with a NullPointerException.
	 */
	public final void dispose()
	{
		statusItem=null;
		viewInfoCommand=null;
		actionList=null;
		selected=null;

		session=null;
		openCommand=null;
		removeCommand=null;
		copyCommand=null;
		moveCommand=null;
		composeCommand=null;
		exportCommand=null;
		renameCommand=null;
		detailsCommand=null;
		reloadCommand=null;
		deleteCommand=null;
		blockCommand=null;
		unblockCommand=null;
		reportCommand=null;
		subscribeCommand=null;
		unsubscribeCommand=null;
		historyCommand=null;
		dismissCommand=null;
		linkCommand=null;
		infoCommand=null;
		ackCommand=null;
		markUnreadCommand=null;
		markReadCommand=null;
		muteCommand=null;
		unmuteCommand=null;
		showAllCommand=null;
		hideAllCommand=null;
		messageList=null;
		session=null;

		// Each holder is reset or cleared before its reference is dropped, so other code still
		// holding the same object also sees it emptied.
		navigation.reset();
		navigation=null;
		pendingSelection.reset();
		pendingSelection=null;
		attachment.clear();
		attachment=null;
		params.clear();
		params=null;

		super.dispose();
	}

	/**
	 * Sets the title and rebuilds the menu. In the summary view buildMenu replaces this title with
	 * one that carries the row count.
	 */
	public final void update(Task2 task) throws Exception
	{
		super.setTitle(title);

		buildMenu(task);
		super.menuEnabled=false;
		super.scrollable=false;
		super.backEnabled=false;
	}

	/**
	 * Only the holder objects and an empty form are made here; widgets and commands wait for show.
	 */
	public MessageScreen(ChatSession session)
	{
		super(session.screenType);

		this.navigation=new Message2();
		this.params=new MediaRecord();
		this.pendingSelection=new Message2();
		this.attachment=new ByteBlob();
		multiSelect=false;
		this.session=session;
	super.baseForm=newForm("");
	}

	/**
	 * Nothing is written; the screen persists no state.
	 */
	public final void saveState(String path,DataOutputStream output) throws Exception
	{
	}

	/**
	 * Throws only when the group has a parent that is closed or not writable. With no group, or a
	 * group without a parent, it returns without effect.
	 */
	private void requireWritable() throws Exception
	{
		if (currentGroup != null)
			if (currentGroup.parent != null)
				if (!currentGroup.parent.open || !currentGroup.parent.writable)
					throw new Exception(Environment.resources.getString((short)12458));
	}

	/**
	 * An absent or empty list fails with one message. A list of two or more fails with another
	 * unless allowMultiple is set; for example, a size of 2 with allowMultiple false throws the
	 * second.
	 */
	private static void validateSelection(Tokenizer tokenizer,boolean allowMultiple) throws Exception
	{
		if (tokenizer == null || tokenizer.size() == 0)
			throw new Exception(Environment.resources.getString((short)12060));

		if (!allowMultiple)
			if (tokenizer.size() > 1)
				throw new Exception(Environment.resources.getString((short)12065));
	}

	/**
	 * Decides whether a single-item action may be offered. In multi-select mode, or when
	 * singleChoice is false, it returns true. Otherwise an empty selection gives false, and more
	 * than one item gives false unless allowBroadcastChoice is set. For example, three items with
	 * (true,false) give false, and with (true,true) give true.
	 */
	private boolean canProceed(boolean singleChoice,boolean allowBroadcastChoice) throws Exception
	{
		boolean allowed=true;

		if (!multiSelect)
		{
			boolean none=false;

			boolean canBroadcast=false;

			if (selected == null || selected.size() == 0)
				none=true;

			if (selected != null)
				if (selected.size() > 1)
					canBroadcast=true;

			if (singleChoice)
			{
				if (none)
					allowed=false;
				else
					if (!allowBroadcastChoice && canBroadcast)
						allowed=false;
			}
		}

		return allowed;
	}

	/**
	 * Turns the current selection into a list of targets and runs the action whose label matches.
	 * Validation and writability checks throw, and onCommand or onItemState show the exception as
	 * an error alert.
	 */
	private void handleCommand(String commandLabel) throws Exception
	{
		Tokenizer currentSelected=selected;

		// Multi-select mode requires currentGroup to be non-null, because every checked row is
		// resolved against it.
		if (multiSelect)
		{
			currentSelected=new Tokenizer();
			messageList.commit();
			// Row positions line up with positions in selected because refreshList appends one row
			// per entry of selected, in order.
			int[] selection=((int[])messageList.choice.selectedIndexes);

			boolean linkFlag=false;

			// These eight actions need each item's stored id. An item without one stops the whole
			// action with a message, so nothing is acted on.
			if (commandLabel.equals(copyCommand.getLabel()) ||
				commandLabel.equals(moveCommand.getLabel()) ||
				commandLabel.equals(removeCommand.getLabel()) ||
				commandLabel.equals(composeCommand.getLabel()) ||
				commandLabel.equals(reportCommand.getLabel()) ||
				commandLabel.equals(blockCommand.getLabel()) ||
				commandLabel.equals(unblockCommand.getLabel()) ||
				commandLabel.equals(ackCommand.getLabel()))
				linkFlag=true;

			for (int i=0;i<selection.length;i++)
			{
				String nextItem=selected.get(selection[i]);

				// For mapped groups a row name is translated to the stored id or to a path under
				// the group, depending on the action.
				if (currentGroup.type == Bookmark.TYPE_MAPPED)
				{
					Object[] profile;

					if (linkFlag)
					{
						profile=(Object[])currentGroup.members.get(nextItem);

						if (profile == null || (profile != null && profile[Bookmark.SLOT_ID] == null))
							{
								AppContext.getInstance().navigator.showMessage(super.type,nextItem+Environment.resources.getString((short)12455),null);
								return;
							}
						else
						{
							nextItem=(String)profile[Bookmark.SLOT_ID];
						}
					}
					else
						{
							// Linking uses the escapeB form of the stored id when there is one;
							// otherwise it falls back to group path plus name, e.g. path "rooms"
							// and item "alice" give "rooms/alice".
							if (commandLabel.equals(linkCommand.getLabel()))
							{
								profile=(Object[])currentGroup.members.get(nextItem);

								if (profile == null || (profile != null && profile[Bookmark.SLOT_ID] == null))
									nextItem=(currentGroup.path+"/"+nextItem);
								else
									nextItem=ChatSession.escapeB((String)profile[Bookmark.SLOT_ID]);
							}
							else
							{
								// Remote groups always use the path form. Local groups use the
								// stored id only for the open action and only when an id exists.
								if (currentGroup.kind == ChatSession.KIND_REMOTE)
									nextItem=(currentGroup.path+"/"+nextItem);
								else
								{
									profile=(Object[])currentGroup.members.get(nextItem);

									if (profile == null || (profile != null && profile[Bookmark.SLOT_ID] == null) || !commandLabel.equals(openCommand.getLabel()))
										nextItem=(currentGroup.path+"/"+nextItem);
									else
									{
										nextItem=(String)profile[Bookmark.SLOT_ID];
									}
								}
							}
						}
				}
				else
				{
					Attachment contact;

					// For other group types each name is looked up as a contact.
					contact=session.contactListWindow.findContact(nextItem);

					if (contact == null)
					{
						// In text sessions an unknown contact stops the action with a message
						// naming the item.
						if (session.sessionId == MessageDisplayBase.TYPE_TEXT)
						{
							AppContext.getInstance().navigator.showMessage(super.type,Environment.resources.getString((short)12003)+nextItem,null);
							return;
						}
					}

					// In other session types an unknown contact keeps its raw name unless a link
					// action can resolve it through the parent group.
					if (contact == null)
						if (linkFlag)
						{
							// Unknown contacts under a link command are looked up in the parent
							// mapped group by their escapeC key, when there is a parent.
							if (currentGroup.parent != null && currentGroup.parent.type == Bookmark.TYPE_MAPPED)
							{
								Object[] profile=(Object[])currentGroup.parent.members.get(ChatSession.escapeC(nextItem));

								if (profile == null || (profile != null && profile[Bookmark.SLOT_ID] == null))
								{
									AppContext.getInstance().navigator.showMessage(super.type,Environment.resources.getString((short)12457)+nextItem,null);
									return;
								}
								else
								{
									nextItem=(String)profile[Bookmark.SLOT_ID];
								}
							}
						}
				}

				// Only non-null names are added to the list of targets.
				if (nextItem != null)
					currentSelected.add(nextItem);
			}
		}

		// Opening uses the group screen when inside a group and the driver screen otherwise; more
		// than one item is accepted only in text sessions.
		if (commandLabel.equals(openCommand.getLabel()))
		{
			short targetScreen=session.driverScreenId;
			if (currentGroup != null)
				targetScreen=session.groupScreenId;

			validateSelection(currentSelected,session.sessionId == MessageDisplayBase.TYPE_TEXT);
			requireWritable();
			session.roomListWindow.openItems(currentSelected,super.type,targetScreen,currentGroup);
		}
		else if (commandLabel.equals(renameCommand.getLabel()))
		{
			validateSelection(currentSelected,false);
			requireWritable();
			// Pre-fills the paged screen's input with the escaped name followed by ':' and then
			// navigates to screenId.
			PagedListScreen dialogScreen=(PagedListScreen)NavigationController.findScreen(session.pagedScreenId);
			((TextField)dialogScreen.inputField).setString(ChatSession.escapeC(currentSelected.get(0))+":");
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(saveConfigCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			requireWritable();
			ImagePickerForm dialogScreen=(ImagePickerForm)NavigationController.findScreen(session.imagePickerScreenId);

			TimeStamp formatter=new TimeStamp();

			// The default name joins the fixed prefix, the account key and the current hour,
			// minute and second with no separators.
			String defaultName=("conf_"+session.buildAccountKey()+formatter.getHour()+formatter.getMinute()+formatter.getSecond());

			dialogScreen.setup(ChatSession.KIND_REMOTE,super.type,null,defaultName,currentSelected);
			AppContext.getInstance().navigator.goTo(super.type,session.imagePickerScreenId);
		}
		else if (commandLabel.equals(ackCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			requireWritable();
		}
		else if (commandLabel.equals(removeCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			requireWritable();

			// Removal runs only after the room-list selection check passes; the session's dirty
			// flag chooses the room removal code over the contact removal code.
			if (session.roomListWindow.checkSelection(currentSelected,super.type,false))
			{
				if (session.dirty)
					session.roomListWindow.applyAction(session.roomListWindow.roomRemoveCode,currentSelected,super.type,screenId,null,false);
				else
					session.roomListWindow.applyAction(session.roomListWindow.contactRemoveCode,currentSelected,super.type,screenId,null,false);
			}
		}
		else if (commandLabel.equals(copyCommand.getLabel()))
		{
			validateSelection(currentSelected,session.sessionId == MessageDisplayBase.TYPE_TEXT);
			requireWritable();
			// The recipients are stored before the check, so they stay set even when the check
			// fails and no confirmation appears.
			pendingSelection.recipients=currentSelected;

			if (session.roomListWindow.checkSelection(currentSelected,super.type,true))
			{
				AppContext.getInstance().dialogs.askConfirm(0,super.type,(short)548,(short)549,screenId,null,MessageDisplayBase.statusText,null,Environment.resources.getString((short)12387),Environment.resources.getString((short)12388),true,this);
			}
		}
		else if (commandLabel.equals(moveCommand.getLabel()))
		{
			validateSelection(currentSelected,session.sessionId == MessageDisplayBase.TYPE_TEXT);
			requireWritable();

			if (session.roomListWindow.checkSelection(currentSelected,super.type,true))
			{
				pendingSelection.recipients=currentSelected;
				((SendFileCommand)(NavigationController.findScreen((short)540))).init(screenId,session,pendingSelection);
				AppContext.getInstance().navigator.goTo(super.type,(short)540);
			}
		}
		else if (commandLabel.equals(composeCommand.getLabel()))
		{
			validateSelection(currentSelected,session.sessionId == MessageDisplayBase.TYPE_TEXT);
			requireWritable();

			if (session.roomListWindow.checkSelection(currentSelected,super.type,true))
			{
				navigation.recipients=currentSelected;
				((SaveCommand)(NavigationController.findScreen((short)546))).configure(super.type,screenId,session,navigation,false,false);
				AppContext.getInstance().navigator.goTo(super.type,(short)546);
			}
		}
		else if (commandLabel.equals(exportCommand.getLabel()))
		{
			validateSelection(currentSelected,session.sessionId == MessageDisplayBase.TYPE_TEXT);
			requireWritable();

			if (session.roomListWindow.checkSelection(currentSelected,super.type,true))
			{
				navigation.recipients=currentSelected;

				RecordStoreHandle handle;
				ItemGroup receiver;

				// The selected profile record is read into params. The finally block closes the
				// handle and the item group even when reading fails, and only after that does the
				// export run.
				handle=(RecordStoreHandle)AppContext.getInstance().connections.openConnection(MessageDisplayBase.PROFILE_STORE,-1,true,-1);
				receiver=null;
				try
				{
					int selectedIndex=handle.resolveSelectedIndex(null);
					receiver=handle.openGroup();
					handle.select(selectedIndex,receiver);
					RecordStoreHandle.loadRecordFields(receiver,params);
				}
				finally
				{
					handle.close();
					if (receiver != null)
						receiver.closeAll();
				}

				session.roomListWindow.exportMessage(navigation,params,null,super.type,screenId);
			}
		}
		else if (commandLabel.equals(detailsCommand.getLabel()))
		{
			// The details action needs no selection; it only prepares the field form and switches
			// to it.
			FieldFormScreen dialogScreen=(FieldFormScreen)NavigationController.findScreen((short)544);
			dialogScreen.prepare(screenId);
			dialogScreen.configure(session,true,true,false);
			AppContext.getInstance().navigator.goTo(super.type,(short)544);
		}
		else if (commandLabel.equals(deleteCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			// Asks for confirmation listing every target on its own line; tag 0 with the target
			// list matches the code 0 branch of onTaskResult, which reads the data as a Tokenizer.
			InfoForm.show((short)12,super.type,(Environment.resources.getString((short)12092)+Environment.lineSeparator+
				currentSelected.join(Environment.lineSeparator,false)),null,this,0,currentSelected);
		}
		else if (commandLabel.equals(reloadCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			session.reload(super.type,screenId);
		}
		else if (commandLabel.equals(blockCommand.getLabel()))
		{
			validateSelection(currentSelected,false);
			// Block passes index -1, while unblock passes the item's current chatroom index, so
			// updateContact receives the existing entry's position only when unblocking.
			session.updateContact(super.type,screenId,new NamedValue(ChatSession.escapeB(currentSelected.get(0)),session.getHost()),-1,false);
		}
		else if (commandLabel.equals(unblockCommand.getLabel()))
		{
			validateSelection(currentSelected,false);
			int selectedIndex=session.findChatroomIndex(currentSelected.get(0));
			session.updateContact(super.type,screenId,new NamedValue(ChatSession.escapeB(currentSelected.get(0)),session.getHost()),selectedIndex,false);
		}
		else if (commandLabel.equals(reportCommand.getLabel()))
		{
			validateSelection(currentSelected,false);
			requireWritable();
			// Tag 1 with the escaped name as a String matches the code 1 branch of onTaskResult,
			// which uses that string as the contact key.
			InfoForm.show((short)12,super.type,Environment.resources.getString((short)12004)+":"+ChatSession.escapeB(currentSelected.get(0)),null,this,1,ChatSession.escapeB(currentSelected.get(0)));
		}
		else if (commandLabel.equals(subscribeCommand.getLabel()) || commandLabel.equals(unsubscribeCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			int message;
			int tag;

			// Subscribe uses tag 2 and unsubscribe tag 3; both reach the same branch of
			// onTaskResult.
			if (commandLabel.equals(subscribeCommand.getLabel()))
			{
				message=12087;
				tag=2;
			}
			else
			{
				message=12088;
				tag=3;
			}

			InfoForm.show((short)12,super.type,Environment.resources.getString((short)message)+Environment.lineSeparator+currentSelected.join(Environment.lineSeparator,false),null,this,tag,currentSelected);
		}
		else if (commandLabel.equals(historyCommand.getLabel()))
		{
			// Loads the selected profile record into params, with the same close-in-finally
			// handling as export.
			RecordStoreHandle handle;
			ItemGroup receiver;

			handle=(RecordStoreHandle)AppContext.getInstance().connections.openConnection(MessageDisplayBase.PROFILE_STORE,-1,true,-1);
			receiver=null;
			try
			{
				int selectedIndex=handle.resolveSelectedIndex(null);
				receiver=handle.openGroup();
				handle.select(selectedIndex,receiver);
				RecordStoreHandle.loadRecordFields(receiver,params);
			}
			finally
			{
				handle.close();
				if (receiver != null)
					receiver.closeAll();
			}
		}
		else if (commandLabel.equals(dismissCommand.getLabel()))
		{
			// Returning here still lets onCommand re-enable the menu, scroll and back flags.
			return;
		}
		else if (commandLabel.equals(linkCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
			requireWritable();
		}
		else if (commandLabel.equals(infoCommand.getLabel()))
		{
			validateSelection(currentSelected,true);
		}
		else if (commandLabel.equals(viewInfoCommand.getLabel()))
		{
			// The flags are cleared before validation, so a failed check leaves them cleared.
			super.menuEnabled=false;
			super.scrollable=false;
			super.backEnabled=false;
			validateSelection(currentSelected,false);

			// Without a group the alert screen keeps whatever text it already held.
			if (currentGroup != null)
			{
				MessageAlert dialogScreen=(MessageAlert)NavigationController.findScreen((short)512);
				dialogScreen.setString(describeItem(currentSelected.get(0)).toString());
			}

			AppContext.getInstance().navigator.goToAlert(super.type,(short)512,super.type);
		}
		else if (commandLabel.equals(markUnreadCommand.getLabel()))
		{
			// The option toggles write a session flag and return to screenId. buildMenu shows, for
			// each pair, the command whose handler writes the opposite of the current flag value.
			session.getSession().setUnread(false);
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(markReadCommand.getLabel()))
		{
			session.getSession().setUnread(true);
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(muteCommand.getLabel()))
		{
			session.getSession().setMuted(false);
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(unmuteCommand.getLabel()))
		{
			session.getSession().setMuted(true);
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(showAllCommand.getLabel()))
		{
			session.connected=true;
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(hideAllCommand.getLabel()))
		{
			session.connected=false;
			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
		else if (commandLabel.equals(enableFilterCommand.getLabel()) || commandLabel.equals(disableFilterCommand.getLabel()))
		{
			// One branch serves both filter commands; the enable label yields true.
			boolean state=commandLabel.equals(enableFilterCommand.getLabel());

			DeviceDriver.setActive(state,session);

			AppContext.getInstance().navigator.goTo(super.type,screenId);
		}
	}

	/**
	 * Builds the multi-line description of one item for the info alert. Data comes from the
	 * group's member profile for mapped groups, else from the matching contact, else a marker role
	 * in text sessions, else a profile in a writable open parent. The lines are an optional name,
	 * ID, RESOURCE, the role with its name in brackets, mapped-group details and a closing line
	 * break. For example, a contact with id "a", resource "r", name "Al" and no role label gives
	 * "ID:a", "RESOURCE:r", "Al", then the role text.
	 */
	private StringBuffer describeItem(String id) throws Exception
	{
		StringBuffer message=new StringBuffer("");
		boolean typeFlag=false;
		String originalId=id;
		String typeStr=null;
		int membershipType=-1;
		String roleName=null;
		Object[] profile=null;
		String subject=null;
		String properties=null;
		String locationPath="?";

		// Called only when currentGroup is non-null, so it is dereferenced without a check.
		if (currentGroup.type == Bookmark.TYPE_MAPPED)
		{
			profile=(Object[])currentGroup.members.get(ChatSession.escapeC(id));

			if (profile != null)
			{
				// The code slot is checked for null before unboxing, so a profile without a code
				// keeps the default role of -1.
				if ((Integer)profile[Bookmark.SLOT_CODE] != null)
					membershipType=((Integer)profile[Bookmark.SLOT_CODE]).intValue();

				roleName=(String)profile[Bookmark.SLOT_NAME];
				typeStr=ChatSession.escapeC(id);
				subject=(String)profile[Bookmark.SLOT_TYPE];
				properties=(String)profile[Bookmark.SLOT_EXTRA];

				// The display id switches to the stored id; if that is null it is shown as "?"
				// further down.
				id=(String)profile[Bookmark.SLOT_ID];

				if (id != null)
				{
					locationPath=ChatSession.escapeD(id);
					id=ChatSession.escapeB(id);
				}

				typeFlag=true;
			}
		}
		else
		{
			if (session.sessionId == MessageDisplayBase.TYPE_TEXT)
				locationPath="Bluetooth";

			Attachment contact;

			contact=session.contactListWindow.findContact(id);

			if (contact != null)
			{
				id=contact.id;
				typeStr=contact.contactName;
				locationPath=contact.resource;
				membershipType=contact.displayType;
				roleName=contact.label;
			}
			else
				if (session.sessionId == MessageDisplayBase.TYPE_TEXT)
				{
					id=originalId;
					// The -2 marker is not a role constant and selects its own role text below.
					membershipType=-2;
				}
				else
					if (currentGroup!=null && currentGroup.parent!=null)
					{
						// The name goes before the ID line from here on, even if no parent profile
						// is found; a null name just adds no line.
						typeFlag=true;

						if (currentGroup.parent.writable && currentGroup.parent.open)
						{
							profile=null;

							if (currentGroup.parent.type == Bookmark.TYPE_MAPPED)
							{
								profile=(Object[])currentGroup.parent.members.get(ChatSession.escapeC(id));

								if (profile != null)
								{
									if ((Integer)profile[Bookmark.SLOT_CODE] != null)
										membershipType=((Integer)profile[Bookmark.SLOT_CODE]).intValue();

									roleName=(String)profile[Bookmark.SLOT_NAME];
									id=(String)profile[Bookmark.SLOT_ID];
									typeStr=ChatSession.escapeC(originalId);

									if (id != null)
									{
										locationPath=ChatSession.escapeD(id);
										id=ChatSession.escapeB(id);
									}
								}
							}
						}
						else
							membershipType=Attachment.ROLE_MEMBER;
					}
		}

		String roleFlagText;

		if (membershipType == Attachment.ROLE_ADMIN)
			roleFlagText=Environment.resources.getString((short)12243);
		else if (membershipType == Attachment.ROLE_MEMBER)
			roleFlagText=Environment.resources.getString((short)12244);
		else if (membershipType == Attachment.ROLE_MODERATOR)
			roleFlagText=Environment.resources.getString((short)12245);
		else if (membershipType == Attachment.ROLE_OWNER)
			roleFlagText=Environment.resources.getString((short)12246);
		else if (membershipType == Attachment.ROLE_VISITOR)
			roleFlagText=Environment.resources.getString((short)12265);
		else if (membershipType == -2)
			roleFlagText=Environment.resources.getString((short)12451);
		else
			roleFlagText=Environment.resources.getString((short)12249);

		// An item found in the chatroom list gets that text instead of its role text.
		if (session.findChatroomIndex(id) != -1)
			roleFlagText=Environment.resources.getString((short)12248);

		if (typeFlag && typeStr != null)
		{
			message.append(typeStr);
			message.append(Environment.lineSeparator);
		}

		if (id == null)
			id="?";
		if (locationPath == null)
			locationPath="?";

		message.append(("ID:"+id));
		message.append(Environment.lineSeparator);
		message.append(("RESOURCE:"+locationPath));
		message.append(Environment.lineSeparator);

		// Contact names are placed after the RESOURCE line instead of first.
		if (!typeFlag && typeStr != null)
		{
			message.append(typeStr);
			message.append(Environment.lineSeparator);
		}

		message.append(roleFlagText);

		// A null or empty role name gives the role text alone on its line.
		if (roleName != null && !Formatter.isEmpty(roleName))
		{
			message.append((" ("+roleName+")"));
			message.append(Environment.lineSeparator);
		}
		else
			message.append(Environment.lineSeparator);

		if (currentGroup.type == Bookmark.TYPE_MAPPED)
			Bookmark.appendDetails(message,subject != null ? subject.toLowerCase() : null,properties != null ? properties.toLowerCase() : null);

		message.append(Environment.lineSeparator);

		return message;
	}

	/**
	 * Single mode adds the label as a list entry and multi-select mode enables the soft command;
	 * handleCommand matches labels, so both routes reach the same branch.
	 */
	private void addAction(Command2 command)
	{
		if (!multiSelect)
			((ImageListModel)actionList.model).addItem(((Command)command).getLabel());
		else
			super.setCommandEnabled(command,true);
	}

	/**
	 * Makes the commands visible, clears the form and action list, lays out the widgets for the
	 * current mode, and then adds the actions allowed by the view type, session flags, group and
	 * selection size.
	 */
	private void buildMenu(Task2 task) throws Exception
	{
		super.setCommandVisible(openCommand,true);
		super.setCommandVisible(removeCommand,true);
		super.setCommandVisible(copyCommand,true);
		super.setCommandVisible(moveCommand,true);
		super.setCommandVisible(composeCommand,true);
		super.setCommandVisible(exportCommand,true);
		super.setCommandVisible(ackCommand,true);
		super.setCommandVisible(saveConfigCommand,true);
		super.setCommandVisible(renameCommand,true);
		super.setCommandVisible(viewInfoCommand,true);
		super.setCommandVisible(detailsCommand,true);
		super.setCommandVisible(reloadCommand,true);

		super.setCommandVisible(blockCommand,true);
		super.setCommandVisible(deleteCommand,true);

		super.setCommandVisible(unblockCommand,true);
		super.setCommandVisible(reportCommand,true);
		super.setCommandVisible(subscribeCommand,true);
		super.setCommandVisible(unsubscribeCommand,true);
		super.setCommandVisible(historyCommand,true);
		super.setCommandVisible(dismissCommand,true);
		super.setCommandVisible(linkCommand,true);

		super.setCommandVisible(markUnreadCommand,true);
		super.setCommandVisible(markReadCommand,true);
		super.setCommandVisible(muteCommand,true);
		super.setCommandVisible(unmuteCommand,true);
		super.setCommandVisible(showAllCommand,true);
		super.setCommandVisible(hideAllCommand,true);
		super.setCommandVisible(enableFilterCommand,true);
		super.setCommandVisible(disableFilterCommand,true);
		super.setCommandVisible(infoCommand,true);

		super.getDisplayedForm().clear();
		((ImageListModel)actionList.model).clearAll();

		if (selected != null)
			selected.setAt(0,null);

		if (!multiSelect)
		{
			// The back entry goes first; onItemState recognises it by label and returns to
			// screenId.
			addAction(AppContext.getInstance().commandSet.getBackCommand());
			((Form)super.getDisplayedForm()).append(statusItem);
			((Form)super.getDisplayedForm()).append(actionList);

			String status="";

			// The status line lists the selection joined by commas, using session display names
			// while the session is active; the options view shows no list.
			if (selected != null)
				if (selected.size() != 0)
					if (viewType != VIEW_OPTIONS)
				{
					if (!session.isActive)
						status=selected.join(",",false);
					else
					{
						Tokenizer names_parser=new Tokenizer();

						for (int z=0;z<selected.size();z++)
							names_parser.add(session.getSession().displayName(true,selected.get(z)));

						status=names_parser.join(",",false);
						names_parser.clear();
					}
				}

			if (status.length() != 0)
				statusItem.setText((Environment.resources.getString((short)12431)+status));
			else
				statusItem.setText("");
		}
		else
		{
			((Form)super.getDisplayedForm()).append(messageList);
			refreshList(task,currentGroup,null,false);
		}

		boolean condition2=false;

		if (viewType == VIEW_MAIN)
		{
			if (session.dirty)
			{
				// local rooms offer only opening
				condition2=(currentGroup != null && currentGroup.kind == ChatSession.KIND_LOCAL);
				if (canProceed(true,true))
					if (!condition2)
						addAction(removeCommand);

				if (currentGroup != null)
					if (currentGroup.type != Bookmark.TYPE_SEARCH)
						addAction(openCommand);

				if (currentGroup != null)
					if (currentGroup.type == Bookmark.TYPE_MAPPED)
						if (!condition2)
							addAction(renameCommand);

				// Saving a configuration is offered only outside any group.
				if (currentGroup == null && canProceed(true,true) && !condition2)
					addAction(saveConfigCommand);

				if (session.reconnecting)
					if (canProceed(true,session.sessionId==MessageDisplayBase.TYPE_TEXT))
					{
						if (!condition2)
						{
							// Copy depends on the dialogs service because its handler opens a
							// confirmation through it.
							if (AppContext.getInstance().dialogs != null)
								addAction(copyCommand);

							addAction(moveCommand);
							addAction(composeCommand);
						}
					}

				if (session.sessionId == MessageDisplayBase.TYPE_IMAGE)
					if (canProceed(true,true) && !condition2)
						addAction(ackCommand);

				if (session.sessionId == MessageDisplayBase.TYPE_TEXT)
					{
						if (canProceed(true,true))
							addAction(exportCommand);
						}
			}
			else
			if (session.sessionId == MessageDisplayBase.TYPE_IMAGE)
			if (canProceed(true,true))
			addAction(removeCommand);
		}
else
			if (viewType == VIEW_DETAIL)
			{
				if (session.dirty)
				{
					if (session.sessionId == MessageDisplayBase.TYPE_IMAGE)
					{
						addAction(detailsCommand);
						if (currentGroup == null && canProceed(true,true))
						{
							addAction(subscribeCommand);
							addAction(unsubscribeCommand);
							addAction(deleteCommand);
							addAction(reloadCommand);
						}
						else
							if (currentGroup != null)
								if (currentGroup.type == Bookmark.TYPE_MAPPED)
								{
									addAction(reportCommand);
								}
					}

					// In single mode canProceed(true,false) guarantees exactly one item, so get(0)
					// has an entry to read.
					if (canProceed(true,false))
					{
						if (session.findChatroomIndex(selected.get(0)) != -1)
							addAction(unblockCommand);
							else
								addAction(blockCommand);
						}
				}

			if (session.sessionId == MessageDisplayBase.TYPE_TEXT)
			{
				if (canProceed(true,false))
				addAction(reportCommand);
				if (currentGroup == null && canProceed(true,true))
					addAction(deleteCommand);


				// Text sessions offer block or unblock here only when not dirty; the dirty case
				// was handled above.
				if (!session.dirty && canProceed(true,false))
				{
					if (session.findChatroomIndex(selected.get(0)) != -1)
					addAction(unblockCommand);
					else
					addAction(blockCommand);
				}
			}
			}
			else
			if (viewType == VIEW_SEARCH)
			{
				// History and dismiss appear only outside a group, and only for dirty image
				// sessions.
				if (currentGroup == null)
					if (session.dirty && session.sessionId == MessageDisplayBase.TYPE_IMAGE)
					{
						addAction(historyCommand);
						addAction(dismissCommand);
					}

				if (session.dirty && session.sessionId == MessageDisplayBase.TYPE_IMAGE)
					if (canProceed(true,true))
					{
						addAction(linkCommand);
					}
		}
				else
					if (viewType == VIEW_OPTIONS)
					{
						boolean active;
						DeviceDriver instance=(DeviceDriver)NavigationController.findScreen(session.driverScreenId);

						// A driver state of 2 counts as active, so the disable command is offered.
						if (instance.state == 2)
							active=true;
						else
							active=false;

						if (active)
							addAction(disableFilterCommand);
						else
							addAction(enableFilterCommand);

						if (session.sessionId==MessageDisplayBase.TYPE_IMAGE)
						{
							// A muted session gets muteCommand, whose handler sets muted to false;
							// the unread and connected pairs follow the same pattern.
							if (session.getSession().muted)
								addAction(muteCommand);
							else
								addAction(unmuteCommand);
						}

						if (session.getSession().unread)
						{
							addAction(markUnreadCommand);
						}
						else
						{
							addAction(markReadCommand);
						}

						if (session.connected)
								addAction(hideAllCommand);
							else
								addAction(showAllCommand);
					}

      actionList.update(task,true);

	  actionList.update(task,true,false);

      // Clearing the selected indexes leaves no action entry preselected.
      actionList.choice.selectedIndexes=null;

      // A group with a single visible row has that row checked in advance.
      if (currentGroup != null)
      	if (messageList.model.getVisibleCount()==1)
      		messageList.setSelected(0);

      if (viewType == VIEW_SUMMARY)
      {
      	// The title gets the visible row count appended, e.g. "Members" with 3 rows becomes
      	// "Members:3". Actions added in this block reach the list model after the updates above.
      	super.setTitle(title+":"+messageList.model.getVisibleCount());
		if (currentGroup != null)
		{
      		addAction(viewInfoCommand);
		}
		if (currentGroup != null)
			if (currentGroup.type == Bookmark.TYPE_MAPPED)
				if (currentGroup.role != null)
					if (currentGroup.role.toLowerCase().equals("moderator"))
					{
						addAction(infoCommand);
					}
				// This test is not nested under the group checks, so the link action is added for
				// dirty image sessions whether or not there is a group.
				if (session.dirty && session.sessionId == MessageDisplayBase.TYPE_IMAGE)
						if (canProceed(true,true))
						{
							addAction(linkCommand);
						}
				}
	}

		/**
		 * Rebuilds the rows only when not marked changed, a group is set, and the event concerns
		 * this group, its parent, or a search group whose text contains membershipSource. Each
		 * entry of selected becomes one row, "key[name]" when a name is known or "key" otherwise,
		 * e.g. "bob" with label "Bob" gives "bob[Bob]".
		 */
		public final void refreshList(Task2 task,Bookmark currentViewGroup,String membershipSource,boolean changed) throws Exception
	{
		if (changed)
			return;

		if (currentGroup == null)
			return;

		if (currentViewGroup == currentGroup || (currentGroup.parent != null && currentGroup.parent == currentViewGroup) ||
			(membershipSource != null && currentGroup.type == Bookmark.TYPE_SEARCH && currentGroup.text.indexOf(membershipSource,0) != -1))
		{
			((ImageListModel)messageList.model).clearAll();

			int role;
			String name;
			Object[] subscription;
			Image icon;
			StringBuffer switchFlag;

			for (int i=0;i<selected.size();i++)
			{
				boolean mark=false;
				boolean shaded=false;
				boolean removed=false;

				switchFlag=new StringBuffer("");

				role=-1;
				name=null;
				icon=null;

				if (currentGroup.type == Bookmark.TYPE_MAPPED)
				{
					// Members of this group are looked up by the raw key, while parent members are
					// looked up by the escapeC form.
					if ((subscription=(Object[])currentGroup.members.get(selected.get(i)))!=null)
					{
						if ((Integer)subscription[Bookmark.SLOT_CODE]!=null)
							role=((Integer)subscription[Bookmark.SLOT_CODE]).intValue();
						name=(String)subscription[Bookmark.SLOT_NAME];
					}
				}
				else
				{
					Attachment contact;

					if ((contact=session.contactListWindow.findContact(selected.get(i)))!=null)
					{
						role=contact.displayType;
						name=contact.label;

						if (contact.pending)
							shaded=true;

						mark=session.findChatroomIndex(contact.id) != -1;
						removed=contact.removed;
					}
					else
					{
						// With no parent the role stays -1 and the default icon is used.
						if (currentGroup.parent != null)
						{
							if (currentGroup.parent.writable && currentGroup.parent.open)
							{
								if (currentGroup.parent.type == Bookmark.TYPE_MAPPED)
								{
									if ((subscription=(Object[])currentGroup.parent.members.get(ChatSession.escapeC(selected.get(i))))!=null)
									{
										if ((Integer)subscription[Bookmark.SLOT_CODE]!=null)
											role=((Integer)subscription[Bookmark.SLOT_CODE]).intValue();
										name=(String)subscription[Bookmark.SLOT_NAME];
									}
									else
										role=Attachment.ROLE_MEMBER;
								}
							}
							else
								role=Attachment.ROLE_MEMBER;
						}
					}
				}

                if (role==Attachment.ROLE_ADMIN)
                icon=ImageLoader.loadIcon((short)12250);
                else
                if (role==Attachment.ROLE_MEMBER)
                icon=ImageLoader.loadIcon((short)12251);
                else
                if (role==Attachment.ROLE_MODERATOR)
                icon=ImageLoader.loadIcon((short)12252);
                else
                if (role==Attachment.ROLE_OWNER)
                icon=ImageLoader.loadIcon((short)12253);
                else
                if (role==Attachment.ROLE_VISITOR)
                icon=ImageLoader.loadIcon((short)12264);
                else
                icon=ImageLoader.loadIcon((short)12262);


                // The icon checks run in order, so a chatroom mark overrides the pending icon,
                // which overrides the role icon.
                if (shaded)
                {
					icon=ImageLoader.loadIcon((short)1124);
                }

                if(mark)
                {
                	icon=ImageLoader.loadIcon((short)12255);
				}

                // A removed contact shows a fixed text in place of its label.
                if (removed)
                	name=Environment.resources.getString((short)12257);

                ((ImageListModel)messageList.model).appendItem(
                (name!=null)?(selected.get(i)+"["+name+"]"+switchFlag.toString()):
                (selected.get(i)+switchFlag.toString()),icon);
			}

			messageList.update(task,true);
			messageList.update(task,true,false);
		}
	}

	/**
	 * Must be called before update. The previous list object is emptied in place before being
	 * replaced, so a caller still holding it sees it cleared.
	 */
	public final void setArguments(boolean mode,short screen,String resourceTitle,int visitType,Tokenizer list,Bookmark group)
	{
		multiSelect=mode;
		this.viewType=visitType;

		if (selected != null)
			selected.clear();

		selected=null;
		selected=list;
		screenId=screen;
		title=resourceTitle;
		currentGroup=group;
	}

	public final void onCommand(Command2 command_pointer,Displayable menu) {
		// Back restores the three flags and returns to screenId without running any action.
		if (command_pointer==AppContext.getInstance().commandSet.getBackCommand())
		{
			super.menuEnabled=true;
			super.scrollable=true;
			super.backEnabled=true;
			AppContext.getInstance().navigator.goTo(super.type,screenId);
			return;
		}
	try {
			handleCommand(((Command)command_pointer).getLabel());
			// The flags are restored only after a successful action; an exception skips this and
			// shows an error alert.
			super.menuEnabled=true;
			super.scrollable=true;
			super.backEnabled=true;
		} catch (Exception e) {
			AppContext.getInstance().navigator.showErrorAlert(super.type,super.type,e,null);
		}
	}

	/**
	 * Only events from actionList are handled; the flags are restored before the action runs.
	 */
	public final void onItemState(ChoiceInput menu) {
		try {
			if (menu==actionList)
			{
			super.menuEnabled=true;
			super.scrollable=true;
			super.backEnabled=true;

			// The selection is committed first so that getSelectedText returns the entry just
			// chosen.
			actionList.commit();

			String label=actionList.choice.getSelectedText();

			if (label.equals(AppContext.getInstance().commandSet.getBackCommand().getLabel()))
			{
				AppContext.getInstance().navigator.goTo(super.type,screenId);
				return;
			}

			handleCommand(label);
			}
		} catch (Exception e) {
			AppContext.getInstance().navigator.showErrorAlert(super.type,super.type,e,null);
		}
	}

	public final void showDefault()
	{
		super.setFormAt(super.getDisplayedForm(),0);
	}

	/**
	 * A failed result returns to screenId. On success, code 0 reloads image sessions or adds each
	 * target in other sessions, code 1 opens the field form for one contact, and codes 2 and 3
	 * only set the flags.
	 */
	public final void onTaskResult(boolean success,int code,Object data) {
		if (success)
        try
        {
			if (code==0)
			{
				super.menuEnabled=true;
				super.scrollable=false;
				super.backEnabled=true;

            if (session.sessionId==MessageDisplayBase.TYPE_IMAGE)
            session.reload(super.type,screenId);
            else
            {
            for (int i=0;i<((Tokenizer)data).size();i++)
            {
			// The third argument is true only for the last target; for three targets only the call
			// with i equal to 2 passes true.
			session.addTarget(((Tokenizer)data).get(i),null,i==((Tokenizer)data).size()-1,true);
            }

            AppContext.getInstance().navigator.goTo(super.type,screenId);
            }
			}
			else
            if (code==1)
            {
			super.scrollable=false;
			super.menuEnabled=true;
			super.backEnabled=false;

			// params is cleared first so fields from an earlier record cannot remain in the form.
			params.clear();

			RecordStoreHandle handle=null;
			ItemGroup receiver=null;

			try
			{
				Attachment contact;

				if ((contact=(Attachment)session.getSession().findAttachment((String)data))!=null)
				{
					// A record id of -1 skips the store read; the contact's own name and media
					// still fill params.
					if (contact.recordId != -1)
					{
						handle=(RecordStoreHandle)AppContext.getInstance().connections.openConnection(MessageDisplayBase.CONTACTS_STORE,-1,true,-1);
						receiver=handle.openGroup();
						handle.select(contact.recordId,receiver);
						RecordStoreHandle.loadRecordFields(receiver,params);
					}

					if (contact.contactName!=null)
						params.fields[MediaRecord.valueIndex]=contact.contactName;

					if (contact.mediaName!=null)
					{
					params.mediaName=contact.mediaName;
					params.mediaData=contact.mediaData;
					}
				}

				// The key string passed as data fills both the field chosen by timeoutSeconds and
				// the info field.
				params.setField(session.timeoutSeconds,(String)data);
				params.fields[MediaRecord.infoIndex]=(String)data;

				FieldFormScreen dialogScreen;
				dialogScreen=(FieldFormScreen)NavigationController.findScreen((short)544);
				dialogScreen.prepare(screenId,params);
				dialogScreen.configure(session,true,true,false);
				AppContext.getInstance().navigator.goTo(super.type,(short)544);
			}
			finally
			{
				// Failures while closing are swallowed so they cannot replace an exception raised
				// in the try block.
				try
				{
					if (handle != null)
						AppContext.getInstance().connections.closeConnection(handle);

					if (receiver != null)
						receiver.closeAll();
				}
				catch (Exception e)
				{
				}
			}
			}
			else
			if (code==2 || code==3)
			{
				super.menuEnabled=true;
				super.scrollable=false;
				super.backEnabled=true;
			int i=0;
			int n=0;
			}
		} catch (Exception e) {
			AppContext.getInstance().navigator.showError(super.type,e,null);
		}
		else
        AppContext.getInstance().navigator.goTo((short)12,screenId);
	}
}
