import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Extras: records show the kept best time; after one race no distance medal shows earned. */
public class ExtrasJobTest extends GameJob {
	@Test
	public void recordsAndAchievements() throws Exception {
		boot("Cheats-Enabled", "TRUE");
		startSingleRace();
		cheatFinish();
		toAfterRaceMenu();
		choose("afterRaceMenu", 3);
		waitScreen(5);
		((int[][]) get("bestTimes"))[0] = new int[] { 65432, 1 };
		choose("homeMenu", 2);
		waitScreen(16);
		choose("extrasMenu", 0);
		waitScreen(17);
		Field entries = ListMenuScreen.class.getDeclaredField("entries");
		entries.setAccessible(true);
		boolean shown = false;
		for (Object e : (Vector) entries.get(menu("recordsMenu")))
			shown |= Palette.formatTime(65432).toString().equals(((Object[]) e)[0]);
		assertTrue(shown);
		Host.key("SOFT2");
		waitScreen(16);
		choose("extrasMenu", 1);
		waitScreen(18);
		// one image a row; rows 6..8 are the distance medals, 329 the not-earned icon
		assertTrue(((int[]) get("achievementCounters"))[2] > 0);
		List<Object> icons = new ArrayList<Object>();
		for (Object e : (Vector) entries.get(get("achievementDialog")))
			if (((Object[]) e)[0] instanceof Image)
				icons.add(((Object[]) e)[0]);
		for (int row = 6; row <= 8; row++)
			assertSame(ResourceStore.getImage(329), icons.get(row));
	}
}
