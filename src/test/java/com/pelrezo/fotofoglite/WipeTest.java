package com.pelrezo.fotofoglite;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WipeTest {

	/** A stroke wipes the fog along its path only; the lifted finger leaves a drop that runs down. */
	@Test
	public void strokeWipesItsPathAndLeavesADropThatRunsDown() throws Exception {
		Sensor accelerometer = App.accelerometer();
		DrawingActivity activity = App.start();
		View view = App.renderView(activity);
		App.stroke(view, 40, 420, 80, 420, 120, 420, 160, 420, 200, 420);
		App.stroke(view, 250, 420, 250, 420);
		App.accelerate(accelerometer, 0, 9.8f, 0);
		App.frames(activity, 3000);
		Bitmap screen = App.save(activity);

		for (int x = 60; x <= 180; x += 10)
			assertTrue("wiped at " + x, App.lum(screen, x, 420) < 20);
		// Above, below and beside the stroke the fog stays.
		assertTrue(App.lum(screen, 120, 395) > 100);
		assertTrue(App.lum(screen, 120, 460) > 100);
		assertTrue(App.lum(screen, 230, 420) > 100);
		// The drop's trail runs down from where the second finger lifted. The drop starts thin and
		// its speed and size are random, so the trail is looked for 10 to 30 px below.
		int darkest = 255;
		for (int y = 430; y <= 450; y++)
			for (int x = 244; x <= 256; x++)
				darkest = Math.min(darkest, App.lum(screen, x, y));
		assertTrue("trail: " + darkest, darkest < 60);
	}

	/** A second finger that lifts leaves a drop under itself, none under the first, still down. */
	@Test
	public void secondFingerLiftingLeavesTheFirstDown() throws Exception {
		Sensor accelerometer = App.accelerometer();
		DrawingActivity activity = App.start();
		View view = App.renderView(activity);
		long t = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 80, 300));
		view.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 80, 300, 240, 300));
		view.dispatchTouchEvent(fingers(t + 20, MotionEvent.ACTION_POINTER_UP | second, 80, 300, 240, 300));
		App.accelerate(accelerometer, 0, 9.8f, 0);
		App.frames(activity, 3000);
		Bitmap screen = App.save(activity);

		int first = 255, lifted = 255;
		for (int y = 310; y <= 330; y++)
			for (int x = -6; x <= 6; x++) {
				first = Math.min(first, App.lum(screen, 80 + x, y));
				lifted = Math.min(lifted, App.lum(screen, 240 + x, y));
			}
		assertTrue("trail: " + lifted, lifted < 60);
		assertTrue("under the finger still down: " + first, first > 100);
	}

	/** Fingers 0, 1, ... at the given points, at time t. */
	private static MotionEvent fingers(long t, int action, int... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** The first 128 touches store the finger's ratio; a later start doesn't measure again. */
	@Test
	public void first128TouchesCalibrateOnce() throws Exception {
		DrawingActivity activity = App.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int[] touches = new int[2 * 127];
		for (int i = 0; i < 127; i++) {
			touches[2 * i] = 40 + 2 * i % 240;
			touches[2 * i + 1] = 300;
		}
		App.stroke(App.renderView(activity), touches);
		App.frames(activity, 200);
		assertFalse(prefs.contains("touch_ratio"));

		App.stroke(App.renderView(activity), 100, 200, 100, 200);
		App.frames(activity, 200);
		// 5.5 mm at 160 dpi against a trace of pressure 1 and size 1: 34.6 / 84 px.
		assertEquals(41, prefs.getInt("touch_ratio", 0));
		assertFalse(prefs.getBoolean("need_calibration", true));

		activity.finish();
		prefs.edit().putInt("touch_ratio", 100).commit();
		DrawingActivity again = App.start();
		App.stroke(App.renderView(again), touches);
		App.stroke(App.renderView(again), 100, 200, 100, 200);
		App.frames(again, 200);
		assertEquals(100, prefs.getInt("touch_ratio", 0));
	}
}
