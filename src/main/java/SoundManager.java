/*
 * Plays audio tracks on a background worker thread that is fed through a command queue. The public
 * methods append int[]{opcode, track, loops} entries to queues[0] while holding the queues lock,
 * then notify; run drains them, picks one action, and creates or stops the Player outside the
 * lock. The sound level (0 off, 1 on) gates isPlayable, so no track is queued while sound is off.
 * init must run before any command method, and shutdown clears instance so that the worker loop
 * ends. After init, the player fields change only on the worker thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Tickable, Runnable {
    /**
     * Set from init until shutdown; the worker loops while it is set, and pause and resume do
     * nothing once it is null.
     */
    private static SoundManager instance;
    /**
     * The single command queue; the array object is also the monitor that producers lock and
     * notify and that the worker waits on.
     */
    private static Vector[] queues = new Vector[1];
    /**
     * Holds play-when-idle commands; an accepted play or a reset discards all of them.
     */
    private static Vector[] pending = new Vector[1];
    private static Player[] player = new Player[1];
    private static boolean paused;
    private static int[] currentTrack = new int[1];
    /**
     * Starts at 0, so the first play accepts any table priority of 0 or more; after a stop it is
     * -1, which accepts every track.
     */
    private static int[] currentPriority = new int[1];
    /**
     * Loop count of the current player: -1 repeats without end, 1 plays once; only 1 lets the
     * worker detect the end and release the player.
     */
    private static int[] currentLoops = new int[1];

    private static boolean vibrateEnabled;
    /**
     * 0 is off and 1 is on; at 0, isPlayable rejects every track.
     */
    private static int level;
    private static int savedLevel;

    private static final String[] mimeTypes = new String[] {"audio/midi", "audio/amr", "audio/X-wav"};

    // {resId, mimeIndex, priority, keepLoaded, preloadGroup, queue}
    private static final int[][] trackTable = new int[][] {
            {-1, 2, 4, 0, 0, 0},   // 0
            {-1, 2, 4, 0, 0, 0},   // 1
            {-1, 2, 4, 0, 0, 0},   // 2
            {-1, 2, 4, 0, 0, 0},   // 3
            {-1, 2, 4, 0, 0, 0},   // 4
            {-1, 2, 4, 0, 0, 0},   // 5
            {-1, 2, 4, 0, 0, 0},   // 6
            {-1, 2, 0, 0, 0, 0},   // 7
            {-1, 2, 0, 0, 1, 0},   // 8
            {-1, 2, 0, 0, 1, 0},   // 9
            {-1, 2, 0, 0, 1, 0},   // 10
            {-1, 2, 0, 0, 0, 0},   // 11
            {-1, 2, 0, 0, 0, 0},   // 12
            {227, 0, 4, 0, 1, 0},  // 13
            {228, 0, 4, 1, 0, 0},  // 14
            {229, 0, 4, 0, 1, 0},  // 15
    };

    // ---- sound setting ----

    public static int getStatus() {
        return level == 1 ? 306 : 304;
    }

    public static void advance() {
        // Cycles 0 to 1 and back to 0; when it wraps, resetQueue stops whatever is playing.
        if (++level > 1) {
            level = 0;
            resetQueue();
        }
    }

    public static void restore() {
        // Acts only while sound is off, and a saved 0 becomes 1, so restore always leaves sound
        // on; for example, suspend at level 0 saves 0 and restore then sets 1.
        if (level == 0) {
            level = savedLevel == 0 ? 1 : savedLevel;
        }
    }

    public static void suspend() {
        // Saves the level before clearing it so restore can bring it back; the queued reset stops
        // the current track.
        savedLevel = level;
        level = 0;
        resetQueue();
    }

    // ---- state ----

    public static void reset() {
        vibrateEnabled = false;
        // A saved level of 1 makes the next restore turn sound on.
        savedLevel = 1;
    }

    public static void readState(DataInputStream stream) throws IOException {
        // Reads in the order writeState writes; the level goes into savedLevel, not level, so it
        // only takes effect through restore.
        vibrateEnabled = stream.readBoolean();
        savedLevel = stream.readInt();
    }

    public static void writeState(DataOutputStream stream) throws IOException {
        stream.writeBoolean(vibrateEnabled);
        stream.writeInt(level);
    }

    // ---- vibration ----

    public static void vibrate() {
        if (vibrateEnabled) {
            Display.getDisplay(App.instance).vibrate(200);
        }
    }

    // ---- lifecycle ----

    public static void init() {
        instance = new SoundManager();

        // Runs once, for the single queue slot; command methods called before this fail on a null
        // Vector.
        int i = 1;
        while (i-- > 0) {
            currentTrack[0] = -1;
            queues[0] = new Vector();
            pending[0] = new Vector();
        }

        paused = false;
        // Sound starts off, so advance or restore must run before any track is accepted.
        level = 0;

        new Thread(instance).start();
    }

    public static void preloadGroup0() {
        if (level == 0) {
            return;
        }
        ResourceLoader.mark(131299, 3);
        // Walks the table from the end; with the current table, only track 14 is playable in group
        // 0, so only resource 228 is requested.
        int i = trackTable.length;
        while (--i >= 0) {
            if (trackTable[i][4] == 0 && isPlayable(i)) {
                ResourceLoader.load(trackTable[i][0], 1);
            }
        }
        // The loads above are only requested, and flush performs them; a failure is ignored and
        // leaves the audio unloaded.
        try {
            ResourceLoader.flush();
        } catch (Exception e) {
            return;
        }
    }

    public static void preloadGroup1() {
        if (level == 0) {
            return;
        }
        ResourceLoader.mark(131299, 3);
        int i = trackTable.length;
        while (--i >= 0) {
            // Same as preloadGroup0 but for preloadGroup 1, which currently selects tracks 13 and
            // 15.
            if (trackTable[i][4] == 1 && isPlayable(i)) {
                ResourceLoader.load(trackTable[i][0], 1);
            }
        }
        try {
            ResourceLoader.flush();
        } catch (Exception e) {
            return;
        }
    }

    public static void shutdown() {
        // The reset is queued before instance is cleared; the worker leaves its loop at the next
        // check and closes the last player itself.
        resetQueue();
        instance = null;
    }

    public static void releaseTracks() {
        int i = trackTable.length;
        while (--i >= 0) {
            // Tracks marked keepLoaded, currently only 14, stay cached after playback, so they are
            // freed here.
            if (trackTable[i][3] == 1) {
                ResourceLoader.release(trackTable[i][0], 3);
            }
        }
    }

    // ---- playback ----

    // tracks 0-12 never play; only 13 and up can be queued
    private static boolean isPlayable(int trackId) {
        if (level == 0) {
            return false;
        }
        switch (trackId) {
            case 0: case 1: case 2: case 3:
            case 4: case 5: case 6: case 7:
            case 8: case 9: case 10: case 11:
            case 12:
                return false;
            default:
                return true;
        }
    }

    public static void play(int trackId, boolean loop) {
        if (!isPlayable(trackId)) {
            return;
        }
        synchronized (queues) {
            // Column 5 selects the queue and is 0 for every track; loops -1 goes to
            // Player.setLoopCount, which repeats without end.
            queues[trackTable[trackId][5]].addElement(new int[]{0, trackId, loop ? -1 : 1});
            queues.notify();
        }
    }

    // queue a track to play once the current one has ended
    public static void playWhenIdle(int trackId, boolean loop) {
        if (!isPlayable(trackId)) {
            return;
        }
        synchronized (queues) {
            queues[trackTable[trackId][5]].addElement(new int[]{3, trackId, loop ? -1 : 1});
            queues.notify();
        }
    }

    public static void resetQueue() {
        synchronized (queues) {
            // There is no isPlayable check, so stopping works with sound off; the loops value is
            // not used on the stop path.
            int i = 1;
            while (i-- > 0) {
                queues[0].addElement(new int[]{1, -1, -1});
            }
            queues.notify();
        }
    }

    public static void cancelTrack(int trackId) {
        synchronized (queues) {
            // Not gated by isPlayable, and trackId must be a valid table index; the worker ignores
            // the command unless it names the current track.
            queues[trackTable[trackId][5]].addElement(new int[]{2, trackId, -1});
            queues.notify();
        }
    }

    public static void pause() {
        if (instance == null) {
            return;
        }
        synchronized (queues) {
            int i = 1;
            while (i-- > 0) {
                queues[0].addElement(new int[]{4, -1, -1});
            }
            queues.notify();
        }
    }

    public static void resume() {
        if (instance == null) {
            return;
        }
        synchronized (queues) {
            int i = 1;
            while (i-- > 0) {
                queues[0].addElement(new int[]{5, -1, -1});
            }
            queues.notify();
        }
    }

    private static void stopCurrent() {
        // A player whose stop throws is still closed and cleared.
        if (player[0] != null) {
            try {
                player[0].stop();
            } catch (Exception e) {
            }
            player[0].close();
            player[0] = null;
            currentLoops[0] = 0;
            currentTrack[0] = -1;
            currentPriority[0] = -1;
        }
    }

    // ---- worker thread ----

    public final void run() {
        while (instance != null) {
            int i = 1;
            while (i-- > 0) {
                int action = -1;
                // Local copies let several commands in one batch build on each other before the
                // player is touched.
                int track = currentTrack[0];
                int priority = currentPriority[0];
                int loops = 1;

                synchronized (queues) {
                    try {
                        if (queues[0].size() == 0) {
                            // The wait is bounded at 200 ms, so the loop also wakes to notice a
                            // finished one-shot track or a cleared instance.
                            queues.wait(200L);
                        }
                    } catch (InterruptedException e) {
                    }

                    boolean done = false;
                    // Commands are applied in order, and later ones overwrite the earlier action:
                    // play A then play B of equal priority starts only B.
                    while (queues[0].size() > 0 && !done) {
                        int[] command = (int[]) queues[0].firstElement();
                        queues[0].removeElementAt(0);

                        switch (command[0]) {
                            case 0: // play track
                                // A track needs priority at least equal to the current one; for
                                // example, with track 14 (priority 4) playing, play 13 (priority
                                // 4) is accepted because 4 >= 4.
                                if (trackTable[command[1]][2] >= priority) {
                                    pending[0].removeAllElements();
                                    track = command[1];
                                    priority = trackTable[command[1]][2];
                                    loops = command[2];

                                    boolean isAmbient;
                                    switch (track) {
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            isAmbient = true;
                                            break;
                                        default:
                                            isAmbient = false;
                                    }

                                    // Tracks 7 to 10 restart even when already current; any other
                                    // track that is already current keeps playing, though pending
                                    // has still been cleared.
                                    if (isAmbient || track != currentTrack[0]) {
                                        action = 0;
                                    } else {
                                        action = -1;
                                    }
                                }
                                break;

                            case 1: // reset
                                pending[0].removeAllElements();
                                track = -1;
                                priority = -1;
                                loops = command[2];
                                action = 1;
                                break;

                            case 2: // cancel track
                                if (track == command[1]) {
                                    priority = -1;
                                    track = -1;
                                    loops = command[2];
                                    action = 1;
                                }
                                break;

                            case 3: // queue pending
                                pending[0].addElement(command);
                                break;

                            case 4: // pause
                                paused = true;
                                action = 4;
                                // Stops the drain so the pause or resume action is not
                                // overwritten; the remaining commands wait for the next pass.
                                done = true;
                                break;

                            case 5: // resume
                                paused = false;
                                action = 5;
                                done = true;
                                break;
                        }
                    }
                }

                // Actions 0 and 1 reach the player code only when not paused; while paused they
                // match no case below and have no effect.
                if (paused || (action != 0 && action != 1)) {
                    if (action == 4) {
                        // Pausing releases the player entirely; resume does not restart it.
                        stopCurrent();
                    } else if (action == 5) {
                        // resume needs no action here
                    } else if (action == -1) {
                        // 300 is Player.PREFETCHED, the state a started player returns to when
                        // playback ends, so a once-only track that has finished is released here.
                        if (player[0] != null && currentLoops[0] == 1 && player[0].getState() == 300) {
                            stopCurrent();
                        }

                        // When idle, the oldest pending command is turned into a play command, and
                        // the next pass applies the normal priority check to it.
                        if (player[0] == null && pending[0].size() > 0 && !paused) {
                            int[] q = (int[]) pending[0].firstElement();
                            q[0] = 0;
                            queues[0].addElement(q);
                            pending[0].removeElementAt(0);
                        }
                    }
                } else {
                    // The old player is released first; for a reset or cancel, that is the whole
                    // action.
                    stopCurrent();

                    if (action == 0) {
                        Player newPlayer = null;
                        try {
                            byte[] audioData = null;
                            try {
                                // Loads the audio on demand when it is not cached; tracks not
                                // marked keepLoaded are released right after their bytes are read.
                                if (ResourceLoader.readBytes(trackTable[track][0]) == null) {
                                    ResourceLoader.flush();
                                    ResourceLoader.load(trackTable[track][0], 1);
                                    ResourceLoader.flush();
                                }
                                audioData = ResourceLoader.readBytes(trackTable[track][0]);

                                if (trackTable[track][3] == 0) {
                                    ResourceLoader.release(trackTable[track][0], 1);
                                }
                            } catch (Exception e) {
                            }

                            // The player must be realized before getControl can return its
                            // VolumeControl. Any failure in this block closes the new player and
                            // leaves none, since stopCurrent has already run.
                            (newPlayer = Manager.createPlayer(
                                    new ByteArrayInputStream(audioData),
                                    mimeTypes[trackTable[track][1]]))
                                    .realize();

                            ((VolumeControl)
                                    newPlayer.getControl("VolumeControl"))
                                    .setLevel(80);

                            newPlayer.setLoopCount(loops);
                            newPlayer.prefetch();
                            newPlayer.start();

                            // State is recorded only after start succeeds, so on failure
                            // currentTrack stays at the -1 set by stopCurrent.
                            currentLoops[0] = loops;
                            player[0] = newPlayer;
                            currentTrack[0] = track;
                            currentPriority[0] = trackTable[track][2];
                        } catch (Exception e) {
                            if (newPlayer != null) {
                                newPlayer.close();
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }
        // A reset queued by shutdown may not have been drained, so the last player is closed here.
        stopCurrent();
    }
}
