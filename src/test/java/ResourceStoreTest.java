/*
 * Runs with language 0 selected. Load, store and release take effect at flush, and a group code
 * covers a range of ids.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** ResourceStore loads resources from the pack by id, group code and language. */
public class ResourceStoreTest {
	@Before
	public void setUp() {
		Host.device();
		ResourceStore.init();
		ResourceStore.select(0);
	}

	@Test
	public void groupLoadsEveryIdAndUnloadsAtFlush() {
		// 786439 is (12 << 16) | 7, which means start id 7 in the low 16 bits and 12 more ids
		// above it, giving 7..19.
		ResourceStore.load(786439, 2); // 7..19
		ResourceStore.flush();
		assertNotNull(ResourceStore.getImage(7));
		assertNotNull(ResourceStore.getImage(19));
		// Store does not drop the image at once; id 19 is still there until the next flush.
		ResourceStore.store(786439, 2);
		assertNotNull(ResourceStore.getImage(19));
		ResourceStore.flush();
		assertNull(ResourceStore.getImage(7));
		assertNull(ResourceStore.getImage(19));
	}

	@Test
	public void singleIdCallsIgnoreTheHighBits() {
		ResourceStore.load(344, 1);
		ResourceStore.flush();
		assertNotNull(ResourceStore.getBytes(344));
		// The count in the high bits is ignored by getBytes and release, so only id 344 is freed
		// and 345 stays null.
		assertSame(ResourceStore.getBytes(344), ResourceStore.getBytes((16 << 16) | 344));
		ResourceStore.release((16 << 16) | 344, 1);
		ResourceStore.flush();
		assertNull(ResourceStore.getBytes(344));
		assertNull(ResourceStore.getBytes(345));
	}

	@Test
	public void negativeCodesAreIgnored() {
		ResourceStore.load(-1, 2);
		ResourceStore.flush();
		assertNull(ResourceStore.getImage(-1));
		assertNull(ResourceStore.getBytes(0));
	}

	@Test
	public void stringsComeInTheSelectedLanguage() {
		ResourceStore.load(13697385, 3); // 361..570
		ResourceStore.flush();
		assertEquals("Main menu", ResourceStore.getString(381));
		assertEquals("/t0", ResourceStore.getString(361));
		ResourceStore.select(1);
		ResourceStore.flush();
		assertEquals("Hauptmenü", ResourceStore.getString(381));
		assertEquals("/t0", ResourceStore.getString(361));
		assertEquals("EN", ResourceStore.getString(367));
	}
}
