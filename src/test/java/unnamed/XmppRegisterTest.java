package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * jabber:iq:register: Connection setting > Save&Register makes the account on the server; once connected, the
 * same page's Change password and Remove the account act on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppRegisterTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void a_registersANewAccountThatThenLogsIn() throws Exception {
        XmppPeer.jabberMenu();
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String user = "carol" + System.currentTimeMillis() % 100000;
        String[] values = {user, "localhost", "secret", "127.0.0.1", "5222"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        XmppPeer.command(settings, "Save&Register");
        Alert done = Emulator.await(Alert.class, ImBaseScreen.appTitle);
        assertTrue(done.getString(), done.getString().startsWith("Successfull registering"));
        Emulator.command(done, "OK"); // back on the Jabber menu, whole
        XmppPeer.awaitEntry(Emulator.await(ContactFieldItem.class, "Jabber"), 0, "Connect");
        try (XmppPeer peer = new XmppPeer(user)) { // the new account logs in and has its roster
            peer.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
            String got = peer.await("id='r1'");
            got = got.substring(got.lastIndexOf("<iq")) + peer.await(">");
            assertTrue(got, got.contains("type='result'"));
        }
    }

    @Test
    public void b_changesThePasswordThenRemovesTheAccount() throws Exception {
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        Emulator.await(Alert.class, ImBaseScreen.appTitle); // as a user sees it: the login then refreshes the users list
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        ((TextField) settings.get(0)).setString("zed"); // another user's password: the server refuses
        ((TextField) settings.get(2)).setString("newpw");
        XmppPeer.command(settings, "Change password");
        Alert refused = Emulator.await(Alert.class, "Error");
        assertTrue(refused.getString(), refused.getString().contains("Error while changing password:"));
        Emulator.command(refused, "OK");
        settings = Emulator.await(Form.class, "Connection settings");
        ((TextField) settings.get(0)).setString(XmppPeer.ALICE);
        ((TextField) settings.get(2)).setString("newpw");
        XmppPeer.command(settings, "Change password"); // the server takes it, then the app logs out
        Emulator.command(Emulator.await(Alert.class, ImBaseScreen.appTitle), "OK");
        assertTrue(logsIn(XmppPeer.ALICE, "newpw"));
        assertFalse(logsIn(XmppPeer.ALICE, "secret"));
        XmppPeer.command(Emulator.await(Form.class, "Connection settings"), "Cancel"); // the page built again leads back

        XmppPeer.connect(XmppPeer.ALICE, "newpw");
        Emulator.await(Alert.class, ImBaseScreen.appTitle); // as a user sees it: the login then refreshes the users list
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
        XmppPeer.command(Emulator.await(Form.class, "Connection settings"), "Remove the account");
        Alert removed = Emulator.await(Alert.class, ImBaseScreen.appTitle);
        assertTrue(removed.getString(), removed.getString().startsWith("Successfull unregistering"));
        assertFalse(new java.io.File("target/prosody/data/localhost/accounts/" + XmppPeer.ALICE + ".dat").exists());
    }

    private static boolean logsIn(String user, String password) throws Exception {
        try (XmppPeer peer = new XmppPeer(user, password)) {
            return peer.auth.contains("type='result'");
        }
    }
}
