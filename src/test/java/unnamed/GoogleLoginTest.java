package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Google account login: the sign-in stand-in stubs/google-signin/clientauth.py issues the token, the local Prosody
 * takes it through SASL X-GOOGLE-TOKEN (stubs/prosody-google-token). The app finds the stand-in through the JAD
 * property xmpp-gtalk-signin-url.
 */
public class GoogleLoginTest {

    private static Process signIn;

    @BeforeClass
    public static void start() throws Exception {
        startWithStandIns();
    }

    /** Prosody (alice has bob in her roster), the sign-in stand-in, and the app pointed at it through its JAD. */
    static void startWithStandIns() throws Exception {
        XmppPeer.startServer();
        try (XmppPeer alice = new XmppPeer(XmppPeer.ALICE)) {
            alice.send("<iq type='set' id='add'><query xmlns='jabber:iq:roster'><item jid='" + XmppPeer.BOB + "@localhost'/></query></iq>");
            alice.await("id='add'");
        }
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        signIn = new ProcessBuilder("python3", "stubs/google-signin/clientauth.py", Integer.toString(port), "target/prosody")
                .redirectErrorStream(true).redirectOutput(new File("target/clientauth.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/imessaging.jad")), "UTF-8");
        Files.write(Paths.get("target/google.jad"), (jad + "xmpp-gtalk-signin-url: http://127.0.0.1:" + port + "/accounts/\n").getBytes("UTF-8"));
        Emulator.start("target/google.jad");
    }

    @AfterClass
    public static void stop() {
        if (signIn != null) {
            signIn.destroy();
        }
    }

    @Test
    public void logsInWithATokenAndTheRosterComesBack() throws Exception {
        XmppPeer.jabberMenu();
        connect("secret");
        Alert done = Emulator.await(Alert.class, ImBaseScreen.appTitle);
        assertTrue(done.getString(), done.getString().startsWith("Connection successful"));
        XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
    }

    static void awaitProgressText(String text) throws InterruptedException {
        String seen = "";
        for (int i = 0; i < 200; i++) {
            javax.microedition.lcdui.Displayable d = Emulator.current();
            if (d instanceof Form) {
                for (int k = 0; k < ((Form) d).size(); k++) {
                    if (((Form) d).get(k) instanceof StringItem && (seen = "" + ((StringItem) ((Form) d).get(k)).getText()).startsWith(text)) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no '" + text + "' on the progress screen, last text '" + seen + "'");
    }

    /** Connection setting (the user, server 127.0.0.1:5222, "GoogleTalk account" ticked) → OK → Connect. */
    static void connect(String password) throws Exception {
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {XmppPeer.ALICE, "localhost", password, "127.0.0.1", "5222"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i) instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup) settings.get(i);
                for (int k = 0; k < choice.size(); k++) {
                    if (choice.getString(k).equals("GoogleTalk account(*)")) {
                        choice.setSelectedIndex(k, true);
                    }
                }
            }
        }
        XmppPeer.command(settings, "OK");
        Emulator.await(Alert.class, "Information");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connect");
    }
}
