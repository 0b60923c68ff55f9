import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J6 through the game: the online high-score screens of AppState against the stand-in server
 * (stubs/HiscoreServer) on a free local port. Register, name entry in the profile, submit a time
 * from the after-race menu, the ranked score list, the filter with scores and friends (and the
 * "no friends" notice), and the network error screen once the server is down. The race itself
 * is J2's job: the after-race menu is opened with a set race time instead.
 */
public class LeaderboardJobTest {
	static Field field(String name) throws Exception {
		Field f = AppState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(AppState.class.cast(Host.current()));
	}

	static void set(String name, int value) throws Exception {
		field(name).setInt(AppState.class.cast(Host.current()), value);
	}

	static int screen() throws Exception {
		return field("screenState").getInt(null);
	}

	static void waitScreen(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (screen() != state && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Host.frames(3);
		assertEquals(state, screen());
	}

	/** Moves the menu kept in field menuName to item id with UP and DOWN, then confirms with FIRE. */
	static void choose(String menuName, int id) throws Exception {
		for (int i = 0; i < 12 && ((ListMenuScreen) get(menuName)).getSelectedId() != id; i++)
			Host.key("UP");
		for (int i = 0; i < 12 && ((ListMenuScreen) get(menuName)).getSelectedId() != id; i++)
			Host.key("DOWN");
		assertEquals(id, ((ListMenuScreen) get(menuName)).getSelectedId());
		Host.key("SELECT");
	}

	static ScoreEntry[] listed() throws Exception {
		return (ScoreEntry[]) get("trackInfo2");
	}

	@Test
	public void onlineHighScores() throws Exception {
		HiscoreServer server = HiscoreServer.start(0);
		try {
			Host.start("App", "NAMCO-HISCORE-HTML", "http://127.0.0.1:" + server.getPort() + "/hiscore",
					"High-Scores-Table", "racer", "NAMCO-HISCORE-VIEW", "scores,friends");
			// first start: splash, language and sound prompts, main menu
			for (int i = 0; i < 40 && screen() != 5; i++) {
				Host.frames(10);
				if (screen() == 40 || screen() == 41 || screen() == 42)
					Host.key("SOFT1");
			}
			waitScreen(5);

			// main menu item 3: the register notice, confirm, wait, then the hub
			choose("homeMenu", 3);
			waitScreen(30);
			Host.key("SOFT1");
			waitScreen(10);
			RecordStore rs = RecordStore.openRecordStore("authdata", false);
			String login = new String(rs.getRecord(1));
			rs.closeRecordStore();
			assertTrue(login, login.matches("1:[A-Z0-9]{8}: *"));

			// profile (hub item 3): type ADAM on the keypad (2 3 2 6), confirm: registered screen
			choose("leaderboardMenu", 3);
			waitScreen(36);
			for (String k : new String[] { "2", "3", "2", "6" })
				Host.key(k);
			Host.key("SOFT1");
			waitScreen(37);
			assertEquals("ADAM", ((AuthRecord) field("leaderboard").get(null)).getPlayerName().trim());
			Host.key("SOFT1");
			waitScreen(10);

			// after a new best race on stage 1 in 1'23"45: submit, name entry keeps ADAM, submitted screen
			Palette.raceTime = 83456;
			field("currentLevel").setInt(null, 0);
			field("modeIndex").setInt(null, 1);
			// submit is offered only for a new best time; the hub's item 0 needs a best time on stage 1
			field("newRecord").setBoolean(null, true);
			((int[][]) field("bestTimes").get(null))[0][0] = 83456;
			Method build = AppState.class.getDeclaredMethod("buildAfterRaceMenu");
			build.setAccessible(true);
			build.invoke(Host.current());
			Method setScreen = AppState.class.getDeclaredMethod("setScreen", int.class);
			setScreen.setAccessible(true);
			setScreen.invoke(null, 24);
			waitScreen(24);
			choose("afterRaceMenu", 0);
			waitScreen(35);
			Host.key("SOFT1");
			waitScreen(38);

			Host.key("SOFT1");
			waitScreen(24);

			// the hub again (main menu item 3), item 0: the ranked list for stage 1
			Method mainMenu = AppState.class.getDeclaredMethod("buildMainMenu");
			mainMenu.setAccessible(true);
			mainMenu.invoke(Host.current());
			setScreen.invoke(null, 5);
			waitScreen(5);
			choose("homeMenu", 3);
			waitScreen(30);
			Host.key("SOFT1");
			waitScreen(10);
			choose("leaderboardMenu", 0);
			waitScreen(33);
			assertEquals(1, listed().length);
			assertEquals(1, listed()[0].rank);
			assertEquals("ADAM", listed()[0].name);
			assertEquals(83456, listed()[0].score);
			Host.shot("j6-scores");
			Host.key("SOFT2");
			waitScreen(10);

			// filter (hub item 1): all cars, stage 1, scores
			set("sortSelection", 0);
			choose("leaderboardMenu", 1);
			waitScreen(34);
			Host.key("SOFT1");
			waitScreen(33);
			assertEquals("ADAM", listed()[0].name);
			Host.key("SOFT2");
			waitScreen(34);
			Host.key("SOFT2");
			waitScreen(10);

			// friends of ADAM on stage 1 list ADAM; on stage 2 nobody: the no-friends notice
			set("sortSelection", 1 << 16);
			choose("leaderboardMenu", 1);
			waitScreen(34);
			Host.key("SOFT1");
			waitScreen(33);
			assertEquals(1, listed().length);
			Host.key("SOFT2");
			waitScreen(34);
			Host.key("SOFT2");
			waitScreen(10);
			set("sortSelection", 1 << 16 | 1 << 8);
			choose("leaderboardMenu", 1);
			waitScreen(34);
			Host.key("SOFT1");
			waitScreen(39);
			Host.key("SOFT1");
			waitScreen(10);

			// server down: the network error screen, confirm returns to the hub
			server.stop();
			server = null;
			choose("leaderboardMenu", 0);
			waitScreen(32);
			Host.shot("j6-network-error");
			Host.key("SOFT1");
			waitScreen(10);
		} finally {
			if (server != null)
				server.stop();
		}
	}
}
