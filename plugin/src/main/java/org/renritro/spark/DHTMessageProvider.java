package org.renritro.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParser;

/**
 * <p>Parses vsc_dht IQ replies (namespace jabber:iq:voucher-safe#vsc-dht)
 * into DHTMessage objects; the wire format is given in DHTMessage. The
 * parser is positioned on the vsc_dht element and is left on its closing
 * tag. Text is trimmed and whitespace between elements is skipped; unknown
 * elements are ignored.</p>
 *
 * <p>Elements read: opcode; errcode (also sets type ERROR); errmsg;
 * record with its id attribute (REP_records, added to the record map);
 * record_id (REP_records_marked, added to the mark list).</p>
 */
public final class DHTMessageProvider implements IQProvider {

	private static final String M_EndTag = "vsc_dht";

	public IQ parseIQ(XmlPullParser parser) throws Exception {

		DHTMessage dhtMsg = new DHTMessage();

		// Add the extension it has found
		dhtMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));

		dhtMsg.setType(IQ.Type.RESULT);
		boolean done = false;

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("opcode")) {
					dhtMsg.setOpcode(parser.nextText().trim());
				}
				else if (name.equals("errcode")) {
					dhtMsg.setErrcode(Integer.parseInt(parser.nextText().trim()));
					dhtMsg.setType(IQ.Type.ERROR);
				}
				else if (name.equals("errmsg")) {
					dhtMsg.setErrmsg(parser.nextText().trim());
				}
				else if (name.equals("record")) {
					Integer recId = Integer.valueOf(parser.getAttributeValue("", "id").trim());
					dhtMsg.addRecord(recId, parser.nextText().trim());
				}
				else if (name.equals("record_id")) {
					dhtMsg.markRecord(Integer.valueOf(parser.nextText().trim()));
				}
			}
			else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
				done = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT) {
				done = true;
			}
		}

		if (dhtMsg.getOpcode().isEmpty())
			Log.error("Missing vsc_dht opcode");

		return dhtMsg;
	}
}
