/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark.preference;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A page of Spark's preferences dialog. */
public interface Preference {
	String getTitle();
	Icon getIcon();
	String getTooltip();
	String getListName();
	String getNamespace();
	JComponent getGUI();
	void load();
	void commit();
	boolean isDataValid();
	String getErrorMessage();
	Object getData();
	void shutdown();
}
