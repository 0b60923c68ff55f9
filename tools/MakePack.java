import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/*
 * Writes the plain resource pack the game reads through ResourceStore: src/main/resources/r/<id>
 * for fonts 0..5, data 6 and 343, blank placeholder PNGs, and silent sounds 344..360.
 * Race data (stats, tiles, masks, level files, models, hot spots) is written by MakeRaceData.
 * The string tables s0 and s1 are hand-written text files next to r/.
 * Run from the repository root: java tools/MakePack.java
 */
public class MakePack {
	static File dir = new File("src/main/resources/r");

	public static void main(String[] args) throws Exception {
		dir.mkdirs();
		// fonts: id -> pixel size and the baseline shift BitmapFont.readFont is given for it
		int[][] fonts = {{0, 12, 0}, {1, 15, 0}, {2, 6, 0}, {3, 10, 0}, {4, 9, -2}, {5, 7, -3}};
		for (int[] f : fonts) {
			write(f[0], font(f[1], f[2]));
		}
		write(6, sineTable());
		// level-select preview offsets: 6 (x, y) pairs into the preview images 337..342
		write(343, new byte[48]);

		// menus and front end
		png(7, 176, 24, 0x330000);
		png(8, 8, 16, 0x661111);
		png(9, 8, 16, 0x661111);
		png(10, 8, 16, 0x661111);
		png(11, 8, 18, 0xE8D8D8);
		png(12, 8, 18, 0xE8D8D8);
		png(13, 8, 18, 0xE8D8D8);
		png(14, 8, 18, 0x441111);
		png(15, 8, 18, 0x441111);
		png(16, 8, 18, 0x441111);
		png(17, 8, 18, 0x60FFFFFF);
		png(18, 8, 18, 0x60FFFFFF);
		png(19, 8, 18, 0x60FFFFFF);
		png(20, 176, 220, 0x000000);
		png(21, 176, 220, 0x200000);
		png(22, 40, 40, 0x441111);
		png(23, 4, 10, 0x888888);
		png(24, 4, 10, 0x888888);
		png(25, 4, 10, 0x888888);
		png(26, 3, 8, 0xFF4444);
		png(27, 3, 8, 0xFF4444);
		png(28, 3, 8, 0xFF4444);
		png(29, 8, 18, 0x333333);
		png(30, 8, 18, 0x333333);
		png(31, 8, 18, 0x333333);
		png(32, 8, 16, 0x661111);
		png(33, 8, 16, 0x661111);
		png(34, 8, 16, 0x661111);
		png(35, 4, 2, 0xAA4444);
		png(36, 7, 9, 0xFFFFFF);
		png(37, 7, 9, 0xFFFFFF);
		png(38, 9, 7, 0xFFFFFF);
		png(39, 9, 7, 0xFFFFFF);
		png(40, 9, 5, 0xFFFFFF);
		png(41, 10, 12, 0xCCCC00);
		png(42, 80, 60, 0x444488);
		png(43, 80, 60, 0x448844);
		png(44, 176, 220, 0x100808);
		png(45, 6, 9, 0xFFFFFF);
		png(46, 6, 9, 0xFFFFFF);
		png(47, 12, 12, 0x00CC00);
		png(48, 16, 16, 0xC0C0C0);
		png(49, 16, 16, 0xFFD700);
		for (int id = 50; id <= 56; id++) {
			png(id, 160, 20, 0x883300);
		}
		// race HUD (57..67 for Palette; 63..69 also for RaceCar's gauges and icons)
		png(57, 60, 4, 0x220000);
		png(58, 60, 6, 0x550000);
		png(59, 64, 64, 0x222222);
		png(60, 8, 8, 0xCCCCCC);
		png(61, 5, 5, 0xFF0000);
		png(62, 5, 5, 0x00FF00);
		png(63, 56, 12, 0x222222);
		png(64, 50, 8, 0xFFFFFF);
		frame(65, 56, 12, 0x555555);
		for (int id = 66; id <= 69; id++) {
			png(id, 12, 12, 0xFFAA00);
		}
		// car and character sprite sheets, effects, icons
		for (int id = 164; id <= 188; id++) {
			if (id != 169 && id != 180 && id != 184) {
				png(id, id >= 181 ? 16 : 24, id >= 181 ? 16 : 24, 0x888888);
			}
		}
		// countdown and race messages; 194 is the base drawn under each
		for (int id = 189; id <= 193; id++) {
			png(id, 64, 32, 0xFFFF00);
		}
		png(194, 176, 40, 0x220000);
		// RaceCar: wheel, decals, animation and overlay frames
		png(213, 8, 8, 0x111111);
		for (int id = 214; id <= 244; id++) {
			png(id, id <= 216 ? 8 : 16, id <= 216 ? 8 : 16, 0x666666);
		}
		// car bodies (indexed, they get a palette swap); +6 is race data, +7 is loaded but unused
		for (int k = 0; k < 9; k++) {
			for (int side = 0; side < 6; side++) {
				indexed(245 + 8 * k + side, 48, 32);
			}
			png(252 + 8 * k, 1, 1, 0x000000);
		}
		// character pictures (indexed), medals, stage markers, pictures and previews
		for (int id = 317; id <= 325; id++) {
			indexed(id, 64, 64);
		}
		png(326, 16, 16, 0xFFD700);
		png(327, 16, 16, 0xCD7F32);
		png(328, 16, 16, 0xC0C0C0);
		png(329, 16, 16, 0x333333);
		png(330, 12, 12, 0xFFFFFF);
		for (int id = 331; id <= 336; id++) {
			png(id, 80, 16, 0x336633);
		}
		for (int id = 337; id <= 342; id++) {
			png(id, 108, 32, 0x224422);
		}
		// sounds: 344..357 wave effects, 358..360 MIDI music
		for (int id = 344; id <= 357; id++) {
			write(id, wave());
		}
		for (int id = 358; id <= 360; id++) {
			write(id, midi());
		}
	}

	static void write(int id, byte[] data) throws IOException {
		Files.write(new File(dir, Integer.toString(id)).toPath(), data);
	}

	static void png(int id, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb, (rgb >>> 24) != 0));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "png", new File(dir, Integer.toString(id)));
	}

	/* A one-pixel outline with a transparent inside (the gauge frame drawn over its fill). */
	static void frame(int id, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.drawRect(0, 0, width - 1, height - 1);
		g.dispose();
		ImageIO.write(image, "png", new File(dir, Integer.toString(id)));
	}

	/* A palette PNG: index 0 transparent, index 1 a red shape the game's colour shift can tint. */
	static void indexed(int id, int width, int height) throws IOException {
		byte[] r = {0, (byte) 0xFF};
		byte[] g = {0, 0};
		byte[] b = {0, 0};
		byte[] a = {0, (byte) 0xFF};
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, g, b, a));
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillOval(1, 1, width - 2, height - 2);
		graphics.dispose();
		ImageIO.write(image, "png", new File(dir, Integer.toString(id)));
	}

	/* The layout BitmapFont.readFont parses: count, chars, 5 metric bytes each, then alpha bytes. */
	static byte[] font(int size, int shift) throws IOException {
		StringBuilder chars = new StringBuilder();
		for (char c = 32; c <= 126; c++) {
			chars.append(c);
		}
		for (char c = 0xC0; c <= 0xFF; c++) {
			chars.append(c);
		}
		Font font = new Font("DejaVu Sans", Font.PLAIN, size <= 7 ? size + 1 : size);
		int baseline = Math.round(size * 0.78f);
		int boxWidth = size * 2 + 4;
		int boxHeight = size * 2 + 4;
		int top = size / 2 + 2;
		ByteArrayOutputStream metrics = new ByteArrayOutputStream();
		ByteArrayOutputStream alpha = new ByteArrayOutputStream();
		for (int i = 0; i < chars.length(); i++) {
			String s = chars.substring(i, i + 1);
			BufferedImage image = new BufferedImage(boxWidth, boxHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(font);
			g.setColor(Color.WHITE);
			FontMetrics fm = g.getFontMetrics();
			int pen = 2;
			g.drawString(s, pen, top + baseline);
			int advance = fm.charWidth(s.charAt(0));
			g.dispose();
			int minX = boxWidth, minY = boxHeight, maxX = -1, maxY = -1;
			for (int y = 0; y < boxHeight; y++) {
				for (int x = 0; x < boxWidth; x++) {
					if ((image.getRGB(x, y) >>> 24) > 0) {
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
				}
			}
			if (maxX < 0) {
				metrics.write(new byte[]{0, 0, 0, 0, (byte) advance});
				continue;
			}
			int width = maxX - minX + 1;
			int height = maxY - minY + 1;
			int xOffset = minX - pen;
			metrics.write(new byte[]{(byte) width, (byte) height, (byte) (minY - top - shift), (byte) xOffset, (byte) (advance - width - xOffset)});
			for (int y = minY; y <= maxY; y++) {
				for (int x = minX; x <= maxX; x++) {
					// small sizes get their antialiased edges strengthened so they stay readable
					alpha.write(Math.min(255, (image.getRGB(x, y) >>> 24) * (size <= 7 ? 3 : 2) / 2));
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeShort(chars.length());
		data.writeChars(chars.toString());
		metrics.writeTo(data);
		alpha.writeTo(data);
		data.flush();
		return out.toByteArray();
	}

	/* Resource 6: a quarter-wave sine table, 2049 big-endian shorts, 8192 = 1.0, 8192 units a turn. */
	static byte[] sineTable() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (int k = 0; k <= 2048; k++) {
			data.writeShort((int) Math.floor(8192 * Math.sin(k * Math.PI / 4096) + 0.5));
		}
		data.flush();
		return out.toByteArray();
	}

	/* 0.1 s of silence: RIFF WAVE, PCM, 8000 Hz, 8 bit, mono. */
	static byte[] wave() throws IOException {
		int samples = 800;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeBytes("RIFF");
		data.writeInt(Integer.reverseBytes(36 + samples));
		data.writeBytes("WAVEfmt ");
		data.writeInt(Integer.reverseBytes(16));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeInt(Integer.reverseBytes(8000));
		data.writeInt(Integer.reverseBytes(8000));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 8));
		data.writeBytes("data");
		data.writeInt(Integer.reverseBytes(samples));
		for (int k = 0; k < samples; k++) {
			data.write(0x80);
		}
		data.flush();
		return out.toByteArray();
	}

	/* A standard MIDI file, format 0: one track holding a tempo and a quarter-note rest. */
	static byte[] midi() {
		return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 11,
				0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
				96, (byte) 0xFF, 0x2F, 0};
	}
}
