import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;

/**
 * System class loader for the tests (surefire: -Djava.system.class.loader=HostLoader).
 * Defines the classes found in class directories itself, so tests and game share them, and
 * rewrites the game's classes (not the tests') the way MicroEmulator's MIDlet class loader does
 * for a JAD run: Class.getResourceAsStream reads the MIDlet's resources, threads join the MIDlet.
 */
public class HostLoader extends ClassLoader {
	static {
		registerAsParallelCapable();
	}

	public HostLoader(ClassLoader parent) {
		super(parent);
	}

	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				URL url = name.startsWith("java") || name.equals(getClass().getName()) ? null
						: getParent().getResource(name.replace('.', '/') + ".class");
				if (url == null || !"file".equals(url.getProtocol()))
					return super.loadClass(name, resolve);
				try {
					InputStream in = url.openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
					in.close();
					byte[] b = out.toByteArray();
					if (!url.getPath().contains("/test-classes/")) {
						InstrumentationConfig config = new InstrumentationConfig();
						config.setEnhanceThreadCreation(true);
						b = ClassPreprocessor.instrument(new ByteArrayInputStream(b), config);
					}
					c = defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}
}
