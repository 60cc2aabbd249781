/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark.util.log;

/** Spark's log: lines go to standard error. */
public final class Log {
	private Log() {
	}

	public static void error(String msg) {
		System.err.println("ERROR: " + msg);
	}

	public static void error(String msg, Throwable t) {
		error(msg);
		t.printStackTrace();
	}

	public static void warning(String msg) {
		System.err.println("WARNING: " + msg);
	}

	public static void debug(String msg) {
		if (Boolean.getBoolean("spark.debug")) {
			System.err.println("DEBUG: " + msg);
		}
	}
}
