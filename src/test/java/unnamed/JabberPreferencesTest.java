package unnamed;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Session preferences (705): Next and Previous move between its pages; with "Message reception" notification off, a chat arrives without its popup. */
public class JabberPreferencesTest {

    private static XmppPeer bob;

    @BeforeClass
    public static void start() throws Exception {
        bob = JabberChatTest.connectWithBob();
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    @Test
    public void messageNotificationOffShowsNoPopup() throws Exception {
        Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Global setting");
        Form page = Emulator.await(Form.class, "Jabber settings");
        Emulator.command(page, "Next"); // its pages go forward and back
        Emulator.command(Emulator.await(Form.class, "[2/"), "Previous");
        page = Emulator.await(Form.class, "Jabber settings[1/");
        ChoiceGroup notification = (ChoiceGroup) page.get(0); // Presence status change, Message reception, …
        for (int i = 0; i < 200 && !notification.isSelected(1); i++) {
            Thread.sleep(50); // the page is filled from the settings once shown
        }
        notification.setSelectedIndex(1, false);
        FormFill.changed(page, notification);
        Emulator.command(page, "OK");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Remote users");
        List users = Emulator.await(List.class, "Jabber users");

        bob.send("<message to='" + XmppPeer.ALICE + "@localhost' type='chat'><body>quiet</body></message>");
        boolean popup = false;
        for (int i = 0; i < 200 && !(users.size() > 0 && users.getString(0).endsWith("(1/1)")); i++) {
            popup |= Emulator.current() instanceof Alert && ((Alert) Emulator.current()).getString().startsWith("A message has been received");
            Thread.sleep(25);
        }
        for (int i = 0; i < 40; i++) { // the popup would follow the list update
            popup |= Emulator.current() instanceof Alert && ((Alert) Emulator.current()).getString().startsWith("A message has been received");
            Thread.sleep(25);
        }
        assertFalse("message popup shown", popup);
        XmppPeer.awaitEntry(users, 0, users.getString(0).substring(0, users.getString(0).indexOf("(1/1)")) + "(1/1)");
    }
}
