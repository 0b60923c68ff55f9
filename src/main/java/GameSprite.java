/*
 * Base for on-track sprites: each instance keeps a screen center, a bounding box with its
 * previous-frame copy, and speed and length tables built by setConfig from an 8-int config that
 * loadIntArray can read from a resource. The static half loads every sprite image once in
 * loadAllImages, including scaled and mirrored copies, and the static draw methods place a frame
 * by subtracting its stored anchor offsets from the given point. The draw methods read arrays that
 * stay null until loadAllImages has run. flipHorizontal and scaleImage both use
 * GameCanvas.frameBuffer as scratch space, so it must be large enough for the biggest image they
 * handle. Subclasses supply update, handleInput and paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class for on-track sprites, with shared image loading and drawing

public abstract class GameSprite implements GameHost {
    // Screen position
    public int centerX, centerY;

    public int offsetX, offsetY;

    /**
     * Set only by setConfig from config[6]: 0 gives 1536, 1 gives 1843, 2 gives 1228, and any
     * other value falls back to 1536.
     */
    public int trackSpeed;

    // Bounding box
    public int top, bottom;
    /**
     * Written by saveBounds as centerX plus or minus 85; other code sees these values only after
     * the next saveBounds copies them into prevLeft and prevRight.
     */
    private int nextLeft, nextRight;

    // Previous frame bounding box
    public int prevTop, prevBottom, prevLeft, prevRight;

    protected int baseWidth, baseHeight;
    protected int frameIndex;
    protected int frameWidth;
    protected int unitSize; // scaledTable[0] / 24
    protected int velocityX, velocityY;
    protected int accelX, accelY;
    protected int speed;
    protected int angle;
    protected int targetX, targetY, turn;
    protected boolean isWide; // selects the taller bounding box
    public int halfWidth; // config[0] / 2
    protected int countA;
    protected int countB;
    protected int countC;
    protected int lastIndex;
    protected int phase;

    // Timers
    protected int frameA;
    protected int frameB;
    /**
     * The config array passed to setConfig, held as the same array rather than a copy.
     */
    protected int[] configData;
    protected int[] scaledTable;
    /**
     * Both hold config[3] entries and are filled by setConfig, from the last index back to index
     * 0.
     */
    protected int[] lengthTable;
    protected int[] speedTable;
    protected boolean doneFlag = false;
    protected int frameC;
    protected int frameD;
    protected int frameE;
    protected int frameF = 0;

    // Scale factors, fixed point with 1024 = 1.0
    private static int[] defaultScales;

    /**
     * Nine rows of eight ints. Each value in column 0 is 3 lower than in frameTableB, and the last
     * value of row 7 is 9 here but 0 there; all other values match.
     */
    public static final int[][] frameTableA = {
        {175, 262363, 0, 0, 131266, 307, 234, 7},
        {176, 262368, 0, 0, 131266, 308, 235, 2},
        {177, 262373, 1, 1, 131266, 306, 236, 3},
        {181, 262363, 0, 0, 131266, 307, 234, 4},
        {182, 262368, 0, 0, 131266, 308, 235, 5},
        {183, 262373, 1, 1, 131266, 306, 236, 6},
        {187, 262363, 0, 0, 131266, 307, 234, 8},
        {188, 262368, 0, 0, 131266, 308, 235, 9},
        {189, 262373, 1, 1, 131266, 306, 236, 7}
    };

    public static final int[][] frameTableB = {
        {178, 262363, 0, 0, 131266, 307, 234, 7},
        {179, 262368, 0, 0, 131266, 308, 235, 2},
        {180, 262373, 1, 1, 131266, 306, 236, 3},
        {184, 262363, 0, 0, 131266, 307, 234, 4},
        {185, 262368, 0, 0, 131266, 308, 235, 5},
        {186, 262373, 1, 1, 131266, 306, 236, 6},
        {190, 262363, 0, 0, 131266, 307, 234, 8},
        {191, 262368, 0, 0, 131266, 308, 235, 0},
        {192, 262373, 1, 1, 131266, 306, 236, 7}
    };

    /**
     * Two identical entries, each a list of three groups: {{10}, {11}} followed by two empty
     * arrays.
     */
    public static int[][][][] tierTable = {
        {{{10}, {11}},
        {new int[0]},
        {new int[0]}},

        {{{10}, {11}},
        {new int[0]},
        {new int[0]}}
    };

    static {
        // Scaled by halfWidth in setConfig. With halfWidth 48 this gives 640*48>>10 = 30, then 0
        // and 0, since 1*48>>10 is 0.
        defaultScales = new int[]{640, 1, 0};
    }

    // Image rendering data
    private static int[][] offsetTable;
    /**
     * Five sets. Sets 0 to 2 come from resources, and sets 4 and 3 are the mirrored copies of sets
     * 0 and 1. Set 2 would mirror onto itself, so it has no copy.
     */
    private static Image[][] imageSets;
    /**
     * Four scale rows of frames: row 0 holds the loaded frames and rows 1 to 3 are scaled copies.
     * The draw methods use only row 0.
     */
    private static Image[][] scaledImagesA;
    private static int[][][] scaledOffsetsA;
    private static Image[][] scaledImagesB;
    private static int[][][] scaledOffsetsB;
    private static Image[] singleImages;
    private static int[] singleOffsets;
    /**
     * Eight images: 0 to 3 are the loaded ones and 4 to 7 their mirrors, with two offsets per
     * image in pairOffsets.
     */
    private static Image[] pairImages;
    private static int[] pairOffsets;

    // Maps a level to a tier: below 3 gives 3, above 5 gives 1, otherwise 2
    public static int tierForLevel(int level) {
        if (level < 3) return 3;
        if (level > 5) return 1;
        return 2;
    }

    // Saves the current bounding box and recomputes it from the center
    protected void saveBounds() {
        // Each prev value is copied before its field is overwritten. Half-height is 192 when
        // isWide and 149 otherwise; with centerY 100 and isWide false, top becomes -49 and bottom
        // 249.
        prevTop = top;
        top = centerY - (isWide ? 192 : 149);
        prevBottom = bottom;
        bottom = centerY + (isWide ? 192 : 149);
        prevLeft = nextLeft;
        nextLeft = centerX + 85;
        prevRight = nextRight;
        nextRight = centerX - 85;
    }

    public abstract void update(boolean isPlayer1, boolean isFront);

    public abstract void handleInput(boolean isPlayer1, boolean isFront);

    // Renders the sprite at screen position
    public abstract void paint(Graphics g, int screenX, int screenY);

     // Loads 8 ints from a resource, or null on failure
    public static int[] loadIntArray(int resId) {
		int[] data;
        try {
			data = new int[8];
            // The first processQueue settles any earlier queued work. The second one loads resId,
            // so getData can return its bytes.
            Resources.processQueue();
            Resources.queue(resId, 1);
            Resources.processQueue();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Resources.getData(resId)));
            for (int i = 0; i < 8; i++) {
                data[i] = dis.readInt();
            }
            dis.close();
            Resources.release(resId, 3);
        } catch (Exception e) {
            // Any failure gives null: a missing resource, or fewer than 8 ints to read.
            data = null;
        }
		return data;
    }

  /**
   * Reads config[0], config[1], config[3] and config[6]. config[3] must be at least 1, or the
   * arrays are too short for lastIndex.
   */
  protected final void setConfig(int[] config) {
        this.configData = config;
        halfWidth = config[0] / 2;
        lengthTable = new int[config[3]];
        speedTable = new int[config[3]];

        switch (config[6]) {
            case 0: trackSpeed = 1536; break;
            case 1: trackSpeed = 1843; break;
            case 2: trackSpeed = 1228; break;
            default: trackSpeed = 1536; break;
        }

        lastIndex = lengthTable.length - 1;
        lengthTable[lastIndex] = (halfWidth * 24) / 21;
        speedTable[lastIndex] = config[1];

        // Going toward index 0, each length shrinks by halfWidth/config[3] and speed grows by the
        // inverse length ratio. With halfWidth 48, config[3] 4 and config[1] 100: lengths are 18,
        // 30, 42, 54 and speeds 298, 179, 128, 100. The loop leaves lastIndex at -1.
        while (lastIndex-- > 0) {
            lengthTable[lastIndex] = lengthTable[lastIndex + 1] - halfWidth / config[3];
            speedTable[lastIndex] = speedTable[lastIndex + 1] * lengthTable[lastIndex + 1] / lengthTable[lastIndex];
        }

        scaledTable = new int[defaultScales.length];
        for (int i = scaledTable.length - 1; i >= 0; i--) {
            scaledTable[i] = defaultScales[i] * halfWidth >> 10;
        }

        // With halfWidth 48, scaledTable[0] is 30, so unitSize is 30/24 = 1.
        unitSize = scaledTable[0] / 24;
    }

    // Draws frame from the 2-frame table
    public static void drawFrame(Graphics g, int x, int y, int frame) {
        // The frame number wraps over the two frames, so any non-negative frame works; a negative
        // one gives a negative index. Anchor 20 is Graphics.TOP|LEFT, so subtracting the offsets
        // places the frame's stored anchor point at (x, y).
        int idx = frame % scaledImagesA[0].length;
        g.drawImage(scaledImagesA[0][idx],
            x - scaledOffsetsA[0][idx][0],
            y - scaledOffsetsA[0][idx][1], 20);
    }

    // Draws frame from the 3-frame table
    public static void drawFrameAlt(Graphics g, int x, int y, int frame) {
        int idx = frame % scaledImagesB[0].length;
        g.drawImage(scaledImagesB[0][idx],
            x - scaledOffsetsB[0][idx][0],
            y - scaledOffsetsB[0][idx][1], 20);
    }

    // Image set loader -- loads sets 0-2 and builds mirrored copies as sets 4 and 3
    private static void loadImageSets() throws IOException {
        // Resource IDs for each set's frames. Resource 160 supplies two ints per frame in this
        // same set and frame order.
        int[][] frameIds = {
            {159},
            {158},
            {155, 156, 157}
        };
        imageSets = new Image[5][];
        offsetTable = new int[5][];

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Resources.getData(160)));

        for (int set = 0; set < 3; set++) {
            int mirrorIdx = 4 - set;
            imageSets[set] = new Image[frameIds[set].length];
            offsetTable[set] = new int[imageSets[set].length << 1];

            // The mirror slot is allocated only when it differs from the set itself, which leaves
            // out set 2.
            if (mirrorIdx != set) {
                offsetTable[mirrorIdx] = new int[offsetTable[set].length];
                imageSets[mirrorIdx] = new Image[frameIds[set].length];
            }

            for (int j = 0; j < imageSets[set].length; j++) {
                offsetTable[set][j << 1] = dis.readInt();
                offsetTable[set][(j << 1) + 1] = dis.readInt();
                imageSets[set][j] = Resources.getImage(frameIds[set][j]);

                if (mirrorIdx != set) {
                    imageSets[mirrorIdx][j] = flipHorizontal(imageSets[set][j]);
                    // The mirrored x anchor is measured from the other edge. A frame 40 wide with
                    // x offset 10 gets 30.
                    offsetTable[mirrorIdx][j << 1] = imageSets[set][j].getWidth() - offsetTable[set][j << 1];
                    offsetTable[mirrorIdx][(j << 1) + 1] = offsetTable[set][(j << 1) + 1];
                }
            }
        }

        dis.close();
        // The group is released only after all three sets are read from it.
        Resources.releaseGroup(327835, 3);
        Resources.processQueue();
    }

    // Draws frame from image set
    public static void drawImageSet(Graphics g, int x, int y, int groupIdx, int frame) {
        int idx = frame % imageSets[groupIdx].length;
        g.drawImage(imageSets[groupIdx][idx],
            x - offsetTable[groupIdx][idx << 1],
            y - offsetTable[groupIdx][(idx << 1) + 1], 20);
    }

    // Single image loader -- loads 3 images with offset pairs
    private static void loadSingleImages() throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Resources.getData(164)));
        int[] imgIds = {161, 162, 163};
        singleImages = new Image[imgIds.length];
        singleOffsets = new int[imgIds.length << 1];

        for (int i = 0; i < singleImages.length; i++) {
            singleImages[i] = Resources.getImage(imgIds[i]);
            // Resource 164 holds one x,y offset pair per image, in the same order as imgIds.
            singleOffsets[i << 1] = dis.readInt();
            singleOffsets[(i << 1) + 1] = dis.readInt();
        }

        dis.close();
        Resources.releaseGroup(196769, 3);
        Resources.processQueue();
    }

    // Draws frame from single image set
    public static void drawSingle(Graphics g, int x, int y, int frame) {
        int idx = frame % singleImages.length;
        g.drawImage(singleImages[idx],
            x - singleOffsets[idx << 1],
            y - singleOffsets[(idx << 1) + 1], 20);
    }

    // Paired image loader -- generates mirrored copies, 4 images x2
    private static void loadPairedImages() {
        int[] imgIds = {165, 166, 167, 168};
        pairImages = new Image[imgIds.length << 1];
        pairOffsets = new int[pairImages.length << 1];

        for (int i = 0; i < imgIds.length; i++) {
            // original
            pairImages[i] = Resources.getImage(imgIds[i]);
            // Originals are anchored at their right edge and vertical middle, so they are drawn to
            // the left of x. Mirrors get x offset 0 and are drawn to the right of x.
            pairOffsets[i << 1] = pairImages[i].getWidth();
            pairOffsets[(i << 1) + 1] = pairImages[i].getHeight() / 2;

            // mirrored copy
            pairImages[imgIds.length + i] = flipHorizontal(pairImages[i]);
            pairOffsets[(imgIds.length + i) << 1] = 0;
            pairOffsets[((imgIds.length + i) << 1) + 1] = pairImages[i].getHeight() / 2;
        }

        Resources.releaseGroup(196773, 3);
        Resources.processQueue();
    }

    // Draws paired image
    public static void drawPair(Graphics g, int x, int y, int index, boolean mirror) {
        // index wraps over the four originals, and mirror moves it into the second half. For
        // example, index 5 with mirror true selects image 1+4 = 5.
        int idx = index % (pairImages.length / 2);
        if (mirror) idx += pairImages.length / 2;

        g.drawImage(pairImages[idx],
            x - pairOffsets[idx << 1],
            y - pairOffsets[(idx << 1) + 1], 20);
    }

    // Master asset loader -- loads all sub-loaders from resources
    public static void loadAllImages() {
        try {
            // Queue the resources needed by all loaders
            Resources.queueGroup(327829, 2);
            Resources.queue(154, 1);
            Resources.queueGroup(327835, 2);
            Resources.queue(160, 1);
            Resources.queueGroup(196769, 2);
            Resources.queue(164, 1);
            Resources.queueGroup(196773, 2);
            Resources.queue(193, 2);
            Resources.processQueue();

            // Init sub-sprite arrays
            scaledImagesA = new Image[4][2];
            scaledOffsetsA = new int[4][2][];
            scaledImagesB = new Image[4][3];
            scaledOffsetsB = new int[4][3][];

            // Load base frames and offsets from resource 154
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Resources.getData(154)));
            scaledImagesA[0][0] = Resources.getImage(152);
            scaledOffsetsA[0][0] = new int[]{dis.readInt(), dis.readInt()};
            scaledImagesA[0][1] = Resources.getImage(153);
            scaledOffsetsA[0][1] = new int[]{dis.readInt(), dis.readInt()};
            scaledImagesB[0][0] = Resources.getImage(149);
            scaledOffsetsB[0][0] = new int[]{dis.readInt(), dis.readInt()};
            scaledImagesB[0][1] = Resources.getImage(150);
            scaledOffsetsB[0][1] = new int[]{dis.readInt(), dis.readInt()};
            scaledImagesB[0][2] = Resources.getImage(151);
            scaledOffsetsB[0][2] = new int[]{dis.readInt(), dis.readInt()};
            dis.close();
            Resources.releaseGroup(327829, 3);
            Resources.processQueue();

            // scale levels: 0=1024 (unit), 1=682, 2=512, 3=256
            int[] scaleSet = {1024, 682, 512, 256};

            // Offsets are scaled with the images. An x offset of 40 at scale 682 gives 40*682>>10
            // = 26.
            for (int s = 1; s < 4; s++) {
                for (int j = scaledImagesA[s].length - 1; j >= 0; j--) {
                    scaledImagesA[s][j] = scaleImage(scaledImagesA[0][j], scaleSet[s]);
                    scaledOffsetsA[s][j] = new int[]{
                        scaledOffsetsA[0][j][0] * scaleSet[s] >> 10,
                        scaledOffsetsA[0][j][1] * scaleSet[s] >> 10
                    };
                }
                for (int j = scaledImagesB[s].length - 1; j >= 0; j--) {
                    scaledImagesB[s][j] = scaleImage(scaledImagesB[0][j], scaleSet[s]);
                    scaledOffsetsB[s][j] = new int[]{
                        scaledOffsetsB[0][j][0] * scaleSet[s] >> 10,
                        scaledOffsetsB[0][j][1] * scaleSet[s] >> 10
                    };
                }
            }

            // These run last. An exception anywhere in this method ends loading at that point and
            // is ignored, so arrays not yet built stay null.
            loadImageSets();
            loadSingleImages();
            loadPairedImages();
        } catch (Exception e) {}
    }

    // Flips image horizontally via pixel manipulation
    public static Image flipHorizontal(Image src) {
        // The buffer must hold w*h ints. Each row swaps pairs from both ends toward the middle;
        // with w=5 it swaps 0 with 4 and 1 with 3, and pixel 2 stays in place.
        int[] pixels = GameCanvas.frameBuffer;
        int w = src.getWidth();
        int h = src.getHeight();
        int rowOffset = 0;
        src.getRGB(pixels, 0, w, 0, 0, w, h);

        for (int i = h; i-- > 0; rowOffset += w) {
            int left = rowOffset;
            int right = rowOffset + w - 1;
            for (int count = w / 2; count-- > 0; ) {
                int tmp = pixels[left];
                pixels[left++] = pixels[right];
                pixels[right--] = tmp;
            }
        }
        // processAlpha is true, so transparent pixels stay transparent in the flipped image.
        return Image.createRGBImage(pixels, w, h, true);
    }

    // Image scaler -- scales image by fixed-point ratio (1024 base)
    private static Image scaleImage(Image src, int scale) {
        int origW = src.getWidth();
        int origH = src.getHeight();
        int[] pixels = GameCanvas.frameBuffer;
        // Sizes round down. A width of 60 at scale 682 gives 40920>>10 = 39.
        int newW = (origW * scale) >> 10;
        int newH = (origH * scale) >> 10;
        // The buffer must hold newW*newH output pixels plus origW*origH source pixels. Every
        // output index is below offset, so writing the output never overwrites source pixels still
        // to be read.
        int offset = newW * newH;

        // Source pixels go behind the output area of the shared buffer
        src.getRGB(pixels, offset, origW, 0, 0, origW, origH);

        for (int y = 0; y < newH; y++) {
            // Nearest-neighbour sampling: with origW=60 and newW=30, output row 5 reads source row
            // 10 and column 7 reads column 14.
            int srcRow = offset + y * origH / newH * origW;
            int dstRow = y * newW;
            for (int x = 0; x < newW; x++) {
                pixels[dstRow + x] = pixels[srcRow + x * origW / newW];
            }
        }
        return Image.createRGBImage(pixels, newW, newH, true);
    }

    // Loads image from resource, decoded with the group's parameters
    public static Image loadImage(int resId, int groupIdx) {
        // groupIdx must be a valid row of RaceScene.colors.
        byte[] data = Resources.getData(resId);
        // groupIdx selects a row of RaceScene.colors, and its first three values go to the
        // decode.
        MathUtil.decode(data,
            RaceScene.colors[groupIdx][0],
            RaceScene.colors[groupIdx][1],
            RaceScene.colors[groupIdx][2]);
        // The full byte array, after the decode call, is handed to createImage.
        return Image.createImage(data, 0, data.length);
    }
}
