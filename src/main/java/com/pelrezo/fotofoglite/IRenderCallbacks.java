/*
 * Per-frame hooks: update with the elapsed time, then draw onto a Canvas.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Canvas;

public interface IRenderCallbacks {
	void update(float deltaTime);
	void draw(Canvas canvas);
}
