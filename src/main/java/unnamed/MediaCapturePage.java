package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Screen 543, the media page that ChatController.newRecord creates and updateRecord fills: it
 * captures a new photo, audio or video record, or plays a stored audio or video record. recordId
 * holds one of the kinds below, label the record store a new record is saved to, and listener,
 * when set, receives this page instead of the store once a new record is kept. While shown, the
 * page is MainMidlet.background, so pauseApp and startApp pause and resume its player.
 * Where the device gives no capture player, the page shows "!!RECORDING UNAVAILABLE!!" (11015)
 * and offers nothing to record.
 */
public final class MediaCapturePage extends RecordRowItem {
  public static int PLAY_AUDIO = 0;
  public static int CAPTURE_PHOTO = 1;
  public static int CAPTURE_AUDIO = 2;
  public static int CAPTURE_VIDEO = 3;
  public static int PLAY_VIDEO = 4;

  public int recordId;
  public String label;
  /**
   * Told through onNavigate once a new record is kept. It hides FormPage.listener, which stays
   * the page's own command listener.
   */
  public UiEventListener listener;

  private Player player;
  private ByteArrayInputStream mediaStream;
  private StringItem status;

  public MediaCapturePage(short id) {
    super(id, (short) 11000);
  }

  /**
   * New records go to the store named by label.
   */
  public final void initModel(BackgroundTask2 task, EditableForm form) {
    super.initModel(task, form);
    storeName = label;
    status = new StringItem(null, null);
    form.append(searchField);
    form.append(status);
    addCommand2(MainMidlet.getInstance().session.getBackCommand(), true);
    show(false);
    this.scrollable = false;
  }

  /**
   * Opens the capture player for the capture kinds and the record's player for the play kinds.
   * A capture player that cannot be had leaves the page on the unavailable text.
   */
  public final void saveItem(BackgroundTask2 task, Object record) throws Exception {
    super.saveItem(task, record);
    closePlayer();
    MainMidlet.getInstance().background = this;
    if (recordId == PLAY_AUDIO || recordId == PLAY_VIDEO) {
      ScheduleEntry entry = (ScheduleEntry) this.item;
      status.setText(entry.title);
      try {
        mediaStream = new ByteArrayInputStream(entry.payload);
        player = Manager.createPlayer(mediaStream, entry.place);
        if (player == null) {
          throw new MediaException(App.store.getString((short) 3011) + entry.place);
        }
        player.realize();
        player.start();
      } catch (Exception e) {
        // Shown on the page: this runs inside the navigation, whose lock an error alert would wait for.
        closePlayer();
        status.setText(App.store.getString((short) 1067) + ":" + e.getMessage());
      }
    } else {
      String locator = "capture://video";
      if (recordId == CAPTURE_AUDIO) {
        locator = "capture://audio";
      }
      try {
        player = Manager.createPlayer(locator);
        if (player != null) {
          player.realize();
          player.start();
        }
      } catch (Exception e) {
        closePlayer();
      }
      if (player == null) {
        // Nothing can be recorded, so Save is not offered.
        status.setText(App.store.getString((short) 11015));
        setTertiaryField(false, true);
      } else {
        status.setText(App.store.getString((short) 11008));
      }
    }
  }

  /**
   * Back closes the player and returns false, so RecordTask goes back as usual. Save hands the
   * page to listener when one is set.
   */
  public final boolean handleScreenCommand(ActionCommand cmd, Displayable displayable) {
    boolean handled = false;
    if (cmd == MainMidlet.getInstance().session.getBackCommand()) {
      closePlayer();
      if (MainMidlet.getInstance().background == this) {
        MainMidlet.getInstance().background = null;
      }
    } else if (cmd == MainMidlet.getInstance().session.getSaveCommand() && listener != null) {
      listener.onNavigate(this);
      handled = true;
    }
    return handled;
  }

  public final void pause() {
    try {
      if (player != null) {
        player.stop();
      }
    } catch (MediaException e) {
    }
  }

  public final void resume() {
    try {
      if (player != null) {
        player.start();
      }
    } catch (MediaException e) {
    }
  }

  private void closePlayer() {
    if (player != null) {
      player.close();
      player = null;
    }
    if (mediaStream != null) {
      try {
        mediaStream.close();
      } catch (Exception e) {
      }
      mediaStream = null;
    }
  }

  public final void release() {
    closePlayer();
    if (MainMidlet.getInstance().background == this) {
      MainMidlet.getInstance().background = null;
    }
    status = null;
    listener = null;
    label = null;
    super.release();
  }
}
