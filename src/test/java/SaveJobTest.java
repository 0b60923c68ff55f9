import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Progress and settings saved to RMS come back on the next start. The second start runs in the
 * same emulator (same in-memory RMS); the statics it reads are first set to their fresh-load values.
 */
public class SaveJobTest extends GameJob {
	@Test
	public void progressSavedAndRestored() throws Exception {
		boot();
		((int[][]) get("bestTimes"))[2][0] = 65432;
		choose("homeMenu", 4);
		waitScreen(20);
		// toggling an option saves
		choose("optionsMenu", 2);
		Host.frames(5);
		App.quit();
		field("screenState").setInt(null, 0);
		field("selectedLanguage").setInt(null, -1);
		field("bestTimes").set(null, new int[AppState.stageData.length][2]);
		Host.start("App", "NAMCO-LANG-PACK", "EN,DE");
		for (int i = 0; i < 60 && screen() != 5; i++) {
			Host.frames(5);
			assertTrue(screen() != 40);
			if (screen() == 41 || screen() == 42)
				Host.key("SOFT1");
		}
		waitScreen(5);
		assertEquals(65432, ((int[][]) get("bestTimes"))[2][0]);
		assertEquals(0, field("selectedLanguage").getInt(null));
	}
}
