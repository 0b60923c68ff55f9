/*
 * Opens options (main menu item 4, screen 20) and checks each item by its effect. Items 1 and 2
 * flip sound and vibration, and item 0 goes through the language menu (40) so that string 381
 * changes. Item 3 passes a confirm screen (21) and sets best times to -1.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Options: sound, vibration, language change (strings reload), reset progress with confirm. */
public class OptionsJobTest extends GameJob {
	@Test
	public void options() throws Exception {
		boot();
		choose("homeMenu", 4);
		waitScreen(20);
		int sound = AudioManager.getSoundLabel();
		choose("optionsMenu", 1);
		Host.frames(5);
		assertTrue(sound != AudioManager.getSoundLabel());
		boolean vibration = ((Boolean) Host.get(AudioManager.class, "vibrationEnabled")).booleanValue();
		choose("optionsMenu", 2);
		Host.frames(5);
		assertEquals(!vibration, ((Boolean) Host.get(AudioManager.class, "vibrationEnabled")).booleanValue());
		// Switching vibration on buzzes through Display.vibrate to the emulator's device
		final Device device = DeviceFactory.getDevice();
		final int[] buzz = { 0 };
		// The proxy records the argument of vibrate and forwards every call to the real device,
		// which is put back right after the second toggle.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("vibrate"))
							buzz[0] = ((Integer) a[0]).intValue();
						return m.invoke(device, a);
					}
				}));
		choose("optionsMenu", 2);
		Host.frames(5);
		DeviceFactory.setDevice(device);
		assertEquals(vibration, ((Boolean) Host.get(AudioManager.class, "vibrationEnabled")).booleanValue());
		// The second toggle restores the starting value, so a buzz of 500 is expected only when
		// that toggle switched vibration on. Otherwise buzz stays at 0.
		assertEquals(vibration ? 500 : 0, buzz[0]);

		String english = ResourceStore.getString(381);
		choose("optionsMenu", 0);
		waitScreen(40);
		choose("languageMenu", 1);
		for (int i = 0; i < 40 && screen() != 20; i++)
			Host.frames(5);
		waitScreen(20);
		assertFalse(english.equals(ResourceStore.getString(381)));

		((int[][]) get("bestTimes"))[0][0] = 12345;
		choose("optionsMenu", 3);
		waitScreen(21);
		Host.key("SOFT1");
		waitScreen(20);
		assertEquals(-1, ((int[][]) get("bestTimes"))[0][0]);
	}
}
