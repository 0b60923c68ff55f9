/*
 * Sets up the statics both car classes read: device, resources, sine table, audio, scanline buffer
 * and near distance. Each test then builds a fresh ten-segment track. AiCar is checked for steady
 * forward motion, staying on the road, top speed and overtaking. RaceCar is checked for
 * acceleration, gear change, steering and braking.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the race rests on in RaceCar and AiCar, driven the way Palette drives them: one
 * update per 31 ms step and raw AppState key codes into RaceCar.onKey.
 */
public class CarsTest {

	@BeforeClass
	public static void boot() {
		Host.device();
		ResourceStore.init();
		// The sine table is the raw bytes of resource 6, read straight from the jar.
		ImageEncoder.setSineTable(ResourceStore.loadData(6, 0));
		AudioManager.init();
		AppState.bgScanlines = new int[38720];
		Palette.nearDistance = 128;
	}

	/** Ten segments of 2000 (a lap of 20000): curves left, straight, right, some hills. */
	@Before
	public void track() {
		TrackSegment.reset();
		for (int i = 0; i < 10; i++) {
			// i % 3 - 1 cycles -1, 0, 1, so the second argument runs -6000, 0, 6000; the third
			// alternates 0 and 1.
			TrackSegment.add(new TrackSegment(2000, (i % 3 - 1) * 6000, i % 2));
		}
	}

	@Test
	public void aiCarDrivesUpToItsTopSpeedWithinTheRoad() {
		AiCar car = new AiCar(3, -3276, 5);
		car.reset(1024, 640);
		car.setState(2);
		int last = car.trackPos;
		for (int step = 0; step < 300; step++) {
			car.update(null, null);
			// trackPos may never fall, and depth stays within -768..768 on every step.
			assertTrue(car.trackPos >= last);
			last = car.trackPos;
			assertTrue(car.depth >= -768 && car.depth <= 768);
		}
		assertTrue("reaches speed", car.speed > car.maxSpeed / 2);
		// Speed may overshoot maxSpeed by at most a sixteenth of it.
		assertTrue("no faster than its top speed", car.speed <= car.maxSpeed + car.maxSpeed / 16);
	}

	@Test
	public void aiCarGoesBesideASlowerCarAhead() {
		AiCar car = new AiCar(0, 0, 1);
		AiCar slow = new AiCar(17, 0, 2);
		car.reset(1024, 0);
		slow.reset(1600, 0);
		car.setState(2);
		// The car is three times faster than the one ahead, and after 40 steps it must be more
		// than 100 off centre.
		car.speed = 60000;
		slow.speed = 20000;
		for (int step = 0; step < 40; step++) {
			car.update(slow, null);
		}
		assertTrue("moves off the slower car's line", car.depth > 100 || car.depth < -100);
	}

	@Test
	public void raceCarAcceleratesWithUpAndSteersWithLeftRight() {
		RaceCar car = new RaceCar(0, 0);
		car.reset();
		// The car goes through state 1 before state 2.
		car.setState(1);
		car.setState(2);
		car.onKey(386);
		for (int step = 0; step < 200; step++) {
			car.update();
		}
		assertTrue("accelerates", car.speed > car.maxSpeed / 2);
		assertTrue("shifts up", car.gear > 1);
		int depth = car.depth;
		car.onKey(385);
		for (int step = 0; step < 30; step++) {
			car.update();
		}
		// 641 is 385 plus 256, the same code with bit 256 set; 640 pairs with 384 the same way.
		car.onKey(641);
		assertTrue("right moves right", car.depth > depth);
		depth = car.depth;
		car.onKey(384);
		for (int step = 0; step < 60; step++) {
			car.update();
		}
		car.onKey(640);
		assertTrue("left moves left", car.depth < depth);
		int speed = car.speed;
		// 387 is sent with no 256 counterpart, and speed must drop within 30 steps.
		car.onKey(387);
		for (int step = 0; step < 30; step++) {
			car.update();
		}
		assertTrue("down brakes", car.speed < speed);
	}
}
