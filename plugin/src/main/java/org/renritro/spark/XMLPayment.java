package org.renritro.spark;

import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * <p>The payer's own record of a payment it has sent and the payee has not
 * yet picked up.  ConfirmPane builds it from the VP's payment confirmation
 * and stores it, encrypted to the safe's own public key, in the SDS receipts
 * folder; HousekeepingPane reads it back to list the unclaimed payments,
 * which can be reclaimed once expired.  Unlike the incoming XMLPendingPayment
 * it carries no voucher and no signature.</p>
 * <pre>
 * &lt;payment&gt;&lt;payee_vs&gt;P&lt;/payee_vs&gt;&lt;serial&gt;S&lt;/serial&gt;&lt;quantity&gt;Q&lt;/quantity&gt;
 * &lt;units&gt;U&lt;/units&gt;&lt;asset&gt;A&lt;/asset&gt;&lt;issuer&gt;I&lt;/issuer&gt;&lt;ttl&gt;T&lt;/ttl&gt;
 * &lt;baggage&gt;&lt;BNote&gt;v&lt;/BNote&gt;...&lt;/baggage&gt;&lt;/payment&gt;
 * </pre>
 * <p>Q has 4 decimals ('.', no grouping); T is the pickup deadline in ms
 * since the epoch; baggage values have newlines made spaces and &lt; &gt;
 * written as ;lt; ;gt;, as in XMLReceipt.</p>
 */
public final class XMLPayment
{
	public static final int M_Precision = 4;

	private double m_Quantity;	// Amount
	private String m_Units;		// Units
	private String m_Asset;		// Asset class
	private String m_Issuer;	// Issuer of the voucher
	private String m_PayeeVS;	// Payee
	private String m_SerialNumber;	// Serial of the payee's voucher
	private long m_TTL;		// Pickup deadline, ms since epoch
	private Hashtable<String,String>
		m_BaggageFields;	// Fields in the baggage

	private boolean m_Initialized;	// Safety check on object integrity

	/** Default conditions */
	public
	XMLPayment()
	{
		m_Units = "";
		m_Asset = "";
		m_Issuer = "";
		m_PayeeVS = "";
		m_SerialNumber = "";
		m_BaggageFields = new Hashtable<String,String>();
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
	 * @return payee VS number */
	public String
	getPayee()
	{ return m_PayeeVS; }

	/** Accessor - serial of the payee's voucher
	 * @return serial number */
	public String
	getSerialNumber()
	{ return m_SerialNumber; }

	/** Accessor - pickup deadline
	 * @return ms since the epoch */
	public long
	getTTL()
	{ return m_TTL; }

	/** Accessor - baggage fields sent with the payment
	 * @return field name to value */
	public Hashtable<String,String>
	getBaggageList()
	{ return m_BaggageFields; }

	/** Accessor - display version of the asset name
	 * @return asset display name */
	public String
	getDisplayUnits()
	{ return XMLVoucher.getDisplayUnits(m_Asset); }

	/** Accessor - construction status
	 * @return readiness status */
	public boolean
	isInit()
	{ return m_Initialized; }

	/** Has the pickup deadline passed (so the payment may be reclaimed)?
	 * @return true when now is after the TTL */
	public boolean
	isExpired()
	{ return new Date().getTime() > m_TTL; }

	/** Parse a stored payment record
	 * @param xmlRep XML of the record
	 * @return the record
	 * @throws DocumentException if it does not parse or lacks fields */
	public static XMLPayment
	getPaymentRep(String xmlRep) throws DocumentException
	{
		Element pmtElt = EncodingUtils.buildElement(xmlRep);
		if ( pmtElt == null ) throw
			new DocumentException("payment record parse error");

		XMLPayment pmt = new XMLPayment();

		pmt.m_PayeeVS = getText(pmtElt, "payee_vs");
		pmt.m_SerialNumber = getText(pmtElt, "serial");
		pmt.m_Units = getText(pmtElt, "units").toUpperCase();
		pmt.m_Asset = getText(pmtElt, "asset").toUpperCase();
		pmt.m_Issuer = getText(pmtElt, "issuer");

		String quan = getText(pmtElt, "quantity");
		Number qNum = null;
		try {
			qNum = NumberFormat.getInstance(Locale.US).parse(quan);
		} catch (ParseException pe) {
			Log.error("Payment record quantity parse error", pe);
		}
		if ( qNum == null || qNum.doubleValue() <= 0.0 )
			throw new DocumentException("Illegal quantity value: "+
						    quan);
		pmt.m_Quantity = qNum.doubleValue();

		String ttl = getText(pmtElt, "ttl");
		try {
			pmt.m_TTL = Long.parseLong(ttl);
		} catch (NumberFormatException nfe) {
			throw new DocumentException("Bad TTL specified", nfe);
		}

		Element bagElt = pmtElt.element("baggage");
		if ( bagElt != null ) {
			Iterator<Element> bagIt = bagElt.elementIterator();
			while ( bagIt.hasNext() ) {
				Element fldElt = bagIt.next();
				String fldVal = fldElt.getText();
				fldVal = fldVal.replaceAll(";lt;","<");
				fldVal = fldVal.replaceAll(";gt;",">");
				pmt.m_BaggageFields.put(fldElt.getName(), fldVal);
			}
		}

		pmt.m_Initialized = true;
		return pmt;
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

	/** Send the record as XML
	 * @return XML representation, or "" if not initialized */
	public String
	toXML()
	{
		if ( !m_Initialized ) {
			Log.error("Payment record is not properly initialized!");
			return "";
		}

		DecimalFormat df = (DecimalFormat)
			NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingSize(0);

		StringBuilder xml = new StringBuilder(1024);
		xml.append("<payment>");
		xml.append("<payee_vs>"+m_PayeeVS+"</payee_vs>");
		xml.append("<serial>"+m_SerialNumber+"</serial>");
		xml.append("<quantity>"+df.format(m_Quantity)+"</quantity>");
		xml.append("<units>"+m_Units+"</units>");
		xml.append("<asset>"+m_Asset+"</asset>");
		xml.append("<issuer>"+m_Issuer+"</issuer>");
		xml.append("<ttl>"+m_TTL+"</ttl>");

		xml.append("<baggage>");
		for ( String bagFieldName : m_BaggageFields.keySet() ) {
			String bagFieldValue =
				m_BaggageFields.get(bagFieldName);
			// No newlines!
			bagFieldValue = bagFieldValue.replace('\n',' ');
			bagFieldValue = bagFieldValue.replaceAll("<",";lt;");
			bagFieldValue = bagFieldValue.replaceAll(">",";gt;");

			xml.append("<"+bagFieldName+">");
			xml.append(bagFieldValue);
			xml.append("</"+bagFieldName+">");
		}
		xml.append("</baggage>");

		xml.append("</payment>");
		return xml.toString();
	}

	/** Build a base64 chunk from the encrypted record
	 * @param pkey - recipient public key
	 * @return base64-encoded encrypted XML, "" on failure */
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

	/** Mutator - quantity amount
	 * @param quan - quantity amount */
	public void
	setQuantity(double quan)
	{
		if ( quan > 0.0 )
			m_Quantity = quan;
	}

	/** Mutator - quantity units
	 * @param units - units */
	public void
	setUnits(String units)
	{
		if ( units == null || units.isEmpty() ) return;
		m_Units = units;
	}

	/** Mutator - asset class
	 * @param asset - asset */
	public void
	setAsset(String asset)
	{
		if ( asset == null || asset.isEmpty() ) return;
		m_Asset = asset;
	}

	/** Mutator - issuer
	 * @param issuer - voucher issuer */
	public void
	setIssuer(String issuer)
	{
		if ( issuer == null || issuer.isEmpty() ) return;
		m_Issuer = issuer;
	}

	/** Mutator - payee
	 * @param vsnum - payee VS number */
	public void
	setPayee(String vsnum)
	{
		if ( vsnum == null || vsnum.isEmpty() ) return;
		m_PayeeVS = vsnum;
	}

	/** Mutator - serial of the payee's voucher
	 * @param serial - serial number */
	public void
	setSerialNumber(String serial)
	{
		if ( serial == null || serial.isEmpty() ) return;
		m_SerialNumber = serial;
	}

	/** Mutator - pickup deadline
	 * @param ttl - ms since the epoch */
	public void
	setTTL(long ttl)
	{
		m_TTL = ttl;
	}

	/** Add a baggage field
	 * @param name - field name
	 * @param val  - field value */
	public void
	addBaggageField(String name, String val)
	{
		if ( name == null || val == null ||
		     name.isEmpty() || val.isEmpty() )
			return;
		m_BaggageFields.put(name.trim(), val.trim());
	}

	/** Mark the record as officially built */
	public void
	setInit()
	{
		m_Initialized = true;
	}
}
