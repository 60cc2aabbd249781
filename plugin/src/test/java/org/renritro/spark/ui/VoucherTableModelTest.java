package org.renritro.spark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;
import org.renritro.spark.XMLVoucher;

/** The voucher table filtered by issuer. */
public class VoucherTableModelTest {

	private static XMLVoucher voucher(String issuer, String serial) throws Exception {
		return XMLVoucher.getVoucherRep("<voucher><details><quantity>1.5</quantity><units>GRAMS</units>"
				+ "<asset>GOLD</asset><issuer>" + issuer + "</issuer><expiry>2030-Jan-01 00:00:00</expiry>"
				+ "<generation>1</generation><serial>" + serial + "</serial></details><signature>x</signature></voucher>");
	}

	/** A row past the issuer's vouchers, still within the whole list, is an empty cell. */
	@Test
	public void rowPastTheIssuersVouchersIsEmpty() throws Exception {
		XMLVoucher.m_VoucherUnits.add("GRAMS");
		Hashtable<XMLVoucher, String> list = new Hashtable<XMLVoucher, String>();
		list.put(voucher("ISSUER1", "S-1"), "f1");
		list.put(voucher("ISSUER2", "S-2"), "f2");
		list.put(voucher("ISSUER2", "S-3"), "f3");
		VoucherTableModel vtm = new VoucherTableModel(list, null, null);
		vtm.selectIssuer("ISSUER1");
		assertEquals(1, vtm.getRowCount());
		assertEquals(1.5f, (Float) vtm.getValueAt(0, 1), 0.0f);
		assertNull(vtm.getValueAt(1, 1));
	}
}
