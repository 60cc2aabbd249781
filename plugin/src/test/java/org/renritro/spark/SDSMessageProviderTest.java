package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** SDS replies read through the provider into the fields SDSListener and the panes use. */
public class SDSMessageProviderTest {

	/** Parses an IQ child element as Smack does and checks it was consumed to its end tag. */
	static IQ parse(org.jivesoftware.smack.provider.IQProvider prov, String xml) throws Exception {
		XmlPullParser pp = new MXParser();
		pp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		pp.setInput(new StringReader(xml));
		pp.nextTag();
		String name = pp.getName();
		IQ iq = prov.parseIQ(pp);
		assertEquals(XmlPullParser.END_TAG, pp.getEventType());
		assertEquals(name, pp.getName());
		return iq;
	}

	private static SDSMessage sds(String body) throws Exception {
		return (SDSMessage) parse(new SDSMessageProvider(),
				"<vsc_sds xmlns=\"jabber:iq:voucher-safe#vsc-sds\">\n " + body + "\n</vsc_sds>");
	}

	@Test
	public void tokenListKeepsEachTokenAsXmlTheTokenParserReads() throws Exception {
		String tok = "<token>\n <details>\n  <quantity>%s</quantity><units>U</units><asset>A</asset>"
				+ "<issuer>ISS</issuer><serial>S%s</serial>\n </details>\n <signature>c2ln</signature>\n</token>";
		SDSMessage msg = sds("<opcode>REP_token_list</opcode><token_list>\n"
				+ String.format(tok, "1.0000", "1") + String.format(tok, "0.5000", "2") + "</token_list>");
		assertEquals("REP_token_list", msg.getOpcode());
		assertEquals(2, msg.getToken_list().size());
		XMLToken second = XMLToken.getTokenRep(msg.getToken_list().get(1), true);
		assertEquals(0.5, second.getQuantity(), 0.0);
		assertEquals("ISS", second.getIssuer());
		assertEquals("S2", second.getSerialNumber());
		assertEquals("c2ln", second.getSignature());
	}

	@Test
	public void blobListsAreKeyedByTheirFilenameAttribute() throws Exception {
		SDSMessage msg = sds("<opcode>REP_voucher_list</opcode><voucher_list>"
				+ "<voucher_blob filename=\"V1\">QUFB</voucher_blob>\n<voucher_blob filename=\"V2\"> QkJC </voucher_blob></voucher_list>");
		assertEquals(IQ.Type.RESULT, msg.getType());
		assertEquals(2, msg.getVoucher_list().size());
		assertEquals("QUFB", msg.getVoucher_list().get("V1"));
		assertEquals("QkJC", msg.getVoucher_list().get("V2"));
	}

	@Test
	public void filenamesInTheDeleteListAreNotTheStoredFilename() throws Exception {
		SDSMessage del = sds("<opcode>REP_receipts_deleted</opcode><errcode> 404 </errcode><errmsg>not all</errmsg>"
				+ "<receipt_del_list><filename>R1</filename><filename>R2</filename></receipt_del_list>");
		assertEquals(IQ.Type.ERROR, del.getType());
		assertEquals(404, del.getErrcode());
		assertEquals(Arrays.asList("R1", "R2"), del.getReceipt_del_list());
		assertEquals("", del.getFilename());

		SDSMessage stored = sds("<opcode>REP_receipt_stored</opcode><filename>R9</filename>");
		assertEquals("R9", stored.getFilename());
		assertTrue(stored.getReceipt_del_list().isEmpty());
	}

	@Test
	public void errorTextAndFilenamesWithMarkupAreSentAsText() throws Exception {
		SDSMessage err = new SDSMessage();
		err.setType(IQ.Type.ERROR);
		err.setOpcode("REP_payment_stored");
		err.setErrcode(500);
		err.setErrmsg("folder <payments> full & \"R1\" kept");
		assertEquals("folder <payments> full & \"R1\" kept",
				((SDSMessage) parse(new SDSMessageProvider(), err.getChildElementXML())).getErrmsg());

		SDSMessage stored = new SDSMessage();
		stored.setOpcode("REP_receipt_stored");
		stored.setFilename("R<1>&2");
		assertEquals("R<1>&2", ((SDSMessage) parse(new SDSMessageProvider(), stored.getChildElementXML())).getFilename());
	}
}
