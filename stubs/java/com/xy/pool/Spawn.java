package com.xy.pool;

/**
 * Stand-in for the game's object pool: an object the pool can hand out again.
 */
public interface Spawn {
	void born();

	void reset();

	void clear();

	byte[] getBytes();

	int size();

	byte[] toArray();
}
