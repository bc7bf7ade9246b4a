package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSplashInTrialModeThenTheMainMenu() throws Exception {
        Emulator.start();
        Alert splash = Emulator.await(Alert.class, null);
        // app name, both protocols, the trial label (lock is never preset), version, support address
        for (String part : new String[] {ImBaseScreen.appTitle, "JABBER/BLUETOOTH", "TRIAL VERSION", "Version: 1.0.0", "contact@mail.example"}) {
            assertTrue(splash.getString(), splash.getString().contains(part));
        }
        List menu = Emulator.await(List.class, null);
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = menu.getString(i);
        }
        assertEquals("[Jabber, Bluetooth, Profile, Contacts, Multimedia, Settings, Recorded messages, Predefined messages, Exit]",
                java.util.Arrays.toString(entries));
    }
}
