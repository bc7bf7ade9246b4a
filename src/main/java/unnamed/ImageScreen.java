package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Shows a ScheduleEntry image centered under the header, with Save, Finish and Close commands.
 */
public final class ImageScreen extends RecordRowItem {
    private ImageItem image;

    public ImageScreen(short keepPreviousHeader) {
        super(keepPreviousHeader, (short) 3016);
        this.mediaType = RecordRowItem.TYPE_ALL;
    }

    /**
     * Returns true only for a handled Save or Finish; Close hands the image to MainMidlet as the
     * held resource and returns false. Save is ignored unless saveState((short) 4).
     */
    public boolean handleScreenCommand(ActionCommand command, Displayable displayable) {
        boolean result = false;
        if (command == App.getInstance().session.getSaveCommand()) {
            if (saveState((short) 4)) {
                result = true;
                navigate(FormPage.MODE_NORMAL, true, null, (short) 9, this.id);
            }
        } else if (command == App.getInstance().session.getFinishCommand()) {
            super.launchPicker();
            result = true;
        } else if (command == App.getInstance().session.getCloseCommand()) {
            App.getInstance().setResourceHolder((ScheduleEntry) this.item);
        }
        return result;
    }

    public void release() {
        this.image = null;
        super.release();
    }

    public void initModel(BackgroundTask2 controller, EditableForm view) {
        super.initModel(controller, view);

        this.image = new ImageItem(null, null, Item.LAYOUT_CENTER, null);
        view.append(this.searchField);
        view.append(this.image);
        // Finish is offered only when a controller exists, since it opens the file picker.
        if (App.getInstance().controller != null) {
            addCommand2(App.getInstance().session.getFinishCommand(),
                    true);
        }
        addCommand2(App.getInstance().session.getCloseCommand(),
                true);
        show(false);
        this.scrollable = false;
    }

    // this comes from RecordRowItem
    public void saveItem(BackgroundTask2 controller, Object object) throws Exception {
        super.saveItem(controller, object);

        // The loaded object must be a ScheduleEntry.
        ScheduleEntry entry = (ScheduleEntry) this.item;

        ImageLoader.setImageItem(entry.payload, entry.place, this.image, this.id, controller, true);
    }
}
