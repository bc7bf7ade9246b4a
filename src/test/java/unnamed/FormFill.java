package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/** Types into a form's text field as a user would: sets the text, then the form tells its item listener. */
final class FormFill {

    static void type(Form form, String label, String text) throws Exception {
        field(form, label).setString(text);
        changed(form, field(form, label));
    }

    /** Tells the form's item listener that the user changed this item. */
    static void changed(Form form, Item item) throws Exception {
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        fire.setAccessible(true);
        fire.invoke(form, item);
    }

    /** Waits for the next screen after this one (for screens without a title of their own). */
    static Displayable next(Displayable shown) throws InterruptedException {
        for (int i = 0; i < 200 && Emulator.current() == shown; i++) {
            Thread.sleep(50);
        }
        return Emulator.current();
    }

    static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        fail("no field '" + label + "' on '" + form.getTitle() + "'");
        return null;
    }
}
