package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 12: the Gateways view of the Jabber connection settings against the stand-in transport
 * (stubs/gateway/gateway.py, a component of the local Prosody).
 */
public class GatewayTest {

    // Prosody's client and component ports (prosody/prosody.cfg.lua); -D overrides run it against another server.
    static final String C2S = System.getProperty("gateway.test.c2s", "5222");
    static final String COMPONENT = System.getProperty("gateway.test.component", "5347");
    static final String GW = "gateway.localhost";
    static Process gateway;

    @BeforeClass
    public static void startServers() throws Exception {
        if (new ProcessBuilder("prosody/start.sh", "--fresh").inheritIO().start().waitFor() != 0) {
            fail("prosody/start.sh failed");
        }
        gateway = new ProcessBuilder("python3", "stubs/gateway/gateway.py", GW, "gatewaysecret", COMPONENT)
                .redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
        Emulator.start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    /** Discovered after Connect; register, update, a refused registration, add by JID, clear the histories, remove (declined, then done). */
    @Test
    public void registerUpdateRefuseAddRemove() throws Exception {
        connect();
        Form view = openGateways();
        awaitChoice(view, "Available gateways:", GW);
        register(view, "al", "pw");
        awaitAlert("Successfull registering on the gateway [" + GW + "]");

        register(openGateways(), "al2", "pw2");
        awaitAlert("Successfull registering on the gateway [" + GW + "]");

        register(openGateways(), "refused", "pw");
        awaitAlert(App.store.getString((short) 12030) + ": [" + GW + "]");

        // The refusal cleared the app's copy; the gateway, asked by its typed JID, still has al2.
        view = openGateways();
        assertEquals("", UserSteps.text(view, "Identifier:"));
        UserSteps.type(view, "Other:", GW);
        Emulator.command(view, "Add other gateway");
        awaitChoice(view, "", GW);
        awaitText(view, "Identifier:", "al2");
        Emulator.command(view, "Clear gateway item history");
        awaitChoice(view, "");
        // The SOCKS host saved with the settings (see connect) is the proxy history; cleared likewise.
        Emulator.command(view, "File transfer");
        view = Emulator.await(Form.class, "File transfer");
        awaitChoice(view, "", "proxy.localhost");
        Emulator.command(view, "Clear proxy item history");
        awaitChoice(view, "");
        Emulator.command(view, "Gateways");
        view = Emulator.await(Form.class, "Gateways");

        register(view, "al2", "pw2");
        awaitAlert("Successfull registering on the gateway [" + GW + "]");
        view = openGateways();
        int items = view.size();
        XmppPeer.command(view, "Remove gateway");
        UserSteps.answer(App.store.getString((short) 12444), "Cancel"); // declined: the view comes back as it was
        view = Emulator.await(Form.class, "Gateways");
        assertEquals(items, view.size());
        assertEquals("al2", UserSteps.text(view, "Identifier:"));
        XmppPeer.command(view, "Remove gateway");
        UserSteps.confirm(App.store.getString((short) 12444));
        awaitAlert("Successfull unregistering on the gateway [" + GW + "]");
    }

    /**
     * Jabber → Connection setting: alice at localhost (the app asks the server named there for its
     * services), a SOCKS proxy host on the File transfer view → OK → Connect.
     */
    static void connect() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Jabber");
        Emulator.select(jabberMenu(), "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {"alice", "localhost", "secret", "localhost", C2S};
        for (int i = 0; i < values.length; i++) {
            ((TextField) settings.get(i)).setString(values[i]);
        }
        Emulator.command(settings, "File transfer");
        UserSteps.type(Emulator.await(Form.class, "File transfer"), "Host:", "proxy.localhost");
        Emulator.command(Emulator.current(), "OK");
        Emulator.select(jabberMenu(), "Connect");
        Emulator.await(Alert.class, ImBaseScreen.appTitle); // as a user sees it: the login then refreshes the users list
        Emulator.command(Emulator.await(Displayable.class, "Jabber users"), "Back");
    }

    /** Waits for the Jabber menu itself (the roster's title starts the same; shown again by the login's last step, it is left). */
    static List jabberMenu() throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = Emulator.current();
            if (d instanceof List && "Jabber".equals(d.getTitle())) {
                return (List) d;
            }
            if (d instanceof List && d.getTitle() != null && d.getTitle().startsWith("Jabber users") && i % 40 == 39) {
                Emulator.command(d, "Back");
            }
            Thread.sleep(50);
        }
        return Emulator.await(List.class, "Jabber");
    }

    /** From the Jabber menu: Connection setting, its Gateways view (asked again when the page, still being filled, let the first go by). */
    static Form openGateways() throws Exception {
        Emulator.select(jabberMenu(), "Connection setting");
        for (int i = 0; ; i++) {
            Emulator.command(Emulator.await(Form.class, "Connection settings"), "Gateways");
            try {
                return Emulator.await(Form.class, "Gateways");
            } catch (AssertionError stillSettings) {
                if (i == 2 || !String.valueOf(Emulator.current().getTitle()).startsWith("Connection settings")) {
                    throw stillSettings;
                }
            }
        }
    }

    static void register(Form view, String user, String password) throws Exception {
        UserSteps.type(view, "Identifier:", user);
        UserSteps.type(view, "Password:", password);
        Emulator.command(view, "Register/update gateway");
    }

    /** Waits for the alert with this text and dismisses it. */
    static void awaitAlert(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = Emulator.current();
            if (d instanceof Alert && ((Alert) d).getString() != null && ((Alert) d).getString().indexOf(text) >= 0) {
                Emulator.command(d, "OK");
                return;
            }
            Thread.sleep(50);
        }
        Displayable d = Emulator.current();
        fail("no alert '" + text + "', showing '" + d.getTitle() + "'" + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
    }

    /** Waits until the choice with this label holds exactly these entries. */
    static void awaitChoice(Form form, String label, String... entries) throws Exception {
        String want = java.util.Arrays.toString(entries), seen = null;
        for (int i = 0; i < 200; i++) {
            for (int k = 0; k < form.size(); k++) {
                if (form.get(k) instanceof ChoiceGroup && label.equals(String.valueOf(form.get(k).getLabel()).replace("null", ""))) {
                    ChoiceGroup c = (ChoiceGroup) form.get(k);
                    String[] got = new String[c.size()];
                    for (int j = 0; j < got.length; j++) {
                        got[j] = c.getString(j);
                    }
                    if (want.equals(seen = java.util.Arrays.toString(got))) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("choice '" + label + "' shows " + seen + ", expected " + want);
    }

    static void awaitText(Form form, String label, String text) throws Exception {
        for (int i = 0; i < 200 && !text.equals(UserSteps.text(form, label)); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, UserSteps.text(form, label));
    }
}
