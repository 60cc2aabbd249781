package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** A payment confirmation posted by the VP, read and checked as the payer's safe does. */
public class XMLConfirmPaymentTest {
	private static KeyPair s_VP;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		s_VP = gen.generateKeyPair();
		XMLVoucher.m_VoucherUnits.add("GRAMS");
	}

	private static String record(String change) throws Exception {
		String body = "<confirmDetails><payee_vs>xyz-9876@vp.example</payee_vs><serial>V-9</serial>"
				+ "<quantity>2.5000</quantity><units>GRAMS</units><asset>GOLD</asset><issuer>ISSUER1</issuer>"
				+ "<ttl>1900000000000</ttl>" + change;
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(s_VP.getPrivate());
		sig.update(body.getBytes());
		return body + "<signature>" + StringUtils.encodeBase64(sig.sign(), false) + "</signature></confirmDetails>";
	}

	@Test
	public void signedRecordGivesTheFieldsAndChangeVoucher() throws Exception {
		String rec = record("<voucher><details><quantity>1</quantity><units>GRAMS</units><asset>GOLD</asset>"
				+ "<issuer>ISSUER1</issuer><expiry>2030-Jan-01 00:00:00</expiry><generation>1</generation>"
				+ "<serial>C-1</serial></details><signature>c2ln</signature></voucher>");
		XMLConfirmPayment conf = XMLConfirmPayment.getConfirmRep(rec);
		assertTrue(conf.validateSig(s_VP.getPublic()));
		assertEquals("xyz-9876@vp.example", conf.getPayee());
		assertEquals("V-9", conf.getVoucherSerial());
		assertEquals(2.5, conf.getQuantity(), 0.0);
		assertEquals("GRAMS", conf.getUnits());
		assertEquals("ISSUER1", conf.getIssuer());
		assertEquals(1900000000000L, conf.getTTL());
		assertNotNull(conf.getVoucher());
		assertEquals("C-1", conf.getVoucher().getSerialNumber());

		assertNull(XMLConfirmPayment.getConfirmRep(record("<voucher/>")).getVoucher());
	}

	@Test
	public void alteredRecordOrForeignKeyFails() throws Exception {
		String rec = record("<voucher/>");
		assertFalse(XMLConfirmPayment.getConfirmRep(rec.replace("2.5000", "25.0000")).validateSig(s_VP.getPublic()));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		assertFalse(XMLConfirmPayment.getConfirmRep(rec).validateSig(gen.generateKeyPair().getPublic()));
	}
}
