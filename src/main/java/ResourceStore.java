import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Image;

/*
 * Loads the game's resources by numeric id from the jar. Each id is the entry /r/<id>; the
 * strings 361..570 are the lines "id<TAB>text" of /s<language>. A code (n << 16) | first names
 * the ids first..first+n. Callers say what they want kept with a mask (1 raw bytes, 2 the decoded
 * Image or String, 3 both); flush() then reads and frees to match. Every method is synchronized:
 * the audio thread loads sounds while the canvas thread paints.
 */
public final class ResourceStore {
	static final int COUNT = 571;
	static final int FIRST_STRING = 361;

	private static final int[] wanted = new int[COUNT];
	/* The mask each id was last flushed with, so unchanged ids are not read again. */
	private static final int[] held = new int[COUNT];
	private static final byte[][] bytes = new byte[COUNT][];
	private static final Object[] objects = new Object[COUNT];
	private static final int[] objectLanguage = new int[COUNT];
	private static int language;

	public static synchronized void init() {
		language = 0;
	}

	public static synchronized void select(int lang) {
		language = lang;
	}

	public static synchronized void load(int code, int mask) {
		if (code < 0) {
			return;
		}
		for (int id = code & 0xFFFF, last = id + (code >>> 16); id <= last && id < COUNT; id++) {
			wanted[id] |= mask;
		}
	}

	public static synchronized void store(int code, int mask) {
		if (code < 0) {
			return;
		}
		for (int id = code & 0xFFFF, last = id + (code >>> 16); id <= last && id < COUNT; id++) {
			wanted[id] &= ~mask;
		}
	}

	public static synchronized void release(int id, int mask) {
		id &= 0xFFFF;
		if (id < COUNT) {
			wanted[id] &= ~mask;
		}
	}

	public static synchronized void flush() {
		for (int id = 0; id < COUNT; id++) {
			int want = wanted[id];
			boolean stale = objectLanguage[id] != language && objects[id] instanceof String;
			if (want == held[id] && !stale) {
				continue;
			}
			held[id] = want;
			if ((want & 2) == 0 || stale) {
				objects[id] = null;
			}
			if ((want & 1) == 0) {
				bytes[id] = null;
			}
			try {
				if ((want & 1) != 0 && bytes[id] == null) {
					bytes[id] = read(id);
				}
				if ((want & 2) != 0 && objects[id] == null) {
					objects[id] = decode(id, bytes[id] != null ? bytes[id] : read(id));
					objectLanguage[id] = language;
				}
			} catch (Exception e) {
				bytes[id] = null;
				objects[id] = null;
			}
		}
	}

	public static synchronized byte[] getBytes(int id) {
		id &= 0xFFFF;
		return id < COUNT ? bytes[id] : null;
	}

	public static synchronized Image getImage(int id) {
		id &= 0xFFFF;
		if (id >= COUNT) {
			return null;
		}
		if (objects[id] == null && bytes[id] != null) {
			try {
				objects[id] = decode(id, bytes[id]);
			} catch (Exception e) {
			}
		}
		return objects[id] instanceof Image ? (Image) objects[id] : null;
	}

	public static synchronized String getString(int id) {
		if (id < 0 || id >= COUNT) {
			return null;
		}
		if (!(objects[id] instanceof String) || objectLanguage[id] != language) {
			return readString(id);
		}
		return (String) objects[id];
	}

	public static synchronized byte[] loadData(int id, int mask) {
		try {
			return read(id & 0xFFFF);
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized Object loadObject(int id, int mask) {
		try {
			return decode(id & 0xFFFF, read(id & 0xFFFF));
		} catch (Exception e) {
			return null;
		}
	}

	public static int getCount(int code) {
		return (code >>> 16) + 1;
	}

	/* Whether the menu backdrop 44 is held: drawBackground asks every frame, so no jar read here. */
	public static synchronized boolean hasBackdrop() {
		return objects[44] instanceof Image;
	}

	private static Object decode(int id, byte[] data) throws Exception {
		if (id >= FIRST_STRING) {
			return readString(id);
		}
		if (data != null && data.length > 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return Image.createImage(data, 0, data.length);
		}
		return null;
	}

	private static byte[] read(int id) throws Exception {
		if (id >= FIRST_STRING) {
			return null;
		}
		InputStream in = ResourceStore.class.getResourceAsStream("/r/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/* Reads string id from the current language's table: lines "id<TAB>text". */
	private static String readString(int id) {
		InputStream in = ResourceStore.class.getResourceAsStream("/s" + language);
		if (in == null) {
			return null;
		}
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = 0; c >= 0;) {
				c = reader.read();
				if (c == '\n' || c < 0) {
					String s = line.toString();
					int tab = s.indexOf('\t');
					if (tab > 0 && Integer.parseInt(s.substring(0, tab)) == id) {
						return s.substring(tab + 1);
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return null;
	}
}
