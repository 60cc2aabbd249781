/*
 * Stand-in for the voucher-safe servers: reads the plug-in's voucher requests on the OFS.
 * It runs on this machine only.
 */
package standin.server;

import org.dom4j.Element;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * Reads the voucherRequest element of an OFS request in the plug-in's VoucherRequest wire
 * format: decrypts vrDetails with the publisher key, checks the signing safe's signature over
 * the signed details and returns the contents; the payment tokens are those signed inside
 * plus those of payment_tokens.
 */
final class VoucherRequestReader {
	private VoucherRequestReader() {
	}

	/**
	 * @param parent the element that holds the voucherRequest element
	 * @param vp the publisher
	 * @return the request's contents (its safe not yet looked up)
	 */
	static OFSPayments.Req read(Element parent, VoucherPublisher vp) throws OFSPayments.Refusal {
		Element vr = parent.element("voucherRequest");
		if (vr == null)
			throw new OFSPayments.Refusal(400, "missing voucher request");
		String plain = vp.decrypt(OFSRole.text(vr, "vrDetails"));
		if (plain == null || !plain.startsWith("<vrDetails>"))
			throw new OFSPayments.Refusal(400, "cannot decrypt voucher request");
		int sig = plain.lastIndexOf("<signature>");
		int end = plain.lastIndexOf("</signature>");
		if (sig < 0 || end < sig)
			throw new OFSPayments.Refusal(400, "unsigned voucher request");
		String signed = plain.substring("<vrDetails>".length(), sig);
		Element d = EncodingUtils.buildElement(plain);
		if (d == null)
			throw new OFSPayments.Refusal(400, "cannot parse voucher request");
		OFSPayments.Req r = new OFSPayments.Req();
		r.m_Action = OFSRole.text(d, "action");
		r.m_SigningVS = OFSRole.text(d, "signing_vs");
		r.m_PayerVS = OFSRole.text(d, "payer_vs");
		r.m_FolderHash = OFSRole.text(d, "folder_hash");
		r.m_FolderCap = OFSRole.text(d, "folder_cap");
		VoucherPublisher.Safe safe = vp.getSafes().get(r.m_SigningVS);
		if (safe == null)
			throw new OFSPayments.Refusal(404, "unknown voucher safe " + r.m_SigningVS);
		if (!VoucherPublisher.verify(signed, plain.substring(sig + "<signature>".length(), end), safe.getKey()))
			throw new OFSPayments.Refusal(403, "bad signature on voucher request");
		try {
			Element vs = d.element("vouchers");
			if (vs != null) {
				for (Object o : vs.elements("voucher")) {
					Element ve = (Element) o;
					String fn = ve.attributeValue("filename");
					r.m_Vouchers.put(fn == null ? "" : fn, XMLVoucher.getVoucherRep(ve));
				}
			}
			Element outs = d.element("outputs");
			if (outs != null) {
				for (Object o : outs.elements("output")) {
					Element oe = (Element) o;
					r.m_Outputs.add(Double.valueOf(oe.getTextTrim()));
					String u = oe.attributeValue("units");
					r.m_OutputUnits.add(u == null ? "" : u.trim().toUpperCase());
				}
			}
			addTokens(r, d.element("tokens"));
			addTokens(r, vr.element("payment_tokens"));
		} catch (OFSPayments.Refusal re) {
			throw re;
		} catch (Exception e) {
			throw new OFSPayments.Refusal(400, "bad voucher request: " + e.getMessage());
		}
		return r;
	}

	private static void addTokens(OFSPayments.Req r, Element list) throws Exception {
		if (list == null)
			return;
		for (Object o : list.elements("token"))
			r.m_Tokens.add(XMLToken.getTokenRep((Element) o, false));
	}
}
