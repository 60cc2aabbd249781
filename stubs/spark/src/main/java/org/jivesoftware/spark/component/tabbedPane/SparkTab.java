/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark.component.tabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/** One tab of the workspace: a panel holding the component added with it. */
public class SparkTab extends JPanel {
	private static final long serialVersionUID = 1L;
	private final Component m_Component;

	SparkTab(Component comp) {
		super(new BorderLayout());
		m_Component = comp;
		add(comp, BorderLayout.CENTER);
	}

	Component getComponent() {
		return m_Component;
	}
}
