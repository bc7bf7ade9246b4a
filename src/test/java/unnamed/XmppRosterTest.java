package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
    public void a_acceptsARequestAndSetsTheCreatedContactOnTheServer() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB); XmppPeer alice = new XmppPeer(XmppPeer.ALICE)) {
            alice.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
            alice.await("id='r1'");
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            List users = Emulator.await(List.class, "Jabber users"); // the request comes once the list is built
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            users = XmppPeer.mark(users, XmppPeer.BOB + "@localhost");
            XmppPeer.command(users, "Contacts >");
            XmppPeer.choose(Emulator.await(Form.class, "Contacts >"), "Create contact");
            Form contact = Emulator.await(Form.class, "CONTACT EDITION");
            UserSteps.type(contact, "Jabber identifier:", XmppPeer.BOB + "@localhost");
            UserSteps.type(contact, "Last name:", "Bee");
            UserSteps.type(contact, "Nickname:", "bobby");
            XmppPeer.command(contact, "Save");
            alice.await("name='bobby'");
            javax.microedition.rms.RecordStore contacts = javax.microedition.rms.RecordStore.openRecordStore("contacts", false);
            String record = new String(contacts.getRecord(contacts.getNextRecordID() - 1), "UTF-8");
            assertTrue(record, record.contains(XmppPeer.BOB + "@localhost") && record.contains("bobby"));
        }
    }

    /** Contacts > Remove contact(s) → OK: the roster item goes on the server, with its subscription. */
    @Test
    public void b_removesAContactWithItsSubscription() throws Exception {
        try (XmppPeer alice = new XmppPeer(XmppPeer.ALICE)) {
            alice.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
            alice.await("id='r2'");
            List users = XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
            XmppPeer.command(users, "Contacts >");
            XmppPeer.choose(Emulator.await(Form.class, "Contacts >"), "Remove contact(s)");
            answer("Remove the selected contacts. Are you sure ?", "OK");
            String push = alice.await("subscription='remove'");
            push = push.substring(push.lastIndexOf("<item")) + alice.await(">"); // attributes come in any order
            assertTrue(push, push.contains("jid='" + XmppPeer.BOB + "@localhost'"));
        }
    }

    /** With "Interactive presence subscription" on (Global setting, page 3), a request answered Cancel is refused. */
    @Test
    public void c_refusesARequestWhenAskedAndAnsweredCancel() throws Exception {
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Global setting");
        XmppPeer.command(Emulator.await(Form.class, "Jabber settings"), "Misc");
        Form options = Emulator.await(Form.class, "Jabber settings[3/3]");
        UserSteps.tick(options, "Options:", "Interactive presence subscription", true);
        FormFill.changed(options, options.get(0));
        XmppPeer.command(options, "OK");
        Emulator.await(ContactFieldItem.class, "Jabber");
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            bob.send("<iq type='get' id='r3'><query xmlns='jabber:iq:roster'/></iq>");
            bob.await("id='r3'");
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            answer("A user has subscribe to your presence. Accept ?[JABBER][" + XmppPeer.BOB + "@localhost]", "Cancel");
            bob.await("type='unsubscribed'");
        }
    }

    /** Waits for the question (a confirmation form whose text starts so) and answers it with this command. */
    private static void answer(String question, String label) throws Exception {
        for (int i = 0; i < 200; i++) {
            javax.microedition.lcdui.Displayable d = Emulator.current();
            if (d instanceof Form && ((Form) d).size() > 1 && ((Form) d).get(1) instanceof StringItem
                    && ((StringItem) ((Form) d).get(1)).getText().startsWith(question)) {
                Emulator.command(d, label);
                return;
            }
            Thread.sleep(50);
        }
        fail("no question '" + question + "', showing '" + Emulator.current().getTitle() + "'");
    }
}
