package org.renritro.spark.ui;

import static org.junit.Assert.assertEquals;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.junit.Test;
import org.renritro.spark.XMLPayment;

/** The table of pending payments the model is given belongs to its caller. */
public class PaymentTableModelTest {

	/** A model collected as garbage leaves the pending payments in the table it showed. */
	@Test
	public void collectedModelLeavesThePendingPayments() throws Exception {
		Hashtable<XMLPayment, String> pending = new Hashtable<XMLPayment, String>();
		pending.put(new XMLPayment(), "p1");
		WeakReference<PaymentTableModel> model = new WeakReference<PaymentTableModel>(new PaymentTableModel(pending));
		for (int i = 0; i < 100 && model.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		System.runFinalization();
		assertEquals(1, pending.size());
	}
}
