/*
 * Racer is an abstract base for moving game entities, paired with static sprite loading and
 * drawing. Its static part queues resources with ResourceStore, processes them, and builds image
 * arrays with per-frame offset tables, adding mirrored and downscaled copies. The draw methods use
 * those arrays, so loadAll must run before any of them. The instance part keeps position and
 * bounding edges, and init derives gear speed, gear power and speed tables from a config
 * array. mirror and scale both use AppState.bgScanlines as scratch space.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Racer implements MediaControl {

	/**
	 * Flushes pending requests, queues statsId, and processes again so its bytes are ready. It
	 * then reads eight big-endian ints and releases the resource. Any failure returns null,
	 * including data shorter than 32 bytes, and in that case the release is skipped.
	 */
	public static int[] loadStats(int statsId) {
		try {
			int[] stats = new int[8];
			ResourceStore.flush();
			ResourceStore.load(statsId, 1);
			ResourceStore.flush();
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(ResourceStore.getBytes(statsId)));
			for (int i = 0; i < 8; i++) {
				stats[i] = dis.readInt();
			}
			dis.close();
			ResourceStore.release(statsId, 3);
			return stats;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Entity position; updateBounds derives the four edges from it.
	 */
	public int trackPos;
	public int thrust;
	public int speed;
	public int depth;
	protected int frameCount;
	protected int frameIndex;
	private int front;
	private int rear;
	public int backEdge;
	public int frontEdge;
	/**
	 * Edge values from before the latest updateBounds call, so callers can compare the old and new
	 * box.
	 */
	public int prevFront;
	public int prevRear;
	public int rightEdge;
	public int leftEdge;
	protected int hitWidth;
	protected int turnRate;
	protected int hitHeight;
	public int steerVelocity;
	public int roadXBounce;
	protected int speedLimit;
	protected int angle;
	protected int health;
	protected int damage;
	protected int team;
	protected int ammo;
	protected int cooldown;
	protected boolean compact;
	public int maxSpeed;
	public int speedFactor;
	protected int spawnX;
	protected int spawnY;
	protected int lifeTime;
	protected int lastIndex;
	protected int stateCode;
	protected int[] params;
	protected int[] turnLimits;
	protected boolean active = false;
	protected int[] gearSpeeds;
	protected int[] gearPower;
	protected int pauseTicks;
	protected int soundId;
	protected int hitCount;
	protected int scoreValue;
	protected int dropChance;

	/**
	 * Each edge is saved before it is recomputed. Half-width is always 128; half-height is 192
	 * when compact, otherwise 149. For example, trackPos 1000 gives rear 872 and front 1128.
	 */
	protected void updateBounds() {
		rightEdge = backEdge;
		backEdge = depth - (compact ? 192 : 149);
		leftEdge = frontEdge;
		frontEdge = depth + (compact ? 192 : 149);
		prevFront = front;
		front = trackPos + 128;
		prevRear = rear;
		rear = trackPos - 128;
	}

	public abstract void slide(boolean rightSide, boolean behind);

	public abstract void spin(boolean rightSide, boolean behind);

	public abstract void draw(Graphics g, int x, int y);

	/**
	 * Stores config by reference. params[0] is twice maxSpeed, params[1] is the power in the top
	 * gear, params[3] is the number of gears (at least 1), and params[6] selects the speed
	 * factor.
	 */
	protected final void init(int[] config) {
		params = config;
		maxSpeed = params[0] / 2;
		gearSpeeds = new int[params[3]];
		gearPower = new int[params[3]];
		// speed factor in 10-bit fixed point (1024 = 1.0)
		switch (params[6]) {
		// Any unknown selector falls through to case 0, giving 1536 (1.5).
		default:
		case 0:
			speedFactor = 1536;
			break;
		case 1:
			speedFactor = 1843;
			break;
		case 2:
			speedFactor = 1228;
		}
		// The top gear's speed is maxSpeed*24/21. Each lower gear is maxSpeed/params[3] slower, and its
		// power grows so that power*speed stays about constant. With maxSpeed 210, three gears and params[1]
		// 10: gearSpeeds 240, 170, 100 and gearPower 10, 14, 23. lastIndex is left at -1 when the loop
		// ends.
		lastIndex = gearSpeeds.length - 1;
		gearSpeeds[lastIndex] = maxSpeed * 24 / 21;
		gearPower[lastIndex] = params[1];
		while (lastIndex-- > 0) {
			gearSpeeds[lastIndex] = gearSpeeds[lastIndex + 1]
					- maxSpeed / params[3];
			gearPower[lastIndex] = gearPower[lastIndex + 1] * gearSpeeds[lastIndex + 1]
					/ gearSpeeds[lastIndex];
		}
		// Scales turnFractions by maxSpeed in 10-bit fixed point. maxSpeed 210 gives 210, 183, 131, 78, 0, 0,
		// and turnRate is 210/24 = 8.
		turnLimits = new int[turnFractions.length];
		int i = turnLimits.length;
		while (i-- > 0) {
			turnLimits[i] = turnFractions[i] * maxSpeed >> 10;
		}
		turnRate = turnLimits[0] / 24;
	}

	/**
	 * Maps values below 3 to 3, values above 8 to 1, and 3 through 8 to 2.
	 */
	public static int classify(int value) {
		if (value < 3) {
			return 3;
		}
		if (value > 8) {
			return 1;
		}
		return 2;
	}

	private static int[] turnFractions = new int[] { 1024,
			896, 640, 384, 1,
			0 };

	public static final int[][] characterTable = {
			{ 195, 458997, 0, 0, 131286, 397, 317, 7 },
			{ 196, 459005, 0, 0, 131286, 398, 318, 2 },
			{ 197, 459013, 1, 1, 131286, 396, 319, 3 },
			{ 201, 458997, 0, 0, 131286, 397, 317, 4 },
			{ 202, 459005, 0, 0, 131286, 398, 318, 5 },
			{ 203, 459013, 1, 1, 131286, 396, 319, 6 },
			{ 201, 459021, 0, 0, 131286, 399, 320, 10 },
			{ 202, 459029, 0, 0, 131286, 401, 322, 1 },
			{ 203, 459037, 1, 2, 131286, 400, 321, 9 },
			{ 207, 458997, 0, 0, 131286, 397, 317, 8 },
			{ 208, 459005, 0, 0, 131286, 398, 318, 9 },
			{ 209, 459013, 1, 1, 131286, 396, 319, 7 },
			{ 207, 459021, 0, 0, 131286, 399, 320, 1 },
			{ 208, 459029, 0, 0, 131286, 401, 322, 2 },
			{ 209, 459037, 1, 2, 131286, 400, 321, 3 },
			{ 208, 459045, 0, 0, 131286, 402, 323, 4 },
			{ 207, 459053, 0, 0, 131286, 403, 324, 5 },
			{ 209, 459061, 1, 1, 131286, 404, 325, 6 } };

	/**
	 * Same layout as characterTable. The first column differs, and row 10 ends in 0 instead of 9.
	 */
	public static final int[][] aiCarTable = {
			{ 198, 458997, 0, 0, 131286, 397, 317, 7 },
			{ 199, 459005, 0, 0, 131286, 398, 318, 2 },
			{ 200, 459013, 1, 1, 131286, 396, 319, 3 },
			{ 204, 458997, 0, 0, 131286, 397, 317, 4 },
			{ 205, 459005, 0, 0, 131286, 398, 318, 5 },
			{ 206, 459013, 1, 1, 131286, 396, 319, 6 },
			{ 204, 459021, 0, 0, 131286, 399, 320, 10 },
			{ 205, 459029, 0, 0, 131286, 401, 322, 1 },
			{ 206, 459037, 1, 2, 131286, 400, 321, 9 },
			{ 210, 458997, 0, 0, 131286, 397, 317, 8 },
			{ 211, 459005, 0, 0, 131286, 398, 318, 0 },
			{ 212, 459013, 1, 1, 131286, 396, 319, 7 },
			{ 210, 459021, 0, 0, 131286, 399, 320, 1 },
			{ 211, 459029, 0, 0, 131286, 401, 322, 2 },
			{ 212, 459037, 1, 2, 131286, 400, 321, 3 },
			{ 211, 459045, 0, 0, 131286, 402, 323, 4 },
			{ 210, 459053, 0, 0, 131286, 403, 324, 5 },
			{ 212, 459061, 1, 1, 131286, 404, 325, 6 } };

	public static int[][][][] frameIndexTable = { {
			{ { 0, 1 }, { 2 }, { 3, 4, 5 }, { 6 }, { 7, 8, 9 } },
			{ { 0, 1 }, { 2 }, { 3, 4, 5 }, { 6 }, { 7, 8, 9 } },
			{ { 10 }, { 11 } }, { new int[0] }, { new int[0] },
			{ new int[0] } }, {
					{ { 12, 13 }, { 14 },
							{ 15, 16, 17 },
							{ 18 },
							{ 19, 20, 21 } },
					{ { 0, 1 }, { 2 }, { 3, 4, 5 }, { 6 },
							{ 7, 8, 9 } }, { { 10 }, { 11 } },
					{ new int[0] }, { new int[0] },
					{ new int[0] } } };

	public static int[][][] frameMapTable = {
			{ { 0, 1, 2 }, { 0, 1, 2 },
					new int[0], new int[0],
					new int[0], new int[0] },
			{ { 3, 4, 5 }, { 0, 1, 2 },
					new int[0], new int[0],
					new int[0], new int[0] },
			{ { 3, 4, 5 }, { 3, 4, 5 },
					new int[0], new int[0],
					new int[0], new int[0] } };
	/**
	 * Two ints per frame, x at even and y at odd indices. They are subtracted from the draw point
	 * so that this anchor lands there.
	 */
	private static int[][] frameOffsets;
	/**
	 * Eleven categories. Categories 0–5 load from files, and 6–10 are mirrors of 4–0.
	 */
	private static Image[][] frameImages;
	private static Image[][] scaledImages;
	private static int[][][] scaledOffsets;
	private static Image[][] altScaledImages;
	private static int[][][] altOffsets;
	private static Image[] effectImages;
	private static int[] effectOffsets;
	private static Image[] iconImages;
	private static int[] iconOffsets;

	/**
	 * Reads offsets from resource 180 in category then frame order, so the file layout must match
	 * rows. For i=0 the mirror target is j=10; i=5 mirrors onto itself and gets no copy. A
	 * mirrored x offset is width minus x, so width 40 and x 12 gives 28. It relies on loadAll
	 * having already processed the requests.
	 */
	private static void loadImages() throws IOException {
		int[][] rows = new int[][] { { 177, 178, 179 }, { 177, 178, 179 }, { 176 },
				{ 175 }, { 173, 174 }, { 170, 171, 172 } };
		frameImages = new Image[11][];
		frameOffsets = new int[11][];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(180)));
		for (int i = 0; i < 6; i++) {
			// categories above the middle are mirrored copies of those below it
			int j = 10 - i;
			frameImages[i] = new Image[rows[i].length];
			frameOffsets[i] = new int[frameImages[i].length << 1];
			if (j != i) {
				frameOffsets[j] = new int[frameOffsets[i].length];
				frameImages[j] = new Image[rows[i].length];
			}
			for (int k = 0; k < frameImages[i].length; k++) {
				frameOffsets[i][k << 1] = dis.readInt();
				frameOffsets[i][(k << 1) + 1] = dis.readInt();
				frameImages[i][k] = ResourceStore.getImage(rows[i][k]);
				if (j != i) {
					frameImages[j][k] = mirror(frameImages[i][k]);
					frameOffsets[j][k << 1] = frameImages[i][k].getWidth() - frameOffsets[i][k << 1];
					frameOffsets[j][(k << 1) + 1] = frameOffsets[i][(k << 1) + 1];
				}
			}
		}
		dis.close();
		ResourceStore.store(655530, 3);
		ResourceStore.flush();
	}

	/**
	 * Queues every request before one processRequests call. Scales 1024, 682, 512 and 256 are 1,
	 * 2/3, 1/2 and 1/4 in 10-bit fixed point. Offsets shrink the same way: 30 at 682 becomes 19.
	 * Any exception stops loading silently, leaving the later arrays null.
	 */
	public static void loadAll() {
		try {
			ResourceStore.load(327844, 2);
			ResourceStore.load(169, 1);
			ResourceStore.load(655530, 2);
			ResourceStore.load(180, 1);
			ResourceStore.load(196789, 2);
			ResourceStore.load(184, 1);
			ResourceStore.load(196793, 2);
			ResourceStore.load(213, 2);
			ResourceStore.flush();
			scaledImages = new Image[4][2];
			scaledOffsets = new int[4][2][];
			altScaledImages = new Image[4][3];
			altOffsets = new int[4][3][];
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(169)));
			scaledImages[0][0] = ResourceStore.getImage(167);
			scaledOffsets[0][0] = new int[] { dis.readInt(), dis.readInt() };
			scaledImages[0][1] = ResourceStore.getImage(168);
			scaledOffsets[0][1] = new int[] { dis.readInt(), dis.readInt() };
			altScaledImages[0][0] = ResourceStore.getImage(164);
			altOffsets[0][0] = new int[] { dis.readInt(), dis.readInt() };
			altScaledImages[0][1] = ResourceStore.getImage(165);
			altOffsets[0][1] = new int[] { dis.readInt(), dis.readInt() };
			altScaledImages[0][2] = ResourceStore.getImage(166);
			altOffsets[0][2] = new int[] { dis.readInt(), dis.readInt() };
			dis.close();
			// The base Image objects stay referenced in index 0 and are still used as scaling
			// sources after this release.
			ResourceStore.store(327844, 3);
			ResourceStore.flush();
			int[] scales = new int[] { 1024, 682, 512, 256 };
			for (int s = 1; s < 4; s++) {
				int i = scaledImages[s].length;
				while (i-- > 0) {
					scaledImages[s][i] = scale(scaledImages[0][i], scales[s]);
					scaledOffsets[s][i] = new int[] {
							scaledOffsets[0][i][0] * scales[s] >> 10,
							scaledOffsets[0][i][1] * scales[s] >> 10 };
				}
				i = altScaledImages[s].length;
				while (i-- > 0) {
					altScaledImages[s][i] = scale(altScaledImages[0][i], scales[s]);
					altOffsets[s][i] = new int[] {
							altOffsets[0][i][0] * scales[s] >> 10,
							altOffsets[0][i][1] * scales[s] >> 10 };
				}
			}
			loadImages();
			loadEffects();
			loadIcons();
		} catch (Exception e) {
		}
	}

	/**
	 * Three effect frames, each with an x,y anchor pair read from resource 184.
	 */
	private static void loadEffects() throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(184)));
		int[] ids = new int[] { 181, 182, 183 };
		effectImages = new Image[ids.length];
		effectOffsets = new int[ids.length << 1];
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = ResourceStore.getImage(ids[i]);
			effectOffsets[i << 1] = dis.readInt();
			effectOffsets[(i << 1) + 1] = dis.readInt();
		}
		dis.close();
		ResourceStore.store(196789, 3);
		ResourceStore.flush();
	}

	/**
	 * The first half holds the originals and the second half their mirrors. Originals anchor x at
	 * their width and mirrors at 0, so the outer edge meets x. Both anchor y at half height.
	 * ids.length + i << 1 shifts the sum, because + binds tighter than <<: i=1 gives index 10.
	 */
	private static void loadIcons() {
		int[] ids = new int[] { 185, 186, 187, 188 };
		iconImages = new Image[ids.length << 1];
		iconOffsets = new int[iconImages.length << 1];
		for (int i = 0; i < ids.length; i++) {
			iconImages[i] = ResourceStore.getImage(ids[i]);
			iconOffsets[i << 1] = iconImages[i].getWidth();
			iconOffsets[(i << 1) + 1] = iconImages[i].getHeight() / 2;
			iconImages[ids.length + i] = mirror(iconImages[i]);
			iconOffsets[ids.length + i << 1] = 0;
			iconOffsets[(ids.length + i << 1) + 1] = iconImages[i].getHeight() / 2;
		}
		ResourceStore.store(196793, 3);
		ResourceStore.flush();
	}

	// flips the image horizontally
	public static Image mirror(Image img) {
		// The shared buffer must hold w*h ints.
		int[] pixels = AppState.bgScanlines;
		int w = img.getWidth(), h = img.getHeight();
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		int x = 0, r = h;
		// Reverses each row in place. In odd widths the middle pixel stays where it is.
		while (r-- > 0) {
			int a = x;
			int b = x + w - 1;
			int half = w / 2;
			while (half-- > 0) {
				int tmp = pixels[a];
				pixels[a++] = pixels[b];
				pixels[b--] = tmp;
			}
			x += w;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	// nearest-neighbour scaling; factor in 10-bit fixed point (1024 = 1.0)
	static Image scale(Image img, int factor) {
		int srcW = img.getWidth(), srcH = img.getHeight();
		int[] pixels = AppState.bgScanlines;
		int dstW = srcW * factor >> 10, dstH = srcH * factor >> 10;
		// Source pixels go after the dstW*dstH output region, so the writes never overwrite unread
		// source. The buffer must hold both regions.
		int offset = dstW * dstH;
		img.getRGB(pixels, offset, srcW, 0, 0, srcW, srcH);
		// Example: a 40x20 source at factor 512 becomes 20x10. Output row 3 samples source row
		// 3*20/10 = 6, and output x 5 samples source x 10.
		for (int y = 0; y < dstH; y++) {
			int srcRow = offset + y * srcH / dstH * srcW;
			int dst = y * dstW;
			for (int x = 0; x < dstW; x++) {
				pixels[dst++] = pixels[srcRow
						+ x * srcW / dstW];
			}
		}
		return Image.createRGBImage(pixels, dstW, dstH, true);
	}

	/**
	 * The frame wraps modulo the category's count. Anchor 20 is TOP|LEFT, so offsets position the
	 * frame's top-left corner.
	 */
	public static void drawSprite(Graphics g, int x, int y, int category, int frame) {
		int idx = frame % frameImages[category].length;
		g.drawImage(frameImages[category][idx], x
				- frameOffsets[category][idx << 1], y
				- frameOffsets[category][(idx << 1) + 1], 20);
	}

	public static void drawFrame(Graphics g, int x, int y, int frame) {
		int idx = frame % scaledImages[0].length;
		g.drawImage(scaledImages[0][idx],
				x - scaledOffsets[0][idx][0], y
						- scaledOffsets[0][idx][1], 20);
	}

	/**
	 * level selects the scale level 0–3 set up in loadAll; 0 is full size.
	 */
	public static void drawFrameAt(Graphics g, int x, int y, int frame, int level) {
		int idx = frame % scaledImages[level].length;
		g.drawImage(scaledImages[level][idx],
				x - scaledOffsets[level][idx][0], y
						- scaledOffsets[level][idx][1], 20);
	}

	public static void drawAltFrame(Graphics g, int x, int y, int frame) {
		int idx = frame % altScaledImages[0].length;
		g.drawImage(altScaledImages[0][idx],
				x - altOffsets[0][idx][0], y
						- altOffsets[0][idx][1], 20);
	}

	public static void drawAltFrameAt(Graphics g, int x, int y, int frame, int level) {
		int idx = frame % altScaledImages[level].length;
		g.drawImage(altScaledImages[level][idx],
				x - altOffsets[level][idx][0], y
						- altOffsets[level][idx][1], 20);
	}

	public static void drawEffect(Graphics g, int x, int y, int frame) {
		int idx = frame % effectImages.length;
		g.drawImage(effectImages[idx], x
				- effectOffsets[idx << 1], y
				- effectOffsets[(idx << 1) + 1], 20);
	}

	/**
	 * Applies the palette row's three values to the raw bytes, then decodes that same array, so
	 * the decode sees any changes applyPalette made to it.
	 */
	public static Image loadImage(int fileId, int palette) {
		byte[] data = ResourceStore.getBytes(fileId);
		ImageEncoder.applyPalette(data, Palette.colorSets[palette][0], Palette.colorSets[palette][1], Palette.colorSets[palette][2]);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * style wraps over the four icons, and flip moves to the mirrored half that loadIcons built.
	 */
	public static void drawIcon(Graphics g, int x, int y, int style, boolean flip) {
		int idx = style % (iconImages.length / 2);
		if (flip) {
			idx += iconImages.length / 2;
		}
		g.drawImage(iconImages[idx], x - iconOffsets[idx << 1], y
				- iconOffsets[(idx << 1) + 1], 20);
	}

	protected int counter = 0;
}
