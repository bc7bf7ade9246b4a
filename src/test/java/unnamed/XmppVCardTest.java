package unnamed;

import static org.junit.Assert.assertTrue;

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
            try (XmppPeer alice = new XmppPeer(XmppPeer.ALICE)) { // bob in alice's roster, without presence traffic
                alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + XmppPeer.BOB + "@localhost'/></query></iq>");
                alice.await("id='r1'");
            }
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Profiles >", "Profiles >"), "Publish your profile");
            String got = "";
            for (int i = 0; i < 50 && !got.contains("type='result'"); i++) { // alice has no vCard until the app's is stored
                Thread.sleep(200);
                bob.send("<iq type='get' id='g" + i + "' to='" + XmppPeer.ALICE + "@localhost'><vCard xmlns='vcard-temp'/></iq>");
                got = bob.await("id='g" + i + "'");
                got = got.substring(got.lastIndexOf("<iq")) + bob.await(">");
            }
            assertTrue(got, got.contains("type='result'"));

            XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Profiles >", "Profiles >"), "Search for contact's profiles");
            JabberChatTest.awaitAlert("A profile has been received");
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
            XmppPeer.awaitEntry(Emulator.await(List.class, "Live messages"), 2, "Profiles (1/1)");
        }
    }
}
