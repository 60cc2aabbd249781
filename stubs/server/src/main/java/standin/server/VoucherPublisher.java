/*
 * Stand-in for the voucher-safe servers (the voucher publisher behind the OFS and PKS).
 * It runs on this machine only and keeps everything in memory.
 */
package standin.server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * The voucher publisher (VP) of the stand-in: its settings, the safes it created, the vouchers,
 * tokens and pending payments it issued, and the signing, encryption and minting the OFS and PKS
 * roles share. Reach it with {@link SharedState#getVoucherPublisher()} and call it under the
 * lock of the shared state (role calls hold it; other code uses synchronized(state)).
 * <p>
 * Settings (server.properties): vp.publishers (publisher ids name@domain, comma-separated; the
 * part after '@' is the domain of the safe numbers), vp.issuer (issuer of minted vouchers and
 * tokens), vp.assets and vp.units (':'-separated, upper case), vp.token.ASSET (value:UNIT of one
 * token), vp.voucher_days (validity of minted vouchers, fractions of a day allowed), vp.key_algorithm, vp.key_length,
 * vp.pin_length, vp.recovery_question.1 to .5, vp.prices (code:name:price per gram of gold,
 * comma-separated), vp.cert_days, vp.long_phrase_index_base.
 */
public final class VoucherPublisher {
	/** A safe the publisher created. */
	public static final class Safe {
		String m_VSnumber;
		String m_Publisher;
		PublicKey m_Key;
		X509Certificate m_Cert;
		String m_VoucherIndex;
		String m_VoucherRdCap;
		String m_VoucherRWCap;
		String m_ReceiptsIndex;
		String m_ReceiptsRdCap;
		String m_ReceiptsRWCap;
		/** provisional, active or closed */
		String m_Status = "provisional";
		String m_HashKey;
		String m_LongPhrase;
		String m_Secret;
		String m_Recovery;
		String m_RecoveryIndex;
		String m_LoginIndex;

		public String getVSnumber() {
			return m_VSnumber;
		}

		public PublicKey getKey() {
			return m_Key;
		}

		public X509Certificate getCertificate() {
			return m_Cert;
		}

		public String getVoucherIndex() {
			return m_VoucherIndex;
		}

		public String getReceiptsIndex() {
			return m_ReceiptsIndex;
		}

		public boolean isClosed() {
			return "closed".equals(m_Status);
		}
	}

	/** A voucher the publisher issued: where it is and what became of it. */
	public static final class VoucherEntry {
		XMLVoucher m_Voucher;
		String m_Owner;
		String m_Folder;
		String m_Filename;
		/** live, spent, pending, deleted or redeemed */
		String m_Status = "live";
	}

	/** A payment waiting to be picked up by its payee. */
	public static final class Payment {
		String m_Payer;
		String m_Payee;
		XMLVoucher m_Voucher;
		long m_TTL;
		String m_Baggage;
		/** DHT record of the payee's payment notice */
		Integer m_RecordId;
		/** pending, picked-up or reclaimed */
		String m_Status = "pending";
	}

	private final SharedState m_State;
	private final SecureRandom m_Random = new SecureRandom();
	private final ArrayList<String> m_Publishers = new ArrayList<String>();
	private final ArrayList<String> m_Questions = new ArrayList<String>();
	/** VS number → safe */
	private final LinkedHashMap<String, Safe> m_Safes = new LinkedHashMap<String, Safe>();
	/** hash key → VS number */
	private final HashMap<String, String> m_HashKeys = new HashMap<String, String>();
	/** publisher + ' ' + recovery index → VS number */
	private final HashMap<String, String> m_RecoveryIndexes = new HashMap<String, String>();
	/** requester JID + ' ' + hash key → long-phrase indices asked */
	private final HashMap<String, int[]> m_Challenges = new HashMap<String, int[]>();
	/** voucher serial → issued voucher */
	private final HashMap<String, VoucherEntry> m_Vouchers = new HashMap<String, VoucherEntry>();
	private final ArrayList<Payment> m_Payments = new ArrayList<Payment>();
	private long m_LastSerial = System.currentTimeMillis();

	/**
	 * Reads the publisher settings; fills the plug-in's voucher and token lists (this process
	 * parses vouchers and tokens with the plug-in's classes) and registers the publisher keys.
	 *
	 * @param state the shared state of the server
	 */
	VoucherPublisher(SharedState state) {
		m_State = state;
		for (String p : setting("vp.publishers", "").split(",")) {
			if (p.trim().length() > 0) {
				m_Publishers.add(p.trim());
				state.getPublisherKeys().put(p.trim(), state.getVPKeys().getPublic());
			}
		}
		for (int i = 1; i <= 5; i++) {
			m_Questions.add(setting("vp.recovery_question." + i, ""));
		}
		XMLVoucher.m_VoucherAssets.clear();
		XMLVoucher.m_VoucherUnits.clear();
		XMLToken.m_TokenAssets.clear();
		XMLToken.m_TokenUnits.clear();
		XMLToken.m_TokenQuantityMap.clear();
		for (String a : getAssets()) {
			XMLVoucher.m_VoucherAssets.add(a);
			String[] tv = setting("vp.token." + a, "").split(":");
			if (tv.length == 2) {
				XMLToken.m_TokenAssets.add(a);
				XMLToken.m_TokenUnits.add(tv[1].trim());
				XMLToken.m_TokenQuantityMap.put(a + ":" + tv[1].trim(), Double.valueOf(tv[0].trim()));
			}
		}
		for (String u : getUnits()) {
			XMLVoucher.m_VoucherUnits.add(u);
		}
	}

	/**
	 * @param key settings key
	 * @param dflt value when the key is not set
	 * @return the trimmed value
	 */
	String setting(String key, String dflt) {
		String v = m_State.getSetting(key);
		return v == null ? dflt : v.trim();
	}

	public SharedState getState() {
		return m_State;
	}

	public List<String> getPublishers() {
		return m_Publishers;
	}

	public List<String> getQuestions() {
		return m_Questions;
	}

	public List<String> getAssets() {
		return split(setting("vp.assets", ""));
	}

	public List<String> getUnits() {
		return split(setting("vp.units", ""));
	}

	private static List<String> split(String list) {
		ArrayList<String> r = new ArrayList<String>();
		for (String s : list.split(":")) {
			if (s.trim().length() > 0)
				r.add(s.trim().toUpperCase());
		}
		return r;
	}

	public LinkedHashMap<String, Safe> getSafes() {
		return m_Safes;
	}

	public HashMap<String, String> getHashKeys() {
		return m_HashKeys;
	}

	public HashMap<String, String> getRecoveryIndexes() {
		return m_RecoveryIndexes;
	}

	public HashMap<String, int[]> getChallenges() {
		return m_Challenges;
	}

	public HashMap<String, VoucherEntry> getVouchers() {
		return m_Vouchers;
	}

	public ArrayList<Payment> getPayments() {
		return m_Payments;
	}

	/** @return a safe found by its voucher folder index, or null */
	public Safe getSafeByFolder(String voucherIndex) {
		for (Safe s : m_Safes.values()) {
			if (s.m_VoucherIndex.equals(voucherIndex))
				return s;
		}
		return null;
	}

	// ---------------------------------------------------------------- crypto

	/** @return n random bytes as lower-case hex */
	public String randomHex(int n) {
		byte[] b = new byte[n];
		m_Random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	public int randomInt(int bound) {
		return m_Random.nextInt(bound);
	}

	/** @return Base64 of the publisher's SHA1withRSA signature over the platform-charset bytes */
	public String sign(String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(m_State.getVPKeys().getPrivate());
			s.update(data.getBytes());
			return StringUtils.encodeBase64(s.sign(), false);
		} catch (Exception e) {
			Log.error("cannot sign", e);
			return "";
		}
	}

	/** @return whether sigB64 is key's SHA1withRSA signature over data */
	public static boolean verify(String data, String sigB64, PublicKey key) {
		if (data == null || sigB64 == null || key == null)
			return false;
		try {
			byte[] sig = StringUtils.decodeBase64(sigB64.trim());
			if (sig == null)
				return false;
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(key);
			s.update(data.getBytes());
			return s.verify(sig);
		} catch (Exception e) {
			Log.warning("signature check failed: " + e);
			return false;
		}
	}

	/** @return the text encrypted to key in 245-byte blocks, Base64 */
	public static String encryptTo(String data, PublicKey key) {
		return EncodingUtils.makeBase64PubkeyEncStr(data, key);
	}

	/** @return a blob the client encrypted to the publisher key, decrypted, or null */
	public String decrypt(String b64) {
		if (b64 == null || b64.trim().isEmpty())
			return null;
		return EncodingUtils.getStrFromBase64PubkeyEnc(b64.trim(), m_State.getVPKeys().getPrivate());
	}

	/** @return Base64 of SHA-512 or SHA-1 of the bytes */
	public static String hash(String alg, byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance(alg);
			for (byte[] p : parts)
				md.update(p);
			return StringUtils.encodeBase64(md.digest(), false);
		} catch (Exception e) {
			Log.error("cannot hash", e);
			return "";
		}
	}

	/** @return the DHT recipient hash of a safe number: Base64 of SHA-1 of its bytes */
	public static String recipientHash(String vsNumber) {
		return hash("SHA-1", vsNumber.getBytes());
	}

	/**
	 * Issues an X.509 certificate for a safe's key, signed by the publisher key, with the safe
	 * number as rfc822Name subject alternative name.
	 */
	public X509Certificate certify(String vsNumber, String publisher, PublicKey key) throws Exception {
		long now = System.currentTimeMillis();
		long days = Long.parseLong(setting("vp.cert_days", "3650"));
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + publisher),
				new BigInteger(64, m_Random).abs().add(BigInteger.ONE), new Date(now - 86400000L),
				new Date(now + days * 86400000L), new X500Name("CN=" + vsNumber), key);
		b.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, vsNumber)));
		PrivateKey vp = m_State.getVPKeys().getPrivate();
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(vp)));
	}

	// ---------------------------------------------------------------- minting

	private static DecimalFormat fixed4() {
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingUsed(false);
		return df;
	}

	/** @return quantity rounded to the 4 decimals vouchers carry */
	public static double round4(double q) {
		return Math.round(q * 10000.0) / 10000.0;
	}

	/** @return a voucher or token serial never handed out before */
	public String nextSerial() {
		m_LastSerial = Math.max(m_LastSerial + 1, System.currentTimeMillis());
		return Long.toString(m_LastSerial) + randomHex(3);
	}

	/**
	 * Mints a voucher signed by the publisher; expiry is vp.voucher_days from now (UTC text).
	 *
	 * @return the voucher, or null if it does not parse (unknown asset or units)
	 */
	public XMLVoucher mintVoucher(String issuer, String asset, String units, double quantity, int generation) {
		SimpleDateFormat sdf = new SimpleDateFormat(XMLVoucher.M_DateFmt, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		double days = Double.parseDouble(setting("vp.voucher_days", "365"));
		String expiry = sdf.format(new Date(System.currentTimeMillis() + (long) (days * 86400000L)));
		String details = "<details><quantity>" + fixed4().format(round4(quantity)) + "</quantity><units>"
				+ units.toUpperCase() + "</units><asset>" + asset.toUpperCase() + "</asset><issuer>"
				+ issuer.toUpperCase() + "</issuer><expiry>" + expiry + "</expiry><generation>" + generation
				+ "</generation><serial>" + nextSerial() + "</serial></details>";
		try {
			XMLVoucher v = XMLVoucher.getVoucherRep("<voucher>" + details + "<signature>" + sign(details)
					+ "</signature></voucher>");
			if (!v.validateSig(m_State.getVPKeys().getPublic())) {
				Log.error("minted voucher does not verify: " + details);
				return null;
			}
			return v;
		} catch (Exception e) {
			Log.error("cannot mint voucher " + details, e);
			return null;
		}
	}

	/**
	 * Mints one token of an asset for an issuer and records it in the token registry.
	 *
	 * @return the token, or null when the asset has no token value
	 */
	public XMLToken mintToken(String issuer, String asset) {
		String[] tv = setting("vp.token." + asset.toUpperCase(), "").split(":");
		if (tv.length != 2)
			return null;
		String details = "<details><quantity>" + fixed4().format(Double.parseDouble(tv[0].trim()))
				+ "</quantity><units>" + tv[1].trim().toUpperCase() + "</units><asset>" + asset.toUpperCase()
				+ "</asset><issuer>" + issuer.toUpperCase() + "</issuer><serial>" + nextSerial()
				+ "</serial></details>";
		try {
			XMLToken t = XMLToken.getTokenRep("<token>" + details + "<signature>" + sign(details)
					+ "</signature></token>", false);
			m_State.getTokens().put(t.getSerialNumber(), new SharedState.Token(t.toXML()));
			return t;
		} catch (Exception e) {
			Log.error("cannot mint token " + details, e);
			return null;
		}
	}

	/** @return value of one voucher unit in the asset's base units (for unit conversion) */
	public static double unitValue(String asset, String units) {
		try {
			XMLVoucher v = XMLVoucher.getVoucherRep("<voucher><details><quantity>1</quantity><units>" + units
					+ "</units><asset>" + asset + "</asset><issuer>X</issuer><expiry>2099-Jan-01 00:00:00</expiry>"
					+ "<generation>1</generation><serial>0</serial></details><signature>x</signature></voucher>");
			return v.baseUnitValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/** @return a voucher's present value expressed in the given units of its asset */
	public static double valueIn(XMLVoucher v, String units) {
		double per = unitValue(v.getAsset(), units);
		if (per <= 0 || units.equals(v.getUnits()))
			return v.getQuantity();
		return v.getNPV() / per;
	}

	/**
	 * Stores a voucher in a safe's voucher folder (encrypted to the safe key) and records it live.
	 *
	 * @return the new file name
	 */
	public String storeVoucher(Safe safe, XMLVoucher v) {
		String fn = m_State.nextFilename();
		SharedState.Folder f = m_State.getFolders().get(safe.m_VoucherIndex);
		f.getVouchers().put(fn, encryptTo(v.toXML(), safe.m_Key));
		VoucherEntry e = new VoucherEntry();
		e.m_Voucher = v;
		e.m_Owner = safe.m_VSnumber;
		e.m_Folder = safe.m_VoucherIndex;
		e.m_Filename = fn;
		m_Vouchers.put(v.getSerialNumber(), e);
		return fn;
	}

	/** Stores tokens in a safe's voucher folder token list. */
	public void storeTokens(Safe safe, List<XMLToken> tokens) {
		SharedState.Folder f = m_State.getFolders().get(safe.m_VoucherIndex);
		for (XMLToken t : tokens)
			f.getTokenList().add(t.toXML());
	}

	/**
	 * Posts a DHT record for a safe: the text encrypted to the safe's key.
	 *
	 * @return the record id
	 */
	public Integer postRecord(Safe to, String plain) {
		Integer id = Integer.valueOf(m_State.nextRecordId());
		m_State.getDHTRecords().put(id,
				new SharedState.DHTRecord(recipientHash(to.m_VSnumber), encryptTo(plain, to.m_Key)));
		return id;
	}

	/**
	 * Makes a payment of a voucher pending for a payee: the signed &lt;payment&gt; DHT record
	 * (XMLPendingPayment's format) and the ledger entry. The voucher is recorded pending.
	 *
	 * @param payer safe number of the payer, or the issuer's name in lower case for new vouchers
	 *            (the client takes a payer that holds the issuer name as a new mintage)
	 * @param payee the payee safe
	 * @param v the voucher paid (signed by the publisher)
	 * @param ttl absolute pick-up deadline, ms since the epoch
	 * @param baggage encrypted baggage or ""
	 * @return the payment
	 */
	public Payment makePending(String payer, Safe payee, XMLVoucher v, long ttl, String baggage) {
		String signed = v.toXML() + "<payer_vs>" + payer + "</payer_vs><baggage_fields>" + baggage
				+ "</baggage_fields><ttl>" + ttl + "</ttl>";
		Payment p = new Payment();
		p.m_Payer = payer;
		p.m_Payee = payee.m_VSnumber;
		p.m_Voucher = v;
		p.m_TTL = ttl;
		p.m_Baggage = baggage;
		p.m_RecordId = postRecord(payee, "<payment>" + signed + "<signature>" + sign(signed) + "</signature></payment>");
		m_Payments.add(p);
		VoucherEntry e = new VoucherEntry();
		e.m_Voucher = v;
		e.m_Owner = payee.m_VSnumber;
		e.m_Status = "pending";
		m_Vouchers.put(v.getSerialNumber(), e);
		return p;
	}

	/**
	 * The issuer pays a newly minted voucher into a safe: the payee sees a pending payment from
	 * the issuer and picks it up. Call under the lock of the shared state.
	 *
	 * @param issuer issuer name written into the voucher (null: vp.issuer)
	 * @param payeeVS the payee's safe number
	 * @param asset voucher asset (one of vp.assets)
	 * @param units voucher units (one of vp.units)
	 * @param quantity amount
	 * @param ttlDays days the payee has to pick it up
	 * @return null on success, else the reason
	 */
	public String issuePayment(String issuer, String payeeVS, String asset, String units, double quantity,
			int ttlDays) {
		Safe payee = m_Safes.get(payeeVS);
		if (payee == null || !"active".equals(payee.m_Status))
			return "unknown or inactive safe " + payeeVS;
		String iss = issuer == null || issuer.isEmpty() ? setting("vp.issuer", "ISSUER") : issuer;
		// an issuer pays out one asset: the one of the vouchers it issued before
		for (VoucherEntry e : m_Vouchers.values()) {
			if (e.m_Voucher.getIssuer().equals(iss.toUpperCase()) && !e.m_Voucher.getAsset().equals(asset))
				return "issuer " + e.m_Voucher.getIssuer() + " pays out " + e.m_Voucher.getAsset()
						+ " only; name another issuer";
		}
		XMLVoucher v = mintVoucher(iss, asset, units, quantity, 1);
		if (v == null)
			return "cannot mint " + quantity + " " + units + " " + asset;
		makePending(iss.toLowerCase(), payee, v, System.currentTimeMillis() + ttlDays * 86400000L, "");
		return null;
	}
}
