import static org.junit.Assert.*;

import org.junit.Test;

/** J2: single race from the track menu, driven with the keys, to results and the after-race menu; best time kept. */
public class SingleRaceJobTest extends GameJob {
	@Test
	public void raceToAfterRaceMenu() throws Exception {
		boot("Cheats-Enabled", "TRUE");
		startSingleRace();
		Host.press("UP");
		Host.frames(40);
		Host.release("UP");
		Host.shot("j2-race");
		cheatFinish();
		for (int i = 0; i < 20 && screen() != 24; i++) {
			Host.frames(10);
			Host.key("SELECT");
		}
		waitScreen(24);
		int level = ((Integer) field("currentLevel").get(null)).intValue();
		int best = ((int[][]) get("bestTimes"))[level][0];
		assertTrue(best > 0);
		assertEquals(Palette.raceTime, best);
		choose("afterRaceMenu", 1);
		waitScreen(6);
	}
}
