/*
 * Stand-in for the voucher-safe servers: the voucher publisher's interface (OFS).
 * It runs on this machine only and keeps everything in memory.
 */
package standin.server;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;

/**
 * The OFS role: answers the plug-in's vsc_ofs requests from their content and the voucher
 * publisher's state ({@link VoucherPublisher}): publisher list, key parameters, safe creation,
 * login, network details, recovery, token purchase, revalidation, payments, spent tokens,
 * expired vouchers, closing a safe and prices. Replies carry syncPending false: every SDS and
 * DHT write is done before the reply.
 */
public class OFSRole extends ServiceRole {

	public OFSRole(SharedState state) {
		super("vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs", state);
		state.getVoucherPublisher();
	}

	private VoucherPublisher vp() {
		return getState().getVoucherPublisher();
	}

	@Override
	public Element handle(Element request, String sender) {
		String op = text(request, "opcode");
		try {
			if ("REQ_create_safe".equals(op))
				return publisherList();
			if ("REQ_select_publisher".equals(op))
				return keyParams(request);
			if ("REQ_init_key".equals(op))
				return initKey(request);
			if ("REQ_init_safe".equals(op))
				return initSafe(request);
			if ("REQ_initiate_login".equals(op))
				return initiateLogin(request, sender);
			if ("REQ_perform_login".equals(op))
				return performLogin(request, sender);
			if ("REQ_discover_net".equals(op))
				return networkDetails(request);
			if ("REQ_recovery_ques".equals(op))
				return questions(request);
			if ("REQ_lookup_recovery".equals(op))
				return recoveryBlob(request);
			if ("REQ_lookup_prices".equals(op))
				return prices();
			return new OFSPayments(this, vp()).handle(op, request);
		} catch (RuntimeException re) {
			Log.error("OFS: cannot handle " + op, re);
			return newError(replyOpcode(op), 500, "internal error: " + re);
		}
	}

	/** @return the reply opcode of a request opcode, for error replies */
	static String replyOpcode(String op) {
		String[][] map = { { "REQ_create_safe", "REP_publisher_list" }, { "REQ_select_publisher", "REP_key_params" },
				{ "REQ_init_key", "REP_safe_data" }, { "REQ_init_safe", "REP_safe_init" },
				{ "REQ_initiate_login", "REP_long-phrase_challenge" }, { "REQ_perform_login", "REP_login-blob" },
				{ "REQ_discover_net", "REP_network_details" }, { "REQ_recovery_ques", "REP_questions" },
				{ "REQ_lookup_recovery", "REP_recovery_blob" }, { "REQ_purchase_tokens", "REP_tokens_purchased" },
				{ "REQ_send_payment", "REP_payment_sent" }, { "REQ_pickup_payment", "REP_payment_confirmed" },
				{ "REQ_revalidate", "REP_validation" }, { "REQ_reclaim_payment", "REP_payment_reverted" },
				{ "REQ_delete_spent_tokens", "REP_tokens_purged" }, { "REQ_delete_voucher", "REP_voucher_deleted" },
				{ "REQ_redeem_voucher", "REP_voucher_redeemed" }, { "REQ_close_safe", "REP_safe_closed" },
				{ "REQ_lookup_prices", "REP_price_data" } };
		for (String[] m : map) {
			if (m[0].equals(op))
				return m[1];
		}
		// no reply opcode fits: the client cannot parse any reply to an unknown request
		return "REP_safe_init";
	}

	/** @return the trimmed text of a child, "" if missing */
	static String text(Element e, String name) {
		String t = e.elementTextTrim(name);
		return t == null ? "" : t;
	}

	Element reply(String opcode) {
		return newReply(opcode);
	}

	Element error(String opcode, int code, String msg) {
		return newError(opcode, code, msg);
	}

	private boolean knownPublisher(String pub) {
		return vp().getPublishers().contains(pub);
	}

	// ------------------------------------------------------------ safe creation

	private Element publisherList() {
		Element r = newReply("REP_publisher_list");
		Element list = r.addElement("voucher-publisher-list");
		for (String p : vp().getPublishers())
			list.addElement("voucher_publisher").setText(p);
		return r;
	}

	private Element keyParams(Element request) {
		String pub = text(request, "voucher_publisher");
		if (!knownPublisher(pub))
			return newError("REP_key_params", 404, "unknown voucher publisher " + pub);
		Element r = newReply("REP_key_params");
		r.addElement("algorithm").setText(vp().setting("vp.key_algorithm", "RSA"));
		r.addElement("min_length").setText(vp().setting("vp.key_length", "2048"));
		return r;
	}

	private Element initKey(Element request) {
		String pub = text(request, "voucher_publisher");
		String prefix = text(request, "vs_prefix").toLowerCase();
		if (!knownPublisher(pub))
			return newError("REP_safe_data", 404, "unknown voucher publisher " + pub);
		if (!prefix.matches("[a-z][a-z0-9]{2,23}"))
			return newError("REP_safe_data", 400, "invalid voucher safe prefix");
		PublicKey key = EncodingUtils.getPubkeyFromBase64Str(text(request, "public_key"));
		if (key == null)
			return newError("REP_safe_data", 400, "invalid public key");
		VoucherPublisher vp = vp();
		String domain = pub.substring(pub.indexOf('@') + 1);
		String vs;
		do {
			vs = prefix + "-" + (1000 + vp.randomInt(9000)) + "@" + domain;
		} while (vp.getSafes().containsKey(vs));
		VoucherPublisher.Safe safe = new VoucherPublisher.Safe();
		safe.m_VSnumber = vs;
		safe.m_Publisher = pub;
		safe.m_Key = key;
		safe.m_VoucherIndex = vp.randomHex(16);
		safe.m_VoucherRdCap = vp.randomHex(16);
		safe.m_VoucherRWCap = vp.randomHex(16);
		safe.m_ReceiptsIndex = vp.randomHex(16);
		safe.m_ReceiptsRdCap = vp.randomHex(16);
		safe.m_ReceiptsRWCap = vp.randomHex(16);
		X509Certificate cert;
		String certText;
		try {
			cert = vp.certify(vs, pub, key);
			certText = StringUtils.encodeBase64(cert.getEncoded(), false);
		} catch (Exception e) {
			Log.error("cannot certify " + vs, e);
			return newError("REP_safe_data", 500, "cannot issue certificate");
		}
		safe.m_Cert = cert;
		vp.getSafes().put(vs, safe);
		getState().getCertificates().put(vs, cert);
		getState().getFolders().put(safe.m_VoucherIndex, new SharedState.Folder(safe.m_VoucherRdCap, safe.m_VoucherRWCap));
		getState().getFolders().put(safe.m_ReceiptsIndex,
				new SharedState.Folder(safe.m_ReceiptsRdCap, safe.m_ReceiptsRWCap));
		String caps = "<vs_caps><VS_number>" + vs + "</VS_number><voucher_index>" + safe.m_VoucherIndex
				+ "</voucher_index><voucher_rd_cap>" + safe.m_VoucherRdCap + "</voucher_rd_cap><voucher_rw_cap>"
				+ safe.m_VoucherRWCap + "</voucher_rw_cap><receipts_index>" + safe.m_ReceiptsIndex
				+ "</receipts_index><receipts_rd_cap>" + safe.m_ReceiptsRdCap + "</receipts_rd_cap><receipts_rw_cap>"
				+ safe.m_ReceiptsRWCap + "</receipts_rw_cap></vs_caps>";
		Element r = newReply("REP_safe_data");
		r.addElement("certificate").setText(certText);
		r.addElement("key_server_addr").setText(keyServerDomain() + ":::" + address());
		r.addElement("cap_blob").setText(VoucherPublisher.encryptTo(caps, key));
		r.addElement("pin_length").setText(vp.setting("vp.pin_length", "5"));
		for (int i = 0; i < 5; i++)
			r.addElement("recovery_ques_" + (i + 1)).setText(vp.getQuestions().get(i));
		Log.debug("OFS: provisional safe " + vs);
		return r;
	}

	private Element initSafe(Element request) {
		String pub = text(request, "voucher_publisher");
		String plain = vp().decrypt(text(request, "details_blob"));
		if (plain == null)
			return newError("REP_safe_init", 400, "cannot decrypt safe details");
		Element d = EncodingUtils.buildElement(plain.trim());
		if (d == null)
			return newError("REP_safe_init", 400, "cannot parse safe details");
		String vs = text(d, "VS_number");
		VoucherPublisher.Safe safe = vp().getSafes().get(vs);
		if (safe == null || !safe.m_Publisher.equals(pub))
			return newError("REP_safe_init", 404, "unknown voucher safe " + vs);
		if (!"provisional".equals(safe.m_Status))
			return newError("REP_safe_init", 409, "voucher safe " + vs + " is already initialized");
		String hk = text(d, "hashkey");
		String lp = text(d, "long-phrase");
		String secret = text(d, "secret_details");
		String recov = text(d, "recovery_details");
		String ri = text(d, "recovery_index");
		String li = text(d, "login_index");
		if (hk.isEmpty() || lp.isEmpty() || secret.isEmpty() || recov.isEmpty() || ri.isEmpty())
			return newError("REP_safe_init", 400, "incomplete safe details");
		byte[] hkBytes = StringUtils.decodeBase64(hk);
		if (hkBytes == null || !li.equals(VoucherPublisher.hash("SHA-512", hkBytes, lp.getBytes())))
			return newError("REP_safe_init", 400, "login index does not match");
		if (vp().getHashKeys().containsKey(hk))
			return newError("REP_safe_init", 409, "hash key in use");
		safe.m_HashKey = hk;
		safe.m_LongPhrase = lp;
		safe.m_Secret = secret;
		safe.m_Recovery = recov;
		safe.m_RecoveryIndex = ri;
		safe.m_LoginIndex = li;
		safe.m_Status = "active";
		vp().getHashKeys().put(hk, vs);
		vp().getRecoveryIndexes().put(pub + " " + ri, vs);
		Element r = newReply("REP_safe_init");
		r.addElement("status_msg").setText("voucher safe " + vs + " is initialized");
		Log.debug("OFS: active safe " + vs);
		return r;
	}

	// ------------------------------------------------------------------- login

	private Element initiateLogin(Element request, String sender) {
		String hk = text(request, "hashkey");
		String pub = text(request, "voucher_publisher");
		String vs = vp().getHashKeys().get(hk);
		VoucherPublisher.Safe safe = vs == null ? null : vp().getSafes().get(vs);
		if (safe == null || (!pub.isEmpty() && !safe.m_Publisher.equals(pub)))
			return newError("REP_long-phrase_challenge", 404, "no match using entered voucher safe number and PIN");
		int len = safe.m_LongPhrase.length();
		int base = Integer.parseInt(vp().setting("vp.long_phrase_index_base", "1"));
		int[] idx = new int[3];
		for (int i = 0; i < 3; i++) {
			boolean again;
			do {
				idx[i] = vp().randomInt(len);
				again = false;
				for (int j = 0; j < i; j++)
					again |= idx[j] == idx[i];
			} while (again);
		}
		vp().getChallenges().put(sender + " " + hk, idx);
		Element r = newReply("REP_long-phrase_challenge");
		r.addElement("long_phrase_len").setText(Integer.toString(len));
		for (int i = 0; i < 3; i++)
			r.addElement("long_phrase_index" + (i + 1)).setText(Integer.toString(idx[i] + base));
		return r;
	}

	private Element performLogin(Element request, String sender) {
		String hk = text(request, "hashkey");
		int[] idx = vp().getChallenges().remove(sender + " " + hk);
		String vs = vp().getHashKeys().get(hk);
		VoucherPublisher.Safe safe = vs == null ? null : vp().getSafes().get(vs);
		if (safe == null || idx == null)
			return newError("REP_login-blob", 404, "no match using entered voucher safe number and PIN");
		for (int i = 0; i < 3; i++) {
			String c = request.elementText("long_phrase_char" + (i + 1));
			if (c == null || c.length() != 1 || c.charAt(0) != safe.m_LongPhrase.charAt(idx[i]))
				return newError("REP_login-blob", 403, "long-phrase characters do not match");
		}
		Element r = newReply("REP_login-blob");
		r.addElement("loginblob").setText(safe.m_Secret);
		return r;
	}

	// --------------------------------------------------------- network details

	/** @return the domain of the key servers this stand-in announces */
	private String keyServerDomain() {
		return getState().getDomain();
	}

	/** @return host:port of this server */
	private String address() {
		return getState().getHost() + ":" + getState().getPort();
	}

	private Element networkDetails(Element request) {
		String pub = text(request, "voucher_publisher");
		if (!knownPublisher(pub))
			return newError("REP_network_details", 404, "unknown voucher publisher " + pub);
		String dom = getState().getDomain();
		StringBuilder conf = new StringBuilder("<network_conf>");
		conf.append("<sds-gateway-list><sds_gateway domain=\"" + dom + "\">" + address() + "</sds_gateway></sds-gateway-list>");
		conf.append("<dht-node-list><dht_node domain=\"" + dom + "\">" + address() + "</dht_node></dht-node-list>");
		conf.append("<key-server-list><key_server domain=\"" + keyServerDomain() + "\">" + address()
				+ "</key_server></key-server-list>");
		conf.append("<VoucherAssets>" + join(vp().getAssets()) + "</VoucherAssets>");
		conf.append("<VoucherUnits>" + join(vp().getUnits()) + "</VoucherUnits>");
		conf.append("<TokenValues>");
		for (String a : vp().getAssets()) {
			String tv = vp().setting("vp.token." + a, "");
			if (!tv.isEmpty())
				conf.append("<" + a + ">" + tv + "</" + a + ">");
		}
		conf.append("</TokenValues></network_conf>");
		Element r = newReply("REP_network_details");
		r.addElement("network_conf_blob").setText(StringUtils.encodeBase64(conf.toString().getBytes(), false));
		return r;
	}

	private static String join(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l)
			sb.append(sb.length() == 0 ? "" : ":").append(s);
		return sb.toString();
	}

	// ---------------------------------------------------------------- recovery

	private Element questions(Element request) {
		String pub = text(request, "voucher_publisher");
		if (!knownPublisher(pub))
			return newError("REP_questions", 404, "unknown voucher publisher " + pub);
		Element r = newReply("REP_questions");
		for (int i = 0; i < 5; i++)
			r.addElement("recovery_ques_" + (i + 1)).setText(vp().getQuestions().get(i));
		return r;
	}

	private Element recoveryBlob(Element request) {
		String pub = text(request, "voucher_publisher");
		String vs = vp().getRecoveryIndexes().get(pub + " " + text(request, "recovery_index"));
		VoucherPublisher.Safe safe = vs == null ? null : vp().getSafes().get(vs);
		if (safe == null)
			return newError("REP_recovery_blob", 404, "no recovery data found");
		Element r = newReply("REP_recovery_blob");
		r.addElement("recovery_blob").setText(safe.m_Recovery);
		return r;
	}

	// ------------------------------------------------------------------ prices

	private Element prices() {
		StringBuilder xml = new StringBuilder("<GoldPrice>");
		List<String> entries = new ArrayList<String>();
		for (String e : vp().setting("vp.prices", "").split(","))
			if (e.trim().length() > 0)
				entries.add(e.trim());
		for (String e : entries) {
			String[] p = e.split(":");
			if (p.length != 3) {
				Log.warning("OFS: bad vp.prices entry " + e);
				continue;
			}
			xml.append("<Price currencycode=\"" + p[0].trim() + "\" currencyname=\"" + p[1].trim() + "\">"
					+ Double.parseDouble(p[2].trim()) + "</Price>");
		}
		xml.append("</GoldPrice>");
		Element r = newReply("REP_price_data");
		r.addElement("priceData").setText(StringUtils.encodeBase64(xml.toString().getBytes(), false));
		return r;
	}
}
