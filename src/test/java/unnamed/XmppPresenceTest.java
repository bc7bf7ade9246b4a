package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppPresenceTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    /** Own presence (Global setting, page Startup) goes out at login; bob's presence changes show in alice's list. */
    @Test
    public void sendsTheChosenPresenceAndShowsTheContactsStatus() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            Emulator.select(XmppPeer.jabberMenu(), "Global setting");
            XmppPeer.command(Emulator.await(Form.class, "Jabber settings"), "Startup");
            Form startup = Emulator.await(Form.class, "[2/3]");
            XmppPeer.choose(startup, "Busy");
            FormFill.type(startup, "Text:", "in a meeting");
            XmppPeer.command(startup, "OK");
            Emulator.await(Alert.class, "Information");
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            // bob and alice subscribe to each other: the app accepts bob's request and asks back
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            bob.saw("type='subscribe'", 5000); // not asked again when an earlier run left them subscribed
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribed'/><presence/>");
            String got = bob.await("in a meeting</status>");
            assertTrue(got, got.contains("<show>dnd</show>"));

            bob.send("<presence><show>away</show><status>at lunch</status></presence>");
            XmppPeer.awaitEntry(Emulator.await(List.class, "Jabber users"), 0, XmppPeer.BOB + "@localhost[U] at lunch");
        }
    }
}
