import static org.junit.Assert.*;

import org.junit.Test;

/** Splash, loading bar, first-run language and sound prompts, main menu. */
public class StartJobTest extends GameJob {
	@Test
	public void firstStartReachesMainMenu() throws Exception {
		Host.start("App", "NAMCO-LANG-PACK", "EN,DE");
		waitScreen(42);
		waitScreen(40);
		assertEquals(0, menu("languageMenu").getSelectedId());
		Host.key("SELECT");
		waitScreen(41);
		Host.key("SOFT1");
		// the second splash waits for a key
		waitScreen(42);
		for (int i = 0; i < 30 && screen() == 42; i++) {
			Host.frames(10);
			Host.key("SELECT");
		}
		waitScreen(5);
		assertEquals(0, menu("homeMenu").getSelectedId());
	}
}
