package org.renritro.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParser;

/**
 * <p>Parses vsc_sds IQ replies (namespace jabber:iq:voucher-safe#vsc-sds)
 * into SDSMessage objects. The parser is positioned on the vsc_sds element
 * and is left on its closing tag. Text is trimmed and whitespace between
 * elements is skipped; unknown elements are ignored.</p>
 *
 * <p>Replies read, mirroring the writers in SDSMessage:</p>
 * <pre>
 * &lt;opcode&gt;OP&lt;/opcode&gt;                                  setOpcode
 * &lt;errcode&gt;N&lt;/errcode&gt;                                  setErrcode, type ERROR
 * &lt;errmsg&gt;text&lt;/errmsg&gt;                                 setErrmsg
 * REP_voucher_list:     &lt;voucher_list&gt;&lt;voucher_blob filename="F"&gt;B64&lt;/voucher_blob&gt;...&lt;/voucher_list&gt;
 * REP_token_list:       &lt;token_list&gt;&lt;token&gt;...&lt;/token&gt;...&lt;/token_list&gt;
 *                       (each token subtree is kept as XML text for XMLToken.getTokenRep)
 * REP_payment_list:     &lt;payment_list&gt;&lt;payment_blob filename="F"&gt;B64&lt;/payment_blob&gt;...&lt;/payment_list&gt;
 * REP_receipt_list:     &lt;receipt_list&gt;&lt;receipt_blob filename="F"&gt;B64&lt;/receipt_blob&gt;...&lt;/receipt_list&gt;
 * REP_payment_stored:   &lt;filename&gt;F&lt;/filename&gt;
 * REP_receipt_stored:   &lt;filename&gt;F&lt;/filename&gt;
 * REP_receipts_deleted: &lt;receipt_del_list&gt;&lt;filename&gt;F&lt;/filename&gt;...&lt;/receipt_del_list&gt;
 * REP_payment_deleted:  no payload
 * </pre>
 * <p>A filename inside receipt_del_list goes to addReceiptToDelList, any
 * other filename to setFilename. The IQ type is finally taken by Smack from
 * the iq type attribute, so an error reply must be sent as type="error".</p>
 */
public final class SDSMessageProvider implements IQProvider {

	private static final String M_EndTag = "vsc_sds";

	public IQ parseIQ(XmlPullParser parser) throws Exception {

		SDSMessage sdsMsg = new SDSMessage();

		// Add the extension it has found
		sdsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));

		sdsMsg.setType(IQ.Type.RESULT);
		boolean inDelList = false;
		boolean done = false;

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("opcode")) {
					sdsMsg.setOpcode(parser.nextText().trim());
				}
				else if (name.equals("errcode")) {
					sdsMsg.setErrcode(Integer.parseInt(parser.nextText().trim()));
					sdsMsg.setType(IQ.Type.ERROR);
				}
				else if (name.equals("errmsg")) {
					sdsMsg.setErrmsg(parser.nextText().trim());
				}
				else if (name.equals("voucher_blob")) {
					String fname = parser.getAttributeValue("", "filename");
					sdsMsg.addVoucherToList(fname, parser.nextText().trim());
				}
				else if (name.equals("payment_blob")) {
					String fname = parser.getAttributeValue("", "filename");
					sdsMsg.addPaymentToList(fname, parser.nextText().trim());
				}
				else if (name.equals("receipt_blob")) {
					String fname = parser.getAttributeValue("", "filename");
					sdsMsg.addReceiptToList(fname, parser.nextText().trim());
				}
				else if (name.equals("token")) {
					sdsMsg.addTokenToList(readElementXML(parser));
				}
				else if (name.equals("receipt_del_list")) {
					inDelList = true;
				}
				else if (name.equals("filename")) {
					if (inDelList)
						sdsMsg.addReceiptToDelList(parser.nextText().trim());
					else
						sdsMsg.setFilename(parser.nextText().trim());
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("receipt_del_list"))
					inDelList = false;
				else if (parser.getName().equals(M_EndTag))
					done = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT) {
				done = true;
			}
		}

		if (sdsMsg.getOpcode().isEmpty())
			Log.error("Missing vsc_sds opcode");

		return sdsMsg;
	}

	/**
	 * Rebuilds the element the parser is positioned on, with its attributes,
	 * children and trimmed text, as an XML string, leaving the parser on its
	 * closing tag.
	 */
	static String readElementXML(XmlPullParser parser) throws Exception {
		StringBuilder xml = new StringBuilder(512);
		int depth = parser.getDepth();
		int eventType = XmlPullParser.START_TAG;

		while (true) {
			if (eventType == XmlPullParser.START_TAG) {
				xml.append("<" + parser.getName());
				for (int iii = 0; iii < parser.getAttributeCount(); iii++) {
					xml.append(" " + parser.getAttributeName(iii) + "=\"");
					xml.append(StringUtils.escapeForXML(parser.getAttributeValue(iii)) + "\"");
				}
				xml.append(">");
			}
			else if (eventType == XmlPullParser.TEXT) {
				xml.append(StringUtils.escapeForXML(parser.getText().trim()));
			}
			else if (eventType == XmlPullParser.END_TAG) {
				xml.append("</" + parser.getName() + ">");
				if (parser.getDepth() == depth)
					break;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			eventType = parser.next();
		}

		return xml.toString();
	}
}
