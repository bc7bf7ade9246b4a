package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The UI framework (issue 4) through screens that need no server; each test starts and ends on the main menu. */
public class UiFrameworkTest {

    @BeforeClass
    public static void start() throws Exception {
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(free.getLocalPort()));
        free.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        Emulator.start();
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void confirmationCancelKeepsAndOkDeletesAPredefinedMessage() throws Exception {
        List list = openPredefined();
        Emulator.command(list, "New");
        Form editor = Emulator.await(Form.class, "Message");
        type(editor, 2, "Greeting");
        Emulator.command(editor, "Save");
        list = awaitList("Predefined messages", "Greeting");
        Emulator.command(list, "Delete");
        Form confirm = Emulator.await(Form.class, null);
        assertTrue(text(confirm, 1), text(confirm, 1).contains("Greeting"));
        Emulator.command(confirm, "Cancel");
        list = awaitList("Predefined messages", "Greeting");
        Emulator.command(list, "Delete");
        Emulator.command(Emulator.await(Form.class, null), "OK");
        awaitList("Predefined messages", null);
        Emulator.command(Emulator.current(), "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void aProgressScreenShowsTheBusyTaskThenTheNextScreen() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Bluetooth");
        Emulator.select(awaitList("Bluetooth", "Connection setting"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        type(settings, 0, "alice");
        Emulator.command(settings, "OK");
        final Vector<String> seen = new Vector<String>();
        Thread watch = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Displayable d = Emulator.current();
                    if (d instanceof Form && ((Form) d).size() > 1 && ((Form) d).get(1) instanceof StringItem) {
                        try {
                            String shown = d.getTitle() + "|" + text((Form) d, 1) + "|" + labels(d);
                            if (!seen.contains(shown)) {
                                seen.add(shown);
                            }
                        } catch (Exception e) {
                        }
                    }
                    Thread.yield();
                }
            }
        };
        watch.start();
        Emulator.select(awaitList("Bluetooth", "Connect"), "Connect");
        List users = Emulator.await(List.class, "Bluetooth users");
        watch.interrupt();
        watch.join();
        assertTrue(seen.toString(), seen.contains("Connection ...|Please wait ...|[]"));
        Emulator.command(users, "Back");
        Emulator.select(awaitList("Bluetooth", "Disconnect"), "Disconnect");
        Alert info = Emulator.await(Alert.class, null);
        assertNotEquals(Alert.FOREVER, info.getTimeout());
        Emulator.command(awaitList("Bluetooth", "Connect"), "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void aListPagesByTheConfiguredSize() throws Exception {
        Form options = openOptions();
        type(options, 2, "4");
        Emulator.command(options, "OK");
        Emulator.await(List.class, ImBaseScreen.appTitle);
        Emulator.select((List) Emulator.current(), "Contacts");
        List contacts = Emulator.await(List.class, "CONTACTS[");
        String[] names = {"A", "B", "C", "D", "E"};
        for (int i = 0; i < names.length; i++) {
            Emulator.command(contacts, "New");
            Form form = Emulator.await(Form.class, "CONTACT EDITION");
            type(form, 4, names[i]);
            Emulator.command(form, "Save");
            contacts = awaitList(i < 4 ? "CONTACTS[1/1]" : "CONTACTS[1/2]", names[Math.min(i, 3)] + "-");
        }
        assertPage(contacts, "CONTACTS[1/2]", 4, "[Back, New, Options, Last page, Next page]");
        Emulator.command(contacts, "Next page");
        assertPage(contacts, "CONTACTS[2/2]", 1, "[Back, New, Options, First page, Previous page]");
        Emulator.command(contacts, "Previous page");
        assertPage(contacts, "CONTACTS[1/2]", 4, null);
        Emulator.command(contacts, "Last page");
        assertPage(contacts, "CONTACTS[2/2]", 1, null);
        Emulator.command(contacts, "First page");
        assertPage(contacts, "CONTACTS[1/2]", 4, null);
        Emulator.command(contacts, "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void nextAndPreviousMoveBetweenTheViewsOfAForm() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Profile");
        Form view = Emulator.await(Form.class, "PROFIL EDITION[1/3]");
        assertFalse(labels(view).contains("Previous"));
        Emulator.command(view, "Next");
        view = Emulator.await(Form.class, "Personal[2/3]");
        assertTrue(labels(view), labels(view).contains("Previous") && labels(view).contains("Next"));
        Emulator.command(view, "Next");
        view = Emulator.await(Form.class, "Work[3/3]");
        assertFalse(labels(view).contains("Next"));
        Emulator.command(view, "Previous");
        view = Emulator.await(Form.class, "Personal[2/3]");
        Emulator.command(view, "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void aMissingOrOutOfRangeValueIsRefusedAndTheFormStays() throws Exception {
        Form options = openOptions();
        type(options, 2, "60");
        Emulator.command(options, "OK");
        Alert warning = Emulator.await(Alert.class, "Warning");
        assertTrue(warning.getString(), warning.getString().startsWith("Out of range value: Max items per page:"));
        Emulator.command(warning, "OK");
        options = Emulator.await(Form.class, "Options");
        type(options, 2, "");
        Emulator.command(options, "OK");
        warning = Emulator.await(Alert.class, "Warning");
        assertTrue(warning.getString(), warning.getString().startsWith("Missing value: Max items per page:"));
        Emulator.command(warning, "OK");
        Emulator.command(Emulator.await(Form.class, "Options"), "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void theTextEditorCopiesTheBodyBackOnOk() throws Exception {
        Emulator.command(openPredefined(), "New");
        // the second editor: the text box must write to it, not to the first one, released on Back
        Emulator.command(Emulator.await(Form.class, "Message"), "Back");
        Emulator.command(awaitList("Predefined messages", null), "New");
        Form editor = Emulator.await(Form.class, "Message");
        Emulator.command(editor, "Edit text");
        TextBox box = Emulator.await(TextBox.class, "Text message");
        box.setString("Hello body");
        Emulator.command(box, "OK");
        editor = Emulator.await(Form.class, "Message");
        assertEquals("Hello body", text(editor, 3));
        // refused for its missing subject, the editor stays as it was
        Emulator.command(editor, "Save");
        Alert warning = Emulator.await(Alert.class, "Warning");
        assertTrue(warning.getString(), warning.getString().startsWith("Missing value: Subject:"));
        Emulator.command(warning, "OK");
        editor = Emulator.await(Form.class, "Message");
        assertEquals(4, editor.size());
        assertEquals("Hello body", text(editor, 3));
        Emulator.command(editor, "Back");
        Emulator.command(awaitList("Predefined messages", null), "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    @Test
    public void aPageChangeIsPreparedInTheBackgroundUnderLoading() throws Exception {
        final List list = openPredefined();
        final Vector<String> titles = new Vector<String>();
        Thread watch = new Thread() {
            public void run() {
                while (!isInterrupted() && !(Emulator.current() instanceof Form)) {
                    String title = String.valueOf(list.getTitle());
                    if (titles.isEmpty() || !title.equals(titles.lastElement())) {
                        titles.add(title);
                    }
                    Thread.yield();
                }
            }
        };
        watch.start();
        Emulator.command(list, "New");
        Form editor = Emulator.await(Form.class, "Message");
        watch.interrupt();
        watch.join();
        assertTrue(titles.toString(), titles.contains("Loading ..."));
        Emulator.command(editor, "Back");
        Emulator.command(awaitList("Predefined messages", null), "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    private static List openPredefined() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Predefined messages");
        return Emulator.await(List.class, "Predefined messages");
    }

    private static Form openOptions() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Settings");
        Emulator.command(Emulator.await(Form.class, "Time zone"), "Options");
        return Emulator.await(Form.class, "Options");
    }

    /** Types into a text field as a user would: the form's item listener hears of the change. */
    private static void type(Form form, int index, String value) throws Exception {
        Item item = form.get(index);
        ((TextField) item).setString(value);
        Method notify = Item.class.getDeclaredMethod("notifyStateChanged");
        notify.setAccessible(true);
        notify.invoke(item);
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    /** Waits for the list with this title part that shows the entry (or is empty when entry is null). */
    private static List awaitList(String title, String entry) throws Exception {
        for (int i = 0; i < 200; i++) {
            List list = Emulator.await(List.class, title);
            if (entry == null ? list.size() == 0 : entries(list).contains(entry)) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no list '" + title + "' with " + entry + ": " + entries((List) Emulator.current()));
    }

    private static void assertPage(List list, String title, int size, String commands) throws Exception {
        Emulator.await(List.class, title);
        assertEquals(size, list.size());
        if (commands != null) {
            assertEquals(commands, labels(list));
        }
    }

    private static java.util.List<String> entries(List list) {
        java.util.List<String> result = new java.util.ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }

    private static String labels(Displayable screen) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.List<String> result = new java.util.ArrayList<String>();
        for (Object c : (Vector<?>) m.invoke(screen)) {
            result.add(((Command) c).getLabel());
        }
        return result.toString();
    }
}
