/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark;

import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;

/** The main window's workspace: its tab pane. */
public class Workspace {
	private final SparkTabbedPane m_Pane = new SparkTabbedPane();

	public SparkTabbedPane getWorkspacePane() {
		return m_Pane;
	}
}
