package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keep-alive: with "Net inactivity delay" at 1 minute, a quiet connection gets a whitespace ping. */
public class XmppKeepAliveTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void sendsAWhitespacePingAfterAMinuteWithoutTraffic() throws Exception {
        try (XmppRelay relay = new XmppRelay()) {
            XmppPeer.jabberMenu();
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
            Form settings = Emulator.await(Form.class, "Connection settings");
            FormFill.type(settings, "Net inactivity delay (mm):", "1");
            XmppPeer.command(settings, "OK");
            Emulator.await(Alert.class, "Information");
            relay.connect(XmppPeer.ALICE);
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.await(ContactFieldItem.class, "Jabber");
            String sent = "";
            for (int i = 0; i < 1800 && !sent.endsWith("> "); i++) { // up to 90 s
                Thread.sleep(50);
                sent = relay.sent.toString();
            }
            assertTrue(sent.substring(Math.max(0, sent.length() - 200)), sent.endsWith("> "));
        }
    }
}
