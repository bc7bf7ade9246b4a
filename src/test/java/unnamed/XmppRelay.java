package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A TCP relay between the app and Prosody (127.0.0.1:5222): it keeps what the app sent, and can drop the
 * app's connections as a server would.
 */
final class XmppRelay implements AutoCloseable {

    final StringBuffer sent = new StringBuffer();
    final StringBuffer received = new StringBuffer();
    private final ServerSocket server;
    private final Vector<Socket> open = new Vector<Socket>();

    XmppRelay() throws Exception {
        ServerSocket bound = null;
        for (int port = 6222; bound == null; port++) {
            try {
                bound = new ServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
            } catch (java.io.IOException used) {
                // try the next one
            }
        }
        server = bound;
        Thread accept = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket app = server.accept();
                        Socket prosody = new Socket("127.0.0.1", 5222);
                        open.add(app);
                        open.add(prosody);
                        pipe(app.getInputStream(), prosody.getOutputStream(), sent);
                        pipe(prosody.getInputStream(), app.getOutputStream(), received);
                    }
                } catch (Exception closed) {
                    // relay closed
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    private static void pipe(final InputStream in, final OutputStream out, final StringBuffer log) {
        Thread t = new Thread() {
            public void run() {
                byte[] b = new byte[8192];
                try {
                    for (int n; (n = in.read(b)) > 0;) {
                        if (log != null) {
                            log.append(new String(b, 0, n, StandardCharsets.UTF_8));
                        }
                        out.write(b, 0, n);
                        out.flush();
                    }
                } catch (Exception closed) {
                    // either side closed
                }
                try {
                    out.close();
                } catch (Exception ignored) {
                    // already closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Closes every connection the app has open through the relay, as a server that drops it. */
    void drop() throws Exception {
        for (Socket s : new Vector<Socket>(open)) {
            s.close();
        }
        open.clear();
    }

    /** On the Jabber menu: Connection setting (user at localhost, server localhost = 127.0.0.1: the app asks the server host for its services) → OK → Connect. */
    void connect(String user) throws Exception {
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {user, "localhost", "secret", "localhost", "" + server.getLocalPort()};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        XmppPeer.command(settings, "OK");
        Emulator.await(Alert.class, "Information");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connect");
    }

    public void close() throws Exception {
        server.close();
        drop();
    }
}
