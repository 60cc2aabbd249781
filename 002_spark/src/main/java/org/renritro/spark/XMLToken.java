package org.renritro.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * A token with amount
 */
public final class
XMLToken
implements Cloneable
{
  //
  // By default, a token is not initialized until it is built from an
  // element or marked with setInit(). Serializing or validating an
  // uninitialized token logs an error.
  //

  private Double m_Quantity = new Double(0.0);
  private String m_Units;
  private String m_Asset;
  private String m_Issuer;
  private String m_SerialNumber;
  private String m_Signature;
  private boolean m_Initialized;
	// Precision for formatting token quantities
	public static final int M_Precision = 4;

	///////////////////////////
  // STATIC
  ///////////////////////////

	/**
	 * Mapping from asset:units to a token value (quantity).
	 */
	public static HashMap<String,Double> m_TokenQuantityMap = new HashMap<String,Double>();

	/**
	 * Element names allowed in a token.
	 */
	private static Vector<String> m_TokenElements = getTokenElements();

	/**
	 * A User token must have one of these units.
	 */
	public static Vector<String> m_TokenUnits = new Vector<String>();

	/**
	 * A User token must have one of these asset types.
	 */
	public static Vector<String> m_TokenAssets = new Vector<String>();

	private static Vector<String> getTokenElements () {

		Vector<String> tElts = new Vector<String>(8);

		tElts.add(new String("token"));
		tElts.add(new String("details"));
		tElts.add(new String("quantity"));
		tElts.add(new String("units"));
		tElts.add(new String("asset"));
		tElts.add(new String("issuer"));
		tElts.add(new String("serial"));
		tElts.add(new String("signature"));

		return tElts;
	}

  public XMLToken () {
    m_Signature = "";
    m_Initialized = false;
		m_SerialNumber = "";
		m_Issuer = "";
		m_Asset = "";
		m_Units = "";
  }

  /*************************
   * BEGIN GETTERS
   *************************/

  public double getQuantity () {
    return m_Quantity;
  }

  public String getUnits () {
    return m_Units;
  }

  public String getAsset () {
    return m_Asset;
  }

	/**
	 * Given an asset and units type without a quantity, return the
	 * value represented by one token. If the asset and units cannot be
	 * found, return zero. We do not throw an exception here, the caller
	 * must take special action.
	 */
	public static double getValueOfOneToken (String asset,
																					 String units) {

		double notFound = 0.0;

		if (asset == null || asset.isEmpty()) {
			return notFound;
		}

		if (units == null || units.isEmpty()) {
			return notFound;
		}

		String tokenType = asset + ":" + units;

		if (m_TokenQuantityMap.containsKey(tokenType)) {
			return m_TokenQuantityMap.get(tokenType).doubleValue();
		}

		return notFound;
	}

  public String getIssuer () {
    // kept as signed, compared in upper case
    return m_Issuer.toUpperCase();
  }

  public String getSerialNumber () {
    return m_SerialNumber;
  }

  public String getSignature () {
    return m_Signature;
  }

  public boolean isInit () {
    return m_Initialized;
  }

  /*************************
   * END GETTERS
   *************************/

  /**
   * Build a token from an XML representation. If lenient, the values
   * of quantity, assets and units are not checked against the known
   * lists.
   *
   */
  public static XMLToken
  getTokenRep (String xmlRep, boolean lenient) throws DocumentException {

    Element tokElt = EncodingUtils.buildElement(xmlRep);

    if (tokElt == null) {
      throw new DocumentException("token parse error");
    }

    return getTokenRep(tokElt, lenient);

  }

  /**
   * Build a token from its element. The signature is kept as the
   * trimmed string from the xml.
   *
   * <token>
   * <details>
   * <quantity></quantity>
   * <units></units>
   * <asset></asset>
   * <issuer></issuer>
   * <serial></serial>
   * </details>
   * <signature></signature>
   * </token>
   */
  public static XMLToken
  getTokenRep (Element tokElt, boolean lenient) throws DocumentException {

    XMLToken token = new XMLToken();

    Element detailsElt = tokElt.element("details");
    if (detailsElt == null) {
      throw new DocumentException
			("Missing <details/> element in " + tokElt.asXML());
    }

    Element sigElt = tokElt.element("signature");
    if (sigElt == null) {
      throw new DocumentException
			("Missing <signature/> element in " + tokElt.asXML());
    }

		// This element must not be empty
		String sig = sigElt.getTextTrim();
		if (sig.isEmpty()) {
			throw new DocumentException
			("Empty <signature/> element in " + tokElt.asXML());
		}

		token.m_Signature = sig;

    /* Elements */

    Iterator eltIt = detailsElt.elementIterator();

		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);

    while (eltIt.hasNext()) {

      Element thisElt = (Element)eltIt.next();

			String eltName = (thisElt.getName()).toLowerCase();

			if (!m_TokenElements.contains(eltName)) {
        throw new DocumentException("Illegal token element: " +
																		eltName);
      }

			// Here we allow decimals in the token quantity. For
			// zero, the value returned is 0.0.

			if (eltName.equals("quantity")) {

				Double quan = null;

				try {

					Number val = df.parse(thisElt.getText());
					quan = new Double(val.doubleValue());

				} catch(ParseException pe) {
					Log.error("Token quantity did not parse", pe);
					throw new DocumentException
					("Unparseable token quantity, " + thisElt.getText());
				}

				if (!lenient) {

					if (m_TokenQuantityMap.containsValue(quan)) {
						token.m_Quantity = quan;
					} else {
						throw new DocumentException
						("Illegal token quantity value: " + thisElt.getText());
					}

				} else {

					// Note that we do NOT enforce the fact that quantity
					// should exactly correlate with the asset/units values.

					token.m_Quantity = quan;

				}

			} else if (eltName.equals("units")) {

				String unitNm = thisElt.getTextTrim().toUpperCase();
				if (!lenient) {

					if (m_TokenUnits.contains(unitNm)) {
						token.m_Units = unitNm;
					} else {
						throw new DocumentException
						("Illegal token units value: " + unitNm);
					}

				} else {

					// Case insensitive
					token.m_Units = unitNm;

				}

			} else if (eltName.equals("asset")) {

				String assetNm = thisElt.getTextTrim().toUpperCase();
				if (!lenient) {

					if (m_TokenAssets.contains(assetNm)) {
						token.m_Asset = assetNm;
					} else {
						throw new DocumentException
						("Illegal token asset value: " + assetNm);
					}

				} else {

						// Case insensitive
					token.m_Asset = assetNm;
				}

			} else if (eltName.equals("issuer")) {

				String issuerNm = thisElt.getTextTrim();

				// No enforcement of ... anything. This is just some
				// arbitrary name, kept as signed.
				token.m_Issuer = issuerNm;

			} else if (eltName.equals("serial")) {

				String serialNum = thisElt.getTextTrim();

				if (serialNum.isEmpty()) {
					throw new DocumentException
					("Empty token serial number");
				} else {
					token.m_SerialNumber = serialNum;
				}

			} else {
        throw new DocumentException
				("Unrecognized token element, " + eltName);
      }

    }

		// Every required detail must have been present.

		if (token.m_Units.isEmpty()) {
			throw new DocumentException
			("Missing token units");
		}

		if (token.m_Asset.isEmpty()) {
			throw new DocumentException
			("Missing token asset type");
		}

		if (token.m_Issuer.isEmpty()) {
			throw new DocumentException
			("Missing token issuer");
		}

		if (token.m_SerialNumber.isEmpty()) {
			throw new DocumentException
			("Missing token serial number");
		}

		double val = token.m_Quantity;
		if (val == 0.0) {
			throw new DocumentException
			("Missing token quantity");
		}

		// Warn about inconsistent quantity.

		double def = getValueOfOneToken(token.m_Asset, token.m_Units);
		if (val != def) {
			Log.warning("Token value " + val + " inconsistent with definition of " +
									def + " for " + token.m_Asset + ":" + token.m_Units);
		}

		// Mark the token as initialized so it can be serialized and
		// its signature validated.

		token.m_Initialized = true;

    return token;

  }

  /**
   * To XML string
   */
  public String
  toXML () {

    if (!m_Initialized) {
      Log.error("Token is not properly initialized!");
      return "";
    }

    StringBuilder xml = new StringBuilder(256);

    xml.append("<token>");
    xml.append("<details>");

		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		// Grouping seems to be on by default
		df.setGroupingSize(0);
    xml.append("<quantity>" + df.format(m_Quantity) + "</quantity>");

    xml.append("<units>" + m_Units + "</units>");
    xml.append("<asset>" + m_Asset + "</asset>");
    xml.append("<issuer>" + StringUtils.escapeForXML(m_Issuer) + "</issuer>");
    xml.append("<serial>" + StringUtils.escapeForXML(m_SerialNumber) + "</serial>");
    xml.append("</details>");
    xml.append("<signature>" + m_Signature + "</signature>");
    xml.append("</token>");

    return xml.toString();

  }

  public void setSerialNumber (String snum) {
    if (snum != null && !snum.isEmpty()) {
      m_SerialNumber = new String(snum);
    }
  }

  public void setAsset (String asset) {
    if (asset != null && !asset.isEmpty()) {
      m_Asset = new String(asset);
    }
  }

  public void setIssuer (String issuer) {
    if (issuer != null && !issuer.isEmpty()) {
      m_Issuer = new String(issuer);
    }
  }

  public void setInit () {
    m_Initialized = true;
  }

	@Override
	public Object clone () {

    try {

      XMLToken nToken = (XMLToken) super.clone();

      // We do not really have to worry about modifying the original
      // objects here since our supporting objects are immutable.

      nToken.m_Quantity = new Double(m_Quantity.doubleValue());
      nToken.m_Units = new String(m_Units);
      nToken.m_Asset = new String(m_Asset);
      nToken.m_Issuer = new String(m_Issuer);
      nToken.m_SerialNumber = new String(m_SerialNumber);
      nToken.m_Signature = new String(m_Signature);

      return nToken;

    } catch (CloneNotSupportedException cnse) {
      throw new InternalError(cnse.toString());
    }
  }

  /**
   * Build the details string that the signature covers.
   */
  private String buildSignedDetails (boolean oldStyle) {

    StringBuilder sigData = new StringBuilder(256);

    sigData.append("<details>");

		if (oldStyle) {
			sigData.append("<quantity>" + m_Quantity + "</quantity>");
		} else {
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
			df.setMaximumFractionDigits(M_Precision);
			df.setMinimumFractionDigits(M_Precision);
			// Grouping seems to be on by default
			df.setGroupingSize(0);
			sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
			sigData.append("</quantity>");
		}

    sigData.append("<units>" + m_Units + "</units>");
    sigData.append("<asset>" + m_Asset + "</asset>");
    sigData.append("<issuer>" + m_Issuer + "</issuer>");
    sigData.append("<serial>" + m_SerialNumber + "</serial>");
    sigData.append("</details>");

    return sigData.toString();

  }

  public boolean
  validateSig (PublicKey pubKey) {

    if (!m_Initialized) {
      Log.error("Token is not properly initialized, cannot validate");
      return false;
    }

    Signature vSig = null;

    byte[] sig = StringUtils.decodeBase64(m_Signature);

    try {

			// First, try the new style (fixed decimal quantity)
      vSig = Signature.getInstance("SHA1withRSA");

      vSig.initVerify(pubKey);
      vSig.update(buildSignedDetails(false).getBytes());
      if (!vSig.verify(sig)) {

				// If that fails, we may have a token that was signed with
				// a floating point quantity

				vSig = Signature.getInstance("SHA1withRSA");

				vSig.initVerify(pubKey);
				vSig.update(buildSignedDetails(true).getBytes());
				return vSig.verify(sig);

      }

      return true;

    } catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig verify algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    } catch (SignatureException se) {
      Log.error("Unable to validate token signature", se);
    }

    return false;

  }

	/**
	 * Two tokens are the same if their serial number, issuer, units,
	 * asset, and quantity are the same.
 	 */
	@Override
	public boolean equals (Object obj) {

		if (!(obj instanceof XMLToken)) {
			return false;
		}

		XMLToken token = (XMLToken) obj;

		if (!m_SerialNumber.equals(token.getSerialNumber())) {
			return false;
		}

		if (!getIssuer().equals(token.getIssuer())) {
			return false;
		}

		if (!m_Units.equals(token.getUnits())) {
			return false;
		}

		if (!m_Asset.equals(token.getAsset())) {
			return false;
		}

		// But we can't just compare doubles easily.
		if (m_Quantity.compareTo(Double.valueOf(token.getQuantity())) != 0) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode () {

		int hc = 0;

		hc += m_SerialNumber.hashCode();
		hc += getIssuer().hashCode();
		hc += m_Units.hashCode();
		hc += m_Asset.hashCode();
		hc += m_Quantity.hashCode();

		return hc;
	}

}
