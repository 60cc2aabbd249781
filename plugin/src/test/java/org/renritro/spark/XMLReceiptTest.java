package org.renritro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Receipts are told apart by the traits their hash codes are made of. */
public class XMLReceiptTest {

	private static XMLReceipt receipt(String payer) {
		XMLReceipt r = new XMLReceipt();
		r.setQuantity(1.5);
		r.setPayer(payer);
		r.setPayee("bob-1234@voucher-safe.localhost");
		r.setVoucherSerial("S-1");
		r.setTimestamp(1000L);
		return r;
	}

	/** The same payment from two payers gives two receipts. */
	@Test
	public void receiptsOfTwoPayersDiffer() {
		assertEquals(receipt("alice-1234@voucher-safe.localhost"), receipt("alice-1234@voucher-safe.localhost"));
		assertNotEquals(receipt("alice-1234@voucher-safe.localhost"), receipt("carol-5678@voucher-safe.localhost"));
	}
}
