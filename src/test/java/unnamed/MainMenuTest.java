package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.launcher.Launcher;

/** The main menu's own jobs: About, Settings, Registration, Exit. Each test starts and ends on the main menu. */
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static MainMenuScreen menu() throws Exception {
        return Emulator.await(MainMenuScreen.class, null);
    }

    /** Exit from the main menu; MicroEmulator shows its launcher once the MIDlet called notifyDestroyed. */
    private static void exit() throws Exception {
        Emulator.select(menu(), "Exit");
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
            Thread.sleep(50);
        }
        assertTrue("MIDlet not destroyed", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /** Starts the MIDlet again in the same emulator (same record stores), as the launcher's Start does. */
    private static void startAgain() throws Exception {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        menu();
    }

    @Test
    public void aboutShowsTheDiagnostics() throws Exception {
        Emulator.command(menu(), "About");
        Alert about = Emulator.await(Alert.class, "About");
        for (String part : new String[] {"MEMORY:", "PLATFORM:", "CONFIGURATION:CLDC-1.1", "PROFILE:MIDP-2.0", "OPTIONALS PACKAGES"}) {
            assertTrue(about.getString(), about.getString().contains(part));
        }
        Emulator.command(about, "OK");
        menu();
    }

    @Test
    public void settingsAreCheckedSavedAndKeptAfterARestart() throws Exception {
        Emulator.select(menu(), "Settings");
        Form zone = Emulator.await(Form.class, "Time zone");
        select((ChoiceGroup) zone.get(0), "Asia/Tokyo");
        Emulator.command(zone, "Options");
        Form options = Emulator.await(Form.class, "Options");
        ((ChoiceGroup) options.get(1)).setSelectedIndex(1, false); // CR/LF line separator
        ((TextField) options.get(2)).setString("99");
        Emulator.command(options, "OK");
        Alert refused = Emulator.await(Alert.class, "Warning");
        assertTrue(refused.getString(), refused.getString().startsWith("Out of range value: Max items per page"));
        Emulator.command(refused, "OK");
        Emulator.await(Form.class, "Options");
        ((TextField) options.get(2)).setString("33");
        Emulator.command(options, "OK");
        Emulator.await(Alert.class, "Information");

        exit();
        startAgain();
        Emulator.select(menu(), "Settings");
        zone = Emulator.await(Form.class, "Time zone");
        ChoiceGroup zones = (ChoiceGroup) zone.get(0);
        assertEquals("Asia/Tokyo", zones.getString(zones.getSelectedIndex()));
        Emulator.command(zone, "Options");
        options = Emulator.await(Form.class, "Options");
        assertFalse(((ChoiceGroup) options.get(1)).isSelected(1));
        assertEquals("33", ((TextField) options.get(2)).getString());
        Emulator.command(options, "Back");
        menu();
    }

    @Test
    public void registrationRefusesAnEmptyOrWrongCode() throws Exception {
        Emulator.select(menu(), "Settings");
        Emulator.command(Emulator.await(Form.class, "Time zone"), "Registration");
        Form registration = Emulator.await(Form.class, "Registration");
        for (String code : new String[] {"", "12345"}) {
            ((TextField) registration.get(0)).setString(code);
            Emulator.command(registration, "OK");
            Alert refused = Emulator.await(Alert.class, "Warning");
            assertEquals("Invalid registration code", refused.getString());
            Emulator.command(refused, "OK");
            Emulator.await(Form.class, "Registration");
        }
        assertTrue(ImBaseScreen.isLockEnabled());
        Emulator.command(registration, "Back");
        menu();
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        exit();
        assertNull("environment not shut down", App.instance);
        startAgain();
    }

    private static void select(ChoiceGroup group, String entry) {
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(entry)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }
}
