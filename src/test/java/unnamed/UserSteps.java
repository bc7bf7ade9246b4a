package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/** Steps a user takes that Emulator has no call for: typing into a form field, reading a list. */
final class UserSteps {

    /** Types the text into the form's text field with this label. */
    static void type(Form form, String label, String text) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel()) && form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        fail("no field '" + label + "' on '" + form.getTitle() + "'");
    }

    /** Waits for the confirmation asking this question and answers OK. */
    static void confirm(String question) throws Exception {
        answer(question, "OK");
    }

    /** Waits for the confirmation asking this question and fires the command (OK or Cancel). */
    static void answer(String question, String command) throws Exception {
        for (int i = 0; i < 200; i++) {
            javax.microedition.lcdui.Displayable d = Emulator.current();
            if (d instanceof Form && ((Form) d).size() > 1 && ((Form) d).get(1) instanceof javax.microedition.lcdui.StringItem
                    && question.equals(((javax.microedition.lcdui.StringItem) ((Form) d).get(1)).getText())) {
                Emulator.command(d, command);
                return;
            }
            Thread.sleep(50);
        }
        fail("no question '" + question + "', showing '" + Emulator.current().getTitle() + "'");
    }

    /** Ticks (or unticks) an entry of the form's choice with this label. */
    static void tick(Form form, String label, String entry, boolean on) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel()) && form.get(i) instanceof javax.microedition.lcdui.ChoiceGroup) {
                javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) form.get(i);
                for (int j = 0; j < choice.size(); j++) {
                    if (choice.getString(j).equals(entry)) {
                        choice.setSelectedIndex(j, on);
                        return;
                    }
                }
            }
        }
        fail("no choice '" + label + "' with '" + entry + "' on '" + form.getTitle() + "'");
    }

    static boolean ticked(Form form, String label, String entry) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel()) && form.get(i) instanceof javax.microedition.lcdui.ChoiceGroup) {
                javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) form.get(i);
                for (int j = 0; j < choice.size(); j++) {
                    if (choice.getString(j).equals(entry)) {
                        return choice.isSelected(j);
                    }
                }
            }
        }
        fail("no choice '" + label + "' with '" + entry + "' on '" + form.getTitle() + "'");
        return false;
    }

    static String text(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel()) && form.get(i) instanceof TextField) {
                return ((TextField) form.get(i)).getString();
            }
        }
        fail("no field '" + label + "' on '" + form.getTitle() + "'");
        return null;
    }

    /** Waits until the current list with this title shows exactly these entries (loaded in the background). */
    static List awaitEntries(String title, String... entries) throws InterruptedException {
        String want = java.util.Arrays.toString(entries);
        String seen = null;
        for (int i = 0; i < 200; i++) {
            List list = Emulator.await(List.class, title);
            seen = java.util.Arrays.toString(entries(list));
            if (seen.equals(want)) {
                return list;
            }
            Thread.sleep(50);
        }
        fail("'" + title + "' shows " + seen + ", expected " + want);
        return null;
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }
}
