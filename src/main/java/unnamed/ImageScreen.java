package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Shows an ImageEntry centered under the header, with Save, Finish and Close commands.
 */
public final class ImageScreen extends RecordRowItem {
    private ImageItem image;

    public ImageScreen(short keepPreviousHeader) {
        super(keepPreviousHeader, (short) 3016);
        this.displayMode = RecordRowItem.DISPLAY_DEFAULT;
    }

    /**
     * Returns true only for a handled Save or Finish; Close closes the image and returns false.
     * Save is ignored unless isEnabled((short) 4).
     */
    public boolean handleScreenCommand(AppCommand command, Displayable displayable) {
        boolean result = false;
        if (command == App.getInstance().session.getSaveCommand()) {
            if (isEnabled((short) 4)) {
                result = true;
                navigate(BaseScreen.SAVE_MODE, true, null, (short) 9, ((BaseScreen) this).screenId);
            }
        } else if (command == App.getInstance().session.getFinishCommand()) {
            super.finish();
            result = true;
        } else if (command == App.getInstance().session.getCloseCommand()) {
            App.getInstance().closeImage((ImageEntry) this.source);
        }
        return result;
    }

    public void release() {
        this.image = null;
        super.release();
    }

    public void buildView(Navigator controller, AppScreenContainer view) {
        super.buildView(controller, view);

        this.image = new ImageItem(null, null, Item.LAYOUT_CENTER, null);
        ((Form) view).append(this.header);
        ((Form) view).append(this.image);
        // Finish is offered only when a finish handler is set.
        if (App.getInstance().finishHandler != null) {
            show(App.getInstance().session.getFinishCommand(),
                    true);
        }
        show(App.getInstance().session.getCloseCommand(),
                true);
        show(false);
        ((BaseScreen) this).persistent = false;
    }

    // this comes from RecordRowItem
    public void loadObject(Navigator controller, Object object) throws Exception {
        super.loadObject(controller, object);

        // The loaded object must be an ImageEntry.
        ImageEntry entry = (ImageEntry) this.source;

        Icons.load(entry.data, entry.contentType, this.image, ((BaseScreen) this).screenId, controller, true);
    }
}
