/*
 * Models and renders a key-controlled race car on a 176 by 220 screen, along with its boost gauge.
 * loadAssets builds the shared gauge images, the star field and the tyre-mark colour ramps; the
 * constructor loads the car's sprites for angles 0 to 5, reads a stream of hotspot tables, and
 * builds angles 6 to 10 by mirroring. Each frame onKey sets the steer, throttle, drift-request and
 * boost fields, and update turns them into speed, gear, lateral depth, airborne height and boost
 * charge against the current TrackSegment. draw and drawHud only read that state, apart from
 * advancing their own effect timers and star field. setState moves the car between the revving
 * stage (mode 1) and driving (modes 2 and 3), and reset puts the motion fields back to their start
 * values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads params, gearPower, gearSpeeds, turnLimits, turnRate, maxSpeed, speedFactor, depth and
 * roadXBounce without declaring them, so they come from Racer.
 */
public final class RaceCar extends Racer {
    /**
     * One body sprite per angle index 0 to 10: index 5 is loaded unmirrored, 0 to 4 are loaded
     * turn angles, and index 10 - i holds the mirror of index i.
     */
    private Image[] angleImages;
    /**
     * Four x,y pairs per angle. x is measured from the body image's centre, and y is added to the
     * body's base y when draw lays tyre marks.
     */
    private int[][] sparkPoints;
    /**
     * For each angle and animation set, one x,y pair per image in the matching animFrames entry,
     * relative to the body's left edge.
     */
    private int[][][] animCoords;
    private Image[][][] animFrames;
    /**
     * One x,y pair per overlay frame and angle, relative to the body's left edge. Filled by
     * loadTables after overlayFrames exists, because mirrored x uses each frame's width.
     */
    private int[][] overlayCoords;
    private Image[][] overlayFrames;
    /**
     * Two x,y pairs per angle. burstTimer is set to 3 by braking or drift start, and draw shows
     * the burst once per frame while counting it down to zero.
     */
    private int[][] burstPoints;
    private int burstTimer;
    /**
     * dustPoints holds a variable number of centre-relative pairs, impactPoints four left-edge
     * pairs, decalPoints triples of decal index, x and y, and shadowPoints wheel-shadow pairs.
     */
    private int[][] dustPoints, impactPoints, decalPoints, shadowPoints;
    /**
     * Horizontal shift from the screen anchor to the body centre for each angle. Mirrored angles
     * hold the negated value, so the car shifts the other way when turning the other way.
     */
    private int[] angleOffsets;
    private Image[] decalImages;
    /**
     * Frames left for the side impact icons. draw decrements before drawing and passes the
     * remaining count as the icon frame, so a value of 4 shows frames 3, 2, 1 and 0.
     */
    private int leftFlashTimer, rightFlashTimer;
    /**
     * centerFlashTimer is set on landing. effectTimer keeps dust drawing for that many frames
     * after a slide, landing, wall hit or start, and update counts it down once per frame.
     */
    private int centerFlashTimer, effectTimer;
    /**
     * frameCount picks animation frames in draw and blink phases in drawHud. recoverTimer holds
     * steerVelocity at the curve value for 16 drift frames before it creeps further.
     */
    private int frameCount, recoverTimer;
    private int[][] boostPoints;
    /**
     * Gauge images are shared by every car. The four tinted fills are recoloured copies of
     * gaugeBase made in loadAssets.
     */
    static Image gaugeFrame;
    static Image boostLevel1Icon;
    static Image idleBoostIcon;
    static Image boostLevel2Icon;
    static Image boostLevel3Icon;
    static Image gaugeBase;
    static Image gaugeFillOrange;
    static Image gaugeFillRed;
    static Image gaugeFillGreen;
    static Image gaugeFillCyan;
    static Image gaugeBackdrop;
    /**
     * Number of boost icons drawHud showed this frame, or 0 when none was visible.
     */
    public int boostDisplay;
    /**
     * lateralOffset is the ±10240 slide offset added to the curve while drifting. steerTarget is
     * the turn value the drift rotates toward.
     */
    private int lateralOffset, steerTarget;
    /**
     * Set by onShow and by the steer-clearing keys, and cleared at the end of every update, so it
     * is true for at most the one update that follows.
     */
    private boolean inputLatched = false;
    /**
     * Low byte (128 to 131) of the last 0x2000 key whose matching 0x4000 key has not arrived yet,
     * or 0.
     */
    private int pendingKey;
    /**
     * Vertical bob in 1/1024 pixel units. draw shifts it right by 10 and clamps it to ±4 pixels.
     */
    public int bodyOffset = 0;
    /**
     * Counts the frames of a random wobble, from ±16 toward 0. The sign picks the direction.
     */
    private int wobbleCounter = 0;
    /**
     * driftEndTimer counts consecutive frames that meet the drift-ending test. stopCounter counts
     * frames held at the steering limit after a drift.
     */
    private int driftEndTimer = 0, stopCounter = 0;
    /**
     * rpm is speed scaled by the current gear's reference speed, with 1024 meaning that speed.
     * Gear 0 means no gear engaged before the start.
     */
    int rpm, gear;
    /**
     * throttle is 0 off, 1 on and 2 braking. steer is 0 none, 1 toward positive turn and 2 toward
     * negative. Boost amounts use 0x100000 per gauge segment, and charge plus active boost is kept
     * at or below three segments.
     */
    private int mode, turn, throttle, steer, power, brakePower, boostTime, boostLevel, boostCharge, pendingCharge, boostCooldown;
    /**
     * driftDirection and driftRequest use 1 and 2 the same way as steer. bodyY and groundY are
     * heights in the units of segmentHeight, which grows by kind << 10 per passed segment.
     */
    private int driftDirection, driftRequest, driftLean, bodyY, groundY, verticalVelocity, segmentIndex, segmentEnd, segmentHeight;
    /**
     * launchBoost adds half of power again each frame until the gear reaches one below the top
     * gear.
     */
    private boolean drifting, launchBoost;
    /**
     * Two 24-entry tyre-mark ramps. The second is used on segments whose flipped flag is set.
     */
    private static int[][] colorRamp;
    /**
     * 32 stars, each with x, y and a depth, projected into boost streaks around the point (88,
     * 132).
     */
    static int[][] starField;
    /**
     * Streak strength for the current frame, computed in draw from speed and from how far into the
     * boost the car is.
     */
    private static int boostGlow;

    /**
     * Must run before any RaceCar is drawn, since draw and drawHud use these statics without null
     * checks.
     */
    public static void loadAssets() {
        gaugeFrame = ResourceStore.getImage(65);
        boostLevel1Icon = ResourceStore.getImage(66);
        idleBoostIcon = ResourceStore.getImage(67);
        boostLevel2Icon = ResourceStore.getImage(68);
        boostLevel3Icon = ResourceStore.getImage(69);
        // AppState.bgScanlines serves as scratch space and must hold width * height ints.
        int width = (gaugeBase = ResourceStore.getImage(64)).getWidth();
        // width * height pixels are read into the shared scratch array, so that array must be at
        // least this large.
        int height = gaugeBase.getHeight();
        int[] pixels = AppState.bgScanlines;
        ImageEncoder.getPixels(gaugeBase, pixels, width, height);
        // Recolour the gauge fill into tinted copies, keeping the alpha channel
        int count = width * height;
        while(count-- > 0) pixels[count] = pixels[count] & 0xFF000000 | 0xFF6A00;
        // Each pass keeps only the alpha byte and ORs in one fixed RGB value, so the four fills
        // share gaugeBase's shape and differ only in colour.
        gaugeFillOrange = Image.createRGBImage(pixels, width, height, true);
        count = width * height;
        while(count-- > 0) pixels[count] = pixels[count] & 0xFF000000 | 0xFF0000;
        gaugeFillRed = Image.createRGBImage(pixels, width, height, true);
        count = width * height;
        while(count-- > 0) pixels[count] = pixels[count] & 0xFF000000 | '\uff00';
        gaugeFillGreen = Image.createRGBImage(pixels, width, height, true);
        count = width * height;
        while(count-- > 0) pixels[count] = pixels[count] & 0xFF000000 | '\u80ff';
        gaugeFillCyan = Image.createRGBImage(pixels, width, height, true);
        gaugeBackdrop = ResourceStore.getImage(63);
        // Stars get x and y offsets pushed 10240 away from zero on a random side, and a depth of
        // nextRandom() % 1024 + 1. draw refills a star with the same formulas when its depth falls
        // below 1.
        starField = new int[32][3];
        for(int star = 0; star < 32; star++) {
            starField[star][0] = ImageEncoder.nextRandom() % 2 == 0 ? -ImageEncoder.nextRandom() % 163840 - 10240 : ImageEncoder.nextRandom() % 163840 + 10240;
            starField[star][1] = ImageEncoder.nextRandom() % 2 == 0 ? -ImageEncoder.nextRandom() % 163840 - 10240 : ImageEncoder.nextRandom() % 163840 + 10240;
            starField[star][2] = ImageEncoder.nextRandom() % 1024 + 1;
        }
        // Image 67 (idleBoostIcon) is the only one of these not released here.
        ResourceStore.release(63, 3);
        ResourceStore.release(64, 3);
        ResourceStore.release(65, 3);
        ResourceStore.release(66, 3);
        ResourceStore.release(68, 3);
        ResourceStore.release(69, 3);
        // Symmetric grey ramps, darkest at the centre
        colorRamp = new int[2][24];
        // The loop walks step from 11 down to 1 and writes entries step + 12 and 12 - step, each
        // time one unit darker in every channel (65793 is 0x010101). Entry 12 is then set 11 units
        // darker, and entry 0 is never written. draw reads only entries 1 to 23.
        int color = 2437168;
        int[] ramp = colorRamp[0];
        int step = 12;
        while(--step > 0) {
            ramp[step + 12] = color;
            ramp[12 - step] = color;
            color -= 65793;
        }
        ramp[12] = color;
        // Same fill for the ramp used on flipped segments, starting from another base grey.
        color = 1185816;
        ramp = colorRamp[1];
        step = 12;
        while(--step > 0) {
            ramp[step + 12] = color;
            ramp[12 - step] = color;
            color -= 65793;
        }
        ramp[12] = color;
    }

    /**
     * carId indexes Racer.characterTable. Its columns give the stats id (0), body image base (1),
     * animation set (2), overlay set (3) and decal base (4). colorId is passed to Racer.loadImage
     * as the body tint.
     */
    public RaceCar(int carId, int colorId) {
        int carIndex = carId;
        RaceCar car = this;
        // Stats are applied before any image loading, so the motion tables exist even if a later
        // load fails.
        init(Racer.loadStats(Racer.characterTable[carIndex][0]));
        try {
            ResourceStore.flush();
            ResourceStore.load(Racer.characterTable[carIndex][4], 1);
            // The decal group and the animation and overlay frame groups at these two bases are
            // loaded together in one pass before flush.
            ResourceStore.load(1376473, 1);
            ResourceStore.load(327919, 1);

            ResourceStore.flush();
            int decalBase = Racer.characterTable[carIndex][4];
            try {
                // One decal image per resource counted in the decal group. Each is released right
                // after it is fetched, because the Image reference is kept here.
                car.decalImages = new Image[ResourceStore.getCount(decalBase)];
                for(int k = 0; k < car.decalImages.length; k++) {
                    car.decalImages[k] = ResourceStore.getImage(decalBase + k);
                    ResourceStore.release(decalBase + k, 3);
                }
            } catch(Exception ex) {}
            int animSet = Racer.characterTable[carIndex][2];
            int overlaySet = Racer.characterTable[carIndex][3];
            int overlayFrameBase = 327919;
            int animFrameBase = 1376473;
            try {
                // Angles 6..10 are mirrored copies of angles 4..0
                car.animFrames = new Image[11][][];
                // animIds[side][set][frame] holds offsets from animFrameBase. Side runs 0 to 5,
                // and for side 5 mirror equals side, so that row gets no copy.
                int[][][] animIds = Racer.frameIndexTable[animSet];
                for(int side = 0; side < 6; side++) {
                    int mirror;
                    int isMirror = (mirror = 10 - side) != side ? 1 : 0;
                    int length = animIds[side].length;
                    car.animFrames[side] = new Image[length][];
                    if(isMirror != 0)car.animFrames[mirror] = new Image[length][];
                    for(int j = length; j-- > 0;) {
                        int frameTotal = animIds[side][j].length;
                        car.animFrames[side][j] = new Image[frameTotal];
                        if(isMirror != 0)car.animFrames[mirror][j] = new Image[frameTotal];
                        for(int k = frameTotal; k-- > 0;) {
                            car.animFrames[side][j][k] = ResourceStore.getImage(animFrameBase + animIds[side][j][k]);
                            // Mirrored frames reuse the same set and frame indices, so
                            // animFrames[10 - side] always has the same shape as animFrames[side].
                            if(isMirror != 0)car.animFrames[mirror][j][k] = Racer.mirror(car.animFrames[side][j][k]);
                        }
                    }
                }

                ResourceStore.store(animFrameBase, 3);
                // Overlay frames follow the same loaded-then-mirrored layout as the animation
                // frames, with one frame list per angle.
                int[][] overlayIds = Racer.frameMapTable[overlaySet];
                car.overlayFrames = new Image[11][];
                for(int side = 0; side < 6; side++) {
                    int mirror;
                    int isMirror = (mirror = 10 - side) != side ? 1 : 0;
                    int length = overlayIds[side].length;
                    car.overlayFrames[side] = new Image[length];
                    if(isMirror != 0)car.overlayFrames[mirror] = new Image[length];
                    for(int j = length; j-- > 0;) {
                        car.overlayFrames[side][j] = ResourceStore.getImage(overlayFrameBase + overlayIds[side][j]);
                        if(isMirror != 0)car.overlayFrames[mirror][j] = Racer.mirror(car.overlayFrames[side][j]);
                    }
                }

                ResourceStore.store(overlayFrameBase, 3);
                ResourceStore.flush();
            } catch(Exception ex) {}
            ResourceStore.flush();
        } catch(Exception ex) {}
        try {

            // The body group sits at one base: images base to base+5 for the angles, and base+6
            // for the hotspot byte stream read below.
            ResourceStore.load(Racer.characterTable[carIndex][1], 1);
            ResourceStore.flush();
            int bodyId = Racer.characterTable[carIndex][1];
            int tint = colorId;
            try {
                car.angleImages = new Image[11];
                for(int side = 0; side < 5; side++) {
                    // Side 0 takes image base+5 and side 4 takes base+1, so lower indices are the
                    // more turned sprites. Each mirror goes into slot 10 - side.
                    car.angleImages[side] = Racer.loadImage(bodyId + 5 - side, tint);
                    ResourceStore.release(bodyId + 5 - side, 3);
                    car.angleImages[10 - side] = Racer.mirror(car.angleImages[side]);
                }

                car.angleImages[5] = Racer.loadImage(bodyId, tint);
                ResourceStore.release(bodyId, 3);
                // The stream must be read in this exact order: sparks, dust, impacts, bursts,
                // boosts, decals, then loadTables' animation and overlay tables, then shadows and
                // angle offsets. Each int is read with DataInputStream.readInt, so it is
                // big-endian.
                byte[] hotspotData = ResourceStore.getBytes(bodyId + 5 + 1);


                 try {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(hotspotData));
                     car.sparkPoints = new int[11][8];
                     for(int side = 0; side < 6; side++) {
                         for(int slot = 0; slot < 4; slot++) {
                             // Spark x is stored relative to the body centre by subtracting half
                             // the image width, so mirroring only has to negate it.
                             car.sparkPoints[side][slot << 1] = stream.readInt() - car.angleImages[side].getWidth() / 2;
                             car.sparkPoints[side][(slot << 1) + 1] = stream.readInt();
                         }
                     }

                     int sparkSide = 5;
                     // Post-decrement runs sparkSide through 4 down to 0 and fills angles 6 to 10.
                     // The inner loop visits each pair from the end, copying y first and then x.
                     while(sparkSide-- > 0) {
                         for(int slot = 7; slot > 0; slot--) {
                             int mirror = 10 - sparkSide;
                             car.sparkPoints[mirror][slot] = car.sparkPoints[sparkSide][slot];
                             slot--;
                             // The two width terms cancel, leaving the negated centre-relative x.
                             // For example, x = -7 becomes 7.
                             car.sparkPoints[mirror][slot] = car.angleImages[sparkSide].getWidth() - car.sparkPoints[sparkSide][slot] - car.angleImages[sparkSide].getWidth();
                         }
                     }

                     car.dustPoints = new int[11][];
                     for(int side = 0; side < 6; side++) {
                         // The count read first is the number of ints, so the pair count is half
                         // of it. An odd count leaves the last int at 0.
                         car.dustPoints[side] = new int[stream.readInt()];
                         int half = car.dustPoints[side].length / 2;
                         for(int slot = 0; slot < half; slot++) {
                             car.dustPoints[side][slot << 1] = stream.readInt() - car.angleImages[side].getWidth() / 2;
                             car.dustPoints[side][(slot << 1) + 1] = stream.readInt();
                         }
                     }

                     int dustSide = 5;
                     while(dustSide-- > 0) {
                         int mirror;
                         // For sides 0 to 4 the mirror always differs, so this guard never skips,
                         // and each mirrored row gets its own array.
                         if((mirror = 10 - dustSide) != dustSide)car.dustPoints[mirror] = new int[car.dustPoints[dustSide].length];
                         int length = car.dustPoints[dustSide].length;
                         while(length-- > 0) {
                             car.dustPoints[mirror][length] = car.dustPoints[dustSide][length];
                             length--;
                             car.dustPoints[mirror][length] = car.angleImages[dustSide].getWidth() - car.dustPoints[dustSide][length] - car.angleImages[dustSide].getWidth();
                         }
                     }

                     car.impactPoints = new int[11][8];
                     for(int side = 0; side < 6; side++) {
                         for(int slot = 0; slot < 4; slot++) {
                             // Impact points stay relative to the left edge, so the mirror below
                             // uses width - x rather than negation.
                             car.impactPoints[side][slot << 1] = stream.readInt();
                             car.impactPoints[side][(slot << 1) + 1] = stream.readInt();
                         }
                     }

                     int impactSide = 5;
                     while(impactSide-- > 0) {
                         int mirror = 10 - impactSide;
                         car.impactPoints[mirror] = new int[car.impactPoints[impactSide].length];
                         int length = car.impactPoints[impactSide].length;
                         while(length-- > 0) {
                             car.impactPoints[mirror][length] = car.impactPoints[impactSide][length];
                             length--;
                             // Mirror images have the same width as their source, so using the
                             // source width gives the same x as using the mirror's width.
                             car.impactPoints[mirror][length] = car.angleImages[impactSide].getWidth() - car.impactPoints[impactSide][length];
                         }
                     }

                     car.burstPoints = new int[11][4];
                     for(int side = 0; side < 6; side++) {
                         for(int slot = 0; slot < 2; slot++) {
                             // Burst and boost points are two left-edge pairs per angle and are
                             // mirrored the same way as impact points.
                             car.burstPoints[side][slot << 1] = stream.readInt();
                             car.burstPoints[side][(slot << 1) + 1] = stream.readInt();
                         }
                     }

                     int burstSide = 5;
                     while(burstSide-- > 0) {
                         int mirror = 10 - burstSide;
                         car.burstPoints[mirror] = new int[car.burstPoints[burstSide].length];
                         int length = car.burstPoints[burstSide].length;
                         while(length-- > 0) {
                             car.burstPoints[mirror][length] = car.burstPoints[burstSide][length];
                             length--;
                             car.burstPoints[mirror][length] = car.angleImages[burstSide].getWidth() - car.burstPoints[burstSide][length];
                         }
                     }

                     car.boostPoints = new int[11][4];
                     for(int side = 0; side < 6; side++) {
                         for(int slot = 0; slot < 2; slot++) {
                             car.boostPoints[side][slot << 1] = stream.readInt();
                             car.boostPoints[side][(slot << 1) + 1] = stream.readInt();
                         }
                     }

                     int boostSide = 5;
                     while(boostSide-- > 0) {
                         int mirror = 10 - boostSide;
                         car.boostPoints[mirror] = new int[car.boostPoints[boostSide].length];
                         int length = car.boostPoints[boostSide].length;
                         while(length-- > 0) {
                             car.boostPoints[mirror][length] = car.boostPoints[boostSide][length];
                             length--;
                             car.boostPoints[mirror][length] = car.angleImages[boostSide].getWidth() - car.boostPoints[boostSide][length];
                         }
                     }

                     // Decal entries are triples: image index, x, y
                     car.decalPoints = new int[11][];
                     for(int side = 0; side < 6; side++) {
                         // The count is the number of ints, and a third of it gives the number of
                         // triples.
                         car.decalPoints[side] = new int[stream.readInt()];
                         int third = car.decalPoints[side].length / 3;
                         for(int slot = 0; slot < third; slot++) {
                             car.decalPoints[side][slot * 3] = stream.readInt();
                             car.decalPoints[side][slot * 3 + 1] = stream.readInt();
                             car.decalPoints[side][slot * 3 + 2] = stream.readInt();
                         }
                     }

                     // decalPoints.length - 1 - side is 10 - side here. Triples are walked from
                     // the end: y is copied, then x is mirrored, then the decal index is copied.
                     for(int side = 0; side < 5; side++) {
                         int mirror = car.decalPoints.length - 1 - side;
                         car.decalPoints[mirror] = new int[car.decalPoints[side].length];
                         int length = car.decalPoints[side].length;
                         while(length-- > 0) {
                             car.decalPoints[mirror][length] = car.decalPoints[side][length];
                             length--;
                             // x is mirrored by the decal's own width so the decal's right edge
                             // lands where its left edge was. For example, body width 40, x 5 and
                             // decal width 8 give 27.
                             car.decalPoints[mirror][length] = car.angleImages[mirror].getWidth() - car.decalPoints[side][length] - car.decalImages[car.decalPoints[side][length - 1]].getWidth();
                             length--;
                             car.decalPoints[mirror][length] = car.decalPoints[side][length];
                         }
                     }

                     // Must come after angleImages, animFrames and overlayFrames exist, because
                     // loadTables mirrors x using their widths. Its ints sit at this point in the
                     // stream.
                     car.loadTables(stream);
                     car.shadowPoints = new int[11][];
                     for(int side = 0; side < 6; side++) {
                         int mirror = car.decalPoints.length - 1 - side;
                         car.shadowPoints[side] = new int[stream.readInt()];
                         if(mirror != side)car.shadowPoints[mirror] = new int[car.shadowPoints[side].length];
                         int half = car.shadowPoints[side].length / 2;
                         for(int slot = 0; slot < half; slot++) {
                             car.shadowPoints[side][slot << 1] = stream.readInt();
                             // Shadow points are relative to the left edge, and draw centres the
                             // wheel image on them, so mirroring uses width - x with no image
                             // width subtracted.
                             if(mirror != side)car.shadowPoints[mirror][slot << 1] = car.angleImages[side].getWidth() - car.shadowPoints[side][slot << 1];
                             car.shadowPoints[side][(slot << 1) + 1] = stream.readInt();
                             if(mirror != side)car.shadowPoints[mirror][(slot << 1) + 1] = car.shadowPoints[side][(slot << 1) + 1];
                         }
                     }

                     car.angleOffsets = new int[11];
                     for(int side = 0; side < 6; side++) {
                         int mirror = 10 - side;
                         // The stored int is the anchor x inside the image. Subtracting it from
                         // half the width gives how far the body centre lies from the anchor.
                         car.angleOffsets[side] = car.angleImages[side].getWidth() / 2 - stream.readInt();
                         if(mirror != side) car.angleOffsets[mirror] = -car.angleOffsets[side];
                     }

                     stream.close();
                 } catch(Exception ex) {}
                ResourceStore.release(bodyId + 5 + 1, 3);
            } catch(Exception ex) {}
            ResourceStore.flush();
            return;
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * Returns the mode value: 1 is the revving stage, and 2 or 3 are driving as far as update is
     * concerned.
     */
    public final int getState() {
        return mode;
    }

    public final void setState(int newMode) {
        // Entering mode 2 always engages gear 1 with throttle on and restores brakePower from
        // params[2].
        if((mode = newMode) == 2) {
            // Holding throttle with some revs at the switch moment keeps the start effect for 32
            // frames. Revs strictly between 512 and 921 double that and arm launchBoost.
            if(rpm > 0 && throttle == 1) {
                throttle = 1;
                effectTimer = 32;
                // A well-timed start gives a launch boost
                if(rpm < 921 && rpm > 512) {
                    effectTimer = 64;
                    launchBoost = true;
                }
                gear = 1;
            } else {
                effectTimer = 32;
                gear = 1;
                throttle = 1;
            }
            brakePower = params[2];
        }
    }

    /**
     * Reads the animation set coordinates and then the overlay coordinates for sides 0 to 5, and
     * fills the mirrored sides 6 to 10 as it goes.
     */
    private void loadTables(DataInputStream stream) {
        try {
            animCoords = new int[11][][];
            for(int side = 0; side < 6; side++) {
                int mirror;
                int isMirror = (mirror = 10 - side) != side ? 1 : 0;
                int setCount = stream.readInt();
                animCoords[side] = new int[setCount][];
                if(isMirror != 0)animCoords[mirror] = new int[setCount][];
                for(int frame = 0; frame < setCount; frame++) {
                    // The stream gives an int count for each set, so pairs is half of it. Pair
                    // index p also indexes animFrames[side][frame][p] for the mirror width.
                    int pairs = stream.readInt() / 2;
                    animCoords[side][frame] = new int[pairs << 1];
                    if(isMirror != 0)animCoords[mirror][frame] = new int[pairs << 1];
                    for(int pair = 0; pair < pairs; pair++) {
                        animCoords[side][frame][pair << 1] = stream.readInt();
                        animCoords[side][frame][(pair << 1) + 1] = stream.readInt();
                        if(isMirror != 0) {
                            // Mirroring flips the frame image around the body: mirrorBodyWidth - x
                            // - frameWidth.
                            animCoords[mirror][frame][pair << 1] = angleImages[mirror].getWidth() - animCoords[side][frame][pair << 1] - animFrames[side][frame][pair].getWidth();
                            animCoords[mirror][frame][(pair << 1) + 1] = animCoords[side][frame][(pair << 1) + 1];
                        }
                    }
                }
            }

            overlayCoords = new int[11][];
            // The per-side entry counts come from set 0 of Racer.frameMapTable, and the entries
            // are read from the last index down to 0.
            int[][] overlayIds = Racer.frameMapTable[0];
            for(int side = 0; side < 6; side++) {
                int mirror;
                int isMirror = (mirror = 10 - side) != side ? 1 : 0;
                int length = overlayIds[side].length;
                overlayCoords[side] = new int[length << 1];
                if(isMirror != 0)overlayCoords[mirror] = new int[length << 1];
                for(int k = length; k-- > 0;) {
                    overlayCoords[side][k << 1] = stream.readInt();
                    overlayCoords[side][(k << 1) + 1] = stream.readInt();
                    if(isMirror != 0) {
                        overlayCoords[mirror][k << 1] = angleImages[mirror].getWidth() - overlayCoords[side][k << 1] - overlayFrames[side][k].getWidth();
                        overlayCoords[mirror][(k << 1) + 1] = overlayCoords[side][(k << 1) + 1];
                    }
                }
            }
            return;
        } catch(Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Sets the start line values: trackPos 512, depth 384, no gear or motion, and a boost charge
     * of half a gauge segment (0x80000 is 0x100000 / 2).
     */
    public final void reset() {
        frameCount = 0;
        super.trackPos = 512;
        super.thrust = 0;
        super.speed = 0;
        depth = 384;
        throttle = 0;
        steer = 0;
        segmentIndex = 0;
        // segmentEnd is the track distance where the current segment ends. update advances it one
        // segment's duration at a time.
        segmentEnd = TrackSegment.getRoute(segmentIndex).duration;
        segmentHeight = 0;
        drifting = false;
        gear = 0;
        power = 0;
        brakePower = 0;
        rpm = 0;
        mode = 0;
        groundY = 0;
        bodyY = 0;
        verticalVelocity = 0;
        super.steerVelocity = 0;
        turn = 0;
        boostTime = 0;
        boostCooldown = 0;
        boostLevel = 0;
        pendingCharge = 0;
        boostCharge = 524288;
        bodyOffset = 0;
        boostDisplay = 0;
        pendingKey = 0;
    }

    /**
     * Ends any drift and commits the pending charge at once by clearing the cooldown. flash picks
     * which side's impact icon shows for 4 frames.
     */
    public final void slide(boolean rightSide, boolean flash) {
        if(flash) {
            if(rightSide) rightFlashTimer = 4;
            else leftFlashTimer = 4;
        }
        drifting = false;
        effectTimer = 16;
        boostCooldown = 0;
        boostCharge += pendingCharge;
        pendingCharge = 0;
        AudioManager.play(12, false);
    }

    /**
     * Only starts a 2-frame impact icon on the chosen side. Motion and drift state are left as
     * they are.
     */
    public final void spin(boolean rightSide, boolean flash) {
        if(flash) {
            if(rightSide) rightFlashTimer = 2;
            else leftFlashTimer = 2;
        }
    }

    public final void update() {
        // Mode 1 only spins the engine, modes 2 and 3 run the full driving model, and other modes
        // skip straight to the timers at the end.
        if(mode != 2 && mode != 3) {
            if(mode == 1) {
                switch(throttle) {
                // Throttle 0 and 2 both reset power to params[4] and add params[5] to rpm.
                // Throttle 1 adds the current power, then grows it by 1/16 each frame, so revs
                // climb faster the longer it is held.
                case 0:
                    power = params[4];
                    super.thrust = params[5];
                    rpm += super.thrust;
                    break;

                case 1:
                    super.thrust = power;
                    power += power / 16;
                    rpm += super.thrust;
                    break;

                case 2:
                    power = params[4];
                    super.thrust = params[5];
                    rpm += super.thrust;
                    break;
                }
                // Pre-start revs stay within 0 to 1024, which setState's 512 to 921 launch window
                // is measured against.
                if(rpm > 1024) rpm = 1024;
                if(rpm < 0) rpm = 0;
            }
        } else {
            TrackSegment seg = TrackSegment.getRoute(segmentIndex);
            // The look-ahead point sits twice the near distance ahead of the car. The loop can
            // pass several short segments in one frame and wraps to segment 0 after the last one.
            int distance = (Palette.nearDistance << 1) + super.trackPos;
            while(distance > segmentEnd) {
                int prevCurvature = seg.curvature;
                segmentIndex = (segmentIndex + 1) % TrackSegment.getCount();
                // segmentHeight gathers the height of every passed segment, so targetPos continues
                // smoothly from the previous segment's end.
                segmentHeight += seg.kind << 10;
                seg = TrackSegment.getRoute(segmentIndex);
                segmentEnd += seg.duration;
                // While drifting, two thirds of the jump in curvature between segments is added to
                // steerVelocity, so the slide keeps its angle to the new curve.
                if(drifting) super.steerVelocity += (seg.curvature - prevCurvature << 1) / 3;
            }

            // inSegment is how far the look-ahead point is into the current segment. (inSegment <<
            // 12) / duration maps it to a phase from 0 up to 4096 for the cosine.
            int inSegment = distance - (segmentEnd - seg.duration);
            int targetPos = segmentHeight + (seg.kind * (8192 - ImageEncoder.cos((inSegment << 12) / seg.duration) >> 3) >> 1);
            // Gravity: 6144 is taken off the vertical velocity every frame, and the body only
            // stops falling when it meets targetPos.
            verticalVelocity -= 6144;
            int prevBodyY = this.bodyY;
            this.bodyY += verticalVelocity;
            if(targetPos > this.bodyY) {
                this.bodyY = targetPos;
                // Landing after being airborne
                if(prevBodyY > groundY) {
                    Palette.tiltBoost = -(verticalVelocity * 58 / (Palette.nearDistance << 2)) >> 10;
                    effectTimer = 16;
                    centerFlashTimer = 4;
                }
                // After touching the road, the vertical velocity becomes the road's rise this
                // frame. On a crest that upward speed carries the car off the ground.
                verticalVelocity = targetPos - groundY;
            }

            int frameDelta = targetPos - groundY;
            groundY = targetPos;
            // Gear 0 gives no power. Otherwise power comes from gearPower at gear - 1.
            power = gear == 0 ? 0 : gearPower[gear - 1];
            // The shift applies to the sum, so the offset both takes in the body's vertical motion
            // and decays quickly. For example, 4096 with no motion becomes 1024.
            bodyOffset = bodyOffset + (this.bodyY - prevBodyY) >> 2;
            // Above a quarter of top speed, an idle counter has two chances in ten each frame to
            // start a 16-frame wobble. The wobble adds 1024 * (16 - n) / 16: 0 at n 16, 512 at n 8
            // and 960 at n 1.
            if(super.speed > maxSpeed >> 2) {
                if(wobbleCounter > 0) {
                    bodyOffset += 1024 * (16 - wobbleCounter) / 16;
                    wobbleCounter--;
                } else if(wobbleCounter < 0) {
                    bodyOffset -= 1024 * (16 + wobbleCounter) / 16;
                    wobbleCounter++;
                } else switch(ImageEncoder.nextRandom() % 10) {
                case 0:
                    wobbleCounter = -16;
                    break;

                case 1:
                    wobbleCounter = 16;
                    break;
                }
            }

            // params[3] is the gear count. Launch boost stops once the car reaches the gear below
            // the top gear.
            if(launchBoost) {
                power += power / 2;
                if(gear >= params[3] - 1) launchBoost = false;
            }
            switch(throttle) {
            case 0:
                super.thrust = 0;
                break;

            case 1:
                // Below rpm 682 the thrust scales by (rpm + 341) / 1024, so rpm 0 gives about a
                // third of power and rpm 341 about two thirds.
                super.thrust = rpm < 682 ? power * (rpm + 341) / 1024 : power;
                break;

            case 2:
                super.thrust = brakePower;
                break;
            }
            // A climbing road (positive frameDelta) takes thrust away, and a falling one adds it.
            super.thrust -= frameDelta >> 8;

            // Speeds are shifted down by 10 before squaring to keep the products small. Drag is
            // the top gear's power times (speed / maxSpeed) squared.
            int speedSq = (super.speed >> 10) * (super.speed >> 10);
            int maxSpeedSq = (maxSpeed >> 10) * (maxSpeed >> 10);
            int drag = speedSq * gearPower[params[3] - 1] / maxSpeedSq;
            if(super.speed < maxSpeed) {
                // Below top speed, drag is capped so positive thrust always leaves at least a
                // quarter of power. For example, power 4000, thrust 4000 and drag 3500 give net
                // 500, so drag becomes 3000 and net becomes 1000.
                if(super.thrust > 0 && super.thrust - drag < power >> 2) drag = super.thrust - (power >> 2);
            } else if(super.speed > maxSpeed) drag += power >> 2;

            // The steering step shrinks as speed rises: 9 << 10 at maxSpeed and 18 << 10 at half
            // of it. At or below a quarter of maxSpeed it is fixed at the quarter-speed value.
            int steerStep = super.speed > maxSpeed >> 2 ? maxSpeed * 9 / super.speed << 10 : (maxSpeed * 9) / (maxSpeed >> 2) << 10;
            // Thrust is halved while airborne, that is, while the body is above the road.
            if(targetPos < this.bodyY) super.thrust /= 2;
            if(boostTime > 0) {
                // Boost multiplies thrust by 2.25, 2.5 or 2.75 for levels 1, 2 and 3 (adding 1280,
                // 1536 or 1792 over 1024).
                if(boostLevel == 1) super.thrust += super.thrust * 1280 >> 10;
                else if(boostLevel == 2) super.thrust += super.thrust * 1536 >> 10;
                else if(boostLevel == 3) super.thrust += super.thrust * 1792 >> 10;
            }
            if(drifting) {
                // While drifting, thrust is divided by speedFactor plus a sixteenth of the
                // sideways velocity, both in units of 1/1024, so harder slides push less.
                super.thrust = (super.thrust << 10) / (speedFactor + ((super.steerVelocity < 0 ? -super.steerVelocity : super.steerVelocity) >> 4));
                // The net force is applied at 31/32 strength, in both the drift and normal
                // branches.
                super.speed += 31 * (super.thrust - drag) >> 5;
                if(targetPos >= this.bodyY) {
                    // The drift angle grows toward steerTarget by turnRate per frame and never
                    // overshoots it.
                    if(driftDirection == 2 && turn < steerTarget) {
                        turn += turnRate;
                        if(turn > steerTarget) turn = steerTarget;
                    } else if(driftDirection == 1 && turn > steerTarget) {
                        turn -= turnRate;
                        if(turn < steerTarget) turn = steerTarget;
                    }
                    switch(steer) {
                    case 0:
                        // With no steering, driftLean eases 128 per frame toward 0, and
                        // steerVelocity eases by a tenth of the steering step toward the curve
                        // plus the slide offset.
                        if(driftLean > 0) driftLean -= 128;
                        if(driftLean < 0) driftLean -= -128;
                        if(super.steerVelocity > seg.curvature + lateralOffset) {
                            super.steerVelocity -= steerStep / 10;
                            if(super.steerVelocity < seg.curvature + lateralOffset) super.steerVelocity = seg.curvature + lateralOffset;
                        } else if(super.steerVelocity < seg.curvature + lateralOffset) {

                            super.steerVelocity += steerStep / 10;
                            if(super.steerVelocity > seg.curvature + lateralOffset) super.steerVelocity = seg.curvature + lateralOffset;
                        }
                        recoverTimer = 0;
                        break;

                    case 1:
                        int limit;
                        // Steering against a negative offset first brings steerVelocity back to
                        // the curve quickly, then holds it there for 16 frames before creeping a
                        // further 1/32 step per frame, up to the curve plus 0x3c00.
                        if(lateralOffset < 0) {
                            limit = 0x3c00;
                            if(super.steerVelocity < seg.curvature) {
                                super.steerVelocity += steerStep / 12;
                                if(super.steerVelocity > seg.curvature) {
                                    super.steerVelocity = seg.curvature;
                                    recoverTimer = 16;
                                }
                            } else if(recoverTimer == 0) super.steerVelocity += steerStep / 32;
                            else recoverTimer--;
                        } else {
                            // Steering with the offset moves steerVelocity by a twelfth of the
                            // step, capped at the curve plus the offset.
                            limit = lateralOffset;
                            super.steerVelocity += steerStep / 12;
                        }
                        if(super.steerVelocity > seg.curvature + limit) super.steerVelocity = seg.curvature + limit;
                        if((driftLean += 128) > 1024) driftLean = 1024;
                        break;

                    case 2:
                        // Mirror of the steer-1 case, with limits of the opposite sign and
                        // driftLean moving toward -1024.
                        if(lateralOffset > 0) {
                            limit = -0x3c00;
                            if(super.steerVelocity > seg.curvature) {
                                super.steerVelocity -= steerStep / 12;
                                if(super.steerVelocity < seg.curvature) {
                                    super.steerVelocity = seg.curvature;
                                    recoverTimer = 16;
                                }
                            } else if(recoverTimer == 0) super.steerVelocity -= steerStep / 32;
                            else recoverTimer--;
                        } else {
                            limit = lateralOffset;
                            super.steerVelocity -= steerStep / 12;
                        }
                        if(super.steerVelocity < seg.curvature + limit) super.steerVelocity = seg.curvature + limit;
                        if((driftLean -= 128) < -1024) driftLean = -1024;
                        break;
                    }
                    // The drift ends when held too long against the curve or when too slow
                    if(driftDirection == 2 && seg.curvature < 5120 && (lateralOffset > 0 || lateralOffset < 0 && steer != 1) || driftDirection == 1 && seg.curvature > -5120 && (lateralOffset < 0 || lateralOffset > 0 && steer != 2) || super.speed < maxSpeed >> 1) {
                        // The drift ends on the 17th consecutive frame that meets the test. Any
                        // frame that fails the test resets the count.
                        if(++driftEndTimer > 16) {
                            drifting = false;
                            effectTimer = 16;
                            boostCooldown = 0;
                            boostCharge += pendingCharge;
                            pendingCharge = 0;
                        }
                    } else driftEndTimer = 0;
                    // Drift requests made during a drift are dropped.
                    driftRequest = 0;
                    // Above half top speed, a drift earns charge in proportion to the speed
                    // excess. During a cooldown it goes into pendingCharge at 384/1024, otherwise
                    // into boostCharge at 96/1024. For example, an excess of 8192 adds 3072 or
                    // 768. Both are capped so charge plus active boost stays within three
                    // segments.
                    if(super.speed > maxSpeed / 2) if(boostCooldown > 0) {
                        pendingCharge += (super.speed - maxSpeed / 2) * 384 >> 10;
                        if(pendingCharge + boostCharge + boostTime > 0x300000) pendingCharge = 0x300000 - boostTime - boostCharge;
                    } else {
                        boostCharge += (super.speed - maxSpeed / 2) * 96 >> 10;
                        if(boostCharge + boostTime > 0x300000) boostCharge = 0x300000 - boostTime;
                    }
                }
            } else {
                super.speed += 31 * (super.thrust - drag) >> 5;
                // Steering only acts above 1/256 of top speed and while on the ground.
                if(super.speed > maxSpeed >> 8 && targetPos >= this.bodyY) {
                    int lateralLimit;
                    // The non-drift turn limit is twice the steering step, capped at
                    // turnLimits[3], so at high speed the car cannot turn as far.
                    if((lateralLimit = steerStep << 1) > turnLimits[3]) lateralLimit = turnLimits[3];
                    switch(steer) {
                    case 0:
                        // With no steering, steerVelocity falls by a quarter step toward 0, and
                        // turn returns to 0 by turnRate. Reaching 0 also clears driftDirection.
                        if(super.steerVelocity > 0) {
                            super.steerVelocity -= steerStep >> 2;
                            if(super.steerVelocity < 0) super.steerVelocity = 0;
                        } else if(super.steerVelocity < 0) {
                            super.steerVelocity += steerStep >> 2;
                            if(super.steerVelocity > 0) super.steerVelocity = 0;
                        }
                        if(turn > 0) {
                            // In the update right after steering is let go, a small turn left from
                            // normal steering is first pushed out to turnLimits[3] before it
                            // starts to decay.
                            if(inputLatched && turn < turnLimits[3] && driftDirection == 0) turn = turnLimits[3];
                            turn -= turnRate;
                            if(turn <= 0) {
                                turn = 0;
                                driftDirection = 0;
                            }
                        } else if(turn < 0) {
                            if(inputLatched && turn > -turnLimits[3] && driftDirection == 0) turn = -turnLimits[3];
                            turn += turnRate;
                            if(turn >= 0) {
                                turn = 0;
                                driftDirection = 0;
                            }
                        }
                        stopCounter = 0;
                        break;

                    case 1:
                        // steerVelocity rises by an eighth step up to one full step. turn rises by
                        // turnRate, or twice that when driftDirection is 1, until it reaches the
                        // speed limit.
                        if(super.steerVelocity < steerStep) super.steerVelocity += steerStep >> 3;
                        if(super.steerVelocity > steerStep) super.steerVelocity = steerStep;
                        if(turn < lateralLimit) {
                            turn += turnRate;
                            if(driftDirection == 1) turn += turnRate;
                            if(turn > lateralLimit) turn = lateralLimit;
                            stopCounter = 0;
                        } else {
                            // driftDirection survives the end of a drift. Holding the limit for
                            // more than 16 frames afterwards clears it and queues a drift in
                            // direction 2.
                            if(driftDirection != 0 && ++stopCounter > 16) {
                                driftDirection = 0;
                                driftRequest = 2;
                            }
                            if(turn > lateralLimit) {
                                turn -= turnRate;
                                if(turn < lateralLimit) turn = lateralLimit;
                            }
                        }
                        break;

                    case 2:
                        if(super.steerVelocity > -steerStep) super.steerVelocity -= steerStep >> 3;
                        if(super.steerVelocity < -steerStep) super.steerVelocity = -steerStep;
                        if(turn > -lateralLimit) {
                            turn -= turnRate;
                            if(driftDirection == 2) turn -= turnRate;
                            if(turn < -lateralLimit) turn = -lateralLimit;
                            stopCounter = 0;
                        } else {
                            // Mirror of the hold-at-limit rule above, queuing a drift in direction
                            // 1.
                            if(driftDirection != 0 && ++stopCounter > 16) {
                                driftDirection = 0;
                                driftRequest = 1;
                            }
                            if(turn < -lateralLimit) {
                                turn += turnRate;
                                if(turn > -lateralLimit) turn = -lateralLimit;
                            }
                        }
                        break;
                    }
                    switch(driftRequest) {
                    case 1:
                        // A direction-1 drift needs more than half of top speed and no sharp curve
                        // of the other sign (curvature below 5120). Otherwise the request is
                        // dropped.
                        if(super.speed > maxSpeed >> 1 && seg.curvature < 5120) {
                            driftLean = -1024;
                            // The slide offset normally points against the drift. It flips when
                            // depth is already on the same side as a sharp curve.
                            if(depth < 0 && seg.curvature < -5120) lateralOffset = 10240;
                            else lateralOffset = -10240;
                            drifting = true;
                            driftDirection = 1;
                            // The deeper angle turnLimits[0] is used only above two thirds of top
                            // speed on a sharp curve the same way with depth on the other side.
                            // Otherwise the angle is turnLimits[1].
                            if(super.speed > (maxSpeed << 1) / 3 && seg.curvature < -10240 && depth > 0) steerTarget = -turnLimits[0];
                            else steerTarget = -turnLimits[1];
                            driftEndTimer = 0;
                        }
                        driftRequest = 0;
                        break;

                    case 2:
                        // Mirror of the direction-1 start, with the signs reversed.
                        if(super.speed > maxSpeed >> 1 && seg.curvature > -5120) {
                            driftLean = 1024;
                            if(depth > 0 && seg.curvature > 5120) lateralOffset = -10240;
                            else lateralOffset = 10240;
                            drifting = true;
                            driftDirection = 2;
                            if(super.speed > (maxSpeed << 1) / 3 && seg.curvature > 10240 && depth < 0) steerTarget = turnLimits[0];
                            else steerTarget = turnLimits[1];
                            driftEndTimer = 0;
                        }
                        driftRequest = 0;
                        break;
                    }
                    // drifting can only be true here if a drift started this frame, so this runs
                    // the start burst and sound once per drift.
                    if(drifting) {
                        burstTimer = 3;
                        AudioManager.play(13, false);
                    }
                }
            }
            // Speed never goes negative. Stopping also clears the dust effect and stops sound 13.
            if(super.speed <= 0) {
                super.speed = 0;
                effectTimer = 0;
                AudioManager.stopTrack(13);
            }
            // Shift points are 896 up and 597 down, and the gap keeps the gear from switching back
            // and forth. Gear stays within 1 to params[3] once driving.
            if(gear > 0) rpm = (super.speed << 10) / gearSpeeds[gear - 1];
            else rpm = (super.speed << 10) / gearSpeeds[0];
            if(rpm > 896 && gear < params[3]) {
                gear++;
                AudioManager.play(8, false);
            }
            if(gear > 1 && rpm < 597) gear--;
            // advance is the distance travelled this frame: 31/32 of speed shifted down by 10 and
            // then by 5.
            int advance = (31 * super.speed) >> 15;
            if(drifting) Palette.pauseCount += advance;
            super.trackPos += advance;
            if(targetPos >= this.bodyY) {
                // depth is the sideways position on the road. The curve pushes it outward,
                // steerVelocity pushes it back, and roadXBounce adds the wall bounce. It only
                // changes while on the ground.
                depth -= seg.curvature * (8192 - ImageEncoder.cos(advance << 11 >> 13)) >> 10;
                depth += super.steerVelocity * (8192 - ImageEncoder.cos(advance << 11 >> 13)) >> 10;
                depth += roadXBounce;
            }
            // roadXBounce decays by 8 per frame, so a bounce of 32 lasts four frames.
            if(roadXBounce > 0) {
                roadXBounce -= 8;
                if(roadXBounce < 0) roadXBounce = 0;
            } else if(roadXBounce < 0) {
                roadXBounce += 8;
                if(roadXBounce > 0) roadXBounce = 0;
            }
            // Hitting the road edge bounces the car back and costs speed
            if(depth > 768) {
                if(super.steerVelocity > 0) super.steerVelocity = 0;
                roadXBounce = -32;
                rightFlashTimer = 4;
                depth = 768;
                super.speed -= super.speed / 3;
                drifting = false;
                AudioManager.vibrate(200);
                AudioManager.play(12, false);
                launchBoost = false;
                effectTimer = 16;
                boostCooldown = 0;
                boostCharge += pendingCharge;
                pendingCharge = 0;
                Palette.hitCount++;
            }
            if(depth < -768) {
                if(super.steerVelocity < 0) super.steerVelocity = 0;
                roadXBounce = 32;
                leftFlashTimer = 4;
                depth = -768;
                super.speed -= super.speed / 3;
                drifting = false;
                AudioManager.vibrate(200);
                AudioManager.play(12, false);
                launchBoost = false;
                effectTimer = 16;
                boostCooldown = 0;
                boostCharge += pendingCharge;
                pendingCharge = 0;
                Palette.hitCount++;
            }
        }
        // Each level drains its whole boost in roughly 160 to 195 frames, for example 0x100000 /
        // 6501 rounds up to 162 frames. Ending a boost starts a cooldown of 32, 64 or 96 frames
        // for levels 1, 2 and 3.
        if(boostTime > 0) {
            if(boostLevel == 1) boostTime -= 6501;
            else if(boostLevel == 2) boostTime -= 10835;
            else if(boostLevel == 3) boostTime -= 16252;
            if(boostTime <= 0) {
                boostTime = 0;
                boostCooldown = boostLevel * 1000 / 31;
                boostLevel = 0;
            }
        }
        if(boostCooldown > 0) {
            boostCooldown--;
            // When the cooldown runs out, charge that was held back during it is added to the
            // usable charge.
            if(boostCooldown == 0) {
                boostCharge += pendingCharge;
                pendingCharge = 0;
            }
        }
        if(effectTimer > 0) effectTimer--;
        frameCount++;
        inputLatched = false;
        // Runs after trackPos and depth have changed, so Racer's bounds match this frame's
        // position.
        updateBounds();
    }

    public final void onShow() {
        steer = 0;
        // Resets input when the view is shown: throttle off while revving, throttle on while
        // driving.
        throttle = mode == 1 ? 0 : 1;
        inputLatched = true;
    }

    public final void onKey(int key) {
        // Key codes combine flag bits with a low byte. 0x100 and 0x2000 codes start actions, 0x200
        // and 0x4000 codes undo them, and 0x800 codes request drifts.
        switch(key) {
        case 384:
        case 8320:
            // Steering only takes effect in the driving modes.
            if(mode == 2 || mode == 3) steer = 2;
            break;

        case 385:
        case 8321:
            if(mode == 2 || mode == 3) steer = 1;
            break;

        case 386:
        case 8322:
            // This is the same start as setState(2), without the launch-boost check.
            if(mode == 2 && gear == 0) {
                gear = 1;
            }
            throttle = 1;
            break;

        case 387:
        case 8323:
            if(mode == 2 || mode == 3) {
                // Braking restarts the 3-frame burst and loops sound 13 until the matching undo
                // key stops it.
                burstTimer = 3;
                throttle = 2;
                AudioManager.play(13, true);
            }
            break;

        case 388:
        case 8324:
            // Spend every full gauge segment at once
            if(boostTime == 0 && mode == 2) {
                // All whole segments are spent at once and the remainder stays as charge. For
                // example, 0x280000 gives level 2, boostTime 0x200000 and charge 0x80000. Only
                // works in mode 2 with no boost already running.
                boostLevel = boostCharge / 0x100000;
                boostTime = boostLevel * 0x100000;
                boostCharge -= boostTime;
                if(boostTime > 0) AudioManager.play(7, false);
            }
            break;

        case 640:
        case 16512:
            steer = 0;
            inputLatched = true;
            break;

        case 641:
        case 16513:
            steer = 0;
            inputLatched = true;
            break;

        case 642:
        case 643:
        case 16514:
        case 16515:
            // Ending a brake returns throttle to 1, or to 0 in mode 1.
            throttle = 1;
            if(mode == 1) {
                burstTimer = 3;
                throttle = 0;
            }
            if(mode == 2) AudioManager.stopTrack(13);
            break;

        case 2176:
        case 10368:
            // The request is only acted on by update, outside a drift and above half top speed.
            if(mode == 2 || mode == 3) driftRequest = 1;
            break;

        case 2177:
        case 10369:
            if(mode == 2 || mode == 3) driftRequest = 2;
            break;
        }
        // A 0x2000 key for buttons 128 to 131 is remembered so its undo can be sent later.
        if((key & 0x2000) > 0 && (key & 0xff) != 255) switch(key & 0xff) {
        case 128:
        case 129:
        case 130:
        case 131:
            pendingKey = key & 0xff;
            break;
        }
        // A 0x8000 key for another button first sends the undo for the remembered one. The
        // recursive call cannot recurse again, because inside it pendingKey equals that key's low
        // byte.
        if((key & 0x8000) > 0 && (key & 0xff) != 255 && pendingKey != (key & 0xff)) switch(pendingKey) {
        case 128:
        case 129:
        case 130:
        case 131:
            onKey(pendingKey | 0x4000);
            pendingKey = 0;
            break;
        }
        // A 0x4000 key for a different button also sends the undo for the remembered button, so at
        // most one remembered button is ever pending.
        if((key & 0x4000) > 0 && pendingKey != (key & 0xff)) {
            if(pendingKey != 0) onKey(pendingKey | 0x4000);
            pendingKey = 0;
        }
    }

    /**
     * Drops steering and sets throttle to its idle value for the current mode.
     */
    public final void pause() {
        if(mode == 1) throttle = 0;
        else if(mode == 2) {
            throttle = 1;
            steer = 0;
        }
    }

    /**
     * Draws on a 176 x 220 screen in this order: tyre marks, wheel shadows, flashes, body, decals,
     * animation, overlay, dust, bursts, then boost flames and streaks.
     */
    public final void draw(Graphics graphics, int worldY, int worldX) {
        // baseX moves the car left or right of screen centre 88 with worldX. baseY stands the body
        // on row 190, raised by the smoothed camera tilt.
        graphics.setClip(0, 0, 176, 220);
        int baseX = 88 - (((worldX) * 58) / 2048);
        int baseY = 190 - angleImages[5].getHeight() - Palette.tiltSmoothed * 58 / (Palette.nearDistance << 1);
        // tilt is the projected height above the road. Tyre marks and dust only draw when it is 0,
        // meaning the car is on the ground.
        int tilt = (bodyY - groundY) * 58 / (Palette.nearDistance << 3) >> 10;
        // Pick the body angle from the current turn amount; negative turns use the mirrored side
        int idx;
        // The loop stops at the first index whose turn limit |turn| reaches. Negative turns then
        // take the mirrored index, so angleImages, offsets and all point tables are read with the
        // same idx.
        for(idx = 0; turn > -turnLimits[idx] && turn < turnLimits[idx]; idx++);
        if(turn < 0) idx = 10 - idx;
        Image bodyImage = angleImages[idx];
        int bodyX = baseX + angleOffsets[idx];
        if(tilt == 0 && (driftDirection != 0 || throttle == 2) && super.speed > 0) {
            int sparkY = baseY;
            int sparkBaseX = bodyX;
            RaceCar car = this;
            int flagged = TrackSegment.getRoute(segmentIndex).flipped ? 1 : 0;
            // flagged picks the tyre-mark ramp for flipped segments.
            int[] sparks = car.sparkPoints[idx];
            graphics.setColor(3158064);
            TrackSegment seg = TrackSegment.getRoute(car.segmentIndex);
            for(int spark = 0; spark < 4; spark++) {
                int sx = sparks[spark << 1];
                int sy;
                int scaled;
                // scaled is the distance below y 132. halfW spreads the top of the
                // mark; for example, sy 190 gives scaled 58 and halfW 12.
                int halfW = (scaled = (sy = sparkY + sparks[(spark << 1) + 1]) - 132) * 24 / 58 >> 1;
                // drift shifts the bottom of each mark by the curve, using a cosine of the horizon
                // over the mark's depth, plus the spark's own x scaled by perspective.
                int drift = (seg.curvature * (8192 - ImageEncoder.cos(2048 * Palette.horizon * 58 / scaled >> 13)) >> 13) + sx * scaled / 58 >> 2;
                int baseSx = sx + sparkBaseX;
                int k = 12;
                // k runs from 11 down to -11, drawing 23 lines. Each fans out from the spread top
                // to one pixel apart at row 220, and takes the ramp colour at index k + 12.
                while(--k > -12) {
                    graphics.setColor(colorRamp[flagged][k + 12]);
                    graphics.drawLine(baseSx + halfW * k / 12, sy, baseSx + k + drift, 220);
                }
                graphics.setClip(0, 0, 176, 220);
            }
        }
        int bodyMidX = bodyX - (bodyImage.getWidth() >> 1);
        Image wheelImage;
        // Each wheel shadow is centred on its shadow point. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT, the anchor used for every image here.
        int wheelHalfW = (wheelImage = ResourceStore.getImage(213)).getWidth() / 2;
        int wheelHalfH = wheelImage.getHeight() / 2;
        int[] shadows;
        int length = (shadows = shadowPoints[idx]).length;
        // Pairs are read from the end: y first, then x at the next lower index.
        while(--length >= 0) {
            int yv = shadows[length];
            graphics.drawImage(wheelImage, bodyMidX + shadows[--length] - wheelHalfW, baseY + yv - wheelHalfH, 20);
        }
        int bodyBaseY = baseY - tilt;
        if(centerFlashTimer > 0) {
            centerFlashTimer--;
            int[] flashPts = impactPoints[idx];
            // On mirrored angles (idx above 5) the left and right slots swap, so each icon stays
            // on the same screen side as the impact.
            if(idx > 5) {
                Racer.drawIcon(graphics, bodyMidX + flashPts[6], bodyBaseY + flashPts[7], centerFlashTimer, false);
                Racer.drawIcon(graphics, bodyMidX + flashPts[4], bodyBaseY + flashPts[5], centerFlashTimer, true);
            } else {
                Racer.drawIcon(graphics, bodyMidX + flashPts[4], bodyBaseY + flashPts[5], centerFlashTimer, false);
                Racer.drawIcon(graphics, bodyMidX + flashPts[6], bodyBaseY + flashPts[7], centerFlashTimer, true);
            }
        }
        if(leftFlashTimer > 0) {
            leftFlashTimer--;
            int[] flashPts = impactPoints[idx];
            if(idx > 5) Racer.drawIcon(graphics, bodyMidX + flashPts[2], bodyBaseY + flashPts[3], leftFlashTimer, false);
            else Racer.drawIcon(graphics, bodyMidX + flashPts[0], bodyBaseY + flashPts[1], leftFlashTimer, false);
        }
        if(rightFlashTimer > 0) {
            rightFlashTimer--;
            int[] flashPts = impactPoints[idx];
            if(idx > 5) Racer.drawIcon(graphics, bodyMidX + flashPts[0], bodyBaseY + flashPts[1], rightFlashTimer, true);
            else Racer.drawIcon(graphics, bodyMidX + flashPts[2], bodyBaseY + flashPts[3], rightFlashTimer, true);
        }
        int bob;
        if((bob = bodyOffset >> 10) > 4) bob = 4;
        if(bob < -4) bob = -4;
        graphics.drawImage(bodyImage, bodyMidX, bodyBaseY + bob, 20);
        // Decals only show while braking, read as triples from the end.
        if(throttle == 2) {
            int pos = decalPoints[idx].length;
            while(pos-- > 0) {
                int dy = decalPoints[idx][pos--];
                int dx = decalPoints[idx][pos--];
                int decalIdx = decalPoints[idx][pos];
                graphics.drawImage(decalImages[decalIdx], bodyMidX + dx, bodyBaseY + dy + bob, 20);
            }
        }
        if(animFrames[idx] != null && animFrames[idx].length > 0) {
            // driftLean from -1024 to 1024 maps onto set 0 to length - 1. With 5 sets, lean 0
            // picks set 2. The order is reversed for direction-1 drifts and for negative turns
            // when not drifting.
            int animIdx = (driftLean - -1024) * (animFrames[idx].length - 1) / 2048;
            if(drifting && driftDirection == 1) animIdx = animFrames[idx].length - 1 - animIdx;
            if(!drifting && turn < 0) animIdx = animFrames[idx].length - 1 - animIdx;
            Image[] images = animFrames[idx][animIdx];
            int[] animPts = animCoords[idx][animIdx];
            if(images != null && images.length > 0) {
                // Each frame image stays up for two game frames before the next one shows.
                int fi = frameCount / 2 % images.length;
                Image frameImage;
                if((frameImage = images[fi]) != null)graphics.drawImage(frameImage, bodyMidX + animPts[fi << 1], bodyBaseY + animPts[(fi << 1) + 1], 20);
            }
        }
        if(overlayFrames[idx] != null && overlayFrames[idx].length > 0) {
            int oi = frameCount / 2 % overlayFrames[idx].length;
            Image overlayImage;
            if((overlayImage = overlayFrames[idx][oi]) != null)graphics.drawImage(overlayImage, bodyMidX + overlayCoords[idx][oi << 1], bodyBaseY + overlayCoords[idx][(oi << 1) + 1], 20);
        }
        // Dust draws while on the ground and moving, during a drift, while braking, or while
        // effectTimer runs.
        if(tilt == 0 && (drifting || throttle == 2 || effectTimer > 0) && super.speed > 0) {
            // dustX is the body centre, since dust points are centre-relative. The first two pairs
            // use drawFrame and the rest use drawAltFrame.
            int dustX = bodyMidX + (bodyImage.getWidth() >> 1);
            int dustY = baseY;
            int dustBaseX = dustX;
            RaceCar car = this;
            int[] dustPts = dustPoints[idx];
            for(int di = 0; di < dustPts.length; di++) {
                if(di < 4)Racer.drawFrame(graphics, dustBaseX + dustPts[di++], dustY + dustPts[di], car.frameCount >> 2);
                else Racer.drawAltFrame(graphics, dustBaseX + dustPts[di++], dustY + dustPts[di], car.frameCount >> 2);
            }
        }
        if(burstTimer > 0) {
            int[] burstPts;
            // Pairs are read from the end, x at pos - 1 and y at pos.
            for(int pos = (burstPts = burstPoints[idx]).length; pos-- > 0;) Racer.drawEffect(graphics, bodyMidX + burstPts[pos - 1], bodyBaseY + burstPts[pos--] + bob, burstTimer);
            burstTimer--;
        }
        if(boostTime > 0) {
            int[] boostPts;
            // Flames sit at each boost point, and the angle index and a frame that changes every
            // four game frames are passed on.
            for(int pos = (boostPts = boostPoints[idx]).length; pos-- > 0;) Racer.drawSprite(graphics, bodyMidX + boostPts[pos - 1], bodyBaseY + boostPts[pos--] + bob, idx, frameCount >> 2);
            if(boostTime > 0) {
                // Streak strength fades in and out at the ends of the boost
                int glowLevel;
                // Streaks need more than half of top speed. glowLevel is the speed excess shifted
                // down by 12.
                if((glowLevel = super.speed - maxSpeed / 2 >> 12) < 0) glowLevel = 0;
                // 349525 is a third of a segment. The glow fades in over the first third of a
                // segment of boost and out over the last third. For example, level 1 with 174762
                // already used gives half the glow.
                if(boostTime < 349525) boostGlow = glowLevel * boostTime / 349525;
                else if(boostTime > 0x100000 * boostLevel - 349525) boostGlow = glowLevel * (1048576 * boostLevel - boostTime) / 349525;
                else boostGlow = glowLevel;
                int glowColor = 0xFF8000;
                if(boostLevel == 2) glowColor = 0xFF00;
                else if(boostLevel == 3) glowColor = 255;
                if(boostGlow > 0) {
                    int si = 32;
                    while(si-- > 0) {
                        // Stars move closer by a step that grows with boostGlow. A star that
                        // passes depth 1 is respawned at a new random spot and depth.
                        starField[si][2] -= (boostGlow << 10) / 150;
                        if(starField[si][2] < 1) {
                            starField[si][0] = ImageEncoder.nextRandom() % 2 == 0 ? -ImageEncoder.nextRandom() % 163840 - 10240 : ImageEncoder.nextRandom() % 163840 + 10240;
                            starField[si][1] = ImageEncoder.nextRandom() % 2 == 0 ? -ImageEncoder.nextRandom() % 163840 - 10240 : ImageEncoder.nextRandom() % 163840 + 10240;
                            starField[si][2] = ImageEncoder.nextRandom() % 1024 + 1;
                        }
                    }
                    graphics.setColor(16777215);
                    int sj = 32;
                    while(sj-- > 0) {
                        int starX = starField[sj][0];
                        int starY = starField[sj][1];
                        int depthNear;
                        int depthFar;
                        // Each streak runs from the star's depth to a farther depth set by
                        // boostGlow, projected around the screen centre (88, 132).
                        if((depthFar = (depthNear = starField[sj][2]) + 1024 * boostGlow / 100) < 1) depthFar = 1;
                        int x1 = starX / depthNear + 88;
                        int y1 = starY / depthNear + 132;
                        int x2 = starX / depthFar + 88;
                        int y2 = starY / depthFar + 132;
                        int shade;
                        // Smaller depth gives a larger shade ORed into every channel, so nearer
                        // streaks turn whiter. For example, depth 400 gives shade 155.
                        graphics.setColor(((((glowColor >> 16) & 0xFF | (shade = 255 - (depthNear >> 2))) << 16) | (((glowColor >> 8) & 0xFF) | shade) << 8) | ((glowColor & 0xFF) | shade));
                        graphics.drawLine(x1, y1, x2, y2);
                    }
                }
            }
        }
    }

    /**
     * Layers from left to right: the active boost in its level colour, stored charge in gaugeBase,
     * and pending charge in red. Each segment is 28 pixels after a 3-pixel margin, with a 23-pixel
     * fill.
     */
    public final void drawHud(Graphics graphics, int hudX, int hudY) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(gaugeBackdrop, hudX, hudY, 20);
        int segW = 3;
        // fullSegments counts whole segments of boost plus charge; fullWithPending also includes
        // pending charge.
        int fullSegments = (boostTime + boostCharge) / 1048576;
        int fullWithPending = (boostTime + boostCharge + pendingCharge) / 1048576;
        boostDisplay = 0;
        if(boostTime > 0) {
            // The active level's icon blinks every 8 frames. Its clip width 3 + 23L + 5(L - 1) + 2
            // shows L icons: 28, 56 or 84 pixels.
            if((frameCount & 8) > 0) {
                graphics.setClip(hudX, hudY - 1, 3 + 23 * boostLevel + 5 * (boostLevel - 1) + 2, gaugeFrame.getHeight() + 2);
                if(boostLevel == 1) graphics.drawImage(boostLevel1Icon, hudX - 1, hudY, 20);
                else if(boostLevel == 2) graphics.drawImage(boostLevel2Icon, hudX - 1, hudY, 20);
                else if(boostLevel == 3) graphics.drawImage(boostLevel3Icon, hudX - 1, hudY, 20);
                boostDisplay = boostLevel;
            }
            // segW is where the active boost ends. For example, boostTime 0x180000 gives 3 + 28 +
            // 11 = 42 pixels.
            segW = 3 + boostTime / 1048576 * 28 + 23 * (boostTime % 1048576) / 1048576;
            graphics.setClip(hudX, hudY, segW, gaugeFrame.getHeight());
            if(boostLevel == 1) graphics.drawImage(gaugeFillOrange, hudX, hudY, 20);
            else if(boostLevel == 2) graphics.drawImage(gaugeFillGreen, hudX, hudY, 20);
            else if(boostLevel == 3) graphics.drawImage(gaugeFillCyan, hudX, hudY, 20);
        } else if(pendingCharge > 0) {
            // While charge is held back, a single idle icon blinks instead of the level icons.
            if((frameCount & 8) > 0) {
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(idleBoostIcon, hudX, hudY - 1, 20);
            }
        } else if((frameCount & 0x10) > 0) {
            // With fullSegments 0 the clip is 3 - 5 + 2 = 0 px wide, so no icon shows.
            graphics.setClip(hudX, hudY - 1, 3 + fullSegments * 23 + 5 * (fullSegments - 1) + 2, gaugeFrame.getHeight() + 2);
            if(fullSegments == 1) graphics.drawImage(boostLevel1Icon, hudX - 1, hudY - 1, 20);
            else if(fullSegments == 2) graphics.drawImage(boostLevel2Icon, hudX - 1, hudY - 1, 20);
            else if(fullSegments == 3) graphics.drawImage(boostLevel3Icon, hudX - 1, hudY - 1, 20);
            boostDisplay = fullSegments;
        }
        // segC is where the stored charge ends. The gaugeBase clip spans from segW to segC, and
        // the red clip runs from segC to the end of pending charge.
        int segC = 3 + fullSegments * 28 + 23 * ((boostTime + boostCharge) % 1048576) / 1048576;
        graphics.setClip(hudX + segW, hudY, segC - segW, gaugeFrame.getHeight());
        graphics.drawImage(gaugeBase, hudX, hudY, 20);
        graphics.setClip(hudX + segC, hudY, 3 + fullWithPending * 28 + 23 * ((boostTime + boostCharge + pendingCharge) % 1048576) / 1048576 - segC, gaugeFrame.getHeight());
        graphics.drawImage(gaugeFillRed, hudX, hudY, 20);
        graphics.setClip(0, 0, 176, 220);
        // The frame is drawn last with the clip reset, so it covers the edges of every fill.
        graphics.drawImage(gaugeFrame, hudX, hudY, 20);
    }
}
