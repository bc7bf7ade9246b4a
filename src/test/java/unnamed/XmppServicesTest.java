package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Services the app gives a contact: it answers version and disco#info requests. */
public class XmppServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void answersVersionAndDiscoInfoRequests() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            Emulator.await(Alert.class, ImBaseScreen.appTitle);
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            bob.await("from='" + XmppPeer.ALICE + "@localhost/");
            String alice = XmppPeer.ALICE + "@localhost/" + bob.await("'").replace("'", "");
            bob.send("<iq type='get' id='v1' to='" + alice + "'><query xmlns='jabber:iq:version'/></iq>");
            String version = bob.await("</iq>");
            assertTrue(version, version.contains("id='v1'") && version.contains("type='result'") && version.contains("<name>"));
            bob.send("<iq type='get' id='d1' to='" + alice + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            String info = bob.await("</iq>");
            assertTrue(info, info.contains("id='d1'") && info.contains("type='result'")
                    && info.contains("var='http://jabber.org/protocol/si/profile/file-transfer'"));
        }
    }
}
