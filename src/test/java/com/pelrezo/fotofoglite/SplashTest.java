package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/** With no picture the app shows the logo's words under grey fog. */
	@Test
	public void firstStartShowsTheLogoUnderFog() throws Exception {
		Bitmap screen = App.save(App.start());
		assertEquals(320, screen.getWidth());
		assertEquals(470, screen.getHeight());

		// Below the words there is only fog over the black logo: grey, far from black.
		int fog = screen.getPixel(10, 460);
		assertTrue(Math.abs(Color.red(fog) - Color.blue(fog)) < 12);
		assertTrue(App.lum(screen, 10, 460) > 90);

		// Across the big words some pixels stand out from that fog.
		int differing = 0;
		for (int y = 40; y < 240; y += 4)
			for (int x = 0; x < 320; x += 4) {
				int c = screen.getPixel(x, y);
				if (Math.abs(Color.red(c) - Color.red(fog)) + Math.abs(Color.green(c) - Color.green(fog))
						+ Math.abs(Color.blue(c) - Color.blue(fog)) > 40)
					differing++;
			}
		assertTrue("words seen: " + differing, differing > 200);
	}
}
