/*
 * Wipes a path through the fog canvas: a DST_OUT paint makes every circle or bitmap stamp clear
 * the pixels beneath it. feed takes the pointer's touch events, stamping once for the first and
 * along the whole segment for each later one. Direction reversals and the up event add DropDrawer
 * drops. update runs those drops each frame and reports whether the engine should keep the trace.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SteamyTrace implements ITrace {

	/**
	 * Last movement vector longer than 20 px on some axis, kept to spot a reversal in direction.
	 */
	private float lastDistX, lastDistY;
	private LowPassFilter filter = new LowPassFilter(0.1f);
	private TouchEvent lastEvent;
	private float scale = 1.0f;
	private Bitmap bitmap;

	private Canvas canvas;
	private Paint paint;

	private List<DropDrawer> drops = new ArrayList<DropDrawer>();
	private boolean is_finished;
	private int dpi;

	SteamyTrace(Canvas canvas, int dpi) {
		this.canvas = canvas;
		this.dpi = dpi;

		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_OUT));
		paint.setAntiAlias(true);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public static float radiusOf(float scale, float size, float pressure) {
		// Example: scale 1, size 0.2 and pressure 0.5 give 20 * 0.8 = 16 px.
		return 20 * scale * (0.1f + size + pressure);
	}

	private float lastRadius;

	private float radiusOf(TouchEvent event) {
		return radiusOf(scale, event.size, event.pressure);
	}

	private RectF dst = new RectF();

	private void drawTouch(TouchEvent event) {

		// Smooths the radius using the time since the previous event (the timestamp difference
		// divided by 1000); the first event passes 0.
		lastRadius = filter.apply(radiusOf(event),
				(float) (lastEvent == null ? 0.0 : (event.timestamp - lastEvent.timestamp) / 1000.0));
		if (bitmap == null)
			canvas.drawCircle(event.x, event.y, lastRadius, paint);
		else {
			dst.left = event.x - lastRadius;
			dst.top = event.y - lastRadius;
			dst.right = event.x + lastRadius;
			dst.bottom = event.y + lastRadius;
			canvas.drawBitmap(bitmap, null, dst, paint);
		}
	}

	private float dist(TouchEvent t1, TouchEvent t2) {
		float distX = t1.x - t2.x;
		float distY = t1.y - t2.y;
		return FloatMath.sqrt(distX * distX + distY * distY);
	}

	private void drawTouchBetween(TouchEvent prev, TouchEvent curr) {

		// An event not later than the previous one, including a repeated timestamp, draws nothing.
		if (prev.timestamp >= curr.timestamp) {
			return;
		}

		float D = dist(prev, curr);
		// Points under 5 px apart need no interpolation, so only the current one is stamped.
		if (D < 5)
		{
			drawTouch(curr);
			return;
		}
		TouchEvent t = new TouchEvent(prev);

		float distX = Math.abs(curr.x-prev.x);
		float distY = Math.abs(curr.y-prev.y);
		
		float theta; 
		// theta is the segment's angle to the x axis, within 0..π/2; the direction comes from the
		// sign checks below.
		if (distX>distY)
		{ theta = (float) Math.acos(distX/D); } else { theta = (float) Math.asin(distY/D); }

		float dp = curr.pressure - prev.pressure;
		float ds = curr.size - prev.size;
		float dt = (float) (curr.timestamp - prev.timestamp);

		// Step from prev towards curr, interpolating pressure, size and time
		while (dist(t,curr)>=5) {
			// Each step is about a third of the radius plus 1 px, so it always moves forward and
			// is clamped at curr; e.g. radius 16 and theta 0 give dx ≈ 6.3.
			float dx = (float) (0.33f * lastRadius * Math.cos(theta))+1;
			float dy = (float) (0.33f * lastRadius * Math.sin(theta))+1;
			if (prev.x<curr.x) 
			{t.x += dx;
			if (t.x>curr.x) t.x=curr.x;} else 
			{
				t.x -= dx;
				if (t.x<curr.x) t.x=curr.x;
			}
			if (prev.y<curr.y) 
			{t.y += dy;
			if (t.y>curr.y) t.y=curr.y;} else 
			{
				t.y -= dy;
				if (t.y<curr.y) t.y=curr.y;
			}
			// The fraction of the straight distance covered so far sets the interpolated time,
			// pressure and size.
			float ratio = dist(prev, t) / D;
			t.timestamp = prev.timestamp + ratio * dt;
			t.pressure = prev.pressure + ratio * dp;
			t.size = prev.size + ratio * ds;
			drawTouch(t);
		}
		drawTouch(curr);
	}

	@Override
	public boolean update(float deltaTime, float[] accelVector) {
		// A trace with no drops lives until it has seen its up event.
		if (drops.size() == 0)
			return !is_finished;
		Iterator<DropDrawer> iter = drops.iterator();
		while (iter.hasNext()) {
			DropDrawer d = iter.next();
			if (!d.draw(deltaTime, accelVector))
				iter.remove();
		}
		return true;
	}

	@Override
	public void feed(TouchEvent event) {
		if (lastEvent == null) {
			drawTouch(event);
			// Allocated empty here and filled by the copy at the end.
			lastEvent = new TouchEvent();
		} else {
			drawTouchBetween(lastEvent, event);

			float distX = event.x - lastEvent.x;
			float distY = event.y - lastEvent.y;
			// Moves of 20 px or less keep the previous direction, so jitter does not count as a
			// reversal.
			if (Math.abs(distX)>20 || Math.abs(distY)>20) {
				// A change of direction leaves a drop behind
				if (lastDistX * distX < 0 || lastDistY * distY < 0) {
					DropDrawer drop = new DropDrawer(canvas, dpi, lastEvent.x,
							lastEvent.y);
					drop.setPaint(paint);
					drops.add(drop);
				}
				lastDistX = distX;
				lastDistY = distY;
			}
		}
		// Lifting the finger always leaves a drop and marks the trace finished.
		if (event.type == TouchEvent.TOUCH_UP) {
			DropDrawer drop = new DropDrawer(canvas, dpi, event.x, event.y);
			drop.setPaint(paint);
			drops.add(drop);
			is_finished = true;
		}
		lastEvent.copy(event);
	}
}
