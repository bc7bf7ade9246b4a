package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Lists smileys; choosing one or pressing Insert puts it at the caret of either the text box
 * screen or the target message field, then shows that screen again.
 */
public final class SmileyScreen extends BaseScreen {

    private static final String[] SMILEYS = (new String[]{":-)", ";-)", ":-(", ":-I",
            ":->", ":-", ";->", ":-)", ":-D", ":-*", ";-)", ":-X", ":-P", ":-|",
            ":-(", ":'(", ":-o", "0:-)", ">:->", ":->", ">;->", ":-\\", ":-/",
            "\\//_", "->>>--", "()", "{}", "<>", "><"});

    private GroupMessage target;

    private FormField smileyChoice = null;
    public boolean inTextBox;

    /**
     * The list is built once here; activate only resets the closing state.
     */
    public SmileyScreen(GroupMessage target) throws Exception {
        super((short) 539);
        this.target = target;
        this.view = newView((short) 12368);

        Form formView = (Form) super.getCurrentView();
        this.smileyChoice =
                new FormField(1, (short) 12369,
                FieldFlags.DEFAULT, true, null, new ItemList(false));
        formView.append(this.smileyChoice);
        for (int index = 0; index < SMILEYS.length; index++) {
            ((ItemList) this.smileyChoice.owner).add(SMILEYS[index]);
        }
        show(App.getInstance().session.getInsertCommand(), false);
        show(App.getInstance().session.getBackCommand(), false);
        persistent = false;

        super.show(true);
        this.smileyChoice.loadWithFlags(null, true, false);
    }

    public void release() {
        this.smileyChoice = null;
        this.target = null;

        super.release();
    }

    public void activate(Navigator controller) throws Exception {
        update();
        this.closing = false;
        this.isDone = false;
        this.suspended = false;
    }

    public void resetView() {
        super.focusItem(super.getCurrentView(), 0);
    }

    /**
     * inTextBox picks the target. In the text box the smiley is padded with spaces, in the message
     * field it is not: text "hi" with the caret at 2 becomes "hi :-) " or "hi:-)".
     */
    private final void insertSmiley() {
        this.smileyChoice.requestRefresh();

        String smiley = this.smileyChoice.itemState.getString();
        if (this.inTextBox) {
            TextBoxScreen dialog =
                    (TextBoxScreen) Registry.get(
                    (short) 537);
            TextBox field = (TextBox) dialog;
            int index = field.getCaretPosition();
            String current = field.getString();
            field.setString(current.substring(0, index) + " " + smiley + " " + current.substring(index));

            App.getInstance().registry.display(((ScreenView) dialog)
                    .getDisplayable(), null, true);
        } else {
            int index = ((TextField) target.inputField).getCaretPosition();
            String message = ((TextField) target.inputField).getString();
            String text = message.substring(0, index) + smiley + message.substring(index);
            ((TextField) target.inputField).setString(text);
            App.getInstance().registry.display(target
                    .getDisplayable(), null, true);
        }
    }

    /**
     * A selection inserts at once, without waiting for Insert.
     */
    public void onFieldChanged(FormField item) {
        if (item == this.smileyChoice) {
            insertSmiley();
        }
    }

    public void onCommand(AppCommand command, Displayable displayable) {
        if (command == App.getInstance().session.getInsertCommand()) {
            insertSmiley();
        } else if (command == App.getInstance().session.getBackCommand()) {
            // Back returns to the same target that Insert would use, leaving its text unchanged.
            ScreenView dialog = (TextBoxScreen) Registry.get(
                    (short) 537);
            if (this.inTextBox) {
                App.getInstance().registry.display(dialog
                        .getDisplayable(), null, true);
            } else {
                App.getInstance().registry.display(target
                        .getDisplayable(), null, true);
            }
        }
    }
}
