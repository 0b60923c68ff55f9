/*
 * Plays sound tracks on two channels through a background thread that drains per-channel command
 * queues, and holds the sound and vibration settings that gate playback. Callers such as play,
 * playIfIdle, stopTrack, stop and resume append int-array events to eventQueues under its lock and
 * notify. The run loop wakes, lets later events in a batch override earlier ones, then releases or
 * creates MMAPI Players. init must run first, since it creates the queues and starts the thread,
 * and shutdown clears self so the loop ends.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioManager implements MediaControl, Runnable, PlayerListener
{
	private static AudioManager self;
	/**
	 * One queue per channel; the array object itself is the lock and wait/notify monitor for every
	 * queue and pending-queue access.
	 */
	private static Vector[] eventQueues = new Vector[2];
	/**
	 * Holds playIfIdle events per channel until the channel has no player; an accepted play or any
	 * stop clears it.
	 */
	private static Vector[] pendingQueues = new Vector[2];
	/**
	 * Per-track level passed to VolumeControl.setLevel, indexed like trackTable.
	 */
	private static final int[] volumes = new int[]
	{
		80, 80, 80, 80, 80, 80, 80, 100, 80, 80, 
		80, 80, 80, 80, 100, 100, 80
	};
	private static Player[] cachedPlayers = new Player[2];
	private static boolean paused;
	/**
	 * A value of -1 means the channel has no player; loopCounts uses -1 for endless looping.
	 */
	private static int[] currentTrackIds = new int[2];
	private static int[] currentPriorities = new int[2];
	private static int[] loopCounts = new int[2];
	private static boolean vibrationEnabled;
	/**
	 * Sound mode: 0 plays nothing, 1 plays every track except indexes 14 and 15, and 2 plays all
	 * tracks (see isAllowed).
	 */
	private static int state = 0;
	private static int savedState;
	private static final String[] mimeTypes = new String[]
	{
		"audio/midi", "audio/amr", "audio/x-wav"
	};
	// Columns: resource id, mime type index, priority, keep loaded flag, load group, channel
	private static final int[][] trackTable = new int[][]
	{
		{ 344, 2, 4, 1, 0, 0 }, { 345, 2, 4, 1, 0, 0 }, 
		{ 346, 2, 4, 1, 0, 0 }, { 347, 2, 4, 1, 0, 0 }, 
		{ 348, 2, 4, 1, 0, 0 }, { 349, 2, 4, 1, 0, 0 }, 
		{ 350, 2, 4, 1, 0, 0 }, { 353, 2, 0, 1, 0, 0 }, 
		{ 354, 2, 0, 1, 0, 0 }, { 355, 2, 0, 1, 1, 0 }, 
		{ 356, 2, 0, 1, 1, 0 }, { 357, 2, 0, 1, 1, 0 }, 
		{ 351, 2, 0, 1, 0, 0 }, { 352, 2, 0, 1, 0, 0 }, 
		{ 358, 0, 4, 0, 1, 1 }, { 359, 0, 4, 1, 0, 1 }, 
		{ 360, 0, 4, 0, 1, 1 }
	};

	public static int getSoundLabel()
	{
		// Returns a label id per sound mode; mode 0 shares its id with vibration off.
		if (state == 1)
			return 439;
		if (state == 2)
			return 440;
		return 438;
	}

	public static int getVibrationLabel()
	{
		if (vibrationEnabled)
			return 437;
		return 438;
	}

	public static void toggleSound()
	{
		// Cycles 0, 1, 2 and back to 0, stopping both channels on the wrap to 0.
		state++;
		if (state > 2)
		{
			state = 0;
			AudioManager.stop();
		}
	}

	public static void enableSound()
	{
		// Applies only while sound is off; a saved mode of 0 becomes 2, so enabling never leaves
		// sound silent.
		if (state == 0)
			state = savedState == 0 ? 2 : savedState;
	}

	public static void disableSound()
	{
		// The mode is remembered before silencing so enableSound can restore it.
		savedState = state;
		state = 0;
		AudioManager.stop();
	}

	public static void toggleVibration()
	{
		vibrationEnabled = !vibrationEnabled;
		if (vibrationEnabled)
			AudioManager.vibrate(500);
	}

	public static void resetSettings()
	{
		vibrationEnabled = true;
		savedState = 2;
	}

	public static void load(DataInputStream _in)
	{
		try
		{
			// Reads the fields in the order save writes them; any I/O failure is rethrown
			// unchecked.
			vibrationEnabled = _in.readBoolean();
			savedState = _in.readInt();
		}
		catch (Throwable _ex)
		{
			throw sneakyThrow(_ex);
		}
	}

	public static void save(DataOutputStream _out)
	{
		try
		{
			_out.writeBoolean(vibrationEnabled);
			// The live state is written but load reads it into savedState, so it is applied
			// only when enableSound runs.
			_out.writeInt(state);
		}
		catch (Throwable _ex)
		{
			throw sneakyThrow(_ex);
		}
	}

	public static void vibrate(int _misec)
	{
		if (vibrationEnabled)
			Display.getDisplay(App.midlet).vibrate(_misec);
	}

	public static void init()
	{
		self = new AudioManager();
		// Counts down over channels 1 and 0; every channel starts idle with empty queues.
		for (int _i = 2; _i-- > 0;)
		{
			currentTrackIds[_i] = -1;
			eventQueues[_i] = new Vector();
			pendingQueues[_i] = new Vector();
		}
		paused = false;
		state = 0;
		new Thread(self).start();
	}

	public static void loadGameSounds()
	{
		if (state == 0)
			return;
		ResourceStore.store(1048920, 3);
		// Loads only group-0 tracks the current mode allows; flush failures are ignored, and play
		// loads missing data on demand.
		int _i = trackTable.length;
		for (; --_i >= 0;)
			if (trackTable[_i][4] == 0 && AudioManager.isAllowed(_i))
				ResourceStore.load(trackTable[_i][0], 1);
		try
		{
			ResourceStore.flush();
		}
		catch (Exception _ex)
		{
		}
	}

	public static void loadMenuSounds()
	{
		if (state == 0)
			return;
		ResourceStore.store(1048920, 3);
		// Same as loadGameSounds but for load group 1.
		int _i = trackTable.length;
		for (; --_i >= 0;)
			if (trackTable[_i][4] == 1 && AudioManager.isAllowed(_i))
				ResourceStore.load(trackTable[_i][0], 1);
		try
		{
			ResourceStore.flush();
		}
		catch (Exception _ex)
		{
		}
	}

	public static void shutdown()
	{
		AudioManager.stop();
		self = null;
	}

	public static void releaseTracks()
	{
		// Releases every track whose keep-loaded flag is 1, the ones play leaves cached.
		int _i = trackTable.length;
		for (; --_i >= 0;)
			if (trackTable[_i][3] == 1)
				ResourceStore.release(trackTable[_i][0], 3);
	}

	private static boolean isAllowed(int _trackIndex)
	{
		if (state == 0)
			return false;
		// For example, mode 1 with index 14 returns false, while index 7 returns true.
		if (state == 1)
			return _trackIndex != 15 && _trackIndex != 14;
		return true;
	}

	public static void play(int _trackIndex, boolean _loop)
	{
		if (!AudioManager.isAllowed(_trackIndex))
			return;
		synchronized (AudioManager.eventQueues)
		{
			// Event { 0, index, loops }: loops is -1 for endless looping or 1 for a single play,
			// routed to the track's channel column.
			eventQueues[trackTable[_trackIndex][5]].addElement(new int[] { 0, _trackIndex, _loop ? -1 : 1 });
			AudioManager.eventQueues.notify();
		}
	}

	public static void playIfIdle(int _trackIndex, boolean _loop)
	{
		if (!AudioManager.isAllowed(_trackIndex))
			return;
		synchronized (AudioManager.eventQueues)
		{
			// Command 3 is parked by run in pendingQueues and turned into a play once the channel
			// is idle.
			eventQueues[trackTable[_trackIndex][5]].addElement(new int[] { 3, _trackIndex, _loop ? -1 : 1 });
			AudioManager.eventQueues.notify();
		}
	}

	public static void stop()
	{
		synchronized (AudioManager.eventQueues)
		{
			int _i = 2;
			for (; _i-- > 0;)
			{
				// A stop event is queued and the player is also torn down here at once; when the
				// channel has no player, the caught exception skips the resets for that channel.
				eventQueues[_i].addElement(new int[] { 1, -1, -1 });
				try
				{
					cachedPlayers[_i].stop();
					cachedPlayers[_i].close();
					cachedPlayers[_i] = null;
					loopCounts[_i] = 0;
					currentTrackIds[_i] = -1;
					currentPriorities[_i] = -1;
				}
				catch (Exception _ex)
				{
				}
			}
			AudioManager.eventQueues.notify();
		}
	}

	public static void stopTrack(int _trackIndex)
	{
		synchronized (AudioManager.eventQueues)
		{
			// Command 2 stops only if this track is the one the run loop currently holds for the
			// channel.
			eventQueues[trackTable[_trackIndex][5]].addElement(new int[] { 2, _trackIndex, -1 });
			AudioManager.eventQueues.notify();
		}
	}

	public static void resume()
	{
		if (self == null)
			return;
		synchronized (AudioManager.eventQueues)
		{
			int _i = 2;
			for (; _i-- > 0;)
				AudioManager.eventQueues[_i].addElement(new int[] { 5, -1, -1 });
			AudioManager.eventQueues.notify();
		}
	}

	private static void releasePlayer(int _channel)
	{
		// Resets the channel's bookkeeping to idle (-1 ids and priorities, zero loops) after
		// closing.
		Player _old = cachedPlayers[_channel];
		if (_old != null)
		{
			// A player whose stop throws is still closed and cleared.
			try
			{
				_old.stop();
			}
			catch (Exception _ex)
			{
			}
			_old.close();
			cachedPlayers[_channel] = null;
			loopCounts[_channel] = 0;
			currentTrackIds[_channel] = -1;
			currentPriorities[_channel] = -1;
		}
	}

	@Override
	public final void run()
	{
		// Visits channel 1 then 0 each pass, waiting up to 200 ms when a queue is empty.
		while (self != null)
		{
			int _i = 2;
			for (; _i-- > 0;)
			{
				int _channel = _i;
				int _cmd = -1;
				int _trackIndex = currentTrackIds[_channel];
				int _priority = currentPriorities[_channel];
				int _loops = 1;
				synchronized (AudioManager.eventQueues)
				{
					try
					{
						if (eventQueues[_channel].size() == 0)
							AudioManager.eventQueues.wait(200L);
					}
					catch (InterruptedException _e)
					{
					}
					boolean _dispatched = false;
					// Events are { command, track index, loop count }
					for (; eventQueues[_channel].size() > 0 && !_dispatched;)
					{
						int[] _event = (int[]) eventQueues[_channel].firstElement();
						eventQueues[_channel].removeElementAt(0);
						switch (_event[0])
						{
							case 0:
								// A play wins only at equal or higher priority; for example, while
								// track 0 (priority 4) plays, a play of track 7 (priority 0) is
								// dropped, but an idle channel has priority -1 and accepts any
								// track.
								if (trackTable[_event[1]][2] >= _priority)
								{
									pendingQueues[_channel].removeAllElements();
									_trackIndex = _event[1];
									_priority = trackTable[_event[1]][2];
									_loops = _event[2];
									boolean _mustFinish = false;
									switch (_trackIndex)
									{
										// Tracks 8 to 11 restart even when already playing on the
										// channel.
										case 8:
										case 9:
										case 10:
										case 11:
											_mustFinish = true;
											break;
									}
									// A repeat of the playing track is ignored; the break leaves
									// only the switch, so later events in the batch still apply.
									if (!_mustFinish && _trackIndex == currentTrackIds[_channel])
									{
										_cmd = -1;
										break;
									}
									_cmd = 0;
								}
								break;
							case 1:
								pendingQueues[_channel].removeAllElements();
								_trackIndex = -1;
								_priority = -1;
								_loops = _event[2];
								_cmd = 1;
								break;
							case 2:
								if (_trackIndex == _event[1])
								{
									_priority = -1;
									_trackIndex = -1;
									_loops = _event[2];
									_cmd = 1;
								}
								break;
							case 3:
								pendingQueues[_channel].addElement(_event);
								break;
							case 4:
								paused = true;
								_cmd = 4;
								_dispatched = true;
								break;
							case 5:
								paused = false;
								_cmd = 5;
								_dispatched = true;
								break;
						}
					}
				}
				// This branch runs when paused or when no play or stop was chosen this pass.
				if (paused || _cmd != 0 && _cmd != 1)
				{
					if (_cmd == 4)
						releasePlayer(_channel);
					else if (_cmd == -1)
					{
						Player _done = cachedPlayers[_channel];
						// A single-shot player back in PREFETCHED state has reached the end of its
						// media, so it is released, freeing the channel for pending events.
						if (_done != null && loopCounts[_channel] == 1 && _done.getState() == Player.PREFETCHED)
							releasePlayer(_channel);
						// The first parked event is rewritten as a play and queued, so the next
						// pass handles it like play.
						if (cachedPlayers[_channel] == null && pendingQueues[_channel].size() > 0 && !paused)
						{
							int[] _next = (int[]) pendingQueues[_channel].firstElement();
							_next[0] = 0;
							eventQueues[_channel].addElement(_next);
							pendingQueues[_channel].removeElementAt(0);
						}
					}
				}
				else
				{
					// The old player is closed before a play or stop takes effect.
					releasePlayer(_channel);
					if (_cmd == 0)
					{
						Player _p = null;
						try
						{
							byte[] _data = null;
							try
							{
								// Loads the data on demand when it is not cached; tracks whose
								// keep-loaded flag is 0 are released right after their bytes are
								// taken.
								if (ResourceStore.getBytes(trackTable[_trackIndex][0]) == null)
								{
									ResourceStore.flush();
									ResourceStore.load(trackTable[_trackIndex][0], 1);
									ResourceStore.flush();
								}
								_data = ResourceStore.getBytes(trackTable[_trackIndex][0]);
								if (trackTable[_trackIndex][3] == 0)
									ResourceStore.release(trackTable[_trackIndex][0], 1);
							}
							catch (Exception _ex)
							{
							}
							// Null data makes player creation throw, which the outer catch
							// absorbs, leaving the channel idle.
							_p = Manager.createPlayer(new ByteArrayInputStream(_data), mimeTypes[trackTable[_trackIndex][1]]);
							_p.realize();
							VolumeControl _volume = (VolumeControl) ((Controllable) _p).getControl("VolumeControl");
							if (_volume != null)
								_volume.setLevel(volumes[_trackIndex]);
							_p.setLoopCount(_loops);
							_p.prefetch();
							_p.start();
							_p.addPlayerListener(self);
							// Bookkeeping is set only after start succeeds, so a failed track
							// leaves the channel marked idle.
							loopCounts[_channel] = _loops;
							cachedPlayers[_channel] = _p;
							currentTrackIds[_channel] = _trackIndex;
							currentPriorities[_channel] = trackTable[_trackIndex][2];
						}
						catch (Throwable _ex)
						{
							// A player that fails to start is closed, not left open.
							if (_p != null)
								_p.close();
						}
					}
				}
				try
				{
					Thread.sleep(10L);
				}
				catch (Exception _ex)
				{
				}
			}
		}
	}

	@Override
	public final void playerUpdate(Player _player, String _event, Object _data)
	{
		// When the audio device becomes available again, both channels stop and the app is flagged
		// to resume.
		if ("deviceAvailable".equals(_event))
		{
			AudioManager.stop();
			AppState.needsResume = true;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable _thrown) throws T
	{
		// The unchecked cast lets a checked exception pass out unchanged; the return type lets
		// callers write throw sneakyThrow(...) so the compiler sees the path end.
		throw (T) _thrown;
	}
}
