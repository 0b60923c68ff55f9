import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthRecord (the game's high-score client): how it applies reply records, the login record it
 * keeps in the "authdata" record store, and whole requests sent by RequestThread over
 * MicroEmulator's HttpConnection to the stand-in server (stubs/HiscoreServer) on a free port.
 */
public class AuthRecordTest {
	public static class Probe extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	static HiscoreServer server;
	static AppState host;

	@BeforeClass
	public static void boot() throws Exception {
		server = HiscoreServer.start(0);
		Host.start(Probe.class.getName(),
				"NAMCO-HISCORE-HTML", "http://127.0.0.1:" + server.getPort() + "/hiscore",
				"High-Scores-Table", "racer");
		App.midlet = new App();
		host = new AppState();
		Vector languages = new Vector();
		languages.addElement("en");
		field("languageNames").set(host, languages);
		field("selectedLanguage").setInt(null, 0);
		// onLeaderboardResult keeps a result only while the wait screen (31) is up
		field("screenState").setInt(null, 31);
	}

	@AfterClass
	public static void stop() {
		if (server != null)
			server.stop();
	}

	static Field field(String name) throws Exception {
		Field f = AppState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A fresh client: the "authdata" store is deleted first. */
	static AuthRecord fresh() throws Exception {
		try {
			RecordStore.deleteRecordStore("authdata");
		} catch (Exception e) {
		}
		return new AuthRecord(host);
	}

	static String stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("authdata", true);
		try {
			return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
		} finally {
			rs.closeRecordStore();
		}
	}

	interface Send {
		void send(AuthRecord a);
	}

	/** Starts one request and waits for the single result RequestThread reports. */
	static int result(AuthRecord a, Send s) throws Exception {
		Field result = field("leaderboardResult");
		result.setInt(null, -1);
		s.send(a);
		long end = System.currentTimeMillis() + 10000;
		while (result.getInt(null) == -1 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertFalse("busy is cleared before the result", a.isBusy());
		return result.getInt(null);
	}

	static Request rec(int type, Object[] data) {
		return new Request((byte) type, data);
	}

	static Integer i(int v) {
		return new Integer(v);
	}

	@Test
	public void appliesLoginAndListReplies() throws Exception {
		AuthRecord a = fresh();
		assertTrue(AuthRecord.isAvailable());
		AuthRecord.setQueue(a, new Request[] {
				rec(1, new Object[] { new Object[] { i(5), i(2), i(1), "ANNA", i(80000), i(2), "JOE", i(81000) } }),
				rec(4, new Object[0]),
				rec(0, new Object[] { i(7), "CODE7" }) });
		assertTrue(AuthRecord.processQueue(a));
		assertEquals("CODE7", a.getPlayerCode());
		ScoreEntry[] e = a.getEntries();
		assertEquals(2, e.length);
		assertEquals(1, e[0].rank);
		assertEquals("ANNA", e[0].name);
		assertEquals(80000, e[0].score);
		assertEquals(2, e[1].rank);
		assertEquals("JOE", e[1].name);
		assertEquals(81000, e[1].score);

		// an empty list replaces the old one; the old array stays intact for whoever holds it
		AuthRecord.setQueue(a, new Request[] { rec(1, new Object[] { new Object[] { i(0), i(0) } }) });
		assertTrue(AuthRecord.processQueue(a));
		assertEquals(0, a.getEntries().length);
		assertEquals("JOE", e[1].name);

		AuthRecord.setQueue(a, new Request[0]);
		assertTrue(AuthRecord.processQueue(a));
		// payloads of the wrong type are refused
		AuthRecord.setQueue(a, new Request[] { rec(0, new Object[] { "7", "CODE7" }) });
		assertFalse(AuthRecord.processQueue(a));
		AuthRecord.setQueue(a, new Request[] { rec(1, new Object[] { i(3) }) });
		assertFalse(AuthRecord.processQueue(a));
	}

	@Test
	public void keepsLoginRecordInRms() throws Exception {
		AuthRecord a = fresh();
		assertEquals("          ", a.getPlayerName());
		assertEquals("", a.getPlayerCode());
		assertNull(stored());
		a.setPlayerName("ANNA      ");
		assertEquals("-1::ANNA      ", stored());
		AuthRecord.setQueue(a, new Request[] { rec(0, new Object[] { i(12), "PW12" }) });
		assertTrue(AuthRecord.processQueue(a));
		a.cancel();
		assertEquals("12:PW12:ANNA      ", stored());

		AuthRecord b = new AuthRecord(host);
		assertEquals("ANNA", b.getPlayerName());
		assertEquals("PW12", b.getPlayerCode());

		b.saveRecord(true);
		assertEquals("-1::          ", stored());
		AuthRecord c = new AuthRecord(host);
		assertEquals("", c.getPlayerCode());
		assertEquals("", c.getPlayerName());
	}

	@Test
	public void talksToTheStandInServer() throws Exception {
		final AuthRecord a = fresh();
		// register: no login stored, so a login goes out and its id and code are saved at once
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.register(); } }));
		String code = a.getPlayerCode();
		assertEquals(8, code.length());
		assertTrue(stored(), stored().endsWith(":" + code + ":          "));
		// logged in: register only checks the connection
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.register(); } }));
		assertEquals(code, a.getPlayerCode());

		a.setPlayerName("ANNA      ");
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { assertEquals(0, r.submitScore(83456, "Track1/CARA1", "param")); } }));
		// a slower time does not replace the best one
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.submitScore(90000, "Track1/CARA1", "param"); } }));
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.submitScore(70000, "Track1/CARB2", "param"); } }));

		// a second player on the same phone: reset, register again, submit
		a.saveRecord(true);
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.register(); } }));
		assertFalse(code.equals(a.getPlayerCode()));
		a.setPlayerName("JOE       ");
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.submitScore(75000, "Track1/CARA3", "param"); } }));

		// best per player, ranked by time
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.requestScores(1, "Track1/%", "%", 1, 50); } }));
		ScoreEntry[] e = a.getEntries();
		assertEquals(2, e.length);
		assertEquals("ANNA", e[0].name);
		assertEquals(70000, e[0].score);
		assertEquals(1, e[0].rank);
		assertEquals("JOE", e[1].name);
		assertEquals(75000, e[1].score);
		assertEquals(2, e[1].rank);
		// every row, filtered by car
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.requestScores(1, "Track1/CARA%", "%", 0, 50); } }));
		e = a.getEntries();
		assertEquals(2, e.length);
		assertEquals("JOE", e[0].name);
		assertEquals(83456, e[1].score);
		// nothing stored for this stage
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.requestScores(1, "Track3/%", "%", 1, 50); } }));
		assertEquals(0, a.getEntries().length);

		// friends: the player alone, then with a friend added on the server
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.requestFriendScores("Track1/%", ""); } }));
		assertEquals(1, a.getEntries().length);
		assertEquals("JOE", a.getEntries()[0].name);
		java.net.URL link = new java.net.URL("http://127.0.0.1:" + server.getPort() + "/hiscore?player=" + a.getPlayerCode() + "&friend=" + code);
		assertEquals("0", new java.util.Scanner(link.openStream(), "UTF-8").nextLine());
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.requestFriendScores("Track1/%", ""); } }));
		assertEquals(2, a.getEntries().length);
		assertEquals("ANNA", a.getEntries()[0].name);
		assertEquals(1, result(a, new Send() { public void send(AuthRecord r) { r.requestFriendScores("Track2/%", ""); } }));
		assertEquals(0, a.getEntries().length);

		// the server refuses a time of 0: a reply came but is unusable
		assertEquals(3, result(a, new Send() { public void send(AuthRecord r) { r.submitScore(0, "Track1/CARA1", "param"); } }));

		// server down: no HTTP exchange
		server.stop();
		server = null;
		assertEquals(2, result(a, new Send() { public void send(AuthRecord r) { r.requestScores(1, "Track1/%", "%", 1, 50); } }));
		a.cancel();
	}
}
