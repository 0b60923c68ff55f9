/*
 * Runs a racing game's whole front end on one Canvas. A numeric screenState picks which
 * draw-and-input method paint runs each frame; each of those methods draws its ListMenuScreen,
 * drains the shared inputQueue of encoded key events, builds the next screen's menu and switches
 * with setScreen. Slow work such as startup loading, race setup, post-race bookkeeping, language
 * change and quitting runs in run() on a new thread chosen by screenState: it raises loadingProgress
 * while drawLoading or drawTips moves shownProgress toward it, and the screen moves on only once both
 * equal progressTotal. Progress, unlocks, best times and achievement counters live in static arrays
 * that saveProgress writes to one record and loadProgress reads back in the same field order.
 * Leaderboard requests wait on screen 31; their outcome arrives through onLeaderboardResult and is
 * routed by the packed leaderboardAction code.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static so that static draw methods and public static entry points such as
 * finishRace, recordRaceTime and onLeaderboardResult can reach it without an instance.
 */
public final class AppState extends Canvas implements MediaControl, Runnable {
	/**
	 * Set by the constructor; static code such as finishRace and drawQuitConfirm needs it to start
	 * run() on a new thread.
	 */
	private static AppState instance;
	/** This setting enables the cheat key sequences */
	private static boolean cheatsEnabled = false;
	/**
	 * Placeholder time shown for stages with no record; its rendered width also fixes where
	 * drawScores puts the score column divider.
	 */
	public static String blankScore = "--'--\"--";
	/**
	 * useBackdrop goes to ListMenuScreen.drawBackground and showStatusLabel to drawProgress in drawLoading;
	 * prepareLoadingScreen sets both, true/false at startup and false/true after a race or a quit.
	 */
	private static boolean useBackdrop;
	private static boolean showStatusLabel;
	/**
	 * Set from string 548 when a loading phase begins and cleared to null when drawLoading
	 * completes.
	 */
	public static String statusText;
	/** The current screen */
	private static int screenState = 0;
	/**
	 * -1 means no language has been chosen yet, which makes the end of startup loading open the
	 * language menu; otherwise it is the index given to ResourceStore.select and used in
	 * languageNames.
	 */
	private static int selectedLanguage = -1;
	/**
	 * 0 is the single-stage play reached from main menu item 0, and 1 is the level progression
	 * reached from item 1. Many methods branch on it to choose saved or per-group character and
	 * stage, the score scale, and whether unlocks are granted.
	 */
	private static int modeIndex;
	/** Used for smoothing out menu transitions */
	private static Vector inputQueue = new Vector();
	/**
	 * A 176 by 220 ARGB buffer (38720 ints) reused as the splash fade overlay and, split into a
	 * source half and a working half, for the unlock slide-in animation.
	 */
	public static int[] bgScanlines;
	/**
	 * Built by buildPauseMenu and kept across pauses; drawRace and resumeGame only reset its
	 * selection, so it must be built before a race can be paused.
	 */
	private static ListMenuScreen pauseMenu;
	private static ListMenuScreen restartMenu;
	private ListMenuScreen homeMenu;
	/**
	 * Loading progress reached by run(), in the same units as progressTotal. The loading screens
	 * count loading as finished only once the animated shownProgress has caught up with it and both
	 * equal progressTotal.
	 */
	public static int loadingProgress;
	/**
	 * Shown progress, raised by at most one per painted frame toward loadingProgress, so the bar
	 * animates even when run() jumps straight to progressTotal.
	 */
	private static int shownProgress;
	/**
	 * Full value of the progress bar: 12 for startup and post-race loading, 10 for a language
	 * change, 30 for quitting a race and 100 for race setup.
	 */
	private static int progressTotal;
	/**
	 * Wrapped lines of the loading tip shown by drawTips, filled by startTrack.
	 */
	private static Vector tipLines;
	private ListMenuScreen helpMenu;
	private ListMenuScreen helpTextMenu;
	private ListMenuScreen exitMenu;
	private ListMenuScreen leaderboardMenu;
	private ListMenuScreen trackMenu;
	/**
	 * Chosen character index per level group in level mode; clearing a group copies the current
	 * character into the next one.
	 */
	private static int[] levelCharacters;
	/**
	 * Stage index to race next in level mode, set by level select, stage select and the after-race
	 * "next" item.
	 */
	private static int pendingStage = 0;
	/**
	 * savedCharacter and savedStage hold the character and stage remembered for single-stage mode
	 * between visits to the track menu.
	 */
	private static int savedCharacter = 0;
	private static int savedStage = 0;
	/**
	 * Index into Racer.characterTable of the character currently shown or raced.
	 */
	private static int currentCharacter;
	/**
	 * Index into stageData of the stage currently shown or raced; leaderboard keys use it as
	 * "Track" plus currentStage + 1.
	 */
	private static int currentStage;
	private ListMenuScreen levelSelectMenu;
	/**
	 * Six text rows for the level select panel, rebuilt by updateLevelLines whenever the browsed
	 * group changes.
	 */
	private String[] levelLines;
	/**
	 * Per-stage x and y offsets read from resource 343 by buildLevelSelect; they pick which part
	 * of each stage image shows in the preview window.
	 */
	private int[][] stageOffsets;
	/**
	 * 109 by 32 ARGB red shadow drawn beneath the level select previews.
	 */
	private int[] gradientPixels;
	/**
	 * Translucent overlay laid over locked items; each screen rebuilds it at the size it needs and
	 * drops it on leaving.
	 */
	private int[] shadePixels;
	/**
	 * browsedLevelGroup is the group shown while paging through level select; levelGroup is the
	 * confirmed group, used to index levelTracks, levelProgress and levelDifficulty.
	 */
	private static int browsedLevelGroup;
	private static int levelGroup;
	private ListMenuScreen characterMenu;
	/**
	 * Stats from CharacterData.getStats for the current character; index 7 gives the rank suffix,
	 * 6 the type and 0 the speed.
	 */
	private static int[] characterStats;
	private String rankText;
	private String typeText;
	private String speedText;
	/**
	 * Nudge offset for the left or right arrow: set to -3 or 3 on a move and stepped one pixel
	 * back toward 0 each frame.
	 */
	private int arrowShift;
	/**
	 * previousCharacter and previousStage are restored when the character or stage screen is left with
	 * the back key.
	 */
	private int previousCharacter;
	private Image characterImage;
	/**
	 * Working color-set index per character during character select; copied from
	 * Palette.defaultColors on entry and back to it on confirm.
	 */
	private static int[] characterColors;
	private ListMenuScreen stageMenu;
	private int previousStage;
	private ListMenuScreen quitMenu;
	private static ListMenuScreen resultsMenu;
	/**
	 * resultsHeader, resultsTable and the timer, phase and blink fields drive the results reveal
	 * built by buildResultsMenu.
	 */
	private static String resultsHeader;
	private static String[][] resultsTable;
	/**
	 * Set by recordRaceTime; enables the submit item after a race and the blinking record banner.
	 */
	private static boolean newRecord;
	private static int trackLength;
	private static long resultsTimer;
	private static int resultPhase;
	private static boolean resultBlink;
	/**
	 * Milliseconds each results phase waits before the next. Entry 6 also sets how long the
	 * divider takes to grow, and entry 11 times the record banner blink once the phase settles at
	 * 11.
	 */
	private static final int[] RESULT_DELAYS = {50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500};
	private ListMenuScreen afterRaceMenu;
	private ListMenuScreen extrasMenu;
	private ListMenuScreen recordsMenu;
	private ListMenuScreen registerMenu;
	private ListMenuScreen waitScreen;
	/**
	 * Picks the wait screen caption: string 549 while sending a score, 512 otherwise.
	 */
	private boolean submitting = false;
	private ListMenuScreen networkErrorMenu;
	private ListMenuScreen scoresMenu;
	private ListMenuScreen noFriendsMenu;
	private ListMenuScreen filterMenu;
	/**
	 * Packs the three filter choices: bits 0–7 hold the sort label index, 8–15 the stage and 16–23
	 * the index into scoreTypes. For example, choices 2, 3 and 1 give 0x010302.
	 */
	private int sortSelection = 0;
	/**
	 * Stage index whose name titles the scores panel.
	 */
	private int scoresStage = 0;
	/**
	 * Parallel lists built from the hiscore view property: scoreTypes holds a request type (0
	 * general, 2 friends) and scoreTypeLabels the string id that names it in the filter menu.
	 */
	private Vector scoreTypes;
	private Vector scoreTypeLabels;
	/**
	 * Set when the property lists friends; it adds the profile item to the leaderboard menu and
	 * widens the range of loading tips.
	 */
	private static boolean hasFriends = false;
	/**
	 * Pixel scroll of the scores list, moved a row at a time and kept between 0 and the height of
	 * the rows past the first nine.
	 */
	private int scrollOffset = 0;
	/**
	 * String ids for the first filter choice; index 0 applies no filter, and any other index
	 * prefixes the request key with its label text.
	 */
	private static final int[] sortLabelKeys = {557, 397, 398, 396, 399, 401, 400, 402, 403, 404};
	private ListMenuScreen nameEntryMenu;
	/**
	 * Ten-cell name buffer edited in place by multi-tap entry; empty cells hold spaces and the
	 * trimmed length decides validity.
	 */
	private char[] nameChars = null;
	/**
	 * Cell being edited, kept between 0 and 9.
	 */
	private int cursorPos = 0;
	/**
	 * True after the cursor has already moved on, by the two-second timeout or a delete, so the
	 * next digit writes in place instead of advancing again.
	 */
	private boolean cursorMoved = false;
	/**
	 * Last digit key code; it tells a repeated tap (cycle letters) from a new key (move on).
	 */
	private int lastKey = -1;
	/**
	 * Position in the current key's character string, or -1 when no letter is pending.
	 */
	private int keyIndex = -1;
	private boolean cursorVisible = false;
	/**
	 * Time of the last digit tap; updateCursor commits the letter after two idle seconds.
	 */
	private long keyTime = 0L;
	/**
	 * Characters each digit key cycles through, indexed by the digit 0 to 9.
	 */
	private String[] keypadLetters = {"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	/**
	 * Packed code of the pending leaderboard task. The high 16 bits hold the screen that started
	 * it and the low bits a menu item id, so 655360 (0xA0000) is screen 10 item 0 and 327683
	 * (0x50003) is screen 5 item 3. It is -1 when no task is pending.
	 */
	private int leaderboardAction;
	/**
	 * True while the follow-up top-scores request sent after registering is outstanding.
	 */
	private boolean pendingRequest = false;
	/**
	 * topScores holds the top entries fetched after registering, and its first name heads the
	 * leaderboard menu; listedScores holds what drawScores lists, either a request's entries or
	 * topScores itself.
	 */
	private ScoreEntry[] topScores = null;
	private ScoreEntry[] listedScores = null;
	private ListMenuScreen registeredMenu;
	private ListMenuScreen profileMenu;
	private ListMenuScreen submittedMenu;
	private ListMenuScreen languageMenu;
	/**
	 * Screen after a language change: 41 (sound prompt) during first start, 20 (options)
	 * otherwise.
	 */
	private int languageReturnScreen;
	/**
	 * Language names allowed by the language pack property, or null to allow all seven.
	 */
	private Vector allowedLanguages;
	/**
	 * The seven language names from strings 367 to 373, indexed like selectedLanguage.
	 */
	private Vector languageNames;
	private ListMenuScreen soundMenu;
	/**
	 * Shared timer: the splash measures its phases from it, and the name entry screens use it for
	 * the 500 ms cursor blink.
	 */
	private long previousTimestamp = -1L;
	/**
	 * Which splash is showing; screen 43 uses it to decide what follows.
	 */
	private int splashImageId = -1;
	private boolean canSkip = false;
	/**
	 * fadeColor is the overlay color that fades away as the splash appears; backgroundColor fills
	 * behind the image.
	 */
	private int fadeColor;
	private int backgroundColor = 0;
	/**
	 * -1 start, 0 fade in, 1 hold, 2 fade to black, 3 finished.
	 */
	private byte splashPhase = -1;
	private Image splashImage = null;
	/**
	 * True when a trial page URL is configured. It disables the play and leaderboard items, adds a
	 * trial item and sends players to the trial screen after each race.
	 */
	private boolean isBannerShown = false;
	private String trialUrl;
	private ListMenuScreen trialMenu;
	/**
	 * Shared by the post-race achievement popup and the extras achievement list; each builder
	 * replaces it.
	 */
	private static ListMenuScreen achievementDialog;
	/**
	 * Scratch list of wrapped lines shared by addAchievementRow, the unlock dialog and the
	 * achievement popup; each clears it before use.
	 */
	private static Vector messageLines = new Vector();
	private static ListMenuScreen rewardDialog;
	private static Image rewardImage;
	private static Image rewardBadge;
	private static Image rewardHeader;
	/**
	 * Nonzero while the character unlock animation plays. Confirm keys are ignored until a press,
	 * or the end of the slide-in, sets it to 0.
	 */
	private static int rewardDelay;
	/**
	 * Slide offset per image row of the unlock animation: -1 not started, positive still sliding,
	 * 0 settled.
	 */
	private static int[] rewardBurst;
	private static ListMenuScreen optionsMenu;
	/**
	 * 5 when options was opened from the main menu, 4 from the pause menu; it decides which items
	 * appear and where back leads.
	 */
	private int optionsReturnScreen;
	private ListMenuScreen resetMenu;
	/**
	 * One row per stage: column 1 is its image id, 4 its name string id and 5 its preview image
	 * id. The last row repeats the first row's ids except for the name.
	 */
	public static int[][] stageData = {{361, 331, -2048, 171520, 416, 337}, {362, 332, 1024, 203776, 417, 338},
			{363, 333, -1024, 325120, 418, 339}, {364, 334, -2048, 265216, 419, 340},
			{365, 335, -2048, 170496, 420, 341}, {366, 336, -2048, 180224, 421, 342},
			{361, 331, -2048, 171520, 422, 337}};
	/**
	 * Lock flags per character and per stage for single-stage mode, set by reset, saved progress,
	 * unlocks or cheat flag 1.
	 */
	private static boolean[] characterLocked;
	/**
	 * Characters unlocked by the first win on each slot, indexed [group][slot]. These fifteen,
	 * plus the three open after a reset, make the 18 that completes achievement counter 5.
	 */
	private static int[][][] levelCharacterUnlocks = {{{3, 4, 5}}, {{6}, {7}}, {{8}, {9, 10, 11}}, {{12, 15}, {16}}, {{17, 13}, {14}}};
	private static boolean[] stageLocked;
	/**
	 * Stages unlocked by the first win on each slot. These six, plus stage 0 open after a reset,
	 * make the 7 that completes achievement counter 6.
	 */
	private static int[][][] levelStageUnlocks = {{{6}}, {{1}, {2}}, {{3}, new int[0]}, {new int[0], {4}}, {new int[0], {5}}};
	/**
	 * Stage indices raced in each level group, in order; levelProgress counts how far into each
	 * list the player has won.
	 */
	private static int[][] levelTracks = {{0}, {1, 2}, {3, 1}, {3, 4}, {2, 5}};
	/**
	 * Per group and slot value that computeLevelSpeed scales into an argument for Palette.setupRace.
	 */
	private static int[][] levelScale = {{-10}, {-10, -10}, {-10, -10}, {-5, -5}, {-5, -5}};
	/**
	 * Per-group value shown on level select, passed to setupRace in level mode and used by
	 * isCharacterBlocked to cap which characters may race.
	 */
	private static int[] levelDifficulty = {3, 2, 2, 1, 1};
	/**
	 * Highest playable level group index; it can reach levelTracks.length once the last group is
	 * cleared, so users clamp it.
	 */
	private static int unlockedLevels;
	/**
	 * Number of slots won per group; a slot is open when its index is at most this value.
	 */
	private static int[] levelProgress;
	/**
	 * Per stage, the best race time and the character index that set it; a negative time means no
	 * record.
	 */
	private static int[][] bestTimes = new int[stageData.length][2];
	/**
	 * 0 counts races with no hits, 1 first places, 2 a running sum of Track.getTotalDuration, 3
	 * the summed Palette.pauseCount, 4 races finished, 5 unlocked characters and 6 unlocked
	 * stages.
	 */
	private static int[] achievementCounters = new int[7];
	/**
	 * Queued {medal image id, text id} pairs to show after a race, first in first out.
	 */
	private static Vector pendingAchievements = new Vector();
	/**
	 * Queued {kind, index} pairs shown after a race: kind 0 a character, 1 a stage, 2 a level
	 * group.
	 */
	private static Vector pendingUnlocks = new Vector();
	/**
	 * Created on demand; cancel and failure paths set it to null so the next use builds a fresh
	 * one.
	 */
	private static AuthRecord leaderboard = null;
	/**
	 * Result stored by onLeaderboardResult while the wait screen is up; drawWaitScreen acts on it
	 * and resets it to -1.
	 */
	private static int leaderboardResult = -1;
	private static int tipIndex = 0;
	/**
	 * Toggled by the key sequences. Flag 1 unlocks everything, and flag 2 pins the first tip and
	 * lets a key cycle tips; flag 0 is only toggled here, during a race.
	 */
	public static boolean[] cheatFlags = new boolean[3];
	/**
	 * Progress through the key sequences, a single index shared by all three and reset when a key
	 * matches none.
	 */
	private static int cheatIndex = 0;
	/**
	 * Three four-key sequences compared with raw key codes in keyPressed.
	 */
	private static final int[][] CHEAT_CODES = {{49, 49, 57, 55}, {55, 51, 49, 57}, {57, 57, 55, 49}};
	/**
	 * Makes pauseGame and resumeGame act once per hide and show.
	 */
	private boolean paused = false;
	/**
	 * Re-entry guard: a paint call that arrives while another is running returns at once.
	 */
	private static boolean painting = false;
	/**
	 * Set when race setup ends; drawTips times its blinking prompt from it.
	 */
	private static long loadingStartTime;
	/**
	 * tipTimer and tipPage drive the two-second page flip of a long tip.
	 */
	private static long tipTimer;
	private static int tipPage;
	/**
	 * True only while Billing.purchase runs, so paint does not resume the game in the middle of
	 * it.
	 */
	private static boolean inPurchase = false;
	/**
	 * Screen the post-race loader opens once its bar completes: 23 unlocks, 19 achievements or 14
	 * results.
	 */
	private static int nextScreenAfterPrompt;
	/**
	 * Public flag polled by paint; when set outside a purchase, paint resumes play and restarts
	 * suitable music.
	 */
	public static boolean needsResume;
	/**
	 * Time of the last frame, used only for the optional frame rate readout.
	 */
	private static long lastFrameTime;
	private static boolean showFps = false;
	/** Pairs of key code and mapped key */
	private static final int[] KEY_MAP = {-5, 5, -6, 6, -7, 7, -8, 8, 48, 10, 49, 11, 50, 12, 51, 13, 52, 14, 53, 15, 54,
			16, 55, 17, 56, 18, 57, 19, 42, 20, 35, 21};
	/** Pairs of game action and mapped key */
	private static final int[] GAME_ACTION_MAP = {2, 1, 5, 2, 1, 3, 6, 4, 8, 5};
	/** Pairs of game action and mapped navigation key */
	private static final int[] GAME_ACTION_KEY_MAP = {2, 128, 5, 129, 1, 130, 6, 131, 8, 132};
	/**
	 * Last pressed key code and its time; a second press of the same key within 500 ms adds a
	 * 0x800 event.
	 */
	private int lastKeyCode;
	private long lastKeyPressTime;

	/**
	 * Reads the Cheats-Enabled and FPS-Enabled application properties; each setting turns on only
	 * when its value is TRUE in any letter case.
	 */
	public AppState() {
		instance = this;
		setFullScreenMode(true);
		String cheatsProperty;
		if ((cheatsProperty = App.midlet.getAppProperty("Cheats-Enabled")) != null && cheatsProperty != "") {
			cheatsEnabled = "TRUE".equals(cheatsProperty.toUpperCase());
		}
		String fpsProperty;
		if ((fpsProperty = App.midlet.getAppProperty("FPS-Enabled")) != null && fpsProperty != "") {
			showFps = "TRUE".equals(fpsProperty.toUpperCase());
		}
	}

	/**
	 * Background loading job, started on a new Thread after screenState has been set. The state at
	 * entry picks the work; each job raises loadingProgress as it goes and ends by setting it to
	 * progressTotal so the loading screen can finish.
	 */
	public final void run() {
		switch (screenState) {
		// Startup: audio, properties, saved progress, fonts, billing, character data and menu art
		// are prepared while drawLoading shows the bar.
		case 1: {
			AudioManager.init();
			String hiscoreView = App.midlet.getAppProperty("NAMCO-HISCORE-VIEW");
			int startIndex = 0;
			int endIndex = 0;
			scoreTypes = new Vector();
			scoreTypeLabels = new Vector();
			if (hiscoreView != null) {
				// Splits the comma-separated property. "scores" is inserted at the front and
				// "friends" appended, so "friends,scores" yields types [0, 2]. An empty value
				// skips the loop because endIndex already equals its length.
				while (endIndex != hiscoreView.length()) {
					if ((endIndex = hiscoreView.indexOf(",", startIndex)) == -1) {
						endIndex = hiscoreView.length();
					}
					String entry;
					if ((entry = hiscoreView.substring(startIndex, endIndex).trim()).equals("scores")) {
						scoreTypes.insertElementAt(new Integer(0), 0);
						scoreTypeLabels.insertElementAt(new Integer(552), 0);
					}
					if (entry.equals("friends")) {
						scoreTypes.addElement(new Integer(2));
						scoreTypeLabels.addElement(new Integer(551));
						hasFriends = true;
					}
					startIndex = endIndex + 1;
				}
			}
			// Relies on languageNames, which the first paint builds before this thread can start.
			parseLanguages(App.midlet.getAppProperty("NAMCO-LANG-PACK"));
			trialUrl = App.midlet.getAppProperty("NAMCO-TRIAL-HTML");
			isBannerShown = trialUrl != null && !trialUrl.equals("");
			loadingProgress++;
			// These arrays are sized before loadProgress fills them, so their lengths fix how many
			// values the saved record holds.
			levelCharacters = new int[levelTracks.length];
			levelProgress = new int[levelTracks.length];
			stageLocked = new boolean[stageData.length];
			characterLocked = new boolean[Racer.characterTable.length];
			loadingProgress++;
			Palette.init();
			characterColors = new int[Racer.characterTable.length];
			// Reads the saved record or, on any failure, falls back to defaults with no language
			// chosen.
			loadProgress();
			loadingProgress++;
			BitmapFont.loadSmallFonts();
			loadingProgress++;
			Billing.instance.init(this);
			loadingProgress++;
			tipLines = new Vector();
			Racer.loadAll();
			// Adds two to the progress count.
			loadingProgress += 2;
			BitmapFont.loadFonts();
			loadingProgress++;
			BitmapFont.loadSmallFonts();
			loadingProgress++;
			try {
				ImageEncoder.setSineTable(ResourceStore.loadData(6, 0));
				ResourceStore.flush();
			} catch (Exception ex) {
			}
			loadingProgress++;
			ListMenuScreen.loadImages();
			loadingProgress++;
			ListMenuScreen.loadShades();
			Billing.instance.isEnabled(0);
			// Completes the bar: startup counts eleven steps before this, and the first paint set
			// progressTotal to 12.
			loadingProgress = progressTotal;
			return;
		}
		// Race setup. Mode 0 passes the character's rank and level mode the group's difficulty,
		// along with computeLevelSpeed's value.
		case 6:
			Palette.startRace(currentStage, currentCharacter, computeLevelSpeed(levelGroup, currentStage),
					modeIndex == 0 ? Racer.classify(currentCharacter) : levelDifficulty[levelGroup]);
			loadingStartTime = System.currentTimeMillis();
			loadingProgress = progressTotal;
			return;
		// After a race: frees race resources, reloads menu assets, updates achievement counters
		// and unlocks, saves, then prepares the first post-race screen and records it in
		// nextScreenAfterPrompt.
		case 25: {
			// Read before Palette.release; buildResultsMenu later uses it to compute speeds.
			trackLength = TrackSegment.getTotalDuration();
			Palette.release();
			loadingProgress++;
			ListMenuScreen.clearStars();
			loadingProgress++;
			AudioManager.releaseTracks();
			loadingProgress++;
			AudioManager.loadMenuSounds();
			loadingProgress++;
			BitmapFont.loadFonts();
			loadingProgress++;
			ListMenuScreen.loadShades();
			loadingProgress++;
			// Cleared so that only this race's rewards are shown.
			pendingAchievements.removeAllElements();
			pendingUnlocks.removeAllElements();
			// Each tier is queued exactly when the count equals its threshold, so it appears once.
			if (Palette.hitCount == 0) {
				achievementCounters[0]++;
				if (achievementCounters[0] == 1) {
					pendingAchievements.addElement(new int[]{327, 490});
				}
				if (achievementCounters[0] == 3) {
					pendingAchievements.addElement(new int[]{328, 491});
				}
				if (achievementCounters[0] == 6) {
					pendingAchievements.addElement(new int[]{326, 492});
				}
			}
			if (Palette.playerPlace == 1) {
				achievementCounters[1]++;
				if (achievementCounters[1] == 1) {
					pendingAchievements.addElement(new int[]{327, 493});
				}
				if (achievementCounters[1] == 5) {
					pendingAchievements.addElement(new int[]{328, 494});
				}
				if (achievementCounters[1] == 10) {
					pendingAchievements.addElement(new int[]{326, 495});
				}
			}
			int oldDistance = achievementCounters[2];
			achievementCounters[2] += trackLength;
			// Compares the totals before and after, divided by 60300, so a tier is queued in the
			// race that crosses it. For example, 29,900,000 to 30,200,000 moves the quotient from
			// 495 to 500 and queues the first tier.
			if (oldDistance / 60300 < 500 && achievementCounters[2] / 60300 >= 500) {
				pendingAchievements.addElement(new int[]{327, 496});
			}
			if (oldDistance / 60300 < 1000 && achievementCounters[2] / 60300 >= 1000) {
				pendingAchievements.addElement(new int[]{328, 497});
			}
			if (oldDistance / 60300 < 3000 && achievementCounters[2] / 60300 >= 3000) {
				pendingAchievements.addElement(new int[]{326, 498});
			}
			// Stops adding once the top tier is reached; each tier fires in the race whose sum
			// crosses it.
			if (Palette.pauseCount > 0 && achievementCounters[3] < 3015000) {
				int oldPauses = achievementCounters[3];
				achievementCounters[3] += Palette.pauseCount;
				if (achievementCounters[3] >= 301500 && oldPauses < 301500) {
					pendingAchievements.addElement(new int[]{327, 499});
				}
				if (achievementCounters[3] >= 1507500 && oldPauses < 1507500) {
					pendingAchievements.addElement(new int[]{328, 500});
				}
				if (achievementCounters[3] >= 3015000 && oldPauses < 3015000) {
					pendingAchievements.addElement(new int[]{326, 501});
				}
			}
			achievementCounters[4]++;
			if (achievementCounters[4] == 50) {
				pendingAchievements.addElement(new int[]{327, 502});
			}
			if (achievementCounters[4] == 100) {
				pendingAchievements.addElement(new int[]{328, 503});
			}
			if (achievementCounters[4] == 300) {
				pendingAchievements.addElement(new int[]{326, 504});
			}
			loadingProgress++;
			ListMenuScreen.initSnowflakes();
			loadingProgress++;
			// Only a first place in level mode grants unlocks.
			if (modeIndex == 1 && Palette.playerPlace == 1) {
				unlockLevelRewards();
			}
			loadingProgress++;
			// Saves before any reward screen, so the progress is kept even if the app exits there.
			saveProgress();
			loadingProgress++;
			// Unlocks come first; their dialog moves on to achievements or results by itself.
			if (pendingUnlocks.size() > 0) {
				(rewardDialog = new ListMenuScreen(ResourceStore.getString(378), 0)).setLeftLabel(ResourceStore.getString(529));
				showNextUnlock();
				nextScreenAfterPrompt = 23;
				loadingProgress = progressTotal;
				return;
			}
			loadingProgress++;
			if (pendingAchievements.size() > 0) {
				try {
					ResourceStore.flush();
					ResourceStore.load(196934, 3);
					ResourceStore.flush();
				} catch (Exception ex) {
				}
				(achievementDialog = new ListMenuScreen(ResourceStore.getString(541), 0)).setLeftLabel(ResourceStore.getString(529));
				loadAchievementText();
				nextScreenAfterPrompt = 19;
				loadingProgress = progressTotal;
				return;
			}
			loadingProgress++;
			buildResultsMenu();
			nextScreenAfterPrompt = 14;
			loadingProgress = progressTotal;
			return;
		}
		// Language change: stores the current string set, selects the new language and prepares it
		// again, then saves so the choice persists.
		case 27:
			try {
				ResourceStore.store(13697385, 3);
				ResourceStore.flush();
				loadingProgress = 9;
				ResourceStore.select(selectedLanguage);
				ResourceStore.load(13697385, 3);
				ResourceStore.flush();
			} catch (Exception ex) {
			}
			saveProgress();
			languageMenu = null;
			loadingProgress = progressTotal;
			return;
		// Quitting a race: frees the race and rebuilds the main menu; the count ends at progressTotal
		// (30) whatever the increments reach.
		case 28:
			pauseMenu = null;
			loadingProgress++;
			Palette.release();
			loadingProgress++;
			BitmapFont.loadFonts();
			loadingProgress += 10;
			ListMenuScreen.loadShades();
			loadingProgress += 10;
			buildMainMenu();
			loadingProgress++;
			loadingProgress = progressTotal;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a scale value for setupRace. In level mode it takes the levelScale entry for the
	 * slot holding the stage, shifts it left 14 and divides by 25, so -10 gives -163840 / 25 =
	 * -6553 after truncation. Single-stage mode returns -3276, the same formula applied to -5. The
	 * scan goes from the end, so the lowest matching slot wins, and a stage not in the group uses
	 * slot 0.
	 */
	private static int computeLevelSpeed(int level, int stage) {
		if (modeIndex == 0) {
			return -3276;
		}
		int slot = 0;
		int limit = levelTracks[levelGroup].length;
		while (limit-- > 0) {
			if (levelTracks[levelGroup][limit] == stage) {
				slot = limit;
			}
		}
		return (levelScale[level][slot] << 14) / 25;
	}

	/**
	 * Every screen change drops queued key events, so a press meant for one screen cannot act on
	 * the next.
	 */
	private static void setScreen(int newScreenState) {
		inputQueue.removeAllElements();
		screenState = newScreenState;
	}

	/**
	 * Prepares a loading screen: stores the display flags, loads its images (44 only with a backdrop),
	 * sets the status text and zeroes both progress counts. Callers set progressTotal afterwards, and
	 * resource failures are ignored.
	 */
	private static void prepareLoadingScreen(boolean withBackdrop, boolean withStatusLabel) {
		useBackdrop = withBackdrop;
		showStatusLabel = withStatusLabel;
		try {
			ResourceStore.load(7, 2);
			if (withBackdrop) {
				ResourceStore.load(44, 2);
			}
			ResourceStore.load(393238, 2);
			ResourceStore.store(22, 3);
			ResourceStore.flush();
		} catch (Exception ex) {
		}
		statusText = ResourceStore.getString(548);
		shownProgress = 0;
		loadingProgress = 0;
	}

	/**
	 * Builds the main menu with item ids 0, 1, 2, 4 and 5, plus 3 only when
	 * Leaderboard.isAvailable and 7 only in trial mode, where 1, 2 and 3 are disabled. It also
	 * creates the leaderboard object if needed, starts menu music and calls
	 * ListMenuScreen.initSnowflakes.
	 */
	private void buildMainMenu() {
		homeMenu = new ListMenuScreen(ResourceStore.getString(381), 3);
		homeMenu.addItemWithId(ResourceStore.getString(382), 0);
		homeMenu.addItemWithId(ResourceStore.getString(383), 1);
		homeMenu.addItemWithId(ResourceStore.getString(384), 2);
		if (Billing.instance.isEnabled(0)) {
			homeMenu.addHeading(ResourceStore.getString(385));
		}
		if (isBannerShown) {
			homeMenu.disableItem(1, false);
			homeMenu.disableItem(2, false);
		}
		if (leaderboard == null) {
			leaderboard = new AuthRecord(this);
		}
		if (AuthRecord.isAvailable()) {
			homeMenu.addItemWithId(ResourceStore.getString(386), 3);
			if (isBannerShown) {
				homeMenu.disableItem(3, false);
			}
		}
		homeMenu.addItemWithId(ResourceStore.getString(387), 4);
		homeMenu.addItemWithId(ResourceStore.getString(388), 5);
		if (isBannerShown) {
			homeMenu.addItemWithId(ResourceStore.getString(389), 7);
		}
		homeMenu.setLeftLabel(ResourceStore.getString(533));
		homeMenu.setRightLabel(ResourceStore.getString(534));
		AudioManager.play(14, true);
		ListMenuScreen.initSnowflakes();
	}

	/**
	 * Builds the pre-race menu (0 start, 1 character, 2 stage) and loads the current character's
	 * info and the stage image. Mode 0 restores the saved pair; level mode uses the group's
	 * character and pendingStage and titles the menu with the group name.
	 */
	private void buildTrackMenu() {
		int titleId = 390;
		if (modeIndex == 0) {
			currentCharacter = savedCharacter;
			currentStage = savedStage;
		} else {
			titleId = 406 + levelGroup;
			currentCharacter = levelCharacters[levelGroup];
			currentStage = pendingStage;
		}
		trackMenu = new ListMenuScreen(ResourceStore.getString(titleId), 0);
		trackMenu.addItemWithId(ResourceStore.getString(391), 0);
		trackMenu.addItemWithId(ResourceStore.getString(392), 1);
		trackMenu.addItemWithId(ResourceStore.getString(393), 2);
		// A group with only one stage leaves nothing to choose, so the stage item is disabled.
		if (modeIndex == 1 && levelTracks[levelGroup].length < 2) {
			trackMenu.disableItem(2, false);
		}
		trackMenu.setLeftLabel(ResourceStore.getString(533));
		trackMenu.setRightLabel(ResourceStore.getString(530));
		ListMenuScreen.startTimer();
		loadCharacterInfo();
		try {
			ResourceStore.flush();
			ResourceStore.load(stageData[currentStage][1], 2);
			ResourceStore.load(330, 2);
			ResourceStore.flush();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Builds the pause menu whose ids drawPauseMenu dispatches on: 0 resume, 1 restart, 2 options,
	 * 3 quit.
	 */
	public static void buildPauseMenu() {
		(pauseMenu = new ListMenuScreen(ResourceStore.getString(430), 3)).addItemWithId(ResourceStore.getString(431), 0);
		pauseMenu.addItemWithId(ResourceStore.getString(522), 1);
		pauseMenu.addItemWithId(ResourceStore.getString(387), 2);
		pauseMenu.addItemWithId(ResourceStore.getString(432), 3);
		pauseMenu.setLeftLabel(ResourceStore.getString(533));
		pauseMenu.setRightLabel(ResourceStore.getString(530));
	}

	/**
	 * Fills a width by height ARGB array row by row; every pixel gets alpha 92 over the RGB part
	 * of color.
	 */
	private static void fillPixels(int[] pixels, int width, int height, int color, byte alpha) {
		int y = -1;
		while (++y < height) {
			int x = -1;
			while (++x < width) {
				pixels[x + width * y] = 92 << 24 | 0xffffff & color;
			}
		}
	}

	/**
	 * Prepares level select. It reads an x,y offset pair for every stage except the last from
	 * resource 343, builds the rows for the starting group, and creates the preview shadow and the
	 * lock overlay buffers.
	 */
	private void buildLevelSelect(int level) {
		try {
			ResourceStore.load(852298, 2);
			ResourceStore.load(343, 1);
			ResourceStore.flush();
		} catch (Exception ex) {
		}
		// The last stageData row gets no entry here; levelTracks only refers to stages 0 to 5.
		stageOffsets = new int[stageData.length - 1][2];
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(343)));
		try {
			int index = -1;
			while (true) {
				index++;
				if (index >= stageData.length - 1) {
					break;
				}
				stageOffsets[index][0] = stream.readInt();
				stageOffsets[index][1] = stream.readInt();
			}
			stream.close();
		} catch (IOException ex) {
		}
		levelSelectMenu = new ListMenuScreen(ResourceStore.getString(405), 0);
		levelSelectMenu.setLeftLabel(ResourceStore.getString(533));
		levelSelectMenu.setRightLabel(ResourceStore.getString(530));
		browsedLevelGroup = level;
		// Clamped because unlockedLevels can equal the number of groups once the last one is
		// cleared.
		if (level >= levelTracks.length) {
			browsedLevelGroup = levelTracks.length - 1;
		}
		updateLevelLines();
		gradientPixels = new int[3488];
		int row = -1;
		while (++row < 32) {
			int column = -1;
			while (++column < 109) {
				// Alpha grows downward and toward the left: row 0 is fully transparent, while row
				// 31, column 0 gives (31 * 109 << 8) / 3488 = 248.
				gradientPixels[row * 109 + column] = (row * (109 - column) << 8) / 3488 << 24 | 0xa00000;
			}
		}
		// Matches the panel body drawn by drawLevelSelect: six text rows, margins and the 32 pixel
		// preview strip.
		int shadeHeight = (BitmapFont.whiteFont.height + 3) * 6 + 18 + 32;
		shadePixels = new int[shadeHeight * 158];
		fillPixels(shadePixels, 158, shadeHeight, -1602945024, (byte) 92);
	}

	/**
	 * Builds the leaderboard hub: 0 scores for the current stage, 1 a filtered search (only if a
	 * score type is configured), 2 the stored top list, and 3 the profile when friends are
	 * enabled. The first line shows the first fetched name, or "-/-".
	 */
	private void buildLeaderboardMenu() {
		leaderboardMenu = new ListMenuScreen(ResourceStore.getString(507), 6);
		String topName;
		if (topScores != null && topScores.length > 0) {
			topName = topScores[0].name;
		} else {
			topName = "-/-";
		}
		leaderboardMenu.addTextLine(new StringBuffer().append(ResourceStore.getString(514)).append("|").append(topName).toString());
		leaderboardMenu.addItemWithId(ResourceStore.getString(517), 0);
		if (scoreTypes != null && scoreTypes.size() > 0) {
			leaderboardMenu.addItemWithId(ResourceStore.getString(376), 1);
		}
		leaderboardMenu.addItemWithId(ResourceStore.getString(518), 2);
		if (hasFriends) {
			leaderboardMenu.addItemWithId(ResourceStore.getString(516), 3);
		}
		leaderboardMenu.setLeftLabel(ResourceStore.getString(533));
		leaderboardMenu.setRightLabel(ResourceStore.getString(530));
		// When stage 0 has no recorded time, item 0 is disabled and item 1 is preselected.
		if (bestTimes[0][0] < 0) {
			leaderboardMenu.disableItem(0, false);
			leaderboardMenu.setSelectedId(1);
		}
	}

	/**
	 * Adds a row to achievementDialog with an icon and wrapped text centred against each other.
	 * The text column starts four pixels right of icon 329's width. When the icon is taller, the
	 * text block is centred beside it; otherwise the icon is placed in the text line where the
	 * centring offset falls.
	 */
	private static void addAchievementRow(Image image, String text) {
		BitmapFont font = BitmapFont.whiteFont;
		int textWidth = 150 - ResourceStore.getImage(329).getWidth() - 4;
		int imageHeight = ResourceStore.getImage(329).getHeight() + 2;
		messageLines.removeAllElements();
		ListMenuScreen.wrapText(text, messageLines, textWidth, font);
		int textHeight = messageLines.size() * (font.height + 2);
		achievementDialog.newRow();
		achievementDialog.addSpacing(4);
		if (imageHeight > textHeight) {
			achievementDialog.addImage(image);
			achievementDialog.addSpacing((imageHeight - textHeight) / 2);
			for (int line = 0; line < messageLines.size(); line++) {
				achievementDialog.addLabel((String) messageLines.elementAt(line), 150 - textWidth, BitmapFont.whiteFont);
				achievementDialog.addSpacing(BitmapFont.whiteFont.height + 3);
			}
			achievementDialog.addSpacing((imageHeight - textHeight) / 2);
		} else {
			// For a 33 pixel text block and a 20 pixel icon the offset is 6. That is below one
			// line step (font height plus 3), so the icon goes into the first line's slot after
			// six pixels of space.
			int imageOffset = (textHeight - imageHeight) / 2;
			for (int line = 0; line < messageLines.size(); line++) {
				achievementDialog.addLabel((String) messageLines.elementAt(line), 150 - textWidth, BitmapFont.whiteFont);
				if (imageOffset >= 0 && imageOffset < BitmapFont.whiteFont.height + 3) {
					achievementDialog.addSpacing(imageOffset);
					achievementDialog.addImage(image);
					achievementDialog.addSpacing(BitmapFont.whiteFont.height + 3 - imageOffset);
				} else {
					achievementDialog.addSpacing(BitmapFont.whiteFont.height + 3);
				}
				imageOffset -= BitmapFont.whiteFont.height + 3;
			}
		}
		achievementDialog.addSpacing(4);
	}

	/**
	 * Items 0 (language) and 3 (reset) appear only when opened from the main menu; items 1 and 2
	 * show the current sound and vibration labels.
	 */
	private void buildOptionsMenu(int returnScreen) {
		optionsReturnScreen = returnScreen;
		optionsMenu = new ListMenuScreen(ResourceStore.getString(433), 3);
		if (returnScreen == 5) {
			optionsMenu.addItemWithId(ResourceStore.getString(443), 0);
		}
		optionsMenu.addItemWithId(new StringBuffer().append(ResourceStore.getString(434)).append(": ")
				.append(ResourceStore.getString(AudioManager.getSoundLabel())).toString(), 1);
		optionsMenu.addItemWithId(new StringBuffer().append(ResourceStore.getString(435)).append(" ")
				.append(ResourceStore.getString(AudioManager.getVibrationLabel())).toString(), 2);
		if (returnScreen == 5) {
			optionsMenu.addItemWithId(ResourceStore.getString(451), 3);
		}
		optionsMenu.setLeftLabel(ResourceStore.getString(533));
		optionsMenu.setRightLabel(ResourceStore.getString(530));
	}

	/**
	 * drawWaitScreen does the drawing; this empty menu only receives key input.
	 */
	private void showWaitScreen(boolean submitting) {
		this.submitting = submitting;
		waitScreen = new ListMenuScreen("", -1);
	}

	/**
	 * Resets scrolling and remembers which stage's name titles the list.
	 */
	private void buildScoresMenu(int titleId, int stage) {
		scrollOffset = 0;
		this.scoresStage = stage;
		scoresMenu = new ListMenuScreen(ResourceStore.getString(titleId), -1);
		scoresMenu.setRightLabel(ResourceStore.getString(530));
		scoresMenu.setSelectedId(1);
		ListMenuScreen.startTimer();
	}

	/**
	 * Three choices: sort label, stage and score type. Each starts from the byte of sortSelection
	 * that drawFilterMenu writes back on confirm.
	 */
	private void buildFilterMenu() {
		filterMenu = new ListMenuScreen(ResourceStore.getString(377), 5);
		String[] sortLabels;
		int index = (sortLabels = new String[sortLabelKeys.length]).length;
		while (--index >= 0) {
			sortLabels[index] = ResourceStore.getString(sortLabelKeys[index]);
		}
		filterMenu.addChoice(ResourceStore.getString(555), sortLabels, sortSelection & 0xff);
		String[] stageNames;
		int stageIndex = (stageNames = new String[stageData.length]).length;
		while (--stageIndex >= 0) {
			stageNames[stageIndex] = ResourceStore.getString(stageData[stageIndex][4]);
		}
		filterMenu.addChoice(ResourceStore.getString(556), stageNames, sortSelection >> 8 & 0xff);
		String[] scoreLabels;
		int typeIndex = (scoreLabels = new String[scoreTypeLabels.size()]).length;
		while (--typeIndex >= 0) {
			scoreLabels[typeIndex] = ResourceStore.getString((Integer) scoreTypeLabels.elementAt(typeIndex));
		}
		filterMenu.addChoice(ResourceStore.getString(554), scoreLabels, sortSelection >> 16 & 0xff);
		filterMenu.setLeftLabel(ResourceStore.getString(531));
		filterMenu.setRightLabel(ResourceStore.getString(530));
	}

	/** Keeps only the languages of the comma separated list that are known */
	private void parseLanguages(String languagePack) {
		// Entries are compared exactly, so a space after a comma keeps that entry out. If nothing
		// matches, or the value is null or blank, allowedLanguages is null and every language is
		// offered.
		if (languagePack != null && languagePack.trim().length() != 0) {
			allowedLanguages = new Vector();
			int startIndex = 0;
			int endIndex = 0;
			while (endIndex != -1) {
				endIndex = languagePack.indexOf(",", startIndex);
				String language = languagePack.substring(startIndex, endIndex == -1 ? languagePack.length() : endIndex);
				if (languageNames.indexOf(language) != -1) {
					allowedLanguages.addElement(language);
				}
				startIndex = endIndex + 1;
			}
			if (allowedLanguages.size() == 0) {
				allowedLanguages = null;
			}
			return;
		}
	}

	/**
	 * Resets multi-tap state and copies the stored player name into the ten cells, padded with
	 * spaces. The cursor starts after the last letter, or on the last cell when all ten are used.
	 */
	private void buildProfileMenu() {
		lastKey = -1;
		keyIndex = -1;
		cursorMoved = false;
		cursorVisible = false;
		keyTime = 0L;
		previousTimestamp = System.currentTimeMillis();
		if (nameChars != null) {
			nameChars = null;
		}
		nameChars = new char[10];
		if (leaderboard == null) {
			leaderboard = new AuthRecord(this);
		}
		String playerName = leaderboard != null ? leaderboard.getPlayerName() : new String("          ");
		// "JOE" puts the cursor at 3; a full ten-letter name puts it at 9.
		cursorPos = playerName.trim().length() == 10 ? playerName.trim().length() - 1 : playerName.trim().length();
		for (int index = 0; index < 10; index++) {
			nameChars[index] = index > playerName.length() - 1 ? ' ' : playerName.charAt(index);
		}
		profileMenu = new ListMenuScreen(ResourceStore.getString(516), -1);
		profileMenu.setLeftLabel(ResourceStore.getString(529));
		profileMenu.setRightLabel(ResourceStore.getString(530));
	}

	/**
	 * Lists the seven languages with ids 0 to 6, skipping any not in allowedLanguages. The back
	 * label appears only when opened from options (20), so first start requires a choice.
	 */
	private void buildLanguageMenu(int returnScreen) {
		languageMenu = new ListMenuScreen(ResourceStore.getString(443), 0);
		int index = -1;
		while (++index < 7) {
			if (allowedLanguages != null && allowedLanguages.indexOf(languageNames.elementAt(index)) == -1) {
				continue;
			}
			languageMenu.addItemWithId(ResourceStore.getString(index + 444), index);
		}
		languageMenu.setSelectedId(selectedLanguage);
		languageMenu.setLeftLabel(ResourceStore.getString(533));
		if (returnScreen == 20) {
			languageMenu.setRightLabel(ResourceStore.getString(530));
		}
		this.languageReturnScreen = returnScreen;
	}

	private void buildSoundPrompt() {
		// Question dialog answered in drawSoundPrompt: 262 turns sound on and 263 turns it off.
		soundMenu = new ListMenuScreen(ResourceStore.getString(434), 4);
		soundMenu.addTextLine(ResourceStore.getString(379));
		soundMenu.setLeftLabel(ResourceStore.getString(454));
		soundMenu.setRightLabel(ResourceStore.getString(455));
	}

	private void buildTrialMenu() {
		// Trial dialog; drawTrialMenu opens trialUrl on confirm and returns to the main menu on
		// 263.
		trialMenu = new ListMenuScreen(ResourceStore.getString(389), 1);
		trialMenu.addTextLine(new StringBuffer().append(ResourceStore.getString(546)).append("||")
				.append(ResourceStore.getString(547)).toString());
		trialMenu.setLeftLabel(ResourceStore.getString(454));
		trialMenu.setRightLabel(ResourceStore.getString(455));
	}

	/**
	 * Prepares the results screen: a header with rank and character name, a row per lap with time
	 * and speed, and a total row. It then restarts the reveal at phase -1.
	 */
	private static void buildResultsMenu() {
		resultsMenu = new ListMenuScreen(ResourceStore.getString(modeIndex == 0 ? 390 : 383), 3);
		resultsTable = new String[4][3];
		characterStats = Racer.loadStats(Racer.characterTable[currentCharacter][0]);
		resultsHeader = ResourceStore.getString(426);
		switch (characterStats[7]) {
		case 1:
		case 2:
		case 3:
			resultsHeader = new StringBuffer().append(resultsHeader).append(characterStats[7]).toString();
			break;
		default:
			break;
		}
		resultsHeader = new StringBuffer().append(resultsHeader).append(" / ").toString();
		resultsHeader = new StringBuffer().append(resultsHeader)
				.append(ResourceStore.getString(Racer.characterTable[currentCharacter][5])).toString();
		for (int lap = 0; lap < Palette.splitTimes.length; lap++) {
			int lapTime = Palette.splitTimes[lap];
			// Speed is trackLength * 60 / lapTime; 1000 and 20000 give 3. The average below uses
			// three laps against the whole race time.
			int speed = (trackLength * 30 << 1) / lapTime;
			resultsTable[lap][0] = new StringBuffer().append(ResourceStore.getString(423)).append(" ").append(lap + 1).toString();
			resultsTable[lap][1] = Palette.formatTime(lapTime).toString();
			resultsTable[lap][2] = new StringBuffer().append(speed).append(ResourceStore.getString(425)).toString();
		}
		int averageSpeed = (trackLength * 3 * 30 << 1) / Palette.raceTime;
		resultsTable[3][0] = ResourceStore.getString(424);
		resultsTable[3][1] = Palette.formatTime(Palette.raceTime).toString();
		resultsTable[3][2] = new StringBuffer().append(averageSpeed).append(ResourceStore.getString(425)).toString();
		ListMenuScreen.startTimer();
		resultsTimer = System.currentTimeMillis();
		// Phase -1 holds for one second before the first row appears.
		resultPhase = -1;
		resultBlink = true;
	}

	/**
	 * Builds the after-race menu: 0 submit (only if the leaderboard is available), 1 retry, 3 main
	 * menu, and in level mode 2 next stage or 4 next level. Items 2 and 4 are disabled unless the
	 * player finished first, and submit is disabled without a new record.
	 */
	private void buildAfterRaceMenu() {
		if (leaderboard == null) {
			leaderboard = new AuthRecord(this);
		}
		if (modeIndex != 0) {
			afterRaceMenu = new ListMenuScreen(ResourceStore.getString(405), 3);
			if (AuthRecord.isAvailable()) {
				afterRaceMenu.addItemWithId(ResourceStore.getString(521), 0);
			}
			afterRaceMenu.addItemWithId(ResourceStore.getString(522), 1);
			// Adds "next" when the raced stage is not the group's last slot; on the last slot it
			// adds "next level" for every group except the final one (index 4).
			for (int slot = 0; slot < levelTracks[levelGroup].length; slot++) {
				if (levelTracks[levelGroup][slot] == currentStage) {
					if (slot < levelTracks[levelGroup].length - 1) {
						afterRaceMenu.addItemWithId(ResourceStore.getString(527), 2);
						break;
					}
					if (levelGroup < 4) {
						afterRaceMenu.addItemWithId(ResourceStore.getString(559), 4);
					}
				}
			}
			if (Palette.playerPlace > 1) {
				afterRaceMenu.disableItem(2, false);
				afterRaceMenu.disableItem(4, false);
			}
			if (!newRecord) {
				if (AuthRecord.isAvailable()) {
					afterRaceMenu.disableItem(0, false);
				}
				afterRaceMenu.setSelectedId(1);
			}
		} else {
			afterRaceMenu = new ListMenuScreen(ResourceStore.getString(390), 3);
			if (AuthRecord.isAvailable()) {
				afterRaceMenu.addItemWithId(ResourceStore.getString(521), 0);
			}
			afterRaceMenu.addItemWithId(ResourceStore.getString(522), 1);
			if (!newRecord) {
				if (AuthRecord.isAvailable()) {
					afterRaceMenu.disableItem(0, false);
				}
				afterRaceMenu.setSelectedId(1);
			}
		}
		afterRaceMenu.addItemWithId(ResourceStore.getString(432), 3);
		afterRaceMenu.setLeftLabel(ResourceStore.getString(533));
	}

	/**
	 * Called for every frame. It first handles a pending resume, then dispatches on screenState to
	 * the screen's draw-and-input method, and finally draws the optional frame rate.
	 */
	protected final void paint(Graphics graphics) {
		if (painting) {
			return;
		}
		painting = true;
		if (needsResume && !inPurchase) {
			resumeGame();
			// Screens that run their own audio are left alone; options opened from the pause menu
			// stays silent.
			if (screenState != 6 && screenState != 42 && screenState != 4 && screenState != 26 && screenState != 13) {
				if (screenState == 20 && optionsReturnScreen == 4) {
					AudioManager.stop();
				} else {
					AudioManager.playIfIdle(14, true);
				}
			}
			if (screenState == 2 && Palette.playerCar.getState() == 2) {
				AudioManager.playIfIdle(15, true);
			}
			needsResume = false;
		}
		switch (screenState) {
		// First frame: sets up resources, loads both splash images, creates the shared pixel
		// buffer and language names, then starts the non-skippable splash on white.
		case 0: {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 220);
			loadingProgress = 0;
			shownProgress = 0;
			progressTotal = 12;
			ResourceStore.init();
			ResourceStore.select(0);
			try {
				ResourceStore.load(20, 2);
				ResourceStore.load(21, 2);
				ResourceStore.load(13697385, 3);
				ResourceStore.flush();
			} catch (Exception ex) {
			}
			bgScanlines = new int[38720];
			try {
				ResourceStore.load(13697385, 3);
				ResourceStore.flush();
				languageNames = new Vector();
				int index = -1;
				while (++index < 7) {
					languageNames.addElement(ResourceStore.getString(index + 367));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			prepareLoadingScreen(true, false);
			startSplash(20, 16777215, 16777215, false);
			setScreen(42);
			break;
		}
		case 1:
			drawLoading(graphics);
			break;
		case 2:
			drawRace(graphics);
			break;
		case 3:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 220);
			graphics.setFont(Font.getDefaultFont());
			graphics.setColor(0);
			graphics.drawString(null, 0, 0, 20);
			break;
		case 4:
			drawPauseMenu(graphics);
			break;
		case 5:
			drawMainMenu(graphics);
			break;
		case 6:
			drawTips(graphics);
			break;
		case 7:
			drawHelpMenu(graphics);
			break;
		case 8:
			drawHelpText(graphics);
			break;
		case 9:
			drawExitMenu(graphics);
			break;
		case 10:
			drawLeaderboardMenu(graphics);
			break;
		case 11:
			drawTrackMenu(graphics);
			break;
		case 12:
			drawCharacterSelect(graphics);
			break;
		case 13:
			drawQuitConfirm(graphics);
			break;
		case 14:
			drawResults(graphics);
			break;
		case 15:
			drawStageSelect(graphics);
			break;
		case 16:
			drawExtrasMenu(graphics);
			break;
		case 17:
			drawRecords(graphics);
			break;
		case 18:
			drawAchievements(graphics);
			break;
		case 19:
			drawAchievement(graphics);
			break;
		case 20:
			drawOptionsMenu(graphics);
			break;
		case 21:
			drawResetConfirm(graphics);
			break;
		case 22:
			drawLevelSelect(graphics);
			break;
		case 23:
			drawUnlock(graphics);
			break;
		case 24:
			drawAfterRaceMenu(graphics);
			break;
		case 25:
			drawLoading(graphics);
			break;
		case 26:
			drawRestartConfirm(graphics);
			break;
		case 27:
			drawLoading(graphics);
			break;
		case 28:
			drawLoading(graphics);
			break;
		case 30:
			drawRegisterMenu(graphics);
			break;
		case 31:
			drawWaitScreen(graphics);
			break;
		case 32:
			drawNetworkError(graphics);
			break;
		case 33:
			drawScores(graphics);
			break;
		case 34:
			drawFilterMenu(graphics);
			break;
		case 35:
			drawNameEntry(graphics);
			break;
		case 36:
			drawProfile(graphics);
			break;
		case 37:
			drawRegistered(graphics);
			break;
		case 38:
			drawSubmitted(graphics);
			break;
		case 39:
			drawNoFriends(graphics);
			break;
		case 40:
			drawLanguageMenu(graphics);
			break;
		case 41:
			drawSoundPrompt(graphics);
			break;
		case 42:
			drawSplash(graphics);
			break;
		// Splash finished. After the first splash, startup loading starts on a new thread; after
		// the second, the splash images are freed and the main menu opens.
		case 43:
			switch (splashImageId) {
			case 20:
				setScreen(1);
				new Thread(this).start();
				break;
			case 21:
				try {
					ResourceStore.store(20, 2);
					ResourceStore.store(21, 2);
					ResourceStore.flush();
				} catch (Exception ex) {
				}
				splashImage = null;
				buildMainMenu();
				inputQueue.removeAllElements();
				setScreen(5);
				break;
			default:
				break;
			}
			break;
		case 50:
			AudioManager.stop();
			drawTrialMenu(graphics);
			break;
		default:
			break;
		}
		if (showFps) {
			long currentTimeMillis;
			int elapsed = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastFrameTime);
			lastFrameTime = currentTimeMillis;
			// Adds 1 to the elapsed time so a 0 ms frame does not divide by zero; 49 ms shows 20.
			String fps = Integer.toString(1000 / (elapsed + 1));
			if (BitmapFont.smallWhiteFont != null) {
				BitmapFont.smallWhiteFont.drawString(fps, 4, 0, graphics);
			}
		}
		painting = false;
	}

	/**
	 * Shared by states 1, 25, 27 and 28. Draws the bar; when the animated step, the thread's count
	 * and the target all match, it frees the loading art and moves on according to the state.
	 */
	private void drawLoading(Graphics graphics) {
		ListMenuScreen.drawBackground(graphics, useBackdrop);
		int barY = 192 - ResourceStore.getImage(24).getHeight();
		if (shownProgress < loadingProgress) {
			shownProgress++;
		}
		ListMenuScreen.drawProgress(graphics, 20, barY, shownProgress, progressTotal, showStatusLabel);
		if (shownProgress == loadingProgress && loadingProgress == progressTotal) {
			ResourceStore.release(24, 2);
			ResourceStore.release(23, 2);
			ResourceStore.release(25, 2);
			ResourceStore.release(27, 2);
			ResourceStore.release(26, 2);
			ResourceStore.release(28, 2);
			statusText = null;
			switch (screenState) {
			case 1:
				// With no saved language, the language menu comes first and returns to the sound
				// prompt.
				if (selectedLanguage == -1) {
					buildLanguageMenu(41);
					setScreen(40);
					return;
				}
				try {
					ResourceStore.select(selectedLanguage);
					ResourceStore.load(13697385, 3);
					ResourceStore.flush();
				} catch (Exception ex) {
				}
				buildSoundPrompt();
				setScreen(41);
				return;
			case 25:
				setScreen(nextScreenAfterPrompt);
				return;
			case 27:
				inputQueue.removeAllElements();
				setScreen(languageReturnScreen);
				if (languageReturnScreen == 41) {
					buildSoundPrompt();
					return;
				}
				buildOptionsMenu(5);
				return;
			case 28:
				setScreen(5);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Picks the loading tip: always the first with cheat flag 2, otherwise a random one of 10, or
	 * of 13 with friends. It wraps the tip into tipLines, resets progress to 0 of 100 and
	 * switches audio to game sounds. Callers then set screen 6 and start run().
	 */
	private static void startTrack() {
		try {
			ResourceStore.flush();
			tipIndex = 0;
			int tipId = cheatFlags[2] ? 477 : 477 + ImageEncoder.nextRandom() % ((hasFriends ? 489 : 486) - 477 + 1);
			ResourceStore.load(393238, 2);
			ResourceStore.load(tipId, 2);
			ResourceStore.flush();
			ListMenuScreen.wrapText(ResourceStore.getString(tipId), tipLines, 158, BitmapFont.whiteFont);
			ResourceStore.release(tipId, 3);
			statusText = ResourceStore.getString(548);
			shownProgress = 0;
			loadingProgress = 0;
			progressTotal = 100;
			AudioManager.releaseTracks();
			AudioManager.loadGameSounds();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Draws the menu. A confirm acts on the selected id and 263 opens the exit dialog; each branch
	 * drops homeMenu first so it is rebuilt on return.
	 */
	private void drawMainMenu(Graphics graphics) {
		homeMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			homeMenu.handleInput(key);
			// 262 is the press code (0x100) of mapped key 6, which key code -6 produces; 388 is
			// the press code of navigation value 132, which the FIRE game action produces. Either
			// one confirms.
			if (key == 388 || key == 262) {
				switch (homeMenu.getSelectedId()) {
				case 0:
					homeMenu = null;
					modeIndex = 0;
					buildTrackMenu();
					AudioManager.play(9, false);
					setScreen(11);
					return;
				case 1:
					homeMenu = null;
					modeIndex = 1;
					// Level select opens on the highest unlocked group.
					buildLevelSelect(unlockedLevels);
					AudioManager.play(9, false);
					setScreen(22);
					return;
				case 2:
					homeMenu = null;
					extrasMenu = new ListMenuScreen(ResourceStore.getString(384), 3);
					extrasMenu.addItemWithId(ResourceStore.getString(376), 0);
					extrasMenu.addItemWithId(ResourceStore.getString(538), 1);
					extrasMenu.setLeftLabel(ResourceStore.getString(533));
					extrasMenu.setRightLabel(ResourceStore.getString(530));
					AudioManager.play(9, false);
					setScreen(16);
					return;
				case 3:
					homeMenu = null;
					registerMenu = new ListMenuScreen(ResourceStore.getString(508), 4);
					registerMenu.addTextLine(ResourceStore.getString(509));
					registerMenu.setLeftLabel(ResourceStore.getString(529));
					registerMenu.setRightLabel(ResourceStore.getString(530));
					registerMenu.setSelectedId(1);
					setScreen(30);
					return;
				case 4:
					homeMenu = null;
					buildOptionsMenu(5);
					AudioManager.play(9, false);
					setScreen(20);
					return;
				case 5:
					homeMenu = null;
					helpMenu = new ListMenuScreen(ResourceStore.getString(461), 3);
					helpMenu.addItemWithId(ResourceStore.getString(462), 0);
					helpMenu.addItemWithId(ResourceStore.getString(463), 1);
					helpMenu.addItemWithId(ResourceStore.getString(464), 2);
					helpMenu.addItemWithId(ResourceStore.getString(465), 3);
					helpMenu.addItemWithId(ResourceStore.getString(466), 4);
					helpMenu.addItemWithId(ResourceStore.getString(386), 5);
					helpMenu.addItemWithId(ResourceStore.getString(467), 6);
					helpMenu.setLeftLabel(ResourceStore.getString(533));
					helpMenu.setRightLabel(ResourceStore.getString(530));
					AudioManager.play(9, false);
					setScreen(7);
					return;
				case 6:
					// inPurchase stays true only for the duration of the purchase call, which
					// keeps paint from resuming meanwhile.
					if (Billing.instance.isEnabled(0)) {
						inPurchase = true;
						Billing.instance.purchase();
						inPurchase = false;
					}
					return;
				case 7:
					homeMenu = null;
					AudioManager.stop();
					buildTrialMenu();
					setScreen(50);
					return;
				default:
					break;
				}
			}
			if (key == 263) {
				exitMenu = new ListMenuScreen(ResourceStore.getString(468), 3);
				exitMenu.addItemWithId(ResourceStore.getString(454), 0);
				exitMenu.addItemWithId(ResourceStore.getString(455), 1);
				exitMenu.setLeftLabel(ResourceStore.getString(533));
				exitMenu.setRightLabel(ResourceStore.getString(530));
				exitMenu.setSelectedId(1);
				AudioManager.play(10, false);
				setScreen(9);
				return;
			}
		}
	}

	/**
	 * Fills the six rows for browsedLevelGroup: difficulty, a fixed label, then each stage name
	 * wrapped at 146 pixels into a first row and a continuation row. A single-stage group leaves
	 * rows 4 and 5 blank, and a locked group loses its confirm label.
	 */
	private void updateLevelLines() {
		if (this.levelLines == null) {
			this.levelLines = new String[6];
		}
		this.levelLines[0] = new StringBuffer().append(ResourceStore.getString(565)).append(" ")
				.append(levelDifficulty[browsedLevelGroup]).toString();
		this.levelLines[1] = ResourceStore.getString(566);
		this.levelLines[2] = new StringBuffer().append(ResourceStore.getString(567)).append(" 1: ")
				.append(ResourceStore.getString(stageData[levelTracks[browsedLevelGroup][0]][4])).toString();
		Vector wrappedLines = new Vector();
		ListMenuScreen.wrapText(this.levelLines[2], wrappedLines, 146, BitmapFont.whiteFont);
		this.levelLines[2] = (String) wrappedLines.elementAt(0);
		if (wrappedLines.size() > 1) {
			this.levelLines[3] = (String) wrappedLines.elementAt(1);
		} else {
			this.levelLines[3] = "";
		}
		wrappedLines.removeAllElements();
		if (levelTracks[browsedLevelGroup].length > 1) {
			this.levelLines[4] = new StringBuffer().append(ResourceStore.getString(567)).append(" 2: ")
					.append(ResourceStore.getString(stageData[levelTracks[browsedLevelGroup][1]][4])).toString();
			ListMenuScreen.wrapText(this.levelLines[4], wrappedLines, 146, BitmapFont.whiteFont);
			this.levelLines[4] = (String) wrappedLines.elementAt(0);
			if (wrappedLines.size() > 1) {
				this.levelLines[5] = (String) wrappedLines.elementAt(1);
			} else {
				this.levelLines[5] = "";
			}
		} else {
			this.levelLines[5] = "";
			this.levelLines[4] = "";
		}
		if (browsedLevelGroup > unlockedLevels) {
			levelSelectMenu.setLeftLabel(null);
			return;
		}
		levelSelectMenu.setLeftLabel(ResourceStore.getString(533));
	}

	/**
	 * Draws the browsed group's panel, its two stage previews side by side, and done or lock icons
	 * per slot, then handles paging and confirmation.
	 */
	private void drawLevelSelect(Graphics graphics) {
		levelSelectMenu.draw(graphics);
		int headerHeight = ListMenuScreen.getRowY(0);
		int panelHeight = (BitmapFont.whiteFont.height + 3) * 6 + 18 + 32 + ListMenuScreen.getTitleHeight();
		panelHeight -= 11;
		int panelY;
		// Centres the panel vertically between the header and y 198.
		int panelBottom = (panelY = headerHeight + (198 - headerHeight - panelHeight) / 2) + panelHeight;
		ListMenuScreen.drawPanel(graphics, ResourceStore.getString(406 + browsedLevelGroup), null, 7, panelY, 162, panelHeight);
		graphics.setClip(0, 0, 176, 220);
		// Continuation rows 3 and 5 are indented by the width of the stage label, so they line up
		// after the "2: " prefix.
		int indent = BitmapFont.whiteFont.stringWidth(new StringBuffer().append(ResourceStore.getString(567)).append(" 2: ").toString());
		int textY = panelY + ListMenuScreen.getTitleHeight() + 6;
		for (int line = 0; line < levelLines.length; line++) {
			if (line != 3 && line != 5) {
				BitmapFont.whiteFont.drawString(levelLines[line], 12, textY, graphics);
			} else {
				BitmapFont.whiteFont.drawString(levelLines[line], indent + 12, textY, graphics);
			}
			textY += BitmapFont.whiteFont.height + 3 - 3;
		}
		int firstStage;
		Image firstImage = ResourceStore.getImage((firstStage = levelTracks[browsedLevelGroup][0]) + 337);
		int secondStage;
		Image secondImage = (secondStage = levelTracks[browsedLevelGroup].length > 1 ? levelTracks[browsedLevelGroup][1] : -1) != -1
				? ResourceStore.getImage(secondStage + 337) : null;
		// Two previews share 109 pixels as two 54 pixel halves with a 1 pixel gap; a single
		// preview uses all 108.
		int previewWidth = 108 + (secondStage != -1 ? 1 : 0);
		int previewX = 176 - previewWidth >> 1;
		int previewY = panelBottom - 32 - 9;
		ImageEncoder.drawRGB(graphics, gradientPixels, 0, 109, previewX - 2, previewY + 2, previewWidth, 32);
		graphics.setClip(previewX, previewY, secondStage == -1 ? previewWidth : previewWidth - 1 >> 1, 32);
		// The offsets pick which part of the larger stage image shows through the 32 pixel tall
		// clip.
		graphics.drawImage(firstImage, previewX - stageOffsets[firstStage][0], previewY - stageOffsets[firstStage][1], 0);
		int halfWidth = previewWidth - 1 >> 1;
		if (secondImage != null) {
			int secondX = previewX + (halfWidth + 1);
			graphics.setClip(secondX, previewY, halfWidth, 32);
			graphics.drawImage(secondImage, secondX - stageOffsets[secondStage][0], previewY - stageOffsets[secondStage][1], 0);
		}
		graphics.setClip(0, 0, 176, 220);
		int leftShift = arrowShift < 0 ? arrowShift : 0;
		int rightShift = arrowShift > 0 ? arrowShift : 0;
		if (browsedLevelGroup > unlockedLevels) {
			ImageEncoder.drawRGB(graphics, shadePixels, 0, 158, 9, panelY + ListMenuScreen.getTitleHeight(), 158,
					panelHeight - ListMenuScreen.getTitleHeight());
			Image lockImage = ResourceStore.getImage(41);
			graphics.drawImage(lockImage, 165 - lockImage.getWidth(), panelY + ListMenuScreen.getTitleHeight() + 2, 20);
		} else {
			// Won slots get the done icon, slots past the next playable one get a lock, and the
			// next playable slot gets neither; icons sit at x 36 plus 54 per slot.
			int slot = levelTracks[browsedLevelGroup].length;
			while (--slot >= 0) {
				if (levelProgress[browsedLevelGroup] > slot) {
					Image doneImage = ResourceStore.getImage(47);
					graphics.drawImage(doneImage, 36 + slot * 108 / 2, panelBottom - 8 - doneImage.getHeight(), 20);
					continue;
				}
				if (levelProgress[browsedLevelGroup] < slot) {
					Image lockImage = ResourceStore.getImage(41);
					graphics.drawImage(lockImage, 36 + slot * 108 / 2, panelBottom - 8 - lockImage.getHeight(), 20);
				}
			}
		}
		graphics.drawImage(ResourceStore.getImage(36), leftShift + 18, panelBottom - 16 - 6 - 3, 3);
		graphics.drawImage(ResourceStore.getImage(37), rightShift + 157, panelBottom - 16 - 6 - 3, 3);
		if (arrowShift < 0) {
			arrowShift++;
		} else if (arrowShift > 0) {
			arrowShift--;
		}
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			// Confirm is ignored for a locked group; other keys page, go back, or do nothing.
			if (key != 388 && key != 262 || browsedLevelGroup > unlockedLevels) {
				if (key == 263) {
					try {
						ResourceStore.store(852298, 3);
						ResourceStore.store(343, 1);
						ResourceStore.flush();
					} catch (Exception ex) {
					}
					shadePixels = null;
					levelSelectMenu = null;
					gradientPixels = null;
					levelLines = null;
					stageOffsets = null;
					buildMainMenu();
					homeMenu.setSelectedId(1);
					inputQueue.removeAllElements();
					AudioManager.play(10, false);
					setScreen(5);
					return;
				}
				if (key == 384) {
					// Wraps around, so left from group 0 goes to group 4.
					browsedLevelGroup = (levelTracks.length + browsedLevelGroup - 1) % levelTracks.length;
					updateLevelLines();
					arrowShift = -3;
				}
				if (key == 385) {
					browsedLevelGroup = ++browsedLevelGroup % levelTracks.length;
					updateLevelLines();
					arrowShift = 3;
				}
				continue;
			}
			levelGroup = browsedLevelGroup;
			// Resumes at the first slot not yet won, or restarts at slot 0 once all are won.
			if (levelProgress[levelGroup] < levelTracks[levelGroup].length) {
				pendingStage = levelTracks[levelGroup][levelProgress[levelGroup]];
			} else {
				pendingStage = levelTracks[levelGroup][0];
			}
			levelSelectMenu = null;
			shadePixels = null;
			gradientPixels = null;
			levelLines = null;
			stageOffsets = null;
			try {
				ResourceStore.store(852298, 3);
				ResourceStore.store(343, 1);
				ResourceStore.flush();
			} catch (Exception ex) {
			}
			AudioManager.play(9, false);
			buildTrackMenu();
			setScreen(11);
			return;
		}
	}

	/**
	 * Draws the character and stage tabs with their images, then dispatches the start, character
	 * and stage items or goes back.
	 */
	private void drawTrackMenu(Graphics graphics) {
		trackMenu.draw(graphics);
		int top;
		int panelY = top = ListMenuScreen.getRowY(3) + 3;
		int panelHeight = 198 - top;
		int titleHeight = ListMenuScreen.getTitleHeight();
		ListMenuScreen.fillShaded(graphics, 0, panelY + titleHeight, 176, panelHeight - titleHeight, true);
		graphics.setClip(0, 0, 176, 220);
		ListMenuScreen.drawHeader(graphics, 0, panelY, 87);
		ListMenuScreen.drawHeader(graphics, 89, panelY, 87);
		graphics.setClip(0, 0, 176, 220);
		ListMenuScreen.drawCenteredText(graphics, ResourceStore.getString(Racer.characterTable[currentCharacter][5]), 3, panelY, 82);
		ListMenuScreen.drawCenteredText(graphics, ResourceStore.getString(stageData[currentStage][4]), 91, panelY, 82);
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(5570560);
		graphics.fillRect(87, panelY, 2, panelHeight);
		graphics.drawImage(characterImage, 44 - characterImage.getWidth() / 2,
				panelY + titleHeight + (panelHeight - titleHeight) / 2 - characterImage.getHeight() / 2, 20);
		Image stageImage = ResourceStore.getImage(stageData[currentStage][1]);
		graphics.drawImage(stageImage, 132 - stageImage.getWidth() / 2,
				panelY + titleHeight + (panelHeight - titleHeight) / 2 - stageImage.getHeight() / 2, 20);
		// The stage whose name id is 422 carries an extra marker image.
		if (stageData[currentStage][4] == 422) {
			graphics.drawImage(ResourceStore.getImage(330), 92, panelY + 9 + 6 + 4, 20);
		}
		if (modeIndex == 1) {
			int slot = levelTracks[levelGroup].length;
			while (--slot >= 0) {
				if (currentStage == levelTracks[levelGroup][slot] && levelProgress[levelGroup] > slot) {
					graphics.drawImage(ResourceStore.getImage(47), 92, panelY + 9 + 6 + 4, 20);
				}
			}
		}
		ListMenuScreen.tick();
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			trackMenu.handleInput(key);
			if (key == 388 || key == 262) {
				switch (trackMenu.getSelectedId()) {
				// Frees menu art and starts race setup on a new thread under state 6.
				case 0:
					releaseCharacterInfo();
					ResourceStore.release(stageData[currentStage][1], 3);
					ResourceStore.release(330, 3);
					ListMenuScreen.releaseImages();
					AudioManager.stop();
					startTrack();
					trackMenu = null;
					tipTimer = System.currentTimeMillis();
					tipPage = 0;
					setScreen(6);
					new Thread(this).start();
					return;
				case 1: {
					characterMenu = new ListMenuScreen(ResourceStore.getString(395), 0);
					characterMenu.setLeftLabel(ResourceStore.getString(533));
					characterMenu.setRightLabel(ResourceStore.getString(530));
					previousCharacter = currentCharacter;
					System.arraycopy(Palette.defaultColors, 0, characterColors, 0, Palette.defaultColors.length);
					loadCharacterInfo();
					// The lock overlay is needed only while some character is still locked, which
					// counter 5 tracks up to 18.
					if (achievementCounters[5] < 18) {
						int shadeHeight = 189 - (ListMenuScreen.getRowY(0) + 3) - (6 + BitmapFont.whiteFont.height) - 2;
						shadePixels = new int[shadeHeight * 166];
						fillPixels(shadePixels, 166, shadeHeight, -1602945024, (byte) 92);
					}
					AudioManager.play(9, false);
					setScreen(12);
					return;
				}
				case 2: {
					stageMenu = new ListMenuScreen(ResourceStore.getString(394), 0);
					stageMenu.setLeftLabel(ResourceStore.getString(533));
					stageMenu.setRightLabel(ResourceStore.getString(530));
					try {
						ResourceStore.load(852298, 2);
						ResourceStore.flush();
					} catch (Exception ex) {
					}
					previousStage = currentStage;
					ListMenuScreen.startTimer();
					if (isStageLocked(currentStage)) {
						stageMenu.setLeftLabel(null);
					} else {
						stageMenu.setLeftLabel(ResourceStore.getString(533));
					}
					// Likewise, counter 6 reaches 7 once every stage is open.
					if (achievementCounters[6] < 7) {
						int width = ResourceStore.getImage(stageData[currentStage][5]).getWidth();
						int height = ResourceStore.getImage(stageData[currentStage][5]).getHeight();
						shadePixels = new int[width * height];
						fillPixels(shadePixels, width, height, -1602945024, (byte) 92);
					}
					AudioManager.play(9, false);
					setScreen(15);
					return;
				}
				default:
					break;
				}
			}
			if (key == 263) {
				AudioManager.play(10, false);
				releaseCharacterInfo();
				trackMenu = null;
				ResourceStore.release(852298 + currentStage, 3);
				if (modeIndex == 0) {
					buildMainMenu();
					homeMenu.setSelectedId(0);
					setScreen(5);
					return;
				}
				// In level mode, back returns to level select on the same group.
				buildLevelSelect(levelGroup);
				levelSelectMenu.setSelectedId(levelGroup);
				setScreen(22);
				return;
			}
		}
	}

	/**
	 * Shows the current character's stats, recolored sprite and a scrolling column of color
	 * swatches, and handles left/right to change character, up/down to change color, confirm and
	 * back.
	 */
	private void drawCharacterSelect(Graphics graphics) {
		characterMenu.draw(graphics);
		int top = ListMenuScreen.getRowY(0) + 3;
		ListMenuScreen.drawPanel(graphics, ResourceStore.getString(Racer.characterTable[currentCharacter][5]), null, 3, top, 170, 189 - top);
		int contentY;
		int textY = (contentY = top + 6 + BitmapFont.whiteFont.height + 4) + (189 - contentY) / 4
				- BitmapFont.whiteFont.height * 3 / 2 - 3;
		BitmapFont.whiteFont.drawString(rankText, 88, textY, graphics, 17);
		int typeY = textY + (BitmapFont.whiteFont.height + 3);
		BitmapFont.whiteFont.drawString(typeText, 88, typeY, graphics, 17);
		int speedY = typeY + (BitmapFont.whiteFont.height + 3);
		BitmapFont.whiteFont.drawString(speedText, 88, speedY, graphics, 17);
		int imageY = contentY + (189 - contentY) * 3 / 4 - 3;
		graphics.drawImage(characterImage, 88, imageY, 3);
		int imageWidth = characterImage.getWidth();
		int arrowWidth = ResourceStore.getImage(36).getWidth();
		int leftShift = arrowShift < 0 ? arrowShift : 0;
		int rightShift = arrowShift > 0 ? arrowShift : 0;
		if (arrowShift < 0) {
			arrowShift++;
		} else if (arrowShift > 0) {
			arrowShift--;
		}
		Image upImage = ResourceStore.getImage(38);
		Image downImage = ResourceStore.getImage(39);
		int swatchWidth;
		// Swatches are two thirds as tall as the arrow image is wide.
		int swatchHeight = ((swatchWidth = upImage.getWidth()) << 1) / 3;
		int swatchX = 168 - swatchWidth;
		int upY = top + 6 + BitmapFont.whiteFont.height + 4;
		upY += 3;
		int downY = 183 - downImage.getHeight();
		graphics.drawImage(upImage, swatchX, upY, 20);
		int listTop = upY + (upImage.getHeight() + 3);
		// Index of the middle row among those that fit. Rows are drawn from higher color indices
		// downward, so the row where this count reaches 0 shows the current color and gets the
		// outline.
		int selectedRow = (downY - listTop) / (swatchHeight + 2) / 2;
		graphics.setClip(swatchX, listTop, swatchWidth, downY - listTop);
		int swatchY = listTop + (downY - listTop) % (swatchHeight + 2) / 2;
		// With 8 color sets, current color 2 and 3 rows above the middle, drawing starts at color
		// 5 and the fourth swatch, color 2, is outlined.
		int colorIndex = (characterColors[currentCharacter] + selectedRow) % Palette.colorSets.length;
		while (swatchY + swatchHeight < downY) {
			graphics.setColor(ImageEncoder.shiftHsv(16711680, Palette.colorSets[colorIndex][0], Palette.colorSets[colorIndex][1],
					Palette.colorSets[colorIndex][2]));
			graphics.fillRect(swatchX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
			if (selectedRow == 0) {
				graphics.setColor(0);
				graphics.drawRect(swatchX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
				graphics.setColor(16777215);
				graphics.drawRect(swatchX, swatchY, swatchWidth - 2, swatchHeight - 2);
			}
			colorIndex = (colorIndex + Palette.colorSets.length - 1) % Palette.colorSets.length;
			swatchY += swatchHeight + 2;
			selectedRow--;
		}
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(downImage, swatchX, downY, 20);
		if (characterLocked[currentCharacter]) {
			int shadeY = top + 6 + BitmapFont.whiteFont.height;
			ImageEncoder.drawRGB(graphics, shadePixels, 0, 166, 5, shadeY, 166, 189 - shadeY - 2);
			Image lockImage = ResourceStore.getImage(41);
			graphics.drawImage(lockImage, 6, 187 - lockImage.getHeight(), 20);
		}
		graphics.drawImage(ResourceStore.getImage(36), (176 - imageWidth - arrowWidth) / 2 - 6 + leftShift, imageY, 3);
		graphics.drawImage(ResourceStore.getImage(37), (imageWidth + 176 + arrowWidth) / 2 + 6 + rightShift, imageY, 3);
		ListMenuScreen.tick();
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			// Confirm is ignored for a locked character.
			if (key != 388 && key != 262 || characterLocked[currentCharacter]) {
				if (key == 384) {
					// Steps backward past characters that isCharacterBlocked rejects for the
					// current mode and stage.
					while (isCharacterBlocked(currentCharacter = (currentCharacter + Racer.characterTable.length - 1) % Racer.characterTable.length)) {
					}
					if (characterLocked[currentCharacter]) {
						characterMenu.setLeftLabel(null);
					} else {
						characterMenu.setLeftLabel(ResourceStore.getString(533));
					}
					loadCharacterInfo();
					arrowShift = -3;
					AudioManager.play(9, false);
				}
				if (key == 385) {
					while (isCharacterBlocked(currentCharacter = (currentCharacter + 1) % Racer.characterTable.length)) {
					}
					if (characterLocked[currentCharacter]) {
						characterMenu.setLeftLabel(null);
					} else {
						characterMenu.setLeftLabel(ResourceStore.getString(533));
					}
					loadCharacterInfo();
					arrowShift = 3;
					AudioManager.play(10, false);
				}
				if (key == 386 && !characterLocked[currentCharacter]) {
					characterColors[currentCharacter] = (characterColors[currentCharacter] + 1) % Palette.colorSets.length;
					loadCharacterInfo();
					AudioManager.play(9, false);
				}
				if (key == 387 && !characterLocked[currentCharacter]) {
					characterColors[currentCharacter] = (characterColors[currentCharacter] - 1 + Palette.colorSets.length) % Palette.colorSets.length;
					loadCharacterInfo();
					AudioManager.play(10, false);
				}
				// Back discards color changes by copying the defaults again and restores the
				// character shown on entry.
				if (key == 263) {
					System.arraycopy(Palette.defaultColors, 0, characterColors, 0, Palette.defaultColors.length);
					currentCharacter = previousCharacter;
					loadCharacterInfo();
					characterStats = null;
					shadePixels = null;
					characterMenu = null;
					inputQueue.removeAllElements();
					AudioManager.play(10, false);
					setScreen(11);
					return;
				}
				continue;
			}
			shadePixels = null;
			characterStats = null;
			characterMenu = null;
			inputQueue.removeAllElements();
			AudioManager.play(9, false);
			if (modeIndex == 0) {
				savedCharacter = currentCharacter;
			} else {
				levelCharacters[levelGroup] = currentCharacter;
			}
			// Confirming commits all working colors as the new defaults.
			System.arraycopy(characterColors, 0, Palette.defaultColors, 0, Palette.defaultColors.length);
			setScreen(11);
			return;
		}
	}

	/**
	 * In level mode it caps the stats id by the group's difficulty: above 209 is blocked for 1,
	 * above 203 for 2, above 197 for 3. On the stage named by string 422 only characters 0–5 and
	 * 9–11 may race. Otherwise nothing is blocked.
	 */
	private static boolean isCharacterBlocked(int character) {
		if (modeIndex == 1) {
			int statsId = Racer.characterTable[character][0];
			switch (levelDifficulty[levelGroup]) {
			case 1:
				if (statsId > 209) {
					return true;
				}
				return false;
			case 2:
				if (statsId > 203) {
					return true;
				}
				return false;
			case 3:
				if (statsId > 197) {
					return true;
				}
				return false;
			default:
				break;
			}
		}
		if (stageData[currentStage][4] == 422) {
			switch (character) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
			case 11:
				return false;
			default:
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the current stage's preview and name, shaded and locked when unavailable, and handles
	 * left/right paging, confirm and back.
	 */
	private void drawStageSelect(Graphics graphics) {
		stageMenu.draw(graphics);
		int top = ListMenuScreen.getRowY(0) + 3;
		Image stageImage = ResourceStore.getImage(stageData[currentStage][1]);
		Image previewImage;
		int width = (previewImage = ResourceStore.getImage(stageData[currentStage][5])).getWidth();
		int bottom = top + previewImage.getHeight() + ListMenuScreen.getTitleHeight();
		int left = (176 - width) / 2;
		ListMenuScreen.drawPanel(graphics, ResourceStore.getString(stageData[currentStage][4]), null, left - 2, top, width + 4, bottom - top + 2);
		graphics.setClip(0, 0, 176, 220);
		int previewY = top + ListMenuScreen.getTitleHeight();
		graphics.drawImage(previewImage, left, previewY, 20);
		graphics.drawImage(stageImage, (176 - stageImage.getWidth()) / 2, bottom - 6 - stageImage.getHeight(), 20);
		if (stageData[currentStage][4] == 422) {
			graphics.drawImage(ResourceStore.getImage(330), left + 2,
					previewY + previewImage.getHeight() - 2 - ResourceStore.getImage(330).getHeight(), 20);
		}
		int leftShift = arrowShift < 0 ? arrowShift : 0;
		int rightShift = arrowShift > 0 ? arrowShift : 0;
		if (isStageLocked(currentStage)) {
			ImageEncoder.drawRGB(graphics, shadePixels, 0, previewImage.getWidth(), left, previewY, previewImage.getWidth(), previewImage.getHeight());
			Image lockImage = ResourceStore.getImage(41);
			graphics.drawImage(lockImage, left + width - 2 - lockImage.getWidth(),
					previewY + previewImage.getHeight() - 2 - lockImage.getHeight() - 2, 20);
		}
		if (modeIndex == 0 || levelTracks[levelGroup].length > 1) {
			graphics.drawImage(ResourceStore.getImage(36), left + width / 8 + leftShift, bottom - previewImage.getHeight() / 3, 3);
			graphics.drawImage(ResourceStore.getImage(37), left + width * 7 / 8 + rightShift, bottom - previewImage.getHeight() / 3, 3);
		}
		if (arrowShift < 0) {
			arrowShift++;
		} else if (arrowShift > 0) {
			arrowShift--;
		}
		if (modeIndex == 1) {
			int slot = levelTracks[levelGroup].length;
			while (--slot >= 0) {
				if (currentStage == levelTracks[levelGroup][slot] && levelProgress[levelGroup] > slot) {
					Image doneImage = ResourceStore.getImage(47);
					graphics.drawImage(doneImage, left + 2, previewY + previewImage.getHeight() - 2 - doneImage.getHeight(), 20);
				}
			}
		}
		ListMenuScreen.tick();
		int done = 0;
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			// Confirm on an open stage. If the saved character may not race there, it falls back
			// to character 9, or to 3 while 9 is locked.
			if ((key == 388 || key == 262) && !isStageLocked(currentStage)) {
				inputQueue.removeAllElements();
				if (isCharacterBlocked(savedCharacter)) {
					if (characterLocked[9]) {
						savedCharacter = 3;
						currentCharacter = 3;
					} else {
						savedCharacter = 9;
						currentCharacter = 9;
					}
				}
				loadCharacterInfo();
				done = 1;
			}
			if (key == 384) {
				// In level mode, paging skips stages outside the current group.
				do {
					currentStage = (currentStage + stageData.length - 1) % stageData.length;
				} while (modeIndex == 1 && isStageOutsideLevel(levelGroup, currentStage));
				if (isStageLocked(currentStage)) {
					stageMenu.setLeftLabel(null);
				} else {
					stageMenu.setLeftLabel(ResourceStore.getString(533));
				}
				ListMenuScreen.startTimer();
				arrowShift = -3;
				AudioManager.play(9, false);
			}
			if (key == 385) {
				do {
					currentStage = (currentStage + 1) % stageData.length;
				} while (modeIndex == 1 && isStageOutsideLevel(levelGroup, currentStage));
				if (isStageLocked(currentStage)) {
					stageMenu.setLeftLabel(null);
				} else {
					stageMenu.setLeftLabel(ResourceStore.getString(533));
				}
				ListMenuScreen.startTimer();
				arrowShift = 3;
				AudioManager.play(10, false);
			}
			if (key == 263) {
				currentStage = previousStage;
				inputQueue.removeAllElements();
				done = 1;
			}
		}
		// Confirm and back both reload the track menu's stage image and store the stage for the
		// active mode.
		if (done != 0) {
			try {
				ResourceStore.store(852298, 3);
				ResourceStore.load(stageData[currentStage][1], 2);
				ResourceStore.load(330, 2);
				ResourceStore.flush();
			} catch (Exception ex) {
			}
			if (modeIndex == 0) {
				savedStage = currentStage;
			} else {
				pendingStage = currentStage;
			}
			stageMenu = null;
			shadePixels = null;
			AudioManager.play(10, false);
			setScreen(11);
			return;
		}
	}

	/**
	 * True when the stage is not one of the group's slots.
	 */
	private static boolean isStageOutsideLevel(int group, int stage) {
		int slot = levelTracks[group].length;
		while (--slot >= 0) {
			if (levelTracks[group][slot] == stage) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Mode 0 reads stageLocked. In level mode a stage is open when its slot is at most
	 * levelProgress; for group 1 (stages 1, 2) with progress 0, stage 1 is open and stage 2
	 * locked.
	 */
	private static boolean isStageLocked(int stage) {
		if (modeIndex == 0) {
			return stageLocked[stage];
		}
		int slot = levelTracks[levelGroup].length;
		while (--slot >= 0) {
			if (stage == levelTracks[levelGroup][slot] && levelProgress[levelGroup] >= slot) {
				return false;
			}
		}
		return true;
	}

	private void releaseCharacterInfo() {
		characterStats = null;
		rankText = null;
		typeText = null;
		speedText = null;
		characterImage = null;
	}

	/**
	 * Builds the three text rows for the current character: a rank suffix for ranks 1 to 3, a type
	 * name for types 0 to 2, and speed as stats[0] >> 10 plus a unit string, so 10240 shows 10. It
	 * then loads the sprite, recolors it with the character's current color set and releases the
	 * resource.
	 */
	private void loadCharacterInfo() {
		characterStats = Racer.loadStats(Racer.characterTable[currentCharacter][0]);
		rankText = ResourceStore.getString(426);
		switch (characterStats[7]) {
		case 1:
		case 2:
		case 3:
			rankText = new StringBuffer().append(rankText).append(characterStats[7]).toString();
			break;
		default:
			break;
		}
		typeText = ResourceStore.getString(427);
		switch (characterStats[6]) {
		case 0:
			typeText = new StringBuffer().append(typeText).append(ResourceStore.getString(535)).toString();
			break;
		case 1:
			typeText = new StringBuffer().append(typeText).append(ResourceStore.getString(536)).toString();
			break;
		case 2:
			typeText = new StringBuffer().append(typeText).append(ResourceStore.getString(537)).toString();
			break;
		default:
			break;
		}
		speedText = ResourceStore.getString(428);
		speedText = new StringBuffer().append(speedText).append(characterStats[0] >> 10).toString();
		speedText = new StringBuffer().append(speedText).append(ResourceStore.getString(425)).toString();
		try {
			ResourceStore.flush();
			ResourceStore.load(Racer.characterTable[currentCharacter][6], 1);
			ResourceStore.flush();
			characterImage = Racer.loadImage(Racer.characterTable[currentCharacter][6], characterColors[currentCharacter]);
			ResourceStore.release(Racer.characterTable[currentCharacter][6], 3);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * "Yes" (id 0) quits the app; "no" or back returns to the main menu.
	 */
	private void drawExitMenu(Graphics graphics) {
		exitMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			exitMenu.handleInput(key);
			if (key == 388 || key == 262) {
				switch (exitMenu.getSelectedId()) {
				case 0:
					App.quit();
					return;
				case 1:
					exitMenu = null;
					AudioManager.play(9, false);
					setScreen(5);
					return;
				default:
					break;
				}
			}
			if (key == 263) {
				exitMenu = null;
				AudioManager.play(10, false);
				setScreen(5);
				return;
			}
		}
	}

	/**
	 * Back returns to the help list, whose menu object was kept.
	 */
	private void drawHelpText(Graphics graphics) {
		helpTextMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			helpTextMenu.handleInput(key);
			if (key == 263) {
				helpTextMenu = null;
				AudioManager.play(10, false);
				setScreen(7);
				return;
			}
		}
	}

	/**
	 * Hub for the online scores: lookups for the current stage, filtered search, the stored top
	 * list and the player profile.
	 */
	private void drawLeaderboardMenu(Graphics graphics) {
		leaderboardMenu.draw(graphics);
		ListMenuScreen.tick();
		AudioManager.play(14, true);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			leaderboardMenu.handleInput(key);
			if (key == 388 || key == 262) {
				switch (leaderboardMenu.getSelectedId()) {
				case 0: {
					if (leaderboard == null) {
						leaderboard = new AuthRecord(this);
					}
					// Asks for scores under the key "Track" plus the stage number and a wildcard,
					// then waits under action 0xA0000 (screen 10, item 0).
					leaderboard.requestScores(1, new StringBuffer().append("Track").append(currentStage + 1).append("/%").toString(), "%", 1, 50);
					showWaitScreen(false);
					leaderboardAction = 655360;
					setScreen(31);
					return;
				}
				case 1:
					buildFilterMenu();
					setScreen(34);
					return;
				case 2:
					waitScreen = null;
					if (listedScores != null) {
						listedScores = null;
					}
					// Lists the entries fetched at registration under stage 6's title, with no
					// network request.
					listedScores = topScores;
					buildScoresMenu(518, 6);
					System.gc();
					inputQueue.removeAllElements();
					leaderboardAction = 655362;
					setScreen(33);
					return;
				case 3:
					buildProfileMenu();
					setScreen(36);
					return;
				default:
					break;
				}
			}
			if (key == 263) {
				helpMenu = null;
				buildMainMenu();
				homeMenu.setSelectedId(3);
				inputQueue.removeAllElements();
				AudioManager.play(10, false);
				setScreen(5);
			}
		}
	}

	/**
	 * Confirm registers with the leaderboard and waits under action 0x50003; back cancels and
	 * returns to the main menu.
	 */
	private void drawRegisterMenu(Graphics graphics) {
		registerMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			registerMenu.handleInput(key);
			if (key != 388 && key != 262) {
				if (key == 263) {
					registerMenu = null;
					buildMainMenu();
					homeMenu.setSelectedId(3);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(5);
					return;
				}
				continue;
			}
			AudioManager.stop();
			if (leaderboard == null) {
				leaderboard = new AuthRecord(this);
			}
			leaderboard.register();
			pendingRequest = false;
			registerMenu = null;
			showWaitScreen(false);
			leaderboardAction = 327683;
			setScreen(31);
			return;
		}
	}

	/**
	 * Draws the caption and a back label; back cancels according to leaderboardAction. Once
	 * onLeaderboardResult has stored a result, success (1) advances the flow and failure (2 or 3)
	 * opens the network error screen.
	 */
	private void drawWaitScreen(Graphics graphics) {
		ListMenuScreen.drawBackground(graphics);
		BitmapFont.smallDarkFont.drawString(ResourceStore.getString(submitting ? 549 : 512).toUpperCase(),
				3 + (170 - BitmapFont.smallWhiteFont.stringWidth(ResourceStore.getString(submitting ? 549 : 512).toUpperCase())) >> 1, 165,
				graphics);
		int labelWidth = BitmapFont.smallWhiteFont.stringWidth(ResourceStore.getString(530));
		BitmapFont.smallWhiteFont.drawString(ResourceStore.getString(530), 176 - ListMenuScreen.buttonPadding - labelWidth,
				220 - ListMenuScreen.buttonPadding - BitmapFont.smallWhiteFont.height, graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			waitScreen.handleInput(key);
			if (key == 263) {
				switch (leaderboardAction) {
				case 327683:
					waitScreen = null;
					buildMainMenu();
					homeMenu.setSelectedId(3);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(5);
					break;
				case 655360:
					waitScreen = null;
					buildLeaderboardMenu();
					leaderboardMenu.setSelectedId(0);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(10);
					break;
				case 1572864:
				case 2031616:
					waitScreen = null;
					buildAfterRaceMenu();
					afterRaceMenu.setSelectedId(0);
					inputQueue.removeAllElements();
					setScreen(24);
					break;
				case 2228224:
					waitScreen = null;
					buildFilterMenu();
					inputQueue.removeAllElements();
					setScreen(34);
					break;
				default:
					break;
				}
				leaderboardAction = -1;
			}
		}
		if (leaderboardResult != -1) {
			switch (leaderboardResult) {
			case 1:
				switch (leaderboardAction) {
				// Registration takes two successes: the first sends a request for the top 10 of
				// key "Track7" and sets pendingRequest, and the second stores those entries and
				// opens the leaderboard menu.
				case 327683:
					if (pendingRequest) {
						if (topScores == null) {
							topScores = leaderboard.getEntries();
						}
						waitScreen = null;
						pendingRequest = false;
						inputQueue.removeAllElements();
						buildLeaderboardMenu();
						setScreen(10);
						break;
					}
					if (!leaderboard.isBusy()) {
						leaderboard.requestScores(1, "Track7/%", "%", 1, 10);
						pendingRequest = true;
						if (topScores != null) {
							topScores = null;
						}
					}
					break;
				case 655360:
				case 2228224:
					if (listedScores != null) {
						listedScores = null;
						System.gc();
					}
					if (leaderboard != null) {
						listedScores = leaderboard.getEntries();
					}
					waitScreen = null;
					inputQueue.removeAllElements();
					// A friends search from the filter with no entries shows a notice instead of an
					// empty list.
					if ((leaderboardAction >> 16 & 0xffff) != 10 && 2 == ((Integer) scoreTypes.elementAt(sortSelection >> 16)).intValue() && listedScores.length == 0) {
						noFriendsMenu = new ListMenuScreen(ResourceStore.getString(508), 1);
						noFriendsMenu.addTextLine(ResourceStore.getString(564));
						noFriendsMenu.setLeftLabel(ResourceStore.getString(529));
						setScreen(39);
						break;
					}
					// A request started from screen 10 lists the current stage; one from the
					// filter lists the stage byte of sortSelection.
					buildScoresMenu((leaderboardAction >> 16 & 0xffff) == 10 ? 517 : 377,
							(leaderboardAction >> 16 & 0xffff) == 10 ? currentStage : sortSelection >> 8 & 0xff);
					setScreen(33);
					break;
				case 1572864: {
					waitScreen = null;
					submittedMenu = new ListMenuScreen(ResourceStore.getString(560), 4);
					submittedMenu.addTextLine(ResourceStore.getString(561));
					submittedMenu.setLeftLabel(ResourceStore.getString(558));
					inputQueue.removeAllElements();
					AudioManager.play(14, true);
					setScreen(38);
					break;
				}
				// The preliminary step succeeded, so the score is sent now and the wait continues
				// as 0x180000.
				case 2031616: {
					leaderboard.submitScore(Palette.raceTime,
							new StringBuffer().append("Track").append(currentStage + 1).append("/")
									.append(ResourceStore.getString(Racer.characterTable[currentCharacter][5]))
									.append(Racer.classify(currentCharacter)).toString(), "param");
					leaderboardAction = 1572864;
					break;
				}
				default:
					break;
				}
				break;
			case 2:
			case 3:
				switch (leaderboardAction) {
				case 327683:
				case 655360:
				case 1572864:
				case 2031616:
				case 2228224: {
					waitScreen = null;
					inputQueue.removeAllElements();
					networkErrorMenu = new ListMenuScreen(ResourceStore.getString(511), 4);
					networkErrorMenu.addTextLine(ResourceStore.getString(510));
					networkErrorMenu.setLeftLabel(ResourceStore.getString(529));
					networkErrorMenu.setSelectedId(1);
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(32);
					AudioManager.play(14, true);
					break;
				}
				default:
					break;
				}
				break;
			default:
				break;
			}
			leaderboardResult = -1;
		}
	}

	/**
	 * Confirm returns to the screen that started the failed request and drops the leaderboard
	 * object.
	 */
	private void drawNetworkError(Graphics graphics) {
		networkErrorMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			networkErrorMenu.handleInput(key);
			if (key == 262) {
				switch (leaderboardAction) {
				case 327683:
					networkErrorMenu = null;
					buildMainMenu();
					homeMenu.setSelectedId(3);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(5);
					break;
				case 655360:
				case 655361:
					networkErrorMenu = null;
					buildLeaderboardMenu();
					// The low 16 bits restore the menu item that started the request.
					leaderboardMenu.setSelectedId(leaderboardAction & 0xffff);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(10);
					break;
				case 1572864:
				case 2031616:
					networkErrorMenu = null;
					buildAfterRaceMenu();
					afterRaceMenu.setSelectedId(0);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(24);
					break;
				case 2228224:
					networkErrorMenu = null;
					buildLeaderboardMenu();
					leaderboardMenu.setSelectedId(1);
					inputQueue.removeAllElements();
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(10);
					break;
				default:
					break;
				}
				leaderboardAction = -1;
			}
		}
	}

	/**
	 * Lists nine rows of rank, name and time from listedScores, with a scrollbar when there are
	 * more, and scrolls with up and down.
	 */
	private void drawScores(Graphics graphics) {
		scoresMenu.draw(graphics);
		scoresMenu.drawTitleBar(graphics);
		ListMenuScreen.tick();
		int top;
		int panelY = top = ListMenuScreen.getRowY(0) + 3;
		// 1.5 font heights rounded down to an even number; a 9 pixel font gives 12.
		int rowHeight = BitmapFont.whiteFont.height * 3 / 2 & 0xfffe;
		int titleHeight;
		int panelHeight = (titleHeight = ListMenuScreen.getTitleHeight()) + 1 + rowHeight * 9;
		ListMenuScreen.drawPanel(graphics, ResourceStore.getString(stageData[scoresStage][4]), null, 6, panelY, 164, panelHeight);
		graphics.setClip(0, 0, 176, 220);
		int listY = top + titleHeight;
		int listHeight = panelHeight - (titleHeight + 1);
		int scrollbar = 0;
		// Scroll range in pixels: 15 entries with 12 pixel rows allow 72.
		int maxScroll = listedScores.length > 9 ? rowHeight * (listedScores.length - 9) : 0;
		if (listedScores.length > 9) {
			scrollbar = 1;
			graphics.setColor(5570560);
			graphics.drawRect(164, listY, 6, listHeight);
			graphics.setColor(16777215);
			graphics.fillRect(165, listY + 1, 4, listHeight - 1);
			graphics.setColor(5570560);
			// The 32 pixel thumb moves over listHeight minus 35 in proportion to scrollOffset /
			// maxScroll.
			graphics.fillRect(166, listY + 2 + (listHeight - 32 - 3) * scrollOffset / maxScroll, 2, 32);
		}
		graphics.drawLine(BitmapFont.whiteFont.charWidth * 3 + 3 + 2, listY, BitmapFont.whiteFont.charWidth * 3 + 3 + 2,
				listY + rowHeight * 9 - 1);
		graphics.drawLine(158 - BitmapFont.whiteFont.stringWidth(blankScore), listY,
				158 - BitmapFont.whiteFont.stringWidth(blankScore), listY + rowHeight * 9 - 1);
		int nameWidth = 176 - (24 + BitmapFont.whiteFont.charWidth * 3 + BitmapFont.whiteFont.stringWidth(blankScore));
		int ellipsisWidth = BitmapFont.whiteFont.stringWidth("...");
		int firstRow = this.scrollOffset / rowHeight;
		int textY = listY + (1 + (rowHeight - BitmapFont.whiteFont.height >> 1));
		for (int row = firstRow; row < firstRow + 9; row++) {
			if (listedScores != null && row < listedScores.length) {
				BitmapFont.whiteFont.drawString(new StringBuffer().append("").append(listedScores[row].rank).append(".").toString(), 9,
						textY, graphics);
				String name = listedScores[row].name.trim();
				// Drops one character at a time until the name plus an ellipsis and 2 pixels fits.
				if (BitmapFont.whiteFont.stringWidth(name) > nameWidth) {
					int cut;
					for (cut = name.length() - 1; BitmapFont.whiteFont.stringWidth(name.substring(0, cut)) >= nameWidth
							- (ellipsisWidth + 2); cut--) {
					}
					name = new StringBuffer().append(name.substring(0, cut)).append("...").toString();
				}
				BitmapFont.whiteFont.drawString(new StringBuffer().append("").append(name).toString(),
						BitmapFont.whiteFont.charWidth * 3 + 6 + 2, textY, graphics);
				String score = Palette.formatTime(listedScores[row].score).toString();
				BitmapFont.whiteFont.drawString(score, 167 - BitmapFont.whiteFont.stringWidth(score) - (scrollbar != 0 ? 6 : 0), textY,
						graphics);
			}
			if (row != firstRow + 9 - 1) {
				graphics.drawLine(6, textY + BitmapFont.whiteFont.height, 170 - (scrollbar != 0 ? 6 : 1),
						textY + BitmapFont.whiteFont.height);
			}
			textY += rowHeight;
		}
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			scoresMenu.handleInput(key);
			if (key == 263) {
				switch (leaderboardAction) {
				case 655360:
				case 655362:
					scoresMenu = null;
					buildLeaderboardMenu();
					// & 0xff keeps the menu item: 0 for 655360, 2 for 655362.
					leaderboardMenu.setSelectedId(leaderboardAction & 0xff);
					inputQueue.removeAllElements();
					setScreen(10);
					return;
				case 2228224:
					scoresMenu = null;
					buildFilterMenu();
					inputQueue.removeAllElements();
					setScreen(34);
					return;
				default:
					leaderboardAction = -1;
					break;
				}
			}
			// 386 is a press and 1154 (0x400 | 130) a repeat of the up navigation key; 387 and
			// 1155 are the same for down.
			if (key == 386 || key == 1154) {
				if (this.scrollOffset > 0) {
					this.scrollOffset -= rowHeight;
				}
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
			}
			if (key != 387 && key != 1155) {
				continue;
			}
			if (this.scrollOffset < maxScroll) {
				this.scrollOffset += rowHeight;
			}
			if (this.scrollOffset > maxScroll) {
				this.scrollOffset = maxScroll;
			}
		}
	}

	/**
	 * Confirm stores the three choices in sortSelection and sends the matching request, general or
	 * friends; back returns to the leaderboard menu on item 1.
	 */
	private void drawFilterMenu(Graphics graphics) {
		filterMenu.draw(graphics);
		ListMenuScreen.tick();
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			filterMenu.handleInput(key);
			if (key == 262) {
				sortSelection = sortSelection & ~0xff | filterMenu.getChoice(0);
				sortSelection = sortSelection & ~0xff00 | filterMenu.getChoice(1) << 8;
				sortSelection = sortSelection & ~0xff0000 | filterMenu.getChoice(2) << 16;
				if (leaderboard == null) {
					leaderboard = new AuthRecord(this);
				}
				int scoreType = (Integer) scoreTypes.elementAt(sortSelection >> 16);
				// "%" when the first sort choice is selected, otherwise that label's text followed
				// by "%".
				String filter = (sortSelection & 0xff) == 0 ? "%"
						: new StringBuffer().append(ResourceStore.getString(sortLabelKeys[sortSelection & 0xff])).append("%").toString();
				switch (scoreType) {
				case 0: {
					leaderboard.requestScores(1, new StringBuffer().append("Track").append((sortSelection >> 8 & 0xff) + 1).append("/")
							.append(filter).toString(), "%", 0, 50);
					break;
				}
				case 2: {
					leaderboard.requestFriendScores(new StringBuffer().append("Track").append((sortSelection >> 8 & 0xff) + 1).append("/")
							.append(filter).toString(), "");
					break;
				}
				default:
					break;
				}
				filterMenu = null;
				showWaitScreen(false);
				inputQueue.removeAllElements();
				leaderboardAction = 2228224;
				setScreen(31);
				return;
			}
			if (key == 263) {
				filterMenu = null;
				buildLeaderboardMenu();
				leaderboardMenu.setSelectedId(1);
				inputQueue.removeAllElements();
				setScreen(10);
				return;
			}
		}
	}

	private void drawNameEntry(Graphics graphics) {
		nameEntryMenu.draw(graphics);
		updateCursor();
		int y = ListMenuScreen.getRowY(0) + 3;
		Vector wrappedLines = new Vector();
		ListMenuScreen.wrapText(ResourceStore.getString(523).toUpperCase(), wrappedLines, 164, BitmapFont.smallWhiteFont);
		int line = -1;
		while (true) {
			line++;
			if (line >= wrappedLines.size()) {
				break;
			}
			BitmapFont.smallDarkFont.drawString((String) wrappedLines.elementAt(line),
					176 - BitmapFont.smallDarkFont.stringWidth((String) wrappedLines.elementAt(line)) >> 1, y, graphics);
			y += 10;
		}
		int boxHeight = (BitmapFont.whiteFont.height << 1) + 24 + BitmapFont.whiteFont.height;
		ListMenuScreen.fillShaded(graphics, 6, y, 164, boxHeight, true);
		graphics.setColor(5570560);
		graphics.setClip(0, 0, 176, 220);
		graphics.drawRect(6, y, 164, boxHeight);
		graphics.drawRect(7, y + 1, 162, boxHeight - 2);
		int cellWidth = BitmapFont.whiteFont.height + 3;
		// Centres ten cells and their nine 3 pixel gaps (cellWidth * 10 + 27) inside the 170 pixel
		// area that starts at x 3.
		int startX = 3 + (170 - (cellWidth * 10 + 27)) >> 1;
		y += 6;
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			handleNameKey(key);
			// Submitting needs more than three characters after trimming, and 261 or 262.
			if (key != 262 && key != 261 || new String(nameChars).trim().length() <= 3) {
				if (key == 263) {
					nameEntryMenu = null;
					buildAfterRaceMenu();
					afterRaceMenu.setSelectedId(0);
					inputQueue.removeAllElements();
					setScreen(24);
					return;
				}
				continue;
			}
			leaderboard.setPlayerName(new String(nameChars));
			// A result of 0 waits directly for the submission (0x180000); any other result waits
			// as 0x1F0000, whose success sends the score again.
			int result = leaderboard.submitScore(Palette.raceTime,
					new StringBuffer().append("Track").append(currentStage + 1).append("/")
							.append(ResourceStore.getString(Racer.characterTable[currentCharacter][5]))
							.append(Racer.classify(currentCharacter)).toString(), "param");
			nameEntryMenu = null;
			showWaitScreen(true);
			inputQueue.removeAllElements();
			setScreen(31);
			AudioManager.stop();
			if (result == 0) {
				leaderboardAction = 1572864;
				return;
			}
			leaderboardAction = 2031616;
			return;
		}
		if (new String(nameChars).trim().length() > 3) {
			nameEntryMenu.setLeftLabel(ResourceStore.getString(532));
		} else {
			nameEntryMenu.setLeftLabel("");
		}
		String prompt = ResourceStore.getString(525).toUpperCase();
		BitmapFont.smallWhiteFont.drawString(prompt, 176 - BitmapFont.smallWhiteFont.stringWidth(prompt) >> 1, y, graphics);
		drawNameChars(graphics, y + (BitmapFont.smallWhiteFont.height + 6), startX, cellWidth, 3);
	}

	/**
	 * Any confirm returns to the leaderboard menu on the profile item and drops the leaderboard
	 * object.
	 */
	private void drawRegistered(Graphics graphics) {
		registeredMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			registeredMenu.handleInput(key);
			if (key != 261 && key != 262) {
				continue;
			}
			registeredMenu = null;
			buildLeaderboardMenu();
			leaderboardMenu.setSelectedId(3);
			inputQueue.removeAllElements();
			if (leaderboard != null) {
				leaderboard.cancel();
				leaderboard = null;
			}
			setScreen(10);
			return;
		}
	}

	/**
	 * Name editor for the profile. Confirming with more than three characters stores the name and
	 * shows the name and player code.
	 */
	private void drawProfile(Graphics graphics) {
		profileMenu.draw(graphics);
		profileMenu.drawTitleBar(graphics);
		if (leaderboard == null) {
			leaderboard = new AuthRecord(this);
		}
		updateCursor();
		int cellWidth = BitmapFont.whiteFont.height + 3;
		int startX = 3 + (170 - (cellWidth * 10 + 27)) >> 1;
		int top = ListMenuScreen.getRowY(0) + 3;
		int panelHeight = ResourceStore.getImage(33).getHeight() + (BitmapFont.whiteFont.height << 2) + 12;
		int panelY = top + (195 - top - panelHeight) / 2;
		ListMenuScreen.drawPanel(graphics, ResourceStore.getString(524), null, 6, panelY, 164, panelHeight);
		graphics.setClip(0, 0, 176, 220);
		int nameY = panelY + (ResourceStore.getImage(33).getHeight() + 6);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			handleNameKey(key);
			profileMenu.handleInput(key);
			if (key != 261 && key != 262 || new String(nameChars).trim().length() <= 3) {
				if (key == 263) {
					profileMenu = null;
					buildLeaderboardMenu();
					leaderboardMenu.setSelectedId(3);
					if (leaderboard != null) {
						leaderboard.cancel();
						leaderboard = null;
					}
					setScreen(10);
					return;
				}
				continue;
			}
			leaderboard.setPlayerName(new String(nameChars));
			profileMenu = null;
			registeredMenu = new ListMenuScreen(ResourceStore.getString(516), 1);
			registeredMenu.addTextLine(ResourceStore.getString(519));
			registeredMenu.addTextLine("");
			registeredMenu.addTextLine(new StringBuffer().append(ResourceStore.getString(524)).append(":").toString());
			registeredMenu.addTextLine(leaderboard.getPlayerName());
			registeredMenu.addTextLine("");
			registeredMenu.addTextLine(ResourceStore.getString(520));
			registeredMenu.addTextLine(leaderboard.getPlayerCode());
			registeredMenu.setLeftLabel(ResourceStore.getString(529));
			setScreen(37);
			return;
		}
		if (new String(nameChars).trim().length() > 3) {
			profileMenu.setLeftLabel(ResourceStore.getString(529));
		} else {
			profileMenu.setLeftLabel("");
		}
		drawNameChars(graphics, nameY, startX, cellWidth, 3);
	}

	/**
	 * Draws each character centred in its cell with an underline; the cursor cell gets a thick
	 * blinking bar instead, and the first four cells are underlined in a different red.
	 */
	private void drawNameChars(Graphics graphics, int y, int startX, int cellWidth, int gap) {
		int lineY = y + BitmapFont.whiteFont.height + 2;
		int index = -1;
		while (true) {
			index++;
			if (index >= nameChars.length) {
				break;
			}
			int cellX = startX + index * (cellWidth + 3);
			BitmapFont.whiteFont.drawString(new StringBuffer().append("").append(nameChars[index]).toString(),
					cellX + (cellWidth - BitmapFont.whiteFont.stringWidth(new StringBuffer().append("").append(nameChars[index]).toString()) >> 1),
					y, graphics);
			if (index == cursorPos) {
				if (cursorVisible) {
					graphics.setColor(5570560);
					graphics.fillRect(cellX, lineY - 1, cellWidth, 3);
				}
				continue;
			}
			graphics.setColor(index > 3 ? 5570560 : 16711680);
			graphics.drawLine(cellX, lineY, cellX + cellWidth, lineY);
		}
		String hint = ResourceStore.getString(562);
		BitmapFont.whiteFont.drawString(hint, 176 - BitmapFont.whiteFont.stringWidth(hint) >> 1, lineY + 6, graphics);
	}

	/** Blinks the cursor and moves on after a key has been idle for two seconds */
	private void updateCursor() {
		// The blink flips every 500 ms. A pending letter left for over two seconds is committed by
		// moving the cursor on, at most to cell 9, and cursorMoved stops a second advance.
		long currentTimeMillis;
		if ((currentTimeMillis = System.currentTimeMillis()) - previousTimestamp > 500L) {
			cursorVisible = !cursorVisible;
			previousTimestamp = System.currentTimeMillis();
		}
		if (keyIndex != -1 && currentTimeMillis - keyTime > 2000L && !cursorMoved) {
			keyIndex = -1;
			if (cursorPos < nameChars.length - 1) {
				cursorPos++;
			}
			cursorMoved = true;
		}
	}

	/** Multi-tap text entry on the number keys */
	private void handleNameKey(int key) {
		// Digit press codes 266 to 275 come from KEY_MAP values 10 to 19 with the press bit, so
		// digit runs from 0 to 9.
		int digit = key - 256 - 10;
		if (key >= 266 && key <= 275) {
			keyTime = System.currentTimeMillis();
			// A different key, or any key after the cursor has moved on, ends the current letter.
			// The cursor advances unless it already moved, and the new key starts from its first
			// character.
			if ((this.lastKey != -1 || cursorMoved) && (key != this.lastKey || cursorMoved)) {
				if (!cursorMoved && ++cursorPos > nameChars.length - 1) {
					cursorPos = nameChars.length - 1;
				} else {
					cursorMoved = false;
				}
				keyIndex = -1;
			}
			// Tapping the 2 key twice quickly gives 'A' then 'B'; a fifth tap wraps back to 'A'.
			keyIndex = ++keyIndex % keypadLetters[digit].length();
			nameChars[cursorPos] = keypadLetters[digit].charAt(keyIndex);
			this.lastKey = key;
		}
		// Delete: on a blank cell it steps back and blanks that cell; otherwise it blanks the
		// current cell if the next one is blank or it is the last cell. The next digit then writes
		// in place.
		if (key == 264 || key == 257) {
			if (cursorPos <= nameChars.length - 1 && nameChars[cursorPos] == ' ') {
				if (cursorPos > 0) {
					cursorPos--;
				}
				nameChars[cursorPos] = ' ';
				keyIndex = -1;
			} else if (cursorPos < nameChars.length - 1 && nameChars[cursorPos + 1] == ' ') {
				nameChars[cursorPos] = ' ';
				keyIndex = -1;
			} else if (cursorPos == nameChars.length - 1) {
				nameChars[cursorPos] = ' ';
				keyIndex = -1;
			}
			cursorMoved = true;
		}
	}

	/**
	 * After a successful submission the after-race menu returns with submit disabled.
	 */
	private void drawSubmitted(Graphics graphics) {
		submittedMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			submittedMenu.handleInput(key);
			if (key == 262) {
				submittedMenu = null;
				inputQueue.removeAllElements();
				buildAfterRaceMenu();
				afterRaceMenu.disableItem(0, false);
				afterRaceMenu.setSelectedId(1);
				setScreen(24);
				return;
			}
		}
	}

	/**
	 * Confirm returns to the leaderboard menu on the search item.
	 */
	private void drawNoFriends(Graphics graphics) {
		noFriendsMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			noFriendsMenu.handleInput(key);
			if (key == 262) {
				noFriendsMenu = null;
				inputQueue.removeAllElements();
				buildLeaderboardMenu();
				leaderboardMenu.setSelectedId(1);
				setScreen(10);
			}
		}
	}

	/**
	 * Confirm reloads the strings for the chosen language on a new thread under state 27; back is
	 * honoured only when opened from options.
	 */
	private void drawLanguageMenu(Graphics graphics) {
		languageMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			languageMenu.handleInput(key);
			if (key != 388 && key != 262) {
				if (languageReturnScreen == 20 && key == 263) {
					languageMenu = null;
					inputQueue.removeAllElements();
					buildOptionsMenu(5);
					setScreen(languageReturnScreen);
				}
				continue;
			}
			selectedLanguage = languageMenu.getSelectedId();
			prepareLoadingScreen(true, true);
			progressTotal = 10;
			setScreen(27);
			new Thread(this).start();
		}
	}

	/**
	 * 263 turns sound off and 262 turns it on; the choice is saved before the skippable second
	 * splash starts.
	 */
	private void drawSoundPrompt(Graphics graphics) {
		soundMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			soundMenu.handleInput(key);
			if (key != 263 && key != 262) {
				continue;
			}
			if (key == 263) {
				AudioManager.disableSound();
			} else {
				AudioManager.enableSound();
			}
			saveProgress();
			soundMenu = null;
			startSplash(21, 0, 0, true);
			setScreen(42);
		}
	}

	/**
	 * Runs the splash as a sequence of timed phases measured from previousTimestamp: fade in,
	 * hold, fade to black, then hand over to screen 43.
	 */
	private void drawSplash(Graphics graphics) {
		switch (splashPhase) {
		case -1:
			previousTimestamp = System.currentTimeMillis();
			splashPhase++;
			return;
		case 0:
		case 2:
			if (System.currentTimeMillis() - previousTimestamp < 1500L) {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, 0, 176, 220);
				if (splashImage != null) {
					graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 220 - splashImage.getHeight() >> 1, 0);
					int color = splashPhase == 0 ? fadeColor : 0;
					int elapsed = (int) (System.currentTimeMillis() - previousTimestamp);
					int pixel = -1;
					while (true) {
						pixel++;
						if (pixel >= bgScanlines.length) {
							break;
						}
						if (splashPhase == 0) {
							// Phase 0 overlays fadeColor with alpha falling from 255 to 0 over
							// 1500 ms (127 at 750 ms); phase 2 overlays black with alpha rising.
							bgScanlines[pixel] = 255 * (1500 - elapsed) / 1500 << 24 | color;
							continue;
						}
						bgScanlines[pixel] = elapsed * 255 / 1500 << 24 | color;
					}
					ImageEncoder.drawRGB(graphics, bgScanlines, 0, 176, 0, 0, 176, 220);
					return;
				}
				break;
			}
			if (splashPhase == 2) {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
			}
			inputQueue.removeAllElements();
			splashPhase++;
			previousTimestamp = System.currentTimeMillis();
			return;
		case 1:
			// A non-skippable splash holds for three seconds.
			if (!canSkip && System.currentTimeMillis() - previousTimestamp >= 3000L) {
				splashPhase++;
				previousTimestamp = System.currentTimeMillis();
				return;
			}
			if (splashImage != null) {
				graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 220 - splashImage.getHeight() >> 1, 0);
				if (canSkip) {
					// The skip prompt shows for the first 750 ms of every 1500 ms cycle.
					if (System.currentTimeMillis() - previousTimestamp < 750L) {
						Vector wrappedLines = new Vector();
						ListMenuScreen.wrapText(ResourceStore.getString(550), wrappedLines, 170, BitmapFont.smallWhiteFont);
						int textY = 201 - (wrappedLines.size() - 1) * BitmapFont.smallWhiteFont.height;
						for (int line = 0; line < wrappedLines.size(); line++) {
							BitmapFont.smallWhiteFont.drawString((String) wrappedLines.elementAt(line),
									176 - BitmapFont.smallWhiteFont.stringWidth((String) wrappedLines.elementAt(line)) >> 1, textY, graphics);
							textY += BitmapFont.smallWhiteFont.height + 3;
						}
					} else if (System.currentTimeMillis() - previousTimestamp > 1500L) {
						previousTimestamp = System.currentTimeMillis();
					}
					while (inputQueue.size() > 0) {
						int key = (Integer) inputQueue.firstElement();
						inputQueue.removeElementAt(0);
						// Any press (0x100 bit) ends the hold.
						if ((key & 0x100) > 0) {
							splashPhase++;
							previousTimestamp = System.currentTimeMillis();
						}
					}
				}
			}
			break;
		case 3:
			setScreen(43);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the splash to phase -1 so its first frame starts the clock.
	 */
	private void startSplash(int imageId, int background, int fade, boolean canSkip) {
		splashImageId = imageId;
		backgroundColor = background;
		this.canSkip = canSkip;
		fadeColor = fade;
		previousTimestamp = -1L;
		splashPhase = -1;
		splashImage = ResourceStore.getImage(imageId);
	}

	/**
	 * Confirm keys hand trialUrl to the platform, which ends the app; back returns to the main
	 * menu on the trial item.
	 */
	private void drawTrialMenu(Graphics graphics) {
		trialMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			trialMenu.handleInput(key);
			if (key == 261 || key == 262 || key == 271) {
				inputQueue.removeAllElements();
				openUrl(trialUrl);
			}
			if (key == 263) {
				trialMenu = null;
				buildMainMenu();
				AudioManager.play(14, true);
				homeMenu.setSelectedId(7);
				inputQueue.removeAllElements();
				setScreen(5);
				return;
			}
		}
	}

	/**
	 * Item 0 builds the records list, one block per stage; item 1 builds the achievement list.
	 * Back returns to the main menu.
	 */
	private void drawExtrasMenu(Graphics graphics) {
		extrasMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			extrasMenu.handleInput(key);
			if (key == 388 || key == 262) {
				switch (extrasMenu.getSelectedId()) {
				case 0: {
					recordsMenu = new ListMenuScreen(ResourceStore.getString(377), 2);
					recordsMenu.setRightLabel(ResourceStore.getString(530));
					for (int stage = 0; stage < bestTimes.length; stage++) {
						int[] record = bestTimes[stage];
						recordsMenu.newRow();
						recordsMenu.addSpacing(6);
						recordsMenu.addLabel(ResourceStore.getString(stageData[stage][4]), 0, BitmapFont.whiteFont);
						recordsMenu.addSpacing(BitmapFont.whiteFont.height + 3);
						// A negative time means no record: a fixed label and the blank score are
						// shown.
						if (record[0] < 0) {
							recordsMenu.addLabel(ResourceStore.getString(375), 0, BitmapFont.whiteFont);
							recordsMenu.addSpacing(BitmapFont.whiteFont.height + 3);
							recordsMenu.addLabel(blankScore, 100, BitmapFont.whiteFont);
						} else {
							int[] stats = Racer.loadStats(Racer.characterTable[record[1]][0]);
							String rank = ResourceStore.getString(426);
							switch (stats[7]) {
							case 1:
							case 2:
							case 3:
								rank = new StringBuffer().append(rank).append(stats[7]).toString();
								break;
							default:
								break;
							}
							recordsMenu.addLabel(new StringBuffer().append(ResourceStore.getString(Racer.characterTable[record[1]][5]))
									.append(" ").append(rank).toString(), 0, BitmapFont.whiteFont);
							recordsMenu.addSpacing(BitmapFont.whiteFont.height + 3);
							recordsMenu.addLabel(Palette.formatTime(record[0]).toString(), 90, BitmapFont.whiteFont);
						}
						recordsMenu.addSpacing(BitmapFont.whiteFont.height + 6);
					}
					AudioManager.play(9, false);
					setScreen(17);
					return;
				}
				case 1: {
					(achievementDialog = new ListMenuScreen(ResourceStore.getString(539), 2)).setRightLabel(ResourceStore.getString(530));
					try {
						ResourceStore.flush();
						ResourceStore.load(196934, 2);
						ResourceStore.flush();
					} catch (Exception ex) {
					}
					// Each row shows its medal image when its counter reaches the listed
					// threshold, otherwise the blank icon 329.
					addAchievementRow(achievementCounters[0] >= 1 ? ResourceStore.getImage(327) : ResourceStore.getImage(329), ResourceStore.getString(490));
					addAchievementRow(achievementCounters[0] >= 3 ? ResourceStore.getImage(328) : ResourceStore.getImage(329), ResourceStore.getString(491));
					addAchievementRow(achievementCounters[0] >= 6 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(492));
					addAchievementRow(achievementCounters[1] >= 1 ? ResourceStore.getImage(327) : ResourceStore.getImage(329), ResourceStore.getString(493));
					addAchievementRow(achievementCounters[1] >= 5 ? ResourceStore.getImage(328) : ResourceStore.getImage(329), ResourceStore.getString(494));
					addAchievementRow(achievementCounters[1] >= 10 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(495));
					addAchievementRow(achievementCounters[2] / 60300 >= 500 ? ResourceStore.getImage(327) : ResourceStore.getImage(329), ResourceStore.getString(496));
					addAchievementRow(achievementCounters[2] / 60300 >= 1000 ? ResourceStore.getImage(328) : ResourceStore.getImage(329), ResourceStore.getString(497));
					addAchievementRow(achievementCounters[2] / 60300 >= 3000 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(498));
					addAchievementRow(achievementCounters[3] >= 301500 ? ResourceStore.getImage(327) : ResourceStore.getImage(329), ResourceStore.getString(499));
					addAchievementRow(achievementCounters[3] >= 1507500 ? ResourceStore.getImage(328) : ResourceStore.getImage(329), ResourceStore.getString(500));
					addAchievementRow(achievementCounters[3] >= 3015000 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(501));
					addAchievementRow(achievementCounters[4] >= 50 ? ResourceStore.getImage(327) : ResourceStore.getImage(329), ResourceStore.getString(502));
					addAchievementRow(achievementCounters[4] >= 100 ? ResourceStore.getImage(328) : ResourceStore.getImage(329), ResourceStore.getString(503));
					addAchievementRow(achievementCounters[4] >= 300 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(504));
					addAchievementRow(achievementCounters[5] >= 18 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(505));
					addAchievementRow(achievementCounters[6] >= 7 ? ResourceStore.getImage(326) : ResourceStore.getImage(329), ResourceStore.getString(506));
					messageLines.removeAllElements();
					AudioManager.play(9, false);
					setScreen(18);
					return;
				}
				default:
					break;
				}
			}
			if (key == 263) {
				helpMenu = null;
				buildMainMenu();
				homeMenu.setSelectedId(2);
				inputQueue.removeAllElements();
				AudioManager.play(10, false);
				setScreen(5);
				return;
			}
		}
	}

	/**
	 * Back returns to the extras menu on item 0.
	 */
	private void drawRecords(Graphics graphics) {
		recordsMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			recordsMenu.handleInput(key);
			if (key == 263) {
				recordsMenu = null;
				extrasMenu.setSelectedId(0);
				inputQueue.removeAllElements();
				AudioManager.play(10, false);
				setScreen(16);
				return;
			}
		}
	}

	/**
	 * Back stores the achievement resources and returns to the extras menu on item 1.
	 */
	private void drawAchievements(Graphics graphics) {
		achievementDialog.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			achievementDialog.handleInput(key);
			if (key == 263) {
				try {
					ResourceStore.store(196934, 3);
					ResourceStore.flush();
				} catch (Exception ex) {
				}
				achievementDialog = null;
				extrasMenu.setSelectedId(1);
				inputQueue.removeAllElements();
				AudioManager.play(9, false);
				setScreen(16);
				return;
			}
		}
	}

	/**
	 * Maps the selected help item to a title and text string and opens it; the last item prefixes
	 * the text with the MIDlet-Version property when present.
	 */
	private void drawHelpMenu(Graphics graphics) {
		helpMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			helpMenu.handleInput(key);
			if (key != 388 && key != 262) {
				if (key == 263) {
					helpMenu = null;
					buildMainMenu();
					homeMenu.setSelectedId(5);
					inputQueue.removeAllElements();
					AudioManager.play(10, false);
					setScreen(5);
					return;
				}
				continue;
			}
			int titleId = -1;
			int textId = -1;
			switch (helpMenu.getSelectedId()) {
			case 0:
				titleId = 462;
				textId = 470;
				break;
			case 1:
				titleId = 463;
				textId = 471;
				break;
			case 2:
				titleId = 464;
				textId = 472;
				break;
			case 3:
				titleId = 465;
				textId = 473;
				break;
			case 4:
				titleId = 466;
				textId = 570;
				break;
			case 5:
				titleId = 386;
				textId = 475;
				break;
			case 6:
				titleId = 467;
				textId = 476;
				break;
			default:
				break;
			}
			try {
				helpTextMenu = new ListMenuScreen(ResourceStore.getString(titleId), 1);
				helpTextMenu.setRightLabel(ResourceStore.getString(530));
				ResourceStore.flush();
				if (helpMenu.getSelectedId() == 6) {
					String version;
					String prefix;
					if ((version = App.midlet.getAppProperty("MIDlet-Version")) == null) {
						prefix = "";
					} else {
						prefix = new StringBuffer().append("v").append(version).append("||").toString();
					}
					helpTextMenu.addTextLine(new StringBuffer().append(prefix).append(ResourceStore.getString(textId)).toString());
				} else {
					helpTextMenu.addTextLine(ResourceStore.getString(textId));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			AudioManager.play(9, false);
			setScreen(8);
			return;
		}
	}

	/**
	 * Toggles sound or vibration in place and saves at once; language and reset open their own
	 * screens. Back returns to optionsReturnScreen, rebuilding the main menu or, for the pause menu,
	 * stopping the menu music (track 14).
	 */
	private void drawOptionsMenu(Graphics graphics) {
		optionsMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			optionsMenu.handleInput(key);
			if (key == 388 || key == 262) {
				switch (optionsMenu.getSelectedId()) {
				case 0:
					optionsMenu = null;
					buildLanguageMenu(20);
					setScreen(40);
					return;
				case 1:
					// Sound is restarted after a 100 ms pause so the menu music and a click play
					// under the new setting.
					AudioManager.toggleSound();
					optionsMenu.setItemText(1, new StringBuffer().append(ResourceStore.getString(434)).append(": ")
							.append(ResourceStore.getString(AudioManager.getSoundLabel())).toString());
					AudioManager.stop();
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
					AudioManager.play(14, true);
					AudioManager.play(9, false);
					saveProgress();
					break;
				case 2:
					AudioManager.toggleVibration();
					optionsMenu.setItemText(2, new StringBuffer().append(ResourceStore.getString(435)).append(" ")
							.append(ResourceStore.getString(AudioManager.getVibrationLabel())).toString());
					saveProgress();
					break;
				case 3: {
					resetMenu = new ListMenuScreen(ResourceStore.getString(452), 4);
					resetMenu.addTextLine(ResourceStore.getString(453));
					resetMenu.setLeftLabel(ResourceStore.getString(529));
					resetMenu.setRightLabel(ResourceStore.getString(530));
					resetMenu.setSelectedId(1);
					setScreen(21);
					return;
				}
				default:
					break;
				}
			}
			if (key == 263) {
				optionsMenu = null;
				if (optionsReturnScreen == 5) {
					buildMainMenu();
					homeMenu.setSelectedId(4);
				} else if (optionsReturnScreen == 4) {
					AudioManager.stopTrack(14);
				}
				AudioManager.play(10, false);
				setScreen(optionsReturnScreen);
				return;
			}
		}
	}

	/**
	 * Confirm resets local progress and leaderboard data and saves; either key returns to options.
	 */
	private void drawResetConfirm(Graphics graphics) {
		resetMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			resetMenu.handleInput(key);
			if (key == 262) {
				resetProgress();
				if (leaderboard == null) {
					leaderboard = new AuthRecord(this);
				}
				leaderboard.saveRecord(true);
				saveProgress();
				resetMenu = null;
				setScreen(20);
				return;
			}
			if (key == 263) {
				resetMenu = null;
				setScreen(20);
				return;
			}
		}
	}

	/**
	 * Reveals the results over time: lap rows appear every other phase and each is highlighted in
	 * the phase it appears, then a divider grows, the total row appears, and a new-record banner
	 * blinks. Any press jumps to the end, and a later confirm leaves.
	 */
	private void drawResults(Graphics graphics) {
		resultsMenu.draw(graphics);
		int top = ListMenuScreen.getRowY(0) + 3;
		int panelHeight = ListMenuScreen.getTitleHeight() + 6 + (BitmapFont.whiteFont.height + 6) * 7 - 15;
		if (newRecord) {
			panelHeight += BitmapFont.whiteFont.height + 6;
		}
		int panelY;
		int panelBottom = (panelY = top + (195 - top - panelHeight) / 2) + panelHeight;
		ListMenuScreen.drawPanel(graphics, ResourceStore.getString(stageData[currentStage][4]), null, 3, panelY, 170, panelBottom - panelY);
		int headerY = panelY + (ListMenuScreen.getTitleHeight() + 6);
		BitmapFont.whiteFont.drawString(resultsHeader, 88, headerY, graphics, 17);
		int rowY = headerY + (BitmapFont.whiteFont.height + 3 << 1);
		long elapsed = System.currentTimeMillis() - resultsTimer;
		if (resultPhase == -1) {
			if (elapsed > 1000L) {
				resultsTimer = System.currentTimeMillis();
				resultPhase++;
			}
		} else {
			if ((int) elapsed > RESULT_DELAYS[resultPhase]) {
				resultsTimer = System.currentTimeMillis();
				elapsed = 0L;
				if (resultPhase < 10) {
					resultPhase++;
				} else {
					resultBlink = !resultBlink;
				}
			}
			int step = 0;
			int row = 0;
			// Phases 0, 2 and 4 add lap rows 0, 1 and 2; a row is highlighted only in the phase
			// where resultPhase equals its step.
			while (step <= (resultPhase < 5 ? resultPhase : 5)) {
				if (resultPhase - step == 0) {
					BitmapFont.highlightFont.drawString(resultsTable[row][0], 11, rowY, graphics, 20);
					BitmapFont.highlightFont.drawString(resultsTable[row][1], 58, rowY, graphics, 20);
					BitmapFont.highlightFont.drawString(resultsTable[row][2], 117, rowY, graphics, 20);
				} else {
					BitmapFont.whiteFont.drawString(resultsTable[row][0], 11, rowY, graphics, 20);
					BitmapFont.whiteFont.drawString(resultsTable[row][1], 58, rowY, graphics, 20);
					BitmapFont.whiteFont.drawString(resultsTable[row][2], 117, rowY, graphics, 20);
				}
				rowY += BitmapFont.whiteFont.height + 6 - 3;
				step += 2;
				row++;
			}
			if (resultPhase >= 6) {
				// In phase 6 the divider's clip width grows with elapsed time over
				// RESULT_DELAYS[6]; later phases draw it full width.
				graphics.setClip(9, rowY, 158 * (resultPhase > 6 ? RESULT_DELAYS[6] : (int) elapsed) / RESULT_DELAYS[6], 2);
				graphics.setColor(5570560);
				graphics.fillRect(9, rowY, 158, 2);
			}
			graphics.setClip(0, 0, 176, 220);
			if (resultPhase >= 8) {
				rowY += BitmapFont.whiteFont.height + 2;
				if (8 == resultPhase) {
					BitmapFont.highlightFont.drawString(resultsTable[3][0], 11, rowY, graphics, 20);
					BitmapFont.highlightFont.drawString(resultsTable[3][1], 58, rowY, graphics, 20);
					BitmapFont.highlightFont.drawString(resultsTable[3][2], 117, rowY, graphics, 20);
				} else {
					BitmapFont.whiteFont.drawString(resultsTable[3][0], 11, rowY, graphics, 20);
					BitmapFont.whiteFont.drawString(resultsTable[3][1], 58, rowY, graphics, 20);
					BitmapFont.whiteFont.drawString(resultsTable[3][2], 117, rowY, graphics, 20);
				}
			}
			if (resultPhase > 9 && newRecord && resultBlink) {
				int recordY = rowY + (BitmapFont.whiteFont.height + 12);
				int recordWidth = BitmapFont.smallDarkFont.stringWidth(ResourceStore.getString(540));
				BitmapFont.smallDarkFont.drawString(ResourceStore.getString(540), 176 - recordWidth >> 1, recordY, graphics, 20);
			}
			// Phase 10 lasts one frame: it shows the continue label, drops queued keys and moves
			// to 11, where the banner blinks.
			if (resultPhase == 10) {
				resultsMenu.setLeftLabel(ResourceStore.getString(529));
				inputQueue.removeAllElements();
				resultPhase++;
			}
		}
		ListMenuScreen.tick();
		if (Palette.playerPlace == 1) {
			ListMenuScreen.drawSnowflakes(graphics);
		}
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			// The first press before phase 10 skips the animation instead of leaving.
			if ((key & 0x100) == 256 && resultPhase < 10) {
				resultPhase = 10;
				return;
			}
			if (key != 262 && key != 388) {
				continue;
			}
			ListMenuScreen.clearStars();
			resultsMenu = null;
			characterStats = null;
			resultsHeader = null;
			resultsTable = null;
			ListMenuScreen.loadShades();
			// In trial mode the trial dialog replaces the after-race menu.
			if (isBannerShown) {
				buildTrialMenu();
				inputQueue.removeAllElements();
				AudioManager.play(9, false);
				setScreen(50);
				return;
			}
			buildAfterRaceMenu();
			inputQueue.removeAllElements();
			AudioManager.play(9, false);
			setScreen(24);
			return;
		}
	}

	/**
	 * Handles the after-race choices: 0 name entry for submitting, 1 retry, 2 next stage, 3 main
	 * menu, 4 next level. Retry and next fall through to race setup on a new thread.
	 */
	private void drawAfterRaceMenu(Graphics graphics) {
		afterRaceMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			afterRaceMenu.handleInput(key);
			if (key != 262 && key != 388) {
				continue;
			}
			switch (afterRaceMenu.getSelectedId()) {
			case 0: {
				afterRaceMenu = null;
				lastKey = -1;
				keyIndex = -1;
				cursorMoved = false;
				cursorVisible = false;
				keyTime = 0L;
				previousTimestamp = System.currentTimeMillis();
				if (nameChars != null) {
					nameChars = null;
				}
				nameChars = new char[10];
				if (leaderboard == null) {
					leaderboard = new AuthRecord(this);
				}
				String playerName = leaderboard != null ? leaderboard.getPlayerName() : new String("          ");
				cursorPos = playerName.trim().length() == 10 ? playerName.trim().length() - 1 : playerName.trim().length();
				for (int index = 0; index < 10; index++) {
					nameChars[index] = index > playerName.length() - 1 ? ' ' : playerName.charAt(index);
				}
				nameEntryMenu = new ListMenuScreen(ResourceStore.getString(524), 0);
				nameEntryMenu.setRightLabel(ResourceStore.getString(530));
				nameEntryMenu.setSelectedId(1);
				inputQueue.removeAllElements();
				setScreen(35);
				return;
			}
			// Retry races the same stage again.
			case 1:
				break;
			// Moves to the stage in the next slot of the group.
			case 2: {
				int slot = 0;
				while (true) {
					if (slot >= levelTracks[levelGroup].length) {
						break;
					}
					if (levelTracks[levelGroup][slot] == currentStage && slot < levelTracks[levelGroup].length - 1) {
						currentStage = levelTracks[levelGroup][slot + 1];
						break;
					}
					slot++;
				}
				break;
			}
			case 3:
				afterRaceMenu = null;
				buildMainMenu();
				homeMenu.setSelectedId(modeIndex == 0 ? 0 : 1);
				inputQueue.removeAllElements();
				AudioManager.play(9, false);
				setScreen(5);
				return;
			case 4:
				afterRaceMenu = null;
				inputQueue.removeAllElements();
				buildLevelSelect(unlockedLevels);
				setScreen(22);
				return;
			default:
				inputQueue.removeAllElements();
				continue;
			}
			ListMenuScreen.releaseImages();
			AudioManager.stop();
			startTrack();
			setScreen(6);
			new Thread(this).start();
			return;
		}
	}

	/**
	 * Input is handled before drawing, so a key that leaves the screen still draws one last frame.
	 * Back and item 0 both restart the race clock, so the pause is not simulated.
	 */
	private void drawPauseMenu(Graphics graphics) {
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			pauseMenu.handleInput(key);
			if (key == 263) {
				AudioManager.releaseTracks();
				AudioManager.loadGameSounds();
				if (Palette.playerCar.getState() == 2) {
					AudioManager.play(15, true);
				}
				Palette.resetClock();
				setScreen(2);
				return;
			}
			if (key != 388 && key != 262) {
				continue;
			}
			switch (pauseMenu.getSelectedId()) {
			case 0:
				AudioManager.stop();
				AudioManager.releaseTracks();
				AudioManager.loadGameSounds();
				if (Palette.playerCar.getState() == 2) {
					AudioManager.play(15, true);
				}
				Palette.resetClock();
				setScreen(2);
				return;
			case 1:
				(restartMenu = new ListMenuScreen(ResourceStore.getString(522), 3)).addItemWithId(ResourceStore.getString(454), 0);
				restartMenu.addItemWithId(ResourceStore.getString(455), 1);
				restartMenu.setLeftLabel(ResourceStore.getString(533));
				restartMenu.setRightLabel(ResourceStore.getString(530));
				restartMenu.setSelectedId(1);
				setScreen(26);
				return;
			case 2:
				buildOptionsMenu(4);
				setScreen(20);
				return;
			case 3: {
				quitMenu = new ListMenuScreen(ResourceStore.getString(469), 3);
				quitMenu.addItemWithId(ResourceStore.getString(454), 0);
				quitMenu.addItemWithId(ResourceStore.getString(455), 1);
				quitMenu.setLeftLabel(ResourceStore.getString(533));
				quitMenu.setRightLabel(ResourceStore.getString(530));
				quitMenu.setSelectedId(1);
				AudioManager.play(9, false);
				setScreen(13);
				return;
			}
			default:
				continue;
			}
		}
		pauseMenu.draw(graphics);
	}

	/**
	 * Yes restarts the race from the beginning; no or back returns to the pause menu.
	 */
	private static void drawRestartConfirm(Graphics graphics) {
		restartMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			restartMenu.handleInput(key);
			if (key == 388 || key == 262 || key == 271) {
				switch (restartMenu.getSelectedId()) {
				case 0:
					restartMenu = null;
					AudioManager.stop();
					AudioManager.releaseTracks();
					AudioManager.loadGameSounds();
					Palette.resetRace();
					setScreen(2);
					break;
				case 1:
					restartMenu = null;
					setScreen(4);
					break;
				default:
					break;
				}
			}
			if (key == 263) {
				restartMenu = null;
				setScreen(4);
			}
		}
	}

	/**
	 * Yes starts the quit loader (state 28, target 30) on a new thread; no or back returns to the
	 * pause menu.
	 */
	private void drawQuitConfirm(Graphics graphics) {
		quitMenu.draw(graphics);
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			quitMenu.handleInput(key);
			if (key == 388 || key == 262) {
				switch (quitMenu.getSelectedId()) {
				case 0:
					prepareLoadingScreen(false, true);
					progressTotal = 30;
					AudioManager.play(9, false);
					setScreen(28);
					new Thread(instance).start();
					return;
				case 1:
					quitMenu = null;
					AudioManager.play(9, false);
					setScreen(4);
					return;
				default:
					break;
				}
			}
			if (key == 263) {
				quitMenu = null;
				AudioManager.play(10, false);
				setScreen(4);
				return;
			}
		}
	}

	/**
	 * Loading screen during race setup: shows the tip in pages, animates the bar and, when loading
	 * is complete, shows a blinking prompt and waits for 261, 263 or 271.
	 */
	private static void drawTips(Graphics graphics) {
		ListMenuScreen.drawBackground(graphics);
		Image cornerImage = ResourceStore.getImage(22);
		graphics.setColor(7763578);
		graphics.fillRect(9, 48, 158, 120);
		graphics.setColor(5570560);
		graphics.drawRect(9, 48, 158, 120);
		graphics.drawRect(8, 47, 160, 122);
		// Lines per page; a 9 pixel font gives 114 / 11 = 10.
		int linesPerPage = 114 / (BitmapFont.whiteFont.height + 2);
		// Flips page every two seconds and restarts the timer after the last page.
		int page = (int) (System.currentTimeMillis() - tipTimer) / 2000;
		if (linesPerPage * page < tipLines.size()) {
			tipPage = page;
		} else {
			tipTimer = System.currentTimeMillis();
		}
		if (linesPerPage >= tipLines.size()) {
			tipPage = 0;
		}
		for (int line = 0; linesPerPage * tipPage + line < tipLines.size(); line++) {
			String text = (String) tipLines.elementAt(linesPerPage * tipPage + line);
			BitmapFont.whiteFont.drawString(text, 12, 54 + line * (BitmapFont.whiteFont.height + 2), graphics);
			if (line + 1 == linesPerPage) {
				break;
			}
		}
		graphics.drawImage(cornerImage, 176 - cornerImage.getWidth() + 6, 198 - cornerImage.getHeight(), 20);
		int barY = 192 - ResourceStore.getImage(24).getHeight();
		if (shownProgress < loadingProgress) {
			shownProgress++;
		}
		ListMenuScreen.drawProgress(graphics, 20, barY, shownProgress, progressTotal, true);
		// The prompt is hidden only while bits 8 and 9 of the elapsed time are both 0, i.e. 256 ms
		// of every 1024.
		if (shownProgress == progressTotal && (System.currentTimeMillis() - loadingStartTime & 0x300L) > 0L) {
			String label = ResourceStore.getString(558);
			int labelWidth = BitmapFont.smallWhiteFont.stringWidth(label);
			BitmapFont.smallWhiteFont.drawString(label, 176 - ListMenuScreen.buttonPadding - labelWidth,
					220 - ListMenuScreen.buttonPadding - BitmapFont.smallWhiteFont.height, graphics);
		}
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			// Until loading completes, every key is discarded; with cheat flag 2, 259 (the up
			// direction) loads the next tip.
			if (key != 261 && key != 263 && key != 271 || shownProgress != progressTotal) {
				if (cheatFlags[2] && key == 259) {
					try {
						tipPage = 0;
						tipTimer = System.currentTimeMillis();
						tipLines = null;
						tipLines = new Vector();
						tipIndex = ++tipIndex % ((hasFriends ? 489 : 486) - 477 + 1);
						ResourceStore.load(477 + tipIndex, 2);
						ResourceStore.flush();
						ListMenuScreen.wrapText(ResourceStore.getString(477 + tipIndex), tipLines, 158, BitmapFont.whiteFont);
						ResourceStore.release(477 + tipIndex, 3);
						ResourceStore.flush();
					} catch (Exception ex) {
					}
				}
				inputQueue.removeAllElements();
				continue;
			}
			try {
				tipLines.removeAllElements();
				BitmapFont.whiteFont = null;
				ResourceStore.store(393238, 3);
				ResourceStore.load(327869, 2);
				ResourceStore.flush();
			} catch (Exception ex) {
			}
			setScreen(2);
			return;
		}
	}

	/**
	 * Feeds queued keys to Palette and draws the race. 262 pauses unless the session is in state
	 * 3, where it sets a 3000 message timer instead.
	 */
	private static void drawRace(Graphics graphics) {
		RaceCar session = Palette.playerCar;
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			if (key == 262) {
				if (session.getState() != 3) {
					AudioManager.stop();
					session.pause();
					AudioManager.releaseTracks();
					AudioManager.loadMenuSounds();
					pauseMenu.setSelectedId(0);
					setScreen(4);
					return;
				}
				Palette.idleTicks = 3000;
			}
			Palette.steerPlayer(key);
		}
		Palette.render(graphics);
	}

	/**
	 * Stores the race as the stage best when there is no record (negative time) or the new time is
	 * strictly lower, and plays the matching sounds.
	 */
	public static void recordRaceTime() {
		int[] record;
		if ((record = bestTimes[currentStage])[0] >= 0 && record[0] <= Palette.raceTime) {
			AudioManager.stop();
			AudioManager.play(16, false);
			AudioManager.playIfIdle(14, true);
			newRecord = false;
			return;
		}
		newRecord = true;
		record[0] = Palette.raceTime;
		record[1] = currentCharacter;
		AudioManager.stop();
		AudioManager.play(16, false);
		AudioManager.play(0, false);
		AudioManager.playIfIdle(14, true);
	}

	/**
	 * Ends a race and starts post-race loading. screenState is assigned directly, not through
	 * setScreen, so queued keys are not dropped here.
	 */
	public static void finishRace() {
		Palette.unloadSkyImages();
		try {
			ResourceStore.load(393238, 2);
			ResourceStore.store(22, 2);
			ResourceStore.flush();
		} catch (Exception ex) {
		}
		prepareLoadingScreen(false, true);
		progressTotal = 12;
		screenState = 25;
		new Thread(instance).start();
	}

	/**
	 * Prepares the unlock at the head of pendingUnlocks: its picture, message lines and, for
	 * ranked characters, a badge. It also resets the slide-in buffers used by drawUnlock.
	 */
	private static void showNextUnlock() {
		int[] unlock = (int[]) pendingUnlocks.firstElement();
		int imageId = -1;
		rewardImage = null;
		rewardBadge = null;
		rewardHeader = null;
		messageLines.removeAllElements();
		rewardHeader = ResourceStore.getImage(50 + selectedLanguage);
		switch (unlock[0]) {
		case 0:
			imageId = Racer.characterTable[unlock[1]][6];
			ListMenuScreen.wrapText(ResourceStore.getString(542), messageLines, 144, BitmapFont.whiteFont);
			messageLines.addElement(new StringBuffer().append(ResourceStore.getString(Racer.characterTable[unlock[1]][5])).append(" / ")
					.append(ResourceStore.getString(426)).append(Racer.classify(unlock[1])).toString());
			// Ranks 1 and 2 get a badge and the slide-in animation; other characters are shown
			// without it.
			switch (Racer.classify(unlock[1])) {
			case 1:
				rewardBadge = ResourceStore.getImage(49);
				break;
			case 2:
				rewardBadge = ResourceStore.getImage(48);
				break;
			default:
				break;
			}
			rewardDialog.setLeftLabel(null);
			rewardDelay = 20;
			break;
		case 1:
			imageId = stageData[unlock[1]][1];
			ListMenuScreen.wrapText(ResourceStore.getString(543), messageLines, 150, BitmapFont.whiteFont);
			messageLines.addElement(ResourceStore.getString(stageData[unlock[1]][4]));
			break;
		case 2:
			// When every group has been cleared, a completion picture and message are shown
			// instead of the next group's name.
			if (unlockedLevels == levelTracks.length) {
				imageId = 43;
				ListMenuScreen.wrapText(ResourceStore.getString(545), messageLines, 150, BitmapFont.whiteFont);
				rewardDialog.setTitle(ResourceStore.getString(383));
				break;
			}
			imageId = 42;
			ListMenuScreen.wrapText(ResourceStore.getString(544), messageLines, 150, BitmapFont.whiteFont);
			messageLines.addElement(ResourceStore.getString(406 + unlockedLevels));
			break;
		default:
			break;
		}
		if (imageId >= 0) {
			try {
				ResourceStore.flush();
				// Clears two image heights of 176-pixel rows: the first holds the source pixels,
				// the second is where drawUnlock composes the sliding rows.
				int pixel = ((rewardImage = (Image) ResourceStore.loadObject(imageId, 0)).getHeight() << 1) * 176;
				while (pixel-- > 0) {
					bgScanlines[pixel] = 0;
				}
				if (rewardBadge != null) {
					rewardImage.getRGB(bgScanlines, 0, 176, 0, 0, rewardImage.getWidth(), rewardImage.getHeight());
				}
				int row = (rewardBurst = new int[rewardImage.getHeight()]).length;
				while (row-- > 0) {
					rewardBurst[row] = -1;
				}
				ResourceStore.flush();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Draws the unlock panel. With a badge, rows of the picture slide in from the right; otherwise
	 * the picture is drawn directly. Confirm then advances to the next unlock, the achievements or
	 * the results.
	 */
	private static void drawUnlock(Graphics graphics) {
		rewardDialog.draw(graphics);
		int top;
		int panelY = top = ListMenuScreen.getRowY(0) + 3;
		int panelHeight = 189 - top;
		ListMenuScreen.fillShaded(graphics, 13, panelY, 150, panelHeight, true);
		graphics.setColor(5570560);
		graphics.drawRect(13, panelY, 150, panelHeight);
		graphics.drawRect(14, panelY + 1, 148, panelHeight - 2);
		int contentHeight = rewardImage.getHeight() + messageLines.size() * (BitmapFont.whiteFont.height + 4);
		if (rewardHeader != null && rewardBadge == null) {
			graphics.drawImage(rewardHeader, (176 - rewardHeader.getWidth()) / 2, top + 6, 20);
			graphics.drawImage(rewardImage, (176 - rewardImage.getWidth()) / 2,
					top + (189 - top) * 9 / 24 - rewardImage.getHeight() / 2 + 6, 20);
		} else if (rewardBadge != null) {
			graphics.drawImage(rewardBadge, 163 - rewardBadge.getWidth() - 2, panelY + 2, 20);
			graphics.drawImage(rewardHeader, (176 - rewardHeader.getWidth()) / 2, top + 6, 20);
			// slides two more rows of the picture in from the right each frame
			int remaining = 2;
			while (remaining-- > 0) {
				int start;
				int slot;
				// Scans from just after a random row for one not started yet; arriving back at the
				// start means every row has begun, which ends the delay.
				for (slot = ((start = ImageEncoder.nextRandom() % rewardBurst.length) + 1) % rewardBurst.length; rewardBurst[slot] >= 0
						&& start != slot; slot++, slot %= rewardBurst.length) {
				}
				if (start != slot) {
					rewardBurst[slot] = 176;
					continue;
				}
				rewardDelay = 0;
				rewardDialog.setLeftLabel(ResourceStore.getString(529));
			}
			int offset = 176 * rewardImage.getHeight();
			int row = rewardBurst.length;
			while (row-- > 0) {
				if (rewardBurst[row] > 0) {
					// Halving takes a row from 176 through 88, 44, 22, 11, 5, 2, 1 to 0, so it
					// settles in nine frames.
					rewardBurst[row] /= 2;
					int shift = (176 - rewardImage.getWidth()) / 2 + rewardBurst[row];
					int rowStart = row * 176;
					// Copies to the end of the row, so the transparent tail of the source
					// overwrites the previous frame's pixels.
					if (shift < 176) {
						System.arraycopy(bgScanlines, rowStart, bgScanlines, offset + rowStart + shift, 176 - shift);
					}
				}
			}
			ImageEncoder.drawRGB(graphics, bgScanlines, offset, 176, 0, top + rewardHeader.getHeight() + (189 - top - contentHeight) / 2, 176,
					rewardImage.getHeight());
		} else {
			graphics.drawImage(rewardHeader, (176 - rewardHeader.getWidth()) / 2, top + 6, 20);
			graphics.drawImage(rewardImage, (176 - rewardImage.getWidth()) / 2,
					top + rewardHeader.getHeight() + (189 - top - contentHeight) / 2, 20);
		}
		int textY = top + rewardHeader.getHeight() + rewardImage.getHeight() + (189 - top - contentHeight) / 2 + 2;
		for (int line = 0; line < messageLines.size(); line++) {
			String text = (String) messageLines.elementAt(line);
			BitmapFont.whiteFont.drawString(text, 88, textY, graphics, 17);
			textY += BitmapFont.whiteFont.height + 2;
		}
		if (Palette.playerPlace == 1) {
			ListMenuScreen.drawSnowflakes(graphics);
		}
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			// A press during the animation only skips it; the following confirm continues.
			if (rewardDelay > 0 && (key & 0x100) > 0) {
				rewardDelay = 0;
				rewardDialog.setLeftLabel(ResourceStore.getString(529));
				continue;
			}
			if (key != 262 && key != 388 || rewardDelay != 0) {
				continue;
			}
			pendingUnlocks.removeElementAt(0);
			if (pendingUnlocks.size() == 0) {
				rewardImage = null;
				rewardBurst = null;
				messageLines.removeAllElements();
				rewardDialog = null;
				if (pendingAchievements.size() > 0) {
					try {
						ResourceStore.flush();
						ResourceStore.load(196934, 3);
						ResourceStore.flush();
					} catch (Exception ex) {
					}
					(achievementDialog = new ListMenuScreen(ResourceStore.getString(541), 0)).setLeftLabel(ResourceStore.getString(529));
					loadAchievementText();
					setScreen(19);
					return;
				}
				buildResultsMenu();
				setScreen(14);
				return;
			}
			showNextUnlock();
			AudioManager.play(9, false);
			inputQueue.removeAllElements();
		}
	}

	/**
	 * Wraps the text of the achievement at the head of the queue to 88 pixels.
	 */
	private static void loadAchievementText() {
		int[] achievement = (int[]) pendingAchievements.firstElement();
		String text = ResourceStore.getString(achievement[1]);
		messageLines.removeAllElements();
		ListMenuScreen.wrapText(text, messageLines, 88, BitmapFont.whiteFont);
	}

	/**
	 * Shows the medal and text of the queued achievement; confirm drops it and shows the next, or
	 * stores the resources and opens the results.
	 */
	private static void drawAchievement(Graphics graphics) {
		achievementDialog.draw(graphics);
		int top;
		int panelY = top = ListMenuScreen.getRowY(0) + 3;
		int panelHeight = 189 - top;
		ListMenuScreen.fillShaded(graphics, 13, panelY, 150, panelHeight, true);
		graphics.setColor(5570560);
		graphics.drawRect(13, panelY, 150, panelHeight);
		graphics.drawRect(14, panelY + 1, 148, panelHeight - 2);
		int[] achievement = (int[]) pendingAchievements.firstElement();
		Image medal = ResourceStore.getImage(achievement[0]);
		graphics.drawImage(medal, (176 - medal.getWidth()) / 2, top + (189 - top) / 4, 20);
		int textY = top + (189 - top) * 7 / 12;
		for (int line = 0; line < messageLines.size(); line++) {
			String text = (String) messageLines.elementAt(line);
			BitmapFont.whiteFont.drawString(text, 88, textY, graphics, 17);
			textY += BitmapFont.whiteFont.height + 2;
		}
		if (Palette.playerPlace == 1) {
			ListMenuScreen.drawSnowflakes(graphics);
		}
		while (inputQueue.size() > 0) {
			int key = (Integer) inputQueue.firstElement();
			inputQueue.removeElementAt(0);
			if (key != 262 && key != 388) {
				continue;
			}
			pendingAchievements.removeElementAt(0);
			if (pendingAchievements.size() == 0) {
				try {
					ResourceStore.store(196934, 3);
					ResourceStore.flush();
				} catch (Exception ex) {
				}
				messageLines.removeAllElements();
				achievementDialog = null;
				buildResultsMenu();
				setScreen(14);
			} else {
				loadAchievementText();
			}
			AudioManager.play(9, false);
			inputQueue.removeAllElements();
		}
	}

	/**
	 * Grants the rewards for the raced slot on its first win only (levelProgress <= slot): stages
	 * and characters are unlocked and counted, and progress advances. Winning the group's last
	 * slot raises unlockedLevels, carries the character into the new group and queues a level
	 * unlock. For group 1 (stages 1, 2) at progress 1, winning stage 2 unlocks stage 2 and
	 * character 7 and opens group 2.
	 */
	private static void unlockLevelRewards() {
		for (int slot = 0; slot < levelTracks[levelGroup].length; slot++) {
			if (levelTracks[levelGroup][slot] == currentStage && levelProgress[levelGroup] <= slot) {
				for (int index = 0; index < levelStageUnlocks[levelGroup][slot].length; index++) {
					int stage = levelStageUnlocks[levelGroup][slot][index];
					pendingUnlocks.addElement(new int[]{1, stage});
					stageLocked[stage] = false;
					achievementCounters[6]++;
					if (achievementCounters[6] == 7) {
						pendingAchievements.addElement(new int[]{326, 506});
					}
				}
				for (int index = 0; index < levelCharacterUnlocks[levelGroup][slot].length; index++) {
					int character = levelCharacterUnlocks[levelGroup][slot][index];
					pendingUnlocks.addElement(new int[]{0, character});
					characterLocked[character] = false;
					achievementCounters[5]++;
					if (achievementCounters[5] == 18) {
						pendingAchievements.addElement(new int[]{326, 505});
					}
				}
				levelProgress[levelGroup]++;
				if (levelProgress[levelGroup] >= levelTracks[levelGroup].length && unlockedLevels < levelTracks.length) {
					int nextLevel = ++unlockedLevels < levelTracks.length ? unlockedLevels : levelTracks.length - 1;
					levelCharacters[nextLevel] = currentCharacter;
					pendingUnlocks.addElement(new int[]{2, unlockedLevels});
				}
			}
		}
	}

	/**
	 * Looks up the raw code in KEY_MAP first, so 50 gives 12. Otherwise it maps the key's game
	 * action through GAME_ACTION_MAP, so FIRE gives 5 and LEFT 1, and anything else gives 0.
	 */
	private int mapKey(int keyCode) {
		for (int index = KEY_MAP.length - 2; index >= 0; index -= 2) {
			if (KEY_MAP[index] == keyCode) {
				return KEY_MAP[index + 1];
			}
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		for (int index = GAME_ACTION_MAP.length - 2; index >= 0; index -= 2) {
			if (GAME_ACTION_MAP[index] == action) {
				return GAME_ACTION_MAP[index + 1];
			}
		}
		return 0;
	}

	/**
	 * Maps the game action to a navigation value (LEFT 128, RIGHT 129, UP 130, DOWN 131, FIRE
	 * 132), or 0 when there is none.
	 */
	private int mapGameAction(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		for (int index = GAME_ACTION_KEY_MAP.length - 2; index >= 0; index -= 2) {
			if (GAME_ACTION_KEY_MAP[index] == action) {
				return GAME_ACTION_KEY_MAP[index + 1];
			}
		}
		return 0;
	}

	/**
	 * Queues the mapped key and, when present, the navigation value, each with the press bit
	 * 0x100. A direction key outside KEY_MAP whose action is LEFT queues 257 and 384.
	 */
	protected final void keyPressed(int keyCode) {
		if (cheatsEnabled) {
			int matched = 0;
			int code = 0;
			while (code < 3) {
				// Checks the key against position cheatIndex of each sequence in turn; the first
				// match advances the shared index.
				if (CHEAT_CODES[code][cheatIndex] != keyCode) {
					code++;
					continue;
				}
				if (++cheatIndex == CHEAT_CODES[code].length) {
					cheatIndex = 0;
					// A completed sequence toggles its flag only on a fitting screen: the first in
					// a race (2), the others on the main menu (5).
					if (code == 0 && screenState == 2 || code != 0 && screenState == 5) {
						cheatFlags[code] = !cheatFlags[code];
						if (cheatFlags[1] && !isBannerShown) {
							int stage = stageLocked.length;
							while (--stage >= 0) {
								stageLocked[stage] = false;
							}
							stageLocked[0] = false;
							int character = characterLocked.length;
							while (--character >= 0) {
								characterLocked[character] = false;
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
		inputQueue.addElement(new Integer(mapKey(keyCode) | 0x100));
		int action;
		if ((action = mapGameAction(keyCode)) != 0) {
			inputQueue.addElement(new Integer(action | 0x100));
		}
		long currentTimeMillis = System.currentTimeMillis();
		// A second press of the same key within 500 ms also queues the navigation value with bit
		// 0x800.
		if (lastKeyCode == keyCode && currentTimeMillis - lastKeyPressTime < 500L) {
			inputQueue.addElement(new Integer(action | 0x800));
		}
		lastKeyPressTime = currentTimeMillis;
		lastKeyCode = keyCode;
	}

	/**
	 * Release events carry bit 0x200; no handler here acts on them.
	 */
	protected final void keyReleased(int keyCode) {
		inputQueue.addElement(new Integer(mapKey(keyCode) | 0x200));
		int action;
		if ((action = mapGameAction(keyCode)) != 0) {
			inputQueue.addElement(new Integer(action | 0x200));
		}
	}

	/**
	 * Repeat events carry bit 0x400, so the scores list can scroll with a held key (1154, 1155).
	 */
	protected final void keyRepeated(int keyCode) {
		inputQueue.addElement(new Integer(mapKey(keyCode) | 0x400));
		int action;
		if ((action = mapGameAction(keyCode)) != 0) {
			inputQueue.addElement(new Integer(action | 0x400));
		}
	}

	/**
	 * The app quits after the request whether it succeeds, finds no handler or is refused.
	 */
	public static void openUrl(String url) {
		try {
			App.midlet.platformRequest(url);
			App.quit();
			return;
		} catch (ConnectionNotFoundException ex) {
			App.quit();
			return;
		} catch (SecurityException ex) {
			App.quit();
			return;
		}
	}

	public static Display getDisplay() {
		return Display.getDisplay(App.midlet);
	}

	public static String getProperty(String key) {
		return App.midlet.getAppProperty(key);
	}

	/**
	 * Needs selectedLanguage to be a valid index, not -1.
	 */
	public final String getLanguageCode() {
		return (String) languageNames.elementAt(selectedLanguage);
	}

	/**
	 * Results are kept only while the wait screen is showing; others are dropped.
	 */
	public static void onLeaderboardResult(int result) {
		switch (screenState) {
		case 31:
			leaderboardResult = result;
			break;
		default:
			break;
		}
	}

	public static void exitApp() {
		App.quit();
	}

	/**
	 * Restores first-run progress: no best times, zero counters except 3 characters and 1 stage
	 * already counted, all groups and slots closed, only stage 0 and characters 0–2 open, and
	 * default colors from column 7 of Racer.characterTable.
	 */
	private static void resetProgress() {
		int stage = bestTimes.length;
		while (--stage >= 0) {
			bestTimes[stage][0] = -1;
		}
		int counter = 7;
		while (--counter >= 0) {
			achievementCounters[counter] = 0;
		}
		achievementCounters[5] = 3;
		achievementCounters[6] = 1;
		unlockedLevels = 0;
		int level = levelProgress.length;
		while (--level >= 0) {
			levelProgress[level] = 0;
		}
		int stageIndex = stageLocked.length;
		while (--stageIndex >= 0) {
			stageLocked[stageIndex] = true;
		}
		stageLocked[0] = false;
		int character = characterLocked.length;
		while (--character >= 0) {
			characterLocked[character] = true;
		}
		characterLocked[2] = false;
		characterLocked[1] = false;
		characterLocked[0] = false;
		int levelSlot = levelCharacters.length;
		while (--levelSlot >= 0) {
			levelCharacters[levelSlot] = 0;
		}
		pendingStage = 0;
		savedCharacter = 0;
		savedStage = 0;
		currentCharacter = 0;
		currentStage = 0;
		levelGroup = 0;
		int color = Palette.defaultColors.length;
		while (--color >= 0) {
			characterColors[color] = Palette.defaultColors[color] = Racer.characterTable[color][7];
		}
	}

	/**
	 * Reads the record written by saveProgress in the same order: best times, seven counters,
	 * audio settings, unlocked level, group progress, stage and character locks, colors and
	 * language. Any failure, such as no record on first run, resets progress and audio and leaves
	 * no language chosen.
	 */
	private static void loadProgress() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("parameters", true);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			int stage = bestTimes.length;
			while (--stage >= 0) {
				int field = bestTimes[stage].length;
				while (--field >= 0) {
					bestTimes[stage][field] = stream.readInt();
				}
			}
			for (int counter = 0; counter < 7; counter++) {
				achievementCounters[counter] = stream.readInt();
			}
			AudioManager.load(stream);
			unlockedLevels = stream.readInt();
			int level = levelProgress.length;
			while (--level >= 0) {
				levelProgress[level] = stream.readInt();
			}
			int stageIndex = stageLocked.length;
			while (--stageIndex >= 0) {
				stageLocked[stageIndex] = stream.readBoolean();
			}
			int character = characterLocked.length;
			while (--character >= 0) {
				characterLocked[character] = stream.readBoolean();
			}
			int color = Palette.defaultColors.length;
			while (--color >= 0) {
				characterColors[color] = Palette.defaultColors[color] = stream.readInt();
			}
			selectedLanguage = stream.readInt();
			stream.close();
			store.closeRecordStore();
			return;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception closeEx) {
			}
			resetProgress();
			AudioManager.resetSettings();
			selectedLanguage = -1;
			return;
		}
	}

	/**
	 * Writes every persisted field to record 1 in the order loadProgress reads it; changing one
	 * side requires changing the other. Failures are ignored.
	 */
	private static void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("parameters", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			int stage = bestTimes.length;
			while (--stage >= 0) {
				int field = bestTimes[stage].length;
				while (--field >= 0) {
					stream.writeInt(bestTimes[stage][field]);
				}
			}
			for (int counter = 0; counter < 7; counter++) {
				stream.writeInt(achievementCounters[counter]);
			}
			AudioManager.save(stream);
			stream.writeInt(unlockedLevels);
			int level = levelProgress.length;
			while (--level >= 0) {
				stream.writeInt(levelProgress[level]);
			}
			int stageIndex = stageLocked.length;
			while (--stageIndex >= 0) {
				stream.writeBoolean(stageLocked[stageIndex]);
			}
			int character = characterLocked.length;
			while (--character >= 0) {
				stream.writeBoolean(characterLocked[character]);
			}
			int color = Palette.defaultColors.length;
			while (--color >= 0) {
				stream.writeInt(Palette.defaultColors[color]);
			}
			stream.writeInt(selectedLanguage);
			byte[] data = bytes.toByteArray();
			// An empty store gets its first record added, which receives id 1 and is overwritten
			// from then on.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			stream.close();
			bytes.close();
			store.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Resuming also drops keys pressed while hidden and tells the race session it is visible
	 * again.
	 */
	protected final void showNotify() {
		resumeGame();
		inputQueue.removeAllElements();
		if (Palette.playerCar != null) {
			Palette.playerCar.onShow();
		}
		super.showNotify();
	}

	protected final void hideNotify() {
		pauseGame();
		super.hideNotify();
	}

	/**
	 * Stops audio once per hide; the flag keeps repeated calls from acting twice.
	 */
	public final void pauseGame() {
		if (paused) {
			return;
		}
		paused = true;
		AudioManager.stop();
	}

	/**
	 * Resumes audio. A race that is running (session state 1 or 2) is sent to the pause menu; on
	 * other screens menu music restarts, except where those screens manage audio themselves.
	 */
	public final void resumeGame() {
		if (!paused) {
			return;
		}
		paused = false;
		AudioManager.resume();
		if (screenState == 2) {
			if (Palette.playerCar.getState() == 1 || Palette.playerCar.getState() == 2) {
				AudioManager.stop();
				AudioManager.releaseTracks();
				AudioManager.loadMenuSounds();
				pauseMenu.setSelectedId(0);
				setScreen(4);
				return;
			}
		} else if (screenState != 6 && screenState != 42 && screenState != 4 && screenState != 26 && screenState != 13) {
			if (screenState == 20 && optionsReturnScreen == 4) {
				return;
			}
			AudioManager.play(14, true);
			AudioManager.playIfIdle(14, true);
		}
	}
}
