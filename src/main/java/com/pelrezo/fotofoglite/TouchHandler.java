/*
 * A view touch listener that can also return a list of TouchEvents.
 */
package com.pelrezo.fotofoglite;

import android.view.View;

import java.util.List;

public interface TouchHandler extends View.OnTouchListener {
    
    public List<TouchEvent> getTouchEvents ();
}
