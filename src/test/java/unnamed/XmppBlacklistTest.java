package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Blacklist: Jabber > Blacklist blocks and unblocks a user through a privacy list on the server. */
public class XmppBlacklistTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void blocksAndUnblocksAUserAtTheServer() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB); XmppRelay relay = new XmppRelay()) {
            XmppPeer.jabberMenu();
            relay.connect(XmppPeer.ALICE);
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Blacklist");
            XmppPeer.command(Emulator.await(List.class, "Blacklist"), "Block a user");
            Form entry = Emulator.await(Form.class, "Blocked user");
            UserSteps.type(entry, "Identifier", XmppPeer.BOB + "@localhost");
            Emulator.command(entry, "Save");
            // the list (reset, set, made the default) is on the server: bob's iq to alice is refused
            awaitReply(relay, "set_blacklist_default", 1);
            String alice = relay.received.substring(relay.received.indexOf("to='" + XmppPeer.ALICE + "@localhost/") + 4);
            alice = alice.substring(0, alice.indexOf('\''));
            assertTrue(ask(bob, alice, "v1").contains("type='error'"));

            List blacklist = XmppPeer.mark(Emulator.await(List.class, "Blacklist"), XmppPeer.BOB + "@localhost");
            XmppPeer.command(blacklist, "Unblock selected user");
            awaitReply(relay, "resset_blacklist", 2);
            assertTrue(ask(bob, alice, "v2").contains("type='result'"));
        }
    }

    /** Waits for the server's n-th reply with this id to the app, and checks it is a result. */
    private static void awaitReply(XmppRelay relay, String id, int n) throws InterruptedException {
        String tag = "";
        for (int i = 0; i < 400 && tag.isEmpty(); i++) {
            String got = relay.received.toString();
            int at = -1;
            for (int k = 0; k < n && (at = got.indexOf("id='" + id + "'", at + 1)) >= 0;) {
                k++;
            }
            if (at >= 0 && got.indexOf('>', at) > 0) {
                tag = got.substring(got.lastIndexOf("<iq", at), got.indexOf('>', at));
            }
            Thread.sleep(50);
        }
        assertTrue(id + " " + n + ": " + tag, tag.contains("type='result'"));
    }

    /** bob asks alice's client for its version; returns the reply's start tag. */
    private static String ask(XmppPeer bob, String alice, String id) throws Exception {
        bob.send("<iq type='get' id='" + id + "' to='" + alice + "'><query xmlns='jabber:iq:version'/></iq>");
        String got = bob.await("id='" + id + "'");
        return got.substring(got.lastIndexOf("<iq")) + bob.await(">");
    }
}
