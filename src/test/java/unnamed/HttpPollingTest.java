package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jabber over HTTP polling (XEP-0025) through the stand-in gateway stubs/http-polling/xep0025.py, which relays
 * each poll to the local Prosody.
 */
public class HttpPollingTest {

    private static Process gateway;
    private static int port;

    @BeforeClass
    public static void startServers() throws Exception {
        XmppPeer.startServer();
        // alice and bob are contacts of each other (bob then sees when alice is available).
        try (XmppPeer alice = new XmppPeer("alice"); XmppPeer bob = new XmppPeer("bob")) {
            removeBob(alice);
            alice.send("<presence to='bob@localhost' type='subscribe'/>");
            bob.await("type='subscribe'");
            bob.send("<presence to='alice@localhost' type='subscribed'/><presence to='alice@localhost' type='subscribe'/>");
            alice.await("type='subscribe'");
            alice.send("<presence to='bob@localhost' type='subscribed'/>");
            bob.await("from='alice@localhost/peer'");
        }
        for (port = 8025; port < 9999; port++) {
            try (ServerSocket probe = new ServerSocket(port)) {
                break;
            } catch (Exception inUse) {
                // next
            }
        }
        new File("target").mkdirs();
        gateway = new ProcessBuilder("python3", "stubs/http-polling/xep0025.py", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/xep0025.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        Emulator.start();
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        if (gateway != null) {
            gateway.destroy();
        }
        try (XmppPeer alice = new XmppPeer("alice")) {
            removeBob(alice);
        }
    }

    private static void removeBob(XmppPeer alice) throws Exception {
        alice.send("<iq type='set' id='rm'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' subscription='remove'/></query></iq>");
        alice.await("id='rm'");
    }

    @Test
    public void pollingSessionLogsInReceivesFromBobAndLogsOut() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        Emulator.select(Emulator.await(List.class, "Jabber"), "Connection setting");
        Form main = Emulator.await(Form.class, "Connection settings");
        String[] values = {"alice", "localhost", "secret", "127.0.0.1", "5222"};
        for (int i = 0; i < values.length; i++) {
            UserSteps.type(main, main.get(i).getLabel(), values[i]);
        }
        check(main, "GoogleTalk account(*)", true);
        Emulator.command(main, "HTTP Polling");
        Form polling = Emulator.await(Form.class, "HTTP polling");
        check(polling, "Use HTTP polling (*)", true);
        UserSteps.type(polling, "Host:", "127.0.0.1");
        UserSteps.type(polling, "Port", Integer.toString(port));
        UserSteps.type(polling, "Url:", "poll");
        UserSteps.type(polling, "Polling delay (secs):", "1");
        Emulator.command(polling, "OK");
        // Polling together with a Google account is refused (12057).
        Alert refused = Emulator.await(Alert.class, null);
        assertTrue(refused.getString(), refused.getString().contains("HTTP polling can't be used with a Googletalk account"));
        Emulator.command(refused, "OK");
        Emulator.command(Emulator.await(Form.class, "HTTP polling"), "Main");
        check(Emulator.await(Form.class, "Connection settings"), "GoogleTalk account(*)", false);
        Emulator.command(main, "OK");
        Emulator.command(jabberMenu(), "Back");

        // The session type is chosen when the Jabber account is built: at the next start of the application.
        relaunch();
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        Emulator.select(jabberMenu(), "Connect");
        Alert connected = Emulator.await(Alert.class, ImBaseScreen.appTitle);
        assertTrue(connected.getString(), connected.getString().contains("Connection successfull"));

        try (XmppPeer bob = new XmppPeer("bob")) {
            bob.await("<show>chat</show>"); // alice is available: her presence went out with a poll
            bob.send("<message to='alice@localhost' type='chat'><body>hi alice, bob here</body></message>");
            // The contact list marks bob with the message received.
            awaitContact("bob@localhost", "* (1/1)");
            // alice answers in the conversation: the chat goes out with a poll, and bob's reply comes back in one.
            Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(jabberMenu(), "Live messages");
            Emulator.select(Emulator.await(List.class, "Live messages"), "Conversations (1)");
            List conversations = Emulator.await(List.class, "Live conversations");
            Emulator.select(conversations, conversations.getString(0));
            Form chat = Emulator.await(Form.class, "bob@localhost");
            ((javax.microedition.lcdui.TextField) chat.get(0)).setString("hi bob");
            Emulator.command(chat, "Send");
            bob.await("hi bob</body>");
            bob.send("<message to='alice@localhost' type='chat'><body>fine, thanks</body></message>");
            for (int i = 0; i < 400 && !chatText(chat).contains("> fine, thanks"); i++) {
                Thread.sleep(50);
            }
            assertTrue(chatText(chat), chatText(chat).contains("> fine, thanks"));
            for (int i = 0; i < 100 && !(Emulator.current() instanceof List && "Jabber".equals(Emulator.current().getTitle())); i++) {
                if (!(Emulator.current() instanceof Alert)) {
                    XmppPeer.command(Emulator.current(), "Back");
                }
                Thread.sleep(100);
            }
            Emulator.select(jabberMenu(), "Disconnect");
        }
        // The logout's poll carried the end of the stream, and the server closed it.
        awaitClosedSessions(1);
    }

    private static String chatText(Form chat) {
        return String.valueOf(((javax.microedition.lcdui.StringItem) chat.get(1)).getText());
    }

    private static void awaitClosedSessions(int count) throws Exception {
        for (int i = 0; i < 200 && log().split("the server closed session").length <= count; i++) {
            Thread.sleep(50);
        }
        assertTrue(log(), log().split("the server closed session").length > count);
    }

    /** The Jabber menu (other screens' titles start with "Jabber" too). */
    private static List jabberMenu() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List list = Emulator.await(List.class, "Jabber");
            if (list.getTitle().equals("Jabber")) {
                return list;
            }
            Thread.sleep(50);
        }
        fail("no Jabber menu");
        return null;
    }

    private static String log() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File("target/xep0025.log").toPath()), "UTF-8");
    }

    private static void check(Form form, String entry, boolean on) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup) form.get(i);
                for (int k = 0; k < choice.size(); k++) {
                    if (choice.getString(k).equals(entry)) {
                        choice.setSelectedIndex(k, on);
                        return;
                    }
                }
            }
        }
        fail("no choice '" + entry + "' on '" + form.getTitle() + "'");
    }

    /** Waits for the contact list to show the contact's entry with this ending; alerts may come and go meanwhile. */
    private static void awaitContact(String jid, String ending) throws InterruptedException {
        String seen = null;
        for (int i = 0; i < 400; i++) {
            javax.microedition.lcdui.Displayable d = Emulator.current();
            if (d instanceof List && d.getTitle().startsWith("Jabber users")) {
                seen = java.util.Arrays.toString(UserSteps.entries((List) d));
                for (String entry : UserSteps.entries((List) d)) {
                    if (entry.startsWith(jid) && entry.endsWith(ending)) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no '" + jid + "...'" + ending + "' in the contact list " + seen);
    }

    /** Exit from the main menu, then the emulator starts the MIDlet again (its record stores stay). */
    private static void relaunch() throws Exception {
        MainMidlet old = MainMidlet.getInstance();
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Exit");
        for (int i = 0; i < 200; i++) {
            try {
                Display.getDisplay(old).getCurrent();
                Thread.sleep(50);
            } catch (RuntimeException destroyed) {
                break;
            }
        }
        // A device starts the application in a new VM; here the one static list of open sessions is emptied
        // as a new VM would have it (the sessions of the last run were closed by Exit).
        AppScreens.pluginList.removeAllElements();
        Method common = org.microemu.app.Common.class.getDeclaredMethod("getInstance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.invoke(null)).initMIDlet(true);
        for (int i = 0; i < 200 && MainMidlet.getInstance() == old; i++) {
            Thread.sleep(50);
        }
    }
}
