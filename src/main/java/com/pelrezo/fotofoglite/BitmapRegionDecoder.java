/*
 * Decodes the given rectangle of an image stream into a bitmap, using the given decode options.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

public interface BitmapRegionDecoder {
	Bitmap decodeRegion(InputStream is, Rect region, BitmapFactory.Options options);
}
