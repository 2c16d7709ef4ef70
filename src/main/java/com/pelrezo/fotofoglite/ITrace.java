/*
 * Takes touch events, and on update writes into output and returns a flag.
 */
package com.pelrezo.fotofoglite;

public interface ITrace {
	boolean update(float deltaTime, float[] output);
	void feed(TouchEvent event);
}
