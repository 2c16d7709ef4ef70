/*
 * Renders fog over a photo that finger traces wipe away, acting as the render view's update/draw
 * callback. Each update lazily creates the foreground bitmap and repaints the fog when the erase
 * flag is set. It feeds touch events to per-pointer traces built by the factory and steps all
 * traces with the accelerometer vector. It also animates the foreground and background alpha
 * before handing off to an optional extra callback. clear, fill and setAlphaForeground only set
 * flags and targets, mostly under the engine's lock, and update acts on them. A trace factory must
 * be set before the first touch arrives.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.SparseArray;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SteamyEngine implements IRenderView.Callback {

	private MultiTouchHandler touchHandler;
	private AccelerometerHandler accelHandler;
	private Context context;
	private IRenderView.Callback callback;

	private IScreenBitmap bmForeground;
	private IScreenBitmap bmBackground;
	private IRenderView render;
	private Canvas cvForeground;
	private OnTouchListener touchListener;

	/**
	 * Maps each pointer id to its active trace, while traces keeps every trace still animating,
	 * including those whose finger has lifted.
	 */
	private SparseArray<ITrace> maptraces = new SparseArray<ITrace>(256);

	private List<ITrace> traces = new ArrayList<ITrace>();

	/**
	 * shouldErase repaints the fog at the next update, shouldFill fades the foreground up to
	 * alphaMax, and shouldClear fades it to 0 and then requests an erase.
	 */
	private boolean shouldErase = false;
	private boolean shouldFill = false;
	private boolean shouldClear = false;

	private float[] accelVector = new float[3];

	private ITraceFactory factory;

	private float alphaForeground;
	private float alphaBackground;
	private int alphaMax;
	private int color;

	/**
	 * Seconds to fade across the full 0..255 range: 0.75 for the foreground and 1 for the
	 * background.
	 */
	private final static float SPEED_FADE_FOREGROUND = 0.75f;
	private final static float SPEED_FADE_BACKGROUND = 1f;

	public interface OnTouchListener {
		public void onTouch(TouchEvent e);
	}

	public SteamyEngine(Context context, IRenderView render) {
		this.render = render;
		this.context = context;
		render.addCallback(this);
		touchHandler = new MultiTouchHandler(render.getView());
		accelHandler = new AccelerometerHandler(context);
		clear();
	}

	/**
	 * After this call the engine keeps no handlers, render or bitmaps, so none of its other
	 * methods can run again.
	 */
	public void OnDestroy() {
		touchHandler = null;
		context = null;
		touchListener = null;
		accelHandler.pause();
		accelHandler = null;
		callback = null;
		factory = null;
		render = null;
		maptraces.clear();
		maptraces = null;
		traces.clear();
		traces = null;
		cvForeground = null;
		if (bmForeground != null)
			bmForeground.recycle();
		bmForeground = null;
		bmBackground = null;
	}

	synchronized public void setOnTouchListener(OnTouchListener listener) {
		touchListener = listener;
	}

	public void setTraceFactory(ITraceFactory factory) {
		this.factory = factory;
	}

	public void registerCallbacks(IRenderView.Callback callback) {
		this.callback = callback;
	}

	public void clear() {
		shouldClear = true;
		shouldFill = false;
	}

	public void fill() {
		fill(255);
	}

	public void fill(int maxAlpha) {
		synchronized (this) {
			alphaMax = maxAlpha;
			// Filling first repaints fresh fog, then fades it in.
			shouldErase = true;
			shouldClear = false;
			shouldFill = true;
		}
	}

	public void setBackground(IScreenBitmap background) {
		synchronized (this) {
			clear();
			// Both layers restart from transparent, so the new background fades in while the fog
			// clears and is later redrawn.
			alphaForeground = 0;
			alphaBackground = 0;
			this.bmBackground = background;
		}
	}

	public void setAlphaForeground(int alpha) {
		synchronized (this) {
			alphaMax = alpha;
			shouldFill = true;
		}
	}

	public int getAlphaForeground() {
		// Reports the alpha last pushed to the paint, which is alphaForeground truncated to an
		// int.
		return paintForeground.getAlpha();
	}

	public void OnPause() {
		render.OnPause();
		accelHandler.pause();
	}

	public void OnResume() {
		if (bmBackground != null)
			bmBackground.setDirty();
		if (bmForeground != null)
			bmForeground.setDirty();
		accelHandler.resume();
		render.OnResume();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return this.color;
	}

	public void save(Bitmap.CompressFormat format, int quality, OutputStream out) {
		// Flattens the background and the foreground, at its current alpha, into an RGB_565 image;
		// both bitmaps must already exist.
		Bitmap bm = Bitmap.createBitmap(bmBackground.getWidth(),
				bmBackground.getHeight(), Bitmap.Config.RGB_565);
		Canvas cv = new Canvas(bm);
		cv.drawBitmap(bmBackground.getBitmap(), 0, 0, null);
		cv.drawBitmap(bmForeground.getBitmap(), 0, 0, paintForeground);
		bm.compress(format, quality, out);
		bm.recycle();
		Utils.gc();
	}

	private Paint paintForeground = new Paint();
	private Paint paintBackground = new Paint();

	/**
	 * Rebuilds the fog layer and drops all traces: a blurred copy of the background, then the fog
	 * texture at alpha 210, then a tint of color at alpha 80.
	 */
	private void pClear() {
		traces.clear();
		Paint p = new Paint();
		p.setAntiAlias(true);
		if (bmBackground != null) {
			Bitmap bl = Utils.getBlurryBitmap(bmBackground.getBitmap());
			cvForeground.drawBitmap(bl, 0, 0, p);
			bl.recycle();
			Utils.gc();
		}

		p.setAlpha(210);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap fog = BitmapFactory.decodeResource(context.getResources(),
				R.raw.fog, opts);

		Matrix matrix = new Matrix();
		float sx = 1.0f, sy = 1.0f;
		// The fog is only stretched, never shrunk: for example, a 480-wide texture on a 720-wide
		// view gives sx 1.5, while a wider texture keeps sx 1.
		if (fog.getWidth() < bmForeground.getWidth())
			sx = (float) bmForeground.getWidth() / (float) fog.getWidth();

		if (fog.getHeight() < bmForeground.getHeight())
			sy = (float) bmForeground.getHeight() / (float) fog.getHeight();

		matrix.postScale(sx, sy);
		cvForeground.drawBitmap(fog, matrix, p);

		fog.recycle();
		Utils.gc();

		p.setColor(color);
		p.setAlpha(80);
		cvForeground.drawPaint(p);

		paintForeground.setAlpha((int) alphaForeground);
		shouldErase = false;
	}

	private void updateTouch(float deltaTime) {

		List<TouchEvent> events = touchHandler.getTouchEvents();
		if (events.size() > 0) {
			Iterator<TouchEvent> iter = events.iterator();

			while (iter.hasNext()) {
				TouchEvent event = iter.next();
				if (touchListener != null)
					touchListener.onTouch(event);
				// A down event starts a fresh trace for this pointer
				if (event.type == TouchEvent.TOUCH_DOWN)
					maptraces.remove(event.pointer);
				// A missing entry, after a down event or for a pointer with no trace, makes a
				// new trace.
				ITrace trace = maptraces.get(event.pointer);
				if (trace != null) {
					trace.feed(event);
					// An up event ends the trace for this pointer
					if (event.type == TouchEvent.TOUCH_UP)
						maptraces.remove(event.pointer);
				} else {
					// Throws if no factory has been set.
					trace = factory.build(cvForeground);
					trace.feed(event);
					traces.add(trace);
					maptraces.put(event.pointer, trace);
				}
			}
		}
		accelHandler.getVector(accelVector);

		Iterator<ITrace> it = traces.iterator();
		while (it.hasNext()) {
			ITrace t = it.next();
			// A trace that returns false, finished with all its drops, is removed for good.
			if (!t.update(deltaTime, accelVector))
				it.remove();
		}
	}

	@Override
	public void update(float deltaTime) {

		// A frame gap over 0.2 s counts as zero, so a stall does not make fades or drops jump.
		if (deltaTime > 0.2)
			deltaTime = 0;

		if (bmForeground == null) {
			// Sized from the view at the first update, when its dimensions are known.
			bmForeground = render.createBitmap(Bitmap.createBitmap(render
					.getView().getWidth(), render.getView().getHeight(),
					Bitmap.Config.ARGB_8888));
			cvForeground = new Canvas(bmForeground.getBitmap());
		}

		if (shouldErase)
			pClear();

		updateTouch(deltaTime);

		if (shouldFill) {
			// Example: deltaTime 0.05 adds 255 * 0.05 / 0.75 = 17, so a full fade-in takes 15 such
			// frames.
			alphaForeground += (255.f * deltaTime) / SPEED_FADE_FOREGROUND;
			if (alphaForeground > alphaMax) {
				alphaForeground = alphaMax;
				shouldFill = false;
			}
			paintForeground.setAlpha((int) alphaForeground);
		}

		if (shouldClear) {
			alphaForeground -= (255.f * deltaTime) / SPEED_FADE_FOREGROUND;
			if (alphaForeground < 0) {
				alphaForeground = 0;
				// Once fully transparent, the fog is repainted on the next frame while it is still
				// invisible.
				shouldErase = true;
				shouldClear = false;
			}
			paintForeground.setAlpha((int) alphaForeground);
		}

		if (alphaBackground < 255) {
			alphaBackground += (255.f * deltaTime) / SPEED_FADE_BACKGROUND;
			if (alphaBackground > 255)
				alphaBackground = 255;
			paintBackground.setAlpha((int) alphaBackground);
		}

		if (callback != null)
			callback.update(deltaTime);

		bmForeground.setDirty();
	}

	@Override
	public void draw(IScreen screen) {
		// Holds the same lock as the setters; nothing is drawn until a background has been set.
		synchronized (this) {
			if (bmBackground != null) {
				screen.drawBitmap(bmBackground, 0, 0, paintBackground);
				screen.drawBitmap(bmForeground, 0, 0, paintForeground);
			}
		}

		if (callback != null)
			callback.draw(screen);
	}
}
