package com.xy;

import org.apache.log4j.Logger;

/**
 * Stand-in for the game's shared logging class: passes its lines to log4j.
 */
public class SLog {
	private static final Logger log = Logger.getLogger(SLog.class);

	public static void info(Object msg) {
		log.info(msg);
	}

	public static void warn(Object msg) {
		log.warn(msg);
	}
}
