/*
 * Opens help from the main menu and shows topics 0 and 6. SOFT2 backs out to the topic list, then
 * to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help topics and their pages. */
public class HelpJobTest extends GameJob {
	@Test
	public void helpTopics() throws Exception {
		boot();
		choose("homeMenu", 5);
		waitScreen(7);
		choose("helpMenu", 0);
		waitScreen(8);
		Host.key("SOFT2");
		waitScreen(7);
		choose("helpMenu", 6);
		waitScreen(8);
		Host.key("SOFT2");
		waitScreen(7);
		Host.key("SOFT2");
		waitScreen(5);
	}
}
