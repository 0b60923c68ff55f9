/*
 * Runs a fixed 240 by 260 game screen as a state machine keyed by screenState. paint hands each
 * frame to one method per screen, and that method draws its menu and then drains the shared
 * keyEvents queue. The key and pointer callbacks never act on their own: they turn each event into
 * a flagged integer code and append it to keyEvents, where the current screen picks it up on its
 * next frame. Heavy work runs in run() on a new thread chosen by screenState, while paint draws a
 * progress bar that chases targetStep up to stepLimit and then opens the next screen; this covers
 * startup, race setup, post-race bookkeeping, language change and quitting a race. Best times,
 * counters, unlock flags, colors and the language live in static fields that loadProgress and
 * saveProgress read and write in one fixed order. The online screens hand requests to TextEntry
 * and wait on screen 31 until setPendingAction posts a result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable side is started on a new thread each time: from paint for screen 1, from the level,
 * retry, language and quit screens for screens 6, 27 and 28, and from finishRace for screen 25.
 * Every branch of run ends by setting targetStep to stepLimit, and the paint thread treats that as
 * the signal to move on.
 */
public final class GameCanvas extends Canvas implements GameHost, Runnable {

    /**
     * Set by the constructor so that static code such as finishRace and the quit confirmation can
     * start this canvas's run() on a new thread.
     */
    private static GameCanvas instance;
    /**
     * Read once in the constructor from the Cheats-Enabled app property and compared to TRUE
     * without regard to case. When it is false, keyPressed skips sequence matching entirely.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Drawn instead of a time for a level with no best time in the records list. updateTrackList
     * also measures it to place the time column's divider and to size the name column.
     */
    public static String blankText = "--'--\"--";
    /**
     * Set by beginLoad; drawTransition passes it to Menu.drawLoadingBackground to choose whether
     * the backdrop image (44, requested only when true) is drawn.
     */
    private static boolean showBackdrop;
    /**
     * Set by beginLoad; drawTransition passes it to Menu.drawProgressBar. The race loading screen
     * always draws its bar, whatever this holds.
     */
    private static boolean showBar;
    /**
     * Set to string 458 when a load begins, in beginLoad and startTrack. Cleared to null once
     * drawTransition sees a finished load. It is public and not read anywhere in this class.
     */
    public static String statusText;
    /**
     * Screen number that paint dispatches on and run switches on. gotoScreen is the usual way to
     * change it because it also drops queued input, touch regions and menu state. finishRace
     * assigns 25 directly, so anything still queued survives until the next gotoScreen.
     */
    private static int screenState = 0;
    /**
     * Language index into languageNames. It is -1 until a language is chosen, or after an unreadable
     * save.
     */
    private static int selectedLanguage = -1;
    /**
     * 0 selects the free mode, which uses savedStage, savedLevel and worldLocked. 1 selects the
     * world mode, which uses worldIndex, worldLevels, completedLevels and worldProgress. It is set
     * by the first two title menu entries and read by most of the selection, lock and unlock code.
     */
    private static int gameMode;
    /**
     * Queue of input codes that the key and pointer callbacks append and the current screen drains
     * in paint. A code is a low byte from the mapping tables or a touch region code, or-ed with an
     * event flag. For example, a key press mapped to 38 arrives as 294, and a touch released
     * inside region 38 arrives as 16422. Letters arrive as 0x10000 plus the uppercase character.
     */
    private static Vector keyEvents = new Vector();
    /**
     * ARGB scratch buffer of 240 by 260 (62400 ints), created on the first paint. updateFade fills
     * all of it as a full-screen overlay. The reward screen uses its first two badge-height bands
     * as source and destination rows.
     */
    public static int[] frameBuffer;
    /**
     * Set while a touch is inside the bottom-left region (code 38); drawSoftKeys then highlights
     * the left label. Every pointer event and resetTouchRegions clear it first.
     */
    private static boolean leftSoftKeyDown = false;
    /**
     * Right-side counterpart of leftSoftKeyDown for region 39. drawLoading reads the same touches
     * through selectHeld instead.
     */
    private static boolean rightSoftKeyDown = false;
    /**
     * Built by the public buildPauseMenu. paint, updateRace and onResume call selectById on it
     * when they switch to screen 4, so it has to exist before a race is shown. The quit-to-title
     * branch of run nulls it.
     */
    private static Menu pauseMenu;
    /**
     * Confirmation shown on screen 26 before a restart. updateRestartConfirm nulls it on every
     * exit path.
     */
    private static Menu restartMenu;
    private Menu titleMenu;
    /**
     * Progress of the current background load, raised step by step by run. drawTransition and
     * drawLoading treat targetStep equal to stepLimit as finished. beginLoad and startTrack zero
     * it.
     */
    public static int targetStep;
    /**
     * Step shown by the progress bar. The paint side raises it by at most one per frame toward
     * targetStep, so the bar moves smoothly even when run jumps ahead by 10.
     */
    private static int displayedStep;
    /**
     * Total steps of the current load: 12 at startup and after a race, 100 before a race, 10 for a
     * language change and 30 when quitting a race. Each caller sets it after beginLoad or
     * startTrack, because those do not.
     */
    private static int stepLimit;
    /**
     * Wrapped lines of the hint shown on the race loading screen. Created in run's startup branch,
     * filled by startTrack, and replaced when the hint-cycling key is pressed.
     */
    private static Vector loadingLines;
    private boolean selectHeld = false;
    private Menu infoMenu;
    private Menu detailMenu;
    private Menu exitConfirmMenu;
    private Menu summaryMenu;
    private Menu levelMenu;
    /**
     * Per world, the frameTableA entry last confirmed in world mode. The vehicle screen writes it
     * on confirm. When a world is cleared, the next world is seeded with the stage that cleared
     * it.
     */
    private static int[] worldProgress;
    /**
     * levelTable row to preselect in world mode. It is set to the first unwon slot when a world is
     * entered and to the row confirmed on the track screen.
     */
    private static int savedWorldLevel = 0;
    /**
     * frameTableA entry remembered for free mode; buildStageMenu copies it into stage. The track
     * screen can overwrite it when the new level does not admit the current entry.
     */
    private static int savedStage = 0;
    /**
     * levelTable row remembered for free mode; buildStageMenu copies it into level.
     */
    private static int savedLevel = 0;
    /**
     * Index into GameSprite.frameTableA, trackLocked, editedColors and RaceScene.vehicleColors for
     * the current selection. It is passed to RaceScene.startRace and stored beside a new best
     * time.
     */
    private static int stage;
    /**
     * Row of levelTable for the current race. It also indexes bestScores and builds the score key
     * Track1 to Track7.
     */
    private static int level;
    private Menu worldMenu;
    private boolean backgroundDrawn;
    /**
     * Six lines of the world panel: the tier, a fixed label, then the two level names, each
     * wrapped to at most two lines. Entries 3 and 5 hold the continuations and are drawn indented
     * past the "2: " prefix.
     */
    private String[] worldLabels;
    /**
     * For each levelTable row except the last, an x and a y read as two ints from data 254.
     * drawWorldSelect subtracts them from the panel origin so that the clip window shows that part
     * of the level image.
     */
    private int[][] levelBounds;
    /**
     * Drop shadow of 110 by 46 ARGB pixels drawn behind the level previews. Its alpha grows toward
     * the bottom rows and toward the left edge.
     */
    private int[] shadowPixels;
    /**
     * Overlay at alpha 92 drawn over locked content. Its width depends on the screen that built
     * it: 218 on the world screen, 228 on the vehicle screen, and the track image's size on the
     * track screen. Each screen nulls it on exit.
     */
    private int[] dimPixels;
    /**
     * World currently shown on screen 22. It may be beyond worldsCleared; the panel is then dimmed
     * and select is ignored.
     */
    private static int world;
    /**
     * World committed by pressing select on screen 22. During world-mode play it indexes
     * worldLevels, completedLevels, worldProgress, speedTable and worldTiers.
     */
    private static int worldIndex;
    private Menu stageMenu;
    /**
     * Array returned by GameSprite.levelInfo for the current stage. Entry 7 (class digit), entry 6
     * (type) and entry 0 (speed) feed the preview and results lines.
     */
    private static int[] trackInfo;
    private String titleLine;
    private String subtitleLine;
    private String detailLine;
    /**
     * Horizontal nudge of the arrow images after a change. It is set to -4 or 4 and moves one step
     * toward 0 each frame, so the pressed arrow slides back over four frames.
     */
    private int slideOffset;
    /**
     * stage as it was when the vehicle screen opened, restored if that screen is cancelled.
     */
    private int savedStageSelection;
    private Image previewImage;
    /**
     * Working copy of RaceScene.vehicleColors edited on the vehicle screen. It is copied back only
     * when the choice is confirmed, and overwritten from vehicleColors when cancelled.
     */
    private static int[] editedColors;
    private Menu levelSelectMenu;
    /**
     * level as it was when the track screen opened, restored if that screen is cancelled.
     */
    private int pendingLevel;
    private Menu exitMenu;
    /**
     * Results screen (14) menu. It is static because run's post-race branch and the reward and
     * award screens build it through buildStatsMenu.
     */
    private static Menu statsMenu;
    /**
     * "class / name" line at the top of the results. The class digit is added only for classes 1
     * to 3.
     */
    private static String statsLine;
    /**
     * Four rows of label, time and speed: rows 0 to 2 for laps, row 3 for the total.
     */
    private static String[][] statsRows;
    /**
     * Set by recordBestTime. It enables the submit item on the retry menu, adds a line to the
     * results box and shows the blinking notice.
     */
    private static boolean newRecord;
    /**
     * Clock.elapsed() captured at the start of the post-race branch. buildStatsMenu divides it by
     * the lap and total times to get the speed column.
     */
    private static int totalScore;
    /**
     * Start time of the current results phase's wait; it is reset each time the phase advances or
     * the blink toggles.
     */
    private static long statsStartTime;
    /**
     * Results animation phase: -1 for the first second, then 0 to 10 to reveal the rows. From 11
     * on only the record notice blinks.
     */
    private static int statsPhase;
    /**
     * Visibility of the blinking new-record notice, toggled once per delay from phase 10 on.
     */
    private static boolean statsBlink;
    /**
     * Milliseconds to wait in each results phase before advancing. Entry 6 also sets the length of
     * the divider sweep. Entries 10 and 11 only pace the record notice's blinking, because from
     * phase 10 on the phase stops growing.
     */
    private static final int[] statsDelays = {50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500};
    private Menu retryMenu;
    private Menu recordsMenu;
    private Menu rankMenu;
    private Menu registerMenu;
    private Menu inputMenu;
    private boolean submitting = false;
    private Menu networkErrorMenu;
    private Menu tableMenu;
    private Menu noFriendsMenu;
    private Menu scoreMenu;
    /**
     * Three option indices of the score options screen, packed as bits 0-7 (filter from
     * optionKeys), 8-15 (levelTable row) and 16-23 (index into scoreValues). They are kept across
     * visits, so the screen reopens with the last choice.
     */
    private int selectedOptions = 0;
    /**
     * levelTable row whose name heads the score table dialog.
     */
    private int tableLevel = 0;
    /**
     * Score view types parsed from the view-list app property: 0 for the global list and 2 for
     * friends. Parallel to scoreLabels; the global entry is always put first, wherever it appears
     * in the property.
     */
    private Vector scoreValues;
    /**
     * String ids naming each entry of scoreValues; they become the labels of the third score
     * option.
     */
    private Vector scoreLabels;
    /**
     * True when the view list includes friends. It adds the rename item to the summary and widens
     * the range of loading hints from 10 to 13.
     */
    private static boolean friendsEnabled = false;
    /**
     * Pixel scroll of the score table, kept between 0 and maxScroll. It moves by one row height
     * per key or by the drag distance.
     */
    private int scrollOffset = 0;
    /**
     * String ids for the first score option. Index 0 requests every entry with the filter %; any
     * other index appends its string before the %.
     */
    private static final int[] optionKeys = {467, 307, 308, 306};
    private Menu nameMenu;
    /**
     * Ten-character name being edited, padded with spaces. It can be submitted only when its
     * trimmed length exceeds 3.
     */
    private char[] nameChars = null;
    /**
     * Index of the edited character, kept between 0 and 9. Writing at index 9 leaves the cursor
     * there.
     */
    private int cursorPos = 0;
    /**
     * False while the character under the cursor is being cycled, which lets a right touch
     * advance. It turns true once the cursor has moved.
     */
    private boolean cursorMoved = false;
    /**
     * Reset to -1 whenever name editing starts or a character is committed. updateCursor advances
     * the cursor only while it holds another value.
     */
    private int lastKeyIndex = -1;
    /**
     * Position in charSet while the current character is being cycled. -1 means the next up or
     * down starts at charSet's first character.
     */
    private int keyCycleIndex = -1;
    private boolean cursorVisible = false;
    /**
     * Characters offered by up/down cycling on the name screens: 26 letters, 10 digits and a
     * hyphen.
     */
    private String charSet;
    /**
     * Which touch arrow on the name screens is drawn pressed: 0 left, 1 up, 2 down, 3 right, -1
     * none. Touch press or drag codes 128 to 131 set it, and any touch release clears it.
     */
    private static int pickedDirection = -1;
    /**
     * Makes drawDirectionButtons add the four arrow touch regions only once per visit. It is reset
     * when a name screen is built.
     */
    private static boolean nameIconsDrawn = false;
    /**
     * Where the online screens return and which request is in flight, packed as a screen number in
     * the high 16 bits and a menu id in the low bits. For example, 655360 is screen 10 with id 0
     * and 327683 is screen 5 with id 3. It is set to -1 after the user backs out.
     */
    private int nextScreenAfter;
    /**
     * Marks that the leaderboard request issued after registration is pending. The next success
     * then builds the summary instead of issuing another request.
     */
    private boolean trackLoaded;
    /**
     * Entries from the Track7 request made after registration. Element 0's name becomes the player
     * line of the summary, and "-/-" is shown when there are none.
     */
    private TrackEntry[] tracks;
    /**
     * Entries shown by the score table screen, replaced by each successful score request or copied
     * from tracks.
     */
    private TrackEntry[] trackList;
    /**
     * Shows the confirmed name and the player code from TextEntry on screen 37.
     */
    private Menu renameMenu;
    /**
     * Menu of the rename screen (36), whose footer appears only once the name is long enough.
     */
    private Menu nameEntryMenu;
    /**
     * Message shown on screen 38 after a score submission succeeds.
     */
    private Menu confirmNameMenu;
    private Menu languageMenu;
    /**
     * Screen that opened the language list: 41 on the first-run path, which offers no back, or 20
     * from settings.
     */
    private int returnScreen;
    /**
     * Language names allowed by the language-pack property. null means every entry of
     * languageNames is offered.
     */
    private Vector enabledLanguages;
    /**
     * The seven language names read from strings 277 to 283 on the first paint. loadLangPack
     * matches against them, and currentFileName returns the selected one.
     */
    private Vector languageNames;
    private Menu soundMenu;
    /**
     * Timestamp shared by the fade state machine and the name cursor blink. It is -1 until the
     * fade's first frame.
     */
    private long timerStart;
    /**
     * Image id given to startFade. After the fade, screen 43 uses it to choose the next step: 20
     * starts the startup loader and 21 opens the title.
     */
    private int pendingAction;
    /**
     * When true, the fade holds on its image and blinks a prompt until a key or touch press,
     * instead of holding for 3000 ms.
     */
    private boolean waitForKey;
    /**
     * Lines of string 460 wrapped to 180 px, drawn under the fade image while waitForKey holds.
     */
    private Vector promptLines;
    /**
     * Color the fade-in overlay starts from; the fade-out always goes to black.
     */
    private int fadeColor;
    /**
     * Color filled behind the fade image during both fades.
     */
    private int backgroundColor;
    /**
     * Fade state from -1 to 3; see updateFade.
     */
    private byte fadeState;
    /**
     * Image shown by the fade. It is released after the second splash so the title does not keep
     * it.
     */
    private Image fadeImage;
    /**
     * Set when the trial-page property is non-empty. It disables three title entries, adds a trial
     * item and sends the player to the trial page after each race.
     */
    private boolean trialMode;
    /**
     * True when the trial-implementation property equals static. The trial page then only shows
     * text and never opens the address.
     */
    private boolean staticTrial;
    /**
     * Address opened when leaving through the trial page, unless the trial is static.
     */
    private String trialUrl;
    private Menu trialMenu;
    /**
     * Shared by the achievements list (screen 18) and the post-race award popup (screen 19); each
     * nulls it when done.
     */
    private static Menu popupMenu;
    /**
     * Wrapped text for the reward and award screens. drawResultPopup reuses it as scratch for each
     * achievement, so its contents do not outlast one call.
     */
    private static Vector popupLines = new Vector();
    private static Menu rewardMenu;
    /**
     * Image of the unlocked item, loaded by showNextUnlock and dropped when the unlock queue
     * empties.
     */
    private static Image rewardBadge;
    /**
     * Corner image for vehicle unlocks of tier 1 or 2. When it is present, the badge slides in row
     * by row from frameBuffer.
     */
    private static Image rewardOverlay;
    /**
     * Image 50 + selectedLanguage, drawn at the top of the reward screen.
     */
    private static Image rewardIcon;
    /**
     * Frames left before a reward can be dismissed. It is set to 20 for vehicle unlocks and zeroed
     * when the row animation runs out or a press skips it.
     */
    private static int rewardTimer;
    /**
     * One entry per badge row: -1 means not yet started; otherwise it holds the horizontal offset
     * still to travel, halved each frame.
     */
    private static int[] dropOffsets;
    private static Menu settingsMenu;
    private int returnTo;
    private Menu resetMenu;
    /**
     * One row per level: column 1 is the level image, column 4 its name string and column 5 its
     * track image. The last row differs from row 0 only in its name, 332, and that name switches
     * on the vehicle restriction in isVehicleUnavailable and the extra image 241.
     */
    public static int[][] levelTable = {
        {271, 242, -2048, 171520, 326, 248},
        {272, 243, 1024, 203776, 327, 249},
        {273, 244, -1024, 325120, 328, 250},
        {274, 245, -2048, 265216, 329, 251},
        {275, 246, -2048, 170496, 330, 252},
        {276, 247, -2048, 180224, 331, 253},
        {271, 242, -2048, 171520, 332, 248}
    };
    /**
     * One flag per frameTableA entry. A locked entry can be viewed but not chosen. After a reset
     * only entries 0 to 2 are open.
     */
    private static boolean[] trackLocked;
    /**
     * For world w and slot i of worldLevels[w], the frameTableA entries opened when that slot is
     * first won.
     */
    private static int[][][] unlockFeatures = {
        {{3, 4, 5}},
        {new int[0], new int[0]},
        {new int[0], {6, 7, 8}},
        {new int[0], new int[0]},
        {new int[0], new int[0]}
    };
    /**
     * One flag per levelTable row, used as the lock in free mode. After a reset only row 0 is
     * open.
     */
    private static boolean[] worldLocked;
    /**
     * For world w and slot i, the levelTable rows opened for free mode when that slot is first
     * won.
     */
    private static int[][][] levelRewards = {
        {{6}},
        {{1}, {2}},
        {{3}, new int[0]},
        {new int[0], {4}},
        {new int[0], {5}}
    };
    /**
     * For each world, its levelTable rows in play order; a slot becomes playable only after the
     * slots before it are won. Row 3 appears in worlds 2 and 3, so a row can belong to several
     * worlds.
     */
    private static int[][] worldLevels = {
        {0},
        {1, 2},
        {3, 1},
        {3, 4},
        {2, 5}
    };
    /**
     * For world w and slot i, a speed that levelSpeed scales by 2^14/25: -25 gives -16384 and -20
     * gives -13107.
     */
    private static int[][] speedTable = {{-25}, {-25, -25}, {-25, -25}, {-20, -20}, {-20, -20}};
    /**
     * The vehicle tier of each world, passed to startRace. isVehicleUnavailable admits frameTableA
     * classes up to 177 for tier 3, up to 183 for tier 2 and up to 189 for tier 1.
     */
    private static int[] worldTiers = {3, 2, 2, 1, 1};
    /**
     * Number of worlds cleared, 0 to 5. Worlds up to this index are open, and it equals
     * worldLevels.length once all are done.
     */
    private static int worldsCleared;
    /**
     * Per world, how many of its slots have been won in order. Slot i is playable when this is at
     * least i, and shown as done when it is greater.
     */
    private static int[] completedLevels;
    /**
     * One entry per levelTable row: [0] is the best total time, -1 when there is none, and [1] is
     * the frameTableA entry that set it.
     */
    private static int[][] bestScores = new int[levelTable.length][2];
    /**
     * Lifetime counters: 0 races without a crash, 1 wins, 2 summed Clock.elapsed(), 3 summed
     * distance, 4 races finished, 5 frameTableA entries opened, 6 levels opened. A reset sets
     * counters 5 and 6 to 3 and 1.
     */
    private static int[] statCounters = new int[7];
    /**
     * Pending award popups as {image id, text id}. Filled after each race and by queueUnlocks, and
     * shown one at a time on screen 19 after any unlocks.
     */
    private static Vector awardQueue = new Vector();
    /**
     * Pending unlock screens as {kind, index}: kind 0 is a frameTableA entry, 1 a levelTable row,
     * 2 a world. They are shown before any awards.
     */
    private static Vector unlockQueue = new Vector();
    /**
     * Online helper, created on demand. The flows that leave online screens cancel it and set it
     * to null.
     */
    private static TextEntry textEntry = null;
    /**
     * Result posted through setPendingAction while screen 31 waits. 1 continues the current flow,
     * 2 and 3 show the network error, and -1 means nothing is pending.
     */
    private static int pendingMenuAction = -1;
    /**
     * Offset of the current hint from string 387 while hints are cycled by key.
     */
    private static int hintIndex = 0;
    /**
     * Toggles flipped by the three key sequences. When index 1 becomes set outside trial mode,
     * every level and vehicle opens. Index 2 pins the first hint and lets an up press cycle hints
     * on the loading screen.
     */
    public static boolean[] cheatKeys = new boolean[3];
    /**
     * Number of keys matched so far. One counter is shared by all three sequences, so the next key
     * is compared against the same position in each of them.
     */
    private static int cheatIndex = 0;
    private static final int[][] cheatSequences = {{49, 49, 57, 55}, {55, 51, 49, 57}, {57, 57, 55, 49}};
    private boolean paused;
    /**
     * Set while paint runs so that a reentrant call returns at once.
     */
    private static boolean painting = false;
    /**
     * Set when race setup finishes; drawLoading blinks the continue label relative to this time.
     */
    private static long blinkTime;
    /**
     * Start of the current hint page's 2-second display on the loading screen.
     */
    private static long loadingTime;
    /**
     * Hint page shown on the loading screen.
     */
    private static int loadingPage;
    /**
     * Rectangles {x1, y1, x2, y2, code}, tested by the pointer callbacks from newest to oldest. A
     * touch strictly inside one queues its code with the event flag.
     */
    private static Vector touchRegions = new Vector();
    /**
     * Pointer position at the last press or drag, used to compute drag deltas.
     */
    private static int lastPointerX = 0;
    private static int lastPointerY = 0;
    /**
     * Summed pointer movement since the last press. The score table applies dragDeltaY and zeroes
     * it.
     */
    private static int dragDeltaX = 0;
    public static int dragDeltaY = 0;
    /**
     * Screen that drawTransition opens after the post-race load: 23 for unlocks, 19 for awards or
     * 14 for the results.
     */
    private static int nextScreenAfterStatic;
    /**
     * Time of the previous paint, 0 until the first. A gap of more than 1500 ms on the race screen
     * pauses the race.
     */
    private static long lastPaintTime = 0L;
    /**
     * Time of the previous frame, for the optional FPS counter.
     */
    private static long lastFrameTime;
    /**
     * Read from the FPS-Enabled property; when set, paint draws 1000/(frame ms + 1) in the top
     * corner.
     */
    private static boolean showFps = false;
    /**
     * Pairs of (key code, action code), checked first by mapKeyToAction. Canvas.KEY_NUM0 to
     * KEY_NUM9 (48 to 57) map to 16 to 25, KEY_STAR to 26 and KEY_POUND to 27, and the four
     * negative codes map to 37 to 40.
     */
    private static final int[] keyToButton = {
        -5, 37,
        -6, 38,
        -7, 39,
        -16, 40,
        48, 16,
        49, 17,
        50, 18,
        51, 19,
        52, 20,
        53, 21,
        54, 22,
        55, 23,
        56, 24,
        57, 25,
        42, 26,
        35, 27
    };
    /**
     * Fallback pairs of (Canvas game action, action code): LEFT, RIGHT, UP, DOWN and FIRE become
     * 33, 34, 35, 36 and 37. They are used only for keys missing from keyToButton.
     */
    private static final int[] gameActionToButton = {2, 33, 5, 34, 1, 35, 6, 36, 8, 37};
    /**
     * Pairs of (Canvas game action, button code) for mapKeyToButton: LEFT, RIGHT, UP, DOWN and
     * FIRE become 128 to 132. The arrow touch regions use the same codes, so 384 to 387 are arrow
     * presses and 388 is a FIRE press.
     */
    private static final int[] buttonToGameAction = {2, 128, 5, 129, 1, 130, 6, 131, 8, 132};
    /**
     * Previous key code, compared with the next press to queue a double press within 500 ms.
     */
    private int lastKey;
    private long lastKeyTime;
    /**
     * Region code of the previous touch press, used with lastTouchTime for the touch double press.
     */
    private static int lastTouchRegion;
    private static long lastTouchTime;

    /**
     * Registers this canvas in instance for static callers, switches to full screen and reads two
     * flags from app properties. A missing or empty property leaves its flag false.
     */
    public GameCanvas() {
        String[] keyLetters = {"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        this.charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";
        this.trackLoaded = false;
        this.tracks = null;
        this.trackList = null;
        this.timerStart = -1L;
        this.pendingAction = -1;
        this.waitForKey = false;
        this.backgroundColor = 0;
        this.fadeState = -1;
        this.fadeImage = null;
        this.trialMode = false;
        this.staticTrial = false;
        this.paused = false;
        instance = this;
        this.setFullScreenMode(true);
        String appProperty;
        if ((appProperty = App.instance.getAppProperty("Cheats-Enabled")) != null && appProperty != "") {
            cheatsEnabled = "TRUE".equals(appProperty.toUpperCase());
        }
        String fpsProperty;
        if ((fpsProperty = App.instance.getAppProperty("FPS-Enabled")) != null && fpsProperty != "") {
            showFps = "TRUE".equals(fpsProperty.toUpperCase());
        }
    }

    /**
     * Background half of each loading screen, chosen by screenState. Each branch raises targetStep
     * as it works so the paint thread can show progress, and ends with targetStep equal to
     * stepLimit. It shares the static fields with paint, so the paint side must not route away
     * until it sees that final value.
     */
    public final void run() {
        switch (screenState) {
            case 1:
                {
                    Feedback.init();
                    resetTouchRegions();
                    // A comma-separated list. The token scores puts the global view first and the
                    // token friends appends the friends view and turns on friends features; other
                    // tokens are ignored. For example "friends, scores" yields scoreValues [0, 2].
                    String appProperty = App.instance.getAppProperty("NAMCO-HISCORE-VIEW");
                    int start = 0;
                    int end = 0;
                    this.scoreValues = new Vector();
                    this.scoreLabels = new Vector();
                    if (appProperty != null) {
                        // The loop ends after the token that reaches the end of the string; an
                        // indexOf result of -1 is turned into the string length for that token.
                        while (end != appProperty.length()) {
                            if ((end = appProperty.indexOf(",", start)) == -1) {
                                end = appProperty.length();
                            }
                            String token;
                            if ((token = appProperty.substring(start, end).trim()).equals("scores")) {
                                this.scoreValues.insertElementAt(new Integer(0), 0);
                                this.scoreLabels.insertElementAt(new Integer(462), 0);
                            }
                            if (token.equals("friends")) {
                                this.scoreValues.addElement(new Integer(2));
                                this.scoreLabels.addElement(new Integer(461));
                                friendsEnabled = true;
                            }
                            start = end + 1;
                        }
                    }
                    // loadLangPack matches against languageNames, which paint's first frame fills
                    // before this thread starts.
                    this.loadLangPack(App.instance.getAppProperty("NAMCO-LANG-PACK"));
                    this.trialUrl = App.instance.getAppProperty("NAMCO-TRIAL-HTML");
                    // Trial mode is on for any non-empty trial address; the title, results and
                    // trial screens read it.
                    this.trialMode = this.trialUrl != null && !this.trialUrl.equals("");
                    String appProperty1 = App.instance.getAppProperty("NAMCO-TRIAL-IMPL");
                    this.staticTrial = appProperty1 != null && appProperty1.equals("static");
                    // The increments below add up to 11 steps before the final jump to stepLimit
                    // (12), so each finished call moves the bar.
                    ++targetStep;
                    // The progress arrays are allocated here, sized from the world and level
                    // tables, because loadProgress and resetProgress write into them.
                    worldProgress = new int[worldLevels.length];
                    completedLevels = new int[worldLevels.length];
                    worldLocked = new boolean[levelTable.length];
                    trackLocked = new boolean[GameSprite.frameTableA.length];
                    ++targetStep;
                    RaceScene.init();
                    // Sized like trackLocked so that every frameTableA entry has an editable
                    // color.
                    editedColors = new int[GameSprite.frameTableA.length];
                    // Runs after the arrays above and RaceScene.init, since it fills them and
                    // RaceScene.vehicleColors. A failed read falls back to resetProgress.
                    loadProgress();
                    ++targetStep;
                    TextFont.loadFonts();
                    ++targetStep;
                    Store.instance.attach(this);
                    ++targetStep;
                    loadingLines = new Vector();
                    GameSprite.init();
                    targetStep += 2;
                    TextFont.unloadFonts();
                    ++targetStep;
                    TextFont.loadFonts();
                    ++targetStep;
                    try {
                        // Util.init gets data 6. A load failure is swallowed, and the rest of
                        // startup goes on.
                        Util.init(Resources.loadData(6, 0));
                        Resources.commit();
                    } catch (Exception ex) {
                    }
                    ++targetStep;
                    Menu.loadGraphics();
                    ++targetStep;
                    Menu.initLayout();
                    Store.instance.isAvailable(0);
                    // Marks the load done. drawTransition then opens the language list if none is
                    // saved, and otherwise the sound prompt.
                    targetStep = stepLimit;
                    return;
                }
            case 6:
                // Race setup for screen 6. The speed comes from levelSpeed, and the tier from the
                // chosen entry in free mode or from the world in world mode.
                this.selectHeld = false;
                RaceScene.startRace(level, stage, levelSpeed(worldIndex, level), gameMode == 0 ? GameSprite.tierForLevel(stage) : worldTiers[worldIndex]);
                // Starts the blink clock for the continue label that drawLoading shows once the
                // bar is full.
                blinkTime = System.currentTimeMillis();
                targetStep = stepLimit;
                return;
            case 25:
                {
                    // Post-race bookkeeping for screen 25, reached from finishRace.
                    // Clock.elapsed() is sampled before endRace; the same value becomes totalScore
                    // and is also added to statCounters[2] below.
                    totalScore = Clock.elapsed();
                    RaceScene.endRace();
                    ++targetStep;
                    Menu.clearBackground();
                    ++targetStep;
                    Feedback.clearQueue();
                    ++targetStep;
                    Feedback.releasePlayers();
                    ++targetStep;
                    TextFont.unloadFonts();
                    ++targetStep;
                    Menu.initLayout();
                    ++targetStep;
                    awardQueue.removeAllElements();
                    unlockQueue.removeAllElements();
                    // Each counter below rises by one per race and is tested with ==, so each
                    // award is queued on exactly one race. For every counter the three thresholds
                    // use images 238, 239 and 237 in order.
                    if (RaceScene.crashCount == 0) {
                        ++statCounters[0];
                        if (statCounters[0] == 1) {
                            awardQueue.addElement(new int[]{238, 400});
                        }
                        if (statCounters[0] == 3) {
                            awardQueue.addElement(new int[]{239, 401});
                        }
                        if (statCounters[0] == 6) {
                            awardQueue.addElement(new int[]{237, 402});
                        }
                    }
                    if (RaceScene.position == 1) {
                        ++statCounters[1];
                        if (statCounters[1] == 1) {
                            awardQueue.addElement(new int[]{238, 403});
                        }
                        if (statCounters[1] == 5) {
                            awardQueue.addElement(new int[]{239, 404});
                        }
                        if (statCounters[1] == 10) {
                            awardQueue.addElement(new int[]{237, 405});
                        }
                    }
                    // Time awards compare the quotient by 60300 before and after adding this race,
                    // so an award is queued only on the race that crosses 500, 1000 or 3000. For
                    // example, going from 30149999 to 30160000 moves the quotient from 499 to 500.
                    int previousTotal = statCounters[2];
                    statCounters[2] += Clock.elapsed();
                    if (previousTotal / 60300 < 500 && statCounters[2] / 60300 >= 500) {
                        awardQueue.addElement(new int[]{238, 406});
                    }
                    if (previousTotal / 60300 < 1000 && statCounters[2] / 60300 >= 1000) {
                        awardQueue.addElement(new int[]{239, 407});
                    }
                    if (previousTotal / 60300 < 3000 && statCounters[2] / 60300 >= 3000) {
                        awardQueue.addElement(new int[]{237, 408});
                    }
                    // Distance is added only while the total is below the last threshold, 3015000;
                    // each award is queued on the race that crosses 301500, 1507500 or 3015000.
                    // The final race may carry the total past 3015000, after which it stops
                    // changing.
                    if (RaceScene.distance > 0 && statCounters[3] < 3015000) {
                        int previousSplit = statCounters[3];
                        statCounters[3] += RaceScene.distance;
                        if (statCounters[3] >= 301500 && previousSplit < 301500) {
                            awardQueue.addElement(new int[]{238, 409});
                        }
                        if (statCounters[3] >= 1507500 && previousSplit < 1507500) {
                            awardQueue.addElement(new int[]{239, 410});
                        }
                        if (statCounters[3] >= 3015000 && previousSplit < 3015000) {
                            awardQueue.addElement(new int[]{237, 411});
                        }
                    }
                    ++statCounters[4];
                    if (statCounters[4] == 50) {
                        awardQueue.addElement(new int[]{238, 412});
                    }
                    if (statCounters[4] == 100) {
                        awardQueue.addElement(new int[]{239, 413});
                    }
                    if (statCounters[4] == 300) {
                        awardQueue.addElement(new int[]{237, 414});
                    }
                    ++targetStep;
                    Menu.showBackground();
                    ++targetStep;
                    // Unlocks are granted only for a world-mode win.
                    if (gameMode == 1 && RaceScene.position == 1) {
                        queueUnlocks();
                    }
                    ++targetStep;
                    // Progress, including any unlocks just granted, is stored before the reward
                    // screens appear.
                    saveProgress();
                    ++targetStep;
                    // Unlock screens come first. Awards queued above wait until drawRewardScreen
                    // empties the unlock queue, and it then opens the award popup itself.
                    if (unlockQueue.size() > 0) {
                        (rewardMenu = new Menu(Resources.getString(288), 0)).setFooter(Resources.getString(439));
                        showNextUnlock();
                        nextScreenAfterStatic = 23;
                        targetStep = stepLimit;
                        return;
                    }
                    ++targetStep;
                    // Group 196845 is requested for the award screen and unloaded when the award
                    // queue empties.
                    if (awardQueue.size() > 0) {
                        try {
                            Resources.commit();
                            Resources.requestGroup(196845, 3);
                            Resources.commit();
                        } catch (Exception ex) {
                        }
                        (popupMenu = new Menu(Resources.getString(451), 0)).setFooter(Resources.getString(439));
                        showAwardPopup();
                        nextScreenAfterStatic = 19;
                        targetStep = stepLimit;
                        return;
                    }
                    ++targetStep;
                    // With no unlocks or awards, the transition goes straight to the results.
                    buildStatsMenu();
                    nextScreenAfterStatic = 14;
                    targetStep = stepLimit;
                    return;
                }
            case 27:
                try {
                    // Language switch for screen 27: string group 13697295 is unloaded and loaded
                    // again under the new language, and the bar jumps to 9 of 10 before the
                    // reload.
                    Resources.unloadGroup(13697295, 3);
                    Resources.commit();
                    targetStep = 9;
                    Resources.setLanguage(selectedLanguage);
                    Resources.requestGroup(13697295, 3);
                    Resources.commit();
                } catch (Exception ex) {
                }
                // Stores the choice, so later runs read a language and skip the language list.
                saveProgress();
                this.languageMenu = null;
                targetStep = stepLimit;
                return;
            case 28:
                // Quit to the title for screen 28. The pause menu is dropped and the race ended,
                // and the jumps of 10 carry the bar through its 30 steps.
                pauseMenu = null;
                ++targetStep;
                RaceScene.endRace();
                ++targetStep;
                TextFont.unloadFonts();
                targetStep += 10;
                Menu.initLayout();
                targetStep += 10;
                this.buildTitleMenu();
                ++targetStep;
                targetStep = stepLimit;
                break;
            default:
                break;
        }
    }

    /**
     * Speed passed to RaceScene.startRace. Free mode always uses -3276. World mode finds the slot
     * of levelIndex in worldIndex's list, taking slot 0 if it is absent, and scales
     * speedTable[speedIndex][slot] by 2^14/25. For example, -20 gives -327680 / 25 = -13107.
     */
    private static int levelSpeed(int speedIndex, int levelIndex) {
        if (gameMode == 0) {
            return -3276;
        }
        int speedColumn = 0;
        int length = worldLevels[worldIndex].length;
        // The loop runs downward and assigns on every match, so the lowest matching slot wins.
        while (length-- > 0) {
            if (worldLevels[worldIndex][length] == levelIndex) {
                speedColumn = length;
            }
        }
        return (speedTable[speedIndex][speedColumn] << 14) / 25;
    }

    /**
     * Switches screens. The new screen starts with only the two soft-key touch regions, Menu's
     * transient state is reset, and queued input is dropped so that a key meant for the old screen
     * cannot act on the new one.
     */
    private static void gotoScreen(int screen) {
        resetTouchRegions();
        Menu.resetState();
        keyEvents.removeAllElements();
        screenState = screen;
    }

    /**
     * Prepares a loading screen. It records the backdrop and bar flags, requests the loading
     * images (plus image 44 when a backdrop is wanted) and string group 393238, unloads group 22,
     * and zeroes both progress counters. Callers set stepLimit afterwards. Load errors are
     * swallowed, so a missing resource shows only when drawn.
     */
    private static void beginLoad(boolean backdrop, boolean bar) {
        showBackdrop = backdrop;
        showBar = bar;
        try {
            Resources.request(7, 2);
            if (backdrop) {
                Resources.request(44, 2);
            }
            Resources.requestGroup(393238, 2);
            Resources.unloadGroup(22, 3);
            Resources.commit();
        } catch (Exception ex) {
        }
        statusText = Resources.getString(458);
        displayedStep = 0;
        targetStep = 0;
    }

    /**
     * Builds the title menu (screen 5). Item ids: 0 free mode, 1 world mode, 2 records, 3 online
     * (only when TextEntry.isSupported), 4 settings, 5 info, 7 trial page in trial mode, plus a
     * header item when the store is available. Trial mode disables ids 1, 2 and 3. It also starts
     * looping sound 13 and shows the menu background.
     */
    private void buildTitleMenu() {
        this.titleMenu = new Menu(Resources.getString(291), 3);
        this.titleMenu.addItem(Resources.getString(292), 0);
        this.titleMenu.addItem(Resources.getString(293), 1);
        this.titleMenu.addItem(Resources.getString(294), 2);
        if (Store.instance.isAvailable(0)) {
            this.titleMenu.addHeaderItem(Resources.getString(295));
        }
        if (this.trialMode) {
            this.titleMenu.disableItem(1, false);
            this.titleMenu.disableItem(2, false);
        }
        if (textEntry == null) {
            textEntry = new TextEntry(this);
        }
        if (TextEntry.isSupported()) {
            this.titleMenu.addItem(Resources.getString(296), 3);
            if (this.trialMode) {
                this.titleMenu.disableItem(3, false);
            }
        }
        this.titleMenu.addItem(Resources.getString(297), 4);
        this.titleMenu.addItem(Resources.getString(298), 5);
        if (this.trialMode) {
            this.titleMenu.addItem(Resources.getString(299), 7);
        }
        this.titleMenu.setFooter(Resources.getString(443));
        this.titleMenu.setHint(Resources.getString(444));
        Menu.resetState();
        Feedback.play(13, true);
        Menu.showBackground();
    }

    /**
     * Builds the pre-race menu (screen 11) with items 0 race, 1 vehicle and 2 track. stage and
     * level are restored from the free-mode or world-mode saved values, and the track item is
     * disabled for worlds with one level. It then loads the vehicle preview and requests the level
     * image and image 241 that drawLevelSelect draws.
     */
    private void buildStageMenu() {
        int titleKey = 300;
        if (gameMode == 0) {
            stage = savedStage;
            level = savedLevel;
        } else {
            // World-mode titles are strings 316 to 320, one per world.
            titleKey = 316 + worldIndex;
            stage = worldProgress[worldIndex];
            level = savedWorldLevel;
        }
        this.levelMenu = new Menu(Resources.getString(titleKey), 0);
        this.levelMenu.addItem(Resources.getString(301), 0);
        this.levelMenu.addItem(Resources.getString(302), 1);
        this.levelMenu.addItem(Resources.getString(303), 2);
        if (gameMode == 1 && worldLevels[worldIndex].length < 2) {
            this.levelMenu.disableItem(2, false);
        }
        this.levelMenu.setFooter(Resources.getString(443));
        this.levelMenu.setHint(Resources.getString(440));
        Menu.resetScroll();
        this.loadPreview();
        try {
            Resources.commit();
            Resources.request(levelTable[level][1], 2);
            Resources.request(241, 2);
            Resources.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Pause menu ids: 0 resume, 1 restart, 2 settings, 3 quit.
     */
    public static void buildPauseMenu() {
        (pauseMenu = new Menu(Resources.getString(340), 3)).addItem(Resources.getString(341), 0);
        pauseMenu.addItem(Resources.getString(432), 1);
        pauseMenu.addItem(Resources.getString(297), 2);
        pauseMenu.addItem(Resources.getString(342), 3);
        pauseMenu.setFooter(Resources.getString(443));
        pauseMenu.setHint(Resources.getString(440));
    }

    /**
     * Fills a width-by-height ARGB array with the low 24 bits of color at alpha 92, about 36
     * percent, so the dimmed content stays visible.
     */
    private static void fillArgb(int[] pixels, int width, int height, int color, byte unused) {
        int row = -1;
        while (++row < height) {
            int column = -1;
            while (++column < width) {
                pixels[column + width * row] = (92 << 24) | (0xFFFFFF & color);
            }
        }
    }

    /**
     * Prepares the world screen (22). It loads the level image group and data 254, reads the crop
     * offsets, builds the menu, clamps the starting world, fills the labels, and builds the shadow
     * and dim buffers.
     */
    private void loadWorld(int worldNumber) {
        try {
            Resources.requestGroup(852209, 2);
            Resources.request(254, 1);
            Resources.commit();
        } catch (Exception ex) {
        }
        // Data 254 holds two ints for every row but the last. A short read stops early and leaves
        // zeros in the remaining rows.
        this.levelBounds = new int[levelTable.length - 1][2];
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Resources.getData(254)));
        try {
            int index = -1;
            while (++index < levelTable.length - 1) {
                this.levelBounds[index][0] = stream.readInt();
                this.levelBounds[index][1] = stream.readInt();
            }
            stream.close();
        } catch (IOException ex) {
        }
        this.worldMenu = new Menu(Resources.getString(315), 0);
        this.worldMenu.setFooter(Resources.getString(443));
        this.worldMenu.setHint(Resources.getString(440));
        this.backgroundDrawn = false;
        world = worldNumber;
        // worldsCleared reaches worldLevels.length once every world is done, so the shown world is
        // clamped to the last one.
        if (worldNumber >= worldLevels.length) {
            world = worldLevels.length - 1;
        }
        this.refreshWorldLabels();
        this.shadowPixels = new int[5060];
        int row = -1;
        while (++row < 46) {
            int column = -1;
            while (++column < 110) {
                // Alpha is row*(110-column)*256/5060 over a 0xA00000 base. The top row is fully
                // clear; the bottom-left pixel gets 45*110*256/5060 = 250, and the bottom-right
                // about 2.
                this.shadowPixels[row * 110 + column] = ((row * (110 - column) << 8) / 5060) << 24 | 0xA00000;
            }
        }
        // Panel height below the header: six text lines, 24 px of padding and the 46 px preview
        // strip. drawWorldSelect starts its panel height from the same sum.
        int dimHeight = ((TextFont.body.height + 4) * 6) + 24 + 46;
        this.dimPixels = new int[dimHeight * 218];
        fillArgb(this.dimPixels, 218, dimHeight, -1602945024, (byte) 92);
    }

    /**
     * Online summary (screen 10): the player line from tracks, then items 0 (leaderboard for the
     * current level), 1 (score options, only when a view list exists), 2 (the Track7 list) and 3
     * (rename, only with friends). Item 0 is disabled and item 1 selected when levelTable row 0
     * has no best time.
     */
    private void buildSummaryMenu() {
        this.summaryMenu = new Menu(Resources.getString(417), 6);
        String lastTrack;
        if (this.tracks != null && this.tracks.length > 0) {
            lastTrack = this.tracks[0].name;
        } else {
            lastTrack = "-/-";
        }
        this.summaryMenu.addTextLine(Resources.getString(424) + "|" + lastTrack);
        this.summaryMenu.addItem(Resources.getString(427), 0);
        if (this.scoreValues != null && this.scoreValues.size() > 0) {
            this.summaryMenu.addItem(Resources.getString(286), 1);
        }
        this.summaryMenu.addItem(Resources.getString(428), 2);
        if (friendsEnabled) {
            this.summaryMenu.addItem(Resources.getString(426), 3);
        }
        this.summaryMenu.setFooter(Resources.getString(443));
        this.summaryMenu.setHint(Resources.getString(440));
        if (bestScores[0][0] < 0) {
            this.summaryMenu.disableItem(0, false);
            this.summaryMenu.selectById(1);
        }
    }

    /**
     * Appends one achievement row to popupMenu: a separator, then the image and the wrapped text
     * side by side. Text wraps to 210 minus the width of image 240 minus 8, so every row lines up
     * in the same columns whichever image is passed.
     */
    private static void drawResultPopup(Image image, String text) {
        TextFont font = TextFont.body;
        int wrapWidth = 210 - Resources.getImage(240).getWidth() - 8;
        int blockHeight = Resources.getImage(240).getHeight() + 4;
        popupLines.removeAllElements();
        Menu.wrapText(text, popupLines, wrapWidth, font);
        int textHeight = popupLines.size() * (font.height + 4);
        popupMenu.addSeparator();
        popupMenu.addSpacer(8);
        // When the image is taller, the text is centered beside it. For example, a 40 px block
        // beside two 16 px lines (32 px) gets 4 px of spacing above and below the text.
        if (blockHeight > textHeight) {
            popupMenu.addImageEntry(image);
            popupMenu.addSpacer((blockHeight - textHeight) / 2);
            for (int line = 0; line < popupLines.size(); ++line) {
                popupMenu.addTextEntry((String) popupLines.elementAt(line), 210 - wrapWidth, TextFont.body);
                popupMenu.addSpacer(TextFont.body.height + 4);
            }
            popupMenu.addSpacer((blockHeight - textHeight) / 2);
        } else {
            // When the text is taller, offset walks down one line per row, and the image goes in
            // after the line where it falls within one line height. For example, three 16 px lines
            // beside a 40 px block give offset 4, so the image follows a 4 px spacer on the first
            // line, then a 12 px spacer.
            int offset = (textHeight - blockHeight) / 2;
            for (int line = 0; line < popupLines.size(); ++line) {
                popupMenu.addTextEntry((String) popupLines.elementAt(line), 210 - wrapWidth, TextFont.body);
                if (offset >= 0 && offset < TextFont.body.height + 4) {
                    popupMenu.addSpacer(offset);
                    popupMenu.addImageEntry(image);
                    popupMenu.addSpacer(TextFont.body.height + 4 - offset);
                } else {
                    popupMenu.addSpacer(TextFont.body.height + 4);
                }
                offset -= TextFont.body.height + 4;
            }
        }
        popupMenu.addSpacer(8);
    }

    /**
     * Settings list for screen 20. The language item (0) and the reset item (3) appear only when
     * it is opened from the title (screen 5). returnTo records where back leads: 5 for the title
     * or 4 for pause.
     */
    private void buildSettingsMenu(int screen) {
        this.returnTo = screen;
        settingsMenu = new Menu(Resources.getString(343), 3);
        if (screen == 5) {
            settingsMenu.addItem(Resources.getString(353), 0);
        }
        settingsMenu.addItem(Resources.getString(344) + ": " + Resources.getString(Feedback.soundLabel()), 1);
        settingsMenu.addItem(Resources.getString(345) + " " + Resources.getString(Feedback.vibrationLabel()), 2);
        if (screen == 5) {
            settingsMenu.addItem(Resources.getString(361), 3);
        }
        settingsMenu.setFooter(Resources.getString(443));
        settingsMenu.setHint(Resources.getString(440));
    }

    /**
     * Prepares screen 31. submitting chooses the waiting text, 459 when a score is submitted and
     * 422 otherwise, and a new empty menu receives keys while waiting.
     */
    private void setInputMode(boolean enabled) {
        this.submitting = enabled;
        this.inputMenu = new Menu("", -1);
    }

    /**
     * levelIndex becomes tableLevel, the levelTable row whose name titles the score table.
     */
    private void buildScoreTable(int textKey, int levelIndex) {
        this.scrollOffset = 0;
        this.tableLevel = levelIndex;
        this.tableMenu = new Menu(Resources.getString(textKey), -1);
        this.tableMenu.setHint(Resources.getString(440));
        this.tableMenu.selectById(1);
        Menu.resetScroll();
    }

    /**
     * Score options screen (34): three choice options built from optionKeys, every levelTable name
     * and the scoreLabels names, each preselected from the packed selectedOptions.
     */
    private void buildScoreMenu() {
        this.scoreMenu = new Menu(Resources.getString(287), 5);
        String[] labels;
        int labelCount = (labels = new String[optionKeys.length]).length;
        while (--labelCount >= 0) {
            labels[labelCount] = Resources.getString(optionKeys[labelCount]);
        }
        this.scoreMenu.addOption(Resources.getString(465), labels, this.selectedOptions & 0xFF);
        String[] stageNames;
        int stageCount = (stageNames = new String[levelTable.length]).length;
        while (--stageCount >= 0) {
            stageNames[stageCount] = Resources.getString(levelTable[stageCount][4]);
        }
        this.scoreMenu.addOption(Resources.getString(466), stageNames, this.selectedOptions >> 8 & 0xFF);
        String[] scoreNames;
        int scoreCount = (scoreNames = new String[this.scoreLabels.size()]).length;
        while (--scoreCount >= 0) {
            scoreNames[scoreCount] = Resources.getString((Integer) this.scoreLabels.elementAt(scoreCount));
        }
        this.scoreMenu.addOption(Resources.getString(464), scoreNames, this.selectedOptions >> 16 & 0xFF);
        this.scoreMenu.setFooter(Resources.getString(441));
        this.scoreMenu.setHint(Resources.getString(440));
    }

    /**
     * Keeps only tokens that exactly match a name in languageNames; tokens are not trimmed here. A
     * null result means every entry is offered.
     */
    private void loadLangPack(String list) {
        // An absent or blank property returns early and leaves enabledLanguages as it was, so
        // every language stays on offer.
        if (list == null || list.trim().length() == 0) {
            return;
        }
        this.enabledLanguages = new Vector();
        int start = 0;
        int end = 0;
        // Example: "A,B" yields token A, then token B up to the end of the string. The -1 from the
        // last indexOf both ends the token and stops the loop.
        while (end != -1) {
            end = list.indexOf(",", start);
            String token = list.substring(start, end == -1 ? list.length() : end);
            if (this.languageNames.indexOf(token) != -1) {
                this.enabledLanguages.addElement(token);
            }
            start = end + 1;
        }
        if (this.enabledLanguages.size() == 0) {
            this.enabledLanguages = null;
        }
    }

    /**
     * Prepares the rename screen (36). It resets the cycling state, copies the stored player name
     * into ten cells padded with spaces, and clears the arrow touch state so the regions are added
     * again.
     */
    private void buildNameEntry() {
        this.lastKeyIndex = -1;
        this.keyCycleIndex = -1;
        this.cursorMoved = false;
        this.cursorVisible = false;
        this.timerStart = System.currentTimeMillis();
        if (this.nameChars != null) {
            this.nameChars = null;
        }
        this.nameChars = new char[10];
        if (textEntry == null) {
            textEntry = new TextEntry(this);
        }
        String initial = (textEntry != null) ? textEntry.getPlayerName() : new String("          ");
        // The cursor goes just after the trimmed name, or onto the last cell if the name fills all
        // ten. For example, "BOB" puts it on cell 3.
        this.cursorPos = initial.trim().length() == 10 ? initial.trim().length() - 1 : initial.trim().length();
        for (int index = 0; index < 10; ++index) {
            this.nameChars[index] = (index > initial.length() - 1) ? ' ' : initial.charAt(index);
        }
        this.nameEntryMenu = new Menu(Resources.getString(426), -1);
        this.nameEntryMenu.setFooter(Resources.getString(439));
        this.nameEntryMenu.setHint(Resources.getString(440));
        nameIconsDrawn = false;
        pickedDirection = -1;
    }

    /**
     * One item per languageNames entry 0-6, with id equal to the index, skipping names absent from
     * enabledLanguages when that list is set. The back hint appears only when opened from settings
     * (20).
     */
    private void buildLanguageMenu(int screen) {
        this.languageMenu = new Menu(Resources.getString(353), 0);
        int language = -1;
        while (++language < 7) {
            if (this.enabledLanguages != null && this.enabledLanguages.indexOf(this.languageNames.elementAt(language)) == -1) {
                continue;
            }
            this.languageMenu.addItem(Resources.getString(language + 354), language);
        }
        this.languageMenu.selectById(selectedLanguage);
        this.languageMenu.setFooter(Resources.getString(443));
        if (screen == 20) {
            this.languageMenu.setHint(Resources.getString(440));
        }
        this.returnScreen = screen;
    }

    /**
     * Sound prompt (41). Its footer and hint reuse strings 364 and 365, the labels of the two exit
     * choices. updateSoundPrompt turns sound on for the left soft key or select, and off for the
     * right soft key.
     */
    private void buildSoundMenu() {
        this.soundMenu = new Menu(Resources.getString(344), 4);
        this.soundMenu.addTextLine(Resources.getString(289));
        this.soundMenu.setFooter(Resources.getString(364));
        this.soundMenu.setHint(Resources.getString(365));
    }

    /**
     * Trial page (50). The static variant shows only text 473 with a back hint. Otherwise texts
     * 456 and 457 appear with both soft labels, and an accept key opens trialUrl.
     */
    private void buildTrialMenu() {
        this.trialMenu = new Menu(Resources.getString(299), 1);
        this.trialMenu.addTextLine(this.staticTrial ? Resources.getString(473) : Resources.getString(456) + "||" + Resources.getString(457));
        if (this.staticTrial) {
            this.trialMenu.setHint(Resources.getString(440));
            return;
        }
        this.trialMenu.setFooter(Resources.getString(364));
        this.trialMenu.setHint(Resources.getString(365));
    }

    /**
     * Prepares the results screen (14): the class and name line for stage, one row per lap plus a
     * total row, and a reset of the reveal animation. A lap's speed is totalScore*60 / lap time;
     * for example, 9000 and a lap of 30000 give 18.
     */
    private static void buildStatsMenu() {
        statsMenu = new Menu(Resources.getString(gameMode == 0 ? 300 : 293), 3);
        statsRows = new String[4][3];
        trackInfo = GameSprite.levelInfo(GameSprite.frameTableA[stage][0]);
        statsLine = Resources.getString(336);
        // The class digit is shown only for classes 1 to 3; any other value leaves the label bare.
        switch (trackInfo[7]) {
            case 1:
            case 2:
            case 3:
                statsLine = statsLine + trackInfo[7];
                break;
            default:
                break;
        }
        statsLine = statsLine + " / ";
        statsLine = statsLine + Resources.getString(GameSprite.frameTableA[stage][5]);
        for (int index = 0; index < RaceScene.lapTimes.length; ++index) {
            int lapTime = RaceScene.lapTimes[index];
            int speed = (totalScore * 30 << 1) / lapTime;
            statsRows[index][0] = Resources.getString(333) + " " + (index + 1);
            statsRows[index][1] = RaceScene.formatTime(lapTime).toString();
            statsRows[index][2] = speed + Resources.getString(335);
        }
        // The average uses totalScore*180 over the total time, three times the lap numerator, to
        // go with the three lap rows.
        int averageSpeed = (totalScore * 3 * 30 << 1) / RaceScene.totalTime;
        statsRows[3][0] = Resources.getString(334);
        statsRows[3][1] = RaceScene.formatTime(RaceScene.totalTime).toString();
        statsRows[3][2] = averageSpeed + Resources.getString(335);
        Menu.resetScroll();
        statsStartTime = System.currentTimeMillis();
        statsPhase = -1;
        statsBlink = true;
    }

    /**
     * Post-race menu (24). Ids: 0 submit score (only when supported), 1 race again, 2 next level
     * of the world, 4 next world (on a world's last slot, only while worldIndex is below 4), 3
     * back to the title. Finishing below first place disables 2 and 4. Without a new record, 0 is
     * disabled and 1 selected.
     */
    private void buildRetryMenu() {
        if (textEntry == null) {
            textEntry = new TextEntry(this);
        }
        if (gameMode != 0) {
            this.retryMenu = new Menu(Resources.getString(315), 3);
            if (TextEntry.isSupported()) {
                this.retryMenu.addItem(Resources.getString(431), 0);
            }
            this.retryMenu.addItem(Resources.getString(432), 1);
            // Only the slot holding level matters: a slot that is not last offers item 2 and
            // stops, and the last slot offers item 4 instead.
            for (int index = 0; index < worldLevels[worldIndex].length; ++index) {
                if (worldLevels[worldIndex][index] == level) {
                    if (index < worldLevels[worldIndex].length - 1) {
                        this.retryMenu.addItem(Resources.getString(437), 2);
                        break;
                    }
                    if (worldIndex < 4) {
                        this.retryMenu.addItem(Resources.getString(469), 4);
                    }
                }
            }
            if (RaceScene.position > 1) {
                this.retryMenu.disableItem(2, false);
                this.retryMenu.disableItem(4, false);
            }
            if (!newRecord) {
                if (TextEntry.isSupported()) {
                    this.retryMenu.disableItem(0, false);
                }
                this.retryMenu.selectById(1);
            }
        } else {
            this.retryMenu = new Menu(Resources.getString(300), 3);
            if (TextEntry.isSupported()) {
                this.retryMenu.addItem(Resources.getString(431), 0);
            }
            this.retryMenu.addItem(Resources.getString(432), 1);
            if (!newRecord) {
                if (TextEntry.isSupported()) {
                    this.retryMenu.disableItem(0, false);
                }
                this.retryMenu.selectById(1);
            }
        }
        this.retryMenu.addItem(Resources.getString(342), 3);
        this.retryMenu.setFooter(Resources.getString(443));
    }

    /**
     * Frame entry point. It guards against reentry, pauses a race after a long gap between frames,
     * runs the current screen's method (which draws and consumes keyEvents), and optionally draws
     * the FPS counter.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // The first frame seeds the timestamp so the gap test below cannot fire on it.
        if (lastPaintTime == 0L) {
            lastPaintTime = System.currentTimeMillis();
        }
        // A long gap between frames during a race means the game was interrupted: open the pause menu
        if (System.currentTimeMillis() - lastPaintTime > 1500L && screenState == 2) {
            Feedback.stopAll();
            Feedback.clearQueue();
            Feedback.releasePlayers();
            pauseMenu.selectById(0);
            gotoScreen(4);
            keyEvents.removeAllElements();
            if (RaceScene.player != null) {
                RaceScene.player.clearInput();
            }
        }
        lastPaintTime = System.currentTimeMillis();
        switch (screenState) {
            // First frame: it clears to white, initializes Resources in language 0, allocates
            // frameBuffer and reads the seven language names before any loader thread exists, then
            // starts the fade of splash image 20 on screen 42.
            case 0:
                {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 260);
                    targetStep = 0;
                    displayedStep = 0;
                    // stepLimit is set here for the startup load that the fade's end will start;
                    // beginLoad below zeroes only the counters.
                    stepLimit = 12;
                    Resources.init();
                    Resources.setLanguage(0);
                    try {
                        Resources.request(20, 2);
                        Resources.request(21, 2);
                        Resources.requestGroup(13697295, 3);
                        Resources.commit();
                    } catch (Exception ex) {
                    }
                    frameBuffer = new int[62400];
                    try {
                        Resources.requestGroup(13697295, 3);
                        Resources.commit();
                        this.languageNames = new Vector();
                        int index = -1;
                        while (++index < 7) {
                            this.languageNames.addElement(Resources.getString(index + 277));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    beginLoad(true, false);
                    this.startFade(20, 16777215, 16777215, false);
                    gotoScreen(42);
                    break;
                }
            case 1:
                this.drawTransition(graphics);
                break;
            case 2:
                updateRace(graphics);
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 260);
                graphics.setFont(Font.getDefaultFont());
                graphics.setColor(0);
                graphics.drawString((String) null, 0, 0, 20);
                break;
            case 4:
                this.updatePauseMenu(graphics);
                break;
            case 5:
                this.updateTitle(graphics);
                break;
            case 6:
                this.drawLoading(graphics);
                break;
            case 7:
                this.updateInfoMenu(graphics);
                break;
            case 8:
                this.updateInfoPage(graphics);
                break;
            case 9:
                this.updateExitConfirm(graphics);
                break;
            case 10:
                this.updateSummary(graphics);
                break;
            case 11:
                this.drawLevelSelect(graphics);
                break;
            case 12:
                this.drawVehicleSelect(graphics);
                break;
            case 13:
                this.updateQuitConfirm(graphics);
                break;
            case 14:
                this.drawStats(graphics);
                break;
            case 15:
                this.drawTrackSelect(graphics);
                break;
            case 16:
                this.updateRecords(graphics);
                break;
            case 17:
                this.updateBestTimes(graphics);
                break;
            case 18:
                this.updateAchievements(graphics);
                break;
            case 19:
                drawAwardPopup(graphics);
                break;
            case 20:
                this.updateSettings(graphics);
                break;
            case 21:
                this.updateResetConfirm(graphics);
                break;
            case 22:
                this.drawWorldSelect(graphics);
                break;
            case 23:
                drawRewardScreen(graphics);
                break;
            case 24:
                this.updateRetry(graphics);
                break;
            case 25:
                this.drawTransition(graphics);
                break;
            case 26:
                updateRestartConfirm(graphics);
                break;
            case 27:
                this.drawTransition(graphics);
                break;
            case 28:
                this.drawTransition(graphics);
                break;
            case 30:
                this.updateRegisterPrompt(graphics);
                break;
            case 31:
                this.updateOnlineWait(graphics);
                break;
            case 32:
                this.updateOnlineError(graphics);
                break;
            case 33:
                this.updateTrackList(graphics);
                break;
            case 34:
                this.updateScoreOptions(graphics);
                break;
            case 35:
                this.updateNameEntry(graphics);
                break;
            case 36:
                this.updateRename(graphics);
                break;
            case 37:
                this.updateRegistrationInfo(graphics);
                break;
            case 38:
                this.updateSubmitDone(graphics);
                break;
            case 39:
                this.updateNoFriends(graphics);
                break;
            case 40:
                this.updateLanguageSelect(graphics);
                break;
            case 41:
                this.updateSoundPrompt(graphics);
                break;
            case 42:
                this.updateFade(graphics);
                break;
            case 43:
                // Reached when a fade ends. After splash 20 it starts the loader thread on screen
                // 1. After splash 21, which follows the sound prompt, it frees both splash images
                // and opens the title.
                switch (this.pendingAction) {
                    case 20:
                        gotoScreen(1);
                        new Thread(this).start();
                        break;
                    case 21:
                        try {
                            Resources.unload(20, 2);
                            Resources.unload(21, 2);
                            Resources.commit();
                        } catch (Exception ex) {
                        }
                        this.fadeImage = null;
                        this.buildTitleMenu();
                        keyEvents.removeAllElements();
                        gotoScreen(5);
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                Feedback.stopAll();
                this.updateTrialPage(graphics);
                break;
            default:
                break;
        }
        if (showFps) {
            long now;
            int frameTime = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = now;
            // One is added to the frame time so that a 0 ms frame shows 1000 instead of dividing
            // by zero.
            String fps = Integer.toString(1000 / (frameTime + 1));
            if (TextFont.soft != null) {
                TextFont.soft.drawString(fps, 4, 0, graphics);
            }
        }
        painting = false;
    }

    /**
     * Paint side of screens 1, 25, 27 and 28. It draws the loading background and a bar that
     * advances one step per frame toward targetStep. Once the bar has caught up with a finished
     * load, it frees the loading images and routes by screen: 1 to the language list or sound
     * prompt, 25 to nextScreenAfterStatic, 27 back to the screen that opened the language list, 28
     * to the title.
     */
    private void drawTransition(Graphics graphics) {
        Menu.drawLoadingBackground(graphics, showBackdrop);
        int barY = 230 - Resources.getImage(24).getHeight();
        if (displayedStep < targetStep) {
            ++displayedStep;
        }
        Menu.drawProgressBar(graphics, 30, barY, displayedStep, stepLimit, showBar);
        if (displayedStep == targetStep && targetStep == stepLimit) {
            Resources.release(24, 2);
            Resources.release(23, 2);
            Resources.release(25, 2);
            Resources.release(27, 2);
            Resources.release(26, 2);
            Resources.release(28, 2);
            statusText = null;
            switch (screenState) {
                case 1:
                    // selectedLanguage is -1 on a fresh install or after an unreadable save, which
                    // forces the language list. Otherwise the saved language's strings are loaded
                    // and the sound prompt follows.
                    if (selectedLanguage == -1) {
                        this.buildLanguageMenu(41);
                        gotoScreen(40);
                        return;
                    }
                    try {
                        Resources.setLanguage(selectedLanguage);
                        Resources.requestGroup(13697295, 3);
                        Resources.commit();
                    } catch (Exception ex) {
                    }
                    this.buildSoundMenu();
                    gotoScreen(41);
                    return;
                case 25:
                    gotoScreen(nextScreenAfterStatic);
                    return;
                case 27:
                    keyEvents.removeAllElements();
                    gotoScreen(this.returnScreen);
                    // On the first-run path the sound prompt is rebuilt in the new language. From
                    // settings, the settings menu is rebuilt as if opened from the title, so the
                    // language item stays in it.
                    if (this.returnScreen == 41) {
                        this.buildSoundMenu();
                        return;
                    }
                    this.buildSettingsMenu(5);
                    return;
                case 28:
                    gotoScreen(5);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares the race loading screen (6): it picks a hint string, wraps it into loadingLines and
     * resets progress with stepLimit 100. Callers then start the thread for run's case 6. Errors
     * are swallowed, which leaves the previous hint lines.
     */
    private static void startTrack() {
        try {
            Resources.commit();
            hintIndex = 0;
            // Hints range over 387-396, or 387-399 with friends; for example, a random value of 23
            // gives 387 + 23 % 10 = 390. cheatKeys[2] pins hint 387.
            int hint = cheatKeys[2] ? 387 : 387 + Util.random() % ((friendsEnabled ? 399 : 396) - 387 + 1);
            Resources.requestGroup(393238, 2);
            Resources.request(hint, 2);
            Resources.commit();
            Menu.wrapText(Resources.getString(hint), loadingLines, 218, TextFont.body);
            Resources.release(hint, 3);
            statusText = Resources.getString(458);
            displayedStep = 0;
            targetStep = 0;
            stepLimit = 100;
            Feedback.clearQueue();
            Feedback.preparePlayers();
        } catch (Exception ex) {
        }
    }

    /**
     * Title screen (5): each accepted choice drops titleMenu, builds the next screen and switches
     * to it. The right soft key opens the exit confirmation with "no" preselected.
     */
    private void updateTitle(Graphics graphics) {
        this.titleMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.titleMenu.getSelectedIndex();
            this.titleMenu.handleKey(key);
            int after = this.titleMenu.getSelectedIndex();
            // Menu rule used on most screens: a choice is taken on 388 (FIRE press) or 294 (left
            // soft press), or on 16422 or a key hasEnabledItem accepts, but only if handleKey left
            // the selection unchanged. A touch that moves the highlight therefore only selects the
            // item.
            if (key == 388 || key == 294 || (before == after && (key == 16422 || this.titleMenu.hasEnabledItem(key)))) {
                switch (this.titleMenu.getSelectedId()) {
                    case 0:
                        this.titleMenu = null;
                        gameMode = 0;
                        this.buildStageMenu();
                        Feedback.play(8, false);
                        gotoScreen(11);
                        return;
                    case 1:
                        this.titleMenu = null;
                        gameMode = 1;
                        // The world screen opens on the first uncleared world.
                        this.loadWorld(worldsCleared);
                        Feedback.play(8, false);
                        gotoScreen(22);
                        return;
                    case 2:
                        this.titleMenu = null;
                        this.recordsMenu = new Menu(Resources.getString(294), 3);
                        this.recordsMenu.addItem(Resources.getString(286), 0);
                        this.recordsMenu.addItem(Resources.getString(448), 1);
                        this.recordsMenu.setFooter(Resources.getString(443));
                        this.recordsMenu.setHint(Resources.getString(440));
                        Feedback.play(8, false);
                        gotoScreen(16);
                        return;
                    case 3:
                        this.titleMenu = null;
                        this.registerMenu = new Menu(Resources.getString(418), 4);
                        this.registerMenu.addTextLine(Resources.getString(419));
                        this.registerMenu.setFooter(Resources.getString(439));
                        this.registerMenu.setHint(Resources.getString(440));
                        this.registerMenu.selectById(1);
                        gotoScreen(30);
                        return;
                    case 4:
                        this.titleMenu = null;
                        this.buildSettingsMenu(5);
                        Feedback.play(8, false);
                        gotoScreen(20);
                        return;
                    case 5:
                        this.titleMenu = null;
                        this.infoMenu = new Menu(Resources.getString(371), 3);
                        this.infoMenu.addItem(Resources.getString(372), 0);
                        this.infoMenu.addItem(Resources.getString(373), 1);
                        this.infoMenu.addItem(Resources.getString(374), 2);
                        this.infoMenu.addItem(Resources.getString(375), 3);
                        this.infoMenu.addItem(Resources.getString(376), 4);
                        this.infoMenu.addItem(Resources.getString(296), 5);
                        this.infoMenu.addItem(Resources.getString(377), 6);
                        this.infoMenu.setFooter(Resources.getString(443));
                        this.infoMenu.setHint(Resources.getString(440));
                        Feedback.play(8, false);
                        gotoScreen(7);
                        return;
                    case 6:
                        if (Store.instance.isAvailable(0)) {
                            Store.instance.open();
                        }
                        return;
                    case 7:
                        this.titleMenu = null;
                        this.buildTrialMenu();
                        gotoScreen(50);
                        return;
                    default:
                        break;
                }
            }
            // 295 is the right soft key press and 16423 a touch released in its area; both open
            // the exit confirmation.
            if (key != 295 && key != 16423) {
                continue;
            }
            this.exitConfirmMenu = new Menu(Resources.getString(378), 3);
            this.exitConfirmMenu.addItem(Resources.getString(364), 0);
            this.exitConfirmMenu.addItem(Resources.getString(365), 1);
            this.exitConfirmMenu.setFooter(Resources.getString(443));
            this.exitConfirmMenu.setHint(Resources.getString(440));
            this.exitConfirmMenu.selectById(1);
            Feedback.play(9, false);
            gotoScreen(9);
            return;
        }
    }

    /**
     * Rebuilds worldLabels for world: the tier line, a fixed label, and the level names prefixed
     * "1: " and "2: ", each wrapped to 202 px with only its first two lines kept. A one-level
     * world blanks entries 4 and 5. A locked world clears the footer so no select label shows.
     */
    private void refreshWorldLabels() {
        if (this.worldLabels == null) {
            this.worldLabels = new String[6];
        }
        this.worldLabels[0] = Resources.getString(475) + " " + worldTiers[world];
        this.worldLabels[1] = Resources.getString(476);
        this.worldLabels[2] = Resources.getString(477) + " 1: " + Resources.getString(levelTable[worldLevels[world][0]][4]);
        Vector wrapped = new Vector();
        Menu.wrapText(this.worldLabels[2], wrapped, 202, TextFont.body);
        this.worldLabels[2] = (String) wrapped.elementAt(0);
        if (wrapped.size() > 1) {
            this.worldLabels[3] = (String) wrapped.elementAt(1);
        } else {
            this.worldLabels[3] = "";
        }
        wrapped.removeAllElements();
        if (worldLevels[world].length > 1) {
            this.worldLabels[4] = Resources.getString(477) + " 2: " + Resources.getString(levelTable[worldLevels[world][1]][4]);
            Menu.wrapText(this.worldLabels[4], wrapped, 202, TextFont.body);
            this.worldLabels[4] = (String) wrapped.elementAt(0);
            if (wrapped.size() > 1) {
                this.worldLabels[5] = (String) wrapped.elementAt(1);
            } else {
                this.worldLabels[5] = "";
            }
        } else {
            this.worldLabels[5] = "";
            this.worldLabels[4] = "";
        }
        if (world > worldsCleared) {
            this.worldMenu.setFooter(null);
            return;
        }
        this.worldMenu.setFooter(Resources.getString(443));
    }

    /**
     * World screen (22): the panel for world, clipped previews of its one or two levels over a
     * shadow, a done or lock mark per slot, and two sliding arrows. Left and right cycle through
     * the worlds with wraparound, select enters an unlocked world, and back returns to the title
     * with world mode selected.
     */
    private void drawWorldSelect(Graphics graphics) {
        this.worldMenu.paint(graphics);
        int topY = Menu.getRowY(0);
        // Panel height from the same sum loadWorld used for the dim buffer, plus the header bar
        // less 20 px.
        int blockHeight = ((TextFont.body.height + 4) * 6) + 24 + 46 + Menu.getHeaderBarHeight() - 20;
        // Centers the panel between the menu's first row and y 238.
        int blockY = topY + (238 - topY - blockHeight) / 2;
        int bottomY = blockY + blockHeight;
        Menu.drawDialog(graphics, Resources.getString(316 + world), null, 9, blockY, 222, blockHeight);
        graphics.setClip(0, 0, 240, 260);
        int labelWidth = TextFont.body.stringWidth(Resources.getString(477) + " 2: ");
        int textY = blockY + Menu.getHeaderBarHeight() + 8 - 4;
        for (int index = 0; index < this.worldLabels.length; ++index) {
            if (index != 3 && index != 5) {
                TextFont.body.drawString(this.worldLabels[index], 15, textY, graphics);
            } else {
                TextFont.body.drawString(this.worldLabels[index], labelWidth + 15, textY, graphics);
            }
            textY += TextFont.body.height + 4 - 2;
        }
        int levelA = worldLevels[world][0];
        Image imageA = Resources.getImage(levelA + 248);
        int levelB = worldLevels[world].length > 1 ? worldLevels[world][1] : -1;
        Image imageB = levelB != -1 ? Resources.getImage(levelB + 248) : null;
        // Two previews share a 110 px strip with a 2 px gap, 54 px each. A single preview uses the
        // full 108 px.
        int panelWidth = 108 + (levelB != -1 ? 2 : 0);
        int panelX = 240 - panelWidth >> 1;
        int panelY = bottomY - 46 - 12;
        graphics.drawRGB(this.shadowPixels, 0, 110, panelX - 2, panelY + 2, panelWidth, 46, true);
        graphics.setClip(panelX, panelY, levelB == -1 ? panelWidth : panelWidth - 2 >> 1, 46);
        graphics.drawImage(imageA, panelX - this.levelBounds[levelA][0], panelY - this.levelBounds[levelA][1], 0);
        int halfWidth = panelWidth - 2 >> 1;
        if (imageB != null) {
            int rightX = panelX + (halfWidth + 2);
            graphics.setClip(rightX, panelY, halfWidth, 46);
            graphics.drawImage(imageB, rightX - this.levelBounds[levelB][0], panelY - this.levelBounds[levelB][1], 0);
        }
        graphics.setClip(0, 0, 240, 260);
        int leftShift = this.slideOffset < 0 ? this.slideOffset : 0;
        int rightShift = this.slideOffset > 0 ? this.slideOffset : 0;
        if (world > worldsCleared) {
            graphics.drawRGB(this.dimPixels, 0, 218, 11, blockY + Menu.getHeaderBarHeight(), 218, blockHeight - Menu.getHeaderBarHeight(), true);
            Image lockImage = Resources.getImage(41);
            graphics.drawImage(lockImage, 225 - lockImage.getWidth(), blockY + Menu.getHeaderBarHeight() + 4, 20);
        } else {
            int length = worldLevels[world].length;
            while (--length >= 0) {
                // Slot marks: done (47) for slots already won, lock (41) for slots past the next
                // playable one. The next playable slot gets no mark. Marks sit 54 px apart
                // starting at x 70.
                if (completedLevels[world] > length) {
                    Image doneImage = Resources.getImage(47);
                    graphics.drawImage(doneImage, 70 + length * 108 / 2, bottomY - 16 - doneImage.getHeight(), 20);
                } else if (completedLevels[world] < length) {
                    Image lockImage = Resources.getImage(41);
                    graphics.drawImage(lockImage, 70 + length * 108 / 2, bottomY - 16 - lockImage.getHeight(), 20);
                }
            }
        }
        graphics.drawImage(Resources.getImage(36), leftShift + 24, bottomY - 23 - 8, 3);
        graphics.drawImage(Resources.getImage(37), rightShift + 215, bottomY - 23 - 8, 3);
        if (this.slideOffset < 0) {
            ++this.slideOffset;
        } else if (this.slideOffset > 0) {
            --this.slideOffset;
        }
        // The two arrow touch regions (128 left, 129 right) are added on the first frame only,
        // since gotoScreen clears them when the screen changes.
        if (!this.backgroundDrawn) {
            int arrowY = bottomY - 23 - 8;
            addTouchRegion(-3, arrowY - 27, 54, 54, 128);
            addTouchRegion(188, arrowY - 27, 54, 54, 129);
            this.backgroundDrawn = true;
        }
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Select (388, 294 or 16422) reaches the code that enters the world only when the
            // world is unlocked. For a locked world it falls through with the other keys and does
            // nothing.
            if (key != 388 && key != 294 && key != 16422 || world > worldsCleared) {
                if (key != 295 && key != 16423) {
                    // 384 is an arrow-left press and 16512 a touch released on region 128; both
                    // step to the previous world.
                    if (key == 384 || key == 16512) {
                        world = (worldLevels.length + world - 1) % worldLevels.length;
                        this.refreshWorldLabels();
                        this.slideOffset = -4;
                    }
                    if (key != 385 && key != 16513) {
                        continue;
                    }
                    world = (world + 1) % worldLevels.length;
                    this.refreshWorldLabels();
                    this.slideOffset = 4;
                    continue;
                }
                try {
                    Resources.unloadGroup(852209, 3);
                    Resources.unload(254, 1);
                    Resources.commit();
                } catch (Exception ex) {
                }
                this.dimPixels = null;
                this.worldMenu = null;
                this.shadowPixels = null;
                this.worldLabels = null;
                this.levelBounds = null;
                this.buildTitleMenu();
                this.titleMenu.selectById(1);
                keyEvents.removeAllElements();
                Feedback.play(9, false);
                gotoScreen(5);
                return;
            }
            worldIndex = world;
            // Preselects the first unwon slot, or slot 0 when the world is already complete.
            if (completedLevels[worldIndex] < worldLevels[worldIndex].length) {
                savedWorldLevel = worldLevels[worldIndex][completedLevels[worldIndex]];
            } else {
                savedWorldLevel = worldLevels[worldIndex][0];
            }
            this.worldMenu = null;
            this.dimPixels = null;
            this.shadowPixels = null;
            this.worldLabels = null;
            this.levelBounds = null;
            try {
                Resources.unloadGroup(852209, 3);
                Resources.unload(254, 1);
                Resources.commit();
            } catch (Exception ex) {
            }
            Feedback.play(8, false);
            this.buildStageMenu();
            gotoScreen(11);
            return;
        }
    }

    /**
     * Pre-race screen (11): two header bars name the vehicle and the level above the vehicle
     * preview and the level image. World mode adds a tick to a won level, and the level named 332
     * gets image 241. Items: 0 starts loading the race, 1 opens the vehicle screen, 2 opens the
     * track screen. Back returns to the title in free mode, or to the world screen.
     */
    private void drawLevelSelect(Graphics graphics) {
        this.levelMenu.paint(graphics);
        int top = Menu.getRowY(3) + 4;
        int height = 238 - top;
        int headerH = Menu.getHeaderBarHeight();
        Menu.fillStripes(graphics, 0, top + headerH, 240, height - headerH, true);
        graphics.setClip(0, 0, 240, 260);
        Menu.drawHeaderBar(graphics, 0, top, 119);
        Menu.drawHeaderBar(graphics, 121, top, 119);
        graphics.setClip(0, 0, 240, 260);
        Menu.drawCenteredText(graphics, Resources.getString(GameSprite.frameTableA[stage][5]), 4, top, 112);
        Menu.drawCenteredText(graphics, Resources.getString(levelTable[level][4]), 124, top, 112);
        graphics.setClip(0, 0, 240, 260);
        graphics.setColor(5570560);
        graphics.fillRect(119, top, 2, height);
        graphics.drawImage(this.previewImage, 60 - this.previewImage.getWidth() / 2, top + headerH + (height - headerH) / 2 - this.previewImage.getHeight() / 2, 20);
        Image levelImage = Resources.getImage(levelTable[level][1]);
        graphics.drawImage(levelImage, 180 - levelImage.getWidth() / 2, top + headerH + (height - headerH) / 2 - levelImage.getHeight() / 2, 20);
        if (levelTable[level][4] == 332) {
            graphics.drawImage(Resources.getImage(241), 128, top + 9 + 12 + 4, 20);
        }
        if (gameMode == 1) {
            int length = worldLevels[worldIndex].length;
            while (--length >= 0) {
                if (level == worldLevels[worldIndex][length] && completedLevels[worldIndex] > length) {
                    graphics.drawImage(Resources.getImage(47), 128, top + 9 + 12 + 4, 20);
                }
            }
        }
        Menu.tick();
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.levelMenu.getSelectedIndex();
            this.levelMenu.handleKey(key);
            int after = this.levelMenu.getSelectedIndex();
            if (key == 388 || key == 294 || (before == after && (key == 16422 || this.levelMenu.hasEnabledItem(key)))) {
                switch (this.levelMenu.getSelectedId()) {
                    case 0:
                        // Starting a race frees the preview, the level images and the menu
                        // graphics before the thread loads the race, and starts the hint paging
                        // clock.
                        this.clearPreview();
                        Resources.release(levelTable[level][1], 3);
                        Resources.release(241, 3);
                        Menu.releaseGraphics();
                        Feedback.stopAll();
                        startTrack();
                        this.levelMenu = null;
                        loadingTime = System.currentTimeMillis();
                        loadingPage = 0;
                        gotoScreen(6);
                        new Thread(this).start();
                        return;
                    case 1:
                        this.stageMenu = new Menu(Resources.getString(305), 0);
                        this.stageMenu.setFooter(Resources.getString(443));
                        this.stageMenu.setHint(Resources.getString(440));
                        this.backgroundDrawn = false;
                        this.savedStageSelection = stage;
                        System.arraycopy(RaceScene.vehicleColors, 0, editedColors, 0, RaceScene.vehicleColors.length);
                        this.loadPreview();
                        // The dim overlay is built only while statCounters[5] is below 18.
                        if (statCounters[5] < 18) {
                            // Overlay height: the space from below the dialog header down to y
                            // 226, less 2 px.
                            int dimRows = 226 - (Menu.getRowY(0) + 4) - (8 + TextFont.body.height) - 2;
                            this.dimPixels = new int[dimRows * 228];
                            fillArgb(this.dimPixels, 228, dimRows, -1602945024, (byte) 92);
                        }
                        Feedback.play(8, false);
                        gotoScreen(12);
                        return;
                    case 2:
                        this.levelSelectMenu = new Menu(Resources.getString(304), 0);
                        this.levelSelectMenu.setFooter(Resources.getString(443));
                        this.levelSelectMenu.setHint(Resources.getString(440));
                        this.backgroundDrawn = false;
                        try {
                            Resources.requestGroup(852209, 2);
                            Resources.commit();
                        } catch (Exception ex) {
                        }
                        this.pendingLevel = level;
                        Menu.resetScroll();
                        if (isLocked(level)) {
                            this.levelSelectMenu.setFooter(null);
                        } else {
                            this.levelSelectMenu.setFooter(Resources.getString(443));
                        }
                        // The dim overlay is built only while statCounters[6] is below 7, sized to
                        // this level's track image.
                        if (statCounters[6] < 7) {
                            int width = Resources.getImage(levelTable[level][5]).getWidth();
                            int imageHeight = Resources.getImage(levelTable[level][5]).getHeight();
                            this.dimPixels = new int[width * imageHeight];
                            fillArgb(this.dimPixels, width, imageHeight, -1602945024, (byte) 92);
                        }
                        Feedback.play(8, false);
                        gotoScreen(15);
                        return;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            Feedback.play(9, false);
            this.clearPreview();
            this.levelMenu = null;
            Resources.release(852209 + level, 3);
            if (gameMode == 0) {
                this.buildTitleMenu();
                this.titleMenu.selectById(0);
                gotoScreen(5);
                return;
            }
            this.loadWorld(worldIndex);
            this.worldMenu.selectById(worldIndex);
            gotoScreen(22);
            return;
        }
    }

    /**
     * Vehicle screen (12): class, type and speed lines, a tinted preview in the edited color, a
     * scrolling color column and arrows. Left and right move to the next entry that
     * isVehicleUnavailable accepts. Up and down recolor an unlocked entry. Select on an unlocked
     * entry commits stage and the colors. Back restores the entry and colors from when the screen
     * opened.
     */
    private void drawVehicleSelect(Graphics graphics) {
        this.stageMenu.paint(graphics);
        int top = Menu.getRowY(0) + 4;
        Menu.drawDialog(graphics, Resources.getString(GameSprite.frameTableA[stage][5]), null, 4, top, 232, 226 - top);
        int bodyTop = top + 8 + TextFont.body.height + 4;
        int textY = bodyTop + (226 - bodyTop) / 4 - TextFont.body.height * 3 / 2 - 4;
        TextFont.body.drawAnchored(this.titleLine, 120, textY, graphics, 17);
        textY += TextFont.body.height + 4;
        TextFont.body.drawAnchored(this.subtitleLine, 120, textY, graphics, 17);
        textY += TextFont.body.height + 4;
        TextFont.body.drawAnchored(this.detailLine, 120, textY, graphics, 17);
        int previewY = bodyTop + (226 - bodyTop) * 3 / 4 - 4;
        graphics.drawImage(this.previewImage, 120, previewY, 3);
        int previewWidth = this.previewImage.getWidth();
        int arrowWidth = Resources.getImage(36).getWidth();
        int leftShift = this.slideOffset < 0 ? this.slideOffset : 0;
        int rightShift = this.slideOffset > 0 ? this.slideOffset : 0;
        if (this.slideOffset < 0) {
            ++this.slideOffset;
        } else if (this.slideOffset > 0) {
            --this.slideOffset;
        }
        Image upImage = Resources.getImage(38);
        Image downImage = Resources.getImage(39);
        int swatchWidth = upImage.getWidth();
        int swatchHeight = (swatchWidth << 1) / 3;
        int columnX = 230 - swatchWidth;
        int upY = top + 8 + TextFont.body.height + 4;
        upY += 4;
        int downY = 218 - downImage.getHeight();
        graphics.drawImage(upImage, columnX, upY, 20);
        if (!this.backgroundDrawn) {
            // Touch regions: 130 above the color column (up), 131 below it (down), and 128 and 129
            // on the preview arrows, all added on the first frame only.
            addTouchRegion(columnX - 16 - 10, upY - 16, 47, 40, 130);
        }
        int listTop = upY + (upImage.getHeight() + 4);
        // offset starts at half the number of swatches that fit, and the swatch where it reaches 0
        // shows the current color with an outline. For example, room for seven swatches gives
        // offset 3: the top swatch shows color+3 and the fourth shows the current color.
        int offset = (downY - listTop) / (swatchHeight + 2) / 2;
        graphics.setClip(columnX, listTop, swatchWidth, downY - listTop);
        // Leftover space is split so the swatches sit centered in the column.
        int swatchY = listTop + (downY - listTop) % (swatchHeight + 2) / 2;
        int color = (editedColors[stage] + offset) % RaceScene.colors.length;
        // Color swatches scroll around the current vehicle color; the middle one is outlined
        while (swatchY + swatchHeight < downY) {
            graphics.setColor(Util.blendColor(16711680, RaceScene.colors[color][0], RaceScene.colors[color][1], RaceScene.colors[color][2]));
            graphics.fillRect(columnX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
            if (offset == 0) {
                graphics.setColor(0);
                graphics.drawRect(columnX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
                graphics.setColor(16777215);
                graphics.drawRect(columnX, swatchY, swatchWidth - 2, swatchHeight - 2);
            }
            color = (color + RaceScene.colors.length - 1) % RaceScene.colors.length;
            swatchY += swatchHeight + 2;
            offset--;
        }
        graphics.setClip(0, 0, 240, 260);
        graphics.drawImage(downImage, columnX, downY, 20);
        if (!this.backgroundDrawn) {
            addTouchRegion(columnX - 16 - 10, downY - 16 - 8, 47, 40, 131);
        }
        if (trackLocked[stage]) {
            int dimTop = top + 8 + TextFont.body.height;
            graphics.drawRGB(this.dimPixels, 0, 228, 6, dimTop, 228, 226 - dimTop - 2, true);
            Image lockImage = Resources.getImage(41);
            graphics.drawImage(lockImage, 8, 222 - lockImage.getHeight(), 20);
        }
        graphics.drawImage(Resources.getImage(36), (240 - previewWidth - arrowWidth) / 2 - 8 + leftShift, previewY, 3);
        graphics.drawImage(Resources.getImage(37), (previewWidth + 240 + arrowWidth) / 2 + 8 + rightShift, previewY, 3);
        if (!this.backgroundDrawn) {
            addTouchRegion((240 - previewWidth - arrowWidth) / 2 - 8 - 27, previewY - 27, 55, 55, 128);
            addTouchRegion((previewWidth + 240 + arrowWidth) / 2 + 8 - 27, previewY - 27, 55, 55, 129);
            this.backgroundDrawn = true;
        }
        Menu.tick();
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Select on a locked entry is handled like any other key: it falls through to the
            // arrow and back checks.
            if (key != 388 && key != 294 && key != 16422 || trackLocked[stage]) {
                if (key == 384 || key == 16512) {
                    // The empty loop steps backward, wrapping around the table, until
                    // isVehicleUnavailable accepts an entry.
                    while (isVehicleUnavailable(stage = (stage + GameSprite.frameTableA.length - 1) % GameSprite.frameTableA.length)) {
                    }
                    if (trackLocked[stage]) {
                        this.stageMenu.setFooter(null);
                    } else {
                        this.stageMenu.setFooter(Resources.getString(443));
                    }
                    this.loadPreview();
                    this.slideOffset = -4;
                    Feedback.play(8, false);
                }
                if (key == 385 || key == 16513) {
                    while (isVehicleUnavailable(stage = (stage + 1) % GameSprite.frameTableA.length)) {
                    }
                    if (trackLocked[stage]) {
                        this.stageMenu.setFooter(null);
                    } else {
                        this.stageMenu.setFooter(Resources.getString(443));
                    }
                    this.loadPreview();
                    this.slideOffset = 4;
                    Feedback.play(9, false);
                }
                // 386 and 16514 come from the up arrow (press, or touch release on region 130);
                // 387 and 16515 from the down arrow.
                if ((key == 386 || key == 16514) && !trackLocked[stage]) {
                    editedColors[stage] = (editedColors[stage] + 1) % RaceScene.colors.length;
                    this.loadPreview();
                    Feedback.play(8, false);
                }
                if ((key == 387 || key == 16515) && !trackLocked[stage]) {
                    editedColors[stage] = (editedColors[stage] - 1 + RaceScene.colors.length) % RaceScene.colors.length;
                    this.loadPreview();
                    Feedback.play(9, false);
                }
                if (key != 295 && key != 16423) {
                    continue;
                }
                System.arraycopy(RaceScene.vehicleColors, 0, editedColors, 0, RaceScene.vehicleColors.length);
                stage = this.savedStageSelection;
                this.loadPreview();
                trackInfo = null;
                this.dimPixels = null;
                this.stageMenu = null;
                keyEvents.removeAllElements();
                Feedback.play(9, false);
                gotoScreen(11);
                return;
            }
            this.dimPixels = null;
            trackInfo = null;
            this.stageMenu = null;
            keyEvents.removeAllElements();
            Feedback.play(8, false);
            if (gameMode == 0) {
                savedStage = stage;
            } else {
                worldProgress[worldIndex] = stage;
            }
            System.arraycopy(editedColors, 0, RaceScene.vehicleColors, 0, RaceScene.vehicleColors.length);
            gotoScreen(11);
            return;
        }
    }

    /**
     * In world mode the world's tier alone decides: entries whose frameTableA class is above 189,
     * 183 or 177 (tiers 1, 2 and 3) are refused. Otherwise the level named 332 admits only entries
     * 0 to 8, and every other level admits all.
     */
    private static boolean isVehicleUnavailable(int vehicleIndex) {
        if (gameMode == 1) {
            int vehicleClass = GameSprite.frameTableA[vehicleIndex][0];
            switch (worldTiers[worldIndex]) {
                case 1:
                    if (vehicleClass > 189) {
                        return true;
                    }
                    return false;
                case 2:
                    if (vehicleClass > 183) {
                        return true;
                    }
                    return false;
                case 3:
                    if (vehicleClass > 177) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        if (levelTable[level][4] == 332) {
            switch (vehicleIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Track screen (15): the track image with the level image, a lock overlay, a done tick and
     * arrows. Left and right step through levelTable, in world mode only through rows of the
     * current world. Select on an unlocked level commits it; back restores pendingLevel. Both
     * exits reload the level images and return to screen 11.
     */
    private void drawTrackSelect(Graphics graphics) {
        this.levelSelectMenu.paint(graphics);
        int top = Menu.getRowY(0) + 4;
        Image levelImage = Resources.getImage(levelTable[level][1]);
        Image trackImage = Resources.getImage(levelTable[level][5]);
        int width = trackImage.getWidth();
        int bottom = top + trackImage.getHeight() + Menu.getHeaderBarHeight();
        int imageX = (240 - width) / 2;
        Menu.drawDialog(graphics, Resources.getString(levelTable[level][4]), null, imageX - 2, top, width + 4, bottom - top + 2);
        graphics.setClip(0, 0, 240, 260);
        int imageY = top + Menu.getHeaderBarHeight();
        int arrowHeight = Resources.getImage(36).getHeight();
        graphics.drawImage(trackImage, imageX, imageY, 20);
        graphics.drawImage(levelImage, (240 - levelImage.getWidth()) / 2,
                bottom - trackImage.getHeight() / 3 - (levelImage.getHeight() - arrowHeight >> 1), 20);
        if (levelTable[level][4] == 332) {
            graphics.drawImage(Resources.getImage(241), imageX + 4, imageY + trackImage.getHeight() - 4 - Resources.getImage(241).getHeight(), 20);
        }
        int leftShift = this.slideOffset < 0 ? this.slideOffset : 0;
        int rightShift = this.slideOffset > 0 ? this.slideOffset : 0;
        if (isLocked(level)) {
            graphics.drawRGB(this.dimPixels, 0, trackImage.getWidth(), imageX, imageY, trackImage.getWidth(), trackImage.getHeight(), true);
            Image lockImage = Resources.getImage(41);
            graphics.drawImage(lockImage, imageX + width - 4 - lockImage.getWidth(),
                    imageY + trackImage.getHeight() - 4 - lockImage.getHeight(), 20);
        }
        // Arrows are drawn only when there is more than one level to step through, though their
        // touch regions are added in every case.
        if (gameMode == 0 || worldLevels[worldIndex].length > 1) {
            graphics.drawImage(Resources.getImage(36), imageX + width / 8 + leftShift, bottom - trackImage.getHeight() / 3, 3);
            graphics.drawImage(Resources.getImage(37), imageX + width * 7 / 8 + rightShift, bottom - trackImage.getHeight() / 3, 3);
        }
        if (this.slideOffset < 0) {
            ++this.slideOffset;
        } else if (this.slideOffset > 0) {
            --this.slideOffset;
        }
        if (!this.backgroundDrawn) {
            addTouchRegion(imageX + width / 8 - 27, bottom - trackImage.getHeight() / 3 - 27, 54, 54, 128);
            addTouchRegion(imageX + width * 7 / 8 - 27, bottom - trackImage.getHeight() / 3 - 27, 54, 54, 129);
            this.backgroundDrawn = true;
        }
        if (gameMode == 1) {
            int length = worldLevels[worldIndex].length;
            while (--length >= 0) {
                if (level == worldLevels[worldIndex][length] && completedLevels[worldIndex] > length) {
                    Image doneImage = Resources.getImage(47);
                    graphics.drawImage(doneImage, imageX + 4, imageY + trackImage.getHeight() - 4 - doneImage.getHeight(), 20);
                }
            }
        }
        Menu.tick();
        boolean done = false;
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // When the saved entry cannot race on the new level (the level named 332 admits only
            // entries 0 to 8), savedStage falls back to entry 6 if it is open, and to 3 otherwise.
            if ((key == 388 || key == 294 || key == 16422) && !isLocked(level)) {
                keyEvents.removeAllElements();
                if (isVehicleUnavailable(savedStage)) {
                    if (trackLocked[6]) {
                        savedStage = 3;
                        stage = 3;
                    } else {
                        savedStage = 6;
                        stage = 6;
                    }
                }
                this.loadPreview();
                done = true;
            }
            if (key == 384 || key == 16512) {
                do {
                    level = (level + levelTable.length - 1) % levelTable.length;
                } while (gameMode == 1 && isTrackOutsideWorld(worldIndex, level));
                if (isLocked(level)) {
                    this.levelSelectMenu.setFooter(null);
                } else {
                    this.levelSelectMenu.setFooter(Resources.getString(443));
                }
                Menu.resetScroll();
                this.slideOffset = -4;
                Feedback.play(8, false);
            }
            if (key == 385 || key == 16513) {
                do {
                    level = (level + 1) % levelTable.length;
                } while (gameMode == 1 && isTrackOutsideWorld(worldIndex, level));
                if (isLocked(level)) {
                    this.levelSelectMenu.setFooter(null);
                } else {
                    this.levelSelectMenu.setFooter(Resources.getString(443));
                }
                Menu.resetScroll();
                this.slideOffset = 4;
                Feedback.play(9, false);
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            level = this.pendingLevel;
            keyEvents.removeAllElements();
            done = true;
        }
        if (done) {
            try {
                Resources.unloadGroup(852209, 3);
                Resources.request(levelTable[level][1], 2);
                Resources.request(241, 2);
                Resources.commit();
            } catch (Exception ex) {
            }
            if (gameMode == 0) {
                savedLevel = level;
            } else {
                savedWorldLevel = level;
            }
            this.levelSelectMenu = null;
            this.dimPixels = null;
            Feedback.play(9, false);
            gotoScreen(11);
        }
    }

    /**
     * True when levelIndex is not one of worldNumber's rows.
     */
    private static boolean isTrackOutsideWorld(int worldNumber, int levelIndex) {
        int length = worldLevels[worldNumber].length;
        while (--length >= 0) {
            if (worldLevels[worldNumber][length] == levelIndex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Free mode uses worldLocked. World mode opens a row when it sits in a slot no later than
     * completedLevels for the current world, so with completedLevels 1, slots 0 and 1 are open.
     * Rows outside the world count as locked.
     */
    private static boolean isLocked(int levelIndex) {
        if (gameMode == 0) {
            return worldLocked[levelIndex];
        }
        int length = worldLevels[worldIndex].length;
        while (--length >= 0) {
            if (levelIndex == worldLevels[worldIndex][length] && completedLevels[worldIndex] >= length) {
                return false;
            }
        }
        return true;
    }

    private void clearPreview() {
        trackInfo = null;
        this.titleLine = null;
        this.subtitleLine = null;
        this.detailLine = null;
        this.previewImage = null;
    }

    /**
     * Builds the three vehicle text lines and the preview image for stage, tinted with
     * editedColors[stage]. The type picks one of three strings by trackInfo[6], and the speed
     * shows trackInfo[0] >> 10; for example, 184320 shows 180. The source image is loaded for the
     * tint and released again.
     */
    private void loadPreview() {
        trackInfo = GameSprite.levelInfo(GameSprite.frameTableA[stage][0]);
        this.titleLine = Resources.getString(336);
        switch (trackInfo[7]) {
            case 1:
            case 2:
            case 3:
                this.titleLine = this.titleLine + trackInfo[7];
                break;
            default:
                break;
        }
        this.subtitleLine = Resources.getString(337);
        switch (trackInfo[6]) {
            case 0:
                this.subtitleLine = this.subtitleLine + Resources.getString(445);
                break;
            case 1:
                this.subtitleLine = this.subtitleLine + Resources.getString(446);
                break;
            case 2:
                this.subtitleLine = this.subtitleLine + Resources.getString(447);
                break;
            default:
                break;
        }
        this.detailLine = Resources.getString(338);
        this.detailLine = this.detailLine + (trackInfo[0] >> 10);
        this.detailLine = this.detailLine + Resources.getString(335);
        try {
            Resources.commit();
            Resources.request(GameSprite.frameTableA[stage][6], 1);
            Resources.commit();
            this.previewImage = GameSprite.tintedImage(GameSprite.frameTableA[stage][6], editedColors[stage]);
            Resources.release(GameSprite.frameTableA[stage][6], 3);
        } catch (Exception ex) {
        }
    }

    /**
     * Exit confirmation from the title (9): id 0 leaves the application; id 1 or back returns to
     * the title.
     */
    private void updateExitConfirm(Graphics graphics) {
        this.exitConfirmMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.exitConfirmMenu.getSelectedIndex();
            this.exitConfirmMenu.handleKey(key);
            int after = this.exitConfirmMenu.getSelectedIndex();
            if (key == 388 || key == 294 || (before == after && (key == 16422 || this.exitConfirmMenu.hasEnabledItem(key)))) {
                switch (this.exitConfirmMenu.getSelectedId()) {
                    case 0:
                        App.exitTo(null);
                        return;
                    case 1:
                        this.exitConfirmMenu = null;
                        Feedback.play(8, false);
                        gotoScreen(5);
                        return;
                    default:
                        break;
                }
            }
            if (key == 295 || key == 16423) {
                this.exitConfirmMenu = null;
                Feedback.play(9, false);
                gotoScreen(5);
                return;
            }
        }
    }

    /**
     * Shows one help text (8). Keys scroll it through the menu, and back returns to the info list.
     */
    private void updateInfoPage(Graphics graphics) {
        this.detailMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.detailMenu.handleKey(key);
            if (key == 295 || key == 16423) {
                this.detailMenu = null;
                Feedback.play(9, false);
                gotoScreen(7);
                return;
            }
        }
    }

    /**
     * Online summary (10). Item 0 requests up to 50 entries for the current level and waits on
     * screen 31 with return code 655360. Item 1 opens the score options, item 2 shows tracks in
     * the table with return code 655362, and item 3 opens rename. Back returns to the title with
     * the online item selected.
     */
    private void updateSummary(Graphics graphics) {
        Feedback.play(13, true);
        this.summaryMenu.paint(graphics);
        Menu.tick();
        Feedback.play(13, true);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.summaryMenu.getSelectedIndex();
            this.summaryMenu.handleKey(key);
            int after = this.summaryMenu.getSelectedIndex();
            if (key == 388 || key == 294 || (before == after && (key == 16422 || this.summaryMenu.hasEnabledItem(key)))) {
                switch (this.summaryMenu.getSelectedId()) {
                    case 0:
                        if (textEntry == null) {
                            textEntry = new TextEntry(this);
                        }
                        // Level 0 gives the key Track1/%; the last row gives Track7/%.
                        textEntry.requestScores(1, "Track" + (level + 1 == levelTable.length ? 7 : level + 1) + "/%", "%", 1, 50);
                        this.setInputMode(false);
                        this.nextScreenAfter = 655360;
                        gotoScreen(31);
                        return;
                    case 1:
                        this.buildScoreMenu();
                        gotoScreen(34);
                        return;
                    case 2:
                        this.inputMenu = null;
                        if (this.trackList != null) {
                            this.trackList = null;
                        }
                        this.trackList = this.tracks;
                        this.buildScoreTable(428, levelTable.length - 1);
                        System.gc();
                        keyEvents.removeAllElements();
                        this.nextScreenAfter = 655362;
                        gotoScreen(33);
                        return;
                    case 3:
                        this.buildNameEntry();
                        gotoScreen(36);
                        return;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            this.infoMenu = null;
            this.buildTitleMenu();
            this.titleMenu.selectById(3);
            keyEvents.removeAllElements();
            Feedback.play(9, false);
            gotoScreen(5);
        }
    }

    /**
     * Registration prompt (30). The left soft key or select starts TextEntry.register and waits on
     * screen 31 with return code 327683. Back cancels the helper and returns to the title.
     */
    private void updateRegisterPrompt(Graphics graphics) {
        this.registerMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.registerMenu.handleKey(key);
            if (key != 388 && key != 294 && key != 16422) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                this.registerMenu = null;
                this.buildTitleMenu();
                this.titleMenu.selectById(3);
                keyEvents.removeAllElements();
                if (textEntry != null) {
                    textEntry.cancel();
                    textEntry = null;
                }
                gotoScreen(5);
                return;
            }
            Feedback.stopAll();
            if (textEntry == null) {
                textEntry = new TextEntry(this);
            }
            textEntry.register();
            this.registerMenu = null;
            this.setInputMode(false);
            this.nextScreenAfter = 327683;
            gotoScreen(31);
            return;
        }
    }

    /**
     * Waiting screen (31). Back cancels the wait and returns according to nextScreenAfter. A
     * result posted through setPendingAction is handled once per frame and then cleared: 1
     * continues the flow named by nextScreenAfter, 2 or 3 show the network error.
     */
    private void updateOnlineWait(Graphics graphics) {
        Menu.drawBackground(graphics);
        TextFont.softActive.drawString(Resources.getString(this.submitting ? 459 : 422).toUpperCase(),
                4 + (232 - TextFont.soft.stringWidth(Resources.getString(this.submitting ? 459 : 422).toUpperCase()) >> 1), 195, graphics);
        int labelWidth = TextFont.soft.stringWidth(Resources.getString(440));
        TextFont.soft.drawString(Resources.getString(440), 240 - Menu.softKeyMargin - labelWidth, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.inputMenu.handleKey(key);
            if (key != 295 && key != 16423) {
                continue;
            }
            switch (this.nextScreenAfter) {
                case 327683:
                    this.inputMenu = null;
                    this.buildTitleMenu();
                    this.titleMenu.selectById(3);
                    keyEvents.removeAllElements();
                    if (textEntry != null) {
                        textEntry.cancel();
                        textEntry = null;
                    }
                    gotoScreen(5);
                    break;
                case 655360:
                    this.inputMenu = null;
                    this.buildSummaryMenu();
                    this.summaryMenu.selectById(0);
                    keyEvents.removeAllElements();
                    if (textEntry != null) {
                        textEntry.cancel();
                        textEntry = null;
                    }
                    gotoScreen(10);
                    break;
                case 1572864:
                case 2031616:
                    this.inputMenu = null;
                    this.buildRetryMenu();
                    this.retryMenu.selectById(0);
                    keyEvents.removeAllElements();
                    gotoScreen(24);
                    break;
                case 2228224:
                    this.inputMenu = null;
                    this.buildScoreMenu();
                    keyEvents.removeAllElements();
                    gotoScreen(34);
                    break;
                default:
                    break;
            }
            this.nextScreenAfter = -1;
        }
        if (pendingMenuAction != -1) {
            switch (pendingMenuAction) {
                case 1:
                    switch (this.nextScreenAfter) {
                        // Registration success comes in two stages. First a Track7 request is
                        // issued and trackLoaded set; the next success stores its entries and
                        // opens the summary.
                        case 327683:
                            if (this.trackLoaded) {
                                if (this.tracks == null) {
                                    this.tracks = textEntry.getEntries();
                                }
                                this.inputMenu = null;
                                this.trackLoaded = false;
                                keyEvents.removeAllElements();
                                this.buildSummaryMenu();
                                gotoScreen(10);
                                break;
                            }
                            if (!textEntry.isBusy()) {
                                textEntry.requestScores(1, "Track7/%", "%", 1, 10);
                                this.trackLoaded = true;
                                if (this.tracks != null) {
                                    this.tracks = null;
                                }
                            }
                            break;
                        // Leaderboard results: 655360 came from the summary's level item and
                        // 2228224 from the score options.
                        case 655360:
                        case 2228224:
                            if (this.trackList != null) {
                                this.trackList = null;
                                System.gc();
                            }
                            if (textEntry != null) {
                                this.trackList = textEntry.getEntries();
                            }
                            this.inputMenu = null;
                            keyEvents.removeAllElements();
                            // The friends view (score value 2) picked in the score options with
                            // no entries opens a notice screen instead of an empty table.
                            if ((this.nextScreenAfter >> 16 & 0xFFFF) != 10 && 2 == ((Integer) this.scoreValues.elementAt(this.selectedOptions >> 16)).intValue() && this.trackList.length == 0) {
                                this.noFriendsMenu = new Menu(Resources.getString(418), 4);
                                this.noFriendsMenu.addTextLine(Resources.getString(474));
                                this.noFriendsMenu.setFooter(Resources.getString(439));
                                gotoScreen(39);
                                break;
                            }
                            // From the summary the table is headed by string 427 and the current
                            // level. From the options it is headed by string 287 and the chosen
                            // row.
                            this.buildScoreTable((this.nextScreenAfter >> 16 & 0xFFFF) == 10 ? 427 : 287,
                                    (this.nextScreenAfter >> 16 & 0xFFFF) == 10 ? level : this.selectedOptions >> 8 & 0xFF);
                            gotoScreen(33);
                            break;
                        // The score was accepted; show the confirmation.
                        case 1572864:
                            this.inputMenu = null;
                            this.confirmNameMenu = new Menu(Resources.getString(470), 4);
                            this.confirmNameMenu.addTextLine(Resources.getString(471));
                            this.confirmNameMenu.setFooter(Resources.getString(468));
                            keyEvents.removeAllElements();
                            gotoScreen(38);
                            break;
                        // 2031616 marks a name-screen submit that returned nonzero. The next
                        // success reply sends the score again, and the wait continues under
                        // 1572864.
                        case 2031616:
                            textEntry.submitScore(RaceScene.totalTime,
                                    "Track" + (level + 1 == levelTable.length ? 7 : level + 1) + "/"
                                    + Resources.getString(GameSprite.frameTableA[stage][5]) + GameSprite.tierForLevel(stage), "param");
                            this.nextScreenAfter = 1572864;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (this.nextScreenAfter) {
                        case 327683:
                        case 655360:
                        case 1572864:
                        case 2031616:
                        case 2228224:
                            this.inputMenu = null;
                            keyEvents.removeAllElements();
                            this.networkErrorMenu = new Menu(Resources.getString(421), 4);
                            this.networkErrorMenu.addTextLine(Resources.getString(420));
                            this.networkErrorMenu.setFooter(Resources.getString(439));
                            this.networkErrorMenu.selectById(1);
                            if (textEntry != null) {
                                textEntry.cancel();
                                textEntry = null;
                            }
                            gotoScreen(32);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            pendingMenuAction = -1;
        }
    }

    /**
     * Network error (32). The left soft key or its release returns according to nextScreenAfter
     * and drops the helper; summary codes preselect the item held in the low half.
     */
    private void updateOnlineError(Graphics graphics) {
        this.networkErrorMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.networkErrorMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                continue;
            }
            switch (this.nextScreenAfter) {
                case 327683:
                    this.networkErrorMenu = null;
                    this.buildTitleMenu();
                    this.titleMenu.selectById(3);
                    keyEvents.removeAllElements();
                    if (textEntry != null) {
                        textEntry.cancel();
                        textEntry = null;
                    }
                    gotoScreen(5);
                    break;
                case 655360:
                case 655361:
                    this.networkErrorMenu = null;
                    this.buildSummaryMenu();
                    this.summaryMenu.selectById(this.nextScreenAfter & 0xFFFF);
                    keyEvents.removeAllElements();
                    if (textEntry != null) {
                        textEntry.cancel();
                        textEntry = null;
                    }
                    gotoScreen(10);
                    break;
                case 1572864:
                case 2031616:
                    this.networkErrorMenu = null;
                    this.buildRetryMenu();
                    this.retryMenu.selectById(0);
                    keyEvents.removeAllElements();
                    if (textEntry != null) {
                        textEntry.cancel();
                        textEntry = null;
                    }
                    gotoScreen(24);
                    break;
                case 2228224:
                    this.networkErrorMenu = null;
                    this.buildSummaryMenu();
                    this.summaryMenu.selectById(1);
                    keyEvents.removeAllElements();
                    if (textEntry != null) {
                        textEntry.cancel();
                        textEntry = null;
                    }
                    gotoScreen(10);
                    break;
                default:
                    break;
            }
            this.nextScreenAfter = -1;
        }
    }

    /**
     * Score table (33): nine visible rows, each with rank, a name cut to fit with "..." and a
     * formatted time. A scroll bar appears with more than nine entries. Up and down, pressed or
     * repeated, scroll one row; a touch outside every region scrolls by the drag distance. Back
     * returns according to nextScreenAfter.
     */
    private void updateTrackList(Graphics graphics) {
        this.tableMenu.paint(graphics);
        this.tableMenu.paintOverlay(graphics);
        Menu.tick();
        int top = Menu.getRowY(0) + 4;
        // Row height is one and a half font heights, rounded down to even; a 13 px font gives 19,
        // then 18.
        int rowHeight = TextFont.body.height * 3 / 2 & 0xFFFE;
        int headerH = Menu.getHeaderBarHeight();
        int boxHeight = headerH + 1 + rowHeight * 9;
        Menu.drawDialog(graphics, Resources.getString(levelTable[this.tableLevel][4]), null, 8, top, 224, boxHeight);
        graphics.setClip(0, 0, 240, 260);
        int listTop = top + headerH;
        int listHeight = boxHeight - (headerH + 1);
        boolean hasScrollBar = false;
        // Example: 15 entries of 18 px give a maxScroll of 6*18 = 108 px.
        int maxScroll = this.trackList.length > 9 ? rowHeight * (this.trackList.length - 9) : 0;
        if (this.trackList.length > 9) {
            hasScrollBar = true;
            graphics.setColor(5570560);
            graphics.drawRect(226, listTop, 6, listHeight);
            graphics.setColor(16777215);
            graphics.fillRect(227, listTop + 1, 4, listHeight - 1);
            graphics.setColor(5570560);
            // The 32 px thumb travels listHeight - 35 px in proportion to scrollOffset/maxScroll.
            graphics.fillRect(228, listTop + 2 + (listHeight - 32 - 3) * this.scrollOffset / maxScroll, 2, 32);
        }
        graphics.drawLine(TextFont.body.charWidth * 3 + 4 + 2, listTop, TextFont.body.charWidth * 3 + 4 + 2, listTop + rowHeight * 9 - 1);
        graphics.drawLine(216 - TextFont.body.stringWidth(blankText), listTop, 216 - TextFont.body.stringWidth(blankText), listTop + rowHeight * 9 - 1);
        int nameWidth = 240 - (32 + TextFont.body.charWidth * 3 + TextFont.body.stringWidth(blankText));
        int ellipsisWidth = TextFont.body.stringWidth("...");
        int firstRow = this.scrollOffset / rowHeight;
        int rowY = listTop + (1 + (rowHeight - TextFont.body.height >> 1));
        for (int row = firstRow; row < firstRow + 9; ++row) {
            if (this.trackList != null && row < this.trackList.length) {
                TextFont.body.drawString(this.trackList[row].rank + ".", 12, rowY, graphics);
                String name = this.trackList[row].name.trim();
                if (TextFont.body.stringWidth(name) > nameWidth) {
                    int cut;
                    // Names wider than the column lose one character at a time until the rest plus
                    // "..." fits.
                    for (cut = name.length() - 1; TextFont.body.stringWidth(name.substring(0, cut)) > nameWidth - ellipsisWidth; cut--) {
                    }
                    name = name.substring(0, cut) + "...";
                }
                TextFont.body.drawString(name, TextFont.body.charWidth * 3 + 8 + 2, rowY, graphics);
                String time = RaceScene.formatTime(this.trackList[row].time).toString();
                TextFont.body.drawString(time, 228 - TextFont.body.stringWidth(time) - (hasScrollBar ? 6 : 0), rowY, graphics);
            }
            if (row != firstRow + 9 - 1) {
                graphics.drawLine(8, rowY + TextFont.body.height, 232 - (hasScrollBar ? 6 : 1), rowY + TextFont.body.height);
            }
            rowY += rowHeight;
        }
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.tableMenu.handleKey(key);
            if (key == 295 || key == 16423) {
                switch (this.nextScreenAfter) {
                    case 655360:
                    case 655362:
                        this.tableMenu = null;
                        this.buildSummaryMenu();
                        this.summaryMenu.selectById(this.nextScreenAfter & 0xFF);
                        keyEvents.removeAllElements();
                        gotoScreen(10);
                        return;
                    case 2228224:
                        this.tableMenu = null;
                        this.buildScoreMenu();
                        keyEvents.removeAllElements();
                        gotoScreen(34);
                        return;
                    default:
                        this.nextScreenAfter = -1;
                        break;
                }
            }
            if (key == 386 || key == 1154) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= rowHeight;
                }
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            if (key == 387 || key == 1155) {
                if (this.scrollOffset < maxScroll) {
                    this.scrollOffset += rowHeight;
                }
                if (this.scrollOffset > maxScroll) {
                    this.scrollOffset = maxScroll;
                }
            }
            // 33023 is queued for a press or drag outside every region. dragDeltaY is applied and
            // then zeroed, so each event scrolls by the movement since the previous one.
            if (key == 33023) {
                if (dragDeltaY < 0 && this.scrollOffset > 0) {
                    this.scrollOffset += dragDeltaY;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (dragDeltaY > 0 && this.scrollOffset < maxScroll) {
                    this.scrollOffset += dragDeltaY;
                    if (this.scrollOffset > maxScroll) {
                        this.scrollOffset = maxScroll;
                    }
                }
                dragDeltaY = 0;
            }
        }
    }

    /**
     * Score options (34). The left soft key packs the three option values and requests scores:
     * view 0 asks for up to 50 entries, view 2 for friends' scores. It then waits on screen 31
     * with 2228224. Back returns to the summary on item 1.
     */
    private void updateScoreOptions(Graphics graphics) {
        this.scoreMenu.paint(graphics);
        Menu.tick();
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.scoreMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                this.scoreMenu = null;
                this.buildSummaryMenu();
                this.summaryMenu.selectById(1);
                keyEvents.removeAllElements();
                gotoScreen(10);
                return;
            }
            // Option values are packed into one int: bits 0-7, 8-15 and 16-23
            this.selectedOptions = this.selectedOptions & ~0xFF | this.scoreMenu.getOptionValue(0);
            this.selectedOptions = this.selectedOptions & ~0xFF00 | this.scoreMenu.getOptionValue(1) << 8;
            this.selectedOptions = this.selectedOptions & ~0xFF0000 | this.scoreMenu.getOptionValue(2) << 16;
            if (textEntry == null) {
                textEntry = new TextEntry(this);
            }
            int scoreType = (Integer) this.scoreValues.elementAt(this.selectedOptions >> 16);
            // Option 0 gives the filter "%"; any other option gives its string followed by "%".
            String filter = (this.selectedOptions & 0xFF) == 0 ? "%"
                    : Resources.getString(optionKeys[this.selectedOptions & 0xFF]) + "%";
            // The track number is the row plus one, so row 6 gives Track7.
            int trackNumber = (this.selectedOptions >> 8 & 0xFF) + 1 == levelTable.length ? 7 : (this.selectedOptions >> 8 & 0xFF) + 1;
            switch (scoreType) {
                case 0:
                    textEntry.requestScores(1, "Track" + trackNumber + "/" + filter, "%", 0, 50);
                    break;
                case 2:
                    textEntry.requestFriendScores("Track" + trackNumber + "/" + filter, "");
                    break;
                default:
                    break;
            }
            this.scoreMenu = null;
            this.setInputMode(false);
            keyEvents.removeAllElements();
            this.nextScreenAfter = 2228224;
            gotoScreen(31);
            return;
        }
    }

    /**
     * Name entry after a record (35): the prompt, the input box with touch arrows, and the ten
     * character cells. Keys go to handleNameKey. Back returns to the retry menu with submit
     * selected.
     */
    private void updateNameEntry(Graphics graphics) {
        this.nameMenu.paint(graphics);
        this.updateCursor();
        int textY = Menu.getRowY(0) + 4 - 10;
        Vector lines = new Vector();
        Menu.wrapText(Resources.getString(433).toUpperCase(), lines, 224, TextFont.soft);
        int line = -1;
        while (++line < lines.size()) {
            TextFont.softActive.drawString((String) lines.elementAt(line), 240 - TextFont.softActive.stringWidth((String) lines.elementAt(line)) >> 1, textY, graphics);
            textY += TextFont.softActive.height + 8 - 2;
        }
        int boxHeight = (TextFont.body.height << 1) + 40 + TextFont.body.height + Resources.getImage(490).getHeight() - 10;
        Menu.fillStripes(graphics, 8, textY - 3, 224, boxHeight, true);
        graphics.setColor(5570560);
        graphics.setClip(0, 0, 240, 260);
        graphics.drawRect(8, textY - 3, 224, boxHeight);
        graphics.drawRect(9, textY + 1 - 3, 222, boxHeight - 2);
        drawDirectionButtons(graphics, 8, textY + boxHeight - Resources.getImage(490).getHeight() - 8 + 3, 224);
        int cellWidth = TextFont.body.height + 4;
        // Centers ten cells with 4 px gaps (10*cellWidth + 36). For example, cells of 16 px give
        // (4 + 232 - 196) >> 1 = 20.
        int charsX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
        textY += 8;
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.handleNameKey(key);
            // Submission needs 294, 16422 or 293 and a trimmed name longer than 3. The time is
            // sent under Track<n>/<vehicle name><tier>.
            if (key != 294 && key != 16422 && key != 293 || new String(this.nameChars).trim().length() <= 3) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                this.nameMenu = null;
                this.buildRetryMenu();
                this.retryMenu.selectById(0);
                keyEvents.removeAllElements();
                gotoScreen(24);
                return;
            }
            Feedback.stopAll();
            textEntry.setPlayerName(new String(this.nameChars));
            int result = textEntry.submitScore(RaceScene.totalTime,
                    "Track" + (level + 1 == levelTable.length ? 7 : level + 1) + "/"
                    + Resources.getString(GameSprite.frameTableA[stage][5]) + GameSprite.tierForLevel(stage), "param");
            this.nameMenu = null;
            this.setInputMode(true);
            keyEvents.removeAllElements();
            gotoScreen(31);
            // A result of 0 waits for confirmation as 1572864. Any other result waits as 2031616,
            // which sends the score again on success.
            if (result == 0) {
                this.nextScreenAfter = 1572864;
                return;
            }
            this.nextScreenAfter = 2031616;
            return;
        }
        if (new String(this.nameChars).trim().length() > 3) {
            this.nameMenu.setFooter(Resources.getString(442));
        } else {
            this.nameMenu.setFooter("");
        }
        String prompt = Resources.getString(435).toUpperCase();
        TextFont.soft.drawString(prompt, 240 - TextFont.soft.stringWidth(prompt) >> 1, textY, graphics);
        this.drawNameChars(graphics, textY + (TextFont.soft.height + 8), charsX, cellWidth, 4);
    }

    /**
     * Shows the confirmed name and player code (37). Any accept key returns to the summary with
     * rename selected and drops the helper.
     */
    private void updateRegistrationInfo(Graphics graphics) {
        this.renameMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.renameMenu.handleKey(key);
            if (key != 293 && key != 294 && key != 16422) {
                continue;
            }
            this.renameMenu = null;
            this.buildSummaryMenu();
            this.summaryMenu.selectById(3);
            keyEvents.removeAllElements();
            if (textEntry != null) {
                textEntry.cancel();
                textEntry = null;
            }
            gotoScreen(10);
            return;
        }
    }

    /**
     * Four 56 px touch strips from x 8 are added once per visit: left 128, up 130, down 131, right
     * 129. Their icons are centered at x 36, 92, 148 and 204 and drawn pressed according to
     * pickedDirection.
     */
    private static void drawDirectionButtons(Graphics graphics, int x, int y, int width) {
        Image left = Resources.getImage(490);
        Image up = Resources.getImage(492);
        Image down = Resources.getImage(494);
        Image right = Resources.getImage(496);
        Image leftPressed = Resources.getImage(491);
        Image upPressed = Resources.getImage(493);
        Image downPressed = Resources.getImage(495);
        Image rightPressed = Resources.getImage(497);
        if (!nameIconsDrawn) {
            addTouchRegion(8, y - 4, 56, left.getHeight() + 8, 128);
            addTouchRegion(64, y - 4, 56, left.getHeight() + 8, 130);
            addTouchRegion(120, y - 4, 56, left.getHeight() + 8, 131);
            addTouchRegion(176, y - 4, 56, left.getHeight() + 8, 129);
            nameIconsDrawn = true;
        }
        int centerY = y + left.getHeight() / 2;
        graphics.drawImage(pickedDirection == 0 ? leftPressed : left, 36, centerY, 3);
        graphics.drawImage(pickedDirection == 1 ? upPressed : up, 92, centerY, 3);
        graphics.drawImage(pickedDirection == 2 ? downPressed : down, 148, centerY, 3);
        graphics.drawImage(pickedDirection == 3 ? rightPressed : right, 204, centerY, 3);
    }

    /**
     * Rename screen (36). It edits like the name entry, but accepting only stores the name in
     * TextEntry and shows it with the player code on screen 37. Back cancels the helper and
     * returns to the summary.
     */
    private void updateRename(Graphics graphics) {
        this.nameEntryMenu.paint(graphics);
        this.nameEntryMenu.paintOverlay(graphics);
        if (textEntry == null) {
            textEntry = new TextEntry(this);
        }
        this.updateCursor();
        int cellWidth = TextFont.body.height + 4;
        int charsX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
        int top = Menu.getRowY(0) + 4;
        int boxHeight = Resources.getImage(33).getHeight() + (TextFont.body.height << 2) + 16 + Resources.getImage(490).getHeight();
        Menu.drawDialog(graphics, Resources.getString(434), null, 8, top, 224, boxHeight);
        graphics.setClip(0, 0, 240, 260);
        drawDirectionButtons(graphics, 8, top + boxHeight - Resources.getImage(490).getHeight() - 8, 224);
        int charsY = top + (Resources.getImage(33).getHeight() + 8);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.handleNameKey(key);
            this.nameEntryMenu.handleKey(key);
            if (key != 293 && key != 294 && key != 16422 || new String(this.nameChars).trim().length() <= 3) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                this.nameEntryMenu = null;
                this.buildSummaryMenu();
                this.summaryMenu.selectById(3);
                if (textEntry != null) {
                    textEntry.cancel();
                    textEntry = null;
                }
                gotoScreen(10);
                return;
            }
            textEntry.setPlayerName(new String(this.nameChars));
            this.nameEntryMenu = null;
            this.renameMenu = new Menu(Resources.getString(426), 1);
            this.renameMenu.addTextLine(Resources.getString(429));
            this.renameMenu.addTextLine("");
            this.renameMenu.addTextLine(Resources.getString(434) + ":");
            this.renameMenu.addTextLine(textEntry.getPlayerName());
            this.renameMenu.addTextLine("");
            this.renameMenu.addTextLine(Resources.getString(430));
            this.renameMenu.addTextLine(textEntry.getPlayerCode());
            this.renameMenu.setFooter(Resources.getString(439));
            gotoScreen(37);
            return;
        }
        if (new String(this.nameChars).trim().length() > 3) {
            this.nameEntryMenu.setFooter(Resources.getString(439));
        } else {
            this.nameEntryMenu.setFooter("");
        }
        this.drawNameChars(graphics, charsY, charsX, cellWidth, 4);
    }

    /**
     * Draws each character centered in its cell. The cursor cell gets a blinking 3 px bar; the
     * other cells get an underline, red for cells 0 to 3, the four characters a valid name must
     * fill.
     */
    private void drawNameChars(Graphics graphics, int y, int x, int cellWidth, int unused) {
        int lineY = y + TextFont.body.height + 3;
        int index = -1;
        while (++index < this.nameChars.length) {
            int cellX = x + index * (cellWidth + 4);
            String letter = "" + this.nameChars[index];
            TextFont.body.drawString(letter, cellX + (cellWidth - TextFont.body.stringWidth(letter) >> 1), y, graphics);
            if (index == this.cursorPos) {
                if (this.cursorVisible) {
                    graphics.setColor(5570560);
                    graphics.fillRect(cellX, lineY - 1, cellWidth, 3);
                }
                continue;
            }
            graphics.setColor(index > 3 ? 5570560 : 16711680);
            graphics.drawLine(cellX, lineY, cellX + cellWidth, lineY);
        }
        String hint = Resources.getString(472);
        TextFont.body.drawString(hint, 240 - TextFont.body.stringWidth(hint) >> 1, lineY + 8, graphics);
    }

    /**
     * Toggles cursor visibility every 500 ms. The second test advances the cursor after a cycled
     * character only while lastKeyIndex holds a value other than -1.
     */
    private void updateCursor() {
        long now;
        if ((now = System.currentTimeMillis()) - this.timerStart > 500L) {
            this.cursorVisible = !this.cursorVisible;
            this.timerStart = System.currentTimeMillis();
        }
        if (this.lastKeyIndex != -1 && now > 2000L && !this.cursorMoved) {
            this.lastKeyIndex = -1;
            if (this.cursorPos < this.nameChars.length - 1) {
                ++this.cursorPos;
            }
            this.cursorMoved = true;
        }
    }

    /**
     * Applies one input code to nameChars. Digits and letters are written at the cursor, which
     * then advances and stays on cell 9 at the end. Any other code changes only the cursor, the
     * cycling state or the touch-arrow highlight.
     */
    private void handleNameKey(int key) {
        // Number keys 0-9 pressed
        if (key >= 272 && key <= 281) {
            this.nameChars[this.cursorPos] = (char) ((key & ~0x100) - 16 + 48);
            if (++this.cursorPos > this.nameChars.length - 1) {
                this.cursorPos = this.nameChars.length - 1;
                this.cursorMoved = false;
            } else {
                this.cursorMoved = true;
            }
            this.lastKeyIndex = -1;
            this.keyCycleIndex = -1;
        }
        // Left-type codes (296, 289, 16512) erase. A blank cursor cell steps back one and blanks
        // that cell; a blank next cell blanks this one; the last cell is simply blanked. For
        // example, "ABC" with the cursor on cell 3 becomes "AB" with the cursor on 2. In the
        // middle of a name nothing is erased.
        if (key == 296 || key == 289 || key == 16512) {
            if (this.cursorPos <= this.nameChars.length - 1 && this.nameChars[this.cursorPos] == ' ') {
                if (this.cursorPos > 0) {
                    --this.cursorPos;
                }
                this.nameChars[this.cursorPos] = ' ';
                this.lastKeyIndex = -1;
                this.keyCycleIndex = -1;
            } else if (this.cursorPos < this.nameChars.length - 1 && this.nameChars[this.cursorPos + 1] == ' ') {
                this.nameChars[this.cursorPos] = ' ';
                this.lastKeyIndex = -1;
                this.keyCycleIndex = -1;
            } else if (this.cursorPos == this.nameChars.length - 1) {
                this.nameChars[this.cursorPos] = ' ';
                this.lastKeyIndex = -1;
                this.keyCycleIndex = -1;
            }
            this.cursorMoved = true;
        }
        // A right touch release moves on from a character chosen by cycling, ending the cycle.
        if (key == 16513 && this.keyCycleIndex >= 0 && !this.cursorMoved) {
            this.lastKeyIndex = -1;
            this.keyCycleIndex = -1;
            if (this.cursorPos < this.nameChars.length - 1) {
                ++this.cursorPos;
            }
            this.cursorMoved = true;
        }
        if (key == 16514 || key == 16515) {
            this.lastKeyIndex = -1;
            if (this.keyCycleIndex < 0) {
                this.keyCycleIndex = 0;
            } else if (key == 16514) {
                // Cycling wraps: one step down from position 0 lands on position 36, the hyphen.
                this.keyCycleIndex = (this.keyCycleIndex - 1 + this.charSet.length()) % this.charSet.length();
            } else {
                this.keyCycleIndex = (this.keyCycleIndex + 1) % this.charSet.length();
            }
            this.nameChars[this.cursorPos] = this.charSet.charAt(this.keyCycleIndex);
            this.cursorMoved = false;
        }
        // Letter typed on a full keyboard
        if ((key & 0x10000) > 0) {
            this.nameChars[this.cursorPos] = (char) (key & ~0x10000);
            if (++this.cursorPos > this.nameChars.length - 1) {
                this.cursorPos = this.nameChars.length - 1;
                this.cursorMoved = false;
            } else {
                this.cursorMoved = true;
            }
            this.lastKeyIndex = -1;
            this.keyCycleIndex = -1;
        }
        // Touch press or drag codes on regions 128 to 131 light the matching arrow icon; any other
        // region or the no-region code clears it.
        if ((key & 0x2000) > 0 || (key & 0x8000) > 0) {
            switch (key & 0xFF) {
                case 128:
                    pickedDirection = 0;
                    break;
                case 129:
                    pickedDirection = 3;
                    break;
                case 130:
                    pickedDirection = 1;
                    break;
                case 131:
                    pickedDirection = 2;
                    break;
                default:
                    pickedDirection = -1;
                    break;
            }
        }
        if ((key & 0x4000) > 0) {
            pickedDirection = -1;
        }
    }

    /**
     * Submission confirmed (38). Accepting returns to the retry menu with submit disabled so the
     * same time cannot be sent twice.
     */
    private void updateSubmitDone(Graphics graphics) {
        this.confirmNameMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.confirmNameMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                continue;
            }
            this.confirmNameMenu = null;
            keyEvents.removeAllElements();
            this.buildRetryMenu();
            this.retryMenu.disableItem(0, false);
            this.retryMenu.selectById(1);
            gotoScreen(24);
            return;
        }
    }

    /**
     * No friends' scores (39). Accepting returns to the summary on the options item.
     */
    private void updateNoFriends(Graphics graphics) {
        this.noFriendsMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.noFriendsMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                continue;
            }
            this.noFriendsMenu = null;
            keyEvents.removeAllElements();
            this.buildSummaryMenu();
            this.summaryMenu.selectById(1);
            gotoScreen(10);
        }
    }

    /**
     * Language list (40). An accepted choice stores selectedLanguage and starts the 10-step
     * language load on screen 27 with backdrop and bar. Back works only when the list was opened
     * from settings.
     */
    private void updateLanguageSelect(Graphics graphics) {
        this.languageMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.languageMenu.getSelectedIndex();
            this.languageMenu.handleKey(key);
            int after = this.languageMenu.getSelectedIndex();
            if (key != 388 && key != 294 && (before != after || key != 16422 && !this.languageMenu.hasEnabledItem(key))) {
                if (this.returnScreen == 20 && (key == 295 || key == 16423)) {
                    this.languageMenu = null;
                    keyEvents.removeAllElements();
                    this.buildSettingsMenu(5);
                    gotoScreen(this.returnScreen);
                }
                continue;
            }
            selectedLanguage = this.languageMenu.getSelectedId();
            beginLoad(true, true);
            stepLimit = 10;
            gotoScreen(27);
            new Thread(this).start();
        }
    }

    /**
     * Sound prompt (41). The right soft key turns sound off, and the left soft key or select turns
     * it on. The choice is saved, then splash 21 fades in over black and waits for a key.
     */
    private void updateSoundPrompt(Graphics graphics) {
        this.soundMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.soundMenu.handleKey(key);
            if (key != 295 && key != 294 && key != 16422 && key != 16423) {
                continue;
            }
            if (key != 295 && key != 16423) {
                Feedback.enableSound();
            } else {
                Feedback.disableSound();
            }
            saveProgress();
            this.soundMenu = null;
            this.startFade(21, 0, 0, true);
            gotoScreen(42);
        }
    }

    /**
     * States: -1 starts the clock; 0 fades the image in from fadeColor over 1500 ms; 1 holds for
     * 3000 ms, or with waitForKey blinks the text until a press; 2 fades out to black over 1500
     * ms; 3 moves to screen 43.
     */
    private void updateFade(Graphics graphics) {
        switch (this.fadeState) {
            case -1:
                this.timerStart = System.currentTimeMillis();
                this.fadeState++;
                return;
            case 0:
            case 2:
                if (System.currentTimeMillis() - this.timerStart < 1500L) {
                    graphics.setClip(0, 0, 240, 260);
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, 0, 240, 260);
                    if (this.fadeImage != null) {
                        graphics.drawImage(this.fadeImage, 240 - this.fadeImage.getWidth() >> 1, 260 - this.fadeImage.getHeight() >> 1, 0);
                        int color = this.fadeState == 0 ? this.fadeColor : 0;
                        int elapsed = (int) (System.currentTimeMillis() - this.timerStart);
                        int index = -1;
                        while (++index < frameBuffer.length) {
                            if (this.fadeState == 0) {
                                // Fade-in alpha is 255*(1500-elapsed)/1500: 255 at the start, 127
                                // at 750 ms, near 0 at the end. The fade-out uses the mirror,
                                // elapsed*255/1500.
                                frameBuffer[index] = 255 * (1500 - elapsed) / 1500 << 24 | color;
                                continue;
                            }
                            frameBuffer[index] = elapsed * 255 / 1500 << 24 | color;
                        }
                        graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 260, true);
                        return;
                    }
                    break;
                }
                if (this.fadeState == 2) {
                    graphics.setClip(0, 0, 240, 260);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 260);
                }
                keyEvents.removeAllElements();
                this.fadeState++;
                this.timerStart = System.currentTimeMillis();
                return;
            case 1:
                if (!this.waitForKey && System.currentTimeMillis() - this.timerStart >= 3000L) {
                    this.fadeState++;
                    this.timerStart = System.currentTimeMillis();
                    return;
                }
                if (this.fadeImage != null) {
                    graphics.drawImage(this.fadeImage, 240 - this.fadeImage.getWidth() >> 1, 260 - this.fadeImage.getHeight() >> 1, 0);
                    if (this.waitForKey) {
                        // The prompt shows for the first 750 ms of every 1500 ms cycle, then the
                        // timer restarts.
                        if (System.currentTimeMillis() - this.timerStart < 750L) {
                            int lineY = 216 - (TextFont.soft.height << 1);
                            for (int line = 0; line < this.promptLines.size(); ++line) {
                                TextFont.soft.drawAnchored((String) this.promptLines.elementAt(line), 120, lineY, graphics, 1);
                                lineY += TextFont.soft.height << 1;
                            }
                        } else if (System.currentTimeMillis() - this.timerStart > 1500L) {
                            this.timerStart = System.currentTimeMillis();
                        }
                        while (keyEvents.size() > 0) {
                            int key = (Integer) keyEvents.firstElement();
                            keyEvents.removeElementAt(0);
                            // Only key presses (0x100) or touch presses (0x2000) end the hold.
                            if ((key & 0x100) <= 0 && (key & 0x2000) <= 0) {
                                continue;
                            }
                            this.fadeState++;
                            this.timerStart = System.currentTimeMillis();
                        }
                    }
                }
                break;
            case 3:
                this.promptLines = null;
                gotoScreen(43);
                break;
            default:
                break;
        }
    }

    /**
     * Arms updateFade. imageId is both the image shown and the pendingAction read on screen 43.
     * With waitForKey, the prompt text is wrapped to 180 px here.
     */
    private void startFade(int imageId, int background, int color, boolean waitForKey) {
        this.pendingAction = imageId;
        this.backgroundColor = background;
        this.waitForKey = waitForKey;
        if (this.waitForKey) {
            this.promptLines = new Vector();
            Menu.wrapText(Resources.getString(460), this.promptLines, 180, TextFont.soft);
        }
        this.fadeColor = color;
        this.timerStart = -1L;
        this.fadeState = -1;
        this.fadeImage = Resources.getImage(imageId);
    }

    /**
     * Trial page (50). Unless the trial is static, an accept key (293, 294, 16422, or 277 from the
     * 5 key) exits the application through trialUrl. Back returns to the title with the trial item
     * selected.
     */
    private void updateTrialPage(Graphics graphics) {
        this.trialMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.trialMenu.handleKey(key);
            if ((key == 293 || key == 294 || key == 16422 || key == 277) && !this.staticTrial) {
                keyEvents.removeAllElements();
                Feedback.stopAll();
                App.exitTo(this.trialUrl);
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            this.trialMenu = null;
            this.buildTitleMenu();
            this.titleMenu.selectById(7);
            keyEvents.removeAllElements();
            gotoScreen(5);
            return;
        }
    }

    /**
     * Records menu (16): id 0 builds the best-time list, id 1 the achievement list. Back returns
     * to the title with records selected.
     */
    private void updateRecords(Graphics graphics) {
        this.recordsMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.recordsMenu.getSelectedIndex();
            this.recordsMenu.handleKey(key);
            int after = this.recordsMenu.getSelectedIndex();
            if (key == 388 || key == 294 || (before == after && (key == 16422 || this.recordsMenu.hasEnabledItem(key)))) {
                switch (this.recordsMenu.getSelectedId()) {
                    case 0:
                        this.rankMenu = new Menu(Resources.getString(287), 2);
                        this.rankMenu.setHint(Resources.getString(440));
                        // Each level shows its name, then either string 285 and blankText, or the
                        // vehicle name with its class and the best time at x 140.
                        for (int index = 0; index < bestScores.length; ++index) {
                            int[] record = bestScores[index];
                            this.rankMenu.addSeparator();
                            this.rankMenu.addSpacer(8);
                            this.rankMenu.addTextEntry(Resources.getString(levelTable[index][4]), 0, TextFont.body);
                            this.rankMenu.addSpacer(TextFont.body.height + 4);
                            if (record[0] < 0) {
                                this.rankMenu.addTextEntry(Resources.getString(285), 0, TextFont.body);
                                this.rankMenu.addSpacer(TextFont.body.height + 4);
                                this.rankMenu.addTextEntry(blankText, 140, TextFont.body);
                            } else {
                                int[] info = GameSprite.levelInfo(GameSprite.frameTableA[record[1]][0]);
                                String classLabel = Resources.getString(336);
                                switch (info[7]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        classLabel = classLabel + info[7];
                                        break;
                                    default:
                                        break;
                                }
                                this.rankMenu.addTextEntry(Resources.getString(GameSprite.frameTableA[record[1]][5]) + " " + classLabel, 0, TextFont.body);
                                this.rankMenu.addSpacer(TextFont.body.height + 4);
                                this.rankMenu.addTextEntry(RaceScene.formatTime(record[0]).toString(), 140, TextFont.body);
                            }
                            this.rankMenu.addSpacer(TextFont.body.height + 8);
                        }
                        Feedback.play(8, false);
                        gotoScreen(17);
                        return;
                    case 1:
                        (popupMenu = new Menu(Resources.getString(449), 2)).setHint(Resources.getString(440));
                        try {
                            Resources.commit();
                            Resources.requestGroup(196845, 2);
                            Resources.commit();
                        } catch (Exception ex) {
                        }
                        // Each achievement shows its earned image, or image 240 when not yet
                        // earned. The tests use >= against the thresholds the post-race code
                        // matches with ==.
                        drawResultPopup(statCounters[0] >= 1 ? Resources.getImage(238) : Resources.getImage(240), Resources.getString(400));
                        drawResultPopup(statCounters[0] >= 3 ? Resources.getImage(239) : Resources.getImage(240), Resources.getString(401));
                        drawResultPopup(statCounters[0] >= 6 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(402));
                        drawResultPopup(statCounters[1] >= 1 ? Resources.getImage(238) : Resources.getImage(240), Resources.getString(403));
                        drawResultPopup(statCounters[1] >= 5 ? Resources.getImage(239) : Resources.getImage(240), Resources.getString(404));
                        drawResultPopup(statCounters[1] >= 10 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(405));
                        drawResultPopup(statCounters[2] / 60300 >= 500 ? Resources.getImage(238) : Resources.getImage(240), Resources.getString(406));
                        drawResultPopup(statCounters[2] / 60300 >= 1000 ? Resources.getImage(239) : Resources.getImage(240), Resources.getString(407));
                        drawResultPopup(statCounters[2] / 60300 >= 3000 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(408));
                        drawResultPopup(statCounters[3] >= 301500 ? Resources.getImage(238) : Resources.getImage(240), Resources.getString(409));
                        drawResultPopup(statCounters[3] >= 1507500 ? Resources.getImage(239) : Resources.getImage(240), Resources.getString(410));
                        drawResultPopup(statCounters[3] >= 3015000 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(411));
                        drawResultPopup(statCounters[4] >= 50 ? Resources.getImage(238) : Resources.getImage(240), Resources.getString(412));
                        drawResultPopup(statCounters[4] >= 100 ? Resources.getImage(239) : Resources.getImage(240), Resources.getString(413));
                        drawResultPopup(statCounters[4] >= 300 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(414));
                        drawResultPopup(statCounters[5] >= 18 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(415));
                        drawResultPopup(statCounters[6] >= 7 ? Resources.getImage(237) : Resources.getImage(240), Resources.getString(416));
                        popupLines.removeAllElements();
                        Feedback.play(8, false);
                        gotoScreen(18);
                        return;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            this.infoMenu = null;
            this.buildTitleMenu();
            this.titleMenu.selectById(2);
            keyEvents.removeAllElements();
            Feedback.play(9, false);
            gotoScreen(5);
            return;
        }
    }

    /**
     * Best-time list (17). Keys scroll it through the menu; back returns to the records menu.
     */
    private void updateBestTimes(Graphics graphics) {
        this.rankMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.rankMenu.handleKey(key);
            if (key != 295 && key != 16423) {
                continue;
            }
            this.rankMenu = null;
            this.recordsMenu.selectById(0);
            keyEvents.removeAllElements();
            Feedback.play(9, false);
            gotoScreen(16);
            return;
        }
    }

    /**
     * Achievement list (18). Back unloads the award images and returns to the records menu.
     */
    private void updateAchievements(Graphics graphics) {
        popupMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            popupMenu.handleKey(key);
            if (key != 295 && key != 16423) {
                continue;
            }
            try {
                Resources.unloadGroup(196845, 3);
                Resources.commit();
            } catch (Exception ex) {
            }
            popupMenu = null;
            this.recordsMenu.selectById(1);
            keyEvents.removeAllElements();
            Feedback.play(8, false);
            gotoScreen(16);
            return;
        }
    }

    /**
     * Info list (7). The selected id picks a title and text string for the help page on screen 8.
     * Id 6 prefixes the text with the MIDlet-Version property when it is present.
     */
    private void updateInfoMenu(Graphics graphics) {
        this.infoMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.infoMenu.getSelectedIndex();
            this.infoMenu.handleKey(key);
            int after = this.infoMenu.getSelectedIndex();
            if (key != 388 && key != 294 && (before != after || key != 16422 && !this.infoMenu.hasEnabledItem(key))) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                this.infoMenu = null;
                this.buildTitleMenu();
                this.titleMenu.selectById(5);
                keyEvents.removeAllElements();
                Feedback.play(9, false);
                gotoScreen(5);
                return;
            }
            int titleKey = -1;
            int textKey = -1;
            switch (this.infoMenu.getSelectedId()) {
                case 0:
                    titleKey = 372;
                    textKey = 380;
                    break;
                case 1:
                    titleKey = 373;
                    textKey = 381;
                    break;
                case 2:
                    titleKey = 374;
                    textKey = 382;
                    break;
                case 3:
                    titleKey = 375;
                    textKey = 383;
                    break;
                case 4:
                    titleKey = 376;
                    textKey = 480;
                    break;
                case 5:
                    titleKey = 296;
                    textKey = 385;
                    break;
                case 6:
                    titleKey = 377;
                    textKey = 386;
                    break;
                default:
                    break;
            }
            try {
                this.detailMenu = new Menu(Resources.getString(titleKey), 1);
                this.detailMenu.setHint(Resources.getString(440));
                Resources.commit();
                if (this.infoMenu.getSelectedId() == 6) {
                    String version;
                    String prefix;
                    if ((version = App.instance.getAppProperty("MIDlet-Version")) == null) {
                        prefix = "";
                    } else {
                        prefix = "V" + version + "||";
                    }
                    this.detailMenu.addTextLine(prefix + Resources.getString(textKey));
                } else {
                    this.detailMenu.addTextLine(Resources.getString(textKey));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Feedback.play(8, false);
            gotoScreen(8);
            return;
        }
    }

    /**
     * Settings (20). Sound and vibration toggle in place, relabel their item and save at once.
     * Language and reset open their own screens. Back returns to returnTo.
     */
    private void updateSettings(Graphics graphics) {
        settingsMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = settingsMenu.getSelectedIndex();
            settingsMenu.handleKey(key);
            int after = settingsMenu.getSelectedIndex();
            if (key == 388 || key == 294 || (before == after && (key == 16422 || settingsMenu.hasEnabledItem(key)))) {
                switch (settingsMenu.getSelectedId()) {
                    case 0:
                        settingsMenu = null;
                        this.buildLanguageMenu(20);
                        gotoScreen(40);
                        return;
                    case 1:
                        Feedback.toggleSound();
                        settingsMenu.setItemText(1, Resources.getString(344) + ": " + Resources.getString(Feedback.soundLabel()));
                        Feedback.play(13, true);
                        Feedback.play(8, false);
                        saveProgress();
                        break;
                    case 2:
                        Feedback.toggleVibration();
                        settingsMenu.setItemText(2, Resources.getString(345) + " " + Resources.getString(Feedback.vibrationLabel()));
                        saveProgress();
                        break;
                    case 3:
                        this.resetMenu = new Menu(Resources.getString(362), 4);
                        this.resetMenu.addTextLine(Resources.getString(363));
                        this.resetMenu.setFooter(Resources.getString(439));
                        this.resetMenu.setHint(Resources.getString(440));
                        this.resetMenu.selectById(1);
                        gotoScreen(21);
                        return;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            settingsMenu = null;
            // Back to the title rebuilds the title menu. Back to the pause menu stops the menu
            // loop (13) that the sound toggle may have started.
            if (this.returnTo == 5) {
                this.buildTitleMenu();
                this.titleMenu.selectById(4);
            } else if (this.returnTo == 4) {
                Feedback.stop(13);
            }
            Feedback.play(9, false);
            gotoScreen(this.returnTo);
            return;
        }
    }

    /**
     * Reset confirmation (21). The left soft key or its release wipes progress, resets TextEntry
     * and saves; the right soft key only returns. Both go back to settings.
     */
    private void updateResetConfirm(Graphics graphics) {
        this.resetMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            this.resetMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                this.resetMenu = null;
                gotoScreen(20);
                return;
            }
            resetProgress();
            if (textEntry == null) {
                textEntry = new TextEntry(this);
            }
            textEntry.reset(true);
            saveProgress();
            this.resetMenu = null;
            gotoScreen(20);
            return;
        }
    }

    /**
     * Results screen (14). It draws the level dialog and animates the rows by statsPhase. Before
     * phase 10 a key or touch press jumps ahead to phase 10; after that an accept leaves for the
     * trial page in trial mode, or for the retry menu.
     */
    private void drawStats(Graphics graphics) {
        statsMenu.paint(graphics);
        int top = Menu.getRowY(0) + 4;
        // Seven lines of text plus padding, with one more line for the new-record notice.
        int boxHeight = Menu.getHeaderBarHeight() + 8 + (TextFont.body.height + 8) * 7;
        if (newRecord) {
            boxHeight += TextFont.body.height + 8;
        }
        int boxTop = top + (222 - top - boxHeight) / 2;
        int boxBottom = boxTop + boxHeight;
        Menu.drawDialog(graphics, Resources.getString(levelTable[level][4]), null, 4, boxTop, 232, boxBottom - boxTop);
        int textY = boxTop + (Menu.getHeaderBarHeight() + 8);
        TextFont.body.drawAnchored(statsLine, 120, textY, graphics, 17);
        textY += TextFont.body.height + 4 << 1;
        long elapsed = System.currentTimeMillis() - statsStartTime;
        if (statsPhase == -1) {
            if (elapsed > 1000L) {
                statsStartTime = System.currentTimeMillis();
                ++statsPhase;
            }
        } else {
            if ((int) elapsed > statsDelays[statsPhase]) {
                statsStartTime = System.currentTimeMillis();
                elapsed = 0L;
                if (statsPhase < 10) {
                    ++statsPhase;
                } else {
                    statsBlink = !statsBlink;
                }
            }
            int step = 0;
            int row = 0;
            // Lap rows appear one per two phases; the newest one is highlighted
            while (step <= (statsPhase < 5 ? statsPhase : 5)) {
                if (statsPhase - step == 0) {
                    TextFont.bodyHighlight.drawAnchored(statsRows[row][0], 15, textY, graphics, 20);
                    TextFont.bodyHighlight.drawAnchored(statsRows[row][1], 80, textY, graphics, 20);
                    TextFont.bodyHighlight.drawAnchored(statsRows[row][2], 160, textY, graphics, 20);
                } else {
                    TextFont.body.drawAnchored(statsRows[row][0], 15, textY, graphics, 20);
                    TextFont.body.drawAnchored(statsRows[row][1], 80, textY, graphics, 20);
                    TextFont.body.drawAnchored(statsRows[row][2], 160, textY, graphics, 20);
                }
                textY += TextFont.body.height + 8;
                step += 2;
                row++;
            }
            if (statsPhase >= 6) {
                // During phase 6 the divider's clip grows by 216*elapsed/250 px, and from phase 7
                // on it is full width.
                graphics.setClip(12, textY, 216 * (statsPhase > 6 ? statsDelays[6] : (int) elapsed) / statsDelays[6], 2);
                graphics.setColor(5570560);
                graphics.fillRect(12, textY, 216, 2);
            }
            graphics.setClip(0, 0, 240, 260);
            // The total row appears at phase 8, highlighted for that phase only.
            if (statsPhase >= 8) {
                textY += TextFont.body.height + 2;
                if (8 == statsPhase) {
                    TextFont.bodyHighlight.drawAnchored(statsRows[3][0], 15, textY, graphics, 20);
                    TextFont.bodyHighlight.drawAnchored(statsRows[3][1], 80, textY, graphics, 20);
                    TextFont.bodyHighlight.drawAnchored(statsRows[3][2], 160, textY, graphics, 20);
                } else {
                    TextFont.body.drawAnchored(statsRows[3][0], 15, textY, graphics, 20);
                    TextFont.body.drawAnchored(statsRows[3][1], 80, textY, graphics, 20);
                    TextFont.body.drawAnchored(statsRows[3][2], 160, textY, graphics, 20);
                }
            }
            if (statsPhase > 9 && newRecord && statsBlink) {
                int hintY = textY + (TextFont.body.height + 16);
                int hintWidth = TextFont.softActive.stringWidth(Resources.getString(450));
                TextFont.softActive.drawAnchored(Resources.getString(450), 240 - hintWidth >> 1, hintY, graphics, 20);
            }
            // Phase 10 shows the footer, drops keys pressed during the animation, and moves to 11
            // so this runs once.
            if (statsPhase == 10) {
                statsMenu.setFooter(Resources.getString(439));
                keyEvents.removeAllElements();
                ++statsPhase;
            }
        }
        Menu.tick();
        if (RaceScene.position == 1) {
            Menu.drawCelebration(graphics);
        }
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Presses (0x100 or 0x2000) before phase 10 skip to phase 10. Other codes, and all
            // codes from phase 10 on, leave the screen only when they are 294, 16422 or 388.
            if ((key & 0x100) != 256 && (key & 0x2000) != 8192 || statsPhase >= 10) {
                if (key != 294 && key != 16422 && key != 388) {
                    continue;
                }
                Menu.clearBackground();
                statsMenu = null;
                trackInfo = null;
                statsLine = null;
                statsRows = null;
                Menu.initLayout();
                if (this.trialMode) {
                    this.buildTrialMenu();
                    keyEvents.removeAllElements();
                    Feedback.play(8, false);
                    gotoScreen(50);
                    return;
                }
                this.buildRetryMenu();
                keyEvents.removeAllElements();
                Feedback.play(8, false);
                gotoScreen(24);
                return;
            }
            statsPhase = 10;
            return;
        }
    }

    /**
     * Retry menu (24). Id 0 opens name entry (35) preloaded with the stored name; id 1 loads the
     * same level again; id 2 moves level to the world's next slot and loads it; id 3 returns to
     * the title; id 4 opens the world screen on the first uncleared world.
     */
    private void updateRetry(Graphics graphics) {
        Feedback.play(13, true);
        this.retryMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.retryMenu.getSelectedIndex();
            this.retryMenu.handleKey(key);
            int after = this.retryMenu.getSelectedIndex();
            // Same accept rule as the title, but the right soft key is not handled here.
            if (key != 294 && key != 388 && (before != after || key != 16422 && !this.retryMenu.hasEnabledItem(key))) {
                continue;
            }
            switch (this.retryMenu.getSelectedId()) {
                case 0:
                    {
                        this.retryMenu = null;
                        this.lastKeyIndex = -1;
                        this.keyCycleIndex = -1;
                        this.cursorMoved = false;
                        this.cursorVisible = false;
                        this.timerStart = System.currentTimeMillis();
                        if (this.nameChars != null) {
                            this.nameChars = null;
                        }
                        this.nameChars = new char[10];
                        if (textEntry == null) {
                            textEntry = new TextEntry(this);
                        }
                        String initial = textEntry != null ? textEntry.getPlayerName() : new String("          ");
                        this.cursorPos = initial.trim().length() == 10 ? initial.trim().length() - 1 : initial.trim().length();
                        for (int index = 0; index < 10; ++index) {
                            this.nameChars[index] = index > initial.length() - 1 ? ' ' : initial.charAt(index);
                        }
                        this.nameMenu = new Menu(Resources.getString(434), 0);
                        this.nameMenu.setHint(Resources.getString(440));
                        this.nameMenu.selectById(1);
                        nameIconsDrawn = false;
                        pickedDirection = -1;
                        keyEvents.removeAllElements();
                        gotoScreen(35);
                        return;
                    }
                case 1:
                    break;
                case 2:
                    {
                        int index = 0;
                        while (index < worldLevels[worldIndex].length) {
                            if (worldLevels[worldIndex][index] == level && index < worldLevels[worldIndex].length - 1) {
                                level = worldLevels[worldIndex][index + 1];
                                break;
                            }
                            index++;
                        }
                        break;
                    }
                case 3:
                    this.retryMenu = null;
                    this.buildTitleMenu();
                    this.titleMenu.selectById(gameMode == 0 ? 0 : 1);
                    keyEvents.removeAllElements();
                    Feedback.play(8, false);
                    gotoScreen(5);
                    return;
                case 4:
                    this.retryMenu = null;
                    keyEvents.removeAllElements();
                    this.loadWorld(worldsCleared);
                    gotoScreen(22);
                    return;
                default:
                    keyEvents.removeAllElements();
                    continue;
            }
            // Ids 1 and 2 share this path into the race loading screen.
            Menu.releaseGraphics();
            Feedback.stopAll();
            startTrack();
            gotoScreen(6);
            new Thread(this).start();
            return;
        }
    }

    /**
     * Pause menu (4). Keys are handled before drawing. A right soft press, or a 16423 release that
     * leaves the selection unchanged, resumes the race directly; accepting id 0 resumes after
     * stopping all sound.
     */
    private void updatePauseMenu(Graphics graphics) {
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = pauseMenu.getSelectedIndex();
            pauseMenu.handleKey(key);
            int after = pauseMenu.getSelectedIndex();
            if (key != 295 && (before != after || key != 16423)) {
                if (key != 388 && key != 294 && (before != after || key != 16422 && !pauseMenu.hasEnabledItem(key))) {
                    continue;
                }
                switch (pauseMenu.getSelectedId()) {
                    case 0:
                        Feedback.stopAll();
                        Feedback.clearQueue();
                        Feedback.preparePlayers();
                        gotoScreen(2);
                        // Looping sound 14 restarts only when the player is in state 2.
                        if (RaceScene.player.getState() == 2) {
                            Feedback.play(14, true);
                        }
                        RaceScene.resume();
                        return;
                    case 1:
                        (restartMenu = new Menu(Resources.getString(432), 3)).addItem(Resources.getString(364), 0);
                        restartMenu.addItem(Resources.getString(365), 1);
                        restartMenu.setFooter(Resources.getString(443));
                        restartMenu.setHint(Resources.getString(440));
                        restartMenu.selectById(1);
                        gotoScreen(26);
                        return;
                    case 2:
                        this.buildSettingsMenu(4);
                        gotoScreen(20);
                        return;
                    case 3:
                        this.exitMenu = new Menu(Resources.getString(379), 3);
                        this.exitMenu.addItem(Resources.getString(364), 0);
                        this.exitMenu.addItem(Resources.getString(365), 1);
                        this.exitMenu.setFooter(Resources.getString(443));
                        this.exitMenu.setHint(Resources.getString(440));
                        this.exitMenu.selectById(1);
                        Feedback.play(8, false);
                        gotoScreen(13);
                        return;
                    default:
                        continue;
                }
            }
            Feedback.clearQueue();
            Feedback.preparePlayers();
            gotoScreen(2);
            if (RaceScene.player.getState() == 2) {
                Feedback.play(14, true);
            }
            RaceScene.resume();
            return;
        }
        pauseMenu.paint(graphics);
    }

    /**
     * Restart confirmation (26). Yes restarts the race; no or back returns to the pause menu. It
     * compares selected ids rather than indexes and also accepts 277, from the 5 key.
     */
    private static void updateRestartConfirm(Graphics graphics) {
        restartMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = restartMenu.getSelectedId();
            restartMenu.handleKey(key);
            int after = restartMenu.getSelectedId();
            if (key == 388 || key == 294 || key == 277
                    || before == after && (key == 16422 || restartMenu.hasEnabledItem(key))) {
                switch (restartMenu.getSelectedId()) {
                    case 0:
                        restartMenu = null;
                        Feedback.stopAll();
                        Feedback.clearQueue();
                        Feedback.preparePlayers();
                        RaceScene.restart();
                        gotoScreen(2);
                        break;
                    case 1:
                        restartMenu = null;
                        gotoScreen(4);
                        break;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            restartMenu = null;
            gotoScreen(4);
        }
    }

    /**
     * Quit confirmation (13). Yes starts the 30-step unload on screen 28 with a bar but no
     * backdrop; no or back returns to the pause menu.
     */
    private void updateQuitConfirm(Graphics graphics) {
        this.exitMenu.paint(graphics);
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            int before = this.exitMenu.getSelectedIndex();
            this.exitMenu.handleKey(key);
            int after = this.exitMenu.getSelectedIndex();
            if (key == 388 || key == 294 || (before == after && (key == 16422 || this.exitMenu.hasEnabledItem(key)))) {
                switch (this.exitMenu.getSelectedId()) {
                    case 0:
                        beginLoad(false, true);
                        stepLimit = 30;
                        Feedback.play(8, false);
                        gotoScreen(28);
                        new Thread(instance).start();
                        return;
                    case 1:
                        this.exitMenu = null;
                        Feedback.play(8, false);
                        gotoScreen(4);
                        return;
                    default:
                        break;
                }
            }
            if (key == 295 || key == 16423) {
                this.exitMenu = null;
                Feedback.play(9, false);
                gotoScreen(4);
                return;
            }
        }
    }

    /**
     * Race loading screen (6): the hint, paged every 2 seconds, image 22 and a bar toward
     * stepLimit 100. Once the bar is full a continue label blinks. Then 293, 295, a touch release
     * or 277 frees the fonts and loading strings, requests the race resource groups and starts the
     * race (2).
     */
    private void drawLoading(Graphics graphics) {
        Menu.drawBackground(graphics);
        Image image = Resources.getImage(22);
        graphics.setColor(7763578);
        graphics.fillRect(11, 60, 218, 137);
        graphics.setColor(5570560);
        graphics.drawRect(11, 60, 218, 137);
        graphics.drawRect(10, 59, 220, 139);
        int linesPerPage = 131 / (TextFont.body.height + 2);
        int page = (int) (System.currentTimeMillis() - loadingTime) / 2000;
        if (linesPerPage * page < loadingLines.size()) {
            loadingPage = page;
        } else {
            loadingTime = System.currentTimeMillis();
        }
        if (linesPerPage >= loadingLines.size()) {
            loadingPage = 0;
        }
        for (int index = 0; linesPerPage * loadingPage + index < loadingLines.size(); ++index) {
            String line = (String) loadingLines.elementAt(linesPerPage * loadingPage + index);
            TextFont.body.drawString(line, 14, 66 + index * (TextFont.body.height + 2), graphics);
            if (index + 1 == linesPerPage) {
                break;
            }
        }
        graphics.drawImage(image, 240 - image.getWidth(), 238 - image.getHeight(), 20);
        int barY = 230 - Resources.getImage(24).getHeight();
        if (displayedStep < targetStep) {
            ++displayedStep;
        }
        Menu.drawProgressBar(graphics, 30, barY, displayedStep, stepLimit, true);
        if (displayedStep == stepLimit) {
            if (this.selectHeld) {
                graphics.setColor(13028305);
                graphics.fillRect(120, 241, 120, 19);
            }
            // The label shows while bits 0x300 of the elapsed time are nonzero, so it is hidden
            // for 256 ms of every 1024.
            if ((System.currentTimeMillis() - blinkTime & 0x300L) > 0L) {
                String label = Resources.getString(468);
                int labelWidth = TextFont.soft.stringWidth(label);
                if (this.selectHeld) {
                    TextFont.softActive.drawString(label, 240 - Menu.softKeyMargin - labelWidth, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
                } else {
                    TextFont.soft.drawString(label, 240 - Menu.softKeyMargin - labelWidth, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
                }
            }
        }
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Before the bar is full, every code takes this path and is ignored after the checks
            // below.
            if (key != 293 && key != 295 && (key & 0x4000) <= 0 && key != 277 || displayedStep != stepLimit) {
                if ((key & 0x2000) > 0 || (key & 0x8000) > 0) {
                    this.selectHeld = false;
                    // selectHeld follows touches on the right soft area (39) and highlights it
                    // while held.
                    if ((key & 0xFF) == 39) {
                        this.selectHeld = true;
                    }
                }
                if (cheatKeys[2] && key == 291) {
                    try {
                        loadingPage = 0;
                        loadingTime = System.currentTimeMillis();
                        loadingLines = null;
                        loadingLines = new Vector();
                        // With hint cycling on, an up press (291) shows the next hint, wrapping
                        // over 10 or 13 hints.
                        hintIndex = (hintIndex + 1) % ((friendsEnabled ? 399 : 396) - 387 + 1);
                        Resources.request(387 + hintIndex, 2);
                        Resources.commit();
                        Menu.wrapText(Resources.getString(387 + hintIndex), loadingLines, 218, TextFont.body);
                        Resources.release(387 + hintIndex, 3);
                        Resources.commit();
                    } catch (Exception ex) {
                    }
                }
                keyEvents.removeAllElements();
                continue;
            }
            try {
                loadingLines.removeAllElements();
                TextFont.body = null;
                TextFont.headline = null;
                TextFont.bodyHighlight = null;
                Resources.unloadGroup(393238, 3);
                Resources.requestGroup(327849, 2);
                Resources.requestGroup(524769, 2);
                Resources.commit();
            } catch (Exception ex) {
            }
            gotoScreen(2);
            return;
        }
    }

    /**
     * Race screen (2). A left soft press or its touch release pauses, unless the player is in
     * state 3, where it sets RaceScene.timer to 3000 instead. Every key that does not pause is
     * passed to RaceScene.handleKey.
     */
    private static void updateRace(Graphics graphics) {
        Racer player = RaceScene.player;
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            if (key == 294 || key == 16422) {
                if (player.getState() != 3) {
                    Feedback.stopAll();
                    player.pause();
                    Feedback.clearQueue();
                    Feedback.releasePlayers();
                    pauseMenu.selectById(0);
                    gotoScreen(4);
                    return;
                }
                RaceScene.timer = 3000;
            }
            RaceScene.handleKey(key);
        }
        RaceScene.paint(graphics);
    }

    /**
     * A tie keeps the old record. A new record stores the time and stage and sets newRecord.
     */
    public static void recordBestTime() {
        int[] record;
        // No time is stored as -1, so any time beats it; an equal time keeps the old record.
        if ((record = bestScores[level])[0] >= 0 && record[0] <= RaceScene.totalTime) {
            Feedback.stop(14);
            Feedback.play(15, false);
            Feedback.queue(13, true);
            newRecord = false;
            return;
        }
        newRecord = true;
        record[0] = RaceScene.totalTime;
        record[1] = stage;
        Feedback.stop(14);
        Feedback.play(0, false);
        Feedback.play(15, false);
        Feedback.queue(13, true);
    }

    /**
     * Called at race end. It prepares RaceScene, requests the loading strings, sets up a 12-step
     * bar and starts run's post-race branch (25). screenState is set directly, bypassing
     * gotoScreen.
     */
    public static void finishRace() {
        RaceScene.prepare();
        try {
            Resources.requestGroup(393238, 2);
            Resources.commit();
        } catch (Exception ex) {
        }
        beginLoad(false, true);
        stepLimit = 12;
        screenState = 25;
        new Thread(instance).start();
    }

    /**
     * Prepares the reward screen for the head of unlockQueue. Kind 0 (vehicle) shows its image,
     * name and tier, adds a corner overlay for tiers 1 and 2, and delays dismissal for 20 frames.
     * Kind 1 shows a level image and name. Kind 2 shows a world image and name, or image 43 with a
     * new title once every world is cleared.
     */
    private static void showNextUnlock() {
        int[] entry = (int[]) unlockQueue.firstElement();
        int imageId = -1;
        rewardBadge = null;
        rewardOverlay = null;
        rewardIcon = null;
        popupLines.removeAllElements();
        rewardIcon = Resources.getImage(50 + selectedLanguage);
        switch (entry[0]) {
            case 0:
                imageId = GameSprite.frameTableA[entry[1]][6];
                Menu.wrapText(Resources.getString(452), popupLines, 202, TextFont.body);
                popupLines.addElement(Resources.getString(GameSprite.frameTableA[entry[1]][5]) + " / " + Resources.getString(336) + GameSprite.tierForLevel(entry[1]));
                switch (GameSprite.tierForLevel(entry[1])) {
                    case 1:
                        rewardOverlay = Resources.getImage(49);
                        break;
                    case 2:
                        rewardOverlay = Resources.getImage(48);
                        break;
                    default:
                        break;
                }
                rewardMenu.setFooter(null);
                rewardTimer = 20;
                break;
            case 1:
                imageId = levelTable[entry[1]][1];
                Menu.wrapText(Resources.getString(453), popupLines, 210, TextFont.body);
                popupLines.addElement(Resources.getString(levelTable[entry[1]][4]));
                break;
            case 2:
                // worldsCleared equals worldLevels.length only after the last world, so that case
                // gets the final image instead of a world name.
                if (worldsCleared == worldLevels.length) {
                    imageId = 43;
                    Menu.wrapText(Resources.getString(455), popupLines, 210, TextFont.body);
                    rewardMenu.setTitle(Resources.getString(293));
                    break;
                }
                imageId = 42;
                Menu.wrapText(Resources.getString(454), popupLines, 210, TextFont.body);
                popupLines.addElement(Resources.getString(316 + worldsCleared));
                break;
            default:
                break;
        }
        if (imageId >= 0) {
            try {
                Resources.commit();
                // Clears two bands of 240 pixels per badge row. When the row animation will run,
                // the badge's pixels are copied into the first band, and the second band receives
                // the rows as they slide in.
                int pixelCount = ((rewardBadge = (Image) Resources.loadObject(imageId, 0)).getHeight() << 1) * 240;
                while (pixelCount-- > 0) {
                    frameBuffer[pixelCount] = 0;
                }
                if (rewardOverlay != null) {
                    rewardBadge.getRGB(frameBuffer, 0, 240, 0, 0, rewardBadge.getWidth(), rewardBadge.getHeight());
                }
                int length = (dropOffsets = new int[rewardBadge.getHeight()]).length;
                while (length-- > 0) {
                    dropOffsets[length] = -1;
                }
                Resources.commit();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reward screen (23). It draws the badge plainly, or slides it in row by row when it has an
     * overlay, and shows the wrapped text. After the hold, an accept key moves to the next unlock,
     * then to the award popup or the results.
     */
    private static void drawRewardScreen(Graphics graphics) {
        rewardMenu.paint(graphics);
        int top = Menu.getRowY(0) + 4;
        int height = 226 - top;
        Menu.fillStripes(graphics, 15, top, 210, height, true);
        graphics.setColor(5570560);
        graphics.drawRect(15, top, 210, height);
        graphics.drawRect(16, top + 1, 208, height - 2);
        if (rewardIcon != null && rewardOverlay == null) {
            graphics.drawImage(rewardIcon, (240 - rewardIcon.getWidth()) / 2, top + 8, 20);
            graphics.drawImage(rewardBadge, (240 - rewardBadge.getWidth()) / 2, top + (226 - top) * 9 / 24 - rewardBadge.getHeight() / 2 + 8, 20);
        } else if (rewardOverlay != null) {
            graphics.drawImage(rewardOverlay, 225 - rewardOverlay.getWidth() - 2, top + 2, 20);
            graphics.drawImage(rewardIcon, (240 - rewardIcon.getWidth()) / 2, top + 8, 20);
            // Start two random rows sliding in per frame; when none are left the animation is done
            int attempts = 2;
            while (attempts-- > 0) {
                int startRow = Util.random() % dropOffsets.length;
                int row = (startRow + 1) % dropOffsets.length;
                // Searches forward from a random row for one not yet started. Coming back to the
                // start row means none are left, which ends the animation and allows dismissal.
                while (dropOffsets[row] >= 0 && startRow != row) {
                    row++;
                    row %= dropOffsets.length;
                }
                if (startRow != row) {
                    dropOffsets[row] = 240;
                    continue;
                }
                rewardTimer = 0;
                rewardMenu.setFooter(Resources.getString(439));
            }
            int bufferOffset = 240 * rewardBadge.getHeight();
            int length = dropOffsets.length;
            while (length-- > 0) {
                if (dropOffsets[length] > 0) {
                    // Halving eases each row in: 240, 120, 60, 30, 15, 7, 3, 1, 0, so the last
                    // copy lands at offset 0 after eight frames. Rows at 0 are no longer copied
                    // and keep that copy.
                    dropOffsets[length] /= 2;
                    int dropX = (240 - rewardBadge.getWidth()) / 2 + dropOffsets[length];
                    int rowStart = length * 240;
                    if (dropX < 240) {
                        // Copies the source row into the destination band, shifted right by dropX;
                        // only 240 - dropX pixels fit, so the rest is cut off.
                        System.arraycopy(frameBuffer, rowStart, frameBuffer, bufferOffset + rowStart + dropX, 240 - dropX);
                    }
                }
            }
            graphics.drawRGB(frameBuffer, bufferOffset, 240, 0, top + (226 - top) / 3 - rewardBadge.getHeight() / 2 + 32, 240, rewardBadge.getHeight(),
                    true);
        } else {
            graphics.drawImage(rewardIcon, (240 - rewardIcon.getWidth()) / 2, top + 8, 20);
            graphics.drawImage(rewardBadge, (240 - rewardBadge.getWidth()) / 2, top + (226 - top) / 3 - rewardBadge.getHeight() / 2, 20);
        }
        int textY = top + (226 - top) * 3 / 4 - popupLines.size() * (TextFont.body.height + 8) / 2 + 16;
        for (int index = 0; index < popupLines.size(); ++index) {
            String line = (String) popupLines.elementAt(index);
            TextFont.body.drawAnchored(line, 120, textY, graphics, 17);
            textY += TextFont.body.height + 8;
        }
        if (RaceScene.position == 1) {
            Menu.drawCelebration(graphics);
        }
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // During the hold, any key press ends it at once; a later accept key then moves on.
            if (rewardTimer > 0 && (key & 0x100) > 0) {
                rewardTimer = 0;
                rewardMenu.setFooter(Resources.getString(439));
                continue;
            }
            if (key != 294 && key != 16422 && key != 388 || rewardTimer != 0) {
                continue;
            }
            // The shown unlock is removed only on accept. When none remain, the reward state is
            // freed before the next screen.
            unlockQueue.removeElementAt(0);
            if (unlockQueue.size() == 0) {
                rewardBadge = null;
                dropOffsets = null;
                popupLines.removeAllElements();
                rewardMenu = null;
                if (awardQueue.size() > 0) {
                    try {
                        Resources.commit();
                        Resources.requestGroup(196845, 3);
                        Resources.commit();
                    } catch (Exception ex) {
                    }
                    (popupMenu = new Menu(Resources.getString(451), 0)).setFooter(Resources.getString(439));
                    showAwardPopup();
                    gotoScreen(19);
                    return;
                }
                buildStatsMenu();
                gotoScreen(14);
                return;
            }
            showNextUnlock();
            Feedback.play(8, false);
            keyEvents.removeAllElements();
        }
    }

    /**
     * Wraps the head award's text to 120 px for drawAwardPopup.
     */
    private static void showAwardPopup() {
        int[] entry = (int[]) awardQueue.firstElement();
        String text = Resources.getString(entry[1]);
        popupLines.removeAllElements();
        Menu.wrapText(text, popupLines, 120, TextFont.body);
    }

    /**
     * Award popup (19): the head award's image and text. Each accept removes one award; after the
     * last, the award images are unloaded and the results open.
     */
    private static void drawAwardPopup(Graphics graphics) {
        popupMenu.paint(graphics);
        int top = Menu.getRowY(0) + 4;
        int height = 226 - top;
        Menu.fillStripes(graphics, 15, top, 210, height, true);
        graphics.setColor(5570560);
        graphics.drawRect(15, top, 210, height);
        graphics.drawRect(16, top + 1, 208, height - 2);
        int[] entry = (int[]) awardQueue.firstElement();
        Image image = Resources.getImage(entry[0]);
        graphics.drawImage(image, (240 - image.getWidth()) / 2, top + (226 - top) / 4, 20);
        int textY = top + (226 - top) * 7 / 12;
        for (int index = 0; index < popupLines.size(); ++index) {
            String line = (String) popupLines.elementAt(index);
            TextFont.body.drawAnchored(line, 120, textY, graphics, 17);
            textY += TextFont.body.height + 4;
        }
        if (RaceScene.position == 1) {
            Menu.drawCelebration(graphics);
        }
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            if (key != 294 && key != 16422 && key != 388) {
                continue;
            }
            awardQueue.removeElementAt(0);
            if (awardQueue.size() == 0) {
                try {
                    Resources.unloadGroup(196845, 3);
                    Resources.commit();
                } catch (Exception ex) {
                }
                popupLines.removeAllElements();
                popupMenu = null;
                buildStatsMenu();
                gotoScreen(14);
            } else {
                showAwardPopup();
            }
            Feedback.play(8, false);
            keyEvents.removeAllElements();
        }
    }

    /**
     * For the slot level occupies in the current world, and only on its first win (completedLevels
     * at or below the slot), it queues and opens that slot's level and vehicle rewards, counts
     * them toward the two collection awards and advances completedLevels. Winning the world's last
     * slot clears the world: worldsCleared rises, the next world starts with the current vehicle,
     * and a world unlock is queued.
     */
    private static void queueUnlocks() {
        for (int index = 0; index < worldLevels[worldIndex].length; ++index) {
            if (worldLevels[worldIndex][index] == level && completedLevels[worldIndex] <= index) {
                for (int inner = 0; inner < levelRewards[worldIndex][index].length; ++inner) {
                    int unlockId = levelRewards[worldIndex][index][inner];
                    unlockQueue.addElement(new int[]{1, unlockId});
                    worldLocked[unlockId] = false;
                    ++statCounters[6];
                    if (statCounters[6] == 7) {
                        awardQueue.addElement(new int[]{237, 416});
                    }
                }
                for (int inner = 0; inner < unlockFeatures[worldIndex][index].length; ++inner) {
                    int featureId = unlockFeatures[worldIndex][index][inner];
                    unlockQueue.addElement(new int[]{0, featureId});
                    trackLocked[featureId] = false;
                    ++statCounters[5];
                    if (statCounters[5] == 18) {
                        awardQueue.addElement(new int[]{237, 415});
                    }
                }
                ++completedLevels[worldIndex];
                if (completedLevels[worldIndex] >= worldLevels[worldIndex].length && worldsCleared < worldLevels.length) {
                    // Clearing the last world makes worldsCleared equal to worldLevels.length, so
                    // newWorld is clamped to keep worldProgress in bounds.
                    int newWorld = ++worldsCleared < worldLevels.length ? worldsCleared : worldLevels.length - 1;
                    worldProgress[newWorld] = stage;
                    unlockQueue.addElement(new int[]{2, worldsCleared});
                }
            }
        }
    }

    /**
     * Looks the key up in keyToButton, then maps its Canvas game action through
     * gameActionToButton, returning 0 when neither matches. getGameAction throws for codes that
     * are not valid keys, and the action then stays 0.
     */
    private int mapKeyToAction(int keyCode) {
        for (int index = keyToButton.length - 2; index >= 0; index -= 2) {
            if (keyToButton[index] == keyCode) {
                return keyToButton[index + 1];
            }
        }
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        for (int index = gameActionToButton.length - 2; index >= 0; index -= 2) {
            if (gameActionToButton[index] == gameAction) {
                return gameActionToButton[index + 1];
            }
        }
        return 0;
    }

    /**
     * Maps a key's Canvas game action to a button code 128 to 132, or returns 0 when the key has
     * no such action.
     */
    private int mapKeyToButton(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        for (int index = buttonToGameAction.length - 2; index >= 0; index -= 2) {
            if (buttonToGameAction[index] == gameAction) {
                return buttonToGameAction[index + 1];
            }
        }
        return 0;
    }

    // Key events are queued with flags: 0x100 pressed, 0x200 released, 0x400 repeated, 0x800 double press
    protected final void keyPressed(int keyCode) {
        // Key -6 is ignored on the race screen, for press, release and repeat alike.
        if (keyCode == -6 && screenState == 2) {
            return;
        }
        // A key that matches no sequence at the current position starts matching over. A completed
        // sequence toggles its flag only on the race screen for sequence 0, or on the title for
        // the others.
        if (cheatsEnabled) {
            int matched = 0;
            int sequence = 0;
            while (sequence < 3) {
                if (cheatSequences[sequence][cheatIndex] != keyCode) {
                    ++sequence;
                    continue;
                }
                if (++cheatIndex == cheatSequences[sequence].length) {
                    cheatIndex = 0;
                    if ((sequence == 0 && screenState == 2) || (sequence != 0 && screenState == 5)) {
                        cheatKeys[sequence] = !cheatKeys[sequence];
                        if (cheatKeys[1] && !this.trialMode) {
                            int length = worldLocked.length;
                            while (--length >= 0) {
                                worldLocked[length] = false;
                            }
                            worldLocked[0] = false;
                            int length1 = trackLocked.length;
                            while (--length1 >= 0) {
                                trackLocked[length1] = false;
                            }
                        }
                    }
                }
                matched = 1;
                break;
            }
            if (matched == 0) {
                cheatIndex = 0;
            }
        }
        // Each press queues the action code, then the button code when there is one, so a FIRE
        // press arrives as both 293 and 388.
        int action = this.mapKeyToAction(keyCode);
        keyEvents.addElement(new Integer(action | 0x100));
        int button;
        if ((button = this.mapKeyToButton(keyCode)) != 0) {
            keyEvents.addElement(new Integer(button | 0x100));
        }
        // Keys without an action that are letters also queue the uppercase letter with 0x10000;
        // for example, 'b' (98) becomes 0x10042.
        if (action == 0) {
            if (keyCode >= 97 && keyCode <= 122) {
                keyCode = keyCode + 65 - 97;
            }
            if (keyCode >= 65 && keyCode <= 90) {
                keyEvents.addElement(new Integer(keyCode | 0x10000));
            }
        }
        long currentTime = System.currentTimeMillis();
        // The double press carries the button code, which is 0 for keys without a game action,
        // giving plain 0x800.
        if (this.lastKey == keyCode && currentTime - this.lastKeyTime < 500L) {
            keyEvents.addElement(new Integer(button | 0x800));
        }
        this.lastKeyTime = currentTime;
        this.lastKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode == -6 && screenState == 2) {
            return;
        }
        int action = this.mapKeyToAction(keyCode);
        keyEvents.addElement(new Integer(action | 0x200));
        int button;
        if ((button = this.mapKeyToButton(keyCode)) != 0) {
            keyEvents.addElement(new Integer(button | 0x200));
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (keyCode == -6 && screenState == 2) {
            return;
        }
        int action = this.mapKeyToAction(keyCode);
        keyEvents.addElement(new Integer(action | 0x400));
        int button;
        if ((button = this.mapKeyToButton(keyCode)) != 0) {
            keyEvents.addElement(new Integer(button | 0x400));
        }
    }

    /**
     * Clears drag state and every region, then adds the two bottom soft-key areas: code 38 for x
     * 0-120 and code 39 for x 120-240, both over y 230-260.
     */
    public static void resetTouchRegions() {
        dragDeltaY = 0;
        dragDeltaX = 0;
        touchRegions.removeAllElements();
        leftSoftKeyDown = false;
        rightSoftKeyDown = false;
        addTouchRegionAbs(0, 230, 120, 260, 38);
        addTouchRegionAbs(120, 230, 240, 260, 39);
    }

    /**
     * Walks downward so that removing an entry does not shift the entries still to be checked.
     */
    public static void removeTouchRegion(int code) {
        int size = touchRegions.size();
        while (--size >= 0) {
            if (code == ((int[]) touchRegions.elementAt(size))[4]) {
                touchRegions.removeElementAt(size);
            }
        }
    }

    public static void addTouchRegion(int x, int y, int width, int height, int code) {
        touchRegions.addElement(new int[]{x, y, x + width, y + height, code});
    }

    public static void addTouchRegionAbs(int x1, int y1, int x2, int y2, int code) {
        touchRegions.addElement(new int[]{x1, y1, x2, y2, code});
    }

    // Pointer events carry 0x2000 for press, 0x4000 for release and 0x8000 for drag; 0xFF means no region
    protected final void pointerPressed(int x, int y) {
        dragDeltaY = 0;
        dragDeltaX = 0;
        lastPointerX = x;
        lastPointerY = y;
        keyEvents.addElement(new Integer(8447));
        leftSoftKeyDown = false;
        rightSoftKeyDown = false;
        boolean handled = false;
        int size = touchRegions.size();
        while (--size >= 0) {
            int[] region = (int[]) touchRegions.elementAt(size);
            if (x > region[0] && x < region[2] && y > region[1] && y < region[3]) {
                handled = true;
                keyEvents.addElement(new Integer(region[4] | 0x2000));
                if (region[4] == 38) {
                    leftSoftKeyDown = true;
                }
                if (region[4] == 39) {
                    rightSoftKeyDown = true;
                }
                long currentTime = System.currentTimeMillis();
                if (region[4] == lastTouchRegion && currentTime - lastTouchTime < 500L) {
                    keyEvents.addElement(new Integer(region[4] | 0x800 | 0x2000));
                }
                lastTouchTime = currentTime;
                lastTouchRegion = region[4];
            }
        }
        if (!handled) {
            keyEvents.addElement(new Integer(33023));
        }
    }

    /**
     * Queues a release (0x4000) for each region containing the point, or 16639 when none does.
     */
    protected final void pointerReleased(int x, int y) {
        leftSoftKeyDown = false;
        rightSoftKeyDown = false;
        boolean handled = false;
        int size = touchRegions.size();
        while (--size >= 0) {
            int[] region = (int[]) touchRegions.elementAt(size);
            if (x > region[0] && x < region[2] && y > region[1] && y < region[3]) {
                handled = true;
                keyEvents.addElement(new Integer(region[4] | 0x4000));
            }
        }
        if (!handled) {
            keyEvents.addElement(new Integer(16639));
        }
    }

    /**
     * Adds the movement since the last event to dragDeltaX and dragDeltaY, then queues a drag code
     * (0x8000) for each region under the pointer, or 33023 when none.
     */
    protected final void pointerDragged(int x, int y) {
        dragDeltaX += x - lastPointerX;
        dragDeltaY += y - lastPointerY;
        lastPointerX = x;
        lastPointerY = y;
        leftSoftKeyDown = false;
        rightSoftKeyDown = false;
        boolean handled = false;
        int size = touchRegions.size();
        while (--size >= 0) {
            int[] region = (int[]) touchRegions.elementAt(size);
            if (x > region[0] && x < region[2] && y > region[1] && y < region[3]) {
                handled = true;
                keyEvents.addElement(new Integer(region[4] | 0x8000));
                if (region[4] == 38) {
                    leftSoftKeyDown = true;
                }
                if (region[4] == 39) {
                    rightSoftKeyDown = true;
                }
            }
        }
        if (!handled) {
            keyEvents.addElement(new Integer(33023));
        }
    }

    /**
     * Draws the soft-key labels along the bottom. A held side gets a filled 120 by 19 highlight
     * and the active font; a null label leaves its side empty.
     */
    public static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
        graphics.setClip(0, 0, 240, 260);
        if (leftLabel != null) {
            if (leftSoftKeyDown) {
                graphics.setColor(13028305);
                graphics.fillRect(0, 241, 120, 19);
                TextFont.softActive.drawString(leftLabel, Menu.softKeyMargin, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
            } else {
                TextFont.soft.drawString(leftLabel, Menu.softKeyMargin, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
            }
        }
        if (rightLabel != null) {
            if (rightSoftKeyDown) {
                graphics.setColor(13028305);
                graphics.fillRect(120, 241, 120, 19);
                int labelWidth = TextFont.soft.stringWidth(rightLabel);
                TextFont.softActive.drawString(rightLabel, 240 - Menu.softKeyMargin - labelWidth, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
                return;
            }
            int labelWidth = TextFont.soft.stringWidth(rightLabel);
            TextFont.soft.drawString(rightLabel, 240 - Menu.softKeyMargin - labelWidth, 260 - Menu.softKeyMargin - TextFont.soft.height, graphics);
        }
    }

    public static void openUrl(String url) {
        App.exitTo(url);
    }

    public static Display getDisplay() {
        return Display.getDisplay(App.instance);
    }

    public static String getAppProperty(String name) {
        return App.instance.getAppProperty(name);
    }

    /**
     * Requires selectedLanguage to be 0 or more.
     */
    public final String currentFileName() {
        return (String) this.languageNames.elementAt(selectedLanguage);
    }

    /**
     * Accepts a result only while the wait screen (31) is current and drops it otherwise.
     * updateOnlineWait handles it on its next frame.
     */
    public static void setPendingAction(int action) {
        switch (screenState) {
            case 31:
                pendingMenuAction = action;
                break;
            default:
                break;
        }
    }

    public static void exitGame() {
        App.exitTo(null);
    }

    /**
     * Puts every progress field back to a new game: no best times, zero counters except 5 = 3 and
     * 6 = 1, no worlds cleared, only level 0 and vehicles 0 to 2 open, all selections 0, and each
     * vehicle's color from frameTableA column 7.
     */
    private static void resetProgress() {
        int length = bestScores.length;
        while (--length >= 0) {
            bestScores[length][0] = -1;
        }
        int index = 7;
        while (--index >= 0) {
            statCounters[index] = 0;
        }
        statCounters[5] = 3;
        statCounters[6] = 1;
        worldsCleared = 0;
        int worldNumber = completedLevels.length;
        while (--worldNumber >= 0) {
            completedLevels[worldNumber] = 0;
        }
        int levelIndex = worldLocked.length;
        while (--levelIndex >= 0) {
            worldLocked[levelIndex] = true;
        }
        worldLocked[0] = false;
        int stageIndex = trackLocked.length;
        while (--stageIndex >= 0) {
            trackLocked[stageIndex] = true;
        }
        trackLocked[1] = false;
        trackLocked[2] = false;
        trackLocked[0] = false;
        int progressIndex = worldProgress.length;
        while (--progressIndex >= 0) {
            worldProgress[progressIndex] = 0;
        }
        savedWorldLevel = 0;
        savedStage = 0;
        savedLevel = 0;
        stage = 0;
        level = 0;
        worldIndex = 0;
        int colorIndex = RaceScene.vehicleColors.length;
        while (--colorIndex >= 0) {
            editedColors[colorIndex] = RaceScene.vehicleColors[colorIndex] = GameSprite.frameTableA[colorIndex][7];
        }
    }

    /**
     * Reads record 1 of the parameters store. Any failure, including a missing record on first
     * run, resets progress, restores default feedback settings and sets the language to -1, so the
     * language list opens.
     */
    private static void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Fields are read in the same order and loop direction that saveProgress writes them.
            // Adding a field means changing both, and older records then fail and reset.
            int length = bestScores.length;
            while (--length >= 0) {
                int column = bestScores[length].length;
                while (--column >= 0) {
                    bestScores[length][column] = stream.readInt();
                }
            }
            for (int index = 0; index < 7; ++index) {
                statCounters[index] = stream.readInt();
            }
            Feedback.load(stream);
            worldsCleared = stream.readInt();
            int worldNumber = completedLevels.length;
            while (--worldNumber >= 0) {
                completedLevels[worldNumber] = stream.readInt();
            }
            int levelIndex = worldLocked.length;
            while (--levelIndex >= 0) {
                worldLocked[levelIndex] = stream.readBoolean();
            }
            int stageIndex = trackLocked.length;
            while (--stageIndex >= 0) {
                trackLocked[stageIndex] = stream.readBoolean();
            }
            int colorIndex = RaceScene.vehicleColors.length;
            while (--colorIndex >= 0) {
                editedColors[colorIndex] = RaceScene.vehicleColors[colorIndex] = stream.readInt();
            }
            selectedLanguage = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            // When opening failed, store is null; the close throws and the exception is ignored.
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
            resetProgress();
            Feedback.resetSettings();
            selectedLanguage = -1;
        }
    }

    /**
     * Writes all progress as one record. Errors are ignored, which leaves the previous record in
     * place.
     */
    private static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int length = bestScores.length;
            while (--length >= 0) {
                int column = bestScores[length].length;
                while (--column >= 0) {
                    out.writeInt(bestScores[length][column]);
                }
            }
            for (int index = 0; index < 7; ++index) {
                out.writeInt(statCounters[index]);
            }
            Feedback.save(out);
            out.writeInt(worldsCleared);
            int worldNumber = completedLevels.length;
            while (--worldNumber >= 0) {
                out.writeInt(completedLevels[worldNumber]);
            }
            int levelIndex = worldLocked.length;
            while (--levelIndex >= 0) {
                out.writeBoolean(worldLocked[levelIndex]);
            }
            int stageIndex = trackLocked.length;
            while (--stageIndex >= 0) {
                out.writeBoolean(trackLocked[stageIndex]);
            }
            int colorIndex = RaceScene.vehicleColors.length;
            while (--colorIndex >= 0) {
                out.writeInt(RaceScene.vehicleColors[colorIndex]);
            }
            out.writeInt(selectedLanguage);
            byte[] data = bytes.toByteArray();
            // An empty store gets its first record, which RecordStore numbers 1, the id
            // loadProgress reads; later saves replace that record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            out.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * On return to the foreground, onResume decides whether to pause first. Input queued while
     * hidden is then dropped and the player's held input cleared.
     */
    protected final void showNotify() {
        this.onResume();
        keyEvents.removeAllElements();
        if (RaceScene.player != null) {
            RaceScene.player.clearInput();
        }
        super.showNotify();
    }

    protected final void hideNotify() {
        this.onPause();
        super.hideNotify();
    }

    /**
     * Pauses audio once; a second call before onResume does nothing.
     */
    public final void onPause() {
        if (this.paused) {
            return;
        }
        this.paused = true;
        Feedback.pause();
    }

    /**
     * Sends 4096 to the menus of the scrolling screens (8, 17, 18). Only when paused and the store
     * is not active does it resume audio. It then pauses a race whose player is in state 1 or 2,
     * or restarts the menu loop, except on the loading, fade and pause screens and on settings
     * opened from pause.
     */
    public final void onResume() {
        if (screenState == 8) {
            this.detailMenu.handleKey(4096);
        } else if (screenState == 17) {
            this.rankMenu.handleKey(4096);
        } else if (screenState == 18) {
            popupMenu.handleKey(4096);
        }
        if (!this.paused) {
            return;
        }
        if (Store.instance != null && Store.instance.isActive()) {
            return;
        }
        this.paused = false;
        Feedback.resume();
        if (screenState == 2) {
            if (RaceScene.player.getState() == 1 || RaceScene.player.getState() == 2) {
                Feedback.stopAll();
                Feedback.clearQueue();
                Feedback.releasePlayers();
                pauseMenu.selectById(0);
                gotoScreen(4);
                return;
            }
        } else if (screenState != 6 && screenState != 42 && screenState != 4 && screenState != 26 && screenState != 13) {
            if (screenState == 20 && this.returnTo == 4) {
                return;
            }
            Feedback.play(13, true);
            Feedback.queue(13, true);
        }
    }
}
