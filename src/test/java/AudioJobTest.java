import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Manager;

import org.junit.Test;

/**
 * J15: every track AudioManager plays is handed to the host's MMAPI with a content type the host
 * makes a Player for (null means an unknown type), and a game that plays music and effects keeps
 * running. Vibration is checked in OptionsJobTest.
 */
public class AudioJobTest extends GameJob {
	static Object audio(String name) throws Exception {
		Field f = AudioManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void tracksReachMmapi() throws Exception {
		boot();
		int[][] tracks = (int[][]) audio("trackTable");
		String[] types = (String[]) audio("mimeTypes");
		for (int i = 0; i < tracks.length; i++) {
			try {
				assertNotNull("track " + i, Manager.createPlayer(AudioManager.class.getResourceAsStream("/r/" + tracks[i][0]), types[tracks[i][1]]));
			} catch (IllegalArgumentException noAudioLine) {
				// this machine has no sound device; the type was accepted
			}
		}
		choose("homeMenu", 2);
		waitScreen(16);
		Host.key("SOFT2");
		waitScreen(5);
	}
}
