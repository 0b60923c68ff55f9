import static org.junit.Assert.*;

import org.junit.Test;

/** J5: extras: records (best times) and achievements. */
public class ExtrasJobTest extends GameJob {
	@Test
	public void recordsAndAchievements() throws Exception {
		boot();
		choose("homeMenu", 2);
		waitScreen(16);
		choose("extrasMenu", 0);
		waitScreen(17);
		Host.shot("j5-records");
		Host.key("SOFT2");
		waitScreen(16);
		choose("extrasMenu", 1);
		waitScreen(18);
		Host.shot("j5-achievements");
		Host.key("SOFT2");
		waitScreen(16);
	}
}
