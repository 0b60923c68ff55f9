import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J12: progress (best times, settings) is saved to RMS and read back as on the next start. */
public class SaveJobTest extends GameJob {
	static Object invoke(String name) throws Exception {
		Method m = AppState.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	@Test
	public void progressSavedAndRestored() throws Exception {
		boot();
		int[][] best = (int[][]) get("bestTimes");
		best[2][0] = 65432;
		invoke("saveProgress");
		RecordStore rs = RecordStore.openRecordStore("parameters", false);
		assertTrue(rs.getNumRecords() > 0);
		rs.closeRecordStore();
		best[2][0] = -1;
		invoke("loadProgress");
		assertEquals(65432, ((int[][]) get("bestTimes"))[2][0]);
	}
}
