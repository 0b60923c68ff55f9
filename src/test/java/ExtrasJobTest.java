import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** J5: extras: records show the kept best time; achievements open. */
public class ExtrasJobTest extends GameJob {
	@Test
	public void recordsAndAchievements() throws Exception {
		boot();
		((int[][]) get("bestTimes"))[0] = new int[] { 65432, 1 };
		choose("homeMenu", 2);
		waitScreen(16);
		choose("extrasMenu", 0);
		waitScreen(17);
		Field entries = ListMenuScreen.class.getDeclaredField("entries");
		entries.setAccessible(true);
		boolean shown = false;
		for (Object e : (java.util.Vector) entries.get(menu("recordsMenu")))
			shown |= Palette.formatTime(65432).toString().equals(((Object[]) e)[0]);
		assertTrue(shown);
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
