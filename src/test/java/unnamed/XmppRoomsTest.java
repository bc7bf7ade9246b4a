package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

/**
 * Chatrooms: the conference service found at login, entering a room, its messages; an invitation accepted; leaving a
 * room; creating one and inviting to it, then Back to the menus; an occupant's presence change announced.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppRoomsTest {

    /** bob (the peer), the relay the app logs in through, and the room of the first test: kept for the class. */
    private static XmppPeer bob;
    private static XmppRelay relay;
    private static String room;
    private static String invited;
    private static String created;

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @org.junit.AfterClass
    public static void stop() throws Exception {
        if (bob != null) bob.close();
        if (relay != null) relay.close();
    }

    @Test
    public void a_findsTheConferenceServiceEntersARoomAndShowsItsMessages() throws Exception {
        room = "room" + System.currentTimeMillis() % 100000 + "@conference.localhost";
        bob = new XmppPeer(XmppPeer.BOB);
        relay = new XmppRelay();
        {
            // bob opens the room (Prosody creates a room only for a join with the muc element)
            bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            bob.await("</presence>");
            bob.send("<iq type='set' id='cfg' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                    + "<x xmlns='jabber:x:data' type='submit'/></query></iq>");
            bob.await("id='cfg'");
            XmppPeer.jabberMenu();
            relay.connect(XmppPeer.ALICE);
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            List jabber = Emulator.await(ContactFieldItem.class, "Jabber");
            XmppPeer.awaitEntry(jabber, 0, "Disconnect");
            Emulator.select(jabber, "Live messages");
            XmppPeer.selectStarting(Emulator.await(List.class, "Live messages"), "Chatrooms");
            XmppPeer.command(Emulator.await(List.class, "Live chatrooms"), "Enter a chatroom");
            Form manager = Emulator.await(Form.class, "Chatroom manager");
            assertEquals("conference.localhost", ((StringItem) manager.get(0)).getText());
            FormFill.type(manager, "Chatroom Name:", room.substring(0, room.indexOf('@')));
            FormFill.type(manager, "Nickname:", "al");
            XmppPeer.command(manager, "Enter in the chatroom");
            Form shown = Emulator.await(Form.class, "] " + room);
            bob.await("from='" + room + "/al'");
            bob.send("<message to='" + room + "' type='groupchat'><body>hello room</body></message>");
            for (int i = 0; i < 200 && String.valueOf(((StringItem) shown.get(1)).getText()).indexOf("bob> hello room") < 0; i++) {
                Thread.sleep(50);
            }
            assertTrue(((StringItem) shown.get(1)).getText(), ((StringItem) shown.get(1)).getText().contains("bob> hello room"));
            ((javax.microedition.lcdui.TextField) shown.get(0)).setString("hi all");
            XmppPeer.command(shown, "Send");
            String got = bob.await("hi all</body>");
            assertTrue(got, got.contains("type='groupchat'") && got.contains("from='" + room + "/al'"));
            // our join is confirmed once: one status presence follows the join, no echo loop
            Thread.sleep(1000);
            String sent = relay.sent.substring(relay.sent.indexOf("id=\"join_chatroom\""));
            assertEquals(sent, 2, sent.split("join_chatroom", -1).length - 1);
        }
    }

    @Test
    public void b_acceptsAnInvitationAndEntersTheRoom() throws Exception {
        invited = "inv" + System.currentTimeMillis() % 100000;
        XmppPeer.command(Emulator.await(Form.class, "] " + room), "Back");
        Emulator.await(List.class, "Jabber users");
        // she enters under her chatroom nickname and sees the room's messages
        XmppInvitationTest.acceptInvitationTo(bob, invited, "al");
    }

    @Test
    public void c_leavesTheRoomReopenedFromLiveChatrooms() throws Exception {
        XmppPeer.command(Emulator.await(Form.class, "] " + invited), "Back");
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
        XmppPeer.selectStarting(Emulator.await(List.class, "Live messages"), "Chatrooms");
        // the room entered shows at once, and opens its view again
        XmppPeer.selectStarting(Emulator.await(List.class, "Live chatrooms"), room);
        XmppPeer.command(Emulator.await(Form.class, "] " + room), "Quit chatroom");
        assertLeft(room);
        // the view it was left from stays, and goes back
        XmppPeer.command(Emulator.await(Form.class, "] " + room), "Back");
        Emulator.await(List.class, "Live chatrooms");
    }

    /** bob sees al's presence leave the room. */
    private static void assertLeft(String room) throws Exception {
        String got = bob.await("role='none'");
        got = got.substring(got.lastIndexOf("<presence"));
        assertTrue(got, got.contains("from='" + room + "/al'") && got.contains("type='unavailable'"));
    }

    @Test
    public void d_createsATemporaryRoomThatBobCanJoin() throws Exception {
        created = "new" + System.currentTimeMillis() % 100000 + "@conference.localhost";
        XmppPeer.command(Emulator.await(List.class, "Live chatrooms"), "Enter a chatroom");
        Form manager = Emulator.await(Form.class, "Chatroom manager");
        FormFill.type(manager, "Chatroom Name:", created.substring(0, created.indexOf('@')));
        FormFill.type(manager, "Nickname:", "al");
        XmppPeer.command(manager, "Create temporary chatroom");
        Emulator.await(Form.class, "] " + created);
        bob.send("<presence to='" + created + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.await("from='" + created + "/al'");
    }

    @Test
    public void e_invitesBobToTheRoomItCreated() throws Exception {
        Form view = Emulator.await(Form.class, "@conference.localhost");
        String created = view.getTitle().substring(view.getTitle().indexOf("] ") + 2);
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>"); // a contact of hers
        XmppPeer.command(view, "Invite contact(s)");
        List users = XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
        XmppPeer.command(users, "Invite contact(s)");
        String got = bob.await("</invite>");
        assertTrue(got, got.substring(got.lastIndexOf("<message")).contains("from='" + created + "'"));
    }

    /** Back from the room view after the invitation, then from the users list: the Jabber menu, then the main menu. */
    @Test
    public void f_backFromTheRoomAndTheUsersListLeadsToTheJabberMenu() throws Exception {
        XmppPeer.command(Emulator.await(Form.class, "@conference.localhost"), "Back");
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        XmppPeer.command(Emulator.await(ContactFieldItem.class, "Jabber"), "Back");
        Emulator.await(MainMenuScreen.class, ImBaseScreen.appTitle);
    }

    /** With chatroom presence notification on, bob going away in the room she is in pops up an alert about him. */
    @Test
    public void g_announcesAnOccupantsPresenceChange() throws Exception {
        XmppPeer.jabberMenu();
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Global setting");
        Form page = Emulator.await(Form.class, "Jabber settings[1/");
        for (int i = 0; i < 200 && !UserSteps.ticked(page, "Notification:", "Message reception"); i++) {
            Thread.sleep(50); // the page is filled from the settings once shown
        }
        XmppPeer.choose(page, "Presence status change in chatroom");
        Emulator.command(page, "OK");
        Emulator.await(ContactFieldItem.class, "Jabber");
        bob.send("<presence to='" + created + "/bob'><show>away</show></presence>");
        JabberChatTest.awaitAlert("A user has changed his presence status:[Chatroom:" + created + "][JABBER] [bob]");
    }
}
