package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class VCardTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static List mainMenu() throws InterruptedException {
        return Emulator.await(MainMenuScreen.class, null);
    }

    @Test
    public void profileIsEditedOnItsThreeViewsSavedInTheProfileStoreAndComesBack() throws Exception {
        Emulator.select(mainMenu(), "Profile");
        Form form = Emulator.await(Form.class, "PROFIL EDITION[1/3]");
        FormFill.type(form, "First name:", "Alice");
        FormFill.type(form, "Last name:", "Liddell");
        FormFill.type(form, "Nickname:", "ali");
        Emulator.command(form, "Next");
        form = Emulator.await(Form.class, "Personal[2/3]");
        FormFill.type(form, "EMail 1:", "alice@localhost");
        Emulator.command(form, "Next");
        form = Emulator.await(Form.class, "Work[3/3]");
        FormFill.type(form, "Company:", "Wonderland");
        Emulator.command(form, "Save");

        Emulator.select(mainMenu(), "Profile");
        RecordStore store = RecordStore.openRecordStore("profile", false);
        assertEquals(1, store.getNumRecords());
        String record = new String(store.getRecord(store.getNextRecordID() - 1), "UTF-8");
        assertTrue(record, record.contains("Wonderland") && record.contains("alice@localhost"));
        form = Emulator.await(Form.class, "PROFIL EDITION[1/3]");
        assertEquals("Alice", FormFill.field(form, "First name:").getString());
        assertEquals("ali", FormFill.field(form, "Nickname:").getString());
        Emulator.command(form, "Next");
        form = Emulator.await(Form.class, "Personal[2/3]");
        assertEquals("alice@localhost", FormFill.field(form, "EMail 1:").getString());
        Emulator.command(form, "Next");
        form = Emulator.await(Form.class, "Work[3/3]");
        assertEquals("Wonderland", FormFill.field(form, "Company:").getString());
        Emulator.command(form, "Back");
    }
}
