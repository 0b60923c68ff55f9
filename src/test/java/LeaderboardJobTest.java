import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Online high scores through the game with keys, against the stand-in server (stubs/HiscoreServer)
 * on a free local port: register, enter a name in the profile, the "no friends" notice, a real
 * race (ended with the Cheats-Enabled finish keys 1 1 9 7), submit its time, see it ranked among
 * times two other players sent, filter by car, the friends list, and the network error screen once
 * the server is down.
 */
public class LeaderboardJobTest extends GameJob {
	static String url;

	/** One request in the game's wire format (RequestThread); returns the reply body. */
	static String post(String message) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write((message + "\n").getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return reply;
	}

	/** Another player registers and sends a time on stage 1, as the game would; returns the player's code. */
	static String otherPlayer(String name, String car, int time) throws Exception {
		String[] login = post("0\tSracer\tSen").split("[\t\n]");
		String id = login[2].substring(1);
		assertEquals("0\n", post("1\tSracer\tSTrack1/" + car + "\tI" + id + "\tS" + name + "\tI" + time + "\tS" + id + time + name + "\tSparam\tI3"));
		return login[3].substring(1);
	}

	static String login() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("authdata", false);
		try {
			return new String(rs.getRecord(1));
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Main menu item 3: the register notice, confirmed, the wait, then the hub. */
	static void toHub() throws Exception {
		choose("homeMenu", 3);
		waitScreen(30);
		Host.key("SOFT1");
		waitScreen(10);
	}

	/** The list on screen 33: "rank name time" per row. */
	static String listed() throws Exception {
		StringBuffer sb = new StringBuffer();
		ScoreEntry[] e = (ScoreEntry[]) get("listedScores");
		for (int i = 0; i < e.length; i++)
			sb.append(e[i].rank).append(' ').append(e[i].name).append(' ').append(e[i].score).append(';');
		return sb.toString();
	}

	/** Hub item 1, the filter: car choice (0 all, 1 the first car, Bella), stage 1, type (0 scores, 1 friends). */
	static void filter(int car, int type) throws Exception {
		choose("leaderboardMenu", 1);
		waitScreen(34);
		int[] want = { car, 0, type };
		for (int c = 0; c < 3; c++) {
			for (int i = 0; i < 12 && menu("filterMenu").getChoice(c) != want[c]; i++)
				Host.key("RIGHT");
			assertEquals(want[c], menu("filterMenu").getChoice(c));
			Host.key("DOWN");
		}
		Host.key("SOFT1");
	}

	@Test
	public void onlineHighScores() throws Exception {
		HiscoreServer server = HiscoreServer.start(0);
		try {
			url = "http://127.0.0.1:" + server.getPort() + "/hiscore";
			boot("Cheats-Enabled", "true", "NAMCO-HISCORE-HTML", url, "High-Scores-Table", "racer",
					"NAMCO-HISCORE-VIEW", "scores,friends");

			// main menu item 3: the register notice, confirm, wait, then the hub; the login is stored
			toHub();
			assertTrue(login(), login().matches("1:[A-Z0-9]{8}: *"));

			// profile (hub item 3): type ADAM on the keypad (2 3 2 6), confirm: registered screen
			choose("leaderboardMenu", 3);
			waitScreen(36);
			for (String k : new String[] { "2", "3", "2", "6" })
				Host.key(k);
			Host.key("SOFT1");
			waitScreen(37);
			assertTrue(login(), login().matches("1:[A-Z0-9]{8}:ADAM *"));
			String code = login().substring(2, 10);
			Host.key("SOFT1");
			waitScreen(10);

			// no friends and no times yet: the friends list shows the "no friends" notice
			filter(0, 1);
			waitScreen(39);
			Host.key("SOFT1");
			waitScreen(10);

			// a race on stage 1 with the first car, finished at once: a new best time to submit
			Host.key("SOFT2");
			waitScreen(5);
			startSingleRace();
			cheatFinish();
			toAfterRaceMenu();
			int time = Palette.raceTime;
			assertTrue(time > 0);
			// submit: the name entry keeps ADAM, then the submitted screen
			choose("afterRaceMenu", 0);
			waitScreen(35);
			Host.key("SOFT1");
			waitScreen(38);
			Host.key("SOFT1");
			waitScreen(24);

			// BOB beats it on another car, EVE is slower on the same car; BOB becomes ADAM's friend
			String bob = otherPlayer("BOB", "Alex2", time - 1000);
			otherPlayer("EVE", "Bella9", time + 1000);
			assertEquals("0", new Scanner(new URL(url + "?player=" + code + "&friend=" + bob).openStream(), "UTF-8").nextLine());

			// quit to the main menu, the hub, item 0: the ranked list for stage 1
			choose("afterRaceMenu", 3);
			waitScreen(5);
			toHub();
			choose("leaderboardMenu", 0);
			waitScreen(33);
			assertEquals("1 BOB " + (time - 1000) + ";2 ADAM " + time + ";3 EVE " + (time + 1000) + ";", listed());
			Host.key("SOFT2");
			waitScreen(10);

			// the filter, scores on ADAM's car (Bella): BOB's car is left out
			filter(1, 0);
			waitScreen(33);
			assertEquals("1 ADAM " + time + ";2 EVE " + (time + 1000) + ";", listed());
			Host.key("SOFT2");
			waitScreen(34);
			Host.key("SOFT2");
			waitScreen(10);

			// friends of ADAM on stage 1, any car: ADAM and BOB, not EVE
			filter(0, 1);
			waitScreen(33);
			assertEquals("1 BOB " + (time - 1000) + ";2 ADAM " + time + ";", listed());
			Host.key("SOFT2");
			waitScreen(34);
			Host.key("SOFT2");
			waitScreen(10);

			// server down: the network error screen, confirm returns to the hub
			server.stop();
			server = null;
			choose("leaderboardMenu", 0);
			waitScreen(32);
			Host.key("SOFT1");
			waitScreen(10);
		} finally {
			if (server != null)
				server.stop();
		}
	}
}
