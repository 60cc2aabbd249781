/*
 * Stand-in for the voucher-safe servers: writes the payer's payment confirmation DHT record.
 * It runs on this machine only.
 */
package standin.server;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.renritro.spark.XMLVoucher;

/**
 * Writes the confirmDetails record the publisher posts to a payer after a payment, in the
 * plug-in's XMLConfirmPayment format, signed by the publisher over the text before the last
 * signature.
 */
final class ConfirmationWriter {
	private ConfirmationWriter() {
	}

	/**
	 * @param vp the publisher
	 * @param pmt the payment made
	 * @param change change voucher stored in the payer's folder, or null
	 * @return the record's clear text
	 */
	static String write(VoucherPublisher vp, VoucherPublisher.Payment pmt, XMLVoucher change) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingUsed(false);
		XMLVoucher v = pmt.m_Voucher;
		String signed = "<confirmDetails><payee_vs>" + pmt.m_Payee + "</payee_vs><serial>" + v.getSerialNumber()
				+ "</serial><quantity>" + df.format(v.getQuantity()) + "</quantity><units>" + v.getUnits()
				+ "</units><asset>" + v.getAsset() + "</asset><issuer>" + v.getIssuer() + "</issuer><ttl>" + pmt.m_TTL
				+ "</ttl>" + (change == null ? "<voucher/>" : change.toXML());
		return signed + "<signature>" + vp.sign(signed) + "</signature></confirmDetails>";
	}
}
