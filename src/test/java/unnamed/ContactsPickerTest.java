package unnamed;

import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5, job 3: the contacts list (546) from the main menu, its vCard options (545), and as a picker. */
public class ContactsPickerTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void contactsListFollowsItsOptionsAndPicksAContact() throws Exception {
        Emulator.select(Emulator.await(List.class, "Wanatalk"), "Contacts");
        Emulator.command(UserSteps.awaitEntries("CONTACTS"), "New");
        Form editor = Emulator.await(Form.class, "CONTACT EDITION");
        UserSteps.type(editor, "First name:", "Bob");
        UserSteps.type(editor, "Last name:", "Builder");
        Emulator.command(editor, "Save");
        Emulator.command(UserSteps.awaitEntries("CONTACTS", "Builder-"), "Options");

        // The list shows the first name too once the options say so (the options go back to the menu).
        Form options = Emulator.await(Form.class, "CONTACTS OPTIONS");
        ((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
        Emulator.command(options, "Insert");
        Emulator.select(Emulator.await(List.class, "Wanatalk"), "Contacts");
        Emulator.command(UserSteps.awaitEntries("CONTACTS", "Builder-Bob-"), "Back");

        // As a picker (the roster's "Contacts >" opens it so; the roster needs a server): a pick leaves
        // the list and hands the contact's vCard to the session to send.
        Emulator.select(Emulator.await(List.class, "Wanatalk"), "Jabber");
        short hub = ((Page) Emulator.await(List.class, "Jabber")).getId();
        AbstractChatSession jabber = (AbstractChatSession) AppScreens.pluginList.elementAt(0);
        SelectionHolder message = new SelectionHolder();
        message.recipientList = new StringList();
        message.recipientList.add("alice@localhost");
        ((ContactsScreen) Navigator.loadScreen((short) 546)).configure(hub, hub, jabber, message, false, false);
        MainMidlet.getInstance().registry.navigateTo(hub, (short) 546);
        List picker = UserSteps.awaitEntries("CONTACTS", "Builder-Bob-");
        Emulator.select(picker, "Builder-Bob-");
        for (int i = 0; i < 100 && Emulator.current() == picker; i++) {
            Thread.sleep(50);
        }
        assertNotSame(picker, Emulator.current());
    }
}
