package com.pelrezo.fotofoglite.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the screen behind a SurfaceView, which Robolectric does not have: its holder's
 * surface is always valid and lockCanvas draws into a bitmap the size of the view, so a render
 * thread such as FastRenderView's runs its frames. Register it with @Config(shadows = ...).
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final SurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};
		private Bitmap screen;

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
			if (screen == null || screen.getWidth() != width || screen.getHeight() != height)
				screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
