package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5, jobs 1 and 2: recorded conversations and predefined messages, from the main menu. */
public class MessageStoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * A conversation is recorded as the chat screen records it (MessageBox.sendChat into the
     * recorded-conversations store; the live chat needs a server). Two are recorded, one is opened
     * in the stored-conversation viewer and deleted: the other stays, the deleted one's store goes.
     */
    @Test
    public void recordedConversationIsShownAndDeleted() throws Exception {
        String bob = record("bob", "hello bob");
        String carol = record("carol", "hello carol");
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Recorded messages");
        Emulator.select(UserSteps.awaitEntries("Recorded messages", "Chatrooms", "Conversations", "Received", "Sended", "To send"), "Conversations");
        List conversations = awaitRows("Recorded conversations", 2);
        String bobRow = UserSteps.entries(conversations)[0].endsWith(",bob") ? UserSteps.entries(conversations)[0] : UserSteps.entries(conversations)[1];
        assertTrue(bobRow, bobRow.endsWith(",bob"));
        Emulator.select(conversations, bobRow);
        Form viewer = Emulator.await(Form.class, "[1/1] bob");
        assertEquals("bob> hello bob", ((StringItem) viewer.get(0)).getText().trim());
        Emulator.command(viewer, "Delete all messages");
        UserSteps.confirm("Delete all items?");
        conversations = awaitRows("Recorded conversations", 1);
        assertTrue(conversations.getString(0), conversations.getString(0).endsWith(",carol"));
        assertFalse(RecordStoreHelper.exists(bob));
        assertTrue(RecordStoreHelper.exists(carol));
        Emulator.command(conversations, "Back");
        Emulator.command(Emulator.await(List.class, "Recorded messages"), "Back");
    }

    /** Predefined messages: add, edit, delete, then pick one into a new message. */
    @Test
    public void predefinedMessagesAreKeptAndPickedIntoANewMessage() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Predefined messages");
        Emulator.command(UserSteps.awaitEntries("Predefined messages"), "New");
        save("Hi there");
        Emulator.select(UserSteps.awaitEntries("Predefined messages", "Hi there"), "Hi there");
        save("See you");
        Emulator.command(UserSteps.awaitEntries("Predefined messages", "See you"), "New");
        save("Call me");
        Emulator.select(UserSteps.awaitEntries("Predefined messages", "See you", "Call me"), "See you");
        Emulator.command(Emulator.await(Form.class, "Message"), "Delete");
        UserSteps.confirm("Delete this item?");
        Emulator.command(UserSteps.awaitEntries("Predefined messages", "Call me"), "Back");

        // A new message to a contact (the roster needs a server: the session's own composer call).
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        Emulator.await(List.class, "Jabber");
        AbstractChatSession jabber = (AbstractChatSession) AppScreens.pluginList.elementAt(0);
        StringList to = new StringList();
        to.add("bob@localhost");
        jabber.store.showFieldDialog(jabber.store.descriptionField, to, jabber.mainScreenId, jabber.mainScreenId, null, false);
        Form message = Emulator.await(Form.class, "Message");
        Emulator.command(message, "Predefined messages");
        Emulator.select(UserSteps.awaitEntries("Predefined messages", "Call me"), "Call me");
        message = Emulator.await(Form.class, "Message");
        assertEquals("Call me", UserSteps.text(message, "Subject:"));
        Emulator.command(message, "Back");
        Emulator.command(Emulator.await(List.class, "Jabber"), "Back");
        Emulator.await(List.class, ImBaseScreen.appTitle);
    }

    private static void save(String subject) throws Exception {
        Form editor = Emulator.await(Form.class, "Message");
        UserSteps.type(editor, "Subject:", subject);
        Emulator.command(editor, "Save");
    }

    /** Records a conversation with one member, as the chat screen's record command does; returns its store. */
    private static String record(String member, String text) throws Exception {
        StringList members = new StringList();
        members.add(member);
        Thread.sleep(5); // the conversation's store is named by the millisecond it starts
        MessageContainer chat = MessageContainer.createNormalMessage(null, members, false);
        SelectionHolder message = new SelectionHolder();
        message.sender = member;
        message.type = SelectionHolder.TYPE_INBOX;
        message.setSubject(text);
        message.date = new DateTime();
        chat.listModel.addItem(message, false, -1);
        MessageBox box = (MessageBox) MainMidlet.getInstance().connections.getConnection(AppScreens.RECENT_CV_KEY, -1, true, -1);
        RecordBuffer buffer = box.createBuffer();
        MessageBox.sendChat(box, chat, buffer, null, true);
        buffer.closeQuietly();
        MainMidlet.getInstance().connections.closeConnection(box);
        return chat.id;
    }

    private static List awaitRows(String title, int rows) throws InterruptedException {
        for (int i = 0; i < 200 && Emulator.await(List.class, title).size() != rows; i++) {
            Thread.sleep(50);
        }
        List list = Emulator.await(List.class, title);
        assertEquals(java.util.Arrays.toString(UserSteps.entries(list)), rows, list.size());
        return list;
    }
}
