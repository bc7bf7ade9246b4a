package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The XMPP side of the tests: starts the local Prosody, logs the app in through its own screens, and plays
 * a second account over a plain socket (legacy jabber:iq:auth, raw stanzas).
 */
final class XmppPeer implements AutoCloseable {

    private final Socket socket;
    private final OutputStream out;
    private final StringBuffer received = new StringBuffer();
    private int mark;

    /** Starts Prosody (idempotent) and returns once it listens. */
    static void startServer() throws Exception {
        Process p = new ProcessBuilder("prosody/start.sh").inheritIO().start();
        if (p.waitFor() != 0) {
            fail("prosody/start.sh failed");
        }
    }

    /** From the main menu: Jabber; returns the Jabber menu. */
    static List jabberMenu() throws Exception {
        Emulator.select(Emulator.await(List.class, "Wanatalk"), "Jabber");
        return Emulator.await(List.class, "Jabber");
    }

    /** On the Jabber menu: Connection setting (user at localhost, server 127.0.0.1:5222) → OK → Connect. */
    static void connect(List jabber, String user, String password) throws Exception {
        Emulator.select(jabber, "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {user, "localhost", password, "127.0.0.1", "5222"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        Emulator.command(settings, "OK");
        Emulator.await(Alert.class, "Information");
        Emulator.await(List.class, "Jabber");
        Emulator.select(jabber, "Connect");
    }

    /** Waits up to ten seconds for the list's entry at index to read text. */
    static void awaitEntry(List list, int index, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !(list.size() > index && list.getString(index).equals(text)); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, list.size() > index ? list.getString(index) : null);
    }

    /** Logs the user in (password secret, resource peer) and makes it available. */
    XmppPeer(String user) throws Exception {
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
                + "<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user
                + "</username><password>secret</password><resource>peer</resource></query></iq>");
        await("id='auth' type='result'");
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

    public void close() throws Exception {
        socket.close();
    }
}
