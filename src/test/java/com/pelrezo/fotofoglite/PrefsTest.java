/*
 * Tests of the Preferences screen opened from the app's menu: the shake threshold, the support
 * e-mail, the more-apps link, the OpenGL switch and the 2D renderer used without it. open takes
 * the intent DrawingActivity starts and builds the screen from it. click finds an entry by key in
 * the list and taps it.
 */
package com.pelrezo.fotofoglite;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.widget.ListView;

import com.pelrezo.fotofoglite.stubs.ShadowCanvasSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	/** The settings screen as the app's Preferences action opens it. */
	private static Preferences open(DrawingActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_preferences);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	/** A user's tap on the entry with that key. */
	private static void click(Preferences screen, String key) {
		// Every entry whose key matches is tapped. An unknown key taps nothing.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, 0);
	}

	/** The screen names the version, and a changed threshold acts at the next resume. */
	@Test
	public void changedShakeThresholdActsAtTheNextResume() throws Exception {
		Sensor accelerometer = App.accelerometer();
		ActivityController<DrawingActivity> run = App.launch();
		DrawingActivity activity = run.get();
		shadowOf(activity).clickMenuItem(R.id.menu_clear);
		App.frames(activity, 1000);
		// Pausing before the screen opens means the resume below is where the changed threshold
		// must take effect.
		run.pause();
		Preferences screen = open(activity);
		// The expected title includes the app's version. Progress 1 lowers the threshold, so the
		// gentle swing of y, which leaves the fog cleared in FillTest, must refill it here.
		assertEquals("About 1.0", screen.findPreference("category_about").getTitle().toString());
		((SeekBarPreference) screen.findPreference("shake_threshold")).setProgress(1);
		screen.finish();
		run.resume();
		App.frames(activity, 300);
		for (int i = 0; i < 5; i++) {
			App.accelerate(accelerometer, 0, 9.8f + i % 2, 0);
			Thread.sleep(120);
		}
		App.frames(activity, 1000);
		assertTrue(App.lum(App.save(activity), 160, 440) > 100);
	}

	/** Support e-mail offers the mail apps an e-mail to support with the device block. */
	@Test
	public void supportEmailGoesToSupportWithTheDeviceBlock() throws Exception {
		DrawingActivity activity = App.start();
		click(open(activity), "screen_support_email");
		// The started intent is the chooser. The e-mail is carried inside it as EXTRA_INTENT, as
		// SystemEmail.show builds it.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("support@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("[FotoFog] Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body holds a device block with package, version and model lines.
		assertTrue(body, body.contains("Package : com.pelrezo.fotofoglite\nVersion : 1.0\n"));
		assertTrue(body, body.contains("Model : "));
	}

	/** More apps opens the market's search for the publisher. */
	@Test
	public void moreAppsOpensTheMarketSearch() throws Exception {
		click(open(App.start()), "screen_more_apps");
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:ExampleStudio", market.getDataString());
	}

	/** Turning OpenGL off asks for a restart; Cancel puts the box back. */
	@Test
	public void openGlSwitchAsksForARestartAndCancelUndoesIt() throws Exception {
		Preferences screen = open(App.start());
		CheckBoxPreference opengl = (CheckBoxPreference) screen.findPreference("enable_opengl");
		assertTrue(opengl.isChecked());
		click(screen, "enable_opengl");
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(restart.isShowing());
		// The box is already unticked while the dialog asks for the restart.
		assertFalse(opengl.isChecked());
		restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the Cancel button posted, before the box is checked
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(opengl.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("enable_opengl", false));
	}

	/** With OpenGL off the 2D renderer's own thread shows the splash and wipes it. */
	@Test
	@Config(shadows = ShadowCanvasSurfaceView.class)
	public void withoutOpenGlTheClassicRendererDrawsAndWipes() throws Exception {
		// commit writes synchronously, so the activity reads OpenGL as off when it is launched.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enable_opengl", false).commit();
		ActivityController<DrawingActivity> run = App.launch();
		DrawingActivity activity = run.get();
		assertNotNull(activity.findViewById(R.id.classicSteamyView));
		App.frames(activity, 1200);
		// A horizontal stroke along y=420, from x=40 to x=200, wipes the fog under the finger.
		App.stroke(App.renderView(activity), 40, 420, 120, 420, 200, 420);
		App.frames(activity, 300);
		Bitmap screen = App.save(activity);
		run.pause();
		// Below the stroke, at (120, 460), the fog stays bright. On the stroke, at (120, 420), it
		// is wiped dark.
		assertTrue(App.lum(screen, 120, 460) > 100);
		assertTrue(App.lum(screen, 120, 420) < 20);
		// Counts the sampled points on row 200 whose luminance differs by more than 15 from
		// unwiped fog at (10, 460). More than 20 such points means the splash's lettering shows.
		int words = 0;
		for (int x = 0; x < 320; x += 2)
			if (Math.abs(App.lum(screen, x, 200) - App.lum(screen, 10, 460)) > 15)
				words++;
		assertTrue("words seen: " + words, words > 20);
	}
}
