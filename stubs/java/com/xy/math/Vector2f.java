package com.xy.math;

/**
 * Stand-in for the game's math library: a 2D vector.
 */
public class Vector2f {
	public float x, y;

	public Vector2f(float x, float y) {
		set(x, y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
