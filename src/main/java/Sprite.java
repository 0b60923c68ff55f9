/*
 * Serves as the base for moving game objects and also owns the shared sprite image caches. Each
 * instance keeps a position, a bounding box that updateBounds recomputes while saving the previous
 * box, and a per-step time and speed profile that applyConfig builds from the eight-int record
 * returned by loadData. On the static side, loadImages loads the base images and their anchor
 * offsets, builds three scaled tiers, then calls loadAnimations (which adds mirrored groups) and
 * loadFrames. The draw methods pick an image by index modulo the image count and subtract its
 * offsets so that the anchor point lands on x,y. mirror and scale share the PixelBuffer.pixels
 * scratch array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite implements Tickable {
   public int centerX;
   public int centerY;
   public int frame;
   /**
    * updateBounds derives top and bottom from this value; centerY is not used there.
    */
   public int centerZ;
   protected int oldX;
   protected int oldY;
   private int right;
   private int left;
   public int top;
   public int bottom;
   /**
    * Saved by updateBounds just before each recompute.
    */
   public int prevRight;
   public int prevLeft;
   public int prevTop;
   public int prevBottom;
   protected int speedX;
   protected int stepX;
   protected int speedY;
   protected int stepY;
   protected int mass;
   protected int drag;
   protected int angle;
   protected int timer;
   protected boolean wide;
   public int halfWidth;
   public int scaleFactor;
   protected int hitX;
   protected int hitY;
   protected int hitW;
   /**
    * Ends at -1 once the backward loop in applyConfig finishes.
    */
   protected int lastIndex;
   protected int lifetime;
   protected int[] config;
   protected int[] scaledSizes;
   protected boolean active = false;
   /**
    * One entry per step, with the step count taken from values[3].
    */
   protected int[] times;
   protected int[] speeds;
   protected int startTime;
   protected int endTime;
   protected int dirX;
   protected int dirY;
   protected int score;
   protected int phase = 0;
   /**
    * Holds x,y offset pairs interleaved per image, so image i uses entries 2i and 2i+1; groups 3
    * and 4 hold mirrored copies of groups 1 and 0.
    */
   private static int[][] frameOffsets;
   private static Image[][] frameImages;
   /**
    * Indexed [tier][image]: tier 0 is loaded, and tiers 1 to 3 are scaled copies.
    */
   private static Image[][] plainImages;
   private static int[][][] plainOffsets;
   private static Image[][] altImages;
   private static int[][][] altOffsets;
   private static Image[] fixedImages;
   private static int[] fixedOffsets;

   public static int zone(int value) {
      // For example, 5 gives 2, 2 gives 3, and 9 gives 1.
      if (value < 3) {
         return 3;
      } else {
         return value > 8 ? 1 : 2;
      }
   }

   protected void updateBounds() {
      // Each edge is saved before it is recomputed, so both boxes are available after a call; for
      // example, centerX 1000 gives left 872 and right 1128.
      this.prevTop = this.top;
      this.top = this.centerZ - (this.wide ? 192 : 149);
      this.prevBottom = this.bottom;
      this.bottom = this.centerZ + (this.wide ? 192 : 149);
      this.prevRight = this.right;
      this.right = this.centerX + 128;
      this.prevLeft = this.left;
      this.left = this.centerX - 128;
   }

   public abstract void update();

   public abstract void paint(Graphics graphics, int x, int y);

   public static int[] loadData(int resourceId) {
      try {
         int[] values = new int[8];
         // Flushing before and after the load makes the resource available to readBytes.
         ResourceLoader.flush();
         ResourceLoader.load(resourceId, 1);
         ResourceLoader.flush();
         DataInputStream stream = new DataInputStream(
            new ByteArrayInputStream(ResourceLoader.readBytes(resourceId))
         );
         int i = 0;

         // Reads eight big-endian ints (32 bytes); a shorter resource or any other failure returns
         // null instead of throwing.
         while (i < 8) {
            values[i] = stream.readInt();
            i++;
         }

         stream.close();
         ResourceLoader.release(resourceId, 3);
         return values;
      } catch (Exception ignored) {
         return null;
      }
   }

   protected final void applyConfig(int[] values) {
      this.config = values;
      // values[0] is halved, and values[3] is the step count, which must be at least 1.
      this.halfWidth = values[0] / 2;
      this.times = new int[values[3]];
      this.speeds = new int[values[3]];
      switch (values[6]) {
         case 0:
            this.scaleFactor = 1536;
            break;
         case 1:
            this.scaleFactor = 1843;
            break;
         case 2:
            this.scaleFactor = 1228;
            break;
         // Unknown codes fall back to the case-0 factor.
         default:
            this.scaleFactor = 1536;
      }

      this.lastIndex = this.times.length - 1;
      // The last step is built first and the rest backwards; for example, values[0]=420,
      // values[3]=3 and values[1]=10 give halfWidth 210, times {100,170,240} and speeds
      // {23,14,10}.
      this.times[this.lastIndex] = 24 * this.halfWidth / 21;
      this.speeds[this.lastIndex] = values[1];

      while (this.lastIndex-- > 0) {
         // Each earlier time is shorter by halfWidth/steps, and its speed is scaled so that speed
         // times time matches the next step; with halfWidth at least 1 every time stays positive,
         // but halfWidth 0 makes the times 0 and the division fails.
         this.times[this.lastIndex] = this.times[this.lastIndex + 1] - this.halfWidth / values[3];
         this.speeds[this.lastIndex] = this.speeds[this.lastIndex + 1] * this.times[this.lastIndex + 1] / this.times[this.lastIndex];
      }

      this.scaledSizes = new int[baseSizes.length];
      int i = this.scaledSizes.length;

      while (i-- > 0) {
         // Fixed point in 1024ths: 640*210>>10 = 131, so stepX becomes 131/24 = 5.
         this.scaledSizes[i] = baseSizes[i] * this.halfWidth >> 10;
      }

      this.stepX = this.scaledSizes[0] / 24;
   }

   public static void drawPlain(Graphics graphics, int x, int y, int index) {
      // Draws from tier 0 only; the index wraps by count (5 with two images draws image 1) and
      // must not be negative; anchor 20 is Graphics.TOP|LEFT.
      int i = index % plainImages[0].length;
      graphics.drawImage(plainImages[0][i], x - plainOffsets[0][i][0], y - plainOffsets[0][i][1], 20);
   }

   public static void drawAlt(Graphics graphics, int x, int y, int index) {
      int i = index % altImages[0].length;
      graphics.drawImage(altImages[0][i], x - altOffsets[0][i][0], y - altOffsets[0][i][1], 20);
   }

   private static void loadAnimations() throws IOException {
      int[][] imageIds = new int[][]{{123}, {122}, {119, 120, 121}};
      frameImages = new Image[5][];
      frameOffsets = new int[5][];
      // Requires resource 124 to be loaded already, as loadImages does; offsets are read in group
      // and image order, so the resource must use that order.
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readBytes(124)));

      for (int group = 0; group < 3; group++) {
         // 4-group maps group 0 to 4 and group 1 to 3; group 2 maps to itself and gets no copy.
         int mirror = 4 - group;
         frameImages[group] = new Image[imageIds[group].length];
         frameOffsets[group] = new int[frameImages[group].length << 1];

         // groups 0 and 1 get mirrored copies in groups 4 and 3
         if (mirror != group) {
            frameOffsets[mirror] = new int[frameOffsets[group].length];
            frameImages[mirror] = new Image[imageIds[group].length];
         }

         for (int i = 0; i < frameImages[group].length; i++) {
            // (2*i)
            frameOffsets[group][i << 1] = stream.readInt();
            // (2*i + 1)
            frameOffsets[group][(i << 1) + 1] = stream.readInt();
            frameImages[group][i] = ResourceLoader.readImage(imageIds[group][i]);

            if (mirror != group) {
               // For example, an image 40 wide with x offset 10 gets offset 30 in its mirror.
               frameImages[mirror][i] = mirror(frameImages[group][i]);

               // x offset is measured from the other edge
               frameOffsets[mirror][i << 1] = frameImages[group][i].getWidth() - frameOffsets[group][i << 1];
               // offset y is the same
               frameOffsets[mirror][(i << 1) + 1] = frameOffsets[group][(i << 1) + 1];
            }
         }
      }

      stream.close();
      ResourceLoader.mark(327799, 3);
      ResourceLoader.flush();
   }

   public static void drawAnimated(Graphics graphics, int x, int y, int group, int index) {
      int i = index % frameImages[group].length;
      graphics.drawImage(frameImages[group][i], x - frameOffsets[group][i << 1], y - frameOffsets[group][(i << 1) + 1], 20);
   }

   private static void loadFrames() throws IOException {
      DataInputStream stream = new DataInputStream(
         new ByteArrayInputStream(ResourceLoader.readBytes(128))
      );
      int[] imageIds = new int[]{125, 126, 127};
      fixedImages = new Image[imageIds.length];
      fixedOffsets = new int[imageIds.length << 1];

      for (int i = 0; i < fixedImages.length; i++) {
         // The image and its two offsets are read together for each index.
         fixedImages[i] = ResourceLoader.readImage(imageIds[i]);
         fixedOffsets[i << 1] = stream.readInt();
         fixedOffsets[(i << 1) + 1] = stream.readInt();
      }

      stream.close();
      ResourceLoader.mark(196733, 3);
      ResourceLoader.flush();
   }

   public static void drawFixed(Graphics graphics, int x, int y, int index) {
      int i = index % fixedImages.length;
      graphics.drawImage(fixedImages[i], x - fixedOffsets[i << 1], y - fixedOffsets[(i << 1) + 1], 20);
   }

   public static void loadImages() {
      try {
         // Every needed resource is requested first, and all are loaded in one flush.
         ResourceLoader.preload(327793, 2);
         ResourceLoader.load(118, 1);
         ResourceLoader.preload(327799, 2);
         ResourceLoader.load(124, 1);
         ResourceLoader.preload(196733, 2);
         ResourceLoader.load(128, 1);
         ResourceLoader.load(153, 2);
         ResourceLoader.flush();
         plainImages = new Image[4][2];
         plainOffsets = new int[4][2][];
         altImages = new Image[4][3];
         altOffsets = new int[4][3][];
         // Offsets come in the order plain 0, plain 1, alt 0, alt 1, alt 2, with two ints each.
         DataInputStream stream = new DataInputStream(
            new ByteArrayInputStream(ResourceLoader.readBytes(118))
         );
         // read plain idx 0
         plainImages[0][0] = ResourceLoader.readImage(116);
         // then offset xy
         plainOffsets[0][0] = new int[]{stream.readInt(), stream.readInt()};
         // read plain idx 1
         plainImages[0][1] = ResourceLoader.readImage(117);
         plainOffsets[0][1] = new int[]{stream.readInt(), stream.readInt()};

         // read alt idx 0
         altImages[0][0] = ResourceLoader.readImage(113);
         altOffsets[0][0] = new int[]{stream.readInt(), stream.readInt()};
         // read alt idx 1
         altImages[0][1] = ResourceLoader.readImage(114);
         altOffsets[0][1] = new int[]{stream.readInt(), stream.readInt()};
         // read alt idx 2
         altImages[0][2] = ResourceLoader.readImage(115);
         altOffsets[0][2] = new int[]{stream.readInt(), stream.readInt()};

         stream.close();
         ResourceLoader.mark(327793, 3);
         ResourceLoader.flush();

         // Factors in 1024ths: tier 0 is full size, then roughly two thirds, a half and a quarter.
         int[] scaleTable = new int[]{1024, 682, 512, 256};

         for (int tier = 1; tier < 4; tier++) {
            // Scaling plain images
            int imgCount = plainImages[tier].length;

            while (imgCount-- > 0) {
               // Offsets use the same factor so the anchor stays on the scaled image: 30 at 682
               // becomes 30*682>>10 = 19.
               plainImages[tier][imgCount] = scale(plainImages[0][imgCount], scaleTable[tier]);
               // new offsets
               plainOffsets[tier][imgCount] = new int[]{
                  plainOffsets[0][imgCount][0] * scaleTable[tier] >> 10,
                  plainOffsets[0][imgCount][1] * scaleTable[tier] >> 10
               };
            }

            // Scaling alt images
            imgCount = altImages[tier].length;

            while (imgCount-- > 0) {
               altImages[tier][imgCount] = scale(altImages[0][imgCount], scaleTable[tier]);
               altOffsets[tier][imgCount] = new int[]{
                  altOffsets[0][imgCount][0] * scaleTable[tier] >> 10,
                  altOffsets[0][imgCount][1] * scaleTable[tier] >> 10
               };
            }
         }

         // Any exception from here or above is swallowed, leaving the later arrays unfilled.
         loadAnimations();
         loadFrames();
      } catch (Exception ignored) {
      }
   }

   public static Image mirror(Image image) {
      // The shared scratch array must hold width*height ints.
      int[] pixelbuff = PixelBuffer.pixels;
      int width = image.getWidth();
      int height = image.getHeight();
      image.getRGB(pixelbuff, 0, width, 0, 0, width, height);
      int row = 0;
      int h = height;


      for (; h-- > 0; row += width) {
         int front = row;
         int back = row + width - 1;
         int hw = width / 2;

         int temp;

         // Swaps width/2 pairs per row, so an odd width leaves the middle pixel in place.
         while (hw-- > 0) {
            temp = pixelbuff[front];
            pixelbuff[front++] = pixelbuff[back];
            pixelbuff[back--] = temp;
         }
      }

      return Image.createRGBImage(pixelbuff, width, height, true);
   }

   private static Image scale(Image image, int factor) {
      int srcWidth = image.getWidth();
      int srcHeight = image.getHeight();
      int[] pxbuff = PixelBuffer.pixels;

      int destWidth = (srcWidth * factor) >> 10;
      int destHeight = (srcHeight * factor) >> 10;

      // load the source image beyond dest image used for output
      int srcIndex = destWidth * destHeight;
      // The buffer must hold destWidth*destHeight + srcWidth*srcHeight ints; output writes stay
      // below srcIndex, so they never overwrite source pixels that are still to be read.
      image.getRGB(pxbuff, srcIndex, srcWidth, 0, 0, srcWidth, srcHeight);

      int dstIndex = 0;
      for (int i = 0; i < destHeight; i++) {
         // For a 40x20 source at factor 512 (20x10 output), output row 3 reads source row 3*20/10
         // = 6.
         int srcRow = srcIndex + i * srcHeight / destHeight * srcWidth;
         for (int j = 0; j < destWidth; j++) {
            // Nearest-neighbour pick: output column j reads source column j*srcWidth/destWidth.
            pxbuff[dstIndex++] = pxbuff[srcRow + ((j * srcWidth) / destWidth)];
         }
      }

      return Image.createRGBImage(pxbuff, destWidth, destHeight, true);
   }

   public static Image loadImage(int id, int tier) {
      byte[] data;
      // The same array handed to ImageTinter.tint, together with row tier of ScaleTable, is then
      // decoded, so any change the tint makes shows in the image.
      ImageTinter.tint(data = ResourceLoader.readBytes(id),
         ScaleTable.table[tier][0], ScaleTable.table[tier][1], ScaleTable.table[tier][2]);
      return Image.createImage(data, 0, data.length);
   }

   // ---- data tables ----

   private static int[] baseSizes = new int[]{640, 1, 0};

   /**
    * Fifteen rows of eight ints; frameTableB has the same layout and differs only in column 0 and
    * in the last value of row 10.
    */
   public static final int[][] frameTableA = new int[][]{
         {135, 262323, 0, 0, 131226, 263, 209, 7},
         {136, 262328, 0, 0, 131226, 264, 210, 2},
         {137, 262333, 1, 1, 131226, 262, 211, 3},
         {141, 262323, 0, 0, 131226, 263, 209, 4},
         {142, 262328, 0, 0, 131226, 264, 210, 5},
         {143, 262333, 1, 1, 131226, 262, 211, 6},
         {141, 262338, 0, 0, 131226, 265, 212, 10},
         {142, 262343, 0, 0, 131226, 267, 214, 1},
         {143, 262348, 1, 2, 131226, 266, 213, 9},
         {147, 262323, 0, 0, 131226, 263, 209, 8},
         {148, 262328, 0, 0, 131226, 264, 210, 9},
         {149, 262333, 1, 1, 131226, 262, 211, 7},
         {147, 262338, 0, 0, 131226, 265, 212, 1},
         {148, 262343, 0, 0, 131226, 267, 214, 2},
         {149, 262348, 1, 2, 131226, 266, 213, 3}
   };

   public static final int[][] frameTableB = new int[][]{
         {138, 262323, 0, 0, 131226, 263, 209, 7},
         {139, 262328, 0, 0, 131226, 264, 210, 2},
         {140, 262333, 1, 1, 131226, 262, 211, 3},
         {144, 262323, 0, 0, 131226, 263, 209, 4},
         {145, 262328, 0, 0, 131226, 264, 210, 5},
         {146, 262333, 1, 1, 131226, 262, 211, 6},
         {144, 262338, 0, 0, 131226, 265, 212, 10},
         {145, 262343, 0, 0, 131226, 267, 214, 1},
         {146, 262348, 1, 2, 131226, 266, 213, 9},
         {150, 262323, 0, 0, 131226, 263, 209, 8},
         {151, 262328, 0, 0, 131226, 264, 210, 0},
         {152, 262333, 1, 1, 131226, 262, 211, 7},
         {150, 262338, 0, 0, 131226, 265, 212, 1},
         {151, 262343, 0, 0, 131226, 267, 214, 2},
         {152, 262348, 1, 2, 131226, 266, 213, 3}
   };

   /**
    * Both top-level entries hold the same values.
    */
   public static int[][][][] spriteTable = new int[][][][]{
         {{{10}, {11}}, {new int[0]}, {new int[0]}},
         {{{10}, {11}}, {new int[0]}, {new int[0]}}
   };
}
