/*
 * Runs one race from loading to finish and draws every frame of it. startRace loads fonts, images
 * and track segments, builds four AI rivals and the player car, then calls resetRace. paint is
 * called once per frame: it advances the simulation in fixed 31 ms steps, then draws sky, road
 * strips, roadside objects, cars, HUD and banners. All state is static and shared. allCars is
 * re-sorted by track position on every step, elapsedTime/targetTime form the race clock, and
 * segmentBuffer is filled and then consumed in reverse within one paint. initArrays must run
 * before startRace, and releaseResources drops everything paint relies on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene implements GameHost {
    /**
     * Counts player-rival contacts that collideCars reports as true, so side rubs are not counted;
     * startRace and resetRace zero it.
     */
    public static int crashCount;
    public static int resetCounter;
    /**
     * Grows by 31 per step only once the player is past lap three and already in state 3; when it
     * exceeds 3000 paint restarts the game, giving about three seconds of simulated time after the
     * finish.
     */
    public static int idleTimer;
    private static long lastTimeMillis;
    /**
     * targetTime accumulates real milliseconds (at most 1000 per frame), and elapsedTime chases it
     * in 31 ms steps. Both start at -8000, so the countdown runs through negative times and the
     * race starts at 0.
     */
    private static int targetTime;
    private static int elapsedTime;
    /**
     * Per-lap times in milliseconds, rounded down to a multiple of 10; zero means that lap has not
     * been reached yet.
     */
    public static int[] splitTimes = new int[3];
    public static int totalTime;
    /**
     * queueBanner always adds two elements and paintBanners always removes two, so content and
     * timing stay paired at even and odd indices.
     */
    private static Vector messages;  // 横幅队列: 内容, {起始时间, 持续时间, 0}
    private static Image mapImage;
    /**
     * Weighted average of the player's rpm, (2 * old + new) / 3, never allowed below 102; it
     * drives the needle angle.
     */
    private static int smoothedRpm;
    /**
     * Eased toward the player's offsetY << 1; the dial shows this value >> 10.
     */
    private static int displaySpeed;
    /**
     * Shared scratch buffer: formatTime writes into it and the split-time panel reads it right
     * after, so each call overwrites the previous text.
     */
    private static StringBuffer textBuffer = new StringBuffer(8);
    /**
     * Touch regions are registered only on a frame where this is false; paint then sets it, and
     * resetFlags and resetRace clear it so the regions get rebuilt.
     */
    public static boolean hudDrawn;
    public static Playback playerCar;  // 玩家
    private static AiCar[] rivalCars;
    private static GameSprite[] allCars;
    /**
     * Filled by initArrays as -5460, -2730, 0, 5460 for rivals 0 to 3, added to levelSpeed to give
     * each rival its own pace.
     */
    private static int[] speedOffsets;  // 赛车间距
    /**
     * Sized to GameSprite.frameTableA and indexed by carType when the player car is built.
     */
    public static int[] vehicleColors;
    /**
     * Within this class only its length (11) is read, to choose the colour index handed to each
     * AiCar.
     */
    public static int[][] colors = {
        {1400, -8, -8}
        ,   {1176, 0, -24}
        ,   {1008, 0, 0}
        ,   {904, 7, 0}
        ,   {472, -8, -24}
        ,   {256, 0, 0}
        ,   {128, 0, 0}
        ,   {0,   0, 0}
        ,   {0,  -232, -40}
        ,   {0,  -224, -184}
        ,   {0,  -240, 16}};
    /**
     * Added after the rotation of the colour index. It is non-zero only at 0, 1, 4 and 5, so those
     * landings are bumped by 2 or 3. The largest result is 5 + 3 = 8, which stays inside colors.
     */
    private static int[] colorSkip = { 2, 2, 0, 0,  3, 3, 0, 0,  0, 0, 0 };
    /**
     * cameraOffset is the player's centerX minus twice cameraDistance. Row depths, object depths
     * and car drawing are all measured from it.
     */
    private static int cameraOffset;
    private static int cameraY;
    /**
     * Eased toward the player's nextRight >> 8, clamped to -128..64. It is subtracted from the
     * projection base each frame, as is shakeTimer.
     */
    public static int tiltAngle;
    /**
     * Decays by 7/8 per step, e.g. 200 → 175 → 153. While it is positive, tiltAngle snaps to its
     * target instead of easing.
     */
    public static int shakeTimer;
    /**
     * Both are set only by initProjection: horizonY from its argument, cameraDistance always 128.
     */
    public static int horizonY;
    public static int cameraDistance;
    /**
     * Resource ids read from the tail of the track file. themeId also picks the fill colour of the
     * band under the sky.
     */
    private static int horizonImageId;
    private static int themeId;
    private static int sideImageId;
    /**
     * initProjection writes entries 1..240, indexed by i + 120 for i from 120 down to -119.
     */
    private static int[] projectionTable;  // 透视表
    /**
     * With cameraDistance 128, the first row sits at depth 128 and further rows at 512 steps from
     * just above 128 to below 4096. That is at most 9 rows of 9 ints, 81 of the 136 slots.
     */
    private static int[] segmentBuffer;  // 暂存每行道路参数, 每行 9 项
    /**
     * Frozen at the finish from the sorted position, so the HUD place stops changing afterwards.
     */
    public static int playerPlace;

    /**
     * Tracks the segment under the camera reference point; paint advances it forward only and
     * resetRace rewinds it to segment 0.
     */
    private static int segmentIndex = 0;
    private static int segmentStart = 0;
    private static Clock currentSegment;
    private static int segmentEnd;
    private static int skyScroll;

    /**
     * References taken in loadTrack between load and unload; the sky drawing in paint dereferences
     * them without null checks.
     */
    private static Image skyImageA = null;
    private static Image skyImageB = null;
    private static Image horizonImage = null;

    /**
     * Vibration length in milliseconds for each counted player-rival contact.
     */
    private static final int BEEP_SHAKE_TIME = 200;
    private static final int IMG_TRACK_RECORD = 174;

    public static void initArrays() {
// 仅初始化场景数据
        vehicleColors = new int[GameSprite.frameTableA.length];
        // Allocates the scene buffers. It must run before startRace and paint, which index into
        // these arrays without allocating them.
        segmentBuffer = new int[136];

        projectionTable = new int[241];
        // Also sets horizonY to 256 and cameraDistance to 128 before any race starts.
        initProjection(256);

        speedOffsets = new int[4];
        // Worked values: i=3 gives 2730 and then +2730 = 5460; i=2 gives 0; i=1 gives -2730; i=0
        // gives -5460.
        for (int i = 4; i-- > 0; ) speedOffsets[i] = (i - 2) * 2730;
        speedOffsets[3] += 2730;
    }

    /**
     * Builds the whole race scene and ends with resetRace, so playerCar, rivalCars and messages
     * must all exist by then. Any exception anywhere aborts the rest silently, because the outer
     * catch is empty.
     */
    public static void startRace(int mapId, int carType, int levelSpeed, int difficulty) {
// 按 (赛道, 选手, AI 难度) 构建赛车场景
    try {
        // targetStep is bumped after each loading phase throughout this method and loadTrack.
        crashCount = 0;
        resetCounter = 0;
        idleTimer = 0;

        Resources.commit();
        GameCanvas.targetStep++;
        try {
            // The four font resources are requested and committed as one batch. Each is parsed
            // from its bytes and then released with release(id, 3).
            Resources.load(0, 1);
            Resources.load(1, 1);
            Resources.load(2, 1);
            Resources.load(3, 1);
            Resources.commit();
        } catch ( Exception e ) {}

        try {
            DataInputStream dis =
                    new DataInputStream(new ByteArrayInputStream(Resources.getBytes(0)));
            TextFont.whiteFont = TextFont.load(12, dis, -3, true, 0, 0xFFFFFF);
            dis.close();
        } catch (Exception e) {}
        Resources.release(0, 3);

        try {
            DataInputStream dis =
                    new DataInputStream(new ByteArrayInputStream(Resources.getBytes(1)));
            TextFont.redFont = TextFont.load(15, dis, -2, true, 0, 0xFF0040);
            dis.close();
        } catch (Exception e) {}
        Resources.release(1, 3);

        try {
            DataInputStream dis =
                    new DataInputStream(new ByteArrayInputStream(Resources.getBytes(2)));
            TextFont.smallFont = TextFont.load(6, dis, -1, true, 0, 0xFFFFFF);
            // Rewinding the underlying ByteArrayInputStream goes back to its start, so the same
            // glyph bytes are parsed a second time with a different colour.
            dis.reset();
            TextFont.smallRedFont = TextFont.load(6, dis, -1, true, 0, 0xFF0040);
            dis.close();
        } catch (Exception e) {}
        Resources.release(2, 3);

        try {
            DataInputStream dis =
                    new DataInputStream(new ByteArrayInputStream(Resources.getBytes(3)));
            TextFont.speedFont = TextFont.load(10, dis, 0, false, 0, 0xFF2020);
            dis.close();
        } catch (Exception e) {}
        Resources.release(3, 3);
        // Created here, before resetRace, which clears it, and before paint, which queues into it.
        messages = new Vector();

        GameCanvas.buildPauseMenu();
        GameCanvas.targetStep++;
        Resources.loadRange(852025, 2);
        Resources.commit();

        GameCanvas.targetStep++;

        Playback.loadImages();

        GameCanvas.targetStep++;

        // levelTable[mapId][0] names the track resource path and levelTable[mapId][2] the minimap
        // image id.
        loadTrack( Resources.getText(GameCanvas.levelTable[mapId][0]), GameCanvas.levelTable[mapId][2] );

        GameCanvas.targetStep++;

        InfoPage.loadImages();

        GameCanvas.targetStep++;

        Clock.loadImages();

        GameCanvas.targetStep++;

        ModelRenderer.reloadModels();

        GameCanvas.targetStep++;

        // Rival models by difficulty: below 2 uses models 6..8, exactly 2 uses 3..5, and 3 or
        // above uses 0..2.
        rivalCars = new AiCar[4];
        int minModel = 0, maxModel = 2;
        if ( difficulty < 2 ) {
            minModel = 6; maxModel = 8;
        } else if ( difficulty < 3 ) {
            minModel = 3; maxModel = 5;
        }
        // Random starting point for the colour rotation below; each rival then shifts it further.
        int colorIndex = MathUtil.random() % colors.length;
        // 前两辆对手按随机起点生成, 后两辆镜像复制
        for ( int rivalNo = 0; rivalNo < 2; ++rivalNo ) {
            // Moves colorIndex 5 places (22 / 4) modulo 11, then adds colorSkip. The largest
            // shift keeps it below 11.
            colorIndex = (colorIndex + ((colors.length << 1) / 4)) % colors.length;
            colorIndex += colorSkip[colorIndex];
            // Model is a random pick in [minModel, maxModel]. Speed is levelSpeed plus this
            // rival's offset, and the rotated index becomes its colour.
            rivalCars[rivalNo] = new AiCar(
                    MathUtil.random() % (maxModel - minModel + 1) + minModel,
                    levelSpeed + speedOffsets[rivalNo], colorIndex
                );
        GameCanvas.targetStep++;
            int mirror;
            // Rivals 3 and 2 are copies of 0 and 1 at their own speed offsets.
            if ( (mirror = 3 - rivalNo) != rivalNo ) {
                // For rivalNo 0 and 1 the mirror is 3 and 2, never equal, so both copies are
                // always made; each copy keeps its source's model and colour.
                rivalCars[mirror] = rivalCars[rivalNo].copyAt(
                            levelSpeed + speedOffsets[mirror]
                        );
            }
        GameCanvas.targetStep++;
        }
        // The player's colour comes from vehicleColors[carType].
        playerCar = new Playback(carType, vehicleColors[carType]);

        GameCanvas.targetStep++;

        // Rivals 0..3 followed by the player at index 4. paint reorders this array on every
        // simulation step.
        allCars = new GameSprite[ rivalCars.length + 1 ];
        for ( int i = rivalCars.length; i-- > 0; ) {
            allCars[i] = rivalCars[i];
        }
        allCars[ rivalCars.length ] = playerCar;
        RaceScene.resetRace();
    } catch ( Exception error ) {}
        return;
}

    /**
     * Reads the track as a stream of ints. First comes a segment count, then for each segment
     * eight fields and three counted lists: points, models and info entries. A trailer follows
     * whose first int is skipped, followed by the horizon, theme and side image ids. Read errors
     * are swallowed, leaving whatever segments were added so far.
     */
    private static void loadTrack(String trackPath, int mapImageId) {
// 加载赛道数据
    try {
        DataInputStream dis =
                new DataInputStream( trackPath.getClass().getResourceAsStream(trackPath) );
        for ( int count = dis.readInt(); count-- > 0; ) {
            int len = dis.readInt(),
                    roadBank = dis.readInt(),
                    slope = dis.readInt(),
                    curve = dis.readInt(),
                    kerbType = dis.readInt(),
                    kerbShift = dis.readInt(),
                    terrainBank = dis.readInt(),
                    speedLimit = dis.readInt();
            Clock section = new Clock( len, roadBank, slope );
            Clock.addSegment(section);
            // A curve of -1 leaves the segment without a curve.
            if ( curve != -1 ) section.setCurve(curve, kerbType);
            section.setBank(kerbShift, terrainBank);
            section.setSpeedLimit(speedLimit);

            for ( int i = dis.readInt(); i-- > 0; ) {
                section.addPoint( dis.readInt(), dis.readInt() );
            }

            for ( int i = dis.readInt(); i-- > 0; ) {
                int shift = dis.readInt(),
                        height = dis.readInt(), depth = dis.readInt();
                ModelRenderer model = new ModelRenderer();
                model.read(dis);
                section.addModel( shift, model, height, depth );
            }

            for ( int i = dis.readInt(); i-- > 0; ) {
                int posType = dis.readInt(),
                    infoType = dis.readInt(),
                    arg1 = dis.readInt(), arg2 = dis.readInt(),
                    arg3 = dis.readInt(), arg4 = dis.readInt(),
                    arg5 = dis.readInt();
                // Only entries whose infoType is -1 carry an eighth int, so this branch must read
                // it to stay aligned with the stream.
                if ( infoType == -1 ) {
                    int arg6 = dis.readInt();

                    section.addInfo(
                        new InfoPage( posType, infoType, arg1, arg2, arg3, arg4, arg5, arg6 )
                    );
                } else {
                    section.addInfo(
                        new InfoPage( posType, infoType, arg1, arg2, arg3, arg4, arg5 )
                    );
                }
            }
        }

        // The first trailer int is read and discarded to reach the three image ids.
        dis.readInt();
        horizonImageId = dis.readInt();
        themeId = dis.readInt();
        sideImageId = dis.readInt();
        dis.close();
    } catch ( Exception e ) {}

        try {
GameCanvas.targetStep++;
GameCanvas.targetStep++;
GameCanvas.targetStep++;
} catch (Exception e) {
}
        try {
            // The three images are loaded and committed, their references kept in fields, and then
            // unloaded from the resource table again.
            Resources.load(horizonImageId, 2);
            Resources.load(themeId, 2);
            Resources.load(sideImageId, 2);
            Resources.commit();
            skyImageA = Resources.getImage(themeId);
            skyImageB = Resources.getImage(sideImageId);
            horizonImage = Resources.getImage(horizonImageId);

            Resources.unload(horizonImageId, 2);
            Resources.unload(themeId, 2);
            Resources.unload(sideImageId, 2);
            Resources.commit();
GameCanvas.targetStep++;
        } catch (Exception e) {}

    try {
        // Built from the segments registered above, so it must come after the track is read.
        mapImage = Clock.buildMapImage(mapImageId);
GameCanvas.targetStep++;
    } catch ( Exception e ) {}
    }

    /**
     * After this, paint must not run until loadTrack sets the images again, since the sky drawing
     * reads their widths.
     */
    public static void clearImages() {
        skyImageA = null;
        skyImageB = null;
        horizonImage = null;
    }

    /**
     * Drops every reference the race holds and unloads its resource ranges. A new startRace is
     * needed before paint can run again.
     */
    public static void releaseResources() {
        messages = null;
        mapImage = null;
        clearImages();
        InfoPage.releaseImages();
        ModelRenderer.clearModels();
        Clock.clear();
        TextFont.whiteFont = null;
        TextFont.redFont = null;
        TextFont.smallFont = null;
        TextFont.smallRedFont = null;
        TextFont.speedFont = null;
        playerCar = null;
        allCars = null;

        rivalCars = null;
        Playback.carFrames = null;
        Playback.gearPanel = null;
        Playback.carShadows = null;
        Playback.wheelFrames = null;
        Playback.smokeFrames = null;
        Playback.sparkFrames = null;
        Playback.brakeLights = null;
        Playback.turboFrames = null;
        Playback.dustFrames = null;
        Playback.skidFrames = null;
        Playback.flashFrames = null;
        try {
            Resources.unloadRange(327849, 3);
            Resources.unloadRange(524769, 3);
            Resources.unloadRange(852025, 3);
            Resources.commit();
            Resources.commit();
        } catch ( Exception e ) {}
    }

    public static void applyInput(int steer) {
        playerCar.steer(steer);
    }

    /**
     * Restarting the wall-clock reference keeps the time spent away, such as a pause, out of the
     * next frame's slice. Clearing hudDrawn makes the next paint register touch regions again.
     */
    public static void resetFlags() {
        hudDrawn = false;
        lastTimeMillis = System.currentTimeMillis();
    }

    public static void resetRace() {
// 按照当前 (选手, 车道数据) 重置赛车.
        crashCount = 0;
        // Returns to the pre-countdown state. Rival i is placed at 512 * (i + 2) along the track,
        // i.e. 1024, 1536, 2048, 2560, alternating lateral -640 for even i and 640 for odd i.
        resetCounter = 0;
        idleTimer = 0;

        // -8000 gives eight seconds of countdown, with banners at -6000, -4000, -2000 and 0.
        elapsedTime= -8000;
        lastTimeMillis = System.currentTimeMillis();
        targetTime = -8000;
        playerCar.reset();

        smoothedRpm = 0;
        displaySpeed = 0;
        playerCar.setState(1);
        for ( int i = 0; i < 4; ++i ) {
        rivalCars[i].placeAt(512 * (i + 2), (i & 1) > 0? 640: -640);
        rivalCars[i].setMode(1);
        }
        messages.removeAllElements();

        splitTimes[2] = splitTimes[1] = splitTimes[0] = 0;
        tiltAngle = 0;
        hudDrawn = false;
        segmentStart = 0;
        segmentIndex = 0;
        // Segment tracking restarts at segment 0, position 0, to match the cars being placed near
        // the start.
        currentSegment = Clock.getSegment(segmentIndex);
        segmentEnd = segmentStart + currentSegment.length;
        skyScroll = 0;
    }

    /**
     * Advances the race to the current wall-clock time, then draws the frame. If the idle timer
     * has run out it restarts the game and returns before drawing.
     */
    public static void paint(Graphics g) {
// 固定 31ms 步长推进逻辑, 然后渲染赛道与界面
    long curTime = System.currentTimeMillis();
    // Real milliseconds since the previous paint or since resetFlags/resetRace.
    int timeSlice = (int) (curTime - lastTimeMillis);
    lastTimeMillis = curTime;

// When this flag is set, the player jumps to three laps and each split is set to lapTime plus a
// random offset of up to ±1/32 of it, rounded down to 10 ms. The flag is then cleared, so this
// runs once.
if (GameCanvas.cheatKeys[0]) {
((GameSprite) playerCar).centerX = Clock.lapLength() * 3;
int lapTime = Clock.lapLength() * 1000 / 60300 * 1000 / ((playerCar.halfWidth << 1) * 9 / 10240 * 1000 / 60 / 60);

splitTimes[0] = lapTime + (MathUtil.random() % (lapTime / 16) - lapTime / 32);
splitTimes[0] -= splitTimes[0] % 10;  //圆整到 0.01 秒
splitTimes[1] = lapTime + (MathUtil.random() % (lapTime / 16) - lapTime / 32);
splitTimes[1] -= splitTimes[1] % 10;
splitTimes[2] = lapTime + (MathUtil.random() % (lapTime / 16) - lapTime / 32);
splitTimes[2] -= splitTimes[2] % 10;

GameCanvas.cheatKeys[0] = false;
}
    // Capping the slice to 1000 bounds a frame after a long stall to about 33 steps.
    if ( timeSlice > 1000 ) {
        timeSlice = 1000;
    }
    // Example: with elapsedTime at 0 and a 100 ms slice, steps run at 0, 31, 62 and 93, leaving
    // elapsedTime at 124. That 24 ms surplus is carried into the next frame.
    for ( targetTime += timeSlice; elapsedTime < targetTime; elapsedTime += 31 ) {
    // 按赛道位置排序, 领先者在前
    for ( int i = allCars.length; i-- > 0; ) {
        // Exchange sort in descending centerX. Whenever a later car is further along, it swaps
        // forward, so index 0 ends up as the leader.
        for ( int j = i; j-- > 0; ) {
            if ( allCars[i].centerX > allCars[j].centerX ) {
                GameSprite temp = allCars[j];
                allCars[j] = allCars[i];
                allCars[i] = temp;
            }
        }
    }

    // The player moves before the rivals drive, so rivals react to its position for this step.
    playerCar.step();

    for ( int i = 0; i < allCars.length; ++i ) {
        if ( allCars[i] != playerCar ) {
            AiCar rival = (AiCar) allCars[i];
            // Each rival gets the car directly ahead of it in sorted order (null for the leader)
            // and the player.
            rival.drive(i > 0 ? allCars[i - 1] : null, playerCar);
        }
    }

    for ( int i = 4; i-- > 0; ) {
        // Only contacts that collideCars reports as true vibrate and count.
        if ( collideCars(playerCar, rivalCars[i]) ) {
            Feedback.vibrate(BEEP_SHAKE_TIME);
            ++crashCount;
        }
    }

    // Each unordered rival pair is resolved once; the result is not counted.
    for ( int i = rivalCars.length; i-- > 1; ) {
        for ( int j = i; j-- > 0; ) {
            collideCars( rivalCars[i], rivalCars[j] );
        }
    }

    // The target is clamped and then eased a quarter of the way per step: from 0 toward 64, tilt
    // becomes 16, then 28, then 37.
    int targetTiltAngle = playerCar.nextRight >> 8;
    if ( targetTiltAngle > 64 ) targetTiltAngle = 64;
    if ( targetTiltAngle < -128 ) targetTiltAngle = -128;
    tiltAngle = (tiltAngle * 3 + targetTiltAngle) >> 2;
    if ( shakeTimer > 0 ) tiltAngle = targetTiltAngle;
    shakeTimer = (shakeTimer * 7) >> 3;
// Integer division truncates toward zero, so a position less than one lap before the start line
// still gives lap 0.
int lapNo = ((GameSprite) playerCar).centerX / Clock.lapLength();
if ( lapNo >= 0 ) {
if ( lapNo < 3 ) {
// A zero split means this is the first step in the lap, so the lap-start sound plays only for the
// second and third laps.
if ( splitTimes[ lapNo ] == 0 ) {
    if ( lapNo == 1 ) Feedback.playSound(1, false);
    else if ( lapNo == 2 ) Feedback.playSound(2, false);
}
// Rewritten every step while in the lap, so it tracks the running lap time. Example: elapsedTime
// 65432 with split 0 at 30000 gives 65430 - 30000 = 35430.
splitTimes[ lapNo ] = elapsedTime - (elapsedTime % 10);
for ( int i = lapNo; i-- > 0; )
splitTimes[lapNo] -= splitTimes[i];
} else if ( playerCar.getState() != 3 ) {
// First step past lap three: show the finish banner, switch to state 3 so this runs only once,
// freeze the place and sum the splits.
queueBanner(new Image[] { Resources.getImage(IMG_TRACK_RECORD), Resources.getImage(173) }, elapsedTime, 3000);
playerCar.setState(3);
int index = 0;
for ( int i = allCars.length; i-- > 0; ) {
if ( allCars[i] == playerCar ) {
index = i;
break;
}
}
// allCars is sorted leader-first, so the index plus one is the place.
playerPlace = index + 1;

totalTime = 0;
for ( int i = 0; i < splitTimes.length; ++i ) {
totalTime += splitTimes[i];
}

GameCanvas.startTrack();
} else idleTimer += 31;
}

// 倒计时
if ( elapsedTime < 0 && elapsedTime + 31 >= 0 ) {
// Each countdown check fires on exactly one step, the one whose 31 ms window crosses the
// threshold; e.g. a step at -20 reaches 11 and fires here. At 0 the player moves to state 2 and
// the rivals to mode 2, starting the race.
queueBanner(new Image[] { Resources.getImage(IMG_TRACK_RECORD), Resources.getImage(172) }, 0, 2000);
Feedback.playSound(6, false);
Feedback.playMusic(14, true);

playerCar.setState(2);
for ( int i = 4; i-- > 0; ) {
rivalCars[i].setMode(2);
}
}

if ( elapsedTime < -2000 && elapsedTime + 31 >= -2000 ) {
queueBanner(new Image[] { Resources.getImage(IMG_TRACK_RECORD), Resources.getImage(169) }, -2000, 1500);
Feedback.playSound(5, false);
}

if ( elapsedTime < -4000 && elapsedTime + 31 >= -4000 ) {
queueBanner(new Image[] { Resources.getImage(IMG_TRACK_RECORD), Resources.getImage(170) }, -4000, 1500);
Feedback.playSound(4, false);
}

if ( elapsedTime < -6000 && elapsedTime + 31 >= -6000 ) {
queueBanner(new Image[] { Resources.getImage(IMG_TRACK_RECORD), Resources.getImage(171) }, -6000, 1500);
Feedback.playSound(3, false);
}
}

// --- 渲染赛道环境
if ( idleTimer > 3000 ) { idleTimer = 0; GameCanvas.restartGame(); return; }
// Clears the screen in whatever colour is current before the sky and road are drawn.
g.fillRect(0, 0, 240, 260);
cameraOffset = ((GameSprite) playerCar).centerX - (cameraDistance << 1);
cameraY = playerCar.centerY;
// The horizon base is lowered by tilt and shake for this frame; this call also sets cameraDistance
// back to 128.
initProjection(256 - tiltAngle - shakeTimer);
// Advances the tracked segment while the camera reference passes its end, wrapping modulo
// segmentCount so the track loops. skyScroll accumulates the background scroll each completed
// segment's curve contributes.
while ( cameraDistance + cameraOffset > segmentEnd ) {
// The completed segment's whole-length curve contribution is added before the next segment becomes
// current.
skyScroll -= ((currentSegment.curve * 240 >> 10) * currentSegment.length >> 3) / 8192;
segmentStart += currentSegment.length;
segmentIndex = (segmentIndex + 1) % Clock.segmentCount();
currentSegment = Clock.getSegment(segmentIndex);
segmentEnd = segmentStart + currentSegment.length;
}
// The accumulated scroll plus the current segment's share, in proportion to how far the camera
// reference is into it.
int backgroundX = skyScroll - ((currentSegment.curve * 240 >> 10) * (cameraDistance + cameraOffset - segmentStart) >> 3) / 8192;
int curveSlope = 0;
int curveX = 0;
// Road height at the camera reference within the current segment. It is subtracted from every row
// so the road is drawn relative to the camera.
int cameraRise = currentSegment.slope * (8192 - MathUtil.cos(4096 * (cameraDistance + cameraOffset - segmentStart) / currentSegment.length) >> 3) >> 11;
int heightSum = 0;
Clock seg = currentSegment;
int segIdx = segmentIndex;
int segStart = segmentStart;
int segEnd = segmentEnd;
int segDepth = cameraDistance;
// row is the index of the 512-unit stripe under the camera reference; depth is the next stripe
// boundary measured from cameraOffset.
int row = (cameraDistance + cameraOffset) / 512;
int depth = (row + 1 << 9) - cameraOffset;

// 每行 9 项: 深度, 缩放, x, 屏幕 x, y, 屏幕 y, 路段号, 路段起点, 行号
int count = 0;
segmentBuffer[count++] = cameraDistance;
// The first row is at depth cameraDistance: 81920 / 128 = 640.
int scale = segmentBuffer[count++] = 81920 / cameraDistance;
int roadY = horizonY - ((seg.slope * (8192 - MathUtil.cos(4096 * (cameraDistance + cameraOffset - segStart) / seg.length)) >> 14) - cameraRise);
segmentBuffer[count++] = -cameraY;
// Screen x is 120 plus x * scale >> 10, and screen y is 140 plus y * scale >> 10.
segmentBuffer[count++] = (-cameraY * scale >> 10) + 120;
segmentBuffer[count++] = roadY;
segmentBuffer[count++] = (roadY * scale >> 10) + 140;
segmentBuffer[count++] = segIdx;
segmentBuffer[count++] = segStart;
segmentBuffer[count++] = row;
int topY = 260;
// Later rows step 512 deeper until depth 4096. The inner loop crosses every segment boundary
// passed on the way, folding the finished segment's curve into curveX/curveSlope and its slope
// into heightSum. Rows past a boundary therefore continue from where the previous segment ended.
for ( ; depth < 4096; depth += 512 ) {
for ( ; depth + cameraOffset > segEnd && depth < 4096; segEnd = segStart + seg.length ) {
int dz = segEnd - segDepth - cameraOffset;
curveX += (seg.curve * (8192 - MathUtil.cos(dz << 11 >> 13)) >> 13) + (dz * curveSlope >> 10);
curveSlope += (MathUtil.sin(dz << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
segDepth = segEnd - cameraOffset;
heightSum += seg.slope;
segStart += seg.length;
segIdx = (segIdx + 1) % Clock.segmentCount();
seg = Clock.getSegment(segIdx);
}
int dz = depth - segDepth;
int posX = curveX + (seg.curve * (8192 - MathUtil.cos(dz << 11 >> 13)) >> 13) + (dz * curveSlope >> 10);
int posY = horizonY - ((seg.slope * (8192 - MathUtil.cos(4096 * (depth + cameraOffset - segStart) / seg.length)) >> 14) - cameraRise + heightSum);
segmentBuffer[count++] = depth;
// e.g. depth 1024 gives a scale of 80, one eighth of the nearest row's 640.
int rowScale = segmentBuffer[count++] = 81920 / depth;
segmentBuffer[count++] = posX - cameraY;
segmentBuffer[count++] = ((posX - cameraY) * rowScale >> 10) + 120;
segmentBuffer[count++] = posY;
segmentBuffer[count++] = (posY * rowScale >> 10) + 140;
// topY keeps the highest screen y of any road row. It limits the sky clip and is passed to
// InfoPage painting.
topY = (posY * rowScale >> 10) + 140 < topY ? (posY * rowScale >> 10) + 140 : topY;
segmentBuffer[count++] = segIdx;
segmentBuffer[count++] = segStart;
segmentBuffer[count++] = row;
row++;
}

// 远景
Image scenery = currentSegment.getScenery();
// Sky drawing is clipped to 5 pixels below the highest road row.
int sceneryY = currentSegment.sceneryY + 5;
int clipHeight = topY + 5;
int bgOffset;
if ( backgroundX < 0 ) {
// Wraps the scroll into one 960-pixel period: backgroundX -100 gives -100 + 960 = 860, and 100
// stays 100.
bgOffset = backgroundX % 960 + 960;
} else {
bgOffset = backgroundX % 960;
}
g.setClip(0, 0, 240, 260);
int tileX = bgOffset;
boolean useA = false;
// Walks left from bgOffset by alternating tile widths until at or left of the screen edge, so the
// drawing loop below starts off-screen and reproduces the same tile sequence.
while ( tileX > 0 ) {
if ( tileX <= horizonImage.getWidth() / 2 ) {
tileX -= horizonImage.getWidth();
continue;
}
tileX -= useA ? skyImageA.getWidth() : skyImageB.getWidth();
useA = !useA;
}
g.setClip(0, 0, 240, clipHeight);
while ( tileX < 240 ) {
// horizonImage is drawn only where the walk lands on bgOffset or bgOffset - 960, once per 960-pixel
// period.
if ( tileX != bgOffset && tileX != bgOffset - 960 ) {
g.drawImage(useA ? skyImageA : skyImageB, tileX, 0, 20);
tileX += useA ? skyImageA.getWidth() : skyImageB.getWidth();
useA = !useA;
continue;
}
g.drawImage(horizonImage, tileX, 0, 20);
tileX += horizonImage.getWidth();
}
// Colour for the band under the sky image; other themes keep whatever colour is current.
switch ( themeId ) {
case 131:
g.setColor(-10981547);
break;
case 137:
g.setColor(-14276034);
break;
case 140:
g.setColor(-15264492);
break;
default:
break;
}
g.fillRect(0, skyImageA.getHeight(), 240, 30);
if ( scenery != null ) {
int sceneryX;
// The scenery strip is tiled from the first x at or left of 0 in step with the sky.
if ( (sceneryX = bgOffset % scenery.getWidth()) > 0 ) {
sceneryX -= scenery.getWidth();
}
for ( ; sceneryX < 240; sceneryX += scenery.getWidth() ) {
g.drawImage(scenery, sceneryX, sceneryY, 20);
}
}

// 从远到近绘制道路条带
int farRow = segmentBuffer[--count];
count--;
int farSeg = segmentBuffer[--count];
int farScreenY = segmentBuffer[--count];
count--;
int farScreenX = segmentBuffer[--count];
count--;
int farScale = segmentBuffer[--count];
int farDepth = segmentBuffer[--count];
// segIdx is now the farthest row's segment, and its objects are walked from the last one down.
int objectIndex = Clock.getSegment(segIdx).getObjects().size() - 1;
// The fill rectangle is drawn at most once per frame, and only if the farthest segment has a fill
// colour.
boolean fillPending = seg.fillColor != 0;
int[] buffer = GameCanvas.frameBuffer;
int length = buffer.length;
buffer[0] = 0;
// Clears frameBuffer by doubling copies. For length 10 it copies 1, 2, 4 and then 2 elements. With
// processAlpha true at the blit, zero pixels are fully transparent, so only pixels set during the
// strip loop show.
for ( int i = 1; i < length; i <<= 1 ) {
System.arraycopy(buffer, 0, buffer, i, length - i < i ? length - i : i);
}
// Pops rows from far to near, each paired with the previously popped (farther) row to form one
// strip.
while ( count > 0 ) {
int nearRow = segmentBuffer[--count];
int nearSegStart = segmentBuffer[--count];
int nearSeg = segmentBuffer[--count];
int nearScreenY = segmentBuffer[--count];
int nearY = segmentBuffer[--count];
int nearScreenX = segmentBuffer[--count];
int nearX = segmentBuffer[--count];
int nearScale = segmentBuffer[--count];
int nearDepth = segmentBuffer[--count];
Clock nearProps = Clock.getSegment(nearSeg);
g.setClip(0, 0, 240, 260);
Clock farProps = Clock.getSegment(farSeg);
int nearWidth = nearScale << 1;
int farWidth = farScale << 1;
// Width and centre are interpolated per scanline in 10-bit fixed point. Example: width 20 to 160
// over 40 lines gives a step of 140 * 1024 / 40 = 3584, i.e. 3.5 pixels per line.
int y = farScreenY;
int bottom = nearScreenY;
if ( y < bottom ) {
    int dWidth = nearWidth - farWidth;
    int dCenter = nearScreenX - farScreenX;
    int rows = bottom - y;
    int w = farWidth << 10;  // 定点 10 位
    int cx = farScreenX << 10;
    int wStep = (dWidth << 10) / rows;
    int cxStep = (dCenter << 10) / rows;
    // Clamped after the steps are computed, so clipping at the screen bottom does not change the
    // slope.
    if ( bottom > 260 ) bottom = 260;
    while ( y++ < bottom ) {
        int center = cx >> 10;
        // Asphalt spans 1.25 times the strip width around the centre (1/2 + 1/8 on each side). For
        // width 64: left = centre - 40 and roadWidth 80.
        int left = center - (w >> 11) - (w >> 13);
        int roadWidth = (w >> 10) + (w >> 12);
        int right = left + roadWidth;
        // Edge lines are width / 64, at least one pixel.
        int lineWidth = w >> 16;
        if ( lineWidth == 0 ) lineWidth = 1;
        // The grass areas use the far row's segment colours. One specific colour also gets a
        // second band of another colour beyond one road width.
        if ( left > 0 ) {
            g.setColor(farProps.leftColor);
            g.fillRect(0, y, left, 1);
            if ( farProps.leftColor == -205450 ) {
                g.setColor(4210943);
                if ( left - roadWidth > 0 ) {
                    g.fillRect(0, y, left - roadWidth, 1);
                }
            }
        }
        if ( right < 240 ) {
            g.setColor(farProps.rightColor);
            g.fillRect(right, y, 240 - right, 1);
            if ( farProps.rightColor == -205450 ) {
                g.setColor(4210943);
                if ( right + roadWidth < 240 ) {
                    g.fillRect(right + roadWidth, y, 240 - right - roadWidth, 1);
                }
            }
        }
        g.setColor(6316128);
        g.fillRect(left, y, roadWidth, 1);
        g.setColor(16777215);
        g.fillRect(left, y, lineWidth, 1);
        g.fillRect(right - lineWidth, y, lineWidth, 1);
        // Lane dashes only on odd stripes, at centre ± 0.3125 of the width (1/4 + 1/16).
        if ( (farRow & 1) > 0 ) {
            g.fillRect(center - (w >> 12) - (w >> 14), y, lineWidth, 1);
            g.fillRect(center + (w >> 12) + (w >> 14) - lineWidth, y, lineWidth, 1);
        }
        // A centre pair, each line one lineWidth wide, separated by two lineWidths.
        g.setColor(16777088);
        g.fillRect(center - lineWidth - lineWidth, y, lineWidth, 1);
        g.fillRect(center + lineWidth, y, lineWidth, 1);
        w += wStep;
        cx += cxStep;
    }
}

// Placed at the near row and sized by the far scale: 3.75 × farScale + 2 wide and farScale + 1
// high.
if ( fillPending && nearProps.fillColor != 0 ) {
    g.setColor(nearProps.fillColor);
    g.fillRect(nearScreenX - farScale * 1920 / 1024, nearScreenY - farScale, farScale * 3840 / 1024 + 2, farScale + 1);
    g.setClip(0, 0, 240, 260);
    fillPending = false;
}

// objectIndex carries over between strips of the same segment and is reset when the segment
// changes. Objects are drawn if their depth falls in [nearDepth, farDepth). The walk stops at the
// first object nearer than the strip, leaving it for a nearer strip, which relies on each
// segment's objects being in ascending position order.
Vector objects = nearProps.getObjects();
if ( objects != null ) {
    if ( nearSeg != farSeg ) {
        objectIndex = objects.size() - 1;
    }

    for ( ; objectIndex >= 0; objectIndex-- ) {
        Object item = objects.elementAt(objectIndex);
        if ( item instanceof InfoPage ) {
            InfoPage page = (InfoPage) item;
            int posDepth = page.position + nearSegStart - cameraOffset;
            if ( posDepth >= nearDepth && posDepth < farDepth ) {
                // Type 0 is drawn against the near row only; type 1 spans both rows of the strip.
                if ( page.type == 0 ) {
                    page.paint(nearScale, nearScreenX, nearScreenY, topY);
                } else if ( page.type == 1 ) {
                    page.paint(nearScale, nearScreenX, nearScreenY, farScale, farScreenX, farScreenY, topY);
                }
            }
            if ( posDepth < nearDepth ) {
                break;
            }
        } else if ( item instanceof int[][] ) {
            int[][] data = (int[][]) item;
            int posDepth = data[0][1] + nearSegStart - cameraOffset;
            if ( posDepth >= nearDepth && posDepth < farDepth ) {
                ModelRenderer.renderModel(g, data, nearX, nearY, nearDepth);
            }
            if ( posDepth < nearDepth ) {
                break;
            }
        }
    }
}
// count - 3 is the segment field of the next nearer row still in the buffer; it is left at 0 when
// none remain.
int nextSegIdx = 0;
if ( count > 0 ) {
nextSegIdx = segmentBuffer[count - 3];
}
// The segment painter is told whether the stripe is odd, whether this is the nearest strip and
// whether the next strip changes segment.
nearProps.paint(g, nearScreenX, nearScreenY + 1, farScreenX, farScreenY + 1, nearScale, farScale, (farRow & 1) > 0, count <= 0, nextSegIdx != nearSeg);
// The near row becomes the far row of the next strip.
farRow = nearRow;
farSeg = nearSeg;
farScreenY = nearScreenY;
farScreenX = nearScreenX;
farScale = nearScale;
farDepth = nearDepth;
}
// Overlays the pixel buffer after all strips and objects are drawn.
g.drawRGB(GameCanvas.frameBuffer, 0, 240, 0, 0, 240, 260, true);
g.setClip(0, 0, 240, 260);

// --- 渲染赛车
for ( int i = 0; i < allCars.length; ++i ) {
// Rivals are drawn leader-first, and the player last, on top of them.
if ( allCars[i] != playerCar ) {
allCars[i].paint(g, cameraOffset, -cameraY);
}
}
playerCar.paint(g, cameraOffset, -cameraY);

// --- 渲染界面: 名次
Image panel = Resources.getImage(58);
Image panelBg = Resources.getImage(57);
int width = panel.getWidth();
int height = panel.getHeight();
int x = 240 - width;
g.drawImage(panel, x, 3, 20);
int top = height + 3;
int bottom = top + 6 + TextFont.bannerFont.height + TextFont.redFont.height;
g.setClip(0, top, 240, bottom - top);
for ( int y = top; y < bottom; y += panelBg.getHeight() ) {
g.drawImage(panelBg, x, y, 20);
}
int textY = top + 2;
g.setClip(0, 0, 240, 260);
TextFont.smallFont.drawString(Resources.getText(367), x + 4, textY, g);
textY += TextFont.smallFont.height + 2;
// Three white-font character widths are reserved on the right for "/N"; the place number is
// right-aligned against them.
int placeX = x + width - TextFont.whiteFont.charWidth * 3;
int place = 0;
for ( int i = allCars.length; i-- > 0; ) {
if ( allCars[i] == playerCar ) {
place = i;
break;
}
}
place++;

// After the finish the sorted position can still change, so the frozen place is shown instead.
if ( playerCar.getState() == 3 ) {
place = playerPlace;
}

int carCount = allCars.length;
String placeText = Integer.toString(place);
TextFont.redFont.drawString(placeText, placeX - TextFont.redFont.stringWidth(placeText), textY, g);
String countText = new StringBuffer().append("/").append(carCount).toString();
TextFont.whiteFont.drawString(countText, placeX, textY + TextFont.redFont.height - TextFont.whiteFont.height, g);
int blockY = textY + (TextFont.redFont.height + 2);

// 档位
g.drawImage(panel, x, blockY, 20);
// Gear block, laid out directly under the place block.
top = blockY + height;
bottom = top + 6 + TextFont.smallFont.height + Playback.gearPanel.getHeight();
g.setClip(0, top, 240, bottom - top);
for ( int y = top; y < bottom; y += panelBg.getHeight() ) {
g.drawImage(panelBg, x, y, 20);
}
textY = top + 2;
g.setClip(0, 0, 240, 260);
TextFont.smallFont.drawString(Resources.getText(368), x + 4, textY, g);
textY += TextFont.smallFont.height + 2;
playerCar.paintGear(g, x, textY);
blockY = textY + (Playback.gearPanel.getHeight() + 2);

// 分段计时
g.drawImage(panel, x, blockY, 20);
// Split-times block, with room for the header and three time lines.
top = blockY + height;
bottom = top + 10 + TextFont.smallFont.height * 3 + TextFont.smallFont.height;
g.setClip(0, top, 240, bottom - top);
for ( int y = top; y < bottom; y += panelBg.getHeight() ) {
g.drawImage(panelBg, 240 - width, y, 20);
}
textY = top + 2;
g.setClip(0, 0, 240, 260);
TextFont.smallFont.drawString(Resources.getText(369), 240 - width + 4, textY, g);
textY += TextFont.smallFont.height + 2;
int best = Integer.MAX_VALUE;
int bestIndex = -1;
// Laps passed by the camera position, capped at 3. The lowest positive split among them is drawn
// in red.
int passed = cameraOffset / Clock.lapLength();
if ( passed > 3 ) passed = 3;
for ( int i = passed; i-- > 0; ) {
if ( splitTimes[i] > 0 && splitTimes[i] < best ) {
bestIndex = i;
best = splitTimes[bestIndex];
}
}
for ( int i = 0; i < splitTimes.length; ++i ) {
// StringBuffer.delete clamps its end to the current length, so passing the capacity empties the
// buffer.
if ( textBuffer.capacity() > 0 ) textBuffer.delete(0, textBuffer.capacity());
// Negative or zero splits show the blank text; otherwise formatTime fills the shared buffer.
int time = splitTimes[i] < 0? 0: splitTimes[i];
if ( time != 0 ) formatTime(time);
else textBuffer.append(GameCanvas.blankText);
TextFont font = i == bestIndex? TextFont.smallRedFont: TextFont.smallFont;
// Right-aligned to a width of seven characters of the chosen font.
font.drawString(textBuffer.toString(), 240 - font.charWidth * 7, textY, g);
textY += font.height + 2;
}

g.drawImage(panel, 240 - width, textY, 20);
int gaugeY = textY + height + 4;

// 触控按钮
Image settingImage = Resources.getImage(481);
// The settings region is removed and re-added only on a frame where the HUD has not yet been
// drawn.
g.drawImage(settingImage, 1, 1, 20);
if ( !hudDrawn ) {
GameCanvas.removeTouchRegion(38);
GameCanvas.removeTouchRegion(39);
GameCanvas.addTouchRegion(0, 0, 60, 65, 38);
}
Image gearImage = Resources.getImage(484 + playerCar.nextLeft);
// When lastIndex is below 1 (shown as "N" on the dial), one touch region covers the whole bottom
// strip. Otherwise there are three 80-pixel regions plus one over the gear image.
if ( playerCar.lastIndex < 1 ) {
Image button = Resources.getImage(482);
int buttonY = 260 - button.getHeight() - 1 - 20;
g.drawImage(button, 1, buttonY, 20);
g.drawImage(button, 239 - button.getWidth(), buttonY, 20);
if ( !hudDrawn ) {
GameCanvas.addTouchRegionAbs(0, buttonY - 1, 240, 260, 130);
}
} else {
Image left = Resources.getImage(488);
Image right = Resources.getImage(489);
Image handbrake = Resources.getImage(483);
int buttonY = 260 - left.getHeight() - 1;
g.drawImage(left, 1, buttonY, 20);
g.drawImage(right, 239 - right.getWidth(), buttonY, 20);
g.drawImage(handbrake, (240 - handbrake.getWidth()) / 2, 259 - handbrake.getHeight(), 20);
if ( !hudDrawn ) {
GameCanvas.addTouchRegionAbs(0, buttonY - 1, 80, 260, 128);
GameCanvas.addTouchRegionAbs(80, buttonY - 1, 160, 260, 131);
GameCanvas.addTouchRegionAbs(160, buttonY - 1, 240, 260, 129);
GameCanvas.addTouchRegion(160, gaugeY, 80, gearImage.getHeight(), 132);
}
}
g.drawImage(gearImage, 240 - gearImage.getWidth(), gaugeY, 20);
hudDrawn = true;

// 转速表与速度
Image dial = Resources.getImage(59);
// The dial sits left of the gear image, overlapping it by a quarter of its width.
int dialX = 240 - dial.getWidth() - gearImage.getWidth() * 3 / 4;
int dialY = gaugeY;
g.drawImage(dial, dialX, dialY, 20);
g.setColor(16777088);
int rpm = playerCar.rpm > 1024? 1024: playerCar.rpm;
// Example: from 102 with rpm 1024, the average becomes (204 + 1024) / 3 = 409.
if ( (smoothedRpm = ((smoothedRpm << 1) + rpm) / 3) < 102 ) smoothedRpm = 102;
// rpm 102 maps to 3594 and rpm 1024 maps to 5248 + 3072 = 8320.
int angle = (5248 * smoothedRpm >> 10) + 3072;
int needleX = MathUtil.cos(angle) << 5 >> 13;
int needleY = MathUtil.sin(angle) << 5 >> 13;
int hubX = dialX + 35;
int hubY = dialY + 43;
// A perpendicular offset of 1/12 of the needle vector forms the triangle's base around the hub.
int baseX = needleY / 12;
int baseY = needleX / 12;
TextFont digits = TextFont.speedFont;
int speedDelta;
// Rises ease a quarter of the gap per frame (0 toward 1000 gives 250, then 437). Drops or gaps of
// 4 or less snap at once.
if ( (speedDelta = (((GameSprite) playerCar).offsetY << 1) - displaySpeed) > 4 ) {
displaySpeed += speedDelta >> 2;
} else {
displaySpeed = ((GameSprite) playerCar).offsetY << 1;
}
String speedText = Integer.toString(displaySpeed >> 10);
digits.drawString(speedText, dialX + 43 - digits.stringWidth(speedText), dialY + 2, g);
digits.drawString(playerCar.lastIndex == 0 ? "N" : Integer.toString(playerCar.lastIndex), dialX + 40, dialY + 48, g);
g.fillTriangle(hubX + needleX, hubY + needleY, hubX - baseX - baseY, hubY + baseY - baseX, hubX + baseX - baseY, hubY - baseY - baseX);
Image hub = Resources.getImage(60);
g.drawImage(hub, hubX - hub.getWidth() / 2, hubY - hub.getHeight() / 2, 20);

// 小地图
int mapX = 1 + settingImage.getWidth();
g.drawImage(mapImage, mapX, 2, 20);
// The compared car is the leader, or second place when the player leads.
GameSprite rival = allCars[0];
if ( allCars[0] == playerCar && allCars.length > 1 ) {
rival = allCars[1];
}

Image rivalMarker = Resources.getImage(61);
Image playerMarker = Resources.getImage(62);
// The car behind is drawn steadily. The car ahead blinks with bit 0x100 of elapsedTime, 256 ms on
// and 256 ms off, and is drawn on top.
if ( ((GameSprite) playerCar).centerX > rival.centerX ) {
int[] xy = Clock.mapPosition( rival.centerX );
g.drawImage( rivalMarker, mapX + xy[0] - rivalMarker.getWidth() / 2, 2 + xy[1] - rivalMarker.getHeight() / 2, 20 );
if ( (elapsedTime & 0x100) > 0 ) {
xy = Clock.mapPosition( ((GameSprite) playerCar).centerX );
g.drawImage( playerMarker, mapX + xy[0] - playerMarker.getWidth() / 2, 2 + xy[1] - playerMarker.getHeight() / 2, 20 );
}
} else {
int[] xy = Clock.mapPosition( ((GameSprite) playerCar).centerX );
g.drawImage( playerMarker, mapX + xy[0] - playerMarker.getWidth() / 2, 2 + xy[1] - playerMarker.getHeight() / 2, 20 );
if ( (elapsedTime & 0x100) > 0 ) {
xy = Clock.mapPosition( rival.centerX );
g.drawImage( rivalMarker, mapX + xy[0] - rivalMarker.getWidth() / 2, 2 + xy[1] - rivalMarker.getHeight() / 2, 20 );
}
}

// Banners are drawn last, over everything else.
paintBanners(g);
}

    /**
     * Cars overlap when dx is within ±170 and their top/bottom ranges meet. Returns true for the
     * two speed-exchange cases and the two top/bottom cases. A side rub returns false, as does no
     * overlap.
     */
    private static boolean collideCars(GameSprite car1, GameSprite car2) {
        int dx = Clock.distance(car1.centerX, car2.centerX);
        if ( ( dx > 170 || dx < -170 ) || car1.top > car2.bottom || car1.bottom < car2.top ) {
            return false;
        }
        // Only when the previous edges show the cars were already apart this way: car1 loses 2/3
        // of the speed difference and car2 gains half, then car2 is shifted by the overlap.
        // Example: 1000 vs 400 gives 600 and 700.
        if ( dx > 0 && Clock.distance( car1.prevLeft, car2.prevRight ) >= 0 ) {
            int dSpeed = car1.offsetY - car2.offsetY;
            car1.offsetY -= (dSpeed << 1) / 3;
            car2.offsetY += dSpeed / 2;
            car2.centerX += 170 - dx;
        } else if ( dx < 0 && Clock.distance( car2.prevLeft, car1.prevRight ) >= 0 ){
            int dSpeed = car2.offsetY - car1.offsetY;
            car2.offsetY -= (dSpeed << 1) / 3;
            car1.offsetY += dSpeed / 2;
            car1.centerX += 170 + dx;
        } else if ( car1.bottom > car2.top && car1.prevBottom <= car2.prevTop ) {
            // rear-end collision
            int newWidth = (car1.baseWidth + car2.baseWidth) / 2;
            // Top/bottom contact that was not there last step: widths are averaged, heights
            // exchanged with half the movement, and centerY pushed apart by the overlap. The sum
            // of the two centerY values is kept.
            car1.baseWidth = newWidth;
            car2.baseWidth = newWidth;
            car1.baseHeight = car2.baseHeight - ((car2.top - car2.prevTop) / 2);
            car2.baseHeight = car1.baseHeight + ((car1.bottom - car1.prevBottom) / 2);
            car1.centerY -= car1.bottom - car2.top;
            car2.centerY += car1.bottom - car2.top;
            car1.update(true, car1.centerX < car2.centerX);
            car2.update(false, car2.centerX < car1.centerX);
        } else if ( car2.bottom > car1.top && car2.prevBottom <= car1.prevTop ) {
            int newWidth = (car1.baseWidth + car2.baseWidth) / 2;
            car1.baseWidth = newWidth;
            car2.baseWidth = newWidth;
            car2.baseHeight = car1.baseHeight - ((car1.top - car1.prevTop) / 2);
            car1.baseHeight = car2.baseHeight + ((car2.bottom - car2.prevBottom) / 2);
            car1.centerY += car2.bottom - car1.top;
            car2.centerY -= car2.bottom - car1.top;
            car1.update(false, car1.centerX < car2.centerX);
            car2.update(true, car2.centerX < car1.centerX);
        } else {
            // rub side
            int dCenter = dx > 0? dx: -dx;
            // If the lateral gap is smaller than the along-track gap, the cars are separated along
            // the track. Otherwise they are set 298 apart laterally around their midpoint.
            if ( (car1.centerY > car2.centerY? car1.centerY - car2.centerY : car2.centerY - car1.centerY) < dCenter ) {
                if ( dx > 0 ) car2.centerX += 170 - dx;
                else          car1.centerX += 170 + dx;
            } else {
                int midY = ( car1.centerY + car2.centerY  ) / 2;
                if ( car1.centerY > car2.centerY ) {
                    car2.centerY = midY - 149;
                    car1.centerY = midY + 149;
                    car1.handleInput(false, car1.centerX < car2.centerX);
                    car2.handleInput(true, car2.centerX < car1.centerX);
                } else {
                    car1.centerY = midY - 149;
                    car2.centerY = midY + 149;
                    car1.handleInput(true, car1.centerX < car2.centerX);
                    car2.handleInput(false, car2.centerX < car1.centerX);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Sets horizonY and cameraDistance (always 128). For yBase 256 the table holds 1024 * (5 - i)
     * for i ≤ 3, e.g. 2048 at i = 3. Above that it holds the step between 20480 / i and 20480 / (i
     * + 1), e.g. 170 - 169 = 1 at i = 120.
     */
    private static void initProjection(int yBase) {
// 生成投影表: 基准透视高度, 透视表
        horizonY = yBase;
        cameraDistance = 128;
        for ( int row = 240 >> 1, i = row; i > -row; i-- ) {
            if ( i <= 3 ) projectionTable[i + row] = 1024 * (5 - i);
            else projectionTable[i + row] = (horizonY * 80 / i) - (horizonY * 80 / (i + 1));
        }
    }


    /**
     * Returns the shared textBuffer, so the next call overwrites the text. Example: 83456 ms gives
     * 1 minute, 23 seconds and 45 hundredths, written as 01'23"45.
     */
    public static StringBuffer formatTime(int time) {
// 将毫秒时间格式化为 分'秒"百分秒
    if (textBuffer.capacity() > 0) {
        textBuffer.delete(0, textBuffer.capacity());
    }
    int minute = time / 60000;
    int minuteTens = minute / 10;
    int minuteOnes = minute % 10;
    time = time % 60000;
    int second = time / 1000;
    int secondTens = second / 10;
    int secondOnes = second % 10;
    time = time % 1000;
    // Leftover milliseconds below 10 are dropped, not rounded.
    int centisecond = (time) / 10;
    int centiTens = centisecond / 10;
    int centiOnes = centisecond % 10;
    textBuffer.append(minuteTens);
    textBuffer.append(minuteOnes);
    textBuffer.append('\'');
    textBuffer.append(secondTens);
    textBuffer.append(secondOnes);
    textBuffer.append('"');
    textBuffer.append(centiTens);
    textBuffer.append(centiOnes);
    return textBuffer;
}

    /**
     * startTime is in elapsedTime units, so countdown banners can start at negative times.
     */
    private static void queueBanner(Image[] images, int startTime, int duration) {
        messages.addElement(images);
        messages.addElement(new int[] { startTime, duration, 0 });
    }

    /**
     * Discards entries from the front whose end time has passed. Example: a banner at -6000 for
     * 1500 ms goes once elapsedTime exceeds -4500. Only the first live entry is drawn, centred,
     * with an image array drawn as stacked centred layers. An unrecognised type stops the loop
     * without removing it.
     */
    private static void paintBanners(Graphics g) {
// 丢弃过期横幅, 绘制队首横幅
        while ( messages.size() > 0 ) {
            Object item = messages.elementAt(0);
            int[] timing = (int[]) messages.elementAt(1);
            if ( timing[0] + timing[1] < elapsedTime ) {
                messages.removeElementAt(0);
                messages.removeElementAt(0);
                continue;
            }
            if ( item instanceof String ) {
                String text = (String) item;
                TextFont font = TextFont.bannerFont;
                // Subtraction binds before the shift, so this is (240 - width) / 2.
                int textX = 240 - font.stringWidth(text) >> 1;
                font.drawString(text, textX, 260 - font.height >> 1, g);
                return;
            }
            if ( item instanceof Image ) {
                Image image = (Image) item;
                g.drawImage(image, (240 - image.getWidth()) / 2, (260 - image.getHeight()) / 2, 20);
                return;
            }
            if ( item instanceof Image[] ) {
                Image[] images = (Image[]) item;
                for ( int i = 0; i < images.length; i++ ) {
                    g.drawImage(images[i], (240 - images[i].getWidth()) / 2,
                            (260 - images[i].getHeight()) / 2, 20);
                }
                return;
            }
            break;
        }
    }
}
