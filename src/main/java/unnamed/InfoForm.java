/*
 * Message screen showing an icon and a text, whose commands go either to a caller-supplied
 * listener or to an ActionListener. buildForm builds the form once. show finds the screen, fills
 * it through setAction or setDetails and navigates to it, and update later copies the message into
 * the text item and picks which listener handles commands. With setDetails, the built-in listener
 * reports confirm as true and any other command as false, together with the stored kind and
 * context.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class InfoForm
        extends FormScreen {
    private ActionListener listener;
    private Object context;
    private String message;
    private DefaultListener customAction;
    private DefaultListener defaultAction;
    private int kind;

    private StringItem textItem;

    public InfoForm() {
        this((short) 12, (short) -1);
    }

    public InfoForm(short id, short iconId) {
        super(id);
        buildForm(iconId);
    }

    public final void buildForm(short iconId) {

        // Built once per buildForm; it reads listener, kind and context at command time through
        // the static accessors, so later setDetails calls change what it reports.
        defaultAction = new DefaultListener() {

            private final InfoForm screen;

            {
                screen = InfoForm.this;
            }

            public final void onAppCommand(Command2 command, Displayable displayable) {

                if (command == AppContext.current().commands.getConfirmCommand()) {
                    getListener(screen).handleEvent(true, getStyle(screen), getContext(screen));
                } else {
                    getListener(screen).handleEvent(false, getStyle(screen), getContext(screen));
                }
            }

        };
        FilteredForm form = super.newForm((String) null);

        textItem = new StringItem(null, null);
        ImageItem icon = new ImageItem(null, null, 3, null);

        if (iconId == -1) {
            icon.setImage(ImageLoader.getImage((short) 1053));
        } else {
            icon.setImage(ImageLoader.getImage(iconId));
        }

        form.append(icon);
        ((Form) form).append(textItem);
        // Both commands start disabled, and back and forward navigation are turned off before the
        // form is first shown.
        setCommandEnabled(AppContext.current().commands.getConfirmCommand(), false);
        setCommandEnabled(AppContext.current().commands.getCancelCommand(), false);
        super.baseForm = form;
        super.show(false);
        super.previousAllowed = false;
        nextAllowed = false;
    }

    public final void update(Task2 task2) throws Exception {

        super.getDisplayedForm().setTitle(null);
        textItem.setText(message);
        // A custom listener set by setAction wins; otherwise the built-in one routes to the
        // ActionListener from setDetails, which must then be non-null.
        if (customAction != null) {
            commandListener = customAction;
        } else {
            commandListener = defaultAction;
        }
        super.show(false);
    }

    public final void setAction(String message, DefaultListener listener) {

        // Clears the ActionListener and context so nothing from an earlier setDetails call carries
        // over to this message.
        this.listener = null;
        context = null;
        this.message = message;
        customAction = listener;
        this.listener = null;
        menuEnabled = true;
    }

    public final void setDetails(String message, ActionListener listener, int kind, Object arg) {

        this.listener = null;
        context = null;
        this.message = message;
        this.listener = listener;
        this.kind = kind;
        context = arg;
        // Dropping customAction makes the next update install the built-in listener.
        customAction = null;
        menuEnabled = true;
    }

    public void dispose() {

        listener = null;
        context = null;
        defaultAction = null;
        context = null;
        textItem = null;
        message = null;
        customAction = null;
        super.dispose();
    }

    public static void show(short previousId, short nextId, String message, DefaultListener listener, ActionListener confirmHandler, int mode, Object context) {
        // The screen registered under previousId must be an InfoForm, or the cast fails.
        InfoForm form = (InfoForm) NavigationController.findScreen(previousId);

        if (listener != null) {
            form.setAction(message, listener);
        } else {
            form.setDetails(message, confirmHandler, mode, context);
        }

        AppContext.current().navigation.goTo(nextId, (short) 12);
    }

    public static int getStyle(InfoForm form) {
        return form.kind;
    }

    public static Object getContext(InfoForm form) {
        return form.context;
    }

    public static ActionListener getListener(InfoForm form) {
        return form.listener;
    }
}
