import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the AppState canvas and drives its frames: a thread repaints it every 31 ms,
 * the race's fixed step, since nothing else asks for a repaint. The thread ends in pauseApp and a
 * new one starts in startApp, so no frame runs while the MIDlet is paused.
 */
public final class App extends MIDlet implements Runnable {
	/** The running MIDlet; set before AppState is made, as its constructor reads properties. */
	public static App midlet;
	private AppState canvas;
	private Thread frames;

	protected final void startApp() {
		if (canvas != null) {
			// A resume after pauseApp: paint picks this up and calls resumeGame.
			AppState.needsResume = true;
		} else {
			midlet = this;
			canvas = new AppState();
			Display.getDisplay(this).setCurrent(canvas);
		}
		frames = new Thread(this);
		frames.start();
	}

	protected final void pauseApp() {
		frames = null;
		if (canvas != null) {
			canvas.pauseGame();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		frames = null;
		try {
			AudioManager.shutdown();
		} catch (Exception ex) {
		}
	}

	public final void run() {
		Thread self = Thread.currentThread();
		while (frames == self) {
			long start = System.currentTimeMillis();
			canvas.repaint();
			canvas.serviceRepaints();
			long wait = 31 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	/** Ends audio and the MIDlet. */
	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
