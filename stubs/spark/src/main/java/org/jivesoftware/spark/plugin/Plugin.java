/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark.plugin;

/** What Spark calls on a plug-in: initialize() after login, shutdown() on exit. */
public interface Plugin {
	void initialize();
	void shutdown();
	boolean canShutDown();
	void uninstall();
}
