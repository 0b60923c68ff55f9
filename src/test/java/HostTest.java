import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Proves the harness with a tiny MIDlet: boot, keys, frames, screen grab, app properties. */
public class HostTest {
	public static class Probe extends MIDlet {
		static volatile int pressed, released;
		static volatile int painted;
		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
				painted++;
				g.setColor(pressed == 0 ? 0xff0000 : 0x00ff00);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			protected void keyPressed(int k) { pressed = k; }
			protected void keyReleased(int k) { released = k; }
		};
		protected void startApp() {
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread() {
				public void run() {
					while (true) {
						canvas.repaint();
						canvas.serviceRepaints();
						try { Thread.sleep(30); } catch (InterruptedException e) { return; }
					}
				}
			}.start();
		}
		protected void pauseApp() {}
		protected void destroyApp(boolean u) {}
	}

	@Test
	public void bootsKeysAndScreen() throws Exception {
		MIDlet m = Host.start(Probe.class.getName(), "Cheats-Enabled", "true");
		assertNotNull(m);
		assertEquals("true", m.getAppProperty("Cheats-Enabled"));
		assertTrue(Host.waitFor(Canvas.class, 2000));
		Host.frames(5);
		assertTrue(Probe.painted > 0);
		assertEquals(0xff0000, Host.screen().getRGB(10, 10) & 0xffffff);
		assertEquals(176, Host.screen().getWidth());
		assertEquals(220, Host.screen().getHeight());
		Host.key("UP");
		assertEquals(Host.keyCode("UP"), Probe.pressed);
		assertEquals(Host.keyCode("UP"), Probe.released);
		assertEquals(Canvas.UP, ((Canvas) Host.current()).getGameAction(Probe.pressed));
		Host.key("SOFT1");
		assertEquals(Host.keyCode("SOFT1"), Probe.pressed);
		assertEquals(0x00ff00, Host.screen().getRGB(10, 10) & 0xffffff);
		Host.shot("probe");
	}
}
