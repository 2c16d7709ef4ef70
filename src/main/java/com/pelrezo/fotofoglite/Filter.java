package com.pelrezo.fotofoglite;

/**
 * Maps a point (x, y) to a single float value.
 */
public interface Filter {
	float apply(float x, float y);
}
