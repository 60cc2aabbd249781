/*
 * SDSMessage is an IQ stanza for talking to the SDS: an opcode plus whichever payload fields that
 * opcode uses. Callers build a message through the set and add methods, and getChildElementXML
 * writes it out as a vsc_sds element whose children are chosen by the opcode, or by the ERROR
 * type, which overrides the opcode. On the receiving side, SDSListener.processPacket routes on
 * getType and getOpcode, then reads the list getters and hands the results to the UI panes. The
 * two capability fields are held as char arrays, and finalize blanks them.
 */
package org.renritro.spark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class SDSMessage extends IQ {
    /**
     * Selects which child elements getChildElementXML writes; the default empty string matches no
     * branch, so such a message serializes as only the opcode element inside vsc_sds.
     */
    private String                   m_opcode;
    /**
     * The error code and message are written only when the IQ type is ERROR, whatever the opcode.
     */
    private int                      m_errcode;
    private String                   m_errmsg;
    private String                   m_folder_index;
    /**
     * Capabilities stay null until set; the getters clone them, so a caller who wipes its copy
     * leaves this array intact and the reverse.
     */
    private char[]                   m_readcap;
    private char[]                   m_readwritecap;
    /**
     * Keyed by filename; adding an existing filename replaces its earlier blob rather than adding
     * a second entry.
     */
    private Hashtable<String,String> m_voucher_list;
    /**
     * Kept in insertion order with duplicates allowed, unlike the filename-keyed tables.
     */
    private ArrayList<String>        m_token_list;
    private Hashtable<String,String> m_payment_list;
    private Hashtable<String,String> m_receipt_list;
    private String                   m_payment_blob;
    private ArrayList<String>        m_payment_tokens;
    private String                   m_filename;
    private String                   m_receipt_blob;
    private ArrayList<String>        m_receipt_del_list;


    /**
     * Every String field starts as an empty string and every collection starts empty, so those
     * getters never return null; only the two capability arrays begin unset.
     */
    public SDSMessage() {
        m_folder_index = "";
        m_errmsg = "";
        m_opcode = "";
        m_receipt_blob = "";
        m_filename = "";
        m_payment_blob = "";
        m_voucher_list = new Hashtable<String,String>();
        m_token_list = new ArrayList<String>();
        m_payment_tokens = new ArrayList<String>();
        m_receipt_del_list = new ArrayList<String>();
        m_payment_list = new Hashtable<String,String>();
        m_receipt_list = new Hashtable<String,String>();
    }


    // Get methods

    public String getOpcode() {
        return(m_opcode);
    }

    public int getErrcode() {
        return(m_errcode);
    }

    public String getErrmsg() {
        return(m_errmsg);
    }

    public String getFolder_index() {
        return(m_folder_index);
    }

    /**
     * Returns a copy, so changes to the result never reach the stored capability.
     */
    public char[] getReadcap() {
        return(m_readcap.clone());
    }

    public char[] getReadwritecap() {
        return(m_readwritecap.clone());
    }

    public Hashtable<String,String> getVoucher_list() {
        return(m_voucher_list);
    }

    public ArrayList<String> getToken_list() {
        return(m_token_list);
    }

    public Hashtable<String,String> getPayment_list() {
        return(m_payment_list);
    }

    public Hashtable<String,String> getReceipt_list() {
        return(m_receipt_list);
    }

    public String getPayment_blob() {
        return(m_payment_blob);
    }

    public String getReceipt_blob() {
        return(m_receipt_blob);
    }

    public ArrayList<String> getPaymentTokens() {
        return(m_payment_tokens);
    }

    public String getFilename() {
        return(m_filename);
    }

    public ArrayList<String> getReceipt_del_list() {
        return(m_receipt_del_list);
    }


    // Set methods

    public void setOpcode(String opcode) {
        // Null or empty input is ignored and the old value kept, e.g. setOpcode("") after
        // setOpcode("REQ_list_tokens") leaves "REQ_list_tokens".
        if ((opcode != null) && (!opcode.isEmpty()))
            m_opcode = new String(opcode);
    }

    public void setErrcode(int ecode) {
        m_errcode = ecode;
    }

    public void setErrmsg(String emsg) {
        // Unlike the other setters this accepts an empty string, so the message can be cleared to
        // "".
        if (emsg != null)
            m_errmsg= new String(emsg);
    }

    public void setFolder_index(String findex) {
        if ((findex != null) && (!findex.isEmpty()))
            m_folder_index = new String(findex);
    }

    public void setReadcap(String rcap) {
        if ((rcap != null) && (!rcap.isEmpty()))
            m_readcap = rcap.toCharArray();
    }

    public void setReadwritecap(String rwcap) {
        if ((rwcap != null) && (!rwcap.isEmpty()))
            m_readwritecap = rwcap.toCharArray();
    }

    /**
     * Both the filename and the blob must be non-empty, or nothing is stored.
     */
    public void addVoucherToList(String vfile, String vblob) {
        if ((vblob != null) && (!vblob.isEmpty())
          && (vfile != null) && (!vfile.isEmpty()))
            m_voucher_list.put(vfile, vblob);
    }

    public void addTokenToList(String token) {
        if ((token != null) && (!token.isEmpty()))
            m_token_list.add(token);
    }

    /**
     * Same rule as the voucher table: both parts must be non-empty, and a repeated filename
     * overwrites.
     */
    public void addPaymentToList(String fname, String pblob) {
        if ((fname == null)  || fname.isEmpty()
          || (pblob == null) || pblob.isEmpty())
            return;

        m_payment_list.put(fname, pblob);
    }

    public void addReceiptToList(String fname, String rblob) {
        if ((fname == null)  || fname.isEmpty()
          || (rblob == null) || rblob.isEmpty())
            return;

        m_receipt_list.put(fname, rblob);
    }

    public void setPayment_blob(String payment) {
        if ((payment != null) && (!payment.isEmpty()))
            m_payment_blob = new String(payment);
    }

    public void setReceipt_blob(String receipt) {
        if ((receipt != null) && (!receipt.isEmpty()))
            m_receipt_blob = new String(receipt);
    }

    /**
     * Payment tokens are serialized for both REQ_store_pending_pmt and REQ_store_receipt.
     */
    public void addPaymentToken(String xmlTok) {
        if ((xmlTok != null) && (!xmlTok.isEmpty()))
            m_payment_tokens.add(xmlTok);
    }

    public void setFilename(String fname) {
        if ((fname != null) && (!fname.isEmpty()))
            m_filename = new String(fname);
    }

    /**
     * Names collected here go out in both REQ_delete_receipts and the REP_receipts_deleted reply.
     */
    public void addReceiptToDelList(String fname) {
        if ((fname != null) && (!fname.isEmpty()))
            m_receipt_del_list.add(fname);
    }


    /**
     * The opcode element is always written first; the ERROR check comes before any opcode test, so
     * an error reply carries only errcode and errmsg, while SDSListener still uses its opcode to
     * find the pane that made the request.
     */
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder(10240);

        xml.append("<vsc_sds xmlns=\"jabber:iq:voucher-safe#vsc-sds\">");
        xml.append("<opcode>" + m_opcode + "</opcode>");

        if (getType() == IQ.Type.ERROR) {
            xml.append("<errcode>" + m_errcode + "</errcode>");
            xml.append("<errmsg>" + StringUtils.escapeForXML(m_errmsg) + "</errmsg>");
        }
        else if (m_opcode.equalsIgnoreCase("REQ_list_vouchers")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_voucher_list")) {
            xml.append("<voucher_list>");
            String vouchFile;
            String vouchBlob;
            // Hashtable iteration order is not defined, so vouchers may appear in any order in the
            // output.
            for (Iterator it = m_voucher_list.keySet().iterator();
              it.hasNext(); ) {
                vouchFile = (String) it.next();
                vouchBlob = m_voucher_list.get(vouchFile);
                // Only the filename attribute is escaped; the blob is appended as is.
                xml.append("<voucher_blob filename=\"" + StringUtils.escapeForXML(vouchFile) + "\">");
                xml.append(vouchBlob + "</voucher_blob>");
            }
            xml.append("</voucher_list>");
        }

        else if (m_opcode.equalsIgnoreCase("REQ_list_tokens")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_token_list")) {
            xml.append("<token_list>");
            // Each token is appended verbatim, so it must already be a well-formed XML fragment;
            // SDSListener parses every entry back with XMLToken.getTokenRep.
            for (String token : m_token_list)
                xml.append(token);

            xml.append("</token_list>");
        }

        else if (m_opcode.equalsIgnoreCase("REQ_list_pending_pmts")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_payment_list")) {
            xml.append("<payment_list>");
            String file;
            // Enumerates keys directly; like the voucher loop, the output order follows the
            // Hashtable, not insertion order.
            for (Enumeration<String> fnames=m_payment_list.keys();
              fnames.hasMoreElements(); ) {
                file = fnames.nextElement();
                xml.append("<payment_blob filename=\"" + StringUtils.escapeForXML(file) + "\">");
                xml.append(m_payment_list.get(file) + "</payment_blob>");
            }
            xml.append("</payment_list>");
        }

        else if (m_opcode.equalsIgnoreCase("REQ_list_receipts")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_receipt_list")) {
            xml.append("<receipt_list>");
            String file;
            for (Enumeration<String> fnames=m_receipt_list.keys();
              fnames.hasMoreElements(); ) {
                file = fnames.nextElement();
                xml.append("<receipt_blob filename=\"" + StringUtils.escapeForXML(file) + "\">");
                xml.append(m_receipt_list.get(file) + "</receipt_blob>");
            }
            xml.append("</receipt_list>");
        }

        else if (m_opcode.equalsIgnoreCase("REQ_store_pending_pmt")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readwritecap>" + new String(m_readwritecap));
            xml.append("</readwritecap>");
            xml.append("<payment_blob>" + m_payment_blob + "</payment_blob>");
            xml.append("<payment>");

            for (String pmt : m_payment_tokens)
                xml.append(pmt);

            xml.append("</payment>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_payment_stored")) {
            xml.append("<filename>" + StringUtils.escapeForXML(m_filename) + "</filename>");
        }
        else if (m_opcode.equalsIgnoreCase("REQ_delete_pending_pmt")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readwritecap>" + new String(m_readwritecap));
            xml.append("</readwritecap>");
            xml.append("<filename>" + StringUtils.escapeForXML(m_filename) + "</filename>");
        }

        else if (m_opcode.equalsIgnoreCase("REQ_store_receipt")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readwritecap>" + new String(m_readwritecap));
            xml.append("</readwritecap>");
            xml.append("<receipt_blob>" + m_receipt_blob + "</receipt_blob>");
            xml.append("<payment>");

            for (String pmt : m_payment_tokens)
                xml.append(pmt);

            xml.append("</payment>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_receipt_stored")) {
            xml.append("<filename>" + StringUtils.escapeForXML(m_filename) + "</filename>");
        }

        else if (m_opcode.equalsIgnoreCase("REQ_delete_receipts")) {
            xml.append("<folder_index>" + m_folder_index + "</folder_index>");
            xml.append("<readwritecap>" + new String(m_readwritecap));
            xml.append("</readwritecap>");
            xml.append("<receipt_del_list>");

            for (String rct : m_receipt_del_list)
                xml.append("<filename>" + StringUtils.escapeForXML(rct) + "</filename>");

            xml.append("</receipt_del_list>");
        }

        else if (m_opcode.equalsIgnoreCase("REP_receipts_deleted")) {
            xml.append("<receipt_del_list>");

            for (String rct : m_receipt_del_list)
                xml.append("<filename>" + StringUtils.escapeForXML(rct) + "</filename>");

            xml.append("</receipt_del_list>");
        }

        xml.append("</vsc_sds>");

        return(xml.toString());
    }


    /**
     * Overwrites both capability arrays with spaces when the object is collected; the finally
     * block makes the superclass finalizer run even if the fill throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (m_readcap != null)
                Arrays.fill(m_readcap, ' ');

            if (m_readwritecap != null)
                Arrays.fill(m_readwritecap, ' ');
        } 
        finally {
            super.finalize();
        }
    }
}
