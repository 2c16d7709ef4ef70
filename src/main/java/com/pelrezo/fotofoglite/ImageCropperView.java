/*
 * Shows a bitmap scaled into bmRect with a yellow crop outline (rect) over it, which the user can
 * drag, stretch or double-tap; getCrop reports the outline as fractions of bmRect. onDraw lays out
 * bmRect on every draw and seeds rect on the first draw after a bitmap is set, so touches and
 * getCrop rely on a draw having happened. onTouch picks a gesture on ACTION_DOWN, applies it on
 * ACTION_MOVE and finishes it on release. It does so through moveTo, setWidth and setHeight, which
 * keep rect inside bmRect and give it the screen's aspect ratio.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

public class ImageCropperView extends View implements View.OnTouchListener {

	final static int NONE = 0;
	final static int MOVE = 1;
	final static int STRETCH_HEIGHT = 2;
	final static int STRETCH_WIDTH = 3;

	/**
	 * Counts presses that start in the outline's central area; a drag or any other gesture resets
	 * it, and reaching 2 on release triggers the snap-to-fill in onTouch.
	 */
	int tap;
	/**
	 * Gesture chosen on ACTION_DOWN (NONE, MOVE or a STRETCH value); it is reset to NONE on
	 * release.
	 */
	private int type;
	private Rect rect;
	private Rect bmRect;
	private Paint paint;

	private Bitmap bm;

	Bitmap bmArrowVertical;
	Bitmap bmArrowHorizontal;

	/**
	 * Display metrics serve both to convert millimetres to pixels and as the aspect ratio the crop
	 * outline keeps.
	 */
	DisplayMetrics metrics;

	public ImageCropperView(Context context) {
		super(context);
		setup(context);
	}

	public ImageCropperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public ImageCropperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Until onDraw has laid out bmRect its size is zero, so the results are not usable. Example:
	 * bmRect left 0 and width 1080 with rect.left 270 gives crop.left 0.25.
	 */
	public void getCrop(RectF crop) {
		crop.top = (float) (rect.top - bmRect.top) / (float) bmRect.height();
		crop.bottom = (float) (rect.bottom - bmRect.top)
				/ (float) bmRect.height();
		crop.left = (float) (rect.left - bmRect.left) / (float) bmRect.width();
		crop.right = (float) (rect.right - bmRect.left)
				/ (float) bmRect.width();
	}

	private float mmToPixels(float mm) {
		// densityDpi is pixels per inch and an inch is 25.4 mm, so 5 mm at 480 dpi gives 94.5,
		// which the caller casts to 94.
		return metrics.densityDpi * mm / 25.4f;
	}
	
	private void setup(Context context) {
		metrics = this.getResources().getDisplayMetrics();

		paint = new Paint();
		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);

		rect = new Rect();
		bmRect = new Rect();

		try {
			// The arrows are then rescaled to an exact thumbSize square; if loading throws, the
			// error is logged and the arrow bitmaps stay null.
			int thumbSize = (int) mmToPixels(5);
			bmArrowVertical = Utils.getScaledBitmap(context, "arrowvertical.png", thumbSize, null);
			bmArrowHorizontal = Utils.getScaledBitmap(context, "arrowhorizontal.png", thumbSize, null);
			bmArrowVertical = Bitmap.createScaledBitmap(bmArrowVertical, thumbSize, thumbSize, true);
			bmArrowHorizontal = Bitmap.createScaledBitmap(bmArrowHorizontal, thumbSize, thumbSize, true);

		} catch (IOException e) {
			Log.e(context.getPackageName(), e.getMessage(), e);
		}

		this.setOnTouchListener(this);
	}

	public void setBitmap(Bitmap bitmap) {
		bm = bitmap;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (bm != null) {

			if (bmRect.isEmpty()) {
				bmRect.set(0, 0, getWidth(), getHeight());
			}

			if (bm != null) {

				float ratio = (float) bm.getHeight() / (float) bm.getWidth();
				
				int w;
				int h;

				// A portrait screen fits the bitmap to the view width, otherwise to the view
				// height, keeping the bitmap's aspect ratio. Example: view width 1080 and a
				// 4000x3000 bitmap (ratio 0.75) give 1080x810, centred vertically.
				if (metrics.widthPixels < metrics.heightPixels) {
					w = getWidth();
					h =(int) ( w * ratio );
				}
				else {
					h = getHeight();
					w = (int) ( h / ratio );
				}

				int top = (getHeight() - h) / 2;
				int left = (getWidth() - w) / 2;
				int right = left + w;
				int bottom = top + h;

				bmRect.set(left, top, right, bottom);
				
				canvas.drawBitmap(bm, null, bmRect, null);
			}

			// Seeds the outline once as a zero-size rect at the centre of bmRect, then grows it
			// along bmRect's shorter side; setWidth/setHeight cap it so it stays within bmRect at
			// the screen's aspect ratio.
			if (rect.isEmpty()) {
				rect = new Rect(0, 0, 0, 0);

				moveTo(
					rect, 
					bmRect.left + bmRect.width() / 2, 
					bmRect.top + bmRect.height() / 2,
					null);
				
				if (bmRect.width() < bmRect.height()) {
					setWidth(rect, bmRect.width(), bmRect);
				}
				else {
					setHeight(rect, bmRect.height(), bmRect);
				}
			}

			canvas.drawRect(rect, paint);

			// While stretching, one arrow is centred on the midpoint of each edge.
			if (type == STRETCH_HEIGHT || type == STRETCH_WIDTH) {
				canvas.drawBitmap(bmArrowVertical,
					(rect.left + rect.right - bmArrowVertical.getWidth()) / 2,
					rect.top - bmArrowHorizontal.getHeight() / 2, null);
				
				canvas.drawBitmap(bmArrowVertical,
					(rect.left + rect.right - bmArrowVertical.getWidth()) / 2,
					rect.bottom - bmArrowHorizontal.getHeight() / 2, null);
				
				canvas.drawBitmap(bmArrowHorizontal,
					rect.left - bmArrowHorizontal.getWidth() / 2,
					(rect.top + rect.bottom - bmArrowVertical.getHeight()) / 2, null);
				
				canvas.drawBitmap(bmArrowHorizontal,
					rect.right - bmArrowHorizontal.getWidth() / 2,
					(rect.top + rect.bottom - bmArrowVertical.getHeight()) / 2, null);
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			Rect r = new Rect();

			// A press inside the central area (20% trimmed from each side) starts a move. The 30
			// px bands around each edge are checked afterwards and override it, so near the edges
			// of a small outline stretching wins, and the top and bottom bands, checked last, win
			// at corners.
			if (isInside(rect, event.getX(), event.getY(), 0.80f)){ 
				type = MOVE;
				tap++;
			}
				
			r.set(rect.right - 30, rect.top, rect.right + 30, rect.bottom);
			if (r.contains((int) event.getX(), (int) event.getY()))
				type = STRETCH_WIDTH;

			r.set(rect.left - 30, rect.top, rect.left + 30, rect.bottom);
			if (r.contains((int) event.getX(), (int) event.getY()))
				type = STRETCH_WIDTH;

			r.set(rect.left, rect.top - 30, rect.right, rect.top + 30);
			if (r.contains((int) event.getX(), (int) event.getY()))
				type = STRETCH_HEIGHT;

			r.set(rect.left, rect.bottom - 30, rect.right, rect.bottom + 30);
			if (r.contains((int) event.getX(), (int) event.getY()))
				type = STRETCH_HEIGHT;

			if (type == STRETCH_HEIGHT || type == STRETCH_WIDTH)
				invalidate();

			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		{
			// A move released on the second tap, with no drag in between, snaps the outline to the
			// full height of bmRect if it is taller than wide, or to the full width otherwise. It
			// first shifts the centre so the enlarged outline fits. Example: bmRect 1000x600 at
			// the origin and rect 200x300 centred at x 100 give half the new width as
			// 600*200/300/2 = 200, so x = max(100, 200) = 200 before setHeight(600).
			if(type == MOVE) {
				if(tap >= 2 ) {
					if(rect.width() < rect.height() ) {
						int x;
						if (rect.centerX() < bmRect.centerX() ) {
							x = (int) Math.max(rect.centerX(), 
									bmRect.left + (float) bmRect.height() * (float) rect.width() / (float) rect.height() / 2f );
						}
						else {
							x = (int) Math.min(rect.centerX(), 
									bmRect.right - (float) bmRect.height() * (float) rect.width() / (float) rect.height() / 2f );
						}
						
						moveTo(rect, x,	bmRect.centerY(), bmRect);
						setHeight(rect, bmRect.height(), bmRect);
					}
					else {
						int y;
						if (rect.centerY() < bmRect.centerY() ) {
							y = (int) Math.max(rect.centerY(), 
									bmRect.top + (float) bmRect.width() * (float) rect.height() / (float) rect.width() / 2f );
						}
						else {
							y = (int) Math.min(rect.centerY(), 
									bmRect.bottom - (float) bmRect.width() * (float) rect.height() / (float) rect.width() / 2f );
						}
						
						moveTo(rect, bmRect.centerX(), y, bmRect);
						setWidth(rect, bmRect.width(), bmRect);
					}
					tap = 0;
				}
			}
			else{
				// Any release that ends a non-move gesture clears the count, so both taps must
				// start inside the outline.
				tap = 0;
			}	

			type = NONE;

			invalidate();
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (type == MOVE) {
				// Dragging cancels a pending double tap.
				tap = 0;
				moveTo(rect, (int)event.getX(), (int)event.getY(), bmRect);
			} 
			else if (type == STRETCH_HEIGHT) {
				// Stretching sets the size to twice the finger's distance from the centre, so the
				// outline grows symmetrically. A finger 150 px below the centre gives height 300,
				// and setHeight then derives the width.
				setHeight(rect, (int) Math.abs((event.getY() - rect.centerY()) * 2), bmRect);
			} 
			else if (type == STRETCH_WIDTH) {
				setWidth(rect, (int) Math.abs((event.getX() - rect.centerX()) * 2), bmRect);
			}
			
			if (type != NONE)
				invalidate();
			break;
		default:
			break;

		}
		// Returning true consumes ACTION_DOWN, so the view keeps receiving the MOVE and UP events
		// of the gesture.
		return true;

	}

	/**
	 * Clamps the new centre so the rect, at unchanged size, stays within bounds (the whole screen
	 * when null); e.g. width 200 and bounds.left 0 move x from 50 to 100. Half sizes use integer
	 * division, so an odd width or height comes out one pixel smaller.
	 */
	private void moveTo(Rect r, int x, int y, Rect bounds) {
		int width = r.right - r.left;
		int height = r.bottom - r.top;

		if (bounds == null) {
			bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
		}

		if (x < bounds.left + width / 2)
			x = bounds.left + width / 2;
		if (x > bounds.right - width / 2)
			x = bounds.right - width / 2;
		if (y < bounds.top + height / 2)
			y = bounds.top + height / 2;
		if (y > bounds.bottom - height / 2)
			y = bounds.bottom - height / 2;

		r.set(x - width / 2, y - height / 2, width / 2 + x, height / 2 + y);
	}

	/**
	 * Keeps the centre and sets width w, capped so that both w and the derived height w *
	 * heightPixels/widthPixels fit between the centre and the nearest bounds. Example: a 1080x1920
	 * screen (ratio about 1.78) with centre (540, 300) in 1080x600 bounds gives wmax 1080 and hmax
	 * 600, so wmax becomes 337 and a request of 1080 yields 337x599.
	 */
	private void setWidth(Rect r, int w, Rect bounds) {
		float ratio = (float) metrics.heightPixels / (float) metrics.widthPixels;

		int centerx = r.centerX();
		int centery = r.centerY();

		if (bounds == null) {
			bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
		}

		int wmax = Math.min(
				r.centerX() - bounds.left, 
				bounds.right - r.centerX()) * 2;

		int hmax = Math.min(
				r.centerY() - bounds.top, 
				bounds.bottom - r.centerY()) * 2;

		wmax = (int) Math.min(
				hmax / ratio, 
				wmax);

		w = Math.min(w, wmax);
		int h = (int) (w * ratio);

		r.left = centerx - w / 2;
		r.right = w / 2 + centerx;
		r.top = centery - h / 2;
		r.bottom = h / 2 + centery;

	}

	/**
	 * Mirrors setWidth, deriving the width from the height by widthPixels/heightPixels and capping
	 * with the same bounds check.
	 */
	private void setHeight(Rect r, int h, Rect bounds) {
		float ratio = (float) metrics.widthPixels / (float) metrics.heightPixels;

		int centerx = r.centerX();
		int centery = r.centerY();

		if (bounds == null) {
			bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
		}

		int wmax =     Math.min(
				r.centerX() - bounds.left, 
				bounds.right - r.centerX()) * 2;

		int hmax =     Math.min(
				r.centerY() - bounds.top, 
				bounds.bottom - r.centerY()) * 2;

		hmax = (int) Math.min(
				wmax / ratio, 
				hmax);

		h = Math.min(h, hmax);
		int w = (int) (h * ratio);

		r.top = centery - h / 2;
		r.bottom = h / 2 + centery;
		r.left = centerx - w / 2;
		r.right = w / 2 + centerx;

	}

	// true if the point lies strictly inside the rect shrunk by (1 - ratio) of its size on each side
	private boolean isInside(	Rect rect, 
								float x, 
								float y,
								float ratio) {
		
		// With ratio 0.80 the margin is 20% of each dimension, e.g. 40 px on each side of a 200 px
		// wide rect.
		float w = (float) rect.width() * ( 1f - ratio );
		float h = (float) rect.height() * ( 1f - ratio );
		
		return 	y > rect.top + h && 
				y < rect.bottom - h && 
				x > rect.left + w && 
				x < rect.right - w; 
	}
}
