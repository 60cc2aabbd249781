package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

/** The payer's pending-payment record stored encrypted in the receipts folder and read back. */
public class XMLPaymentTest {

	@Test
	public void storedRecordReadsBackIntoTheListedFields() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair safe = gen.generateKeyPair();

		XMLPayment pmt = new XMLPayment();
		pmt.setQuantity(2.5);
		pmt.setUnits("GRAMS");
		pmt.setAsset("GOLD");
		pmt.setSerialNumber("V-9");
		pmt.setPayee("xyz-9876@vp.example");
		pmt.setIssuer("ISSUER1");
		pmt.setTTL(System.currentTimeMillis() + 86400000L);
		pmt.addBaggageField("BNote", "invoice <42>");
		pmt.setInit();

		String enc = pmt.getEncryptedBase64(safe.getPublic());
		XMLPayment back = XMLPayment.getPaymentRep(EncodingUtils.getStrFromBase64PubkeyEnc(enc, safe.getPrivate()));
		assertEquals("xyz-9876@vp.example", back.getPayee());
		assertEquals("V-9", back.getSerialNumber());
		assertEquals(2.5, back.getQuantity(), 0.0);
		assertEquals("GRAMS", back.getUnits());
		assertEquals("GOLD", back.getAsset());
		assertEquals("ISSUER1", back.getIssuer());
		assertEquals(pmt.getTTL(), back.getTTL());
		assertEquals("invoice <42>", back.getBaggageList().get("BNote"));
		assertTrue(back.isInit());
		assertFalse(back.isExpired());
	}

	@Test
	public void pastDeadlineIsExpiredAndMissingSerialIsRefused() throws Exception {
		String rec = "<payment><payee_vs>p@vp</payee_vs><serial>S</serial><quantity>1.0000</quantity>"
				+ "<units>GRAMS</units><asset>GOLD</asset><issuer>I</issuer><ttl>1000</ttl><baggage></baggage></payment>";
		assertTrue(XMLPayment.getPaymentRep(rec).isExpired());
		try {
			XMLPayment.getPaymentRep(rec.replace("<serial>S</serial>", ""));
			org.junit.Assert.fail("record without serial parsed");
		} catch (org.dom4j.DocumentException expected) {
		}
	}
}
