/*
 * Image handle from IRenderView.createBitmap, exposing size, underlying Bitmap, recycle and
 * setDirty.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;

public interface IScreenBitmap {
	int getHeight();
	int getWidth();
	Bitmap getBitmap();
	void recycle();
	void setDirty();
}
