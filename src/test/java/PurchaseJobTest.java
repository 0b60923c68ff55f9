import static org.junit.Assert.*;

import org.junit.Test;

/** The purchase item goes through the billing stand-in, which answers unpaid: nothing unlocks. */
public class PurchaseJobTest extends GameJob {
	@Test
	public void purchaseStaysUnpaid() throws Exception {
		boot();
		boolean[] locked = (boolean[]) ((boolean[]) get("characterLocked")).clone();
		choose("homeMenu", 6);
		Host.frames(10);
		assertEquals(5, screen());
		assertTrue(java.util.Arrays.equals(locked, (boolean[]) get("characterLocked")));
	}
}
