package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;

/** A token signed by its publisher is read back through XMLToken and its signature checked. */
public class XMLTokenTest {

	/** An issuer signed in mixed case still verifies, and the token is written back as signed. */
	@Test
	public void mixedCaseIssuerVerifiesAndIsWrittenAsSigned() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		String details = "<details><quantity>1.0000</quantity><units>GRAMS</units><asset>GOLD</asset>"
				+ "<issuer>Issuer1</issuer><serial>T-1</serial></details>";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(details.getBytes());
		XMLToken t = XMLToken.getTokenRep("<token>" + details + "<signature>"
				+ StringUtils.encodeBase64(sig.sign()) + "</signature></token>", true);
		assertTrue(t.validateSig(keys.getPublic()));
		assertEquals("ISSUER1", t.getIssuer());
		assertTrue(XMLToken.getTokenRep(t.toXML(), true).validateSig(keys.getPublic()));
	}
}
