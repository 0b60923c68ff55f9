import static org.junit.Assert.*;

import org.junit.Test;

/** Trial mode (NAMCO-TRIAL-HTML set): locked items, trial page, opening the URL. */
public class TrialJobTest extends GameJob {
	@Test
	public void trialMode() throws Exception {
		boot("NAMCO-TRIAL-HTML", "http://127.0.0.1/trial");
		assertEquals(Boolean.TRUE, get("isBannerShown"));
		// single race stays, level mode and extras are locked: the selection skips them
		for (int i = 0; i < 10; i++) {
			Host.key("DOWN");
			int id = menu("homeMenu").getSelectedId();
			assertTrue(id != 1 && id != 2);
		}
		choose("homeMenu", 7);
		waitScreen(50);
		Host.key("SOFT2");
		waitScreen(5);
		choose("homeMenu", 7);
		waitScreen(50);
		Host.key("SOFT1");
		waitQuit();
		assertTrue(Host.requests.contains("http://127.0.0.1/trial"));
		assertFalse(Host.current() instanceof AppState);
	}
}
