/*
 * Abstract base for moving game objects. It holds position, a bounding box, motion tuning values
 * and animation counters, and leaves per-frame update, input and drawing to subclasses. Its static
 * part loads sprite images with anchor offsets through ResourceLoader, and builds mirrored copies
 * with flipImage and smaller copies with scaleImage. Both of these use FrameBuffer.frameBuffer as
 * scratch pixel memory. loadAllImages must run before any draw method, since they index the static
 * arrays it fills. loadStats reads eight ints that applyStats turns into half width, gravity and
 * per-step distance and speed tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen implements Renderable {
   public int xPos;
   public int yPos;
   public int velocityX;
   public int baseY;
   protected int screenWidth;
   protected int screenHeight;
   private int rightEdge;
   private int leftEdge;
   /**
    * top and bottom, like the private edges, are recomputed by updateEdges, which first copies
    * each into its prev field.
    */
   public int top;
   public int bottom;
   public int prevRight;
   public int prevLeft;
   public int prevTop;
   public int prevBottom;
   protected int frameCount;
   protected int tileSize;
   protected int animFrame;
   protected int animTimer;
   protected int lifeTime;
   protected int hitPoints;
   protected int stateTimer;
   protected int mode;
   protected int speed;
   protected int dirX;
   protected int dirY;
   protected int dirY2;
   protected boolean isLarge;
   public int halfWidth;
   public int gravity;
   protected int frameRate;
   protected int stepIndex;
   protected int stepCount;
   protected int lastIndex;
   protected int offset;
   /**
    * The eight values from loadStats, kept by applyStats.
    */
   protected int stats[];
   /**
    * halfWidth scaled by each speedScales factor in applyStats.
    */
   protected int scaledSpeeds[];
   protected boolean flag = false;
   protected int distances[];
   protected int speeds[];
   protected int phase;
   protected int counter;
   protected int cooldown;
   protected int delay;
   protected int repeat;
   protected int active = 0;
   /**
    * Factors in 1/1024 units applied to halfWidth; with halfWidth 240 they give 240, 210, 150, 90,
    * 0 and 0.
    */
   private static int speedScales[] = {1024, 896, 640, 384, 1, 0};
   public static final int[][] spriteDataA = {
      {194, 458996, 0, 0, 131285, 369, 292, 7},
      {195, 459004, 0, 0, 131285, 370, 293, 2},
      {196, 459012, 1, 1, 131285, 368, 294, 3},
      {200, 458996, 0, 0, 131285, 369, 292, 4},
      {201, 459004, 0, 0, 131285, 370, 293, 5},
      {202, 459012, 1, 1, 131285, 368, 294, 6},
      {200, 459020, 0, 0, 131285, 371, 295, 10},
      {201, 459028, 0, 0, 131285, 373, 297, 1},
      {202, 459036, 1, 2, 131285, 372, 296, 9},
      {206, 458996, 0, 0, 131285, 369, 292, 8},
      {207, 459004, 0, 0, 131285, 370, 293, 9},
      {208, 459012, 1, 1, 131285, 368, 294, 7},
      {206, 459020, 0, 0, 131285, 371, 295, 1},
      {207, 459028, 0, 0, 131285, 373, 297, 2},
      {208, 459036, 1, 2, 131285, 372, 296, 3}};
   public static final int[][] spriteDataB = {
      {197, 458996, 0, 0, 131285, 369, 292, 7},
      {198, 459004, 0, 0, 131285, 370, 293, 2},
      {199, 459012, 1, 1, 131285, 368, 294, 3},
      {203, 458996, 0, 0, 131285, 369, 292, 4},
      {204, 459004, 0, 0, 131285, 370, 293, 5},
      {205, 459012, 1, 1, 131285, 368, 294, 6},
      {203, 459020, 0, 0, 131285, 371, 295, 10},
      {204, 459028, 0, 0, 131285, 373, 297, 1},
      {205, 459036, 1, 2, 131285, 372, 296, 9},
      {209, 458996, 0, 0, 131285, 369, 292, 8},
      {210, 459004, 0, 0, 131285, 370, 293, 0},
      {211, 459012, 1, 1, 131285, 368, 294, 7},
      {209, 459020, 0, 0, 131285, 371, 295, 1},
      {210, 459028, 0, 0, 131285, 373, 297, 2},
      {211, 459036, 1, 2, 131285, 372, 296, 3}};
   public static int[][][][] animationFrames = {{{{0,1},{2},{3, 4, 5},{6},{7,8,9}},{{0,1},{2},{3, 4, 5},{6},{7,8,9}},{{10},{11}},{new int[0]},{new int[0]},{new int[0]}},
                                                {{{12,13},{14},{15,16,17},{18},{19,20,21}},{{0,1},{2},{3, 4, 5},{6},{7,8,9}},{{10},{11}},{new int[0]},{new int[0]},{new int[0]}}};
   public static int[][][] frameSequences = {{{0,1,2},{0,1,2},new int[0],new int[0],new int[0],new int[0]},{{3,4,5},{0,1,2},new int[0],new int[0],new int[0],new int[0]},{{3,4,5},{3,4,5},new int[0],new int[0],new int[0],new int[0]}};
   /**
    * Eleven sets of flat offset pairs, frame k at 2k and 2k+1. Sets 0 to 5 come from resources and
    * set 10 - i mirrors set i, so sets 6 to 10 mirror 4 down to 0, while set 5 has no mirror.
    */
   private static int[][] flipOffsets;
   private static Image[][] flipImages;
   private static Image[][] effectImages;
   /**
    * Indexed by size row, then frame, then 0 for x and 1 for y; row 0 is unscaled.
    */
   private static int[][][] effectOffsets;
   private static Image[][] badgeImages;
   private static int[][][] badgeOffsets;
   private static Image[] iconImages;
   private static int[] iconOffsets;
   /**
    * Four loaded images followed by their four mirrors, with x,y offsets as flat pairs in
    * badgeOffsetsAll.
    */
   private static Image[] badgeImagesAll;
   private static int[] badgeOffsetsAll;

   /**
    * Levels below 3 give 3, above 8 give 1, and 3 to 8 give 2, so level 5 gives 2.
    */
   public static int sizeCategory(int level) {
      if (level < 3) return 3;
      if (level > 8) return 1;
      return 2;
   }

   /**
    * Each previous value is saved before the new one is computed, so the prev fields describe the
    * box from the last call. The box is 256 wide and 384 or 298 tall, centred on (xPos, baseY).
    */
   protected void updateEdges() {
      prevTop = top;
      top = baseY - (isLarge ? 192 : 149);
      prevBottom = bottom;
      bottom = baseY + (isLarge ? 192 : 149);
      prevRight = rightEdge;
      rightEdge = xPos + 128;
      prevLeft = leftEdge;
      leftEdge = xPos - 128;
   }

   public abstract void updateState(boolean jumpCommand, boolean normalCommand);

   public abstract void applyInput(boolean jumpInput, boolean normalInput);

   public abstract void render(Graphics g, int cameraX, int cameraY);

   /**
    * Reads eight big-endian ints from the resource's data. Any exception, including data shorter
    * than 32 bytes, returns null, so callers must check before passing the result to applyStats.
    */
   public static int[] loadStats(int resourceId) {
      try {
         int[] stats = new int[8];
         ResourceLoader.update();
         ResourceLoader.openStore(resourceId, 1);
         ResourceLoader.update();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getData(resourceId)));
         for (int i = 0; i < 8; i++) {
            stats[i] = in.readInt();
         }
         in.close();
         ResourceLoader.closeStore(resourceId, 3);
         return stats;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * stats[0] is the full width, stats[1] the speed at the last step and stats[3] the step count,
    * which must be at least 1. stats[6] chooses gravity, and unknown values fall back to 1536.
    */
   protected final void applyStats(int[] stats) {
      this.stats = stats;
      halfWidth = stats[0] / 2;
      distances = new int[stats[3]];
      speeds = new int[stats[3]];
      switch (stats[6]) {
         case 0:
            gravity = 1536;
            break;
         case 1:
            gravity = 1843;
            break;
         case 2:
            gravity = 1228;
            break;
         default:
            gravity = 1536;
      }
      lastIndex = distances.length - 1;
      // The last distance is halfWidth times 24/21, each earlier one is shorter by halfWidth /
      // stats[3], and speed scales inversely with distance. For halfWidth 120, three steps and
      // stats[1] 100 this gives distances 57, 97, 137 and speeds 239, 141, 100.
      distances[lastIndex] = halfWidth * 24 / 21;
      speeds[lastIndex] = stats[1];
      // The loop leaves lastIndex at -1.
      while (lastIndex-- > 0) {
         distances[lastIndex] = distances[lastIndex + 1] - halfWidth / stats[3];
         speeds[lastIndex] = speeds[lastIndex + 1] * distances[lastIndex + 1] / distances[lastIndex];
      }
      scaledSpeeds = new int[speedScales.length];
      int i = scaledSpeeds.length;
      while (i-- > 0) scaledSpeeds[i] = speedScales[i] * halfWidth >> 10;
      // scaledSpeeds[0] uses factor 1024, so tileSize is halfWidth / 24, which is 5 for halfWidth
      // 120.
      tileSize = scaledSpeeds[0] / 24;
   }

   /**
    * The index wraps modulo the frame count. Anchor 20 is TOP | LEFT, so subtracting the stored
    * offsets puts the image's anchor point at (x, y).
    */
   public static void drawEffect(Graphics g, int x, int y, int index) {
      int frame = index % effectImages[0].length;
      g.drawImage(effectImages[0][frame], x - effectOffsets[0][frame][0], y - effectOffsets[0][frame][1], 20);
   }

   /**
    * size picks a row built by loadAllImages: 0 is full size, then about two thirds, a half and a
    * quarter.
    */
   public static void drawEffectFrame(Graphics g, int x, int y, int index, int size) {
      int frame = index % effectImages[size].length;
      g.drawImage(effectImages[size][frame], x - effectOffsets[size][frame][0], y - effectOffsets[size][frame][1], 20);
   }

   public static void drawAnimation(Graphics g, int x, int y, int index) {
      int frame = index % badgeImages[0].length;
      g.drawImage(badgeImages[0][frame], x - badgeOffsets[0][frame][0], y - badgeOffsets[0][frame][1], 20);
   }

   public static void drawAnimationFrame(Graphics g, int x, int y, int index, int size) {
      int frame = index % badgeImages[size].length;
      g.drawImage(badgeImages[size][frame], x - badgeOffsets[size][frame][0], y - badgeOffsets[size][frame][1], 20);
   }

   /**
    * Reads one x,y pair per image from resource 179 in set order, so the id table and the data
    * must list images in the same order. A mirrored x offset is the width minus the original,
    * keeping the anchor on the same pixel: width 40 and x 10 give 30.
    */
   private static void loadFlipImages() throws IOException {
      int[][] ids = {{176, 177, 178}, {176, 177, 178}, {175}, {174}, {172, 173}, {169, 170, 171}};
      flipImages = new Image[11][];
      flipOffsets = new int[11][];
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getData(179)));
      for (int i = 0; i < 6; i++) {
         // set 10 - i holds the mirrored copy of set i
         int mirror = 10 - i;
         flipImages[i] = new Image[ids[i].length];
         flipOffsets[i] = new int[flipImages[i].length << 1];
         if (mirror != i) {
            flipOffsets[mirror] = new int[flipOffsets[i].length];
            flipImages[mirror] = new Image[ids[i].length];
         }
         for (int k = 0; k < flipImages[i].length; k++) {
            flipOffsets[i][k << 1] = in.readInt();
            flipOffsets[i][(k << 1) + 1] = in.readInt();
            flipImages[i][k] = ResourceLoader.getImage(ids[i][k]);
            if (mirror != i) {
               flipImages[mirror][k] = flipImage(flipImages[i][k]);
               flipOffsets[mirror][k << 1] = flipImages[i][k].getWidth() - flipOffsets[i][k << 1];
               flipOffsets[mirror][(k << 1) + 1] = flipOffsets[i][(k << 1) + 1];
            }
         }
      }
      in.close();
      ResourceLoader.close(655529, 3);
      ResourceLoader.update();
   }

   /**
    * set ranges from 0 to 10, and the index wraps within that set's frame count.
    */
   public static void drawFlipped(Graphics g, int x, int y, int set, int index) {
      int frame = index % flipImages[set].length;
      g.drawImage(flipImages[set][frame], x - flipOffsets[set][frame << 1], y - flipOffsets[set][(frame << 1) + 1], 20);
   }

   /**
    * Reads an x,y pair for each of the three icons from resource 183, in the same order as the
    * ids.
    */
   private static void loadIcons() throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getData(183)));
      int[] ids = {180, 181, 182};
      iconImages = new Image[ids.length];
      iconOffsets = new int[ids.length << 1];
      for (int i = 0; i < iconImages.length; i++) {
         iconImages[i] = ResourceLoader.getImage(ids[i]);
         iconOffsets[i << 1] = in.readInt();
         iconOffsets[(i << 1) + 1] = in.readInt();
      }
      in.close();
      ResourceLoader.close(196788, 3);
      ResourceLoader.update();
   }

   public static void drawIcon(Graphics g, int x, int y, int index) {
      int frame = index % iconImages.length;
      g.drawImage(iconImages[frame], x - iconOffsets[frame << 1], y - iconOffsets[(frame << 1) + 1], 20);
   }

   /**
    * Originals are anchored at their right edge and vertical middle, so a 30 by 20 image gets
    * offsets (30, 10) and its mirror (0, 10).
    */
   private static void loadBadges() {
      int[] ids = {184, 185, 186, 187};
      // second half holds mirrored copies anchored at their left edge
      badgeImagesAll = new Image[ids.length << 1];
      badgeOffsetsAll = new int[badgeImagesAll.length << 1];
      for (int i = 0; i < ids.length; i++) {
         badgeImagesAll[i] = ResourceLoader.getImage(ids[i]);
         badgeOffsetsAll[i << 1] = badgeImagesAll[i].getWidth();
         badgeOffsetsAll[(i << 1) + 1] = badgeImagesAll[i].getHeight() / 2;
         badgeImagesAll[ids.length + i] = flipImage(badgeImagesAll[i]);
         badgeOffsetsAll[(ids.length + i) << 1] = 0;
         badgeOffsetsAll[((ids.length + i) << 1) + 1] = badgeImagesAll[i].getHeight() / 2;
      }
      ResourceLoader.close(196792, 3);
      ResourceLoader.update();
   }

   /**
    * The index wraps within the four loaded badges, and flipped moves it into the mirror half:
    * index 6 flipped selects 2 + 4 = 6.
    */
   public static void drawBadge(Graphics g, int x, int y, int index, boolean flipped) {
      int frame = index % (badgeImagesAll.length / 2);
      if (flipped) {
         frame += badgeImagesAll.length / 2;
      }
      g.drawImage(badgeImagesAll[frame], x - badgeOffsetsAll[frame << 1], y - badgeOffsetsAll[(frame << 1) + 1], 20);
   }

   /**
    * Opens every resource first and calls update once. It then reads offsets from resource 168 in
    * a fixed order, two effect frames then three badge frames, which must match the data. Any
    * exception stops loading silently and leaves the remaining arrays unset.
    */
   public static void loadAllImages() {
      try {
         ResourceLoader.open(327843, 2);
         ResourceLoader.openStore(168, 1);
         ResourceLoader.open(655529, 2);
         ResourceLoader.openStore(179, 1);
         ResourceLoader.open(196788, 2);
         ResourceLoader.openStore(183, 1);
         ResourceLoader.open(196792, 2);
         ResourceLoader.openStore(212, 2);
         ResourceLoader.update();
         effectImages = new Image[4][2];
         effectOffsets = new int[4][2][];
         badgeImages = new Image[4][3];
         badgeOffsets = new int[4][3][];
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getData(168)));
         effectImages[0][0] = ResourceLoader.getImage(166);
         effectOffsets[0][0] = new int[]{in.readInt(), in.readInt()};
         effectImages[0][1] = ResourceLoader.getImage(167);
         effectOffsets[0][1] = new int[]{in.readInt(), in.readInt()};
         badgeImages[0][0] = ResourceLoader.getImage(163);
         badgeOffsets[0][0] = new int[]{in.readInt(), in.readInt()};
         badgeImages[0][1] = ResourceLoader.getImage(164);
         badgeOffsets[0][1] = new int[]{in.readInt(), in.readInt()};
         badgeImages[0][2] = ResourceLoader.getImage(165);
         badgeOffsets[0][2] = new int[]{in.readInt(), in.readInt()};
         in.close();
         ResourceLoader.close(327843, 3);
         ResourceLoader.update();
         // Scale factors in 1/1024 units for rows 0 to 3; rows 1 to 3 are scaled copies of row 0,
         // with offsets scaled by the same factor.
         int[] scales = new int[]{1024, 682, 512, 256};
         for (int j = 1; j < 4; j++) {
            for (int i = effectImages[j].length; i-- > 0;) {
               effectImages[j][i] = scaleImage(effectImages[0][i], scales[j]);
               effectOffsets[j][i] = new int[]{effectOffsets[0][i][0] * scales[j] >> 10, effectOffsets[0][i][1] * scales[j] >> 10};
            }
            for (int i = badgeImages[j].length; i-- > 0;) {
               badgeImages[j][i] = scaleImage(badgeImages[0][i], scales[j]);
               badgeOffsets[j][i] = new int[]{badgeOffsets[0][i][0] * scales[j] >> 10, badgeOffsets[0][i][1] * scales[j] >> 10};
            }
         }
         // These loaders read resources opened at the start of this method and close them
         // afterwards.
         loadFlipImages();
         loadIcons();
         loadBadges();
      } catch (Exception ex) {
      }
   }

   // mirrors the image horizontally
   public static Image flipImage(Image img) {
      // The scratch buffer must hold at least width times height pixels. Each row is reversed by
      // swapping pixels from both ends, so with an odd width the middle pixel stays put.
      // processAlpha true keeps transparency.
      int px[] = FrameBuffer.frameBuffer;
      int w = img.getWidth();
      int h = img.getHeight();

      img.getRGB(px, 0, w, 0, 0, w, h);

      int y1 = 0;
      int y2 = h;
      int temp = 0;

      while (y2-- > 0) {
         int x1 = y1;
         int x2 = y1 + w - 1;
         int p = w / 2;

         while (p-- > 0) {
            temp = px[x1];
            px[x1++] = px[x2];
            px[x2--] = temp;
         }

         // y1 moves to the start of the next row.
         y1 += w;
      }

      return Image.createRGBImage(px, w, h, true);
   }

   // scale is a 10-bit fixed-point factor; source pixels are read past the output area
   private static Image scaleImage(Image img, int scale) {
      int w = img.getWidth();
      int h = img.getHeight();
      int px[] = FrameBuffer.frameBuffer;
      // Nearest-neighbour sampling: a 40 by 20 image at scale 512 becomes 20 by 10. Its source is
      // copied in from index 200, and output pixel (x, y) reads column 2x of row 2y. Output
      // indices stay below the source start, so writes never overwrite unread source. The buffer
      // must hold scaledW*scaledH plus w*h pixels.
      int scaledW = w * scale >> 10;
      int scaledH = h * scale >> 10;
      int srcStart = scaledW * scaledH;
      img.getRGB(px, srcStart, w, 0, 0, w, h);
      for (int y = 0; y < scaledH; y++) {
         int src = srcStart + y * h / scaledH * w;
         int dst = y * scaledW;
         for (int x = 0; x < scaledW; x++) {
            px[dst++] = px[src + x * w / scaledW];
         }
      }
      return Image.createRGBImage(px, scaledW, scaledH, true);
   }

   /**
    * The resource bytes are changed in place by TrigTable.transform, using the three values in row
    * paramIndex of GameState.imageParams, before being decoded as an image.
    */
   public static Image loadImage(int resourceId, int paramIndex) {
      byte[] data;
      data = ResourceLoader.getData(resourceId);
      TrigTable.transform(data, GameState.imageParams[paramIndex][0], GameState.imageParams[paramIndex][1], GameState.imageParams[paramIndex][2]);
      return Image.createImage(data, 0, data.length);
   }
}
