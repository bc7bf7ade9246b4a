package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the record's media bytes on a background thread (run). threadLock guards starting and
 * joining that thread; playerLock is where the loop parks while paused, and where stop and resume
 * wake it.
 */
public final class MediaPlayerScreen extends RecordRowItem
  implements Runnable {

  private javax.microedition.media.Player player;
  private Thread playerThread;
  private Object threadLock = new Object();
  private Object playerLock = new Object();

  private boolean stopRequested;
  private boolean paused;

  public String mediaTitle; 
  private String currentTime;

  private ActionCommand playCommand;
  private ActionCommand pauseCommand;
  private ActionCommand volumeUpCommand;
  private ActionCommand volumeDownCommand;

  private ActionCommand showTextCommand;
  private ActionCommand showGaugeCommand;

  private ClearableGauge progressGauge;
  private javax.microedition.lcdui.StringItem timeItem;
  private javax.microedition.lcdui.StringItem titleItem;

  private boolean gaugeVisible = true;
  private boolean gaugeMaxSet = false;

  private ByteArrayInputStream mediaStream;

  public MediaPlayerScreen(short id) {
    super(id, (short) 3015);
    mediaType = RecordRowItem.TYPE_ALL;
  }

  /**
   * Returns true only for commands consumed here. Back still returns false after stopping
   * playback.
   */
  public final boolean handleScreenCommand(ActionCommand cmd, Displayable displayable) {
    boolean handled = false;
    if (cmd == App.getInstance().session.getBackCommand()) {
      // Join the playback thread before deallocating, so run is no longer polling the player.
      stopPlaybackAndWait();
      if (player != null) {
        player.deallocate();
        player = null;
      }
    } else if (cmd == App.getInstance().session.getSaveCommand()) {

      if (saveState((short) 4)) {
        handled = true;
        navigate(FormPage.MODE_NORMAL, true, null, (short) 9, this.id);
      }
    } else if (cmd == playCommand) {
      // Play and Pause swap, so only one of them is offered at a time.
      startPlayback();
      removeCommand2(playCommand, true);
      addCommand2(pauseCommand, true);
      handled = true;
    } else if (cmd == pauseCommand) {
      pausePlayback();
      removeCommand2(pauseCommand, true);
      addCommand2(playCommand, true);
      handled = true;
    } else if (cmd == volumeUpCommand) {
      adjustVolume(10);
      handled = true;
    } else if (cmd == volumeDownCommand) {
      adjustVolume(-10);
      handled = true;
    } else if (cmd == showGaugeCommand) {
      // The gauge view and the text view swap form items and commands in pairs. gaugeVisible also
      // tells run whether to update the gauge.
      gaugeVisible = true;
      form.removeItem(titleItem);
      form.append(timeItem);
      form.append(progressGauge);
      removeCommand2(showGaugeCommand, true);
      addCommand2(showTextCommand, true);
      handled = true;
    } else if (cmd == showTextCommand) {
      gaugeVisible = false;
      form.removeItem(timeItem);
      form.removeItem(progressGauge);
      form.append(titleItem);
      addCommand2(showGaugeCommand, true);
      removeCommand2(showTextCommand, true);
      handled = true;
    } else if (cmd == App.getInstance().session.getSelectCommand()) {
      super.launchPicker();
      handled = true;
    }
    return handled;
  }

  public final void release() {
    stopPlaybackAndWait();
    progressGauge.dispose();
    progressGauge = null;
    timeItem = null;
    currentTime = null;
    playCommand = null;
    pauseCommand = null;
    volumeUpCommand = null;
    volumeDownCommand = null;
    showTextCommand = null;
    titleItem = null;
    if (player != null) {
      player.deallocate();
    }
    player = null;
    mediaTitle = null;
    if (mediaStream != null) {
      try {
        mediaStream.close();
      } catch (Exception e) {
      }
    }
    super.release();
  }

  public final void initModel(BackgroundTask2 navigator, EditableForm form)
    {
    super.initModel(navigator, form);
    timeItem = new javax.microedition.lcdui.StringItem(null, null);
    titleItem = new javax.microedition.lcdui.StringItem(null, null);
    progressGauge = new ClearableGauge(null, false, 1, 0);

    playCommand = new ActionCommand((short) 3000, Command.OK, 1);
    pauseCommand = new ActionCommand((short) 3001, Command.STOP, 1);
    volumeUpCommand = new ActionCommand((short) 3002, Command.SCREEN, 1);
    volumeDownCommand = new ActionCommand((short) 3003, Command.SCREEN, 1);
    showTextCommand = new ActionCommand((short) 3013, Command.SCREEN, 1);
    showGaugeCommand = new ActionCommand((short) 3014, Command.SCREEN, 1);

    // Pick is offered only when a controller exists.
    addCommand2(App.getInstance().session.getBackCommand(), true);
    if (App.getInstance().controller != null) {
      addCommand2(App.getInstance().session.getSelectCommand(), true);
    }

    form.append(searchField);
    form.append(timeItem);
    form.append(progressGauge);

    show(false);
    this.scrollable = false;
  }

  public final void saveItem(BackgroundTask2 navigator, Object record) throws Exception {
    super.saveItem(navigator, record);
    // Return to the stopped command set: Play only, and Show text only when there is a title to
    // show. The gauge and time are cleared.
    removeCommand2(pauseCommand, true);
    removeCommand2(showTextCommand, true);
    addCommand2(playCommand, true);
    removeCommand2(volumeUpCommand, true);
    removeCommand2(volumeDownCommand, true);
    if (mediaTitle != null) {
      addCommand2(showTextCommand, true);
      titleItem.setText(mediaTitle);
    }
    progressGauge.setValue(0);
    timeItem.setText("");
  }

  private void startPlayback() {
    // Makes run set the gauge maximum again for this playback.
    gaugeMaxSet = false;
    addCommand2(volumeUpCommand, true);
    addCommand2(volumeDownCommand, true);
    if (((ScheduleEntry)this.item).title == null) {
      return;
    }

    // An existing player means playback is paused. Clear the flag and wake the loop parked on
    // playerLock, then restart the media.
    if (player != null) {
      synchronized (playerLock) {
        paused = false;
        playerLock.notify();
      }
      try {
        player.start();
      } catch (MediaException e) {
        App.getInstance().registry.showError(this.id, e, null);
      }
    } else {
      // Fresh start: join any old thread first. The nested wait releases threadLock so that thread
      // can exit; monitors are reentrant.
      synchronized (threadLock) {
        stopPlaybackAndWait();
        stopRequested = false;
        paused = false;
        currentTime = "";
        (playerThread = new Thread(this)).start();
      }
    }
  }

  private void stopPlaybackAndWait() {
    synchronized (threadLock) {
      try {
        // Notifying playerLock wakes a loop parked in pause so it sees stopRequested. The wait
        // happens only while a thread is live; run clears playerThread and notifies under
        // threadLock as it exits.
        stopRequested = true;
        synchronized (playerLock) {
          playerLock.notify();
        }
        if (playerThread != null) {
          threadLock.wait();
        }
      } catch (InterruptedException e) {
      }
    }
  }

  private void pausePlayback() {
    try {
      if (player != null) {
        player.stop();
        // run's loop parks on playerLock once it sees this flag.
        paused = true;
      }
    } catch (MediaException e) {
      App.getInstance().registry.showError(this.id, e, null);
    }
  }

  private void createPlayer() {
    ScheduleEntry record = (ScheduleEntry)this.item;
    try {
      mediaStream = new ByteArrayInputStream(record.payload);
      player = javax.microedition.media.Manager.createPlayer(mediaStream, record.place);
      // -1 loops indefinitely, so playback ends only through stopRequested.
      player.setLoopCount(-1);
    } catch (Exception e) {
      // On failure player stays null. run checks this and exits at once, releasing any joiner.
      if (player != null) {
        player.close();
        player = null;
      }
      if (mediaStream != null) {
        try {
          mediaStream.close();
        } catch (Exception e2) {
        }
        mediaStream = null;
      }
      App.getInstance().registry.showError(this.id, e, null);
    }
  }

  public final void run() {

    createPlayer();

    if (player == null) {
      synchronized (threadLock) {
        playerThread = null;
        threadLock.notify();
      }
      return;
    }

    ScheduleEntry record = (ScheduleEntry)this.item;
    long duration;
    try {
      player.realize();
      // -1 is TIME_UNKNOWN. Gauge units are 100 µs: 3 min = 180,000,000 µs gives a maximum of
      // 1,800,000. An int holds this up to about 59 hours.
      if ((duration = player.getDuration()) != -1L) {
        super.setFormName(new StringBuffer().append(record.title).append(":").append(formatTime(duration)).toString(), true);
        if (gaugeVisible) {
          gaugeMaxSet = true;
          progressGauge.setMaxValue((int)(duration / 100L));
        }
      }
      player.start();
    } catch (Exception e) {
    }

    while (!stopRequested) {
      try {
        currentTime = formatTime(player.getMediaTime());
        if (gaugeVisible) {
          // The duration may have been unknown, or the gauge hidden, at start. Set the maximum
          // once, the first time the gauge is updated.
          if (!gaugeMaxSet) {
            progressGauge.setMaxValue((int)(player.getDuration() / 100L));
            gaugeMaxSet = true;
          }
          timeItem.setText(currentTime);
          progressGauge.setValue((int)(player.getMediaTime() / 100L));
        }
        // About ten polls a second, whether or not the gauge is shown.
        Thread.sleep(100L);
      } catch (Exception e) {
      }
      // While paused the loop blocks here until startPlayback or stopPlaybackAndWait notifies.
      synchronized (playerLock) {
        if (paused && !stopRequested) {
          try {
            playerLock.wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }

    player.close();
    player = null;
    // Clearing playerThread and notifying releases stopPlaybackAndWait.
    synchronized (threadLock) {
      playerThread = null;
      threadLock.notify();
    }
  }

  private void adjustVolume(int delta) {
    VolumeControl control;
    if (player == null || (control = (VolumeControl)player.getControl("VolumeControl")) == null) {
      return;
    }
    // MMAPI clamps the level to 0–100, so steps of 10 at either end stay in range.
    control.setLevel(control.getLevel() + delta);
  }

  // Formats a media time in microseconds as mm:ss.t
  private static String formatTime(long micros) {
    String result = "";
    // Example: 83,456,000 µs → 83,456 ms → 1 min 23 s → "01:23.4". Minutes of 10 or more are not
    // padded (125 min gives "125:"). The last digit is tenths, truncated.
    int millis = (int)(micros / 1000L);
    int seconds = millis / 1000;
    int mins = seconds / 60;
    seconds = seconds % 60;

    if (mins >= 10) {
      result = new StringBuffer().append(result).append(mins).append(":").toString();
    } else if (mins > 0) {
      result = new StringBuffer().append("0").append(mins).append(":").toString();
    } else {
      result = "00:";
    }
    if (seconds >= 10) {
      result = new StringBuffer().append(result).append(seconds).append(".").toString();
    } else if (seconds > 0) {
      result = new StringBuffer().append(result).append("0").append(seconds).append(".").toString();
    } else {
      result = new StringBuffer().append(result).append("00.").toString();
    }
    return result = new StringBuffer().append(result).append((millis % 1000) / 100).toString();
  }

}
