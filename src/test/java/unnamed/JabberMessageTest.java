package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Messages: compose (529) from a contact's action menu (704) with a smiley (539); a received one in its view (530). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JabberMessageTest {

    private static XmppPeer bob;

    @BeforeClass
    public static void start() throws Exception {
        bob = JabberChatTest.connectWithBob();
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    @Test
    public void a_composeToAContactWithASmiley() throws Exception {
        List users = Emulator.await(List.class, "Jabber users");
        Emulator.select(users, users.getString(0));
        Form actions = Emulator.await(Form.class, null);
        ((ChoiceGroup) actions.get(1)).setSelectedIndex(1, true); // Send a simple message
        FormFill.changed(actions, actions.get(1));
        Form message = Emulator.await(Form.class, "Message");
        UserSteps.type(message, "Subject:", "hi");
        Emulator.command(message, "Insert smiley");
        Form smileys = Emulator.await(Form.class, "Smileys");
        ((ChoiceGroup) smileys.get(0)).setSelectedIndex(8, true); // :-D
        Emulator.command(smileys, "Insert");
        Emulator.command(Emulator.await(Form.class, "Message"), "Edit text");
        TextBox text = Emulator.await(TextBox.class, "Text message");
        text.setString("how are you");
        Emulator.command(text, "OK");
        Emulator.command(Emulator.await(Form.class, "Message"), "Send");
        bob.await("<subject>" + ImBaseScreen.appTitle + " .TRIAL VERSION --hi:-D</subject><body>" + ImBaseScreen.appTitle + " .TRIAL VERSION --how are you</body>");
    }

    @Test
    public void b_receivedMessageOpensInItsView() throws Exception {
        bob.send("<message to='" + XmppPeer.ALICE + "@localhost'><subject>s</subject><body>b</body></message>");
        JabberChatTest.awaitAlert("A message has been received");
        Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
        Emulator.select(Emulator.await(List.class, "Live messages"), "Received (1/1)");
        List received = Emulator.await(List.class, "Received");
        assertEquals(XmppPeer.BOB + "@localhost> s", received.getString(0));
        Emulator.select(received, received.getString(0));
        Form view = Emulator.await(Form.class, "Message");
        assertEquals(XmppPeer.BOB + "@localhost", ((StringItem) view.get(1)).getText());
        assertEquals("Subject:", view.get(3).getLabel());
        assertEquals("s", ((StringItem) view.get(3)).getText());
        assertEquals("b", ((StringItem) view.get(4)).getText());
    }
}
