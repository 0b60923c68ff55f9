import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Cheats-Enabled key sequences (unlock all; the finish sequence is GameJob.cheatFinish) and the FPS-Enabled counter. */
public class CheatsJobTest extends GameJob {
	@Test
	public void cheatsAndFps() throws Exception {
		boot("Cheats-Enabled", "TRUE", "FPS-Enabled", "TRUE");
		for (String k : new String[] { "7", "3", "1", "9" })
			Host.key(k);
		assertTrue(((boolean[]) get("cheatFlags"))[1]);
		boolean[] stages = (boolean[]) get("stageLocked");
		for (int i = 0; i < stages.length; i++)
			assertFalse(stages[i]);
		// the counter's digits are drawn in white at the top left, over the dark title band
		BufferedImage img = Host.screen();
		int bright = 0;
		for (int x = 4; x < 24; x++)
			for (int y = 0; y < 8; y++)
				if ((img.getRGB(x, y) & 0xff) > 0xc0)
					bright++;
		assertTrue(bright > 0);
	}
}
