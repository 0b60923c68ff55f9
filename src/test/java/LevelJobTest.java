/*
 * Boots with cheats on and opens level mode from main menu item 1 (screen 22, then 11). It starts
 * the first track, ends the race with the cheat finish and steps through the post-race screens to
 * the after-race menu (24).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level mode: level select, a group's race won, unlock screen and achievement popups, next level. */
public class LevelJobTest extends GameJob {
	@Test
	public void levelRace() throws Exception {
		boot("Cheats-Enabled", "TRUE");
		choose("homeMenu", 1);
		waitScreen(22);
		Host.key("SELECT");
		waitScreen(11);
		choose("trackMenu", 0);
		startRace();
		cheatFinish();
		boolean popup = false, unlock = false;
		// Each round runs 10 frames and presses SELECT, for at most 40 rounds, so screens 19 and
		// 23 are seen before screen 24 arrives.
		for (int i = 0; i < 40 && screen() != 24; i++) {
			Host.frames(10);
			popup |= screen() == 19;
			unlock |= screen() == 23;
			Host.key("SELECT");
		}
		waitScreen(24);
		assertEquals(1, Palette.playerPlace);
		assertTrue(popup);
		assertTrue(unlock);
		assertEquals(1, field("unlockedLevels").getInt(null));
		choose("afterRaceMenu", 4);
		waitScreen(22);
		assertEquals(1, field("browsedLevelGroup").getInt(null));
	}
}
