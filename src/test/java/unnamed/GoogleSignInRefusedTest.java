package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Google account login with a wrong password: the sign-in stand-in refuses it, no token, no XMPP login. */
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
    }
}
