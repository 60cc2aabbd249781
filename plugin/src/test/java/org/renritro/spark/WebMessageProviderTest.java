package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** A web order extension read through the provider and decoded with the shop's code. */
public class WebMessageProviderTest {

	@Test
	public void orderDecodesOnlyWithTheShopsCode() throws Exception {
		String order = "<order><payee_vs>5678@vp.example</payee_vs><amount>12.50</amount>"
				+ "<currency>USD</currency><order_data><field name=\"OrderNo\">1234</field></order_data></order>";
		String info = EncodingUtils.makeBase64DESkeyEncStr(order, "k7Q2x".getBytes());
		XmlPullParser pp = new MXParser();
		pp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		pp.setInput(new StringReader("<web_vsc xmlns=\"jabber:message:voucher-safe#web-vsc\">\n"
				+ " <subject>Order 1234</subject>\n <order_info>" + info + "</order_info>\n</web_vsc>"));
		pp.nextTag();
		WebMessage msg = (WebMessage) new WebMessageProvider().parseExtension(pp);
		assertEquals("web_vsc", pp.getName());
		assertEquals("Order 1234", msg.getSubject());

		assertFalse(msg.decodeInfo("wrong"));
		assertFalse(msg.isDecoded());
		assertTrue(msg.decodeInfo("k7Q2x"));
		assertTrue(msg.isDecoded());
		assertEquals("5678@vp.example", msg.getVSnumber());
		assertEquals(12.5, msg.getAmount(), 0.0);
		assertEquals("USD", msg.getCurrency());
		assertEquals("", msg.getIssuer());
		assertEquals("1234", msg.getOrderData().get("OrderNo"));
	}
}
