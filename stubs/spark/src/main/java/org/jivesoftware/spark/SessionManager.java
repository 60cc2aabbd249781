/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.spark;

import org.jivesoftware.smackx.packet.DiscoverItems;

/** The login session: what the server listed in its disco#items. */
public class SessionManager {
	private DiscoverItems m_Items = new DiscoverItems();

	public DiscoverItems getDiscoveredItems() {
		return m_Items;
	}

	public void setDiscoveredItems(DiscoverItems items) {
		m_Items = items;
	}
}
