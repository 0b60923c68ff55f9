import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** ImageEncoder's PNG output and palette swap give images the host decodes; its sine and cosine units. */
public class ImageEncoderTest {
	@Before
	public void setUp() {
		Host.device();
	}

	@Test
	public void encodedPngDecodesToTheSamePixels() {
		int[] argb = {0xFFFF0000, 0xFF00FF00, 0x00000000, 0xFF0000FF, 0xFFFFFFFF, 0xFF123456};
		byte[] png = ImageEncoder.encode(argb, 3, true);
		Image image = Image.createImage(png, 0, png.length);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		int[] back = new int[6];
		image.getRGB(back, 0, 3, 0, 0, 3, 2);
		for (int k = 0; k < 6; k++) {
			if (argb[k] >>> 24 != 0) {
				assertEquals(Integer.toHexString(argb[k]), Integer.toHexString(back[k]));
			}
		}
		assertEquals(0, back[2] >>> 24);
	}

	@Test
	public void paletteSwapTintsAnIndexedPng() {
		ResourceStore.init();
		byte[] png = ResourceStore.loadData(245, 0); // car body: red on a transparent ground
		ImageEncoder.applyPalette(png, 512, 0, 0); // a third of a turn: red to green
		Image image = Image.createImage(png, 0, png.length);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		assertEquals(0xFF00FF00, pixel[0]);
	}

	@Test
	public void cosAndSinUse8192UnitsPerTurn() {
		ImageEncoder.setSineTable(ResourceStore.loadData(6, 0));
		assertEquals(8192, ImageEncoder.cos(0));
		assertEquals(-8192, ImageEncoder.cos(4096));
		assertEquals(8192, ImageEncoder.sin(2048));
		assertEquals(-8192, ImageEncoder.sin(-2048));
		assertEquals(ImageEncoder.sin(1024), ImageEncoder.cos(1024));
	}
}
