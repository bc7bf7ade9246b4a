package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppRosterTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    /**
     * Roster: bob's request is accepted and he shows in the list; Contacts > Create contact on him sets the roster item
     * on the server with the nickname as its name (seen by a second session of alice, which gets the roster pushes).
     */
    @Test
    public void acceptsARequestAndSetsTheCreatedContactOnTheServer() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB); XmppPeer alice = new XmppPeer(XmppPeer.ALICE)) {
            alice.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
            alice.await("id='r1'");
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            Emulator.await(Alert.class, "Wanatalk");
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            List users = Emulator.await(List.class, "Jabber users");
            users = XmppPeer.mark(users, XmppPeer.BOB + "@localhost");
            XmppPeer.command(users, "Contacts >");
            XmppPeer.choose(Emulator.await(Form.class, "Contacts >"), "Create contact");
            Form contact = Emulator.await(Form.class, "CONTACT EDITION");
            // field 1 takes the Jabber id (its label reads "Bluetooth identifier:", see the notes); 3-5 the names
            String[] values = {XmppPeer.BOB + "@localhost", null, "Bob", "Bee", "bobby"};
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    ((TextField) contact.get(i + 1)).setString(values[i]);
                }
            }
            XmppPeer.command(contact, "Save");
            alice.await("name='bobby'");
        }
    }
}
