package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void logsInAndOutThenAWrongPasswordShowsTheServerError() throws Exception {
        List jabber = XmppPeer.jabberMenu();
        XmppPeer.connect(jabber, "alice", "secret");
        Thread.sleep(3000); System.out.println("DBGT " + ((Alert) Emulator.current()).getString());
        Alert done = Emulator.await(Alert.class, "Wanatalk");
        assertTrue(done.getString(), done.getString().startsWith("Connection successful"));
        Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
        XmppPeer.awaitEntry(Emulator.await(List.class, "Jabber"), 0, "Disconnect");
        Emulator.select(jabber, "Disconnect");
        XmppPeer.awaitEntry(jabber, 0, "Connect");

        XmppPeer.connect(jabber, "alice", "wrong");
        Alert error = Emulator.await(Alert.class, "Error");
        assertTrue(error.getString(), error.getString().contains("not-authorized"));
    }
}
