import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator booted in-process the way org.microemu.app.Headless does it: no window,
 * the default 176x220 device, RMS in memory, app properties from a JAD.
 * One emulator per JVM (MicroEmulator keeps static state); surefire forks a JVM per test class.
 * Under surefire the game's classes come through HostLoader, rewritten as for a JAD run.
 */
public class Host {
	/** URLs the MIDlet passed to platformRequest. */
	public static final List<String> requests = new ArrayList<String>();
	static EmulatorContext context;
	static Common emulator;

	/**
	 * Sets up the device for plain unit tests (Image.createImage, Font, RecordStore, getAppProperty):
	 * boots the emulator with an empty MIDlet unless a MIDlet already runs.
	 */
	public static synchronized void device() {
		if (emulator == null) {
			try {
				start(Blank.class.getName());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The empty MIDlet device() runs; resources resolve against the classpath. */
	public static class Blank extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	static void boot() {
		System.setProperty("java.awt.headless", "true");
		context = new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				synchronized (requests) { requests.add(url); }
				return false;
			}
		};
		emulator = new Common(context);
	}

	static DeviceEntry defaultDevice() {
		return new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
	}

	/**
	 * Boots the emulator and starts the MIDlet class (from the test classpath) with the given
	 * JAD properties ("Key", "value", ...); MIDlet-1/Name/Vendor/Version are filled in if absent.
	 * Returns the running MIDlet.
	 */
	public static synchronized MIDlet start(String midletClass, String... props) throws Exception {
		if (emulator == null)
			boot();
		File jad = File.createTempFile("host", ".jad");
		jad.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		StringBuilder all = new StringBuilder();
		for (int i = 0; i + 1 < props.length; i += 2)
			all.append(props[i]).append(": ").append(props[i + 1]).append('\n');
		String s = all.toString();
		if (s.indexOf("MIDlet-1:") < 0) s += "MIDlet-1: Test, , " + midletClass + "\n";
		if (s.indexOf("MIDlet-Name:") < 0) s += "MIDlet-Name: Test\n";
		if (s.indexOf("MIDlet-Vendor:") < 0) s += "MIDlet-Vendor: Test\n";
		if (s.indexOf("MIDlet-Version:") < 0) s += "MIDlet-Version: 1.0\n";
		w.write(s);
		w.close();
		List<String> args = new ArrayList<String>();
		args.add("--usesystemclassloader");
		args.add("--rms");
		args.add("memory");
		args.add(midletClass);
		args.add("--propertiesjad");
		args.add(jad.getPath());
		emulator.initParams(args, defaultDevice(), J2SEDevice.class);
		if (MIDletResourceLoader.classLoader == null)
			MIDletResourceLoader.classLoader = Host.class.getClassLoader();
		// What Common.initMIDlet does for a MIDlet class, but with the class from the tests' own
		// class loader (HostLoader under surefire), so tests and the MIDlet share classes.
		Field jadField = Common.class.getDeclaredField("jad");
		Field jadUrl = Common.class.getDeclaredField("propertiesJad");
		Method loadJad = Common.class.getDeclaredMethod("loadJadProperties", String.class);
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		jadField.setAccessible(true);
		jadUrl.setAccessible(true);
		loadJad.setAccessible(true);
		startMidlet.setAccessible(true);
		jadField.set(emulator, loadJad.invoke(null, jadUrl.get(emulator)));
		startMidlet.invoke(emulator, Class.forName(midletClass, true, Host.class.getClassLoader()), MIDletBridge.getMIDletAccess());
		for (int i = 0; i < 300 && !midletClass.equals(name(MIDletBridge.getCurrentMIDlet())); i++)
			Thread.sleep(10);
		return MIDletBridge.getCurrentMIDlet();
	}

	static String name(Object o) {
		return o == null ? null : o.getClass().getName();
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	/** The current Displayable (null before the MIDlet sets one). */
	public static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	static J2SEButton button(String name) {
		Vector[] lists = { DeviceFactory.getDevice().getButtons(), DeviceFactory.getDevice().getSoftButtons() };
		for (Vector v : lists)
			for (Object o : v)
				if (o instanceof J2SEButton && ((J2SEButton) o).getName().equals(name))
					return (J2SEButton) o;
		throw new IllegalArgumentException("no device button " + name);
	}

	/** Presses a device button, as the emulator's key handling does (same path as the window's keys). */
	public static void press(String name) {
		J2SEButton b = button(name);
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(b, (char) 0);
	}

	public static void release(String name) {
		J2SEButton b = button(name);
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(b, (char) 0);
	}

	/** Press, hold for a few frames, release, then let frames run. */
	public static void key(String name) throws InterruptedException {
		press(name);
		frames(3);
		release(name);
		frames(3);
	}

	/** Lets the MIDlet's own frame thread run for about n frames of 40 ms. */
	public static void frames(int n) throws InterruptedException {
		Thread.sleep(40L * n);
	}

	/** A copy of the device screen (176x220) as last painted. */
	public static BufferedImage screen() {
		J2SEMutableImage img = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
		if (img == null)
			return null;
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(img.getImage(), 0, 0, null);
		return out;
	}

	/** The value of a static field of a game class, private or not. */
	public static Object get(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Calls the MIDlet's pauseApp/startApp the way the emulator does on hide/show. */
	public static void pause() {
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	public static void resume() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
	}
}
