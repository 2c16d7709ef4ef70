package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;

/**
 * The 2D IScreenBitmap: a plain Bitmap that CanvasScreen draws as it is, so there is nothing to
 * refresh when its pixels change.
 */
public class DummyScreenBitmap implements IScreenBitmap {

	private Bitmap bitmap;

	public DummyScreenBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void recycle() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		Utils.gc();
	}

	public void setDirty() {
	}
}
