package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** A voucher signed by its issuer is read back through XMLVoucher and its signature checked. */
public class XMLVoucherTest {
	private static KeyPair s_Issuer;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		s_Issuer = gen.generateKeyPair();
		XMLVoucher.m_VoucherUnits.add("GRAMS");
	}

	private static String signed(String quantity, String signedQuantity) throws Exception {
		String tail = "<units>GRAMS</units><asset>GOLD</asset><issuer>ISSUER1</issuer>"
				+ "<expiry>2030-Jan-01 00:00:00</expiry><generation>1</generation><serial>S-1</serial>";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(s_Issuer.getPrivate());
		sig.update(("<details><quantity>" + signedQuantity + "</quantity>" + tail + "</details>").getBytes());
		return "<voucher><details><quantity>" + quantity + "</quantity>" + tail + "</details><signature>"
				+ StringUtils.encodeBase64(sig.sign()) + "</signature></voucher>";
	}

	@Test
	public void signatureVerifiesAndSurvivesTheSafesOwnFormat() throws Exception {
		XMLVoucher v = XMLVoucher.getVoucherRep(signed("2.5000", "2.5"));
		assertTrue(v.validateSig(s_Issuer.getPublic()));
		assertEquals(2.5, v.getQuantity(), 0.0);
		// stored in a safe the voucher is written with a fixed precision and must still verify
		assertTrue(XMLVoucher.getVoucherRep(v.toXML("f1")).validateSig(s_Issuer.getPublic()));
	}

	@Test
	public void alteredQuantityOrForeignKeyFails() throws Exception {
		assertFalse(XMLVoucher.getVoucherRep(signed("25.0000", "2.5")).validateSig(s_Issuer.getPublic()));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		assertFalse(XMLVoucher.getVoucherRep(signed("2.5", "2.5")).validateSig(gen.generateKeyPair().getPublic()));
	}

	@Test
	public void mixedCaseIssuerVerifiesAndIsWrittenAsSigned() throws Exception {
		String details = "<details><quantity>2.5</quantity><units>GRAMS</units><asset>GOLD</asset><issuer>Issuer1</issuer>"
				+ "<expiry>2030-Jan-01 00:00:00</expiry><generation>1</generation><serial>S-2</serial></details>";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(s_Issuer.getPrivate());
		sig.update(details.getBytes());
		XMLVoucher v = XMLVoucher.getVoucherRep("<voucher>" + details + "<signature>"
				+ StringUtils.encodeBase64(sig.sign()) + "</signature></voucher>");
		assertTrue(v.validateSig(s_Issuer.getPublic()));
		assertEquals("ISSUER1", v.getIssuer());
		assertTrue(XMLVoucher.getVoucherRep(v.toXML("f1")).validateSig(s_Issuer.getPublic()));
	}
}
