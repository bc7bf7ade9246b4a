package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chatrooms: the conference service found at login, entering a room, the room's messages. */
public class XmppRoomsTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void findsTheConferenceServiceEntersARoomAndShowsItsMessages() throws Exception {
        String room = "room" + System.currentTimeMillis() % 100000 + "@conference.localhost";
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB); XmppRelay relay = new XmppRelay()) {
            // bob opens the room (Prosody creates a room only for a join with the muc element)
            bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            bob.await("</presence>");
            bob.send("<iq type='set' id='cfg' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                    + "<x xmlns='jabber:x:data' type='submit'/></query></iq>");
            bob.await("id='cfg'");
            XmppPeer.jabberMenu();
            relay.connect(XmppPeer.ALICE);
            Emulator.await(Alert.class, "Wanatalk");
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
            for (int i = 0; i < 200 && ((StringItem) shown.get(1)).getText().indexOf("bob> hello room") < 0; i++) {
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
}
