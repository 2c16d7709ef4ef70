package com.pelrezo.fotofoglite.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import com.pelrezo.fotofoglite.R;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for GLSurfaceView's render thread, which never draws under Robolectric because no
 * surface ever exists. For the GL renderer it creates the surface once, with the view's size, and
 * then draws a frame every 16 ms through NullGL, until the frames add up to the time asked for.
 * The 2D renderer draws on its own thread (see ShadowCanvasSurfaceView), so then this only lets
 * the time pass. Robolectric's window has no surface either, so each frame also draws the
 * activity's views, as the screen would, and between frames the main looper runs what was posted
 * to it.
 */
public final class FramePump {

	private static final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	private static Bitmap screen;

	public static void run(Activity activity, int millis) throws InterruptedException {
		View view = activity.findViewById(R.id.glSteamyView);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view;
		if (renderer != null && surfaces.add(view)) {
			renderer.onSurfaceCreated(NullGL.GL, null);
			renderer.onSurfaceChanged(NullGL.GL, view.getWidth(), view.getHeight());
		}
		// The engine counts a frame over 0.2 s as no time, so only shorter frames count here too: a
		// slow or busy machine gets more frames, not shorter fades. Wall time is capped at 5 times.
		long end = System.currentTimeMillis() + 5L * millis, counted = 0, last = 0;
		do {
			long now = System.nanoTime();
			if (last != 0 && now - last <= 200000000L)
				counted += now - last;
			last = now;
			if (renderer != null)
				renderer.onDrawFrame(NullGL.GL);
			View window = activity.getWindow().getDecorView();
			if (screen == null || screen.getWidth() != window.getWidth() || screen.getHeight() != window.getHeight())
				screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(screen));
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idle();
		} while (counted < millis * 1000000L && System.currentTimeMillis() < end);
	}

	private FramePump() {
	}
}
