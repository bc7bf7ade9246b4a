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
        assertTrue(splash.getString(), splash.getString().contains("JABBER/BLUETOOTH"));
        assertTrue(splash.getString(), splash.getString().contains("Version: 1.0.0"));
        List menu = Emulator.await(List.class, null);
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = menu.getString(i);
        }
        assertEquals("[Jabber, Bluetooth, Profile, Contacts, Multimedia, Settings, Recorded messages, Predefined messages, Exit]",
                java.util.Arrays.toString(entries));
    }
}
