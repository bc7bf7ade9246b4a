package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4, job 2: a progress screen's command stops the running task. A picture is offered to bob over
 * Jabber (in-band); bob never answers, and the command on the waiting progress screen cancels the transfer.
 */
public class TransferProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        MultimediaTest.startWithCard();
    }

    @Test
    public void theProgressScreenStopsAWaitingTransfer() throws Exception {
        MultimediaTest.importFile(MultimediaTest.gallery(), "red.png");
        Emulator.command(UserSteps.awaitEntries("Multimedia", "red.png"), "Back");
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            Emulator.select(XmppPeer.jabberMenu(), "Connection setting");
            Form settings = Emulator.await(Form.class, "Connection settings");
            String[] values = {XmppPeer.ALICE, "localhost", "secret", "127.0.0.1", "5222"};
            for (int i = 0; i < values.length; i++) {
                ((TextField) settings.get(i)).setString(values[i]);
            }
            Emulator.command(settings, "File transfer");
            Form transfer = Emulator.await(Form.class, "File transfer");
            XmppPeer.choose(transfer, "D'ont use  SOCKS proxy");
            XmppPeer.command(transfer, "OK");
            Emulator.await(Alert.class, "Information");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Connect");
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
            List users = XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
            bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribed'/><presence/>");
            for (int i = 0; ; i++) {
                users = Emulator.await(List.class, "Jabber users");
                Emulator.command(users, "Mark all");
                XmppPeer.command(users, "Send other >");
                Form send;
                try {
                    send = Emulator.await(Form.class, "Send other");
                } catch (AssertionError listRebuilt) { // a presence change rebuilt the list under the command
                    if (i == 20) {
                        throw listRebuilt;
                    }
                    continue;
                }
                XmppPeer.choose(send, "Send multimedia");
                Displayable next = FormFill.next(send);
                while (next instanceof Alert) {
                    if (((Alert) next).getString().startsWith("Remote users are not connected")) {
                        Emulator.command(next, "OK"); // bob's presence is not in yet
                    }
                    next = FormFill.next(next); // a presence popup goes by itself
                }
                if (next != send || i == 20) {
                    break;
                }
                // back on the form: the warning, or a presence popup that came over it within a moment, went by; again
                Emulator.command(send, "Back");
                Thread.sleep(500);
            }
            Emulator.select(UserSteps.awaitEntries("Multimedia", "red.png"), "red.png");

            Form progress = await(Form.class, "Requesting file sent to the remote user");
            bob.await("red.png");
            // the busy task's command (labelled Retry): the offer is cancelled ("File transfer has been canceled", a
            // popup that a presence popup may replace) and the users show again; unanswered, the screen would stay
            XmppPeer.command(progress, "Retry");
            Emulator.await(List.class, "Jabber users");
        }
    }

    /** Waits for a popup or a progress screen whose text starts so. */
    private static <T extends Displayable> T await(Class<T> type, String text) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable d = Emulator.current();
            String shown = d instanceof Alert ? ((Alert) d).getString()
                    : d instanceof Form && ((Form) d).size() > 1 && ((Form) d).get(1) instanceof StringItem ? ((StringItem) ((Form) d).get(1)).getText() : null;
            if (type.isInstance(d) && shown != null && shown.startsWith(text)) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        fail("no '" + text + "', showing '" + Emulator.current().getTitle() + "'");
        return null;
    }
}
