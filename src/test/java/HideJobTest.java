import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Hiding the canvas during a race pauses it; showing it again opens the pause menu. The host's
 * minimize (pauseApp, then startApp) runs no frame while paused: the race clock stays where it stopped.
 */
public class HideJobTest extends GameJob {
	@Test
	public void hidePausesRace() throws Exception {
		boot();
		startSingleRace();
		Host.frames(100);
		Displayable canvas = Host.current();
		Display.getDisplay(App.midlet).setCurrent(new Form("away"));
		Host.frames(10);
		Display.getDisplay(App.midlet).setCurrent(canvas);
		waitScreen(4);
		choose("pauseMenu", 0);
		waitScreen(2);
		Host.pause();
		Host.frames(10);
		int clock = Palette.playTime;
		Host.frames(50);
		assertEquals(clock, Palette.playTime);
		assertEquals(2, screen());
		Host.resume();
		waitScreen(4);
		assertEquals(clock, Palette.playTime);
	}
}
