package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEntryScreen extends TextBoxScreen {

	private boolean editing;

	private MessageEditForm owner;

	public final boolean isDisposed() {
		return true;
	}

	/**
	 * The text is limited to 256 characters.
	 */
	public TextEntryScreen(MessageEditForm owner) {
		super((short) 537, (short) 12363, null, 256, 0);
		this.owner = owner;
		super.setCommandListener(new CommandHandler() {
			// Holds the outer screen. getOwner reaches the MessageEditForm from inside this
			// handler.
			private final TextEntryScreen owner;
			{
				owner = TextEntryScreen.this;
			}

			public final void onAction(ActionCommand action, Displayable current) {
				if (action == MainMidlet.getInstance().commands.getCancelCommand()) {
					MainMidlet.getInstance().registry.coreNavigate(TextEntryScreen.getOwner(owner).getDisplayable(), null, true);
				} else if (action == MainMidlet.getInstance().commands.getOkCommand()) {
					// Blank text is rejected with a message, and the screen stays open.
					if (!TextUtil.isBlank(((TextBox) owner).getString())) {
						TextEntryScreen.getOwner(owner).message.body = ((TextBox) owner).getString();
						TextEntryScreen.getOwner(owner).update();
						MainMidlet.getInstance().registry.coreNavigate(TextEntryScreen.getOwner(owner).getDisplayable(), null, true);
					} else {
						MainMidlet.getInstance().registry.showMessage(((TextBoxScreen) owner).pageId,
								Strings.messages.get((short) 1000), null);
					}
				} else if (action == MainMidlet.getInstance().commands.getClearCommand()) {
					((TextBox) owner).setString(null);
				} else {
					// Any other command first copies the text into the message and updates the
					// form, so the form acts on the current text.
					TextEntryScreen.getOwner(owner).message.body = ((TextBox) owner).getString();
					TextEntryScreen.getOwner(owner).update();
					TextEntryScreen.getOwner(owner).onAction(action, current);
				}
			}

		});
	}

	/**
	 * All six commands are removed before the set for the new mode is added, so switching modes
	 * never stacks duplicates.
	 */
	public final void setEditing(boolean editable) {
		editing = editable;
		removeCommand(MainMidlet.getInstance().commands.getCancelCommand());
		removeCommand(MainMidlet.getInstance().commands.getOkCommand());
		removeCommand(MainMidlet.getInstance().commands.getClearCommand());
		removeCommand(MessageEditForm.selectContactCommand);
		removeCommand(MessageEditForm.returnCommand);
		removeCommand(MessageEditForm.clearCommand);
		if (editing) {
			addCommand(MainMidlet.getInstance().commands.getCancelCommand());
			addCommand(MainMidlet.getInstance().commands.getOkCommand());
			addCommand(MainMidlet.getInstance().commands.getClearCommand());
			addCommand(MessageEditForm.selectContactCommand);
		} else {
			addCommand(MessageEditForm.returnCommand);
			addCommand(MessageEditForm.clearCommand);
			addCommand(MainMidlet.getInstance().commands.getBackCommand());
			addCommand(MainMidlet.getInstance().commands.getClearCommand());
			addCommand(MessageEditForm.selectContactCommand);
		}
	}

	public static MessageEditForm getOwner(TextEntryScreen screen) {
		return screen.owner;
	}
	
}
