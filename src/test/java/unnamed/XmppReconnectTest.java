package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server drops the connection: the app says so, and logs in again when the user asks it to. */
public class XmppReconnectTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void asksToReconnectAfterTheServerDropsTheConnectionAndLogsInAgain() throws Exception {
        try (XmppRelay relay = new XmppRelay()) {
            XmppPeer.jabberMenu();
            relay.connect(XmppPeer.ALICE);
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.await(ContactFieldItem.class, "Jabber");
            relay.drop();
            Form question = null;
            for (int i = 0; i < 200 && question == null; i++) {
                if (Emulator.current() instanceof Form && ((Form) Emulator.current()).size() > 1
                        && ((Form) Emulator.current()).get(1) instanceof StringItem
                        && String.valueOf(((StringItem) ((Form) Emulator.current()).get(1)).getText()).startsWith("You have been disconnected")) {
                    question = (Form) Emulator.current();
                }
                Thread.sleep(50);
            }
            assertTrue("no reconnect question, showing " + Emulator.current().getTitle(), question != null);
            XmppPeer.command(question, "OK");
            Alert done = Emulator.await(Alert.class, ImBaseScreen.appTitle);
            assertTrue(done.getString(), done.getString().startsWith("Connection successful"));
            assertEquals(2, relay.sent.toString().split("id=\"id_authentication\"", -1).length - 1);
        }
    }
}
