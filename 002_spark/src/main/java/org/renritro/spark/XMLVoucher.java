/*
 * Holds one signed voucher for a quantity of an asset, read from and written back to a voucher
 * element that carries a details child and a signature child. getVoucherRep checks each details
 * element and the required fields, then sets the initialized flag that toXML and validateSig need
 * before they act. validateSig rebuilds the signed details text from the fields and checks it with
 * SHA1withRSA against the Base64 signature. getNPV converts the quantity to the asset's base units
 * through baseUnitValue and baseUnits, then adds growth and subtracts cost over the voucher's age,
 * which daysOld derives from expiry and valid days. equals, hashCode and compareTo use serial,
 * quantity, units, asset, issuer and expiry.
 */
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

public final class XMLVoucher implements Cloneable, Comparable
{
 /**
  * Grams per troy ounce, used by baseUnitValue for gram and ounce conversions, together with a
  * factor of ten for the GLO and SIL units.
  */
 public final static double M_GramsPerOz = 31.1034768; // Troy
 /**
  * Parsing in getVoucherRep, toXML and buildSignedDetails all use this one pattern; Locale.US
  * keeps the month abbreviations in English.
  */
 public final static String M_DateFmt = "yyyy-MMM-dd HH:mm:ss";
 /**
  * toXML always writes quantity with exactly this many fraction digits, and writes at most this
  * many for growth and cost.
  */
 public final static int M_Precision = 4;
 /**
  * Lower-case names a details child may carry; getVoucherRep refuses any other name before it
  * dispatches on the name.
  */
 private static Vector<String> m_VoucherElements = getVoucherElements();

 /**
  * getVoucherRep compares the upper-cased units text against this list; while the list is empty,
  * every voucher with a units element is refused, and a voucher without one fails the missing
  * units check.
  */
 public static Vector<String> m_VoucherUnits = new Vector<String>();
 public static Vector<String> m_VoucherAssets = new Vector<String>();

 /**
  * The constructor starts boxed numbers at zero and strings as empty, so zero or empty means the
  * element was absent; getVoucherRep's final checks and toXML's optional elements rely on this.
  */
 private Double m_Quantity     = new Double(0);      /* Quan. in native external units */
 private String m_Units;       /* GRAMS, OUNCES, GLO, SIL, DSO, DBC, BTC */
 private String m_Asset;       /* Gold, Silver, or from above list of vouchers */
 private String m_Issuer;      /* Issuing account */
 private Date   m_Expiry;      /* Last date of validity */
 private Integer  m_Generation; /* Generation No (v1,v2..) */
 private String m_SerialNumber;/* Id, unique to issuer */
 /**
  * Basis points per unit named in m_GrowthUnits; getNPV divides by 10000, so 50 bpd compounds at
  * 0.5% per day.
  */
 private Double m_Growth = new Double(0);   /* growth rate in basis points */
 private String m_GrowthUnits; /* bpd/bpm/bpy */
 /**
  * Percent per month or per year; getNPV turns it into a daily rate by dividing by 100 and then by
  * 30 or 365.
  */
 private Double m_Cost = new Double(0);     /* cost rate in percent */
 private String m_CostUnits;   /* pcm/pcy */
 /**
  * Length of the validity window in days; daysOld takes the issue date as expiry minus this many
  * days, and zero turns off growth and cost in getNPV.
  */
 private Integer m_ValidDays;  /* To calculate max npv */
 private String m_Signature = "";

 /**
  * Set only at the end of a successful getVoucherRep, so for a voucher from the public constructor
  * toXML returns an empty string and validateSig returns false.
  */
 private boolean m_Initialized = false;
 ////////////////////////////////////////////////////////////////////////////////

 private static Vector<String> getVoucherElements()
 {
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
 ////////////////////////////////////////////////////////////////////////////////

 public XMLVoucher()
 {
  // Empty strings rather than null let the accessors, equals, hashCode and the emptiness checks in
  // getVoucherRep run without null tests; the expiry defaults to the time of construction.
  m_SerialNumber = ""; m_Issuer = "";
  m_Asset = ""; m_Units = ""; m_CostUnits = ""; m_GrowthUnits = "";
  m_Generation = new Integer(0);
  m_ValidDays = new Integer(0);
  m_Expiry = new Date();
 }
 ////////////////////////////////////////////////////////////////////////////////

 public double getQuantity()
 { return m_Quantity; }

 /**
  * Converts m_Quantity into the unit that baseUnits names for the asset, using the same order of
  * tests: GOLD and SILVER are matched exactly before the -GLO and -SIL suffix tests, and the S0
  * and T0 names before the SS- and SB- prefixes. For GOLD, 2 OUNCES gives 2 × 31.1034768 =
  * 62.2069536 grams and 25 GLO gives 2.5. A unit with no branch leaves val at 0, and an unmatched
  * asset is logged and also gives 0.
  */
 public double baseUnitValue()
 {
  double val = 0;

/* base units for gold is GRAMS, otherwise OUNCES */
  if (m_Asset.equals("GOLD"))
  {
   if (m_Units.equals(baseUnits())) val = m_Quantity;
   else if (m_Units.equals("OUNCES")) val = m_Quantity*M_GramsPerOz;
   else if (m_Units.equals("GLO")) val = m_Quantity/10.0;
   // else SIL
  }
  else if (m_Asset.equals("USV")) val = m_Quantity;
  else if (m_Asset.equals("EUV")) val = m_Quantity;
  else if (m_Asset.equals("SS-S0") || m_Asset.equals("SS-T0")) val = m_Quantity;
  else if (m_Asset.startsWith("SS-")) val = m_Quantity; // SS is already in DSO
  else if (m_Asset.equals("SB-S0") || m_Asset.equals("SB-T0")) val = m_Quantity;
  else if (m_Asset.startsWith("SB-")) val = m_Quantity; // SB is in DBC
  else if (m_Asset.equals("SILVER"))
  {
   // SILVER counts in ounces: 31.1034768 GRAMS gives 1.0, and SIL is divided by ten before the
   // gram-to-ounce step.
   if (m_Units.equals(baseUnits())) val = m_Quantity;
   else if (m_Units.equals("GRAMS")) val = m_Quantity/M_GramsPerOz;
   else if (m_Units.equals("SIL")) val = m_Quantity/10.0/M_GramsPerOz;
   // else GLO
  }
  else if (m_Asset.endsWith("-GLO")) // SIL-GLO, GOLD-GLO
  {
   // Suffix assets count ten base units per gram, so 3 GRAMS gives 30 and 1 OUNCES gives
   // 311.034768.
   if (m_Units.equals(baseUnits())) val = m_Quantity;
   else if (m_Units.equals("GRAMS")) val = m_Quantity*10.0;
   else if (m_Units.equals("OUNCES")) val = m_Quantity*M_GramsPerOz*10.0;
   // else SIL
  }
  else if (m_Asset.endsWith("-SIL")) // could be SS or Gold
  {
   // Same factors as the -GLO branch, with SIL as the base unit.
   if (m_Units.equals(baseUnits())) val = m_Quantity;
   else if (m_Units.equals("GRAMS")) val = m_Quantity*10.0;
   else if (m_Units.equals("OUNCES")) val = m_Quantity*M_GramsPerOz*10.0;
  }
  else Log.error("Unrecognized voucher asset type, "+m_Asset);

  return val;
 } // baseUnitValue
 ////////////////////////////////////////////////////////////////////////////////

 public String getUnits()
 { return new String(m_Units); }
 ////////////////////////////////////////////////////////////////////////////////

 private String baseUnits()
 { // used internally!
  // baseUnitValue compares m_Units with this result to see whether any conversion is needed; an
  // unmatched asset is logged and gives the empty string.
  String bUnit = "";
  if (m_Asset.equals("GOLD")) bUnit = "GRAMS";
  else if (m_Asset.equals("USV")) bUnit = "USV";
  else if (m_Asset.equals("EUV")) bUnit = "EUV";
  else if (m_Asset.equals("SS-S0") || m_Asset.equals("SS-T0")) bUnit = "OUNCES";
  else if (m_Asset.startsWith("SS-")) bUnit = "DSO";
  else if (m_Asset.equals("SB-S0") || m_Asset.equals("SB-T0")) bUnit = "BTC";
  else if (m_Asset.startsWith("SB-")) bUnit = "DBC";
  else if (m_Asset.equals("SILVER")) bUnit = "OUNCES";
  else if (m_Asset.endsWith("-GLO")) bUnit = "GLO";
  else if (m_Asset.endsWith("-SIL")) bUnit = "SIL";
  else Log.error("Unsupported voucher asset type, "+m_Asset);
  return bUnit;
 } // baseUnits
 ////////////////////////////////////////////////////////////////////////////////

 public static String getDisplayUnits(String asset)
 {
  // Display form of baseUnits, taking the asset directly instead of reading the field; the tests
  // are case-sensitive, so they match assets as getVoucherRep stores them, upper-cased. An unknown
  // asset gives an empty string without logging.
  String disp = "";
  if (asset.equals("GOLD")) disp = "GAU";
  else if (asset.equals("USV")) disp = "USV";
  else if (asset.equals("EUV")) disp = "EUV";
  else if (asset.equals("SS-S0") || asset.equals("SS-T0")) disp = "XAG";
  else if (asset.startsWith("SS-")) disp = "DSO";
  else if (asset.equals("SB-S0") || asset.equals("SB-T0")) disp = "BTC";
  else if (asset.startsWith("SB-")) disp = "DBC";
  else if (asset.equals("SILVER")) disp = "XAG";
  else if (asset.endsWith("-GLO")) disp = "GLO";
  else if (asset.endsWith("-SIL")) disp = "SIL";
  return disp;
 } // getDisplayUnits
 ////////////////////////////////////////////////////////////////////////////////

 public String getAsset()
 { return new String(m_Asset); }
 ////////////////////////////////////////////////////////////////////////////////

 public String getIssuer()
 { return m_Issuer.toUpperCase(); } // kept as signed, compared in upper case
 ////////////////////////////////////////////////////////////////////////////////

 public String getSerialNumber()
 { return new String(m_SerialNumber); }
 ////////////////////////////////////////////////////////////////////////////////

 public double getGrowth()
 { return m_Growth; }
 ////////////////////////////////////////////////////////////////////////////////

 public String getGrowthUnits()
 { return new String(m_GrowthUnits); }
 ////////////////////////////////////////////////////////////////////////////////

 public double getCost()
 { return m_Cost; }
 ////////////////////////////////////////////////////////////////////////////////

 public String getCostUnits()
 { return new String(m_CostUnits); }
 ////////////////////////////////////////////////////////////////////////////////

 public int getValidDays()
 { return m_ValidDays; }
 ////////////////////////////////////////////////////////////////////////////////

 public String getSignature()
 { return new String(m_Signature); }
 ////////////////////////////////////////////////////////////////////////////////

 public Date getExpiration()
 { return new Date(m_Expiry.getTime()); }
 ////////////////////////////////////////////////////////////////////////////////

 public int getGeneration()
 { return m_Generation; }
 ////////////////////////////////////////////////////////////////////////////////

 public boolean isInit()
 { return m_Initialized; }
 ////////////////////////////////////////////////////////////////////////////////

 public boolean isExpired()
 {
  Date now = new Date();
  Calendar cal = Calendar.getInstance();
  int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
  int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);

  // The stored expiry is moved later by the current local zone and daylight offsets before the
  // comparison; in a zone at UTC+2 without daylight saving, an expiry parsed as 12:00 counts as
  // expired only after 14:00 local time.
  Date trueExp = new Date(m_Expiry.getTime()+gmtOffsetMillis+dstOffsetMillis);

  return now.after(trueExp);
 } // isExpired
 ////////////////////////////////////////////////////////////////////////////////

 private int daysOld()
 {
  // Without valid days no issue date can be derived, so the age is reported as zero.
  if (m_ValidDays.intValue() == 0) return 0;

  Calendar origin = Calendar.getInstance();
  int gmtOffsetMillis = origin.get(Calendar.ZONE_OFFSET);
  int dstOffsetMillis = origin.get(Calendar.DST_OFFSET);
  // Same offset shift as isExpired, so both read the expiry the same way.
  Date trueExp = new Date(m_Expiry.getTime()+gmtOffsetMillis+dstOffsetMillis);

  origin.setTime(trueExp);
  // The issue date is the shifted expiry minus m_ValidDays calendar days, so a 30-day voucher is
  // taken as issued 30 days before that shifted expiry.
  origin.add(Calendar.DAY_OF_YEAR,-m_ValidDays.intValue());
  Date issued = origin.getTime();

  Date now = new Date(); // current time
  long age = now.getTime() - issued.getTime();
  // Integer division by 86,400,000 ms truncates toward zero, so an age of 36 hours gives 1 day and
  // 10 hours before the issue date gives 0, which getNPV treats as no age.
  int days = (int)(age / (1000*60*60*24));

  return days;
 } // daysOld
 ////////////////////////////////////////////////////////////////////////////////

 public static XMLVoucher getVoucherRep(String xmlRep)
 throws DocumentException
 {
  // A null element from EncodingUtils.buildElement becomes a DocumentException, so callers handle
  // a single failure type.
  Element vouchElt = EncodingUtils.buildElement(xmlRep);
  if (vouchElt == null) throw new DocumentException("voucher parse error");

  return getVoucherRep(vouchElt);
 } // getVoucherRep (fr String)
 ////////////////////////////////////////////////////////////////////////////////

 public static XMLVoucher getVoucherRep(Element vouchElt)
 throws DocumentException
 {
  XMLVoucher voucher = new XMLVoucher();
  Element detailsElt = vouchElt.element("details");
  if (detailsElt == null)
   throw new DocumentException("Missing <details/> element in "+
    vouchElt.asXML());

  // The signature is checked before the details are walked, so a missing or blank signature fails
  // even when the details are valid.
  Element sigElt = vouchElt.element("signature");
  if (sigElt == null)
   throw new DocumentException("Missing <signature/> element in "+
    vouchElt.asXML());

  String sig = sigElt.getTextTrim();
  if (sig.isEmpty())
   throw new DocumentException("Blank <signature/> element");
  // Kept as the trimmed Base64 text; validateSig decodes it only when checking.
  voucher.m_Signature = new String(sig);

  // US-locale format, so a dot is the decimal point and commas are read as grouping; parse reads
  // from the start and stops at the first character it cannot use, so trailing text is dropped
  // rather than refused.
  DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);

  Iterator<?> eltIt = detailsElt.elementIterator();
  while (eltIt.hasNext())
  {
   Element thisElt = (Element)eltIt.next();
   // Names are lower-cased, so Quantity and QUANTITY are accepted; voucher, details and signature
   // pass the list check but reach the final else and are refused as unrecognized.
   String eltName = thisElt.getName().toLowerCase();
   if (!m_VoucherElements.contains(eltName))
    throw new DocumentException("Illegal voucher element: "+eltName);

   if (eltName.equals("quantity"))
   {
    Number quan = null;
    // A ParseException is only logged and leaves quan null, so the check below refuses it, as it
    // does zero and negative amounts.
    try { quan = df.parse(thisElt.getText()); }
    catch (ParseException pe) { Log.error("Voucher quantity parse error",pe); }
    if (quan == null || quan.doubleValue() <= 0)
     throw new DocumentException("Illegal quantity value: "+thisElt.getText());
    voucher.m_Quantity = new Double(quan.doubleValue());
   }
   else if (eltName.equals("units"))
   {
    // accept either case
    String unitNm = thisElt.getTextTrim().toUpperCase();
    if (!m_VoucherUnits.contains(unitNm))
     throw new DocumentException("Illegal units value: "+unitNm);
    voucher.m_Units = unitNm;
   }
   else if (eltName.equals("asset"))
   {
    // accept either case
    String assetNm = thisElt.getTextTrim().toUpperCase();
    // Stored upper-cased, which the case-sensitive tests in baseUnits, baseUnitValue and getNPV
    // depend on.
    voucher.m_Asset = assetNm;
   }
   else if (eltName.equals("issuer"))
   {
    // accept either case, kept as signed
    String issuerNm = thisElt.getTextTrim();
    // Keeps its case because buildSignedDetails must reproduce the signed text; getIssuer, equals
    // and hashCode compare it upper-cased.
    voucher.m_Issuer = issuerNm;
   }
   else if (eltName.equals("expiry"))
   {
    String expDtstr = thisElt.getText();
    // Lenient parsing lets out-of-range fields roll over instead of failing, so day 32 of a month
    // becomes the first of the next; the text is read in the JVM default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt,Locale.US);
    sdf.setLenient(true);
    try { voucher.m_Expiry = sdf.parse(expDtstr); }
    catch (ParseException pe)
    { throw new DocumentException("Bad date format: "+expDtstr,pe); }
   }
   else if (eltName.equals("generation"))
   {
    Integer gen = null;
    // If parseInt refuses the text, gen stays null and is refused by the same check as a
    // non-positive value.
    try { gen = Integer.parseInt(thisElt.getTextTrim()); }
    catch (NumberFormatException nfe) { } // refused below
    if (gen == null || gen.intValue() <= 0)
     throw new DocumentException("Illegal generation value: "+thisElt.getText());
    voucher.m_Generation = gen;
   }
   else if (eltName.equals("serial"))
   {
    String serialNum = thisElt.getTextTrim();
    if (serialNum.isEmpty())
     throw new DocumentException("Empty serial number");
    voucher.m_SerialNumber = serialNum;
   }
   else if (eltName.equals("growth"))
   {
    Double growth = null;
    try { growth = Double.parseDouble(thisElt.getTextTrim()); }
    catch (NumberFormatException nfe) { } // refused below
    // Growth must be positive; zero would look the same as an absent element in the final checks
    // and in toXML.
    if (growth == null || growth <= 0)
     throw new DocumentException("Illegal growth value: "+thisElt.getText());
    voucher.m_Growth = growth;
   }
   else if (eltName.equals("gunits"))
   {
    String growthUnits = thisElt.getTextTrim();
    // Any non-empty text is stored; getNPV knows only bpd, bpm and bpy and returns the base value
    // for any other.
    if (growthUnits.isEmpty())
     throw new DocumentException("Empty growth units");
    voucher.m_GrowthUnits = growthUnits;
   }
   else if (eltName.equals("cost"))
   {
    Double cost = null;
    try { cost = Double.parseDouble(thisElt.getTextTrim()); }
    catch (NumberFormatException nfe) { } // refused below
    if (cost == null || cost <= 0)
     throw new DocumentException("Illegal cost value: "+thisElt.getText());
    voucher.m_Cost = cost;
   }
   else if (eltName.equals("cunits"))
   {
    String costUnits = thisElt.getTextTrim();
    // Any non-empty text is stored; getNPV knows only pcm and pcy and returns the base value for
    // any other.
    if (costUnits.isEmpty())
     throw new DocumentException("Empty cost units");
    voucher.m_CostUnits = costUnits;
   }
   else if (eltName.equals("vdays"))
   {
    Integer days = null;
    try { days = Integer.parseInt(thisElt.getTextTrim()); }
    catch (NumberFormatException nfe) { } // refused below
    if (days == null || days.intValue() <= 0)
     throw new DocumentException("Illegal valid days value: "+
      thisElt.getText());
    voucher.m_ValidDays = days;
   }
   else throw new DocumentException("Unrecognized voucher element, "+eltName);
  } // while

  // These checks after the loop catch required elements that were absent; a repeated element
  // passes, and the later one overwrites the earlier.
  if (voucher.m_Quantity <= 0)
   throw new DocumentException("Missing quantity");
  if (voucher.m_Units.isEmpty())
   throw new DocumentException("Missing units");
  if (voucher.m_Asset.isEmpty())
   throw new DocumentException("Missing asset type");
  if (voucher.m_Issuer.isEmpty())
   throw new DocumentException("Missing issuer");
  if (voucher.m_SerialNumber.isEmpty())
   throw new DocumentException("Missing serial number");
  if (voucher.m_Generation.intValue() <= 0)
   throw new DocumentException("Missing generation value");

  // Growth or cost without valid days is refused because getNPV needs m_ValidDays both to derive
  // the issue date and to cap the growth period.
  boolean needDays = false;
  if (voucher.m_Growth > 0)
  {
   if (voucher.m_GrowthUnits.isEmpty())
   {
    throw new DocumentException("Missing units for growth quanta");
   }
   needDays = true;
  }
  if (voucher.m_Cost > 0)
  {
   if (voucher.m_CostUnits.isEmpty())
   {
    throw new DocumentException("Missing units for cost quanta");
   }
   needDays = true;
  }
  if (needDays && voucher.m_ValidDays.intValue() == 0)
   throw new DocumentException("Missing valid days");

  voucher.m_Initialized = true;

  return voucher;
 } // getVoucherRep
 ////////////////////////////////////////////////////////////////////////////////

 public String toXML(String fname)
 {
  if (m_Initialized == false)
  {
   Log.error("Voucher is not properly initialized!");
   return "";
  }

  StringBuilder xml = new StringBuilder(1024);

  // A null or empty fname leaves out the filename attribute.
  if (fname != null && !fname.isEmpty())
   xml.append("<voucher filename=\""+fname+"\">");
  else xml.append("<voucher>");
  xml.append("<details>");

  DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
  df.setMaximumFractionDigits(M_Precision);
  // With minimum and maximum both four, a quantity of 2.5 is written as 2.5000, a US form that
  // getVoucherRep parses back.
  df.setMinimumFractionDigits(M_Precision);
  df.setGroupingSize(0);

  xml.append("<quantity>"+df.format(m_Quantity)+"</quantity>");

  xml.append("<units>"+m_Units+"</units>");
  xml.append("<asset>"+m_Asset+"</asset>");
  // Issuer and serial are escaped for XML; units, asset, growth units and cost units are appended
  // as stored.
  xml.append("<issuer>"+StringUtils.escapeForXML(m_Issuer)+"</issuer>");
  SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt,Locale.US);
  xml.append("<expiry>"+sdf.format(m_Expiry)+"</expiry>");
  xml.append("<generation>"+m_Generation+"</generation>");
  xml.append("<serial>"+StringUtils.escapeForXML(m_SerialNumber)+"</serial>");

  // From here growth and cost may have anywhere from zero to four fraction digits, so 25.0 is
  // written as 25 and 0.5 as 0.5.
  df.setMinimumFractionDigits(0);

  // Optional elements are written only when set, following the zero-or-empty-means-absent rule of
  // getVoucherRep.
  if (m_Growth > 0)
   xml.append("<growth>"+df.format(m_Growth)+"</growth>");
  if (!m_GrowthUnits.isEmpty())
   xml.append("<gunits>"+m_GrowthUnits+"</gunits>");
  if (m_Cost > 0)
   xml.append("<cost>"+df.format(m_Cost)+"</cost>");
  if (!m_CostUnits.isEmpty())
   xml.append("<cunits>"+m_CostUnits+"</cunits>");
  if (m_ValidDays.intValue() > 0)
   xml.append("<vdays>"+m_ValidDays+"</vdays>");

  xml.append("</details>");
  xml.append("<signature>"+m_Signature+"</signature>");
  xml.append("</voucher>");

  return xml.toString();
 } // toXML
 ////////////////////////////////////////////////////////////////////////////////

 public String toXML()
 { return toXML(null); }
 ////////////////////////////////////////////////////////////////////////////////

 public Object clone()
 {
  try
  {
   // super.clone copies every field, m_Initialized included; the copy then gets its own Date,
   // since Date is mutable, and new boxed and String objects for the rest.
   XMLVoucher nVouch = (XMLVoucher)super.clone();

   nVouch.m_Expiry = (Date)m_Expiry.clone();

   nVouch.m_Quantity = new Double(m_Quantity.doubleValue());
   nVouch.m_Generation = new Integer(m_Generation.intValue());
   nVouch.m_Units = new String(m_Units);
   nVouch.m_Asset = new String(m_Asset);
   nVouch.m_Issuer = new String(m_Issuer);
   nVouch.m_SerialNumber = new String(m_SerialNumber);
   nVouch.m_Growth = new Double(m_Growth.doubleValue());
   nVouch.m_GrowthUnits = new String(m_GrowthUnits);
   nVouch.m_Cost = new Double(m_Cost.doubleValue());
   nVouch.m_CostUnits = new String(m_CostUnits);
   nVouch.m_ValidDays = new Integer(m_ValidDays.intValue());

   nVouch.m_Signature = new String(m_Signature);

   return nVouch;
  }
  catch (CloneNotSupportedException cnse) { throw new InternalError(cnse.toString()); }

 } // clone
 ////////////////////////////////////////////////////////////////////////////////

 private String buildSignedDetails()
 {
  // Rebuilds the text whose bytes the signature covers. Unlike toXML it writes numbers through
  // Double and Integer toString, so 2.5 stays 2.5 rather than 2.5000, does not escape issuer or
  // serial, and has no filename attribute or signature. Changing the order or form of any element
  // here changes what validateSig checks.
  StringBuilder sigData = new StringBuilder(512);
  sigData.append("<details>");
  sigData.append("<quantity>"+m_Quantity+"</quantity>");
  sigData.append("<units>"+m_Units+"</units>");
  sigData.append("<asset>"+m_Asset+"</asset>");
  sigData.append("<issuer>"+m_Issuer+"</issuer>");
  SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt,Locale.US);
  // The expiry is formatted in the JVM default time zone with the shared pattern.
  sigData.append("<expiry>"+sdf.format(m_Expiry)+"</expiry>");
  sigData.append("<generation>"+m_Generation+"</generation>");
  sigData.append("<serial>"+m_SerialNumber+"</serial>");
  if (m_Growth > 0)
   sigData.append("<growth>"+m_Growth+"</growth>");
  if (!m_GrowthUnits.isEmpty())
   sigData.append("<gunits>"+m_GrowthUnits+"</gunits>");
  if (m_Cost > 0) sigData.append("<cost>"+m_Cost+"</cost>");
  if (!m_CostUnits.isEmpty())
   sigData.append("<cunits>"+m_CostUnits+"</cunits>");
  if (m_ValidDays.intValue() > 0)
   sigData.append("<vdays>"+m_ValidDays+"</vdays>");
  sigData.append("</details>");

  return sigData.toString();
 } // buildSignedDetails
 ////////////////////////////////////////////////////////////////////////////////

 public boolean validateSig(PublicKey pubKey)
 {
  if (m_Initialized == false)
  {
   Log.error("Voucher is not properly initialized, cannot validate");
   return false;
  }

  Signature vSig = null;
  // The algorithm is fixed as SHA1withRSA; if it is unavailable, that is logged and the voucher is
  // reported as not valid.
  try
  { vSig = Signature.getInstance("SHA1withRSA"); }
  catch (NoSuchAlgorithmException nsae)
  { Log.error("No such sig algorithm", nsae); return false; }

  try
  {
   vSig.initVerify(pubKey);
   // The details text is encoded with the platform default charset before it is hashed.
   vSig.update(buildSignedDetails().getBytes());
   // verify gives false on a mismatch; key and signature errors are logged below and also give
   // false, so callers see only valid or not valid.
   return vSig.verify(StringUtils.decodeBase64(m_Signature));
  }
  catch (InvalidKeyException ike)
  { Log.error("Invalid pubkey for signature validation", ike); }
  catch (SignatureException se)
  { Log.error("Unable to validate voucher signature", se); }

  return false;
 } // validateSig
 ////////////////////////////////////////////////////////////////////////////////

 public strictfp double getNPV()
 {
  // Starts from baseUnitValue and returns it unchanged when valid days is zero, both rates are
  // zero or the voucher has no positive age; otherwise growth is added first and cost is then
  // taken from the grown value.
  double gRate = m_Growth; // might already be 0
  double cRate = m_Cost;   // might already be 0
  double baseValue = baseUnitValue();

  if (m_ValidDays.intValue() == 0 || (gRate == 0 && cRate == 0))
   return baseValue;

  int vAge = daysOld();

  if (vAge <= 0) return baseValue;

  double growth = 0;
  double npv = baseValue;

  if (gRate > 0)
  {
   if (m_GrowthUnits.isEmpty())
   {
    Log.error("Missing units for NPV growth calculation");
    return baseValue;
   } // if

   // Growth stops at the end of the validity window, so a 90-day voucher aged 120 days grows for
   // 90 days.
   double days = Math.min(vAge,m_ValidDays.intValue());

   if (m_GrowthUnits.equals("bpd"))
   {
    // For example, 100 base units at 10 bpd for 30 days gives 100 × 1.001^30 ≈ 103.04, so growth
    // is about 3.04.
    double factor = Math.pow(1.0+gRate/10000.0,days);
    growth = (baseValue*factor)-baseValue;
   }
   else if (m_GrowthUnits.equals("bpm"))
   {
    // bpm and bpy spread the rate over 30 or 365 days and then compound daily over the capped
    // days.
    double factor = Math.pow(1.0+(gRate/10000.0/30.0),days);
    growth = (baseValue*factor)-baseValue;
   }
   else if (m_GrowthUnits.equals("bpy"))
   {
    double factor = Math.pow(1.0+(gRate/10000.0/365.0),days);
    growth = (baseValue*factor)-baseValue;
   }
   else
   { // error
    Log.error("Unknown units for NPV growth calculation, "+m_GrowthUnits);
    return baseValue;
   }

   npv += growth;
  } // if gRate

  double costs = 0;

  if (cRate > 0)
  {
   boolean monthly = false;

   if (m_CostUnits.isEmpty())
   {
    Log.error("Missing units for NPV cost calculation");
    return baseValue;
   } // if

   if (m_CostUnits.equals("pcm")) monthly = true;
   else if (m_CostUnits.equals("pcy")) monthly = false;
   else
   { // error
    Log.error("Unknown units for NPV cost calculation, "+m_CostUnits);
    return baseValue;
   }

   // For example, 6 pcy gives 0.06 / 365 ≈ 0.000164 per day, and 3 pcm gives 0.03 / 30 = 0.001.
   double perDiem = m_Cost/100.0; // m_Cost is in percent
   if (monthly) perDiem /= 30.0;
   else perDiem /= 365.0;

   // Assets starting with SS-S or SB-, other than the S0 and T0 names, pay a pro-rated reserve
   // plus storage; every other asset, SS-S0 and SB-T0 among them, pays a plain finance charge.
   if ((m_Asset.startsWith("SS-S") && !m_Asset.equals("SS-S0") && !m_Asset.equals("SS-T0")) ||
       (m_Asset.startsWith("SB-") && !m_Asset.equals("SB-S0") && !m_Asset.equals("SB-T0")))
   { // finance/storage costs
    // Worked case: with npv 100, 90 valid days, age 45 and 6 pcy, reserve is 30, proRate 0.5 and
    // topUp 15; storage is 80 × 0.000164 × 45 ≈ 0.59, so costs come to about 15.59.
    double reserve = npv*0.3; // reserve 30% of asset
    double backed = npv*0.80; // 80% backed
    double days = Math.min(vAge,m_ValidDays.intValue());
    double proRate = days/m_ValidDays.doubleValue();
    double topUp = reserve*proRate;
    // Storage uses the full age rather than the capped days, so it keeps accruing past the
    // validity window.
    double storage = backed*perDiem*vAge;
    costs = topUp + storage;
   }
   else // finance charge only
   {
    // The charge applies to the base value, not the grown npv, over the full age; 100 units at 6
    // pcy for 365 days gives 6.
    double finance = baseValue*perDiem*vAge;
    costs = finance;
   } // if-else finance/storage
   npv -= costs;
  } // if cRate

  return npv;
 } // getNPV()
 ////////////////////////////////////////////////////////////////////////////////

 public boolean equals(Object obj)
 {
  // Expiry, generation, growth, cost and signature are not compared, so two vouchers that differ
  // only in those fields are equal.
  if (!(obj instanceof XMLVoucher)) return false;
  XMLVoucher vouch = (XMLVoucher)obj;
  if (!m_SerialNumber.equals(vouch.m_SerialNumber)) return false;
  // Double.compareTo treats NaN as equal to itself and 0.0 as different from -0.0, which agrees
  // with Double.hashCode.
  if (m_Quantity.compareTo(vouch.m_Quantity) != 0) return false;
  if (!m_Units.equals(vouch.m_Units)) return false;
  if (!m_Asset.equals(vouch.m_Asset)) return false;
  if (!getIssuer().equals(vouch.getIssuer())) return false;
  return true;
 } // equals
 ////////////////////////////////////////////////////////////////////////////////

 public int hashCode()
 {
  // Sums the hashes of the same fields that equals compares, with the issuer upper-cased in both,
  // so equal vouchers hash alike.
  int hc = 0;

  hc += m_SerialNumber.hashCode();
  hc += m_Quantity.hashCode();
  hc += m_Units.hashCode();
  hc += m_Asset.hashCode();
  hc += getIssuer().hashCode();

  return hc;
 } // hashCode
 ////////////////////////////////////////////////////////////////////////////////

 ////////////////////////////////////////////////////////////////////////////////

 public int compareTo(Object voucher) // returns desired order..
 {
  // voucher with soonest expiry should come first in a list!
  if (!(voucher instanceof XMLVoucher)) return 0;
  // The earlier expiry sorts first, so this voucher returns -1 when the other expires later; a
  // non-voucher argument and an equal expiry both give 0.
  XMLVoucher vouch = (XMLVoucher)voucher;
  int ret = 0;
  Date vouchExp = vouch.getExpiration();
  if (vouchExp.before(m_Expiry)) ret = 1;
  else if (vouchExp.after(m_Expiry)) ret = -1;
  return ret;
 } // compareTo
 ////////////////////////////////////////////////////////////////////////////////

} // class XMLVoucher
