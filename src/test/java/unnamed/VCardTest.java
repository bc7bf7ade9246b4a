package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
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

    @Test
    public void contactIsAddedEditedShownAsTheOptionsChooseAndDeleted() throws Exception {
        Emulator.select(mainMenu(), "Contacts");
        Emulator.command(Emulator.await(ContactsScreen.class, "CONTACTS"), "New");
        Form form = Emulator.await(Form.class, "CONTACT EDITION");
        FormFill.type(form, "Jabber identifier:", "bob@localhost");
        FormFill.type(form, "First name:", "Bob");
        FormFill.type(form, "Last name:", "Builder");
        FormFill.type(form, "Nickname:", "bobby");
        Emulator.command(form, "Save");
        Emulator.select(Emulator.await(ContactsScreen.class, "CONTACTS"), "Builder-bobby");
        form = Emulator.await(Form.class, "CONTACT EDITION");
        FormFill.type(form, "Nickname:", "bb");
        Emulator.command(form, "Save");

        // Options: work fields on input, first and last name in the list; saving returns to the menu.
        Emulator.command(Emulator.await(ContactsScreen.class, "CONTACTS"), "Options");
        form = Emulator.await(Form.class, "CONTACTS OPTIONS");
        ChoiceGroup input = (ChoiceGroup) form.get(0);
        ChoiceGroup display = (ChoiceGroup) form.get(1);
        input.setSelectedIndex(1, true);
        display.setSelectedIndex(0, true);
        display.setSelectedIndex(3, false);
        FormFill.changed(form, input);
        FormFill.changed(form, display);
        Emulator.command(form, "Insert");
        Emulator.select(mainMenu(), "Contacts");
        Emulator.select(Emulator.await(ContactsScreen.class, "CONTACTS"), "Builder-Bob");
        form = Emulator.await(Form.class, "CONTACT EDITION [1/2]");
        assertEquals("bb", FormFill.field(form, "Nickname:").getString());
        Emulator.command(form, "Next");
        form = Emulator.await(Form.class, "Work[2/2]");

        Emulator.command(form, "Delete");
        Emulator.command(FormFill.next(form), "OK");
        List contacts = Emulator.await(ContactsScreen.class, "CONTACTS");
        assertEquals(0, contacts.size());
        assertEquals(0, RecordStore.openRecordStore("contacts", false).getNumRecords());
        Emulator.command(contacts, "Back");
    }
}
