package org.renritro.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * <p>The VP's confirmation of a payment this safe sent (REQ_send_payment).
 * The VP posts it as a DHT record for the payer, encrypted to the payer's
 * public key; HousekeepingPane decrypts it, and ConfirmPane checks the VP
 * signature, turns it into the XMLPayment kept in the receipts folder and
 * shows the change voucher, if any.</p>
 *
 * <p>Record (clear text, no whitespace between elements):</p>
 * <pre>
 * &lt;confirmDetails&gt;&lt;payee_vs&gt;P&lt;/payee_vs&gt;&lt;serial&gt;S&lt;/serial&gt;&lt;quantity&gt;Q&lt;/quantity&gt;
 * &lt;units&gt;U&lt;/units&gt;&lt;asset&gt;A&lt;/asset&gt;&lt;issuer&gt;I&lt;/issuer&gt;&lt;ttl&gt;T&lt;/ttl&gt;
 * ( &lt;voucher&gt;...change voucher, as XMLVoucher.toXML()...&lt;/voucher&gt; | &lt;voucher/&gt; )
 * &lt;signature&gt;SIG&lt;/signature&gt;&lt;/confirmDetails&gt;
 * </pre>
 * <p>P = the payee's full VS number (prefix@domain); S = serial of the
 * payment voucher held for the payee; Q = amount paid, a decimal with '.'
 * (e.g. 12.5000); U, A, I = its units, asset and issuer; T = pickup deadline
 * in ms since the epoch (now + the ttl duration of the payDetails);
 * &lt;voucher/&gt; (or no voucher element) when there is no change.
 * All of payee_vs, serial, quantity, units, asset, issuer, ttl and signature
 * are required and non-empty.</p>
 * <p>SIG = Base64 of SHA1withRSA, with the VP private key, over the bytes of
 * the record text from its first character up to (not including) its last
 * "&lt;signature" (so the opening &lt;confirmDetails&gt; is covered, and the
 * change voucher's own &lt;signature&gt; comes before it). The outer
 * &lt;signature&gt; must therefore be the last one in the record.</p>
 */
public final class XMLConfirmPayment
{
	private String m_Record;	// Record text as received
	private String m_SignedText;	// Part of it covered by the signature
	private double m_Quantity;	// Amount
	private String m_Units;		// Units
	private String m_Asset;		// Asset class
	private String m_Issuer;	// Issuer of the voucher
	private String m_PayeeVS;	// Payee
	private String m_VoucherSerial;	// Serial of the payee's voucher
	private long m_TTL;		// Pickup deadline, ms since epoch
	private XMLVoucher m_Voucher;	// Change voucher, or null
	private String m_Signature;	// VP signature, Base64

	private Integer m_DHTid;	// DHT record id

	/** Only built by getConfirmRep */
	private
	XMLConfirmPayment()
	{
	}

	/** Accessor - amount paid
	 * @return quantity */
	public double
	getQuantity()
	{ return m_Quantity; }

	/** Accessor - units of the amount
	 * @return units */
	public String
	getUnits()
	{ return m_Units; }

	/** Accessor - asset class of the amount
	 * @return asset */
	public String
	getAsset()
	{ return m_Asset; }

	/** Accessor - issuer of the voucher paid
	 * @return issuer */
	public String
	getIssuer()
	{ return m_Issuer; }

	/** Accessor - payee account name
	 * @return full payee VS number */
	public String
	getPayee()
	{ return m_PayeeVS; }

	/** Accessor - serial of the payee's voucher
	 * @return serial number */
	public String
	getVoucherSerial()
	{ return m_VoucherSerial; }

	/** Accessor - pickup deadline
	 * @return ms since the epoch */
	public long
	getTTL()
	{ return m_TTL; }

	/** Accessor - change voucher
	 * @return the change voucher, or null when there is none */
	public XMLVoucher
	getVoucher()
	{ return m_Voucher; }

	/** Accessor - display version of the asset name
	 * @return asset display name */
	public String
	getDisplayUnits()
	{ return XMLVoucher.getDisplayUnits(m_Asset); }

	/** Accessor - DHT record id
	 * @return stored DHT id, null if not set */
	public Integer
	getDHTid()
	{ return m_DHTid; }

	/** Mutator - DHT record id
	 * @param id record id */
	public void
	setDHTid(Integer id)
	{
		if ( id == null ) return;
		m_DHTid = id;
	}

	/** Parse a confirmation record
	 * @param xmlRep record text
	 * @return the confirmation
	 * @throws DocumentException if it does not parse or lacks fields */
	public static XMLConfirmPayment
	getConfirmRep(String xmlRep) throws DocumentException
	{
		Element confElt = EncodingUtils.buildElement(xmlRep);
		if ( confElt == null ) throw
			new DocumentException("payment confirmation parse error");

		XMLConfirmPayment conf = new XMLConfirmPayment();
		conf.m_Record = xmlRep;

		int sigIdx = xmlRep.lastIndexOf("<signature");
		if ( sigIdx < 0 ) throw
			new DocumentException("Missing <signature/> element in "+
					      xmlRep);
		conf.m_SignedText = xmlRep.substring(0, sigIdx);
		conf.m_Signature = getText(confElt, "signature");

		conf.m_PayeeVS = getText(confElt, "payee_vs");
		conf.m_VoucherSerial = getText(confElt, "serial");
		conf.m_Units = getText(confElt, "units").toUpperCase();
		conf.m_Asset = getText(confElt, "asset").toUpperCase();
		conf.m_Issuer = getText(confElt, "issuer");

		String quan = getText(confElt, "quantity");
		Number qNum = null;
		try {
			qNum = NumberFormat.getInstance(Locale.US).parse(quan);
		} catch (ParseException pe) {
			Log.error("Confirmation quantity parse error", pe);
		}
		if ( qNum == null || qNum.doubleValue() <= 0.0 )
			throw new DocumentException("Illegal quantity value: "+
						    quan);
		conf.m_Quantity = qNum.doubleValue();

		String ttl = getText(confElt, "ttl");
		try {
			conf.m_TTL = Long.parseLong(ttl);
		} catch (NumberFormatException nfe) {
			throw new DocumentException("Bad TTL specified", nfe);
		}

		// the change voucher, if any
		Element vouchElt = confElt.element("voucher");
		if ( vouchElt != null && !vouchElt.elements().isEmpty() )
			conf.m_Voucher = XMLVoucher.getVoucherRep(vouchElt);

		return conf;
	}

	/** Text of a required, non-empty child element
	 * @param parent parent element
	 * @param name child name
	 * @return its trimmed text
	 * @throws DocumentException if missing or empty */
	private static String
	getText(Element parent, String name) throws DocumentException
	{
		Element elt = parent.element(name);
		if ( elt == null || elt.getTextTrim().isEmpty() )
			throw new DocumentException("Missing <"+name+
				"/> element in "+parent.asXML());
		return elt.getTextTrim();
	}

	/** Validate the VP signature on the record
	 * @param vpKey VP public key
	 * @return true if the signature is valid */
	public boolean
	validateSig(PublicKey vpKey)
	{
		if ( vpKey == null ) {
			Log.error("Missing key to validate payment confirmation");
			return false;
		}

		Signature dSig = null;
		boolean ok = false;
		try {
			dSig = Signature.getInstance("SHA1withRSA");
			dSig.initVerify(vpKey);
			dSig.update(m_SignedText.getBytes());
			ok = dSig.verify(StringUtils.decodeBase64(m_Signature));
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("No such sig verify algorithm", nsae);
		} catch (InvalidKeyException ike) {
			Log.error("Invalid pubkey for signature validation", ike);
		} catch (SignatureException se) {
			Log.error("Unable to validate confirmation signature", se);
		}

		if ( !ok )
			Log.error("Could not verify signature on payment "+
				  "confirmation");

		return ok;
	}

	/** The record as XML
	 * @return the record text as received */
	public String
	toXML()
	{ return m_Record; }
}
