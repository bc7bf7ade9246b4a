package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/** Types into a form's text field as a user would: sets the text, then the form tells its item listener. */
final class FormFill {

    static void type(Form form, String label, String text) throws Exception {
        field(form, label).setString(text);
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        fire.setAccessible(true);
        fire.invoke(form, field(form, label));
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
