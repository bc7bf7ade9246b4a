/*
 * Edits the message body of the editor cached as screen 529 through a text box that holds up to
 * 256 characters. The command listener handles four cases. Cancel returns to the editor. OK copies
 * non-blank text and returns. Clear empties the box. Any other command copies the text and
 * forwards the command to the editor. setEditing switches between an editing command set and a
 * viewing command set.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class TextEntryScreen extends TextBoxScreen {

	private boolean editing;

	private MessageEditForm owner;

	/**
	 * Always reports true.
	 */
	public final boolean isDisposed() {
		return true;
	}

	public TextEntryScreen(MessageEditForm owner) {
		super((short) 537, (short) 12363, null, 256, TextField.ANY);
		this.owner = owner;
		// Inside the listener, owner is this text screen and not the editor passed to the
		// constructor. The editor is looked up again through getOwner.
		super.setCommandListener(new UiEventListener() {
			private final TextEntryScreen owner;
			{
				owner = TextEntryScreen.this;
			}

			public final void onAction(ActionCommand action, Displayable current) {
				if (action == MainMidlet.getInstance().session.getCancelCommand()) {
					// Cancel goes back without copying the typed text.
					MainMidlet.getInstance().registry.coreNavigate(TextEntryScreen.getOwner(owner).getDisplayable(), null, true);
				} else if (action == MainMidlet.getInstance().session.getOkCommand()) {
					// Blank text is refused with message 1000, and the screen stays open.
					if (!TextUtil.isBlank(owner.getString())) {
						TextEntryScreen.getOwner(owner).message.body = owner.getString();
						TextEntryScreen.getOwner(owner).update();
						MainMidlet.getInstance().registry.coreNavigate(TextEntryScreen.getOwner(owner).getDisplayable(), null, true);
					} else {
						MainMidlet.getInstance().registry.showMessage(owner.pageId,
								App.store.getString((short) 1000), null);
					}
				} else if (action == MainMidlet.getInstance().session.getClearCommand()) {
					// Clear empties only the text box. The editor keeps its body.
					owner.setString(null);
				} else {
					// Every other command first copies the text into the editor and updates it, so
					// the forwarded command works on the current body.
					TextEntryScreen.getOwner(owner).message.body = owner.getString();
					TextEntryScreen.getOwner(owner).update();
					TextEntryScreen.getOwner(owner).onCommand(action, current);
				}
			}

		});
	}

	/**
	 * All seven commands are removed before the set for the new mode is added, so switching modes
	 * never stacks duplicates.
	 */
	public final void setEditing(boolean editable) {
		editing = editable;
		removeCommand(MainMidlet.getInstance().session.getCancelCommand());
		removeCommand(MainMidlet.getInstance().session.getOkCommand());
		removeCommand(MainMidlet.getInstance().session.getClearCommand());
		removeCommand(MessageEditForm.selectContactCommand);
		removeCommand(MessageEditForm.returnCommand);
		removeCommand(MessageEditForm.clearCommand);
		removeCommand(MainMidlet.getInstance().session.getBackCommand());
		// Both sets contain the session's clear command and selectContactCommand. Only the editing
		// set has OK and cancel, and only the viewing set has return, the editor's clear and back.
		if (editing) {
			addCommand(MainMidlet.getInstance().session.getCancelCommand());
			addCommand(MainMidlet.getInstance().session.getOkCommand());
			addCommand(MainMidlet.getInstance().session.getClearCommand());
			addCommand(MessageEditForm.selectContactCommand);
		} else {
			addCommand(MessageEditForm.returnCommand);
			addCommand(MessageEditForm.clearCommand);
			addCommand(MainMidlet.getInstance().session.getBackCommand());
			addCommand(MainMidlet.getInstance().session.getClearCommand());
			addCommand(MessageEditForm.selectContactCommand);
		}
	}

	/**
	 * The editor now cached as 529: the one given at construction is released when its page is left.
	 */
	public static MessageEditForm getOwner(TextEntryScreen screen) {
		return (MessageEditForm) Navigator.loadScreen((short) 529);
	}
	
}
