package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5, job 7: the chatroom manager's (720) own list, the chatrooms entered before: add, remove, reopen. */
public class ChatroomManagerTest {

    private static final String ROOM = "r1@conference.localhost";

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void anEnteredChatroomIsListedRemovedAndStaysRemoved() throws Exception {
        XmppPeer.jabberMenu();
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        Emulator.await(Alert.class, "Wanatalk");
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        XmppPeer.awaitEntry(Emulator.await(ContactFieldItem.class, "Jabber"), 0, "Disconnect");
        Form manager = openManager();
        assertEquals(0, rooms(manager).size());
        FormFill.type(manager, "Chatroom Name:", ROOM);
        FormFill.type(manager, "Nickname:", "al");
        XmppPeer.command(manager, "Enter in the chatroom");
        XmppPeer.command(room(), "Back");
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");

        manager = openManager();
        assertEquals(1, rooms(manager).size());
        assertEquals(ROOM, rooms(manager).getString(0));
        XmppPeer.choose(manager, ROOM);
        XmppPeer.command(manager, "Clear item chatrooms history");
        assertEquals(0, rooms(manager).size());
        XmppPeer.command(manager, "Back");
        XmppPeer.command(Emulator.await(List.class, "Live chatrooms"), "Back");
        XmppPeer.command(Emulator.await(List.class, "Live messages"), "Back");
        assertEquals(0, rooms(openManager()).size());
    }

    /** The room's screen: "Entering chatroom ..." until the server answers, then "[n/m] room". */
    private static Form room() throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = Emulator.current();
            if (d instanceof Form && d.getTitle() != null && (d.getTitle().contains("chatroom ...") || d.getTitle().contains(ROOM))) {
                return (Form) d;
            }
            Thread.sleep(50);
        }
        Displayable d = Emulator.current();
        fail("no room screen, showing '" + d.getTitle() + "'" + (d instanceof javax.microedition.lcdui.Alert ? ": " + ((javax.microedition.lcdui.Alert) d).getString() : ""));
        return null;
    }

    /** Jabber menu → Live messages → Chatrooms → Enter a chatroom. */
    private static Form openManager() throws Exception {
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
        XmppPeer.selectStarting(Emulator.await(List.class, "Live messages"), "Chatrooms");
        XmppPeer.command(Emulator.await(List.class, "Live chatrooms"), "Enter a chatroom");
        return Emulator.await(Form.class, "Chatroom manager");
    }

    /** The chatrooms choice, under the name field. */
    private static ChoiceGroup rooms(Form manager) {
        return (ChoiceGroup) manager.get(2);
    }
}
