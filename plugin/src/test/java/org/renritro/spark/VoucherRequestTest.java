package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** A voucher request read as the OFS reads it: decrypted with the VP key, signature checked. */
public class VoucherRequestTest {
	private static KeyPair s_Safe;
	private static KeyPair s_VP;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		s_Safe = gen.generateKeyPair();
		s_VP = gen.generateKeyPair();
		XMLVoucher.m_VoucherUnits.add("GRAMS");
		VoucherRequest.m_ValueUnits.add("GRAMS");
	}

	private static XMLToken token(String serial) throws Exception {
		return XMLToken.getTokenRep("<token><details><quantity>0.0100</quantity><units>GRAMS</units>"
				+ "<asset>GOLD</asset><issuer>ISSUER1</issuer><serial>" + serial + "</serial></details>"
				+ "<signature>c2ln</signature></token>", true);
	}

	private static VoucherRequest request() throws Exception {
		VoucherRequest vr = new VoucherRequest();
		vr.setAction("split");
		vr.setSigningVS("abc-1234@vp.example");
		vr.setFolderHash("HASH");
		vr.setFolderCap("CAP");
		vr.getVouchers().put("file1", XMLVoucher.getVoucherRep("<voucher><details><quantity>5</quantity>"
				+ "<units>GRAMS</units><asset>GOLD</asset><issuer>ISSUER1</issuer>"
				+ "<expiry>2030-Jan-01 00:00:00</expiry><generation>1</generation><serial>V-1</serial>"
				+ "</details><signature>c2ln</signature></voucher>"));
		vr.addOutputValue(2.5, "GRAMS");
		vr.setInitialized();
		return vr;
	}

	/** Decrypts the request as the server does and checks the safe's signature over S. */
	private static boolean verifies(String clear, PublicKey safeKey) throws Exception {
		String signed = clear.substring("<vrDetails>".length(), clear.lastIndexOf("<signature>"));
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(safeKey);
		sig.update(signed.getBytes());
		return sig.verify(StringUtils.decodeBase64(EncodingUtils.buildElement(clear).elementText("signature")));
	}

	private static String decrypt(VoucherRequest vr) {
		Element root = EncodingUtils.buildElement(vr.toXML());
		assertEquals("voucherRequest", root.getName());
		return EncodingUtils.getStrFromBase64PubkeyEnc(root.elementText("vrDetails"), s_VP.getPrivate());
	}

	@Test
	public void signedTokensTravelEncryptedAndAnyChangeBreaksTheSignature() throws Exception {
		VoucherRequest vr = request();
		vr.addPaymentToken(token("T-1"));
		assertTrue(vr.signDetails(s_Safe.getPrivate()));
		assertTrue(vr.encryptDetails(s_VP.getPublic(), true));

		String clear = decrypt(vr);
		assertTrue(verifies(clear, s_Safe.getPublic()));
		Element det = EncodingUtils.buildElement(clear);
		assertEquals("split", det.elementText("action"));
		assertEquals("file1", det.element("vouchers").element("voucher").attributeValue("filename"));
		assertEquals("2.5000", det.element("outputs").element("output").getText());
		assertEquals("T-1", det.element("tokens").element("token").element("details").elementText("serial"));
		assertTrue(EncodingUtils.buildElement(vr.toXML()).element("payment_tokens").elements().isEmpty());

		assertFalse(verifies(clear.replace("<action>split", "<action>merge"), s_Safe.getPublic()));
		assertFalse(verifies(clear.replace("2.5000", "25.0000"), s_Safe.getPublic()));
	}

	@Test
	public void tokensAddedAfterEncryptionGoInClearAndSignedTokensCannot() throws Exception {
		VoucherRequest vr = request();
		assertTrue(vr.signDetails(s_Safe.getPrivate()));
		assertTrue(vr.encryptDetails(s_VP.getPublic(), false));
		vr.addPaymentToken(token("T-2"));
		assertTrue(verifies(decrypt(vr), s_Safe.getPublic()));
		assertEquals("T-2", EncodingUtils.buildElement(vr.toXML()).element("payment_tokens").element("token")
				.element("details").elementText("serial"));

		VoucherRequest signedTok = request();
		signedTok.addPaymentToken(token("T-3"));
		assertTrue(signedTok.signDetails(s_Safe.getPrivate()));
		assertFalse(signedTok.encryptDetails(s_VP.getPublic(), false));
		assertFalse(signedTok.isEncrypted());
	}
}
