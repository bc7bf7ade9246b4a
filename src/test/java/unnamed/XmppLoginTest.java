package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void logsInAndOutThenAWrongPasswordShowsTheServerError() throws Exception {
        XmppPeer.jabberMenu();
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        Alert done = Emulator.await(Alert.class, ImBaseScreen.appTitle);
        assertTrue(done.getString(), done.getString().startsWith("Connection successful"));
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        List jabber = Emulator.await(ContactFieldItem.class, "Jabber");
        XmppPeer.awaitEntry(jabber, 0, "Disconnect");
        Emulator.select(jabber, "Disconnect");
        XmppPeer.awaitEntry(jabber, 0, "Connect");

        XmppPeer.connect(XmppPeer.ALICE, "wrong");
        Alert error = Emulator.await(Alert.class, "Error");
        assertTrue(error.getString(), error.getString().contains("not-authorized"));
        Emulator.command(error, "OK"); // back on the Jabber menu, whole; its Back leads to the main menu
        jabber = Emulator.await(ContactFieldItem.class, "Jabber");
        XmppPeer.awaitEntry(jabber, 0, "Connect");
        XmppPeer.command(jabber, "Back");
        Emulator.await(MainMenuScreen.class, ImBaseScreen.appTitle);
    }
}
