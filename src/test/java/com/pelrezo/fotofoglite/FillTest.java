/*
 * Tests that clear the fog and then try to refill it, either by shaking the emulated accelerometer
 * or by feeding loud microphone input. The result is judged by luminance at (160, 440).
 */
package com.pelrezo.fotofoglite;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FillTest {

	/** The splash with its fog cleared away: black below the words. */
	private static DrawingActivity cleared() throws Exception {
		DrawingActivity activity = App.start();
		shadowOf(activity).clickMenuItem(R.id.menu_clear);
		App.frames(activity, 1000);
		assertTrue(App.lum(App.save(activity), 160, 440) < 20);
		return activity;
	}

	/** A shake refills the cleared fog; a gentle movement doesn't. */
	@Test
	public void shakeRefillsTheFog() throws Exception {
		// The sensor has to be registered before the activity starts listening, so this comes
		// before cleared().
		Sensor accelerometer = App.accelerometer();
		DrawingActivity activity = cleared();
		for (int i = 0; i < 5; i++) {
			// y alternates between 9.8 and 10.8 every 120 ms. That swing of 1 is too small, so the
			// fog must stay cleared.
			App.accelerate(accelerometer, 0, 9.8f + i % 2, 0);
			Thread.sleep(120);
		}
		App.frames(activity, 1000);
		assertTrue(App.lum(App.save(activity), 160, 440) < 20);

		for (int i = 0; i < 5; i++) {
			// x alternates between 0 and 20 every 120 ms, which counts as a shake and must bring
			// the fog back.
			App.accelerate(accelerometer, i % 2 * 20, 9.8f, 0);
			Thread.sleep(120);
		}
		App.frames(activity, 1000);
		assertTrue(App.lum(App.save(activity), 160, 440) > 100);
	}

	/** Blowing into the microphone thickens the fog; quiet sound doesn't. */
	@Test
	public void blowThickensTheFog() throws Exception {
		DrawingActivity activity = cleared();
		App.frames(activity, 1000);
		assertTrue(App.lum(App.save(activity), 160, 440) < 20);

		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				// Every sample is 20000, which the app must read as loud input.
				Arrays.fill(samples, offset, offset + size, (short) 20000);
				return size;
			}
		});
		App.frames(activity, 1500);
		assertTrue(App.lum(App.save(activity), 160, 440) > 60);
	}
}
