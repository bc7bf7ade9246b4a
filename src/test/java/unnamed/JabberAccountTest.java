package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jabber entry (551): connection settings (706), then Connect / Disconnect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JabberAccountTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void a_settingsAreRequiredCheckedAndSaved() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        List jabber = Emulator.await(List.class, "Jabber");
        Emulator.select(jabber, "Connect");
        Alert error = Emulator.await(Alert.class, "Error");
        assertTrue(error.getString(), error.getString().contains("You haven't setted your connection"));
        Emulator.command(error, "OK");

        Emulator.select(Emulator.await(List.class, "Jabber"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {"", "localhost", "secret", "127.0.0.1", "5222"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        Emulator.command(settings, "OK");
        Alert missing = Emulator.await(Alert.class, "Warning");
        assertEquals("Missing value: Identifier:", missing.getString().trim());
        Emulator.command(missing, "OK");

        settings = Emulator.await(Form.class, "Connection settings");
        ((TextField) settings.get(0)).setString(XmppPeer.ALICE);
        ((TextField) settings.get(4)).setString("");
        Emulator.command(settings, "OK");
        missing = Emulator.await(Alert.class, "Warning");
        assertEquals("Missing value: Port:", missing.getString().trim());
        Emulator.command(missing, "OK");

        settings = Emulator.await(Form.class, "Connection settings");
        ((TextField) settings.get(4)).setString("15222"); // five digits: the port goes up to 64000
        Emulator.command(settings, "OK");
        Emulator.select(Emulator.await(List.class, "Jabber"), "Connection setting");
        settings = Emulator.await(Form.class, "Connection settings");
        assertEquals(XmppPeer.ALICE + " localhost 127.0.0.1 15222", ((TextField) settings.get(0)).getString() + " "
                + ((TextField) settings.get(1)).getString() + " " + ((TextField) settings.get(3)).getString() + " "
                + ((TextField) settings.get(4)).getString());
        ((TextField) settings.get(4)).setString("5222"); // the local server's, for the login below
        Emulator.command(settings, "OK");
        Emulator.select(Emulator.await(List.class, "Jabber"), "Connection setting");
        settings = Emulator.await(Form.class, "Connection settings");
        assertEquals("5222", ((TextField) settings.get(4)).getString());
        Emulator.command(settings, "Cancel");
        Emulator.await(List.class, "Jabber");
    }

    @Test
    public void b_connectAndDisconnectFlipTheMenuEntry() throws Exception {
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connect");
        Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(UserSteps.awaitEntries("Jabber", "Disconnect", "Remote users", "Blacklist", "Live messages",
                "Global setting", "Connection setting"), "Disconnect");
        UserSteps.awaitEntries("Jabber", "Connect", "Remote users", "Blacklist", "Live messages", "Global setting",
                "Connection setting");
    }
}
