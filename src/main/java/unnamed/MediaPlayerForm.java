package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * View for playing a sound.
 *
 * <p>
 * The player itself runs in a separate background thread.
 * </p>
 */
public final class MediaPlayerForm
	extends Target
	implements Runnable
{
	/**
	 * Player that plays the sound.
	 */
	private Player player;

	/**
	 * Playback thread. Set when the thread is launched and cleared when
	 * the thread terminates.
	 */
	private Thread playbackThread;

	/**
	 * Lock used to wait for the playback thread to terminate.
	 */
	private Object threadLock = new Object();

	/**
	 * Lock used to pause the playback thread.
	 */
	private Object pauseLock = new Object();

	/**
	 * Set to make the playback thread terminate.
	 */
	private boolean stopRequested;

	/**
	 * Set while playback is paused.
	 */
	private boolean paused;

	/**
	 * Text shown in the status item.
	 */
	public String statusText;

	/**
	 * Current playback position as text.
	 */
	private String positionText;

	/**
	 * Play command.
	 */
	private Command2 playCommand;

	/**
	 * Pause command.
	 */
	private Command2 stopCommand;

	/**
	 * Command to increase volume.
	 */
	private Command2 volumeUpCommand;

	/**
	 * Command to decrease volume.
	 */
	private Command2 volumeDownCommand;

	/**
	 * Replace position and gauge with the status item.
	 */
	private Command2 showStatusCommand;

	/**
	 * Replace the status item with position and gauge.
	 */
	private Command2 hideStatusCommand;

	/**
	 * Progress gauge.
	 */
	private SpecialItem gauge;

	/**
	 * Current player position display.
	 */
	private StringItem positionItem;

	/**
	 * Status display.
	 */
	private StringItem statusItem;

   /*
	  true while position and gauge are shown; false while the status item
	  is shown.
	  */
	private boolean showProgress = true;

	/**
	 * Set once the maximum value of the gauge has been set from the
	 * duration.
	 */
	private boolean durationKnown = false;

	/**
	 * Stream over the entry payload, kept so that release can close it.
	 */
	private ByteArrayInputStream mediaStream;


	/**
	 * Create this player form.
	 *
	 * @param type screen code passed to the base class
	 */
	public MediaPlayerForm(short type)
	{
		super(type, (short) 3015);
		mode = Target.DEFAULT;
	}


		/*
		{@inheritDoc}
		*/
	public final boolean handleCommand(Command2 cmd, Displayable item)
	{
		boolean handled = false;

		if (cmd == AppContext.current().commands.stopCommand())
		{
			// Waits for the playback thread first. That thread closes the player and clears the
			// field itself, so the check below only finds a player that no thread owns.
			stopPlaybackAndWait();

			if (player != null)
			{
				player.deallocate();
				player = null;
			};
		}
		else

		if (cmd == AppContext.current().commands.playCommand())
		{
			if (isAllowed((short) 4))
			{
				handled = true;
				switchTo(FormScreen.MODE_BACK, true, null, (short) 9, ((FormScreen) this).type);
			}
		}
		else

		// Play or resume
		if (cmd == playCommand)
		{
			startPlayback();
			setCommandVisible(playCommand, true);
			setCommandEnabled(stopCommand, true);
			handled = true;
		}
		else

		// Pause
		if (cmd == stopCommand)
		{
			pausePlayback();
			setCommandVisible(stopCommand, true);
			setCommandEnabled(playCommand, true);
			handled = true;
		}
		else

		if (cmd == volumeUpCommand)
		{
			// VolumeControl keeps levels within 0 to 100, so steps past either end have no further
			// effect.
			adjustVolume(10);
			handled = true;
		}
		else

		if (cmd == volumeDownCommand)
		{
			adjustVolume(-10);
			handled = true;
		}
		else

		// The status item is replaced with position display and gauge.
		if (cmd == hideStatusCommand)
		{
			// The status item and the position item with the gauge are never on the form together;
			// showProgress records which set is shown.
			showProgress = true;
			form.removeItem(statusItem);
			((Form) form).append(positionItem);
			((Form) form).append(gauge);
			setCommandVisible(hideStatusCommand, true);
			setCommandEnabled(showStatusCommand, true);
			handled = true;
		}
		else

		// Position display and gauge are replaced with the status item.
		if (cmd == showStatusCommand)
		{
			showProgress = false;
			form.removeItem(positionItem);
			form.removeItem(gauge);
			((Form) form).append(statusItem);
			setCommandEnabled(hideStatusCommand, true);
			setCommandVisible(showStatusCommand, true);
			handled = true;
		}
		else

		if (cmd == AppContext.current().commands.backCommand())
		{
			super.close();
			handled = true;
		};

		return handled;
	}


	public final void release()
	{
		stopPlaybackAndWait();
		// gauge is disposed without a null check, so release requires onOpen to have run.
		gauge.dispose();
		gauge = null;
		positionItem = null;
		positionText = null;
		playCommand = null;
		stopCommand = null;
		volumeUpCommand = null;
		volumeDownCommand = null;
		showStatusCommand = null;
		statusItem = null;

		if (player != null)
		{
			player.deallocate();
		};

		player = null;
		statusText = null;

		if (mediaStream != null)
		{
			try
			{
				mediaStream.close();
			}
			catch (Exception KING)
			{		}
		};

		super.release();
	}


		/*
		{@inheritDoc}
		<p>
		Creates the items and commands and fills the given form.
		</p>
		*/
	public final void onOpen(Task2 task, ContainerForm builder)
	{
		super.onOpen(task, builder);
		positionItem = new StringItem(null, null);
		statusItem = new StringItem(null, null);
		// Maximum 1 and value 0 until the player reports a duration.
		gauge = new SpecialItem(null, false, 1, 0);
		// Create commands
		playCommand = new Command2((short) 3000, 4, 1);
		stopCommand = new Command2((short) 3001, 6, 1);
		volumeUpCommand = new Command2((short) 3002, 1, 1);
		volumeDownCommand = new Command2((short) 3003, 1, 1);
		showStatusCommand = new Command2((short) 3013, 1, 1);
		hideStatusCommand = new Command2((short) 3014, 1, 1);
		setCommandEnabled(AppContext.current().commands.stopCommand(), true);

		if (AppContext.current().discovery != null)
		{
			setCommandEnabled(AppContext.current().commands.backCommand(), true);
		};

		((Form) builder).append(header);
		((Form) builder).append(positionItem);
		((Form) builder).append(gauge);
		show(false);
		((FormScreen) this).commandsEnabled = false;
	}


	/*
	 {@inheritDoc}
	 <p>
	 Resets the command states, the gauge and the position display.
	 </p>
	*/
	public final void onShowPlayer(Task2 task, Object PATH0)
		throws Exception
	{
		super.onShowPlayer(task, PATH0);
		setCommandVisible(stopCommand, true);
		setCommandVisible(showStatusCommand, true);
		setCommandEnabled(playCommand, true);
		setCommandVisible(volumeUpCommand, true);
		setCommandVisible(volumeDownCommand, true);

		// The status command is offered only when there is status text.
		if (statusText != null)
		{
			setCommandEnabled(showStatusCommand, true);
			statusItem.setText(statusText);
		};

		gauge.setValue(0);
		positionItem.setText("");
	}


	/*
	  Start playback. A paused player is resumed; otherwise a running
	  playback thread is stopped and a new one is started.
	*/
	private void startPlayback()
	{
		// Cleared so the gauge maximum is taken again from the new player's duration.
		durationKnown = false;
		setCommandEnabled(volumeUpCommand, true);
		setCommandEnabled(volumeDownCommand, true);
		ScheduleEntry record;

		// Nothing to play without a title
		if ((record = (ScheduleEntry) ((FormScreen3) this).entry).title == null)
		{
			return;
		};

		// Resume a paused player
		if (player != null)
		{
			// A non-null player belongs to a running thread. Clearing paused and notifying wakes
			// that thread if it is waiting on pauseLock.
			synchronized (pauseLock)
			{
				paused = false;
				pauseLock.notify();
			};

			try
			{
				player.start();
			}
			catch (MediaException CHA)
			{
				AppContext.current().navigator.showError(((FormScreen) this).type, CHA, null);
			};

			return;
		};

		// Holding threadLock across stop and restart keeps two starts from interleaving. wait()
		// inside stopPlaybackAndWait releases the lock so the old thread can finish.
		synchronized (threadLock)
		{
			stopPlaybackAndWait();
			stopRequested = false;
			paused = false;
			positionText = "";
			playbackThread = new Thread(this);
			playbackThread.start();
		}
	}


	/*
	  Ask the playback thread to terminate and wait until it has done so.
	*/
	private void stopPlaybackAndWait()
	{
		synchronized (threadLock)
		{
			try
			{
				// Set before the notify, so a thread woken from pause sees the request and leaves
				// its loop.
				stopRequested = true;

				synchronized (pauseLock)
				{
					pauseLock.notify();
				};

				// Without a thread nothing would ever notify, so waiting would block for good.
				if (playbackThread != null)
				{
					threadLock.wait();
				};
			}
			catch (InterruptedException PAGE)
			{
			}
		};
	}


	/*
	  Pause playback. Nothing happens when there is no player.
	*/
	private void pausePlayback()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				paused = true;
			}
		}
		catch (MediaException AIR)
		{
			AppContext.current().navigator.showError(((FormScreen) this).type, AIR, null);
		}
	}


	/*
	  Create a player for the data of the current entry.
	*/
	private void createPlayer()
	{
		ScheduleEntry ts =
			(ScheduleEntry) ((FormScreen3) this).entry;

		try
		{
			mediaStream =
				new ByteArrayInputStream(ts.payload);
			// The entry's place field is used as the content type.
			player = Manager.createPlayer(mediaStream, ts.place);

			// Loop endlessly
			player.setLoopCount(-1);
		}
		catch (Exception KING)
		{
			// On failure both fields are cleared, so run() finds a null player and ends at once.
			if (player != null)
			{
				player.close();
				player = null;
			};

			if (mediaStream != null)
			{
				try
				{
					mediaStream.close();
				}
				catch (Exception KOKKE)
				{
					;
				};

				mediaStream = null;
			};

			AppContext.current().navigator.showError(((FormScreen) this).type, KING, null);
		}
	}


		/*
		  Playback thread. Creates and starts the player and updates the
		  position display until termination is requested.
		*/
	public final void run()
	{
		createPlayer();

		// Waiters in stopPlaybackAndWait must still be woken even though the loop never runs.
		if (player == null)
		{
			synchronized (threadLock)
			{
				playbackThread = null;
				threadLock.notify();
			};

			return;
		};

		ScheduleEntry record =
			(ScheduleEntry) ((FormScreen3) this).entry;

		try
		{
			player.realize();
			long duration;

			// -1 is Player.TIME_UNKNOWN. In that case the caption gets no time and the loop sets
			// the gauge maximum later.
			if ((duration = player.getDuration()) != -1l)
			{
				super.setCaption(record.title + ":" + formatTime(duration),
					true);

				if (showProgress)
				{
					durationKnown = true;
					// Media time is in microseconds, so the gauge counts in steps of 100 µs. A
					// 3-minute clip of 180,000,000 µs gives a maximum of 1,800,000.
					gauge.setMaxValue((int) (duration / 100));
				}
			};

			player.start();
		}
		catch (Exception KING)
		{		}

		// Errors from realize or start are ignored. The loop runs anyway and ends only when
		// stopRequested is set.
		for (;;)
		{
			if (stopRequested)
			{
				break;
			};

			try
			{
				positionText = formatTime(player.getMediaTime());

				if (showProgress)
				{
					// The duration may not have been known at start.
					if (!durationKnown)
					{
						gauge.setMaxValue((int) (player.getDuration() / 100));
						durationKnown = true;
					};

					positionItem.setText(positionText);
					gauge.setValue((int) (player.getMediaTime() / 100));
				}

				// The display updates about ten times a second. Exceptions in this block are
				// ignored, so polling goes on.
				Thread.sleep(100);
			}
			catch (Exception KING)
			{		}

			// A paused thread blocks here until startPlayback or stopPlaybackAndWait notifies it.
			// stopRequested is checked at the top of the next pass.
			synchronized (pauseLock)
			{
				while (paused && !stopRequested)
				{
					try
					{
						pauseLock.wait();
					}
					catch (InterruptedException my)
					{		}
				}
			}
		};

		// The player is closed and cleared before the waiting caller is notified.
		player.close();
		player = null;

		synchronized (threadLock)
		{
			playbackThread = null;
			threadLock.notify();
		}
	}


	/**
	 * Change the volume by a relative amount.
	 *
	 * @param levely delta to current level
	 */
	private void adjustVolume(int levely)
	{
		if (player != null)
		{
			VolumeControl C2;

			if ((C2 = (VolumeControl)
				((Controllable) player).getControl("VolumeControl")) != null)
			{
				int level;
				C2.setLevel((level = C2.getLevel()) + levely);
			}
		}
	}


	/*
	 Return a displayable time text in the form mm:ss.t.

	* @param TIMESTAMP media time in microseconds
	*/
	private static String formatTime(long TIMESTAMP)
	{
		String text = "";
		// Example: 65,300,000 µs gives 65,300 ms, 65 s, 1 min and 5 s, so the text is "01:05.3".
		int milliSeconds = ((int) (TIMESTAMP / 1000));
		int totalSeconds = milliSeconds / 1000;
		int seconds = totalSeconds % 60 /* Seconds */;
		int minutes = totalSeconds / 60 /* Minutes */;

		// Minutes are padded to two digits but never cut, so 125 minutes gives "125:".
		if (minutes >= 10)
		{
			text += minutes + ":";
		}
		else
		{
			if (minutes > 0)
			{
				text += "0" + minutes + ":";
			}
			else
			{
				text += "00" + ":";
			}
		};

		if (seconds >= 10)
		{
			text += seconds + ".";
		}
		else
		{
			if (seconds > 0)
			{
				text += "0" + seconds + ".";
			}
			else
			{
				text += "00" + ".";
			}
		};

		// A single digit for tenths of a second, from 0 to 9.
		text += (milliSeconds % 1000) / 100 /* Tenths */;
		return text;
	}


}
