package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Bluetooth jobs between two instances on BlueCove's emulated stack: this JVM runs "alice" and
 * hosts the emulator's RMI registry; "bob" is a BluetoothPeer in a second JVM ("carol", a third, joins for
 * the message to several users). The jobs run in order
 * on the one MIDlet of this class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

    private static String port;
    private static Process bob, carol;
    private static final Vector<String> fromCarol = new Vector<String>();
    private static PrintStream toBob;
    private static final Vector<String> fromBob = new Vector<String>();
    private static final Vector<String> alerts = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket free = new ServerSocket(0);
        port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        MultimediaTest.startWithCard();
        Emulator.await(List.class, null);
    }

    @AfterClass
    public static void stop() {
        if (bob != null) {
            bob.destroy();
        }
        if (carol != null) {
            carol.destroy();
        }
    }

    @Test
    public void job1_connectWithoutIdentifierIsRefusedAndSettingsAreKept() throws Exception {
        Emulator.select(Emulator.await(List.class, null), "Bluetooth");
        choose("Connect");
        Alert error = Emulator.await(Alert.class, null);
        assertTrue(error.getString(), error.getString().endsWith(App.store.getString((short) 12501)));
        Emulator.command(error, "OK");
        choose("Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        assertEquals("?", ((TextField) settings.get(0)).getString());
        ChoiceGroup presence = (ChoiceGroup) settings.get(1);
        assertEquals("Ready", presence.getString(presence.getSelectedIndex()));
        ((TextField) settings.get(0)).setString("alice");
        presence.setSelectedIndex(1, true);
        Emulator.command(settings, "OK");
        choose("Connection setting");
        settings = Emulator.await(Form.class, "Connection settings");
        assertEquals("alice", ((TextField) settings.get(0)).getString());
        assertEquals("Busy", ((ChoiceGroup) settings.get(1)).getString(((ChoiceGroup) settings.get(1)).getSelectedIndex()));
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        Emulator.command(settings, "OK");
        Emulator.await(List.class, "Bluetooth");
    }

    @Test
    public void job2_connectRegistersTheServiceAndServesIncomingLinks() throws Exception {
        choose("Connect");
        awaitEntry("Bluetooth users", null, 20);
        startBob();
        // bob's exploration finds alice's service, and his profile comes in on a link alice serves
        awaitEntry("Bluetooth users", "bob[P]", 60);
        awaitBob("alice[P]", 30);
        Emulator.command(Emulator.current(), "Back");
        choose("Disconnect");
        // the alert comes queued after the menu: act once it has shown
        awaitAlert("Disconnection successfull", 20);
        awaitEntry("Bluetooth", "Connect", 20);
    }

    @Test
    public void job3_explorationIsScheduledOnConnectAndFindsTheOtherInstance() throws Exception {
        choose("Remote users");
        awaitEntry("Bluetooth users", "bob[U]", 10);
        Emulator.command(Emulator.current(), "Back");
        choose("Global setting");
        Emulator.command(Emulator.await(Form.class, "Bluetooth settings"), "Exploration");
        Form exploration = Emulator.await(Form.class, "[4/4]");
        ((ChoiceGroup) exploration.get(2)).setSelectedIndex(0, true);
        Emulator.command(exploration, "OK");
        alerts.clear();
        choose("Connect");
        // alice's own exploration finds bob again and gets his profile (bob explores only every 300 s)
        awaitAlert("A user has changed his presence status:[BLUETOOTH] [bob]", 30);
        awaitEntry("Bluetooth users", "bob[P]", 10);
        Emulator.command(Emulator.current(), "Back");
        choose("Disconnect");
        // the alert comes queued after the menu: act once it has shown
        awaitAlert("Disconnection successfull", 20);
        awaitEntry("Bluetooth", "Connect", 20);
    }

    @Test
    public void job4_messageToAUserArrivesInTheOtherInstance() throws Exception {
        alerts.clear();
        choose("Connect");
        // the exploration brings bob's presence back
        awaitAlert("A user has changed his presence status:[BLUETOOTH] [bob]", 30);
        List users = awaitEntry("Bluetooth users", "bob[P]", 30);
        Emulator.select(users, users.getString(0));
        Form actions = Emulator.await(Form.class, null);
        BluetoothPeer.pick((ChoiceGroup) actions.get(1), "Send a simple message");
        Emulator.command(Emulator.await(Form.class, "Message"), "Edit text");
        TextBox text = Emulator.await(TextBox.class, "Text message");
        text.setString("Hello bob");
        Emulator.command(text, "OK");
        Form message = Emulator.await(Form.class, "Message");
        ((TextField) message.get(2)).setString("Greetings");
        Emulator.command(message, "Send");
        awaitBob("A message has been received[BLUETOOTH] [alice]", 30);
        bobDoes("await:Bluetooth users", "cmd:Back", "sel:Live messages");
        awaitBob("Received (1/1)", 10);
        Emulator.command(awaitEntry("Bluetooth users", "bob", 10), "Back");
        choose("Live messages");
        awaitEntry("Live messages", "Sended (1)", 10);
    }

    @Test
    public void job5_blockAndUnblockAUser() throws Exception {
        Emulator.command(awaitEntry("Live messages", null, 10), "Back");
        choose("Remote users");
        bobDoes("await:Live messages", "cmd:Back", "sel:Remote users");
        Form actions = contactsMenu();
        BluetoothPeer.pick((ChoiceGroup) actions.get(1), "Block contact");
        awaitEntry("Bluetooth users", "bob[BK]", 10);
        awaitBob("alice[Blocking you]", 20, 0);
        int seen = fromBob.size();
        actions = contactsMenu();
        BluetoothPeer.pick((ChoiceGroup) actions.get(1), "Unblock contact");
        awaitEntry("Bluetooth users", "bob[P]", 10);
        awaitBob("alice[P]", 20, seen);
    }

    @Test
    public void job6_presenceToTheUsers() throws Exception {
        List users = awaitEntry("Bluetooth users", "bob[P]", 10);
        int seen = fromBob.size();
        Emulator.command(users, "Status");
        Form presence = Emulator.await(Form.class, "Presence manager");
        ((TextField) presence.get(1)).setString("in a meeting");
        ((ChoiceGroup) presence.get(4)).setSelectedIndex(1, true);
        Emulator.command(presence, "OK");
        // the presence declared to bob ("Busy") and its text go out to him
        awaitEntry("Bluetooth users", "bob[B]", 20);
        awaitBob("A user has changed his presence status:[BLUETOOTH] [alice]", 20, seen);
        awaitBob("alice[P] in a meeting", 20, seen);
    }

    @Test
    public void job7_storedMediaFileToAUser() throws Exception {
        Emulator.command(awaitEntry("Bluetooth users", "bob", 10), "Back");
        Emulator.command(awaitEntry("Bluetooth", "Remote users", 10), "Back");
        MultimediaTest.importFile(MultimediaTest.gallery(), "red.png");
        Emulator.command(UserSteps.awaitEntries("Multimedia", "red.png"), "Back");
        Emulator.select(Emulator.await(MainMenuScreen.class, null), "Bluetooth");
        choose("Remote users");
        int seen = fromBob.size();
        Displayable users = awaitEntry("Bluetooth users", "bob", 10);
        Emulator.command(users, "Mark all");
        Emulator.command(users, "Send other >");
        BluetoothPeer.pick((ChoiceGroup) Emulator.await(Form.class, "Send other").get(1), "Send multimedia");
        Emulator.select(UserSteps.awaitEntries("Multimedia", "red.png"), "red.png");
        awaitBob("A file has been received[BLUETOOTH] [alice]", 30, seen);
    }

    @Test
    public void job8_messageToSeveralUsers() throws Exception {
        // carol shows no presence popups: fewer screen changes at her start (MicroEmulator's event thread once died of
        // a race in CommandManager.updateCommands while an alert and her list came in together)
        carol = startPeer("carol", fromCarol, "choice:0=0,false");
        // carol's exploration at connect finds alice and sends her profile
        awaitEntry("Bluetooth users", "carol[P]", 60);
        int seen = fromBob.size();
        Displayable users = awaitEntry("Bluetooth users", "bob", 10);
        Emulator.command(users, "Mark all");
        Emulator.command(users, "Send other >");
        BluetoothPeer.pick((ChoiceGroup) Emulator.await(Form.class, "Send other").get(1), "Send a simple message");
        Emulator.command(Emulator.await(Form.class, "Message"), "Edit text");
        TextBox text = Emulator.await(TextBox.class, "Text message");
        text.setString("Hello all");
        Emulator.command(text, "OK");
        Form message = Emulator.await(Form.class, "Message");
        ((TextField) message.get(2)).setString("To both");
        Emulator.command(message, "Send");
        awaitBob("A message has been received[BLUETOOTH] [alice]", 30, seen);
        awaitLine(fromCarol, "A message has been received[BLUETOOTH] [alice]", 30, 0);
    }

    @Test
    public void job9_disconnectAsksFirstWhileAPeerIsSending() throws Exception {
        Emulator.command(awaitEntry("Bluetooth users", "bob", 10), "Back");
        List menu = awaitEntry("Bluetooth", "Disconnect", 10);
        BluetoothChat chat = (BluetoothChat) ((ContactFieldItem) menu).contacts;
        // a frame being read (StreamMessageReader) is what sets the flag: a window of milliseconds
        chat.flagged = true;
        Emulator.select(menu, "Disconnect");
        Form question = Emulator.await(Form.class, null);
        assertTrue(((StringItem) question.get(1)).getText().endsWith(App.store.getString((short) 12049)));
        Emulator.command(question, "Cancel");
        // still connected: asked again, OK disconnects
        menu = awaitEntry("Bluetooth", "Disconnect", 10);
        alerts.clear();
        Emulator.select(menu, "Disconnect");
        Emulator.command(Emulator.await(Form.class, null), "OK");
        awaitAlert("Disconnection successfull", 20);
        awaitEntry("Bluetooth", "Connect", 20);
    }

    /** Marks every user of the list 603 and opens the action menu on contacts. */
    private static Form contactsMenu() throws Exception {
        Displayable users = awaitEntry("Bluetooth users", "bob", 10);
        Emulator.command(users, "Mark all");
        Emulator.command(users, "Contacts >");
        return Emulator.await(Form.class, "Contacts");
    }

    /** Chooses an entry of the Bluetooth menu (550), once it shows. */
    private static void choose(String entry) throws Exception {
        Emulator.select(awaitEntry("Bluetooth", entry, 20), entry);
    }

    private static void awaitAlert(String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && !alerts.contains(text); i++) {
            Displayable d = Emulator.current();
            if (d instanceof Alert && !alerts.contains(((Alert) d).getString())) {
                alerts.add(((Alert) d).getString());
            }
            Thread.sleep(50);
        }
        assertTrue(alerts.toString(), alerts.contains(text));
    }

    /** Waits for a list of that title holding an entry that starts with entry (any entry if null); notes the alerts seen. */
    private static List awaitEntry(String title, String entry, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            Displayable d = Emulator.current();
            if (d instanceof Alert && !alerts.contains(((Alert) d).getString())) {
                alerts.add(((Alert) d).getString());
            }
            if (d instanceof List && d.getTitle() != null && d.getTitle().startsWith(title)) {
                for (int k = entry == null ? -1 : 0; k < ((List) d).size(); k++) {
                    if (k < 0 || ((List) d).getString(k).startsWith(entry)) {
                        return (List) d;
                    }
                }
            }
            Thread.sleep(50);
        }
        Displayable d = Emulator.current();
        fail("no '" + entry + "' in '" + title + "', showing " + (d == null ? null : BluetoothPeer.describe(d)) + ", alerts " + alerts);
        return null;
    }

    private static void startBob() throws Exception {
        bob = startPeer("bob", fromBob);
        toBob = new PrintStream(bob.getOutputStream(), true);
    }

    /** Starts a peer in its own JVM, which sets its identifier, explores only every 300 s and connects. */
    private static Process startPeer(String name, final Vector<String> lines, String... notifications) throws Exception {
        final Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), BluetoothPeer.class.getName(), port).redirectErrorStream(true).start();
        new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                    for (String line; (line = in.readLine()) != null;) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        String[] steps = {"sel:Bluetooth", "sel:Connection setting", "await:Connection settings", "text:0=" + name, "cmd:OK",
            "sel:Global setting", "await:Bluetooth settings", "cmd:Exploration", "await:[4/4]", "text:0=300",
            "choice:2=0,true", "cmd:OK", "sel:Connect"};
        awaitLine(lines, "SCREEN " + ImBaseScreen.appTitle, 30, 0);
        PrintStream to = new PrintStream(peer.getOutputStream(), true);
        peerDoes(to, lines, java.util.Arrays.copyOf(steps, 7));
        peerDoes(to, lines, notifications);
        peerDoes(to, lines, java.util.Arrays.copyOfRange(steps, 7, steps.length));
        return peer;
    }

    /** bob does the steps (BluetoothPeer's syntax), one after the other. */
    private static void bobDoes(String... steps) throws Exception {
        peerDoes(toBob, fromBob, steps);
    }

    private static void peerDoes(PrintStream to, Vector<String> from, String... steps) throws Exception {
        for (String step : steps) {
            int done = count(from, "DONE ");
            to.println(step);
            for (int i = 0; i < 400 && count(from, "DONE ") == done; i++) {
                Thread.sleep(50);
            }
            assertEquals(from.toString(), done + 1, count(from, "DONE "));
        }
    }

    private static int count(Vector<String> from, String start) {
        int n = 0;
        for (String line : from.toArray(new String[0])) {
            n += line.startsWith(start) ? 1 : 0;
        }
        return n;
    }

    private static void awaitBob(String part, int seconds) throws Exception {
        awaitBob(part, seconds, 0);
    }

    private static void awaitBob(String part, int seconds, int from) throws Exception {
        awaitLine(fromBob, part, seconds, from);
    }

    /** Waits for a line of a peer's, from line number from on, that contains part. */
    private static void awaitLine(Vector<String> peer, String part, int seconds, int from) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            String[] lines = peer.toArray(new String[0]);
            for (int k = from; k < lines.length; k++) {
                if (lines[k].contains(part)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("the peer did not show '" + part + "': " + peer + "; alice shows " + BluetoothPeer.describe(Emulator.current()) + ", alerts " + alerts);
    }
}
