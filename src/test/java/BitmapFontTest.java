/*
 * Boots the device and loads both font sets, then checks two things. Drawing text must light
 * pixels. Every character of the /s0 and /s1 string packs must be in the white font's glyphs, and
 * its upper case in the small white font's.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** BitmapFont builds its fonts from the pack's font data, measures and draws text. */
public class BitmapFontTest {
	@Before
	public void setUp() {
		Host.device();
		// The string language is set to 0 before the fonts load.
		ResourceStore.init();
		BitmapFont.loadFonts();
		BitmapFont.loadSmallFonts();
	}

	@Test
	public void drawStringPaintsWhitePixels() {
		Image image = Image.createImage(100, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		BitmapFont.whiteFont.drawString("Hello", 50, 4, g, Graphics.HCENTER | Graphics.TOP);
		int[] pixels = new int[100 * 20];
		image.getRGB(pixels, 0, 100, 0, 0, 100, 20);
		int lit = 0;
		for (int k = 0; k < pixels.length; k++) {
			// On the black fill, a low byte (blue) over 0x80 counts as lit; more than ten such
			// pixels must appear.
			if ((pixels[k] & 0xFF) > 0x80) {
				lit++;
			}
		}
		assertTrue(lit > 10);
	}

	@Test
	public void menuFontsHoldEveryCharacterOfTheStringPacks() throws Exception {
		Field chars = BitmapFont.class.getDeclaredField("glyphChars");
		chars.setAccessible(true);
		String white = new String((char[]) chars.get(BitmapFont.whiteFont));
		String small = new String((char[]) chars.get(BitmapFont.smallWhiteFont));
		for (int lang = 0; lang < 2; lang++) {
			BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/s" + lang), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				// indexOf('\t') + 1 skips the id and the tab; a line without a tab gives 0, so the
				// whole line is checked.
				for (int k = line.indexOf('\t') + 1; k < line.length(); k++) {
					char c = line.charAt(k);
					assertTrue("s" + lang + " " + line + ": " + c, white.indexOf(c) >= 0 && small.indexOf(Character.toUpperCase(c)) >= 0);
				}
			}
			in.close();
		}
	}
}
