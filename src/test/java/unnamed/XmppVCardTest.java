package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppVCardTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    /** Profiles >: publish own vCard (the server stores it), fetch bob's (it lands in Live messages → Profiles). */
    @Test
    public void publishesOwnProfileAndFetchesTheContacts() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            bob.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><FN>Bob Builder</FN></vCard></iq>");
            bob.await("id='v1'");
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            Emulator.await(Alert.class, "Wanatalk");
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            List users = Emulator.await(List.class, "Jabber users");
            users = XmppPeer.mark(users, XmppPeer.BOB + "@localhost");
            XmppPeer.command(users, "Profiles >");
            XmppPeer.choose(Emulator.await(Form.class, "Profiles >"), "Publish your profile");
            String got = "";
            for (int i = 0; i < 20 && !got.contains("type='result'"); i++) { // until the published vCard is stored
                Thread.sleep(250);
                bob.send("<iq type='get' id='v2" + i + "' to='" + XmppPeer.ALICE + "@localhost'><vCard xmlns='vcard-temp'/></iq>");
                got = bob.await("id='v2" + i + "'");
                got = got.substring(got.lastIndexOf("<iq")) + bob.await("</iq>");
            }
            assertTrue(got, got.contains("type='result'"));

            users = Emulator.await(List.class, "Jabber users");
            users = XmppPeer.mark(users, XmppPeer.BOB + "@localhost");
            XmppPeer.command(users, "Profiles >");
            XmppPeer.choose(Emulator.await(Form.class, "Profiles >"), "Search for contact's profiles");
            Alert received = Emulator.await(Alert.class, "Wanatalk");
            assertTrue(received.getString(), received.getString().startsWith("A profile has been received"));
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
            XmppPeer.awaitEntry(Emulator.await(List.class, "Live messages"), 2, "Profiles (1/1)");
        }
    }
}
