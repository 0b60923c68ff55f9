import static org.junit.Assert.*;

import org.junit.Test;

/** J7: options: sound, vibration, language change (strings reload), reset progress with confirm. */
public class OptionsJobTest extends GameJob {
	static Object audio(String name) throws Exception {
		java.lang.reflect.Field f = AudioManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void options() throws Exception {
		boot();
		choose("homeMenu", 4);
		waitScreen(20);
		int sound = AudioManager.getSoundLabel();
		choose("optionsMenu", 1);
		Host.frames(5);
		assertTrue(sound != AudioManager.getSoundLabel());
		boolean vibration = ((Boolean) audio("vibrationEnabled")).booleanValue();
		choose("optionsMenu", 2);
		Host.frames(5);
		assertEquals(!vibration, ((Boolean) audio("vibrationEnabled")).booleanValue());

		String english = ResourceStore.getString(381);
		choose("optionsMenu", 0);
		waitScreen(40);
		choose("languageMenu", 1);
		for (int i = 0; i < 40 && screen() != 20; i++)
			Host.frames(5);
		waitScreen(20);
		assertFalse(english.equals(ResourceStore.getString(381)));

		((int[][]) get("bestTimes"))[0][0] = 12345;
		choose("optionsMenu", 3);
		waitScreen(21);
		Host.key("SOFT1");
		waitScreen(20);
		assertEquals(-1, ((int[][]) get("bestTimes"))[0][0]);
	}
}
