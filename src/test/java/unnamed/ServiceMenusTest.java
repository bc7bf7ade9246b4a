package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceMenusTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Each entry of the service menu opens its screen; its own command leads back to the service menu. */
    private static void eachEntryOpensItsScreen(String service, String[][] entries) throws Exception {
        Emulator.select(Emulator.await(MainMenuScreen.class, null), service);
        List menu = Emulator.await(ContactFieldItem.class, service);
        assertEquals(entries.length, menu.size());
        for (String[] entry : entries) {
            Emulator.select(Emulator.await(ContactFieldItem.class, service), entry[0]);
            Displayable screen = Emulator.await(Displayable.class, entry[1]);
            if (screen instanceof Alert) {
                assertTrue(((Alert) screen).getString(), ((Alert) screen).getString().contains(entry[3]));
            }
            Emulator.command(screen, entry[2]);
        }
        Emulator.command(Emulator.await(ContactFieldItem.class, service), "Back");
        Emulator.await(MainMenuScreen.class, null);
    }

    @Test
    public void jabberMenu() throws Exception {
        eachEntryOpensItsScreen("Jabber", new String[][] {
            {"Connect", "Error", "OK", "Go to:Connection setting"},
            {"Remote users", "Jabber users", "Back"},
            {"Blacklist", "Blacklist", "Back"},
            {"Live messages", "Live messages", "Back"},
            {"Global setting", "Jabber settings", "Cancel"},
            {"Connection setting", "Connection settings", "Cancel"}});
    }

    @Test
    public void bluetoothMenu() throws Exception {
        eachEntryOpensItsScreen("Bluetooth", new String[][] {
            {"Connect", "Error", "OK", "Your identifier is not valid"},
            {"Remote users", "Bluetooth users", "Back"},
            {"Blacklist", "Blacklist", "Back"},
            {"Live messages", "Live messages", "Back"},
            {"Global setting", "Bluetooth settings", "Cancel"},
            {"Connection setting", "Connection settings", "Cancel"}});
    }
}
