/*
 * The shared contract of FastRenderView and GLRenderView: a per-frame Callback, bitmap creation in
 * the view's own form, and pause, resume and destroy.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;
import android.view.View;

public interface IRenderView {
	
	public interface Callback {
		void update(float deltaTime);
		void draw(IScreen screen);
	}
	
	void addCallback(Callback callback);
	IScreenBitmap createBitmap(Bitmap src);
	View getView();
	void OnPause();
	void OnResume();
	void OnDestroy();
}
