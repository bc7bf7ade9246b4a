package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppMessageTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void sendsANormalMessageToAContactAndReceivesOneFromIt() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            // bob asks to see alice's presence: the app accepts (its default) and bob shows in her list
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            XmppPeer.selectStarting(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
            XmppPeer.choose(Emulator.await(Form.class, null), "Send a simple message");
            Form message = Emulator.await(Form.class, "Message");
            FormFill.type(message, "Subject:", "greeting");
            XmppPeer.command(message, "Edit text");
            Emulator.await(TextBox.class, "Text message").setString("hello bob");
            Emulator.command(Emulator.current(), "OK");
            XmppPeer.command(Emulator.await(Form.class, "Message"), "Send");
            String got = bob.await("hello bob</body>");
            assertTrue(got, got.contains("type='normal'") && got.contains("greeting</subject>"));

            // a normal message from bob goes to the inbox: Live messages → Received (1/1)
            bob.send("<message to='" + XmppPeer.ALICE + "@localhost'><subject>news</subject><body>hi alice</body></message>");
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
            XmppPeer.awaitEntry(Emulator.await(List.class, "Live messages"), 0, "Received (1/1)");
        }
    }
}
