package org.renritro.spark;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.spark.util.log.Log;

/**
 * Listens on the main connection for web shop orders (normal messages
 * carrying the web_vsc extension, see WebMessage) and keeps them, in order
 * of arrival, in one list which the payment pane reads and removes from.
 */
public final class WebListener implements PacketListener {

	/* Website orders not yet paid or discarded; always the same list. */
	private ArrayList<WebMessage> m_WebsiteMsgs;

	public WebListener() {
		m_WebsiteMsgs = new ArrayList<WebMessage>();
	}

	/**
	 * Adds the web order carried by the message to the list.
	 * @param packet the incoming message.
	 */
	public void processPacket(Packet packet) {
		PacketExtension ext = packet.getExtension(WebMessage.M_ElementName,
		                                          WebMessage.M_Namespace);
		if (!(packet instanceof Message) || !(ext instanceof WebMessage)) {
			Log.error("Non-web message received, with XML: " + packet.toXML());
			return;
		}

		WebMessage webMsg = (WebMessage) ext;
		String subject = ((Message) packet).getSubject();
		if (webMsg.getSubject().isEmpty() && subject != null)
			webMsg.setSubject(subject);

		synchronized (m_WebsiteMsgs) {
			m_WebsiteMsgs.add(webMsg);
		}
	}

	public ArrayList<WebMessage> getWebsiteMessages() {
		return m_WebsiteMsgs;
	}
}
