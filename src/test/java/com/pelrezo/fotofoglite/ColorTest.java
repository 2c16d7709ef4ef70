/*
 * Checks that a colour picked in ColorPickerDialog tints fresh fog and is still applied after the
 * activity is destroyed and started again.
 */
package com.pelrezo.fotofoglite;

import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorTest {

	/**
	 * Red minus blue at a fog pixel. It is near 0 for grey fog and large when the fog is tinted
	 * red.
	 */
	private static int redness(DrawingActivity activity) throws Exception {
		int c = App.save(activity).getPixel(160, 440);
		return Color.red(c) - Color.blue(c);
	}

	/** A colour picked from the dialog tints fresh fog, and the next start keeps it. */
	@Test
	public void pickedColourTintsTheFogAndStays() throws Exception {
		ActivityController<DrawingActivity> run = App.launch();
		DrawingActivity activity = run.get();
		App.frames(activity, 1200);
		assertTrue(Math.abs(redness(activity)) < 10);

		shadowOf(activity).clickMenuItem(R.id.menu_color);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// Swatch 3, following the order of ColorPickerDialog.COLORS, is red.
		swatches.getChildAt(3).performClick();
		assertFalse(picker.isShowing());
		App.frames(activity, 1000);
		assertTrue(redness(activity) > 40);

		// Destroying the activity and starting a new one shows that the picked colour is kept
		// across launches.
		run.pause().stop().destroy();
		DrawingActivity again = App.start();
		assertTrue(redness(again) > 40);
	}
}
