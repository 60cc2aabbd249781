package org.renritro.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * <p>The voucher operation a safe asks of the OFS (validate, split, merge,
 * or the spend type of a payment): the input vouchers, the output values and
 * the payment tokens, signed by the safe and encrypted to the VP.  OFSMessage
 * appends toXML() as it is (not escaped) to REQ_purchase_tokens,
 * REQ_send_payment, REQ_pickup_payment, REQ_revalidate and
 * REQ_reclaim_payment; CloseSafePane puts it first in its closure block.</p>
 *
 * <p>Wire format (no whitespace between elements, values not escaped):</p>
 * <pre>
 * toXML() = &lt;voucherRequest&gt;&lt;vrDetails&gt;E&lt;/vrDetails&gt;&lt;payment_tokens&gt;T2&lt;/payment_tokens&gt;&lt;/voucherRequest&gt;
 * E  = EncodingUtils.makeBase64PubkeyEncStr(P, VP public key)
 *      (RSA/ECB/PKCS1Padding in 245-byte blocks, the last zero-padded, Base64 without line breaks)
 * P  = &lt;vrDetails&gt;S&lt;signature&gt;SIG&lt;/signature&gt;&lt;/vrDetails&gt;
 * SIG = Base64 (no line breaks) of SHA1withRSA over S.getBytes(), with the private key of the
 *      safe named in signing_vs
 * S  = &lt;action&gt;A&lt;/action&gt;&lt;signing_vs&gt;V&lt;/signing_vs&gt;&lt;payer_vs&gt;R&lt;/payer_vs&gt;
 *      &lt;folder_hash&gt;H&lt;/folder_hash&gt;&lt;folder_cap&gt;C&lt;/folder_cap&gt;
 *      &lt;vouchers&gt;VX...&lt;/vouchers&gt;&lt;outputs&gt;OX...&lt;/outputs&gt;&lt;tokens&gt;T1&lt;/tokens&gt;
 * VX = XMLVoucher.toXML(filename): &lt;voucher filename="sds file"&gt;&lt;details&gt;...&lt;/details&gt;&lt;signature&gt;..&lt;/signature&gt;&lt;/voucher&gt;
 *      (no filename attribute when the file name is null; "pending" for a payment pickup)
 * OX = &lt;output units="U"&gt;Q&lt;/output&gt;, Q with 4 decimals, '.' and no grouping (e.g. 12.5000)
 * T1 = XMLToken.toXML() of each token added before signDetails(), in the order added
 * T2 = XMLToken.toXML() of each token added after signDetails(), in the order added
 * </pre>
 * <p>A = validate | split | merge; V = the signing safe's VS number; R = the
 * payer's VS number on a pickup, else empty; H = voucher_index of the
 * safe's folder; C = its voucher read/write cap. Every element of S is always
 * present, possibly empty (e.g. &lt;payer_vs&gt;&lt;/payer_vs&gt;,
 * &lt;tokens&gt;&lt;/tokens&gt;); so is &lt;payment_tokens&gt;.</p>
 *
 * <p>The signature covers everything in the request when signDetails() runs,
 * tokens included. encryptDetails(key, true) is used where the tokens are
 * added first (validate, split, merge: they travel signed inside E as T1);
 * encryptDetails(key, false) where the request holds no tokens when signed
 * (purchase, payment, pickup, reclaim, close) and any tokens added afterwards
 * travel in clear as T2 (they carry the VP's own signatures).</p>
 *
 * <p>Server side: decrypt E with the VP private key
 * (EncodingUtils.getStrFromBase64PubkeyEnc strips the zero padding), take
 * S = P.substring("&lt;vrDetails&gt;".length(), P.lastIndexOf("&lt;signature&gt;"))
 * (the <b>last</b> &lt;signature&gt;: vouchers and tokens inside S carry their
 * own), verify SIG over S.getBytes() with the public key of the safe's
 * certificate, then parse P (root vrDetails) for the fields; the payment tokens
 * are those of &lt;tokens&gt; in P plus those of &lt;payment_tokens&gt;.</p>
 */
public final class VoucherRequest
{
	/** Voucher units an output value may have, from the network details */
	public static Vector<String> m_ValueUnits = new Vector<String>();

	/** Decimals of the output quantities */
	private static final int M_Precision = 4;

	private String m_Action;	// validate, split, merge
	private String m_SigningVS;	// safe that signs the request
	private String m_PayerVS;	// payer of a picked up payment
	private String m_FolderHash;	// voucher folder index
	private String m_FolderCap;	// voucher folder r/w cap
	private HashMap<String,XMLVoucher>
		m_Vouchers;		// input vouchers by SDS file name
	private ArrayList<String[]>
		m_Outputs;		// output values {quantity, units}
	private ArrayList<XMLToken>
		m_Tokens;		// payment tokens, in the order added

	private String m_SignedDetails;	// S, fixed when signed
	private int m_SignedTokens;	// tokens held when signed
	private String m_Signature;	// Base64 signature over S
	private String m_EncDetails;	// E, Base64 encrypted details

	private boolean m_Initialized;	// set up by the caller

	/** An empty request */
	public
	VoucherRequest()
	{
		m_Action = "";
		m_SigningVS = "";
		m_PayerVS = "";
		m_FolderHash = "";
		m_FolderCap = "";
		m_Vouchers = new HashMap<String,XMLVoucher>();
		m_Outputs = new ArrayList<String[]>();
		m_Tokens = new ArrayList<XMLToken>();
		m_SignedDetails = "";
		m_Signature = "";
		m_EncDetails = "";
	}

	/** Accessor - input vouchers; callers add to this live map
	 * @return map of SDS file name to voucher */
	public HashMap<String,XMLVoucher>
	getVouchers()
	{ return m_Vouchers; }

	/** Accessor - construction status
	 * @return true once setInitialized() was called */
	public boolean
	isInit()
	{ return m_Initialized; }

	/** Accessor - encryption status
	 * @return true once the details are signed and encrypted */
	public boolean
	isEncrypted()
	{ return !m_EncDetails.isEmpty(); }

	/** Mutator - the operation
	 * @param action validate, split or merge */
	public void
	setAction(String action)
	{
		if ( action == null || action.isEmpty() ) return;
		m_Action = action;
	}

	/** Mutator - the signing safe
	 * @param vsnum VS number of the safe */
	public void
	setSigningVS(String vsnum)
	{
		if ( vsnum == null || vsnum.isEmpty() ) return;
		m_SigningVS = vsnum;
	}

	/** Mutator - the payer of a payment being picked up
	 * @param vsnum VS number of the payer */
	public void
	setPayerVS(String vsnum)
	{
		if ( vsnum == null || vsnum.isEmpty() ) return;
		m_PayerVS = vsnum;
	}

	/** Mutator - the voucher folder
	 * @param hash voucher index of the folder */
	public void
	setFolderHash(String hash)
	{
		if ( hash == null || hash.isEmpty() ) return;
		m_FolderHash = hash;
	}

	/** Mutator - the voucher folder's capability
	 * @param cap read/write cap of the folder */
	public void
	setFolderCap(String cap)
	{
		if ( cap == null || cap.isEmpty() ) return;
		m_FolderCap = cap;
	}

	/** Add an output value; a quantity that is not positive or units that
	 * the network does not know are refused
	 * @param quan quantity
	 * @param units its units, one of m_ValueUnits */
	public void
	addOutputValue(double quan, String units)
	{
		if ( quan <= 0.0 || units == null ||
		     !m_ValueUnits.contains(units) ) {
			Log.error("Illegal output value: "+quan+" "+units);
			return;
		}

		DecimalFormat df = (DecimalFormat)
			NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingSize(0);
		m_Outputs.add(new String[] { df.format(quan), units });
	}

	/** Add a payment token
	 * @param token a token of this safe */
	public void
	addPaymentToken(XMLToken token)
	{
		if ( token == null || !token.isInit() ) {
			Log.error("Cannot add an uninitialized payment token");
			return;
		}
		m_Tokens.add(token);
	}

	/** Mark the request as set up */
	public void
	setInitialized()
	{
		m_Initialized = true;
	}

	/** Build the signed details S from the current contents
	 * @return S */
	private String
	buildSignedDetails()
	{
		StringBuilder sigData = new StringBuilder(4096);

		sigData.append("<action>"+m_Action+"</action>");
		sigData.append("<signing_vs>"+m_SigningVS+"</signing_vs>");
		sigData.append("<payer_vs>"+m_PayerVS+"</payer_vs>");
		sigData.append("<folder_hash>"+m_FolderHash+"</folder_hash>");
		sigData.append("<folder_cap>"+m_FolderCap+"</folder_cap>");

		sigData.append("<vouchers>");
		for ( Map.Entry<String,XMLVoucher> ent : m_Vouchers.entrySet() )
			sigData.append(ent.getValue().toXML(ent.getKey()));
		sigData.append("</vouchers>");

		sigData.append("<outputs>");
		for ( String[] out : m_Outputs )
			sigData.append("<output units=\""+out[1]+"\">"+
				       out[0]+"</output>");
		sigData.append("</outputs>");

		sigData.append("<tokens>");
		for ( XMLToken tok : m_Tokens )
			sigData.append(tok.toXML());
		sigData.append("</tokens>");

		return sigData.toString();
	}

	/** Sign the details (and the tokens held now) with the safe's key
	 * @param sigKey private key of the signing safe
	 * @return true if signed */
	public boolean
	signDetails(PrivateKey sigKey)
	{
		if ( !m_Initialized ) {
			Log.error("Cannot sign uninitialized voucher request");
			return false;
		}

		if ( sigKey == null ) {
			Log.error("Missing voucher request signature key");
			return false;
		}

		String details = buildSignedDetails();

		Signature dSig = null;
		byte[] sig     = null;
		boolean ok     = false;

		try {
			dSig = Signature.getInstance("SHA1withRSA");
			dSig.initSign(sigKey);
			dSig.update(details.getBytes());
			sig = dSig.sign();
			ok = true;
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("No such signature algorithm", nsae);
		} catch (InvalidKeyException ike) {
			Log.error("Invalid privkey for voucher request "+
				  "signature", ike);
		} catch (SignatureException se) {
			Log.error("Unable to sign voucher request", se);
		}

		if ( !ok ) {
			Log.error("Could not place signature on voucher request");
			return false;
		}

		m_SignedDetails = details;
		m_SignedTokens = m_Tokens.size();
		m_Signature = StringUtils.encodeBase64(sig, false);
		m_EncDetails = "";

		return true;
	}

	/** Encrypt the signed details to the VP
	 * @param vpKey VP public key
	 * @param withTokens true when the tokens travel inside the signed
	 *        details, false when they follow in clear (then none may have
	 *        been signed)
	 * @return true if encrypted */
	public boolean
	encryptDetails(PublicKey vpKey, boolean withTokens)
	{
		if ( m_Signature.isEmpty() ) {
			Log.error("Cannot encrypt unsigned voucher request");
			return false;
		}

		if ( vpKey == null ) {
			Log.error("Missing voucher request encryption key");
			return false;
		}

		if ( !withTokens && m_SignedTokens > 0 ) {
			Log.error("Voucher request tokens are signed into the "+
				  "details, cannot send them in clear");
			return false;
		}

		String clear = "<vrDetails>"+m_SignedDetails+
			"<signature>"+m_Signature+"</signature></vrDetails>";

		String enc = EncodingUtils.makeBase64PubkeyEncStr(clear, vpKey);
		if ( enc == null || enc.isEmpty() ) {
			Log.error("Could not encrypt voucher request");
			return false;
		}

		m_EncDetails = enc;
		return true;
	}

	/** Send the request as XML
	 * @return the voucherRequest element, or "" if not encrypted */
	public String
	toXML()
	{
		if ( !isEncrypted() ) {
			Log.error("Voucher request is not signed and encrypted!");
			return "";
		}

		StringBuilder xml = new StringBuilder(m_EncDetails.length()+1024);

		xml.append("<voucherRequest>");
		xml.append("<vrDetails>"+m_EncDetails+"</vrDetails>");

		xml.append("<payment_tokens>");
		for ( int i = m_SignedTokens; i < m_Tokens.size(); i++ )
			xml.append(m_Tokens.get(i).toXML());
		xml.append("</payment_tokens>");

		xml.append("</voucherRequest>");

		return xml.toString();
	}
}
