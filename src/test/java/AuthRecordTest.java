/*
 * Boots a blank MIDlet with high-score JAD properties and gives AppState a one-language list. Each
 * test then feeds AuthRecord queued Request records through setQueue and processQueue, and reads
 * the "authdata" record store directly. fresh() deletes that store so a client starts with no
 * saved login. The static host and the in-memory store are shared by both tests.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthRecord (the game's high-score client): how it applies reply records, and the login record
 * it keeps in the "authdata" record store. Whole requests through the game: LeaderboardJobTest.
 */
public class AuthRecordTest {
	static AppState host;

	@BeforeClass
	public static void boot() throws Exception {
		// Properties follow the class name as key, value pairs, so two properties are set here.
		Host.start(Host.Blank.class.getName(), "NAMCO-HISCORE-HTML", "http://127.0.0.1/hiscore", "High-Scores-Table", "racer");
		App.midlet = new App();
		host = new AppState();
		Vector languages = new Vector();
		languages.addElement("en");
		// Both fields are private to AppState and are set by reflection; selectedLanguage is
		// static, hence the null target.
		GameJob.field("languageNames").set(host, languages);
		GameJob.field("selectedLanguage").setInt(null, 0);
	}

	/** A fresh client: the "authdata" store is deleted first. */
	static AuthRecord fresh() throws Exception {
		try {
			// Deleting a store that does not exist throws, which is ignored here.
			RecordStore.deleteRecordStore("authdata");
		} catch (Exception e) {
		}
		return new AuthRecord(host);
	}

	static String stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("authdata", true);
		try {
			// Opening with create set means a missing store reads as empty and gives null.
			return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
		} finally {
			rs.closeRecordStore();
		}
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
		// The list payload starts with two integers, the second equal to the number of rank, name,
		// time triples that follow: 2 here. Type 0 carries an Integer and the player code.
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
		// A fresh client reports a ten-space name and an empty code.
		assertEquals("          ", a.getPlayerName());
		assertEquals("", a.getPlayerCode());
		assertNull(stored());
		a.setPlayerName("ANNA      ");
		// The record reads id:code:name, with -1 and an empty code before any login reply.
		assertEquals("-1::ANNA      ", stored());
		AuthRecord.setQueue(a, new Request[] { rec(0, new Object[] { i(12), "PW12" }) });
		assertTrue(AuthRecord.processQueue(a));
		a.cancel();
		assertEquals("12:PW12:ANNA      ", stored());

		AuthRecord b = new AuthRecord(host);
		// A new client reads the trimmed name and the code back from the record.
		assertEquals("ANNA", b.getPlayerName());
		assertEquals("PW12", b.getPlayerCode());

		// saveRecord(true) writes -1, no code and a blank name; the next client then reads an
		// empty name, not ten spaces.
		b.saveRecord(true);
		assertEquals("-1::          ", stored());
		AuthRecord c = new AuthRecord(host);
		assertEquals("", c.getPlayerCode());
		assertEquals("", c.getPlayerName());
	}
}
