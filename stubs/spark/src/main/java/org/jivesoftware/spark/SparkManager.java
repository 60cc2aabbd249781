/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark;

import org.jivesoftware.MainWindow;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.preference.PreferenceManager;

/** Spark's access point to the login connection, the main window and its managers. */
public final class SparkManager {
	private static XMPPConnection s_Connection;
	private static MainWindow s_MainWindow;
	private static final SessionManager s_SessionManager = new SessionManager();
	private static final Workspace s_Workspace = new Workspace();
	private static final PreferenceManager s_PreferenceManager = new PreferenceManager();

	private SparkManager() {
	}

	public static XMPPConnection getConnection() {
		return s_Connection;
	}

	public static MainWindow getMainWindow() {
		return s_MainWindow;
	}

	public static SessionManager getSessionManager() {
		return s_SessionManager;
	}

	public static Workspace getWorkspace() {
		return s_Workspace;
	}

	public static PreferenceManager getPreferenceManager() {
		return s_PreferenceManager;
	}

	/** Set by the start once the user is logged in. */
	public static void setSession(XMPPConnection conn, DiscoverItems items, MainWindow window) {
		s_Connection = conn;
		s_SessionManager.setDiscoveredItems(items);
		s_MainWindow = window;
	}
}
