import static org.junit.Assert.*;

import org.junit.Test;

/** J13: hiding the MIDlet during a race pauses it; showing it again opens the pause menu. */
public class HideJobTest extends GameJob {
	@Test
	public void hidePausesRace() throws Exception {
		boot();
		startSingleRace();
		Host.frames(250);
		assertEquals(2, Palette.playerCar.getState());
		((AppState) Host.current()).hideNotify();
		Host.pause();
		Host.resume();
		((AppState) Host.current()).showNotify();
		waitScreen(4);
	}
}
