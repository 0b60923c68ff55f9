/*
 * Starts a single race, then opens pause with SOFT1 (screen 4) before each item. Resume goes back
 * to the race (2), restart and quit each pass a confirm menu, and options returns with SOFT2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pause in a race: resume, restart with confirm, options, quit with confirm. */
public class PauseJobTest extends GameJob {
	@Test
	public void pauseMenu() throws Exception {
		boot();
		startSingleRace();
		Host.key("SOFT1");
		waitScreen(4);
		choose("pauseMenu", 0);
		waitScreen(2);
		Host.key("SOFT1");
		waitScreen(4);
		choose("pauseMenu", 1);
		waitScreen(26);
		choose("restartMenu", 0);
		waitScreen(2);
		Host.key("SOFT1");
		waitScreen(4);
		choose("pauseMenu", 2);
		waitScreen(20);
		Host.key("SOFT2");
		waitScreen(4);
		choose("pauseMenu", 3);
		waitScreen(13);
		choose("quitMenu", 0);
		waitScreen(5);
	}
}
