/*
 * Stand-in for the voucher-safe servers: the voucher publisher's interface (OFS), the requests
 * that move value. It runs on this machine only and keeps everything in memory.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * The OFS requests that move value: token purchase, revalidation (validate, split, merge),
 * sending, picking up and reclaiming payments, purging spent tokens, deleting and redeeming
 * expired vouchers and closing a safe. Made per request by {@link OFSRole}; works on the voucher
 * publisher's state and the SDS folders and DHT records of the shared state.
 */
final class OFSPayments {
	private final OFSRole m_Role;
	private final VoucherPublisher m_VP;

	OFSPayments(OFSRole role, VoucherPublisher vp) {
		m_Role = role;
		m_VP = vp;
	}

	/** A voucher request as the client sent it, decrypted and checked. */
	static final class Req {
		String m_Action = "";
		String m_SigningVS = "";
		String m_FolderHash = "";
		String m_FolderCap = "";
		String m_PayerVS = "";
		/** file name → voucher */
		LinkedHashMap<String, XMLVoucher> m_Vouchers = new LinkedHashMap<String, XMLVoucher>();
		ArrayList<Double> m_Outputs = new ArrayList<Double>();
		ArrayList<String> m_OutputUnits = new ArrayList<String>();
		ArrayList<XMLToken> m_Tokens = new ArrayList<XMLToken>();
		VoucherPublisher.Safe m_Safe;
	}

	/** A failed check: the error reply to send. */
	static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int m_Code;

		Refusal(int code, String msg) {
			super(msg);
			m_Code = code;
		}
	}

	Element handle(String op, Element request) {
		String rep = OFSRole.replyOpcode(op);
		try {
			if ("REQ_purchase_tokens".equals(op))
				return purchaseTokens(request);
			if ("REQ_revalidate".equals(op))
				return revalidate(request);
			if ("REQ_send_payment".equals(op))
				return sendPayment(request);
			if ("REQ_pickup_payment".equals(op))
				return pickupPayment(request);
			if ("REQ_reclaim_payment".equals(op))
				return reclaimPayment(request);
			if ("REQ_delete_spent_tokens".equals(op))
				return purgeTokens(request);
			if ("REQ_delete_voucher".equals(op))
				return deleteVoucher(request, false);
			if ("REQ_redeem_voucher".equals(op))
				return deleteVoucher(request, true);
			if ("REQ_close_safe".equals(op))
				return closeSafe(request);
			Log.warning("OFS: unknown opcode " + op);
			return m_Role.error(rep, 400, "unknown opcode " + op);
		} catch (Refusal r) {
			Log.debug("OFS: " + op + " refused: " + r.getMessage());
			return m_Role.error(rep, r.m_Code, r.getMessage());
		}
	}

	// ---------------------------------------------------------------- helpers

	private Element reply(String opcode) {
		return m_Role.reply(opcode);
	}

	private static void addSync(Element r) {
		r.addElement("syncPending").setText("false");
	}

	private VoucherPublisher.Safe activeSafe(String vs) throws Refusal {
		VoucherPublisher.Safe s = m_VP.getSafes().get(vs);
		if (s == null || !"active".equals(s.m_Status))
			throw new Refusal(404, "unknown or inactive voucher safe " + vs);
		return s;
	}

	/** Checks that folder and capability are the safe's voucher folder and its read-write cap. */
	private static void checkFolder(VoucherPublisher.Safe s, String folder, String cap) throws Refusal {
		if (!s.m_VoucherIndex.equals(folder) || !s.m_VoucherRWCap.equals(cap))
			throw new Refusal(403, "folder or capability does not belong to " + s.m_VSnumber);
	}

	/**
	 * Decrypts a signed detail block "&lt;root&gt;D&lt;signature&gt;S&lt;/signature&gt;&lt;/root&gt;".
	 *
	 * @param withRoot whether the signed text includes the opening root tag
	 * @return { signed text, signature, whole text }
	 */
	private String[] signedBlock(String b64, String root, boolean withRoot) throws Refusal {
		String plain = m_VP.decrypt(b64);
		if (plain == null || !plain.startsWith("<" + root + ">"))
			throw new Refusal(400, "cannot decrypt " + root);
		int sig = plain.lastIndexOf("<signature>");
		int end = plain.lastIndexOf("</signature>");
		if (sig < 0 || end < sig)
			throw new Refusal(400, "unsigned " + root);
		String signed = plain.substring(withRoot ? 0 : root.length() + 2, sig);
		return new String[] { signed, plain.substring(sig + "<signature>".length(), end), plain };
	}

	private static Element parse(String xml) throws Refusal {
		Element e = EncodingUtils.buildElement(xml);
		if (e == null)
			throw new Refusal(400, "cannot parse request details");
		return e;
	}

	/** Checks that the request's input vouchers are live vouchers in the safe's folder. */
	private void checkInputs(Req r) throws Refusal {
		String asset = null;
		String issuer = null;
		for (Map.Entry<String, XMLVoucher> e : r.m_Vouchers.entrySet()) {
			XMLVoucher v = e.getValue();
			VoucherPublisher.VoucherEntry le = m_VP.getVouchers().get(v.getSerialNumber());
			if (le == null || !"live".equals(le.m_Status) || !r.m_FolderHash.equals(le.m_Folder)
					|| !e.getKey().equals(le.m_Filename) || !le.m_Voucher.toXML().equals(v.toXML()))
				throw new Refusal(409, "voucher " + v.getSerialNumber() + " is not held in this safe");
			if (!v.validateSig(m_VP.getState().getVPKeys().getPublic()))
				throw new Refusal(400, "voucher " + v.getSerialNumber() + " has a bad signature");
			if (v.isExpired())
				throw new Refusal(405, "voucher " + v.getSerialNumber() + " has expired");
			if (asset != null && (!asset.equals(v.getAsset()) || !issuer.equals(v.getIssuer())))
				throw new Refusal(400, "vouchers of different assets or issuers");
			asset = v.getAsset();
			issuer = v.getIssuer();
		}
	}

	/** @return the input vouchers' value in the given units */
	private static double inputValue(Req r, String units) {
		double sum = 0;
		for (XMLVoucher v : r.m_Vouchers.values())
			sum += VoucherPublisher.valueIn(v, units);
		return VoucherPublisher.round4(sum);
	}

	/** Removes the input vouchers from the folder and marks them spent. */
	private void consumeInputs(Req r) {
		SharedState.Folder f = m_VP.getState().getFolders().get(r.m_FolderHash);
		for (Map.Entry<String, XMLVoucher> e : r.m_Vouchers.entrySet()) {
			if (f != null)
				f.getVouchers().remove(e.getKey());
			VoucherPublisher.VoucherEntry le = m_VP.getVouchers().get(e.getValue().getSerialNumber());
			if (le != null)
				le.m_Status = "spent";
		}
	}

	/** Checks the tokens paid: issued, unspent, signed by the publisher, of the issuer. */
	private void checkTokens(Req r, String issuer) throws Refusal {
		ArrayList<String> seen = new ArrayList<String>();
		for (XMLToken t : r.m_Tokens) {
			SharedState.Token st = m_VP.getState().getTokens().get(t.getSerialNumber());
			if (st == null || st.isSpent() || seen.contains(t.getSerialNumber()))
				throw new Refusal(402, "token " + t.getSerialNumber() + " is unknown or spent");
			if (!t.validateSig(m_VP.getState().getVPKeys().getPublic()))
				throw new Refusal(402, "token " + t.getSerialNumber() + " has a bad signature");
			if (issuer != null && !issuer.equalsIgnoreCase(t.getIssuer()))
				throw new Refusal(402, "token " + t.getSerialNumber() + " is of another issuer");
			seen.add(t.getSerialNumber());
		}
	}

	/** Marks the tokens spent and removes them from the safe's token list. */
	private void spendTokens(Req r) {
		SharedState.Folder f = m_VP.getState().getFolders().get(r.m_Safe.m_VoucherIndex);
		for (XMLToken t : r.m_Tokens) {
			m_VP.getState().getTokens().get(t.getSerialNumber()).setSpent(true);
			removeToken(f, t.getSerialNumber());
		}
	}

	private static void removeToken(SharedState.Folder f, String serial) {
		if (f == null)
			return;
		for (Iterator<String> it = f.getTokenList().iterator(); it.hasNext();) {
			if (it.next().contains("<serial>" + serial + "</serial>"))
				it.remove();
		}
	}

	/** @return a quantity of an asset in units from expressed in units to */
	private static double convert(String asset, double q, String from, String to) throws Refusal {
		if (from == null || from.isEmpty() || from.equalsIgnoreCase(to))
			return q;
		double f = VoucherPublisher.unitValue(asset, from.toUpperCase());
		double t = VoucherPublisher.unitValue(asset, to);
		if (f <= 0 || t <= 0)
			throw new Refusal(400, "cannot convert " + from + " to " + to);
		return q * f / t;
	}

	/** @return the first input voucher (all inputs share asset and issuer) */
	private static XMLVoucher first(Req r) throws Refusal {
		if (r.m_Vouchers.isEmpty())
			throw new Refusal(400, "no vouchers in request");
		return r.m_Vouchers.values().iterator().next();
	}

	/** Mints a voucher like model (asset, issuer) of a quantity in units. */
	private XMLVoucher mintLike(XMLVoucher model, String units, double q) throws Refusal {
		XMLVoucher v = m_VP.mintVoucher(model.getIssuer(), model.getAsset(), units, q, model.getGeneration() + 1);
		if (v == null)
			throw new Refusal(500, "cannot mint voucher");
		return v;
	}

	/** @return "&lt;root&gt;"+body+"&lt;signature&gt;"+sig(prefix)+"&lt;/signature&gt;&lt;/root&gt;" */
	private String signedReply(String root, String body) {
		String prefix = "<" + root + ">" + body;
		return prefix + "<signature>" + m_VP.sign(prefix) + "</signature></" + root + ">";
	}

	// ------------------------------------------------------- voucher requests

	/**
	 * Reads, decrypts and checks the request's voucherRequest element: signed by the signing
	 * safe, folder and capability of that safe.
	 */
	private Req voucherRequest(Element request) throws Refusal {
		Req r = VoucherRequestReader.read(request, m_VP);
		r.m_Safe = activeSafe(r.m_SigningVS);
		checkFolder(r.m_Safe, r.m_FolderHash, r.m_FolderCap);
		return r;
	}

	private Element purchaseTokens(Element request) throws Refusal {
		Req r = voucherRequest(request);
		checkInputs(r);
		XMLVoucher model = first(r);
		if (r.m_Outputs.size() != 1)
			throw new Refusal(400, "one output value expected");
		String units = r.m_OutputUnits.get(0);
		double out = VoucherPublisher.round4(r.m_Outputs.get(0));
		double one = XMLToken.getValueOfOneToken(model.getAsset(), units);
		if (one <= 0)
			throw new Refusal(400, "no tokens of " + model.getAsset() + " in " + units);
		int n = (int) Math.round(out / one);
		if (n <= 0 || Math.abs(n * one - out) > 0.00005)
			throw new Refusal(400, "output value is not a whole number of tokens");
		double total = inputValue(r, units);
		if (total + 0.00005 < out)
			throw new Refusal(402, "vouchers are worth less than the tokens");
		ArrayList<XMLToken> tokens = new ArrayList<XMLToken>();
		for (int i = 0; i < n; i++) {
			XMLToken t = m_VP.mintToken(model.getIssuer(), model.getAsset());
			if (t == null)
				throw new Refusal(500, "cannot mint tokens");
			tokens.add(t);
		}
		consumeInputs(r);
		m_VP.storeTokens(r.m_Safe, tokens);
		String change = "<voucher/>";
		double rest = VoucherPublisher.round4(total - out);
		if (rest >= 0.0001) {
			XMLVoucher cv = mintLike(model, units, rest);
			String fn = m_VP.storeVoucher(r.m_Safe, cv);
			change = cv.toXML() + "<voucherFile>" + fn + "</voucherFile>";
		}
		Element rep = reply("REP_tokens_purchased");
		rep.addElement("purchased").setText(VoucherPublisher.encryptTo(
				signedReply("purchased", "<tokenCount>" + n + "</tokenCount>" + change), r.m_Safe.m_Key));
		addSync(rep);
		return rep;
	}

	private Element revalidate(Element request) throws Refusal {
		Req r = voucherRequest(request);
		checkInputs(r);
		XMLVoucher model = first(r);
		checkTokens(r, model.getIssuer());
		String units = model.getUnits();
		double total = inputValue(r, units);
		ArrayList<Double> outs = new ArrayList<Double>();
		if ("validate".equals(r.m_Action) || "merge".equals(r.m_Action)) {
			if ("validate".equals(r.m_Action) && r.m_Vouchers.size() != 1)
				throw new Refusal(400, "validate takes one voucher");
			if ("merge".equals(r.m_Action) && r.m_Vouchers.size() < 2)
				throw new Refusal(400, "merge takes two or more vouchers");
			outs.add(total);
		} else if ("split".equals(r.m_Action)) {
			if (r.m_Vouchers.size() != 1 || r.m_Outputs.isEmpty())
				throw new Refusal(400, "split takes one voucher and output values");
			double sum = 0;
			for (int i = 0; i < r.m_Outputs.size(); i++) {
				double o = VoucherPublisher.round4(convert(model.getAsset(), r.m_Outputs.get(i),
						r.m_OutputUnits.get(i), units));
				if (o < 0.0001)
					throw new Refusal(400, "output values must be positive");
				outs.add(o);
				sum += o;
			}
			double rest = VoucherPublisher.round4(total - sum);
			if (rest < -0.00005)
				throw new Refusal(402, "output values exceed the voucher's value");
			if (rest >= 0.0001)
				outs.add(rest);
		} else {
			throw new Refusal(400, "unknown action " + r.m_Action);
		}
		spendTokens(r);
		consumeInputs(r);
		StringBuilder list = new StringBuilder("<validation><voucherList>");
		for (double o : outs) {
			XMLVoucher v = mintLike(model, units, o);
			list.append(v.toXML(m_VP.storeVoucher(r.m_Safe, v)));
		}
		list.append("</voucherList></validation>");
		Element rep = reply("REP_validation");
		rep.addElement("validation").setText(VoucherPublisher.encryptTo(list.toString(), r.m_Safe.m_Key));
		addSync(rep);
		return rep;
	}

	private Element sendPayment(Element request) throws Refusal {
		Req r = voucherRequest(request);
		String[] pd = signedBlock(OFSRole.text(request, "payDetails"), "payDetails", false);
		Element p = parse("<payDetails>" + pd[0] + "</payDetails>");
		String payer = OFSRole.text(p, "payer_VS");
		if (!payer.equals(r.m_SigningVS))
			throw new Refusal(403, "payer is not the signer of the voucher request");
		if (!VoucherPublisher.verify(pd[0], pd[1], r.m_Safe.m_Key))
			throw new Refusal(403, "bad payer signature on payment details");
		VoucherPublisher.Safe payee = activeSafe(OFSRole.text(p, "payee_VS"));
		long ttl;
		try {
			ttl = Long.parseLong(OFSRole.text(p, "ttl"));
		} catch (NumberFormatException nfe) {
			throw new Refusal(400, "bad ttl");
		}
		String day = m_VP.getState().getSetting("vp.pickup_day_ms");
		if (day != null)
			ttl = ttl * Long.parseLong(day.trim()) / 86400000L;
		String baggage = OFSRole.text(p, "baggage_fields");
		checkInputs(r);
		XMLVoucher model = first(r);
		checkTokens(r, model.getIssuer());
		if (r.m_Outputs.size() != 1)
			throw new Refusal(400, "one output value expected");
		String units = model.getUnits();
		double amount = VoucherPublisher.round4(convert(model.getAsset(), r.m_Outputs.get(0),
				r.m_OutputUnits.get(0), units));
		double total = inputValue(r, units);
		if (amount < 0.0001 || amount > total + 0.00005)
			throw new Refusal(402, "payment amount exceeds the vouchers' value");
		spendTokens(r);
		consumeInputs(r);
		XMLVoucher pv = mintLike(model, units, amount);
		double rest = VoucherPublisher.round4(total - amount);
		XMLVoucher change = null;
		if (rest >= 0.0001) {
			change = mintLike(model, units, rest);
			m_VP.storeVoucher(r.m_Safe, change);
		}
		VoucherPublisher.Payment pmt = m_VP.makePending(payer, payee, pv, System.currentTimeMillis() + ttl, baggage);
		m_VP.postRecord(r.m_Safe, ConfirmationWriter.write(m_VP, pmt, change));
		Element rep = reply("REP_payment_sent");
		addSync(rep);
		return rep;
	}

	private Element pickupPayment(Element request) throws Refusal {
		Req r = voucherRequest(request);
		XMLVoucher pv = r.m_Vouchers.get("pending");
		if (pv == null)
			throw new Refusal(400, "no pending voucher in request");
		VoucherPublisher.Payment pmt = null;
		for (VoucherPublisher.Payment p : m_VP.getPayments()) {
			if (p.m_Payee.equals(r.m_SigningVS) && p.m_Voucher.getSerialNumber().equals(pv.getSerialNumber())
					&& (r.m_PayerVS.isEmpty() || p.m_Payer.equals(r.m_PayerVS)))
				pmt = p;
		}
		if (pmt == null || !"pending".equals(pmt.m_Status))
			throw new Refusal(404, "payment not found: picked up or reclaimed before");
		if (pmt.m_TTL < System.currentTimeMillis())
			throw new Refusal(404, "payment expired, it reverts to the payer");
		checkTokens(r, pv.getIssuer());
		spendTokens(r);
		XMLVoucher v = mintLike(pmt.m_Voucher, pmt.m_Voucher.getUnits(), pmt.m_Voucher.getQuantity());
		String fn = m_VP.storeVoucher(r.m_Safe, v);
		pmt.m_Status = "picked-up";
		VoucherPublisher.VoucherEntry le = m_VP.getVouchers().get(pv.getSerialNumber());
		if (le != null)
			le.m_Status = "spent";
		Element rep = reply("REP_payment_confirmed");
		rep.addElement("confirmation").setText(VoucherPublisher.encryptTo(
				signedReply("confirmation", v.toXML() + "<voucherFile>" + fn + "</voucherFile>"), r.m_Safe.m_Key));
		addSync(rep);
		return rep;
	}

	/** @return the encrypted confirmation: signature over the text before it, no closing tag signed */
	private String confirmation(VoucherPublisher.Safe to, XMLVoucher v, String fn) {
		String signed = "<confirmation>" + (v == null ? "<voucher/>" : v.toXML())
				+ (fn == null ? "<voucherFile/>" : "<voucherFile>" + fn + "</voucherFile>");
		return VoucherPublisher.encryptTo(signed + "<signature>" + m_VP.sign(signed) + "</signature></confirmation>",
				to.m_Key);
	}

	private Element reclaimPayment(Element request) throws Refusal {
		Req r = voucherRequest(request);
		String[] pd = signedBlock(OFSRole.text(request, "payDetails"), "payDetails", false);
		if (!VoucherPublisher.verify(pd[0], pd[1], r.m_Safe.m_Key))
			throw new Refusal(403, "bad payer signature on payment details");
		Element p = parse("<payDetails>" + pd[0] + "</payDetails>");
		String payer = OFSRole.text(p, "payer_VS");
		String payee = OFSRole.text(p, "payee_VS");
		String serial = OFSRole.text(p, "voucher_serial");
		if (!payer.equals(r.m_SigningVS))
			throw new Refusal(403, "payer is not the signer of the voucher request");
		VoucherPublisher.Payment pmt = null;
		for (VoucherPublisher.Payment x : m_VP.getPayments()) {
			if (x.m_Payer.equals(payer) && x.m_Payee.equals(payee) && x.m_Voucher.getSerialNumber().equals(serial))
				pmt = x;
		}
		if (pmt == null || !"pending".equals(pmt.m_Status))
			throw new Refusal(404, "payment not found: the payee must have picked it up");
		if (pmt.m_TTL >= System.currentTimeMillis())
			throw new Refusal(403, "payment has not expired yet");
		XMLVoucher v = mintLike(pmt.m_Voucher, pmt.m_Voucher.getUnits(), pmt.m_Voucher.getQuantity());
		String fn = m_VP.storeVoucher(r.m_Safe, v);
		pmt.m_Status = "reclaimed";
		VoucherPublisher.VoucherEntry le = m_VP.getVouchers().get(serial);
		if (le != null)
			le.m_Status = "spent";
		SharedState.DHTRecord rec = pmt.m_RecordId == null ? null : m_VP.getState().getDHTRecords().get(pmt.m_RecordId);
		if (rec != null)
			rec.setMarked(true);
		Element rep = reply("REP_payment_reverted");
		rep.addElement("confirmation").setText(confirmation(r.m_Safe, v, fn));
		addSync(rep);
		return rep;
	}

	// ------------------------------------------------------ tokens and vouchers

	private Element purgeTokens(Element request) throws Refusal {
		String[] pd = signedBlock(OFSRole.text(request, "purgeDetails"), "purgeDetails", true);
		Element d = parse(pd[2]);
		VoucherPublisher.Safe s = m_VP.getSafes().get(OFSRole.text(d, "vs_number"));
		if (s == null)
			throw new Refusal(404, "unknown voucher safe");
		if (!VoucherPublisher.verify(pd[0], pd[1], s.m_Key))
			throw new Refusal(403, "bad signature on purge details");
		checkFolder(s, OFSRole.text(d, "sdshash"), OFSRole.text(d, "cap"));
		SharedState.Folder f = m_VP.getState().getFolders().get(s.m_VoucherIndex);
		StringBuilder purged = new StringBuilder();
		Element list = d.element("spentTokens");
		if (list != null) {
			for (Object o : list.elements("token")) {
				try {
					XMLToken t = XMLToken.getTokenRep((Element) o, true);
					SharedState.Token st = m_VP.getState().getTokens().get(t.getSerialNumber());
					if (st == null || !st.isSpent())
						continue;
					removeToken(f, t.getSerialNumber());
					purged.append(XMLToken.getTokenRep(st.getXML(), true).toXML());
				} catch (Exception e) {
					Log.warning("OFS: skipping unparsable spent token: " + e);
				}
			}
		}
		String body = purged.toString();
		Element rep = reply("REP_tokens_purged");
		rep.addElement("purged").setText(VoucherPublisher.encryptTo(
				"<purged>" + body + "<signature>" + m_VP.sign(body) + "</signature></purged>", s.m_Key));
		addSync(rep);
		return rep;
	}

	/** REQ_delete_voucher, or REQ_redeem_voucher (renew or redeem) when redeem is true. */
	private Element deleteVoucher(Element request, boolean redeem) throws Refusal {
		String root = redeem ? "redeemDetails" : "deleteDetails";
		String[] pd = signedBlock(OFSRole.text(request, root), root, false);
		Element d = parse(pd[2]);
		VoucherPublisher.Safe s = m_VP.getSafes().get(OFSRole.text(d, "vs_number"));
		if (s == null)
			throw new Refusal(404, "unknown voucher safe");
		if (!VoucherPublisher.verify(pd[0], pd[1], s.m_Key))
			throw new Refusal(403, "bad signature on " + root);
		checkFolder(s, OFSRole.text(d, "sdshash"), OFSRole.text(d, "cap"));
		Element ve = d.element("voucher");
		String fn = ve == null ? null : ve.attributeValue("filename");
		XMLVoucher v;
		try {
			v = XMLVoucher.getVoucherRep(ve);
		} catch (Exception e) {
			throw new Refusal(400, "cannot parse voucher");
		}
		VoucherPublisher.VoucherEntry le = m_VP.getVouchers().get(v.getSerialNumber());
		SharedState.Folder f = m_VP.getState().getFolders().get(s.m_VoucherIndex);
		if (fn == null || le == null || !"live".equals(le.m_Status) || !s.m_VoucherIndex.equals(le.m_Folder)
				|| !fn.equals(le.m_Filename) || !f.getVouchers().containsKey(fn))
			throw new Refusal(409, "voucher is not held in this safe");
		if (!redeem) {
			f.getVouchers().remove(fn);
			le.m_Status = "deleted";
			Element rep = reply("REP_voucher_deleted");
			addSync(rep);
			return rep;
		}
		String disp = OFSRole.text(d, "disposition");
		if (!v.isExpired())
			throw new Refusal(400, "voucher has not expired");
		if (!m_VP.setting("vp.dispositions", "renew,redeem").contains(disp) || disp.isEmpty())
			throw new Refusal(405, "disposition " + disp + " is not supported");
		f.getVouchers().remove(fn);
		XMLVoucher nv = null;
		String nfn = null;
		if ("renew".equals(disp)) {
			le.m_Status = "spent";
			nv = mintLike(v, v.getUnits(), v.getQuantity());
			nfn = m_VP.storeVoucher(s, nv);
		} else {
			le.m_Status = "redeemed";
		}
		Element rep = reply("REP_voucher_redeemed");
		rep.addElement("confirmation").setText(confirmation(s, nv, nfn));
		addSync(rep);
		return rep;
	}

	// -------------------------------------------------------------- close safe

	private Element closeSafe(Element request) throws Refusal {
		String cb = m_VP.decrypt(OFSRole.text(request, "closure_block"));
		if (cb == null)
			throw new Refusal(400, "cannot decrypt closure block");
		Element c = parse("<closure_block>" + cb + "</closure_block>");
		Req r = VoucherRequestReader.read(c, m_VP);
		VoucherPublisher.Safe old = activeSafe(r.m_SigningVS);
		r.m_Safe = old;
		checkFolder(old, r.m_FolderHash, r.m_FolderCap);
		if (!VoucherPublisher.verify("<closure_block>" + cb + "</closure_block>", OFSRole.text(request, "signature"),
				old.m_Key))
			throw new Refusal(403, "bad signature on closure block");
		checkInputs(r);
		String newVS = OFSRole.text(c, "new_VS");
		VoucherPublisher.Safe succ = null;
		double total = 0;
		XMLVoucher model = null;
		if (!r.m_Vouchers.isEmpty()) {
			model = first(r);
			total = inputValue(r, model.getUnits());
		}
		if (total >= 0.0001 || !newVS.isEmpty()) {
			succ = activeSafe(newVS);
			if (!succ.m_VoucherIndex.equals(OFSRole.text(c, "new_VS_index")))
				throw new Refusal(403, "new voucher safe index does not match");
			String cap = OFSRole.text(c, "newVS_rwcap");
			if (!cap.isEmpty() && !succ.m_VoucherRWCap.equals(cap))
				throw new Refusal(403, "new voucher safe capability does not match");
		}
		consumeInputs(r);
		if (model != null && total >= 0.0001)
			m_VP.storeVoucher(succ, mintLike(model, model.getUnits(), total));
		if (succ != null) {
			SharedState.Folder of = m_VP.getState().getFolders().get(old.m_VoucherIndex);
			SharedState.Folder nf = m_VP.getState().getFolders().get(succ.m_VoucherIndex);
			int keep = Integer.parseInt(m_VP.setting("vp.close_keep_tokens", "25"));
			while (of.getTokenList().size() > keep)
				nf.getTokenList().add(of.getTokenList().remove(of.getTokenList().size() - 1));
		}
		old.m_Status = "closed";
		Element rep = reply("REP_safe_closed");
		rep.addElement("status_msg").setText("voucher safe " + old.m_VSnumber + " is closed"
				+ (succ == null ? "" : ", its value moved to " + succ.m_VSnumber));
		addSync(rep);
		return rep;
	}
}
