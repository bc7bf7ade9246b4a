package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5, job 3: the contacts list (546) from the main menu, its vCard options (545), and as the picker that sends a contact to a Jabber user. */
public class ContactsPickerTest {

    private static XmppPeer bob;
    private static XmppRelay relay;

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (bob != null) {
            bob.close();
            relay.close();
        }
    }

    @Test
    public void contactsListFollowsItsOptionsAndPicksAContact() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Contacts");
        Emulator.command(UserSteps.awaitEntries("CONTACTS"), "New");
        Form editor = Emulator.await(Form.class, "CONTACT EDITION");
        UserSteps.type(editor, "First name:", "Bob");
        UserSteps.type(editor, "Last name:", "Builder");
        Emulator.command(editor, "Save");
        Emulator.command(UserSteps.awaitEntries("CONTACTS", "Builder-"), "Options");

        // The list shows the first name too once the options say so (the options go back to the menu).
        Form options = Emulator.await(Form.class, "CONTACTS OPTIONS");
        ((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
        Emulator.command(options, "Insert");
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Contacts");
        Emulator.command(UserSteps.awaitEntries("CONTACTS", "Builder-Bob-"), "Back");

        // As a picker: Jabber users → mark bob → Send other > → the contact action that opens the list; the picked
        // contact's vCard goes to bob.
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        relay = new XmppRelay(); // host localhost: the app finds the server's file transfer proxy there
        relay.connect(XmppPeer.ALICE);
        bob = new XmppPeer(XmppPeer.BOB);
        List users = Emulator.await(List.class, "Jabber users"); // the request comes once the list is built
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
        XmppPeer.mark(users, XmppPeer.BOB + "@localhost");
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribed'/><presence/>");
        JabberChatTest.awaitAlert("A user has changed his presence status:[JABBER] [" + XmppPeer.BOB + "@localhost]"); // bob is online: the send is not refused
        XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost[");
        XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Send other >", "Send other >"), App.store.getString((short) 12358));
        // bob, a new roster contact, is in the phone's contacts too
        Emulator.select(UserSteps.awaitEntries("CONTACTS", "Builder-Bob-", "bob-bob"), "Builder-Bob-");
        // the vCard goes as a file; bob takes it in band
        String offer = bob.await("</si></iq>");
        offer = offer.substring(offer.lastIndexOf("<iq"));
        String alice = XmppFileTransferTest.attr(offer, "from");
        bob.send(XmppFileTransferTest.accept(offer, XmppFileTransferTest.IBB));
        String open = bob.await("</iq>");
        bob.send("<iq type='result' id='" + XmppFileTransferTest.attr(open.substring(open.lastIndexOf("<iq")), "id") + "' to='" + alice + "'/>");
        String data = bob.await("</data>");
        data = data.substring(data.indexOf('>', data.lastIndexOf("<data")) + 1, data.lastIndexOf("</data>"));
        assertTrue(new String(java.util.Base64.getMimeDecoder().decode(data), "UTF-8").contains("Builder"));
    }
}
