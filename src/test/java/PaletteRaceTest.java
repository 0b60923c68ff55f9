import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * One race of the race scene (Palette), started with the calls AppState makes, driven frame by
 * frame with the player's keys to the finish.
 */
public class PaletteRaceTest {
	/** AppState's queued key codes: press LEFT/RIGHT/UP, release LEFT/RIGHT. */
	static final int LEFT = 384, RIGHT = 385, UP = 386, LEFT_UP = 640, RIGHT_UP = 641;

	Graphics g;
	Field clock;

	/** One frame of about ms milliseconds: keys, then Palette.render, as AppState.drawRace does. */
	void frame(int ms) throws Exception {
		clock.setLong(null, System.currentTimeMillis() - ms);
		Palette.render(g);
	}

	/** Keeps the player near the road centre with the steering keys. */
	int steering = 0;
	void steer() {
		int depth = Palette.playerCar.depth;
		int want = depth > 200 ? LEFT : depth < -200 ? RIGHT : 0;
		if (want != steering) {
			Palette.steerPlayer(steering == LEFT ? LEFT_UP : RIGHT_UP);
			if (want != 0)
				Palette.steerPlayer(want);
			steering = want;
		}
	}

	@Test
	public void raceToTheFinishRestartAndRelease() throws Exception {
		Host.device();
		// AppState: paint state 0, then run() state 1 (startup), then run() state 6 (race setup).
		AppState.bgScanlines = new int[38720];
		AudioManager.init();
		ResourceStore.init();
		ImageEncoder.setSineTable(ResourceStore.loadData(6, 0));
		Palette.init();
		BitmapFont.loadSmallFonts();
		Racer.loadAll();
		BitmapFont.loadFonts();
		ListMenuScreen.loadImages();
		ListMenuScreen.loadShades();
		AppState.loadingProgress = 0;
		Palette.startRace(0, 0, -3276, Racer.classify(0));
		assertNotNull("startRace builds the player car", Palette.playerCar);
		assertTrue("loading steps " + AppState.loadingProgress, AppState.loadingProgress >= 20 && AppState.loadingProgress <= 100);
		// AppState.drawTips, leaving the tips screen: frees the menu font, loads the race overlays.
		BitmapFont.whiteFont = null;
		ResourceStore.store(393238, 3);
		ResourceStore.load(327869, 2);
		ResourceStore.flush();

		Image screen = Image.createImage(176, 220);
		g = screen.getGraphics();
		clock = Palette.class.getDeclaredField("lastFrameTime");
		clock.setAccessible(true);

		Racer[] ai = new Racer[6];
		Field aiField = Palette.class.getDeclaredField("aiCars");
		aiField.setAccessible(true);
		System.arraycopy((Object[]) aiField.get(null), 0, ai, 0, 6);
		int[] aiStart = new int[6];
		for (int i = 0; i < 6; i++)
			aiStart[i] = ai[i].trackPos;

		// Countdown: 8 s of grid, nothing moves.
		assertEquals(1, Palette.playerCar.getState());
		for (int t = 0; t < 78; t++)
			frame(100);
		assertEquals(1, Palette.playerCar.getState());
		for (int i = 0; i < 6; i++)
			assertEquals("AI waits on the grid", aiStart[i], ai[i].trackPos);
		frame(300);
		assertEquals("the start signal sets racing", 2, Palette.playerCar.getState());

		Palette.steerPlayer(UP);
		int lap = Palette.playerCar.trackPos;
		int startPlace = place(), minPlace = startPlace, maxPlace = startPlace;
		boolean overtaken = false;
		int frames = 0;
		while (Palette.playerCar.getState() != 3 && frames < 20000) {
			steer();
			int before = place();
			frame(100);
			frames++;
			int now = place();
			if (now != before)
				overtaken = true;
			minPlace = Math.min(minPlace, now);
			maxPlace = Math.max(maxPlace, now);
		}
		assertEquals("the player finishes 3 laps", 3, Palette.playerCar.getState());
		assertTrue(Palette.playerCar.trackPos >= 3 * TrackSegment.getTotalDuration());
		int sum = 0;
		for (int i = 0; i < 3; i++) {
			assertTrue("lap " + i + " time " + Palette.splitTimes[i], Palette.splitTimes[i] > 0);
			assertEquals(0, Palette.splitTimes[i] % 10);
			sum += Palette.splitTimes[i];
		}
		assertEquals("race time is the sum of the laps", sum, Palette.raceTime);
		assertTrue("race time is simulated play time", Palette.raceTime <= Palette.playTime && Palette.raceTime > Palette.playTime - 200);
		assertTrue("place " + Palette.playerPlace, Palette.playerPlace >= 1 && Palette.playerPlace <= 7);
		assertEquals(Palette.playerPlace, place());
		for (int i = 0; i < 6; i++)
			assertTrue("AI car " + i + " moves along the track", ai[i].trackPos > aiStart[i] + TrackSegment.getTotalDuration());
		assertTrue("someone overtakes (places " + minPlace + ".." + maxPlace + ")", overtaken);

		// Restart (pause menu): back on the grid with a fresh clock.
		Palette.resetRace();
		assertEquals(1, Palette.playerCar.getState());
		assertEquals(-8000, Palette.playTime);
		assertEquals(0, Palette.splitTimes[0] + Palette.splitTimes[1] + Palette.splitTimes[2]);
		assertTrue(Palette.playerCar.trackPos < TrackSegment.getTotalDuration());
		Palette.resetClock();
		while (Palette.playerCar.getState() != 2)
			frame(100);
		for (int t = 0; t < 20; t++)
			frame(100);

		// Collision: an AI car just ahead in the player's lane, the player faster. One 31 ms step.
		RaceCar me = Palette.playerCar;
		Racer other = ai[0];
		other.trackPos = me.trackPos + 200;
		other.depth = me.depth;
		me.speed = other.speed + 4000;
		int mySpeed = me.speed, otherSpeed = other.speed, otherPos = other.trackPos, hits = Palette.hitCount;
		frame(31);
		assertEquals("the rear-end hit is counted", hits + 1, Palette.hitCount);
		assertTrue("the hit slows the player " + mySpeed + " -> " + me.speed, me.speed < mySpeed);
		assertTrue("the hit pushes the car ahead " + otherSpeed + " -> " + other.speed, other.speed > otherSpeed);
		assertTrue("the cars are pushed apart", other.trackPos - me.trackPos >= 256 || other.trackPos > otherPos + 20);

		// Release (after-race loader): everything the race held is dropped.
		Palette.unloadSkyImages();
		Palette.release();
		assertNull(Palette.playerCar);
		assertEquals(0, TrackSegment.getTotalDuration());
	}

	/** The player's 1-based place in the sorted car list, as the side panel shows it. */
	static int place() throws Exception {
		Field f = Palette.class.getDeclaredField("allCars");
		f.setAccessible(true);
		Racer[] cars = (Racer[]) f.get(null);
		for (int i = 0; i < cars.length; i++)
			if (cars[i] == Palette.playerCar)
				return i + 1;
		return -1;
	}
}
