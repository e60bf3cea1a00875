/*
 * Builds long IDs from the current millisecond times 100 plus a counter that cycles from 0 to 99.
 */
package com.xy.gameaccount.util;

public class UniqueIDGenerator {
	protected static int seq = 0;
	
	public static synchronized long generateID() {
		long now = System.currentTimeMillis();
		long ret = now * 100 + seq;
		seq++;
		// Example: at millisecond 1000 the IDs run from 100000 to 100099, and then the counter
		// wraps.
		if (seq == 100) {
			seq = 0;
		}
		return ret;
	}
}
