package org.renritro.spark;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The login request sends the three long-phrase characters the user typed. */
public class OFSMessageTest {

	/** Each typed character goes out as itself, also one that is not ASCII. */
	@Test
	public void loginSendsEachTypedCharacter() {
		OFSMessage login = new OFSMessage();
		login.setOpcode("REQ_perform_login");
		login.setHashkey("h");
		login.setLong_phrase_char1((byte) 'Ã');
		login.setLong_phrase_char2((byte) '©');
		login.setLong_phrase_char3((byte) 'x');
		String xml = login.getChildElementXML();
		assertTrue(xml, xml.contains("<long_phrase_char1>Ã</long_phrase_char1><long_phrase_char2>©</long_phrase_char2>"
				+ "<long_phrase_char3>x</long_phrase_char3>"));
	}
}
