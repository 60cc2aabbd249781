/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/** Spark's main window: a menu bar with a Help menu, the workspace in the middle. */
public class MainWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	public MainWindow(String title) {
		super(title);
		setJMenuBar(new JMenuBar());
	}

	/** The menu of the menu bar with this text, or null. */
	public JMenu getMenuByName(String name) {
		JMenuBar bar = getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			if (menu != null && name.equals(menu.getText())) {
				return menu;
			}
		}
		return null;
	}
}
