/*
 * Offers a fixed set of emoticon strings in an exclusive choice. The picked one is inserted at the
 * caret of either the message editor cached as screen 529 or the text box screen 537, then that
 * screen is shown again. inTextBox selects the target. Choosing an item inserts it at once through
 * onFieldChanged, Insert does the same for the current selection, and Back returns without
 * inserting.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public final class SmileyScreen extends FormPage {

    /**
     * Label order follows this array, and the selected label text is inserted exactly as written.
     */
    private static final String[] SMILEYS = (new String[]{":-)", ";-)", ":-(", ":-I",
            ":->", ":-", ";->", ":-)", ":-D", ":-*", ";-)", ":-X", ":-P", ":-|",
            ":-(", ":'(", ":-o", "0:-)", ">:->", ":->", ">;->", ":-\\", ":-/",
            "\\//_", "->>>--", "()", "{}", "<>", "><"});

    private MessageEditForm target;

    private ChoiceField smileyChoice = null;
    /**
     * Set by the caller: true targets text box 537 with spaces around the emoticon, false targets
     * the editor input with no padding.
     */
    public boolean inTextBox;

    public SmileyScreen(MessageEditForm target) throws Exception {
        super((short) 539);
        this.target = target;
        this.defaultView = newView((short) 12368);

        Form formView = super.getCurrentView();
        this.smileyChoice =
                new ChoiceField(Choice.EXCLUSIVE, (short) 12369,
                FieldFlags.VALUE_LABEL, true, null, new ListScreen(false));
        formView.append(this.smileyChoice);
        for (int index = 0; index < SMILEYS.length; index++) {
            ((ListScreen) this.smileyChoice.owner).appendLabel(SMILEYS[index]);
        }
        addCommand2(MainMidlet.getInstance().session.getInsertCommand(), false);
        addCommand2(MainMidlet.getInstance().session.getBackCommand(), false);
        scrollable = false;

        // The choice is loaded after the form has been shown, once all labels are appended.
        super.show(true);
        this.smileyChoice.loadWithFlags(null, true, false);
    }

    public void release() {
        this.smileyChoice = null;
        this.target = null;

        super.release();
    }

    public void activate(BackgroundTask2 controller) throws Exception {
        update();
        // Cleared while the screen is shown.
        this.enabled = false;
        this.focusable = false;
        this.showTitle = false;
    }

    public void resetView() {
        super.setView(super.getCurrentView(), 0);
    }

    private final void insertSmiley() {
        // The editor now cached as 529: the one given at construction is released when its page is left.
        this.target = (MessageEditForm) Navigator.loadScreen((short) 529);
        this.smileyChoice.requestRefresh();

        String smiley = this.smileyChoice.itemState.getValueText();
        if (this.inTextBox) {
            TextBoxScreen dialog =
                    (TextBoxScreen) Navigator.loadScreen(
                    (short) 537);
            TextBox field = dialog;
            // Example: "hithere" with the caret at 2 becomes "hi :-) there".
            int index = field.getCaretPosition();
            String current = field.getString();
            field.setString(current.substring(0, index) + " " + smiley + " " + current.substring(index));

            MainMidlet.getInstance().registry.coreNavigate(dialog
                    .getDisplayable(), null, true);
        } else {
            // Example: "hithere" with the caret at 2 becomes "hi:-)there".
            int index = target.inputField.getCaretPosition();
            String message = target.inputField.getString();
            String text = message.substring(0, index) + smiley + message.substring(index);
            target.inputField.setString(text);
            MainMidlet.getInstance().registry.coreNavigate(target
                    .getDisplayable(), null, true);
        }
    }

    public void onFieldChanged(ChoiceField item) {
        if (item == this.smileyChoice) {
            insertSmiley();
        }
    }

    public void onCommand(ActionCommand command, Displayable displayable) {
        // The editor now cached as 529: the one given at construction is released when its page is left.
        this.target = (MessageEditForm) Navigator.loadScreen((short) 529);
        if (command == App.getInstance().session.getInsertCommand()) {
            insertSmiley();
        } else if (command == App.getInstance().session.getBackCommand()) {
            // Back returns to whichever screen inTextBox selects; the text box screen is loaded
            // even when the editor is the target.
            Page dialog = (TextBoxScreen) Navigator.loadScreen(
                    (short) 537);
            if (this.inTextBox) {
                MainMidlet.getInstance().registry.coreNavigate(dialog
                        .getDisplayable(), null, true);
            } else {
                MainMidlet.getInstance().registry.coreNavigate(target
                        .getDisplayable(), null, true);
            }
        }
    }
}
