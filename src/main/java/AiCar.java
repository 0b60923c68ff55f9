/*
 * A computer-driven car. Its type is a row of Racer.aiCarTable: the stats give its top speed,
 * gears and power, and the speed offset (grid lane plus race mode) is added to the top speed. It
 * holds a line across the road against the curves and moves beside a slower car close ahead,
 * the player included. It is drawn scaled to its distance from the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AiCar extends Racer {

	/**
	 * Sizes in 10-bit fixed point; 1024 is the size the player car has at its distance of 256.
	 */
	private static final int[] levels = { 1024, 768, 512, 384, 256, 192, 128, 96, 64 };
	/**
	 * Three views (0 turning right from body + 1, 1 straight from body, 2 the mirror of 0), each
	 * at every level.
	 */
	private Image[][] images;
	private int state;
	private int gear;
	private int line;
	private int segmentIndex;
	private int segmentEnd;
	private int flashTimer;
	private boolean flashRight;

	public AiCar(int type, int speedOffset, int colorIndex) {
		init(Racer.loadStats(Racer.aiCarTable[type][0]));
		maxSpeed += speedOffset;
		int bodyId = Racer.aiCarTable[type][1];
		images = new Image[3][levels.length];
		try {
			ResourceStore.load(bodyId, 1);
			ResourceStore.flush();
			images[0][0] = Racer.loadImage(bodyId + 1, colorIndex);
			images[1][0] = Racer.loadImage(bodyId, colorIndex);
			images[2][0] = Racer.mirror(images[0][0]);
			for (int view = 0; view < 3; view++) {
				for (int level = 1; level < levels.length; level++) {
					images[view][level] = Racer.scale(images[view][0], levels[level]);
				}
			}
		} catch (Exception e) {
		}
		// loadImage tints the stored bytes in place, so they are dropped for the next car.
		ResourceStore.store(bodyId, 3);
		ResourceStore.flush();
	}

	public final void setState(int newState) {
		state = newState;
	}

	/**
	 * Puts the car on the grid, standing in first gear, with its line at its grid depth.
	 */
	public final void reset(int trackPos, int depth) {
		this.trackPos = trackPos;
		this.depth = line = depth;
		speed = 0;
		steerVelocity = 0;
		roadXBounce = 0;
		flashTimer = 0;
		gear = 1;
		segmentIndex = 0;
		segmentEnd = TrackSegment.getRoute(0).duration;
		// Twice, so the previous box is not the last race's.
		updateBounds();
		updateBounds();
	}

	/**
	 * One 31 ms step. On the grid (state 1) the car only keeps its box. Racing, it accelerates
	 * through its gears towards its top speed.
	 */
	public final void update(Racer ahead, RaceCar player) {
		if (state > 1) {
			TrackSegment seg = TrackSegment.getRoute(segmentIndex);
			while (trackPos > segmentEnd) {
				seg = TrackSegment.getRoute(segmentIndex = (segmentIndex + 1) % TrackSegment.getCount());
				segmentEnd += seg.duration;
			}
			int top = follow(player, follow(ahead, maxSpeed));
			// Drag equals the top gear's power at top; above top the car coasts.
			int drag = (speed >> 10) * (speed >> 10) * gearPower[gearPower.length - 1] / ((top >> 10) * (top >> 10) + 1);
			speed += 31 * ((speed < top ? gearPower[gear - 1] : 0) - drag) >> 5;
			if (speed < 0) {
				speed = 0;
			}
			// Shifts at the same rpm marks as RaceCar: up above 896, down below 597.
			int rpm = (speed << 10) / gearSpeeds[gear - 1];
			if (rpm > 896 && gear < gearSpeeds.length) {
				gear++;
			}
			if (gear > 1 && rpm < 597) {
				gear--;
			}
			int advance = 31 * speed >> 15;
			trackPos += advance;
			// The curve pushes the car outwards as it does RaceCar; steerVelocity follows the
			// curve to hold against it, and the car closes on its line in proportion to its
			// advance.
			steerVelocity += seg.curvature - steerVelocity >> 3;
			depth += (steerVelocity - seg.curvature) * (8192 - ImageEncoder.cos(advance << 11 >> 13)) >> 10;
			depth += roadXBounce + (line - depth) * advance / 2048;
			if (roadXBounce > 0) {
				roadXBounce -= 8;
				if (roadXBounce < 0) roadXBounce = 0;
			} else if (roadXBounce < 0) {
				roadXBounce += 8;
				if (roadXBounce > 0) roadXBounce = 0;
			}
			// The road edge stops it and costs a third of its speed.
			if (depth > 768 || depth < -768) {
				depth = depth > 0 ? 768 : -768;
				speed -= speed / 3;
			}
		}
		updateBounds();
	}

	/**
	 * A slower car less than 1024 ahead in this car's lane moves the line beside it, and caps the
	 * speed at its speed while it is less than 512 ahead.
	 */
	private int follow(Racer car, int top) {
		int gap;
		if (car != null && car != this && (gap = TrackSegment.wrapDelta(trackPos, car.trackPos)) > 0 && gap < 1024
				&& car.depth - depth < 448 && depth - car.depth < 448 && car.speed < speed) {
			line = car.depth > 0 ? car.depth - 640 : car.depth + 640;
			if (gap < 512 && top > car.speed) {
				top = car.speed;
			}
		}
		return top;
	}

	/**
	 * A side hit on this car's right side moves its line left, and the reverse; a 4-step flash
	 * shows on that side.
	 */
	public final void slide(boolean rightSide, boolean behind) {
		flashTimer = 4;
		flashRight = rightSide;
		line += rightSide ? -256 : 256;
		if (line > 640) line = 640;
		if (line < -640) line = -640;
	}

	/**
	 * A glancing contact only flashes, for 2 steps.
	 */
	public final void spin(boolean rightSide, boolean behind) {
		flashTimer = 2;
		flashRight = rightSide;
	}

	/**
	 * Walks the routes from the camera to the car as Palette.render does, for the road's bend and
	 * height there, and draws the body's bottom centre on that point. Cars nearer than
	 * nearDistance or past the farthest drawn road row are not drawn.
	 */
	public final void draw(Graphics g, int cameraOffset, int negDepth) {
		int distance = TrackSegment.wrapDelta(cameraOffset, trackPos);
		if (distance <= Palette.nearDistance || distance >= Palette.lastDistance) {
			return;
		}
		int index = 0, start = 0, near = Palette.nearDistance;
		TrackSegment route = TrackSegment.getRoute(0);
		while (near + cameraOffset > start + route.duration) {
			start += route.duration;
			route = TrackSegment.getRoute(index = (index + 1) % TrackSegment.getCount());
		}
		int base = route.kind * (8192 - ImageEncoder.cos(4096 * (near + cameraOffset - start) / route.duration) >> 3) >> 11;
		int bend = 0, slope = 0, climb = 0, span;
		while (distance + cameraOffset > start + route.duration) {
			span = start + route.duration - near - cameraOffset;
			bend += (route.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
			slope += (ImageEncoder.sin(span << 11 >> 13) >> 3) * route.curvature << 1 >> 13;
			near = start + route.duration - cameraOffset;
			climb += route.kind;
			start += route.duration;
			route = TrackSegment.getRoute(index = (index + 1) % TrackSegment.getCount());
		}
		span = distance - near;
		bend += (route.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
		int x = 88 + (negDepth + depth + bend) * 58 / distance;
		int y = 132 + (Palette.horizon - ((route.kind * (8192 - ImageEncoder.cos(4096 * (distance + cameraOffset - start) / route.duration)) >> 14) - base + climb)) * 58 / distance;
		int scale = (Palette.nearDistance << 11) / distance;
		int level = 0;
		while (level < levels.length - 1 && levels[level] > scale) {
			level++;
		}
		Image body = images[line - depth > 64 ? 0 : line - depth < -64 ? 2 : 1][level];
		g.setClip(0, 0, 176, 220);
		if (body != null) {
			// Anchor 33 is BOTTOM | HCENTER.
			g.drawImage(body, x, y, 33);
			if (flashTimer > 0 && level == 0) {
				Racer.drawIcon(g, flashRight ? x + body.getWidth() / 2 : x - body.getWidth() / 2, y - body.getHeight() / 2, flashTimer, flashRight);
			}
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
	}
}
