package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Registration: Connection setting > Save&Register makes the account on the server (jabber:iq:register); it then logs in. */
public class XmppRegisterTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void registersANewAccountThatThenLogsIn() throws Exception {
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
        try (XmppPeer peer = new XmppPeer(user)) { // the new account logs in and has its roster
            peer.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
            String got = peer.await("id='r1'");
            got = got.substring(got.lastIndexOf("<iq")) + peer.await(">");
            assertTrue(got, got.contains("type='result'"));
        }
    }
}
