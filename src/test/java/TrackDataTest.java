import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The level files /t0../t5 load into closed tracks of TrackSegments with roadside items and models. */
public class TrackDataTest {
	@Before
	public void setUp() {
		Host.device();
		ResourceStore.init();
		ImageEncoder.setSineTable(ResourceStore.loadData(6, 0));
		AppState.bgScanlines = new int[176 * 220];
	}

	/** Loads a level through Palette.loadLevel, the game's reader. */
	static void load(int level) throws Exception {
		TrackSegment.reset();
		ColorMap.release();
		Sprite2.clearCache();
		Method m = Palette.class.getDeclaredMethod("loadLevel", String.class, int.class);
		m.setAccessible(true);
		m.invoke(null, "/t" + level, -2048);
	}

	@Test
	public void everyLevelIsAClosedLoopWithItemsModelsAndImages() throws Exception {
		for (int level = 0; level < 6; level++) {
			load(level);
			assertTrue(TrackSegment.getCount() > 4);
			int turn = 0, height = 0;
			for (int i = 0; i < TrackSegment.getCount(); i++) {
				TrackSegment s = TrackSegment.getRoute(i);
				assertTrue(s.duration > 0 && s.duration % 512 == 0);
				turn += ((s.curvature << 11 >> 10) * s.duration >> 3) / 8192;
				height += s.kind;
			}
			assertEquals("one full turn per lap", 8192, Math.abs(turn));
			assertEquals("hills end where they start", 0, height);
			assertTrue(TrackSegment.getRoute(0).getObjects().size() > 1);
			assertNotNull(TrackSegment.buildMinimap(-2048));
			assertTrue("road image loaded", (Integer) Host.get(Palette.class, "roadWidth") > 0);
			assertNotNull(ResourceStore.getImage((Integer) Host.get(Palette.class, "skyImageA")));
			assertNotNull(ResourceStore.getImage((Integer) Host.get(Palette.class, "skyImageC")));
		}
	}

	@Test
	public void wallsItemsAndModelsLoadFromThePack() throws Exception {
		load(2);
		TrackSegment.loadResources();
		// Wall tiles decode to pixels; each mask is read to its last vertex (colour, near flag, x, y).
		java.util.Vector walls = (java.util.Vector) Host.get(TrackSegment.class, "tileTable");
		assertTrue(walls.size() > 0);
		for (int i = 0; i < walls.size(); i++)
			assertNotNull("wall tile " + i, ((int[][]) walls.elementAt(i))[1]);
		walls = (java.util.Vector) Host.get(TrackSegment.class, "maskTable");
		assertTrue(walls.size() > 0);
		for (int i = 0; i < walls.size(); i++) {
			int[] list = ((int[][]) walls.elementAt(i))[1];
			assertTrue("wall mask " + i, list[list.length - 4] != 0);
		}
		Sprite2.loadImages();
		ColorMap.prepare();
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 220);
		javax.microedition.lcdui.Graphics g = screen.getGraphics();
		int[][] gantry = (int[][]) TrackSegment.getRoute(0).getObjects().elementAt(0);
		ColorMap.draw(g, gantry, 0, 150, 2000, 0);
		int[] px = new int[176 * 220];
		screen.getRGB(px, 0, 176, 0, 0, 176, 220);
		int drawn = 0;
		for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) != 0xffffff) drawn++;
		assertTrue("the start gantry model is drawn", drawn > 100);
		// A roadside item draws its opaque image pixels into the shared screen buffer.
		Sprite2 tree = (Sprite2) TrackSegment.getRoute(0).getObjects().elementAt(2);
		tree.drawSprite(40, 150, 200, 219);
		drawn = 0;
		for (int i = 0; i < AppState.bgScanlines.length; i++) if (AppState.bgScanlines[i] != 0) drawn++;
		assertTrue("the item is drawn", drawn > 100);
	}

	@Test
	public void sweptItemsStayOnTheirRowsAndDrawAtAnyEndScale() throws Exception {
		// a fill-colour item swept from x 20 to x -20 (rows 80..99): nothing wraps onto the row above
		Sprite2 post = new Sprite2(0, -1, 0, 0, 10, 20, 0, 0xff00ff00);
		post.drawSwept(1024, 20, 100, 1024, -20, 100, 219);
		assertEquals(0xff00ff00, AppState.bgScanlines[80 * 176 + 5]);
		assertEquals(0, AppState.bgScanlines[79 * 176 + 170]);
		// swept from x 160 to x 200 (rows 130..149): nothing wraps onto the next row's left edge
		post.drawSwept(1024, 160, 150, 1024, 200, 150, 219);
		assertEquals(0xff00ff00, AppState.bgScanlines[130 * 176 + 170]);
		assertEquals(0, AppState.bgScanlines[131 * 176 + 5]);
		// an image item whose far end is scaled down to no height
		Sprite2.clearCache();
		Sprite2 sign = new Sprite2(0, 32, 0, 0, 10, 20, 0);
		Sprite2.loadImages();
		sign.drawSwept(1024, 100, 200, 40, 60, 200, 219);
	}

	@Test
	public void wrapDeltaTakesTheShortWayRoundTheLap() throws Exception {
		load(0);
		int lap = TrackSegment.getTotalDuration();
		assertEquals(100, TrackSegment.wrapDelta(lap - 50, 50));
		assertEquals(-100, TrackSegment.wrapDelta(50, lap - 50));
		assertEquals(-300, TrackSegment.wrapDelta(500, 200));
	}
}
