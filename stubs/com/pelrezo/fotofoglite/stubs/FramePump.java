package com.pelrezo.fotofoglite.stubs;

import android.app.Activity;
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
 * then draws a frame every 16 ms through NullGL. The 2D renderer draws on its own thread (see
 * ShadowCanvasSurfaceView), so then this only lets the time pass. Between frames the main looper
 * runs what was posted to it.
 */
public final class FramePump {

	private static final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	public static void run(Activity activity, int millis) throws InterruptedException {
		View view = activity.findViewById(R.id.glSteamyView);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view;
		if (renderer != null && surfaces.add(view)) {
			renderer.onSurfaceCreated(NullGL.GL, null);
			renderer.onSurfaceChanged(NullGL.GL, view.getWidth(), view.getHeight());
		}
		long end = System.currentTimeMillis() + millis;
		do {
			if (renderer != null)
				renderer.onDrawFrame(NullGL.GL);
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	private FramePump() {
	}
}
