/*
 * Holds the fields of one OFS exchange and turns them into the child element of an XMPP IQ packet
 * through Smack's getChildElementXML hook. Callers fill the message through setters, and most of
 * them ignore null or empty input, so each string field keeps at least the empty string assigned
 * in the constructor. The opcode is the shared state that steers the class: setVoucher_publisher
 * reads it to choose between adding to the publisher list and replacing the selected publisher,
 * and getChildElementXML reads it to pick which fields are written. setOpcode must therefore come
 * before those calls. An IQ of type ERROR writes only the error code and message, whatever the
 * opcode.
 */
package org.renritro.spark;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP IQ packet carrying the OFS messages of the
 * "jabber:iq:voucher-safe#vsc-ofs" namespace.
 */
public final class OFSMessage extends IQ
{
    /**
     * Compared case-insensitively everywhere, so "rep_publisher_list" selects the same branches as
     * "REP_publisher_list"; while it is still the initial empty string it matches no branch, and
     * the XML carries only an empty opcode element.
     */
    private String m_opcode;
    /**
     * Written only when the IQ type is ERROR; otherwise the value set here never reaches the XML.
     */
    private int m_errcode;
    private String m_errmsg;
    private String m_hashkey;
    /**
     * The length and the three indexes are written only for REP_long-phrase_challenge, while the
     * three characters below are written only for REQ_perform_login.
     */
    private int m_longphrase_len;
    private int m_longphrase_idx1;
    private int m_longphrase_idx2;
    private int m_longphrase_idx3;
    private byte m_longphrase_char1; // raw bytes, each decoded as one char when building the XML
    private byte m_longphrase_char2;
    private byte m_longphrase_char3;
    private String m_loginblob;
    /**
     * Final and never cleared in this class, so entries from setVoucherPublishers and
     * setVoucher_publisher accumulate for the life of the message, duplicates included.
     */
    private final List<String> m_VoucherPublishers;
    /**
     * The single publisher written into the REQ_ branches; it only receives a value while the
     * opcode is something other than REP_publisher_list.
     */
    private String m_SelectedVP;
    private String m_algorithm;
    private int m_min_length;
    private String m_public_key;
    private String m_vs_prefix;
    private String m_certificate;
    private String m_key_server_domain; // DNS domain for Key Servers
    private ArrayList<InetSocketAddress> m_key_servers; // IP, Port of Key Servers
    private String m_cap_blob;
    /**
     * Keeps 0 until a positive value is set, and REP_safe_data then writes 0.
     */
    private short m_pin_length;
    private String m_recovery_ques1;
    private String m_recovery_ques2;
    private String m_recovery_ques3;
    private String m_recovery_ques4;
    private String m_recovery_ques5;
    private String m_details_blob;
    private String m_status_msg;
    private String m_recovery_index;
    private String m_recovery_blob;
    private String m_network_conf_blob;
    private String m_closure_block;
    private String m_signature;
    private String m_old_VS_rwcap;
    private String m_new_VS_rwcap;
    private String m_PayDetails;
    /**
     * Stays null unless set, in which case the serializer writes an empty voucherRequest element
     * in its place.
     */
    private VoucherRequest m_VouchReq;
    private String m_Confirmation;
    private String m_Validation;
    private String m_PurgeDetails;
    private String m_Purged;
    private String m_Purchased;
    private String m_RedeemDetails;
    private String m_DeleteDetails;
    private String m_price_data;
    /**
     * Written as the text "true" or "false" in several REP_ replies; defaults to false.
     */
    private boolean m_SyncPending;

    /**
     * The numeric fields and the sync flag keep Java's defaults of 0 and false, and m_VouchReq
     * stays null; only the reference fields that escapeXml and equalsIgnoreCase would dereference
     * get values here.
     */
    public OFSMessage()
    {
        // Created here because the field is final; no setter can replace the list, only add to it.
        m_VoucherPublishers = new ArrayList<>();

        // Initialize the string fields to empty strings to avoid 'Null Pointer'
        // errors being thrown by other code in this class:
        m_loginblob = "";
        m_hashkey = "";
        m_errmsg = "";
        m_opcode = "";
        m_certificate = "";
        m_public_key = "";
        m_algorithm = "";
        m_SelectedVP = "";
        m_recovery_ques3 = "";
        m_recovery_ques2 = "";
        m_recovery_ques1 = "";
        m_cap_blob = "";
        m_details_blob = "";
        m_recovery_ques5 = "";
        m_recovery_ques4 = "";
        m_Purchased = "";
        m_signature = "";
        m_closure_block = "";
        m_network_conf_blob = "";
        m_vs_prefix = "";
        m_PayDetails = "";
        m_new_VS_rwcap = "";
        m_old_VS_rwcap = "";
        m_Purged = "";
        m_PurgeDetails = "";
        m_Validation = "";
        m_Confirmation = "";
        m_price_data = "";
        m_DeleteDetails = "";
        m_recovery_blob = "";
        m_recovery_index = "";
        m_key_server_domain = "";
        m_status_msg = "";
        m_RedeemDetails = "";
        // Starts empty, so REP_safe_data writes an empty key_server_addr element until
        // setKey_server_addr adds entries.
        m_key_servers = new ArrayList<>();
    }

    public String getOpcode()
    {
        return m_opcode;
    }

    public int getErrcode()
    {
        return m_errcode;
    }

    public String getErrmsg()
    {
        return m_errmsg;
    }

    public String getHashkey()
    {
        return m_hashkey;
    }

    public int getLong_phrase_len()
    {
        return m_longphrase_len;
    }

    public int getLong_phrase_index1()
    {
        return m_longphrase_idx1;
    }

    public int getLong_phrase_index2()
    {
        return m_longphrase_idx2;
    }

    public int getLong_phrase_index3()
    {
        return m_longphrase_idx3;
    }

    public byte getLong_phrase_char1()
    {
        return m_longphrase_char1;
    }

    public byte getLong_phrase_char2()
    {
        return m_longphrase_char2;
    }

    public byte getLong_phrase_char3()
    {
        return m_longphrase_char3;
    }

    public String getLoginblob()
    {
        return m_loginblob;
    }

    /**
     * Get the list of VoucherPublishers collected for this message.
     *
     * @return the List<String> of VoucherPublisher names
     */
    public List<String> getVoucherPublishers()
    {
        // Returns the internal list itself, not a copy, so anything a caller adds to it appears in
        // the REP_publisher_list output.
        return m_VoucherPublishers;
    }

    /**
     * Get the selected VoucherPublisher.
     *
     * @return the String name of the selected VoucherPublisher
     */
    public String getVoucherPublisher()
    {
        return m_SelectedVP;
    }

    public String getAlgorithm()
    {
        return m_algorithm;
    }

    public int getMin_length()
    {
        return m_min_length;
    }

    public String getPublic_key()
    {
        return m_public_key;
    }

    public String getVSprefix()
    {
        return m_vs_prefix;
    }

    public String getCertificate()
    {
        return m_certificate;
    }

    public String getKey_server_domain()
    {
        return m_key_server_domain;
    }

    public ArrayList<InetSocketAddress> getKey_server_addr()
    {
        // Returns the internal list, which setKey_server_addr and any caller holding this
        // reference both append to.
        return m_key_servers;
    }

    public String getCap_blob()
    {
        return m_cap_blob;
    }

    public short getPin_length()
    {
        return m_pin_length;
    }

    public String getRecovery_ques_1()
    {
        return m_recovery_ques1;
    }

    public String getRecovery_ques_2()
    {
        return m_recovery_ques2;
    }

    public String getRecovery_ques_3()
    {
        return m_recovery_ques3;
    }

    public String getRecovery_ques_4()
    {
        return m_recovery_ques4;
    }

    public String getRecovery_ques_5()
    {
        return m_recovery_ques5;
    }

    public String getDetails_blob()
    {
        return m_details_blob;
    }

    public String getStatus_msg()
    {
        return m_status_msg;
    }

    public String getRecovery_index()
    {
        return m_recovery_index;
    }

    public String getRecovery_blob()
    {
        return m_recovery_blob;
    }

    public String getNetwork_conf_blob()
    {
        return m_network_conf_blob;
    }

    public String getClosure_block()
    {
        return m_closure_block;
    }

    public String getSignature()
    {
        return m_signature;
    }

    public String getOldVS_rwcap()
    {
        return m_old_VS_rwcap;
    }

    public String getNewVS_rwcap()
    {
        return m_new_VS_rwcap;
    }

    public String getPayDetails()
    {
        return m_PayDetails;
    }

    public VoucherRequest getVouchReq()
    {
        return m_VouchReq;
    }

    public String getConfirmation()
    {
        return m_Confirmation;
    }

    public String getValidation()
    {
        return m_Validation;
    }

    public String getPurgeDetails()
    {
        return m_PurgeDetails;
    }

    public String getPurged()
    {
        return m_Purged;
    }

    public String getPurchased()
    {
        return m_Purchased;
    }

    public String getRedeemDetails()
    {
        return m_RedeemDetails;
    }

    public String getDeleteDetails()
    {
        return m_DeleteDetails;
    }

    public String getPriceData()
    {
        return m_price_data;
    }

    public boolean syncPending()
    {
        return m_SyncPending;
    }

    public void setOpcode(String opcode)
    {
        // Null or empty input leaves the opcode unchanged, so once set it cannot be reset to the
        // empty string through this method.
        if (opcode == null || opcode.isEmpty()) {
            return;
        }
        m_opcode = new String(opcode);
    }

    public void setErrcode(int ecode)
    {
        m_errcode = ecode;
    }

    public void setErrmsg(String emsg)
    {
        // Unlike most setters here, only null is ignored, so an empty string does overwrite an
        // earlier message.
        if (emsg != null) {
            m_errmsg = new String(emsg);
        }
    }

    public void setHashkey(String hash)
    {
        if (hash != null) {
            m_hashkey = new String(hash);
        }
    }

    public void setLong_phrase_len(int len)
    {
        m_longphrase_len = len;
    }

    public void setLong_phrase_index1(int idx)
    {
        m_longphrase_idx1 = idx;
    }

    public void setLong_phrase_index2(int idx)
    {
        m_longphrase_idx2 = idx;
    }

    public void setLong_phrase_index3(int idx)
    {
        m_longphrase_idx3 = idx;
    }

    public void setLong_phrase_char1(byte ch)
    {
        m_longphrase_char1 = ch;
    }

    public void setLong_phrase_char2(byte ch)
    {
        m_longphrase_char2 = ch;
    }

    public void setLong_phrase_char3(byte ch)
    {
        m_longphrase_char3 = ch;
    }

    public void setLoginblob(String blob)
    {
        if (blob != null) {
            m_loginblob = new String(blob);
        }
    }

    public void setVoucherPublishers(Collection pubs)
    {
        // Appends rather than replaces. The raw Collection lets non-String elements in; such an
        // element fails with a ClassCastException later, when getChildElementXML iterates the list
        // as Strings.
        m_VoucherPublishers.addAll(pubs);
    }

    public void setVoucher_publisher(String vpid)
    {
        if (vpid == null || vpid.isEmpty()) {
            return;
        }
        // Depends on the opcode already being set: with REP_publisher_list each call appends one
        // name, duplicates included; with any other opcode, including the initial empty one, the
        // call replaces the selected publisher.
        if (m_opcode.equalsIgnoreCase("REP_publisher_list")) {
            m_VoucherPublishers.add(vpid);
        } else {
            m_SelectedVP = new String(vpid);
        }
    }

    public void setAlgorithm(String algo)
    {
        if (algo == null || algo.isEmpty()) {
            return;
        }
        m_algorithm = new String(algo);
    }

    public void setMin_length(int len)
    {
        // Zero and negative lengths are ignored, so the field keeps its previous value, which is 0
        // if it was never set.
        if (len > 0) {
            m_min_length = len;
        }
    }

    public void setPublic_key(String pubkey)
    {
        if (pubkey == null || pubkey.isEmpty()) {
            return;
        }
        m_public_key = new String(pubkey);
    }

    public void setVSprefix(String prefix)
    {
        if (prefix == null || prefix.isEmpty()) {
            return;
        }
        m_vs_prefix = new String(prefix);
    }

    public void setCertificate(String cert)
    {
        if (cert == null || cert.isEmpty()) {
            return;
        }
        m_certificate = new String(cert);
    }

    /**
     * Private and reached only from setKey_server_addr, which passes the part before ":::".
     */
    private void setKey_server_domain(String domain)
    {
        if (domain == null || domain.isEmpty()) {
            return;
        }
        m_key_server_domain = new String(domain);
    }

    /**
     * Parses "domain:::host:port::host:port..." into the key server domain
     * and the list of key server addresses.
     */
    public void setKey_server_addr(String addr)
    {
        if (addr == null || addr.isEmpty()) {
            return;
        }
        // For "dom:::hostA:443::hostB:444" this yields "dom" and "hostA:443::hostB:444".
        String[] config = addr.split(":::");
        // Exactly two parts are required, otherwise the whole string is ignored. "dom:::" gives
        // one part, because String.split drops trailing empty strings, and a second ":::" gives
        // three. A leading ":::" leaves an empty domain, which the domain setter skips, but the
        // addresses are still read.
        if (config.length == 2) {
            setKey_server_domain(config[0]);
            String[] paths = config[1].split("::");
            for (int iii = 0; iii < paths.length; iii++) {
                // Each entry must split into exactly host and port; an entry without a port, or
                // one containing extra colons such as an IPv6 literal, is skipped silently.
                String[] address = paths[iii].split(":");
                if (address.length == 2) {
                    // A non-numeric port throws NumberFormatException out of this method, and a
                    // port outside 0 to 65535 makes InetSocketAddress throw
                    // IllegalArgumentException. Entries added before the failing one stay in the
                    // list. This InetSocketAddress constructor also attempts to resolve the host
                    // name.
                    InetSocketAddress keyServ = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
                    // Appends to any servers already held, so calling this method twice keeps both
                    // sets, duplicates included.
                    m_key_servers.add(keyServ);
                }
            }
        }
    }

    public void setCap_blob(String caps)
    {
        if (caps == null || caps.isEmpty()) {
            return;
        }
        m_cap_blob = new String(caps);
    }

    public void setPin_length(short len)
    {
        // Only positive values are kept, the same rule as setMin_length.
        if (len > 0) {
            m_pin_length = len;
        }
    }

    public void setRecovery_ques_1(String text)
    {
        if (text == null || text.isEmpty()) {
            return;
        }
        m_recovery_ques1 = new String(text);
    }

    public void setRecovery_ques_2(String text)
    {
        if (text == null || text.isEmpty()) {
            return;
        }
        m_recovery_ques2 = new String(text);
    }

    public void setRecovery_ques_3(String text)
    {
        if (text == null || text.isEmpty()) {
            return;
        }
        m_recovery_ques3 = new String(text);
    }

    public void setRecovery_ques_4(String text)
    {
        if (text == null || text.isEmpty()) {
            return;
        }
        m_recovery_ques4 = new String(text);
    }

    public void setRecovery_ques_5(String text)
    {
        if (text == null || text.isEmpty()) {
            return;
        }
        m_recovery_ques5 = new String(text);
    }

    public void setDetails_blob(String blob)
    {
        if (blob == null || blob.isEmpty()) {
            return;
        }
        m_details_blob = new String(blob);
    }

    public void setStatus_msg(String msg)
    {
        if (msg != null) {
            // Accepts the empty string, like setErrmsg, so an empty status can overwrite an
            // earlier one.
            m_status_msg = new String(msg);
        }
    }

    public void setRecovery_index(String hash)
    {
        if (hash == null || hash.isEmpty()) {
            return;
        }
        m_recovery_index = new String(hash);
    }

    public void setRecovery_blob(String blob)
    {
        if (blob == null || blob.isEmpty()) {
            return;
        }
        m_recovery_blob = new String(blob);
    }

    public void setNetwork_conf_blob(String blob)
    {
        if (blob == null || blob.isEmpty()) {
            return;
        }
        m_network_conf_blob = new String(blob);
    }

    public void setClosure_block(String block)
    {
        if (block == null || block.isEmpty()) {
            return;
        }
        m_closure_block = new String(block);
    }

    public void setSignature(String sig)
    {
        if (sig == null || sig.isEmpty()) {
            return;
        }
        m_signature = new String(sig);
    }

    public void setOldVS_rwcap(String cap)
    {
        if (cap == null || cap.isEmpty()) {
            return;
        }
        m_old_VS_rwcap = new String(cap);
    }

    public void setNewVS_rwcap(String cap)
    {
        if (cap == null || cap.isEmpty()) {
            return;
        }
        m_new_VS_rwcap = new String(cap);
    }

    public void setPayDetails(String payDet)
    {
        if (payDet == null || payDet.isEmpty()) {
            return;
        }
        m_PayDetails = new String(payDet);
    }

    public void setVouchReq(VoucherRequest vr)
    {
        // Stores the reference without a null check, so passing null returns the serializer to the
        // empty voucherRequest element.
        m_VouchReq = vr;
    }

    public void setConfirmation(String conf)
    {
        if (conf == null || conf.isEmpty()) {
            return;
        }
        m_Confirmation = new String(conf);
    }

    public void setValidation(String val)
    {
        if (val == null || val.isEmpty()) {
            return;
        }
        m_Validation = new String(val);
    }

    public void setPurgeDetails(String inst)
    {
        if (inst == null || inst.isEmpty()) {
            return;
        }
        m_PurgeDetails = new String(inst);
    }

    public void setPurged(String pur)
    {
        if (pur == null || pur.isEmpty()) {
            return;
        }
        m_Purged = new String(pur);
    }

    public void setRedeemDetails(String red)
    {
        if (red == null || red.isEmpty()) {
            return;
        }
        m_RedeemDetails = new String(red);
    }

    public void setDeleteDetails(String del)
    {
        if (del == null || del.isEmpty()) {
            return;
        }
        m_DeleteDetails = new String(del);
    }

    public void setPurchased(String purch)
    {
        if (purch == null || purch.isEmpty()) {
            return;
        }
        m_Purchased = new String(purch);
    }

    public void setPriceData(String prices)
    {
        if (prices == null || prices.isEmpty()) {
            return;
        }
        m_price_data = new String(prices);
    }

    public void setSyncPending(boolean sync)
    {
        m_SyncPending = sync;
    }

    /**
     * Replaces the characters that have a meaning in XML markup by their
     * entity references, so that the text is carried as character data.
     */
    private static String escapeXml(String text)
    {
        // The text must be non-null; the constructor's empty-string defaults and the
        // null-rejecting setters keep that true for the string fields passed in here. The extra 16
        // characters of capacity leave room for a few entity expansions before the builder has to
        // grow.
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Replaces only these five characters, so "a<b&c" becomes "a&lt;b&amp;c" and every
            // other character passes through unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Generates the XML representation of the IQ packet's child element,
     * in the "jabber:iq:voucher-safe#vsc-ofs" namespace, with the elements
     * chosen by the opcode.
     *
     * @return The concatenated string with the entire XML representation
     */
    @Override
    public String getChildElementXML()
    {
        // The capacity is only a starting size; the builder grows if the element is longer.
        StringBuilder xml = new StringBuilder(10240);

        xml.append("<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\">");
        xml.append("<opcode>" + escapeXml(m_opcode) + "</opcode>");
        // The error check comes first, so an ERROR IQ never writes opcode-specific fields, even
        // for an opcode that would otherwise match below.
        if (getType() == IQ.Type.ERROR) {
            xml.append("<errcode>" + m_errcode + "</errcode>");
            xml.append("<errmsg>" + escapeXml(m_errmsg) + "</errmsg>");
        } else if (m_opcode.equalsIgnoreCase("REP_publisher_list")) {
            // With no publishers a self-closing element is written, so the list element is present
            // even when it is empty.
            if (m_VoucherPublishers.isEmpty()) {
                xml.append("<voucher-publisher-list/>");
            } else {
                xml.append("<voucher-publisher-list>");
                // Each name becomes its own escaped voucher_publisher element, in insertion order.
                for (String vpid : m_VoucherPublishers) {
                    xml.append("<voucher_publisher>");
                    xml.append(escapeXml(vpid) + "</voucher_publisher>");
                }
                xml.append("</voucher-publisher-list>");
            }
        } else if (m_opcode.equalsIgnoreCase("REP_price_data")) {
            xml.append("<priceData>" + escapeXml(m_price_data) + "</priceData>");
        } else if (m_opcode.equalsIgnoreCase("REQ_initiate_login")) {
            xml.append("<hashkey>" + escapeXml(m_hashkey) + "</hashkey>");
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
        } else if (m_opcode.equalsIgnoreCase("REP_long-phrase_challenge")) {
            // The numbers are concatenated as decimal text; unset values appear as 0.
            xml.append("<long_phrase_len>" + m_longphrase_len);
            xml.append("</long_phrase_len>");
            xml.append("<long_phrase_index1>" + m_longphrase_idx1 + "</long_phrase_index1>");
            xml.append("<long_phrase_index2>" + m_longphrase_idx2 + "</long_phrase_index2>");
            xml.append("<long_phrase_index3>" + m_longphrase_idx3 + "</long_phrase_index3>");
        } else if (m_opcode.equalsIgnoreCase("REQ_perform_login")) {
            xml.append("<hashkey>" + escapeXml(m_hashkey) + "</hashkey>");
            // The three raw bytes are gathered so that they can be decoded together in one step.
            byte[] ary = {m_longphrase_char1, m_longphrase_char2, m_longphrase_char3};
            // ISO-8859-1 maps every byte value to exactly one char, so the string always has three
            // characters and charAt(0) to charAt(2) cannot fail. For example, byte 0x41 becomes
            // 'A', and byte (byte) 0xE9, that is -23, becomes 'é' rather than a negative number.
            String lpChars = new String(ary, StandardCharsets.ISO_8859_1);  // one char a byte
            xml.append("<long_phrase_char1>" + escapeXml(String.valueOf(lpChars.charAt(0))) + "</long_phrase_char1>");
            xml.append("<long_phrase_char2>" + escapeXml(String.valueOf(lpChars.charAt(1))) + "</long_phrase_char2>");
            xml.append("<long_phrase_char3>" + escapeXml(String.valueOf(lpChars.charAt(2))) + "</long_phrase_char3>");
        } else if (m_opcode.equalsIgnoreCase("REP_login-blob")) {
            xml.append("<loginblob>" + escapeXml(m_loginblob) + "</loginblob>");
        } else if (m_opcode.equalsIgnoreCase("REQ_discover_net")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
        } else if (m_opcode.equalsIgnoreCase("REP_network_details")) {
            xml.append("<network_conf_blob>" + escapeXml(m_network_conf_blob));
            xml.append("</network_conf_blob>");
        } else if (m_opcode.equalsIgnoreCase("REQ_delete_spent_tokens")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<purgeDetails>" + escapeXml(m_PurgeDetails) + "</purgeDetails>");
        } else if (m_opcode.equalsIgnoreCase("REP_tokens_purged")) {
            xml.append("<purged>" + escapeXml(m_Purged) + "</purged>");
            // The boolean is concatenated as the literal text "true" or "false".
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_purchase_tokens")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            // The request's own toXML output is appended as-is, without escaping, so it must
            // already be well-formed markup.
            if (m_VouchReq != null) {
                xml.append(m_VouchReq.toXML());
            } else {
                xml.append("<voucherRequest/>");
            }
        } else if (m_opcode.equalsIgnoreCase("REP_tokens_purchased")) {
            xml.append("<purchased>" + escapeXml(m_Purchased) + "</purchased>");
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_send_payment")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<payDetails>" + escapeXml(m_PayDetails) + "</payDetails>");
            if (m_VouchReq != null) {
                xml.append(m_VouchReq.toXML());
            } else {
                xml.append("<voucherRequest/>");
            }
        } else if (m_opcode.equalsIgnoreCase("REP_payment_sent")) {
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_pickup_payment")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            if (m_VouchReq != null) {
                xml.append(m_VouchReq.toXML());
            } else {
                xml.append("<voucherRequest/>");
            }
        } else if (m_opcode.equalsIgnoreCase("REP_payment_confirmed")) {
            // The same confirmation field also serves REP_payment_reverted and
            // REP_voucher_redeemed; only the opcode tells the replies apart.
            xml.append("<confirmation>" + escapeXml(m_Confirmation) + "</confirmation>");
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_revalidate")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            if (m_VouchReq != null) {
                xml.append(m_VouchReq.toXML());
            } else {
                xml.append("<voucherRequest/>");
            }
        } else if (m_opcode.equalsIgnoreCase("REP_validation")) {
            xml.append("<validation>" + escapeXml(m_Validation) + "</validation>");
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_reclaim_payment")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<payDetails>" + escapeXml(m_PayDetails) + "</payDetails>");
            if (m_VouchReq != null) {
                xml.append(m_VouchReq.toXML());
            } else {
                xml.append("<voucherRequest/>");
            }
        } else if (m_opcode.equalsIgnoreCase("REP_payment_reverted")) {
            xml.append("<confirmation>" + escapeXml(m_Confirmation) + "</confirmation>");
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_select_publisher")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
        } else if (m_opcode.equalsIgnoreCase("REP_key_params")) {
            xml.append("<algorithm>" + escapeXml(m_algorithm) + "</algorithm>");
            xml.append("<min_length>" + m_min_length + "</min_length>");
        } else if (m_opcode.equalsIgnoreCase("REQ_init_key")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<vs_prefix>" + escapeXml(m_vs_prefix) + "</vs_prefix>");
            xml.append("<public_key>" + escapeXml(m_public_key) + "</public_key>");
        } else if (m_opcode.equalsIgnoreCase("REP_safe_data")) {
            xml.append("<certificate>" + escapeXml(m_certificate));
            xml.append("</certificate>");
            if (!m_key_servers.isEmpty()) {
                // Rebuilds the "domain:::host:port::host:port" form that setKey_server_addr
                // parses, so domain "dom" with servers hostA:443 and hostB:444 is written as
                // "dom:::hostA:443::hostB:444".
                xml.append("<key_server_addr>" + escapeXml(m_key_server_domain) + ":::");
                boolean firstIsa = true;
                for (InetSocketAddress isa : m_key_servers) {
                    // The "::" separator goes between entries only, never before the first one or
                    // after the last.
                    if (!firstIsa) {
                        xml.append("::");
                    } else {
                        firstIsa = false;
                    }
                    // getHostString gives the host name or literal as held, without a reverse
                    // lookup, so the written text matches what was parsed.
                    xml.append(escapeXml(isa.getHostString()) + ":" + isa.getPort());
                }
                xml.append("</key_server_addr>");
            } else {
                // When no servers are held, the domain is not written either, even if one was set.
                xml.append("<key_server_addr/>");
            }
            xml.append("<cap_blob>" + escapeXml(m_cap_blob) + "</cap_blob>");
            // Unlike the string fields, this number is written without escaping, since its decimal
            // text contains no markup characters.
            xml.append("<pin_length>" + m_pin_length + "</pin_length>");
            xml.append("<recovery_ques_1>" + escapeXml(m_recovery_ques1));
            xml.append("</recovery_ques_1>");
            xml.append("<recovery_ques_2>" + escapeXml(m_recovery_ques2));
            xml.append("</recovery_ques_2>");
            xml.append("<recovery_ques_3>" + escapeXml(m_recovery_ques3));
            xml.append("</recovery_ques_3>");
            xml.append("<recovery_ques_4>" + escapeXml(m_recovery_ques4));
            xml.append("</recovery_ques_4>");
            xml.append("<recovery_ques_5>" + escapeXml(m_recovery_ques5));
            xml.append("</recovery_ques_5>");
        } else if (m_opcode.equalsIgnoreCase("REQ_init_safe")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<details_blob>" + escapeXml(m_details_blob) + "</details_blob>");
        } else if (m_opcode.equalsIgnoreCase("REP_safe_init")) {
            xml.append("<status_msg>" + escapeXml(m_status_msg) + "</status_msg>");
        } else if (m_opcode.equalsIgnoreCase("REQ_recovery_ques")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
        } else if (m_opcode.equalsIgnoreCase("REP_questions")) {
            // Writes the same five question fields as the REP_safe_data branch, without the
            // certificate or key-server data.
            xml.append("<recovery_ques_1>" + escapeXml(m_recovery_ques1));
            xml.append("</recovery_ques_1>");
            xml.append("<recovery_ques_2>" + escapeXml(m_recovery_ques2));
            xml.append("</recovery_ques_2>");
            xml.append("<recovery_ques_3>" + escapeXml(m_recovery_ques3));
            xml.append("</recovery_ques_3>");
            xml.append("<recovery_ques_4>" + escapeXml(m_recovery_ques4));
            xml.append("</recovery_ques_4>");
            xml.append("<recovery_ques_5>" + escapeXml(m_recovery_ques5));
            xml.append("</recovery_ques_5>");
        } else if (m_opcode.equalsIgnoreCase("REQ_lookup_recovery")) {
            // Here the recovery index comes before the publisher, the reverse of the order used in
            // most other REQ_ branches.
            xml.append("<recovery_index>" + escapeXml(m_recovery_index));
            xml.append("</recovery_index>");
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
        } else if (m_opcode.equalsIgnoreCase("REP_recovery_blob")) {
            xml.append("<recovery_blob>" + escapeXml(m_recovery_blob));
            xml.append("</recovery_blob>");
        } else if (m_opcode.equalsIgnoreCase("REQ_close_safe")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<closure_block>" + escapeXml(m_closure_block));
            xml.append("</closure_block>");
            xml.append("<signature>" + escapeXml(m_signature) + "</signature>");
            xml.append("<oldVS_rwcap>" + escapeXml(m_old_VS_rwcap) + "</oldVS_rwcap>");
            xml.append("<newVS_rwcap>" + escapeXml(m_new_VS_rwcap) + "</newVS_rwcap>");
        } else if (m_opcode.equalsIgnoreCase("REP_safe_closed")) {
            // Writes the same status field as REP_safe_init, with the sync flag added.
            xml.append("<status_msg>" + escapeXml(m_status_msg) + "</status_msg>");
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_redeem_voucher")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<redeemDetails>" + escapeXml(m_RedeemDetails));
            xml.append("</redeemDetails>");
        } else if (m_opcode.equalsIgnoreCase("REP_voucher_redeemed")) {
            xml.append("<confirmation>" + escapeXml(m_Confirmation) + "</confirmation>");
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        } else if (m_opcode.equalsIgnoreCase("REQ_delete_voucher")) {
            xml.append("<voucher_publisher>" + escapeXml(m_SelectedVP));
            xml.append("</voucher_publisher>");
            xml.append("<deleteDetails>" + escapeXml(m_DeleteDetails));
            xml.append("</deleteDetails>");
        } else if (m_opcode.equalsIgnoreCase("REP_voucher_deleted")) {
            // This is the last branch; an opcode not matched by any branch falls through and the
            // element holds only the opcode.
            xml.append("<syncPending>" + m_SyncPending + "</syncPending>");
        }
        // The closing tag is appended on every path, including the error path and unmatched
        // opcodes, so the root element is always closed.
        xml.append("</vsc_ofs>");
        return xml.toString();
    }
}
