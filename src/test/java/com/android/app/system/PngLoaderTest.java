/*
 * Checks that PngLoader reports false for a missing file. For a 3×2 ARGB PNG it writes itself, the
 * loader must give the width, the height and four bytes per pixel.
 */
package com.android.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PngLoaderTest {
	@Rule
	public TemporaryFolder folder_ = new TemporaryFolder();

	@Test
	public void loadsSizeAndPixels() throws Exception {
		PngLoader loader = new PngLoader();
		// A file that does not exist is expected to return false rather than throw.
		assertFalse(loader.loadBitmapData(new File(folder_.getRoot(), "missing.png").getPath()));

		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFF0000);
		File file = folder_.newFile("a.png");
		ImageIO.write(image, "png", file);
		assertTrue(loader.loadBitmapData(file.getPath()));
		assertEquals(3, loader.getImageWidth());
		assertEquals(2, loader.getImageHeight());
		byte[] pixels = loader.getBitmapImageData();
		// 3 pixels wide × 4 bytes × 2 rows gives 24 bytes.
		assertEquals(3 * 4 * 2, pixels.length);
		// Pixel (0,0) was set to opaque red, so at least one of its first four bytes is non-zero.
		// The test does not fix the byte order.
		assertNotEquals(0, pixels[0] | pixels[1] | pixels[2] | pixels[3]);
		// The next four bytes belong to a pixel that was never set, which a new TYPE_INT_ARGB
		// image holds as 0.
		assertTrue(Arrays.equals(new byte[4], Arrays.copyOfRange(pixels, 4, 8)));
	}
}
