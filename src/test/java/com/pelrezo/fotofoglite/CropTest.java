package com.pelrezo.fotofoglite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

	/** Not a media URI: Robolectric answers those itself, so the cursors below would go unread. */
	private static final Uri PHOTO = Uri.parse("content://gallery/photos/7");

	/** The photo's orientation as the gallery's provider gives it: 0 degrees. */
	private static class Upright extends BaseCursor {
		boolean closed;

		public int getColumnIndexOrThrow(String column) {
			return 0;
		}

		public int getColumnIndex(String column) {
			return 0;
		}

		public boolean moveToFirst() {
			return true;
		}

		public String getString(int column) {
			return "0";
		}

		public void close() {
			closed = true;
		}
	}

	/** Streams of the photo handed out and not yet closed. */
	private static int openStreams;

	/** The gallery's photo: red grows to the right, green downwards; a null cursor serves none. */
	private static void serveGradientPhoto(BaseCursor orientation) {
		Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 640; y++)
			for (int x = 0; x < 640; x++)
				photo.setPixel(x, y, Color.rgb(x * 255 / 639, y * 255 / 639, 0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		servePhoto(png.toByteArray(), orientation);
	}

	private static void servePhoto(byte[] bytes, BaseCursor orientation) {
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		openStreams = 0;
		resolver.registerInputStreamSupplier(PHOTO, () -> {
			openStreams++;
			return new ByteArrayInputStream(bytes) {
				public void close() {
					openStreams--;
				}
			};
		});
		if (orientation != null)
			resolver.setCursor(PHOTO, orientation);
	}

	private static float extra(Intent result, String name) {
		return result.getFloatExtra(name, -1);
	}

	/** Pick, frame and OK; the framed part of the photo fills the screen and is cached. */
	@Test
	public void pickedAndFramedPhotoBecomesTheBackground() throws Exception {
		serveGradientPhoto(new Upright());
		ActivityController<DrawingActivity> run = App.launch();
		DrawingActivity activity = run.get();
		App.frames(activity, 300);
		ShadowActivity drawing = shadowOf(activity);
		drawing.clickMenuItem(R.id.menu_gallery);
		Intent pick = drawing.getNextStartedActivity();
		run.pause();
		drawing.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PHOTO));
		run.resume();
		Intent crop = drawing.getNextStartedActivity();
		assertEquals(ImageCropperActivity.class.getName(), crop.getComponent().getClassName());
		run.pause();

		ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().get();
		App.frames(cropper, 100);
		View frame = cropper.findViewById(R.id.viewCropper);
		// The frame starts centred at the photo's full height; a drag in its centre moves it right.
		App.stroke(frame, 160, 235, 260, 235, 260, 235);
		// Dragging its bottom edge up shrinks it about its centre, in the screen's ratio.
		App.stroke(frame, 212, 395, 212, 315, 212, 315);
		cropper.findViewById(R.id.btnCropOK).performClick();
		Intent result = shadowOf(cropper).getResultIntent();
		// Centred where the drag left it, against the photo's right edge: 212 of 320 px.
		assertEquals(212f / 320f, (extra(result, "LEFT") + extra(result, "RIGHT")) / 2, 0.01f);
		assertEquals(0.25f, extra(result, "TOP"), 0.01f);
		assertEquals(0.75f, extra(result, "BOTTOM"), 0.01f);
		assertEquals(320f / 470f, (extra(result, "RIGHT") - extra(result, "LEFT")) / 0.5f, 0.01f);
		// Two taps in the centre snap it to the photo's full height.
		App.stroke(frame, 212, 235, 212, 235);
		App.stroke(frame, 212, 235, 212, 235);
		cropper.findViewById(R.id.btnCropOK).performClick();
		result = shadowOf(cropper).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		assertEquals(PHOTO, result.getData());
		assertEquals(0, result.getIntExtra("ROTATION", -1));
		assertEquals(0f, extra(result, "TOP"), 0.01f);
		assertEquals(1f, extra(result, "BOTTOM"), 0.01f);

		drawing.receiveResult(crop, Activity.RESULT_OK, result);
		run.resume();
		App.frames(activity, 1200);
		assertEquals(activity.getString(R.string.toastInstructions), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getFileStreamPath("background.png").length() > 0);
		assertEquals(0, openStreams);
		Bitmap screen = App.save(activity);
		int w = screen.getWidth() - 1, h = screen.getHeight() - 1;
		assertEquals(255 * extra(result, "LEFT"), Color.red(screen.getPixel(0, h / 2)), 16);
		assertEquals(255 * extra(result, "RIGHT"), Color.red(screen.getPixel(w, h / 2)), 16);
		assertEquals(255 * extra(result, "TOP"), Color.green(screen.getPixel(w / 2, 0)), 16);
		assertEquals(255 * extra(result, "BOTTOM"), Color.green(screen.getPixel(w / 2, h)), 16);
	}

	/** A picked file that is no picture: the app says why and shows the splash instead. */
	@Test
	public void undecodablePictureFallsBackToTheSplash() throws Exception {
		servePhoto("no picture".getBytes(), new Upright());
		App.loadOnWorkerThreads();
		DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, new Intent().setData(PHOTO))
				.setup().get();
		App.worker.join();
		App.frames(activity, 1200);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		App.save(activity);
	}

	/** A photo whose provider tells no orientation, with no cursor or no such column, loads. */
	@Test
	public void photoWithoutOrientationLoads() {
		Upright noColumn = new Upright() {
			public int getColumnIndexOrThrow(String column) {
				throw new IllegalArgumentException(column);
			}

			public int getColumnIndex(String column) {
				return -1;
			}
		};
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (Upright orientation : new Upright[] { null, noColumn }) {
			serveGradientPhoto(orientation);
			ImageCropperActivity cropper = Robolectric
					.buildActivity(ImageCropperActivity.class, new Intent().setData(PHOTO)).setup().get();
			cropper.findViewById(R.id.btnCropOK).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		}
		assertTrue(noColumn.closed);
	}

	/** A photo that finished loading while the user was away is framed on return. */
	@Test
	public void photoLoadedWhileAwayIsFramedOnReturn() throws Exception {
		Semaphore loading = new Semaphore(0), away = new Semaphore(0);
		serveGradientPhoto(new Upright() {
			public boolean moveToFirst() {
				loading.release();
				away.acquireUninterruptibly();
				return true;
			}
		});
		App.loadOnWorkerThreads();
		ActivityController<ImageCropperActivity> run = Robolectric
				.buildActivity(ImageCropperActivity.class, new Intent().setData(PHOTO)).setup();
		loading.acquire();
		run.pause();
		away.release();
		App.worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		run.resume();
		ImageCropperActivity cropper = run.get();
		App.frames(cropper, 100);
		cropper.findViewById(R.id.btnCropOK).performClick();
		Intent result = shadowOf(cropper).getResultIntent();
		assertEquals(0f, extra(result, "TOP"), 0.01f);
		assertEquals(1f, extra(result, "BOTTOM"), 0.01f);
	}

	/** OK before the photo has loaded returns cancelled. */
	@Test
	public void okBeforeThePhotoLoadsCancels() {
		serveGradientPhoto(new Upright());
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ImageCropperActivity cropper = Robolectric
				.buildActivity(ImageCropperActivity.class, new Intent().setData(PHOTO)).setup().get();
		cropper.findViewById(R.id.btnCropOK).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		assertTrue(cropper.isFinishing());
	}

	/** A start with no picture shows the cached background, not the splash. */
	@Test
	public void laterStartShowsTheCachedBackground() throws Exception {
		Bitmap cached = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		cached.eraseColor(Color.BLUE);
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("background.png", 0)) {
			cached.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap screen = App.save(App.start());
		for (int y = 10; y < 470; y += 50) {
			int c = screen.getPixel(160, y);
			assertTrue(Color.blue(c) > 235 && Color.red(c) < 20 && Color.green(c) < 20);
		}
	}
}
