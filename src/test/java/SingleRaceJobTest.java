/*
 * Goes from main menu item 0 to screen 11, picks the second character on screen 12, and moves the
 * stage on screen 15. Backing out with SOFT2 there resets the stage to 0. The race is driven
 * briefly with UP, then finished with the cheat, and its time must become the stage's best time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Single race: car and stage select, race driven with the keys, results, after-race menu; best time kept. */
public class SingleRaceJobTest extends GameJob {
	@Test
	public void raceToAfterRaceMenu() throws Exception {
		boot("Cheats-Enabled", "TRUE");
		choose("homeMenu", 0);
		waitScreen(11);
		choose("trackMenu", 1);
		waitScreen(12);
		Host.key("RIGHT");
		Host.key("SELECT");
		waitScreen(11);
		assertEquals(1, field("savedCharacter").getInt(null));
		choose("trackMenu", 2);
		waitScreen(15);
		Host.key("RIGHT");
		assertEquals(1, field("currentStage").getInt(null));
		Host.key("SOFT2");
		waitScreen(11);
		assertEquals(0, field("currentStage").getInt(null));
		choose("trackMenu", 0);
		startRace();
		assertEquals(1, field("currentCharacter").getInt(null));
		Host.press("UP");
		Host.frames(40);
		Host.release("UP");
		cheatFinish();
		toAfterRaceMenu();
		int best = ((int[][]) get("bestTimes"))[0][0];
		assertTrue(best > 0);
		assertEquals(Palette.raceTime, best);
		choose("afterRaceMenu", 1);
		waitScreen(6);
	}
}
