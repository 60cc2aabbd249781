/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark.preference;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/** Holds the registered preferences and shows them in a dialog, as Spark's Preferences menu does. */
public class PreferenceManager {
	private final List<Preference> m_Prefs = new ArrayList<Preference>();

	public void addPreference(Preference pref) {
		m_Prefs.add(pref);
	}

	/** Opens each preference's page; OK checks and commits them, Cancel reloads the saved values. */
	public void showPreferences(Component parent) {
		JTabbedPane tabs = new JTabbedPane();
		for (Preference p : m_Prefs) {
			p.load();
			tabs.addTab(p.getTitle(), p.getIcon(), p.getGUI(), p.getTooltip());
		}
		while (JOptionPane.showConfirmDialog(parent, tabs, "Preferences",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			Preference bad = null;
			for (Preference p : m_Prefs) {
				if (bad == null && !p.isDataValid()) {
					bad = p;
				}
			}
			if (bad == null) {
				for (Preference p : m_Prefs) {
					p.commit();
				}
				return;
			}
			JOptionPane.showMessageDialog(parent, bad.getErrorMessage(), bad.getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		for (Preference p : m_Prefs) {
			p.load();
		}
	}

	public void shutdown() {
		for (Preference p : m_Prefs) {
			p.shutdown();
		}
	}
}
