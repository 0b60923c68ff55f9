import static org.junit.Assert.*;

import java.lang.reflect.Field;

/**
 * Shared steps for the job tests that drive the game through App and AppState with key events:
 * boot, wait for a screen, pick a menu item, and read AppState's private state.
 */
public abstract class GameJob {
	static Field field(String name) throws Exception {
		Field f = AppState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(Host.current());
	}

	static int screen() throws Exception {
		return field("screenState").getInt(null);
	}

	static ListMenuScreen menu(String name) throws Exception {
		return (ListMenuScreen) get(name);
	}

	/** Waits until screenState is state (up to 20 s), then a few frames more. */
	static void waitScreen(int state) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (screen() != state && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Host.frames(3);
		assertEquals(state, screen());
	}

	/** Moves the menu kept in field menuName to item id with UP and DOWN, then confirms with FIRE. */
	static void choose(String menuName, int id) throws Exception {
		for (int i = 0; i < 12 && menu(menuName).getSelectedId() != id; i++)
			Host.key("DOWN");
		for (int i = 0; i < 12 && menu(menuName).getSelectedId() != id; i++)
			Host.key("UP");
		assertEquals(id, menu(menuName).getSelectedId());
		Host.key("SELECT");
	}

	/** Starts the game with the JAD properties given and answers the first-run prompts up to the main menu. */
	static void boot(String... props) throws Exception {
		String[] all = new String[props.length + 2];
		all[0] = "NAMCO-LANG-PACK";
		all[1] = "EN,DE";
		System.arraycopy(props, 0, all, 2, props.length);
		Host.start("App", all);
		toMainMenu();
	}

	/** Answers splash, language and sound prompts with the left soft key until the main menu shows. */
	static void toMainMenu() throws Exception {
		for (int i = 0; i < 60 && screen() != 5; i++) {
			Host.frames(5);
			int s = screen();
			if (s == 40 || s == 41 || s == 42 || s == 27)
				Host.key("SOFT1");
		}
		waitScreen(5);
	}

	/** From the main menu: single race on the first car, through the tips screen into the race. */
	static void startSingleRace() throws Exception {
		choose("homeMenu", 0);
		waitScreen(11);
		Host.key("SELECT");
		startRace();
	}

	/** From the tips screen (state 6) into the race, confirming the tips once they are loaded. */
	static void startRace() throws Exception {
		waitScreen(6);
		long end = System.currentTimeMillis() + 20000;
		while (screen() == 6 && System.currentTimeMillis() < end) {
			Host.frames(10);
			Host.key("SELECT");
		}
		waitScreen(2);
	}

	/** Finishes the running race at once with the Cheats-Enabled sequence 1 1 9 7. */
	static void cheatFinish() throws Exception {
		for (String k : new String[] { "1", "1", "9", "7" })
			Host.key(k);
		waitScreen(25);
	}

	/** From the results, confirms each screen until the after-race menu (state 24) shows. */
	static void toAfterRaceMenu() throws Exception {
		for (int i = 0; i < 20 && screen() != 24; i++) {
			Host.frames(10);
			Host.key("SELECT");
		}
		waitScreen(24);
	}

	/** Waits (up to 20 s) until the ended MIDlet's canvas is no longer the current screen. */
	static void waitQuit() throws Exception {
		for (int i = 0; i < 500 && Host.current() instanceof AppState; i++)
			Host.frames(1);
	}
}
