package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5, job 4: the session preferences (605 Bluetooth, 705 Jabber) and the Bluetooth connection
 * settings (606) are saved and read back when the screen is built again.
 */
public class SessionSettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void sessionPreferencesAndBluetoothConnectionSettingsAreSavedAndReloaded() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Bluetooth");
        List hub = Emulator.await(List.class, "Bluetooth");
        hub = untickSoundAndReopen(hub, "Bluetooth settings", (short) 605);

        Emulator.select(hub, "Connection setting");
        Form connection = Emulator.await(Form.class, "Connection settings");
        UserSteps.type(connection, "Identifier:", "Bobby");
        UserSteps.tick(connection, "Presence status declared for unknown contact:", "Busy", true);
        Emulator.command(connection, "OK");
        hub = Emulator.await(List.class, "Bluetooth");
        MainMidlet.getInstance().cache.release((short) 606, null);
        Emulator.select(hub, "Connection setting");
        connection = Emulator.await(Form.class, "Connection settings");
        assertEquals("Bobby", UserSteps.text(connection, "Identifier:"));
        assertTrue(UserSteps.ticked(connection, "Presence status declared for unknown contact:", "Busy"));
        Emulator.command(connection, "Cancel");
        Emulator.command(Emulator.await(List.class, "Bluetooth"), "Back");

        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        untickSoundAndReopen(Emulator.await(List.class, "Jabber"), "Jabber settings", (short) 705);
    }

    private static List untickSoundAndReopen(List hub, String title, short screen) throws Exception {
        Emulator.select(hub, "Global setting");
        Form preferences = Emulator.await(Form.class, title);
        assertTrue(UserSteps.ticked(preferences, "Effects:", "Sound"));
        UserSteps.tick(preferences, "Effects:", "Sound", false);
        Emulator.command(preferences, "OK");
        hub = Emulator.await(List.class, hub.getTitle());
        MainMidlet.getInstance().cache.release(screen, null);
        Emulator.select(hub, "Global setting");
        preferences = Emulator.await(Form.class, title);
        assertFalse(UserSteps.ticked(preferences, "Effects:", "Sound"));
        assertTrue(UserSteps.ticked(preferences, "Effects:", "Vibration"));
        Emulator.command(preferences, "Cancel");
        for (int i = 0; i < 100 && Emulator.current() == preferences; i++) {
            Thread.sleep(50);
        }
        return Emulator.await(List.class, hub.getTitle());
    }
}
