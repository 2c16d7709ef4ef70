/*
 * Adapts an Android Canvas to IScreen, passing bitmap and text drawing straight to the wrapped
 * canvas with the caller's coordinates and paint.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasScreen implements IScreen {

	public Canvas canvas;
	CanvasScreen(Canvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Leaves canvas null; the public field must be set before any draw call.
	 */
	public CanvasScreen() {
	}
	
	@Override
	public void drawBitmap(IScreenBitmap bitmap, int x, int y, Paint paint) {
		canvas.drawBitmap(bitmap.getBitmap(), x, y, paint);
	}

	@Override
	public void drawText(String text, int x, int y, Paint paint) {
		canvas.drawText(text, x, y, paint);
	}
	
}
