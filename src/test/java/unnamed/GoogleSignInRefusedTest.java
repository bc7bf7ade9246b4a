package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Google account login with a wrong password: the sign-in stand-in refuses it, no token, no XMPP login; the
 * corrected password then logs in.
 */
public class GoogleSignInRefusedTest {

    @BeforeClass
    public static void start() throws Exception {
        GoogleLoginTest.startWithStandIns();
    }

    @AfterClass
    public static void stop() {
        GoogleLoginTest.stop();
    }

    @Test
    public void aWrongPasswordStopsAtTheSignInWithTheCodesError() throws Exception {
        XmppPeer.jabberMenu();
        GoogleLoginTest.connect("wrong");
        GoogleLoginTest.awaitProgressText("Invalid Googletalk authentication");
        XmppPeer.command(Emulator.current(), "Cancel"); // corrected, the next Connect of the same run logs in
        GoogleLoginTest.connect("secret");
        Alert done = Emulator.await(Alert.class, ImBaseScreen.appTitle);
        assertTrue(done.getString(), done.getString().startsWith("Connection successful"));
    }
}
