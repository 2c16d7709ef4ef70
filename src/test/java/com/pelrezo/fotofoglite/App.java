/*
 * Test helpers shared by the Robolectric tests. They launch DrawingActivity from the package's
 * launch intent, advance its frames, feed it touches and accelerometer events, and save the screen
 * so pixels can be read back. launch runs AsyncTasks inline on the calling thread, unless
 * loadOnWorkerThreads is called afterwards to change the executor. save clears the pictures
 * directory first, so the one file it reads is the one just written.
 */
package com.pelrezo.fotofoglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelrezo.fotofoglite.stubs.FramePump;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does, drives it as a user would and reads what it saves. */
final class App {

	/**
	 * The result may be null when the directory is missing, which clearPictures checks for.
	 */
	static File[] pictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
	}

	static ActivityController<DrawingActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	static ActivityController<DrawingActivity> launch(Intent intent) {
		// Running AsyncTasks inline means loading has finished by the time setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(DrawingActivity.class, intent).setup();
	}

	/** The last loader started; after loadOnWorkerThreads they run on threads of their own, as on a phone. */
	static Thread worker;

	static void loadOnWorkerThreads() {
		// Each task gets a new thread stored in worker, so a test can join the most recent loader.
		ShadowPausedAsyncTask.overrideExecutor(task -> (worker = new Thread(task)).start());
	}

	static DrawingActivity start() throws InterruptedException {
		DrawingActivity activity = launch().get();
		// 1200 ms of frames lets the splash and fog settle before a test asserts on the screen.
		frames(activity, 1200);
		return activity;
	}

	static void frames(Activity activity, int millis) throws InterruptedException {
		FramePump.run(activity, millis);
	}

	static void clearPictures() {
		File[] files = pictures();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	/** Save from the app's menu; the one picture it wrote. */
	static Bitmap save(Activity activity) throws IOException {
		clearPictures();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		File[] files = pictures();
		assertEquals(1, files.length);
		try (FileInputStream in = new FileInputStream(files[0])) {
			return BitmapFactory.decodeStream(in);
		}
	}

	static View renderView(Activity activity) {
		View view = activity.findViewById(R.id.glSteamyView);
		// The GL view is looked up first. When OpenGL is off, only the classic view exists.
		return view != null ? view : activity.findViewById(R.id.classicSteamyView);
	}

	/** A finger put down at the first point, moved through the others and lifted at the last. */
	static void stroke(View view, int... xy) {
		long t = SystemClock.uptimeMillis();
		// last is the index of the final x. For xy = {40,420,120,420,200,420}, last is 4, which
		// gives DOWN at i=0, MOVE at i=2 and UP at i=4.
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event times step by 10 ms per array index, so the three points above fall at t, t+20
			// and t+40.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xy[i], xy[i + 1], 0));
		}
	}

	/** The phone's accelerometer; add it before the activity starts listening. */
	static Sensor accelerometer() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(sensor);
		return sensor;
	}

	static void accelerate(Sensor sensor, float x, float y, float z) {
		// The timestamp is in nanoseconds, as sensor events carry it.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static int lum(Bitmap bm, int x, int y) {
		int c = bm.getPixel(x, y);
		// The plain mean of red, green and blue, from 0 to 255. Pure red gives 255/3 = 85.
		return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
	}

	private App() {
	}
}
