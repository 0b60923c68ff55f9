import static org.junit.Assert.*;

import org.junit.Test;

/** J14: Cheats-Enabled key sequences and the FPS-Enabled counter. */
public class CheatsJobTest extends GameJob {
	@Test
	public void cheatsAndFps() throws Exception {
		boot("Cheats-Enabled", "TRUE", "FPS-Enabled", "TRUE");
		assertEquals(Boolean.TRUE, get("showFps"));
		for (String k : new String[] { "7", "3", "1", "9" })
			Host.key(k);
		assertTrue(((boolean[]) get("cheatFlags"))[1]);
		boolean[] stages = (boolean[]) get("stageLocked");
		for (int i = 0; i < stages.length; i++)
			assertFalse(stages[i]);
		Host.shot("j14-fps");
	}
}
