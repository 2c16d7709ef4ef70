/*
 * A single method apply maps a position and a delta to a float.
 */
package com.pelrezo.fotofoglite;

public interface IFilter {
	float apply(float position, float delta);
}
