package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Live conversation: bob's chat message pops up (502), shows in Live messages → Conversations (714); alice replies. */
public class JabberChatTest {

    private static XmppPeer bob;

    @BeforeClass
    public static void start() throws Exception {
        bob = connectWithBob();
    }

    /** Starts the app, connects it as alice, and makes bob a contact of hers who is online. */
    static XmppPeer connectWithBob() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
        XmppPeer.jabberMenu();
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        List users = Emulator.await(List.class, "Jabber users");
        XmppPeer peer = new XmppPeer(XmppPeer.BOB);
        // bob asks alice for her presence; the app accepts and asks back, bob accepts: both see each other.
        peer.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
        for (int i = 0; i < 200 && (users.size() == 0 || !users.getString(0).startsWith(XmppPeer.BOB + "@localhost")); i++) {
            Thread.sleep(50);
        }
        peer.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribed'/><presence/>");
        return peer;
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    /** Waits for a popup whose text starts so (other popups, such as presence alerts, may come first). */
    static Alert awaitAlert(String start) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (Emulator.current() instanceof Alert && ((Alert) Emulator.current()).getString().startsWith(start)) {
                return (Alert) Emulator.current();
            }
            Thread.sleep(50);
        }
        fail("no popup '" + start + "', showing '" + Emulator.current().getTitle() + "'");
        return null;
    }

    @Test
    public void incomingChatPopsUpAndIsAnsweredFromTheConversation() throws Exception {
        bob.send("<message to='" + XmppPeer.ALICE + "@localhost' type='chat'><body>hello</body></message>");
        awaitAlert("A message has been received[JABBER] [" + XmppPeer.BOB + "@localhost]");

        Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
        Emulator.select(Emulator.await(List.class, "Live messages"), "Conversations (1)");
        List conversations = Emulator.await(List.class, "Live conversations");
        Emulator.select(conversations, conversations.getString(0));
        Form chat = Emulator.await(Form.class, XmppPeer.BOB + "@localhost");
        assertTrue(((StringItem) chat.get(1)).getText(), ((StringItem) chat.get(1)).getText().contains("> hello"));

        ((TextField) chat.get(0)).setString("hi");
        Emulator.command(chat, "Send");
        // The trial version marks what it sends.
        bob.await("<body>" + ImBaseScreen.appTitle + " .TRIAL VERSION --hi</body>");
    }
}
