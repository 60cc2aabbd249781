package org.renritro.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

public final class
XMLReceipt
implements
	Cloneable
{

	public static final int M_Precision = 4;

	/** Valid Receipt elements */
	private static Vector<String> M_ReceiptElements =
					       getReceiptElements();

	/** Internal rep of overall receipt details */
	private Element m_Details; 	// Reference
	private Double m_Quantity; 	// Amount
	private String m_Units;		// Units
	private String m_Asset;		// Asset class
	private String m_PayerVS;  	// Payer
	private String m_PayeeVS;	// Payee
	private String m_VoucherSerial; // Voucher reference
	private TreeMap<String,String>
		m_BaggageFields;	// Fields in the baggage
	private long m_Timestamp;       // Voucher creation date
	private String m_Signature;     // Signature of above

	private boolean m_Initialized;  // Safety check on object integrity

	private Integer m_DHTid;        // DHT data store location

	/** Build Vector for receipt element space */
	private static Vector<String>
	getReceiptElements()
	{
		Vector<String> vElts =
			new Vector<String>(11);
		vElts.add(new String("receipt"));

		vElts.add(new String("details"));
		vElts.add(new String("amount"));
		vElts.add(new String("units"));
		vElts.add(new String("asset"));
		vElts.add(new String("payer_vs"));
		vElts.add(new String("payee_vs"));
		vElts.add(new String("serial"));
		vElts.add(new String("timestamp"));
		vElts.add(new String("baggage"));

		vElts.add(new String("signature"));

		return vElts;
	}

	/** Default conditions */
	public
	XMLReceipt()
	{
		m_Quantity = Double.valueOf(0.0);
		m_Units = "";
		m_Asset = "";
		m_VoucherSerial = "";
		m_Signature = "";
		m_PayerVS = "";
		m_PayeeVS = "";
		m_BaggageFields = new TreeMap<String,String>();
	}

	/** Accessor - amount of receipt
	 * @return double representation of receipt amount */
	public double
	getQuantity()
	{ return m_Quantity; }

	/** Accessor - units of receipt amount
	 * @return String representation of units */
	public String
	getUnits()
	{ return m_Units; }

	/** Accessor - asset class of receipt amount
	 * @return String representation of asset class */
	public String
	getAsset()
	{ return m_Asset; }

	/** Accessor - payer account name
	 * @return String name of payer */
	public String
	getPayer()
	{ return m_PayerVS; }

	/** Accessor - payee account name
	 * @return String name of payee */
	public String
	getPayee()
	{ return m_PayeeVS; }

	/** Accessor - creation time of voucher behind receipt
	 * @return long representation of creation time */
	public long
	getTimestamp()
	{ return m_Timestamp; }

	/** Accessor - linked voucher serial
	 * @return String serial number */
	public String
	getVoucherSerial()
	{ return m_VoucherSerial; }

	/** Accessor - supplementary baggage carried with receipt
	 * @return TreeMap with named fields */
	public TreeMap<String,String>
	getBaggageList()
	{ return m_BaggageFields; }

	/**
	 * Accessor - signature.  NOTE: String rep of signature is a
	 * base64 chunk
	 * @return Base64-encoded signature hunk */
	public String
	getSignature()
	{ return m_Signature; }

	/** Accessor - construction status.  Only use when officially
	 * built!
	 * @return boolean readiness status */
	public boolean
	isInit()
	{ return m_Initialized; }

	/**
	 * Accessor - DHT storage node id value
	 * @return stored DHT numeric id
	 **/
	public Integer
	getDHTid()
	{ return m_DHTid; }

	/**
	 * Accessor - return display version of asset name
	 * @return asset display name
	 **/
	public String
	getDisplayUnits()
	{ return XMLVoucher.getDisplayUnits(m_Asset); }

	/** Reconstruct a parsed receipt from a loosely-valid receipt
	 * chunk.
	 * @param xmlRep String representation of XML receipt
	 * @return validly-parsed XMLReceipt
	 * @throws DocumentException if XML parse error
	 */
	public static XMLReceipt
	getReceiptRep(String xmlRep) throws DocumentException
	{
		Element recElt = EncodingUtils.buildElement(xmlRep);
		if ( recElt == null ) throw
			new DocumentException("receipt parse error");
		return getReceiptRep(recElt);
	}

	/** Reconstruct a parsed receipt from a loosely-valid receipt
	 * chunk.
	 * @param recElt - XML DOM Element for receipt root
	 * @return validly-formed XMLReceipt.
	 */
	public static XMLReceipt
	getReceiptRep(Element recElt) throws DocumentException
	{
		XMLReceipt receipt = new XMLReceipt();

		// <details> block main body. . . 
		Element detailsElt = recElt.element("details");
		if ( detailsElt == null )
			throw new DocumentException(
				"Missing <details/> element in "+
				recElt.asXML());

		receipt.m_Details = detailsElt;
		if ( !receipt.parseDetails() )
			throw new DocumentException(
				"Unparseable <details/> element in "+
				recElt.asXML());


		// . . . plus signature
		Element sigElt = recElt.element("signature");
		if ( sigElt == null )
			throw new DocumentException(
				"Missing <signature/> element in "+
				recElt.asXML());
		receipt.m_Signature = sigElt.getTextTrim();
		if ( receipt.m_Signature.isEmpty() )
			throw new DocumentException(
				"Empty <signature/> element in "+
				recElt.asXML());

		return receipt;
	}

	/** Wrap the pertinent details within the XML into an
	 * XML-structured pile of details - no wrapping tags!
	 * @return String rep of signature-related details */
	private String
	buildSignedDetails()
	{
		if ( !m_Initialized ) {
			Log.error("Cannot build signature details on "+
				  "uninitialized details");
			return "";
		}

		StringBuilder sigData =
			new StringBuilder(1024);

		// <amount>
		DecimalFormat df = (DecimalFormat)
			NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingSize(0);
		sigData.append("<amount>"+
			       df.format(m_Quantity));
		sigData.append("</amount>");

		// <units>
		sigData.append("<units>"+m_Units+"</units>");

		// <asset>
		sigData.append("<asset>"+m_Asset+"</asset>");

		// <payer>
		sigData.append("<payer_vs>"+m_PayerVS+"</payer_vs>");

		// <payee>
		sigData.append("<payee_vs>"+m_PayeeVS+"</payee_vs>");

		// <serial>
		sigData.append("<serial>"+m_VoucherSerial+"</serial>");

		// <timestamp>
		sigData.append("<timestamp>"+m_Timestamp+"</timestamp>");

		// <baggage>
		if ( !m_BaggageFields.isEmpty() ) {
			sigData.append("<baggage>");

			Set<String> keys = m_BaggageFields.keySet();
			for ( String bagFieldName : keys ) {
				String bagFieldValue =
					m_BaggageFields.get(bagFieldName);
				// No newlines!
				bagFieldValue =
					bagFieldValue.replace('\n',' ');

				bagFieldValue =
					bagFieldValue.replaceAll("&","&amp;");
				bagFieldValue =
					bagFieldValue.replaceAll("<",";lt;");
				bagFieldValue =
					bagFieldValue.replaceAll(">",";gt;");

				sigData.append("<"+bagFieldName+">");
				sigData.append(bagFieldValue);
				sigData.append("</"+bagFieldName+">");

			}
			sigData.append("</baggage>");
		} else {
			sigData.append("<baggage/>");
		}

		return sigData.toString();
	}

	/** Parse contained <details/> stuff. On error, log it and return
	 * failure
	 * @return true if parse was successful else false
	 */
	private boolean
	parseDetails()
	{
		if ( m_Details == null ) {
			Log.error("<details/> unsuitable for parsing");
			return false;
		}

		DecimalFormat df = (DecimalFormat)
			NumberFormat.getInstance(Locale.US);
		Number quan; // Java parse oddity

		Iterator<Element> eltIt = m_Details.elementIterator();
		while ( eltIt.hasNext() ) {
			Element thisElt = eltIt.next();
			String eltName = thisElt.getName().toLowerCase();

			// Look for unrecognized tags
			if ( !M_ReceiptElements.contains(eltName) ) {
				Log.error("Illegal receipt element: "+eltName);
				return false;
			}

			// <amount>
			if ( eltName.equals("amount") ) {
				quan = null;
				try {
					quan = df.parse(thisElt.getText());
				} catch (ParseException pe) {
					Log.error("Receipt amount parse "+
						  "error", pe);
				}
				if ( quan == null ||
				     quan.doubleValue() <= 0.0 ) {
					Log.error("Illegal amount value: "+
						  thisElt.getText());
					return false;
				}
				m_Quantity =
					Double.valueOf(quan.doubleValue());
				continue;
			}

			// <units>
			if ( eltName.equals("units") ) {
				String unitNm =
					thisElt.getTextTrim().toUpperCase();
				m_Units = unitNm;
				continue;
			}

			// <asset>
			if ( eltName.equals("asset") ) {
				String assetNm =
					thisElt.getTextTrim().toUpperCase();
				m_Asset = assetNm;
				continue;
			}

			// <payer_vs>
			if ( eltName.equals("payer_vs") ) {
				m_PayerVS = thisElt.getTextTrim();
				if ( m_PayerVS.isEmpty() ) {
					Log.error("Empty receipt payer "+
						  "safe number");
					return false;
				}
				continue;
			}

			// <payee_vs>
			if ( eltName.equals("payee_vs") ) {
				m_PayeeVS = thisElt.getTextTrim();
				if ( m_PayeeVS.isEmpty() ) {
					Log.error("Empty receipt payee "+
						  "safe number");
					return false;
				}
				continue;
			}

			// <serial>
			if ( eltName.equals("serial") ) {
				m_VoucherSerial = thisElt.getTextTrim();
				if ( m_VoucherSerial.isEmpty() ) {
					Log.error("Empty voucher serial "+
						  "number");
					return false;
				}
				continue;
			}

			// <timestamp>
			if ( eltName.equals("timestamp") ) {
				Long ts = null;
				try {
					ts = Long.parseLong(thisElt.getText());
				} catch (NumberFormatException nfe) {
					Log.error("Invalid creation "+
						  "timestamp", nfe);
					return false;
				}

				m_Timestamp = ts;
				Date now = new Date();
				if ( m_Timestamp >
				     now.getTime()/1000 ) {
					Log.warning("Receipt creation "+
						    "date in future");
					// But accept anyway
				}
				continue;
			}

			// <baggage>
			if ( eltName.equals("baggage") ) {
				Iterator<Element> bagIt =
					thisElt.elementIterator();
				while ( bagIt.hasNext() ) {
					Element bagElt = bagIt.next();
					String fldVal =
						bagElt.getText();

					// Convert ;lt; and ;gt; back
					fldVal =
						fldVal.replaceAll(";lt;","<");
					fldVal =
						fldVal.replaceAll(";gt;",">");

					m_BaggageFields.put(bagElt.getName(),
							    fldVal);
				}
				continue;
			}

			// Shouldn't have anything else!
			Log.error("Unrecognized receipt element, "+eltName);
			return false;
		}

		// To be used, a receipt must have
		// * m_Quantity > 0
		// * m_Units non-empty
		// * m_Asset type non-empty
		// * m_PayeeVS non-empty
		// * m_Timestamp > 0
		// * m_VoucherSerial non-empty

		boolean ok = true; // Leave m_Initialized until done
		if ( m_Quantity <= 0.0 ) {
			Log.error("Missing amount");
			ok = false;
		}

		if ( m_Units.isEmpty() ) {
			Log.error("Missing units");
			ok = false;
		}

		if ( m_Asset.isEmpty() ) {
			Log.error("Missing asset type");
			ok = false;
		}

		if ( m_PayeeVS.isEmpty() ) {
			Log.error("Missing payee safe number");
			ok = false;
		}

		if ( m_Timestamp <= 0 ) {
			Log.error("Missing receipt creation timestamp");
			ok = false;
		}

		if ( m_VoucherSerial.isEmpty() ) {
			Log.error("Missing payee voucher serial number");
			ok = false;
		}

		if ( !ok )
			return false; // details errors already logged

		m_Initialized = true;

		return ok;

	}

	/** Validate a receipt signature. Build the signed details
	 * section from scratch (need to make sure we haven't already
	 * mangled it!) and validate the included signature using the
	 * given public key
	 * @param pubKey public key supposed to have created sig
	 * @return true if the signature is valid else false
	 */
	public boolean
	validateSig(PublicKey pubKey)
	{
		// Must be parsed/inited and contain signature elements!
		if ( !m_Initialized || m_Details == null ) {
			Log.error("Can't validate receipt signature before "+
				  "decrypt/parse");
			return false;
		}

		// "Original" details data
		String sigData = buildSignedDetails();

		// Needed stuff for validation
		Signature dSig = null; // For verifying details fields
		boolean ok = false;

		// Verify signature for received data
		try {
			dSig = Signature.getInstance("SHA1withRSA");
			dSig.initVerify(pubKey);
			dSig.update(sigData.getBytes());
			ok = dSig.verify(
				StringUtils.decodeBase64(m_Signature));
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("No such sig verify algorithm", nsae);
		} catch (InvalidKeyException ike) {
			Log.error("Invalid pubkey for details signature "+
				  "validation", ike);
		} catch (SignatureException se) {
			Log.error("Unable to validate details signature", se);
		}

		if ( !ok )
			Log.error("Could not verify signature on receipt "+
				  "<details/> block");

		return ok;
	}

	/** Send receipt as XML rep
	 * @return String representation as XML */
	public String
	toXML()
	{
		if ( !m_Initialized ) {
			Log.error("Receipt is not properly initialized!");
			return "";
		}

		StringBuilder xml =
			new StringBuilder(1024);

		// <receipt>
		xml.append("<receipt>");

		// <details>
		xml.append("<details>");

		// Insert the big honkin' details bit
		xml.append(buildSignedDetails());

		// </details>
		xml.append("</details>");

		// <signature>
		xml.append("<signature>"+
			   m_Signature+
			   "</signature>");

		// </receipt>
		xml.append("</receipt>");

		return xml.toString();
	}

	/** Emit receipt in CSV form
	 * @return CSV representation of receipt */
	public String
	emitAsCSV()
	{
		if ( !m_Initialized ) {
			Log.error("Receipt is not properly initialized!");
			return "";
		}

		StringBuilder csv = new StringBuilder(1024);

		// Load payload to buffer
		DecimalFormat df = (DecimalFormat)
			NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingSize(0);

		csv.append(df.format(m_Quantity)+",");
		csv.append(m_Units+",");
		csv.append(m_Asset+",");
		csv.append(m_PayerVS+",");
		csv.append(m_PayeeVS+",");
		csv.append(m_VoucherSerial+",");
		csv.append(m_Timestamp);

		// CSV bagfields
		if ( !m_BaggageFields.isEmpty() ) {
			Set<String> keys = m_BaggageFields.keySet();
			for ( String bagFieldName : keys ) {
				csv.append(",");
				String bagFieldValue =
					m_BaggageFields.get(bagFieldName);
				// No newlines!
				bagFieldValue = bagFieldValue.
					replace('\n',' ');
				// Quotes doubled inside the quoted field
				bagFieldValue = bagFieldValue.
					replace("\"","\"\"");

				String fldNm = bagFieldName;
				if ( !bagFieldName.equals("Message") ) {
					// Dump 1st char
					fldNm = bagFieldName.substring(1);
				}

				csv.append("\""+fldNm+":");
				csv.append(bagFieldValue);
				csv.append("\"");

			}
		}

		return csv.toString();
	}

	/** Donwstream Hack Mutator - quantity amount
	 * @param quan - double quantity amount */
	public void
	setQuantity(double quan)
	{
		if ( quan > 0.0 )
			m_Quantity = Double.valueOf(quan);
		return;
	}

	/** Donwstream Hack Mutator - quantity units
	 * @param units - String quantity units */
	public void
	setUnits(String units)
	{
		if ( units == null || units.isEmpty() ) return;
		m_Units = new String(units);
		return;
	}

	/** Donwstream Hack Mutator - quantity asset
	 * @param asset - String quantity asset */
	public void
	setAsset(String asset)
	{
		if ( asset == null || asset.isEmpty() ) return;
		m_Asset = new String(asset);
		return;
	}

	/** Donwstream Hack Mutator - payer name
	 * @param vsnum - String safe number */
	public void
	setPayer(String vsnum)
	{
		if ( vsnum == null || vsnum.isEmpty() ) return;
		m_PayerVS = new String(vsnum);
		return ;
	}

	/** Donwstream Hack Mutator - payee name
	 * @param vsnum - String safenumber */
	public void
	setPayee(String vsnum)
	{
		if ( vsnum == null || vsnum.isEmpty() ) return;
		m_PayeeVS = new String(vsnum);
	}

	/** Donwstream Hack Mutator - voucher serial
	 * @param serial - String voucher serial */
	public void
	setVoucherSerial(String serial)
	{
		if ( serial == null || serial.isEmpty() ) return;
		m_VoucherSerial = new String(serial);
		return;
	}

	/** Downstream Hack Mutator - creation timestamp
	 * @param tstamp - long creation date */
	public void
	setTimestamp(long tstamp)
	{
		m_Timestamp = tstamp;
		return;
	}

	/** Add baggage field to a receipt
	 * @param name - field name
	 * @param val  - field value */
	public void
	addBaggageField(String name, String val)
	{
		if ( name == null || val == null ||
		     name.isEmpty() || val.isEmpty() )
			return;
		m_BaggageFields.put(name.trim(), val.trim());
		return;
	}

	/** Mark xml rep as officially built */
	public void
	setInit()
	{
		m_Initialized = true;
		return;
	}

	/**
	 * Mutator - set internal DHT store locus
	 * @param id numeric locus point
	 */
	public void
	setDHTid(
		Integer id)
	{
		if ( id == null ) return;
		m_DHTid = id;
		return;
	}

	/** Apply signature to the receipt <details/> block
	 * @param sigKey - key used for signing */
	public boolean
	signDetails(PrivateKey sigKey)
	{
		if ( !m_Initialized ) {
			Log.error("Cannot sign uninitialized <details/>");
			return false;
		}

		if ( sigKey == null ) {
			Log.error("Missing details signature key");
			return false;
		}

		// Wrap stuff
		String details = buildSignedDetails();

		// Needed stuff
		Signature dSig = null; // Export
		byte[] sig     = null;
		boolean ok     = false;

		// Compute signature

		try {
			dSig = Signature.getInstance("SHA1withRSA");
			dSig.initSign(sigKey);
			dSig.update(details.getBytes());
			sig = dSig.sign();
			ok = true;
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("No such signature algorithm", nsae);
		} catch (InvalidKeyException ike) {
			Log.error("Invalid privkey for details signature",
				  ike);
		} catch (SignatureException se) {
			Log.error("Unable to create details signature", se);
		}

		if ( !ok ) {
			Log.error("Could not place signature on receipt "+
				  "<details/> block");
			return false;
		}

		m_Signature = StringUtils.encodeBase64(sig, false);

		return true;
	}

	/** Build a base64 chunk from an encrypted receipt rep
	 * @param pkey - recipient public key
	 * @return base64-encoded encrypted XML receipt rep */
	public String
	getEncryptedBase64(PublicKey pkey)
	{
		if ( pkey == null ) return "";

		String xmlRep = toXML();
		if ( xmlRep.isEmpty() ) return xmlRep;

		String encRep = EncodingUtils.makeBase64PubkeyEncStr(xmlRep,
								     pkey);
		if ( encRep == null ) return "";

		return encRep;
	}

	@Override
	public Object
	clone()
	{
		try {
			XMLReceipt nReceipt = (XMLReceipt)super.clone();

			// Deep copy of details elts
			nReceipt.m_Details = m_Details == null ? null :
				(Element) m_Details.clone();
			nReceipt.m_Quantity =
				Double.valueOf(m_Quantity.doubleValue());
			nReceipt.m_Units = new String(m_Units);
			nReceipt.m_Asset = new String(m_Asset);
			nReceipt.m_PayeeVS = new String(m_PayeeVS);
			nReceipt.m_VoucherSerial =
				new String(m_VoucherSerial);
			nReceipt.m_Signature = new String(m_Signature);
			nReceipt.m_BaggageFields = (TreeMap<String,String>)
				m_BaggageFields.clone();

			return nReceipt;
		} catch ( CloneNotSupportedException cnse ) {
			throw new InternalError(cnse.toString());
		}
	}

	/** Equality is valuable for comparing op-receipts to est-receipts
	 * when canceling debit obligations
	 * @param obj - the "other" object
	 * @return true if the two receipts look like each others' mother */
	@Override
	public boolean
	equals(Object obj)
	{

		// Must be a receipt!
		if ( !(obj instanceof XMLReceipt) )
			return false;

		XMLReceipt rec = (XMLReceipt) obj;

		// Must have same amount of quantity
		if ( m_Quantity.compareTo(rec.getQuantity()) != 0 )
			return false;

		// Must have same payer
		if ( !m_PayerVS.equals(rec.getPayer()) )
			return false;

		// Must have same payee
		if ( !m_PayeeVS.equals(rec.getPayee()) )
			return false;

		// Must be same serial number
		if ( !m_VoucherSerial.equals(rec.getVoucherSerial()) )
			return false;

		// Must have same timestamp
		if ( m_Timestamp != rec.getTimestamp() )
			return false;

		return true;
	}

	/** Hashcode is numeric-sums of traits against which two receipts
	 * might be compared - quantity, payer, payee, serial number,
	 * timestamp
	 * @return the object's hashcode */
	@Override
	public int
	hashCode()
	{
		int hc = 0;

		hc += m_Quantity.hashCode();
		hc += m_PayerVS.hashCode();
		hc += m_PayeeVS.hashCode();
		hc += m_VoucherSerial.hashCode();

		Long ts = Long.valueOf(m_Timestamp);
		hc += ts.hashCode();

		return hc;
	}

}
