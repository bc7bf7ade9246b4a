package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GatewayTest {
    static final String C2S = "15222", COMP = "15347";

    @BeforeClass
    public static void startServers() throws Exception {
        new ProcessBuilder("python3", "stubs/gateway/gateway.py", "gateway.localhost", "gatewaysecret", COMP).inheritIO().start();
        Emulator.start();
    }

    static void dump() {
        Displayable d = Emulator.current();
        System.out.println("SCREEN " + d + " '" + d.getTitle() + "'");
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                String v = it instanceof TextField ? ((TextField) it).getString() : it instanceof StringItem ? ((StringItem) it).getText() : "";
                if (it instanceof ChoiceGroup) { ChoiceGroup c = (ChoiceGroup) it; for (int j = 0; j < c.size(); j++) v += "[" + c.getString(j) + (c.isSelected(j) ? "*" : "") + "]"; }
                System.out.println("  " + i + " " + it.getClass().getSimpleName() + " " + it.getLabel() + " = " + v);
            }
        }
        if (d instanceof List) { List l = (List) d; for (int j = 0; j < l.size(); j++) System.out.println("  - " + l.getString(j)); }
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands"); m.setAccessible(true);
            for (Object c : (java.util.Vector<?>) m.invoke(d)) System.out.println("  cmd " + ((Command) c).getLabel());
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Test
    public void gateways() throws Exception {
        List menu = Emulator.await(List.class, "Wanatalk");
        Emulator.select(menu, "Jabber");
        List jabber = Emulator.await(List.class, "Jabber");
        Emulator.select(jabber, "Connection setting");
        Form settings = Emulator.await(Form.class, "Connection settings");
        String[] values = {"alice", "localhost", "secret", "127.0.0.1", C2S};
        for (int i = 0; i < values.length; i++) ((TextField) settings.get(i)).setString(values[i]);
        Emulator.command(settings, "OK");
        Emulator.await(List.class, "Jabber");
        Emulator.select(jabber, "Connect");
        Thread.sleep(5000);
        dump();
        Displayable d = Emulator.current();
        if (d instanceof Alert) { Thread.sleep(4000); dump(); }
        jabber = Emulator.await(List.class, "Jabber");
        Emulator.select(jabber, "Connection setting");
        Thread.sleep(1000);
        dump();
        Emulator.command(Emulator.current(), "Gateways");
        Thread.sleep(1000);
        dump();
    }
}
