/*
 * Checks when the rate-me dialog appears by firing counted menu events on the drawing activity and
 * catching the activity each series starts. Helpers check the dialog's prompt text and each
 * button's label and visibility. The tests then click Later, Na! or Rate me and count events to
 * see whether it comes back.
 */
package com.pelrezo.fotofoglite;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateMeTest {

	/** Counted events (clear and save from the menu); the dialog they start, if any. */
	private static Intent events(DrawingActivity activity, int count) {
		// Even i clicks Clear and odd i clicks Save, so a count of 3 gives Clear, Save, Clear.
		for (int i = 0; i < count; i++)
			shadowOf(activity).clickMenuItem(i % 2 == 0 ? R.id.menu_clear : R.id.menu_save);
		// Takes the next intent the activity started, or null if the events started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static RateMeDialog show(Intent intent) {
		assertEquals(RateMeDialog.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records started activities, so the dialog is built from that intent and
		// set up here.
		RateMeDialog dialog = Robolectric.buildActivity(RateMeDialog.class, intent).setup().get();
		assertEquals(dialog.getString(R.string.txtPlzRateMe),
				((TextView) dialog.findViewById(R.id.txtRememberDialog)).getText().toString());
		return dialog;
	}

	private static Button button(RateMeDialog dialog, int id, String text) {
		Button button = (Button) dialog.findViewById(id);
		assertEquals(text, button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		return button;
	}

	/** Later brings it back three events on; from its third showing Na! mutes it. */
	@Test
	public void laterBringsItBackAndNaMutesIt() throws Exception {
		DrawingActivity activity = App.start();
		// Events 1 and 2 start nothing, and event 3 starts the first showing. After each Later,
		// two more events are quiet again.
		assertNull(events(activity, 2));
		for (int showing = 1; showing <= 2; showing++) {
			RateMeDialog dialog = show(events(activity, 1));
			button(dialog, R.id.btnPositive, "Rate me !");
			assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btnNegative).getVisibility());
			button(dialog, R.id.btnNeutral, "Later").performClick();
			assertTrue(dialog.isFinishing());
			assertNull(events(activity, 2));
		}
		// After two Laters this is the ninth event and the third showing, the first with Na!
		// visible.
		RateMeDialog third = show(events(activity, 1));
		button(third, R.id.btnNegative, "Na!").performClick();
		assertTrue(third.isFinishing());
		assertNull(shadowOf(third).getNextStartedActivity());
		// Six events, twice the gap between earlier showings, start nothing.
		assertNull(events(activity, 6));
	}

	/** Rate me opens the app's market page and it never shows again. */
	@Test
	public void rateMeOpensTheMarketPageAndMutes() throws Exception {
		DrawingActivity activity = App.start();
		RateMeDialog dialog = show(events(activity, 3));
		button(dialog, R.id.btnPositive, "Rate me !").performClick();
		Intent market = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.pelrezo.fotofoglite", market.getDataString());
		assertTrue(dialog.isFinishing());
		assertNull(events(activity, 6));
	}
}
