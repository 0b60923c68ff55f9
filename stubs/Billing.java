/**
 * Stand-in for the phone's in-app purchase service, with only the members AppState calls. It
 * answers unpaid: the item stays for sale, so the purchase entry shows, and a purchase never
 * completes as paid, so nothing unlocks through it.
 */
public final class Billing {
	public static final Billing instance = new Billing();

	/** Attaches to the canvas; the stand-in needs nothing from it. */
	public void init(AppState host) {
	}

	/** The item is still for sale. */
	public boolean isEnabled(int item) {
		return true;
	}

	/** Returns at once; the purchase is not paid. */
	public void purchase() {
	}
}
