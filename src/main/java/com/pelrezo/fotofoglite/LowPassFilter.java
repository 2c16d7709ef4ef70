/*
 * Output y starts at zero; each apply moves it toward x by alpha = dt/(rc+dt).
 */
package com.pelrezo.fotofoglite;

/**
 * First-order RC low-pass filter.
 */
public class LowPassFilter implements IFilter {
	private float rc;
	private float y;
	
	public LowPassFilter(float rc) {
		this.rc = rc;
	}
	
	public float apply(float x, float dt) {
		float alpha = dt/(rc + dt);
		y = alpha * x + (1 - alpha) * y; 
		return y;
	}
}
