/*
 * A single method creates an ITrace for the Canvas it is given.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Canvas;

public interface ITraceFactory {

    ITrace build(Canvas canvas);

}
