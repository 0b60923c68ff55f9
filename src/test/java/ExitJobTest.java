import static org.junit.Assert.*;

import org.junit.Test;

/** Exit confirm ends the MIDlet. */
public class ExitJobTest extends GameJob {
	@Test
	public void exitEndsMidlet() throws Exception {
		boot();
		Host.key("SOFT2");
		waitScreen(9);
		assertEquals(1, menu("exitMenu").getSelectedId());
		Host.key("SOFT2");
		waitScreen(5);
		Host.key("SOFT2");
		waitScreen(9);
		choose("exitMenu", 0);
		waitQuit();
		// the emulator's launcher list replaces the ended MIDlet
		assertFalse(Host.current() instanceof AppState);
	}
}
