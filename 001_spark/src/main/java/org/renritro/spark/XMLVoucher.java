package org.renritro.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * VouchSafe voucher (note) model.  Signed note payable, redeemable for the
 * specified quantity of its asset.
 * This class can parse and generate XML representations of a voucher.
 */
public final class XMLVoucher implements Cloneable, Comparable {

  // === Data ===============================================================
  public static final double M_GramsPerOz = 31.1034768; // grams/ounce

  public static final String M_DateFmt = "yyyy-MMM-dd HH:mm:ss";

  // first build element name tag list
  private static Vector<String> m_VoucherElements = getVoucherElements();

  // preset units/assets name values on class loading
  public static Vector<String> m_VoucherUnits = new Vector<String>();
  public static Vector<String> m_VoucherAssets = new Vector<String>();

  // exchange values
  public static final int M_Precision = 4;

  // ----------------------------------------
  // instance vars ...
  // ----------------------------------------
  private Double m_Quantity = new Double(0);
  private String m_Units;
  private String m_Asset;
  private String m_Issuer;

  private Date m_Expiry;
  private Integer m_Generation;
  private String m_SerialNumber;

  private Double m_Growth = new Double(0);
  private String m_GrowthUnits;
  private Double m_Cost = new Double(0);
  private String m_CostUnits;
  private Integer m_ValidDays;

  private String m_Signature = "";

  private boolean m_Initialized;

  private static Vector<String> getVoucherElements() {
    Vector<String> vElts = new Vector<String>(15);
    vElts.add(new String("voucher"));
    vElts.add(new String("details"));
    vElts.add(new String("quantity"));
    vElts.add(new String("units"));
    vElts.add(new String("asset"));
    vElts.add(new String("issuer"));
    vElts.add(new String("expiry"));
    vElts.add(new String("generation"));
    vElts.add(new String("serial"));
    vElts.add(new String("growth"));
    vElts.add(new String("gunits"));
    vElts.add(new String("cost"));
    vElts.add(new String("cunits"));
    vElts.add(new String("vdays"));
    vElts.add(new String("signature"));
    return vElts;
  }

  public XMLVoucher() {
    m_SerialNumber = "";
    m_Issuer = "";
    m_Asset = "";
    m_Units = "";
    m_CostUnits = "";
    m_GrowthUnits = "";
    m_Generation = new Integer(0);
    m_ValidDays = new Integer(0);
    m_Expiry = new Date();
  } // constructor //

  // ------------------------------
  // get/set methods ...
  // ------------------------------
  public double getQuantity() {
    return m_Quantity;
  }

  /**
   * Compute the base unit value of this voucher
   * 1 XAG = 1 Troy ounce silver
   * 1 USV = 1 USD
   * 1 EUV = 1 EUR
   *
   */
  public strictfp double baseUnitValue() {
    double val = 0;
    // if gold, then value is in gold grams, set in m_Quantity
    if (m_Asset.equals("GOLD") || m_Asset.equals("PXGOLD")) {
      if (m_Units.equals(baseUnits()))
        val = m_Quantity;
      else if (m_Units.equals("OUNCES"))
        val = m_Quantity * M_GramsPerOz;
      else if (m_Units.equals("GLO"))
        val = m_Quantity / 10;
    }
    // if USD, EUR, then value = quantity of base units
    else if (m_Asset.equals("USV"))
      val = m_Quantity;
    else if (m_Asset.equals("EUV"))
      val = m_Quantity;
    else if (m_Asset.equals("SS-S0") || m_Asset.equals("SS-T0"))
      val = m_Quantity; 
    else if (m_Asset.startsWith("SS-"))
      val = m_Quantity;
    // bitcoins are units
    else if (m_Asset.equals("SBC"))
      val = m_Quantity;
    else if (m_Asset.equals("SLC"))
      val = m_Quantity;
    else if (m_Asset.equals("SSV"))
      val = m_Quantity;
    else if (m_Asset.equals("SILVER")) {
      if (m_Units.equals(baseUnits()))
        val = m_Quantity;
      else if (m_Units.equals("GRAMS"))
        val = m_Quantity / M_GramsPerOz;
      else if (m_Units.equals("SIL"))
        val = m_Quantity / 10 / M_GramsPerOz;
    }
    else if (m_Asset.endsWith("-SIL")) {
      if (m_Units.equals(baseUnits()))
        val = m_Quantity;
      else if (m_Units.equals("GRAMS"))
        val = m_Quantity * 10;
      else if (m_Units.equals("OUNCES"))
        val = m_Quantity * M_GramsPerOz * 10;
    }
    else if (m_Asset.endsWith("-GLO")) {
      if (m_Units.equals(baseUnits()))
        val = m_Quantity;
      else if (m_Units.equals("GRAMS"))
        val = m_Quantity * 10;
      else if (m_Units.equals("OUNCES"))
        val = m_Quantity * M_GramsPerOz * 10;
    } else
      Log.error("Unrecognized voucher asset type, " + m_Asset);

    return val;
  }

  public String getUnits() {
    return new String(m_Units);
  }

  private String baseUnits() {
    String bUnit = "";
    if (m_Asset.equals("GOLD") || m_Asset.equals("PXGOLD"))
      bUnit = "GRAMS";
    else if (m_Asset.equals("USV"))
      bUnit = "USV";
    else if (m_Asset.equals("EUV"))
      bUnit = "EUV";
    else if (m_Asset.equals("SS-S0") || m_Asset.equals("SS-T0"))
      bUnit = "OUNCES";
    else if (m_Asset.startsWith("SS-"))
      bUnit = "DSO";
    else if (m_Asset.equals("SBC"))
      bUnit = "BTC";
    else if (m_Asset.equals("SLC"))
      bUnit = "LTC";
    else if (m_Asset.equals("SSV"))
      bUnit = "XAG";
    else if (m_Asset.equals("SILVER"))
      bUnit = "OUNCES";
    else if (m_Asset.endsWith("-GLO"))
      bUnit = "GLO";
    else if (m_Asset.endsWith("-SIL"))
      bUnit = "SIL";
    else
      Log.error("Unsupported voucher asset type, " + m_Asset);
    return bUnit;
  }

  /**
   * Lookup the market price display units for the given voucher asset
   * @param asset
   * @return a 3 letter units sign
   */
  public static String getDisplayUnits(String asset) {
    String disp = "";
    if (asset.equals("GOLD") || asset.equals("PXGOLD"))
      disp = "GAU";
    else if (asset.equals("USV"))
      disp = "USV";
    else if (asset.equals("EUV"))
      disp = "EUV";
    else if (asset.equals("SS-S0") || asset.equals("SS-T0"))
      disp = "XAG";
    else if (asset.startsWith("SS-"))
      disp = "DSO";
    else if (asset.equals("SBC"))
      disp = "BTC";
    else if (asset.equals("SLC"))
      disp = "LTC";
    else if (asset.equals("SSV"))
      disp = "XAG";
    else if (asset.equals("SILVER"))
      disp = "XAG";
    else if (asset.endsWith("-GLO"))
      disp = "GLO";
    else if (asset.endsWith("-SIL"))
      disp = "SIL";
    return disp;
  }

  public String getAsset() {
    return new String(m_Asset);
  }

  public String getIssuer() {
    return m_Issuer.toUpperCase(); // kept as signed, compared in upper case
  }

  public String getSerialNumber() {
    return new String(m_SerialNumber);
  }

  public double getGrowth() {
    return m_Growth;
  }

  public String getGrowthUnits() {
    return new String(m_GrowthUnits);
  }

  public double getCost() {
    return m_Cost;
  }

  public String getCostUnits() {
    return new String(m_CostUnits);
  }

  public int getValidDays() {
    return m_ValidDays;
  }

  public String getSignature() {
    return new String(m_Signature);
  }

  public Date getExpiration() {
    return new Date(m_Expiry.getTime());
  }

  public int getGeneration() {
    return m_Generation;
  }

  public boolean isInit() {
    return m_Initialized;
  }

  public boolean isExpired() {
    // compute if expired comparing with current GMT date
    Date now = new Date();
    Calendar cal = Calendar.getInstance();
    int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
    int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
    // restore true UTC expiry time
    Date trueExp = new Date(m_Expiry.getTime() + gmtOffsetMillis + dstOffsetMillis);
    return now.after(trueExp);
  }

  private int daysOld() {
    // no growth/cost factors without a valid period
    if (m_ValidDays == 0)
      return 0;
    
    Calendar origin = Calendar.getInstance();
    // derive true expiry time, adjusted for GMT and daylight saving
    int gmtOffsetMillis = origin.get(Calendar.ZONE_OFFSET);
    int dstOffsetMillis = origin.get(Calendar.DST_OFFSET);
    // restore true UTC expiry time, then subtract valid period
    Date trueExp = new Date(m_Expiry.getTime() + gmtOffsetMillis + dstOffsetMillis);
    origin.setTime(trueExp);
    origin.add(Calendar.DAY_OF_YEAR, -m_ValidDays); // remove valid period
    Date issued = origin.getTime();
    Date now = new Date();
    long age =  now.getTime() - issued.getTime(); // milliseconds
    int days = (int)(age / 86400000); // 24 * 3600 * 1000 milliseconds per day
    return days;
  }

  // -----------------------------------------
  // parse an XML representation of voucher
  // -----------------------------------------
  public static XMLVoucher getVoucherRep(String xmlRep)
      throws DocumentException {
    Element vouchElt = EncodingUtils.buildElement(xmlRep);
    if (vouchElt == null)
      throw new DocumentException("voucher parse error");
    return getVoucherRep(vouchElt);
  }

  // -----------------------------------------
  // parse a voucher from its XML element
  // ---------------------------------------------------------
  public static XMLVoucher getVoucherRep(Element vouchElt)
      throws DocumentException {

    XMLVoucher voucher = new XMLVoucher();

    Element detailsElt = vouchElt.element("details"); // <details>
    if (detailsElt == null)
      throw new DocumentException("Missing <details/> element in "
          + vouchElt.asXML());

    Element sigElt = vouchElt.element("signature");
    if (sigElt == null)
      throw new DocumentException("Missing <signature/> element in "
          + vouchElt.asXML());

    String sig = sigElt.getTextTrim();
    if (sig.isEmpty())
      throw new DocumentException("Blank <signature/> element");
    voucher.m_Signature = new String(sig);
    
    DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    Iterator eltIt = detailsElt.elementIterator();

    while (eltIt.hasNext()) {
      Element thisElt = (Element) eltIt.next();
      String eltName = thisElt.getName().toLowerCase(); // normalize tag case
      if (!m_VoucherElements.contains(eltName))
        throw new DocumentException("Illegal voucher element: " + eltName);

      // <quantity>
      if (eltName.equals("quantity")) {
        Number quan = null;
        try {
          quan = df.parse(thisElt.getText());
        } catch (ParseException pe) {
          Log.error("Voucher quantity parse error", pe);
        }
        if (quan != null && quan.doubleValue() > 0.0) {
          voucher.m_Quantity = new Double(quan.doubleValue());
        } else
          throw new DocumentException("Illegal quantity value: "
              + thisElt.getText());
      }
      // <units> coin type
      else if (eltName.equals("units")) {
        String unitNm = thisElt.getTextTrim().toUpperCase();
        if (m_VoucherUnits.contains(unitNm))
          voucher.m_Units = unitNm;
        else
          throw new DocumentException("Illegal units value: " + unitNm);
      }
      // <asset>
      else if (eltName.equals("asset")) {
        String assetNm = thisElt.getTextTrim().toUpperCase();
        voucher.m_Asset = assetNm; // not limited to enum of asset names
      }
      // <issuer>
      else if (eltName.equals("issuer")) {
        String issuerNm = thisElt.getTextTrim(); // kept as signed
        voucher.m_Issuer = issuerNm;
      }
      // <expiry>
      else if (eltName.equals("expiry")) {
        String expDtstr = thisElt.getText();
        SimpleDateFormat sdf = new
        SimpleDateFormat(M_DateFmt, Locale.US);
        sdf.setLenient(true);
        try {
          voucher.m_Expiry = sdf.parse(expDtstr);
        } catch (ParseException pe) {
          throw new DocumentException("Bad date format: " + expDtstr, pe);
        }
      }
      // <generation>
      else if (eltName.equals("generation")) {
        Integer gen = null;
        try { gen = Integer.parseInt(thisElt.getTextTrim()); }
        catch (NumberFormatException nfe) { } // refused below
        if (gen != null && gen > 0)
          voucher.m_Generation = gen;
        else
          throw new DocumentException("Illegal generation value: "
              + thisElt.getText());
      }
      // <serial>
      else if (eltName.equals("serial")) {
        String serialNum = thisElt.getTextTrim();
        if (!serialNum.isEmpty())
          voucher.m_SerialNumber = serialNum;
        else
          throw new DocumentException("Empty serial number");
      }
      // <growth>
      else if (eltName.equals("growth")) {
        Double growth = null;
        try { growth = Double.parseDouble(thisElt.getTextTrim()); }
        catch (NumberFormatException nfe) { } // refused below
        if (growth != null && growth > 0.0)
          voucher.m_Growth = growth;
        else
          throw new DocumentException("Illegal growth value: " + thisElt.getText());
      }
      // <gunits>
      else if (eltName.equals("gunits")) {
        String growthUnits = thisElt.getTextTrim();
        if (!growthUnits.isEmpty())
          voucher.m_GrowthUnits = growthUnits;
        else
          throw new DocumentException("Empty growth units");
      }
      // <cost>
      else if (eltName.equals("cost")) {
        Double cost = null;
        try { cost = Double.parseDouble(thisElt.getTextTrim()); }
        catch (NumberFormatException nfe) { } // refused below
        if (cost != null && cost > 0.0)
          voucher.m_Cost = cost;
        else
          throw new DocumentException("Illegal cost value: " + thisElt.getText());
      }
      // <cunits>
      else if (eltName.equals("cunits")) {
        String costUnits = thisElt.getTextTrim();
        if (!costUnits.isEmpty())
          voucher.m_CostUnits = costUnits;
        else
          throw new DocumentException("Empty cost units");
      }
      // <vdays>
      else if (eltName.equals("vdays")) {
        Integer days = null;
        try { days = Integer.parseInt(thisElt.getTextTrim()); }
        catch (NumberFormatException nfe) { } // refused below
        if (days != null && days > 0)
          voucher.m_ValidDays = days;
        else
          throw new DocumentException("Illegal valid days value: " + thisElt.getText());
      } else
        throw new DocumentException("Unrecognized voucher element, " + eltName);
    } // iterator //

    // if any required fields are missing, the parse attempt fails ...
    if (voucher.m_Quantity <= 0.0)
      throw new DocumentException("Missing quantity");
    if (voucher.m_Units.isEmpty())
      throw new DocumentException("Missing units");
    if (voucher.m_Asset.isEmpty())
      throw new DocumentException("Missing asset type");
    if (voucher.m_Issuer.isEmpty())
      throw new DocumentException("Missing issuer");
    if (voucher.m_SerialNumber.isEmpty())
      throw new DocumentException("Missing serial number");
    if (voucher.m_Generation <= 0)
      throw new DocumentException("Missing generation value");
    // only require one of growth or cost, not both
    boolean needDays = false;
    if (voucher.m_Growth > 0.0) {
      if (voucher.m_GrowthUnits.isEmpty())
        throw new DocumentException("Missing units for growth quanta");
      needDays = true;
    }
    if (voucher.m_Cost > 0.0) {
      if (voucher.m_CostUnits.isEmpty())
        throw new DocumentException("Missing units for cost quanta");
      needDays = true;
    }
    // both of these require vdays
    if (needDays && voucher.m_ValidDays == 0)
      throw new DocumentException("Missing valid days");
      
    voucher.m_Initialized = true;

    return voucher;
  } // getVoucherRep //

  // -----------------------------------------
  // create an XML representation of the voucher
  // -----------------------------------------
  public String toXML(String fname) {
    if (!m_Initialized) {
      Log.error("Voucher is not properly initialized!");
      return "";
    }
    StringBuilder xml = new StringBuilder(1024);
    if (fname != null && !fname.isEmpty())
      xml.append("<voucher filename=\"" + fname + "\">");
    else // filename is optional
      xml.append("<voucher>");
    xml.append("<details>");
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    df.setMaximumFractionDigits(M_Precision);
    df.setMinimumFractionDigits(M_Precision);
    df.setGroupingSize(0); // no grouping separators, no commas
    xml.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
    xml.append("<units>" + m_Units + "</units>");
    xml.append("<asset>" + m_Asset + "</asset>");
    xml.append("<issuer>" + StringUtils.escapeForXML(m_Issuer) + "</issuer>");
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
    xml.append("<expiry>" + sdf.format(m_Expiry) + "</expiry>");
    xml.append("<generation>" + m_Generation + "</generation>");
    xml.append("<serial>" + StringUtils.escapeForXML(m_SerialNumber) + "</serial>");
    // truncate non-fractional growth rate, cost
    df.setMinimumFractionDigits(0);
    // only represent growth/cost and their units if in use
    if (m_Growth > 0.0)
      xml.append("<growth>" + df.format(m_Growth) + "</growth>");
    if (!m_GrowthUnits.isEmpty())
      xml.append("<gunits>" + m_GrowthUnits + "</gunits>");
    if (m_Cost > 0.0)
      xml.append("<cost>" + df.format(m_Cost) + "</cost>");
    if (!m_CostUnits.isEmpty())
      xml.append("<cunits>" + m_CostUnits + "</cunits>");
    // only include valid days if non-zero
    if (m_ValidDays > 0) {
      xml.append("<vdays>" + m_ValidDays + "</vdays>");
    }
    xml.append("</details>");
    xml.append("<signature>" + m_Signature + "</signature>");
    xml.append("</voucher>");
    return xml.toString();
  }

  // without a filename
  public String toXML() {
    return toXML(null);
  }

  @Override
  public Object clone() {
    try {
      XMLVoucher nVouch = (XMLVoucher) super.clone();
      nVouch.m_Expiry = (Date) m_Expiry.clone();
      nVouch.m_Quantity = new Double(m_Quantity);
      nVouch.m_Generation = new Integer(m_Generation);
      nVouch.m_Units = new String(m_Units);
      nVouch.m_Asset = new String(m_Asset);
      nVouch.m_Issuer = new String(m_Issuer);
      nVouch.m_SerialNumber = new String(m_SerialNumber);
      nVouch.m_Growth = new Double(m_Growth);
      nVouch.m_GrowthUnits = new String(m_GrowthUnits);
      nVouch.m_Cost = new Double(m_Cost);
      nVouch.m_CostUnits = new String(m_CostUnits);
      nVouch.m_ValidDays = new Integer(m_ValidDays);
      nVouch.m_Signature = new String(m_Signature);
      return nVouch;
    } catch (CloneNotSupportedException cnse) {
      throw new InternalError(cnse.toString());
    }
  }

  // build signed portion of voucher, must reproduce exactly
  // the XML representation from the signer, byte for byte
  // ---------------------------------------------------------
  private String buildSignedDetails() {
    StringBuilder sigData = new StringBuilder(512);
    sigData.append("<details>");
    sigData.append("<quantity>" + m_Quantity + "</quantity>");
    sigData.append("<units>" + m_Units + "</units>");
    sigData.append("<asset>" + m_Asset + "</asset>");
    sigData.append("<issuer>" + m_Issuer + "</issuer>");
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
    sigData.append("<expiry>" + sdf.format(m_Expiry) + "</expiry>");
    sigData.append("<generation>" + m_Generation + "</generation>");
    sigData.append("<serial>" + m_SerialNumber + "</serial>");
    // only include well defined values ...
    if (m_Growth > 0.0)
      sigData.append("<growth>" + m_Growth + "</growth>");
    if (!m_GrowthUnits.isEmpty())
      sigData.append("<gunits>" + m_GrowthUnits + "</gunits>");
    if (m_Cost > 0.0)
      sigData.append("<cost>" + m_Cost + "</cost>");
    if (!m_CostUnits.isEmpty())
      sigData.append("<cunits>" + m_CostUnits + "</cunits>");
    if (m_ValidDays > 0)
      sigData.append("<vdays>" + m_ValidDays + "</vdays>");
    sigData.append("</details>");
    return sigData.toString();
  }

  public boolean validateSig(PublicKey pubKey) {
    if (!m_Initialized) {
      Log.error("Voucher is not properly initialized, cannot validate");
      return false;
    }
    Signature vSig = null;
    try {
      vSig = Signature.getInstance("SHA1withRSA");
      vSig.initVerify(pubKey);
      vSig.update(buildSignedDetails().getBytes());
      boolean sigValid = vSig.verify(StringUtils.decodeBase64(m_Signature));
      // if this fails, retry with the fixed precision quantity format
      if (!sigValid)
        return j6RetroSigCheck(pubKey);
      return sigValid;
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    } catch (SignatureException se) {
      Log.error("Unable to validate voucher signature", se);
    }
    return false;
  }

  public boolean j6RetroSigCheck(PublicKey pubKey) {
    if (!m_Initialized) {
      Log.error("Voucher is not properly initialized, cannot validate");
      return false;
    }
    StringBuilder sigData = new StringBuilder(512);
    sigData.append("<details>");
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    df.setMaximumFractionDigits(M_Precision);
    df.setMinimumFractionDigits(M_Precision); // right-pad zeroes to fixed precision
    df.setGroupingSize(0); // no grouping separators, no commas
    sigData.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
    sigData.append("<units>" + m_Units + "</units>");
    sigData.append("<asset>" + m_Asset + "</asset>");
    sigData.append("<issuer>" + m_Issuer + "</issuer>");
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
    sigData.append("<expiry>" + sdf.format(m_Expiry) + "</expiry>");
    sigData.append("<generation>" + m_Generation + "</generation>");
    sigData.append("<serial>" + m_SerialNumber + "</serial>");
    // only include well defined values ...
    if (m_Growth > 0.0)
      sigData.append("<growth>" + m_Growth + "</growth>");
    if (!m_GrowthUnits.isEmpty())
      sigData.append("<gunits>" + m_GrowthUnits + "</gunits>");
    if (m_Cost > 0.0)
      sigData.append("<cost>" + m_Cost + "</cost>");
    if (!m_CostUnits.isEmpty())
      sigData.append("<cunits>" + m_CostUnits + "</cunits>");
    if (m_ValidDays > 0)
      sigData.append("<vdays>" + m_ValidDays + "</vdays>");
    sigData.append("</details>");

    Signature vSig = null;
    try {
      vSig = Signature.getInstance("SHA1withRSA");
      vSig.initVerify(pubKey);
      vSig.update(sigData.toString().getBytes());
      return vSig.verify(StringUtils.decodeBase64(m_Signature));
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    } catch (SignatureException se) {
      Log.error("Unable to validate voucher signature", se);
    }
    return false;
  }

  /**
   * NPV of a voucher, after compensating for any growth or decay
   * growth is a fixed period rate, which will be applied over time to the
   * base value, if any value was set.
   * costs are a daily charge computed from the current npv.
   * @return the net present value in base units
   */
  public strictfp double getNPV() {
    
    double gRate = m_Growth;
    double cRate = m_Cost;
    // baseline is base unit value first
    double baseValue = baseUnitValue();
    // no growth or decay/cost without a time period
    if (m_ValidDays == 0 || (gRate == 0 && cRate == 0))
      return baseValue;

    // compute first days elapsed, n days back from expiry
    int vAge = daysOld();
    if (vAge <= 0) { // no time has elapsed, no change
      return baseValue;
    } 
    // then value gets increased due to growth/dividends
    double growth = 0;
    double npv = baseValue;
    if (gRate > 0) {
      if (m_GrowthUnits.isEmpty()) {
        Log.error("Missing units for NPV growth calculation");
        return baseValue;
      }
      // compounds daily over valid days
      double factor = 1.0;
      int days = Math.min(vAge, m_ValidDays);
      if (m_GrowthUnits.equals("bpd")) // basis pts/day
        factor = Math.pow(1 + gRate / 10000, days);
      else if (m_GrowthUnits.equals("bpm")) // basis pts/month
        factor = Math.pow(1 + (gRate / 10000 / 30), days);
      else if (m_GrowthUnits.equals("bpy")) // basis pts/year
        // assume daily / annualized rate
        factor = Math.pow(1 + (gRate / 10000 / 365), days);
      else {
        Log.error("Unknown units for NPV growth calculation, " + m_GrowthUnits);
        return baseValue;
      }
      // profit is just the dividend portion
      growth = baseValue * (factor - 1);
      npv += growth;
    }
    double costs = 0, topUp = 0, storage = 0; // always >= 0
    if (cRate > 0) { // cost rates, unlike dividends, do not compound
      boolean monthly = false;
      if (m_CostUnits.isEmpty()) {
        Log.error("Missing units for NPV cost calculation");
        return baseValue;
      } else if (m_CostUnits.equals("pcm")) // pct/cost per month
        monthly = true;
      else if (m_CostUnits.equals("pcy")) // pct/cost per year
        monthly = false;
      else {
        Log.error("Unknown units for NPV cost calculation, " + m_CostUnits);
        return baseValue;
      }
      // working with percent, so divide by 100, since it's reported in %
      double perDiem = m_Cost / 100;
      if (monthly)
        perDiem /= 30; // if monthly, use first proportion, # of days in month
      else
        perDiem /= 365; // if annual, use first proportion, # of days in year
      if (m_Asset.endsWith("-S0") || // no maintenance reserve, interest only
          m_Asset.endsWith("-T0")) {
        double finance = npv * perDiem * vAge;
        costs = finance;
      } else {
        // minimum reserve is 30% of npv, pro-rated over the valid period
        double reserve = npv * 0.3;
        double backed = npv * 0.8; // storage charged on 80% of npv
        int days = Math.min(vAge, m_ValidDays);
        double proRate = days / (double) m_ValidDays;
        topUp = reserve * proRate;
        storage = backed * perDiem * vAge;
        costs = topUp + storage;
      }
      npv -= costs;
    } // cRate //

    return npv;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof XMLVoucher))
      return false;

    XMLVoucher vouch = (XMLVoucher) obj;

    if (!m_SerialNumber.equals(vouch.m_SerialNumber))
      return false;

    if (m_Quantity.compareTo(vouch.m_Quantity) != 0)
      return false;

    if (!m_Units.equals(vouch.m_Units))
      return false;

    if (!m_Asset.equals(vouch.m_Asset))
      return false;

    if (!getIssuer().equals(vouch.getIssuer()))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int hc = 0;
    hc += m_SerialNumber.hashCode();
    hc += m_Quantity.hashCode();
    hc += m_Units.hashCode();
    hc += m_Asset.hashCode();
    hc += getIssuer().hashCode();
    return hc;
  } // hashCode //

  // returns +1 if "voucher" expires BEFORE this object,
  // 0 if same, -1 if "voucher" expires AFTER ...
  @Override
  public int compareTo(Object voucher) {
    if (!(voucher instanceof XMLVoucher))
      return 0;

    XMLVoucher vouch = (XMLVoucher) voucher;
    int ret = 0;
    Date vouchExp = vouch.getExpiration();
    if (vouchExp.before(m_Expiry)) {
      ret = 1;
    } else if (vouchExp.after(m_Expiry)) {
      ret = -1;
    }
    return ret;
  } // end method for implementing Comparable //

} // end class //
