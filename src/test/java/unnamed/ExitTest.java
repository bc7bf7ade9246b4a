package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Exit from the main menu while a Jabber session is connected (issue 3, job 5). */
public class ExitTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @Test
    public void exitWithAConnectedSessionAsksFirstCancelStaysOkExits() throws Exception {
        XmppPeer.jabberMenu();
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        Emulator.await(Alert.class, ImBaseScreen.appTitle);
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        XmppPeer.command(Emulator.await(ContactFieldItem.class, "Jabber"), "Back");

        Emulator.select(Emulator.await(MainMenuScreen.class, null), "Exit");
        Emulator.command(confirmation(), "Cancel");
        Emulator.select(Emulator.await(MainMenuScreen.class, null), "Exit");
        Emulator.command(confirmation(), "OK");
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
            Thread.sleep(50);
        }
        assertTrue("MIDlet not destroyed", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /** Waits for screen 12 telling that the session is connected. */
    private static Form confirmation() throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = Emulator.current();
            if (d instanceof Form && ((Form) d).size() > 1 && ((Form) d).get(1) instanceof StringItem
                    && String.valueOf(((StringItem) ((Form) d).get(1)).getText()).startsWith("You are connected")) {
                return (Form) d;
            }
            Thread.sleep(50);
        }
        fail("no exit confirmation, showing " + Emulator.current());
        return null;
    }
}
