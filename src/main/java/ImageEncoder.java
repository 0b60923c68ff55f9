import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Small helpers the game shares: random numbers, sine and cosine (8192 units to a full turn,
 * results scaled so that 8192 is 1.0), an HSV colour shift (hue 1536 units to a turn, saturation
 * and value 0..255), the same shift on a PNG's palette, an alpha blend, and ARGB pixels to a PNG
 * file that Image.createImage reads.
 */
public final class ImageEncoder {
	private static final Random random = new Random();
	// quarter wave: sineTable[k] = 8192 * sin(k * 2 pi / 8192), k = 0..2048
	private static short[] sineTable;
	private static int[] crcTable;

	/* Installs resource 6, a quarter-wave sine table of 2049 big-endian shorts. */
	public static void setSineTable(byte[] data) {
		short[] table = new short[2049];
		for (int k = 0; k <= 2048; k++) {
			table[k] = (short) ((data[2 * k] & 0xFF) << 8 | data[2 * k + 1] & 0xFF);
		}
		sineTable = table;
	}

	/* A non-negative random int over 0..2^31-1. */
	public static int nextRandom() {
		return random.nextInt() >>> 1;
	}

	public static int sin(int angle) {
		angle &= 8191;
		if (angle < 2048) {
			return sineTable[angle];
		}
		if (angle < 4096) {
			return sineTable[4096 - angle];
		}
		if (angle < 6144) {
			return -sineTable[angle - 4096];
		}
		return -sineTable[8192 - angle];
	}

	public static int cos(int angle) {
		return sin(angle + 2048);
	}

	/* Shifts the hue, saturation and value of 0xRRGGBB; no shift gives the colour back unchanged. */
	public static int shiftHsv(int rgb, int dh, int ds, int dv) {
		if (dh == 0 && ds == 0 && dv == 0) {
			return rgb & 0xFFFFFF;
		}
		int r = rgb >> 16 & 0xFF;
		int g = rgb >> 8 & 0xFF;
		int b = rgb & 0xFF;
		int max = Math.max(r, Math.max(g, b));
		int d = max - Math.min(r, Math.min(g, b));
		int h = 0;
		if (d > 0) {
			if (max == r) {
				h = 256 * (g - b) / d;
			} else if (max == g) {
				h = 512 + 256 * (b - r) / d;
			} else {
				h = 1024 + 256 * (r - g) / d;
			}
		}
		int s = max == 0 ? 0 : d * 255 / max;
		h = ((h + dh) % 1536 + 1536) % 1536;
		s = Math.max(0, Math.min(255, s + ds));
		int v = Math.max(0, Math.min(255, max + dv));
		int f = h & 255;
		int p = v * (255 - s) / 255;
		int q = v * (255 - s * f / 256) / 255;
		int t = v * (255 - s * (256 - f) / 256) / 255;
		switch (h >> 8) {
		case 0:
			return v << 16 | t << 8 | p;
		case 1:
			return q << 16 | v << 8 | p;
		case 2:
			return p << 16 | v << 8 | t;
		case 3:
			return p << 16 | q << 8 | v;
		case 4:
			return t << 16 | p << 8 | v;
		default:
			return v << 16 | p << 8 | q;
		}
	}

	/* Shifts every colour of a PNG's PLTE chunk in place and rewrites the chunk's CRC. */
	public static void applyPalette(byte[] png, int dh, int ds, int dv) {
		if (png == null || dh == 0 && ds == 0 && dv == 0) {
			return;
		}
		for (int at = 8; at + 12 <= png.length;) {
			int length = readInt(png, at);
			int type = readInt(png, at + 4);
			if (type == 0x49444154) { // IDAT
				return;
			}
			if (type == 0x504C5445) { // PLTE
				for (int k = at + 8; k + 2 < at + 8 + length; k += 3) {
					int rgb = shiftHsv((png[k] & 0xFF) << 16 | (png[k + 1] & 0xFF) << 8 | png[k + 2] & 0xFF, dh, ds, dv);
					png[k] = (byte) (rgb >> 16);
					png[k + 1] = (byte) (rgb >> 8);
					png[k + 2] = (byte) rgb;
				}
				writeInt(png, at + 8 + length, crc(png, at + 4, length + 4));
				return;
			}
			at += length + 12;
		}
	}

	/* Draws the ARGB pixel top over bottom ("source over"). */
	public static int blend(int top, int bottom) {
		int at = top >>> 24;
		int ab = (bottom >>> 24) * (255 - at) / 255;
		int a = at + ab;
		if (a == 0) {
			return 0;
		}
		int out = a << 24;
		for (int shift = 0; shift < 24; shift += 8) {
			out |= ((top >> shift & 0xFF) * at + (bottom >> shift & 0xFF) * ab) / a << shift;
		}
		return out;
	}

	/*
	 * Graphics.drawRGB with alpha processing, drawn through an image: MicroEmulator's drawRGB
	 * copies the pixels without blending, so transparent pixels would paint black.
	 */
	public static void drawRGB(Graphics g, int[] argb, int offset, int scan, int x, int y, int width, int height) {
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			System.arraycopy(argb, offset + row * scan, pixels, row * width, width);
		}
		g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, 20);
	}

	public static void getPixels(Image image, int[] pixels, int width, int height) {
		image.getRGB(pixels, 0, width, 0, 0, width, height);
	}

	/* Makes a PNG file of the ARGB pixels, width wide and argb.length / width high; with alpha false the alpha is dropped. */
	public static byte[] encode(int[] argb, int width, boolean alpha) {
		int height = argb.length / width;
		int depth = alpha ? 4 : 3;
		int row = width * depth + 1;
		int raw = row * height;
		int blocks = (raw + 65534) / 65535;
		if (blocks == 0) {
			blocks = 1;
		}
		int idat = 2 + raw + 5 * blocks + 4;
		byte[] png = new byte[8 + 25 + 12 + idat + 12];
		png[0] = (byte) 0x89;
		png[1] = 'P';
		png[2] = 'N';
		png[3] = 'G';
		png[4] = 13;
		png[5] = 10;
		png[6] = 26;
		png[7] = 10;
		int at = 8;
		writeInt(png, at, 13);
		writeInt(png, at + 4, 0x49484452); // IHDR
		writeInt(png, at + 8, width);
		writeInt(png, at + 12, height);
		png[at + 16] = 8;
		png[at + 17] = (byte) (alpha ? 6 : 2);
		writeInt(png, at + 21, crc(png, at + 4, 17));
		at += 25;
		writeInt(png, at, idat);
		writeInt(png, at + 4, 0x49444154); // IDAT
		int out = at + 8;
		png[out++] = 0x78;
		png[out++] = 0x01;
		int adlerA = 1;
		int adlerB = 0;
		int pos = 0;
		for (int block = 0; block < blocks; block++) {
			int size = Math.min(65535, raw - pos);
			png[out++] = (byte) (block == blocks - 1 ? 1 : 0);
			png[out++] = (byte) size;
			png[out++] = (byte) (size >> 8);
			png[out++] = (byte) ~size;
			png[out++] = (byte) (~size >> 8);
			for (int end = pos + size; pos < end; pos++) {
				int y = pos / row;
				int x = pos % row;
				int value = 0;
				if (x > 0) {
					int pixel = argb[y * width + (x - 1) / depth];
					int channel = (x - 1) % depth;
					value = channel == 3 ? pixel >>> 24 : pixel >> 16 - 8 * channel & 0xFF;
				}
				png[out++] = (byte) value;
				adlerA = (adlerA + value) % 65521;
				adlerB = (adlerB + adlerA) % 65521;
			}
		}
		writeInt(png, out, adlerB << 16 | adlerA);
		out += 4;
		writeInt(png, out, crc(png, at + 4, idat + 4));
		at = out + 4;
		writeInt(png, at + 4, 0x49454E44); // IEND
		writeInt(png, at + 8, crc(png, at + 4, 4));
		return png;
	}

	private static int crc(byte[] data, int offset, int length) {
		if (crcTable == null) {
			int[] table = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
				}
				table[n] = c;
			}
			crcTable = table;
		}
		int c = -1;
		for (int k = offset; k < offset + length; k++) {
			c = crcTable[(c ^ data[k]) & 0xFF] ^ c >>> 8;
		}
		return ~c;
	}

	private static int readInt(byte[] data, int at) {
		return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
	}

	private static void writeInt(byte[] data, int at, int value) {
		data[at] = (byte) (value >> 24);
		data[at + 1] = (byte) (value >> 16);
		data[at + 2] = (byte) (value >> 8);
		data[at + 3] = (byte) value;
	}
}
