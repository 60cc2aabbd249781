package org.renritro.spark;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the web_vsc message extension (namespace
 * jabber:message:voucher-safe#web-vsc) into a WebMessage holding the
 * subject and the still encrypted order info; the wire format is given in
 * WebMessage. The parser is positioned on the web_vsc element and is left
 * on its closing tag; unknown elements are ignored.
 */
public final class WebMessageProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

		WebMessage webMsg = new WebMessage();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("subject")) {
					webMsg.setSubject(parser.nextText());
				}
				else if (parser.getName().equals("order_info")) {
					webMsg.setOrderInfo(parser.nextText());
				}
			}
			else if ((eventType == XmlPullParser.END_TAG)
			  && parser.getName().equals(WebMessage.M_ElementName)) {
				done = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT) {
				done = true;
			}
		}

		return webMsg;
	}
}
