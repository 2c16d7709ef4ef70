/*
 * Builds a SteamyTrace for each new touch pointer on the shared canvas, passing the configured dpi
 * and scale, and the bitmap and paint when set; a null bitmap or paint keeps the trace's circle
 * and DST_OUT defaults, and a set paint is shared by every trace built.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class SteamyTraceFactory implements ITraceFactory {
	Bitmap bitmap;
	Paint paint = null;
	float scale = 1.0f;
	int dpi = 240; 

	@Override
	public ITrace build(Canvas canvas) {
		SteamyTrace t = new SteamyTrace(canvas, dpi);
		if (bitmap!=null)
			t.setBitmap(bitmap);
		if (paint!=null)
			t.setPaint(paint);
		t.setScale(scale);
		return t;
	}
}
