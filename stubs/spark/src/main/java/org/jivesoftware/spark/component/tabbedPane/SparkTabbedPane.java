/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark.component.tabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** The workspace's tab pane. */
public class SparkTabbedPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JTabbedPane m_Tabs = new JTabbedPane();

	public SparkTabbedPane() {
		super(new BorderLayout());
		add(m_Tabs, BorderLayout.CENTER);
	}

	public SparkTab addTab(String title, Icon icon, Component comp, String tip) {
		SparkTab tab = new SparkTab(comp);
		m_Tabs.addTab(title, icon, tab, tip);
		return tab;
	}

	public Component getComponentInTab(SparkTab tab) {
		return tab.getComponent();
	}

	public void close(SparkTab tab) {
		m_Tabs.remove(tab);
	}

	public int getTabPosition(SparkTab tab) {
		return m_Tabs.indexOfComponent(tab);
	}

	public void setSelectedIndex(int index) {
		m_Tabs.setSelectedIndex(index);
	}

	public JTabbedPane getTabs() {
		return m_Tabs;
	}
}
