import static org.junit.Assert.*;

import org.junit.Test;

/** J15: music, effects and vibration go to MMAPI and the display; audio the host cannot play does not stop the game. */
public class AudioJobTest extends GameJob {
	@Test
	public void audioKeepsGameRunning() throws Exception {
		boot();
		assertEquals(440, AudioManager.getSoundLabel());
		AudioManager.play(14, true);
		AudioManager.play(9, false);
		AudioManager.vibrate2(100);
		Host.frames(20);
		choose("homeMenu", 2);
		waitScreen(16);
		AudioManager.stop();
		Host.key("SOFT2");
		waitScreen(5);
	}
}
