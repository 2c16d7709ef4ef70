/*
 * Robolectric tests of the six actions reached from the settings button's popup and from the
 * options menu. Most tests launch the app through App, open the popup with openPopup and tap an
 * entry by position with clickItem. They then check what followed: the intent that was started,
 * the picture that was saved, the broadcast sent or the fog's brightness on screen.
 */
package com.pelrezo.fotofoglite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/**
	 * Expected titles in display order. An index here is also the position clickItem taps: 0 is
	 * Gallery, 2 Clear, 3 Save, 4 Share.
	 */
	private static final String[] TITLES = { "Gallery", "Foreground", "Clear", "Save", "Share", "Preferences" };

	/**
	 * Tapping the settings button must leave the newest popup window showing, or the test fails
	 * here.
	 */
	private static PopupWindow openPopup(Activity activity) {
		activity.findViewById(R.id.btnSettings).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/**
	 * Taps the child at pos in the popup's tracks container, then checks that the popup has
	 * closed, since an item click dismisses it.
	 */
	private static void clickItem(PopupWindow popup, int pos) {
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(pos).performClick();
		assertFalse(popup.isShowing());
	}

	/** The button's popup and the options menu list the six actions in the same order. */
	@Test
	public void popupAndMenuListTheSixActions() throws Exception {
		DrawingActivity activity = App.start();
		ViewGroup tracks = (ViewGroup) openPopup(activity).getContentView().findViewById(R.id.tracks);
		// The menu is filled into a RoboMenu directly, so its items can be compared one by one
		// with the popup's rows.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(6, tracks.getChildCount());
		assertEquals(6, menu.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(TITLES[i], ((TextView) tracks.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
			assertEquals(TITLES[i], menu.getItem(i).getTitle().toString());
		}
		// Position 0 is Gallery, which must start a pick from the external image store.
		clickItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), 0);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
	}

	/** The popup's Clear fades the fog out. */
	@Test
	public void clearFadesTheFogOut() throws Exception {
		DrawingActivity activity = App.start();
		// Pixel (160, 440) lies in the fog. Its luminance is above 100 before Clear and must fall
		// below 20 after 1000 ms of frames.
		assertTrue(App.lum(App.save(activity), 160, 440) > 100);
		clickItem(openPopup(activity), 2);
		App.frames(activity, 1000);
		assertTrue(App.lum(App.save(activity), 160, 440) < 20);
	}

	/** Save writes the screen as a dated JPEG and has the media scanner see it. */
	@Test
	public void saveWritesADatedJpegForTheMediaScanner() throws Exception {
		DrawingActivity activity = App.start();
		App.clearPictures();
		clickItem(openPopup(activity), 3);
		File[] saved = App.pictures();
		assertEquals(1, saved.length);
		// The file name must be FF, eight digits, a dash, six digits and .jpg, and the assertion
		// message shows the actual name.
		assertTrue(saved[0].getName(), saved[0].getName().matches("FF\\d{8}-\\d{6}\\.jpg"));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	/** Before the background has loaded, Save does nothing. */
	@Test
	public void saveBeforeTheBackgroundLoadsWritesNothing() {
		// An executor that drops every task means the background load never runs, so Save finds no
		// background to write.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
		App.clearPictures();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals(0, App.pictures().length);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	/** Share writes fotofog0.jpg and sends it; the menu's Share does what the popup's does. */
	@Test
	public void shareSendsTheSavedPicture() throws Exception {
		DrawingActivity activity = App.start();
		clickItem(openPopup(activity), 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		File file = new File(App.pictures()[0].getParentFile(), "fotofog0.jpg");
		assertTrue(file.length() > 0);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(activity.getString(R.string.shareSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		// Comparing the toUri(0) strings checks that the menu's intent equals the popup's in
		// action, type and extras. The null that follows shows that only one activity was started.
		assertEquals(send.toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
