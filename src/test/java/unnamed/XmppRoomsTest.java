package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppRoomsTest {

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    static void dump(String what) {
        Displayable d = Emulator.current();
        System.err.println("DUMP " + what + ": " + d + " '" + (d == null ? null : d.getTitle()) + "'");
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) System.err.println("   - " + ((List) d).getString(i));
        }
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                System.err.println("   * " + it.getClass().getSimpleName() + " " + it.getLabel()
                        + (it instanceof ChoiceGroup ? " " + java.util.Arrays.toString(choices((ChoiceGroup) it)) : "")
                        + (it instanceof StringItem ? " " + ((StringItem) it).getText() : "")
                        + (it instanceof TextField ? " =" + ((TextField) it).getString() : ""));
            }
        }
        if (d instanceof Alert) System.err.println("   ! " + ((Alert) d).getString());
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (java.util.Vector<?>) m.invoke(d)) System.err.println("   cmd " + ((Command) c).getLabel());
        } catch (Exception e) { }
    }

    static String[] choices(ChoiceGroup g) { String[] r = new String[g.size()]; for (int i = 0; i < r.length; i++) r[i] = g.getString(i); return r; }

    @Test
    public void explore() throws Exception {
        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB); XmppRelay relay = new XmppRelay()) {
            XmppPeer.jabberMenu();
            dump("jabber");
            relay.connect(XmppPeer.ALICE);
            Emulator.await(Alert.class, "Wanatalk");
            dump("after connect");
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            List jabber = Emulator.await(ContactFieldItem.class, "Jabber");
            XmppPeer.awaitEntry(jabber, 0, "Disconnect");
            dump("jabber2");
            Emulator.select(jabber, "Live messages");
            List live = Emulator.await(List.class, "Live messages");
            Thread.sleep(500);
            dump("live");
            XmppPeer.selectStarting(live, "Chatrooms");
            Thread.sleep(1000);
            dump("chatrooms");
            XmppPeer.command(Emulator.current(), "Enter a chatroom");
            Thread.sleep(1000);
            dump("enter");
            Form manager = (Form) Emulator.current();
            FormFill.type(manager, "Chatroom Name:", "room6b");
            FormFill.type(manager, "Nickname:", "al");
            XmppPeer.command(manager, "Create temporary chatroom");
            Thread.sleep(3000);
            dump("entered");
            System.err.println("SENT " + relay.sent.substring(relay.sent.indexOf("info_proxy_service")+100));
            System.err.println("RECV " + relay.received.substring(relay.received.indexOf("info_proxy_service")+100));
        }
    }
}
