package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chatroom invitations on a program that has never entered a room (no chatroom nickname saved). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppInvitationTest {

    private static XmppPeer bob;

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
        bob = new XmppPeer(XmppPeer.BOB);
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    /** The first invitation is accepted from the users list, the second while the first room is shown: each room is entered. */
    @Test
    public void entersEachRoomItIsInvitedTo() throws Exception {
        XmppPeer.jabberMenu();
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        Emulator.await(Alert.class, ImBaseScreen.appTitle);
        Emulator.await(List.class, "Jabber users");
        String stamp = "" + System.currentTimeMillis() % 100000;
        acceptInvitationTo(bob, "first" + stamp, XmppPeer.ALICE);
        acceptInvitationTo(bob, "second" + stamp, XmppPeer.ALICE);
    }

    /** The invitation to a password-protected room carries its password: she enters with it, while the second room is shown. */
    @Test
    public void passwordProtectedRoomIsEnteredWithThePasswordOfTheInvitation() throws Exception {
        acceptInvitationTo(bob, "locked" + System.currentTimeMillis() % 100000, XmppPeer.ALICE, "roomsecret");
    }

    static void acceptInvitationTo(XmppPeer bob, String name, String nick) throws Exception {
        acceptInvitationTo(bob, name, nick, null);
    }

    /** bob opens the room (with this password, unless null) and invites alice; she accepts, joins under the nickname and sees his message. */
    static void acceptInvitationTo(XmppPeer bob, String name, String nick, String password) throws Exception {
        String room = name + "@conference.localhost";
        bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.await("</presence>");
        bob.send("<iq type='set' id='cfg" + name + "' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'>" + (password == null ? "" : "<field var='FORM_TYPE'>"
                + "<value>http://jabber.org/protocol/muc#roomconfig</value></field><field var='muc#roomconfig_passwordprotectedroom'>"
                + "<value>1</value></field><field var='muc#roomconfig_roomsecret'><value>" + password + "</value></field>")
                + "</x></query></iq>");
        bob.await("id='cfg" + name + "'");
        bob.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='"
                + XmppPeer.ALICE + "@localhost'/></x></message>");
        UserSteps.confirm("A user invit's you in this chatroom. Accept ?:" + room + "/bob[JABBER][" + room + "]");
        bob.await("from='" + room + "/" + nick + "'");
        bob.send("<message to='" + room + "' type='groupchat'><body>welcome to " + name + "</body></message>");
        Form shown = Emulator.await(Form.class, "] " + name);
        for (int i = 0; i < 200 && !String.valueOf(((StringItem) shown.get(1)).getText()).contains("bob> welcome to " + name); i++) {
            Thread.sleep(50);
        }
        assertTrue(((StringItem) shown.get(1)).getText(), ((StringItem) shown.get(1)).getText().contains("bob> welcome to " + name));
    }
}
