package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5, job 7: the Bluetooth session's blacklist (screens 621/622): block a user, unblock, reopen. */
public class BlacklistTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void blockedUsersAreAddedRemovedAndStayRemoved() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Bluetooth");
        Emulator.select(Emulator.await(List.class, "Bluetooth"), "Blacklist");
        Emulator.command(UserSteps.awaitEntries("Blacklist"), "Block a user");
        Form entry = Emulator.await(Form.class, "Blocked user");
        UserSteps.type(entry, "Identifier", "eve");
        Emulator.command(entry, "Save");
        Emulator.command(UserSteps.awaitEntries("Blacklist", "eve"), "Block a user");
        entry = Emulator.await(Form.class, "Blocked user");
        UserSteps.type(entry, "Identifier", "mallory");
        Emulator.command(entry, "Save");
        Emulator.select(UserSteps.awaitEntries("Blacklist", "eve", "mallory"), "mallory");
        Emulator.command(Emulator.await(List.class, "Blacklist"), "Unblock selected user");
        Emulator.command(UserSteps.awaitEntries("Blacklist", "eve"), "Back");
        Emulator.select(Emulator.await(List.class, "Bluetooth"), "Blacklist");
        UserSteps.awaitEntries("Blacklist", "eve");
    }
}
