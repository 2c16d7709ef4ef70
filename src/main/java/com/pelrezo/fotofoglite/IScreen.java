/*
 * Drawing target passed to Callback.draw, for bitmaps and text at integer positions.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Paint;

public interface IScreen {
	void drawBitmap(IScreenBitmap bitmap, int startX, int startY, Paint p);	
	void drawText(String string, int x,  int y, Paint paint);
}
