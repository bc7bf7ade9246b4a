package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The XMPP side of the tests: starts the local Prosody, logs the app in through its own screens, and plays
 * a second account over a plain socket (legacy jabber:iq:auth, raw stanzas).
 */
final class XmppPeer implements AutoCloseable {

    /** The app's account and the peer's (system properties let parallel runs use other accounts). */
    static final String ALICE = System.getProperty("xmpp.alice", "alice");
    static final String BOB = System.getProperty("xmpp.bob", "bob");

    private final Socket socket;
    private final OutputStream out;
    private final StringBuffer received = new StringBuffer();
    private int mark;
    private static String marked;

    /** Starts Prosody on empty data (a fresh server for each test class) and returns once it listens. */
    static void startServer() throws Exception {
        Process p = new ProcessBuilder("prosody/start.sh", "--fresh").inheritIO().start();
        if (p.waitFor() != 0) {
            fail("prosody/start.sh failed");
        }
    }

    /** From the main menu: Jabber; returns the Jabber menu. */
    static List jabberMenu() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        return Emulator.await(ContactFieldItem.class, "Jabber");
    }

    /** On the Jabber menu: Connection setting (user at localhost, server 127.0.0.1:5222) → OK → Connect. */
    static void connect(String user, String password) throws Exception {
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {user, "localhost", password, "127.0.0.1", "5222"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        command(settings, "OK");
        Emulator.await(Alert.class, "Information");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connect");
    }

    /** Fires the command once the screen has it (a screen gets its commands after it shows). */
    static void command(Displayable screen, String label) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Emulator.command(screen, label);
                return;
            } catch (AssertionError notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Waits for an entry that starts with the text and marks it as the current one; returns the list (the shown one). */
    static List mark(List list, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable now = Emulator.current();
            if (now instanceof List && now.getTitle() != null && now.getTitle().equals(list.getTitle())) {
                list = (List) now; // the screen may have been built anew meanwhile
            }
            for (int k = 0; k < list.size(); k++) {
                if (list.getString(k).startsWith(text)) {
                    list.setSelectedIndex(k, true);
                    marked = list.getString(k);
                    return list;
                }
            }
            Thread.sleep(50);
        }
        StringBuffer entries = new StringBuffer();
        for (int k = 0; k < list.size(); k++) {
            entries.append(" [").append(list.getString(k)).append(']');
        }
        fail("no entry '" + text + "...' in '" + list.getTitle() + "':" + entries + ", showing " + Emulator.current());
        return null;
    }

    /**
     * Jabber users: marks the entry and fires the command until its form shows (a presence change may rebuild the list
     * under it; when the rebuilt list has lost the mark, the app says so, and that is answered as a user would).
     */
    static Form markAndOpen(String entry, String command, String form) throws Exception {
        for (int i = 0; ; i++) {
            command(mark(Emulator.await(List.class, "Jabber users"), entry), command);
            try {
                return Emulator.await(Form.class, form);
            } catch (AssertionError listRebuilt) {
                if (i == 5) {
                    throw listRebuilt;
                }
                Displayable shown = Emulator.current();
                if (shown instanceof Alert && ((Alert) shown).getString().endsWith(" is invalid")) {
                    Emulator.command(shown, "OK"); // none marked
                }
            }
        }
    }

    /** Waits for an entry that starts with the text and selects it. */
    static void selectStarting(List list, String text) throws Exception {
        for (int i = 0; ; i++) {
            list = mark(list, text);
            try {
                Emulator.select(list, marked);
                return;
            } catch (IndexOutOfBoundsException | AssertionError rebuilt) {
                if (i == 20) {
                    throw rebuilt; // the app refills the list while roster pushes and presences come in
                }
            }
        }
    }

    /** Chooses the entry of the form's choice group that holds it, as a user would (the form is told). */
    static void choose(Form form, String entry) throws Exception {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int k = 0; k < group.size(); k++) {
                    if (group.getString(k).equals(entry)) {
                        group.setSelectedIndex(k, true);
                        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
                        fire.setAccessible(true);
                        fire.invoke(form, group);
                        return;
                    }
                }
            }
        }
        fail("no choice '" + entry + "' on '" + form.getTitle() + "'");
    }

    /** Waits up to ten seconds for the list's entry at index to read text. */
    static void awaitEntry(List list, int index, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !(list.size() > index && list.getString(index).equals(text)); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, list.size() > index ? list.getString(index) : null);
    }

    /** The server's answer to the login. */
    final String auth;

    /** Logs the user in (password secret, resource peer) and makes it available. */
    XmppPeer(String user) throws Exception {
        this(user, "secret");
    }

    XmppPeer(String user, String password) throws Exception {
        this(user, password, false);
    }

    /** With register, the account is first made on the server (in-band registration), as a user not known to alice. */
    XmppPeer(String user, String password, boolean register) throws Exception {
        socket = new Socket("127.0.0.1", 5222);
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                byte[] b = new byte[8192];
                try {
                    for (int n; (n = in.read(b)) > 0;) {
                        received.append(new String(b, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (Exception closed) {
                    // socket closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                + (register ? "<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user + "</username><password>"
                + password + "</password></query></iq>" : "")
                + "<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user
                + "</username><password>" + password + "</password><resource>peer</resource></query></iq>");
        String got = await("id='auth'");
        auth = got.substring(got.lastIndexOf("<iq")) + await(">");
        send("<presence/>");
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits up to 20 s for the text in what arrived since the last match; returns what arrived up to its end. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            int at = received.indexOf(text, mark);
            if (at >= 0) {
                String got = received.substring(mark, at + text.length());
                mark = at + text.length();
                return got;
            }
            Thread.sleep(50);
        }
        fail("peer did not receive '" + text + "'; got: " + received.substring(mark));
        return null;
    }

    /** Waits up to ms for the text in what arrived since the last match, without failing. */
    boolean saw(String text, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50 && received.indexOf(text, mark) < 0; i++) {
            Thread.sleep(50);
        }
        return received.indexOf(text, mark) >= 0;
    }

    public void close() throws Exception {
        socket.close();
    }
}
