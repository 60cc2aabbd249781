package org.renritro.spark;

import static org.junit.Assert.assertEquals;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

import org.junit.Test;

/** The baggage fields a pending payment hands out stay with the caller that keeps them. */
public class XMLPendingPaymentTest {

	/** A payment collected as garbage leaves the baggage map its caller kept. */
	@Test
	public void collectedPaymentLeavesTheBaggageFields() throws Exception {
		XMLPendingPayment pmt = new XMLPendingPayment();
		pmt.addBaggageField("Message", "for december");
		TreeMap<String, String> baggage = pmt.getBaggageList();
		WeakReference<XMLPendingPayment> ref = new WeakReference<XMLPendingPayment>(pmt);
		pmt = null;
		for (int i = 0; i < 100 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		System.runFinalization();
		assertEquals("for december", baggage.get("Message"));
	}
}
