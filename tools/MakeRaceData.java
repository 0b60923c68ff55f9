import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/*
 * Writes the race data the game reads, in the layouts its readers parse: character stats
 * 195..212, Racer offset tables 169/180/184, wall tiles and masks 91..107, car hot-spot data
 * (body + 6), the level files /t0../t5 and the PNGs and 3D models they name.
 * Run from the repository root: java tools/MakeRaceData.java
 */
public class MakeRaceData {
	static final String OUT = "src/main/resources/";

	public static void main(String[] args) throws IOException {
		new File(OUT + "r").mkdirs();
		// Character stats: speed << 10, top-gear power, brake, gears, rev power, idle rev, type, rank
		for (int id = 195; id <= 212; id++) {
			int tier = (id - 195) / 6, j = (id - 195) % 6;
			data(id, 180 + 20 * tier + 3 * j << 10, 700 + 60 * tier, -2600, 4 + (j % 3 == 2 ? 1 : 0), 16, -24, j % 3, 3 - tier);
		}
		// Racer offset tables: 5, 13 and 3 (x, y) anchor pairs
		data(169, rep(5, 8, 8));
		data(180, rep(13, 16, 16));
		data(184, rep(3, 8, 8));
		// Wall tiles (flat colours) and vector masks (lists of colour, nearFlag, x, y)
		int[] tiles = {93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 105, 106, 107};
		for (int i = 0; i < tiles.length; i++) png(tiles[i], 16, 32, 0xFF000000 | (0x707070 + i * 0x080604));
		data(91, 1, 4, 0x303030, 0, 0, 0, 0x303030, 0, 0, -600, 0x303030, 1, 0, 0, 0x303030, 1, 0, -600);
		data(92, 1, 4, 0xA0A0A0, 0, 0, 0, 0xA0A0A0, 0, 0, -300, 0xA0A0A0, 1, 0, 0, 0xA0A0A0, 1, 0, -300);
		data(103, 2, 4, 0x404040, 0, 0, 0, 0x404040, 0, 0, -700, 0x404040, 1, 0, 0, 0x404040, 1, 0, -700,
				4, 0x505050, 0, 0, 0, 0x505050, 0, 0, -700, 0x505050, 1, 0, 0, 0x505050, 1, 0, -700);
		data(104, 1, 4, 0xD02020, 0, 0, 0, 0xD02020, 0, 200, 0, 0xD02020, 1, 0, 0, 0xD02020, 1, 200, 0);
		// Car hot-spot data for the nine bodies (body + 6); animation counts follow Racer.frameIndexTable
		int[][] anim = {{2, 1, 3, 1, 3}, {2, 1, 3, 1, 3}, {1, 1}, {0}, {0}, {0}};
		for (int k = 0; k < 9; k++) {
			Out o = new Out();
			for (int s = 0; s < 6; s++) o.ints(-12, 24, 12, 24, -12, 28, 12, 28);       // spark
			for (int s = 0; s < 6; s++) o.ints(4, -16, 28, 16, 28);                     // dust
			for (int s = 0; s < 6; s++) o.ints(4, 16, 44, 16, 4, 8, 44, 8);             // impact
			for (int s = 0; s < 6; s++) o.ints(12, 28, 36, 28);                         // burst
			for (int s = 0; s < 6; s++) o.ints(14, 26, 34, 26);                         // boost
			for (int s = 0; s < 6; s++) o.ints(3, 0, 20, 8);                            // decal
			for (int s = 0; s < 6; s++) {                                               // animation
				o.ints(anim[s].length);
				for (int f = 0; f < anim[s].length; f++) {
					o.ints(anim[s][f] * 2);
					for (int p = 0; p < anim[s][f]; p++) o.ints(8 + 8 * p, 4);
				}
			}
			o.ints(10, 4, 20, 4, 30, 4, 10, 4, 20, 4, 30, 4);                            // overlay
			for (int s = 0; s < 6; s++) o.ints(4, 4, 30, 44, 30);                       // shadow
			o.ints(24, 24, 24, 24, 24, 24);                                             // angle offsets
			o.write("r/" + (251 + 8 * k));
		}
		// Level PNGs: roads 70..81 (two per level), sky 82..84, horizon strip 85, items 86..88
		for (int l = 0; l < 6; l++) {
			int grey = 0x505050 + l * 0x060606;
			BufferedImage road = new BufferedImage(32, 64, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < 64; y++) for (int x = 0; x < 32; x++) road.setRGB(x, y, 0xFF000000 | (y < 32 ? grey : grey + 0x0C0C0C));
			ImageIO.write(road, "png", new File(OUT + "r/" + (70 + 2 * l)));
			png(71 + 2 * l, 32, 64, 0xFFB0B0B0);
		}
		png(82, 88, 150, 0xFF80B0F0);
		png(83, 64, 150, 0xFF80B0F0);
		png(84, 64, 150, 0xFF80B0F0);
		png(85, 128, 24, 0xFF3A6A3A);
		png(86, 16, 32, 0xFF207020);
		png(87, 32, 16, 0xFFE0C020);
		png(88, 16, 16, 0xFF808080);
		// 3D models: a house for the right side, one for the left, and a gantry over the road
		model(110, box(0xC08040, 0x906030, 0x804020, true));
		model(111, box(0x4080C0, 0x306090, 0x204080, false));
		model(112, new short[] {-32000, 0, 0, -28000, 0, 0, -28000, 0, 16000, -32000, 0, 16000,
				28000, 0, 0, 32000, 0, 0, 32000, 0, 16000, 28000, 0, 16000, -32000, 0, 12000, 32000, 0, 12000},
				new int[] {0, 1, 2, 0xE0E0E0, 0, 2, 3, 0xE0E0E0, 4, 5, 6, 0xE0E0E0, 4, 6, 7, 0xE0E0E0,
						8, 9, 6, 0xD02020, 8, 6, 3, 0xD02020});
		// Levels: closed loops of four 90-degree corners (two 45-degree sections each) and straights with hills
		// Levels 0 and 3 have sharp corners (curvature past 5120), the only ones where RaceCar holds a drift
		int[][] shape = {{8192, 4096, 16384, 12288}, {-2048, 16384, 12288, 16384}, {4096, 8192, 20480, 8192},
				{-8192, 4096, 16384, 16384}, {2048, 16384, 24576, 8192}, {-4096, 8192, 12288, 20480}};
		int[] walls = {3, 11, 2, 5, 7, 14};
		for (int l = 0; l < 6; l++) {
			int c = shape[l][0], d = shape[l][1], hill = 300 + 100 * l;
			Out o = new Out();
			o.ints(4 * 4);
			for (int side = 0; side < 4; side++) {
				int straight = shape[l][2 + (side & 1)] / 2;
				for (int h = 0; h < 2; h++) {
					boolean tunnel = l == 2 && side == 2;
					section(o, straight, 0, side == 1 ? (h == 0 ? hill : -hill) : 0, 85, tunnel ? 0x202020 : 0,
							tunnel ? new int[] {4, 1, 4, 2} : new int[] {walls[l], 1, walls[l], 2, 13, 1, 13, 2}, straight, side == 0 && h == 0, l);
				}
				for (int h = 0; h < 2; h++) section(o, d, c, 0, 85, 0, new int[] {1, c > 0 ? 2 : 1, 13, c > 0 ? 1 : 2}, d, false, l);
			}
			o.ints(70 + 2 * l, 82, 83, 84);
			o.write("t" + l);
		}
	}

	// One level section: header, commands, models (a gantry at the start, houses on straights) and items
	static void section(Out o, int duration, int curvature, int kind, int image, int ceiling, int[] commands, int len, boolean start, int l) throws IOException {
		o.ints(duration, curvature, kind, image, -24, 0xFF3C8C28 - l * 0x0A0000, 0xFF34802A - l * 0x0A0000, ceiling, commands.length / 2);
		o.ints(commands);
		if (start) {
			o.ints(2, 112, 1024, 1, 1536, 0, 0, 0, 0, 2048, 0, 0, 0, 0, 1024, 0);
			o.ints(110, len / 2, 0, 1024, 0, 0, 3200, 0, 1024, 0, 0, 0, 0, 1024, 0);
		} else if (curvature == 0 && ceiling == 0) {
			o.ints(1, l % 2 == 0 ? 111 : 110, len / 2, 0, 1024, 0, 0, l % 2 == 0 ? -3200 : 3200, 0, 1024, 0, 0, 0, 0, 1024, 0);
		} else {
			o.ints(0);
		}
		int n = ceiling != 0 ? 0 : len / 2048;
		boolean fence = curvature == 0 && ceiling == 0;
		o.ints(n + 1 + (fence ? 1 : 0));
		for (int i = 0; i < n; i++) o.ints(i * 2048, 86 + i % 3, (i & 1) == 0 ? -2200 : 2200, 0, 600, i % 3 == 0 ? 1000 : 400, 0);
		// A fence panel on layer 1, swept along the left verge over one 512 strip
		if (fence) o.ints(4608, 88, -1200, 0, 512, 300, 1);
		o.ints(len - 512, -1, 1500, 0, 80, 500, 0, 0xFFFFFFFF);
	}

	// A box 1.0 wide and deep and 1.2 high, faces ordered so the side facing the road is drawn last
	static Object[] box(int front, int side, int top, boolean right) {
		short[] v = new short[24];
		for (int i = 0; i < 8; i++) {
			v[i * 3] = (short) ((i & 1) == 0 ? -16000 : 16000);
			v[i * 3 + 1] = (short) ((i & 2) == 0 ? -16000 : 16000);
			v[i * 3 + 2] = (short) ((i & 4) == 0 ? 0 : 24000);
		}
		int[] near = right ? new int[] {0, 2, 6, 4} : new int[] {1, 3, 7, 5};
		int[] far = right ? new int[] {1, 3, 7, 5} : new int[] {0, 2, 6, 4};
		int[][] quads = {{0, 1, 5, 4}, near, {4, 5, 7, 6}, far, {2, 3, 7, 6}};
		int[] colour = {front, side, top, side, front};
		int[] f = new int[40];
		for (int q = 0; q < 5; q++) {
			int[] a = quads[q];
			int[] t = {a[0], a[1], a[2], colour[q], a[0], a[2], a[3], colour[q]};
			System.arraycopy(t, 0, f, q * 8, 8);
		}
		return new Object[] {v, f};
	}

	static void model(int id, Object[] m) throws IOException {
		model(id, (short[]) m[0], (int[]) m[1]);
	}

	// Model file: short vertexCount, (x, z, y) shorts, short faceCount, (3 bytes, int colour)
	static void model(int id, short[] v, int[] f) throws IOException {
		Out o = new Out();
		o.d.writeShort(v.length / 3);
		for (int i = 0; i < v.length; i++) o.d.writeShort(v[i]);
		o.d.writeShort(f.length / 4);
		for (int i = 0; i < f.length; i += 4) {
			o.d.writeByte(f[i]);
			o.d.writeByte(f[i + 1]);
			o.d.writeByte(f[i + 2]);
			o.d.writeInt(f[i + 3]);
		}
		o.write("r/" + id);
	}

	static int[] rep(int n, int x, int y) {
		int[] a = new int[n * 2];
		for (int i = 0; i < n; i++) {
			a[i * 2] = x;
			a[i * 2 + 1] = y;
		}
		return a;
	}

	static void data(int id, int... v) throws IOException {
		Out o = new Out();
		o.ints(v);
		o.write("r/" + id);
	}

	static void png(int id, int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
		ImageIO.write(img, "png", new File(OUT + "r/" + id));
	}

	static class Out {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);

		void ints(int... v) throws IOException {
			for (int i = 0; i < v.length; i++) d.writeInt(v[i]);
		}

		void write(String name) throws IOException {
			FileOutputStream f = new FileOutputStream(OUT + name);
			f.write(b.toByteArray());
			f.close();
		}
	}
}
