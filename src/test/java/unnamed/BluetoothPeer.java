package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The second Bluetooth instance ("bob"), run by BluetoothTest in its own JVM: starts the MIDlet on
 * the emulated stack of the test's RMI registry (port in args[0]) and does, as a user, what each line
 * of its stdin says ("sel:entry", "cmd:label", "text:item=value", "choice:item=index,bool",
 * "await:title"). It prints each screen it sees ("SCREEN title | entries or alert text").
 */
public final class BluetoothPeer {

    public static void main(String[] args) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", args[0]);
        Emulator.start();
        Emulator.await(List.class, null);
        new Thread() {
            public void run() {
                String last = null;
                while (true) {
                    String shown = describe(Emulator.current());
                    if (!shown.equals(last)) {
                        System.out.println(last = shown);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] step = line.split(":", 2);
            Displayable d = Emulator.current();
            if (step[0].equals("sel")) {
                // waits for a list that holds the entry (screens change asynchronously)
                for (int i = 0; i < 200 && !describe(Emulator.current()).contains("| " + step[1] + " |"); i++) {
                    Thread.sleep(50);
                }
                Emulator.select((List) Emulator.current(), step[1]);
            } else if (step[0].equals("cmd")) {
                Emulator.command(d, step[1]);
            } else if (step[0].equals("text")) {
                String[] v = step[1].split("=", 2);
                ((TextField) ((Form) d).get(Integer.parseInt(v[0]))).setString(v[1]);
            } else if (step[0].equals("choice")) {
                String[] v = step[1].split("[=,]");
                ((ChoiceGroup) ((Form) d).get(Integer.parseInt(v[0]))).setSelectedIndex(Integer.parseInt(v[1]), Boolean.parseBoolean(v[2]));
            } else if (step[0].equals("await")) {
                Emulator.await(Displayable.class, step[1]);
            }
            System.out.println("DONE " + line);
        }
        System.exit(0);
    }

    /** Chooses the entry of a choice as a user does: the form's listener is told. */
    static void pick(ChoiceGroup choice, String entry) {
        for (int i = 0; i < choice.size(); i++) {
            if (choice.getString(i).equals(entry)) {
                choice.setSelectedIndex(i, true);
                choice.notifyStateChanged();
                return;
            }
        }
        throw new AssertionError("no '" + entry + "' in " + choice.getLabel());
    }

    static String describe(Displayable d) {
        StringBuffer b = new StringBuffer("SCREEN ").append(d == null ? null : d.getTitle()).append(" |");
        if (d instanceof Alert) {
            b.append(' ').append(((Alert) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append(' ').append(((List) d).getString(i)).append(" |");
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                b.append(' ').append(item.getLabel()).append('=').append(item instanceof TextField ? ((TextField) item).getString()
                        : item instanceof StringItem ? ((StringItem) item).getText() : "");
                for (int k = 0; item instanceof ChoiceGroup && k < ((ChoiceGroup) item).size(); k++) {
                    b.append(k == 0 ? "{" : "/").append(((ChoiceGroup) item).getString(k)).append(k + 1 < ((ChoiceGroup) item).size() ? "" : "}");
                }
                b.append(" |");
            }
        }
        return b.toString().replace('\n', ' ');
    }
}
