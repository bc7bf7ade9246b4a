package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4, job 3: the marks of a multiple-selection list (Jabber users, 703): Mark all / Unmark all, and a
 * command on the marked items that asks first (Remove contact(s): the confirmation answers on the menu that asked).
 */
public class MarkedUsersTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void markAllUnmarkAllAndAConfirmedCommandOnTheMarkedUsers() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            List users = Emulator.await(List.class, "Jabber users"); // the request comes once the list is built
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            users = XmppPeer.mark(users, XmppPeer.BOB + "@localhost");
            users = (List) Emulator.current();
            Emulator.command(users, "Unmark all");
            assertEquals(0, marked(users));
            Emulator.command(users, "Mark all");
            assertEquals(users.size(), marked(users));
            Emulator.command(users, "Unmark all");
            assertEquals(0, marked(users));

            Emulator.command(users, "Mark all");
            XmppPeer.command(users, "Contacts >");
            Form menu = Emulator.await(Form.class, "Contacts >");
            assertEquals("Selected contacts:" + XmppPeer.BOB + "@localhost", ((StringItem) menu.get(0)).getText());
            XmppPeer.choose(menu, "Remove contact(s)");
            Form question = (Form) FormFill.next(menu);
            assertTrue(((StringItem) question.get(1)).getText().startsWith("Remove the selected contacts"));
            Emulator.command(question, "OK");
            Emulator.await(List.class, "Jabber users");
        }
    }

    private static int marked(List list) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            n += list.isSelected(i) ? 1 : 0;
        }
        return n;
    }
}
