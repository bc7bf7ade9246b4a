/*
 * Edits one piece of text for a record edit form and writes it back into the form's draft status.
 * The anonymous listener handles accept, send and clear itself. Any other command first saves the
 * text into the draft, refreshes the forms, then forwards the command to the owner's onCommand.
 * setEditing switches between the command sets for editing and viewing.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen extends InputScreen {
    private RecordEditForm owner;
    private boolean editing;

    public TextInputScreen(RecordEditForm form) {
        super((short) 537, (short) 12363, null, 256, javax.microedition.lcdui.TextField.ANY);
        owner = form;
        super.setCommandListener(new DefaultListener() {
            public final void onAppCommand(Command2 command, Displayable displayable) {
                if (command == AppContext.getInstance().commands.getAcceptCommand()) {
                    // Accept returns to the owner's screen without copying the text into the
                    // draft.
                    AppContext.getInstance().navigation.navigateCore(TextInputScreen.getOwner(TextInputScreen.this).getDisplayable(), null, true);
                } else {
                    if (command == AppContext.getInstance().commands.getSendCommand()) {
                        // Send stores the text and returns only when Formatter.isEmpty reports it
                        // as not empty; otherwise a resource message is shown and the screen stays
                        // open.
                        if (Formatter.isEmpty(((TextBox) TextInputScreen.this).getString()) == false) {
                            TextInputScreen.getOwner(TextInputScreen.this).draft.status = ((TextBox) TextInputScreen.this).getString();
                            TextInputScreen.getOwner(TextInputScreen.this).refreshForms();
                            AppContext.getInstance().navigation.navigateCore(TextInputScreen.getOwner(TextInputScreen.this).getDisplayable(), null, true);
                        } else {
                            AppContext.getInstance().navigation.showMessage(((InputScreen) TextInputScreen.this).screenId, Environment.resources.getString((short) 1000), null);
                        }
                    } else {
                        if (command == AppContext.getInstance().commands.getClearCommand()) {
                            ((TextBox) TextInputScreen.this).setString(null);
                        } else {
                            // Before forwarding an unknown command, the current text is stored in
                            // the draft so the owner sees the latest input.
                            TextInputScreen.getOwner(TextInputScreen.this).draft.status = ((TextBox) TextInputScreen.this).getString();
                            TextInputScreen.getOwner(TextInputScreen.this).refreshForms();
                            TextInputScreen.getOwner(TextInputScreen.this).onCommand(command, displayable);
                        }
                    }
                }
            }

        });
    }

    public final boolean supportsInput() {
        return true;
    }

    /**
     * Removes the seven shared commands before adding the set for the mode, so toggling does not
     * pile them up.
     */
    public final void setEditing(boolean flag) {
        editing = flag;
        ((Displayable) this).removeCommand(AppContext.getInstance().commands.getAcceptCommand());
        ((Displayable) this).removeCommand(AppContext.getInstance().commands.getSendCommand());
        ((Displayable) this).removeCommand(AppContext.getInstance().commands.getClearCommand());
        ((Displayable) this).removeCommand(RecordEditForm.helpCommand);
        ((Displayable) this).removeCommand(RecordEditForm.backCommand);
        ((Displayable) this).removeCommand(RecordEditForm.saveCommand);
        ((Displayable) this).removeCommand(AppContext.getInstance().commands.getBackCommand());
        // In both modes clear and help are offered. Editing adds accept and send, while viewing
        // adds the form's back and save commands and the global back command.
        if (editing == true) {
            ((Displayable) this).addCommand(AppContext.getInstance().commands.getAcceptCommand());
            ((Displayable) this).addCommand(AppContext.getInstance().commands.getSendCommand());
            ((Displayable) this).addCommand(AppContext.getInstance().commands.getClearCommand());
            ((Displayable) this).addCommand(RecordEditForm.helpCommand);
        } else {
            ((Displayable) this).addCommand(RecordEditForm.backCommand);
            ((Displayable) this).addCommand(RecordEditForm.saveCommand);
            ((Displayable) this).addCommand(AppContext.getInstance().commands.getBackCommand());
            ((Displayable) this).addCommand(AppContext.getInstance().commands.getClearCommand());
            ((Displayable) this).addCommand(RecordEditForm.helpCommand);
        }
    }

    /**
     * Static accessor the anonymous listener uses to reach the owning form from
     * TextInputScreen.this.
     */
    public static RecordEditForm getOwner(TextInputScreen screen) {
        return screen.owner;
    }
}
