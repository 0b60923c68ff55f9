import static org.junit.Assert.*;

import org.junit.Test;

/** J3: level mode: level select, a race of the group, then the achievement popups (and unlock screen after a win). */
public class LevelJobTest extends GameJob {
	@Test
	public void levelRace() throws Exception {
		boot("Cheats-Enabled", "TRUE");
		choose("homeMenu", 1);
		waitScreen(22);
		for (int i = 0; i < 30 && screen() != 2; i++) {
			Host.frames(10);
			Host.key("SELECT");
		}
		waitScreen(2);
		cheatFinish();
		boolean popup = false, unlock = false;
		for (int i = 0; i < 40 && screen() != 24; i++) {
			Host.frames(10);
			popup |= screen() == 19;
			unlock |= screen() == 23;
			Host.key("SELECT");
		}
		waitScreen(24);
		assertTrue(popup);
		if (Palette.playerPlace == 1)
			assertTrue(unlock);
	}
}
