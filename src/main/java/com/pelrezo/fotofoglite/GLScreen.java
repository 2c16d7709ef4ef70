package com.pelrezo.fotofoglite;

import android.graphics.Paint;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * Accepts only GLBitmap instances. Text is logged and not drawn.
 */
public class GLScreen implements IScreen {

	private int width;
	private int height;
	GL10 gl;
		
	public void drawBitmap(IScreenBitmap bitmap, int startX, int startY,
			Paint p) {
		// Bitmaps must come from GLRenderView.createBitmap, or this cast throws
		// ClassCastException.
		GLBitmap glbitmap = (GLBitmap)bitmap;
		// GL origin is at the bottom, so flip the y coordinate
		glbitmap.draw(gl, startX, height - startY, p);		
	}

	public void drawText(String string, int x, int y, Paint paint) {
		//TODO: Add text rendering routine to GLScreen
		Log.v("GLScreen", string);		
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}	
}
