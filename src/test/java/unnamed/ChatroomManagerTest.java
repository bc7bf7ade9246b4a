package unnamed;

import static org.junit.Assert.assertEquals;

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
        Emulator.await(Alert.class, ImBaseScreen.appTitle);
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        XmppPeer.awaitEntry(Emulator.await(ContactFieldItem.class, "Jabber"), 0, "Disconnect");
        Form manager = openManager();
        assertEquals(0, rooms(manager).size());
        FormFill.type(manager, "Chatroom Name:", ROOM);
        FormFill.type(manager, "Nickname:", "al");
        XmppPeer.command(manager, "Enter in the chatroom");
        backToTheJabberMenu(manager);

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

    /**
     * From the room (or the error the join may bring: the XMPP side is another issue's) back to the Jabber menu,
     * as a user would: Back, or OK on a popup, until the menu shows.
     */
    private static void backToTheJabberMenu(Displayable from) throws Exception {
        Displayable d = FormFill.next(from);
        for (int i = 0; i < 20 && !(d instanceof ContactFieldItem && "Jabber".equals(d.getTitle())); i++) {
            try {
                Emulator.command(d, d instanceof Alert ? "OK" : "Back");
            } catch (AssertionError noCommandYet) {
                // a screen on its way (progress, "Loading ..."): wait for the next one
            }
            d = FormFill.next(d);
        }
        Emulator.await(ContactFieldItem.class, "Jabber");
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
