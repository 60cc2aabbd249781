package org.renritro.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * XML representation of a pending payment, i.e., a voucher that might be
 * claimed, but for which the transfer has not yet happened.
 * 
 */
public final class XMLPendingPayment implements Cloneable {

    // define the elements/fields that appear in the XML representation of a
    // payment
    /** List of elements in this payment object */
    private static Vector<String> M_PaymentElements = getPaymentElements();

    /** Voucher being offered */
    private XMLVoucher m_Voucher = new XMLVoucher();
    /** VS number of the payer */
    private String m_PayerVS;
    /** Internal comments (invoice number, details, whatever) */
    private TreeMap<String, String> m_BaggageFields;
    /** Base64, encrypted baggage fields */
    private String m_EncrBaggage;
    /** Time to live */
    private long m_TTL;
    /** Signature on the pending payment */
    private String m_Signature;
    /** Was this init from contents or constructed on the fly? */
    private boolean m_Initialized;

    /** DHT information, as applicable to the RECEIVED PendingPayment */
    private Integer m_DHTid;

    // list of elements in this payment object
    private static Vector<String> getPaymentElements() {
        Vector<String> vElts = new Vector<String>(6);
        vElts.add(new String("payment"));
        vElts.add(new String("voucher"));
        vElts.add(new String("payer_vs"));
        vElts.add(new String("baggage_fields"));
        vElts.add(new String("ttl"));
        vElts.add(new String("signature"));
        return vElts;
    }

    /**
     * Create an empty pending payment; mainly for use before everything gets
     * filled in
     */
    public XMLPendingPayment() {
        this.m_EncrBaggage = "";
        this.m_Signature = "";
        this.m_PayerVS = "";
        this.m_BaggageFields = new TreeMap<String, String>();
    }// constructor

    /** Accessor method for Voucher */
    public XMLVoucher getVoucher() {
        return this.m_Voucher;
    }// getVoucher

    /** Accessor method for Payer's VS number */
    public String getPayer() {
        return this.m_PayerVS;
    }// getPayer

    /** Accessor method for baggage fields */
    public TreeMap<String, String> getBaggageList() {
        return this.m_BaggageFields;
    }// getBaggageList

    /** Accessor method for TTL */
    public long getTTL() {
        return this.m_TTL;
    }// getTTL

    /** Accessor method for pending payment signature */
    public String getSignature() {
        return this.m_Signature;
    }// getSignature

    /** Accessor method for init */
    public boolean isInit() {
        return this.m_Initialized;
    }// isInit

    /** Obtain a DHT ID; may be null if not set */
    public Integer getDHTid() {
        return this.m_DHTid;
    }// getDHTid

    /**
     * Obtain a PendingPayment representation from XML string. Decrypt any
     * encrypted elements (e.g., internal comments) using the supplied private
     * key (usually this VS account's, though we can obviously only decrypt if
     * it was encrypted to us). This also fetches the payer's public key for
     * signature verification.
     * 
     * @param xmlRep
     *            Payment XML
     * @param key
     *            Private key for decryption
     * @param pksListener
     *            listener to request public key for verification
     * @return The built XMLPendingPayment
     * @throws DocumentException
     *             on parsing or data error
     */
    public static XMLPendingPayment getPaymentRep(String xmlRep,
            PrivateKey key, PKSListener pksListener) throws DocumentException {
        // make sure there's real data coming in
        Element pmtElt = EncodingUtils.buildElement(xmlRep);
        if (pmtElt == null) {
            throw new DocumentException("pending payment parse error");
        }
        return getPaymentRep(pmtElt, key, pksListener);
    }// getPaymentRep

    /**
     * Obtain a PendingPayment representation from an XML element. Decrypt any
     * encrypted elements (e.g., internal comments) using the supplied private
     * key (usually this VS account's, though we can obviously only decrypt if
     * it was encrypted to us). This also fetches the payer's public key for
     * signature verification.
     * 
     * @param pmtElt
     *            PendingPayment element
     * @param key
     *            Private key for decryption
     * @param pksListener
     *            listener to request public key for verification
     * @return The built XMLPendingPayment
     * @throws DocumentException
     *             on parsing or data error
     */
    public static XMLPendingPayment getPaymentRep(Element pmtElt,
            PrivateKey key, PKSListener pksListener) throws DocumentException {
        // make sure there's real data coming in
        if (pmtElt == null || key == null || pksListener == null) {
            throw new DocumentException("Null input");
        }

        // get the voucher and payer, ttl and encrypted fields
        XMLPendingPayment ppmt = new XMLPendingPayment();
        Element vouchElt = pmtElt.element("voucher");
        if (vouchElt == null) {
            throw new DocumentException("Missing <voucher/> element in "
                    + pmtElt.asXML());
        }
        ppmt.m_Voucher = XMLVoucher.getVoucherRep(vouchElt);

        Element payerElt = pmtElt.element("payer_vs");
        if (payerElt == null) {
            throw new DocumentException("Missing <payer_vs/> element in "
                    + pmtElt.asXML());
        }
        ppmt.m_PayerVS = payerElt.getTextTrim();

        Element ttlElt = pmtElt.element("ttl");
        if (ttlElt == null) {
            throw new DocumentException("Missing <ttl/> element in "
                    + pmtElt.asXML());
        }
        Long ttl = null;
        try {
            ttl = new Long(Long.parseLong(ttlElt.getText()));
            if (ttl < 0) {
                Log.error("Bad TTL value in XMLPendingPayment: \""
                        + pmtElt.asXML() + "\"");
                throw new DocumentException("Illegal or missing TTL");
            }
            ppmt.m_TTL = ttl;
        } catch (NumberFormatException nfe) {
            throw new DocumentException("Bad TTL specified", nfe);
        }

        Element bagElt = pmtElt.element("baggage_fields");
        if (bagElt == null) {
            throw new DocumentException(
                    "Missing <baggage_fields/> element in " + pmtElt.asXML());
        }

        Element sigElt = pmtElt.element("signature");
        if (sigElt == null) {
            throw new DocumentException("Missing <signature/> element in "
                    + pmtElt.asXML());
        }
        ppmt.m_Signature = sigElt.getTextTrim();
        if (ppmt.m_Signature.isEmpty()) {
            throw new DocumentException("Empty <signature/> element in "
                    + pmtElt.asXML());
        }

        // decrypt and parse the (optional) baggage fields
        ppmt.m_EncrBaggage = bagElt.getTextTrim();
        if (!ppmt.m_EncrBaggage.isEmpty()) {
            String decBaggage = EncodingUtils.getStrFromBase64PubkeyEnc(
                    ppmt.m_EncrBaggage, key);
            if (decBaggage == null || decBaggage.isEmpty()) {
                Log.error("Error decrypting pmt baggage fields, ignoring baggage");
                ppmt.m_Initialized = true;
                return ppmt;
            }
            Element bagFields = EncodingUtils.buildElement("<baggage_fields>"
                    + decBaggage + "</baggage_fields>");
            if (bagFields == null) {
                Log.error("Unparsable payment baggage fields, ignoring");
                ppmt.m_Initialized = true;
                return ppmt;
            }

            // collect each of the decrypted elements and look for baggage sig
            Vector<String[]> bagList = new Vector<String[]>();
            String payerSig = null;
            for (Iterator bagIt = bagFields.elementIterator(); bagIt.hasNext();) {
                Element bagFld = (Element) bagIt.next();
                String fldNm = bagFld.getName();
                if (fldNm.equalsIgnoreCase("signature")) {
                    payerSig = bagFld.getTextTrim();
                } else {
                    // smash the broken < and > symbols if necessary
                    // (workaround for clever serializer damage)
                    String bagVal = bagFld.getText();
                    bagVal = bagVal.replaceAll(";lt;", "<");
                    bagVal = bagVal.replaceAll(";gt;", ">");
                    bagList.add(new String[] { bagFld.getName(), bagVal });
                }
            }
            if (payerSig == null || payerSig.isEmpty()) {
                Log.error("Missing payer signature on baggage");
                ppmt.m_Initialized = true;
                return ppmt;
            }

            // obtain the payer's public key to verify the signature
            PublicKey payerKey = pksListener.obtainVSpubkey(ppmt.getPayer());
            if (payerKey == null) {
                Log.error("Unable to fetch public key for payer "
                        + ppmt.getPayer());
                ppmt.m_Initialized = true;
                return ppmt;
            }

            // JCA jiggery-pokery, feed it the bytes, let it start up
            int sigIdx = decBaggage.indexOf("<signature");
            if (sigIdx < 0) {
                Log.error("Missing payer signature on baggage");
                ppmt.m_Initialized = true;
                return ppmt;
            }
            String signedBags = decBaggage.substring(0, sigIdx);
            Signature pSig = null;
            boolean ok = false;
            try {
                pSig = Signature.getInstance("SHA1withRSA");
                pSig.initVerify(payerKey);
                pSig.update(signedBags.getBytes());
                ok = pSig.verify(StringUtils.decodeBase64(payerSig));
            } catch (NoSuchAlgorithmException nsae) {
                Log.error("No such sig verify algorithm", nsae);
            } catch (InvalidKeyException ike) {
                Log.error("Invalid pubkey for signature validation", ike);
            } catch (SignatureException se) {
                Log.error("Unable to validate baggage signature", se);
            }
            if (!ok) {
                Log.error("Could not verify payer signature on baggage");
                ppmt.m_Initialized = true;
                return ppmt;
            }

            // signature checks out, record the baggage fields
            for (String[] bagEntry : bagList) {
                ppmt.addBaggageField(bagEntry[0], bagEntry[1]);
            }
        }

        ppmt.m_Initialized = true;
        return ppmt;
    }// getPaymentRep

    /**
     * Build and return the XML representation fragment of the signed payment
     * details
     */
    private String buildSignedDetails() {
        if (!m_Initialized) {
            Log.error("Cannot build signature details on uninitialized details");
            return "";
        }

        StringBuilder sigData = new StringBuilder(512);
        sigData.append(this.m_Voucher.toXML());
        sigData.append("<payer_vs>" + this.m_PayerVS + "</payer_vs>");
        sigData.append("<baggage_fields>" + this.m_EncrBaggage);
        sigData.append("</baggage_fields>");
        sigData.append("<ttl>" + this.m_TTL + "</ttl>");
        return sigData.toString();
    }// buildSignedDetails

    /**
     * Validate the signature on this pending payment given the VP public key
     * 
     * @param vpPub
     *            VP's public key
     * @return true iff signature is okay
     */
    public boolean validateSig(PublicKey vpPub) {
        // build the buffer of signed details
        String sigData = buildSignedDetails();

        // JCA jiggery-pokery, feed it the bytes, let it start up
        Signature dSig = null;
        boolean ok = false;
        try {
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initVerify(vpPub);
            dSig.update(sigData.getBytes());
            ok = dSig.verify(StringUtils.decodeBase64(this.m_Signature));
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such sig verify algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid pubkey for signature validation", ike);
        } catch (SignatureException se) {
            Log.error("Unable to validate details signature", se);
        }
        if (!ok) {
            Log.error("Could not verify signature on payment");
            return false;
        }
        return true;
    }// validateSig

    /**
     * Obtain the XML representation of this pending payment. Assumes that the
     * object has been correctly loaded/built and that the signature is intact
     */
    public String toXML() {
        if (!m_Initialized) {
            Log.error("Payment is not properly initialized!");
            return "";
        }

        StringBuilder xml = new StringBuilder(1024);
        xml.append("<payment>");
        xml.append(buildSignedDetails());
        xml.append("<signature>" + this.m_Signature + "</signature>");
        xml.append("</payment>");
        return xml.toString();
    }// toXML

    /** Set the voucher of this pending payment. */
    public boolean setVoucher(XMLVoucher voucher, PublicKey vpKey) {
        if (voucher == null || vpKey == null) {
            return false;
        }

        // be paranoid; make sure the voucher's signature checks out
        if (!voucher.validateSig(vpKey)) {
            Log.error("Bad voucher signature; cannot use in pending payment");
            return false;
        }

        // looks okay, proceed
        this.m_Voucher = voucher;
        return true;
    }// setVoucher

    /** Set the payer of this pending payment. */
    public void setPayer(String vsnum) {
        if (vsnum == null || vsnum.isEmpty()) {
            return;
        }

        this.m_PayerVS = new String(vsnum);
    }// setPayer

    /** Set the time to live of this pending payment. */
    public void setTTL(long ttl) {
        this.m_TTL = ttl;
    }// setTTL

    /** Add a baggage field to this pending payment */
    public void addBaggageField(String name, String val) {
        if (name == null || val == null || name.isEmpty() || val.isEmpty()) {
            return;
        }
        this.m_BaggageFields.put(name.trim(), val.trim());
    }// addBaggageField

    /** Called to indicate if pending payment properly initialized */
    public void setInit() {
        this.m_Initialized = true;
    }// setInit

    /** Set a DHT ID */
    public void setDHTid(Integer id) {
        if (id != null) {
            this.m_DHTid = id;
        }
    }// setDHTid

    /** Override clone() method */
    @Override
    public Object clone() {
        XMLPendingPayment nPayment;
        try {
            nPayment = (XMLPendingPayment) super.clone();
            nPayment.m_Voucher = (XMLVoucher) (this.m_Voucher.clone());
            nPayment.m_PayerVS = new String(this.m_PayerVS);
            nPayment.m_Signature = new String(this.m_Signature);
            nPayment.m_BaggageFields = (TreeMap<String, String>) (this.m_BaggageFields
                    .clone());
            return nPayment;
        } catch (CloneNotSupportedException cnse) {
            throw new InternalError(cnse.toString());
        }
    }// clone

    /**
     * We define equality of a pending payment as having the same quantity vouch
     * having the same payer and same TTL
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XMLPendingPayment)) {
            return false;
        }
        XMLPendingPayment pmt = (XMLPendingPayment) obj;
        if (this.m_Voucher.getQuantity() != pmt.getVoucher().getQuantity()) {
            return false;
        }
        if (!this.m_PayerVS.equals(pmt.getPayer())) {
            return false;
        }
        if (this.m_TTL != pmt.getTTL()) {
            return false;
        }
        return true;
    }// equals

    /**
     * Hash over the same fields that equals() compares: quantity, payer and TTL
     */
    @Override
    public int hashCode() {
        int hc = 0;

        // quantity
        Double quan = new Double(this.m_Voucher.getQuantity());
        hc += quan.hashCode();
        // payer
        hc += this.m_PayerVS.hashCode();
        // TTL
        Long ttl = new Long(this.m_TTL);
        hc += ttl.hashCode();

        return hc;
    }// hashCode

    /** Override finalize() method */
    @Override
    protected void finalize() throws Throwable {
        try {
            // assist in GC (the map handed out by getBaggageList is left to its holder)
            if (this.m_BaggageFields != null) {
                if (!m_BaggageFields.isEmpty()) {
                    m_BaggageFields = null;
                }
            }
            this.m_Voucher = null;
        } finally {
            super.finalize();
        }
    }// finalize

}// XMLPendingPayment
