package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Starts the real MIDlet in MicroEmulator inside the test JVM, with the JAD's properties, and acts on
 * its screens as a user would: reads the current screen and fires its commands through its listener.
 */
final class Emulator {

    static final String MIDLET = "org.brilania.microapps.imessaging.midlet.IMMlet_En";

    /** A test class that hangs (a screen waiting for the navigation lock for ever) ends its JVM after four minutes. */
    static {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(240_000);
                Runtime.getRuntime().halt(3);
            } catch (InterruptedException e) {
                // not reached: nothing interrupts it
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
    }

    static void start() throws Exception {
        start("src/main/resources/imessaging.jad");
    }

    /** Starts the MIDlet on the device below (record stores in memory), with this JAD's properties. */
    static void start(String jad) {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", Device.class.getName(), MIDLET, "--propertiesjad", jad});
    }

    /**
     * MicroEmulator's own device, with its screens' commands changed under one lock. The MIDP screens may be changed
     * from any thread; the emulator's one command menu is not safe across threads: a screen shown while the app changes
     * the commands of another ended the emulator's event thread (ArrayIndexOutOfBounds in
     * CommandManager.updateCommands) or the app's thread that changed them, and the screen change was lost.
     * MicroEmulator takes it by name: {@code --device unnamed.Emulator$Device}.
     */
    public static final class Device extends J2SEDevice {

        private final UIFactory made = super.getUIFactory();

        private final UIFactory serial = new UIFactory() {

            /**
             * The emulator's event thread, which goes on after an event that failed (a screen painted while the app changes
             * it). A paint asked for while the thread takes the queued one is queued anew: the emulator's put reads that one
             * under one lock and the thread clears it under another (a NullPointerException in the app's thread).
             */
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(Event event) {
                        try {
                            super.put(event);
                        } catch (NullPointerException paintTaken) { // the paint it joins was taken by the thread meanwhile
                            super.put(event);
                        }
                    }

                    protected void post(Event event) {
                        try {
                            super.post(event);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                };
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public CommandUI createCommandUI(Command command) {
                return made.createCommandUI(command);
            }

            public AlertUI createAlertUI(Alert alert) {
                return serialized(made.createAlertUI(alert), AlertUI.class);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return serialized(made.createCanvasUI(canvas), CanvasUI.class);
            }

            public FormUI createFormUI(Form form) {
                return serialized(made.createFormUI(form), FormUI.class);
            }

            public ListUI createListUI(List list) {
                return serialized(made.createListUI(list), ListUI.class);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return serialized(made.createTextBoxUI(textBox), TextBoxUI.class);
            }
        };

        public UIFactory getUIFactory() {
            return serial;
        }

        /** The screen's UI, each of its calls made under one lock. */
        private static <T> T serialized(T ui, Class<T> type) {
            return type.cast(Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                synchronized (Device.class) {
                    try {
                        return method.invoke(ui, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }));
        }
    }

    static Displayable current() {
        MainMidlet midlet = MainMidlet.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to ten seconds for a current screen of the given class whose title contains the text. */
    static <T extends Displayable> T await(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d) && (title == null || (d.getTitle() != null && d.getTitle().indexOf(title) >= 0))) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        Displayable d = current();
        fail("expected " + type.getSimpleName() + " '" + title + "', showing " + d + (d == null ? "" : " '" + d.getTitle() + "'")
                + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
        return null;
    }

    /** Fires the command with this label on the screen, through the screen's own listener. */
    static void command(Displayable screen, String label) throws Exception {
        awaitShown(screen);
        for (Object c : commands(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                listener(screen).commandAction((Command) c, screen);
                return;
            }
        }
        fail("no command '" + label + "' on '" + screen.getTitle() + "'");
    }

    /**
     * Selects an entry of a list by its text and fires the list's select command. A list the app fills meanwhile is read
     * again (the emulator's lists are not safe to read while another thread changes them).
     */
    static void select(List list, String entry) throws Exception {
        awaitShown(list);
        for (int i = 0; i < 40; i++) {
            int at = -1;
            try {
                for (int k = 0; k < list.size() && at < 0; k++) {
                    at = list.getString(k).equals(entry) ? k : -1;
                }
            } catch (RuntimeException filledMeanwhile) {
                at = -1;
            }
            if (at >= 0) {
                list.setSelectedIndex(at, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
            Thread.sleep(50);
        }
        fail("no entry '" + entry + "' in '" + list.getTitle() + "'");
    }

    /**
     * A user acts on the screen shown: waits up to two seconds for it to be the current one (a queued setCurrent),
     * then up to two more for the navigation that shows it to end (its page is still being filled).
     */
    private static void awaitShown(Displayable screen) throws Exception {
        for (int i = 0; i < 40 && current() != screen; i++) {
            Thread.sleep(50);
        }
        java.lang.reflect.Field owner = Navigator.class.getDeclaredField("lockOwner");
        owner.setAccessible(true);
        for (int i = 0; i < 40 && owner.get(MainMidlet.getInstance().registry) != null; i++) {
            Thread.sleep(50);
        }
    }

    private static Vector<?> commands(Displayable screen) throws Exception {
        return (Vector<?>) hidden("getCommands").invoke(screen);
    }

    private static CommandListener listener(Displayable screen) throws Exception {
        return (CommandListener) hidden("getCommandListener").invoke(screen);
    }

    private static Method hidden(String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }
}
