package com.xy.gameaccount.util;

import org.apache.log4j.Logger;

public class Util {
	private static final Logger log = Logger.getLogger(Util.class);

	/**
	 * Runs the command with /bin/sh -c and waits for it to end. Returns its exit code, or -1 when it
	 * could not be run.
	 */
	public static int execLinuxShell(String shell, String[] envp) {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", shell }, envp);
			return process.waitFor();
		} catch (Exception e) {
			log.error(e, e);
			return -1;
		}
	}
}
