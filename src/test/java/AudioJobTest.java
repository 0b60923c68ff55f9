import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The menu music and a menu effect the game asks AudioManager for are started in the host's
 * MMAPI. The surefire run gives the JVM a null ALSA output (src/test/alsa.conf). Vibration is
 * checked in OptionsJobTest.
 */
public class AudioJobTest extends GameJob {
	@Test
	public void musicAndEffectStart() throws Exception {
		boot();
		Player[] players = (Player[]) Host.get(AudioManager.class, "cachedPlayers");
		int[] tracks = (int[]) Host.get(AudioManager.class, "currentTrackIds");
		for (int i = 0; i < 100 && (players[1] == null || players[1].getState() != Player.STARTED); i++)
			Host.frames(1);
		assertEquals(14, tracks[1]);
		assertEquals(Player.STARTED, players[1].getState());
		Host.key("DOWN");
		// the host's wav player always reports state 0: the track is recorded once start() has returned
		for (int i = 0; i < 100 && tracks[0] != 11; i++)
			Host.frames(1);
		assertEquals(11, tracks[0]);
	}
}
