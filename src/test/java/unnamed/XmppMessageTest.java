package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
            JabberChatTest.awaitAlert("A message has been received[JABBER] [" + XmppPeer.BOB + "@localhost]");
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
            XmppPeer.awaitEntry(Emulator.await(List.class, "Live messages"), 0, "Received (1/1)");
        }
    }

    /** A chat from a user not in her roster: its conversation's Send other > addresses a simple message to the ticked sender. */
    @Test
    public void simpleMessageGoesToAChatSenderWhoIsNoContact() throws Exception {
        String carol = "carol" + System.currentTimeMillis() % 100000;
        try (XmppPeer stranger = new XmppPeer(carol, "secret", true)) {
            stranger.send("<message to='" + XmppPeer.ALICE + "@localhost' type='chat'><body>who am i</body></message>");
            JabberChatTest.awaitAlert("A message has been received[JABBER] [" + carol + "@localhost]");
            XmppPeer.selectStarting(Emulator.await(List.class, "Live messages"), "Conversations");
            XmppPeer.selectStarting(Emulator.await(List.class, "Live conversations"), carol + "@localhost");
            XmppPeer.command(Emulator.await(Form.class, carol + "@localhost"), "Send other >");
            Form members = Emulator.await(Form.class, "Send other >");
            UserSteps.tick(members, "", carol + "@localhost", true);
            XmppPeer.command(members, "Send a simple message");
            Form message = Emulator.await(Form.class, "Message");
            FormFill.type(message, "Subject:", "answer");
            XmppPeer.command(message, "Edit text");
            Emulator.await(TextBox.class, "Text message").setString("you are carol");
            Emulator.command(Emulator.current(), "OK");
            XmppPeer.command(Emulator.await(Form.class, "Message"), "Send");
            String got = stranger.await("you are carol</body>");
            assertTrue(got, got.substring(got.lastIndexOf("<message")).contains("from='" + XmppPeer.ALICE + "@localhost"));
        }
    }
}
