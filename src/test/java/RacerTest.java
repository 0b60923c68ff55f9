/*
 * Drives Racer through a subclass whose draw, slide and spin do nothing. It checks every row of
 * both stat tables, image scaling by a 1024-based factor, and the bounds box.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Racer reads a character's stats and derives the top speed and gear tables a race drives with. */
public class RacerTest {
	static class Car extends Racer {
		public void slide(boolean a, boolean b) {}
		public void spin(boolean a, boolean b) {}
		public void draw(Graphics g, int x, int y) {}
	}

	@Before
	public void setUp() {
		Host.device();
		ResourceStore.init();
	}

	@Test
	public void everyTableRowHasDrivableStats() {
		for (int t = 0; t < 2; t++) {
			int[][] table = t == 0 ? Racer.characterTable : Racer.aiCarTable;
			for (int i = 0; i < table.length; i++) {
				int[] stats = Racer.loadStats(table[i][0]);
				assertNotNull(stats);
				Car car = new Car();
				car.init(stats);
				assertEquals("maxSpeed is the top speed, half of stats[0]", stats[0] / 2, car.maxSpeed);
				assertTrue(car.maxSpeed >> 10 > 0);
				assertTrue(car.turnRate > 0);
				assertEquals(stats[3], car.gearSpeeds.length);
				assertTrue(car.gearSpeeds[0] > 0 && car.gearPower[stats[3] - 1] > 0);
				assertTrue(stats[6] >= 0 && stats[6] <= 2 && stats[7] >= 1 && stats[7] <= 3);
			}
		}
	}

	@Test
	public void scalingSamplesRowsByTheHeightRatio() {
		// a tall, narrow 10x40 image whose rows are coloured 0..39
		int[] px = new int[10 * 40];
		for (int i = 0; i < px.length; i++)
			px[i] = 0xff000000 | i / 10;
		AppState.bgScanlines = new int[176 * 220];
		// Scaling by 682/1024 takes 10x40 to 6x26, since 6820/1024 and 27280/1024 both round down.
		Image img = Racer.scale(Image.createRGBImage(px, 10, 40, true), 682);
		assertEquals(6, img.getWidth());
		assertEquals(26, img.getHeight());
		int[] row = new int[6];
		img.getRGB(row, 0, 6, 0, 25, 6, 1);
		// Destination row 25 samples source row 25*40/26 = 38, and that row's colour equals its
		// row number.
		assertEquals(25 * 40 / 26, row[5] & 0xffffff);
	}

	@Test
	public void boundsFollowPositionAndKeepThePreviousBox() {
		Car car = new Car();
		car.depth = 100;
		car.trackPos = 1000;
		car.updateBounds();
		car.depth = 200;
		car.updateBounds();
		// After the second call, back and front follow the new depth 200 ± 149. Right and left
		// still hold the earlier depth 100 ± 149.
		assertEquals(200 - 149, car.backEdge);
		assertEquals(200 + 149, car.frontEdge);
		assertEquals(100 - 149, car.rightEdge);
		assertEquals(100 + 149, car.leftEdge);
	}
}
